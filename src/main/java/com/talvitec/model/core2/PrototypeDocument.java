package com.talvitec.model.core2;

import com.talvitec.model.io2.XMLReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Builds documents with the prototypes of every kind of element and reads models into them.
 */
public class PrototypeDocument {
    /** Returns an empty document that holds the prototypes. */
    public Document create() {
        Nail nail = new Nail(null);
        nail.setPropertyValue("x", 0);
        nail.setPropertyValue("y", 0);

        Location location = new Location(null);
        for (String name : new String[] { "name", "invariant", "comments" }) {
            location.setPropertyValue(name, "");
        }
        location.setPropertyValue("x", 0);
        location.setPropertyValue("y", 0);

        Edge edge = new Edge(null);
        for (String name : new String[] { "select", "guard", "synchronisation", "assignment", "comments" }) {
            edge.setPropertyValue(name, "");
        }
        edge.setPropertyValue("#nail", nail);

        Template template = new Template(null);
        template.setPropertyValue("name", "");
        template.setPropertyValue("declaration", "");
        template.setPropertyValue("#location", location);
        template.setPropertyValue("#edge", edge);
        template.setPropertyValue("#tree.label", "Template");
        template.getProperty("declaration").setPropertyValue("#tree.label", "Declarations");

        Document doc = new Document();
        doc.setPropertyValue("#template", template);
        doc.setPropertyValue("#location", location);
        doc.setPropertyValue("#edge", edge);
        doc.setPropertyValue("#nail", nail);
        doc.setPropertyValue("declaration", "");
        doc.setPropertyValue("system", "");
        doc.getProperty("declaration").setPropertyValue("#tree.label", "Declarations");
        doc.getProperty("system").setPropertyValue("#tree.label", "System declarations");
        return doc;
    }

    public Document load(URL url) throws IOException {
        Document doc = create();
        InputStream in = url.openStream();
        try {
            new XMLReader(in).read(doc);
        } finally {
            in.close();
        }
        return doc;
    }
}
