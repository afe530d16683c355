/*
 * Holds one shared namespace-aware, validating DOM parser and one transformer factory, both
 * created when the class loads. It offers helpers to create documents, load XSLT scripts and write
 * a document to a file. Configuration and loading errors surface as RuntimeException.
 */
package net.dalvebex.checkPPML;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

public class XML {
    /**
     * This is built in the static initialiser, so a configuration failure here makes loading the
     * class itself fail.
     */
    private static DocumentBuilder parser = createParser();

    private static TransformerFactory transformerFactory = createTransformer();

    static final String JAXP_SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";

    static final String W3C_XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    private XML() {
        // This prevents invocation
    }

    private static DocumentBuilder createParser() {
        try {
            DocumentBuilderFactory DBFactory;

            DBFactory = DocumentBuilderFactory.newInstance();
            DBFactory.setNamespaceAware(true);
            DBFactory.setValidating(true);
            // External general entities, external parameter entities and XInclude are turned off,
            // so parsing does not pull in content from other files through these mechanisms.
            DBFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            DBFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DBFactory.setXIncludeAware(false);
            return DBFactory.newDocumentBuilder();
        } catch (Exception e) {
            throw new RuntimeException("Can't configure XML parser: " + e);
        }
    }

    private static TransformerFactory createTransformer() {
        return TransformerFactory.newInstance();
    }

    public static DocumentBuilder getParser() {
        return parser;
    }

    public static Transformer getTransformer(String fileName) {
        try {
            return transformerFactory.newTransformer(new StreamSource(fileName));
        } catch (Exception e) {
            throw new RuntimeException("Can't load XSLT script " + fileName
                    + ": " + e.getMessage());
        }
    }

    public static Transformer getTransformer() {
        try {
            // With no stylesheet, the factory gives an identity transformer that copies its source
            // to the result unchanged.
            return transformerFactory.newTransformer();
        } catch (Exception e) {
            throw new RuntimeException("Can't load XSLT transformer "
                    + e.getMessage());
        }
    }

    public static Document newDocument() {
        return parser.newDocument();
    }

    public static void write(Document doc, String fileName) throws IOException {
        Transformer t;

        try {
            // Uses an identity transform with indentation on to write the DOM to the named file. A
            // TransformerException is rethrown as an unchecked RuntimeException, not as the
            // declared IOException.
            t = transformerFactory.newTransformer();
            t.setOutputProperty(OutputKeys.INDENT, "yes");
            t.transform(
                    new DOMSource(doc),
                    new StreamResult(fileName));
        } catch (TransformerException e) {
            throw new RuntimeException("Can't configure XSLT engine: " + e);
        }
    }
}
