package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;
import javax.swing.text.SimpleAttributeSet;

public final class DocumentPair {
    public DocumentPair() {
        attributes = new SimpleAttributeSet();
        tabSize = 4;

        declarationDocument = new PlainDocument();
        systemDocument = new PlainDocument();
    }

    public int tabSize;
    public AttributeSet attributes;
    // documents
    public PlainDocument declarationDocument;
    public PlainDocument systemDocument;

    public final String getDeclarations() {
        try {
            // Reading from 0 to getLength() stays inside the document, so the null branch is not
            // expected to run.
            return declarationDocument.getText(0, declarationDocument.getLength());
        }
        catch (BadLocationException e) {
            return null;
        }
    }

    public final void setDeclarations(String text) {
        try {
            // Replacing the text fires a remove event and then an insert event, so listeners
            // briefly see an empty document.
            declarationDocument.remove(0, declarationDocument.getLength());
            declarationDocument.insertString(0, text, attributes);
        }
        catch (BadLocationException e) {
        }
    }

    public final String getSystem() {
        try {
            return systemDocument.getText(0, systemDocument.getLength());
        }
        catch (BadLocationException e) {
            return null;
        }
    }

    public final void setSystem(String text) {
        try {
            systemDocument.remove(0, systemDocument.getLength());
            systemDocument.insertString(0, text, attributes);
        }
        catch (BadLocationException e) {
        }
    }

    /**
     * Trims each line and joins the lines with single spaces. "int x;\n  bool b;\n" becomes "int
     * x; bool b; ": the empty text after the last newline leaves a trailing space.
     */
    public final String getDeclarationsCompact() {
        String decl = getDeclarations();
        StringBuffer res = new StringBuffer();
        int prev = 0;
        int current = decl.indexOf('\n');
        while (current > -1) {
            res.append(decl.substring(prev, current).trim()).append(' ');
            prev = current + 1;
            current = decl.indexOf('\n', prev);
        }
        res.append(decl.substring(prev).trim());
        return new String(res);
    }
}
