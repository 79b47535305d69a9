/*
 * Builds a bordered panel that shows one process's template in a TemplateView beneath a bold label
 * with the process name. Two overlays are handed to the view, which lets callers mark the current
 * location and edge. The view's listeners are six translated properties (location name and
 * invariant; edge select, guard, assignment and synchronisation), then the edge overlay, then the
 * location overlay. Zoom, restart and export are public Action fields that a popup menu names; the
 * menu is rendered from XML on an alt, meta or right-button press. setTemplate gives the view its
 * document and template, and tooltips come from the element under the mouse after mapping the
 * point back through the view's transform.
 */
package unnamed;

import com.talvitec.gui.simulator.Simulator;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Template;
import com.talvitec.model.system.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.swixml.SwingEngine;

/**
 * Diagram panel in the diagram pane of the Diagram window.
 * <p>
 * Shows a diagram, with location overlay to mark current location in the process.
 * </p>
 */
public final class DiagramPanel extends JPanel implements MouseListener {
    /**
     * The actions are created before simulator, title, translator and diagram are assigned; this
     * works because their bodies read those fields only when invoked.
     */
    public DiagramPanel(Simulator simulator, String processName, Translator translator) {
        super(new BorderLayout());

        // zoomIn action
        zoomInAction = new AbstractAction() {
            public final void actionPerformed(ActionEvent ae) {
               zoomIn();
            }
        };

        // zoomOut action
        zoomOutAction = new AbstractAction() {
            public final void actionPerformed(ActionEvent ae) {
               zoomOut();
            }
        };

        // restart action
        restartAction = new AbstractAction() {
            public final void actionPerformed(ActionEvent ae) {
                // Passes the process name given to the constructor to the simulator's restart.
                DiagramPanel.this.simulator.restart(title);
            }
        };

        // export action
        exportAction = new AbstractAction() {
            public final void actionPerformed(ActionEvent ae) {
            	diagram.exportToFile(DiagramPanel.this.translator);
            }
        };

        setBorder(new LineBorder(Color.black));
        this.simulator = simulator;
        this.title = processName;
        this.translator = translator;
        // The overlays are kept in fields so that markLocation and markEdge can still reach them
        // after the view holds them.
        locationOverlay = new GuardPainter(10);
        edgeOverlay = new ElementSelection(8);

         // Diagram
        diagram = new TemplateView(new DiagramListener[] {
                    new TranslatedProperty(10, "#location", "name", this.translator),
                    new TranslatedProperty(10, "#location", "invariant", this.translator),
                    new TranslatedProperty(10, "#edge", "select", this.translator),
                    new TranslatedProperty(10, "#edge", "guard", this.translator),
                    new TranslatedProperty(10, "#edge", "assignment", this.translator),
                    new TranslatedProperty(10, "#edge", "synchronisation", this.translator),
                    edgeOverlay, locationOverlay
                }) {
            // Reused buffer for the mouse point in diagram coordinates, so a tooltip query
            // allocates no new point.
            private Point2D point = new Point2D.Double();
            @Override
            public final String getToolTipText(MouseEvent e) {
                try {
                    // Mapping the screen point back through the view's transform makes hit-testing
                    // match what was painted at any zoom; a non-invertible transform falls through
                    // to no tooltip.
                    transform.inverseTransform(e.getPoint(), point);
                    int i = findElementAt(point.getX(), point.getY());
                    // -1 means no element lies under the pointer, so no tooltip is shown.
                    if (i == -1) return null;
                    return tooltipBuilder.buildTooltip((Element)getElement(i),getTraceTooltip(i));
                }
                catch (NoninvertibleTransformException ex) {
                }
                return null;
            }
        };
        diagram.addMouseListener(this);
        diagram.setGridVisible(false);
        // Swing asks for getToolTipText only on components registered with the shared
        // ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(diagram);


        // Label
        JPanel diagramPanel = new JPanel();

        diagramPanel.add(diagram);
        diagramPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
        diagramPanel.setBackground(Color.white);

        JLabel label = new JLabel(processName);
        label.setBorder(new EmptyBorder(1, 3, 1, 3));
        label.setOpaque(true);
        label.setBackground(new Color(0xe6, 0xe6, 0xe6, 0xe6));
        label.setForeground(new Color(0x31, 0x65, 0xff));
        label.setFont(new Font("SansSerif", Font.BOLD, 12));

        // Panel
        add(label, BorderLayout.NORTH);
        add(diagramPanel, BorderLayout.CENTER);
    }

    private String title;
    private Simulator simulator;
    // The popup menu (xml/PTDisplayPanelPopupMenu.xml) names these.
    public Action zoomInAction, zoomOutAction, restartAction, exportAction;
    private GuardPainter locationOverlay;
    private ElementSelection edgeOverlay;

    private TooltipBuilder tooltipBuilder = new TooltipBuilder();
    public Translator translator;
    public TemplateView diagram;



    public Template template;

    public final void markLocation(Location l) {
        locationOverlay.markLocation(l);
    }

    public final void markEdge(Edge e) {
        edgeOverlay.setSelectedElement(e);
    }

    /**
     * Function to zoom in the diagram
     */
    public final void zoomIn() {
          // Multiplies by 1.2, for example 1.0 becomes 1.2; the 0.25 floor matters only when the
          // zoom was already very small, for example 0.1 gives 0.25.
          setZoom(Math.max(1.2 * getZoom(), 0.25));
    }
    /**
     * Function to zoom out the diagram
     */
    public final void zoomOut() {
        // Divides by 1.2 but never goes below 0.25: from 0.28 the result 0.233 is raised to 0.25,
        // so repeated zoom-out stops there.
        setZoom(Math.max(getZoom() / 1.2, 0.25));
    }

    public final void setZoom(double zoom) {
        diagram.setZoom(zoom);
    }
    public final double getZoom() {
    	// Reads the view's zoom field directly, so the value reflects whatever the view last
    	// stored.
    	return diagram.zoom;
    }
     @Override
     public final Dimension getMinimumSize() {
        return new Dimension(160, 120);
    }
   
    /**
     * Method for showing popup menus when mouse is pressed
     * @param e Mouse Event
     */    
    public final void mousePressed(MouseEvent e) {
		// Alt-click, or the right mouse button (its own flag, as the meta flag is not set for it).
		if (e.isAltDown() || e.isMetaDown() || javax.swing.SwingUtilities.isRightMouseButton(e)) {			
			try {
                JPopupMenu popup;
                // The menu is rendered again on each press with this panel as the engine's client,
                // so the XML can refer to the public Action fields; any rendering failure is
                // rethrown unchecked.
                popup = (JPopupMenu) new SwingEngine(this).render("xml/PTDisplayPanelPopupMenu.xml");
                popup.show(diagram,e.getX(),e.getY());                
			} catch (Exception ex) { throw new RuntimeException(ex); }
		}
    }

    public final void mouseReleased(MouseEvent e) {
    }

    public final void mouseEntered(MouseEvent e) {
    }

    public final void mouseExited(MouseEvent e) {
        // Passing -1 clears the view's selection when the pointer leaves it.
        diagram.setSelected(-1); // cancel selection
    }

    public final void mouseClicked(MouseEvent e) {
 
    }

    /**
     * t must be non-null, since its document is fetched; the view gets the document before the
     * template.
     */
    public final void setTemplate(Template t) {
        this.template=t;
        //adds the template to the diagram
        diagram.setDocument(t.getDocument());
        diagram.setTemplate(t);
    }
}
