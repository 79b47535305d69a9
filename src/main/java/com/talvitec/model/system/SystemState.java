package com.talvitec.model.system;

/** A state of the system: the location of each process and the value of each variable. */
public class SystemState {
    private final SystemLocation[] locations;
    private final int[] variables;

    public SystemState(SystemLocation[] locations, int[] variables) {
        this.locations = locations;
        this.variables = variables;
    }

    public SystemLocation[] getLocationVector() {
        return locations;
    }

    public int[] getVariables() {
        return variables;
    }

    /** Each process's location index, then each variable's value, one per line. */
    public String toXTRFormat() {
        StringBuilder b = new StringBuilder();
        for (SystemLocation l : locations) {
            b.append(l.getIndex()).append('\n');
        }
        for (int v : variables) {
            b.append(v).append('\n');
        }
        return b.toString();
    }
}
