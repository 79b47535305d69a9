/*
 * Builds the main window, which shows one document in editor, simulator and verifier tabs and
 * holds the state that the package's action classes reach through its static accessors and public
 * fields. The menus are built once in the constructor from resource-bundle keys, and each item is
 * wired to an action or to a label checkbox. The document, a modified flag kept by a change
 * listener, and the save file chooser are shared by new, open, save and close. All four of these
 * pass through canLeaveDocument before giving up unsaved work. Engine tasks are queued on one
 * background thread, and compiling locks on the engine.
 */
package com.talvitec.gui;

import com.talvitec.engine.Engine;
import com.talvitec.gui.editor.Editor;
import com.talvitec.gui.simulator.Simulator;
import com.talvitec.gui.verifier.Verifier;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.system.TalvitecSystem;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;

import unnamed.EngineTask;
import unnamed.ModelChange;
import unnamed.ModelChangeListener;
import unnamed.ZoomablePanel;

/**
 * The main window: the Editor, Simulator and Verifier tabs over one document, and the menus whose
 * actions are the *Action classes of this package.
 */
public class SystemInspector extends JFrame {
    /**
     * Loaded once when the class initializes and shared by every inspector; all menu labels and
     * messages here are looked up in it by key.
     */
    private static ResourceBundle resources = ResourceBundle.getBundle("locale.SystemInspector");

    public Engine engine;
    public Simulator simulator;
    public Verifier verifier;
    /**
     * Public so that ShowAllLabelsAction and HideAllLabelsAction can set these ticks in step with
     * the editor's label kinds.
     */
    public JCheckBoxMenuItem showGuardItem;
    public JCheckBoxMenuItem showSelectionItem;
    public JCheckBoxMenuItem showSyncItem;
    public JCheckBoxMenuItem showUpdateItem;
    public JCheckBoxMenuItem showInvariantItem;

    private final Editor editor;
    private final JTabbedPane tabs = new JTabbedPane();
    private final PrototypeDocument loader = new PrototypeDocument();
    private final ModelFileChooser fileChooser;
    private final ModelFileChooser importChooser;
    private final TitleUpdater titleUpdater = new TitleUpdater(this);
    /**
     * A single worker thread, so engine tasks run one at a time, in the order execute submits
     * them.
     */
    private final ExecutorService engineThread = Executors.newSingleThreadExecutor();
    /**
     * Nine entries, in the same order as zoomNames in createMenus; setZoomEnabled switches them
     * all together.
     */
    private final Action[] zoomActions;
    private final Action zoomToFitAction;
    /**
     * The panel of the selected tab. It starts as the editor, TabChangeListener swaps it, and the
     * zoom listener is attached only to it.
     */
    private ZoomablePanel view;
    private Document document;
    /**
     * Set by changeListener on any model change, and cleared only when a different document is
     * shown or a save succeeds.
     */
    private boolean modified;
    private HelpBroker helpBroker;

