/*
 * Shows a document in two panes: a tree on the left and, on the right, either the diagram of one
 * template or a text area bound to one property. setDocument walks the document with a
 * LabelVisitor to build the tree, with each template as a top-level node and later labels under
 * the template seen last. Selecting a tree entry calls show, which flips a CardLayout between the
 * "view" and "text" cards and turns the zoom flags on or off to match. The template field is the
 * template on show; step uses it for next and previous selection, and setZoom uses it to refresh
 * edge ends.
 */
package com.talvitec.gui.editor;

import com.talvitec.gui.ModePanel;
import com.talvitec.gui.SystemInspector;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.EmptyTranslator;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.syntax.jedit.TextAreaDefaults;

import unnamed.DiagramListener;
import unnamed.EdgeEndResolver;
import unnamed.ElementSelection;
import unnamed.ErrorTextArea;
import unnamed.ForwardingSelector;
import unnamed.GuardPainter;
import unnamed.LabelVisitor;
import unnamed.ModelController;
import unnamed.TalvitecTokenMarker;
import unnamed.TemplateView;
import unnamed.TooltipBuilder;
import unnamed.TranslatedProperty;
import unnamed.ZoomablePanel;

/**
 * The Editor tab: a tree of the document on the left; on the right the selected template's
 * diagram or a text area bound to the selected declaration.
 */
public class Editor extends ZoomablePanel {
    /** Layers of the label kinds that the View menu shows and hides. */
    private static final String[] LABEL_KINDS = { "name", "invariant", "select", "guard", "assign", "sync" };

    private final ModePanel modePanel = new ModePanel();
    private final JTree tree = new JTree(new DefaultMutableTreeNode());
    private final TemplateView view;
    private final JScrollPane viewPane;
    private final ErrorTextArea textArea;
    /** The panel's one right component: it shows the diagram or the text area, also while detached. */
    private final JPanel right = new JPanel(new CardLayout());
    /**
     * Also passed to the view as a diagram listener; showTemplate attaches it to each template
     * shown and setZoom refreshes it after each zoom.
     */
    private final EdgeEndResolver edgeEnds = new EdgeEndResolver(6);
    private final ModelController controller;
    private final TooltipBuilder tooltips = new TooltipBuilder();
    /**
     * Set by setDocument; show binds the text area to this document when a property is chosen.
     */
    private Document document;
    /**
     * Null until a template is shown, and null again while setDocument rebuilds; step and the edge
     * refresh in setZoom do nothing while it is null.
     */
    private Template template;

    /**
     * Selects the element under the mouse in the diagram.
     */
    public abstract class ListenerBase extends MouseAdapter {
        public abstract boolean isSelected(int id);

        public abstract void select(int id);

        /**
         * select runs only when isSelected is false, so pressing an element that is already
         * selected keeps the selection as it is; -1 is passed on when the view's transform cannot
         * be inverted.
         */
        @Override
        public void mousePressed(MouseEvent e) {
            int id = elementAt(e);
            if (!isSelected(id)) {
                select(id);
            }
        }
    }

    /** One entry of the document tree: the element and the property the right side shows. */
    private static final class Entry {
        final Element element;
        final String label;

        Entry(Element element, String label) {
            this.element = element;
            this.label = label;
        }

        /**
         * The tree shows this text for the entry, because DefaultMutableTreeNode renders its user
         * object through toString.
         */
        @Override
        public String toString() {
            return label;
        }
    }

