/*
 * Swing panel that draws one template of a document through an array of layer painters: each
 * DiagramListener owns one layer index, and the elements it adds live in a shared ItemTable.
 * Setting a document attaches the painters, and setting a template makes them refill the table.
 * The view then recomputes its model-space extent (originX, originY to maxX, maxY) and a transform
 * that scales by zoom after shifting by the origin. Painting, hit testing and repaint requests all
 * map through that transform and the table's four-doubles-per-element bounds. The view also
 * exports a template as vector graphics and keeps per-element visit counts for trace display.
 */
package unnamed;

import com.talvitec.gui.Main;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Constants;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.EmptyTranslator;
import com.talvitec.model.system.Translator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JViewport;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsio.ps.PSGraphics2D;

public class TemplateView extends JPanel implements Constants {
    /**
     * Shared by all instances; only exportToFile reads it, to format the export dialog message.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("locale.Main");
    private Color gridColor = Color.gray;
    /**
     * Grid spacing in model units; setGridSize rejects values below 32, but the public field
     * itself is not guarded.
     */
    public int gridSize = 32;
    public boolean gridVisible = false;
    public double zoom = 1;
    /**
     * Indexed by layer key: the key an element has in the model selects both its painter and its
     * visibility flag.
     */
    private DiagramListener[] painters;
    /**
     * One flag per painter, all true at construction; paintComponent and findElementAt skip
     * elements of hidden layers.
     */
    private boolean[] layerVisible;

    /**
     * Index of the selected element in the model, or -1 when nothing is selected.
     */
    private int selected = -1;
    private ItemTable model;

    private Document document = null;
    private Template template = null;
    private Rectangle2D selectionArea;

    /**
     * Model-space rectangle the component covers; getPreferredSize and updateTransform derive the
     * pixel size and mapping from it.
     */
    private double originX, originY, maxX, maxY;
    /**
     * Set while a refreshBounds runnable is pending, and also while rebuild or setViewArea notify
     * painters, so that refreshBounds calls in those windows do nothing.
     */
    private boolean updating = false;
    /**
     * Maps model coordinates to component pixels; it is public and must be recomputed by
     * updateTransform whenever zoom or origin change.
     */
    public AffineTransform transform = new AffineTransform();

    /**
     * Translucent copy of the selection colour (alpha 60 of 255), filled over the selection
     * rectangle only when antialiasing is on.
     */
    private Color selectionFill;

    /**
     * Trace state: visitedLocations and visitedEdges hold the step numbers at which a location or
     * edge was first visited, in visit order.
     */
    public boolean traceEnabled = false;
    public Vector visitedLocations = new Vector();
    public Vector visitedEdges = new Vector();
    /**
     * Also reused as the running total by countLocations and countEdges, so those calls overwrite
     * any trace value held here.
     */
    public int counter = 0;

    public TemplateView(DiagramListener[] painters) {
        // Builds the fill once from the selection colour's RGB so paintComponent need not allocate
        // a colour per paint.
        selectionFill = new Color(AREA_SELECT_COL.getRed(),
                                  AREA_SELECT_COL.getGreen(),
                                  AREA_SELECT_COL.getBlue(), 60);

        model = new ItemTable();
        this.painters = painters;

        setBackground(PROCESS_FILL_COL);

        // Starts with a 1-by-1 model extent so the preferred size is never zero before a template
        // is set.
        originX = originY = 0;
        maxX = maxY = 1;
        layerVisible = new boolean[this.painters.length];

        for (int i = 0; i < layerVisible.length; i++) {
            layerVisible[i] = true;
        }
    }

    /**
     * Pixel size is the model extent times zoom, rounded up; for example an extent of 300.2 at
     * zoom 1 gives 301 pixels.
     */
    @Override
    public Dimension getPreferredSize() {
        return new Dimension((int) Math.ceil((maxX - originX) * zoom),
                             (int) Math.ceil((maxY - originY) * zoom));
    }

