/*
 * Opens a two-process model through Main.start with the engine server under stubs/bin-Linux and
 * drives the Simulator tab through its buttons, lists, popup menu and file choosers. The simulator
 * updates its lists later, so await polls the enabled-transitions list and the trace list, read
 * through their renderers, until the expected number of rows shows. Those two lists are told apart
 * only by their order among the tab's components. Two tests instead build a TraceListModel and a
 * WrapFlowLayout on their own.
 */
package com.talvitec.gui.simulator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.DisconnectAction;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.Transition;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.swixml.SwingEngine;

import unnamed.DiagramPanel;
import unnamed.MscScrollPane;
import unnamed.ObservableValue;
import unnamed.TraceListModel;
import unnamed.TraceRow;
import unnamed.WrapFlowLayout;
import unnamed.XmlResolver;

/** The Simulator tab on a model of two processes with a channel and a variable, with the engine stand-in. */
public class SimulatorTest {
    /**
     * P may send on c while x < 3, adding 1 to x, and Q receives; each process then returns by a
     * nailed edge. The coordinates give every item a place in the diagrams.
     */
    static final String MODEL = "<nta><declaration>int x; chan c;</declaration>"
            + "<template><name>P</name>"
            + "<location id='a' x='0' y='0'><name x='-10' y='-30'>A</name></location>"
            + "<location id='b' x='150' y='0'><name x='140' y='-30'>B</name></location><init ref='a'/>"
            + "<transition><source ref='a'/><target ref='b'/><label kind='guard' x='40' y='-45'>x &lt; 3</label>"
            + "<label kind='synchronisation' x='40' y='-30'>c!</label>"
            + "<label kind='assignment' x='40' y='-15'>x = x + 1</label></transition>"
            + "<transition><source ref='b'/><target ref='a'/><nail x='75' y='60'/></transition></template>"
            + "<template><name>Q</name>"
            + "<location id='w' x='0' y='0'><name x='-10' y='-30'>W</name></location>"
            + "<location id='g' x='0' y='120'><name x='10' y='110'>G</name></location><init ref='w'/>"
            + "<transition><source ref='w'/><target ref='g'/>"
            + "<label kind='synchronisation' x='5' y='50'>c?</label></transition>"
            + "<transition><source ref='g'/><target ref='w'/><nail x='-60' y='60'/></transition></template>"
            + "<system>system P, Q;</system></nta>";

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private SystemInspector si;
    private Simulator sim;
    private JList enabled, trace;

