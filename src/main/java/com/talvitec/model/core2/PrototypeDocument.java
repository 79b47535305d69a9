/*
 * Builds one prototype per kind, each with empty-string labels and zero coordinates, wraps them in
 * a root prototype and returns a new Document that inherits from it. Templates find their location
 * and edge prototypes through '#' properties, and edges find their nail prototype the same way, so
 * XMLReader can build each element from the right prototype. load fills such a document from a
 * URL.
 */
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
        // The tree label is set on the declaration Property itself, as a sub-property that
        // PrototypeVisitor checks before walking into it.
        template.getProperty("declaration").setPropertyValue("#tree.label", "Declarations");

        Element document = new Element(null);
        document.setPropertyValue("#template", template);
        document.setPropertyValue("#location", location);
        document.setPropertyValue("#edge", edge);
        document.setPropertyValue("#nail", nail);
        document.setPropertyValue("declaration", "");
        document.setPropertyValue("system", "");
        document.getProperty("declaration").setPropertyValue("#tree.label", "Declarations");
        document.getProperty("system").setPropertyValue("#tree.label", "System declarations");
        return new Document(document);
    }

    public Document load(URL url) throws IOException {
        Document doc = create();
        InputStream in = url.openStream();
        try {
            new XMLReader(in).read(doc);
        } finally {
            // Closing in finally releases the stream even when parsing throws.
            in.close();
        }
        return doc;
    }
}
