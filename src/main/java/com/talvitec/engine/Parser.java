package com.talvitec.engine;

import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/** Reads what the engine writes: traces in the xtr format. */
public class Parser {
    private final InputStream in;

    public Parser(InputStream in) {
        this.in = in;
    }

    public Vector parseXTRTrace(TalvitecSystem system) throws ProtocolException, IOException {
        throw new ProtocolException("not written");
    }
}
