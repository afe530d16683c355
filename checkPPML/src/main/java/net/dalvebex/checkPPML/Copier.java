package net.dalvebex.checkPPML;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream, such as the output of a process, into another stream by itself
 */
public class Copier extends Thread {
    InputStream input;
    OutputStream output;

    /**
     * Starts itself as a daemon thread, so an unfinished copy never keeps the JVM running.
     */
    public Copier(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;
        setDaemon(true);
        start();
    }

    public void run() {
        byte[] buffer = new byte[512];
        int count;

        try {
            while ((count = input.read(buffer)) >= 0) {
                // Several copiers may share one output; the lock keeps each chunk in one piece.
                synchronized (output) {
                    output.write(buffer, 0, count);
                }
            }
        } catch (IOException e) {
            // the process has gone
        }
    }
}
