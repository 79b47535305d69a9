/*
 * Renders a model element as an HTML tooltip string. buildTooltip shows the element's "errors"
 * messages when it has any. Otherwise a fresh TooltipVisitor writes the element, and the result is
 * wrapped in <html>, or null is returned when nothing was written. The visitor appends to one
 * buffer and keeps two flags: markParagraph asks for a break, and the next block written emits
 * "<br><br>" first, while opening and closing a quote reset them. Headings come from the
 * "locale.Editor" bundle under "ptec_" keys.
 */
package unnamed;

import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Element;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.Nail;
import com.talvitec.model.core2.Node;
import com.talvitec.model.core2.Property;
import com.talvitec.model.core2.Template;
import com.talvitec.model.core2.Visitor;

import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Builds HTML tooltips for locations and edges of a model.
 */

public class TooltipBuilder {

    /**
     * Loaded once when the class initializes and shared by every tooltip.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("locale.Editor");


    /**
     * One instance builds one tooltip; extra, when not null, is shown quoted under the heading of
     * a location or edge.
     */
    private static class TooltipVisitor implements Visitor {

        private StringBuffer buffer = new StringBuffer();

        /**
         * True once something has been written since the last quote closed; markParagraph only
         * takes effect while it is set.
         */
        private boolean hasContent = false;

        /**
         * Set by markParagraph and consumed by the next startBlock, which turns it into one
         * "<br><br>".
         */
        private boolean pendingParagraph = false;

        private String extra;

        TooltipVisitor (String extra) {
            this.extra = extra;
        }

        /**
         * Escapes the text for HTML. Runs of spaces alternate a plain space and &nbsp; so HTML
         * keeps them; three spaces become " &nbsp; ". A newline becomes "<br>" plus the newline.
         * Characters from 0xA0 up become numeric entities, so 'é' becomes "&#233;".
         */
        public final void appendText(String s) {
            startBlock();
            // Tracks whether the last character written was a plain space; any other character
            // clears it.
            boolean space = false;
            for (int i = 0, l = s.length(); i < l; i++) {
                char c = s.charAt(i);
                if (c == ' ') {
                    if (space) { // add space as nbsp to HTML can preserve multible spaces
                        buffer.append("&nbsp;");
                        space = false;
                    } else {
                        buffer.append(' ');
                        space = true;
                    }
                    continue;
                }
                space = false;
                switch (c) {
                    case '<':
                        buffer.append("&lt;");
                        break;
                    case '>':
                        buffer.append("&gt;");
                        break;
                    case '&':
                        buffer.append("&amp;");
                        break;
                    case '"':
                        buffer.append("&quot;");
                        break;
                    case '\n':
                        buffer.append("<br>");
                        buffer.append(c);
                        break;
                    default: {
                        int code = c;
                        // Characters below 0xA0, including control characters other than newline,
                        // are copied unchanged.
                        if (code < 0xA0) {
                            buffer.append(c);
                        } else {
                            buffer.append("&#");
                            buffer.append(code);
                            buffer.append(';');
                        }
                        break;
                    }
                }
            }

        }

        public final String toString() {
            return buffer.toString();
        }


        public final int length() {
            return buffer.length();
        }

        /**
         * Every block start runs this, so a requested paragraph break lands just before the next
         * text, never at the end of the buffer.
         */
        private void startBlock() {
            if (pendingParagraph) {
                buffer.append("<br><br>");
                pendingParagraph = false;
            }
            hasContent = true;
        }

        private void startBold() {
            startBlock();
            buffer.append("<b>");
        }

        private void endBold() {
            buffer.append("</b>");
        }

        private void startEm() {
            startBlock();
            buffer.append("<em>");
        }

        private void endEm() {
            buffer.append("</em>");
        }


        public final void appendLineBreak() {
            buffer.append("<br>");
        }

        /**
         * Drops a pending break so no "<br><br>" is written at the start of the quote, and counts
         * the quote as content.
         */
        private void startQuote() {
            buffer.append("<blockquote>");
            pendingParagraph = false;
            hasContent = true;
        }

        /**
         * Leaves hasContent false, so a markParagraph straight after a quote adds no break: in a
         * location with comments the invariant heading follows the quote directly, while without
         * extra or comments it gets "<br><br>" before it.
         */
        private void endQuote() {
            buffer.append("</blockquote>");
            hasContent = false;
        }


        public final void markParagraph() {
            if (hasContent) pendingParagraph = true;
        }


        /**
         * Writes without escaping; it is used for bundle labels, extra and the wrapped comment,
         * which may carry their own HTML.
         */
        private void appendRaw(String s) {
            startBlock();
            buffer.append(s);
        }

        /**
         * Writes nothing for a missing property or an empty value; otherwise it writes a paragraph
         * break, the bold heading and the escaped value in a quote.
         */
        private void appendProperty(Property p, String heading) {
            if (p == null) return;
            String text = (String) p.getValue();
            if (text.length() <= 0) return;
            markParagraph();
            startBold();
            appendRaw(heading);
            endBold();
            startQuote();
            appendText(text);
            endQuote();
        }

