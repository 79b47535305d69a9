/*
 * Thrown by Document.undo when no executed command batch remains.
 */
package com.talvitec.model.core2;

public class CannotUndoException extends Exception {
    public CannotUndoException() {
        super("Nothing to undo");
    }
}
