package com.talvitec.engine;

/** Input that does not follow the engine's protocol or the trace format. */
public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
