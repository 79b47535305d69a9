/*
 * Paints a row of coloured segments from the left, each scaled so that a value equal to the
 * maximum fills the whole width. setSegments colours the segments by cycling through three
 * defaults, and each setter repaints.
 */
package unnamed;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A bar of segments laid end to end, each as long as its value on a scale of the maximum.
 */
public final class StackBar extends JComponent {
    private static final Color[] DEFAULT_COLORS = { new Color(49, 101, 255), Color.lightGray, Color.orange };

    private int[] values = new int[0];
    private Color[] colors = new Color[0];
    private int maximum = 100;

    public StackBar() {
        setPreferredSize(new Dimension(200, 14));
    }

    public final void setSegments(int[] segments) {
        values = segments;
        colors = new Color[segments.length];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = DEFAULT_COLORS[i % DEFAULT_COLORS.length];
        }
        repaint();
    }

    public final void setMaximum(int max) {
        maximum = max;
        repaint();
    }

    public final int getMaximum() {
        return maximum;
    }

    public final void setColor(int segment, Color color) {
        // segment must be below the length last passed to setSegments, or the array access throws.
        colors[segment] = color;
        repaint();
    }

    public final void setValue(int segment, int value) {
        values[segment] = value;
        repaint();
    }

    @Override
    public void paintComponent(Graphics g) {
        int w = getWidth() - 1;
        int h = getHeight() - 1;
        int x = 0;
        for (int i = 0; i < values.length && maximum > 0; i++) {
            // Long arithmetic avoids int overflow. With width 199 and maximum 100, a value of 50
            // becomes 99 pixels. Negative values count as 0, and a maximum of 0 or less draws no
            // segments.
            int len = (int) ((long) Math.max(0, values[i]) * w / maximum);
            g.setColor(colors[i]);
            // A segment that would pass the right edge is cut to the width that remains.
            g.fillRect(x, 0, Math.min(len, w - x), h);
            x += len;
        }
        g.setColor(Color.black);
        g.drawRect(0, 0, w, h);
    }
}
