/*
 * Opens a PDF and checks that its info dictionary declares a PPML/VDX version and conformance. It
 * logs warnings for unexpected values and throws when either entry is missing. It also records
 * which catalog key holds the data, and getPPMLStream later uses that flag to pull the embedded
 * PPML out of the catalog as an in-memory stream.
 */
package net.dalvebex.checkPPML;

import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VDXInput
extends PdfReader {
    Logger logger = Logger.getLogger("Parser");

    static final PdfName VDX_KEY = new PdfName("PPMLVDXData");

    static final PdfName CGATS_VDX_KEY = new PdfName("GTS_PPMLVDXData");

    static final String VERSION_KEY = "GTS_PPMLVDXVersion";

    static final String CONFORMANCE_KEY = "GTS_PPMLVDXConformance";

    static final String PDFX_VERSION_KEY = "GTS_PDFXVersion";

    /**
     * True for the PPML/VDX:2001 and PPML/VDX:2002 versions and for any unrecognised version;
     * false only for PPMLVDX:2001, whose data sits under the unprefixed key.
     */
    boolean isCGATS;

    public VDXInput(String filename) throws IOException {
        super(filename);
        HashMap info;
        String version;
        String conformance;
        String pdfxVersion;

        info = getInfo();
        version = (String) info.get(VERSION_KEY);
        conformance = (String) info.get(CONFORMANCE_KEY);
        // Both entries are required; if either is missing the constructor throws, so no VDXInput
        // is returned.
        if (version != null && conformance != null) {
            isCGATS = true;
            if (version.equals("PPML/VDX:2002")) {
                if (!conformance.equals("PPML/VDX-Strict:2002"))
                    logger.log(Level.WARNING, filename
                            + ": file is not a conforming PPML/VDX-Strict:2002 file");
            } else if (version.equals("PPML/VDX:2001")) {
                if (!conformance.equals("PPML/VDX-Strict:2001"))
                    logger.log(Level.WARNING, filename
                            + ": file is not a conforming PPML/VDX-Strict:2001 file");
            } else if (version.equals("PPMLVDX:2001")) {
                if (!conformance.equals("PPMLVDX2:2001"))
                    logger.log(Level.WARNING, filename
                            + ": file is not a conforming PPML/VDX-Strict file");
                isCGATS = false;
            } else {
                logger.log(Level.WARNING, filename
                        + ": file is not a conforming PPML/VDX-Strict file");
            }
            if (isCGATS) {
                // The PDF/X check applies only to the prefixed variants, and a missing or other
                // PDF/X version only logs a warning.
                pdfxVersion = (String) info.get(PDFX_VERSION_KEY);
                if (pdfxVersion == null) {
                    logger.log(Level.WARNING, filename
                            + ": file is not a conforming PDF/X file");
                } else {
                    if (pdfxVersion.equals("PDF/X-3:2001") || pdfxVersion.equals("PDF/X-1a:2003"))
                        ;
                    else {
                        logger.log(Level.WARNING, filename
                                + ": file is not a conforming PDF/X-1a or PDF/X-3 file");
                    }
                }
            }
        } else {
            throw new IOException("file is not a conforming PPML/VDX-Strict file");
        }
    }

    public InputStream getPPMLStream() throws IOException {
        PdfObject object;
        byte[] data;

        object = getCatalog().get(isCGATS ? CGATS_VDX_KEY : VDX_KEY);
        // The catalog entry may be a reference, so it is resolved before the stream test. A
        // missing entry and a value that is not a stream both throw.
        if (object != null && object.isIndirect())
            object = PdfReader.getPdfObject(object);
        if (object != null)
            if (object.isStream()) {
                data = getStreamBytes((PRStream) object);
                return new ByteArrayInputStream(data);
            } else {
                throw new IOException("file does not contain the VDX key");
            }
        else {
            throw new IOException("file does not contain the VDX key");
        }
    }
}
