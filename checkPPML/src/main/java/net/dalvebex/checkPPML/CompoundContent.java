/*
 * Renders a group of objects once into an iText PDF template and then places that template
 * wherever the group is displayed. The constructor creates the template with the group's
 * isolation, knockout, blend colour space and bounding box. It applies the group transform and
 * draws each child into the template through the parser, recursing through placeGroup for nested
 * groups. Because the content is fixed at construction, asking for another page always throws.
 */
package net.dalvebex.checkPPML;

import com.lowagie.text.pdf.PdfTemplate;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.Iterator;

public class CompoundContent implements Content {
    PdfTemplate content;

    public CompoundContent(PDFOutput output,Object group,Parser parser) throws IOException {
        content=output.createTemplate(group.isIsolated(),group.isKnockout(),
                group.getBlendColorSpace(),group.getBBox());
        PDFOutput groupOutput=output.getOutput(content);
        groupOutput.setupTransform(group.getTransform());
        Iterator i=group.getObjects();
        while (i.hasNext()) {
            Object object=(Object)i.next();
            // References and plain objects both go through placeObject; only nested groups take
            // the placeGroup path.
            if (object.isRef()) {
                parser.placeObject(groupOutput,object);
            } else if (object.isGroup()) {
                parser.placeGroup(groupOutput,object);
            } else {
                parser.placeObject(groupOutput, object);
            }
        }
        // The template is released only after every child has been drawn into it.
        groupOutput.releaseTemplate(content);
    }

    public void display(PDFOutput device, AffineTransform transform) throws IOException {
        device.place(content,transform);
    }

    public Content create(int pageNr,float width,float height,String blendColorSpace) throws IOException {
        throw new IOException("Can't change page number on a group");
    }

    public void setPage(int pageNr,float width,float height) throws IOException {
        throw new IOException("Can't change page number on a group");
    }

    /**
     * The size comes from the template, which was created from the group's bounding box.
     */
    public boolean hasDimensions() {
        return true;
    }

    public float getWidth() {
        return content.getWidth();
    }

    public float getHeight() {
        return content.getHeight();
    }

    /**
     * Returns the same template on every call; the blend colour space argument is not used.
     */
    public PdfTemplate getReusableContent(PDFOutput device,String blendColorSpace) throws IOException {
        return content;
    }

}
