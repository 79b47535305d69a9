package unnamed;

import com.talvitec.model.system.SystemLocation;

/** How often a location was entered. */
public final class LocationCoverage {
    public final SystemLocation location;
    public int count;

    public LocationCoverage(SystemLocation location) {
        this.location = location;
    }
}
