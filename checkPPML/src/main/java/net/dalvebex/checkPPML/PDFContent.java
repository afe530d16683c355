/*
 * Wraps one page of a PDF file, or of a PDF converted from PostScript, as Content: a PdfReader
 * counts the pages, the chosen page is imported into a PDFOutput, and its rotation and media box
 * size are kept for placing it later under an AffineTransform. The static use* methods pick a
 * PostScript-to-PDF converter (Distiller, Ghostscript or a builtin script) and find its directory
 * in the Windows registry or standard Unix paths. They set the shared static fields psConverter,
 * path, use64BitConverter and distillerSecuritySwitch, which PSToPDF reads, so one of them should
 * run before any conversion. PSToPDF caches its result beside the source as fileName plus ".pdf",
 * runs the converter as an external process and logs its messages grouped by location marker.
 */
package net.dalvebex.checkPPML;

import com.ice.jni.registry.Registry;
import com.ice.jni.registry.RegistryKey;
import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.Variant;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.geom.AffineTransform;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PDFContent implements Content {
	/**
	 * Chooses the branch in PSToPDF: "distiller" and "builtin" are matched by name, and any other
	 * value, including the default "gs", runs Ghostscript.
	 */
	static String psConverter = "gs";
	/**
	 * Set only when the registry's GS_DLL value names the 64-bit DLL, making PSToPDF call
	 * gswin64c; no method here sets it back to false.
	 */
	static boolean use64BitConverter = false;
	/**
	 * Empty for Distiller and Ghostscript and "." for the builtin converter; it is not read inside
	 * this class.
	 */
	public static String psPrefix = "";
	
	/**
	 * Shared with every copy made through create, so further pages of the same file are not parsed
	 * again.
	 */
	PdfReader reader;
    PDFOutput output;   
    String fileName;
    boolean isPDF;
    int nrOfPages;
    /**
     * One-based page index; setPage maps a negative request to 1.
     */
    int pageNr;
    /**
     * Null when pageNr lies beyond nrOfPages, in which case display draws nothing.
     */
    PdfImportedPage page;
    int rotate;
    /**
     * Media box width of the page, or the caller's fallback when there is no page.
     */
    float width;
    float height;
    String blendColorSpace;
    
    /**
     * Directory of the chosen converter, shared by all use* methods; null when none was found, and
     * then PSToPDF calls the bare program name.
     */
    static String path = null;
    /**
     * True when the Distiller found is major version 8 or later, or when that version cannot be
     * parsed; it adds "-F" to the acrodist command.
     */
    static boolean distillerSecuritySwitch = false;
    
	static Logger logger = Logger.getLogger("ManifestGenerator");

	/**
	 * Tries three registry locations in turn (current user, local machine, then the 32-bit view
	 * under Wow6432Node), stopping at the first that yields an InstallPath. Any exception, such as
	 * a missing key, leaves path null so the next location is tried.
	 */
	public static void useDistiller() {
		psConverter = "distiller";
		psPrefix = "";
		
		String latestVersion = "";
		
		if (ManifestGenerator.isWindows) {
			try {
				RegistryKey key = Registry.HKEY_CURRENT_USER.openSubKey("Software").openSubKey("Adobe").openSubKey("Acrobat Distiller");
				latestVersion = "";
				int count = key.getNumberSubkeys();
				for (int i = 0; i < count; i++) {
					String name = key.regEnumKey(i);
					// Only names of the form digits.digits count and they are compared as doubles,
					// so "10.0" beats "9.0", but "8.10" (8.1) loses to "8.9".
					if (name.matches("[0-9]+\\.[0-9]+") && (latestVersion.equals("") || Double.parseDouble(name) > Double.parseDouble(latestVersion))) {
						latestVersion = name;
					}
				}
				if (!latestVersion.equals("")) {
					path = key.openSubKey(latestVersion).openSubKey("InstallPath").getDefaultValue();
				}
				else {
					path = null;
				}
			}
			catch (Exception e) {
				path = null;
			}
			
			if (path == null) {
				try {
					RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey("Software").openSubKey("Adobe").openSubKey("Acrobat Distiller");
					latestVersion = "";
					int count = key.getNumberSubkeys();
					for (int i = 0; i < count; i++) {
						String name = key.regEnumKey(i);
						if (name.matches("[0-9]+\\.[0-9]+") && (latestVersion.equals("") || Double.parseDouble(name) > Double.parseDouble(latestVersion))) {
							latestVersion = name;
						}
					}
					if (!latestVersion.equals("")) {
						path = key.openSubKey(latestVersion).openSubKey("InstallPath").getDefaultValue();
					}
					else {
						path = null;
					}
				}
				catch (Exception e) {
					path = null;
				}
			}

			if (path == null) {
				try {
					RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey("Software").openSubKey("Wow6432Node").openSubKey("Adobe").openSubKey("Acrobat Distiller");
					int count = key.getNumberSubkeys();
					latestVersion = "";
					for (int i = 0; i < count; i++) {
						String name = key.regEnumKey(i);
						if (name.matches("[0-9]+\\.[0-9]+") && (latestVersion.equals("") || Double.parseDouble(name) > Double.parseDouble(latestVersion))) {
							latestVersion = name;
						}
					}
					if (!latestVersion.equals("")) {
						path = key.openSubKey(latestVersion).openSubKey("InstallPath").getDefaultValue();
					}
					else {
						path = null;
					}
				}
				catch (Exception e) {
					path = null;
				}
			}
		}
		else {
			// Outside Windows there is no lookup, so PSToPDF falls back to calling "acrodist" from
			// the search path.
			path = null;
		}
		
		if (path == null) {
	        Logger.getLogger("Parser").log(Level.INFO, "No Acobat Distiller found");
		}
		else {
			try {
				// latestVersion here is the name that produced path, since each lookup resets it
				// first; for "9.0" the major number is 9, which turns the switch on.
				int majorNr = Integer.parseInt(latestVersion.substring(0, latestVersion.indexOf("."))); 
				distillerSecuritySwitch = majorNr >= 8;
			}
			catch (NumberFormatException e) {
				distillerSecuritySwitch = true;
			}
		}
	}
	
	public static String getPath() {
		return path;
	}
	
	/**
	 * On Windows, reads GS_DLL from the AFPL and then the GPL Ghostscript registry key, keeping
	 * the directory of the DLL; elsewhere it checks /usr/local/bin and then /usr/bin for a gs
	 * binary.
	 */
	public static void useGhostScript() {
		psConverter = "gs";
		psPrefix = "";
		
		if (ManifestGenerator.isWindows) {
			try {
				RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey("Software").openSubKey("AFPL Ghostscript");
				String latestVersion = "";
				int count = key.getNumberSubkeys();
				for (int i = 0; i < count; i++) {
					String name = key.regEnumKey(i);
					if (name.matches("[0-9]+\\.[0-9]+") && (latestVersion.equals("") || Double.parseDouble(name) > Double.parseDouble(latestVersion))) {
						latestVersion = name;
					}
				}
				if (!latestVersion.equals("")) {
					path = key.openSubKey(latestVersion).getStringValue("GS_DLL");
					// The DLL name is stripped together with the platform separator, so
					// "C:\gs\bin\gsdll64.dll" becomes "C:\gs\bin"; a value without that exact
					// ending is kept whole.
					if (path.contains("gsdll64.dll")) {
						use64BitConverter = true;
						path = path.replace(System.getProperty("file.separator") + "gsdll64.dll", "");
					}
					else {
						path = path.replace(System.getProperty("file.separator") + "gsdll32.dll", "");
					}
				}
				else {
					path = null;
				}
			}
			catch (Exception e) {
				path = null;
			}
			
			if (path == null) {
				try {
					RegistryKey key = Registry.HKEY_LOCAL_MACHINE.openSubKey("Software").openSubKey("GPL Ghostscript"); 
					String latestVersion = "";
					int count = key.getNumberSubkeys();
					for (int i = 0; i < count; i++) {
						String name = key.regEnumKey(i);
						if (name.matches("[0-9]+\\.[0-9]+") && (latestVersion.equals("") || Double.parseDouble(name) > Double.parseDouble(latestVersion))) {
							latestVersion = name;
						}
					}
					if (!latestVersion.equals("")) {
						path = key.openSubKey(latestVersion).getStringValue("GS_DLL");
						if (path.contains("gsdll64.dll")) {
							use64BitConverter = true;
							path = path.replace(System.getProperty("file.separator") + "gsdll64.dll", "");
						}
						else {
							path = path.replace(System.getProperty("file.separator") + "gsdll32.dll", "");
						}
					}
					else {
						path = null;
					}
				}
				catch (Exception e) {
					path = null;
				}
			}
		}
		else {
			if ((new java.io.File("/usr/local/bin/gs")).exists()) {
				// Keeps a trailing slash; PSToPDF adds another separator, giving
				// "/usr/local/bin//gs", which resolves to the same file.
				path = "/usr/local/bin/";
			}
			else if ((new java.io.File("/usr/bin/gs")).exists()) {
				path = "/usr/bin/";
			}
			else {
				path = null;
			}
		}
		
		if (path == null) {
	        Logger.getLogger("Parser").log(Level.INFO, "No GhostScript found");
		}
	}
	
	/**
	 * Clears path because the builtin pstopdf script is taken from the installation directory
	 * instead.
	 */
	public static void useBuiltin() {
		psConverter = "builtin";
		psPrefix = ".";
		path = null;
	}
	
    /**
     * Opens the file as a native PDF; the zero fallback size matters only when pageNr exceeds the
     * page count.
     */
    public PDFContent(PDFOutput output, String fileName, int pageNr, String blendColorSpace) throws IOException {
    	reader = new PdfReader(fileName);
        this.output = output;
        nrOfPages = reader.getNumberOfPages();
        this.fileName = fileName;
        this.blendColorSpace = blendColorSpace;
        isPDF = true;
        setPage(pageNr, 0.0f, 0.0f);
    }

    /**
     * Passing isPDF false marks a PDF converted from PostScript: getVersion reports 1.3, display
     * ignores the page rotation and hasDimensions returns false.
     */
    public PDFContent(PDFOutput output, String fileName, int pageNr, boolean isPDF, String BlendColorSpace) throws IOException {
    	reader = new PdfReader(fileName);
        this.output = output;
        nrOfPages = reader.getNumberOfPages();
        this.fileName = fileName;
        this.isPDF = isPDF;
        blendColorSpace = BlendColorSpace;
        setPage(pageNr, 0.0f, 0.0f);
        
    }
    
    public String getVersion() {
    	if (isPDF) {
    		// getPdfVersion gives the minor version digit as a character, so '4' yields "1.4".
    		return "1." + reader.getPdfVersion();
    	}
    	else {
    		return "1.3";
    	}
    }
    
    /**
     * Shares reader and output with src and selects another page, using width and height only as a
     * fallback size.
     */
    public PDFContent(PDFContent src, int pageNr, float width, float height, String blendColorSpace) throws IOException {
    	reader = src.reader;
        output = src.output;
        nrOfPages = src.nrOfPages;
        fileName = src.fileName;
        isPDF = src.isPDF;
        this.blendColorSpace = blendColorSpace;
        setPage(pageNr, width, height);
    }
    
    public Content create(int pageNr, float width, float height, String blendColorSpace) throws IOException {
    	return new PDFContent(this, pageNr, width, height, blendColorSpace);
    }
    
    /**
     * A negative pageNr means "the only page" and requires a one-page file; 0 is rejected; a
     * number above the count leaves page null with the given size. With 3 pages, -1 throws, while
     * 5 keeps the caller's width and height and rotate 0.
     */
    public void setPage(int pageNr, float width, float height) throws IOException {
        if (pageNr < 0 && nrOfPages != 1) {
        	throw new IOException("PDF file " + fileName + " has " + nrOfPages + " pages in stead of the expected 1");
        }
        else if (pageNr == 0) {
        	throw new IOException("Index " + pageNr + " is out of range, PDF file " + fileName + " has " + nrOfPages + " pages");
        }
        
        if (pageNr < 0) {
        	this.pageNr = 1;
        }
        else {
            this.pageNr = pageNr;
        }
        if (this.pageNr > nrOfPages) {
        	page = null;
        	rotate = 0;
            this.width = width;
            this.height = height;
        }
        else {
        	// Imported through output, so the output owns the template that display and
        	// getReusableContent later hand back.
        	page = output.getImportedPage(reader, this.pageNr, blendColorSpace);
        	rotate = reader.getPageRotation(this.pageNr);
            // Size comes from the media box with no rotation applied, so a page rotated by 90
            // degrees still reports its unrotated width.
            Rectangle mediabox = reader.getBoxSize(this.pageNr, "media");
            this.width = mediabox.getWidth();
            this.height = mediabox.getHeight();
        }
    }    
    
    /**
     * Windows only: opens the file in Acrobat through COM and saves it as PostScript in fileName
     * plus ".ps". An existing copy is reused unless it is older than the source.
     */
    public static String PDFToPS(String fileName) throws IOException {
        if (!ManifestGenerator.isWindows) {
        	throw new IOException("Tranparency flattening is only supported on MicroSoft Windows");
        }
        
        java.io.File original = new java.io.File(fileName);
        java.io.File converted = new java.io.File(fileName + ".ps");
        if (!converted.exists() || converted.lastModified() < original.lastModified()) {
            // Registered for cleanup before the conversion, so a partly written file is also
            // removed later.
            ManifestGenerator.deleteWhenDone(converted);
            ActiveXComponent doc = new ActiveXComponent("AcroExch.PDDoc");
            if (doc == null) {
            	throw new IOException("Transparency flattening requires Acrobat Professional");
            }
            doc.invoke("Open", original.getAbsolutePath());
            try {
                ActiveXComponent js = doc.invokeGetComponent("GetJSObject");
                js.invoke("saveAs", new Variant(converted.getAbsolutePath()), new Variant("com.adobe.acrobat.ps"));
            } finally {
                // Runs even when saveAs fails, so the document is not left open in Acrobat.
                doc.invoke("Close");
            }
        }

        return converted.getAbsolutePath();
    }
    
    
    /**
     * Builds a converter command from psConverter and path, runs it, fails on a non-zero exit,
     * appends any Distiller log, logs the messages per location and checks that output exists.
     */
    public static String PSToPDF(PDFOutput output, String fileName) throws IOException {
        java.io.File original = new java.io.File(fileName);
        java.io.File converted = new java.io.File(fileName + ".pdf");
        if (!converted.exists()  || converted.lastModified() < original.lastModified()) {
            ManifestGenerator.deleteWhenDone(converted);
            
            Vector<String> cmd = new Vector<String>();
           	if (psConverter.equals("distiller")) {
           		// distiller cmd
	        	if (path != null) {
	        		cmd.add(path + System.getProperty("file.separator") + "acrodist");
	        	}
	        	else {
	        		cmd.add("acrodist");
	        	}
                cmd.add("/J");

                cmd.add(ManifestGenerator.getInstallationPath() + System.getProperty("file.separator") + "checkppml.joboptions");
                // Passed only for Distiller 8 or later, or an unparsable version.
                if (distillerSecuritySwitch) {
                	cmd.add("-F");
                }
                cmd.add("--deletelog:off");
                cmd.add("/N");
                cmd.add("/Q");
                cmd.add("/O");
                cmd.add(converted.getAbsolutePath());
                cmd.add(new java.io.File(fileName).getAbsolutePath());
            }
            else if (psConverter.equals("builtin")) {
            	// builtin ps to pdf converter
	            cmd.add("/bin/sh");
	            cmd.add(ManifestGenerator.getInstallationPath() + System.getProperty("file.separator") + "pstopdf");
	            cmd.add(converted.getAbsolutePath());
	            cmd.add(new java.io.File(fileName).getAbsolutePath());
            }
            else {
            	if (ManifestGenerator.isWindows) {
            		if (path != null) {
                		if (use64BitConverter) {
                			cmd.add(path + System.getProperty("file.separator") + "gswin64c");
                		}
                		else {
                			cmd.add(path + System.getProperty("file.separator") + "gswin32c");
                		}
	            	}
	            	else {
	                	// Without a found directory the 32-bit console name is used whatever the
	                	// system.
	                	cmd.add("gswin32c");
	                }
	            }
	            else {
	            	if (path != null) {
	            		cmd.add(path + System.getProperty("file.separator") + "gs");
	            	}
	            	else {
	            		cmd.add("gs");
	            	}
	            }
	            cmd.add("-sDEVICE=pdfwrite");
		        cmd.add("-q");
		        cmd.add("-dNOPAUSE");
		        cmd.add("-dSAFER");
		        cmd.add("-dBATCH");
	            cmd.add("-sOutputFile=" + converted.getAbsolutePath());
	            // The job options file is given before the PostScript input, so Ghostscript runs
	            // it first; "-c quit" then ends the session after the input.
	            cmd.add(ManifestGenerator.getInstallationPath() + System.getProperty("file.separator") + "checkppml.joboptions");
				cmd.add(new java.io.File(fileName).getAbsolutePath());
				cmd.add("-c");
				cmd.add("quit");
            }
            String cmdStr = "";
            for (int i = 0; i < cmd.size(); i++) {
            	cmdStr = cmdStr + cmd.get(i) + " ";
            }
            Logger logger = Logger.getLogger("Parser");
            ByteArrayOutputStream messages = new ByteArrayOutputStream();
			try {
		        Process p = Runtime.getRuntime().exec(cmd.toArray(new String[0]));
		        // Closing the converter's standard input means it cannot wait for input that will
		        // never come.
		        p.getOutputStream().close();
		        new Copier(p.getInputStream(), messages);
		        new Copier(p.getErrorStream(), messages);
		        if (p.waitFor() != 0) {
		        	throw new IOException("exit code " + p.exitValue() + " while converting to PDF: " + messages);
		        }
			}
			catch (Exception e) {
				// Every failure, including the exit-code IOException above, is rethrown with the
				// messages collected so far.
				throw new IOException("Conversion to PDF terminated abnormally:\n" + messages + e);
			}
           	if (psConverter.equals("distiller")) {
               	// distiller log file
               	java.io.File logFile = new java.io.File(fileName + ".log");
               	// Distiller writes its log next to the input; its content joins the process output
               	// and the file is then deleted.
               	if (logFile.exists()) {
               		InputStream input = new FileInputStream(logFile.getAbsolutePath());
               		byte buffer[] = new byte[512];
               		int count;
           			try {
               			while ((count = input.read(buffer)) > 0) {
               				messages.write(buffer, 0, count);
               			}
               		}
               		catch (IOException e) {
              	        Logger.getLogger("Parser").log(Level.SEVERE, "Error during distilling: " + e);
               		}
           			input.close();
           			logFile.delete();
               	}
           	}
           	
           	// split the converter output into messages per %%[CHECKPPML:location] marker
 			String text = messages.toString();
			int length = text.length();
			int offset = 0;
			int locationStart = 0;
			int locationEnd = 0;
			// Text before each marker is logged under the previous marker's location, with an
			// empty location before the first. For "warn A%%[CHECKPPML:p1]\n err B\n", "warn A" is
			// logged with no location, and the rest after the whitespace with location "p1", up to
			// but excluding its last character.
			while (offset < length) {
				int pos;
				if ((pos = text.indexOf("%%[CHECKPPML:", offset)) < 0) {
					String message = text.substring(offset, length - 1);
					String location = text.substring(locationStart, locationEnd);
					logger.log(Level.WARNING, location + ": Conversion to PDF produced messages:\n" + message);
					break;
				}
				if (pos - offset > 0) {
					String message = text.substring(offset, pos);
					String location = text.substring(locationStart, locationEnd);
					logger.log(Level.WARNING, location + ": Conversion to PDF produced messages:\n" + message);
				}
				// 13 is the length of "%%[CHECKPPML:", so the location starts right after the
				// colon and ends before the next "]".
				locationStart = pos + 13;
				locationEnd = text.indexOf("]", pos);
				offset = locationEnd + 1;
				// Whitespace after a marker is skipped so the next message does not start with
				// blank lines.
				while (offset < length) {
					char c = text.charAt(offset);
					if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
						break;
					}
					offset++;
				}
			}
           	// A converter that exits with code 0 but writes no file still counts as a failure.
           	if (!converted.exists()) {
           		throw new IOException("Conversion to PDF produced no output");
           	}
        }

        // When the cached PDF is newer than the source, this returns at once without running the
        // converter or logging anything.
        return converted.getAbsolutePath();
    }
    
    /**
     * Wraps the converted file as non-PDF content, which takes the rules of the five-argument
     * constructor for isPDF false.
     */
    public static PDFContent PSToPDF(PDFOutput output, String fileName, int pageNr, String blendColorSpace) throws IOException {
    	String convertedFile = PSToPDF(output, fileName);
        return new PDFContent(output, convertedFile, pageNr, false, blendColorSpace);
    }

    /**
     * Draws nothing for a missing page; converted PostScript pages are placed with rotation 0
     * rather than the value stored in rotate.
     */
    public void display(PDFOutput device, AffineTransform transform) throws IOException {
        if (page != null) {
	        if (isPDF) {
	            device.place(page, rotate, transform);
	        }
	        else {
	        	device.place(page, 0, transform);
	        }
        }
    }

    public PdfTemplate getReusableContent(PDFOutput device, String blendColorSpace) throws IOException {
	    // The template is released in the device before the same template is returned; the result
	    // is null when the page number exceeded the page count.
	    device.releaseTemplate(this.page);
    	return page;
    }

    /**
     * Only native PDF input counts as having its own dimensions.
     */
    public boolean hasDimensions() {
        return isPDF;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
