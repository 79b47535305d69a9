package com.talvitec.engine;

import com.talvitec.model.core2.Document;
import com.talvitec.model.system.SystemState;
import com.talvitec.model.system.TalvitecSystem;

import java.io.IOException;
import java.util.Vector;

/** Client of the engine server. */
public class Engine {
    public Stub stub = new Stub();

    /** Where the engine server is, and how this client reached it. */
    public static class Stub {
        public boolean isRemoteConnection() {
            return false;
        }

        public String getServerHost() {
            return null;
        }

        public int getConnectedPort() {
            return 0;
        }
    }

    public void connected() throws IOException, EngineException {
    }

    public void disconnected() {
    }

    public String getOptionsInfo() throws IOException, EngineException {
        throw new EngineException("not connected");
    }

    public String getVersion() throws IOException, EngineException {
        throw new EngineException("not connected");
    }

    public void disconnect() {
    }

    public void cancel() {
    }

    /**
     * Sends the document to the engine and returns the system it compiled, or null when the
     * document has errors, which are set as the "errors" of the properties they belong to.
     */
    public TalvitecSystem compile(Document doc) throws IOException, EngineException {
        throw new EngineException("not connected");
    }

    public Vector getTransitions(TalvitecSystem system, SystemState state) throws IOException, EngineException {
        throw new EngineException("not connected");
    }

    public char query(TalvitecSystem system, String options, String formula, QueryFeedback feedback)
            throws IOException, EngineException {
        throw new EngineException("not connected");
    }
}
