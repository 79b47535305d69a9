/*
 * Double-dispatch interface: each model class's accept calls the visit method for its own type,
 * and every method may throw any Exception.
 */
package com.talvitec.model.core2;

public interface Visitor {
    void visitElement(Element e) throws Exception;

    void visitNode(Node n) throws Exception;

    void visitNail(Nail n) throws Exception;

    void visitProperty(Property p) throws Exception;

    void visitDocument(Document d) throws Exception;

    void visitTemplate(Template t) throws Exception;

    void visitLocation(Location l) throws Exception;

    void visitEdge(Edge e) throws Exception;
}
