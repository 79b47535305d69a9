/*
 * Holds one instance of a template: its name, its index, and vectors of system locations and
 * edges. The getters return the live vectors, so callers fill and change them in place.
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.Template;

import java.util.Vector;

/** A process of the system: an instance of a template. */
public class Process {
    private final String name;
    private final int index;
    private final Template template;
    /**
     * Created empty here; nothing in this class adds to them.
     */
    private final Vector<SystemLocation> locations = new Vector<SystemLocation>();
    private final Vector<SystemEdge> edges = new Vector<SystemEdge>();

    public Process(String name, int index, Template template) {
        this.name = name;
        this.index = index;
        this.template = template;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public Template getTemplate() {
        return template;
    }

    public Vector<SystemLocation> getLocations() {
        return locations;
    }

    public Vector<SystemEdge> getEdges() {
        return edges;
    }
}
