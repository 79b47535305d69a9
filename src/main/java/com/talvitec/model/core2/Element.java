package com.talvitec.model.core2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the document model: named properties, a prototype and listeners. A value that is not
 * set on an element is read from its prototype, and a listener added to a prototype (or to one
 * of its properties) hears the changes of every element built from it.
 */
public class Element {
    protected Element prototype;
    protected Element parent;
    private final LinkedHashMap<String, Property> properties = new LinkedHashMap<String, Property>();
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public Element(Element prototype) {
        this.prototype = prototype;
    }

    public Element getPrototype() {
        return prototype;
    }

    public Element getParent() {
        return parent;
    }

    public Template getTemplate() {
        for (Element e = this; e != null; e = e.getParent()) {
            if (e instanceof Template) {
                return (Template) e;
            }
        }
        return null;
    }

    public Document getDocument() {
        for (Element e = this; e != null; e = e.getParent()) {
            if (e instanceof Document) {
                return (Document) e;
            }
        }
        return null;
    }

    /**
     * Returns the named property, made on first use, so listeners can be added to a property of a
     * prototype before any value is set.
     */
    public Property getProperty(String name) {
        Property p = properties.get(name);
        if (p == null) {
            p = new Property(name, this, prototype == null ? null : prototype.getProperty(name));
            properties.put(name, p);
        }
        return p;
    }

    public Object getPropertyValue(String name) {
        Property p = properties.get(name);
        if (p != null && p.getOwnValue() != null) {
            return p.getOwnValue();
        }
        return prototype == null ? null : prototype.getPropertyValue(name);
    }

    /**
     * Sets a value without recording it for undo (documents use SetPropertyCommand); null clears
     * it so the prototype's value shows again.
     */
    public void setPropertyValue(String name, Object value) {
        Property p = getProperty(name);
        Object old = p.getValue();
        p.setOwnValue(value);
        Object now = p.getValue();
        if (old == now || (old != null && old.equals(now))) {
            return;
        }
        for (Element e = p; e != null; e = e.prototype) {
            e.firePropertyChanged(p, name, old, now);
        }
        for (Element e = this; e != null; e = e.prototype) {
            e.firePropertyChanged(p, name, old, now);
        }
    }

    /** The names of the properties of this element and its prototypes, prototypes' first. */
    public Set<String> getPropertyNames() {
        Set<String> names = prototype == null ? new LinkedHashSet<String>() : prototype.getPropertyNames();
        names.addAll(properties.keySet());
        return names;
    }

    public int getX() {
        Object x = getPropertyValue("x");
        return x instanceof Number ? ((Number) x).intValue() : 0;
    }

    public int getY() {
        Object y = getPropertyValue("y");
        return y instanceof Number ? ((Number) y).intValue() : 0;
    }

    public void addListener(EventListener l) {
        listeners.add(l);
    }

    public void removeListener(EventListener l) {
        listeners.remove(l);
    }

    protected final List<EventListener> getListeners() {
        return new ArrayList<EventListener>(listeners);
    }

    private void firePropertyChanged(Property p, String name, Object old, Object now) {
        for (EventListener l : getListeners()) {
            l.propertyChanged(p, name, old, now);
        }
    }

    public void accept(Visitor v) throws Exception {
        v.visitElement(this);
    }
}
