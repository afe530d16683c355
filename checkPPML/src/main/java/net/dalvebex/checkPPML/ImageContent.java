/*
 * Loads one page of a TIFF or JPEG file through ImageIO, works out its size in points from
 * resolution metadata when the file has it, and turns the pixels into a raw 8-bit iText image. The
 * constructor calls setPage, which does all the reading, and create builds a new instance for
 * another page of the same file. The first getReusableContent call wraps the image in a template
 * and drops the raw image, after which display places the cached template. A page number past the
 * file's page count leaves nothing to draw.
 */
package net.dalvebex.checkPPML;

import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.FileImageInputStream;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ImageContent implements Content {
    /**
     * nrOfPages is the count reported by the reader; pageNr counts from 1 once set.
     */
    int nrOfPages;
    int pageNr;
    String fileName;
    float width,height;
    Image image;
    String type;
    /**
     * True only when resolution metadata has replaced the caller's width and height.
     */
    boolean dimensionsSpecified;
    String blendColorSpace;
    PdfTemplate cachedImage;

    /**
     * Only image/tiff and image/jpeg are accepted; any other MIME type throws before the file is
     * opened.
     */
    public ImageContent(String fileName,String mimetype,int pageNr,float width,float height,String blendColorSpace) throws IOException {
        if (mimetype.equals("image/tiff")) {
            type=mimetype;
        } else if (mimetype.equals("image/jpeg")) {
            type=mimetype;
        } else {
            throw new IOException("Unsupported image format "+mimetype);
        }
        this.fileName=fileName;
        this.blendColorSpace=blendColorSpace;
        setPage(pageNr,width,height);
    }

    public Content create(int pageNr,float width,float height,String blendColorSpace) throws IOException {
        return new ImageContent(fileName,type,pageNr,width,height,blendColorSpace);
    }

    /**
     * Combines two signed bytes into an unsigned big-endian 16-bit value: bytes 0x01 and 0xF4
     * (-12) give 256 + 244 = 500.
     */
    private int decodeShort(byte c1,byte c2) {
        int value;
        if (c1<0) {
            value=c1+256;
        } else {
            value=c1;
        }
        value<<=8;
        if (c2<0) {
            value|=c2+256;
        } else {
            value|=c2;
        }
        return value;
    }

    public void setPage(int pageNr,float width,float height) throws IOException {
        java.io.File fileInfo=new java.io.File(fileName);
        FileImageInputStream stream=new FileImageInputStream(fileInfo);
        try {
            ImageReader decoder=null;
            // Each reader registered for the MIME type is tried until one reports at least one
            // image; the loop exits with decoder set to the last reader tried.
            Iterator<ImageReader> it=ImageIO.getImageReadersByMIMEType(type);
            if (it==null) {
                throw new IOException("Images of type "+type+" are not supported");
            }
            while (it.hasNext()) {
                decoder=it.next();
                try {
                    decoder.setInput(stream);
                    // getNumImages(true) may scan the whole file to count pages; a reader that
                    // fails is logged and treated as finding none.
                    nrOfPages=decoder.getNumImages(true);
                } catch (Throwable t) {
                    System.err.println("Error reading image:"+t);
                    nrOfPages=0;
                }
                if (nrOfPages>0) {
                    break;
                }
            }
            if (decoder==null) {
                throw new IOException("Images of type "+type+" are not supported");
            }
            if (nrOfPages<=0) {
                throw new IOException("Error reading image");
            }
            // A negative page number means a single-page file is expected and maps to page 1; zero
            // is rejected because pages count from 1.
            if (pageNr<0 && nrOfPages!=1) {
                throw new IOException("Image file "+fileName+" has "+nrOfPages+" pages in stead of the expected 1");
            }
            if (pageNr==0) {
                throw new IOException("Index "+pageNr+" is out of range, image file "+fileName+" has "+nrOfPages+" pages");
            }
            if (pageNr<0) {
                this.pageNr=1;
            } else {
                this.pageNr=pageNr;
            }
            // The caller's size is kept unless the metadata below replaces it.
            this.width=width;
            this.height=height;
            dimensionsSpecified=false;
            // A page past the end is not an error: image stays null and display draws nothing.
            if (this.pageNr>nrOfPages) {
                image=null;
                return;
            }
            // The reader counts images from 0, hence the -1.
            BufferedImage bufferedImage=decoder.read(this.pageNr-1);
            try {
            IIOMetadata metadata=decoder.getImageMetadata(this.pageNr-1);
            Node metadataTree=metadata.getAsTree(metadata.getNativeMetadataFormatName());
            XPathFactory factory=XPathFactory.newInstance();
            XPath xpath=factory.newXPath();
            // For TIFF the unit value is read first; only units 2 and 3 set the size, and any
            // other unit, including 1, keeps the caller's size.
            if (type.equals("image/tiff") && metadataTree!=null) {
                // XPath sees the children and attribute values of a plain DOM copy of the metadata only
                DOMResult copy=new DOMResult();
                TransformerFactory.newInstance().newTransformer().transform(new DOMSource(metadataTree),copy);
                String unit=(String)xpath.evaluate("//TIFFField[@number='296']/TIFFShorts/TIFFShort[1]/@value",
                        copy.getNode(),XPathConstants.STRING);
                if (unit!=null && !unit.equals("1")) {
                    // the resolutions are rationals, written as numerator/denominator
                    Double xres=(Double)xpath.evaluate(
                            "substring-before(//TIFFField[@number='282']/TIFFRationals/TIFFRational[1]/@value,'/')"
                            +" div substring-after(//TIFFField[@number='282']/TIFFRationals/TIFFRational[1]/@value,'/')",copy.getNode(),XPathConstants.NUMBER);
                    Double yres=(Double)xpath.evaluate(
                            "substring-before(//TIFFField[@number='283']/TIFFRationals/TIFFRational[1]/@value,'/')"
                            +" div substring-after(//TIFFField[@number='283']/TIFFRationals/TIFFRational[1]/@value,'/')",copy.getNode(),XPathConstants.NUMBER);
                    if (unit.equals("2")) { // in dpi
                        // Points are 1/72 inch, so 600 pixels at 300 dpi give 600*72/300 = 144
                        // points.
                        this.width=bufferedImage.getWidth()*72/xres.floatValue();
                        this.height=bufferedImage.getHeight()*72/yres.floatValue();
                        dimensionsSpecified=true;
                    } else if (unit.equals("3")) { // in dpcm
                        // Dots per centimetre are converted at 2.54 cm per inch, so 600 pixels at
                        // 118 dpcm give 600*72/2.54/118, about 144.1 points.
                        this.width=bufferedImage.getWidth()*72/2.54f/xres.floatValue();
                        this.height=bufferedImage.getHeight()*72/2.54f/yres.floatValue();
                        dimensionsSpecified=true;
                    }
                }
            } else if (type.equals("image/jpeg") && metadataTree!=null) {
                // For JPEG the JFIF node gives the unit and densities; any unit other than 1 or 2
                // keeps the caller's size.
                Element jfif=(Element)xpath.evaluate("//app0JFIF",metadataTree,XPathConstants.NODE);
                if (jfif!=null) {
                    // A missing attribute makes parseInt throw, and the catch below then keeps the
                    // caller's size.
                    int unit=Integer.parseInt(jfif.getAttribute("resUnits"));
                    int xres=Integer.parseInt(jfif.getAttribute("Xdensity"));
                    int yres=Integer.parseInt(jfif.getAttribute("Ydensity"));
                    if (unit==1) { // in dpi
                        this.width=bufferedImage.getWidth()*72.0f/xres;
                        this.height=bufferedImage.getHeight()*72.0f/yres;
                        dimensionsSpecified=true;
                    } else if (unit==2) { // in dpcm
                        this.width=bufferedImage.getWidth()*72/2.54f/xres;
                        this.height=bufferedImage.getHeight()*72/2.54f/yres;
                        dimensionsSpecified=true;
                    }
                }
            }
            } catch (Exception e) {
                // do nothing; just don't have the DPI properties
            }
            // The image is anchored at the origin and scaled to the final width and height in
            // points.
            image=createRawImage(bufferedImage);
            image.setAbsolutePosition(0,0);
            image.scaleAbsolute(this.width,this.height);
        } catch (Throwable e) {
            e.printStackTrace(System.err);
            throw new IOException("Error reading image "+fileName+": "+e);
        } finally {
           if (stream!=null) {
                stream.close();
            }
        }
    }

    private Image createRawImage(BufferedImage bufferedImage) throws Exception {
        int width=bufferedImage.getWidth();
        int height=bufferedImage.getHeight();
        // The colour component count leaves out alpha, and the bit depth of the first component is
        // used for all components.
        int components=bufferedImage.getColorModel().getNumColorComponents();
        int bpc=bufferedImage.getColorModel().getComponentSize(0);
        // range becomes 2^bpc - 1: 255 for 8 bits, 1 for 1 bit and 65535 for 16 bits.
        int range=1;
        while (bpc>=1) {
            bpc--;
            range*=2;
        }
        range--;
        byte[] data=new byte[width*height*components];
        Raster raster=bufferedImage.getData();
        int pos=0;
        // The extra slot takes an alpha sample when the raster has one; that sample is not copied,
        // so alpha is dropped.
        int[] pixel=new int[components+1];
        for (int y=0;y<height;y++) {
            for (int x=0;x<width;x++) {
                raster.getPixel(x,y,pixel);
                for (int c=0;c<components;c++) {
                    // Samples are scaled to 0..255 with integer arithmetic, so a 16-bit 32768
                    // gives 32768*255/65535 = 127 and a 1-bit 1 gives 255. Data is stored row by
                    // row with the components interleaved.
                    data[pos++]=(byte)Math.round(pixel[c]*255/range);
                }
            }            
        }
        return Image.getInstance(width,height,components,8,data);
    }

    /**
     * Builds the template once from this content at its size and frees the raw image. Later calls
     * return the cache, and a page past the end returns null.
     */
    public PdfTemplate getReusableContent(PDFOutput device,String blendColorSpace) throws IOException {
        if (cachedImage==null && image!=null) {
            cachedImage=device.makeReusable(width,height,this,blendColorSpace);
            image=null; // no longer needed
        }
        return cachedImage;
    }

    /**
     * Prefers the cached template; when neither template nor image exists, nothing is drawn.
     */
    public void display(PDFOutput device, AffineTransform transform) throws IOException {
        if (cachedImage!=null) {
            device.place(cachedImage,transform);
        } else if (image!=null) {
            device.place(image,transform);
        }
       
    }

    public boolean hasDimensions() {
        return dimensionsSpecified;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