    public Editor() {
        super();
        setLayout(new BorderLayout());
        // The six TranslatedProperty listeners come in the same order as LABEL_KINDS, so setShown
        // can pass a kind's position there to setLayerVisible.
        view = new TemplateView(new DiagramListener[] {
                new TranslatedProperty(10, "#location", "name", new EmptyTranslator()),
                new TranslatedProperty(10, "#location", "invariant", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "select", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "guard", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "assignment", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "synchronisation", new EmptyTranslator()),
                new ElementSelection(8), new GuardPainter(10), edgeEnds }) {
            @Override
            public String getToolTipText(MouseEvent e) {
                // Only a value that is an Element gets a tooltip; a negative id or any other value
                // yields null, which shows no tooltip.
                int id = elementAt(e);
                Object element = id < 0 ? null : getElement(id);
                return element instanceof Element ? tooltips.buildTooltip((Element) element, null) : null;
            }
        };
        view.setGridVisible(true);
        // Swing asks getToolTipText only of components registered with the shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(view);
        controller = new ModelController(this, view);
        view.addMouseListener(new ForwardingSelector(controller));
        viewPane = new JScrollPane(view);

        textArea = new ErrorTextArea(TextAreaDefaults.getDefaults());
        textArea.setTokenMarker(new TalvitecTokenMarker());

        // The root has no entry of its own, so hiding it puts templates and document-level
        // declarations at the top.
        tree.setRootVisible(false);
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                TreePath path = e.getNewLeadSelectionPath();
                // A null lead path, as when the selection is cleared, shows nothing new; every
                // other node's user object is an Entry.
                if (path != null) {
                    show(((DefaultMutableTreeNode) path.getLastPathComponent()).getUserObject());
                }
            }
        });
        // These card names are the ones show and showTemplate switch between.
        right.add(viewPane, "view");
        right.add(textArea, "text");
        modePanel.setCaption(SystemInspector.getResources().getString("si_editor"));
        modePanel.setLeftComponent(new JScrollPane(tree));
        modePanel.setRightComponent(right);
        add(modePanel, BorderLayout.CENTER);
        setCanZoom(true);
        setCanZoomToFit(true);
    }

    public ModePanel getModePanel() {
        return modePanel;
    }

    public TemplateView getView() {
        return view;
    }

    /**
     * Maps the mouse point from screen coordinates back into diagram coordinates, so the hit test
     * still holds after zooming; a transform with zero scale cannot be inverted and gives -1.
     */
    private int elementAt(MouseEvent e) {
        try {
            Point2D p = view.transform.inverseTransform(e.getPoint(), null);
            return view.findElementAt(p.getX(), p.getY());
        } catch (NoninvertibleTransformException ex) {
            return -1;
        }
    }

    /** Shows the document: its tree, and its first template. */
    public void setDocument(Document doc) {
        // Unbinding first keeps the text area from staying bound to the previous document.
        textArea.bind(null, null, null);
        document = doc;
        view.setDocument(doc);
        final DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // A one-slot array, because the anonymous visitor cannot assign a local; it holds the node
        // of the template seen last, so a label after template T goes under T, unless its parent
        // is the document itself, when it goes under the root.
        final DefaultMutableTreeNode[] current = { root };
        try {
            doc.accept(new LabelVisitor() {
                @Override
                public void onLabel(Element e, String label) {
                    if (e instanceof Template) {
                        DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                                new Entry(e, (String) e.getPropertyValue("name")));
                        root.add(node);
                        current[0] = node;
                    } else {
                        (e.getParent() instanceof Document ? root : current[0]).add(
                                new DefaultMutableTreeNode(new Entry(e, label)));
                    }
                }
            });
        } catch (Exception e) {
            // A walk that fails is printed, and the tree keeps the nodes added before the failure.
            e.printStackTrace();
        }
        tree.setModel(new DefaultTreeModel(root));
        // getRowCount grows as rows open, so this one pass also reaches the rows that expanding
        // exposes.
        for (int i = 0; i < tree.getRowCount(); i++) {
            tree.expandRow(i);
        }
        Template first = (Template) doc.getFirst();
        // Cleared before showing the first template, so a document with no template leaves an
        // empty view and step does nothing.
        view.setTemplate(null);
        template = null;
        if (first != null) {
            showTemplate(first);
        }
    }

    private void show(Object entry) {
        Element e = ((Entry) entry).element;
        if (e instanceof Template) {
            showTemplate((Template) e);
        } else if (e instanceof Property) {
            // The text area edits the named property of the property's parent, and the zoom flags
            // go off because text cannot zoom.
            textArea.bind(document, e.getParent(), ((Property) e).getName());
            ((CardLayout) right.getLayout()).show(right, "text");
            setCanZoom(false);
            setCanZoomToFit(false);
        }
    }

    private void showTemplate(Template t) {
        textArea.bind(null, null, null);
        ((CardLayout) right.getLayout()).show(right, "view");
        template = t;
        view.setTemplate(t);
        edgeEnds.attachEdges(t);
        // -1 clears the selection, so nothing from the previous template stays selected.
        controller.select(-1);
        setCanZoom(true);
        setCanZoomToFit(true);
    }

    /** Commits the text being edited to the document. */
    public void commit() {
        textArea.commitText();
    }

    /** Selects the element after the selected one in the shown template. */
    public void selectNext() {
        step(1);
    }

    public void selectPrevious() {
        step(-1);
    }

    private void step(int direction) {
        if (template == null) {
            return;
        }
        java.util.List<Node> nodes = template.getChildren();
        if (nodes.isEmpty()) {
            return;
        }
        // With no selection, indexOf(null) is -1, and so is a selected element that is not among
        // the children.
        int i = nodes.indexOf(controller.getSelected() < 0 ? null : view.getElement(controller.getSelected()));
        // -1 starts at the first node going forward or the last going back; otherwise adding size
        // keeps the remainder non-negative, so with 4 nodes, i 3 forward gives (3+1+4)%4 = 0 and i
        // 0 back gives (0-1+4)%4 = 3.
        i = i < 0 ? (direction > 0 ? 0 : nodes.size() - 1) : (i + direction + nodes.size()) % nodes.size();
        Node n = nodes.get(i);
        // The second argument to findNode is 6 for edges and 7 for every other node.
        controller.select(view.findNode(n, n instanceof Edge ? 6 : 7));
    }

    /** Shows or hides one kind of label: guard, select, sync, assign or invariant. */
    public void setShown(String kind, boolean shown) {
        // A kind that matches no entry changes no layer.
        for (int i = 0; i < LABEL_KINDS.length; i++) {
            if (LABEL_KINDS[i].equals(kind)) {
                view.setLayerVisible(i, shown);
            }
        }
    }

    @Override
    public void setZoom(double zoom) {
        view.setZoom(zoom);
        if (template != null) {
            // Edge ends are computed again after each zoom change, which zoomIn and zoomOut also
            // go through.
            edgeEnds.refreshEdges(template);
        }
    }

    @Override
    public void zoomIn() {
        // No upper bound: each press multiplies by 1.2, so 1 goes to 1.2 and then to 1.44.
        setZoom(view.zoom * 1.2);
    }

    @Override
    public void zoomOut() {
        // Never below 0.25: 0.3 / 1.2 gives 0.25, and a further press keeps it at 0.25.
        setZoom(Math.max(view.zoom / 1.2, 0.25));
    }

    @Override
    public void zoomToFit() {
        java.awt.geom.Rectangle2D r = view.getContentBounds();
        // The content bounds go in as two corners, min x and y, then max x and y.
        view.setViewArea(r.getMinX(), r.getMinY(), r.getMaxX(), r.getMaxY());
    }
}
