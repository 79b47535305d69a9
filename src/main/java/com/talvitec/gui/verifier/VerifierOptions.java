package com.talvitec.gui.verifier;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The options of the engine, as its options info describes them, with the values chosen: one
 * combo box per option. Each line of the info is {@code <key> <default> <choice>,<choice>,...
 * <description>}.
 */
public class VerifierOptions extends JPanel {
    private static ResourceBundle locale = ResourceBundle.getBundle("locale.Verifier");

    /** Chosen value by key, in the order of the info; read on the engine thread. */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public VerifierOptions() {
        super(new FlowLayout(FlowLayout.LEFT));
        add(new JLabel(locale.getString("v_noOptions")));
    }

    /**
     * Shows the options of the info. A value chosen before stays chosen if the option still
     * offers it.
     */
    public void setOptionsInfo(String info) {
        Map<String, String> old;
        synchronized (values) {
            old = new LinkedHashMap<String, String>(values);
            values.clear();
        }
        removeAll();
        for (String line : info.split("\n")) {
            String[] parts = line.trim().split("\\s+", 4);
            if (parts.length < 3) {
                continue;
            }
            final String key = parts[0];
            String[] choices = parts[2].split(",");
            final JComboBox<String> box = new JComboBox<String>(choices);
            box.setSelectedItem(parts[1]);
            if (old.containsKey(key)) {
                box.setSelectedItem(old.get(key));
            }
            synchronized (values) {
                values.put(key, (String) box.getSelectedItem());
            }
            box.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    synchronized (values) {
                        values.put(key, (String) box.getSelectedItem());
                    }
                }
            });
            add(new JLabel(parts.length > 3 ? parts[3] : key));
            add(box);
        }
        revalidate();
        repaint();
    }

    /** The chosen options as the engine reads them with a query: "key=value" pairs with spaces. */
    public String getOptionsString() {
        StringBuilder s = new StringBuilder();
        synchronized (values) {
            for (Map.Entry<String, String> e : values.entrySet()) {
                if (s.length() > 0) {
                    s.append(' ');
                }
                s.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return s.toString();
    }
}