    @Before
    public void start() throws Exception {
        // Disposes the frames of earlier tests so the search below finds only this test's window.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
        File model = dir.newFile("model.xml");
        Files.write(model.toPath(), MODEL.getBytes("utf-8"));
        // Chooses the engine server program that the simulator's engine runs.
        Main.enginePath = "stubs/bin-Linux/";
        Main.engineName = "server";
        XMLReader.setXMLResolver(new XmlResolver());
        java.net.URL url = model.toURI().toURL();
        SwingUtilities.invokeAndWait(() -> Main.start(url));
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SystemInspector && f.isShowing()) {
                si = (SystemInspector) f;
            }
        }
        sim = si.simulator;
        // In component order the first JList holds the enabled transitions and the second the
        // trace; every test depends on that order.
        List<Component> lists = all(sim, JList.class);
        enabled = (JList) lists.get(0);
        trace = (JList) lists.get(1);
    }

    @Test
    public void stepsRunsSavesAndExportsTheTrace() throws Exception {
        // Tab 1 is the Simulator; showing it compiles the model and fills both lists.
        edt(() -> { SystemInspector.getTabs(si).setSelectedIndex(1); return null; });
        assertEquals(Arrays.asList("(A, W)"), await(trace, 1));
        // At the start one transition is enabled, joining P's c! with Q's c?.
        assertEquals(Arrays.asList("P: A \u2192 B c!,  Q: W \u2192 G c?"), await(enabled, 1));

        // One step adds a transition row and its target state row, taking the trace from 1 to 3
        // rows.
        press("Next");
        await(trace, 3);
        // With P at B and Q at G, each process has its own return edge.
        assertEquals(Arrays.asList("P: B \u2192 A", "Q: G \u2192 W"), await(enabled, 2));
        // Cell (0, 1) of the first table holds x as a TraceRow: 1 after x = x + 1, and highlighted
        // because the last step changed it.
        TraceRow x = (TraceRow) edt(() -> ((JTable) all(sim, JTable.class).get(0)).getValueAt(0, 1));
        assertEquals("1", x.text);
        assertTrue(x.highlighted);

        // An earlier row shows its state and its transitions again.
        edt(() -> { trace.setSelectedIndex(0); return null; });
        assertEquals(1, await(enabled, 1).size());

        // The diagrams' popup menu restarts; a random run then covers the whole model.
        edt(() -> {
            DiagramPanel p = (DiagramPanel) all(sim, DiagramPanel.class).get(0);
            // The menu is rendered from its SwiXML description with the panel as client; its item
            // at index 3 restarts, which is why the trace drops back to 1 row below.
            JPopupMenu menu = (JPopupMenu) new SwingEngine(p).render("xml/PTDisplayPanelPopupMenu.xml");
            ((JMenuItem) menu.getComponent(3)).doClick();
            return null;
        });
        await(trace, 1);
        press("Random run");
        // Kept to be compared with the trace after it is saved and opened again.
        List<String> rows = await(trace, 7);
        press("Coverage");
        // The coverage window is found by its title, and its first text area holds the report.
        JTextArea coverage = (JTextArea) all(window("Talvitec Model Coverage by Full Trace"), JTextArea.class).get(0);
        String text = edt(() -> coverage.getText());
        // The two templates have 4 locations and 4 edges, and the run visited all of them.
        assertTrue(text, text.startsWith("Locations: 4/4 = 100%"));
        assertTrue(text, text.contains("Edges: 4/4 = 100%"));
        // Each diagram marks both edges of its own process as visited.
        for (Component d : all(sim, DiagramPanel.class)) {
            assertEquals(2, ((DiagramPanel) d).diagram.getVisitedEdges().size());
        }

        File saved = new File(dir.getRoot(), "run.xtr");
        // The name is given without an extension and the file lands as run.xtr, so the save adds
        // the extension.
        choose("Save trace...", new File(dir.getRoot(), "run"));
        press("Reset");
        await(trace, 1);
        choose("Open trace...", saved);
        // Opening the saved file restores the same 7 rows.
        assertEquals(rows, await(trace, 7));

        File pdf = new File(dir.getRoot(), "chart.pdf");
        choose("Export chart...", pdf);
        // A PDF file starts with the four bytes "%PDF".
        assertEquals("%PDF", new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").substring(0, 4));

        // Tools > Disconnect engine while the tab is shown compiles again and starts over.
        edt(() -> { new DisconnectAction(si).actionPerformed(null); return null; });
        // After the disconnect the simulator starts over with only the initial state row.
        await(trace, 1);
        assertEquals(1, await(enabled, 1).size());
    }

    @Test
    public void aTraceFromTheVerifierSurvivesTheSwitchToTheTab() throws Exception {
        edt(() -> { SystemInspector.getTabs(si).setSelectedIndex(1); return null; });
        await(enabled, 1);
        press("Next");
        await(enabled, 2);
        press("Next");
        await(trace, 5);
        Vector steps = new Vector();
        // Rows 0, 2 and 4 give the start entry and the two steps taken.
        for (int i = 0; i < 3; i++) {
            int row = 2 * i;
            steps.add(edt(() -> ((TraceListModel) trace.getModel()).getTransitionAt(row)));
        }
        // The verifier's trace arrives while the simulator has no system: switching to the tab compiles.
        edt(() -> {
            SystemInspector.getTabs(si).setSelectedIndex(0);
            sim.reset();
            sim.loadTrace(steps, 1);
            return null;
        });
        await(trace, 5);
        // The pause lets any late update land; the loaded trace must still have 5 rows with its
        // last row, 4, selected.
        Thread.sleep(500);
        assertEquals(5, (int) edt(() -> trace.getModel().getSize()));
        assertEquals(4, (int) edt(() -> trace.getSelectedIndex()));
    }

    @Test
    public void aRandomRunThatPrefersNewLocationsTakesASelfLoop() throws Exception {
        File loop = dir.newFile("loop.xml");
        Files.write(loop.toPath(), ("<nta><declaration>int x;</declaration><template><name>P</name>"
                + "<location id='a' x='0' y='0'><name x='-10' y='-30'>A</name></location><init ref='a'/>"
                + "<transition><source ref='a'/><target ref='a'/><label kind='guard' x='40' y='-45'>x &lt; 3</label>"
                + "<label kind='assignment' x='40' y='-15'>x = x + 1</label></transition></template>"
                + "<system>system P;</system></nta>").getBytes("utf-8"));
        // Opening replaces the model, and the tab is shown in the same event so the new model is
        // the one compiled.
        edt(() -> { si.openSystem(loop.toURI().toURL()); SystemInspector.getTabs(si).setSelectedIndex(1); return null; });
        assertEquals(Arrays.asList("P: A \u2192 A"), await(enabled, 1));
        press("Random run");
        // The trace reaching 3 rows shows a step was taken on the self loop, although it leads to
        // no new location.
        await(trace, 3);
    }

    @Test
    public void aTraceWithNoObserverAndNoSystemIsStillSetExtendedAndLoaded() throws Exception {
        edt(() -> {
            // The model gets no observer and no system; the MscScrollPane is built on it and
            // otherwise left unused.
            TraceListModel model = new TraceListModel();
            new MscScrollPane(new ObservableValue(), model, new DefaultListSelectionModel());
            // A state with no locations and a single variable.
            SystemState s = new SystemState(new SystemLocation[0], new int[] { 0 });
            Transition t = new Transition(s, new SystemEdge[0], new SystemState(new SystemLocation[0], new int[] { 1 }));
            model.setState(s);
            model.insertTransition(0, t);
            // setState and one inserted transition give 3 rows: the start state, the transition
            // and its target.
            assertEquals(3, model.getSize());
            // The first entry has a null source and carries the start state, followed by two
            // steps, giving 5 rows.
            model.setTransitions(new Vector(Arrays.asList(new Transition(null, null, s), t, t)), 0);
            assertEquals(5, model.getSize());
            return null;
        });
    }

    @Test
    public void theDiagramsPanelIsTallEnoughForTheRowsItsGapsMake() throws Exception {
        // Gaps of 5 in both directions; the widths are 40 and then four times 10, all 10 high.
        JPanel panel = new JPanel(new WrapFlowLayout(FlowLayout.LEFT, 5, 5));
        for (int w : new int[] { 40, 10, 10, 10, 10 }) {
            JPanel c = new JPanel();
            c.setPreferredSize(new Dimension(w, 10));
            panel.add(c);
        }
        // Sized to its own preferred size and laid out; the last component must end within that
        // height, so the preferred height covers all the rows and gaps the layout makes.
        panel.setSize(panel.getPreferredSize());
        panel.doLayout();
        Component last = panel.getComponent(4);
        assertTrue(last.getY() + last.getHeight() <= panel.getHeight());
    }

    /**
     * invokeAndWait blocks until the task has run on the event thread; get returns its value or
     * rethrows its exception.
     */
    private static <T> T edt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    /** Waits until the list has n rows and returns their texts. */
    private List<String> await(JList list, int n) throws Exception {
        // Up to 200 rounds of 50 ms, about ten seconds; each row's text comes from the list's own
        // renderer, taken as a JLabel.
        for (int i = 0; i < 200; i++) {
            List<String> texts = edt(() -> {
                List<String> t = new ArrayList<String>();
                for (int j = 0; j < list.getModel().getSize(); j++) {
                    Object v = list.getModel().getElementAt(j);
                    t.add(((JLabel) list.getCellRenderer().getListCellRendererComponent(list, v, j, false, false)).getText());
                }
                return t;
            });
            // For the enabled list the first element must also be a Transition, so rows of another
            // kind shown meanwhile are not counted.
            if (texts.size() == n && (list != enabled || !texts.isEmpty() && list.getModel().getElementAt(0) instanceof Transition)) {
                return texts;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the list did not get " + n + " rows");
    }

    private void press(String text) throws Exception {
        // The button is clicked on the event thread.
        edt(() -> { button(sim, text).doClick(); return null; });
    }

    /** Presses the button, and in the file chooser it opens picks file. */
    private void choose(String text, File file) throws Exception {
        // invokeLater, because the chooser the button opens blocks the event thread until it
        // closes.
        SwingUtilities.invokeLater(() -> button(sim, text).doClick());
        JFileChooser chooser = null;
        // Polls up to 100 times, 50 ms apart; a showing chooser found in any window is kept.
        for (int i = 0; i < 100 && chooser == null; i++) {
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                List<Component> c = w.isShowing() ? all(w, JFileChooser.class) : new ArrayList<Component>();
                chooser = c.isEmpty() ? chooser : (JFileChooser) c.get(0);
            }
        }
        // An effectively final copy, so the lambda below can use it.
        JFileChooser found = chooser;
        assertNotNull(found);
        edt(() -> { found.setSelectedFile(file); found.approveSelection(); return null; });
        // Returns only after the events queued before it, including the work that follows the
        // approval, have run.
        edt(() -> null);
    }

    /**
     * The first showing JFrame with exactly this title; fails naming the title when there is none.
     */
    private static Window window(String title) throws Exception {
        for (Window w : Window.getWindows()) {
            if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) {
                return w;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * The first button with this text in depth-first order; fails naming the text when there is
     * none.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component b : all(c, AbstractButton.class)) {
            if (text.equals(((AbstractButton) b).getText())) {
                return (AbstractButton) b;
            }
        }
        throw new AssertionError(text);
    }

    /**
     * Depth-first in getComponents order, each parent before its descendants; this order is what
     * decides which JList or JTable is first.
     */
    private static List<Component> all(Container c, Class<?> type) {
        List<Component> found = new ArrayList<Component>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }
}
