package com.talvitec.engine;

import com.talvitec.gui.Main;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.XMLWriter;
import com.talvitec.model.system.Process;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.WeakHashMap;

import unnamed.PositionException;

/**
 * Client of the engine server. It connects on first use: it starts
 * {@code Main.enginePath + Main.engineName} as a child process and talks over its stdin and
 * stdout or, with {@code Main.serverOnly}, connects to {@code Main.serverHost:Main.serverPort}.
 * connected() is called once a connection is up, disconnected() when disconnect() closes it or it
 * is lost; the next use connects again.
 *
 * <p>The protocol: lines of UTF-8 text ended by a newline. A STATE is its values separated by
 * spaces: each process's location index, then each variable's value. Requests and answers:
 * <pre>
 * (on connecting)    the server says "hello VERSION"
 * version            ok VERSION
 * options            ok N, then N lines "KEY DEFAULT CHOICE,CHOICE,... DESCRIPTION"
 * compile N          followed by N bytes: the document as XMLWriter writes it. Answer "ok", then
 *                    per process (one per template named in the system line, in its order)
 *                    "process TEMPLATE NLOC NEDGE NAME", NLOC lines "loc NAME" and NEDGE lines
 *                    "edge SYNC" (SYNC such as "c!", or empty), then a line "var NAME" per
 *                    variable (globals, then each process's locals as P.y), "init STATE", "end".
 *                    Or "errors", lines "at ELEMENT PROPERTY START END MESSAGE", "end": ELEMENT is
 *                    doc, tT (the T-th template), tT.lL or tT.eE (its L-th location or E-th edge,
 *                    in document order); START and END (exclusive) are offsets in the property's
 *                    text. Locations, edges and templates are counted from 0.
 * transitions STATE  ok N, then N lines "K P1 E1 ... PK EK TARGET": the K edges taken together
 *                    (process and edge index) and the state they lead to
 * query OPTIONS      followed by a line with the formula; OPTIONS are "KEY=VALUE" pairs.
 *                    Answer "sysinfo NCPU MEMMAX SWAPMAX", lines "progress PWLISTNUM VMTOTAL
 *                    VMAVAIL VMTMP SWAPFREE SWAPTOTAL SWAPTMP USER SYS TIME" (memory in KB, times
 *                    in ms), "result T" or "result F" or "result E MESSAGE", maybe "trace N" and N
 *                    bytes of a trace in the xtr format (see Parser), and "end"
 * cancel             no answer; a running query ends with "result E cancelled", then "end"; at
 *                    other times the server ignores it
 * </pre>
 * Any request may be answered "error MESSAGE" instead. The last model compiled is the one the
 * other requests are about; the client sends a system's model again when it asks about another.
 */
public class Engine {
    public Stub stub = new Stub();

    /**
     * Held while a request runs; connectionLock guards connection, so cancel and disconnect never
     * wait.
     */
    private final Object lock = new Object();
    private final Object connectionLock = new Object();
    private Connection connection;
    private volatile boolean querying;
    /** The check that runs, as startCheck said; the feedback of its queries stands for it. */
    private volatile QueryFeedback check;
    /** Set by cancel to the check then running: its queries throw, its progress is not reported. */
    private volatile QueryFeedback cancelled;
    /** The model each compiled system was made from, to send again after a reconnection. */
    private final Map<TalvitecSystem, byte[]> models = new WeakHashMap<TalvitecSystem, byte[]>();

    /** Where the engine server is, and how this client reached it. */
    public static class Stub {
        private boolean remote;
        private String host;
        private int port;

        public boolean isRemoteConnection() {
            return remote;
        }

        public String getServerHost() {
            return host;
        }

        public int getConnectedPort() {
            return port;
        }
    }

    /** A request made on a connection. */
    private interface Request<T> {
        T run(Connection c) throws IOException, EngineException, ProtocolException;
    }

    public void connected() throws IOException, EngineException {
    }

    public void disconnected() {
    }

    public String getOptionsInfo() throws IOException, EngineException {
        return request(c -> {
            c.send("options", null);
            StringBuilder b = new StringBuilder();
            for (int n = Parser.number(ok(c)); n > 0; n--) {
                b.append(c.readLine()).append('\n');
            }
            return b.toString();
        });
    }

    public String getVersion() throws IOException, EngineException {
        return request(c -> {
            c.send("version", null);
            return ok(c);
        });
    }

    public void disconnect() {
        Connection c = current();
        if (c != null) {
            drop(c);
        }
    }

