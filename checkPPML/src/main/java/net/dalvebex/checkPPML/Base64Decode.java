/*
 * Decodes base64 text written to it, byte by byte, into raw bytes on the wrapped output stream;
 * main decodes each file named on the command line to standard output. Each six-bit symbol is
 * appended to a bit accumulator, and a byte is emitted whenever eight or more bits are pending, so
 * input may arrive in chunks of any size. close must be called to emit the trailing bits and
 * flush.
 */
package net.dalvebex.checkPPML;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Base64Decode extends OutputStream {
    OutputStream output;
    /**
     * value holds the pending bits not yet written, and bits counts them; after each write fewer
     * than eight remain.
     */
    int value,bits;

    /**
     * The inherited array write passes each byte to write(int). A fresh decoder per file keeps
     * leftover bits from one file out of the next, and an error in one file is printed before the
     * loop moves on.
     */
    static public void main(String args[]) {
        byte[] buffer=new byte[4096];
        for (int i=0;i<args.length;i++) {
            try (FileInputStream file=new FileInputStream(args[i])) {
                Base64Decode decoder=new Base64Decode(System.out);
                int count;
                while ((count=file.read(buffer))>0) {
                    decoder.write(buffer,0,count);
                }
                decoder.close();                        
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public Base64Decode(OutputStream dst) {
        output=dst;
        value=0;
        bits=0;
    }

    /**
     * Leftover bits are padded on the right with zero bits into one last byte when 5 to 7 remain;
     * 4 or fewer are dropped. The wrapped stream is flushed but not closed.
     */
    public void close() throws IOException {
        while (bits>7) {
            output.write(value>>(bits-8));
            bits-=8;
            value&=(1<<bits)-1;
        }
        if (bits>4) {
            value<<=(8-bits);
            output.write(value);
            bits=0;
            value=0;
        }
        output.flush();
    }

    public void flush() throws IOException {
        output.flush();
    }

    public void write(int b) throws IOException {
        if (b>='A' && b<='Z') {
            b=b-'A';
        } else if (b>='a' && b<='z') {
            b=b-'a'+26;
        } else if (b>='0' && b<='9') {
            b=b-'0'+52;
        } else if (b=='+') {
            b=62;
        } else if (b=='/') {
            b=63;
        } else if (b=='=') {
            return;
        } else if (b<=' ') { // white space
            return;
        } else {
            throw new IOException("Character code "+b+" is not allowed in base64 encoded data");
        }
        // Example "TWE=": T (19) and W (22) make 12 bits, emitting 77 and keeping the low 4 bits,
        // 6; E (4) makes 10 bits, emitting 97 and leaving 2 zero bits, which close drops.
        value=(value<<6)|b;
        bits+=6;
        if (bits>=8) {
            output.write(value>>(bits-8));
            bits-=8;
            value&=(1<<bits)-1;
        }
    }
}
