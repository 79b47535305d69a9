/*
 * Keeps a template's edges, or a subclass's chosen kind such as locations, in step with the model,
 * and draws them. initTemplate finds the element prototype under the template's getKind property
 * and attaches a listener to it. From then on, insertions, removals and property changes of
 * elements derived from that prototype call updateElement, removeElement or reselectElement.
 * applyElement sets each item's bounds, paintElement draws it in colours chosen from selection,
 * hover and matchesElement, and hitElement tests points. All three share the clipped path from
 * getPath.
 */
package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds and draws every element of one kind of a template: edges (lines through their nails with
 * an arrowhead at the target) or, in subclasses that say so, locations (circles, the initial one
 * drawn twice). Elements that matchesElement picks are drawn in the mark colours.
 */
public abstract class BasicElementController extends ElementController {
    /**
     * Radius of a location circle in pixels; edge ends are clipped to it, and location bounds add
     * a 4-pixel margin around it.
     */
    public static final int RADIUS = 10;

    private final Color lineColor;
    private final Color fillColor;
    private final Color markColor;
    private final Color markFillColor;
    private final Color selectColor;
    private final Color hoverColor;
    private final float lineWidth;

    /**
     * Until initTemplate sets this, isOwnKind finds no match, because its chain walk stops at null
     * before comparing.
     */
    private Element prototype;

    private final EventListener listener = new AbstractEventListener() {
        @Override
        public final void afterInsertion(Node parent, Node child) {
            if (isOwnKind(child)) {
                updateElement(child);
            }
        }

        @Override
        public final void beforeRemoval(Node parent, Node child) {
            if (isOwnKind(child)) {
                removeElement(child);
            }
        }

        @Override
        public final void propertyChanged(Property property, String key, Object oldValue, Object newValue) {
            // Walks from the changed property up through its parents, so a change deep inside an
            // element reselects the element that owns it. Only the first own-kind ancestor is
            // reselected.
            for (Element e = property; e != null; e = e.getParent()) {
                if (isOwnKind(e)) {
                    reselectElement(e);
                    return;
                }
            }
        }
    };

    /**
     * Each colour is an RGB value and the width a number of pixels; -1 takes the default.
     */
    public BasicElementController(int lane, int line, int fill, int mark, int markFill, int select, int hover,
            int width) {
        super(lane);
        lineColor = color(line, EDGE_COL);
        fillColor = color(fill, LOCATION_COL);
        markColor = color(mark, EDGE_MARK_COL);
        markFillColor = color(markFill, LOCATION_MARK_COL);
        selectColor = color(select, SELECTED_COL);
        hoverColor = color(hover, AREA_SELECT_COL);
        // Any negative width, not just -1, falls back to 1 pixel; paintElement strokes marked
        // elements at twice this width.
        lineWidth = width < 0 ? 1f : width;
    }

    private static Color color(int rgb, Color def) {
        // Any negative rgb selects the default. new Color(int) ignores the top 8 bits and is
        // opaque, so 0xFF0000 gives opaque red.
        return rgb < 0 ? def : new Color(rgb);
    }

    /** Which elements are drawn specially, such as the current location or the last edge taken. */
    public abstract boolean matchesElement(Element element);

    /** The prototype property of the template prototype whose elements this holds. */
    public String getKind() {
        return "#edge";
    }

