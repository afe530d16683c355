/*
 * Writes PDF output through iText: the public constructor only creates the document and a writer
 * on the file, and the first startPage opens the document and loads the ICC colour spaces. Every
 * drawing call goes to the shared content byte cb. That is either the page's direct content or a
 * template, and makeReusable, getOutput and createGroup redirect it. Outlines are kept as a stack
 * of Outline nodes tied to the page number at which they began, and they become PDF bookmarks when
 * a page starts. Callers bracket setupClip, setupTransform and rotated placements with save and
 * restore, and finish with close.
 */
package net.dalvebex.checkPPML;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfGState;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfString;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfTransparencyGroup;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PDFOutput {
    Document document;
    PdfWriter writer;
    /**
     * Target of every drawing call, set to the writer's direct content on open, to a template by
     * getOutput, temporarily to a form by makeReusable, and to null by endGroup.
     */
    PdfContentByte cb;
    String fileName;
    /**
     * AWT-parsed profiles for the same three resources whose PDF colour-space arrays are held
     * below.
     */
    ICC_Profile sRGBProfile;
    ICC_Profile swopProfile;
    ICC_Profile grayProfile;
    /**
     * Arrays of the form [/ICCBased ref], installed by startPage as the page's DefaultGray,
     * DefaultRGB and DefaultCMYK.
     */
    PdfObject sRGBColorspace;
    PdfObject swopColorspace;
    PdfObject grayColorspace;
    /**
     * Template this output draws into when made by getOutput; null on the top-level output.
     */
    PdfTemplate group;

    /**
     * Innermost open outline; startOutline pushes a child and endOutline pops to the parent.
     */
    Outline currentOutline;
    /**
     * One-based number of the page the next startPage creates; an outline started now is bound to
     * that page.
     */
    int nextPageNr;

    /**
     * Bookmark recorded before its PDF counterpart exists; pdfOutline stays null until addOutline
     * creates it once.
     */
    static class Outline {
        String label;
        Outline parent;
        int pageNr;
        PdfOutline pdfOutline;

        public Outline(Outline parent, String label, int pageNr) {
            this.label = label;
            this.parent = parent;
            this.pageNr = pageNr;
            this.pdfOutline = null;
        }
    }

    /**
     * Called only from startPage for the first page, so the page size has been set before open.
     * The direct content and the colour-space streams are taken after opening. Any failure is
     * rethrown as an IOException carrying only the message.
     */
    private void startDocument() throws IOException {
        try {
            // Document.compress is static, so debug mode turns off compression for every document,
            // not just this one.
            Document.compress = !ManifestGenerator.debugMode;
            document.open();
            cb = writer.getDirectContent();
            grayProfile = loadICCProfile("icm/gray.icm");
            sRGBProfile = loadICCProfile("icm/srgb.icm");
            swopProfile = loadICCProfile("icm/swop.icm");

            grayColorspace = loadICCProfile("icm/gray.icm", 1);
            sRGBColorspace = loadICCProfile("icm/srgb.icm", 3);
            swopColorspace = loadICCProfile("icm/swop.icm", 4);
        } catch (Exception e) {
            throw new IOException("Error creating PDF file " + fileName + ": "
                                  + e.getMessage());
        }
    }

    /**
     * Copies the shared writer, document, profiles and colour spaces for a nested group output,
     * but starts with no open outline and page counter 1.
     */
    private PDFOutput(PDFOutput output) {
        document = output.document;
        cb = output.cb;
        writer = output.writer;
        fileName = output.fileName;
        grayColorspace = output.grayColorspace;
        sRGBColorspace = output.sRGBColorspace;
        swopColorspace = output.swopColorspace;
        grayProfile = output.grayProfile;
        sRGBProfile = output.sRGBProfile;
        swopProfile = output.swopProfile;
        group = output.group;
        currentOutline = null;
        nextPageNr = 1;
    }

    /**
     * Nothing is opened here; the document is opened by the first startPage so that the page size
     * can be chosen first.
     */
    public PDFOutput(String title, String fileName) throws IOException {
        try {
            document = new Document();
            writer = PdfWriter.getInstance(document,
                                           new FileOutputStream(fileName));
            document.addCreator("CheckPPML " + ManifestGenerator.getVersion()
                                + " by PODi");
            Document.compress = !ManifestGenerator.debugMode;
            this.fileName = fileName;
            group = null;
            currentOutline = null;
            nextPageNr = 1;

            if (title != null) document.addTitle(title);
        } catch (Exception e) {
            throw new IOException("Error creating PDF file " + fileName + ": "
                                  + e.getMessage());
        }
    }

    /**
     * Reads a classpath resource through the system class loader and parses it, closing the stream
     * in finally even when parsing throws.
     */
    private ICC_Profile loadICCProfile(String name) throws IOException {
        InputStream ICCProfileStream;
        ICCProfileStream = ClassLoader.getSystemResourceAsStream(name);
        try {
            return ICC_Profile.getInstance(ICCProfileStream);
        } finally {
            ICCProfileStream.close();
        }
    }

    /**
     * Copies the whole resource into memory and wraps it in a Flate-compressed stream with /N set
     * to the channel count. For example, swop.icm with 4 gives /N 4. The stream is written to the
     * writer body at once, and the method returns the array [/ICCBased ref].
     */
    private PdfObject loadICCProfile(String name, int components)
        throws IOException {
        InputStream ICCProfileStream;
        ICCProfileStream = ClassLoader.getSystemResourceAsStream(name);
        ByteArrayOutputStream profileData = new ByteArrayOutputStream();
        byte[] buffer = new byte[512];
        int count;

        // read returns -1 at end of stream, which ends the loop.
        while ((count = ICCProfileStream.read(buffer)) > 0) {
            profileData.write(buffer, 0, count);
        }
        ICCProfileStream.close();

        PdfStream profile = new PdfStream(profileData.toByteArray());
        profile.flateCompress();
        profile.put(PdfName.N, new PdfNumber(components));

        PdfArray colorSpace = new PdfArray();
        colorSpace.add(PdfName.ICCBASED);
        colorSpace.add(writer.addToBody(profile).getIndirectReference());

        return colorSpace;
    }

    /**
     * Does nothing when no page was ever started, since only startPage opens the document.
     */
    public void close() throws IOException {
        if (document.isOpen()) {
            document.close();
        }
    }

    public void startPage(float width, float height) throws IOException {
        startPage(0, 0, width, height);
    }

    /**
     * Creates bookmarks from the root down. Recursion builds missing parents first, a null outline
     * maps to the root, and an already created node is returned as is, so each Outline yields one
     * PdfOutline. The destination fits the width of the page recorded when the outline was
     * started.
     */
    private PdfOutline addOutline(Outline outline) {
        if (outline == null) return writer.getRootOutline();
        if (outline.pdfOutline != null) return outline.pdfOutline;

        PdfOutline parent = addOutline(outline.parent);
        PdfDestination destination = new PdfDestination(PdfDestination.FITH);
        destination.addPage(writer.getPageReference(outline.pageNr));
        outline.pdfOutline =
                new PdfOutline(parent, destination, outline.label);
        return outline.pdfOutline;
    }

    /**
     * The size is set before newPage or open so that it applies to the page being started. The
     * counter then advances. For example, the first call begins page 1 and sets nextPageNr to 2,
     * so an outline started before the call points at page 1. Bookmarks are created next, and then
     * the default colour spaces are set, which maps device colours on this page to the ICC
     * profiles.
     */
    public void startPage(float llx, float lly,
                          float urx, float ury) throws IOException {
        try {
            document.setPageSize(new Rectangle(llx, lly, urx, ury));
            if (document.isOpen()) {
                document.newPage();
            } else startDocument();
            nextPageNr++;
            // Runs on every page start, so an outline opened since the previous page gets its
            // bookmark now.
            addOutline(currentOutline);
            cb.setDefaultColorspace(PdfName.DEFAULTGRAY, grayColorspace);
            cb.setDefaultColorspace(PdfName.DEFAULTRGB, sRGBColorspace);
            cb.setDefaultColorspace(PdfName.DEFAULTCMYK, swopColorspace);
        } catch (Exception e) {
            e.printStackTrace();
            throw new IOException("Error creating new PDF page: "
                                  + e.getMessage());
        }
    }

    /**
     * Writes an empty save/restore pair (q Q), so the page still has a content stream.
     */
    public void makeEmptyPage() throws IOException {
        cb.saveState();
        cb.restoreState();
    }

    public void save() throws IOException {
        cb.saveState();
    }

    /**
     * Traces the area's outline into cb, intersects the clip with it, and ends the path unpainted.
     * The clip lasts until the enclosing restore. Only move, line and close segments are accepted,
     * and any other segment throws IOException. An empty area gives a closed zero-size path, which
     * clips everything away.
     */
    public void setupClip(Area clip) throws IOException {
        // Six slots because PathIterator fills up to three coordinate pairs per segment.
        double[] points = new double[6];

        if (!clip.isEmpty()) {
            for (PathIterator it =
                         clip.getPathIterator(null); !it.isDone(); it.next()) {
                int segmentType = it.currentSegment(points);

                if (segmentType == PathIterator.SEG_MOVETO) {
                    cb.moveTo((float) points[0], (float) points[1]);
                } else if (segmentType == PathIterator.SEG_LINETO) {
                    cb.lineTo((float) points[0], (float) points[1]);
                } else if (segmentType == PathIterator.SEG_CLOSE) {
                    cb.closePath();
                } else // @todo: implement curves
                    throw new IOException("Only area's with straight lines "
                                          + "are currently supported");
            }
        } else { // @todo: figure out how to sensibly make this work
            cb.moveTo(0, 0);
            cb.closePath();
        }
        // In PDF a clip operator must be followed by a path-painting operator, and newPath
        // supplies n, which paints nothing.
        cb.clip();
        cb.newPath();
    }

    public void setupTransform(AffineTransform transform) throws IOException {
        cb.transform(transform);
    }

    public void restore() throws IOException {
        cb.restoreState();
    }

    /**
     * Clips first and then lets the content draw itself. There is no save or restore here, so the
     * clip remains in force for the caller.
     */
    public void place(AffineTransform transform, Area clip,
                      Content content) throws IOException {
        setupClip(clip);
        content.display(this, transform);
    }

    /**
     * Imports the given page of the reader through the writer and returns it. When the writer
     * returns no page, null is passed through.
     */
    public PdfImportedPage getImportedPage(PdfReader reader, int pageNr,
                                           String blendColorSpace) throws IOException {
        PdfImportedPage page = writer.getImportedPage(reader, pageNr);
        if (page != null) {
            PdfTransparencyGroup group = new PdfTransparencyGroup();
            group.setIsolated(true);
            group.setKnockout(false);
            // @todo: support CalGray and Lab somehow
            if (blendColorSpace == null || blendColorSpace.equals("CMYK"))
                group.put(PdfName.CS, PdfName.DEVICECMYK);
            else if (blendColorSpace.equals("RGB"))
                group.put(PdfName.CS, PdfName.DEVICERGB);
            group.put(PdfName.NAME, new PdfString(blendColorSpace));

            // iText 2.1.7 refuses a group on an imported page (earlier versions never wrote it): page.setGroup(group);
        }
        return page;
    }

    /**
     * First concatenates a rotation to cb so the page is turned clockwise inside its own box. In
     * case 90 a point (x,y) becomes (y, width−x), so the corner (width,0) lands on the origin. In
     * case 180 it becomes (width−x, height−y). The rotation stays in the graphics state, so
     * callers wrap this in save and restore. The page is then drawn with the transform's matrix
     * and released at once.
     */
    public void place(PdfImportedPage page, int rotate,
                      AffineTransform transform) throws IOException {
        // Very dodgy pdf rotation support to say the least...
        switch (rotate) {
            case 0:
                break;
            case 90:
                cb.transform(new AffineTransform(0, -1, 1, 0, 0,
                                                 page.getWidth()));
                break;
            case 180:
                cb.transform(new AffineTransform(-1, 0, 0, -1, page.getWidth(),
                                                 page.getHeight()));
                break;
            case 270:
                cb.transform(new AffineTransform(0, 1, -1, 0,
                                                 page.getHeight(), 0));
                break;
            default:
                throw new IOException("Rotation should be a multiple of 90 "
                                      + "degrees");

        }
        // Arguments follow PDF's a b c d e f order, so shearY is b and shearX is c.
        cb.addTemplate(page, (float) transform.getScaleX(),
                       (float) transform.getShearY(),
                       (float) transform.getShearX(),
                       (float) transform.getScaleY(),
                       (float) transform.getTranslateX(),
                       (float) transform.getTranslateY());
        // Releasing writes the imported page's XObject to the output right after its single
        // placement.
        writer.releaseTemplate(page);
    }

    public void releaseTemplate(PdfTemplate page) throws IOException {
        writer.releaseTemplate(page);
    }

    /**
     * Renders content once into a width×height form inside an isolated knockout group and returns
     * it for repeated placement. cb points at the form during display and is put back afterwards,
     * but if display throws it stays on the form. The group colour space is DeviceCMYK for null or
     * "CMYK", DeviceRGB for "RGB", and none otherwise.
     */
    public PdfTemplate makeReusable(float width, float height,
                                    Content content, String blendColorSpace) throws IOException {
        PdfTemplate form = PdfTemplate.createTemplate(writer, width, height);
        PdfTransparencyGroup transparencyGroup = new PdfTransparencyGroup();
        transparencyGroup.setIsolated(true);
        transparencyGroup.setKnockout(true);
        if (blendColorSpace == null || blendColorSpace.equals("CMYK"))
            transparencyGroup.put(PdfName.CS, PdfName.DEVICECMYK);
        else if (blendColorSpace.equals("RGB"))
            transparencyGroup.put(PdfName.CS, PdfName.DEVICERGB);
        transparencyGroup.put(PdfName.NAME, new PdfString(blendColorSpace));
        form.setGroup(transparencyGroup);

        PdfContentByte saved = cb;
        cb = form;
        content.display(this, new AffineTransform());
        cb = saved;
        writer.releaseTemplate(form);
        return form;
    }

    /**
     * Creates a template with zero size whose extent comes from bbox, tagged as a transparency
     * group with the given isolation and knockout flags. The colour space follows the same rule as
     * makeReusable.
     */
    public PdfTemplate createTemplate(boolean isolated, boolean knockout,
                                      String blendColorSpace,
                                      Rectangle bbox) {
        PdfTemplate group = PdfTemplate.createTemplate(writer, 0, 0);
        group.setBoundingBox(bbox);
        PdfTransparencyGroup transparencyGroup = new PdfTransparencyGroup();
        transparencyGroup.setIsolated(isolated);
        transparencyGroup.setKnockout(knockout);
        if (blendColorSpace == null || blendColorSpace.equals("CMYK"))
            transparencyGroup.put(PdfName.CS, PdfName.DEVICECMYK);
        else if (blendColorSpace.equals("RGB"))
            transparencyGroup.put(PdfName.CS, PdfName.DEVICERGB);
        transparencyGroup.put(PdfName.NAME, new PdfString(blendColorSpace));
        group.setGroup(transparencyGroup);
        return group;
    }

    /**
     * Returns a sibling output that shares the writer and document but draws into the template;
     * this object's cb is left unchanged.
     */
    public PDFOutput getOutput(PdfTemplate group) {
        PDFOutput result = new PDFOutput(this);
        result.group = group;
        result.cb = result.group;
        return result;
    }

    /**
     * Places the new group template at the origin of the current content straight away. Drawing
     * done later through the returned output fills it, and the template is written when that
     * output's endGroup releases it.
     */
    public PDFOutput createGroup(boolean isolated, boolean knockout,
                                 String blendColorSpace,
                                 Rectangle bbox) {
        PDFOutput result = getOutput(createTemplate(isolated, knockout,
                                                    blendColorSpace, bbox));

        cb.addTemplate(result.group, 0, 0);

        return result;
    }

    public PdfTemplate getGroup() {
        return group;
    }

    /**
     * A null blend mode makes this do nothing, so opacity and softmask are ignored as well. A
     * softmask takes priority over opacity and becomes a Luminosity mask with the template as
     * group G and a backdrop of four zeros. Otherwise a negative opacity leaves fill opacity
     * unset.
     */
    public void setBlendMode(String blendMode, double opacity,
                             PdfTemplate softmask) {
        if (blendMode == null) return;
        PdfGState gstate = new PdfGState();
        gstate.setAlphaIsShape(false);
        gstate.setBlendMode(new PdfName(blendMode));
        if (softmask != null) {
            PdfDictionary smaskDict = new PdfDictionary();
            smaskDict.put(PdfName.S, new PdfName("Luminosity"));
            float[] white = new float[] { 0.0f, 0.0f, 0.0f, 0.0f };
            smaskDict.put(PdfName.BC, new PdfArray(white));
            smaskDict.put(new PdfName("G"), softmask.getIndirectReference());
            gstate.put(PdfName.SMASK, smaskDict);
        } else if (opacity >= 0.0) gstate.setFillOpacity((float) opacity);
        cb.setGState(gstate);
    }

    /**
     * Writes the group template to the output and leaves this output without a content byte, so
     * any drawing call afterwards fails.
     */
    public void endGroup() throws IOException {
        writer.releaseTemplate(group);
        cb = null; // @todo: restore old contentbyte
    }

    /**
     * Draws a template with the transform's six matrix values in PDF order, rethrowing iText
     * errors as IOException.
     */
    public void place(PdfTemplate template,
                      AffineTransform transform) throws IOException {
        try {
            cb.addTemplate(template, (float) transform.getScaleX(),
                           (float) transform.getShearY(),
                           (float) transform.getShearX(),
                           (float) transform.getScaleY(),
                           (float) transform.getTranslateX(),
                           (float) transform.getTranslateY());
        } catch (Exception e) {
            throw new IOException("Error reusing template on PDF page: "
                                  + e.getMessage());
        }
    }

    /**
     * Combines the image's own matrix with the transform. preConcatenate makes combined equal to
     * transform × image matrix, so the image matrix is applied first and the transform after it.
     */
    public void place(Image image,
                      AffineTransform transform) throws IOException {
        try {
            AffineTransform combined = new AffineTransform(image.matrix());
            combined.preConcatenate(transform);
            cb.addImage(image, (float) combined.getScaleX(),
                        (float) combined.getShearY(),
                        (float) combined.getShearX(),
                        (float) combined.getScaleY(),
                        (float) combined.getTranslateX(),
                        (float) combined.getTranslateY());
        } catch (Exception e) {
            throw new IOException("Error adding image to PDF page: "
                                  + e.getMessage());
        }
    }

    /**
     * Outlines the text in Helvetica with 0.25-point strokes, at a 45-degree angle, near the page
     * centre. The font size makes the rotated 1-point bounding box fit the page. For example, a
     * box 10 wide and 1 high rotates to about 7.78 by 7.78, and on a 595×842 page the size is
     * min(76.5, 108.2) = 76.5.
     */
    public void addWaterMark(String text) throws IOException {
        try {
            // Here we use Helvetica, a built-in font with known metrics
            BaseFont bf =
                BaseFont.createFont("Helvetica", "Cp1252", true);
            Rectangle rect = document.getPageSize();
            float width = bf.getWidthPoint(text, 1);
            float ascent = bf.getAscentPoint(text, 1);
            float descent = bf.getDescentPoint(text, 1);
            Area bbox = new Area(new Rectangle2D.Float(0, 0, width,
                                                       ascent - descent));
            // Rotation by π/4 about the origin; only the bounds are used afterwards, so the origin
            // does not matter.
            bbox.transform(AffineTransform.getRotateInstance(Math.PI / 4));
            Rectangle2D rotatedBBox = bbox.getBounds2D();
            float size =
                (float) Math.min(rect.getWidth() / rotatedBBox.getWidth(),
                                 rect.getHeight() / rotatedBBox.getHeight());
            cb.beginText();
            cb.setLineWidth(0.25f);
            cb.setFontAndSize(bf, size);
            cb.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_STROKE);
            // TODO: get dimensions and position right
            cb.showTextAligned(Element.ALIGN_CENTER, text,
                               (rect.getRight() + rect.getLeft()) / 2 +
                               0.25f * (float) Math.sqrt(2.0) * ascent * size,
                               (rect.getBottom() + rect.getTop()) / 2 -
                               0.25f * (float) Math.sqrt(2.0) * ascent * size,
                               45);
            cb.endText();
        } catch (Exception e) {
            throw new IOException("Error adding watermark to PDF page: "
                                  + e.getMessage());
        }
    }

    /**
     * Pushes an outline bound to the page the next startPage will create; its bookmark is created
     * then.
     */
    public void startOutline(String label) {
        currentOutline =
                new Outline(currentOutline, label, nextPageNr);
    }

    /**
     * Pops to the parent; calling it with no open outline throws NullPointerException.
     */
    public void endOutline() {
        currentOutline = currentOutline.parent;
    }
}
