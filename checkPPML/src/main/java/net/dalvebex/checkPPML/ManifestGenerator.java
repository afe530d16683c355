/*
 * Runs a command-line check of a PPML job. main reads the options and sets up logging and the PDF
 * renderer. It then builds one ManifestGenerator and calls generate for each preload file and last
 * for the main PPML file; only that last call produces PDF output. generate opens the input, reads
 * it through an MD5-counting stream and runs a validating, namespace-aware SAX parse into the one
 * shared Parser. After that parse it writes a MANIFEST XML file listing the features, the
 * description, the checksummed PPML and PDF files, and the content files reported by the Parser.
 */
package net.dalvebex.checkPPML;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Generator for the manifest, the PDF output and the print
 */
public class ManifestGenerator implements EntityResolver {	
	/**
	 * Holds files registered through deleteWhenDone. main deletes each one after processing and
	 * then clears the list. A file that cannot be deleted yet stays marked for deletion at JVM
	 * exit.
	 */
	public static Vector tempFiles=new Vector();
	/**
	 * Set by -debug. It keeps temporary files, makes the Parser work in the current directory when
	 * no -s is given, and prints stack traces of parse failures.
	 */
	public static boolean debugMode=false;
	public static boolean skipMode=false;
	public static boolean checkEPS=false;
	/**
	 * Both flags are detected once, in the static block. isMac selects the built-in PDF renderer
	 * and disables the native image codec library.
	 */
	public static boolean isMac=false;
	public static boolean isWindows=false;

	/**
	 * Holds flat category/name pairs in the order -f supplied them. generate reads entries 2i and
	 * 2i+1 as one FEATURE.
	 */
	String[] features;
	String description;
	String outputFile;
	String pdfFileName, imposedPdfFileName, ppmlOutputFile;
	String title;
	
	/**
	 * This File is the package's manifest entry type, not java.io.File, which is always written
	 * out in full here. generate sets it to the PDF output entry with its checksum.
	 */
	File pdfFile;

	/**
	 * A single Parser instance is reused by every generate call, preload files included.
	 */
	Parser parser;
	
	static {
		String os=System.getProperty("os.name");

		// These are lower-cased substring tests. For example, "Mac OS X" sets isMac and "Windows
		// Server" sets isWindows.
		isMac=os.toLowerCase().indexOf("mac")>=0;
		isWindows=os.toLowerCase().indexOf("win")>=0;
	}
	
	public static final boolean isPro=true;
	public static final boolean supportsPPML3=true;
		
	public static final String version="3.1 beta1";
	
	public static final boolean isDeveloper=false;
	
	static public boolean fixProlog=false;
	
	/**
	 * In debug mode nothing is registered, so temporary files remain. Otherwise the file is marked
	 * for deletion at exit and also listed, so main can delete it sooner.
	 */
	public static void deleteWhenDone(java.io.File f) {
		if(!debugMode) {
			f.deleteOnExit();
			tempFiles.add(f);
		}
	}
	
	/**
	 * Returns the location in a file of the exception. For internal debugging only.
	 * @param e
	 * @return " (<source filename>:<line>)"
	 */
	public static String getLocation(Throwable e) {
		// Only one level of cause is unwrapped. The location reported is the top frame of the
		// direct cause, or of e itself when it has no cause.
		if(e.getCause()!=null) {
			e=e.getCause();
		}
		StackTraceElement[] trace=e.getStackTrace();
		// A throwable without stack frames yields an empty string.
		if(trace.length>0) {
			return " ("+trace[0].getFileName()+":"+trace[0].getLineNumber()+")";
		}
		else {
			return "";
		}
	}

	/**
	 * Returns the installation path of the CheckPPML installation
	 * @return the path
	 */
	public static String getInstallationPath() {
		// manifest.jar must be on the system class path. Encoded spaces are restored, so
		// /opt/My%20Tools/manifest.jar gives /opt/My Tools.
		return (new java.io.File(ClassLoader.getSystemResource("manifest.jar").getPath().replaceAll("%20", " "))).getParentFile().getAbsolutePath();
	}

