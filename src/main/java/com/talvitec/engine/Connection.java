/*
 * Carries the line-based text exchange with an engine server over one stream pair, from either a
 * socket or a child process's pipes. send writes a newline-ended UTF-8 line, plus any raw bytes
 * after it, under this object's monitor. readLine and read pull lines and exact byte counts from
 * the same buffered input. At end of stream they throw with a message built by ended(). close
 * shuts the output, then the socket, then the process.
 */
package com.talvitec.engine;

import com.talvitec.model.system.TalvitecSystem;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** One link to an engine server: the pipes of a child process, or a socket. */
class Connection {
    private final InputStream in;
    private final OutputStream out;
    private final Socket socket;
    private final Process process;
    /** The system whose model the server holds now. */
    TalvitecSystem loaded;

    Connection(InputStream in, OutputStream out, Socket socket, Process process) {
        // Buffering keeps readLine's byte-at-a-time reads cheap, and read shares the same buffer,
        // so bytes that arrive after a line are not lost.
        this.in = new BufferedInputStream(in);
        this.out = out;
        this.socket = socket;
        this.process = process;
    }

    /** Sends a line and then the given bytes, if any; may be called while another thread reads. */
    synchronized void send(String line, byte[] data) throws IOException {
        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        if (data != null) {
            out.write(data);
        }
        out.flush();
    }

    String readLine() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        // Decoding only once the whole line is collected keeps multibyte UTF-8 characters intact.
        // For example, the bytes "ok 3\n" give "ok 3", and a '\r' before the newline is kept.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException(ended());
            }
            b.write(c);
        }
        return b.toString("UTF-8");
    }

    byte[] read(int n) throws IOException {
        byte[] data = new byte[n];
        // A single read may return fewer bytes than asked, so this loops until all n have arrived.
        for (int got = 0; got < n;) {
            int k = in.read(data, got, n - got);
            if (k < 0) {
                throw new EOFException(ended());
            }
            got += k;
        }
        return data;
    }

    private String ended() {
        try {
            // Waiting up to a second lets a process that just closed its output exit, so its exit
            // code can be reported.
            if (process != null && process.waitFor(1, TimeUnit.SECONDS)) {
                return "the engine server ended with exit code " + process.exitValue();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return "the engine server closed the connection";
    }

    void close() {
        // Each step has its own try, so a failed close still closes the socket and destroys the
        // process.
        try {
            out.close();
        } catch (IOException e) {
            // closing anyway
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        if (process != null) {
            process.destroy();
        }
    }
}
