package net.dalvebex.checkPPML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

public class ManifestGeneratorTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	static final String MARK = "<MARK Position=\"%s\"><OBJECT><SOURCE Format=\"%s\" Dimensions=\"100 50\"><EXTERNAL_DATA Src=\"%s\"/></SOURCE></OBJECT></MARK>\n";

	String write(String name, String text) throws Exception {
		java.io.File f = folder.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getAbsolutePath();
	}

	void makeContent() throws Exception {
		BufferedImage image = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 20, 10);
		g.dispose();
		ImageIO.write(image, "jpeg", new java.io.File(folder.getRoot(), "photo.jpg"));

		Document document = new Document(new Rectangle(200, 100));
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(new java.io.File(folder.getRoot(), "logo.pdf")));
		document.open();
		PdfContentByte cb = writer.getDirectContent();
		cb.rectangle(10, 10, 50, 50);
		cb.fill();
		document.close();
	}

	String run(String... args) throws Exception {
		PrintStream out = System.out, err = System.err;
		String log = new java.io.File(folder.getRoot(), "run.log").getAbsolutePath();
		String[] all = new String[args.length + 2];
		all[0] = "-log";
		all[1] = log;
		System.arraycopy(args, 0, all, 2, args.length);
		try {
			ManifestGenerator.main(all);
		}
		finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String(Files.readAllBytes(new java.io.File(log).toPath()), "UTF-8");
	}

	static String content(PdfReader reader, int page) throws Exception {
		return new String(reader.getPageContent(page), "ISO-8859-1");
	}

	@Test
	public void convertsPPML21PagesWithPDFAndJPEGContent() throws Exception {
		makeContent();
		String ppml = write("job.ppml", "<?xml version=\"1.0\"?>\n"
				+ "<!DOCTYPE PPML PUBLIC \"-//PODi//DTD PPML 2.1//EN\" \"http://www.podi.org/ppml/ppml210.dtd\">\n"
				+ "<PPML><PAGE_DESIGN TrimBox=\"0 0 595 842\"/>\n"
				+ "<JOB Label=\"Mailing\"><DOCUMENT Label=\"Customer 1\">\n"
				+ "<PAGE>" + String.format(MARK, "100 600", "application/pdf", "logo.pdf")
				+ "<MARK Position=\"50 50\"><VIEW><TRANSFORM Matrix=\"2 0 0 2 0 0\"/><CLIP_RECT Rectangle=\"0 0 150 100\"/></VIEW>"
				+ "<OBJECT><SOURCE Format=\"image/jpeg\" Dimensions=\"100 50\"><EXTERNAL_DATA Src=\"photo.jpg\"/></SOURCE></OBJECT></MARK></PAGE>\n"
				+ "<PAGE><PAGE_DESIGN TrimBox=\"0 0 300 200\" BleedBox=\"-10 -10 310 210\"/>" + String.format(MARK, "0 0", "image/jpeg", "photo.jpg") + "</PAGE>\n"
				+ "</DOCUMENT></JOB></PPML>\n");
		String pdf = folder.getRoot() + "/job.pdf", manifest = folder.getRoot() + "/job.xml";

		String log = run("-pdf", pdf, "-o", manifest, "-t", "Check", "-d", "Two pages", "-f", "Content", "JPEG", ppml);

		assertEquals("", log);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(2, reader.getNumberOfPages());
		assertEquals(595, reader.getPageSize(1).getWidth(), 0.01);
		assertEquals(842, reader.getPageSize(1).getHeight(), 0.01);
		assertEquals(-10, reader.getPageSize(2).getLeft(), 0.01);
		assertEquals(320, reader.getPageSize(2).getWidth(), 0.01);
		String page1 = content(reader, 1);
		assertTrue(page1, page1.contains("1 0 0 1 100 600 cm"));
		assertTrue(page1, page1.contains("1 0 0 1 50 50 cm"));
		assertTrue(page1, page1.contains("0 0 m\n0 100 l\n150 100 l\n150 0 l"));
		assertTrue(page1, page1.contains("200 0 0 100 0 0 cm"));
		PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		assertEquals(2, xobjects.size());
		assertEquals("Check", reader.getInfo().get("Title"));
		assertEquals("[{Action=GoTo, Title=Mailing, Page=1 Fit, Kids=[{Action=GoTo, Title=Customer 1, Page=1 Fit}]}]",
				String.valueOf(SimpleBookmark.getBookmark(reader)));

		String xml = new String(Files.readAllBytes(new java.io.File(manifest).toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<FEATURE Category=\"Content\" Name=\"JPEG\"/>"));
		assertTrue(xml, xml.contains("<DESCRIPTION>Two pages</DESCRIPTION>"));
		assertTrue(xml, xml.matches("(?s).*<PPMLFILE Format=\"application/vnd.podi-ppml\\+xml\" Src=\"[^\"]*job.ppml\" Checksum=\"[0-9A-F]{32}\"/>.*"));
		assertTrue(xml, xml.matches("(?s).*<OUTPUTFILE Format=\"application/pdf\" Src=\"[^\"]*job.pdf\" Checksum=\"[0-9A-F]{32}\"/>.*"));
		String files = xml.substring(xml.indexOf("<CONTENTFILES>"), xml.indexOf("</CONTENTFILES>"));
		assertEquals(2, files.split("<FILE ").length - 1);
		assertTrue(files, files.contains("<FILE Format=\"image/jpeg\" Src=\"photo.jpg\""));
		assertTrue(files, files.contains("<FILE Format=\"application/pdf\" Src=\"logo.pdf\""));
		assertTrue(xml, xml.contains("<JOB Label=\"Mailing\">"));
		assertTrue(xml, xml.contains("<PAGE Label=\"2\" TrimBox=\"0.0 0.0 300.0 200.0\" BleedBox=\"-10.0 -10.0 310.0 210.0\""));
		assertTrue(xml, xml.contains("<OBJECT Format=\"image/jpeg\" Dimensions=\"150.0 100.0\" Position=\"50.0 50.0\""));
		assertEquals(3, xml.split("<OBJECT ").length - 1);
	}

	@Test
	public void convertsPPML30AndInternalDataInThePageRange() throws Exception {
		makeContent();
		String jpeg = java.util.Base64.getMimeEncoder().encodeToString(Files.readAllBytes(new java.io.File(folder.getRoot(), "photo.jpg").toPath()));
		String page = "<PAGE>" + String.format(MARK, "10 10", "application/pdf", "logo.pdf") + "</PAGE>\n";
		String ppml = write("three.ppml", "<PPML xmlns=\"urn://www.podi.org/ppml/ppml3\"><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT>\n"
				+ page
				+ "<PAGE><PAGE_DESIGN TrimBox=\"0 0 200 100\"/><MARK Position=\"5 5\"><OBJECT><SOURCE Format=\"image/jpeg\" Dimensions=\"40 20\">"
				+ "<INTERNAL_DATA>" + jpeg + "</INTERNAL_DATA></SOURCE></OBJECT></MARK></PAGE>\n"
				+ page + "</DOCUMENT></JOB></PPML>\n");
		String pdf = folder.getRoot() + "/three.pdf";

		String log = run("-pdf", pdf, "-from", "2", "-to", "2", ppml);

		assertEquals("", log);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(1, reader.getNumberOfPages());
		assertEquals(200, reader.getPageSize(1).getWidth(), 0.01);
		assertTrue(content(reader, 1).contains("40 0 0 20 0 0 cm"));
	}

	@Test
	public void readsZipPackagesThroughTheWorkFolder() throws Exception {
		makeContent();
		java.io.File zip = new java.io.File(folder.getRoot(), "package.zip");
		java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip));
		out.putNextEntry(new java.util.zip.ZipEntry("package.ppml"));
		out.write(("<PPML><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT><PAGE>" + String.format(MARK, "0 0", "image/jpeg", "photo.jpg") + "</PAGE></DOCUMENT></JOB></PPML>").getBytes("UTF-8"));
		out.putNextEntry(new java.util.zip.ZipEntry("photo.jpg"));
		out.write(Files.readAllBytes(new java.io.File(folder.getRoot(), "photo.jpg").toPath()));
		out.close();
		java.io.File work = folder.newFolder("work");
		String pdf = folder.getRoot() + "/package.pdf";

		String log = run("-pdf", pdf, "-s", work.getPath(), zip.getPath());

		assertEquals("", log);
		assertTrue(content(new PdfReader(pdf), 1).contains("100 0 0 50 0 0 cm"));
		assertEquals(0, work.list().length);
	}

	@Test
	public void reportsErrorsWithTheirPlaceInThePPML() throws Exception {
		makeContent();
		String ppml = write("errors.ppml", "<PPML><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT><PAGE>\n"
				+ String.format(MARK, "0 0", "image/jpeg", "missing.jpg")
				+ "<MARK><OBJECT><SOURCE Format=\"application/pdf\"><EXTERNAL_DATA Src=\"logo.pdf\" Index=\"3\"/></SOURCE></OBJECT></MARK>\n"
				+ String.format(MARK, "0 0", "image/gif", "photo.jpg")
				+ String.format(MARK, "0 0", "image/jpeg", "photo.jpg")
				+ "</PAGE><PAGE><MARK></PAGE>\n");
		String pdf = folder.getRoot() + "/errors.pdf";

		String log = run("-pdf", pdf, ppml);

		assertTrue(log, log.contains("errors.ppml:2:"));
		assertTrue(log, log.contains("File missing.jpg not found"));
		assertTrue(log, log.contains("errors.ppml:3:"));
		assertTrue(log, log.contains("Index 3 is out of range"));
		assertTrue(log, log.contains("errors.ppml:4:"));
		assertTrue(log, log.contains("Unsupported format image/gif"));
		assertTrue(log, log.contains("errors.ppml:6:"));
		assertTrue(log, log.contains("must be terminated by the matching end-tag"));
		PdfReader reader = new PdfReader(pdf);
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(content(reader, 1).contains("100 0 0 50 0 0 cm"));
	}
}