    /**
     * Widens the view extent to cover the current content, deferred to the event thread; repeated
     * calls before it runs are merged into one runnable by the updating flag.
     */
    public final void refreshBounds() {
        if (!updating) {
            updating = true;
            EventQueue.invokeLater(new Runnable() {
                public final void run() {
                    // Cleared first so that a call made after this point schedules a new pass.
                    updating = false;

                    Rectangle2D r = getContentBounds();
                    boolean update = false;

                    // Each edge only grows, never shrinks: content that moves inward leaves the
                    // old extent in place until rebuild resets it.
                    if (r.getMinX() < originX) {
                        originX = r.getMinX();
                        update = true;
                    }

                    if (r.getMinY() < originY) {
                        originY = r.getMinY();
                        update = true;
                    }

                    if (r.getMaxX() > maxX) {
                        maxX = r.getMaxX();
                        update = true;
                    }

                    if (r.getMaxY() > maxY) {
                        maxY = r.getMaxY();
                        update = true;
                    }

                    // Layout, transform and paint are redone only if some edge actually moved.
                    if (update) {
                        revalidate();
                        updateTransform();
                        repaint();
                    }
                }
            });
        }
    }

    /**
     * Returns the shared model only to a caller asking about the template currently shown, and
     * null for any other template.
     */
    public final ItemTable getModelFor(Template template) {
        if (this.template == template) {
            return model;
        } else {
            return null;
        }
    }

    /**
     * Swapping documents notifies the old painters first, then attaches each painter with its
     * layer index; the template is cleared because it belonged to the old document.
     */
    public final void setDocument(Document document) {
        if (document != this.document) {
            if (this.document != null) {
                for (DiagramListener p : painters) {
                    p.onDocumentDetached(this.document);
                }
            }

            this.document = document;
            // The template field is cleared directly without rebuild, so the model and extent keep
            // their old contents until setTemplate is called.
            template = null;

            if (this.document != null) {
                int i = 0;

                for (DiagramListener p : painters) {
                    p.onDocumentAttached(this, i++, this.document);
                }
            }

            repaint();
        }
    }

    /**
     * Recomputes the extent from scratch after painters have refilled or rescaled the model,
     * unlike refreshBounds which only grows it.
     */
    private void rebuild(boolean zooming) {
        if (!zooming) {
            model = new ItemTable();
        }

        if (template != null) {
            // Blocks refreshBounds while painters are running, since the bounds are read right
            // after anyway.
            updating = true;

            // When zooming, the existing model is kept and listeners get onZoomChanged;
            // otherwise they refill a fresh ItemTable through onTemplateChanged.
            if (zooming) {
                for (DiagramListener p : painters) {
                    p.onZoomChanged(template);
                }
            } else {
                for (DiagramListener p : painters) {
                    p.onTemplateChanged(template);
                }
            }

            updating = false;

            Rectangle2D b = getContentBounds();
            originX = b.getMinX();
            originY = b.getMinY();
            maxX = b.getMaxX();
            maxY = b.getMaxY();

            // When the viewport is wider than the content, the origin moves left by half the gap
            // so the content is centred; for example an 800-pixel extent at zoom 2 is 400 units,
            // and content 300 units wide shifts originX by 50.
            if (getParent() instanceof JViewport) {
                Dimension s = ((JViewport) getParent()).getExtentSize();
                double w = s.width / zoom;
                double h = s.height / zoom;

                if (w > maxX - originX) {
                    originX -= (w - maxX + originX) / 2;
                }

                if (h > maxY - originY) {
                    originY -= (h - maxY + originY) / 2;
                }
            }
        } else {
            // With no template the view falls back to the same 1-by-1 extent as at construction.
            originX = originY = 0;
            maxX = maxY = 1;
        }

        // Order matters: revalidate picks up the new preferred size, updateTransform applies the
        // new origin, then repaint draws with it.
        revalidate();
        updateTransform();
        repaint();
    }

