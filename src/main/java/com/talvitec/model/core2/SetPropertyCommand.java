package com.talvitec.model.core2;

/**
 * Sets one property of an element; null clears it, so the prototype's value shows again.
 */
public class SetPropertyCommand implements Command {
    private final Element element;
    private final String name;
    private final Object value;
    private Object oldValue;

    public SetPropertyCommand(Element element, String name, Object value) {
        this.element = element;
        this.name = name;
        this.value = value;
    }

    public void execute() {
        oldValue = element.getProperty(name).getOwnValue();
        element.setPropertyValue(name, value);
    }

    public void undo() {
        element.setPropertyValue(name, oldValue);
    }
}
