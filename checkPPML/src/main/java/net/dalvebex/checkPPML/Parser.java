/*
 * Reads a PPML document from SAX events and draws its pages into a PDF. Element names are
 * dispatched so that JOB, DOCUMENT_SET, DOCUMENT and PAGE move the current scope down and back up
 * a tree under a shared global scope, while MARK, GROUP, SOFTMASK, REUSABLE_OBJECT and OCCURRENCE
 * collect Objects through a current list and two stacks. Referenced and inline data go into local
 * files with an MD5 checksum. Nothing is drawn while reading: endDocument converts all PostScript
 * objects together, then draws the pages of the scopes this file added. setBase must come before
 * setOutput and setPPMLOutput, because it clears both.
 */
package net.dalvebex.checkPPML;

import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import com.lowagie.text.pdf.PdfReader;

/**
 * SAX handler that reads PPML into the scope tree and draws its pages on the PDF output
 */
public class Parser extends DefaultHandler {
	/**
	 * A PPML root in this namespace, like any GROUP or SOFTMASK, makes startElement throw when
	 * ManifestGenerator.supportsPPML3 is false.
	 */
	static final String PPML3_NAMESPACE = "urn://www.podi.org/ppml/ppml3";

	// runs one PostScript object as one page: an error is reported and the rest of the object skipped
	static final String PS_PROLOG = "/CheckPPML 3 dict def\n"
			+ "/CheckPPMLRun {\n"
			+ " CheckPPML /file 3 -1 roll put CheckPPML /dicts countdictstack put CheckPPML /state save put\n"
			+ " /showpage {} def\n"
			+ " CheckPPML /file get cvx stopped { handleerror CheckPPML /file get flushfile } if\n"
			+ " clear countdictstack CheckPPML /dicts get sub { end } repeat\n"
			+ " systemdict /showpage get exec CheckPPML /state get restore\n"
			+ "} bind def\n";

	/**
	 * Errors are logged at SEVERE with a location prefix; SAX warnings and a page's missing
	 * TrimBox are logged at WARNING.
	 */
	Logger logger = Logger.getLogger("Parser");

	/**
	 * Directory for the temporary copies of inline data, of non-file URLs and of the combined
	 * PostScript file; the system temp directory unless setFileDir changes it.
	 */
	String fileDir;
	/**
	 * Src attributes are resolved against this URL.
	 */
	URL base;
	/**
	 * Last path segment of base, which starts every reported location.
	 */
	String baseName;
	Locator locator;

	/**
	 * With output null, endDocument draws nothing and createObject only measures PDF content;
	 * imposedOutput is only closed here, at the end of the document.
	 */
	PDFOutput output, imposedOutput;
	/**
	 * Range of running page numbers, counted from 1 across all drawn scopes; a negative toPage
	 * leaves the range open, so 3 and -1 draw the third page onward.
	 */
	int fromPage, toPage;
	/**
	 * When set, every element, attribute and run of text is passed through to it as it is read.
	 */
	XMLWriter ppmlOutput;

	/**
	 * Root of the scope tree, kept across files; current is the scope that new scopes, objects,
	 * occurrences and tickets go into.
	 */
	GlobalScope global;
	Scope current;
	/**
	 * Number of global children before this file's scopes, so endDocument draws only the scopes
	 * this file added.
	 */
	int firstScope;
	/**
	 * Labelled JOB, DOCUMENT_SET and DOCUMENT scopes, each of which gets a bookmark around its
	 * pages.
	 */
	HashSet outlined;
	/**
	 * Sets of DOCUMENT scopes; a set starts at the first DOCUMENT after a JOB or DOCUMENT_SET
	 * starts, and currentSet is the set being filled.
	 */
	Vector documentSets;
	Vector currentSet;

	/**
	 * Every File read by getFile, iterated in the set's sorted order.
	 */
	TreeSet contentFiles;
	/**
	 * Files by resolved URL string, so a Src used again is read and checksummed once.
	 */
	HashMap files;
	/**
	 * Opened content by Object, filled as objects are made or placed.
	 */
	HashMap contents;
	/**
	 * First content opened per file name; later pages or sizes of the same file are made from it
	 * with create.
	 */
	HashMap baseContents;

	// state of the MARK or REUSABLE_OBJECT being read
	double markX, markY;
	/**
	 * Product of the TRANSFORMs read since the MARK or VIEW started, or null for none.
	 */
	AffineTransform viewTransform;
	/**
	 * Integer bounds of the last CLIP_RECT, or null.
	 */
	Rectangle viewClip;
	/**
	 * List that the OBJECT, GROUP or occurrence just read is added to; a GROUP or SOFTMASK swaps
	 * in a fresh list until it ends.
	 */
	Vector objects;
	boolean inReusable;
	/**
	 * What the OCCURRENCEs of the current REUSABLE_OBJECT place, fixed when its OCCURRENCE_LIST
	 * starts; null leaves them unregistered.
	 */
	Object reusable;

	// GROUPs and SOFTMASKs being read, with the object lists they interrupt, and the SOFTMASK of the OBJECT being read
	Vector groups;
	/**
	 * Parallel to groups: the list each open group interrupted, restored when that group ends.
	 */
	Vector containers;
	boolean inObject;
	/**
	 * SOFTMASK that ended inside the OBJECT being read, given to its Object by createObject.
	 */
	Object objectMask;

	// OCCURRENCE being read
	String occurrenceName, occurrenceScope, occurrenceEnvironment;
	/**
	 * View of the OCCURRENCE; occurrenceStates holds one ticket state per TICKET_REF inside it.
	 */
	PositionedView occurrenceView;
	Vector occurrenceStates;

	// occurrences placed from their own content, by cache name; group occurrences drawn once, by cache name and transform
	HashMap reused;
	/**
	 * Group content drawn once, by cache name and matrix, for occurrences of the same group with
	 * the same transform.
	 */
	HashMap reusedGroups;

