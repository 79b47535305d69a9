/*
 * Turns the xtr trace text read from a stream into a Vector of Transitions over a compiled system.
 * Its static helpers number, state and edge are shared with Engine for decoding the server's
 * answers. They turn indexes into the system's locations and edges, and they throw
 * ProtocolException on anything malformed or out of range.
 */
package com.talvitec.engine;

import com.talvitec.model.system.Process;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/** Reads what the engine writes: traces in the xtr format. */
public class Parser {
    private final InputStream in;

    public Parser(InputStream in) {
        this.in = in;
    }

    /**
     * Reads a trace as TraceListModel.saveTrace writes it: the initial state (each process's
     * location index, then each variable's value, a line each), then per step the target state,
     * the edges taken as "process edge+1" lines and "."; a last "." ends the trace. Returns
     * Transition(null, null, initial state) followed by the steps.
     */
    public Vector parseXTRTrace(TalvitecSystem system) throws ProtocolException, IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        Vector<Transition> trace = new Vector<Transition>();
        // The first line is read here and passed in, because the step loop below must first check
        // a line for "." before treating it as a state.
        SystemState source = readState(r, system, next(r));
        trace.add(new Transition(null, null, source));
        // A "." where a target state would begin ends the trace.
        for (String line = next(r); !line.equals("."); line = next(r)) {
            SystemState target = readState(r, system, line);
            Vector<SystemEdge> edges = new Vector<SystemEdge>();
            for (line = next(r); !line.equals("."); line = next(r)) {
                String[] w = line.split("\\s+");
                if (w.length != 2) {
                    throw new ProtocolException("Not an edge: " + line);
                }
                // The file counts edges from 1, so the line "0 3" means process 0's edge at index
                // 2.
                edges.add(edge(system, number(w[0]), number(w[1]) - 1));
            }
            trace.add(new Transition(source, edges.toArray(new SystemEdge[edges.size()]), target));
            // Each step's target becomes the next step's source, chaining the transitions.
            source = target;
        }
        return trace;
    }

    private static String next(BufferedReader r) throws IOException, ProtocolException {
        // Null means the stream ended before the closing ".". Trimming lets values carry
        // surrounding whitespace.
        String line = r.readLine();
        if (line == null) {
            throw new ProtocolException("The trace ends too early");
        }
        return line.trim();
    }

    private static SystemState readState(BufferedReader r, TalvitecSystem system, String first)
            throws IOException, ProtocolException {
        // One line per process and per variable: with 2 processes and 3 variables, a state takes 5
        // lines, the first of them already read.
        int[] values = new int[system.getNoOfProcesses() + system.getNoOfVariables()];
        values[0] = number(first);
        for (int i = 1; i < values.length; i++) {
            values[i] = number(next(r));
        }
        return state(system, values);
    }

    static int number(String s) throws ProtocolException {
        try {
            // " 7" gives 7, and "x" becomes a ProtocolException instead of a
            // NumberFormatException.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ProtocolException("Not a number: " + s);
        }
    }

    /** The state of the given values: each process's location index, then each variable's value. */
    static SystemState state(TalvitecSystem system, int[] values) throws ProtocolException {
        // For 2 processes and 1 variable, the values {1, 0, 5} give location 1 of process 0,
        // location 0 of process 1, and the variables [5].
        int n = system.getNoOfProcesses();
        if (values.length != n + system.getNoOfVariables()) {
            throw new ProtocolException("A state of this system has " + (n + system.getNoOfVariables())
                    + " values, not " + values.length);
        }
        SystemLocation[] locations = new SystemLocation[n];
        for (int i = 0; i < n; i++) {
            Vector<SystemLocation> l = system.getProcess(i).getLocations();
            if (values[i] < 0 || values[i] >= l.size()) {
                throw new ProtocolException("Process " + system.getProcess(i).getName() + " has no location " + values[i]);
            }
            locations[i] = l.get(values[i]);
        }
        int[] variables = new int[values.length - n];
        // The values after the process indexes are the variables, in order.
        System.arraycopy(values, n, variables, 0, variables.length);
        return new SystemState(locations, variables);
    }

    static SystemEdge edge(TalvitecSystem system, int process, int edge) throws ProtocolException {
        // Both indexes count from 0. Parser's trace reading subtracts 1 from the edge first.
        if (process < 0 || process >= system.getNoOfProcesses()) {
            throw new ProtocolException("No process " + process);
        }
        Process p = system.getProcess(process);
        if (edge < 0 || edge >= p.getEdges().size()) {
            throw new ProtocolException("Process " + p.getName() + " has no edge " + edge);
        }
        return p.getEdges().get(edge);
    }
}
