package com.talvitec.model.system;

/** Shows every label as it is written. */
public class EmptyTranslator implements Translator {
    public String translate(String text) {
        return text;
    }
}
