/*
 * Steps through the compiled system of the inspector's document. init compiles on the engine
 * thread and hands the result to the event thread, and a generation counter throws away any result
 * a reset made stale; setSystem then builds one DiagramPanel per process and starts the trace at
 * the initial state. Selecting a trace row runs showRow, which marks locations and edges, fills
 * the variable table and wakes UpdateThread to ask the engine for the enabled transitions off the
 * event thread. Random runs count stepsLeft down through randomStep, next and the transitions that
 * come back. The TraceObserver callbacks keep the diagrams' trace counts and the coverage gauges
 * in step with the trace, and the adjusting flag keeps the simulator's own trace changes from
 * firing showRow.
 */
package com.talvitec.gui.simulator;

import com.talvitec.engine.Engine;
import com.talvitec.gui.Main;
import com.talvitec.gui.ModePanel;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Node;
import com.talvitec.model.system.EmptyTranslator;
import com.talvitec.model.system.SystemEdge;
import com.talvitec.model.system.SystemLocation;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;
import com.talvitec.model.system.Transition;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.Scrollable;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import org.swixml.SwingEngine;

import unnamed.CoverageTracker;
import unnamed.DiagramPanel;
import unnamed.EngineTask;
import unnamed.ExtensionFileFilter;
import unnamed.ModelChange;
import unnamed.ModelChangeListener;
import unnamed.MscScrollPane;
import unnamed.ObservableValue;
import unnamed.SelectionDialog;
import unnamed.StatusCellRenderer;
import unnamed.TextUtil;
import unnamed.TraceListModel;
import unnamed.TraceObserver;
import unnamed.TraceRow;
import unnamed.TransitionUpdateTask;
import unnamed.UsageGauge;
import unnamed.WrapFlowLayout;
import unnamed.ZoomablePanel;

/**
 * The Simulator tab: steps through the system the engine compiled from the current document.
 * Left: the enabled transitions, the trace and the variables; right: the process diagrams and the
 * message sequence chart of the trace.
 */
public class Simulator extends ZoomablePanel implements TraceObserver {
    /**
     * One bundle for all instances; UpdateThread reaches it through getBundle.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("locale.Simulator");

    private final SystemInspector inspector;
    /**
     * A null value means no compiled system; init and openTrace both test this, and the coverage
     * tracker and chart share the holder.
     */
    private final ObservableValue systemHolder = new ObservableValue();
    /**
     * The state of the row on show; UpdateThread reads it through getState when it wakes.
     */
    private SystemState state;

    private final UpdateThread updateThread;
    private final ModePanel modePanel = new ModePanel();
    /**
     * Holds Transition objects, or a single message string when compiling fails.
     */
    private final DefaultListModel enabledModel = new DefaultListModel();
    private final JList enabledList = new JList(enabledModel);
    private final TraceListModel traceModel = new TraceListModel();
    private final JList traceList = new JList(traceModel);
    private final DefaultTableModel variablesModel = new DefaultTableModel(new Object[] {
            bundle.getString("s_variable"), bundle.getString("s_value") }, 0) {
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };
    private final CoverageTracker tracker = new CoverageTracker();
    /**
     * Fixed order, read by index in randomRun: select all, edge, location and variable score, fail
     * on dead end, stop on covered.
     */
    private final JCheckBox[] options = new JCheckBox[6];
    /**
     * Defaults to 100 steps, from 1 to 100000, moving by 10.
     */
    private final JSpinner randomSteps = new JSpinner(new SpinnerNumberModel(100, 1, 100000, 10));
    private final JPanel diagramsPanel = new DiagramsPanel();
    private final JPanel gaugePanel = new JPanel(new GridLayout(1, 2, 5, 0));
    private final MscScrollPane chart;
    private final Random random = new Random();
    private final ModelChangeListener changeListener = new ModelChangeListener() {
        public void onChanged(ModelChange change) {
            reset();
        }
    };

