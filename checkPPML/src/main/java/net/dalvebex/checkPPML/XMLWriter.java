/*
 * Writes indented XML to a PrintWriter through start, attribute, text and end calls. After
 * startElement the start tag is left open so attributes can follow; the next element, text or end
 * call closes it. An element with no content ends as an empty-element tag.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;

public class XMLWriter {
    int indent;

    /**
     * True while a start tag is open and still accepting attributes.
     */
    boolean inTag;

    /**
     * True after text, so the next tag is written without indentation and does not break up the
     * text.
     */
    boolean inText;

    PrintWriter stream;

    String elementName;

    /**
     * Namespace declarations held for the next startElement, which writes and then clears them;
     * addPrefix must be called before the element that should carry them.
     */
    HashMap prefixes;

    public XMLWriter(PrintWriter stream) {
	if (stream == null)
	    throw new RuntimeException("Can't write to null streams");
	this.stream = stream;
	indent = 0;
	inTag = false;
	inText = false;
	prefixes = new HashMap();
	stream.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
    }

    void writeIndent(int indent) throws IOException {
	for (int i = 0; i < indent; i++)
	    stream.print(" ");
    }

    public void addPrefix(String prefix, String uri) {
	prefixes.put(prefix, uri);
    }

    public void writeText(String str) throws IOException {
	if (str == null)
	    return;
	if (inTag) {
	    stream.print(">");
	    inTag = false;
	}
	inText = true;
	// The ampersand is replaced first so the entities added by the later replacements are not
	// escaped again; for example, a<b&c becomes a&lt;b&amp;c.
	str = str.replaceAll("&", "&amp;");
	str = str.replaceAll(">", "&gt;");
	str = str.replaceAll("<", "&lt;");
	stream.print(str);
    }

    public void writeText(char str[], int start, int length)
    throws IOException {
	int pos;

	if (str == null)
	    return;
	if (inTag) {
	    stream.print(">");
	    inTag = false;
	}
	inText = true;
	pos = start;
	// Each run of plain characters is written in one call, with an entity for each special
	// character; pos marks where the pending run starts.
	for (int i = 0; i < length; i++)
	    switch (str[start + i]) {
	    case '<':
		stream.write(str, pos, start + i - pos);
		stream.print("&lt;");
		pos = start + i + 1;
		break;
	    case '>':
		stream.write(str, pos, start + i - pos);
		stream.print("&gt;");
		pos = start + i + 1;
		break;
	    case '&':
		stream.write(str, pos, start + i - pos);
		stream.print("&amp;");
		pos = start + i + 1;
		break;
	    default:
		break;
	    }
	stream.write(str, pos, start + length - pos);
    }

    public void startElement(String name) throws IOException {
	Iterator i;
	String prefix;
	String uri;

	if (inTag) {
	    stream.println(">");
	    inTag = false;
	}
	if (!inText) {
	    writeIndent(indent);
	}
	inText = false;
	inTag = true;
	stream.print("<");
	stream.print(name);
	// Each level adds two spaces, so a child element starts two columns to the right of its
	// parent.
	indent += 2;
	i = prefixes.keySet().iterator();
	while (i.hasNext()) {
	    prefix = (String) i.next();
	    uri = (String) prefixes.get(prefix);
	    if (prefix == null || prefix.length() <= 0) {
                writeAttribute("xmlns", uri);
            } else {
                writeAttribute("xmlns:" + prefix, uri);
            }
	}
	prefixes.clear();
    }

    public void endElement(String name) throws IOException {
	indent -= 2;
	// Nothing has been written since the start tag, so the element is closed as <name/>.
	if (inTag) {
	    stream.println("/>");
	} else {
	    if (!inText) {
                writeIndent(indent);
            }
	    stream.print("</");
	    stream.print(name);
	    stream.println(">");
	}
	inTag = false;
	inText = false;
    }

    public void writeAttribute(String name, String val)
    throws IOException {
	if (!inTag)
	    throw new IOException("Can't write attribute " + name
				  + " as we are not in a tag");
	stream.print(" ");
	stream.print(name);
	stream.print("=\"");
	val = val.replaceAll("&", "&amp;");
	val = val.replaceAll(">", "&gt;");
	val = val.replaceAll("<", "&lt;");
	val = val.replaceAll("\"", "&quot;");
	stream.print(val);
	stream.print("\"");
    }

    public void close() throws IOException {
	stream.flush();
	stream.close();
    }
}
