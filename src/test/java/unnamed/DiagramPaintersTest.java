/*
 * Builds a TemplateView over template P or Q of two-templates.xml, with painters for the location
 * and edge labels, the selection and the guard. The tests check which elements the view holds, how
 * far its content bounds reach and which element a point picks. They also check that a label left
 * empty gets no node, and that executing a command on the document adds one without any call on
 * the view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvitec.model.core2.Command;
import com.talvitec.model.core2.Document;
import com.talvitec.model.core2.Edge;
import com.talvitec.model.core2.Location;
import com.talvitec.model.core2.PrototypeDocument;
import com.talvitec.model.core2.SetPropertyCommand;
import com.talvitec.model.core2.Template;
import com.talvitec.model.io2.XMLReader;
import com.talvitec.model.system.EmptyTranslator;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

/** The painters of the diagrams: what each holds, where it is, and what a point hits. */
public class DiagramPaintersTest {
    private TemplateView view(Document doc, Template t) {
        // One TranslatedProperty per shown label (two for locations, four for edges), then
        // ElementSelection and GuardPainter; the view gets the document before the template.
        TemplateView view = new TemplateView(new DiagramListener[] {
                new TranslatedProperty(10, "#location", "name", new EmptyTranslator()),
                new TranslatedProperty(10, "#location", "invariant", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "select", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "guard", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "assignment", new EmptyTranslator()),
                new TranslatedProperty(10, "#edge", "synchronisation", new EmptyTranslator()),
                new ElementSelection(8), new GuardPainter(10) });
        view.setDocument(doc);
        view.setTemplate(t);
        return view;
    }

    @Test
    public void boundsCoverEveryLocationEdgeAndLabelAndPointsHitTheTopmost() throws Exception {
        XMLReader.setXMLResolver(new XmlResolver());
        Document doc = new PrototypeDocument().load(getClass().getResource("/two-templates.xml"));
        Template p = doc.getTemplate("P");
        TemplateView view = view(doc, p);
        Location start = (Location) p.getFirst();
        Edge edge = (Edge) p.getLast();

        assertTrue(view.findNode(start, 7) > -1);
        assertTrue(view.findNode(edge, 6) > -1);
        assertEquals(-1, view.findNode(edge, 7));
        // 2 names, 1 invariant, 4 edge labels, 2 locations and 1 edge
        assertEquals(10, view.getElementCount());

        // The bounds must reach the name label at (-10, -30) above and the edge's nail at (75, 60)
        // below, the offsets DocumentModelTest reads from the same file.
        Rectangle2D b = view.getContentBounds();
        assertTrue(b.contains(-10, -10) && b.contains(160, 10));
        assertTrue("the nail at y 60 is inside", b.getMaxY() >= 60);
        assertTrue("the name label at y -30 is inside", b.getMinY() <= -30);

        assertSame(start, view.getElement(view.findElementAt(0, 0)));
        // (75, 59) is one unit off the nail and still picks the edge.
        assertSame(edge, view.getElement(view.findElementAt(75, 59)));
        // (-5, -25) lies 5 units right of and below the name label's position (-10, -30), and
        // picks the name property rather than the location.
        assertSame(start.getProperty("name"), view.getElement(view.findElementAt(-5, -25)));
        // Nothing lies at (100, -100), so the index is -1.
        assertEquals(-1, view.findElementAt(100, -100));
    }

    @Test
    public void emptyLabelsAreNotDrawnAndAppearWhenSet() throws Exception {
        XMLReader.setXMLResolver(new XmlResolver());
        Document doc = new PrototypeDocument().load(getClass().getResource("/two-templates.xml"));
        Template q = doc.getTemplate("Q");
        TemplateView view = view(doc, q);
        Location wait = (Location) q.getFirst();
        // Q's first location has no invariant, so no node exists for that property.
        assertEquals(-1, view.findNode(wait.getProperty("invariant"), 1));
        doc.execute(new Command[] { new SetPropertyCommand(wait, "invariant", "x <= 3") });
        // Executing the command on the document is enough for the node to appear; the view is not
        // called.
        assertTrue(view.findNode(wait.getProperty("invariant"), 1) > -1);
    }
}
