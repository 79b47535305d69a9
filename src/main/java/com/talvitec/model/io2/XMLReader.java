/*
 * Parses an XML stream with the JDK DOM parser, checks that the root is nta and fills a prototype
 * document. The global and system declarations become document properties, each template becomes a
 * Template child, and its locations, edges and nails become children built from the prototypes in
 * '#' properties. Location ids map to Location objects per template, so init, source and target
 * references resolve only after their location has been read.
 */
package com.talvitec.model.io2;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Template;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.SAXException;

/**
 * Reads a model file (nta format) into a document made by PrototypeDocument. Label kinds are the
 * property names; "queries" becomes a Vector of {formula, comment} pairs.
 */
public class XMLReader {
    /**
     * Static, so setXMLResolver affects every later read in the process; null leaves the parser's
     * default resolution.
     */
    private static EntityResolver resolver;

    private final InputStream in;
    /**
     * Cleared at each template, so location references resolve only within the template that
     * declares them.
     */
    private final Map<String, Location> ids = new HashMap<String, Location>();

    public XMLReader(InputStream in) {
        this.in = in;
    }

    public static void setXMLResolver(EntityResolver r) {
        resolver = r;
    }

    public void read(Document doc) throws IOException {
        org.w3c.dom.Element root;
        try {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            if (resolver != null) {
                builder.setEntityResolver(resolver);
            }
            root = builder.parse(in).getDocumentElement();
        } catch (ParserConfigurationException e) {
            // Parser errors are rethrown as IOException with the cause kept, so callers handle one
            // exception type.
            throw new IOException(e.getMessage(), e);
        } catch (SAXException e) {
            throw new IOException(e.getMessage(), e);
        }
        if (!"nta".equals(root.getTagName())) {
            throw new IOException("Not a model file: <" + root.getTagName() + ">");
        }
        // Gathered across all queries elements and stored once at the end, so the property is set
        // even when the file has none, as an empty Vector.
        Vector<String[]> queries = new Vector<String[]>();
        for (org.w3c.dom.Element e : children(root)) {
            String tag = e.getTagName();
            if (tag.equals("declaration") || tag.equals("system")) {
                doc.setPropertyValue(tag, e.getTextContent());
            } else if (tag.equals("template")) {
                readTemplate(doc, e);
            } else if (tag.equals("queries")) {
                for (org.w3c.dom.Element q : children(e)) {
                    queries.add(new String[] { text(q, "formula"), text(q, "comment") });
                }
            }
        }
        doc.setPropertyValue("queries", queries);
    }

    private void readTemplate(Document doc, org.w3c.dom.Element xml) throws IOException {
        // Takes its prototype from the document's #template property and is attached before its
        // children are read, so its insertion is announced first.
        Template t = new Template((Element) doc.getPropertyValue("#template"));
        doc.insert(t, null);
        ids.clear();
        for (org.w3c.dom.Element e : children(xml)) {
            String tag = e.getTagName();
            if (tag.equals("name") || tag.equals("declaration")) {
                setLabel(t, tag, e);
            } else if (tag.equals("location")) {
                Location l = new Location((Element) t.getPropertyValue("#location"));
                setPosition(l, e);
                for (org.w3c.dom.Element c : children(e)) {
                    if (c.getTagName().equals("name")) {
                        setLabel(l, "name", c);
                    } else if (c.getTagName().equals("label")) {
                        setLabel(l, c.getAttribute("kind"), c);
                    }
                }
                // A repeated id overwrites the earlier mapping, so later references reach the last
                // location with that id.
                ids.put(e.getAttribute("id"), l);
                t.insert(l, null);
            } else if (tag.equals("init")) {
                t.setPropertyValue("init", location(e));
            } else if (tag.equals("transition")) {
                Edge edge = new Edge((Element) t.getPropertyValue("#edge"));
                for (org.w3c.dom.Element c : children(e)) {
                    String ctag = c.getTagName();
                    if (ctag.equals("source")) {
                        // An unknown ref throws IOException and ends the whole read, leaving what
                        // was already inserted in the document.
                        edge.setSource(location(c));
                    } else if (ctag.equals("target")) {
                        edge.setTarget(location(c));
                    } else if (ctag.equals("label")) {
                        setLabel(edge, c.getAttribute("kind"), c);
                    } else if (ctag.equals("nail")) {
                        // The nail prototype comes through the edge's own prototype, which is the
                        // template's #edge.
                        Nail n = new Nail((Element) edge.getPropertyValue("#nail"));
                        setPosition(n, c);
                        edge.insert(n, null);
                    }
                }
                t.insert(edge, null);
            }
        }
    }

    private Location location(org.w3c.dom.Element ref) throws IOException {
        Location l = ids.get(ref.getAttribute("ref"));
        if (l == null) {
            throw new IOException("Unknown location reference: " + ref.getAttribute("ref"));
        }
        return l;
    }

    private static void setLabel(Element owner, String kind, org.w3c.dom.Element xml) {
        // The label text becomes the owner's property, and its x and y go onto that Property
        // object as sub-properties.
        owner.setPropertyValue(kind, xml.getTextContent());
        setPosition(owner.getProperty(kind), xml);
    }

    private static void setPosition(Element e, org.w3c.dom.Element xml) {
        if (xml.hasAttribute("x")) {
            // Integer.valueOf throws NumberFormatException for a non-numeric coordinate; trim
            // accepts surrounding spaces, so " 12 " gives 12.
            e.setPropertyValue("x", Integer.valueOf(xml.getAttribute("x").trim()));
        }
        if (xml.hasAttribute("y")) {
            e.setPropertyValue("y", Integer.valueOf(xml.getAttribute("y").trim()));
        }
    }

    private static String text(org.w3c.dom.Element xml, String tag) {
        NodeList list = xml.getElementsByTagName(tag);
        // getElementsByTagName searches all descendants, so the first match at any depth is used;
        // an absent one gives "".
        return list.getLength() == 0 ? "" : list.item(0).getTextContent();
    }

    private static Vector<org.w3c.dom.Element> children(org.w3c.dom.Element xml) {
        Vector<org.w3c.dom.Element> v = new Vector<org.w3c.dom.Element>();
        // Keeps only element children, dropping the whitespace text and comments between tags.
        for (Node n = xml.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof org.w3c.dom.Element) {
                v.add((org.w3c.dom.Element) n);
            }
        }
        return v;
    }
}
