package com.talvitec.model.core2;

/**
 * Visitor that does nothing, except that documents and templates pass it on to their children.
 */
public class AbstractVisitor implements Visitor {
    public void visitElement(Element e) throws Exception {
    }

    public void visitNode(Node n) throws Exception {
    }

    public void visitNail(Nail n) throws Exception {
    }

    public void visitProperty(Property p) throws Exception {
    }

    public void visitDocument(Document d) throws Exception {
        d.visitChildren(this);
    }

    public void visitTemplate(Template t) throws Exception {
        t.visitChildren(this);
    }

    public void visitLocation(Location l) throws Exception {
    }

    public void visitEdge(Edge e) throws Exception {
    }
}
