/*
 * Places and draws a small round handle for each decorated element, at the point getArrowX and
 * getArrowY give, which by default is the element's own position. initTemplate and detachTemplate
 * only forward to attachListeners and detachListeners, which are empty here. Subclasses therefore
 * decide which elements get items, through nodeInserted and nodeRemoved, and when to refresh them.
 * Template and zoom changes do nothing in this class.
 */
package unnamed;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;

import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;

/**
 * Draws a small handle at a point of each decorated element (getArrowX, getArrowY). Subclasses say
 * which elements it decorates by calling nodeInserted, and keep them current with the listeners
 * they attach to the template prototype.
 */
public abstract class ElementDecorator extends ElementController {
    /**
     * Half the handle size: a handle at (20,30) gets the bounds (17,27) to (23,33) and is drawn as
     * a circle 6 pixels across.
     */
    public static final int HANDLE = 3;

    public ElementDecorator(int lane) {
        super(lane);
    }

    public int getArrowX(Element element) {
        return element.getX();
    }

    public int getArrowY(Element element) {
        return element.getY();
    }

    public void attachListeners(Element template) {
    }

    public void detachListeners(Element template) {
    }

    @Override
    public final void initTemplate(Element template) {
        attachListeners(template);
    }

    @Override
    public final void detachTemplate(Element template) {
        detachListeners(template);
    }

    public final void nodeInserted(Node node) {
        updateElement(node);
    }

    public final void nodeRemoved(Node node) {
        removeElement(node);
    }

    public final void refreshElement(Element element) {
        ItemTable table = getTable(element);
        // Only elements that already have an item for this controller's slot are reselected, so
        // refreshing an undecorated element adds nothing.
        if (table != null && table.indexOf(element, slot) > -1) {
            reselectElement(element);
        }
    }

    public void onTemplateChanged(Template template) {
    }

    public void onZoomChanged(Template template) {
    }

    @Override
    public final void applyElement(ItemTable table, Element element, int i) {
        int x = getArrowX(element);
        int y = getArrowY(element);
        table.setBounds(i, x - HANDLE, y - HANDLE, x + HANDLE, y + HANDLE);
    }

    @Override
    public final void paintElement(ItemTable table, int i, Graphics2D g) {
        Element element = (Element) table.getItem(i);
        // Handles start from the edge colour and go through pickColor like other items.
        g.setColor(pickColor(table, i, EDGE_COL));
        g.fill(new Ellipse2D.Double(getArrowX(element) - HANDLE, getArrowY(element) - HANDLE, 2 * HANDLE,
                2 * HANDLE));
    }

    @Override
    public final boolean hitElement(ItemTable table, int i, double x, double y) {
        Element element = (Element) table.getItem(i);
        // Allows one pixel beyond the handle radius, so a point 4 pixels from the centre still
        // hits.
        return Point2D.distance(x, y, getArrowX(element), getArrowY(element)) <= HANDLE + 1;
    }

    @Override
    public final void setElementSelected(ItemTable table, int i, boolean selected) {
        table.setSelected(i, selected);
        view.repaintElement(i);
    }
}
