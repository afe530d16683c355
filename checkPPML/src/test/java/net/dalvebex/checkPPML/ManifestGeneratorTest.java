/*
 * Runs ManifestGenerator.main, and once BatchRunner.main, end to end on small PPML jobs written
 * into a JUnit temporary folder, then checks the results. The PDF output is read back with
 * PdfReader to check page boxes, content-stream operators, XObjects, bookmarks and transparency
 * dictionaries. The manifest XML is checked as plain text with contains and regular expressions.
 * Each run goes through the run helper, which adds a -log file and returns its text, so an empty
 * string means nothing was logged. The static ManifestGenerator.skipMode is set back to false
 * after each -skip run so later tests start with it false.
 */
package net.dalvebex.checkPPML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.tiff.BaselineTIFFTagSet;
import javax.imageio.plugins.tiff.TIFFDirectory;
import javax.imageio.plugins.tiff.TIFFField;
import javax.imageio.plugins.tiff.TIFFTag;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.lowagie.text.Document;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumber;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PRStream;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;
import com.lowagie.text.pdf.PdfStream;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.SimpleBookmark;

public class ManifestGeneratorTest {
	/**
	 * A fresh folder for each test; the PPML files and the content they name by a relative Src
	 * such as photo.jpg all sit in its root.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The three placeholders are the Position, the Format and the Src file name, and Dimensions is
	 * always 100 by 50. The trailing newline puts each mark on its own line, which the error tests
	 * rely on when they check the line number in a message.
	 */
	static final String MARK = "<MARK Position=\"%s\"><OBJECT><SOURCE Format=\"%s\" Dimensions=\"100 50\"><EXTERNAL_DATA Src=\"%s\"/></SOURCE></OBJECT></MARK>\n";

	/**
	 * TemporaryFolder.newFile fails if the name already exists, so each name can be written only
	 * once per test; the absolute path is returned because it goes straight onto the command line.
	 */
	String write(String name, String text) throws Exception {
		java.io.File f = folder.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getAbsolutePath();
	}

	/**
	 * Writes the two shared content files under fixed names: photo.jpg, a 20 by 10 red JPEG, and
	 * logo.pdf, one 200 by 100 page with a filled 50 by 50 square. The 200 by 100 page size is why
	 * a logo placed without Dimensions later shows up as Dimensions 200.0 100.0 in the manifest.
	 */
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

	/**
	 * Always prepends -log with run.log in the folder root, so every test reads its messages from
	 * that one file. The finally block restores System.out and System.err even when main throws,
	 * so any redirection made during the run does not reach later tests.
	 */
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
		// ISO-8859-1 maps each byte to one char, so binary bytes in the stream cannot cause
		// decoding errors and operators such as cm can be matched as text.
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

		// -t becomes the PDF Title, -d the manifest DESCRIPTION, and -f Content JPEG a FEATURE
		// with Category Content and Name JPEG.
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
		// The CLIP_RECT 0 0 150 100 is expected as a closed rectangle path traced corner by corner
		// from the origin.
		assertTrue(page1, page1.contains("0 0 m\n0 100 l\n150 100 l\n150 0 l"));
		// The JPEG's Dimensions 100 50 scaled by the 2 0 0 2 matrix give a 200 by 100 image
		// matrix. The manifest, however, reports Dimensions 150.0 100.0, the clip size.
		assertTrue(page1, page1.contains("200 0 0 100 0 0 cm"));
		PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		// Page 1 is expected to use exactly two XObjects, one for the imported logo page and one
		// for the JPEG.
		assertEquals(2, xobjects.size());
		assertEquals("Check", reader.getInfo().get("Title"));
		// The JOB label and the nested DOCUMENT label both become bookmarks that open page 1 with
		// Fit.
		assertEquals("[{Action=GoTo, Title=Mailing, Page=1 Fit, Kids=[{Action=GoTo, Title=Customer 1, Page=1 Fit}]}]",
				String.valueOf(SimpleBookmark.getBookmark(reader)));