    private boolean isOwnKind(Element e) {
        // Starts at the element's prototype rather than the element itself, so elements derived
        // through several levels count, but the kind's prototype itself does not.
        for (Element p = e.getPrototype(); p != null; p = p.getPrototype()) {
            if (p == prototype) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void initTemplate(Element template) {
        prototype = (Element) template.getPropertyValue(getKind());
        // detachTemplate removes the listener from this same prototype field, so it must come
        // after this call for the same template.
        prototype.addListener(listener);
    }

    @Override
    public void detachTemplate(Element template) {
        prototype.removeListener(listener);
    }

    public void onTemplateChanged(Template template) {
        // Rebuilds the items of every top-level node of the template whose prototype chain reaches
        // this kind. onZoomChanged reuses this full pass.
        for (Node n = template.getFirst(); n != null; n = n.getNext()) {
            if (isOwnKind(n)) {
                updateElement(n);
            }
        }
    }

    public void onZoomChanged(Template template) {
        onTemplateChanged(template);
    }

    /** The points an edge is drawn through, from the border of its source to that of its target. */
    public static List<Point2D> getPath(Edge edge) {
        // Example: source at (0,0), one nail at (30,40) and target at (100,40) give the points
        // (0,0), (30,40), (100,40). Clipping then moves the first point to (6,8) and the last to
        // (90,40). The points are new objects, so clipping never moves the model's elements.
        List<Point2D> points = new ArrayList<Point2D>();
        points.add(new Point2D.Double(edge.getSource().getX(), edge.getSource().getY()));
        for (Node n = edge.getFirst(); n != null; n = n.getNext()) {
            points.add(new Point2D.Double(n.getX(), n.getY()));
        }
        Location target = edge.getTarget();
        points.add(new Point2D.Double(target.getX(), target.getY()));
        clip(points.get(0), points.get(1));
        // With no nails the list has two points, so this second clip aims at the source point
        // already moved by the first clip.
        clip(points.get(points.size() - 1), points.get(points.size() - 2));
        return points;
    }

    /** Moves the end point onto the circle around it, toward the other point. */
    private static void clip(Point2D end, Point2D toward) {
        double dx = toward.getX() - end.getX();
        double dy = toward.getY() - end.getY();
        double d = Math.sqrt(dx * dx + dy * dy);
        // An end within RADIUS of the other point stays put, which also avoids dividing by zero
        // when the two points coincide.
        if (d > RADIUS) {
            end.setLocation(end.getX() + dx * RADIUS / d, end.getY() + dy * RADIUS / d);
        }
    }

    @Override
    public void applyElement(ItemTable table, Element element, int i) {
        if (element instanceof Location) {
            // Example: a location at (50,50) gets the bounds (36,36) to (64,64).
            table.setBounds(i, element.getX() - RADIUS - 4, element.getY() - RADIUS - 4,
                    element.getX() + RADIUS + 4, element.getY() + RADIUS + 4);
            return;
        }
        // The maxima start at -Double.MAX_VALUE, because Double.MIN_VALUE is the smallest positive
        // double and would be wrong for negative coordinates.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (Point2D p : getPath((Edge) element)) {
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        // The box around all clipped path points is widened by 6 pixels on each side.
        table.setBounds(i, minX - 6, minY - 6, maxX + 6, maxY + 6);
    }

    private Color stateColor(ItemTable table, int i, Element element, Color normal, Color marked) {
        // Selection wins over hover, and hover over the mark. Only items that are neither selected
        // nor hovered go through pickColor, with the marked or the normal colour.
        if (table.isSelected(i)) {
            return selectColor;
        }
        if (table.isHovered(i)) {
            return hoverColor;
        }
        return pickColor(table, i, matchesElement(element) ? marked : normal);
    }

    @Override
    public void paintElement(ItemTable table, int i, Graphics2D g) {
        Element element = (Element) table.getItem(i);
        boolean marked = matchesElement(element);
        g.setStroke(new BasicStroke(marked ? lineWidth * 2 : lineWidth));
        if (element instanceof Location) {
            Ellipse2D circle = new Ellipse2D.Double(element.getX() - RADIUS, element.getY() - RADIUS, 2 * RADIUS,
                    2 * RADIUS);
            g.setColor(stateColor(table, i, element, fillColor, markFillColor));
            g.fill(circle);
            // The outline keeps the line colour unless the item is selected, so hover and the mark
            // change only the fill.
            g.setColor(table.isSelected(i) ? selectColor : lineColor);
            g.draw(circle);
            // The initial location is found by identity against the template's "init" property and
            // gets a second circle 3 pixels inside the outline.
            if (element == element.getTemplate().getPropertyValue("init")) {
                g.draw(new Ellipse2D.Double(element.getX() - RADIUS + 3, element.getY() - RADIUS + 3,
                        2 * RADIUS - 6, 2 * RADIUS - 6));
            }
            return;
        }
        List<Point2D> path = getPath((Edge) element);
        GeneralPath line = new GeneralPath();
        line.moveTo((float) path.get(0).getX(), (float) path.get(0).getY());
        for (int k = 1; k < path.size(); k++) {
            line.lineTo((float) path.get(k).getX(), (float) path.get(k).getY());
        }
        g.setColor(stateColor(table, i, element, lineColor, markColor));
        g.draw(line);
        Point2D head = path.get(path.size() - 1);
        Point2D tail = path.get(path.size() - 2);
        // Each arrowhead side is 8 pixels long, turned 0.4 radians either side of the last
        // segment's direction. For a segment pointing right (angle 0), the corners lie about
        // (-7.4, +3.1) and (-7.4, -3.1) from the head.
        double angle = Math.atan2(head.getY() - tail.getY(), head.getX() - tail.getX());
        GeneralPath arrow = new GeneralPath();
        arrow.moveTo((float) head.getX(), (float) head.getY());
        arrow.lineTo((float) (head.getX() - 8 * Math.cos(angle - 0.4)), (float) (head.getY() - 8 * Math.sin(angle - 0.4)));
        arrow.lineTo((float) (head.getX() - 8 * Math.cos(angle + 0.4)), (float) (head.getY() - 8 * Math.sin(angle + 0.4)));
        arrow.closePath();
        g.fill(arrow);
    }

    @Override
    public boolean hitElement(ItemTable table, int i, double x, double y) {
        Element element = (Element) table.getItem(i);
        if (element instanceof Location) {
            // A location is hit anywhere inside or on its circle.
            return Point2D.distance(x, y, element.getX(), element.getY()) <= RADIUS;
        }
        List<Point2D> path = getPath((Edge) element);
        for (int k = 1; k < path.size(); k++) {
            // An edge is hit within 4 pixels of any segment of its clipped path; the arrowhead has
            // no test of its own.
            if (new Line2D.Double(path.get(k - 1), path.get(k)).ptSegDist(x, y) <= 4) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setElementSelected(ItemTable table, int i, boolean selected) {
        table.setSelected(i, selected);
        view.repaintElement(i);
    }
}
