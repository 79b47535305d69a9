package com.talvitec.model.system;

/** Turns the text of a label into the text shown for it. */
public interface Translator {
    String translate(String text);
}