		String xml = new String(Files.readAllBytes(new java.io.File(manifest).toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<FEATURE Category=\"Content\" Name=\"JPEG\"/>"));
		assertTrue(xml, xml.contains("<DESCRIPTION>Two pages</DESCRIPTION>"));
		assertTrue(xml, xml.matches("(?s).*<PPMLFILE Format=\"application/vnd.podi-ppml\\+xml\" Src=\"[^\"]*job.ppml\" Checksum=\"[0-9A-F]{32}\"/>.*"));
		assertTrue(xml, xml.matches("(?s).*<OUTPUTFILE Format=\"application/pdf\" Src=\"[^\"]*job.pdf\" Checksum=\"[0-9A-F]{32}\"/>.*"));
		// photo.jpg is used on both pages but must be listed once, so there are two FILE entries
		// for the three OBJECT elements counted below.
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
	public void placesAnUpsideDownPDFPageOnItsPlaceAndSizesATIFFByItsResolution() throws Exception {
		makeContent();
		PdfReader logo = new PdfReader(folder.getRoot() + "/logo.pdf");
		logo.getPageN(1).put(PdfName.ROTATE, new PdfNumber(180));
		new PdfStamper(logo, new FileOutputStream(new java.io.File(folder.getRoot(), "turned.pdf"))).close();
		BufferedImage image = new BufferedImage(150, 75, BufferedImage.TYPE_INT_RGB);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("tiff").next();
		TIFFDirectory tags = TIFFDirectory.createFromMetadata(writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), writer.getDefaultWriteParam()));
		// The rational 300/2 gives an X resolution of 150, the same as the Y resolution of 150/1,
		// both per inch as set by the unit tag below.
		tags.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_X_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { 300, 2 } }));
		tags.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_Y_RESOLUTION), TIFFTag.TIFF_RATIONAL, 1, new long[][] { { 150, 1 } }));
		tags.addTIFFField(new TIFFField(BaselineTIFFTagSet.getInstance().getTag(BaselineTIFFTagSet.TAG_RESOLUTION_UNIT), BaselineTIFFTagSet.RESOLUTION_UNIT_INCH));
		writer.setOutput(ImageIO.createImageOutputStream(new java.io.File(folder.getRoot(), "dpi.tif")));
		writer.write(null, new IIOImage(image, null, tags.getAsMetadata()), writer.getDefaultWriteParam());
		writer.dispose();
		String ppml = write("content.ppml", "<PPML><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT><PAGE>\n"
				+ "<MARK Position=\"100 100\"><OBJECT><SOURCE Format=\"application/pdf\"><EXTERNAL_DATA Src=\"turned.pdf\"/></SOURCE></OBJECT></MARK>\n"
				+ "<MARK Position=\"10 10\"><OBJECT><SOURCE Format=\"image/tiff\"><EXTERNAL_DATA Src=\"dpi.tif\"/></SOURCE></OBJECT></MARK></PAGE></DOCUMENT></JOB></PPML>\n");
		String pdf = folder.getRoot() + "/content.pdf";

		assertEquals("", run("-pdf", pdf, ppml));
		String page = content(new PdfReader(pdf), 1);
		// A 180 degree turn maps the 200 by 100 page to -200..0 by -100..0, and the shift of 200
		// 100 brings it back into its own box.
		assertTrue(page, page.contains("-1 0 0 -1 200 100 cm"));
		// 150 pixels at 150 dpi is 1 inch, or 72 points; 75 pixels at 150 dpi is 0.5 inch, or 36
		// points.
		assertTrue(page, page.contains("72 0 0 36 0 0 cm"));
	}

	/**
	 * Counts image XObjects across the whole file, not per page. It walks every object number from
	 * 1 up to the xref size and skips nulls and non-streams. The reuse tests use it to tell an
	 * image embedded once from one embedded on every page.
	 */
	static int images(PdfReader reader) {
		int count = 0;
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object != null && object.isStream() && PdfName.IMAGE.equals(((PdfDictionary) object).get(PdfName.SUBTYPE))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The logo reference has no Environment. The photo reference gives Environment house, which
	 * must match the Global occurrence defined in preload.ppml.
	 */
	static final String REUSE_PAGE = "<PAGE><MARK Position=\"100 600\"><OCCURRENCE_REF Ref=\"logo\"/></MARK>"
			+ "<MARK Position=\"300 20\"><OCCURRENCE_REF Ref=\"photo\" Environment=\"house\"/></MARK></PAGE>\n";

	/**
	 * Writes preload.ppml, which defines a Global photo occurrence with Dimensions 40 20 and
	 * Environment house. It also writes reuse.ppml, which supplies a PostScript font resource,
	 * defines a Job-scoped logo occurrence and has two identical pages. Only the job path is
	 * returned, so callers rebuild the preload path from the folder root.
	 */
	String writeReuseJob() throws Exception {
		makeContent();
		write("preload.ppml", "<PPML><REUSABLE_OBJECT><OBJECT><SOURCE Format=\"image/jpeg\" Dimensions=\"40 20\"><EXTERNAL_DATA Src=\"photo.jpg\"/></SOURCE></OBJECT>"
				+ "<OCCURRENCE_LIST><OCCURRENCE Name=\"photo\" Scope=\"Global\" Environment=\"house\"/></OCCURRENCE_LIST></REUSABLE_OBJECT></PPML>");
		return write("reuse.ppml", "<PPML><PAGE_DESIGN TrimBox=\"0 0 595 842\"/><JOB>\n"
				+ "<SUPPLIED_RESOURCES><RESOURCE Format=\"application/postscript\" Name=\"Logo-Font\" Type=\"Font\"><INTERNAL_DATA>%!</INTERNAL_DATA></RESOURCE></SUPPLIED_RESOURCES>\n"
				+ "<REUSABLE_OBJECT><OBJECT><SOURCE Format=\"application/pdf\"><EXTERNAL_DATA Src=\"logo.pdf\"/></SOURCE></OBJECT>"
				+ "<OCCURRENCE_LIST><OCCURRENCE Name=\"logo\" Scope=\"Job\"/></OCCURRENCE_LIST></REUSABLE_OBJECT>\n"
				+ "<DOCUMENT>" + REUSE_PAGE + REUSE_PAGE + "</DOCUMENT></JOB></PPML>\n");
	}

	@Test
	public void placesOccurrencesOfTheJobAndOfAPreloadFileAndMakesThemOnce() throws Exception {
		String ppml = writeReuseJob();
		String pdf = folder.getRoot() + "/reuse.pdf", manifest = folder.getRoot() + "/reuse.xml";

		// The preload file is passed before the job, which references its photo occurrence.
		String log = run("-pdf", pdf, "-o", manifest, folder.getRoot() + "/preload.ppml", ppml);

		assertEquals("", log);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(2, reader.getNumberOfPages());
		for (int page = 1; page <= 2; page++) {
			String content = content(reader, page);
			assertTrue(content, content.contains("1 0 0 1 100 600 cm"));
			assertTrue(content, content.contains("1 0 0 1 300 20 cm"));
		}
		// The photo is placed on both pages but is expected to be embedded as one image object.
		assertEquals(1, images(reader));
		String xml = new String(Files.readAllBytes(new java.io.File(manifest).toPath()), "UTF-8");
		// No Dimensions are given for the logo, so its 200 by 100 size comes from the logo.pdf
		// page.
		assertEquals(2, xml.split("<OBJECT_REF Name=\"logo\" Format=\"application/pdf\" Dimensions=\"200.0 100.0\" Position=\"100.0 600.0\"").length - 1);
		assertEquals(2, xml.split("<OBJECT_REF Name=\"photo\" Environment=\"house\" Format=\"image/jpeg\" Dimensions=\"40.0 20.0\"").length - 1);
		// The supplied font RESOURCE is expected right after the logo FILE entry.
		assertTrue(xml, xml.matches("(?s).*Src=\"logo.pdf\" Checksum=\"[0-9A-F]{32}\"/>\\s*<RESOURCE Format=\"application/postscript\" Name=\"Logo-Font\" Type=\"Font\".*"));
	}

	@Test
	public void skipDrawsEveryOccurrenceAfreshOnTheSamePages() throws Exception {
		String ppml = writeReuseJob();
		String pdf = folder.getRoot() + "/skip.pdf";

		// With -skip the same job is expected to hold two image objects, one for each page that
		// draws the photo, instead of one shared image.
		String log = run("-pdf", pdf, "-skip", folder.getRoot() + "/preload.ppml", ppml);
		ManifestGenerator.skipMode = false;

		assertEquals("", log);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(2, reader.getNumberOfPages());
		assertEquals(2, images(reader));
		assertTrue(content(reader, 2).contains("1 0 0 1 300 20 cm"));
	}

	@Test
	public void reportsReuseErrorsWithTheirPlace() throws Exception {
		makeContent();
		String ppml = write("rules.ppml", "<PPML><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><TICKET_REF ExtIdRef=\"job\"/>\n"
				+ "<TICKET Name=\"duplex\"><TICKET_REF ExtIdRef=\"job\"/><TICKET_REF ExtIdRef=\"duplex\"/></TICKET>\n"
				+ "<SUPPLIED_RESOURCES><RESOURCE Format=\"application/postscript\" Name=\"F\" Type=\"Font\"><INTERNAL_DATA>%!</INTERNAL_DATA></RESOURCE>\n"
				+ "<RESOURCE Format=\"application/postscript\" Name=\"F\" Type=\"Font\"><INTERNAL_DATA>%!</INTERNAL_DATA></RESOURCE></SUPPLIED_RESOURCES>\n"
				+ "<REUSABLE_OBJECT><OBJECT><SOURCE Format=\"image/jpeg\"><EXTERNAL_DATA Src=\"photo.jpg\"/></SOURCE></OBJECT><OCCURRENCE_LIST>\n"
				+ "<OCCURRENCE Name=\"a\" Scope=\"Job\"/><OCCURRENCE Name=\"a\" Scope=\"Job\"/>\n"
				+ "<OCCURRENCE Name=\"b\" Scope=\"Sheet\"/>\n"
				+ "<OCCURRENCE Name=\"c\" Scope=\"Global\"/>\n"
				+ "<OCCURRENCE Name=\"d\" Scope=\"Job\"><TICKET_REF Ref=\"duplex\"/></OCCURRENCE></OCCURRENCE_LIST></REUSABLE_OBJECT><DOCUMENT>\n"
				+ "<PAGE><TICKET_REF ExtIdRef=\"duplex\"/><MARK><OCCURRENCE_REF Ref=\"d\"/></MARK></PAGE>\n"
				+ "<PAGE><MARK><OCCURRENCE_REF Ref=\"d\"/></MARK>\n"
				+ "<MARK><OCCURRENCE_REF Ref=\"e\"/></MARK></PAGE></DOCUMENT></JOB></PPML>\n");
		String pdf = folder.getRoot() + "/rules.pdf";

		String log = run("-pdf", pdf, ppml);

		assertTrue(log, log.contains("rules.ppml:4:") && log.contains("Font F already defined in scope Job"));
		assertTrue(log, log.contains("rules.ppml:6:") && log.contains("Redefinition of a in scope Job specified"));
		assertTrue(log, log.contains("rules.ppml:7:") && log.contains("Unknown scope Sheet specified"));
		assertTrue(log, log.contains("rules.ppml:8:") && log.contains("Environment must be specified when defining a global object"));
		assertTrue(log, log.contains("rules.ppml:11:") && log.contains("Occurrence d is not compatible with the tickets of PAGE 2"));
		assertTrue(log, log.contains("rules.ppml:12:") && log.contains("Unknown occurrence e"));
		// Exactly the six errors above, and nothing else at SEVERE level.
		assertEquals(6, log.split("SEVERE").length - 1);
		PdfReader reader = new PdfReader(pdf);
		// Page 1 still draws occurrence d, while page 2 draws nothing, since both of its
		// references were rejected.
		assertTrue(content(reader, 1).contains(" Do"));
		assertEquals(-1, content(reader, 2).indexOf(" Do"));
	}

	/**
	 * Concatenates the decoded streams of every XObject on the page, so drawing that ends up
	 * inside form XObjects, such as converted PostScript, can be searched for colour operators.
	 * The cast assumes every XObject entry resolves to a stream.
	 */
	static String forms(PdfReader reader, int page) throws Exception {
		PdfDictionary xobjects = reader.getPageN(page).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
		String result = "";
		for (java.lang.Object key : xobjects.getKeys()) {
			result += new String(PdfReader.getStreamBytes((PRStream) PdfReader.getPdfObject(xobjects.get((PdfName) key))), "ISO-8859-1");
		}
		return result;
	}

	/**
	 * The placeholder is PostScript run before a 100 by 50 rectfill: 1 0 0 setrgbcolor gives red,
	 * which the tests expect as 1 0 0 rg, and an unknown operator makes the run fail.
	 */
	static final String PS_PAGE = "<PAGE><MARK Position=\"20 30\"><OBJECT><SOURCE Format=\"application/postscript\" Dimensions=\"100 50\">"
			+ "<INTERNAL_DATA>%s 0 0 100 50 rectfill showpage</INTERNAL_DATA></SOURCE></OBJECT></MARK></PAGE>\n";

	/**
	 * No Dimensions are given, so the size is left to the EPS file named by the placeholder.
	 */
	static final String EPS_PAGE = "<PAGE><MARK Position=\"200 100\"><OBJECT><SOURCE Format=\"application/eps\"><EXTERNAL_DATA Src=\"%s\"/></SOURCE></OBJECT></MARK></PAGE>\n";

	String writePostScriptJob(String name, String pages) throws Exception {
		write(name + ".eps", "%!PS-Adobe-3.0 EPSF-3.0\n%%BoundingBox: 100 100 200 150\n0 0 1 setrgbcolor 100 100 100 50 rectfill\n");
		return write(name + ".ppml", "<PPML><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT>\n" + pages + "</DOCUMENT></JOB></PPML>\n");
	}

	@Test
	public void convertsPostScriptAndEPSObjectsOnTheirPages() throws Exception {
		String ppml = writePostScriptJob("ps", String.format(PS_PAGE, "1 0 0 setrgbcolor") + String.format(EPS_PAGE, "ps.eps"));
		String pdf = folder.getRoot() + "/ps.pdf";

		String log = run("-gs", "-checkEPS", "-pdf", pdf, ppml);

		assertEquals("", log);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(2, reader.getNumberOfPages());
		assertTrue(content(reader, 1).contains("1 0 0 1 20 30 cm"));
		assertTrue(forms(reader, 1), forms(reader, 1).contains("1 0 0 rg"));
		assertTrue(content(reader, 2).contains("1 0 0 1 200 100 cm"));
		assertTrue(forms(reader, 2), forms(reader, 2).contains("0 0 1 rg"));
	}

	@Test
	public void reportsPostScriptErrorsAndBadEPSWithTheirPlaceAndKeepsTheOtherPages() throws Exception {
		write("bad.eps", "%!PS-Adobe-3.0\n0 0 20 20 rectfill\n");
		String ppml = writePostScriptJob("errors", String.format(PS_PAGE, "1 0 0 setrgbcolor") + String.format(PS_PAGE, "nosuchoperator")
				+ String.format(EPS_PAGE, "errors.eps") + String.format(EPS_PAGE, "bad.eps"));
		String pdf = folder.getRoot() + "/errors.pdf";

		String log = run("-checkEPS", "-pdf", pdf, ppml);

		assertTrue(log, log.contains("errors.ppml:3:") && log.contains("Error: /undefined in nosuchoperator"));
		assertTrue(log, log.contains("errors.ppml:5:") && log.contains("EPS content bad.eps does not start with an EPSF header line"));
		assertTrue(log, log.contains("EPS content bad.eps has no %%BoundingBox"));
		assertEquals(3, log.split("SEVERE|WARNING").length - 1);
		PdfReader reader = new PdfReader(pdf);
		// Failed pages still count, so all four pages are kept; page 3 is the good EPS.
		assertEquals(4, reader.getNumberOfPages());
		assertTrue(forms(reader, 1).contains("1 0 0 rg"));
		assertTrue(forms(reader, 3).contains("0 0 1 rg"));
	}

	@Test
	public void batchRunnerWritesTheCompareAndOutputPDFOfEachPPMLFile() throws Exception {
		java.io.File dir = folder.newFolder("batch");
		writePostScriptJob("batch/job", String.format(PS_PAGE, "1 0 0 setrgbcolor") + String.format(EPS_PAGE, "job.eps"));

		// Given only the folder, the runner is expected to write job-compare.pdf and
		// job-output.pdf next to job.ppml.
		BatchRunner.main(new String[] { dir.getPath() });

		assertEquals(2, new PdfReader(dir + "/job-compare.pdf").getNumberOfPages());
		assertTrue(forms(new PdfReader(dir + "/job-output.pdf"), 2).contains("0 0 1 rg"));
	}

	/** how many dictionaries in the PDF have the key, with the value unless it is null, directly or in their /Group */
	static int count(PdfReader reader, PdfName key, PdfName value) {
		int count = 0;
		for (int i = 1; i < reader.getXrefSize(); i++) {
			PdfObject object = reader.getPdfObject(i);
			if (object instanceof PdfDictionary) {
				PdfDictionary group = ((PdfDictionary) object).getAsDict(PdfName.GROUP);
				// When a dictionary has a /Group, only the group is searched, so a key set
				// directly on that dictionary is not counted.
				PdfObject found = ((PdfDictionary) (group != null ? group : object)).get(key);
				count += found != null && (value == null || value.equals(found)) ? 1 : 0;
			}
		}
		return count;
	}

	/**
	 * The namespace marks the job as PPML 3.0; the placeholder takes the pages.
	 */
	static final String PPML3 = "<PPML xmlns=\"urn://www.podi.org/ppml/ppml3\"><PAGE_DESIGN TrimBox=\"0 0 400 300\"/><JOB><DOCUMENT>\n%s</DOCUMENT></JOB></PPML>\n";

	static final String LOGO = "<OBJECT><SOURCE Format=\"application/pdf\"><EXTERNAL_DATA Src=\"logo.pdf\"/></SOURCE></OBJECT>";

	@Test
	public void drawsPPML30GroupsSoftMasksAndPageBlendColorSpace() throws Exception {
		makeContent();
		String ppml = write("groups.ppml", String.format(PPML3, "<PAGE BlendColorSpace=\"RGB\"><MARK>" + LOGO + "</MARK>\n"
				+ "<MARK Position=\"50 50\"><GROUP BlendMode=\"Multiply\" Isolated=\"true\">" + LOGO + "<GROUP Position=\"20 20\">" + LOGO + "</GROUP></GROUP></MARK>\n"
				+ "<MARK Position=\"100 150\"><GROUP><SOFTMASK>" + LOGO + "</SOFTMASK>" + LOGO + "</GROUP></MARK>\n"
				+ "<MARK Position=\"300 10\"><GROUP><SOFTMASK Opacity=\"1\"/>" + LOGO + "</GROUP></MARK></PAGE>\n"));
		String pdf = folder.getRoot() + "/groups.pdf", manifest = folder.getRoot() + "/groups.xml";

		String log = run("-pdf", pdf, "-o", manifest, ppml);

		assertEquals("", log);
		PdfReader reader = new PdfReader(pdf);
		assertEquals(1, count(reader, PdfName.BM, new PdfName("Multiply")));
		assertEquals(1, count(reader, PdfName.SMASK, null));
		assertEquals(1, count(reader, PdfName.CS, PdfName.DEVICERGB));
		assertEquals(6, count(reader, PdfName.S, PdfName.TRANSPARENCY));
		String xml = new String(Files.readAllBytes(new java.io.File(manifest).toPath()), "UTF-8");
		// The manifest is expected to write Knockout=false even though the PPML does not set it.
		assertTrue(xml, xml.matches("(?s).*<GROUP [^>]*BlendMode=\"Multiply\" Isolated=\"true\" Knockout=\"false\"[^>]*>\\s*<OBJECT [^>]*>\\s*<FILE [^>]*>\\s*</OBJECT>\\s*<GROUP [^>]*Position=\"20.0 20.0\".*"));
		assertTrue(xml, xml.matches("(?s).*<SOFTMASK>\\s*<SOFTMASK [^>]*>\\s*<OBJECT .*"));
		assertTrue(xml, xml.contains("<SOFTMASK Opacity=\"1.0\"/>"));
	}

	@Test
	public void placesAReusableGroupOnceUnlessSkip() throws Exception {
		makeContent();
		String page = "<PAGE><MARK Position=\"10 10\"><OCCURRENCE_REF Ref=\"pair\"/></MARK></PAGE>\n";
		String ppml = write("reused.ppml", String.format(PPML3, "<REUSABLE_OBJECT><GROUP BlendMode=\"Multiply\">" + LOGO + "<GROUP Position=\"20 20\">" + LOGO + "</GROUP></GROUP>"
				+ "<OCCURRENCE_LIST><OCCURRENCE Name=\"pair\" Scope=\"Document\"/></OCCURRENCE_LIST></REUSABLE_OBJECT>\n" + page + page));
		String pdf = folder.getRoot() + "/reused.pdf", skipped = folder.getRoot() + "/skipped.pdf", manifest = folder.getRoot() + "/reused.xml";

		assertEquals("", run("-pdf", pdf, "-o", manifest, ppml));
		assertEquals("", run("-pdf", skipped, "-skip", ppml));
		ManifestGenerator.skipMode = false;

		assertEquals(2, count(new PdfReader(pdf), PdfName.S, PdfName.TRANSPARENCY));
		assertEquals(4, count(new PdfReader(skipped), PdfName.S, PdfName.TRANSPARENCY));
		String xml = new String(Files.readAllBytes(new java.io.File(manifest).toPath()), "UTF-8");
		assertEquals(2, xml.split("<GROUP_REF Name=\"pair\"").length - 1);
	}

	@Test
	public void readsPPMLVDXFilesAndRefusesOtherPDFs() throws Exception {
		java.io.File vdx = new java.io.File(folder.getRoot(), "job.vdx");
		Document document = new Document(new Rectangle(200, 100));
		PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(vdx));
		document.addHeader("GTS_PPMLVDXVersion", "PPML/VDX:2002");
		document.addHeader("GTS_PPMLVDXConformance", "PPML/VDX-Strict:2002");
		document.addHeader("GTS_PDFXVersion", "PDF/X-1a:2003");
		document.open();
		writer.getDirectContent().rectangle(10, 10, 50, 50);
		writer.getDirectContent().fill();
		String ppml = "<PPML><PAGE_DESIGN TrimBox=\"0 0 300 200\"/><JOB><DOCUMENT><PAGE><MARK Position=\"30 40\"><OBJECT><SOURCE Format=\"application/pdf\">"
				+ "<EXTERNAL_DATA Src=\"\" Index=\"1\"/></SOURCE></OBJECT></MARK></PAGE></DOCUMENT></JOB></PPML>";
		writer.getExtraCatalog().put(new PdfName("GTS_PPMLVDXData"), writer.addToBody(new PdfStream(ppml.getBytes("UTF-8"))).getIndirectReference());
		document.close();
		String pdf = folder.getRoot() + "/vdx.pdf";

		assertEquals("", run("-pdf", pdf, vdx.getPath()));
		PdfReader reader = new PdfReader(pdf);
		assertEquals(300, reader.getPageSize(1).getWidth(), 0.01);
		assertTrue(content(reader, 1).contains("1 0 0 1 30 40 cm"));

		makeContent();
		java.io.File plain = new java.io.File(folder.getRoot(), "plain.vdx");
		Files.copy(new java.io.File(folder.getRoot(), "logo.pdf").toPath(), plain.toPath());
		String log = run("-pdf", folder.getRoot() + "/plain.pdf", plain.getPath());
		assertTrue(log, log.contains("file is not a conforming PPML/VDX-Strict file"));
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
