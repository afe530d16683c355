/*
 * Drawable content that a page can place with a transform. Implementations report whether they
 * carry their own size, can create a variant for another page number, and can hand back a PDF
 * template for repeated placement.
 */
package net.dalvebex.checkPPML;

import com.lowagie.text.pdf.PdfTemplate;

import java.awt.geom.AffineTransform;
import java.io.IOException;

public interface Content {
    public void display(PDFOutput output,AffineTransform transform) throws IOException;

    public Content create(int pageNr,float width,float height,String blendColorSpace) throws IOException;

    public void setPage(int pageNr,float width,float height) throws IOException;

    public boolean hasDimensions();

    public float getWidth();

    public float getHeight();

    public PdfTemplate getReusableContent(PDFOutput device, String blendColorSpace) throws IOException;
}