	// PostScript objects, a page each of one file that is converted once the document has been read
	Vector psObjects;
	/**
	 * Parallel to psObjects: two PostScript strings per object, written before its run and just
	 * before its content.
	 */
	Vector psSetups;
	/**
	 * Combined PostScript file, which is also the baseContents key of its converted content.
	 */
	String psFile;

	// RESOURCE and named TICKET being read
	String resourceName, resourceType, resourceSubType;
	String ticketSetName;
	/**
	 * Ticket state of a named TICKET, which its TICKET_REFs fill; null for an unnamed one, whose
	 * refs go to the current scope instead.
	 */
	TicketState ticketSet;

	// state of the OBJECT being read
	String objectLocation;
	double objectX, objectY;
	String blendMode;
	String format;
	double[] dimensions;
	String contentFile;
	String checksum;
	/**
	 * Page of the content, 1-based; -1 when EXTERNAL_DATA gives no Index.
	 */
	int index;
	/**
	 * File of the EXTERNAL_DATA, recorded as a dependency of the Object or Resource.
	 */
	File dependency;

	// INTERNAL_DATA being read
	OutputStream internalData;
	/**
	 * Stream writing the temporary file while checksumming it; internalData is this stream or a
	 * Base64Decode in front of it, and is null outside INTERNAL_DATA.
	 */
	MD5Checksum internalChecksum;

	public Parser() {
		global = new GlobalScope();
		current = global;
		outlined = new HashSet();
		documentSets = new Vector();
		contentFiles = new TreeSet();
		files = new HashMap();
		contents = new HashMap();
		baseContents = new HashMap();
		reused = new HashMap();
		reusedGroups = new HashMap();
		groups = new Vector();
		containers = new Vector();
		psObjects = new Vector();
		psSetups = new Vector();
		fileDir = System.getProperty("java.io.tmpdir");
	}

	public void setFileDir(String dir) {
		fileDir = dir;
	}

	public void setBase(URL base, boolean isZip) {
		this.base = base;
		baseName = new java.io.File(base.getPath()).getName();
		// Starts a new file: scopes go back under the global root, and firstScope marks where this
		// file's scopes begin.
		current = global;
		firstScope = global.getNrOfChildren();
		currentSet = null;
		// Output and pass-through are per file, so setOutput and setPPMLOutput have to follow this
		// call.
		output = null;
		ppmlOutput = null;
	}

	public void setOutput(PDFOutput output, int fromPage, int toPage) {
		this.output = output;
		this.fromPage = fromPage;
		this.toPage = toPage;
	}

	public void setImposedOutput(PDFOutput output) {
		imposedOutput = output;
	}

	public void setPPMLOutput(XMLWriter stream) {
		ppmlOutput = stream;
	}

	public Iterator getContentFiles() {
		return contentFiles.iterator();
	}

	public void write(XMLWriter stream) throws IOException {
		// Writes the whole scope tree, including scopes from earlier files.
		global.write(stream);
	}

	public int getDocCount(int set) {
		// Set and document numbers are 1-based: getDocCount(2) is the size of the second set.
		return ((Vector) documentSets.get(set - 1)).size();
	}

	public int getPageCount(int set, int doc) {
		return ((Scope) ((Vector) documentSets.get(set - 1)).get(doc - 1)).getNrOfChildren();
	}

	public Scope getPage(int set, int doc, int page) {
		// getPage(1, 2, 3) returns the third child of the second DOCUMENT in the first set.
		return (Scope) ((Scope) ((Vector) documentSets.get(set - 1)).get(doc - 1)).getChild(page - 1);
	}

	String getLocation() {
		// Before the parser supplies a Locator only the file name is known; afterwards the form is
		// name:line:column.
		if (locator == null) {
			return baseName;
		}
		return baseName + ":" + locator.getLineNumber() + ":" + locator.getColumnNumber();
	}

	void error(String location, String message) {
		logger.log(Level.SEVERE, location + ": " + message);
	}

	void error(String location, Exception e) {
		// Uses toString when the exception has no message, and adds where it was thrown in debug
		// mode.
		error(location, (e.getMessage() != null ? e.getMessage() : e.toString()) + (ManifestGenerator.debugMode ? ManifestGenerator.getLocation(e) : ""));
	}

	public void setDocumentLocator(Locator locator) {
		this.locator = locator;
	}

	public void warning(SAXParseException e) {
		// SAX warnings are logged and parsing goes on.
		logger.log(Level.WARNING, baseName + ":" + e.getLineNumber() + ":" + e.getColumnNumber() + ": " + e.getMessage());
	}

	public void error(SAXParseException e) {
		error(baseName + ":" + e.getLineNumber() + ":" + e.getColumnNumber(), e.getMessage());
	}

	public void fatalError(SAXParseException e) throws SAXException {
		// Logged like an error, then rethrown so that parsing stops.
		error(e);
		throw e;
	}

	public void startPrefixMapping(String prefix, String uri) {
		if (ppmlOutput != null) {
			ppmlOutput.addPrefix(prefix, uri);
		}
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// localName is empty when the parser is not namespace-aware, so the qualified name is used
		// then.
		String name = localName.length() > 0 ? localName : qName;
		try {
			if (ppmlOutput != null) {
				ppmlOutput.startElement(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					ppmlOutput.writeAttribute(attributes.getQName(i), attributes.getValue(i));
				}
			}
			// Pass-through comes first, so an element is copied even when handling it fails.
			startElement(name, uri, attributes);
		}
		catch (Exception e) {
			// Any failure is logged with the current location and parsing goes on with the next
			// event, so one bad element does not end the document.
			error(getLocation(), e);
		}
	}

