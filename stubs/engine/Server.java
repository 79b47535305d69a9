/*
 * STAND-IN for the engine server of TALVITEC (bin-Linux/server). The real engine is a separate
 * program that is not part of this project. This single-file program does the engine's work on a
 * small scope, computed from the model it is sent:
 *  - declarations int, int[lo,hi], bool, const, chan and clock (global, template-local, and in the
 *    system label before "system A, B;", which makes one process per named template);
 *  - guards, invariants and comma-separated assignments over ints and bools, with C operators and
 *    and/or/not; a clock comparison is taken as true and a clock reset is ignored;
 *  - binary synchronisation c!/c? between two processes;
 *  - the enabled transitions of a state, and the queries E<> p and A[] p (p may use P.L,
 *    deadlock, ints and bools) by a breadth- or depth-first search of the states, with progress
 *    figures and a diagnostic trace on request.
 * Anything else is answered with an error. The line protocol is the one described at the top of
 * com.talvitec.engine.Engine. Keep this file Java 17 compatible and in one piece, so the JDK's
 * source launcher can run it (stubs/bin-Linux/server does).
 *
 *   java Server.java            talks over stdin/stdout
 *   java Server.java --port N   listens on localhost:N (0: a free port), prints
 *                               "listening on localhost:PORT", one session per connection
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class Server {
    static final String VERSION = "TALVITEC engine stand-in 1.0";
    static final String[] OPTIONS = {
        "order breadth breadth,depth Search order",
        "trace none none,some Diagnostic trace" };

    public static void main(String[] args) throws IOException {
        int port = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                System.err.println("usage: server [--port N]");
                System.exit(2);
            }
        }
        if (port < 0) {
            new Session(System.in, new FileOutputStream(FileDescriptor.out)).run();
            System.exit(0);
        }
        ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on localhost:" + listener.getLocalPort());
        System.out.flush();
        while (true) {
            final Socket s = listener.accept();
            new Thread(() -> {
                try (Socket socket = s) {
                    new Session(socket.getInputStream(), socket.getOutputStream()).run();
                } catch (IOException e) {
                    // the client went away
                }
            }).start();
        }
    }

    /** A request as read: its line, and the bytes or the line that follow it. */
    static final class Request {
        final String line;
        byte[] data;
        String text;

        Request(String line) {
            this.line = line;
        }
    }

    /** An answer of one line, "error <message>", to a request that cannot be served. */
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    /** An error at a character range of a label, or of a query. */
    static final class Bad extends Exception {
        final int start, end;

        Bad(int start, int end, String message) {
            super(message);
            this.start = start;
            this.end = end;
        }
    }

    /** An error while computing a step (a value out of range, division by zero). */
    static final class RunError extends Exception {
        RunError(String message) {
            super(message);
        }
    }

    // ---------------------------------------------------------------- sessions

    static final class Session {
        private final InputStream in;
        private final OutputStream out;
        private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();
        private final Request end = new Request(null);
        private volatile boolean cancelled;
        private Model model;

        Session(InputStream in, OutputStream out) {
            this.in = new java.io.BufferedInputStream(in);
            this.out = new java.io.BufferedOutputStream(out);
        }

        void run() {
            Thread reader = new Thread(this::read);
            reader.setDaemon(true);
            reader.start();
            try {
                send("hello " + VERSION);
                out.flush();
                while (true) {
                    Request r = requests.take();
                    if (r == end) {
                        return;
                    }
                    try {
                        handle(r);
                    } catch (Failure e) {
                        send("error " + oneLine(e.getMessage()));
                    }
                    out.flush();
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        }

        /** Reads requests; "cancel" is acted on at once, as it comes while a query runs. */
        private void read() {
            try {
                String line;
                while ((line = readLine(in)) != null) {
                    if (line.equals("cancel")) {
                        cancelled = true;
                        continue;
                    }
                    Request r = new Request(line);
                    if (line.startsWith("compile ")) {
                        r.data = readBytes(in, Integer.parseInt(line.substring(8).trim()));
                    } else if (line.equals("query") || line.startsWith("query ")) {
                        r.text = readLine(in);
                        cancelled = false;
                    }
                    requests.add(r);
                }
            } catch (IOException | NumberFormatException e) {
                System.err.println("engine stand-in: " + e);
            }
            // requests read are still answered; a client that went away fails the next write
            requests.add(end);
        }

        private void send(String line) throws IOException {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }

        private void handle(Request r) throws IOException, Failure {
            String[] words = r.line.trim().split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            if (words[0].equals("version")) {
                send("ok " + VERSION);
            } else if (words[0].equals("options")) {
                send("ok " + OPTIONS.length);
                for (String o : OPTIONS) {
                    send(o);
                }
            } else if (words[0].equals("compile")) {
                compile(r.data);
            } else if (words[0].equals("transitions")) {
                transitions(rest);
            } else if (words[0].equals("query")) {
                query(rest, r.text == null ? "" : r.text);
            } else {
                throw new Failure("unknown request: " + words[0]);
            }
        }

        private void compile(byte[] xml) throws IOException, Failure {
            Compiler c = new Compiler();
            model = c.compile(xml);
            if (model == null) {
                send("errors");
                for (String e : c.errors) {
                    send(e);
                }
            } else {
                send("ok");
                for (Proc p : model.procs) {
                    send("process " + p.template + " " + p.locs.size() + " " + p.edges.size() + " " + p.name);
                    for (Loc l : p.locs) {
                        send("loc " + l.name);
                    }
                    for (Trans t : p.edges) {
                        send("edge " + t.sync);
                    }
                }
                for (Var v : model.vars) {
                    send("var " + v.name);
                }
                send("init " + ints(model.init, 0, model.init.length));
            }
            send("end");
        }

        private Model model() throws Failure {
            if (model == null) {
                throw new Failure("no model is compiled");
            }
            return model;
        }

        private void transitions(String state) throws IOException, Failure {
            Model m = model();
            int[] st = m.parseState(state);
            List<Succ> next;
            try {
                next = m.successors(st);
            } catch (RunError e) {
                throw new Failure(e.getMessage());
            }
            send("ok " + next.size());
            for (Succ s : next) {
                send((s.edges.length / 2) + " " + ints(s.edges, 0, s.edges.length) + " "
                        + ints(s.target, 0, s.target.length));
            }
        }

        private void query(String options, String formula) throws IOException, Failure {
            Model m = model();
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            Runtime rt = Runtime.getRuntime();
            send("sysinfo " + rt.availableProcessors() + " " + (rt.maxMemory() >> 10) + " 0");
            boolean depth = false, trace = false;
            Query q;
            try {
                for (String o : options.trim().split("\\s+")) {
                    if (o.equals("order=depth") || o.equals("order=breadth")) {
                        depth = o.equals("order=depth");
                    } else if (o.equals("trace=some") || o.equals("trace=none")) {
                        trace = o.equals("trace=some");
                    } else if (o.length() > 0) {
                        throw new Bad(0, 0, "unknown option " + o);
                    }
                }
                q = m.parseQuery(formula);
            } catch (Bad e) {
                send("result E " + oneLine(e.getMessage()));
                send("end");
                return;
            }
            // the search: states are kept as rows; parent and via lead back to the initial state
            List<int[]> states = new ArrayList<int[]>();
            List<Integer> parent = new ArrayList<Integer>();
            List<int[]> via = new ArrayList<int[]>();
            Map<Key, Integer> seen = new HashMap<Key, Integer>();
            ArrayDeque<Integer> waiting = new ArrayDeque<Integer>();
            states.add(m.init);
            parent.add(-1);
            via.add(null);
            seen.put(new Key(m.init), 0);
            waiting.add(0);
            long lastReport = System.nanoTime() - 1_000_000_000L; // report at once
            int found = -1;
            String error = null;
            try {
                while (!waiting.isEmpty()) {
                    if (cancelled) {
                        error = "cancelled";
                        break;
                    }
                    long now = System.nanoTime();
                    if (now - lastReport > 250_000_000L) {
                        lastReport = now;
                        progress(bean, rt, states.size());
                    }
                    int i = depth ? waiting.pollLast() : waiting.pollFirst();
                    int[] st = states.get(i);
                    List<Succ> next = m.successors(st);
                    boolean holds = q.prop.eval(m, st, next) != 0;
                    if (holds == q.exists) {
                        found = i;
                        break;
                    }
                    for (Succ s : next) {
                        Key k = new Key(s.target);
                        if (!seen.containsKey(k)) {
                            seen.put(k, states.size());
                            waiting.add(states.size());
                            states.add(s.target);
                            parent.add(i);
                            via.add(s.edges);
                        }
                    }
                }
            } catch (RunError e) {
                error = e.getMessage();
            }
            progress(bean, rt, states.size());
            if (error != null) {
                send("result E " + oneLine(error));
                send("end");
                return;
            }
            // E<> p holds when a state satisfies p; A[] p fails when one does not
            send("result " + ((found >= 0) == q.exists ? "T" : "F"));
            if (trace && found >= 0) {
                List<Integer> path = new ArrayList<Integer>();
                for (int i = found; i >= 0; i = parent.get(i)) {
                    path.add(0, i);
                }
                StringBuilder b = new StringBuilder();
                b.append(xtr(states.get(0)));
                for (int k = 1; k < path.size(); k++) {
                    b.append(xtr(states.get(path.get(k))));
                    int[] e = via.get(path.get(k));
                    for (int j = 0; j < e.length; j += 2) {
                        b.append(e[j]).append(' ').append(e[j + 1] + 1).append('\n');
                    }
                    b.append(".\n");
                }
                b.append(".\n");
                byte[] bytes = b.toString().getBytes(StandardCharsets.UTF_8);
                send("trace " + bytes.length);
                out.write(bytes);
            }
            send("end");
        }

        /** System time only grows; the two clocks it is taken from are read at slightly different times. */
        private long lastSys;

        private void progress(ThreadMXBean bean, Runtime rt, int states) throws IOException {
            long cpu = bean.getCurrentThreadCpuTime() / 1_000_000L;
            long user = bean.getCurrentThreadUserTime() / 1_000_000L;
            lastSys = Math.max(lastSys, cpu - user);
            long total = rt.totalMemory() >> 10;
            long used = (rt.totalMemory() - rt.freeMemory()) >> 10;
            long time = ManagementFactory.getRuntimeMXBean().getUptime();
            send("progress " + states + " " + total + " " + used + " 0 0 0 0 " + user + " " + lastSys + " " + time);
            out.flush();
        }
    }

    static String xtr(int[] st) {
        StringBuilder b = new StringBuilder();
        for (int v : st) {
            b.append(v).append('\n');
        }
        return b.toString();
    }

    static String ints(int[] a, int from, int to) {
        StringBuilder b = new StringBuilder();
        for (int i = from; i < to; i++) {
            b.append(i > from ? " " : "").append(a[i]);
        }
        return b.toString();
    }

    static String oneLine(String s) {
        return String.valueOf(s).replace('\r', ' ').replace('\n', ' ');
    }

    /** Reads a line ended by '\n', or null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return b.size() == 0 ? null : b.toString("UTF-8");
            }
            b.write(c);
        }
        return b.toString("UTF-8");
    }

    static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] data = new byte[n];
        for (int got = 0; got < n;) {
            int k = in.read(data, got, n - got);
            if (k < 0) {
                throw new IOException("the stream ended inside a request");
            }
            got += k;
        }
        return data;
    }

    static final class Key {
        final int[] a;

        Key(int[] a) {
            this.a = a;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key && Arrays.equals(a, ((Key) o).a);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(a);
        }
    }

    // ---------------------------------------------------------------- the compiled model

    record Var(String name, int lo, int hi, int init) {
    }

    static final class Loc {
        String name;
        Expr inv;
    }

    static final class Trans {
        int src, dst, chan = -1;
        boolean send;
        String sync = "";
        Expr guard;
        List<Assign> assigns = new ArrayList<Assign>();
    }

    /** target: a variable slot, or -1 for a clock (ignored); op: =, +=, ..., ++, --. */
    record Assign(int target, String op, Expr e) {
    }

    static final class Proc {
        String name;
        int template, init;
        List<Loc> locs = new ArrayList<Loc>();
        List<Trans> edges = new ArrayList<Trans>();
        Map<String, Integer> locIndex = new HashMap<String, Integer>();
        Scope scope;
    }

    /** A step: pairs (process, edge) of the edges taken, and the state reached. */
    record Succ(int[] edges, int[] target) {
    }

    static final class Query {
        boolean exists;
        Expr prop;
    }

    /** A state is one row: each process's location index, then each variable's value. */
    static final class Model {
        final List<Proc> procs = new ArrayList<Proc>();
        final List<Var> vars = new ArrayList<Var>();
        Scope global;
        int[] init;

        int np() {
            return procs.size();
        }

        int[] parseState(String s) throws Failure {
            String[] w = s.trim().split("\\s+");
            if (w.length != np() + vars.size()) {
                throw new Failure("a state has " + (np() + vars.size()) + " values, not " + w.length);
            }
            int[] st = new int[w.length];
            try {
                for (int i = 0; i < w.length; i++) {
                    st[i] = Integer.parseInt(w[i]);
                }
            } catch (NumberFormatException e) {
                throw new Failure("not a state: " + s);
            }
            for (int p = 0; p < np(); p++) {
                if (st[p] < 0 || st[p] >= procs.get(p).locs.size()) {
                    throw new Failure("process " + procs.get(p).name + " has no location " + st[p]);
                }
            }
            return st;
        }

        List<Succ> successors(int[] st) throws RunError {
            List<Succ> out = new ArrayList<Succ>();
            for (int p = 0; p < np(); p++) {
                List<Trans> edges = procs.get(p).edges;
                for (int i = 0; i < edges.size(); i++) {
                    Trans e = edges.get(i);
                    try {
                        if (e.src == st[p] && (e.chan < 0 || e.send) && holds(e.guard, st)) {
                            steps(st, p, i, out);
                        }
                    } catch (RunError r) {
                        Proc proc = procs.get(p);
                        throw new RunError("in state " + ints(st, 0, st.length) + ", edge " + proc.name + "."
                                + proc.locs.get(e.src).name + " -> " + proc.locs.get(e.dst).name + ": " + r.getMessage());
                    }
                }
            }
            return out;
        }

        /** Adds the steps of enabled edge i of process p: alone, or with each receiver on its channel. */
        private void steps(int[] st, int p, int i, List<Succ> out) throws RunError {
            int chan = procs.get(p).edges.get(i).chan;
            if (chan < 0) {
                step(st, p, i, -1, -1, out);
                return;
            }
            for (int q = 0; q < np(); q++) {
                List<Trans> others = procs.get(q).edges;
                for (int j = 0; q != p && j < others.size(); j++) {
                    Trans f = others.get(j);
                    if (f.src == st[q] && f.chan == chan && !f.send && holds(f.guard, st)) {
                        step(st, p, i, q, j, out);
                    }
                }
            }
        }

        /** Edge i of process p, with edge j of process q when q >= 0: the sender assigns first. */
        private void step(int[] st, int p, int i, int q, int j, List<Succ> out) throws RunError {
            int[] t = st.clone();
            Trans e = procs.get(p).edges.get(i);
            t[p] = e.dst;
            apply(e, t);
            if (q >= 0) {
                Trans f = procs.get(q).edges.get(j);
                t[q] = f.dst;
                apply(f, t);
            }
            if (invariantsHold(t)) {
                out.add(new Succ(q < 0 ? new int[] { p, i } : new int[] { p, i, q, j }, t));
            }
        }

        private boolean holds(Expr e, int[] st) throws RunError {
            return e == null || e.eval(this, st, null) != 0;
        }

        private boolean invariantsHold(int[] st) throws RunError {
            for (int p = 0; p < np(); p++) {
                if (!holds(procs.get(p).locs.get(st[p]).inv, st)) {
                    return false;
                }
            }
            return true;
        }

        private void apply(Trans e, int[] t) throws RunError {
            for (Assign a : e.assigns) {
                if (a.target < 0) {
                    continue;
                }
                Var v = vars.get(a.target);
                long old = t[np() + a.target];
                long x = a.e == null ? 1 : a.e.eval(this, t, null);
                long r;
                switch (a.op) {
                case "=": case ":=": r = x; break;
                case "+=": case "++": r = old + x; break;
                case "-=": case "--": r = old - x; break;
                case "*=": r = old * x; break;
                default:
                    if (x == 0) {
                        throw new RunError("division by zero");
                    }
                    r = a.op.equals("/=") ? old / x : old % x;
                }
                if (r < v.lo || r > v.hi) {
                    throw new RunError("value " + r + " is outside the range ["
                            + v.lo + "," + v.hi + "] of " + v.name);
                }
                t[np() + a.target] = (int) r;
            }
        }

        Query parseQuery(String formula) throws Bad {
            Query q = new Query();
            String s = formula.trim();
            if (s.startsWith("E<>") || s.startsWith("A[]")) {
                q.exists = s.startsWith("E");
            } else {
                throw new Bad(0, s.length(), "the stand-in checks only E<> p and A[] p");
            }
            Parser parser = new Parser(s.substring(3), new Scope(global), Parser.QUERY, this);
            q.prop = parser.condition();
            return q;
        }
    }

    // ---------------------------------------------------------------- names

    /** A name: kind 'v' variable (value: slot), 'c' constant (value), 'h' channel (id), 'k' clock. */
    record Sym(char kind, int value) {
    }

    static final class Scope {
        final Scope parent;
        final Map<String, Sym> names = new HashMap<String, Sym>();

        Scope(Scope parent) {
            this.parent = parent;
        }

        Sym lookup(String name) {
            Sym s = names.get(name);
            return s != null || parent == null ? s : parent.lookup(name);
        }
    }

    // ---------------------------------------------------------------- expressions

    static abstract class Expr {
        int start, end;
        boolean clock;

        /** next: the successors of st, when known (deadlock needs them). */
        abstract long eval(Model m, int[] st, List<Succ> next) throws RunError;

        Expr at(int start, int end) {
            this.start = start;
            this.end = end;
            return this;
        }
    }

    static final class Lit extends Expr {
        final long v;

        Lit(long v) {
            this.v = v;
        }

        long eval(Model m, int[] st, List<Succ> next) {
            return v;
        }
    }

    /** index: the column of the state row (a process's location or a variable). */
    static final class Ref extends Expr {
        final int index;
        final int loc;

        Ref(int index, int loc) {
            this.index = index;
            this.loc = loc;
        }

        long eval(Model m, int[] st, List<Succ> next) {
            return loc < 0 ? st[m.np() + index] : (st[index] == loc ? 1 : 0);
        }
    }

    static final class Deadlock extends Expr {
        long eval(Model m, int[] st, List<Succ> next) throws RunError {
            return (next != null ? next : m.successors(st)).isEmpty() ? 1 : 0;
        }
    }

    /** A clock, or a sum or difference with one; only a comparison may use it. */
    static final class ClockTerm extends Expr {
        ClockTerm() {
            clock = true;
        }

        long eval(Model m, int[] st, List<Succ> next) throws RunError {
            throw new RunError("a clock has no value in the stand-in");
        }
    }

    static final class Op extends Expr {
        final String op;
        final Expr a, b, c;

        Op(String op, Expr a, Expr b, Expr c) {
            this.op = op;
            this.a = a;
            this.b = b;
            this.c = c;
        }

        long eval(Model m, int[] st, List<Succ> next) throws RunError {
            long x = a.eval(m, st, next);
            switch (op) {
            case "?": return x != 0 ? b.eval(m, st, next) : c.eval(m, st, next);
            case "&&": return x != 0 && b.eval(m, st, next) != 0 ? 1 : 0;
            case "||": return x != 0 || b.eval(m, st, next) != 0 ? 1 : 0;
            case "!": return x == 0 ? 1 : 0;
            case "~": return ~x;
            case "neg": return -x;
            case "pos": return x;
            }
            long y = b.eval(m, st, next);
            switch (op) {
            case "|": return x | y;
            case "^": return x ^ y;
            case "&": return x & y;
            case "==": return x == y ? 1 : 0;
            case "!=": return x != y ? 1 : 0;
            case "<": return x < y ? 1 : 0;
            case "<=": return x <= y ? 1 : 0;
            case ">": return x > y ? 1 : 0;
            case ">=": return x >= y ? 1 : 0;
            case "<<": return x << y;
            case ">>": return x >> y;
            case "+": return x + y;
            case "-": return x - y;
            case "*": return x * y;
            default:
                if (y == 0) {
                    throw new RunError("division by zero");
                }
                return op.equals("/") ? x / y : x % y;
            }
        }
    }

    // ---------------------------------------------------------------- labels

    /** kind: 'i' identifier, 'n' number, 'o' operator, 'e' end. */
    record Tok(char kind, String text, int start, int end) {
    }

    static final String[] OPS = { ":=", "+=", "-=", "*=", "/=", "%=", "++", "--", "<=", ">=", "==", "!=", "&&",
        "||", "<<", ">>", "(", ")", "[", "]", "{", "}", ",", ";", ".", "?", ":", "!", "~", "+", "-", "*", "/", "%",
        "<", ">", "=", "&", "|", "^" };
    static final List<String> KEYWORDS = Arrays.asList("int", "bool", "const", "chan", "clock", "system", "true",
        "false", "and", "or", "not", "deadlock");
    static final List<String> COMPARISONS = Arrays.asList("<", "<=", ">", ">=", "==", "!=");

    static List<Tok> lex(String s) throws Bad {
        List<Tok> out = new ArrayList<Tok>();
        int i = 0, n = s.length();
        while (i < n) {
            char ch = s.charAt(i);
            int st = i;
            if (Character.isWhitespace(ch)) {
                i++;
            } else if (s.startsWith("//", i)) {
                while (i < n && s.charAt(i) != '\n') {
                    i++;
                }
            } else if (s.startsWith("/*", i)) {
                int j = s.indexOf("*/", i + 2);
                if (j < 0) {
                    throw new Bad(i, n, "unterminated comment");
                }
                i = j + 2;
            } else if (Character.isLetter(ch) || ch == '_') {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
                    i++;
                }
                out.add(new Tok('i', s.substring(st, i), st, i));
            } else if (Character.isDigit(ch)) {
                while (i < n && Character.isLetterOrDigit(s.charAt(i))) {
                    i++;
                }
                String num = s.substring(st, i);
                if (!num.matches("[0-9]{1,9}")) {
                    throw new Bad(st, i, "not a number the stand-in reads: " + num);
                }
                out.add(new Tok('n', num, st, i));
            } else {
                String op = null;
                for (String o : OPS) {
                    if (s.startsWith(o, i)) {
                        op = o;
                        break;
                    }
                }
                if (op == null) {
                    throw new Bad(i, i + 1, "unexpected character '" + ch + "'");
                }
                i += op.length();
                out.add(new Tok('o', op, st, i));
            }
        }
        out.add(new Tok('e', "", n, n));
        return out;
    }

    /** Parses one label (or query) against a scope; errors carry the label's character range. */
    static final class Parser {
        static final int PLAIN = 0, CLOCKS = 1, CONST = 2, QUERY = 3;

        final String text;
        final List<Tok> toks;
        final Scope scope;
        int mode;
        final Model model;
        int pos;

        Parser(String text, Scope scope, int mode, Model model) throws Bad {
            this.text = text;
            this.toks = lex(text);
            this.scope = scope;
            this.mode = mode;
            this.model = model;
        }

        Tok peek() {
            return toks.get(pos);
        }

        Tok next() {
            return toks.get(pos++);
        }

        boolean at(String s) {
            Tok t = peek();
            return t.kind != 'n' && t.kind != 'e' && t.text.equals(s);
        }

        boolean accept(String s) {
            if (at(s)) {
                pos++;
                return true;
            }
            return false;
        }

        Bad bad(Tok t, String message) {
            if (t.kind == 'e') {
                return new Bad(pos > 0 ? toks.get(pos - 1).start : 0, text.length(), message);
            }
            return new Bad(t.start, t.end, message);
        }

        Bad unexpected(Tok t, String expected) {
            return bad(t, t.kind == 'e' ? "unexpected end, expected " + expected
                    : "unexpected '" + t.text + "', expected " + expected);
        }

        void expect(String s) throws Bad {
            if (!accept(s)) {
                throw unexpected(peek(), "'" + s + "'");
            }
        }

        void expectEnd() throws Bad {
            if (peek().kind != 'e') {
                throw bad(peek(), "unexpected '" + peek().text + "'");
            }
        }

        Tok name() throws Bad {
            Tok t = next();
            if (t.kind != 'i' || KEYWORDS.contains(t.text)) {
                pos--;
                throw unexpected(t, "a name");
            }
            return t;
        }

        /** A whole label that is a condition (guard, invariant, query); empty is true. */
        Expr condition() throws Bad {
            if (peek().kind == 'e' && mode != QUERY) {
                return null;
            }
            Expr e = expr();
            expectEnd();
            if (e.clock) {
                throw new Bad(e.start, e.end, "a clock is not a condition");
            }
            return e;
        }

        long constant() throws Bad {
            int was = mode;
            mode = CONST;
            Expr e = ternary();
            mode = was;
            try {
                long v = e.eval(null, null, null);
                if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
                    throw new Bad(e.start, e.end, "value out of range");
                }
                return v;
            } catch (RunError r) {
                throw new Bad(e.start, e.end, r.getMessage());
            }
        }

        Expr expr() throws Bad {
            return ternary();
        }

        private Expr make(String op, Expr a, Expr b) throws Bad {
            boolean clock = a.clock || (b != null && b.clock);
            int end = (b != null ? b : a).end;
            if (clock) {
                if (COMPARISONS.contains(op)) {
                    // a clock constraint: the stand-in does not model time and takes it as true
                    return new Lit(1).at(a.start, end);
                }
                if (!op.equals("+") && !op.equals("-")) {
                    throw new Bad(a.start, end, "the stand-in handles clocks only in comparisons");
                }
                return new ClockTerm().at(a.start, end);
            }
            return new Op(op, a, b, null).at(a.start, end);
        }

        Expr ternary() throws Bad {
            Expr c = binary(0);
            if (accept("?")) {
                Expr a = expr();
                expect(":");
                Expr b = ternary();
                if (c.clock || a.clock || b.clock) {
                    throw new Bad(c.start, b.end, "the stand-in handles clocks only in comparisons");
                }
                return new Op("?", c, a, b).at(c.start, b.end);
            }
            return c;
        }

        static final String[][] LEVELS = { { "||", "or" }, { "&&", "and" }, null, { "|" }, { "^" }, { "&" },
            { "==", "!=" }, { "<", "<=", ">", ">=" }, { "<<", ">>" }, { "+", "-" }, { "*", "/", "%" } };

        /** Binary operators by level, loosest first; level 2 is "not", which binds looser than C's. */
        Expr binary(int level) throws Bad {
            if (level == LEVELS.length) {
                return unary();
            }
            if (LEVELS[level] == null) {
                Tok t = peek();
                if (accept("not")) {
                    Expr a = binary(level);
                    return make("!", a, null).at(t.start, a.end);
                }
                return binary(level + 1);
            }
            Expr a = binary(level + 1);
            while (true) {
                String op = null;
                for (String o : LEVELS[level]) {
                    if (at(o)) {
                        op = o.equals("or") ? "||" : o.equals("and") ? "&&" : o;
                    }
                }
                if (op == null) {
                    return a;
                }
                pos++;
                a = make(op, a, binary(level + 1));
            }
        }

        Expr unary() throws Bad {
            Tok t = peek();
            String op = at("!") ? "!" : at("-") ? "neg" : at("+") ? "pos" : at("~") ? "~" : null;
            if (op == null) {
                return primary();
            }
            pos++;
            Expr a = unary();
            if (a.clock) {
                throw new Bad(t.start, a.end, "the stand-in handles clocks only in comparisons");
            }
            return new Op(op, a, null, null).at(t.start, a.end);
        }

        Expr primary() throws Bad {
            Tok t = next();
            if (t.kind == 'n') {
                return new Lit(Long.parseLong(t.text)).at(t.start, t.end);
            }
            if (t.kind == 'o' && t.text.equals("(")) {
                Expr e = expr();
                Tok close = peek();
                expect(")");
                return e.at(t.start, close.end);
            }
            if (t.kind != 'i') {
                pos--;
                throw unexpected(t, "an expression");
            }
            if (t.text.equals("true") || t.text.equals("false")) {
                return new Lit(t.text.equals("true") ? 1 : 0).at(t.start, t.end);
            }
            if (t.text.equals("deadlock")) {
                if (mode != QUERY) {
                    throw bad(t, "deadlock can only be used in queries");
                }
                return new Deadlock().at(t.start, t.end);
            }
            if (KEYWORDS.contains(t.text)) {
                pos--;
                throw unexpected(t, "an expression");
            }
            if (mode == QUERY && at(".")) {
                return member(t);
            }
            Sym s = scope.lookup(t.text);
            if (s == null) {
                throw bad(t, "undeclared identifier '" + t.text + "'");
            }
            return use(s, t, t);
        }

        /** P.L (process P is in location L) or P.x (local variable x of P), in queries. */
        private Expr member(Tok t) throws Bad {
            pos++;
            Tok m = name();
            for (int p = 0; p < model.np(); p++) {
                Proc proc = model.procs.get(p);
                if (!proc.name.equals(t.text)) {
                    continue;
                }
                Integer l = proc.locIndex.get(m.text);
                if (l != null) {
                    return new Ref(p, l).at(t.start, m.end);
                }
                Sym s = proc.scope.names.get(m.text);
                if (s != null) {
                    return use(s, t, m);
                }
                throw new Bad(t.start, m.end, proc.name + " has no location or variable '" + m.text + "'");
            }
            throw bad(t, "no process named '" + t.text + "'");
        }

        private Expr use(Sym s, Tok from, Tok t) throws Bad {
            switch (s.kind) {
            case 'c':
                return new Lit(s.value).at(from.start, t.end);
            case 'h':
                throw bad(t, "channel '" + t.text + "' cannot be used in an expression");
            case 'k':
                if (mode != CLOCKS) {
                    throw bad(t, mode == QUERY ? "the stand-in does not check clocks in queries"
                            : "clock '" + t.text + "' cannot be used here");
                }
                return new ClockTerm().at(from.start, t.end);
            default:
                if (mode == CONST) {
                    throw bad(t, "'" + t.text + "' is not a constant");
                }
                return new Ref(s.value, -1).at(from.start, t.end);
            }
        }

        /** The assignments of an edge, comma-separated. */
        List<Assign> assignments() throws Bad {
            List<Assign> out = new ArrayList<Assign>();
            if (peek().kind == 'e') {
                return out;
            }
            do {
                if (at("++") || at("--")) {
                    String op = next().text;
                    out.add(new Assign(target(), op, null));
                    continue;
                }
                int target = target();
                Tok op = next();
                if (op.text.equals("++") || op.text.equals("--")) {
                    out.add(new Assign(target, op.text, null));
                } else if (op.kind == 'o' && Arrays.asList("=", ":=", "+=", "-=", "*=", "/=", "%=").contains(op.text)) {
                    out.add(new Assign(target, op.text, expr()));
                } else {
                    pos--;
                    throw unexpected(op, "an assignment");
                }
            } while (accept(","));
            expectEnd();
            return out;
        }

        /** The variable slot assigned to, or -1 for a clock. */
        private int target() throws Bad {
            Tok t = name();
            Sym s = scope.lookup(t.text);
            if (s == null) {
                throw bad(t, "undeclared identifier '" + t.text + "'");
            }
            if (s.kind == 'k') {
                return -1;
            }
            if (s.kind != 'v') {
                throw bad(t, "'" + t.text + "' cannot be assigned to");
            }
            if (at("[")) {
                throw bad(peek(), "arrays are not supported by the stand-in");
            }
            return s.value;
        }

        /**
         * Declarations up to the end of the label; with system set, also "system A, B;" at the
         * end, whose name tokens are returned (null when there is none).
         */
        List<Tok> declarations(Scope into, String prefix, boolean system, Compiler c) throws Bad {
            while (peek().kind != 'e') {
                if (system && accept("system")) {
                    List<Tok> names = new ArrayList<Tok>();
                    do {
                        names.add(name());
                    } while (accept(","));
                    expect(";");
                    expectEnd();
                    return names;
                }
                boolean isConst = accept("const");
                Tok type = next();
                long lo = -32768, hi = 32767;
                if (type.text.equals("bool")) {
                    lo = 0;
                    hi = 1;
                } else if (type.text.equals("int")) {
                    Tok open = peek();
                    if (accept("[")) {
                        lo = constant();
                        expect(",");
                        hi = constant();
                        expect("]");
                        if (lo > hi) {
                            throw new Bad(open.start, toks.get(pos - 1).end, "empty range [" + lo + "," + hi + "]");
                        }
                    }
                } else if (!type.text.equals("chan") && !type.text.equals("clock") || isConst) {
                    pos--;
                    throw bad(type, "the stand-in knows only int, int[lo,hi], bool, const, chan and clock declarations");
                }
                do {
                    Tok id = name();
                    if (into.names.containsKey(id.text)) {
                        throw bad(id, "'" + id.text + "' is already declared");
                    }
                    if (at("[")) {
                        throw bad(peek(), "arrays are not supported by the stand-in");
                    }
                    long v = 0;
                    Tok eq = peek();
                    if (accept("=")) {
                        if (type.text.equals("chan") || type.text.equals("clock")) {
                            throw bad(eq, "a " + type.text + " has no initial value");
                        }
                        int from = peek().start;
                        v = constant();
                        if (v < lo || v > hi) {
                            throw new Bad(from, toks.get(pos - 1).end, "value " + v + " is outside [" + lo + "," + hi + "]");
                        }
                    } else if (isConst) {
                        throw bad(id, "constant '" + id.text + "' needs a value");
                    } else if (v < lo || v > hi) {
                        throw bad(id, "the initial value 0 is outside [" + lo + "," + hi + "]");
                    }
                    if (isConst) {
                        into.names.put(id.text, new Sym('c', (int) v));
                    } else if (type.text.equals("chan")) {
                        into.names.put(id.text, new Sym('h', c.channels++));
                    } else if (type.text.equals("clock")) {
                        into.names.put(id.text, new Sym('k', 0));
                    } else {
                        into.names.put(id.text, new Sym('v', c.model.vars.size()));
                        c.model.vars.add(new Var(prefix + id.text, (int) lo, (int) hi, (int) v));
                    }
                } while (accept(","));
                expect(";");
            }
            return null;
        }
    }

    // ---------------------------------------------------------------- compiling a model

    /** Reads the model XML and compiles it; errors are answer lines "at ELEMENT PROPERTY START END MESSAGE". */
    static final class Compiler {
        final List<String> errors = new ArrayList<String>();
        final Model model = new Model();
        int channels;

        private void error(String element, String property, int start, int end, String message) {
            errors.add("at " + element + " " + property + " " + start + " " + end + " " + oneLine(message));
        }

        private void error(String element, String property, Bad b) {
            error(element, property, b.start, b.end, b.getMessage());
        }

        Model compile(byte[] xml) throws Failure {
            Element root;
            try {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                // never fetch the DTD: the stand-in does not touch the network
                builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                root = builder.parse(new ByteArrayInputStream(xml)).getDocumentElement();
            } catch (Exception e) {
                throw new Failure("the model is not readable XML: " + e.getMessage());
            }
            List<Element> templates = new ArrayList<Element>();
            String declaration = "", system = "";
            for (Element e : children(root, null)) {
                if (e.getTagName().equals("declaration")) {
                    declaration = e.getTextContent();
                } else if (e.getTagName().equals("system")) {
                    system = e.getTextContent();
                } else if (e.getTagName().equals("template")) {
                    templates.add(e);
                }
            }
            Scope global = new Scope(null);
            model.global = global;
            try {
                new Parser(declaration, global, Parser.PLAIN, model).declarations(global, "", false, this);
            } catch (Bad b) {
                error("doc", "declaration", b);
            }
            List<Tok> names = null;
            try {
                names = new Parser(system, global, Parser.PLAIN, model).declarations(global, "", true, this);
                if (names == null) {
                    error("doc", "system", 0, system.length(), "the line 'system A, B;' is missing");
                }
            } catch (Bad b) {
                error("doc", "system", b);
            }
            List<Element> chosen = new ArrayList<Element>();
            for (Tok t : names == null ? new ArrayList<Tok>() : names) {
                int ti = -1;
                for (int i = 0; i < templates.size(); i++) {
                    if (t.text.equals(child(templates.get(i), "name").trim())) {
                        ti = i;
                    }
                }
                if (ti < 0) {
                    error("doc", "system", t.start, t.end, "no template named '" + t.text + "'");
                } else if (chosen.contains(templates.get(ti))) {
                    error("doc", "system", t.start, t.end, "'" + t.text + "' is named twice");
                } else if (global.lookup(t.text) != null) {
                    error("doc", "system", t.start, t.end, "'" + t.text + "' is also declared as a variable");
                } else {
                    chosen.add(templates.get(ti));
                    Proc p = new Proc();
                    p.name = t.text;
                    p.template = ti;
                    model.procs.add(p);
                    if (!template(p, templates.get(ti), "t" + ti)) {
                        error("doc", "system", t.start, t.end, "template '" + t.text + "' has no initial location");
                    }
                }
            }
            if (!errors.isEmpty()) {
                return null;
            }
            int np = model.np();
            model.init = new int[np + model.vars.size()];
            for (int p = 0; p < np; p++) {
                model.init[p] = model.procs.get(p).init;
            }
            for (int v = 0; v < model.vars.size(); v++) {
                model.init[np + v] = model.vars.get(v).init;
            }
            for (int p = 0; p < np; p++) {
                Proc proc = model.procs.get(p);
                Expr inv = proc.locs.get(proc.init).inv;
                try {
                    if (inv != null && inv.eval(model, model.init, null) == 0) {
                        error("t" + proc.template + ".l" + proc.init, "invariant", inv.start, inv.end,
                                "the initial state does not satisfy this invariant");
                    }
                } catch (RunError r) {
                    error("t" + proc.template + ".l" + proc.init, "invariant", inv.start, inv.end, r.getMessage());
                }
            }
            return errors.isEmpty() ? model : null;
        }

        /** Compiles the template of process p; false when it has no initial location. */
        private boolean template(Proc p, Element xml, String path) {
            Scope local = new Scope(model.global);
            p.scope = local;
            try {
                new Parser(child(xml, "declaration"), local, Parser.PLAIN, model).declarations(local, p.name + ".", false, this);
            } catch (Bad b) {
                error(path, "declaration", b);
            }
            Map<String, Integer> ids = new HashMap<String, Integer>();
            List<Element> locations = children(xml, "location");
            for (int i = 0; i < locations.size(); i++) {
                Element e = locations.get(i);
                Loc l = new Loc();
                String name = child(e, "name");
                l.name = name.trim();
                if (l.name.length() == 0) {
                    l.name = "_" + e.getAttribute("id");
                } else if (!l.name.matches("[A-Za-z_][A-Za-z0-9_]*") || KEYWORDS.contains(l.name)) {
                    error(path + ".l" + i, "name", 0, name.length(), "a location name must be a name");
                } else if (p.locIndex.containsKey(l.name)) {
                    error(path + ".l" + i, "name", 0, name.length(), "'" + l.name + "' names two locations");
                } else {
                    p.locIndex.put(l.name, i);
                }
                ids.put(e.getAttribute("id"), i);
                l.inv = condition(label(e, "invariant"), local, path + ".l" + i, "invariant");
                p.locs.add(l);
            }
            List<Element> edges = children(xml, "transition");
            for (int i = 0; i < edges.size(); i++) {
                Element e = edges.get(i);
                String at = path + ".e" + i;
                Trans t = new Trans();
                Integer src = ids.get(ref(e, "source")), dst = ids.get(ref(e, "target"));
                t.src = src == null ? 0 : src;
                t.dst = dst == null ? 0 : dst;
                if (src == null || dst == null) {
                    error(at, "guard", 0, 0, "the edge lacks a source or a target");
                }
                String select = label(e, "select");
                if (select.trim().length() > 0) {
                    error(at, "select", 0, select.length(), "select is not supported by the stand-in");
                }
                t.guard = condition(label(e, "guard"), local, at, "guard");
                try {
                    Parser sync = new Parser(label(e, "synchronisation"), local, Parser.PLAIN, model);
                    if (sync.peek().kind != 'e') {
                        Tok c = sync.name();
                        Sym s = local.lookup(c.text);
                        if (s == null || s.kind != 'h') {
                            throw sync.bad(c, s == null ? "undeclared identifier '" + c.text + "'" : "'" + c.text + "' is not a channel");
                        }
                        t.send = sync.at("!");
                        if (!t.send && !sync.at("?")) {
                            throw sync.unexpected(sync.peek(), "'!' or '?'");
                        }
                        sync.next();
                        sync.expectEnd();
                        t.chan = s.value;
                        t.sync = c.text + (t.send ? "!" : "?");
                    }
                } catch (Bad b) {
                    error(at, "synchronisation", b);
                }
                try {
                    t.assigns = new Parser(label(e, "assignment"), local, Parser.PLAIN, model).assignments();
                } catch (Bad b) {
                    error(at, "assignment", b);
                }
                p.edges.add(t);
            }
            String init = null;
            for (Element e : children(xml, "init")) {
                init = e.getAttribute("ref");
            }
            p.init = init != null && ids.containsKey(init) ? ids.get(init) : -1;
            return p.init >= 0;
        }

        private Expr condition(String text, Scope scope, String element, String property) {
            try {
                return new Parser(text, scope, Parser.CLOCKS, model).condition();
            } catch (Bad b) {
                error(element, property, b);
                return null;
            }
        }

        static List<Element> children(Element e, String tag) {
            List<Element> out = new ArrayList<Element>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (n instanceof Element && (tag == null || ((Element) n).getTagName().equals(tag))) {
                    out.add((Element) n);
                }
            }
            return out;
        }

        static String child(Element e, String tag) {
            List<Element> c = children(e, tag);
            return c.isEmpty() ? "" : c.get(0).getTextContent();
        }

        static String label(Element e, String kind) {
            for (Element l : children(e, "label")) {
                if (l.getAttribute("kind").equals(kind)) {
                    return l.getTextContent();
                }
            }
            return "";
        }

        static String ref(Element e, String tag) {
            List<Element> c = children(e, tag);
            return c.isEmpty() ? null : c.get(0).getAttribute("ref");
        }
    }
}
