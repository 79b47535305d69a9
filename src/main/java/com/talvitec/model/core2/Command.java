package com.talvitec.model.core2;

/**
 * One undoable change of a document.
 */
public interface Command {
    void execute();

    void undo();
}