    /**
     * Fits the model rectangle (x1,y1)-(x2,y2) into the viewport and scrolls to it. It requires a
     * parent JViewport and a Graphics, as the assertions check.
     */
    public final void setViewArea(double x1, double y1, double x2, double y2) {
        assert getGraphics() != null;
        assert getParent() instanceof JViewport;

        JViewport p = (JViewport) getParent();
        Dimension s = p.getExtentSize();

        originX = x1;
        originY = y1;
        maxX = x2;
        maxY = y2;

        if (template != null) {
            // Chooses the larger zoom that still fits both axes; for example an 800x600 extent and
            // a 400x200 area gives min(2, 3) = 2.
            zoom = Math.min(s.width / (x2 - x1), s.height / (y2 - y1));

            updating = true;

            for (DiagramListener painter : painters) {
                painter.onZoomChanged(template);
            }

            updating = false;

            // The requested area is widened to include all content so that no element falls
            // outside the scrollable region.
            Rectangle2D b = getContentBounds();
            originX = Math.min(b.getMinX(), originX);
            originY = Math.min(b.getMinY(), originY);
            maxX = Math.max(b.getMaxX(), maxX);
            maxY = Math.max(b.getMaxY(), maxY);
        }

        // Same centring as in rebuild, applied when the chosen area is narrower than the viewport
        // in one axis.
        double w = s.width / zoom;
        double h = s.height / zoom;

        if (w > maxX - originX) {
            originX -= (w - maxX + originX) / 2;
        }

        if (h > maxY - originY) {
            originY -= (h - maxY + originY) / 2;
        }

        revalidate();
        updateTransform();
        repaint();

        // The top-left corner of the requested area is converted to pixels to become the new view
        // position.
        Point2D p1 = new Point2D.Double(x1, y1);
        transform.transform(p1, p1);
        // Simple scroll mode makes the viewport repaint fully for this jump instead of copying
        // pixels from the previous zoom, then blit mode is restored.
        p.setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
        p.setViewPosition(new Point((int) p1.getX(), (int) p1.getY()));
        p.setScrollMode(JViewport.BLIT_SCROLL_MODE);
    }

    /**
     * Changing the template first clears the selection, because element indices refer to the old
     * model, then rebuilds a fresh model.
     */
    public final void setTemplate(Template template) {
        assert template == null || (template.getDocument() == document);

        if (template != this.template) {
            setSelected(-1);
            this.template = template;
            rebuild(false);
        }
    }

    /**
     * Translate is applied after scale on the matrix, so a point is first shifted by minus origin
     * and then scaled: model originX maps to pixel 0.
     */
    private void updateTransform() {
        transform.setToIdentity();
        transform.scale(zoom, zoom);
        transform.translate(-originX, -originY);
    }

    /**
     * With a viewport, the zoom changes about the centre of the visible area. The view position is
     * mapped back to model units, and an area s times the visible width and height is centred on
     * the same point. For example, going from zoom 1 to 2 with an 800x600 extent gives s = 0.5 and
     * moves x by (800 - 400) / 2 = 200.
     */
    public final void setZoom(double zoom) {
        if (this.zoom != zoom) {
            if (getParent() instanceof JViewport) {
                Point p = ((JViewport) getParent()).getViewPosition();
                Dimension dim = ((JViewport) getParent()).getExtentSize();

                try {
                    transform.inverseTransform(p, p);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }

                double x = p.getX(), y = p.getY();
                double w = dim.width / this.zoom;
                double h = dim.height / this.zoom;
                double s = this.zoom / zoom;

                x += (w - s * w) / 2;
                y += (h - s * h) / 2;
                setViewArea(x, y, x + s * w, y + s * h);
            } else {
                this.zoom = zoom;
                rebuild(true);
            }
        }
    }

    /**
     * Repaints only on an actual change.
     */
    public final void setGridVisible(boolean visible) {
        if (visible != gridVisible) {
            gridVisible = visible;
            repaint();
        }
    }

    public final void setLayerVisible(int layer, boolean visible) {
        // The layer index is not range checked, so it must be below the number of painters.
        if (layerVisible[layer] != visible) {
            layerVisible[layer] = visible;
            repaint();
        }
    }

