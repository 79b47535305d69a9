package com.talvitec.model.core2;

/** A location of a template: name, invariant, x, y, comments. */
public class Location extends Node {
    public Location(Element prototype) {
        super(prototype);
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visitLocation(this);
    }
}