        private void appendComments(Element e) {
            String comment = (String) e.getPropertyValue("comments");
            if (comment == null) {
                return;
            }
            comment = comment.trim();
            if (comment.length() == 0) {
                return;
            }

            // Splits on whitespace and fills lines until one reaches 50 characters, so a line can
            // pass 50 by its last word; a word containing "<br>" ends its line early with no
            // further break added, so "a <br> b" becomes "  a <br>  b<br>".
            String formatted = "";
            int limit = 50;
            String line = null;
            StringTokenizer st = new StringTokenizer(comment);
            while (st.hasMoreTokens()) {
                line = "";
                while (line.length() < limit && st.hasMoreTokens()) {
                    String word = st.nextToken();
                    line += " " + word;
                    if (word.toLowerCase().contains("<br>")) {
                        formatted += " " + line;
                        line = "";
                    }
                }
                formatted += " " + line + "<br>";
            }

            startQuote();
            startEm();
            appendRaw(formatted);
            endEm();
            endQuote();
        }


        /**
         * Element, node, document and template tooltips throw; buildTooltip catches and prints the
         * exception.
         */
        public final void visitElement(Element e) throws Exception {
            throw new Exception("No tooltip implemented for the element"); //$NON-NLS-1$
        }

        public final void visitNode(Node n) throws Exception {
            throw new Exception("No tooltip implemented for the node"); //$NON-NLS-1$
        }

        public final void visitNail(Nail n) throws Exception {
        }

        /**
         * Shows the bundle label stored under "ptec_" plus the property name.
         */
        public final void visitProperty(Property p) throws Exception {
            String text = getBundle().getString("ptec_" + p.getName());
            if (text != null && text.length() > 0) appendRaw(text);
        }

        public final void visitDocument(Document d) throws Exception {
            throw new Exception("No tooltip implemented for the document"); //$NON-NLS-1$
        }

        public final void visitTemplate(Template t) throws Exception {
            throw new Exception("No tooltip implemented for the template"); //$NON-NLS-1$
        }

        /**
         * Writes the bold name, or the bundle's anonymous label when the name is empty, then
         * extra, comments and the invariant, in that order.
         */
        public final void visitLocation(Location l) throws Exception {
            Property nameP = l.getProperty("name");
            Property invariant = l.getProperty("invariant");
            String name = l.getPropertyValue("name").toString();

            startBold();
            if (name != null && name.length() != 0) {
                appendText(name);
            } else {
                appendRaw(getBundle().getString("ptec_anonymousLocation"));
            }
            endBold();

            if (extra != null) {
                startQuote();
                appendRaw(extra);
                endQuote();
            }

            appendComments(l);

            appendProperty(invariant, getBundle().getString("ptec_invariant"));
        }

        public final void visitEdge(Edge e) throws Exception {
            Property sel = e.getProperty("select");
            Property guard = e.getProperty("guard");
            Property sync = e.getProperty("synchronisation");
            Property update = e.getProperty("assignment");


            // An edge with no target writes nothing, so buildTooltip returns null for it.
            if (e.getTarget() == null) return;

            String source = e.getSource().getPropertyValue("name").toString();
            String target = e.getTarget().getPropertyValue("name").toString();


            if (source.trim().length() == 0) source = "-";
            if (target.trim().length() == 0) target = "-";

            startBold();
            appendRaw(getBundle().getString("ptec_edgeFrom") + " ");
            startEm();
            appendText(source);
            endEm();
            appendRaw(" " + getBundle().getString("ptec_to") + " ");
            startEm();
            appendText(target);
            endEm();
            endBold();

            if (extra != null) {
                startQuote();
                appendRaw(extra);
                endQuote();
            }

            appendComments(e);

            // Each non-empty property follows as its own headed, quoted paragraph, in select,
            // guard, synchronisation, assignment order.
            appendProperty(sel, getBundle().getString("ptec_select"));
            appendProperty(guard, getBundle().getString("ptec_guard"));
            appendProperty(sync, getBundle().getString("ptec_synchronisation"));
            appendProperty(update, getBundle().getString("ptec_assignment"));
        }

    } /* visitor */

    /**
     * Joins the messages with single line breaks and expects at least one PositionException in the
     * list; markParagraph adds nothing here because nothing has been written yet.
     */
    private static void appendErrors(TooltipVisitor vis, Vector errors) {
        assert (errors.size() > 0); // Check parameter
        PositionException e;

        vis.markParagraph();
        e = (PositionException) errors.get(0);
        vis.appendText(e.getMessage());
        for (int i = 1; i < errors.size(); i++) {
            vis.appendLineBreak();
            e = (PositionException) errors.get(i);
            vis.appendText(e.getMessage());
        }
    }

    /**
     * A non-empty "errors" list replaces the normal content entirely, and the element's own visit
     * is then skipped.
     */
    public final String buildTooltip(Element e, String extra) {
        TooltipVisitor vis = new TooltipVisitor(extra);
        Vector errors = (Vector) e.getPropertyValue("errors");
        if (errors != null && errors.size() > 0) {
            appendErrors(vis, errors);
        } else {
            try {
                e.accept(vis);
            } catch (Exception ex) {
                ex.printStackTrace(System.err);
            }
        }
        // Returns null rather than an empty "<html></html>" when nothing was written.
        if (vis.length() == 0) return null;
        return "<html>" + vis.toString() + "</html>";
    }


    public static ResourceBundle getBundle() {
        return bundle;
    }
}
