/*
 * Drives the Verifier tab of a running SystemInspector through Swing. Before each test, a
 * two-process model with three queries is written to a temporary file and opened with Main.start,
 * which is pointed at the engine under stubs/bin-Linux. After each test, the engine is
 * disconnected and the window disposed. Components are found by walking the tab's component tree
 * for the first one of a given type that passes a test; buttons are matched by their text from the
 * locale.Verifier bundle. The Check click is made from a helper thread, so the test thread stays
 * free to answer the trace dialog.
 */
package com.talvitec.gui.verifier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talvitec.gui.Main;
import com.talvitec.gui.SystemInspector;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.system.SystemState;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unnamed.DocumentPair;
import unnamed.XmlResolver;

/** The Verifier tab of the program started as Main starts it, with the engine stand-in. */
public class VerifierTest {
    /**
     * Keys are looked up rather than texts written in, so the buttons and dialog titles match in
     * whatever language the bundle resolves to; a missing key makes getString throw
     * MissingResourceException.
     */
    private static final ResourceBundle locale = ResourceBundle.getBundle("locale.Verifier");
    /** P reaches B by synchronising with Q, then counts x up to 10. */
    private static final String MODEL = "<nta><declaration>int x; chan c;</declaration>"
            + "<template><name>P</name><location id=\"a\"><name>A</name></location>"
            + "<location id=\"b\"><name>B</name></location><init ref=\"a\"/>"
            + "<transition><source ref=\"a\"/><target ref=\"b\"/><label kind=\"synchronisation\">c!</label></transition>"
            + "<transition><source ref=\"b\"/><target ref=\"b\"/><label kind=\"guard\">x &lt; 10</label>"
            + "<label kind=\"assignment\">x = x + 1</label></transition></template>"
            + "<template><name>Q</name><location id=\"c\"><name>C</name></location>"
            + "<location id=\"d\"><name>D</name></location><init ref=\"c\"/>"
            + "<transition><source ref=\"c\"/><target ref=\"d\"/><label kind=\"synchronisation\">c?</label></transition>"
            + "</template><system>system P, Q;</system><queries>"
            + "<query><formula>E&lt;&gt; P.B</formula><comment>B is reachable</comment></query>"
            + "<query><formula>A[] x &lt; 10</formula><comment></comment></query>"
            + "<query><formula>E&lt;&gt; P.</formula><comment>syntax error</comment></query>"
            + "</queries></nta>";

    /**
     * TemporaryFolder gives each test a fresh directory, so each test has its own model.xml to
     * save over.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private SystemInspector si;
    private File file;
    private URL url;

    @Before
    public void start() throws Exception {
        file = dir.newFile("model.xml");
        Files.write(file.toPath(), MODEL.getBytes("utf-8"));
        // The test later joins these as enginePath + engineName, hence the trailing separator; the
        // relative path resolves against the working directory of the run.
        Main.engineName = "server";
        Main.enginePath = new File("stubs/bin-Linux").getAbsolutePath() + File.separator;
        // The resolver is set statically on XMLReader, so it is in place before the model is
        // opened.
        XMLReader.setXMLResolver(new XmlResolver());
        url = file.toURI().toURL();
        // Frame.getFrames can still list frames from earlier tests in the same JVM, so those are
        // remembered and only the newly opened inspector is taken.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        SwingUtilities.invokeAndWait(() -> Main.start(url));
        // If more than one new SystemInspector appeared, the last one listed is kept; if none did,
        // si stays null.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SystemInspector && !before.contains(f)) {
                si = (SystemInspector) f;
            }
        }
    }

    @After
    public void stop() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            si.engine.disconnect();
            si.dispose();
        });
    }

    /**
     * Searches only si.verifier. The isInstance check runs first, so the test only ever sees a T;
     * the result is null when no component matches.
     */
    @SuppressWarnings("unchecked")
    private <T extends Component> T find(Class<T> type, Predicate<T> test) {
        return (T) find(si.verifier, c -> type.isInstance(c) && test.test((T) c));
    }