	void startElement(String name, String uri, Attributes attributes) throws Exception {
		String label = attributes.getValue("Label");

		// && binds tighter than ||, so the namespace test applies only to PPML; any GROUP or
		// SOFTMASK fails on its own.
		if ((name.equals("PPML") && PPML3_NAMESPACE.equals(uri) || name.equals("GROUP") || name.equals("SOFTMASK")) && !ManifestGenerator.supportsPPML3) {
			throw new ParseException("PPML 3.0 " + name + " is not supported by this version");
		}
		if (name.equals("PAGE_DESIGN")) {
			if (attributes.getValue("TrimBox") != null) {
				// TrimBox and BleedBox are four numbers each, set on whatever scope is current,
				// JOB down to PAGE.
				current.setTrimBox(getNumbers(attributes.getValue("TrimBox"), 4));
			}
			if (attributes.getValue("BleedBox") != null) {
				current.setBleedBox(getNumbers(attributes.getValue("BleedBox"), 4));
			}
		}
		else if (name.equals("JOB")) {
			startScope(new Scope(current, "JOB", "Job", label), label);
			// A new JOB or DOCUMENT_SET closes the open document set, so its first DOCUMENT starts
			// another.
			currentSet = null;
		}
		else if (name.equals("DOCUMENT_SET")) {
			startScope(new Scope(current, "DOCUMENT_SET", "DocumentSet", label), label);
			currentSet = null;
		}
		else if (name.equals("DOCUMENT")) {
			startScope(new Scope(current, "DOCUMENT", "Document", label), label);
			// JOB, DOCUMENT, DOCUMENT, DOCUMENT_SET, DOCUMENT gives two sets: the first two
			// documents, then the third.
			if (currentSet == null) {
				currentSet = new Vector();
				documentSets.add(currentSet);
			}
			currentSet.add(current);
		}
		else if (name.equals("PAGE")) {
			// Pages bypass startScope, so they are never outlined; Knockout counts only when it is
			// exactly "true".
			current = new PageScope(current, label, attributes.getValue("BlendColorSpace"), "true".equals(attributes.getValue("Knockout")));
		}
		else if (name.equals("MARK")) {
			double[] position = getPosition(attributes);
			markX = position[0];
			markY = position[1];
			viewTransform = null;
			viewClip = null;
			// The MARK's objects collect here and get its position and view when it ends.
			objects = new Vector();
		}
		else if (name.equals("GROUP") || name.equals("SOFTMASK")) {
			// The innermost open group becomes the parent, so nested groups chain.
			Object parent = groups.isEmpty() ? null : (Object) groups.lastElement();
			Object group;
			if (name.equals("GROUP")) {
				group = new Object(getLocation(), parent, attributes.getValue("BlendMode"), attributes.getValue("BlendColorSpace"),
						"true".equals(attributes.getValue("Knockout")), "true".equals(attributes.getValue("Isolated")));
				double[] position = getPosition(attributes);
				group.x = position[0];
				group.y = position[1];
			}
			else {
				String opacity = attributes.getValue("Opacity");
				// -1 means no Opacity was given, and setTransparency then uses the mask's drawing
				// as luminosity.
				group = new Object(getLocation(), opacity != null ? Double.parseDouble(opacity) : -1);
			}
			groups.add(group);
			// Push the list this group interrupts; endElement pops both stacks together.
			containers.add(objects);
			objects = new Vector();
		}
		else if (name.equals("REUSABLE_OBJECT")) {
			inReusable = true;
			// Cleared so that OCCURRENCE_LIST sees only the objects read inside this
			// REUSABLE_OBJECT.
			reusable = null;
			objects = new Vector();
		}
		else if (name.equals("VIEW")) {
			viewTransform = null;
			viewClip = null;
		}
		else if (name.equals("OCCURRENCE_LIST")) {
			reusable = getReusable();
		}
		else if (name.equals("OCCURRENCE")) {
			// A non-null occurrenceName marks being inside an OCCURRENCE, for the end of VIEW and
			// for addTicketRef.
			occurrenceName = attributes.getValue("Name");
			occurrenceScope = attributes.getValue("Scope");
			occurrenceEnvironment = attributes.getValue("Environment");
			occurrenceView = null;
			occurrenceStates = new Vector();
		}
		else if (name.equals("OCCURRENCE_REF")) {
			placeOccurrence(attributes.getValue("Ref"), attributes.getValue("Environment"));
		}
		else if (name.equals("RESOURCE")) {
			format = attributes.getValue("Format");
			resourceName = attributes.getValue("Name");
			resourceType = attributes.getValue("Type");
			resourceSubType = attributes.getValue("SubType");
			contentFile = null;
			checksum = null;
			dependency = null;
		}
		else if (name.equals("TICKET")) {
			ticketSetName = attributes.getValue("Name");
			ticketSet = ticketSetName != null ? new TicketState() : null;
		}
		else if (name.equals("TICKET_REF")) {
			addTicketRef(attributes.getValue("ExtIdRef"), attributes.getValue("Ref"));
		}
		else if (name.equals("TRANSFORM")) {
			// Matrix is six numbers in AffineTransform's flat order; preConcatenate applies this
			// one first and the earlier ones after, so translate 10 0 followed by scale 2 sends x
			// 1 to 2 and then to 12.
			double[] m = getNumbers(attributes.getValue("Matrix"), 6);
			AffineTransform t = new AffineTransform(m);
			if (viewTransform != null) {
				t.preConcatenate(viewTransform);
			}
			viewTransform = t;
		}
		else if (name.equals("CLIP_RECT")) {
			// Rectangle is x1 y1 x2 y2; getBounds rounds outward to integers, so 0 0 100.5 50
			// becomes a 101 by 50 clip.
			double[] r = getNumbers(attributes.getValue("Rectangle"), 4);
			Rectangle2D.Double rect = new Rectangle2D.Double(r[0], r[1], r[2] - r[0], r[3] - r[1]);
			viewClip = rect.getBounds();
		}
		else if (name.equals("OBJECT")) {
			double[] position = getPosition(attributes);
			// Resets all per-object state, since each OBJECT is assembled field by field from its
			// child elements.
			objectLocation = getLocation();
			inObject = true;
			objectMask = null;
			objectX = position[0];
			objectY = position[1];
			blendMode = attributes.getValue("BlendMode");
			format = null;
			dimensions = null;
			contentFile = null;
			checksum = null;
			index = -1;
			dependency = null;
		}
		else if (name.equals("SOURCE")) {
			format = attributes.getValue("Format");
			if (attributes.getValue("Dimensions") != null) {
				dimensions = getNumbers(attributes.getValue("Dimensions"), 2);
			}
		}
		else if (name.equals("EXTERNAL_DATA")) {
			String src = attributes.getValue("Src");
			if (attributes.getValue("Index") != null) {
				// Index is parsed after trimming spaces; without it index stays -1.
				index = Integer.parseInt(attributes.getValue("Index").trim());
			}
			// Keyed by absolute URL, so relative spellings of the same file share one File.
			String url = new URL(base, src).toString();
			File file = (File) files.get(url);
			if (file == null) {
				file = getFile(src);
				files.put(url, file);
			}
			dependency = file;
			contentFile = file.getLocalCopy();
			checksum = file.getChecksum();
		}
		else if (name.equals("INTERNAL_DATA")) {
			// Inline data is streamed into a temporary file that the OBJECT or RESOURCE then uses
			// like external data.
			java.io.File f = java.io.File.createTempFile("checkppml", ".dat", new java.io.File(fileDir));
			ManifestGenerator.deleteWhenDone(f);
			contentFile = f.getAbsolutePath();
			internalChecksum = new MD5Checksum(new FileOutputStream(f));
			// Images and PDF go through Base64Decode, other data is kept as text; Format must
			// already be known from SOURCE or RESOURCE, and EPS formats such as image/eps stay
			// text though they start with image/.
			boolean isBase64 = format != null && !isPostScript(format) && (format.startsWith("image/") || format.equals("application/pdf"));
			internalData = isBase64 ? (OutputStream) new Base64Decode(internalChecksum) : internalChecksum;
		}
	}

