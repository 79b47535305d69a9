/*
 * Visits edges and refreshes, through the listener's edge decorator, each edge whose source or
 * target node is the listener's element, compared by identity.
 */
package unnamed;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Edge;

    /**
     * Visitor that refreshes the edges attached to the listener's element.
     */
    public final class EdgeVisitor extends AbstractVisitor {
        public EdgeVisitor(TemplateRefreshListener l) {
            listener = l;
        }

        public final TemplateRefreshListener listener;

        @Override
        public final void visitEdge(Edge e) throws Exception {
            if (listener.edgeDecorator.getSourceNode(e) == listener.element || listener.edgeDecorator.getTargetNode(e) == listener.element) {
                listener.edgeDecorator.refreshElement(e);
            }
        }
    }
