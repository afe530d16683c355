/*
 * Lets an object write itself as XML elements to an XMLWriter.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;

public interface XMLSerialisable {
    public void write(XMLWriter stream) throws IOException;
}
