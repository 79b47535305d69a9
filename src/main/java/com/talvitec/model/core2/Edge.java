/*
 * A tree node that also refers to its source and target locations through plain fields, not
 * properties. Each endpoint change is announced to the listeners on the edge and then on each
 * prototype up its chain.
 */
package com.talvitec.model.core2;

/**
 * An edge between two locations, with its nails as children: select, guard, synchronisation,
 * assignment, comments.
 */
public class Edge extends Node {
    private Location source;
    private Location target;

    public Edge(Element prototype) {
        super(prototype);
    }

    public Location getSource() {
        return source;
    }

    public Location getTarget() {
        return target;
    }

    public void setSource(Location loc) {
        // The old endpoint is kept so listeners get both values; null is accepted, and the event
        // fires even when the endpoint is unchanged.
        Location old = source;
        source = loc;
        for (Element e = this; e != null; e = e.prototype) {
            for (EventListener l : e.getListeners()) {
                l.edgeSourceChanged(this, old, loc);
            }
        }
    }

    public void setTarget(Location loc) {
        Location old = target;
        target = loc;
        for (Element e = this; e != null; e = e.prototype) {
            for (EventListener l : e.getListeners()) {
                l.edgeTargetChanged(this, old, loc);
            }
        }
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visitEdge(this);
    }
}
