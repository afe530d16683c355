/*
 * Runs the package's command-line tools through their main methods against files made in a
 * temporary folder. A tool's console output is caught by redirecting both standard streams into
 * one buffer. Results are checked from the written PDF, the caught text or a parsed document.
 */
package net.dalvebex.checkPPML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.xml.transform.Transformer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;

public class ToolsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes the text as UTF-8 under the temporary root and creates parent folders first, so a
	 * name may contain subfolders.
	 */
	java.io.File write(String name, String text) throws Exception {
		java.io.File f = new java.io.File(folder.getRoot(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}

	/**
	 * Like Runnable but allowed to throw checked exceptions, so a main method that declares
	 * Exception fits in a lambda.
	 */
	interface Main {
		void run() throws Exception;
	}

	/**
	 * Both streams share one buffer, so standard output and error text appear in the order
	 * written. The originals are restored in finally even if main throws; otherwise later tests
	 * would print into this buffer.
	 */
	static String capture(Main main) throws Exception {
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		System.setOut(new PrintStream(output, true));
		System.setErr(new PrintStream(output, true));
		try {
			main.run();
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
		return output.toString("UTF-8");
	}

	@Test
	public void combinePDFPutsEverySourcePageOnAnA4Page() throws Exception {
		// The PDF sits one folder below the JPEG, so the expected page count needs the subfolder
		// to be searched too.
		java.io.File sub = folder.newFolder("in", "sub");
		// Two pages of 100 by 100 points, far smaller than the A4 pages expected in the output.
		com.lowagie.text.Document document = new com.lowagie.text.Document(new Rectangle(100, 100));
		PdfWriter.getInstance(document, new FileOutputStream(new java.io.File(sub, "two.pdf")));
		document.open();
		document.add(new com.lowagie.text.Paragraph("one"));
		document.newPage();
		document.add(new com.lowagie.text.Paragraph("two"));
		document.close();
		ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpeg", new java.io.File(folder.getRoot(), "in/photo.jpg"));
		String out = folder.getRoot() + "/combined.pdf";

		CombinePDF.main(new String[] { out, folder.getRoot() + "/in" });

		PdfReader reader = new PdfReader(out);
		// Two PDF pages plus one image give three pages. Each must come out 595 by 842 points,
		// whatever the source size, within 0.01.
		assertEquals(3, reader.getNumberOfPages());
		for (int i = 1; i <= 3; i++) {
			assertEquals(595, reader.getPageSize(i).getWidth(), 0.01);
			assertEquals(842, reader.getPageSize(i).getHeight(), 0.01);
		}
	}

	@Test
	public void base64DecodeWritesTheDecodedBytesAndRefusesOtherCharacters() throws Exception {
		// The valid input is split over two lines, so line breaks must be skipped while decoding.
		// The invalid one holds '*', reported as character code 42.
		java.io.File good = write("good.b64", "SGVsbG8s\nIFBQTUwh\n");
		java.io.File bad = write("bad.b64", "SGV*");

		assertEquals("Hello, PPML!", capture(() -> Base64Decode.main(new String[] { good.getPath() })));
		assertTrue(capture(() -> Base64Decode.main(new String[] { bad.getPath() })).contains("Character code 42 is not allowed"));
	}

	@Test
	public void transformAppliesTheStylesheetWithItsParameters() throws Exception {
		java.io.File style = write("style.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:param name=\"data\"/><xsl:param name=\"config-file\"/>"
				+ "<xsl:template match=\"/\"><xsl:value-of select=\"concat($data, ' ', $config-file, ' ', count(//item))\"/></xsl:template></xsl:stylesheet>");
		java.io.File data = write("data.xml", "<list><item/><item/></list>");

		// The expected text shows that the data parameter gets only the file name, not its folder;
		// config-file gets the third argument unchanged; and the stylesheet counts two items.
		assertEquals("data.xml setup.xml 2", capture(() -> Transform.main(new String[] { style.getPath(), data.getPath(), "setup.xml" })));
	}

	@Test
	public void xmlCreatesWritesAndParsesDocuments() throws Exception {
		Document doc = XML.newDocument();
		// appendChild returns the node it adds, so FEATURES becomes a child of MANIFEST, not of
		// the document.
		doc.appendChild(doc.createElement("MANIFEST")).appendChild(doc.createElement("FEATURES"));
		String file = folder.getRoot() + "/doc.xml";
		java.io.File style = write("copy.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
				+ "<xsl:output method=\"text\"/><xsl:template match=\"/\"><xsl:value-of select=\"name(/*/*)\"/></xsl:template></xsl:stylesheet>");

		XML.write(doc, file);
		Document read = XML.getParser().parse(file);
		Transformer t = XML.getTransformer(style.getPath());
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		t.transform(new javax.xml.transform.dom.DOMSource(read), new javax.xml.transform.stream.StreamResult(output));

		assertEquals("MANIFEST", read.getDocumentElement().getNodeName());
		// The child name coming through shows that the nesting survived the write and the parse.
		assertEquals("FEATURES", output.toString());
	}
}