    /**
     * Sizes below 32 are ignored, and a repaint is needed only when the grid is showing.
     */
    public final void setGridSize(int size) {
        if ((size != gridSize) && (size >= 32)) {
            gridSize = size;

            if (gridVisible) {
                repaint();
            }
        }
    }

    /**
     * Takes the rectangle in model coordinates but stores it in pixels, rounded outward. The
     * previous area is repainted before the new one, so the old outline is erased.
     */
    public final void setSelectionArea(double x, double y, double dx, double dy) {
        // This comparison checks model arguments against the stored pixel rectangle, so at a zoom
        // other than 1 it rarely matches and the area is usually recomputed.
        if ((selectionArea == null) || (selectionArea.getX() != x) ||
                (selectionArea.getY() != y) ||
                (selectionArea.getWidth() != dx) ||
                (selectionArea.getHeight() != dy)) {
            Point2D a = new Point2D.Double(x, y);
            Point2D b = new Point2D.Double(x + dx, y + dy);
            transform.transform(a, a);
            transform.transform(b, b);

            if (selectionArea != null) {
                // The extra pixel covers the right and bottom edge of the drawn outline, which
                // lies one pixel past width and height.
                repaint((int) selectionArea.getX(), (int) selectionArea.getY(),
                        (int) selectionArea.getWidth() + 1,
                        (int) selectionArea.getHeight() + 1);
            } else {
                selectionArea = new Rectangle2D.Double();
            }

            int x1 = (int) Math.floor(a.getX());
            int y1 = (int) Math.floor(a.getY());
            int x2 = (int) Math.ceil(b.getX());
            int y2 = (int) Math.ceil(b.getY());
            selectionArea.setRect(x1, y1, x2 - x1, y2 - y1);
            repaint(x1, y1, (x2 - x1) + 1, (y2 - y1) + 1);
        }
    }

    public final void clearSelectionArea() {
        if (selectionArea != null) {
            repaint((int) selectionArea.getX(), (int) selectionArea.getY(),
                    (int) selectionArea.getWidth() + 1,
                    (int) selectionArea.getHeight() + 1);
            selectionArea = null;
        }
    }

    /**
     * Rounds down to a multiple of val; for example floorTo(70, 32) = 64 and ceilTo(70, 32) = 96.
     */
    private static double floorTo(double ref, double val) {
        return Math.floor(ref / val) * val;
    }

    private static double ceilTo(double ref, double val) {
        return Math.ceil(ref / val) * val;
    }

    /**
     * Draws the grid as dotted lines inside the clip rectangle r, given in pixels. The clip
     * corners are mapped to model space, snapped outward to grid multiples and mapped back, so
     * grid lines stay at fixed model positions however the view scrolls.
     */
    private void paintGrid(Graphics2D g, Rectangle r) {
        Point2D p1 = new Point2D.Double(r.getX(), r.getY());
        Point2D p2 = new Point2D.Double(r.getX() + r.getWidth(),
                                        r.getY() + r.getHeight());

        try {
            transform.inverseTransform(p1, p1);
            transform.inverseTransform(p2, p2);
        } catch (NoninvertibleTransformException e) {
            throw new IllegalStateException(e);
        }

        p1.setLocation(floorTo(p1.getX(), gridSize),
                       floorTo(p1.getY(), gridSize));
        p2.setLocation(ceilTo(p2.getX(), gridSize),
                       ceilTo(p2.getY(), gridSize));
        transform.transform(p1, p1);
        transform.transform(p2, p2);

        // Pixel spacing between grid lines; paintComponent skips the grid when it is under 2
        // pixels.
        double d = gridSize * zoom;

        g.setColor(gridColor);

        for (double i = p1.getX(); i <= p2.getX(); i += d) {
            // Lines left of the clip come from the outward snapping and are skipped.
            if (i < r.getX()) {
                continue;
            }

            int x = (int) i;

            // Each vertical line is drawn as single pixels every 4 pixels, giving a dotted line.
            for (double j = p1.getY(); j <= p2.getY(); j += 4) {
                int y = (int) j;
                g.drawLine(x, y, x, y);
            }
        }

        for (double j = p1.getY(); j <= p2.getY(); j += d) {
            if (j < r.getY()) {
                continue;
            }

            int y = (int) j;

            for (double i = p1.getX(); i < p2.getX(); i += 4) {
                int x = (int) i;
                g.drawLine(x, y, x, y);
            }
        }
    }

