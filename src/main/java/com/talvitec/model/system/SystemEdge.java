package com.talvitec.model.system;

import com.talvitec.model.core2.Edge;

/** An edge of a process, tied to the edge of its template; its name is its synchronisation. */
public class SystemEdge {
    private final Process process;
    private final int index;
    private final String name;
    private final Edge edge;

    public SystemEdge(Process process, int index, String name, Edge edge) {
        this.process = process;
        this.index = index;
        this.name = name;
        this.edge = edge;
    }

    public String getName() {
        return name;
    }

    public Process getProcess() {
        return process;
    }

    public int getIndex() {
        return index;
    }

    public Edge getEdge() {
        return edge;
    }
}
