/*
 * Serialises a document as nta XML over a UTF-8 writer: the global declaration, each template with
 * its name, declaration, locations, init and transitions, then the system declaration and queries.
 * Locations are numbered id0, id1 and so on in child order for each template, and transitions
 * refer to those ids. Empty labels are left out, and label positions come from the x and y
 * sub-properties of each label property.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Writes a document in the format XMLReader reads, so a saved file reloads to the same document.
 */
public class XMLWriter {
    private static final String[] LOCATION_LABELS = { "invariant", "comments" };
    private static final String[] EDGE_LABELS = { "select", "guard", "synchronisation", "assignment", "comments" };

    private final Writer out;

    public XMLWriter(OutputStream out) throws IOException {
        // UTF-8 matches the encoding named in the XML header.
        this.out = new OutputStreamWriter(out, "utf-8");
    }

    public void write(Document doc) throws IOException {
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        out.write("<!DOCTYPE nta PUBLIC \"-//Talvitec//DTD Flat System 1.1//EN\" \"flat-1_1.dtd\">\n");
        out.write("<nta>\n");
        element("declaration", doc.getProperty("declaration"), "");
        for (Node t = doc.getFirst(); t != null; t = t.getNext()) {
            out.write("<template>\n");
            element("name", t.getProperty("name"), "");
            element("declaration", t.getProperty("declaration"), "");
            // A fresh map per template, so ids restart at id0 in each one.
            Map<Location, String> ids = new HashMap<Location, String>();
            for (Node n = t.getFirst(); n != null; n = n.getNext()) {
                if (n instanceof Location) {
                    // Using the map size as the counter gives consecutive ids: the third location
                    // gets id2.
                    String id = "id" + ids.size();
                    ids.put((Location) n, id);
                    out.write("<location id=\"" + id + "\"" + position(n) + ">");
                    label(null, "name", n);
                    for (String kind : LOCATION_LABELS) {
                        label("label", kind, n);
                    }
                    out.write("</location>\n");
                }
            }
            Object init = t.getPropertyValue("init");
            // init is written only when it is one of this template's locations; otherwise the
            // element is left out.
            if (ids.containsKey(init)) {
                out.write("<init ref=\"" + ids.get(init) + "\"/>\n");
            }
            // A second pass writes transitions after all locations, so each source and target that
            // is one of them already has an id.
            for (Node n = t.getFirst(); n != null; n = n.getNext()) {
                if (n instanceof Edge) {
                    Edge e = (Edge) n;
                    out.write("<transition><source ref=\"" + ids.get(e.getSource()) + "\"/><target ref=\""
                            + ids.get(e.getTarget()) + "\"/>");
                    for (String kind : EDGE_LABELS) {
                        label("label", kind, e);
                    }
                    for (Node nail = e.getFirst(); nail != null; nail = nail.getNext()) {
                        out.write("<nail" + position(nail) + "/>");
                    }
                    out.write("</transition>\n");
                }
            }
            out.write("</template>\n");
        }
        element("system", doc.getProperty("system"), "");
        Vector queries = (Vector) doc.getPropertyValue("queries");
        if (queries != null && !queries.isEmpty()) {
            out.write("<queries>\n");
            for (Object q : queries) {
                String[] pair = (String[]) q;
                out.write("<query><formula>" + escape(pair[0]) + "</formula><comment>" + escape(pair[1])
                        + "</comment></query>\n");
            }
            out.write("</queries>\n");
        }
        out.write("</nta>\n");
        // Flushes but does not close, leaving the stream to the caller.
        out.flush();
    }

    /** Writes a non-empty label; tag null means the kind is the tag (a location's name). */
    private void label(String tag, String kind, Element owner) throws IOException {
        if (tag == null) {
            element(kind, owner.getProperty(kind), "");
        } else {
            element(tag, owner.getProperty(kind), " kind=\"" + kind + "\"");
        }
    }

    private void element(String tag, Property prop, String attributes) throws IOException {
        Object value = prop.getValue();
        // A null or empty value writes nothing, not even a position; for example the prototype
        // default "" for guard gives no label.
        if (value == null || value.toString().length() == 0) {
            return;
        }
        // Position is read from the Property's own x and y, which fall back along the property's
        // prototype chain.
        out.write("<" + tag + attributes + position(prop) + ">" + escape(value.toString()) + "</" + tag + ">");
    }

    private static String position(Element e) {
        Object x = e.getPropertyValue("x");
        Object y = e.getPropertyValue("y");
        // Each coordinate is written only when present; x 40 with no y gives ' x="40"'.
        return (x == null ? "" : " x=\"" + x + "\"") + (y == null ? "" : " y=\"" + y + "\"");
    }

    private static String escape(String s) {
        // The ampersand is replaced first so the entities added for angle brackets are not escaped
        // a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
