/*
 * IOException for parse failures; the two-argument constructor records the given throwable as its
 * cause.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;

public class ParseException extends IOException {
    public ParseException(String msg) {
        super(msg);
    }

    public ParseException(String msg, Throwable t) {
        super(msg);
        initCause(t);
    }
}
