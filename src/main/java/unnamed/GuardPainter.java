/*
 * Draws a template's locations with every colour and the width at their defaults. One location,
 * set by markLocation, is drawn in the mark colours.
 */
package unnamed;

import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;

/**
 * Holds and draws every location of the template, the one given to markLocation in the mark
 * colours.
 */
public final class GuardPainter extends BasicElementController {
    private Location marked;

    public GuardPainter(int lane) {
        super(lane, -1, -1, -1, -1, -1, -1, -1);
    }

    @Override
    public final String getKind() {
        return "#location";
    }

    @Override
    public final boolean matchesElement(Element element) {
        return element == marked;
    }

    public final void markLocation(Location location) {
        Location old = marked;
        marked = location;
        // Both the old and the new marked location are repainted, so the previous one loses its
        // mark colours. repaint skips a location with no table or no item.
        repaint(old);
        repaint(marked);
    }

    private void repaint(Location location) {
        ItemTable table = getTable(location);
        if (table != null) {
            int i = table.indexOf(location, slot);
            if (i > -1) {
                view.repaintElement(i);
            }
        }
    }
}
