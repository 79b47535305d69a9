/*
 * Starts the whole main window through Main.start on the event thread with a copy of a
 * two-template model, and works it as a user would: edits go through commands, and menu actions
 * run with their dialogs answered. Modal dialogs and file choosers block the event thread, so
 * answering and save queue the call with invokeLater and poll from the test thread, pressing
 * buttons until the call finishes. Every test begins by disposing all frames, and then uses the
 * newly opened window found among the showing frames.
 */
package com.talvitec.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.io2.XMLWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

import com.talvitec.gui.editor.Editor;
import unnamed.ErrorTextArea;
import unnamed.ItemTable;
import unnamed.TemplateView;
import unnamed.XmlResolver;

/** The main window and the editor, started as Main starts them. */
public class MainWindowTest {
    private SystemInspector si;
    private File file;

    @Before
    public void start() throws Exception {
        // Disposes the frames that earlier tests left, so the search below finds only this test's
        // window.
        for (Frame f : Frame.getFrames()) {
            f.dispose();
        }
        // createTempFile already makes the file, which is why the copy below needs
        // REPLACE_EXISTING.
        file = File.createTempFile("model", ".xml");
        file.deleteOnExit();
        Files.copy(getClass().getResourceAsStream("/two-templates.xml"), file.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        XMLReader.setXMLResolver(new XmlResolver());
        java.net.URL url = file.toURI().toURL();
        // Main.start returns no window, so the showing SystemInspector is looked up afterwards.
        SwingUtilities.invokeAndWait(() -> Main.start(url));
        for (Frame f : Frame.getFrames()) {
            if (f instanceof SystemInspector && f.isShowing()) {
                si = (SystemInspector) f;
            }
        }
    }

    private Document doc() {
        return SystemInspector.getDocument(si);
    }

    private static String xml(Document d) throws Exception {
        // Serialises a document so that whole documents compare as strings.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XMLWriter(out).write(d);
        return out.toString("utf-8");
    }

    /** Runs call on the event thread and presses the button named answer in the dialog it opens. */
    private static <T> T answering(String answer, Callable<T> call) throws Exception {
        // Queued with invokeLater rather than invokeAndWait, because a modal dialog opened by call
        // blocks until it is answered.
        FutureTask<T> task = new FutureTask<T>(call);
        SwingUtilities.invokeLater(task);
        // Up to 100 rounds of 50 ms, about five seconds; in each round every showing dialog gets
        // its button clicked.
        for (int i = 0; i < 100 && !task.isDone(); i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    AbstractButton b = button(w, answer);
                    SwingUtilities.invokeAndWait(b::doClick);
                }
            }
            Thread.sleep(50);
        }
        // Returns the call's result, or rethrows its exception wrapped in an ExecutionException.
        return task.get();
    }

    /**
     * Depth-first search by button text; null when no button matches.
     */
    private static AbstractButton button(Container c, String text) {
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container && button((Container) child, text) != null) {
                return button((Container) child, text);
            }
        }
        return null;
    }

    /**
     * Depth-first search for the first component of the type, in component order; null when there
     * is none.
     */
    private static <T> T first(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            T found = type.isInstance(child) ? type.cast(child)
                    : child instanceof Container ? first((Container) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void edit(Object owner, String name, String value) throws Exception {
        // Goes through SetPropertyCommand and execute, so the edit can be undone and the document
        // counts as modified.
        SwingUtilities.invokeAndWait(() -> doc().execute(
                new Command[] { new SetPropertyCommand((com.talvitec.model.core2.Element) owner, name, value) }));
    }

    @Test
    public void opensTheModelAndSavesItToAFileThatReopensToTheSameDocument() throws Exception {
        // The title starts with the temporary file's name, which createTempFile begins with
        // "model".
        assertEquals("model", si.getTitle().substring(0, 5));
        assertTrue(si.getTitle().endsWith(".xml - TALVITEC"));
        edit(doc().getTemplate("Q"), "declaration", "int z;");
        String before = xml(doc());
        // The save asks a question, answered Yes; afterwards the document counts as unmodified.
        answering("Yes", () -> { new SaveAction(si).actionPerformed(null); return null; });
        assertFalse(si.isModified());
        SwingUtilities.invokeAndWait(() -> {
            // Checked exceptions are wrapped because invokeAndWait's Runnable cannot throw them.
            try {
                si.openSystem(file.toURI().toURL());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertEquals("int z;", doc().getTemplate("Q").getPropertyValue("declaration"));
        // Reopening gives the same XML text that was produced before the save.
        assertEquals(before, xml(doc()));
    }

    @Test
    public void undoAndRedoTakeBackAndRepeatAnEdit() throws Exception {
        Template p = doc().getTemplate("P");
        // P's declaration in the resource model is "int y;", which the undo brings back.
        edit(p, "declaration", "int w;");
        SwingUtilities.invokeAndWait(() -> new UndoAction(si).actionPerformed(null));
        assertEquals("int y;", p.getPropertyValue("declaration"));
        SwingUtilities.invokeAndWait(() -> new RedoAction(si).actionPerformed(null));
        assertEquals("int w;", p.getPropertyValue("declaration"));
        // a redo with nothing to redo does nothing
        SwingUtilities.invokeAndWait(() -> new RedoAction(si).actionPerformed(null));
        // The earlier redo used up the history, so this one leaves the value alone.
        assertEquals("int w;", p.getPropertyValue("declaration"));
    }

    @Test
    public void convertSyntaxRewritesOldLabelsAfterTheQuestionAndCanBeUndone() throws Exception {
        Edge e = (Edge) doc().getTemplate("P").getLast();
        // Old-style labels: a comma between guard conditions and := in the assignment.
        edit(e, "guard", "x < 3, f(a, b)");
        edit(e, "assignment", "x := 1");
        // Answering No leaves the labels as they are.
        answering("No", () -> { new ConvertSyntaxAction(si).actionPerformed(null); return null; });
        assertEquals("x := 1", e.getPropertyValue("assignment"));
        answering("Yes", () -> { new ConvertSyntaxAction(si).actionPerformed(null); return null; });
        // The comma between the conditions becomes &&, while the comma inside f(a, b) stays; :=
        // becomes =.
        assertEquals("x < 3 && f(a, b)", e.getPropertyValue("guard"));
        assertEquals("x = 1", e.getPropertyValue("assignment"));
        // A single undo takes back the conversion.
        SwingUtilities.invokeAndWait(() -> new UndoAction(si).actionPerformed(null));
        assertEquals("x := 1", e.getPropertyValue("assignment"));
    }

    @Test
    public void hidingLabelsTakesThemOutOfTheDiagramAndTheMenu() throws Exception {
        TemplateView view = SystemInspector.getEditor(si).getView();
        Edge e = (Edge) doc().getTemplate("P").getLast();
        int guard = view.findNode(e.getProperty("guard"), 3);
        ItemTable table = view.getModelFor(doc().getTemplate("P"));
        // bounds holds four numbers per item, beginning with x and y, so a point 2 past that
        // corner lies inside the guard label.
        double x = table.bounds[4 * guard] + 2, y = table.bounds[4 * guard + 1] + 2;
        assertEquals(guard, view.findElementAt(x, y));
        // Hiding all labels also unchecks the guard menu item, and the point no longer hits the
        // label.
        SwingUtilities.invokeAndWait(() -> new HideAllLabelsAction(si).actionPerformed(null));
        assertFalse(si.showGuardItem.isSelected());
        assertNotEquals(guard, view.findElementAt(x, y));
        SwingUtilities.invokeAndWait(() -> new ShowAllLabelsAction(si).actionPerformed(null));
        assertTrue(si.showGuardItem.isSelected());
        assertEquals(guard, view.findElementAt(x, y));
    }

    /** The element the editor's diagram shows selected. */
    private Object selected() {
        // Scans P's item table and returns the first selected item.
        ItemTable table = SystemInspector.getEditor(si).getView().getModelFor(doc().getTemplate("P"));
        for (int i = 0; i < table.size; i++) {
            if (table.isSelected(i)) {
                return table.getItem(i);
            }
        }
        return null;
    }

    @Test
    public void selectNextAndPreviousWalkTheTemplateInOrderAndWrap() throws Exception {
        Node first = doc().getTemplate("P").getFirst();
        Node edge = doc().getTemplate("P").getLast();
        // With nothing selected, next picks the template's first node; previous from the first
        // wraps to the last, the edge; next from the last wraps to the first.
        SwingUtilities.invokeAndWait(() -> new SelectNextAction(si).actionPerformed(null));
        assertSame(first, selected());
        SwingUtilities.invokeAndWait(() -> new SelectPreviousAction(si).actionPerformed(null));
        assertSame(edge, selected());
        SwingUtilities.invokeAndWait(() -> new SelectNextAction(si).actionPerformed(null));
        assertSame(first, selected());
        SwingUtilities.invokeAndWait(() -> new SelectNextAction(si).actionPerformed(null));
        assertSame(first.getNext(), selected());
    }

    @Test
    public void unsavedChangesAreOfferedForSavingBeforeTheyAreLeft() throws Exception {
        edit(doc().getTemplate("P"), "declaration", "int v;");
        // Answering No lets the document be left without saving, so it stays modified.
        assertTrue(answering("No", () -> SystemInspector.canLeaveDocument(si)));
        assertTrue(si.isModified());
        // Answering Yes saves first; the document is then unmodified and the file holds the edit.
        assertTrue(answering("Yes", () -> SystemInspector.canLeaveDocument(si) && !si.isModified()));
        assertTrue(new String(Files.readAllBytes(file.toPath())).contains("int v;"));
    }

    @Test
    public void theDetachedTreeStillChoosesWhatTheEditorShowsAndAttachingBringsBothBack() throws Exception {
        Editor editor = SystemInspector.getEditor(si);
        // Found inside the editor before detaching, so the same objects are followed after the
        // move.
        JTree tree = first(editor, JTree.class);
        ErrorTextArea text = first(editor, ErrorTextArea.class);
        SwingUtilities.invokeAndWait(() -> new DetachPanelsAction(si).actionPerformed(null));
        // The detached tree lives in a frame titled "Editor".
        assertEquals("Editor", ((JFrame) SwingUtilities.getWindowAncestor(tree)).getTitle());
        // Choosing a row in the detached tree still drives what the text area shows.
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(0));
        assertTrue(text.isShowing());
        SwingUtilities.invokeAndWait(() -> new AttachPanelsAction(si).actionPerformed(null));
        // Attaching puts the tree back inside the editor.
        assertSame(editor, SwingUtilities.getAncestorOfClass(Editor.class, tree));
        assertTrue(text.isShowing());
    }

    /** Saves with the file chooser answered by f; an error shown is closed. */
    private boolean save(File f) throws Exception {
        // The chooser is modal, so the save is queued with invokeLater and answered from this
        // thread.
        FutureTask<Boolean> task = new FutureTask<Boolean>(() -> SystemInspector.getFileChooser(si).save());
        SwingUtilities.invokeLater(task);
        for (int i = 0; i < 100 && !task.isDone(); i++) {
            // After each 50 ms pause every window is handled: a showing chooser gets f and is
            // approved, another showing dialog (the error message) is closed with OK, and anything
            // else gets an empty call.
            Thread.sleep(50);
            for (Window w : Window.getWindows()) {
                JFileChooser chooser = w.isShowing() ? first(w, JFileChooser.class) : null;
                SwingUtilities.invokeAndWait(chooser != null ? () -> { chooser.setSelectedFile(f); chooser.approveSelection(); }
                        : w instanceof JDialog && w.isShowing() ? button(w, "OK")::doClick : () -> { });
            }
        }
        return task.get();
    }

    @Test
    public void aFirstSaveThatFailedAsksForANameAgain() throws Exception {
        // A new system has no file yet, so saving opens the chooser.
        SwingUtilities.invokeAndWait(si::newSystem);
        // A missing folder makes the save fail; the next save asks for a name again instead of
        // reusing the failed one.
        assertFalse(save(new File(file.getParentFile(), "no-such-folder/model.xml")));
        assertTrue(save(file));
        // The chooser keeps the file of the save that worked.
        assertEquals(file, SystemInspector.getFileChooser(si).getFile());
    }
}
