package com.talvitec.model.core2;

/** A template of the document: name, declaration, init (its initial Location). */
public class Template extends Node {
    public Template(Element prototype) {
        super(prototype);
    }

    /** Visits this template and what the visitor walks into, reporting instead of throwing. */
    public void acceptSafe(Visitor v) {
        try {
            accept(v);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void accept(Visitor v) throws Exception {
        v.visitTemplate(this);
    }
}