	/**
	 * Returns version, and whether the Pro version is installed or not
	 * @return
	 */
	public static String getVersion() {
		// isPro is a constant true, so this always returns "Professional " followed by the
		// version.
		if(isPro) {
			return "Professional "+version;
		}
		else {
			return "Standard "+version;
		}
	}
	
	/**
	 * Main method
	 * @param args a list of command line options
	 */
	public static void main(String[] args) {
		// Holds alternating category and name strings from the -f options.
		Vector features=new Vector();
		// Holds arguments that match no option and are not last. Each one is parsed before the
		// main file, without output.
		Vector preload=new Vector();
		
		String outputFile=null;
		String ppmlFile=null;
		String ppmlOutputFile=null;
		String description=null;
		String title=null;
		String fileDir=null;
		String pdfFile=null;
		String imposedPdfFile=null;
		String logfilename=null;
		
		// These defaults apply when -from or -to is absent. Both values are passed unchanged to
		// the final generate call.
		int fromPage=1, toPage=-1;
		
		Logger logger=Logger.getLogger("ManifestGenerator");
		
		// Headless mode lets AWT-based image and rendering code run without a display.
		System.setProperty("java.awt.headless", "true");
		
		if(isMac) {
			// disable the native codec library of the ImageIO readers
			System.setProperty("com.sun.media.imageio.disableCodecLib", "true");
		}
		// Sets the default renderer for the platform. The loop below runs afterwards, so a
		// -distiller or -gs option overrides this choice.
		if(isMac) {
			PDFContent.useBuiltin();
		}
		else {
			PDFContent.useGhostScript();
		}
		
		// Each option consumes its values by advancing i. The last argument, if it is not an
		// option, is the PPML file, and any other unmatched argument is a preload file. For
		// example, "-o m.xml a.ppml b.ppml" sets outputFile, preloads a.ppml and processes b.ppml.
		for(int i=0;i<args.length;++i) {
			if(args[i].equals("-f")) {
				// Each -f takes two values, the category first and then the name, which is the
				// order generate writes them in.
				features.add(args[i+1]);
				features.add(args[i+2]);
				i+=2;
			}
			else if(args[i].equals("-s")) {
				fileDir=args[i+1];
				i++;
			}
			else if(args[i].equals("-o")) {
				outputFile=args[i+1];
				i++;
			}
			else if(args[i].equals("-pdf")) {
				pdfFile=args[i+1];
				i++;
			}
			else if(args[i].equals("-d")) {
				description=args[i+1];
				i++;
			}
			else if(args[i].equals("-debug")) {
				debugMode=true;
			}
			else if(args[i].equals("-skip")) {
				skipMode=true;
			}
			else if(args[i].equals("-distiller")) {
				PDFContent.useDistiller();
			}
			else if(args[i].equals("-gs")) {
				PDFContent.useGhostScript();
			}
			else if(args[i].equals("-checkEPS")) {
				checkEPS=true;
			}
			else if(args[i].equals("-from")) {
				fromPage=Integer.parseInt(args[i+1]);
				i++;
			}
			else if(args[i].equals("-to")) {
				toPage=Integer.parseInt(args[i+1]);
				i++;
			}	
			else if(args[i].equals("-t")) {
				title=args[i+1];
				i++;
			}
			else if(args[i].equals("-log")) {
				logfilename=args[i+1];
				i++;							
			}
			else if(args[i].equals("-fixprolog")) {
				fixProlog=true;
			}			
			else if(i==args.length-1) {
				ppmlFile=args[i];
			}
			else {
				preload.add(args[i]);
			}
		}
		
		// Without both a PPML file and -pdf, only the usage text and the installation directory
		// are logged, and nothing is processed.
		if(ppmlFile==null || pdfFile==null) {
			String msg="CheckPPML - "+getVersion()+"\n";
			msg+="Usage: [-o <outputFile>] [-pdf <pdfFile>] [-distiller|-gs] [-fixprolog]";
			msg+="[-s < file dir>] [-d <description>] [-t <title>] [-f <featurename> <categoryname>]* [-log <logfile>] [<preloadfile>]+ <ppmlFile>";
			logger.log(Level.INFO, msg);
			logger.log(Level.INFO, "Installation directory = "+getInstallationPath());
		}
		else {
			Handler handler=null;
			FileOutputStream logFile=null;
			ByteArrayOutputStream output=null;
			
			// With -log, this logger and the Parser logger write only to the log file. Anything
			// printed to stdout or stderr is buffered in memory and appended to the file at the
			// end.
			if(logfilename!=null) {
				logger=Logger.getLogger("ManifestGenerator");
				
				logger.setUseParentHandlers(false);
				Logger parserLogger=Logger.getLogger("Parser");
				// Routes Parser log records through this logger, and so to the file handler.
				parserLogger.setParent(logger);
				output=new ByteArrayOutputStream();
				System.setErr(new PrintStream(output));
				System.setOut(new PrintStream(output));
				
				// Removes existing handlers so that records reach only the file handler added
				// below.
				Handler[] handlers=logger.getHandlers();
				for(int i=0;i<handlers.length;i++) {
					logger.removeHandler(handlers[i]);
				}
							
				try {
					logFile=new FileOutputStream(logfilename);
					handler=new StreamHandler(logFile, new SimpleFormatter());
					logger.addHandler(handler);
				}
				catch(IOException e) {
					logger.log(Level.SEVERE, "Cannot create log file '"+logfilename+"'");
					System.exit(1);
				}					
				
			}

			try {
				// Any Throwable from construction or from any generate call is logged as SEVERE.
				// Temporary-file cleanup and log finishing still run afterwards.
				ManifestGenerator generator=new ManifestGenerator((String[])features.toArray(new String[0]), title, description, outputFile, pdfFile, imposedPdfFile, ppmlOutputFile, fileDir);
				
				for(int i=0;i<preload.size();i++) {
					// Preload files run with output false, so there is no PDF, PPML copy or
					// manifest, and the page range has no effect.
					generator.generate((String)preload.get(i), false, 1, -1);
				}
				generator.generate(ppmlFile, true, fromPage, toPage);
			}
			catch(Throwable e) {
				logger.log(Level.SEVERE, e.toString());
			}

			// Deletes each registered temporary file now. A file that cannot be deleted remains
			// scheduled for deletion at exit.
			Enumeration elements=tempFiles.elements();
			while(elements.hasMoreElements()) {
				java.io.File f=(java.io.File)elements.nextElement();
				if(!f.delete()) {
					f.deleteOnExit();
				}
			}
			tempFiles.clear();
			
			try {
				// The handler is flushed before the buffered console bytes are written. This puts
				// the log records first in the file, followed by any captured stdout and stderr
				// text.
				if(handler!=null) {
					handler.flush();
				}
				if(logFile!=null) {
					logFile.flush();
				}
				if(output!=null && output.size()>0) {
					logFile.write(output.toByteArray());
					logFile.flush();
				}
				if(logFile!=null) {
					logFile.close();
				}
			}
			catch(Throwable e) {
				
			}
						
		}
		
	}
	
