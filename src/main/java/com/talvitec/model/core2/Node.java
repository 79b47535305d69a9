/*
 * Adds an ordered child list to Element and keeps each child's parent pointer in step with it.
 * insert and remove change the list and notify the listeners of the child and of each of its
 * prototypes; removal notifies both before and after. getChildren returns a copy, so visiting and
 * editing during a loop leave the live list alone.
 */
package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.List;

/**
 * An element in the document tree. Insertions and removals are told to the listeners of the child
 * and of its prototypes.
 */
public class Node extends Element {
    private final List<Node> children = new ArrayList<Node>();

    public Node(Element prototype) {
        super(prototype);
    }

    @Override
    public Node getParent() {
        return (Node) parent;
    }

    public Node getFirst() {
        return children.isEmpty() ? null : children.get(0);
    }

    public Node getLast() {
        return children.isEmpty() ? null : children.get(children.size() - 1);
    }

    /**
     * Locates itself with indexOf on the parent's list on every call, so each step costs a scan of
     * the siblings.
     */
    public Node getNext() {
        if (parent == null) {
            return null;
        }
        List<Node> siblings = ((Node) parent).children;
        int i = siblings.indexOf(this);
        return i + 1 < siblings.size() ? siblings.get(i + 1) : null;
    }

    public List<Node> getChildren() {
        return new ArrayList<Node>(children);
    }

    /** Inserts child before the given sibling, or last when before is null. */
    public void insert(Node child, Node before) {
        // A before that is not a child gives index -1, and add then throws
        // IndexOutOfBoundsException.
        int i = before == null ? children.size() : children.indexOf(before);
        children.add(i, child);
        child.parent = this;
        for (Element e = child; e != null; e = e.prototype) {
            for (EventListener l : e.getListeners()) {
                l.afterInsertion(this, child);
            }
        }
    }

    public void remove(Node child) {
        for (Element e = child; e != null; e = e.prototype) {
            for (EventListener l : e.getListeners()) {
                l.beforeRemoval(this, child);
            }
        }
        // The removal sits between the two notifications, so beforeRemoval listeners still see the
        // child in place.
        children.remove(child);
        child.parent = null;
        for (Element e = child; e != null; e = e.prototype) {
            for (EventListener l : e.getListeners()) {
                l.afterRemoval(this, child);
            }
        }
    }

    public void visitChildren(Visitor v) throws Exception {
        for (Node n : getChildren()) {
            n.accept(v);
        }
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visitNode(this);
    }
}
