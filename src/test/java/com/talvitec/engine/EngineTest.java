/*
 * Drives the Engine against the server program under stubs/bin-Linux, started the way the program
 * starts it, through one shared instance that all tests but two use. Models are read from XML
 * strings into documents and compiled into systems. The systems are then asked for the transitions
 * of a state, for query results with progress reports and traces, or for a trace that the Parser
 * reads back. The static Main settings are set before any Engine is built and decide between a
 * local server and a remote one, so the remote test switches them and sets local mode back
 * afterwards. Cancellation is checked around startCheck, cancel and query, and reconnection around
 * disconnect and the next use.
 */
package com.talvitec.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvitec.gui.Main;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PositionException;
import unnamed.TraceListModel;
import unnamed.TraceObserver;
import unnamed.XmlResolver;

/** Engine against the engine stand-in, started as the program starts it. */
public class EngineTest {
    /** P sends on c and adds 5 to x while x < 10; Q receives and copies x into its y. */
    static final String MODEL = "<nta><declaration>int x; chan c;</declaration>"
            + "<template><name>P</name><location id='a'><name>A</name></location><location id='b'><name>B</name></location>"
            + "<init ref='a'/><transition><source ref='a'/><target ref='b'/><label kind='guard'>GUARD</label>"
            + "<label kind='synchronisation'>c!</label><label kind='assignment'>x = x + 5</label></transition>"
            + "<transition><source ref='b'/><target ref='a'/></transition></template>"
            + "<template><name>Q</name><declaration>int y = 2;</declaration><location id='s'><name>S</name></location>"
            + "<init ref='s'/><transition><source ref='s'/><target ref='s'/><label kind='synchronisation'>c?</label>"
            + "<label kind='assignment'>y = x</label></transition></template><system>system P, Q;</system></nta>";

    /**
     * Shared by the tests that use it; the cancel test relies on a cancel not carrying over to
     * later checks on this same engine.
     */
    static Engine engine;

    /**
     * The static Main settings are set before the Engine is built; with serverOnly false the
     * engine runs the program named engineName in enginePath on this machine instead of connecting
     * to a host.
     */
    @BeforeClass
    public static void local() {
        Main.enginePath = "stubs/bin-Linux/";
        Main.engineName = "server";
        Main.serverOnly = false;
        engine = new Engine();
    }

    @AfterClass
    public static void stop() {
        // Ends the shared engine's connection once, after the last test of the class.
        engine.disconnect();
    }

    /**
     * The guard is spliced into XML text, so callers pass it escaped, such as "x &lt; 10" for x <
     * 10.
     */
    static Document model(String guard) throws Exception {
        return read(MODEL.replace("GUARD", guard));
    }

    static Document read(String xml) throws Exception {
        // The resolver answers any external entity with an empty stream; it is set statically
        // before the reader is built.
        XMLReader.setXMLResolver(new XmlResolver());
        Document doc = new PrototypeDocument().create();
        new XMLReader(new ByteArrayInputStream(xml.getBytes("UTF-8"))).read(doc);
        return doc;
    }

    /**
     * Flattens the XTR text of a state to one line so whole states compare as strings; for MODEL's
     * initial state this gives "0 0 0 2", which reads as P's and Q's locations followed by x and
     * Q.y.
     */
    static String state(SystemState s) {
        return s.toXTRFormat().trim().replace('\n', ' ');
    }

