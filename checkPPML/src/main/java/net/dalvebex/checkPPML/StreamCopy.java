/*
 * An output stream that sends every byte both to a destination stream and to a copy. The copy is
 * either a given stream or a named file written through a 32 KB buffer. The copy method drains an
 * input stream through the same write path.
 */
package net.dalvebex.checkPPML;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamCopy
extends OutputStream {
    OutputStream output;

    OutputStream copy;

    OutputStream file;

    public StreamCopy(OutputStream dst, String fileName) throws IOException {
        output = dst;
        file = new FileOutputStream(fileName);
        copy = new BufferedOutputStream(file, 32768);
    }

    public StreamCopy(OutputStream dst, OutputStream copy) throws IOException {
        output = dst;
        this.copy = copy;
    }

    public void close() throws IOException {
        // Only the reference to the destination is cleared; that stream is not closed here.
        output = null;
        copy.flush();
        copy.close();
        // file is only set when copying to a named file
        if (file != null) {
            file.flush();
            file.close();
        }
    }

    public void flush() throws IOException {
        if (output != null) {
            output.flush();
        }
        copy.flush();
        if (file != null) {
            file.flush();
        }
    }

    public void write(int b) throws IOException {
        if (output != null) {
            output.write(b);
        }
        copy.write(b);
    }

    public void write(byte[] b) throws IOException {
        if (output != null) {
            output.write(b);
        }
        copy.write(b);
    }

    public void write(byte[] b, int offset, int length)
    throws IOException {
        if (output != null) {
            output.write(b, offset, length);
        }
        copy.write(b, offset, length);
    }

    public void write(byte b) throws IOException {
        if (output != null) {
            output.write(b);
        }
        copy.write(b);
    }

    public void copy(InputStream input) throws IOException {
        byte[] data = new byte[512];

        int r;
        // Reads in 512-byte chunks until read returns -1 at end of stream; a zero-length read
        // writes nothing and loops again.
        while ((r = input.read(data)) >= 0) {
            write(data, 0, r);
        }
    }
}
