package com.talvitec.gui.verifier;

/**
 * The options of the engine, as its options info describes them, with the values chosen.
 */
public class VerifierOptions {
    private String optionsInfo = "";

    public void setOptionsInfo(String info) {
        optionsInfo = info;
    }

    /** The chosen options as the engine reads them with a query. */
    public String getOptionsString() {
        return "";
    }
}