    /** Follows the zoom abilities of the current view into the View menu. */
    private final PropertyChangeListener zoomListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent e) {
            // Matches both the canZoom and canZoomToFit names, and reads the flags from the view
            // field, which is the panel this listener is currently attached to.
            if (e.getPropertyName().startsWith("canZoom")) {
                setZoomEnabled(view.canZoom);
                setZoomToFitEnabled(view.canZoomToFit);
            }
        }
    };

    private final ModelChangeListener changeListener = new ModelChangeListener() {
        public void onChanged(ModelChange change) {
            modified = true;
        }
    };

    public SystemInspector() {
        super("TALVITEC");
        // The frame does nothing by itself when closed; the WindowCloser added next decides what
        // happens.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloser(this));
        engine = new ReportingEngine(this);
        editor = new Editor();
        simulator = new Simulator(this);
        verifier = new Verifier(this);
        fileChooser = new ModelFileChooser(this);
        importChooser = new ModelFileChooser(this);

        tabs.addTab(resources.getString("si_editor"), editor);
        tabs.addTab(resources.getString("si_simulator"), simulator);
        tabs.addTab(resources.getString("si_verifier"), verifier);
        // Matches tab 0, the one selected first, so TabChangeListener detaches from the right
        // panel on the first switch.
        view = editor;
        tabs.addChangeListener(new TabChangeListener(this));
        getContentPane().add(tabs, BorderLayout.CENTER);

        // Built before createMenus runs, because the View menu reads zoomActions and
        // zoomToFitAction.
        zoomActions = new Action[] { new ZoomInAction(this), new ZoomOutAction(this),
                new Zoom200Action(this), new Zoom150Action(this), new Zoom100Action(this),
                new Zoom75Action(this), new Zoom63Action(this), new Zoom50Action(this),
                new Zoom25Action(this) };
        zoomToFitAction = new ZoomToFitAction(this);
        setJMenuBar(createMenus());
        // The editor is the initial view, so the zoom listener and the menu's zoom state start
        // from it until a tab change moves them.
        editor.addPropertyChangeListener(zoomListener);
        setZoomEnabled(editor.canZoom);
        setZoomToFitEnabled(editor.canZoomToFit);
        setSize(new Dimension(1000, 700));
        setVisible(true);
    }

    private JMenuBar createMenus() {
        JMenuBar bar = new JMenuBar();
        JMenu file = menu(bar, "si_file");
        item(file, new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // New uses the same two leave checks as Open and Save, and does nothing if either
                // one refuses.
                if (canLeaveDocument(SystemInspector.this) && verifier.canProceed()) {
                    newSystem();
                }
            }
        }, "si_new", KeyEvent.VK_N);
        item(file, new OpenAction(this), "si_open", KeyEvent.VK_O);
        item(file, new ImportAction(this), "si_import", 0);
        item(file, new SaveAction(this), "si_save", KeyEvent.VK_S);
        file.addSeparator();
        item(file, new ExitAction(this), "si_exit", KeyEvent.VK_Q);

        JMenu edit = menu(bar, "si_edit");
        item(edit, new UndoAction(this), "si_undo", KeyEvent.VK_Z);
        item(edit, new RedoAction(this), "si_redo", KeyEvent.VK_Y);
        item(edit, new SelectNextAction(this), "si_selectNext", KeyEvent.VK_RIGHT);
        item(edit, new SelectPreviousAction(this), "si_selectPrevious", KeyEvent.VK_LEFT);
        item(edit, new ConvertSyntaxAction(this), "si_convertSyntax", 0);

        JMenu viewMenu = menu(bar, "si_view");
        // Parallel to zoomActions: index i labels zoomActions[i], so both arrays must keep the
        // same length and order.
        String[] zoomNames = { "si_zoomIn", "si_zoomOut", "si_zoom200", "si_zoom150", "si_zoom100", "si_zoom75",
                "si_zoom63", "si_zoom50", "si_zoom25" };
        for (int i = 0; i < zoomActions.length; i++) {
            // Only the first two entries, zoom in and zoom out, get Ctrl+Plus and Ctrl+Minus; the
            // rest pass 0, which means no shortcut.
            item(viewMenu, zoomActions[i], zoomNames[i], i == 0 ? KeyEvent.VK_PLUS : i == 1 ? KeyEvent.VK_MINUS : 0);
        }
        item(viewMenu, zoomToFitAction, "si_zoomToFit", 0);
        viewMenu.addSeparator();
        showGuardItem = check(viewMenu, "si_showGuards", "guard");
        showSelectionItem = check(viewMenu, "si_showSelections", "select");
        showSyncItem = check(viewMenu, "si_showSyncs", "sync");
        showUpdateItem = check(viewMenu, "si_showUpdates", "assign");
        showInvariantItem = check(viewMenu, "si_showInvariants", "invariant");
        item(viewMenu, new ShowAllLabelsAction(this), "si_showAll", 0);
        item(viewMenu, new HideAllLabelsAction(this), "si_hideAll", 0);
        viewMenu.addSeparator();
        item(viewMenu, new AttachPanelsAction(this), "si_attachPanels", 0);
        item(viewMenu, new DetachPanelsAction(this), "si_detachPanels", 0);
        item(viewMenu, new RefreshAction(this), "si_refresh", KeyEvent.VK_F5);

        JMenu tools = menu(bar, "si_tools");
        item(tools, new DisconnectAction(this), "si_disconnect", 0);

        JMenu help = menu(bar, "si_help");
        item(help, new HelpContentsAction(this), "si_helpContents", KeyEvent.VK_F1);
        item(help, new AboutAction(this), "si_about", 0);
        return bar;
    }

    private static JMenu menu(JMenuBar bar, String key) {
        JMenu m = new JMenu(resources.getString(key));
        bar.add(m);
        return m;
    }

    private static void item(JMenu menu, Action action, String key, int accelerator) {
        action.putValue(Action.NAME, resources.getString(key));
        JMenuItem item = menu.add(action);
        // Function keys are bound without a modifier and any other non-zero key with Ctrl; for
        // example, VK_F5 gives plain F5 and VK_S gives Ctrl+S.
        if (accelerator == KeyEvent.VK_F1 || accelerator == KeyEvent.VK_F5) {
            item.setAccelerator(KeyStroke.getKeyStroke(accelerator, 0));
        } else if (accelerator != 0) {
            item.setAccelerator(KeyStroke.getKeyStroke(accelerator, ActionEvent.CTRL_MASK));
        }
    }

    private JCheckBoxMenuItem check(JMenu menu, String key, final String kind) {
        // Starts ticked, matching the all-shown state, and each click passes the new tick for its
        // label kind straight to the editor.
        final JCheckBoxMenuItem item = new JCheckBoxMenuItem(resources.getString(key), true);
        item.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(ActionEvent e) {
                editor.setShown(kind, item.isSelected());
            }
        });
        menu.add(item);
        return item;
    }

    public static ResourceBundle getResources() {
        return resources;
    }

    public static Editor getEditor(SystemInspector si) {
        return si.editor;
    }

    public static Simulator getSimulator(SystemInspector si) {
        return si.simulator;
    }

    public static Verifier getVerifierPanel(SystemInspector si) {
        return si.verifier;
    }

    public static Engine getEngine(SystemInspector si) {
        return si.engine;
    }

    public static ZoomablePanel getView(SystemInspector si) {
        return si.view;
    }

    public static void setView(SystemInspector si, ZoomablePanel view) {
        si.view = view;
    }

    public static JTabbedPane getTabs(SystemInspector si) {
        return si.tabs;
    }

    public static PropertyChangeListener getZoomListener(SystemInspector si) {
        return si.zoomListener;
    }

    public static ModelFileChooser getFileChooser(SystemInspector si) {
        return si.fileChooser;
    }

    public static ModelFileChooser getImportChooser(SystemInspector si) {
        return si.importChooser;
    }

    /** The document shown. */
    public static Document getDocument(SystemInspector si) {
        return si.document;
    }

    public static HelpBroker getHelpBroker(SystemInspector si) {
        // Built on first use and then kept. If loading fails, the field stays null, so a later
        // call tries again after the RuntimeException.
        if (si.helpBroker == null) {
            try {
                URL url = HelpSet.findHelpSet(SystemInspector.class.getClassLoader(), "help/talvitec.hs");
                si.helpBroker = new HelpSet(SystemInspector.class.getClassLoader(), url).createHelpBroker();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return si.helpBroker;
    }

    /**
     * True when the document may be left: it has no unsaved changes, or the user saves them or
     * chooses to go on without them. A save that is cancelled or fails keeps the document.
     */
    public static boolean canLeaveDocument(SystemInspector si) {
        // Pending editor edits and verifier queries are stored into the document before the
        // modified flag is read.
        si.editor.commit();
        si.verifier.storeQueries();
        // With no changes, or when the prompt is declined, leaving is allowed; when it is
        // accepted, the result is whether the save wrote the file.
        if (si.modified && Main.choiceError.accepts(resources.getString("si_unsavedChanges"))) {
            boolean saved = si.fileChooser.save();
            // afterSave clears the modified flag and updates the title only if this save
            // succeeded.
            si.afterSave();
            return saved;
        }
        return true;
    }

    public static void closeWindow(SystemInspector si) {
        if (canLeaveDocument(si) && si.verifier.canProceed()) {
            // The engine is disconnected before the frame is disposed and the JVM exits with
            // status 0.
            si.engine.disconnect();
            si.dispose();
            System.exit(0);
        }
    }

    /** Shows both sides of the current tab's panel, or moves its left side to a window of its own. */
    public static void setPanels(SystemInspector si, boolean attached, boolean resize) {
        // Only the editor and the simulator have mode panels; on the verifier tab this is null and
        // the call does nothing.
        ModePanel panel = si.view == si.editor ? si.editor.getModePanel()
                : si.view == si.simulator ? si.simulator.getModePanel() : null;
        if (panel == null) {
            return;
        }
        // While attached the panel holds just its split pane; detached, just its right side.
        if (attached != panel.getComponent(0) instanceof javax.swing.JSplitPane) {
            // The test above is attached != (first child is a split pane), since instanceof binds
            // tighter than !=. For example, attached true with a split pane present yields false,
            // and nothing moves.
            if (attached) {
                ModePanel.reattachPanel(panel);
            } else {
                ModePanel.detachPanel(panel);
            }
        }
        // Sizes are reset only when attaching is asked for together with resize; a detach never
        // resizes.
        if (resize && attached) {
            panel.resetToPreferredSizes();
        }
    }

    public static void refresh(SystemInspector si) {
        // Reshows the same document: the change listener and modified flag are kept, every tab
        // reloads it, and the simulator is reset.
        si.setDocument(si.document);
    }

    public static void showAbout(SystemInspector si) {
        // A missing logo gives a dialog without an icon.
        URL logo = Main.getResourceUrl("logoImage");
        JOptionPane.showMessageDialog(si, Main.getVersionString(), resources.getString("si_about"),
                JOptionPane.INFORMATION_MESSAGE, logo == null ? null : new ImageIcon(logo));
    }

    /** After a disconnect: the system compiled by the old connection is forgotten. */
    public static void resetEngine(SystemInspector si) {
        si.simulator.reset();
    }

    public static void initSimulator(SystemInspector si) {
        si.simulator.init();
    }

    /** Runs a task on the engine thread. */
    public void execute(EngineTask task) {
        // The runner catches any failure of the task and reports it on the event dispatch thread.
        engineThread.execute(new EngineTaskRunner(this, task));
    }

    public void setZoomEnabled(boolean enabled) {
        for (Action a : zoomActions) {
            a.setEnabled(enabled);
        }
    }

    public void setZoomToFitEnabled(boolean enabled) {
        zoomToFitAction.setEnabled(enabled);
    }

    public PrototypeDocument getLoader() {
        return loader;
    }

    /** Shows a document in every tab. */
    public void setDocument(Document doc) {
        // The listener is moved and the flag reset only for a different document, so refresh,
        // which passes the same one, keeps unsaved-change tracking.
        if (document != doc) {
            if (document != null) {
                document.removeModelChangeListener(changeListener);
            }
            // doc must be non-null whenever it differs from the current document.
            doc.addModelChangeListener(changeListener);
            modified = false;
        }
        document = doc;
        editor.setDocument(doc);
        // The simulator is reset on every call, even when the same document is shown again.
        simulator.reset();
        verifier.setDocument(doc);
        // The title gets the save file's name, or an empty string for a system with no file yet,
        // which TitleUpdater turns into the default title.
        titleUpdater.propertyChanged(null, "#file", null,
                fileChooser.getFile() == null ? "" : fileChooser.getFile().getName());
    }

    public void openSystem(URL url) throws IOException {
        // Loading comes first, so a failed load throws before the save file or the shown document
        // is changed.
        Document doc = loader.load(url);
        // Only file: URLs give a save target; any other protocol leaves none, so the next save
        // asks for a name.
        fileChooser.setFile("file".equals(url.getProtocol()) ? new File(url.getPath()) : null);
        setDocument(doc);
    }

    public void openUrl(URL url) throws IOException {
        openSystem(url);
    }

    /** Opens the empty system of default.xml. */
    public void newSystem() {
        try {
            // The template comes from the classpath; a failure to load it is rethrown unchecked.
            Document doc = loader.load(SystemInspector.class.getClassLoader().getResource(Main.DEFAULT_NEW_SYSTEM));
            // Cleared so that the first save of the new system opens the save dialog.
            fileChooser.setFile(null);
            setDocument(doc);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void afterSave() {
        // Called after every save attempt; a cancelled or failed save leaves the flag and the
        // title alone. Since save sets the file before marking success, getFile is non-null here.
        if (fileChooser.isSaved()) {
            modified = false;
            titleUpdater.propertyChanged(null, "#file", null, fileChooser.getFile().getName());
        }
    }

    public boolean isModified() {
        return modified;
    }

    /** Compiles the document shown; see getSystem(Document). */
    public TalvitecSystem getSystem() throws IOException, com.talvitec.engine.EngineException {
        return getSystem(document);
    }

    /**
     * Sends the document to the engine and returns the system it compiled, or null when the
     * document has errors, which are then shown at the properties they belong to.
     */
    public TalvitecSystem getSystem(Document doc) throws IOException, com.talvitec.engine.EngineException {
        // Locking on the engine makes concurrent callers compile one at a time.
        synchronized (engine) {
            return engine.compile(doc);
        }
    }
}
