package com.talvitec.engine;

/** An error the engine reported. */
public class EngineException extends Exception {
    public EngineException(String message) {
        super(message);
    }
}
