/*
 * Shared java.awt colours for drawing diagrams; an implementing class reads them as plain
 * constants, since interface fields are implicitly public static final.
 */
package com.talvitec.model.core2;

import java.awt.Color;

/**
 * Colours of the diagrams.
 */
public interface Constants {
    Color SELECTED_COL = new Color(0, 160, 0);
    Color AREA_SELECT_COL = new Color(49, 101, 255);
    Color PROCESS_FILL_COL = Color.white;
    Color LOCATION_COL = new Color(165, 174, 206);
    Color LOCATION_MARK_COL = new Color(226, 156, 156);
    Color EDGE_COL = Color.black;
    Color EDGE_MARK_COL = Color.red;
    Color NAME_COL = new Color(120, 0, 120);
    /**
     * NAME_COL and INVARIANT_COL are equal but separate Color objects, so either can be changed
     * alone.
     */
    Color INVARIANT_COL = new Color(120, 0, 120);
    Color SELECT_COL = new Color(200, 200, 0);
    Color GUARD_COL = new Color(0, 150, 0);
    Color SYNC_COL = new Color(0, 160, 160);
    Color ASSIGNMENT_COL = new Color(0, 0, 200);
    Color ERROR_COL = Color.red;
}
