package unnamed;

import com.talvitec.model.system.SystemEdge;

/** How often an edge was taken. */
public final class EdgeCoverage {
    public final SystemEdge edge;
    public int count;

    public EdgeCoverage(SystemEdge edge) {
        this.edge = edge;
    }
}
