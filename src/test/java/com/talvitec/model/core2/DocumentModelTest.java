/*
 * Loads two-templates.xml from the test classpath into a PrototypeDocument and checks what the
 * reader builds: the document and template declarations, template order, locations with label
 * offsets, an edge with its labels and nail, and the query list. It then checks how the shared
 * #location prototype backs instances. A location without its own invariant reads the prototype's
 * value, and listeners on the prototype hear changes made on an instance, including their undo. An
 * init reference to an unknown id must make reading fail with IOException.
 */
package com.talvitec.model.core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.talvitec.model.io2.XMLReader;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import unnamed.XmlResolver;

/** Reading the model format, and the prototype rules every view rests on. */
public class DocumentModelTest {
    /**
     * The leading slash makes getResource resolve the file from the classpath root.
     */
    static Document load() throws Exception {
        XMLReader.setXMLResolver(new XmlResolver());
        return new PrototypeDocument().load(DocumentModelTest.class.getResource("/two-templates.xml"));
    }

    @Test
    public void readsTemplatesLocationsEdgesLabelsAndQueries() throws Exception {
        Document doc = load();
        assertEquals("int x; chan c;", doc.getPropertyValue("declaration"));
        assertEquals("system P, Q;", doc.getPropertyValue("system"));
        Template p = doc.getTemplate("P");
        // getFirst and getNext give the templates in file order, P then Q.
        assertSame(p, doc.getFirst());
        assertSame(doc.getTemplate("Q"), p.getNext());
        assertEquals("int y;", p.getPropertyValue("declaration"));

        Location start = (Location) p.getFirst();
        assertEquals("Start", start.getPropertyValue("name"));
        assertEquals(-10, start.getProperty("name").getX());
        assertEquals(-30, start.getProperty("name").getY());
        assertEquals("x <= 5", start.getPropertyValue("invariant"));
        // init holds the Location object itself, not its id.
        assertSame(start, p.getPropertyValue("init"));

        // Locations come before edges among the template's children, so getLast here is the edge.
        Edge edge = (Edge) p.getLast();
        assertSame(start, edge.getSource());
        assertEquals("Done", edge.getTarget().getPropertyValue("name"));
        assertEquals("x < 3", edge.getPropertyValue("guard"));
        assertEquals("c!", edge.getPropertyValue("synchronisation"));
        assertEquals("x = x + 1", edge.getPropertyValue("assignment"));
        assertEquals("i : int[0,2]", edge.getPropertyValue("select"));
        assertEquals(20, edge.getProperty("assignment").getY());
        // The edge's last child is its nail at (75, 60).
        assertEquals(75, edge.getLast().getX());
        assertEquals(60, edge.getLast().getY());

        // A raw Vector of String pairs: index 0 is the formula, index 1 the comment.
        Vector queries = (Vector) doc.getPropertyValue("queries");
        assertEquals("E<> P.Done", ((String[]) queries.get(0))[0]);
        assertEquals("Done is reachable", ((String[]) queries.get(0))[1]);
    }

    @Test
    public void valuesNotSetComeFromThePrototypeAndItsListenersHearEveryInstance() throws Exception {
        Document doc = load();
        Location done = (Location) doc.getTemplate("P").getFirst().getNext();
        Element prototype = (Element) doc.getPropertyValue("#location");
        assertSame(prototype, done.getPrototype());
        // Done sets no invariant of its own, so the value falls back to the prototype's empty
        // string while getOwnValue stays null.
        assertEquals("", done.getPropertyValue("invariant"));
        assertNull(done.getProperty("invariant").getOwnValue());

        final List<String> heard = new ArrayList<String>();
        // The listener sits on the prototype's property yet hears the change made on Done; each
        // entry names the changed property's parent.
        prototype.getProperty("invariant").addListener(new AbstractEventListener() {
            @Override
            public void propertyChanged(Property property, String key, Object oldValue, Object newValue) {
                heard.add(property.getParent().getPropertyValue("name") + ":" + oldValue + "->" + newValue);
            }
        });
        doc.execute(new Command[] { new SetPropertyCommand(done, "invariant", "x < 2") });
        assertEquals("x < 2", done.getPropertyValue("invariant"));
        doc.undo();
        assertEquals("", done.getPropertyValue("invariant"));
        // The first old value is the inherited empty string, not null (which would print as null);
        // undo takes x < 2 back to the empty string.
        assertEquals("[Done:->x < 2, Done:x < 2->]", heard.toString());
    }

    @Test(expected = java.io.IOException.class)
    public void aReferenceToAnUnknownLocationIsAnError() throws Exception {
        XMLReader.setXMLResolver(new XmlResolver());
        String xml = "<nta><template><name>P</name><location id=\"a\"/><init ref=\"b\"/></template></nta>";
        // create() gives an empty document for XMLReader to fill from a byte stream; init names id
        // b, but the only location is a.
        Document doc = new PrototypeDocument().create();
        new XMLReader(new java.io.ByteArrayInputStream(xml.getBytes())).read(doc);
    }
}
