/*
 * Holds a formula and a comment as two Swing plain-text documents, with string getters and setters
 * that read or replace the whole text. Both setters insert using the one shared attribute set, and
 * getFormulaCompact flattens the formula onto a single line.
 */
package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

public final class DocumentPair {
    public DocumentPair() {
        attributes = new SimpleAttributeSet();
        result = 4;

        formulaDocument = new PlainDocument();
        commentDocument = new PlainDocument();
    }

    public int result;
    public AttributeSet attributes;
    // documents
    public PlainDocument formulaDocument;
    public PlainDocument commentDocument;

    public final String getFormula() {
        try {
            return formulaDocument.getText(0, formulaDocument.getLength());
        }
        catch (BadLocationException e) {
            return null;
        }
    }

    public final void setFormula(String text) {
        try {
            // Removing everything first means the document holds exactly the new text afterwards;
            // a null or empty text leaves it empty, since insertString ignores those.
            formulaDocument.remove(0, formulaDocument.getLength());
            formulaDocument.insertString(0, text, attributes);
        }
        catch (BadLocationException e) {
        }
    }

    public final String getComment() {
        try {
            return commentDocument.getText(0, commentDocument.getLength());
        }
        catch (BadLocationException e) {
            return null;
        }
    }

    public final void setComment(String text) {
        try {
            commentDocument.remove(0, commentDocument.getLength());
            commentDocument.insertString(0, text, attributes);
        }
        catch (BadLocationException e) {
        }
    }

    /**
     * Trims each line and joins the lines with single spaces. "E<> P.A\n  and x > 1\n" becomes
     * "E<> P.A and x > 1 ": the empty text after the last newline leaves a trailing space.
     */
    public final String getFormulaCompact() {
        String formula = getFormula();
        // Each loop pass appends the trimmed text before the next newline plus one space; the
        // piece after the last newline is appended trimmed with no space.
        StringBuffer res = new StringBuffer();
        int prev = 0;
        // Text without a newline skips the loop and is returned trimmed as a whole.
        int current = formula.indexOf('\n');
        while (current > -1) {
            res.append(formula.substring(prev, current).trim()).append(' ');
            prev = current + 1;
            current = formula.indexOf('\n', prev);
        }
        res.append(formula.substring(prev).trim());
        return new String(res);
    }
}
