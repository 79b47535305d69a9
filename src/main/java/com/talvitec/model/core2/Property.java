package com.talvitec.model.core2;

/**
 * A named value of an element. Its prototype is the property of the same name on the owner's
 * prototype; it has sub-properties of its own, such as "errors" or a label's "x" and "y".
 */
public class Property extends Element {
    private final String name;
    private Object value;

    public Property(String name, Element owner, Property prototype) {
        super(prototype);
        this.name = name;
        this.parent = owner;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        if (value != null) {
            return value;
        }
        return prototype == null ? null : ((Property) prototype).getValue();
    }

    public Object getOwnValue() {
        return value;
    }

    void setOwnValue(Object value) {
        this.value = value;
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visitProperty(this);
    }
}
