package com.talvitec.gui.simulator;

import com.talvitec.gui.ModePanel;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.system.SystemState;

import java.util.ResourceBundle;
import java.util.Vector;

import unnamed.ObservableValue;
import unnamed.ZoomablePanel;

/**
 * The Simulator tab: steps through the system the engine compiled from the current document.
 */
public class Simulator extends ZoomablePanel {
    private static ResourceBundle bundle = ResourceBundle.getBundle("locale.Simulator");

    private final SystemInspector inspector;
    private final ObservableValue systemHolder = new ObservableValue();
    private SystemState state;

    public Simulator(SystemInspector inspector) {
        this.inspector = inspector;
    }

    public static ResourceBundle getBundle() {
        return bundle;
    }

    public static SystemInspector getEngineContext(Simulator simulator) {
        return simulator.inspector;
    }

    public static SystemState getState(Simulator simulator) {
        return simulator.state;
    }

    public static ObservableValue getSystemHolder(Simulator simulator) {
        return simulator.systemHolder;
    }

    public ModePanel getModePanel() {
        return null;
    }

    /** Compiles the current document and starts a trace at its initial state. */
    public void init() {
    }

    /** Forgets the compiled system, so the next init compiles again. */
    public void reset() {
        systemHolder.setValue(null);
    }

    public void restart(String processName) {
    }

    public void loadTrace(Vector trace, int index) {
    }

    public void showTransitions(Vector transitions) {
    }

    public void showTransitionsMessage(String message) {
    }
}
