/*
 * Keeps the undo and redo history of a document tree and tells model-change listeners after each
 * change. execute runs a batch of commands in order and pushes it onto the undo stack. undo pops a
 * batch, reverses its commands last to first and moves it to the redo stack, and redo replays it
 * forwards. A new batch clears the redo stack, and each of the three steps ends by notifying
 * listeners with the batch.
 */
package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import unnamed.ModelChange;
import unnamed.ModelChangeListener;

/**
 * Root of the model: its children are the templates; "declaration" and "system" hold the global
 * and the system declarations, "#template", "#location", "#edge" and "#nail" the prototypes.
 * Changes made through execute can be undone and redone.
 */
public class Document extends Node {
    private final Stack<Command[]> undoStack = new Stack<Command[]>();
    private final Stack<Command[]> redoStack = new Stack<Command[]>();
    private final List<ModelChangeListener> changeListeners = new ArrayList<ModelChangeListener>();

    public Document(Element prototype) {
        super(prototype);
    }

    /**
     * Matches each child by its name property, read from the child or its prototype; a null name
     * throws NullPointerException, and every child is cast to Template.
     */
    public Template getTemplate(String name) {
        for (Node n = getFirst(); n != null; n = n.getNext()) {
            if (name.equals(n.getPropertyValue("name"))) {
                return (Template) n;
            }
        }
        return null;
    }

    public void execute(Command[] commands) {
        for (Command c : commands) {
            c.execute();
        }
        undoStack.push(commands);
        redoStack.clear();
        fireChanged(commands);
    }

    public void undo() throws CannotUndoException {
        if (undoStack.isEmpty()) {
            throw new CannotUndoException();
        }
        Command[] commands = undoStack.pop();
        // Reverse order undoes later commands first, so each undo finds the state its command left
        // behind.
        for (int i = commands.length - 1; i >= 0; i--) {
            commands[i].undo();
        }
        redoStack.push(commands);
        fireChanged(commands);
    }

    public void redo() throws CannotRedoException {
        if (redoStack.isEmpty()) {
            throw new CannotRedoException();
        }
        Command[] commands = redoStack.pop();
        for (Command c : commands) {
            c.execute();
        }
        undoStack.push(commands);
        fireChanged(commands);
    }

    public void addModelChangeListener(ModelChangeListener l) {
        changeListeners.add(l);
    }

    public void removeModelChangeListener(ModelChangeListener l) {
        changeListeners.remove(l);
    }

    private void fireChanged(Command[] commands) {
        ModelChange change = new ModelChange(this, commands);
        // Iterates over a copy, so a listener may add or remove listeners during notification
        // without a ConcurrentModificationException.
        for (ModelChangeListener l : new ArrayList<ModelChangeListener>(changeListeners)) {
            l.onChanged(change);
        }
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visitDocument(this);
    }
}
