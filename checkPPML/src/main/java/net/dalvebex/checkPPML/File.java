/*
 * Describes a file by its format, an optional source and a checksum, and writes it as one XML
 * element whose name defaults to FILE. It can also hold the path of a local copy, which starts as
 * null. compareTo orders files by source, then format, then checksum, so they can be sorted.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;

public class File implements XMLSerialisable,Comparable {
    protected String elementName;
    String format,src,checksum;
    String localCopy;

    public File(String format,String src,String checksum) {
        this.format=format;
        this.src=src;
        this.checksum=checksum;
        this.localCopy=null;
        elementName="FILE";
    }

    public File(String name,String format,String src,String checksum) {
        this.format=format;
        this.src=src;
        this.checksum=checksum;
        this.localCopy=null;
        elementName=name;
    }

    public void setLocalCopy(String fileName) {
        localCopy=fileName;
    }

    public String getLocalCopy() { return localCopy; }

    public String getChecksum() { return checksum; }

    /**
     * The Src attribute is left out when there is no source; format and checksum are always
     * written.
     */
    public void write(XMLWriter stream) throws IOException {
        stream.startElement(elementName);
        stream.writeAttribute("Format",format);
        if (src!=null) {
            stream.writeAttribute("Src",src);
        }
        stream.writeAttribute("Checksum",checksum);
        stream.endElement(elementName);
    }

    public int compareTo(java.lang.Object o) {
        File f=(File)o;
        // A missing source sorts before any present one, and two missing sources tie. Format and
        // checksum are compared without null checks, so they must be set.
        int result=src==null ? (f.src==null ? 0 : -1) : (f.src==null ? 1 : src.compareTo(f.src));
        if (result==0) {
            result=format.compareTo(f.format);
            if (result==0) {
                result=checksum.compareTo(f.checksum);
            }
        }
        return result;
    }
}