    @Test
    public void compilesTheSystemAndListsTheTransitionsOfAState() throws Exception {
        // With the guard x < 10, P's loop can run twice: x goes 0, 5, 10, and then the guard
        // fails.
        Document doc = model("x &lt; 10");
        TalvitecSystem system = engine.compile(doc);
        assertEquals(2, system.getNoOfProcesses());
        Template p = (Template) doc.getFirst();
        assertEquals("P", system.getProcess(0).getName());
        assertSame(p, system.getProcess(0).getTemplate());
        assertEquals(2, system.getProcess(0).getLocations().size());
        assertEquals(2, system.getProcess(0).getEdges().size());
        assertEquals("Q", system.getProcess(1).getName());
        // Globals come first and a process's locals are qualified by its name, so Q's y is
        // variable 1, named "Q.y".
        assertEquals(2, system.getNoOfVariables());
        assertEquals("x", system.getVariableName(0));
        assertEquals("Q.y", system.getVariableName(1));
        assertEquals("0 0 0 2", state(system.getInitialState()));

        // Only one transition is enabled at the start: P's A to B edge with c! joined to Q's self
        // loop with c?.
        Vector transitions = engine.getTransitions(system, system.getInitialState());
        assertEquals(1, transitions.size());
        Transition t = (Transition) transitions.get(0);
        assertSame(system.getInitialState(), t.getSource());
        assertEquals("c!", t.getEdges()[0].getName());
        // The template's children run A, B, then the A to B edge, so the transition's first edge
        // points back at that document edge.
        assertSame(p.getFirst().getNext().getNext(), t.getEdges()[0].getEdge());
        assertEquals("c?", t.getEdges()[1].getName());
        assertSame(system.getProcess(1), t.getEdges()[1].getProcess());
        // the sender assigns first: y copies the new x
        assertEquals("1 0 5 5", state(t.getTarget()));
        // In the target, P is at B, the template's second child.
        assertSame(p.getFirst().getNext(), t.getTarget().getLocationVector()[0].getLocation());
    }

    @Test
    public void anUndeclaredNameIsMarkedInTheGuardUntilTheModelCompiles() throws Exception {
        // After unescaping, the guard reads "x < 3 && z > 1"; z stands at offset 9, so the error
        // spans 9 to 10.
        Document doc = model("x &lt; 3 &amp;&amp; z &gt; 1");
        assertNull(engine.compile(doc));
        // The third child of the first template P is the A to B edge.
        Edge edge = (Edge) doc.getFirst().getFirst().getNext().getNext();
        // A failed compile leaves the errors on the guard property as an "errors" value holding a
        // Vector of PositionException.
        Vector errors = (Vector) edge.getProperty("guard").getPropertyValue("errors");
        PositionException e = (PositionException) errors.get(0);
        assertEquals(1, errors.size());
        assertEquals(9, e.start);
        assertEquals(10, e.end);
        assertTrue(e.getMessage(), e.getMessage().contains("'z'"));

        // A plain property set followed by a successful compile clears the errors value.
        edge.setPropertyValue("guard", "x < 3");
        assertNotNull(engine.compile(doc));
        assertNull(edge.getProperty("guard").getPropertyValue("errors"));
    }

    /** Records what a query reports. */
    static class Feedback implements QueryFeedback {
        /**
         * -1 means no progress report has come yet; setProgress replaces it with its first
         * argument, pwlistnum.
         */
        int states = -1;
        Vector trace;

        public void setSystemInfo(int ncpu, int memmax, int swapmax) {
        }

        public void setProgressAvail(boolean available) {
        }

        public void setProgress(int pwlistnum, int vmtotal, int vmavail, int vmtmp, int swapfree, int swaptotal,
                int swaptmp, int user, int sys, int time) {
            states = pwlistnum;
        }

        public void setLength(int length) {
        }

        public void setCurrent(int current) {
        }

        /**
         * Only the trace is kept; the result char is checked through the value query returns.
         */
        public void setTrace(char result, Vector trace, int index) {
            this.trace = trace;
        }
    }

    @Test
    public void queriesAreCheckedOnTheModelWithProgressAndATrace() throws Exception {
        TalvitecSystem system = engine.compile(model("x &lt; 10"));
        Feedback f = new Feedback();
        // P is at B with x == 10 after two rounds, so the reachability query answers 'T' and sends
        // a trace.
        assertEquals('T', engine.query(system, "order=depth trace=some", "E<> P.B and x == 10", f));
        // Run on the event thread, the check sees the progress feedback queued there before it.
        EventQueue.invokeAndWait(() -> assertTrue(f.states > 0));
        Transition last = (Transition) f.trace.lastElement();
        assertEquals("1 0 10 10", state(last.getTarget()));
        // The first trace entry carries the initial state and has no source; every later source is
        // the previous entry's target.
        assertNull(((Transition) f.trace.get(0)).getSource());
        assertSame(((Transition) f.trace.get(1)).getSource(), ((Transition) f.trace.get(0)).getTarget());

        // x reaches 10, so A[] x < 10 is 'F'; x <= 10 holds in every state because the guard stops
        // at 10; a cut expression gives 'E'.
        assertEquals('F', engine.query(system, "order=breadth", "A[] x < 10", new Feedback()));
        assertEquals('T', engine.query(system, "", "A[] x <= 10", new Feedback()));
        assertEquals('E', engine.query(system, "", "E<> x ==", new Feedback()));
    }

