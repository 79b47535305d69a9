package unnamed;

import org.swixml.SwingEngine;

/**
 * Renders the XML user interface descriptions (xml/*.xml) and fills the client's fields by the
 * ids they give.
 */
public class PlatformUtil extends SwingEngine {
    public PlatformUtil() {
        super();
    }

    public PlatformUtil(Object client) {
        super(client);
    }
}
