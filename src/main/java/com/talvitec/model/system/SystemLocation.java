/*
 * Immutable record of one location of a process: its owning process, index, name and template
 * location, all set once by the constructor.
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.Location;

/** A location of a process, tied to the location of its template. */
public class SystemLocation {
    private final Process process;
    /**
     * This index is what SystemState.toXTRFormat writes for the location.
     */
    private final int index;
    private final String name;
    private final Location location;

    public SystemLocation(Process process, int index, String name, Location location) {
        this.process = process;
        this.index = index;
        this.name = name;
        this.location = location;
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

    public Location getLocation() {
        return location;
    }
}
