/*
 * Reports an edge's target, or its last node when the target is null, as the source end, and its
 * last node, or else its source, as the target end.
 */
package unnamed;

import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Node;

public final class EdgeEndResolver extends EdgeDecorator {

   public EdgeEndResolver(int scope) { super(scope); }

   @Override
   public final Element getSourceNode(Edge e) {
      Location n = e.getTarget();
      if (n == null) return e.getLast();
      return n;
   }
   @Override
   public final Element getTargetNode(Edge e) {
      Node n = e.getLast();
      if (n == null) return e.getSource();
      return n;
   }

}
