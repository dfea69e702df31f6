/*
 * Helpers for XML in two styles: JDOM documents, and JavaBeans XMLEncoder/XMLDecoder object
 * serialisation. An instance builds a document in memory: the constructor creates a root element,
 * addNodeWithContentToDOM appends text children to it, and toString serialises the whole document.
 * The static methods parse XML from strings or files with a builder that has external entity and
 * DTD loading turned off. They also write documents to files, encode or decode objects, and map
 * Properties to and from element trees. JDOM parsing and document saving log failures, while the
 * file-based encode and decode helpers wrap them in RuntimeException.
 */
package cattura.utils.parsing;

import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

public class XMLUtilities {

    /**
     * Shared by saveXMLDocumentToFile and getStringFromXMLDocument, and uses JDOM's default
     * format.
     */
    private static XMLOutputter _outputter = new XMLOutputter();
    private Document _document = null;
    private Element _root = null;

    public XMLUtilities(String rootNodeName) {
        // The root is created first and handed to the Document, so later additions to _root show
        // up in _document.
        _root = new Element(rootNodeName);
        _document = new Document(_root);
    }

    public static void saveXMLDocumentToFile(Document doc, String file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(file));
            _outputter.output(doc, out); // output XML Document
            out.close(); // close file output stream
        } catch (IOException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    public void addNodeWithContentToDOM(String nodeName, String content) {
        // Each call appends one child under the root, in call order. Equal names are allowed and
        // give sibling elements.
        _root.addContent(new Element(nodeName).setText(content));
    }

    public Document getDocument() {
        return _document;
    }

    public Element getDocumentRoot() {
        return _root;
    }

    @Override
    public String toString() {
        // The anonymous stream overrides toString to decode its buffered bytes as UTF-8, which is
        // why output.toString() below yields the XML text rather than an object identity.
        OutputStream output = new OutputStream() {
            private ByteArrayOutputStream aString = new ByteArrayOutputStream();

            @Override
            public void write(int b) throws IOException {
                aString.write(b);
            }

            @Override
            public String toString() {
                return new String(this.aString.toByteArray(), StandardCharsets.UTF_8);
            }
        };
        try {
            new XMLOutputter().output(_document, output);
        } catch (IOException ex) {
        }
        return output.toString();
    }

    // Builder that does not resolve external entities or external DTDs
    private static SAXBuilder createSafeBuilder() {
        final SAXBuilder builder = new SAXBuilder();
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        return builder;
    }

    public static Document getXMLDocumentFromString(String xml) {
        try {
            // On a parse or read error the exception is logged at SEVERE and null is returned, so
            // callers must check for null.
            return createSafeBuilder().build(new StringReader(xml));
        } catch (JDOMException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static <T> T getObjectFromXML(String xml, Class<T> type) {
        // The type argument is not consulted, and the decoded object is cast unchecked, so a
        // mismatch shows up as ClassCastException where the caller assigns it.
        final XMLDecoder decoder = new XMLDecoder(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (T) decoder.readObject();
    }

    public static <T> T getObjectFromXML(File file, Class<T> type) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            final XMLDecoder decoder = new XMLDecoder(in);
            return (T) decoder.readObject();
        } catch (FileNotFoundException ex) {
            // A missing file becomes an unchecked RuntimeException, and a close failure in the
            // finally block is wrapped the same way.
            throw new RuntimeException(ex);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public static String getXMLFromObject(Object object) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final XMLEncoder encoder = new XMLEncoder(out);
        encoder.writeObject(object);
        // Closing the encoder flushes it and writes the closing markup, so the buffer is complete
        // only after this line.
        encoder.close();

        return out.toString(StandardCharsets.UTF_8);
    }

    public static void saveXMLFromObjectToFile(Object object, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            final XMLEncoder encoder = new XMLEncoder(out);
            encoder.writeObject(object);
            encoder.close();
        } catch (FileNotFoundException ex) {
            throw new RuntimeException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }
    }

    public static Document getXMLDocumentFromFile(File file) {
        try {
            // Same contract as getXMLDocumentFromString: errors are logged and null comes back.
            return createSafeBuilder().build(file);
        } catch (JDOMException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(XMLUtilities.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    public static Element propertiesToXML(Properties props) {
        return XMLUtilities.propertiesToXML(props, "properties");
    }

    public static Element propertiesToXML(Properties props, String parentNodeName) {
        return XMLUtilities.propertiesToXML(props, parentNodeName, "property");
    }

    /**
     * Makes one child per key, with the key as an attribute and the value as text. For example,
     * {a=1} gives <properties><property key="a">1</property></properties> under the defaults. Keys
     * must be Strings or the cast throws ClassCastException, and child order follows keySet
     * iteration, not insertion.
     */
    public static Element propertiesToXML(Properties props, String parentNodeName, String childNodeName) {
        final Element elem = new Element(parentNodeName);
        for (Object key : props.keySet()) {
            Element property = new Element(childNodeName);
            property.setAttribute("key", (String) key);
            property.setText(props.getProperty((String) key));
            elem.addContent(property);
        }
        return elem;

    }

    public static String getStringFromXMLDocument(Document doc) {
        return XMLUtilities._outputter.outputString(doc);
    }

    public static Properties propertiesFromXML(Element element) {
        return XMLUtilities.propertiesFromXML(element, "property");
    }

    public static Properties propertiesFromXML(Element element, String childNodeName) {
        final Properties props = new Properties();
        // Only direct children with the given name are read. A repeated key keeps the last text,
        // and a child with no key attribute passes null to setProperty, which throws
        // NullPointerException.
        for (Object e : element.getChildren(childNodeName)) {
            Element child = (Element) e;
            props.setProperty(child.getAttributeValue("key"), child.getText());
        }
        return props;

    }
}
