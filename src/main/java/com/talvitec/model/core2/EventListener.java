package com.talvitec.model.core2;

/**
 * Hears the changes of an element. A listener added to a prototype hears the changes of every
 * element built from it.
 */
public interface EventListener {
    void propertyChanged(Property property, String key, Object oldValue, Object newValue);

    void afterInsertion(Node parent, Node child);

    void beforeRemoval(Node parent, Node child);

    void afterRemoval(Node parent, Node child);

    void edgeSourceChanged(Edge edge, Location oldSource, Location newSource);

    void edgeTargetChanged(Edge edge, Location oldTarget, Location newTarget);
}
