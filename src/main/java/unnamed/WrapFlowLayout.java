package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;

/**
 * A FlowLayout whose preferred size is computed by wrapping the visible
 * components into rows as wide as the widest component.
 */


public final class WrapFlowLayout extends FlowLayout {

    /**
     * Constructor to create an instance of this class which provides the
     * dense pack layout.
     *
     * @param align    as defined of the constants in FlowLayout {LEFT,
     *                    CENTER, RIGHT} or {LEADING, TRAILING}
     * @param hgap     the wanted gab between all components - horizontal
     *                    direction
     * @param vgap     the wanted gap between all components - vertical
     *                    direction
     */
    public WrapFlowLayout(int align, int hgap, int vgap) { super(align, hgap, vgap); }


    /**
     * This method overrides the original behaviour of FlowLayout.
     *
     * @param target   the target container
     * @return        the preferred size needed to display all components
     */
    public final Dimension preferredLayoutSize(Container target) {
        // Holds the AWT tree lock, as layout code does, so components cannot change while they are
        // measured.
        synchronized(target.getTreeLock()) {
            // The width is that of the widest visible component, so every row fits at least one
            // component.
            Dimension d = new Dimension(0, 0);
            int ni = target.getComponentCount();

            for (int i = 0; i < ni; ++i) {
                Component c = target.getComponent(i);
                if (c.isVisible()) {
                    Dimension pd = c.getPreferredSize();
                    d.width = Math.max(d.width, pd.width);
                }
            }

            int yMax = 0, xSum = 0;
            for (int i = 0; i < ni; ++i) {
                Component c = target.getComponent(i);
                if (c.isVisible()) {
                    Dimension pd = c.getPreferredSize();
                    // A component that would overflow the current row starts a new one. A row's
                    // height is that of its tallest component.
                    if (xSum + pd.width > d.width) {
                       d.height += yMax + this.getVgap();
                       xSum = yMax = 0;
                    }
                    yMax = Math.max(yMax, pd.height);
                    // Components after the first in a row are preceded by a gap, as FlowLayout
                    // places them.
                    xSum += (xSum > 0 ? getHgap() : 0) + pd.width;
                }
            }
            // Widths 40, 20, 20, each of height 10, with vgap 5 give width 40 and two rows: height
            // 10 + 5 + 10 = 25 before insets.
            d.height +=yMax;
            Insets insets = target.getInsets();
            // Insets plus one gap on each side are added. An empty container yields only these.
            d.width += insets.left + insets.right + getHgap()*2;
            d.height += insets.top + insets.bottom + getVgap()*2;
            return d;
        }
    }
}