    /**
     * Pre-order walk: c is tested before its children, and children in getComponents order, so an
     * outer match hides any inner one.
     */
    private static Component find(Component c, Predicate<Component> test) {
        if (test.test(c)) {
            return c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                Component found = find(child, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * With two buttons of the same text, the first one found wins.
     */
    private AbstractButton button(String key) {
        return find(AbstractButton.class, b -> locale.getString(key).equals(b.getText()));
    }

    /**
     * Takes the first JList of the tab (l -> true accepts any) and casts its model unchecked to a
     * list of DocumentPair.
     */
    @SuppressWarnings("unchecked")
    private ListModel<DocumentPair> queries() {
        return find(JList.class, l -> true).getModel();
    }

    /** Clicks Check and waits for the check to end; answers Yes when it offers a trace. */
    private boolean check() throws Exception {
        // Set once the trace dialog has been answered, so Yes is clicked at most once; the
        // returned value tells whether a trace was offered.
        boolean offered = false;
        // invokeAndWait blocks this helper thread until doClick returns, while the test thread
        // keeps polling for the dialog.
        Thread clicker = new Thread(() -> {
            try {
                SwingUtilities.invokeAndWait(button("v_check")::doClick);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        clicker.start();
        // At most 600 rounds of a 100 ms join, about 60 seconds, ending as soon as the click has
        // returned.
        for (int i = 0; i < 600 && clicker.isAlive(); i++) {
            // getWindows also lists hidden windows, so isShowing narrows the search to the dialog
            // on screen.
            for (Window w : Window.getWindows()) {
                if (!offered && w.isShowing() && w instanceof JDialog
                        && locale.getString("v_loadWarningTitle").equals(((JDialog) w).getTitle())) {
                    // The Yes button is found by the text JOptionPane takes for it from UIManager.
                    Component yes = find(w, c -> c instanceof AbstractButton && UIManager
                            .getString("OptionPane.yesButtonText").equals(((AbstractButton) c).getText()));
                    // invokeLater queues the click without waiting, so this loop keeps running
                    // while the event thread handles it.
                    SwingUtilities.invokeLater(((AbstractButton) yes)::doClick);
                    offered = true;
                }
            }
            clicker.join(100);
        }
        if (clicker.isAlive()) {
            fail("the check did not end");
        }
        return offered;
    }

    @Test
    public void checksTheSelectedQueriesAndOffersTheTrace() throws Exception {
        // Waits up to about 60 seconds for the engine file to become executable before failing
        // with its path.
        File server = new File(Main.enginePath + Main.engineName);
        for (int i = 0; i < 600 && !server.canExecute(); i++) {
            Thread.sleep(100);
        }
        assertTrue("no engine stand-in at " + server, server.canExecute());
        // Selects all three queries, indices 0 to 2, so one Check runs each of them.
        SwingUtilities.invokeAndWait(() -> find(JList.class, l -> true).setSelectionInterval(0, 2));
        // The trace option still reads none, as the combo box search below expects, so no trace
        // may be offered.
        assertFalse(check());
        ListModel<DocumentPair> q = queries();
        // The three queries must end differently: P reaches B; x climbs to 10 under the guard x <
        // 10, so A[] x < 10 fails; and E<> P. stops right after the dot.
        assertEquals(1, q.getElementAt(0).result);
        assertEquals(2, q.getElementAt(1).result);
        assertEquals(4, q.getElementAt(2).result);
        // The output pane is the first non-editable JTextArea, which sets it apart from the query
        // editors.
        String out = find(JTextArea.class, a -> !a.isEditable()).getText();
        assertTrue(out, out.contains("E<> P.B\n") && out.contains("A[] x < 10\n")
                && out.contains(locale.getString("v_propertyNotSatisfied")));

        // The engine's options, shown once it connected, go with the next query.
        SwingUtilities.invokeAndWait(() -> {
            // The trace option's box is the one whose item is none; after switching it to some,
            // only the first query is selected for the next check.
            find(JComboBox.class, b -> b.getSelectedItem().equals("none")).setSelectedItem("some");
            find(JList.class, l -> true).setSelectedIndex(0);
        });
        assertTrue(check());
        // The trace, accepted, loads into the simulator: its last state has P in B.
        String[] at = { null };
        // The trace loads after the dialog closes, so the simulator is polled up to 300 times at
        // 100 ms; its state is null until something is loaded.
        for (int i = 0; i < 300 && !"B".equals(at[0]); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                SystemState state = Simulator.getState(si.simulator);
                // Index 0 is P, the first process of system P, Q.
                at[0] = state == null ? null : state.getLocationVector()[0].getName();
            });
        }
        assertEquals("B", at[0]);
    }

    @Test
    public void queriesEditedInTheTabSurviveSaveAndReload() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // The assertions below expect the inserted query at index 1, which moves the original
            // second and third queries to 2 and 3.
            button("v_insert").doClick();
            // The editors are told apart by their Document: the editable area bound to the new
            // pair's formulaDocument, then the one bound to its commentDocument.
            find(JTextArea.class, a -> a.isEditable() && a.getDocument() == queries().getElementAt(1).formulaDocument)
                    .setText("E<> Q.D");
            find(JTextArea.class, a -> a.isEditable() && a.getDocument() == queries().getElementAt(1).commentDocument)
                    .setText("D is reachable");
            SystemInspector.getFileChooser(si).save();
        });
        String saved = new String(Files.readAllBytes(file.toPath()), "utf-8");
        // The saved XML escapes the formula, so E<> Q.D appears as E&lt;&gt; Q.D.
        assertTrue(saved, saved.contains("<formula>E&lt;&gt; Q.D</formula><comment>D is reachable</comment>"));
        SwingUtilities.invokeAndWait(() -> {
            try {
                // A Runnable cannot throw checked exceptions, so they are wrapped; invokeAndWait
                // passes them on as InvocationTargetException.
                si.openSystem(url);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ListModel<DocumentPair> q = queries();
        // Three queries from MODEL plus the inserted one, so the query with the comment "syntax
        // error" is now fourth.
        assertEquals(4, q.getSize());
        assertEquals("E<> P.B", q.getElementAt(0).getFormula());
        assertEquals("E<> Q.D", q.getElementAt(1).getFormula());
        assertEquals("D is reachable", q.getElementAt(1).getComment());
        assertEquals("syntax error", q.getElementAt(3).getComment());
    }
}
