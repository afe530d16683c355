/*
 * Describes a named resource with its format, type, optional subtype, checksum and file name. It
 * collects dependencies on File objects and on other Resources. It serialises itself as a RESOURCE
 * element whose children are the file dependencies and then the resource dependencies, each group
 * in the order added.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class Resource implements XMLSerialisable {
    /**
     * Raw Vectors holding File and Resource dependencies; write casts each element to
     * XMLSerialisable.
     */
    Vector files;
    Vector resources;
    String format;
    String name;
    String type;
    String subtype;
    String checksum;
    /**
     * Returned by getFileName but never written to the XML.
     */
    String fileName;

    public Resource(String format, String name, String type, String subtype,
                    String checksum, String fileName) {
        this.format = format;
        this.name = name;
        this.type = type;
        this.subtype = subtype;
        this.checksum = checksum;
        this.fileName = fileName;
        files = new Vector();
        resources = new Vector();
    }

    public void addDependency(File file) {
        files.add(file);
    }

    public void addDependency(Resource resource) {
        resources.add(resource);
    }

    /**
     * Exposes only the Resource dependencies; file dependencies are used only by write.
     */
    public Iterator getResourceDependencies() {
        return resources.iterator();
    }

    /**
     * Format, Name, Type and Checksum are always written, and SubType only when it is non-null.
     * Duplicate dependencies are written once per addition.
     */
    public void write(XMLWriter stream) throws IOException {
        stream.startElement("RESOURCE");
        stream.writeAttribute("Format", format);
        stream.writeAttribute("Name", name);
        stream.writeAttribute("Type", type);
        if (subtype != null) stream.writeAttribute("SubType", subtype);
        stream.writeAttribute("Checksum", checksum);
        int nrOfFiles = files.size();
        for (int i = 0; i < nrOfFiles; i++) {
            XMLSerialisable dependency = (XMLSerialisable) files.get(i);
            dependency.write(stream);
        }
        int nrOfResources = resources.size();
        for (int i = 0; i < nrOfResources; i++) {
            XMLSerialisable dependency = (XMLSerialisable) resources.get(i);
            dependency.write(stream);
        }
        stream.endElement("RESOURCE");
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getFileName() {
        return fileName;
    }
}
