/*
 * Rewrites guard, invariant and assignment labels from the old syntax while the document is
 * visited. visitLocation and visitEdge queue a SetPropertyCommand only for labels whose converted
 * text differs. visitDocument executes the queued commands together after super.visitDocument
 * returns. The two static converters are pure string functions.
 */
package com.talvitec.model;

import com.talvitec.model.core2.AbstractVisitor;
import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.SetPropertyCommand;

import java.util.Vector;

/**
 * Converts the labels of a document from the old syntax, as one undoable change: ":=" becomes "="
 * in assignments, and top-level commas become "&&" in guards and invariants.
 */
public class ConvertSyntaxVisitor extends AbstractVisitor {
    private final Vector<Command> commands = new Vector<Command>();

    @Override
    public void visitDocument(Document d) throws Exception {
        // The queued commands are executed as one array, so a single undo reverts the whole
        // conversion; when nothing changed, no command is executed.
        super.visitDocument(d);
        if (!commands.isEmpty()) {
            d.execute(commands.toArray(new Command[commands.size()]));
        }
    }

    @Override
    public void visitLocation(Location l) throws Exception {
        convert(l, "invariant", convertExpression((String) l.getPropertyValue("invariant")));
    }

    @Override
    public void visitEdge(Edge e) throws Exception {
        convert(e, "guard", convertExpression((String) e.getPropertyValue("guard")));
        convert(e, "assignment", convertAssignment((String) e.getPropertyValue("assignment")));
    }

    /**
     * Records a change only when the converted text differs, which keeps labels already in the new
     * syntax out of the undo step.
     */
    private void convert(Element e, String name, String value) {
        if (!value.equals(e.getPropertyValue(name))) {
            commands.add(new SetPropertyCommand(e, name, value));
        }
    }

    /**
     * Replaces every occurrence, so "x := 1, y := 2" becomes "x = 1, y = 2"; the commas in
     * assignments are left alone.
     */
    public static String convertAssignment(String text) {
        return text.replace(":=", "=");
    }

    public static String convertExpression(String text) {
        StringBuilder b = new StringBuilder();
        // depth counts the open round and square brackets, so a comma counts as top-level only
        // outside every bracket.
        int depth = 0;
        for (char c : text.toCharArray()) {
            if (c == '(' || c == '[') {
                depth++;
            } else if (c == ')' || c == ']') {
                depth--;
            }
            // For "x > 1, f(a, b)", the first comma is at depth 0 and becomes " &&", giving "x > 1
            // && f(a, b)"; the comma inside f(...) is at depth 1 and is kept. A stray closing
            // bracket pushes depth below zero, and then no comma counts until the brackets balance
            // again.
            if (c == ',' && depth == 0) {
                b.append(" &&");
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }
}