    /**
     * The grid is drawn in plain pixel space before the model transform is applied; elements are
     * then drawn in model space.
     */
    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Graphics2D g2 = (Graphics2D) g;

        // Below a 2-pixel spacing the dots would merge, so the grid is left out.
        if (gridVisible && ((zoom * gridSize) >= 2)) {
            paintGrid(g2, g2.getClipBounds());
        }

        AffineTransform t = g2.getTransform();
        g2.transform(transform);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, Main.antialias
                            ? RenderingHints.VALUE_ANTIALIAS_ON
                            : RenderingHints.VALUE_ANTIALIAS_OFF);

        g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
                            RenderingHints.VALUE_FRACTIONALMETRICS_ON);

        if (model != null) {
            // Sorting fixes the drawing order in model.order, so later entries are drawn on top.
            model.sortIfNeeded();

            Rectangle2D r = g2.getClipBounds();

            // Without a clip, as can happen when printing, all model bounds are used so every
            // element is considered.
            if (r == null) {
                r = model.getBounds();
            }

            double minx = r.getX();
            double miny = r.getY();
            double maxx = minx + r.getWidth();
            double maxy = miny + r.getHeight();

            // paint all marked elements of visible layers that meet the clip
            double[] bounds = model.bounds;

            for (int i = 0; i < model.size; i++) {
                int ptr = model.order[i];

                if (!model.isMarked(ptr)) {
                    continue;
                }

                int offset = ptr << 2;

                // Skips elements whose box lies wholly outside the clip, which is in model units
                // here because the transform was already applied.
                if ((maxx < bounds[offset]) ||
                        (maxy < bounds[offset + 1]) ||
                        (minx > bounds[offset + 2]) ||
                        (miny > bounds[offset + 3])) {
                    continue;
                }

                int key = model.getKey(ptr);

                if (layerVisible[key]) {
                    painters[key].paintElement(model, ptr, g2);
                }
            }
        }

        // The saved transform is restored so the selection rectangle, already in pixels, is drawn
        // untransformed.
        g2.setTransform(t);

        if (selectionArea != null) {
            // The outline is drawn without antialiasing so it stays on whole pixels.
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                RenderingHints.VALUE_ANTIALIAS_OFF);

            g2.setColor(AREA_SELECT_COL);
            g2.draw(selectionArea);

            if (Main.antialias) {
                g2.setPaint(selectionFill);
                g2.fill(selectionArea);
            }
        }
    }

    /**
     * Converts a model rectangle to pixels, rounding the corner down and the size up, and asks
     * enclosing scroll panes to bring it into view.
     */
    public final void scrollToArea(double x, double y, double dx, double dy) {
        Point2D p1 = new Point2D.Double(x, y);
        Point2D p2 = new Point2D.Double(x + dx, y + dy);
        transform.transform(p1, p1);
        transform.transform(p2, p2);
        scrollRectToVisible(new Rectangle((int) Math.floor(p1.getX()),
                                          (int) Math.floor(p1.getY()),
                                          (int) Math.ceil(p2.getX() -
                                p1.getX()),
                                          (int) Math.ceil(p2.getY() -
                                p1.getY())));
    }

    /**
     * The width is measured from the floored left edge so the rounded rectangle still reaches the
     * right edge; for example x from 10.6 to 20.2 gives a left of 10 and a width of ceil(20.2 -
     * 10) = 11.
     */
    public final void repaintArea(double x, double y, double dx, double dy) {
        Point2D p1 = new Point2D.Double(x, y);
        Point2D p2 = new Point2D.Double(x + dx, y + dy);

        transform.transform(p1, p1);
        transform.transform(p2, p2);
        repaint((int) Math.floor(p1.getX()), (int) Math.floor(p1.getY()),
                (int) Math.ceil(p2.getX() - Math.floor(p1.getX())),
                (int) Math.ceil(p2.getY() - Math.floor(p1.getY())));
    }

    /**
     * Repaints the pixel area of one element from its stored model bounds.
     */
    public final void repaintElement(int ptr) {
        assert ptr < model.size;

        double[] bounds = model.bounds;
        int offset = ptr << 2;
        repaintArea(bounds[offset], bounds[offset + 1],
                    bounds[offset + 2] - bounds[offset],
                    bounds[offset + 3] - bounds[offset + 1]);
    }

    /**
     * Walks the draw order backwards, so the topmost element of a visible layer whose box and
     * painter hit test both match is returned; -1 if none match.
     */
    public final int findElementAt(double x, double y) {
        model.sortIfNeeded();

        double[] bounds = model.bounds;

        for (int i = model.size - 1; i >= 0; i--) {
            int ptr = model.order[i];
            int offset = ptr << 2;
            int key = model.getKey(ptr);

            if (layerVisible[key]) {
                if ((x < bounds[offset]) || (y < bounds[offset + 1]) ||
                        (x > bounds[offset + 2]) ||
                        (y > bounds[offset + 3])) {
                    continue;
                }

                if (painters[key].hitElement(model, ptr, x, y)) {
                    return ptr;
                }
            }
        }

        return -1;
    }

    /**
     * Like findElementAt but limited to one layer, ignoring layer visibility, with each box grown
     * by 3 model units on every side so thin elements are easier to hit.
     */
    public final int findElementOfLayer(double x, double y, int layer) {
        model.sortIfNeeded();

        double[] bounds = model.bounds;

        for (int i = model.size - 1; i >= 0; i--) {
            int ptr = model.order[i];
            int offset = ptr << 2;
            int key = model.getKey(ptr);

            if (key != layer) {
                continue;
            }

            if ((x < (bounds[offset] - 3)) ||
                    (y < (bounds[offset + 1] - 3)) ||
                    (x > (bounds[offset + 2] + 3)) ||
                    (y > (bounds[offset + 3] + 3))) {
                continue;
            }

            if (painters[layer].hitElement(model, ptr, x, y)) {
                return ptr;
            }
        }

        return -1;
    }

    /**
     * Looks up the element that holds this node under the given layer key; the result comes
     * straight from the model's indexOf.
     */
    public final int findNode(Object node, int key) {
        return model.indexOf(node, key);
    }

    /**
     * Sets mark[i] when element i lies wholly inside the model rectangle. Entries are indexed by
     * element index, not draw order, and mark must hold at least model.size entries.
     */
    public final void markIntersecting(double x, double y, double width,
                                       double height, boolean[] mark) {
        double[] bounds = model.bounds;

        for (int i = model.size - 1; i >= 0; i--) {
            int offset = i << 2;
            mark[i] = (x <= bounds[offset]) && (y <= bounds[offset + 1]) &&
                    ((x + width) >= bounds[offset + 2]) &&
                    ((y + height) >= bounds[offset + 3]);
        }
    }

    public final int getElementCount() {
        return model.size;
    }

    public final Object getElement(int ptr) {
        return model.items[ptr];
    }

    public final int getElementType(int ptr) {
        return model.getKey(ptr);
    }

    /**
     * Visibility here is the model's fixed flag; setElementVisible changes the same flag and
     * repaints the element.
     */
    public final boolean isElementVisible(int ptr) {
        return model.isFixed(ptr);
    }

    public final void setElementVisible(int ptr, boolean visible) {
        if (model.isFixed(ptr) != visible) {
            model.setFixed(ptr, visible);
            repaintElement(ptr);
        }
    }

    /**
     * The old selection is cleared through its own layer's painter before the new one is set, so
     * at most one element is marked selected at a time.
     */
    public final void setSelected(int ptr) {
        if (selected != ptr) {
            if (selected > -1) {
                painters[model.getKey(selected)].setElementSelected(model,
                        selected, false);
            }

            selected = ptr;

            if (selected > -1) {
                painters[model.getKey(selected)].setElementSelected(model,
                        selected, true);
            }
        }
    }

    public final Rectangle2D getContentBounds() {
        return model.getBounds();
    }

    /**
     * Printing draws only the component's own content, through the same paint path as the screen.
     */
    @Override
    public void print(Graphics g) {
        paintComponent(g);
    }

    /**
     * Renders a template to a vector output stream without a window. A throwaway view gets eight
     * painters, one per layer index, and lays the template out against a scratch 10x10 graphics.
     * The real output is then sized to the view's preferred size and painted once.
     */
    public static void exportTemplate(Template template, OutputStream stream,
                                      VectorGraphicsFactory factory,
                                      Properties properties, Translator translator)
            throws IOException {
        DiagramListener[] painters = new DiagramListener[8];
        painters[0] = new TranslatedProperty(10, "#location",
                                             "name", translator);
        painters[1] = new TranslatedProperty(10, "#location",
                                             "invariant", translator);
        painters[2] = new TranslatedProperty(10, "#edge", "select",
                                             translator);
        painters[3] = new TranslatedProperty(10, "#edge", "guard",
                                             translator);
        painters[4] = new TranslatedProperty(10, "#edge",
                                             "assignment", translator);
        painters[5] = new TranslatedProperty(10, "#edge",
                                             "synchronisation", translator);
        painters[6] = new ElementSelection(8);
        painters[7] = new GuardPainter(10);

        VectorGraphics g = factory.create(new ByteArrayOutputStream(),
                                          new Dimension(10, 10));

        // Without a peer, a component's getGraphics gives no usable graphics, so the scratch
        // graphics is returned instead while the template is laid out.
        TemplateView view = new TemplateView(painters) {
                @Override
                public Graphics getGraphics() {
                    return g;
                }
            };

        g.startExport();
        view.setVisible(true);
        // The view's zoom already starts at 1, so this call leaves the state as it was and the
        // export is drawn at zoom 1.
        view.setZoom(1.0);
        view.setDocument(template.getDocument());
        view.setTemplate(template);
        g.endExport();

        // The output page size comes from the extent found in the layout pass.
        VectorGraphics out = factory.create(stream, view.getPreferredSize());
        out.setProperties(properties);
        out.startExport();
        view.print(out);
        out.endExport();

        // Detaching the document sends onDocumentDetached to every listener.
        view.setDocument(null);
    }

    /**
     * Opens an export dialog for the current template; the chosen file is written through
     * exportTemplate with the given translator, and the action serves as the graphics factory.
     */
    public final void exportToFile(final Translator translator) {
        ExportAction action = new ExportAction() {
                @Override
                public final boolean export(File file)
                        throws IOException {
                    exportTemplate(TemplateView.this.template,
                                   new FileOutputStream(file), this,
                                   new Properties(), translator);
                    return true;
                }
            };

        Properties p = new Properties();
        // The template's name property is cast to a String and used both as the document title and
        // in the dialog message.
        String name = (String) template.getProperty("name").getValue();
        // PostScript metadata set on the action; exportTemplate itself is passed a new empty
        // Properties object.
        p.setProperty(PSGraphics2D.ORIENTATION, "Portrait");
        p.setProperty(PSGraphics2D.FOR, System.getProperty("user.name"));
        p.setProperty(PSGraphics2D.TITLE, name);
        action.properties = p;
        action.show(this,
                    MessageFormat.format(bundle.getString("m_exportingTemplate"),
                                         new Object[] { name }), name);
    }


    /**
     * Exports with an EmptyTranslator in place of a caller-supplied translator.
     */
    public final void exportPlain() {
        exportToFile(new EmptyTranslator());
    }

    /**
     * Resets every element count and both visit lists; traceEnabled is left unchanged.
     */
    public final void clearTrace() {
        model.clearCounts();
        counter = 0;
        visitedLocations.clear();
        visitedEdges.clear();
    }

    public final void stopTrace() {
        traceEnabled = false;
        clearTrace();
    }

    public final void startTrace() {
        traceEnabled = true;
    }

    /**
     * Keeps the visit lists in step with the low count before traceNode changes it. On a forward
     * step, the step number is recorded only when the count is still 0, meaning a first visit. On
     * a backward step, the last entry is dropped when the count would reach 0 or less; for example
     * a count of 1 with delta -1 gives 1 <= 1, so the entry is removed. This relies on backward
     * steps undoing visits in reverse order.
     */
    private int updateVisits(Node node, int delta, int step) {
        int ptr = -1;

        if (node instanceof Location) {
            // Key 7 is the layer key this class uses for Location elements, and key 6 for Edge
            // elements, both here and in markNode.
            ptr = model.indexOf(node, 7);

            if (delta > 0) {
                if (model.getCountLow(ptr) == 0) {
                    visitedLocations.add(new Integer(step));
                }
            } else if (model.getCountLow(ptr) <= -delta) {
                visitedLocations.remove(visitedLocations.size() - 1);
            }
        } else if (node instanceof Edge) {
            ptr = model.indexOf(node, 6);

            if (delta > 0) {
                if (model.getCountLow(ptr) == 0) {
                    visitedEdges.add(new Integer(step));
                }
            } else if (model.getCountLow(ptr) <= -delta) {
                visitedEdges.remove(visitedEdges.size() - 1);
            }
        }

        return ptr;
    }

    /**
     * Applies one trace step: the visit lists are updated first because they read the count before
     * the change, then the count is adjusted and the element repainted.
     */
    public final void traceNode(Node node, int delta, int step) {
        int ptr = updateVisits(node, delta, step);
        model.addCount(ptr, delta);
        repaintElement(ptr);
        repaint();
    }

    /**
     * Adjusts the high count, which getTraceTooltip reports as visits up to the current position;
     * nodes that are neither locations nor edges are ignored.
     */
    public final void markNode(Node node, int delta) {
        int slot;

        if (node instanceof Location) {
            slot = 7;
        } else if (node instanceof Edge) {
            slot = 6;
        } else {
            return;
        }

        int ptr = model.indexOf(node, slot);
        model.addHighCount(ptr, delta);
        repaintElement(ptr);
    }

    /**
     * Returns null when tracing is off or the element was never visited; otherwise an HTML-marked
     * fragment with both counts.
     */
    public final String getTraceTooltip(int ptr) {
        if (!traceEnabled) {
            return null;
        }

        int untilCurrent = model.getCountHigh(ptr);

        int entireTrace = model.getCountLow(ptr);

        if ((entireTrace == 0) && (untilCurrent == 0)) {
            return null;
        }

        return "Visited <b>" + entireTrace +
                "</b> times by entire trace and <b>" + untilCurrent +
                "</b> times until current position.";
    }

    /**
     * Returns the live list, not a copy, so callers see later trace updates.
     */
    public final Vector getVisitedLocations() {
        return visitedLocations;
    }

    public final Vector getVisitedEdges() {
        return visitedEdges;
    }

    /**
     * Counts locations by visiting the template and uses the shared counter field as the running
     * total.
     */
    public final int countLocations() {
        counter = 0;

        template.acceptSafe(new AbstractVisitor() {
                public final void visitLocation(Location location) {
                    counter++;
                }
            });

        return counter;
    }

    /**
     * Counts edges the same way as countLocations, with the same counter field reset to 0 first.
     */
    public final int countEdges() {
        counter = 0;

        template.acceptSafe(new AbstractVisitor() {
                @Override
                public final void visitEdge(Edge edge) {
                    counter++;
                }
            });

        return counter;
    }
}