    /** Says that a check starts whose queries are made with this feedback. */
    public void startCheck(QueryFeedback feedback) {
        check = feedback;
    }

    /**
     * Stops the check that startCheck named last, at any moment: its running query reads the
     * server's answer to its end, so the connection stays in step, and then throws
     * InterruptedException, as does each query of the check that comes after, without being run.
     * Progress not yet delivered is dropped. A later check is not stopped.
     */
    public void cancel() {
        cancelled = check;
        Connection c = current();
        if (c != null && querying) {
            try {
                c.send("cancel", null);
            } catch (IOException e) {
                // the query sees the lost connection itself
            }
        }
    }

    /**
     * Sends the document to the engine and returns the system it compiled, or null when the
     * document has errors, which are set as the "errors" of the properties they belong to.
     */
    public TalvitecSystem compile(final Document doc) throws IOException, EngineException {
        clearErrors(doc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLWriter(out).write(doc);
        final byte[] xml = out.toByteArray();
        return request(c -> {
            c.loaded = null;
            c.send("compile " + xml.length, xml);
            List<String> answer = answer(c);
            if (answer.get(0).equals("errors")) {
                setErrors(doc, answer);
                return null;
            }
            TalvitecSystem system = build(doc, answer);
            models.put(system, xml);
            c.loaded = system;
            return system;
        });
    }

    public Vector getTransitions(final TalvitecSystem system, final SystemState state)
            throws IOException, EngineException {
        return request(c -> {
            load(c, system);
            c.send("transitions " + values(state), null);
            Vector<Transition> transitions = new Vector<Transition>();
            for (int n = Parser.number(ok(c)); n > 0; n--) {
                String[] w = c.readLine().trim().split(" ");
                SystemEdge[] edges = new SystemEdge[Parser.number(w[0])];
                int[] target = new int[w.length - 1 - 2 * edges.length];
                if (target.length < 0) {
                    throw new ProtocolException("Not a transition: " + String.join(" ", w));
                }
                for (int i = 0; i < edges.length; i++) {
                    edges[i] = Parser.edge(system, Parser.number(w[1 + 2 * i]), Parser.number(w[2 + 2 * i]));
                }
                for (int i = 0; i < target.length; i++) {
                    target[i] = Parser.number(w[1 + 2 * edges.length + i]);
                }
                transitions.add(new Transition(state, edges, Parser.state(system, target)));
            }
            return transitions;
        });
    }

    /**
     * Checks the formula on the system. Returns 'T' (satisfied), 'F' (not satisfied) or 'E' (an
     * error, whose message is printed on standard error); a query of a cancelled check throws
     * InterruptedException. System information and progress go to the feedback on the event
     * thread, in order with what the caller queued there; a trace, when the options ask for one,
     * goes to it on this thread.
     */
    public char query(final TalvitecSystem system, final String options, final String formula,
            final QueryFeedback feedback) throws IOException, EngineException, InterruptedException {
        char answer = request(c -> {
            load(c, system);
            querying = true;
            try {
                if (cancelled == feedback) {
                    return 'E';
                }
                c.send("query " + (options == null ? "" : options.trim()) + "\n"
                        + formula.replace('\r', ' ').replace('\n', ' '), null);
                char result = 'E';
                Vector trace = null;
                while (true) {
                    String line = c.readLine();
                    String[] w = line.split(" ");
                    if (w[0].equals("sysinfo") && w.length == 4) {
                        int[] v = { Parser.number(w[1]), Parser.number(w[2]), Parser.number(w[3]) };
                        deliver(feedback, () -> {
                            feedback.setSystemInfo(v[0], v[1], v[2]);
                            feedback.setProgressAvail(true);
                        });
                    } else if (w[0].equals("progress") && w.length == 11) {
                        int[] v = new int[10];
                        for (int i = 0; i < v.length; i++) {
                            v[i] = Parser.number(w[i + 1]);
                        }
                        deliver(feedback, () -> feedback.setProgress(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9]));
                    } else if (w[0].equals("result") && w.length > 1 && "TFE".indexOf(w[1]) >= 0 && w[1].length() == 1) {
                        result = w[1].charAt(0);
                        if (result == 'E') {
                            System.err.println(formula + ": " + line.substring(Math.min(line.length(), 9)));
                        }
                    } else if (w[0].equals("trace") && w.length == 2) {
                        byte[] bytes = c.read(Parser.number(w[1]));
                        trace = new Parser(new ByteArrayInputStream(bytes)).parseXTRTrace(system);
                    } else if (line.equals("end")) {
                        break;
                    } else if (w[0].equals("error")) {
                        throw new EngineException(line.substring(5).trim());
                    } else {
                        throw new ProtocolException("Unexpected answer: " + line);
                    }
                }
                if (trace != null && cancelled != feedback) {
                    feedback.setTrace(result, trace, 0);
                }
                return result;
            } finally {
                querying = false;
            }
        });
        if (cancelled == feedback) {
            throw new InterruptedException("The check was cancelled.");
        }
        return answer;
    }

