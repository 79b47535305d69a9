/*
 * A Swing panel for editing, checking and storing the queries kept in a document's "queries"
 * property, which holds a Vector of {formula, comment} string arrays. setDocument turns each array
 * into a DocumentPair shown in the list, and storeQueries writes the edited list back as one
 * undoable command. The two text areas always edit the pair chosen by showSelected, and any edit
 * resets that pair's result so its mark turns grey. checkSelected hands the selected pairs to the
 * inspector's engine and records the check in running, which canProceed consults. The status area
 * collects engine output through clear, addLine and print.
 */
package com.talvitec.gui.verifier;

import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.SetPropertyCommand;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.PlainDocument;

import unnamed.DocumentPair;
import unnamed.ZoomablePanel;

/**
 * The Verifier tab: the document's queries, the options of the engine and the output of checks.
 * Each query is a DocumentPair: the formula in formulaDocument, the comment in commentDocument,
 * the result of its last check in result (1 satisfied, 2 not satisfied, 3 maybe satisfied, 4 not
 * checked or error, 5 maybe not satisfied).
 */
public class Verifier extends ZoomablePanel {
    /**
     * One resource bundle shared by all instances supplies the button labels, border titles and
     * confirmation texts.
     */
    private static ResourceBundle locale = ResourceBundle.getBundle("locale.Verifier");
    /** Mark colours by result code. */
    private static final Color[] RESULT_COLORS = { Color.gray, new Color(0, 170, 0), Color.red,
            new Color(235, 200, 0), Color.gray, Color.orange };

    /**
     * Owner of the engine and of the executor that runs checks; it also parents the confirmation
     * dialog in canProceed.
     */
    private final SystemInspector inspector;
    private final JTextArea output = new JTextArea();
    /**
     * List model holding the pairs of the current document in display order; it is emptied and
     * refilled by setDocument.
     */
    private final DefaultListModel<DocumentPair> queries = new DefaultListModel<DocumentPair>();
    private final JList<DocumentPair> list = new JList<DocumentPair>(queries);
    /**
     * The formula and comment areas never own text: showSelected swaps in the selected pair's
     * documents, so typing edits the pair directly.
     */
    private final JTextArea formula = new JTextArea(3, 30);
    private final JTextArea comment = new JTextArea(3, 30);
    /**
     * check and remove are fields, unlike insert, because showSelected enables them only while a
     * query is selected.
     */
    private final JButton check = new JButton(locale.getString("v_check"));
    private final JButton remove = new JButton(locale.getString("v_remove"));
    /**
     * Document whose queries are shown; it is null until the first setDocument, and storeQueries
     * then does nothing.
     */
    private Document document;
    /** The check running, or null. */
    private Verification running;
    /**
     * Option controls placed below the text areas; setOptions refills them from the engine's
     * options info.
     */
    public VerifierOptions options = new VerifierOptions();