    @Test(timeout = 60000)
    public void cancelStopsARunningQuery() throws Exception {
        TalvitecSystem system = engine.compile(model("x &lt; 10"));
        // two counters that step apart: far more states than the search gets through
        TalvitecSystem slow = engine.compile(read("<nta><declaration>int a, b;</declaration><template><name>R</name>"
                + "<location id='l'/><init ref='l'/><transition><source ref='l'/><target ref='l'/>"
                + "<label kind='assignment'>a = (a + 1) % 30000</label></transition><transition><source ref='l'/>"
                + "<target ref='l'/><label kind='assignment'>b = (b + 1) % 30000</label></transition></template>"
                + "<system>system R;</system></nta>"));
        // as the verification dialog does when memory runs short: cancel on a progress report
        final int[] reports = new int[1];
        // Each progress report counts itself and cancels, so the first report stops the query.
        Feedback f = new Feedback() {
            public void setProgress(int pwlistnum, int vmtotal, int vmavail, int vmtmp, int swapfree,
                    int swaptotal, int swaptmp, int user, int sys, int time) {
                reports[0]++;
                engine.cancel();
            }
        };
        // The check must be started before its queries; the cancel inside the feedback applies to
        // this check.
        engine.startCheck(f);
        try {
            // A cancelled query throws InterruptedException instead of returning a result.
            engine.query(slow, "", "A[] a >= 0", f);
            throw new AssertionError("the cancelled query returned");
        } catch (InterruptedException e) {
            // expected, after the rest of the answer was read
        }
        // the progress still queued is not delivered
        EventQueue.invokeAndWait(() -> assertEquals(1, reports[0]));
        // the check's next query is not run, nor is a check cancelled before its first query
        Feedback fresh = new Feedback();
        // Both a feedback from the cancelled check and a fresh one are tried; each check is
        // started and then cancelled before its query.
        for (Feedback next : new Feedback[] { f, fresh }) {
            engine.startCheck(next);
            engine.cancel();
            try {
                engine.query(slow, "", "A[] a >= 0", next);
                throw new AssertionError("a query of a cancelled check returned");
            } catch (InterruptedException e) {
                // expected
            }
        }
        // a cancel after a check does not stop the next one
        Feedback later = new Feedback();
        // A new startCheck clears the earlier cancel, so this query runs to 'T'.
        engine.startCheck(later);
        assertEquals('T', engine.query(system, "", "A[] x <= 10", later));
        // and the queries not run reported nothing
        EventQueue.invokeAndWait(() -> {
            assertEquals(1, reports[0]);
            // fresh never got a progress report, so its states field keeps -1.
            assertEquals(-1, fresh.states);
        });
        // the engine goes on with the model of the other system
        assertEquals(1, engine.getTransitions(system, system.getInitialState()).size());
    }