    /** Runs the call on the event thread unless the feedback's check has been cancelled by then. */
    private void deliver(QueryFeedback feedback, Runnable call) {
        if (cancelled != feedback) {
            EventQueue.invokeLater(() -> {
                if (cancelled != feedback) {
                    call.run();
                }
            });
        }
    }

    /** Makes the request, connecting first if needed; a broken connection is dropped. */
    private <T> T request(Request<T> r) throws IOException, EngineException {
        synchronized (lock) {
            Connection c = current();
            if (c == null) {
                c = open();
                synchronized (connectionLock) {
                    connection = c;
                }
                connected();
            }
            try {
                return r.run(c);
            } catch (IOException e) {
                drop(c);
                throw new IOException("Lost the connection to the engine server: " + e.getMessage(), e);
            } catch (ProtocolException e) {
                drop(c);
                throw new EngineException("The engine server broke the protocol: " + e.getMessage());
            }
        }
    }

    private Connection current() {
        synchronized (connectionLock) {
            return connection;
        }
    }

    private void drop(Connection c) {
        synchronized (connectionLock) {
            if (connection != c) {
                return;
            }
            connection = null;
        }
        c.close();
        disconnected();
    }

    private Connection open() throws IOException, EngineException {
        Connection c;
        String where;
        if (Main.serverOnly) {
            where = Main.serverHost + ":" + Main.serverPort;
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(Main.serverHost, Main.serverPort), 10000);
            } catch (IOException e) {
                s.close();
                throw new IOException("Cannot reach the engine server at " + where + ": " + e.getMessage(), e);
            }
            c = new Connection(s.getInputStream(), s.getOutputStream(), s, null);
        } else {
            where = Main.enginePath + Main.engineName;
            java.lang.Process p;
            try {
                p = new ProcessBuilder(where).redirectError(ProcessBuilder.Redirect.INHERIT).start();
            } catch (IOException e) {
                throw new IOException("Cannot start the engine server " + where + ": " + e.getMessage(), e);
            }
            c = new Connection(p.getInputStream(), p.getOutputStream(), null, p);
        }
        String hello;
        try {
            hello = c.readLine();
        } catch (IOException e) {
            c.close();
            throw new IOException("The engine server " + where + " did not answer: " + e.getMessage(), e);
        }
        if (!hello.startsWith("hello ")) {
            c.close();
            throw new EngineException(where + " is not an engine server: " + hello);
        }
        stub.remote = Main.serverOnly;
        stub.host = Main.serverOnly ? Main.serverHost : "localhost";
        stub.port = Main.serverOnly ? Main.serverPort : 0;
        return c;
    }

    /** Reads "ok REST" and returns REST; "error MESSAGE" throws the message. */
    private static String ok(Connection c) throws IOException, EngineException, ProtocolException {
        String line = c.readLine();
        if (line.startsWith("error ")) {
            throw new EngineException(line.substring(6));
        }
        if (!line.equals("ok") && !line.startsWith("ok ")) {
            throw new ProtocolException("Unexpected answer: " + line);
        }
        return line.substring(Math.min(line.length(), 3));
    }

    /** Reads an answer up to its "end" line. */
    private static List<String> answer(Connection c) throws IOException, EngineException {
        List<String> lines = new ArrayList<String>();
        String line = c.readLine();
        if (line.startsWith("error ")) {
            throw new EngineException(line.substring(6));
        }
        for (; !line.equals("end"); line = c.readLine()) {
            lines.add(line);
        }
        return lines;
    }

    /** Makes the server hold the model of the system. */
    private void load(Connection c, TalvitecSystem system) throws IOException, EngineException {
        if (c.loaded == system) {
            return;
        }
        byte[] xml = models.get(system);
        if (xml == null) {
            throw new EngineException("The system was not compiled by this engine");
        }
        c.send("compile " + xml.length, xml);
        if (!answer(c).get(0).equals("ok")) {
            throw new EngineException("The model of the system does not compile any more");
        }
        c.loaded = system;
    }

    private static String values(SystemState state) {
        return state.toXTRFormat().trim().replace('\n', ' ');
    }

    private static TalvitecSystem build(Document doc, List<String> answer) throws ProtocolException {
        TalvitecSystem system = new TalvitecSystem(doc);
        int i = 1;
        try {
            while (answer.get(i).startsWith("process ")) {
                String[] w = answer.get(i++).split(" ", 5);
                Template t = (Template) nth(doc, Parser.number(w[1]), Template.class);
                Process p = new Process(w[4], system.getNoOfProcesses(), t);
                List<Node> locations = children(t, Location.class);
                List<Node> edges = children(t, Edge.class);
                if (locations.size() != Parser.number(w[2]) || edges.size() != Parser.number(w[3])) {
                    throw new ProtocolException("The answer does not fit template " + w[4]);
                }
                for (int l = 0; l < locations.size(); l++) {
                    String name = answer.get(i++).substring(4);
                    p.getLocations().add(new SystemLocation(p, l, name, (Location) locations.get(l)));
                }
                for (int e = 0; e < edges.size(); e++) {
                    String sync = answer.get(i++).substring(5);
                    p.getEdges().add(new SystemEdge(p, e, sync, (Edge) edges.get(e)));
                }
                system.addProcess(p);
            }
            while (answer.get(i).startsWith("var ")) {
                system.addVariable(answer.get(i++).substring(4));
            }
            String[] w = answer.get(i).split(" ");
            int[] values = new int[w.length - 1];
            for (int k = 0; k < values.length; k++) {
                values[k] = Parser.number(w[k + 1]);
            }
            system.setInitialState(Parser.state(system, values));
        } catch (IndexOutOfBoundsException | NullPointerException e) {
            throw new ProtocolException("Incomplete answer to compile");
        }
        return system;
    }

    /** Sets the errors of the answer as the "errors" of the properties they belong to. */
    private static void setErrors(Document doc, List<String> answer) throws ProtocolException {
        Map<Property, Vector<PositionException>> errors = new LinkedHashMap<Property, Vector<PositionException>>();
        for (String line : answer.subList(1, answer.size())) {
            String[] w = line.split(" ", 6);
            if (w.length < 6 || !w[0].equals("at")) {
                throw new ProtocolException("Not an error: " + line);
            }
            Element e = doc;
            if (!w[1].equals("doc")) {
                String[] path = w[1].split("\\.");
                e = nth(doc, Parser.number(path[0].substring(1)), Template.class);
                if (path.length > 1) {
                    Class<?> type = path[1].startsWith("l") ? Location.class : Edge.class;
                    e = nth((Node) e, Parser.number(path[1].substring(1)), type);
                }
            }
            Property p = e.getProperty(w[2]);
            if (!errors.containsKey(p)) {
                errors.put(p, new Vector<PositionException>());
            }
            errors.get(p).add(new PositionException(Parser.number(w[3]), Parser.number(w[4]), w[5]));
        }
        for (Map.Entry<Property, Vector<PositionException>> entry : errors.entrySet()) {
            entry.getKey().setPropertyValue("errors", entry.getValue());
        }
    }

    /** Removes the errors of an earlier compilation. */
    private static void clearErrors(Document doc) {
        clear(doc, "declaration", "system");
        for (Node t = doc.getFirst(); t != null; t = t.getNext()) {
            clear(t, "declaration");
            for (Node n = t.getFirst(); n != null; n = n.getNext()) {
                if (n instanceof Location) {
                    clear(n, "name", "invariant");
                } else if (n instanceof Edge) {
                    clear(n, "select", "guard", "synchronisation", "assignment");
                }
            }
        }
    }

    private static void clear(Element e, String... names) {
        for (String name : names) {
            e.getProperty(name).setPropertyValue("errors", null);
        }
    }

    private static List<Node> children(Node parent, Class<?> type) {
        List<Node> nodes = new ArrayList<Node>();
        for (Node n = parent.getFirst(); n != null; n = n.getNext()) {
            if (type.isInstance(n)) {
                nodes.add(n);
            }
        }
        return nodes;
    }

    private static Node nth(Node parent, int index, Class<?> type) throws ProtocolException {
        List<Node> nodes = children(parent, type);
        if (index < 0 || index >= nodes.size()) {
            throw new ProtocolException("No " + type.getSimpleName() + " " + index);
        }
        return nodes.get(index);
    }
}