    public Verifier(SystemInspector inspector) {
        super();
        this.inspector = inspector;
        setLayout(new BorderLayout());
        // An empty compact formula is rendered as a single space so its row keeps the height of a
        // text line, and an empty comment yields no tooltip at all.
        list.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList l, Object value, int index,
                    boolean selected, boolean focus) {
                DocumentPair pair = (DocumentPair) value;
                String text = pair.getFormulaCompact();
                super.getListCellRendererComponent(l, text.length() == 0 ? " " : text, index,
                        selected, focus);
                setIcon(new ResultMark(pair.result));
                setToolTipText(pair.getComment().length() == 0 ? null : pair.getComment());
                return this;
            }
        });
        // Every selection change rebinds the text areas and updates the enabled state of the
        // buttons.
        list.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                showSelected();
            }
        });
        JButton insert = new JButton(locale.getString("v_insert"));
        insert.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                insertQuery();
            }
        });
        remove.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                removeQueries();
            }
        });
        check.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                checkSelected();
            }
        });
        // Single-column grid with 4 px gaps, placed at the top of its panel so the buttons keep
        // their preferred height.
        JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 4));
        buttons.add(check);
        buttons.add(insert);
        buttons.add(remove);
        JPanel east = new JPanel(new BorderLayout());
        east.add(buttons, BorderLayout.NORTH);
        JPanel overview = new JPanel(new BorderLayout(4, 4));
        overview.add(new JScrollPane(list), BorderLayout.CENTER);
        overview.add(east, BorderLayout.EAST);
        titled(overview, "v_overview");

        JPanel texts = new JPanel(new GridLayout(1, 2, 4, 4));
        texts.add(titled(new JScrollPane(formula), "v_query"));
        texts.add(titled(new JScrollPane(comment), "v_comment"));
        titled(options, "v_options");
        JPanel edit = new JPanel(new BorderLayout());
        edit.add(texts, BorderLayout.CENTER);
        edit.add(options, BorderLayout.SOUTH);
        JPanel top = new JPanel(new BorderLayout());
        top.add(overview, BorderLayout.CENTER);
        top.add(edit, BorderLayout.SOUTH);

        output.setEditable(false);
        JScrollPane status = new JScrollPane(output);
        titled(status, "v_status");
        // With resize weight 0.6, the list and editors receive 60% of any extra height and the
        // status area receives 40%.
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, status);
        split.setResizeWeight(0.6);
        add(split, BorderLayout.CENTER);
        // Called once here so the areas and buttons start disabled, because no query is selected
        // yet.
        showSelected();
    }

    private static JComponent titled(JComponent c, String key) {
        c.setBorder(BorderFactory.createTitledBorder(locale.getString(key)));
        return c;
    }

    /** Binds the text areas to the query selected last, or empties and disables them. */
    private void showSelected() {
        // With several rows selected, the lead row (the one chosen last) is preferred.
        // getSelectedValue, the lowest selected row, is used only when the lead is out of range or
        // not selected.
        DocumentPair pair = list.getSelectedValue();
        int lead = list.getLeadSelectionIndex();
        if (lead >= 0 && lead < queries.size() && list.isSelectedIndex(lead)) {
            pair = queries.get(lead);
        }
        // With no selection, fresh empty documents are bound so that typing cannot reach a pair
        // that was removed or belongs to an earlier document.
        formula.setDocument(pair == null ? new PlainDocument() : pair.formulaDocument);
        comment.setDocument(pair == null ? new PlainDocument() : pair.commentDocument);
        formula.setEnabled(pair != null);
        comment.setEnabled(pair != null);
        check.setEnabled(pair != null);
        remove.setEnabled(pair != null);
    }

    /**
     * Builds a pair from stored text. The listener is added after setFormula, so loading the text
     * leaves result untouched and only later user edits reset it.
     */
    private DocumentPair newPair(String text, String note) {
        final DocumentPair pair = new DocumentPair();
        pair.setFormula(text);
        pair.setComment(note);
        // An edited formula is not checked any more.
        pair.formulaDocument.addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void removeUpdate(DocumentEvent e) {
                changedUpdate(e);
            }

            public void changedUpdate(DocumentEvent e) {
                // Any insertion, removal or attribute change sets the code for not checked, and
                // the repaint updates the mark at once.
                pair.result = 4;
                list.repaint();
            }
        });
        return pair;
    }

    /** Adds an empty query after the selection (at the end when none) and selects it. */
    private void insertQuery() {
        // getMaxSelectionIndex is -1 when nothing is selected, so at becomes 0 and is then
        // replaced by the list size, which appends the query. With rows 1 and 3 selected, the new
        // row goes in at 4.
        int at = list.getMaxSelectionIndex() + 1;
        if (at == 0) {
            at = queries.size();
        }
        queries.add(at, newPair("", ""));
        list.setSelectedIndex(at);
        list.ensureIndexIsVisible(at);
        formula.requestFocusInWindow();
    }

    /**
     * Removes every selected row, walking from the end so that each removal leaves the indexes of
     * unvisited rows unchanged.
     */
    private void removeQueries() {
        int first = list.getMinSelectionIndex();
        for (int i = queries.size() - 1; i >= 0; i--) {
            if (list.isSelectedIndex(i)) {
                queries.remove(i);
            }
        }
        if (!queries.isEmpty()) {
            // Selects the row now at the first removed position, or the last row if that position
            // is past the end. For example, 5 rows with 3 and 4 removed leaves 3 rows, and row
            // min(3, 2) = 2 is selected.
            list.setSelectedIndex(Math.min(first, queries.size() - 1));
        }
    }

    /**
     * Checks the selected queries on the engine thread. The progress dialog is modal: this returns
     * when the check has ended.
     */
    private void checkSelected() {
        // Copies the selected pairs into a Vector so that the check works on a list of its own.
        Vector<DocumentPair> selected = new Vector<DocumentPair>(list.getSelectedValuesList());
        if (selected.isEmpty()) {
            return;
        }
        Verification v = new Verification(inspector, selected, null);
        // running is set before the check starts, so canProceed can detect it while the modal
        // dialog is open.
        running = v;
        inspector.engine.startCheck(v);
        try {
            inspector.execute(v);
            v.showDialog();
        } finally {
            // This runs even if the dialog throws. It clears running and repaints so the new
            // result marks appear.
            running = null;
            list.repaint();
        }
    }

    /** Shows the queries of the document; the queries shown before are kept in their document. */
    public void setDocument(Document doc) {
        // The queries edited so far are written back to the old document before the list is
        // cleared; otherwise those edits would be lost. doc itself must not be null.
        if (document != null) {
            storeQueries();
        }
        document = doc;
        queries.clear();
        Vector q = (Vector) doc.getPropertyValue("queries");
        if (q != null) {
            for (Object o : q) {
                String[] query = (String[]) o;
                // Each element must be a String array with the formula at index 0 and the comment
                // at index 1.
                queries.addElement(newPair(query[0], query[1]));
            }
        }
        if (!queries.isEmpty()) {
            list.setSelectedIndex(0);
        }
        // Called explicitly because an empty list fires no selection event, and the areas must
        // still be emptied and disabled.
        showSelected();
    }

    /**
     * Puts the queries as edited back into the document, as one undoable change when they differ
     * from the document's, so they count as unsaved changes.
     */
    public void storeQueries() {
        if (document == null) {
            return;
        }
        Vector<String[]> q = new Vector<String[]>();
        for (int i = 0; i < queries.size(); i++) {
            DocumentPair pair = queries.get(i);
            q.add(new String[] { pair.getFormula(), pair.getComment() });
        }
        Vector stored = (Vector) document.getPropertyValue("queries");
        // deepEquals compares the string arrays element by element, with a missing property
        // counting as empty. An unchanged list therefore executes no command and does not mark the
        // document as changed.
        if (!Arrays.deepEquals(q.toArray(), stored == null ? new Object[0] : stored.toArray())) {
            document.execute(new Command[] { new SetPropertyCommand(document, "queries", q) });
        }
    }

    public void clear() {
        output.setText("");
    }

    public void addLine(String line) {
        print(line + "\n");
    }

    public void print(String text) {
        output.append(text);
        // Moving the caret to the end makes the scroll pane follow the most recent output.
        output.setCaretPosition(output.getDocument().getLength());
    }

    public void setOptions(String optionsInfo) {
        options.setOptionsInfo(optionsInfo);
    }

    /** True when no check is running, or the user agrees to stop it. */
    public boolean canProceed() {
        if (running == null) {
            return true;
        }
        // Any answer other than yes, including closing the dialog, keeps the check running and
        // returns false.
        if (JOptionPane.showConfirmDialog(inspector, locale.getString("v_leaveCheck"),
                locale.getString("v_leaveCheckTitle"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return false;
        }
        // On yes, the engine's check is cancelled before the caller goes ahead.
        inspector.engine.cancel();
        return true;
    }

    /** A round mark in the colour of a result code. */
    private static final class ResultMark implements Icon {
        private final Color color;

        ResultMark(int result) {
            // A code outside the colour table falls back to grey, so an unexpected result still
            // paints a mark.
            color = result >= 0 && result < RESULT_COLORS.length ? RESULT_COLORS[result] : Color.gray;
        }

        public int getIconWidth() {
            return 12;
        }

        public int getIconHeight() {
            return 12;
        }

        public void paintIcon(Component c, Graphics g, int x, int y) {
            g.setColor(color);
            // A 10 px disc inset by 1 px within the 12 px icon, with a dark grey outline drawn
            // over it.
            g.fillOval(x + 1, y + 1, 10, 10);
            g.setColor(Color.darkGray);
            g.drawOval(x + 1, y + 1, 10, 10);
        }
    }
}
