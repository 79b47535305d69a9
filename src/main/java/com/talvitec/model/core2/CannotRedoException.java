/*
 * Thrown by Document.redo when the redo stack is empty.
 */
package com.talvitec.model.core2;

public class CannotRedoException extends Exception {
    public CannotRedoException() {
        super("Nothing to redo");
    }
}