    /**
     * Indexed by process index, as are shown and the state's location vectors; both are rebuilt by
     * setSystem.
     */
    private DiagramPanel[] diagrams = new DiagramPanel[0];
    private boolean[] shown = new boolean[0];
    private double zoom = Main.defaultSimulatorZoom;
    private SystemState initialState;
    /** The enabled transitions of state, once the engine has given them. */
    private Vector transitions;
    /** The trace row whose state is shown (always even). */
    private int shownRow;
    /** Trace entries added so far, and how many of them lie up to the shown state. */
    private int traceLength, marked;
    /** Set while the simulator changes the trace itself, so the selection events are ignored. */
    private boolean adjusting;
    /**
     * True while a gauge rebuild is already queued on the event thread.
     */
    private boolean gaugesPending;
    /**
     * Random steps still to take; setting it to zero stops a run at its next step.
     */
    private int stepsLeft;
    /** Counts resets, so a compilation started before one is dropped. */
    private int generation;
    /**
     * The document that changeListener is registered with, so init can move it when the document
     * changes.
     */
    private Document listened;
    /**
     * A trace from loadTrace that waits for compilation; setSystem applies it and reset drops it.
     */
    private Vector pendingTrace;
    private int pendingIndex;
    private JFileChooser traceChooser;

    public Simulator(SystemInspector inspector) {
        this.inspector = inspector;
        // The thread starts inside its own constructor, so it is waiting from the moment the
        // simulator exists.
        updateThread = new UpdateThread(this);
        tracker.systemSource = systemHolder;
        systemHolder.addObserver(tracker);
        traceModel.transitionsObserver = tracker;
        traceModel.setObserver(this);
        // The chart gets the trace list's selection model, so both show one selection.
        chart = new MscScrollPane(systemHolder, traceModel, traceList.getSelectionModel());

        DefaultListCellRenderer renderer = new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index,
                    boolean selected, boolean focus) {
                return super.getListCellRendererComponent(list, text(value), index, selected, focus);
            }
        };
        enabledList.setCellRenderer(renderer);
        traceList.setCellRenderer(renderer);
        traceList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                int row = traceList.getLeadSelectionIndex();
                if (!adjusting && !e.getValueIsAdjusting() && !traceList.isSelectionEmpty()
                        && row < traceModel.getSize()) {
                    // An odd row rounds up to the even row after it, so row 3 shows row 4 and row
                    // 4 shows itself.
                    showRow(row + (row & 1));
                }
            }
        });
        JTable variables = new JTable(variablesModel);
        variables.setDefaultRenderer(Object.class, new StatusCellRenderer());

        String[] optionKeys = { "s_selectAll", "s_useEdgeScore", "s_useLocationScore",
                "s_useVariableScore", "s_failOnDeadEnd", "s_stopOnCovered" };
        JPanel optionPanel = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < options.length; i++) {
            // The options start selected except select all (0) and variable score (3).
            options[i] = new JCheckBox(bundle.getString(optionKeys[i]), i != 0 && i != 3);
            optionPanel.add(options[i]);
        }
        JPanel randomPanel = new JPanel(new BorderLayout());
        randomPanel.add(row(button("s_random", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                randomRun();
            }
        }), randomSteps, button("s_coverage", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                tracker.updateCoverageWindow();
                tracker.coverageFrame.setVisible(true);
            }
        })), BorderLayout.NORTH);
        randomPanel.add(optionPanel, BorderLayout.CENTER);
        randomPanel.add(row(button("s_openTrace", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openTrace();
            }
        }), button("s_saveTrace", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                saveTrace();
            }
        })), BorderLayout.SOUTH);

        JPanel transitionsPanel = titled("s_enabledTransitions", scroll(enabledList, 110),
                row(button("s_next", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // Only a Transition can be taken; the message string that stands in after
                        // compile errors is skipped.
                        if (enabledList.getSelectedValue() instanceof Transition) {
                            next((Transition) enabledList.getSelectedValue());
                        }
                    }
                }), button("s_reset", new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        restart(null);
                    }
                })));
        JSplitPane lower = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                titled("s_trace", scroll(traceList, 160), randomPanel),
                titled("s_variables", scroll(variables, 90), null));
        lower.setResizeWeight(0.7);
        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, transitionsPanel, lower);
        left.setResizeWeight(0.2);

        diagramsPanel.setLayout(new WrapFlowLayout(FlowLayout.LEFT, 5, 5));
        JPanel diagramTools = row(button("s_processes", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                selectProcesses();
            }
        }), gaugePanel);
        JPanel chartTools = row(button("s_exportChart", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chart.exportChart(false);
            }
        }), button("s_exportSelection", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                chart.exportChart(true);
            }
        }));
        JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
                titled("s_processesTitle", new JScrollPane(diagramsPanel), diagramTools),
                titled("s_chart", chart, chartTools));
        right.setResizeWeight(0.6);

        modePanel.setCaption(bundle.getString("s_caption"));
        modePanel.setLeftComponent(left);
        modePanel.setRightComponent(right);
        setLayout(new BorderLayout());
        add(modePanel, BorderLayout.CENTER);
        setCanZoom(true);
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }

    /**
     * Static accessors that UpdateThread uses to read the inspector, the state shown and the
     * system.
     */
    public static SystemInspector getInspector(Simulator simulator) {
        return simulator.inspector;
    }

    public static SystemState getState(Simulator simulator) {
        return simulator.state;
    }

    public static ObservableValue getSystemHolder(Simulator simulator) {
        return simulator.systemHolder;
    }

    public ModePanel getModePanel() {
        return modePanel;
    }

    /**
     * Compiles the current document on the engine thread and starts a trace at its initial state.
     * A system already compiled, and the trace shown with it, are kept: edits of the document and
     * a new document reset the simulator.
     */
    public void init() {
        // A system already compiled is kept, so going back to the tab does not compile again.
        if (systemHolder.value != null) {
            return;
        }
        final Document doc = SystemInspector.getDocument(inspector);
        // The generation as it was at the start; a reset in between raises it, and the late result
        // is then thrown away.
        final int started = generation;
        // The change listener moves to the new document, so only edits of the document on show
        // reset the simulator.
        if (doc != listened) {
            if (listened != null) {
                listened.removeModelChangeListener(changeListener);
            }
            doc.addModelChangeListener(changeListener);
            listened = doc;
        }
        inspector.execute(new EngineTask() {
            public void execute(Engine engine) throws Exception {
                final TalvitecSystem system = inspector.getSystem(doc);
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        // Also skipped when another compilation has set a system first.
                        if (started != generation || systemHolder.value != null) {
                            return;
                        }
                        if (system == null) {
                            // A null system means the document did not compile, and the message
                            // takes the place of the transitions.
                            showTransitionsMessage(bundle.getString("s_modelErrors"));
                        } else {
                            setSystem(system);
                        }
                    }
                });
            }
        });
    }

    /**
     * Forgets the compiled system, so the next init compiles again; while the simulator is the
     * tab shown, that is now.
     */
    public void reset() {
        // Raising the generation drops any compilation still in flight.
        generation++;
        stepsLeft = 0;
        pendingTrace = null;
        setSystem(null);
        // Tab 1 is the simulator, the one loadTrace selects, so compiling again happens at once
        // only when it is showing.
        if (SystemInspector.getTabs(inspector).getSelectedIndex() == 1) {
            init();
        }
    }

    /** Goes back to the initial state (DiagramPanel's restart names its process). */
    public void restart(String processName) {
        stepsLeft = 0;
        if (initialState != null) {
            // Under adjusting, the trace model's own selection events do not run showRow;
            // select(0) then shows the initial row.
            adjusting = true;
            traceModel.setState(initialState);
            adjusting = false;
            select(0);
        }
    }

    /** Shows a trace from the verifier; its last fixed entries are drawn as such. */
    public void loadTrace(Vector trace, int index) {
        JTabbedPane tabs = SystemInspector.getTabs(inspector);
        // A trace that arrives before compilation is kept for setSystem to apply; init runs here
        // only when the simulator tab is already selected.
        if (systemHolder.value != null) {
            setTrace(trace, index);
        } else {
            pendingTrace = trace;
            pendingIndex = index;
            if (tabs.getSelectedIndex() == 1) {
                init();
            }
        }
        tabs.setSelectedIndex(1);
    }

    public void showTransitions(Vector transitions) {
        this.transitions = transitions;
        enabledModel.clear();
        for (Object t : transitions) {
            enabledModel.addElement(t);
        }
        // Selecting the first transition lets the next button take it without a click in the list.
        if (!transitions.isEmpty()) {
            enabledList.setSelectedIndex(0);
        }
        // Continues a random run: each set of enabled transitions that comes in takes the next
        // step until stepsLeft reaches zero.
        if (stepsLeft > 0) {
            randomStep();
        }
    }

    public void showTransitionsMessage(String message) {
        // With transitions null, randomRun does not start a step.
        transitions = null;
        stepsLeft = 0;
        enabledModel.clear();
        enabledModel.addElement(message);
    }

    /** Zooms every process diagram. */
    public void setZoom(double zoom) {
        // Kept so that diagrams made later by setSystem get the same zoom.
        this.zoom = zoom;
        for (DiagramPanel d : diagrams) {
            d.setZoom(zoom);
        }
        diagramsPanel.revalidate();
        diagramsPanel.repaint();
    }

    public void zoomIn() {
        setZoom(1.2 * zoom);
    }

    public void zoomOut() {
        // Held at 0.25 at the low end, as in the editor.
        setZoom(Math.max(zoom / 1.2, 0.25));
    }

    /** Shows a new system (or none): its diagrams, its variables and a trace at its initial state. */
    private void setSystem(TalvitecSystem system) {
        state = null;
        transitions = null;
        initialState = null;
        enabledModel.clear();
        // Clearing the trace under adjusting keeps the selection listener from showing a row of
        // the old system.
        adjusting = true;
        traceModel.setState(null);
        adjusting = false;
        systemHolder.setValue(system);
        diagramsPanel.removeAll();
        // With no system n is 0, so the arrays are empty and no diagram is built.
        int n = system == null ? 0 : system.getNoOfProcesses();
        diagrams = new DiagramPanel[n];
        shown = new boolean[n];
        for (int i = 0; i < n; i++) {
            com.talvitec.model.system.Process p = system.getProcess(i);
            diagrams[i] = new DiagramPanel(this, p.getName(), new EmptyTranslator());
            diagrams[i].setTemplate(p.getTemplate());
            diagrams[i].setZoom(zoom);
            diagrams[i].diagram.startTrace();
            diagramsPanel.add(diagrams[i]);
            // Every process starts visible; selectProcesses changes this.
            shown[i] = true;
        }
        diagramsPanel.revalidate();
        diagramsPanel.repaint();
        variablesModel.setRowCount(0);
        // Rebuilt at once, so the gauges match the new diagrams before any trace event.
        updateGauges();
        if (system != null) {
            initialState = system.getInitialState();
            // setTransitions needs a trace that is not empty, so the initial state comes first.
            restart(null);
            if (pendingTrace != null) {
                // The pending trace goes in after restart has put the initial state in place, and
                // is then cleared so it loads once.
                setTrace(pendingTrace, pendingIndex);
                pendingTrace = null;
            }
        }
    }

    private void setTrace(Vector trace, int index) {
        stepsLeft = 0;
        // The model change runs under adjusting; select then shows the last row only once.
        adjusting = true;
        traceModel.setTransitions(trace, index);
        adjusting = false;
        select(traceModel.getLastIndex());
    }

    /** Selects a trace row, which shows its state. */
    private void select(int row) {
        adjusting = true;
        // Clearing under adjusting makes setSelectedIndex a real change even for the row already
        // selected, so showRow runs again.
        traceList.clearSelection();
        adjusting = false;
        traceList.setSelectedIndex(row);
        traceList.ensureIndexIsVisible(row);
    }

    /**
     * Shows the state of a trace row: the variables, the locations and the edges that led there,
     * and asks the engine for its enabled transitions.
     */
    private void showRow(int row) {
        shownRow = row;
        Transition into = traceModel.getTransitionAt(row);
        state = into.getTarget();
        // The enabled transitions are cleared until the engine answers for the new state.
        transitions = null;
        enabledModel.clear();

        // The trace entries up to and including this row, one for every even row: row 4 gives 3
        // entries, at rows 0, 2 and 4.
        int entries = row / 2 + 1;
        for (; marked < entries; marked++) {
            visit(traceModel.getTransitionAt(2 * marked), 1, true, 0);
        }
        // Going back takes off the marks that were too many: from row 4 to row 0, marked drops
        // from 3 to 1, unmarking the entries at rows 4 and 2.
        while (marked > entries) {
            marked--;
            visit(traceModel.getTransitionAt(2 * marked), -1, true, 0);
        }

        SystemLocation[] locations = state.getLocationVector();
        for (int i = 0; i < diagrams.length; i++) {
            diagrams[i].markLocation(locations[i].getLocation());
            // All edge marks are cleared first, so only the edges of the transition into this
            // state stay marked.
            diagrams[i].markEdge(null);
        }
        if (into.getEdges() != null) {
            for (SystemEdge e : into.getEdges()) {
                diagrams[e.getProcess().getIndex()].markEdge(e.getEdge());
            }
        }

        TalvitecSystem system = (TalvitecSystem) systemHolder.value;
        int[] values = state.getVariables();
        // The first entry has no source, so it compares with itself and no variable shows as
        // changed.
        int[] before = into.getSource() == null ? values : into.getSource().getVariables();
        variablesModel.setRowCount(values.length);
        for (int i = 0; i < values.length; i++) {
            boolean changed = values[i] != before[i];
            variablesModel.setValueAt(new TraceRow(system.getVariableName(i), changed), i, 0);
            variablesModel.setValueAt(new TraceRow(String.valueOf(values[i]), changed), i, 1);
        }
        // The engine query runs on UpdateThread, so the event thread does not wait for it.
        updateThread.wakeUp();
    }

    /** Takes a transition from the state shown, dropping the steps that followed that state. */
    private void next(Transition t) {
        adjusting = true;
        // Inserted after the row on show, so taking a step from an earlier state drops the later
        // ones.
        traceModel.insertTransition(shownRow, t);
        adjusting = false;
        select(traceModel.getLastIndex());
    }

    private void randomRun() {
        // The options are copied into the tracker at each run, so changes made during a run apply
        // at the next one.
        tracker.selectAll = options[0].isSelected();
        tracker.useEdgeScore = options[1].isSelected();
        tracker.useLocationScore = options[2].isSelected();
        tracker.useVariableScore = options[3].isSelected();
        tracker.failOnDeadEnd = options[4].isSelected();
        tracker.stopOnCovered = options[5].isSelected();
        stepsLeft = ((Integer) randomSteps.getValue()).intValue();
        // If the engine has not yet answered, the first step waits for showTransitions.
        if (transitions != null) {
            randomStep();
        }
    }

    /** One step of a random run, among the transitions the coverage tracker rates best. */
    private void randomStep() {
        // best holds Integer indexes into transitions, and one of them is drawn at random.
        Vector best = tracker.selectBestTransitions(transitions);
        if (best.isEmpty()) {
            stepsLeft = 0;
            return;
        }
        // Counted down before next, so showTransitions sees zero after the last step: a spinner
        // value of 3 takes three steps.
        stepsLeft--;
        int i = ((Integer) best.get(random.nextInt(best.size()))).intValue();
        next((Transition) transitions.get(i));
    }

    private void selectProcesses() {
        String[] names = new String[diagrams.length];
        // With no system diagrams is empty, so the holder's value is never cast here.
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TalvitecSystem) systemHolder.value).getProcess(i).getName();
        }
        // The shown array goes to the dialog and is read back after a true result.
        if (SelectionDialog.show(inspector, bundle.getString("s_processesTitle"), names, shown)) {
            for (int i = 0; i < diagrams.length; i++) {
                diagrams[i].setVisible(shown[i]);
            }
            diagramsPanel.revalidate();
            diagramsPanel.repaint();
        }
    }

    private JFileChooser traceChooser() {
        // Made once and reused, so later dialogs open in the folder used last.
        if (traceChooser == null) {
            traceChooser = new JFileChooser(new File(Main.currentDir));
            traceChooser.setFileFilter(new ExtensionFileFilter("xtr", bundle.getString("s_traceFilter")));
        }
        return traceChooser;
    }

    private void saveTrace() {
        // An empty trace is not saved.
        if (traceModel.getSize() == 0
                || traceChooser().showSaveDialog(inspector) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = traceChooser.getSelectedFile();
        // A name without the extension gets .xtr, so my gets my.xtr, whatever its case.
        if (!TextUtil.endsWithIgnoreCase(file.getName(), ".xtr")) {
            file = new File(file.getPath() + ".xtr");
        }
        try {
            traceModel.saveTrace(new FileOutputStream(file));
        } catch (Exception e) {
            // A failure shows in an error dialog, not on the console.
            EngineTask.showError(e);
        }
    }

    private void openTrace() {
        // Loading needs a compiled system to read the trace against.
        if (systemHolder.value == null
                || traceChooser().showOpenDialog(inspector) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        stepsLeft = 0;
        try {
            FileInputStream in = new FileInputStream(traceChooser.getSelectedFile());
            adjusting = true;
            try {
                traceModel.loadTrace((TalvitecSystem) systemHolder.value, in);
            } finally {
                adjusting = false;
                in.close();
            }
            select(traceModel.getLastIndex());
        } catch (Exception e) {
            EngineTask.showError(e);
        }
    }

    public void transitionAdded(Transition t) {
        // Post-increment: the new entry's step is the length before it was added, so the first
        // entry is step 0.
        visit(t, 1, false, traceLength++);
        gaugesChanged();
    }

    public void transitionRemoved(Transition t) {
        traceLength--;
        // If the removed entry lay inside the marked prefix, its mark comes off too: with 5
        // entries all marked, removing one leaves traceLength 4 and marked 4.
        if (marked > traceLength) {
            marked--;
            visit(t, -1, true, 0);
        }
        visit(t, -1, false, 0);
        gaugesChanged();
    }

    public void traceCleared() {
        for (DiagramPanel d : diagrams) {
            d.diagram.clearTrace();
        }
        traceLength = 0;
        // The marks go with the trace, so both counters restart at zero.
        marked = 0;
        gaugesChanged();
    }

    /**
     * Counts the locations and edges of a trace entry in the diagrams: as visited by the trace
     * (at the given step), or as visited up to the state shown (mark).
     */
    private void visit(Transition t, int delta, boolean mark, int step) {
        SystemLocation[] locations = t.getTarget().getLocationVector();
        // The initial entry has no edges, so every process's location counts; later entries count
        // only the moving processes' edges and target locations.
        if (t.getEdges() == null) {
            for (int i = 0; i < diagrams.length; i++) {
                count(i, locations[i].getLocation(), delta, mark, step);
            }
        } else {
            for (SystemEdge e : t.getEdges()) {
                int i = e.getProcess().getIndex();
                count(i, e.getEdge(), delta, mark, step);
                count(i, locations[i].getLocation(), delta, mark, step);
            }
        }
    }

    private void count(int process, Node node, int delta, boolean mark, int step) {
        // mark changes the marks up to the shown state; otherwise the trace counts change at the
        // given step.
        if (mark) {
            diagrams[process].diagram.markNode(node, delta);
        } else {
            diagrams[process].diagram.traceNode(node, delta, step);
        }
    }

    /** The gauges are rebuilt once after a change of the trace. */
    private void gaugesChanged() {
        // Several trace events on one event-thread turn queue a single rebuild.
        if (!gaugesPending) {
            gaugesPending = true;
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    gaugesPending = false;
                    updateGauges();
                }
            });
        }
    }

    /** Location and edge coverage of the trace: the step of each first visit. */
    private void updateGauges() {
        Vector locations = new Vector();
        Vector edges = new Vector();
        int locationCount = 0;
        int edgeCount = 0;
        for (DiagramPanel d : diagrams) {
            locations.addAll(d.diagram.getVisitedLocations());
            edges.addAll(d.diagram.getVisitedEdges());
            locationCount += d.diagram.countLocations();
            edgeCount += d.diagram.countEdges();
        }
        Collections.sort(locations);
        Collections.sort(edges);
        // Never below 1: a trace of 1 entry gives 1 and one of 5 entries gives 4.
        int steps = Math.max(1, traceLength - 1);
        gaugePanel.removeAll();
        gaugePanel.add(gauge(bundle.getString("s_locationCoverage"), locations, steps, locationCount));
        gaugePanel.add(gauge(bundle.getString("s_edgeCoverage"), edges, steps, edgeCount));
        gaugePanel.revalidate();
        gaugePanel.repaint();
    }

    private static UsageGauge gauge(String label, Vector visited, int steps, int count) {
        UsageGauge gauge = new UsageGauge(bundle.getString("s_steps"), label, visited, steps, count);
        gauge.setPreferredSize(new Dimension(140, 34));
        return gauge;
    }

    /** The text of a trace row or an enabled transition. */
    private static String text(Object value) {
        if (value instanceof SystemState) {
            StringBuilder b = new StringBuilder("(");
            for (SystemLocation l : ((SystemState) value).getLocationVector()) {
                // The length test skips the separator before the first name, since "(" is already
                // there.
                b.append(b.length() > 1 ? ", " : "").append(name(l));
            }
            return b.append(')').toString();
        }
        if (value instanceof Transition) {
            Transition t = (Transition) value;
            StringBuilder b = new StringBuilder();
            for (SystemEdge e : t.getEdges()) {
                int i = e.getProcess().getIndex();
                // Each moving process adds "name: source → target", with the edge's name after it
                // if it has one, and two spaces and a comma between processes.
                b.append(b.length() > 0 ? ",  " : "").append(e.getProcess().getName()).append(": ")
                        .append(name(t.getSource().getLocationVector()[i])).append(" \u2192 ")
                        .append(name(t.getTarget().getLocationVector()[i]));
                if (e.getName() != null && e.getName().length() > 0) {
                    b.append(' ').append(e.getName());
                }
            }
            return b.toString();
        }
        // Any other value, such as the compile-error message, shows as its string.
        return String.valueOf(value);
    }

    private static String name(SystemLocation l) {
        // A location with no name shows as L and its index: index 2 gives L2.
        return l.getName() == null || l.getName().length() == 0 ? "L" + l.getIndex() : l.getName();
    }

    private static JPanel titled(String key, Component center, Component south) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(new TitledBorder(bundle.getString(key)));
        panel.add(center, BorderLayout.CENTER);
        if (south != null) {
            panel.add(south, BorderLayout.SOUTH);
        }
        return panel;
    }

    private static JScrollPane scroll(Component view, int height) {
        JScrollPane pane = new JScrollPane(view);
        pane.setPreferredSize(new Dimension(300, height));
        return pane;
    }

    private static JPanel row(Component... components) {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        for (Component c : components) {
            panel.add(c);
        }
        return panel;
    }

    private static JButton button(String key, ActionListener action) {
        JButton button = new JButton(bundle.getString(key));
        button.addActionListener(action);
        return button;
    }

    /** The diagrams wrap at the width of the scroll pane and scroll down. */
    private static final class DiagramsPanel extends JPanel implements Scrollable {
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            return 20;
        }

        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            return visible.height;
        }

        /**
         * The panel tracks the viewport width only when that is wider than the preferred width, so
         * the diagrams wrap; when narrower, a horizontal bar appears.
         */
        public boolean getScrollableTracksViewportWidth() {
            return getParent().getWidth() > getPreferredSize().width;
        }

        public boolean getScrollableTracksViewportHeight() {
            // The height is never tracked, so wrapped rows scroll down.
            return false;
        }
    }

    /** Asks the engine for the enabled transitions of the state shown, away from the event thread. */
    public static final class UpdateThread extends Thread
    {
        public final Simulator simulator;

        public UpdateThread(Simulator simulator)
        {
            super();
            this.simulator = simulator;
            // The fields below are set before the thread starts.
            new SwingEngine(this);
            // Both fields are set before start(), so the new thread sees them.
            pending = false;
            cannotEvaluateMessage = Simulator.getBundle().getString("s_updateThread_cannotEvaluateMessage");
            start();
        }

        @Override
        public final void run()
        {
            try
            {
                while(true)
                {
                    SystemState state;
                    synchronized(this)
                    {
                        // Calls to wakeUp that arrive before the thread gets here merge into one
                        // evaluation, which uses the state read at this point.
                        while(!pending)
                        {
                            wait();
                        }

                        pending = false;
                        // The state is read inside the lock, together with clearing pending.
                        state = Simulator.getState(simulator);
                    }
                    // The engine is taken after the thread's own lock is released, so wakeUp never
                    // waits for a query.
                    final Engine engine = Simulator.getInspector(simulator).engine;
                    // Holding the engine lock stops other users of the engine from running at the same
                    // time as this query.
                    synchronized(engine)
                    {
                        try
                        {
                            final Vector transitions =
                                engine.getTransitions(
                                    (TalvitecSystem)Simulator.getSystemHolder(simulator).value,
                                    state);
                            // Results and errors are handed to the event dispatch thread through
                            // invokeLater.
                            EventQueue.invokeLater(
                                new TransitionUpdateTask(this, state, transitions));
                        }
                        catch(Exception ex)
                        {
                            // A failure is printed and its message passed to Main.infoError on the
                            // event thread.
                            EventQueue.invokeLater(
                                new Runnable()
                                {
                                    public final void run()
                                    {
                                        ex.printStackTrace();
                                        Main.infoError.accepts(ex.getMessage());
                                    }
                                });
                        }
                    }
                }
            }
            catch(InterruptedException e) { }
        }

        /**
         * Sets pending under the monitor and wakes the one waiting thread; several calls before it
         * runs give one query.
         */
        public final synchronized void wakeUp()
        {
            pending = true;
            notify();
        }

        public static String getCannotEvaluateMessage(UpdateThread thread)
        {
            return thread.cannotEvaluateMessage;
        }

        /**
         * Guarded by this thread's monitor, in wakeUp and in run.
         */
        private boolean pending;
        private final String cannotEvaluateMessage;
    }
}
