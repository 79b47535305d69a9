package com.talvitec.gui.verifier;

import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.Document;

import java.awt.BorderLayout;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import unnamed.ZoomablePanel;

/**
 * The Verifier tab: the document's queries, the options of the engine and the output of checks.
 */
public class Verifier extends ZoomablePanel {
    private final SystemInspector inspector;
    private final JTextArea output = new JTextArea();
    public VerifierOptions options = new VerifierOptions();

    public Verifier(SystemInspector inspector) {
        super();
        this.inspector = inspector;
        setLayout(new BorderLayout());
        output.setEditable(false);
        add(new JScrollPane(output), BorderLayout.CENTER);
    }

    public void setDocument(Document doc) {
    }

    /** Puts the queries as edited back into the document, before it is saved. */
    public void storeQueries() {
    }

    public void clear() {
        output.setText("");
    }

    public void addLine(String line) {
        output.append(line + "\n");
    }

    public void print(String text) {
        output.append(text);
    }

    public void setOptions(String optionsInfo) {
        options.setOptionsInfo(optionsInfo);
    }

    /** True when no check is running, or the user agrees to leave it. */
    public boolean canProceed() {
        return true;
    }
}
