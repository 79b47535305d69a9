/*
 * Keeps edge decorations in step with a model template and computes where an edge's arrow is
 * drawn. attachListeners hangs three listeners on the template's location, edge and nail
 * prototypes, and detachListeners removes those same field-held instances. The structure listener
 * maps node insertion and removal to nodeInserted and nodeRemoved, and maps endpoint changes to
 * refreshElement. Nail changes refresh the owning edge, and location moves re-walk the whole
 * template. Subclasses say which element is an edge's source and which its target, and the arrow
 * point is derived from those two positions.
 */
package unnamed;

import com.talvitec.model.core2.AbstractEventListener;
import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.EventListener;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;

public abstract class EdgeDecorator extends ElementDecorator {
    /**
     * Edge-prototype events: a child added or removed under the prototype is passed to
     * nodeInserted or nodeRemoved. A change of source or target location redraws just that edge.
     */
    public EventListener structureListener = new AbstractEventListener() {
        
        public final void afterInsertion(Node parent, Node child) {
            nodeInserted(child);
        }

        public final void beforeRemoval(Node parent, Node child) {
            nodeRemoved(child);
        }

        public final void edgeSourceChanged(Edge edge, Location old, Location loc) {
            refreshElement(edge);
        }

        public final void edgeTargetChanged(Edge edge, Location old, Location loc) {
            refreshElement(edge);
        }
    };
    /**
     * Registered on the nail prototype and on its x and y properties, so a nail that is moved,
     * added or removed redraws its edge.
     */
    public EventListener nailListener = new AbstractEventListener() {
        public final void propertyChanged(Property property, String key, Object oldValue, Object newValue) {
            // The property's parent is the nail, and the nail's parent is the element that gets
            // refreshed.
            Element parent = property.getParent().getParent();
            refreshElement(parent);
        }

        public final void afterInsertion(Node parent, Node child) {
            refreshElement(parent);
        }

        public final void afterRemoval(Node parent, Node child) {
            refreshElement(parent);
        }
    };
    /**
     * A TemplateRefreshListener tied to this decorator; attachListeners puts it on the location x
     * and y properties.
     */
    public EventListener locationListener;
    
    public EdgeDecorator(int i) {
        super(i);
        this.locationListener = new TemplateRefreshListener(this);
    }
    
    public abstract Element getSourceNode(Edge edge);
    
    public abstract Element getTargetNode(Edge edge);

    /**
     * Returns the x of the point 18 units from the source toward the target. For source (0,0) and
     * target (30,40) the length is 50, so x = 0 + 18/50*30 = 10.8, truncated to 10.
     */
    @Override
    public final int getArrowX(Element element) {
        Edge edge = (Edge) element;
        Element head = getTargetNode(edge);
        Element tail = getSourceNode(edge);
        int tailX = tail.getX();
        int tailY = tail.getY();
        int headX = head.getX();
        int headY = head.getY();
        double dx = headX - tailX;
        double dy = headY - tailY;
        double magnitude = Math.sqrt(dx * dx + dy * dy);
        // When source and target share a position the direction is undefined, so the source x
        // itself is returned.
        if (magnitude > 0.0) return (int) (tailX + 18.0 / magnitude * dx);
        else return tailX;
    }

    /**
     * Same construction as getArrowX for y. With source (0,0) and target (30,40), y = 18/50*40 =
     * 14.4, truncated to 14, and a zero length gives the source y.
     */
    @Override
    public final int getArrowY(Element element) {
        Edge edge = (Edge) element;
        Element head = getTargetNode(edge);
        Element tail = getSourceNode(edge);
        int tailX = tail.getX();
        int tailY = tail.getY();
        int headX = head.getX();
        int headY = head.getY();
        double dx = headX - tailX;
        double dy = headY - tailY;
        double magnitude = Math.sqrt(dx * dx + dy * dy);
        if (magnitude > 0.0) return (int) (tailY + 18.0 / magnitude * dy);
        else return tailY;
    }

    /**
     * Visits every edge in the template and hands it to nodeInserted, as if each had just been
     * added.
     */
    public final void attachEdges(Template template) {
        template.acceptSafe(new AbstractVisitor() {
            @Override
			public final void visitEdge(Edge edge) throws Exception {
                nodeInserted(edge);
            }
        });
    }
    
    /**
     * Visits every edge in the template and redraws each one through refreshElement.
     */
    public final void refreshEdges(Template template) {
        template.acceptSafe(new AbstractVisitor() {
            @Override
			public final void visitEdge(Edge edge) throws Exception {
                refreshElement(edge);
            }
        });
    }
    
    /**
     * Reads the "#location" and "#edge" prototypes from the template and "#nail" from the edge
     * prototype, then registers the listener fields on them. The same listener fields are used in
     * detachListeners, so each call here should be paired with one there.
     */
    @Override
	public final void attachListeners(Element template) {
        Element locationPrototype = (Element) template.getPropertyValue("#location");
        Element edgePrototype = (Element) template.getPropertyValue("#edge");
        Element nailPrototype = (Element) edgePrototype.getPropertyValue("#nail");
        edgePrototype.addListener(this.structureListener);
        nailPrototype.addListener(this.nailListener);
        nailPrototype.getProperty("x").addListener(this.nailListener);
        nailPrototype.getProperty("y").addListener(this.nailListener);
        locationPrototype.getProperty("x").addListener(this.locationListener);
        locationPrototype.getProperty("y").addListener(this.locationListener);
    }
    
    /**
     * Mirrors attachListeners step for step. Removal works because the same listener instances are
     * held in fields.
     */
    @Override
	public final void detachListeners(Element template) {
        Element locationPrototype = (Element) template.getPropertyValue("#location");
        Element edgePrototype = (Element) template.getPropertyValue("#edge");
        Element nailPrototype = (Element) edgePrototype.getPropertyValue("#nail");
        edgePrototype.removeListener(this.structureListener);
        nailPrototype.removeListener(this.nailListener);
        nailPrototype.getProperty("x").removeListener(this.nailListener);
        nailPrototype.getProperty("y").removeListener(this.nailListener);
        locationPrototype.getProperty("x").removeListener(this.locationListener);
        locationPrototype.getProperty("y").removeListener(this.locationListener);
    }
}
