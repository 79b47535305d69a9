package com.talvitec.model.core2;

/** A bend point of an edge: x and y. */
public class Nail extends Node {
    public Nail(Element prototype) {
        super(prototype);
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visitNail(this);
    }
}
