/*
 * Collects the processes and variable names of a compiled system in the order they are added,
 * beside the source document. The initial state stays null until setInitialState is called. The
 * index given to getProcess and getVariableName counts from 0 in insertion order.
 */
package com.talvitec.model.system;

import com.talvitec.model.core2.Document;

import java.util.Vector;

/** The system the engine compiled from a document: its processes and variables. */
public class TalvitecSystem {
    private final Document document;
    private final Vector<Process> processes = new Vector<Process>();
    private final Vector<String> variables = new Vector<String>();
    private SystemState initialState;

    public TalvitecSystem(Document document) {
        this.document = document;
    }

    public Document getDocument() {
        return document;
    }

    public void addProcess(Process p) {
        processes.add(p);
    }

    public void addVariable(String name) {
        variables.add(name);
    }

    public int getNoOfProcesses() {
        return processes.size();
    }

    /**
     * As with Vector.get, an index outside 0 to getNoOfProcesses() minus 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public Process getProcess(int i) {
        return processes.get(i);
    }

    public int getNoOfVariables() {
        return variables.size();
    }

    public String getVariableName(int i) {
        return variables.get(i);
    }

    public SystemState getInitialState() {
        return initialState;
    }

    public void setInitialState(SystemState state) {
        initialState = state;
    }
}
