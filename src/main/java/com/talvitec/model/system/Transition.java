package com.talvitec.model.system;

/** A step of the system: the edges taken together from the source state to the target state. */
public class Transition {
    private final SystemState source;
    private final SystemEdge[] edges;
    private final SystemState target;

    public Transition(SystemState source, SystemEdge[] edges, SystemState target) {
        this.source = source;
        this.edges = edges;
        this.target = target;
    }

    public SystemState getSource() {
        return source;
    }

    public SystemEdge[] getEdges() {
        return edges;
    }

    public SystemState getTarget() {
        return target;
    }
}
