/*
 * Shows a modal checkbox list for the given labels and writes the edited checks back into the
 * caller's array only when OK is pressed. show works on a copy, so Cancel or closing the window
 * leaves the input untouched. The list model and the renderer are inner classes that read the
 * dialog's labels and selected arrays directly. A click toggles one entry, and All or None sets
 * every entry; each change fires a contents event so the rows repaint.
 */
package unnamed;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public final class SelectionDialog extends JDialog {
    /**
     * labels and initial should have equal length, because rows are counted from labels but their
     * checks are read from the copy of initial.
     */
    public static boolean show(Frame parent, String title, String[] labels, boolean[] initial) {
        boolean[] newData = new boolean[initial.length];
        // create a clone of initial values
        System.arraycopy(initial, 0, newData, 0, initial.length);

        SelectionDialog dialog = new SelectionDialog(parent, title,
                labels, newData);
        dialog.pack();
        // The dialog is modal, so setVisible blocks until OK, Cancel or the close box disposes it;
        // only then is confirmed read.
        dialog.setVisible(true);

        if (!dialog.confirmed) return false;

        //copy modifications to the caller copy
        System.arraycopy(newData, 0, initial, 0, initial.length);
        return true;
    }

    private SelectionDialog(Frame parent, String title, String[] labels, boolean[] selected) {
        super(parent, title, true);
        setLocationRelativeTo(parent);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        this.labels = labels;
        this.selected = selected;

        cancelButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) {
                dispose();
            }
        });

        okButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) {
                // confirmed is set before dispose so that show sees it once the modal call
                // returns.
                confirmed = true;
                dispose();
            }
        });

        selectAllButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) {
                listModel.selectAll();
            }
        });

        selectNoneButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent ev) {
                listModel.selectNone();
            }
        });

        buttonPanel.add(selectAllButton);
        buttonPanel.add(selectNoneButton);
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        list.setCellRenderer(new CheckBoxRenderer());
        // The model doubles as the list's mouse listener, which toggles checks.
        list.addMouseListener(listModel);

        mainPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        mainPanel.add(scrollPane, BorderLayout.CENTER);

        getContentPane().add(mainPanel, BorderLayout.CENTER);
    }

    public boolean confirmed = false;

    // Widgets
    private JButton okButton = new JButton("Ok");
    private JButton cancelButton = new JButton("Cancel");
    private JButton selectAllButton = new JButton("All");
    private JButton selectNoneButton = new JButton("None");
    private JPanel mainPanel = new JPanel(new BorderLayout());
    private JPanel buttonPanel = new JPanel(new FlowLayout());
    private SelectionListModel listModel = new SelectionListModel();
    private JList list = new JList(listModel);
    private JScrollPane scrollPane = new JScrollPane(list);

    private String labels[];
    private boolean selected[];

    final class SelectionListModel extends AbstractListModel
            implements MouseListener {
        public final int getSize() {
            return labels.length;
        }

        public final Object getElementAt(int index) {
            return labels[index];
        }

        public final void selectAll() {
            for (int i = 0; i < selected.length; i++)
                selected[i] = true;
            // The event covers every row, from 0 to the last index.
            fireContentsChanged(this, 0, selected.length - 1);
        }

        public final void selectNone() {
            for (int i = 0; i < selected.length; i++)
                selected[i] = false;
            fireContentsChanged(this, 0, selected.length - 1);
        }

        public final void mouseClicked(MouseEvent e) {
            // A double click first delivers a count-1 event and then a count-2 event, so only the
            // first toggles and a double click flips the entry once.
            if (e.getClickCount() == 1) { // Must be one click
                // locationToIndex gives the row nearest the point, so a click below the last row
                // toggles that last row.
                int index = list.locationToIndex(e.getPoint());
                selected[index] = ! selected[index];
                fireContentsChanged(this, index, index);
            }
        }

        public final void mousePressed(MouseEvent e) {
        }

        public final void mouseReleased(MouseEvent e) {
        }

        public final void mouseEntered(MouseEvent e) {
        }

        public final void mouseExited(MouseEvent e) {
        }
    }

    /**
     * A single checkbox is restyled for each row; its text and check come from the arrays by
     * index, and the list's own selection state is ignored.
     */
    final class CheckBoxRenderer extends JCheckBox implements ListCellRenderer {
        public final Component getListCellRendererComponent(JList list,
                Object value,
                int index,
                boolean isSelected,
                boolean cellHasFocus) {
            setText(labels[index]);
            setSelected(selected[index]);
            // Non-opaque, so the list background shows through behind each row.
            setOpaque(false);

            return this;
        }
    }
}
