/*
 * Gives every EventListener callback an empty body, so a subclass overrides only the events it
 * handles and inherits no-ops for the rest.
 */
package com.talvitec.model.core2;

/**
 * Listener that ignores every event; subclasses override the ones they need.
 */
public class AbstractEventListener implements EventListener {
    /**
     * Element.setPropertyValue calls this only when the visible value really changed, so setting
     * an equal value is silent.
     */
    public void propertyChanged(Property property, String key, Object oldValue, Object newValue) {
    }

    public void afterInsertion(Node parent, Node child) {
    }

    public void beforeRemoval(Node parent, Node child) {
    }

    public void afterRemoval(Node parent, Node child) {
    }

    public void edgeSourceChanged(Edge edge, Location oldSource, Location newSource) {
    }

    public void edgeTargetChanged(Edge edge, Location oldTarget, Location newTarget) {
    }
}
