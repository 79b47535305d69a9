/*
 * Keeps one label kind, such as the guard of every edge, as drawable items of a template view.
 * initTemplate finds the element prototype under elementKind and watches it for inserted and
 * removed nodes. It also watches that prototype's propertyName property for value changes. Each
 * event adds, refreshes or drops the label's item. applyElement and paintElement share position
 * and lines, so the bounds and the drawn text agree.
 */
package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Vector;

/**
 * Holds and draws one label of every location or edge: the property named propertyName of the
 * elements built from the template prototype's element prototype (such as "#location"). A label
 * is drawn at its own x and y, or beside its element where the file gives none; empty labels are
 * not drawn. Labels with errors are underlined.
 */
public class PropertyBase extends ElementController {
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);
    /**
     * Row order of edge labels that have no position of their own. Each row is 14 pixels below the
     * one before, and a name missing from this list takes row 4.
     */
    private static final String[] EDGE_ORDER = { "select", "guard", "synchronisation", "assignment" };

    private final String elementKind;
    private final String propertyName;
    private final Color color;
    private Element prototype;

    private final EventListener structureListener = new AbstractEventListener() {
        @Override
        public final void afterInsertion(Node parent, Node child) {
            updateElement(child.getProperty(propertyName));
        }

        @Override
        public final void beforeRemoval(Node parent, Node child) {
            removeElement(child.getProperty(propertyName));
        }
    };

    private final EventListener valueListener = new AbstractEventListener() {
        @Override
        public final void propertyChanged(Property property, String key, Object oldValue, Object newValue) {
            // A change may come from the label itself or from a property inside it. Either way the
            // label is refreshed, but only when it hangs directly under a node.
            Element label = property.getName().equals(propertyName) ? property : property.getParent();
            if (label instanceof Property && label.getParent() instanceof Node) {
                updateElement(label);
            }
        }
    };

    /**
     * kind is the prototype property ("#location" or "#edge"), name the label; rgb is the label
     * colour, -1 for the default of that label.
     */
    public PropertyBase(int lane, String kind, String name, int rgb) {
        super(lane);
        elementKind = kind;
        propertyName = name;
        // Any negative rgb picks the label's default colour; names not listed in defaultColor get
        // the assignment colour.
        color = rgb < 0 ? defaultColor(name) : new Color(rgb);
    }

    private static Color defaultColor(String name) {
        if (name.equals("name")) return NAME_COL;
        if (name.equals("invariant")) return INVARIANT_COL;
        if (name.equals("select")) return SELECT_COL;
        if (name.equals("guard")) return GUARD_COL;
        if (name.equals("synchronisation")) return SYNC_COL;
        return ASSIGNMENT_COL;
    }

    /** The text shown for the label. */
    public String getTranslatedValue(Property prop) {
        Object value = prop.getValue();
        // A null value shows as empty text, which updateElement treats as no label.
        return value == null ? "" : value.toString();
    }

    /** The values the label may be set to, or null when it is free text. */
    public Vector getChoices(Property prop) {
        return null;
    }

    @Override
    public void initTemplate(Element template) {
        prototype = (Element) template.getPropertyValue(elementKind);
        prototype.addListener(structureListener);
        prototype.getProperty(propertyName).addListener(valueListener);
    }

    @Override
    public void detachTemplate(Element template) {
        prototype.removeListener(structureListener);
        prototype.getProperty(propertyName).removeListener(valueListener);
    }

    public void onTemplateChanged(Template template) {
        for (Node n = template.getFirst(); n != null; n = n.getNext()) {
            // Walks each node's prototype chain, so nodes derived from the prototype through
            // several levels are still found.
            for (Element p = n.getPrototype(); p != null; p = p.getPrototype()) {
                if (p == prototype) {
                    updateElement(n.getProperty(propertyName));
                }
            }
        }
    }

    public void onZoomChanged(Template template) {
        onTemplateChanged(template);
    }

    @Override
    public void updateElement(Element element) {
        // Blank means empty after trim, so a label of only spaces or newlines has no item, and a
        // label that turns blank loses its item.
        if (getTranslatedValue((Property) element).trim().length() == 0) {
            removeElement(element);
        } else {
            super.updateElement(element);
        }
    }

    private String[] lines(Property prop) {
        // Splits on newlines only. Trailing empty strings are dropped, so "a\nb\n" gives two
        // lines.
        return getTranslatedValue(prop).split("\n");
    }

    /** The top left corner of the label. */
    private Point2D position(Property prop) {
        // A label with an x property is placed at its own x and y as the top left corner.
        if (prop.getPropertyValue("x") != null) {
            return new Point2D.Double(prop.getX(), prop.getY());
        }
        Element owner = prop.getParent();
        if (owner instanceof Edge) {
            List<Point2D> path = BasicElementController.getPath((Edge) owner);
            Point2D a = path.get(0);
            Point2D b = path.get(1);
            int row = 0;
            while (row < EDGE_ORDER.length && !EDGE_ORDER[row].equals(propertyName)) {
                row++;
            }
            // Example: a guard on an edge whose first segment runs from (0,0) to (40,20) has the
            // midpoint (20,10) and sits at (24,-4), in row 1.
            return new Point2D.Double((a.getX() + b.getX()) / 2 + 4, (a.getY() + b.getY()) / 2 - 28 + 14 * row);
        }
        // Location labels sit 8 pixels right of the location: the name 26 pixels above it and any
        // other label 12 below.
        int dy = propertyName.equals("name") ? -26 : 12;
        return new Point2D.Double(owner.getX() + 8, owner.getY() + dy);
    }

    @Override
    public void applyElement(ItemTable table, Element element, int i) {
        Property prop = (Property) element;
        FontMetrics fm = view.getFontMetrics(FONT);
        int width = 0;
        String[] lines = lines(prop);
        for (String line : lines) {
            width = Math.max(width, fm.stringWidth(line));
        }
        Point2D p = position(prop);
        // The bounds span the widest line, with one font height per line plus 2 pixels, measured
        // with the same font that paintElement sets.
        table.setBounds(i, p.getX(), p.getY(), p.getX() + width, p.getY() + lines.length * fm.getHeight() + 2);
    }

    @Override
    public void paintElement(ItemTable table, int i, Graphics2D g) {
        Property prop = (Property) table.getItem(i);
        g.setFont(FONT);
        FontMetrics fm = g.getFontMetrics();
        Point2D p = position(prop);
        g.setColor(table.isSelected(i) ? SELECTED_COL : pickColor(table, i, color));
        // The first baseline sits one ascent below the top, so the text's top meets the position.
        int y = (int) p.getY() + fm.getAscent();
        Vector errors = (Vector) prop.getPropertyValue("errors");
        for (String line : lines(prop)) {
            g.drawString(line, (int) p.getX(), y);
            if (errors != null && !errors.isEmpty()) {
                g.setColor(ERROR_COL);
                g.drawLine((int) p.getX(), y + 2, (int) p.getX() + fm.stringWidth(line), y + 2);
                g.setColor(color);
            }
            y += fm.getHeight();
        }
    }

    @Override
    public boolean hitElement(ItemTable table, int i, double x, double y) {
        // Reports a hit for any point, without checking the label's text or bounds.
        return true;
    }

    @Override
    public void setElementSelected(ItemTable table, int i, boolean selected) {
        table.setSelected(i, selected);
        view.repaintElement(i);
    }
}