	/**
	 * Opened in the constructor when -o is given. It is written only by an output run of generate.
	 */
	XMLWriter manifestFile;
	/**
	 * When set, this UTF-8 copy is handed to the Parser on output runs and closed after the first
	 * one.
	 */
	XMLWriter PPMLOutputStream;
	/**
	 * Set when a .vdx file is processed, and never reset on this instance. It selects the VDX
	 * schema list.
	 */
	public boolean isVDX;

	/**
	 * Constructor
	 * @param features the list if feature <category,name> tuples
	 * @param title the title of the document for the PDF output file
	 * @param description the description of the MANIFEST
	 * @param outputFile
	 * @param pdfFile
	 * @param ppmlOutputFile
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public ManifestGenerator(String[] features, String title, String description, String outputFile, String pdfFile, String imposedPdfFile, String ppmlOutputFile, String fileDir) throws FileNotFoundException, IOException, NoSuchAlgorithmException {
		this.features=features;
		this.description=description;
		this.outputFile=outputFile;
		this.ppmlOutputFile=ppmlOutputFile;
		this.pdfFileName=pdfFile;
		this.imposedPdfFileName=imposedPdfFile;
		this.title=title;
		
		// Sets the Parser's working directory: the -s value if given, else the current directory
		// in debug mode, else the system temporary directory.
		parser=new Parser();
		if(fileDir!=null) {
			parser.setFileDir(fileDir);
		}
		else if(debugMode) {
			parser.setFileDir(".");
		}
		else {
			parser.setFileDir(System.getProperty("java.io.tmpdir"));
		}
				
		if(outputFile!=null) {
			try {
				manifestFile=new XMLWriter(new PrintWriter(new FileOutputStream(outputFile)));
			}
			catch(Exception e) {
				// Any failure while opening the file is rethrown as an IOException naming the
				// file.
				throw new IOException("Error while creating "+outputFile+": "+e.getMessage());
			}
		}

		if(ppmlOutputFile!=null) {
			try {
				PPMLOutputStream=new XMLWriter(new PrintWriter(new OutputStreamWriter(new FileOutputStream(ppmlOutputFile),"utf-8")));
			}
			catch(Exception e) {
				throw new IOException("Error while creating "+ppmlOutputFile+": "+e.getMessage());
			}
		}
	}

	
	/**
	 * Parse the document to prepare the PPML content and the PDF output.
	 * During this time, the MD5 is calculated.
	 * @param filename the filename of the PPML file to process
	 * @param output true, if the PDF file is to be generated
	 * @param fromPage first page to print, first page starts at 1
	 * @param toPage last page to print
	 * @throws IOException
	 */
	void generate(String filename, boolean output, int fromPage, int toPage) throws IOException {
		URL input;
		boolean isZip=false;
		InputStream inputStream;

		try {
			// A drive path such as C:\jobs\a.ppml has its colon at index 1 and would be read as a
			// URL scheme, so such names go through java.io.File instead.
			if(filename.indexOf(':')==1) { // under Windows, filenames may include a ':' at pos==1
				input=new java.io.File(filename).toURL();
			}
			else {
				// Other names resolve against a file URL for the current directory. Relative paths
				// stay relative, and a name with its own scheme is used as given.
				input=new URL(new URL("file:."),filename);
			}
			// For a zip, the first entry in archive order that ends in .ppml (any case) and has no
			// slash, backslash or path separator is read through a jar: URL. If no entry matches,
			// input still points at the zip and isZip stays false.
			if(filename.endsWith(".zip")) {
				ZipFile zip=new ZipFile(input.getFile());
				Enumeration files=zip.entries();
				while(files.hasMoreElements()) {
					ZipEntry entry=(ZipEntry)files.nextElement();
					String name=entry.getName();
					if(name.toLowerCase().endsWith(".ppml") && !name.contains("/") && !name.contains("\\") && !name.contains(System.getProperty("path.separator"))) {
						input=new URL("jar:"+input+"!/"+name);
						isZip=true;
						break;
					}
				}
				zip.close();
				inputStream=input.openStream();
			}
			else if(filename.endsWith(".vdx")) {
				// A VDX file supplies its own PPML stream, while input keeps the .vdx file URL.
				VDXInput vdxInput=new VDXInput(filename);
				inputStream=vdxInput.getPPMLStream();
				isVDX=true;
			}
			else {
				inputStream=input.openStream();
			}

		} catch (MalformedURLException e) {
			throw new IOException("Can't open file "+filename+": "+e.getMessage());
		}
		
		// The Parser receives the URL actually read, which is the jar: URL for a zip entry,
		// together with the zip flag.
		parser.setBase(input, isZip);

		MD5ChecksumInput md5checksum;
		try {
			// The SAX parser reads through this wrapper, so the checksum is taken over the bytes
			// it parses.
			md5checksum=new MD5ChecksumInput(inputStream);
		} catch (NoSuchAlgorithmException e1) {
			throw new RuntimeException("Can't load the MD5 calculation class: "+e1.getMessage());
		}
		// The PDF outputs and the page range are attached only on the output run. The imposed PDF
		// is added only when its file name is set.
		if(output) {
			PDFOutput pdf=new PDFOutput(title, pdfFileName);
			parser.setOutput(pdf,fromPage, toPage);
			
			if(imposedPdfFileName!=null) {
				PDFOutput imposedPdf=new PDFOutput(title+" (imposed)", imposedPdfFileName);
				parser.setImposedOutput(imposedPdf);
			}
			
		}
		if(output && PPMLOutputStream!=null) {
			parser.setPPMLOutput(PPMLOutputStream);
		}

		SAXParserFactory factory=SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// With validation, namespaces and the W3C schema language enabled, documents are checked
		// against a schema list: the VDX list for .vdx input, otherwise the PPML 3 list.
		factory.setValidating(true);
		try {
			SAXParser xmlparser=factory.newSAXParser();
			xmlparser.setProperty(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
		    xmlparser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaSource", isVDX?schemasVDX:schemas3);
			XMLReader reader=xmlparser.getXMLReader();
			InputSource src=new InputSource(md5checksum);
						 
			// The Parser receives both content events and validation errors, and this object
			// resolves external DTDs and schemas.
			reader.setContentHandler(parser);
			reader.setErrorHandler(parser);
			reader.setEntityResolver(this);
	        
	        reader.parse(src);		
		}
		catch(Exception e) {
			// On a failure the input is closed and endDocument is still called on the Parser,
			// ignoring any error it raises. The original failure is then rethrown with its
			// location.
			if(inputStream!=null) {
				inputStream.close();
			}
			
			try {
				parser.endDocument();
			}
			catch(Exception e2) {
				
			}
			if(debugMode) {
				e.printStackTrace(System.err);
			}
			throw new IOException("Error occurred while parsing "+filename+": "+e+getLocation(e));
		}		
	
		if(inputStream!=null) {
			inputStream.close();
		}
		
		// Closing the PPML copy after the first output run means it holds that one document.
		if(output && PPMLOutputStream!=null) {
			PPMLOutputStream.close();
		}		
		
		// Preload runs, and runs without -o, end here once parsing is done.
		if(!output || manifestFile==null) {
			return;
		}

		String checksum=md5checksum.get();

		File ppmlFile=new File("PPMLFILE","application/vnd.podi-ppml+xml",filename,checksum);
		
		try {
			// The PDF written during the parse is read back in full to compute its checksum. A
			// missing or unreadable PDF becomes an IOException.
			MD5Checksum pdfChecksum=new MD5Checksum(null);
			pdfChecksum.copy(new FileInputStream(pdfFileName));
			pdfChecksum.close();
			pdfFile=new File("OUTPUTFILE","application/pdf",pdfFileName, pdfChecksum.get());
		}
		catch(Exception e) {
			throw new IOException("Error while reading "+pdfFileName+": "+e.getMessage());
		}

		// The MANIFEST contents are written in order: Version, FEATURES, DESCRIPTION, the PPML
		// entry, the PDF entry, CONTENTFILES and then the Parser's own section.
		manifestFile.startElement("MANIFEST");
		manifestFile.writeAttribute("Version", getVersion());

		manifestFile.startElement("FEATURES");
		// For example, features {"A","x","B","y"} gives two FEATURE elements: Category A with Name
		// x, and Category B with Name y.
		int featureCount=features.length/2;
		for(int i=0;i<featureCount;i++) {
			manifestFile.startElement("FEATURE");
			manifestFile.writeAttribute("Category",features[2*i]);
			manifestFile.writeAttribute("Name",features[2*i+1]);
			manifestFile.endElement("FEATURE");
		}
		manifestFile.endElement("FEATURES");
		
		manifestFile.startElement("DESCRIPTION");
		manifestFile.writeText(description);
		manifestFile.endElement("DESCRIPTION");
		
		ppmlFile.write(manifestFile);
		pdfFile.write(manifestFile);

		manifestFile.startElement("CONTENTFILES");
		Iterator it=parser.getContentFiles();
		while(it.hasNext()) {
			File file=(File)it.next();
			file.write(manifestFile);
		}
		manifestFile.endElement("CONTENTFILES");
		
		parser.write(manifestFile);		
		
		manifestFile.endElement("MANIFEST");
		manifestFile.close();
	}

	/**
	 * Rewrites the namespace URI of every start and end element to the VDX namespace. Local names,
	 * qualified names and attributes pass through unchanged.
	 */
	public static class VDXNameSpaceFilter extends XMLFilterImpl {
	    private static final String NAMESPACE = "http://www.podi.org/ppml/ppmlvdx.xsd";

	    @Override
	    public void endElement(String uri, String localName, String qName)
	            throws SAXException {
	        super.endElement(NAMESPACE, localName, qName);
	    }

	    @Override
	    public void startElement(String uri, String localName, String qName,
	            Attributes atts) throws SAXException {
	        super.startElement(NAMESPACE, localName, qName, atts);
	    }
	}
	
	/**
	 * Maps known public IDs, and then known system IDs, to DTD and schema files under dtd/ on the
	 * class path. Several IDs share one file; for example, the 2.0, 2.1 and 2.10 public IDs all
	 * load ppml210.dtd.
	 */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
		Logger logger=Logger.getLogger("ManifestGenerator");

		// support local DTDs
		if(publicId!=null && publicId.equals("-//PODi//DTD PPML 1.02//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml102.dtd"));
		}
		else if(publicId!=null && publicId.equals("-//PODi//DTD PPML 1.5//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml1.5.0.dtd"));			
		}
		else if(publicId!=null && publicId.equals("-//PODi//DTD PPML 2.0//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml210.dtd"));			
		}
		else if(publicId!=null && publicId.equals("-//PODi//DTD PPML 2.1//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml210.dtd"));			
		}		
		else if(publicId!=null && publicId.equals("-//PODi//DTD PPML 2.2//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml220.dtd"));			
		}
		else if(publicId!=null && publicId.equals("-//PODi//DTD PPML 2.10//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml210.dtd"));			
		}		
		else if(publicId!=null && publicId.equals("-//PODi//DTD PPML 2.20//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml220.dtd"));			
		}		
		else if(publicId!=null && publicId.equals("-//PODi//DTD PPML 3.00//EN")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml300.dtd"));			
		}		
		// support local Schemas
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/ppml150.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml150.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/ppml102.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml102.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/ppml200.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml210.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/ppml220.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml220.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/ppml210.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml210.xsd"));						
		}
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/ppml300.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml300.xsd"));						
		}
		else if(systemId!=null && systemId.equals("http://www.w3.org/2000/svg10.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/svg10.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.w3.org/2000/xlink.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/xlink.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.w3.org/2000/xml.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/xml.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/jdf-1.1.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/jdf-1.1.xsd"));						
		}		
		else if(systemId!=null && systemId.equals("http://www.podi.org/ppml/ppmlvdx.xsd")) {
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppmlvdx.xsd"));						
		}		
		else {
			// Any other entity, including one whose IDs are both null, receives the 2.2 DTD after
			// a warning.
			logger.log(Level.WARNING, "No PPML 1.5, 2.1 or 2.2 DOCTYPE or Schema definition found, defaulting to PPML 2.2");
			return new InputSource(ClassLoader.getSystemResourceAsStream("dtd/ppml220.dtd"));
		}
	}

    /**
     * Schema lists passed as schemaSource in generate: schemasVDX for .vdx input and schemas3
     * otherwise.
     */
    static final String[] schemasVDX = { "http://www.podi.org/ppml/ppmlvdx.xsd", "http://www.podi.org/ppml/ppml210.xsd", "http://www.podi.org/ppml/ppml150.xsd", "http://www.podi.org/ppml/ppml102.xsd", "http://www.w3.org/2000/svg10.xsd", "http://www.w3.org/2000/xlink.xsd", "http://www.w3.org/2000/xml.xsd" };
    static final String[] schemas2 = { "http://www.podi.org/ppml/ppml220.xsd", "http://www.podi.org/ppml/ppml210.xsd", "http://www.podi.org/ppml/ppml150.xsd", "http://www.podi.org/ppml/ppml102.xsd", "http://www.w3.org/2000/svg10.xsd", "http://www.w3.org/2000/xlink.xsd", "http://www.w3.org/2000/xml.xsd" };
    static final String[] schemas3 = { "http://www.podi.org/ppml/ppml300.xsd", "http://www.podi.org/ppml/ppml220.xsd", "http://www.podi.org/ppml/ppml210.xsd", "http://www.podi.org/ppml/ppml150.xsd", "http://www.podi.org/ppml/ppml102.xsd", "http://www.w3.org/2000/svg10.xsd", "http://www.w3.org/2000/xlink.xsd", "http://www.w3.org/2000/xml.xsd" };

    /**
     * A JAXP property name and value that make the SAX parser validate against W3C XML Schema.
     */
    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

}
