package com.talvitec.model.core2;

/**
 * Visits every element of a tree through one step, visitElement: a node's properties in the order
 * of its prototype, then its children.
 */
public class PrototypeVisitor implements Visitor {
    public void visitElement(Element e) throws Exception {
        for (String name : e.getPropertyNames()) {
            if (!name.startsWith("#")) {
                e.getProperty(name).accept(this);
            }
        }
        if (e instanceof Node) {
            ((Node) e).visitChildren(this);
        }
    }

    public void visitNode(Node n) throws Exception {
        visitElement(n);
    }

    public void visitNail(Nail n) throws Exception {
        visitElement(n);
    }

    public void visitProperty(Property p) throws Exception {
        String label = (String) p.getPropertyValue("#tree.label");
        // Only properties the prototypes label are walked into; the others are plain values.
        if (label != null) {
            visitElement(p);
        }
    }

    public void visitDocument(Document d) throws Exception {
        visitElement(d);
    }

    public void visitTemplate(Template t) throws Exception {
        visitElement(t);
    }

    public void visitLocation(Location l) throws Exception {
        visitElement(l);
    }

    public void visitEdge(Edge e) throws Exception {
        visitElement(e);
    }
}