    @Test
    public void parserReadsBackASavedTrace() throws Exception {
        TalvitecSystem system = engine.compile(model("x &lt; 10"));
        TraceListModel trace = new TraceListModel();
        trace.setObserver(new TraceObserver() {
            public void transitionAdded(Transition transition) {
            }

            public void transitionRemoved(Transition transition) {
            }

            public void traceCleared() {
            }
        });
        // Row 0 holds the initial state; inserting at 2 * i puts each step after the state row it
        // starts from, adding a transition row and a target state row.
        trace.setState(system.getInitialState());
        SystemState s = system.getInitialState();
        for (int i = 0; i < 3; i++) {
            // Always takes the first enabled transition of the current state and follows its
            // target.
            Transition t = (Transition) engine.getTransitions(system, s).get(0);
            trace.insertTransition(2 * i, t);
            s = t.getTarget();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        trace.saveTrace(out);
        // Parsing the saved XTR text against the same system gives one entry per state row: the
        // start entry and three steps, so 4.
        Vector read = new Parser(new ByteArrayInputStream(out.toByteArray())).parseXTRTrace(system);
        assertEquals(4, read.size());
        for (int i = 0; i < 4; i++) {
            Transition t = (Transition) read.get(i);
            assertEquals(state(trace.getTransitionAt(2 * i).getTarget()), state(t.getTarget()));
            // The start entry has no edges to compare.
            if (i > 0) {
                assertEquals(trace.getTransitionAt(2 * i).getEdges().length, t.getEdges().length);
                // The parsed edges are the very objects the engine returned, not copies with equal
                // content.
                assertSame(trace.getTransitionAt(2 * i).getEdges()[0], t.getEdges()[0]);
            }
        }
        try {
            // A stream that stops after the start state's numbers and part of the next entry is
            // rejected with ProtocolException rather than read as a shorter trace.
            new Parser(new ByteArrayInputStream("0\n0\n0\n2\n1\n".getBytes())).parseXTRTrace(system);
            throw new AssertionError("a cut trace was read");
        } catch (ProtocolException e) {
            // expected
        }
    }

    @Test
    public void disconnectThenTheNextUseConnectsAgain() throws Exception {
        // calls[0] counts connected calls and calls[1] counts disconnected calls.
        final int[] calls = new int[2];
        Engine e = new Engine() {
            public void connected() {
                calls[0]++;
            }

            public void disconnected() {
                calls[1]++;
            }
        };
        // The first use connects.
        TalvitecSystem system = e.compile(model("x &lt; 10"));
        assertEquals(1, calls[0]);
        e.disconnect();
        assertEquals(1, calls[1]);
        // the new server gets the model of the system again
        assertEquals(1, e.getTransitions(system, system.getInitialState()).size());
        // A second connected call shows that getTransitions reconnected after the disconnect.
        assertEquals(2, calls[0]);
        // Stops this engine's server so it does not outlive the test.
        e.disconnect();
    }

    @Test
    public void remoteModeConnectsToAServerOnThisMachineAndNoticesItsEnd() throws Exception {
        // With port 0 the server picks a free port and announces it on its first output line as
        // "listening on localhost:PORT".
        java.lang.Process server = new ProcessBuilder("stubs/bin-Linux/server", "--port", "0").start();
        try {
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue(line, line.startsWith("listening on localhost:"));
            // serverOnly true makes the Engine built next connect to serverHost and serverPort
            // instead of starting a server.
            Main.serverOnly = true;
            Main.serverHost = "localhost";
            // The port is the text after the last colon of that line.
            Main.serverPort = Integer.parseInt(line.substring(line.lastIndexOf(':') + 1));
            final int[] lost = new int[1];
            Engine e = new Engine() {
                public void disconnected() {
                    lost[0]++;
                }
            };
            // getVersion is the engine's first use, so it is what connects.
            assertTrue(e.getVersion().contains("stand-in"));
            assertTrue(e.stub.isRemoteConnection());
            assertEquals(Main.serverPort, e.stub.getConnectedPort());
            assertEquals("localhost", e.stub.getServerHost());

            server.destroy();
            // Waits until the server has really ended, so the next call meets a closed connection.
            server.waitFor();
            try {
                // The first call after the server's end fails and reports disconnected exactly
                // once.
                e.getVersion();
                throw new AssertionError("the server is gone");
            } catch (IOException x) {
                assertEquals(1, lost[0]);
            }
            try {
                // The next call tries to connect anew, and that attempt fails with a message
                // naming host and port.
                e.getVersion();
                throw new AssertionError("the server is gone");
            } catch (IOException x) {
                assertTrue(x.getMessage(), x.getMessage().startsWith("Cannot reach the engine server at localhost:"));
            }
        } finally {
            // The Main settings are static and shared with the other tests, so local mode is set
            // back even when an assertion fails.
            Main.serverOnly = false;
            server.destroy();
        }
    }
}