	void startScope(Scope scope, String label) {
		current = scope;
		if (label != null) {
			outlined.add(scope);
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		try {
			if (ppmlOutput != null) {
				ppmlOutput.writeText(ch, start, length);
			}
			if (internalData != null) {
				for (int i = 0; i < length; i++) {
					// Each character goes out through write(int), one call per character.
					internalData.write(ch[start + i]);
				}
			}
		}
		catch (IOException e) {
			error(getLocation(), e.getMessage());
			// After a write error the rest of this data is dropped.
			internalData = null;
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		String name = localName.length() > 0 ? localName : qName;
		try {
			if (ppmlOutput != null) {
				ppmlOutput.endElement(qName);
			}
			endElement(name);
		}
		catch (Exception e) {
			error(getLocation(), e);
		}
	}

	void endElement(String name) throws Exception {
		if (name.equals("JOB") || name.equals("DOCUMENT_SET") || name.equals("DOCUMENT") || name.equals("PAGE")) {
			// Only a page lacking a TrimBox gets 612 by 792 points, US Letter.
			if (current instanceof PageScope && current.getTrimBox() == null) {
				logger.log(Level.WARNING, getLocation() + ": No TrimBox given for page " + current.label + ", using 612 x 792");
				current.setTrimBox(new double[] { 0, 0, 612, 792 });
			}
			// Every scope element, page included, returns current to its parent.
			current = current.getParent();
		}
		else if (name.equals("INTERNAL_DATA")) {
			// The decoder, when present, is closed first; closing the checksum stream then closes
			// the file and fixes the hex checksum read back by get.
			if (internalData != null && internalData != internalChecksum) {
				internalData.close();
			}
			internalData = null;
			internalChecksum.close();
			checksum = internalChecksum.get();
		}
		else if (name.equals("GROUP") || name.equals("SOFTMASK")) {
			// Pop the group, give it the objects read inside, and restore the enclosing list; a
			// GROUP joins that list, a SOFTMASK goes to the OBJECT being read or else to the
			// enclosing group.
			Object group = (Object) groups.remove(groups.size() - 1);
			for (int i = 0; i < objects.size(); i++) {
				group.addObject((Object) objects.get(i));
			}
			objects = (Vector) containers.remove(containers.size() - 1);
			if (name.equals("GROUP")) {
				objects.add(group);
			}
			else if (inObject) {
				objectMask = group;
			}
			else if (!groups.isEmpty()) {
				((Object) groups.lastElement()).setSoftMask(group);
			}
		}
		else if (name.equals("OBJECT")) {
			inObject = false;
			Object object = createObject();
			// A null Object has already been reported and is left out.
			if (object != null) {
				current.setDependencies(object);
				objects.add(object);
			}
		}
		else if (name.equals("VIEW") && (occurrenceName != null || inReusable)) {
			PositionedView view = new PositionedView(0, 0, viewTransform, viewClip);
			if (occurrenceName != null) {
				occurrenceView = view;
			}
			else {
				for (int i = 0; i < objects.size(); i++) {
					objects.set(i, new Object(view, (Object) objects.get(i)));
				}
			}
		}
		else if (name.equals("OCCURRENCE")) {
			String occurrence = occurrenceName;
			// Cleared first so that later VIEW and TICKET_REF elements no longer count as inside
			// this OCCURRENCE.
			occurrenceName = null;
			if (reusable != null) {
				Object object = occurrenceView != null ? new Object(occurrenceView, reusable) : reusable;
				// The occurrence carries one ticket state per TICKET_REF, which placeOccurrence
				// tests against the tickets in force.
				TicketState[] states = (TicketState[]) occurrenceStates.toArray(new TicketState[0]);
				current.addOccurrence(occurrence, occurrenceEnvironment, occurrenceScope, new Occurrence(object, states));
			}
		}
		else if (name.equals("REUSABLE_OBJECT")) {
			inReusable = false;
		}
		else if (name.equals("RESOURCE") && contentFile != null) {
			Resource resource = new Resource(format, resourceName, resourceType, resourceSubType, checksum, contentFile);
			if (dependency != null) {
				resource.addDependency(dependency);
			}
			current.setDependencies(resource);
			current.requireResource(resource);
		}
		else if (name.equals("TICKET") && ticketSet != null) {
			TicketState set = ticketSet;
			ticketSet = null;
			current.addTicketSet(ticketSetName, set);
		}
		else if (name.equals("MARK")) {
			// Each object gets the MARK's position and view and becomes a child of the current
			// scope.
			PositionedView view = new PositionedView(markX, markY, viewTransform, viewClip);
			for (int i = 0; i < objects.size(); i++) {
				Object object = (Object) objects.get(i);
				object.setView(view);
				current.addChild(object);
			}
		}
	}

	/**
	 * The object that the occurrences of the REUSABLE_OBJECT being read place: its OBJECT, or a plain group of its OBJECTs
	 */
	Object getReusable() {
		// One object is placed as it is; none gives null, which leaves the OCCURRENCEs
		// unregistered.
		if (objects.size() <= 1) {
			return objects.isEmpty() ? null : (Object) objects.get(0);
		}
		// Several objects become one plain group without blend mode, knockout or isolation.
		Object group = new Object(getLocation(), null, null, null, false, false);
		for (int i = 0; i < objects.size(); i++) {
			group.addObject((Object) objects.get(i));
		}
		return group;
	}

	/**
	 * Adds the occurrence that an OCCURRENCE_REF names to the MARK being read, if the tickets in force allow it
	 */
	void placeOccurrence(String ref, String environment) throws IOException {
		Occurrence occurrence = current.findOccurrence(ref, environment);
		if (occurrence == null) {
			throw new ParseException("Unknown occurrence " + ref + (environment != null ? " in environment " + environment : ""));
		}
		if (!occurrence.compatible(current.getTicketState())) {
			throw new ParseException("Occurrence " + ref + " is not compatible with the tickets of " + current.level + " " + current.label);
		}
		// Wraps the occurrence's object under its ref and environment; for a plain non-PostScript
		// object with output, content is found or opened now, while groups and PostScript are
		// resolved when drawn.
		Object object = new Object(ref, environment, occurrence.getObject());
		if (output != null && !object.isGroup() && object.getPSIndex() < 0) {
			contents.put(object, getReusedContent(object));
		}
		objects.add(object);
	}

	/**
	 * The content of an earlier placement in a compatible context, which is drawn once and placed as a form;
	 * with -skip, or when there is none, new content
	 */
	Content getReusedContent(Object object) throws IOException {
		// Placements share content only with the same cache name and page; the first earlier one
		// with a compatible context wins.
		String key = object.cacheName() + ":" + object.getIndex();
		Vector placed = (Vector) reused.get(key);
		if (placed == null) {
			placed = new Vector();
			reused.put(key, placed);
		}
		// In skip mode nothing is recorded, so each placement opens new content.
		if (!ManifestGenerator.skipMode) {
			for (int i = 0; i < placed.size(); i++) {
				Object earlier = (Object) placed.get(i);
				if (earlier.hasCompatibleContext(object)) {
					return (Content) contents.get(earlier);
				}
			}
			placed.add(object);
		}
		return createContent(object.getFileName(), object.getFormat(), object.getIndex(), (float) object.getWidth(), (float) object.getHeight(), null);
	}

	/**
	 * Adds a TICKET_REF to the OCCURRENCE, named TICKET or scope being read; an OCCURRENCE's TICKET_REFs are
	 * the ticket states it may be placed in
	 */
	void addTicketRef(String extIdRef, String ref) throws ParseException {
		TicketState set = null;
		// Ref names a ticket set that must exist; without Ref, ExtIdRef is added as a single
		// reference.
		if (ref != null && (set = current.findTicketSet(ref)) == null) {
			throw new ParseException("Unknown ticket set " + ref);
		}
		// Refs go to the named TICKET's state, else to the current scope's; inside an OCCURRENCE
		// each ref makes a state of its own, kept as one of the states it may be placed in.
		TicketState state = ticketSet != null ? ticketSet : current.getTicketState();
		if (occurrenceName != null) {
			state = new TicketState();
			occurrenceStates.add(state);
		}
		if (set != null) {
			state.addTicketSet(set);
		}
		else {
			state.addTicketRef(extIdRef);
		}
	}

	/**
	 * Makes the Object of the OBJECT just read, with its content, or reports why it can't
	 */
	Object createObject() throws IOException {
		// Checks run in order: Format present, data found, format supported; each failure drops
		// the object.
		if (format == null) {
			error(objectLocation, "OBJECT has no SOURCE Format");
			return null;
		}
		if (contentFile == null) {
			return null; // its data was not found, and that has been reported
		}
		// Supported are PDF, JPEG, TIFF and the PostScript and EPS formats of isPostScript.
		if (!format.equals("application/pdf") && !format.equals("image/jpeg") && !format.equals("image/tiff") && !isPostScript(format)) {
			error(objectLocation, "Unsupported format " + format);
			return null;
		}
		// Only an object directly on a page gets the page's blend colour space.
		String blendColorSpace = current instanceof PageScope ? ((PageScope) current).getBlendColorSpace() : null;
		Content content = null;
		double width = dimensions != null ? dimensions[0] : 0;
		double height = dimensions != null ? dimensions[1] : 0;
		com.lowagie.text.Rectangle box = null;
		double[] boundingBox = null;
		int nrOfPages = 1;
		try {
			if (isPostScript(format)) {
				// converted with the other PostScript objects once the document has been read
				boundingBox = isEPS(format) ? getBoundingBox() : null;
				// A found bounding box gives the size; plain PostScript, or EPS without one, gets
				// 612 by 792.
				box = boundingBox != null ? new com.lowagie.text.Rectangle((float) boundingBox[0], (float) boundingBox[1], (float) boundingBox[2], (float) boundingBox[3]) : new com.lowagie.text.Rectangle(612, 792);
			}
			else if (output != null || !format.equals("application/pdf")) {
				content = createContent(contentFile, format, index, (float) width, (float) height, blendColorSpace);
				nrOfPages = content instanceof PDFContent ? ((PDFContent) content).nrOfPages : ((ImageContent) content).nrOfPages;
			}
			else {
				// without output (a preload file) the page is only measured now, and imported where it is placed
				PdfReader reader = new PdfReader(contentFile);
				nrOfPages = reader.getNumberOfPages();
				// The page is clamped into 1..nrOfPages, so index -1 measures page 1; an index
				// past the end is reported just below.
				box = reader.getBoxSize(Math.max(1, Math.min(index, nrOfPages)), "media");
				reader.close();
			}
		}
		catch (IOException e) {
			error(objectLocation, e.getMessage());
			return null;
		}
		// Index -1 passes, while content with 5 pages rejects index 6.
		if (index > nrOfPages) {
			error(objectLocation, "Index " + index + " is out of range, " + contentFile + " has " + nrOfPages + " pages");
			return null;
		}
		// Without Dimensions the size is measured: a box from 10 20 to 210 120 gives 200 by 100.
		if (dimensions == null) {
			width = content != null ? content.getWidth() : box.getWidth();
			height = content != null ? content.getHeight() : box.getHeight();
		}
		// The clip starts as the whole object, from the origin to its size.
		Area clip = new Area(new Rectangle2D.Double(0, 0, width, height));
		Object object = new Object(objectLocation, format, index, width, height, clip, new AffineTransform(), checksum, contentFile, blendMode, null);
		object.x = objectX;
		object.y = objectY;
		if (dependency != null) {
			object.addDependency(dependency);
		}
		object.setSoftMask(objectMask);
		if (content != null) {
			contents.put(object, content);
		}
		if (isPostScript(format)) {
			psObjects.add(object);
			// PSIndex is 1-based and is the object's page in the combined file.
			object.setPSIndex(psObjects.size());
			// The first string prints the object's location as a marker and sets the page to its
			// size; the second moves the bounding box corner to the origin, so 10 20 becomes -10.0
			// -20.0 translate.
			psSetups.add(new String[] { "(%%[CHECKPPML:" + objectLocation + "]) = flush\n<< /PageSize [" + width + " " + height + "] >> setpagedevice\n",
					boundingBox != null ? -boundingBox[0] + " " + -boundingBox[1] + " translate\n" : "" });
		}
		return object;
	}

	static boolean isPostScript(String format) {
		return format.equals("application/postscript") || isEPS(format);
	}

	static boolean isEPS(String format) {
		// Four spellings of the EPS type are accepted.
		return format.equals("application/eps") || format.equals("application/x-eps") || format.equals("image/eps") || format.equals("image/x-eps");
	}

	/**
	 * The %%BoundingBox of the EPS content just read, or null; with -checkEPS, a missing EPSF header line or
	 * bounding box is reported
	 */
	double[] getBoundingBox() throws IOException {
		// Read as ISO-8859-1, so every byte becomes one character whatever the data holds.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(contentFile), "ISO-8859-1"));
		String header = null;
		double[] box = null;
		try {
			header = reader.readLine();
			// Scanning stops at the first usable %%BoundingBox; an (atend) line or one that does
			// not parse is passed over.
			for (String line = header; line != null && box == null; line = reader.readLine()) {
				if (line.startsWith("%%BoundingBox:") && line.indexOf("(atend)") < 0) {
					try {
						// 14 is the length of %%BoundingBox:, so "%%BoundingBox: 0 0 200 100"
						// yields 0, 0, 200, 100.
						box = getNumbers(line.substring(14), 4);
					}
					catch (Exception e) {
					}
				}
			}
		}
		finally {
			reader.close();
		}
		String name = dependency != null ? dependency.src : "INTERNAL_DATA";
		// The first line must start with %!PS-Adobe- and contain EPSF-; both checks report only
		// with checkEPS, and the box is returned either way.
		if (ManifestGenerator.checkEPS && (header == null || !header.startsWith("%!PS-Adobe-") || header.indexOf(" EPSF-") < 0)) {
			error(objectLocation, "EPS content " + name + " does not start with an EPSF header line");
		}
		if (ManifestGenerator.checkEPS && box == null) {
			error(objectLocation, "EPS content " + name + " has no %%BoundingBox");
		}
		return box;
	}

	/**
	 * Writes the PostScript objects read into one file, a page each: the marker that prints the object's place and its
	 * page size, then, run so that an error ends only that object, the PostScript resources it depends on and its
	 * content; with -fixprolog the ProcSet resources go once into the prolog instead
	 */
	String writePostScript() throws IOException {
		java.io.File file = java.io.File.createTempFile(PDFContent.psPrefix + "checkppml", ".ps", new java.io.File(fileDir));
		ManifestGenerator.deleteWhenDone(file);
		StreamCopy ps = new StreamCopy(null, file.getAbsolutePath());
		try {
			// The %%Pages count equals the object count, since each object is one page.
			writeText(ps, "%!PS-Adobe-3.0\n%%Pages: " + psObjects.size() + "\n%%EndComments\n" + PS_PROLOG);
			HashSet prolog = new HashSet();
			for (int i = 0; i < psObjects.size(); i++) {
				// With fixProlog each ProcSet resource goes once into the prolog, shared by all
				// pages.
				writeResources(ps, (Object) psObjects.get(i), true, prolog);
			}
			writeText(ps, "%%EndProlog\n");
			for (int i = 0; i < psObjects.size(); i++) {
				Object object = (Object) psObjects.get(i);
				String[] setup = (String[]) psSetups.get(i);
				// SubFileDecode reads the file up to the %%CheckPPMLEnd marker, so CheckPPMLRun
				// gets just this object and, after an error, flushes the rest of it.
				writeText(ps, "%%Page: " + (i + 1) + " " + (i + 1) + "\n" + setup[0] + "currentfile 0 (%%CheckPPMLEnd) /SubFileDecode filter CheckPPMLRun\n");
				// The other resources go inside the subfile, ahead of the translate and content,
				// so an error in them also ends only this object.
				writeResources(ps, object, false, prolog);
				writeText(ps, setup[1]);
				copy(ps, object.getFileName());
				// The newline first puts the marker on its own line even when the content has no
				// final newline.
				writeText(ps, "\n%%CheckPPMLEnd\n");
			}
			writeText(ps, "%%EOF\n");
		}
		finally {
			// Closed even when writing fails.
			ps.close();
		}
		return file.getAbsolutePath();
	}

	void writeResources(StreamCopy ps, Object object, boolean inProlog, HashSet prolog) throws IOException {
		for (Iterator i = object.getResourceDependencies(); i.hasNext();) {
			Resource resource = (Resource) i.next();
			boolean isProlog = ManifestGenerator.fixProlog && "ProcSet".equals(resource.getType());
			// Only PostScript resources are written, each on the side that matches inProlog; in
			// the prolog the set lets each one in once, while per-page resources are repeated for
			// every object that needs them.
			if (isPostScript(resource.format) && isProlog == inProlog && (!inProlog || prolog.add(resource))) {
				copy(ps, resource.getFileName());
				writeText(ps, "\n");
			}
		}
	}

	static void writeText(StreamCopy ps, String text) throws IOException {
		// ISO-8859-1 keeps one byte per character.
		ps.write(text.getBytes("ISO-8859-1"));
	}

	static void copy(StreamCopy ps, String fileName) throws IOException {
		InputStream input = new FileInputStream(fileName);
		try {
			ps.copy(input);
		}
		finally {
			input.close();
		}
	}

	/**
	 * Opens the content of a file once, and makes a sibling for each further page or size of it
	 */
	Content createContent(String fileName, String mimetype, int pageNr, float width, float height, String blendColorSpace) throws IOException {
		// Keyed by file name alone, so the first call's type decides the kind for every later page
		// or size.
		Content content = (Content) baseContents.get(fileName);
		if (content != null) {
			return content.create(pageNr, width, height, blendColorSpace);
		}
		if (mimetype.equals("application/pdf")) {
			// PDF content is tied to the output; images are opened on their own.
			content = new PDFContent(output, fileName, pageNr, blendColorSpace);
		}
		else {
			content = new ImageContent(fileName, mimetype, pageNr, width, height, blendColorSpace);
		}
		baseContents.put(fileName, content);
		return content;
	}

	/**
	 * Finds the file that Src names, next to the PPML file, copying it out when it is not a plain file,
	 * and calculates its checksum
	 */
	File getFile(String src) throws IOException {
		URL url = new URL(base, src);
		String fileName;
		MD5Checksum md5;
		InputStream input;

		try {
			// A file: URL is read in place, its path decoded from URL escapes so %20 becomes a
			// space; the checksum stream then only digests.
			if (url.getProtocol().equals("file")) {
				fileName = URLDecoder.decode(url.getPath(), "UTF-8");
				md5 = new MD5Checksum(null);
				input = new FileInputStream(fileName);
			}
			else {
				input = url.openStream();
				// Other URLs are copied into a temporary file that keeps the Src extension, .tif
				// for img/a.tif, or .dat when Src has no dot.
				String suffix = src.lastIndexOf('.') >= 0 ? src.substring(src.lastIndexOf('.')) : ".dat";
				java.io.File copy = java.io.File.createTempFile("checkppml", suffix, new java.io.File(fileDir));
				ManifestGenerator.deleteWhenDone(copy);
				fileName = copy.getAbsolutePath();
				md5 = new MD5Checksum(new FileOutputStream(copy));
			}
		}
		catch (Exception e) {
			// Any failure to open the source is reported as not found, with the cause kept.
			throw new ParseException("File " + src + " not found", e);
		}
		// copy reads the whole input and closes it; close then fixes the checksum.
		md5.copy(input);
		md5.close();

		// The File records the format current when its EXTERNAL_DATA is read.
		File file = new File(format, src, md5.get());
		file.setLocalCopy(fileName);
		contentFiles.add(file);
		return file;
	}

	public void endDocument() throws SAXException {
		// Data left open by an unfinished INTERNAL_DATA is closed quietly.
		if (internalData != null) {
			internalData = null;
			try {
				internalChecksum.close();
			}
			catch (IOException e) {
			}
		}
		// Without output, reading only collects scopes and content.
		if (output == null) {
			return;
		}
		PDFOutput pdf = output;
		try {
			// PostScript is converted before drawing so that placeObject finds the result under
			// psFile; a failed conversion is reported and its objects are skipped.
			if (!psObjects.isEmpty()) {
				try {
					psFile = writePostScript();
					// Page 1 becomes the base content; each object's page is made from it by
					// create.
					baseContents.put(psFile, PDFContent.PSToPDF(pdf, psFile, 1, null));
				}
				catch (IOException e) {
					error(baseName, e.getMessage());
				}
			}
			// A one-element array, so all recursive draw calls share and advance one counter.
			int[] pageNr = new int[] { 0 };
			for (int i = firstScope; i < global.getNrOfChildren(); i++) {
				draw(pdf, (Scope) global.getChild(i), pageNr);
			}
		}
		catch (IOException e) {
			error(baseName, e.getMessage());
		}
		finally {
			// Both PDFs are closed and output cleared even when drawing fails.
			output = null;
			try {
				pdf.close();
				if (imposedOutput != null) {
					imposedOutput.close();
				}
			}
			catch (Exception e) {
				error(baseName, "Error while closing the PDF file: " + e);
			}
		}
	}

	/**
	 * Draws the pages of a scope that lie in the page range, with bookmarks for labelled scopes
	 */
	void draw(PDFOutput pdf, Scope scope, int[] pageNr) throws IOException {
		if (scope instanceof PageScope) {
			// Pages out of range are counted too, so numbering is the same whatever range is
			// drawn.
			pageNr[0]++;
			if (pageNr[0] >= fromPage && (toPage < 0 || pageNr[0] <= toPage)) {
				drawPage(pdf, (PageScope) scope);
			}
			return;
		}
		// Children are drawn between startOutline and endOutline, nesting bookmarks as scopes
		// nest.
		if (outlined.contains(scope)) {
			pdf.startOutline(scope.label);
		}
		for (int i = 0; i < scope.getNrOfChildren(); i++) {
			draw(pdf, (Scope) scope.getChild(i), pageNr);
		}
		if (outlined.contains(scope)) {
			pdf.endOutline();
		}
	}

	void drawPage(PDFOutput pdf, PageScope page) throws IOException {
		// The page box is the BleedBox when one was given, else the TrimBox.
		double[] box = page.getBleedBox() != null ? page.getBleedBox() : page.getTrimBox();
		pdf.startPage((float) box[0], (float) box[1], (float) box[2], (float) box[3]);
		pdf.makeEmptyPage(); // so that the page comes out even when none of its content could be placed
		PDFOutput out = pdf;
		// A blend colour space or knockout turns the page into a group, which the objects are
		// drawn into.
		if (page.getBlendColorSpace() != null || page.getKnockout()) {
			out = pdf.createGroup(true, page.getKnockout(), page.getBlendColorSpace(), new com.lowagie.text.Rectangle((float) box[0], (float) box[1], (float) box[2], (float) box[3]));
		}
		for (int i = 0; i < page.getNrOfChildren(); i++) {
			placeObject(out, (Object) page.getChild(i));
		}
		if (out != pdf) {
			out.endGroup();
		}
		// Without isPro each page gets a version watermark.
		if (!ManifestGenerator.isPro) {
			pdf.addWaterMark("CheckPPML " + ManifestGenerator.getVersion());
		}
	}

	/**
	 * Places an object at its position, through its transform and clip
	 */
	public void placeObject(PDFOutput pdf, Object object) throws IOException {
		if (object.isGroup()) {
			placeGroup(pdf, object);
			return;
		}
		Content content = (Content) contents.get(object);
		try {
			// Content is looked up in contents first, then in the converted PostScript file by
			// PSIndex, else opened from the file and cached.
			if (content == null && object.getPSIndex() >= 0) {
				// the converted PostScript file, unless its conversion failed, which has been reported
				Content converted = (Content) baseContents.get(psFile);
				// A null converted file means conversion failed, which was reported, and the
				// object is skipped.
				content = converted != null ? converted.create(object.getPSIndex(), (float) object.getWidth(), (float) object.getHeight(), null) : null;
			}
			else if (content == null && object.getFileName() != null) {
				content = createContent(object.getFileName(), object.getFormat(), object.getIndex(), (float) object.getWidth(), (float) object.getHeight(), null);
				contents.put(object, content);
			}
		}
		catch (IOException e) {
			error(object.getLocation(), e.getMessage());
			return;
		}
		if (content == null) {
			return;
		}
		// Drawing happens inside save and restore, at the object's position.
		pdf.save();
		pdf.setupTransform(AffineTransform.getTranslateInstance(object.getX(), object.getY()));
		setTransparency(pdf, object);
		// A placed occurrence is drawn as reusable content under its clip; other objects, or all
		// of them in skip mode, are placed directly.
		if (object.isRef() && !ManifestGenerator.skipMode) {
			pdf.setupClip(object.getClipPath());
			pdf.place(content.getReusableContent(pdf, object.getBlendColorSpace()), object.getTransform());
		}
		else {
			pdf.place(object.getTransform(), object.getClipPath(), content);
		}
		pdf.restore();
	}

	/**
	 * Places a transparency group at its position
	 */
	public void placeGroup(PDFOutput pdf, Object group) throws IOException {
		pdf.save();
		pdf.setupTransform(AffineTransform.getTranslateInstance(group.getX(), group.getY()));
		setTransparency(pdf, group);
		// Group content is shared only between refs with the same cache name and matrix.
		String key = group.cacheName() + " " + Object.getMatrix(group.getTransform());
		Content content = group.isRef() && !ManifestGenerator.skipMode ? (Content) reusedGroups.get(key) : null;
		if (content == null) {
			content = new CompoundContent(pdf, group, this);
			if (group.isRef()) {
				reusedGroups.put(key, content);
			}
		}
		// Identity, since the position is already applied.
		content.display(pdf, new AffineTransform());
		pdf.restore();
	}

	/**
	 * Sets an object's blend mode, and the opacity or luminosity of its soft mask
	 */
	void setTransparency(PDFOutput pdf, Object object) throws IOException {
		Object mask = object.getSoftMask();
		// An object with a mask but no blend mode uses Normal; otherwise its own, possibly null.
		String blendMode = object.getBlendMode() != null || mask == null ? object.getBlendMode() : "Normal";
		// A mask with an Opacity sets constant opacity; one without is drawn as a group and used
		// as luminosity.
		if (mask == null || mask.getOpacity() != -1) {
			pdf.setBlendMode(blendMode, mask != null ? mask.getOpacity() : -1, null);
		}
		else {
			pdf.setBlendMode(blendMode, -1, new CompoundContent(pdf, mask, this).getReusableContent(pdf, null));
		}
	}

	static double[] getNumbers(String value, int count) throws ParseException {
		// Whitespace-separated: the first count numbers are read and extra tokens ignored, so "0 0
		// 612 792" with 4 gives the four values; too few throws ParseException.
		StringTokenizer tokens = new StringTokenizer(value);
		double[] result = new double[count];
		for (int i = 0; i < count; i++) {
			if (!tokens.hasMoreTokens()) {
				throw new ParseException("Expected " + count + " numbers in \"" + value + "\"");
			}
			result[i] = Double.parseDouble(tokens.nextToken());
		}
		return result;
	}

	static double[] getPosition(Attributes attributes) throws ParseException {
		String position = attributes.getValue("Position");
		// No Position means the origin.
		return position == null ? new double[] { 0, 0 } : getNumbers(position, 2);
	}
}
