package enode.common.generic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Small helpers for reading and writing DOM documents.
 */
public final class XMLHelper {

    private XMLHelper() {
    }

    /**
     * Appends {@code <tagName>text</tagName>} to the parent.
     *
     * @param document the document to create the element in
     * @param parent the element to append to
     * @param tagName the new element's tag
     * @param text the new element's text
     */
    public static void addTextElement(Document document, Element parent, String tagName, String text) {
        Element element = document.createElement(tagName);
        element.appendChild(document.createTextNode(text));
        parent.appendChild(element);
    }

    /**
     * Writes the document, indented, to the file, replacing it.
     *
     * @param document the document
     * @param file the file to write
     * @throws IOException when the file cannot be written
     * @throws TransformerException when the document cannot be serialised
     */
    public static void writeToFile(Document document, File file) throws IOException, TransformerException {
        // A new transformer on every call, because a Transformer must not be shared between
        // threads.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        // Two spaces per level. This key is read by the JDK's built-in transformer.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        // FileOutputStream truncates the file first, so a failed transform leaves it empty or
        // partly written.
        try (OutputStream out = new FileOutputStream(file)) {
            transformer.transform(new DOMSource(document), new StreamResult(out));
        }
    }

    /**
     * Parses an XML file. The indentation between elements is dropped, so a document read and
     * written again keeps its layout.
     *
     * @param file the file to read
     * @return the document
     * @throws IOException when the file cannot be read
     * @throws SAXException when the file is not well-formed XML
     * @throws ParserConfigurationException when no parser is available
     */
    public static Document readFile(File file) throws IOException, SAXException, ParserConfigurationException {
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        // The writer indents again on save, so without this each read and write cycle would add
        // more whitespace between elements.
        removeIndentation(document.getDocumentElement());
        return document;
    }

    /** Removes the whitespace-only text nodes beside child elements, in the whole subtree. */
    private static void removeIndentation(Element element) {
        // Blank text is dropped only where there are child elements, so a leaf such as <Username>
        // </Username> keeps its spaces.
        boolean hasElementChildren = getFirstElementChild(element) != null;
        Node child = element.getFirstChild();
        while (child != null) {
            // Taken before any removal, because removeChild detaches the node and its
            // getNextSibling then returns null.
            Node next = child.getNextSibling();
            if (child instanceof Element) {
                removeIndentation((Element) child);
            } else if (hasElementChildren && child.getNodeType() == Node.TEXT_NODE && child.getTextContent().isBlank()) {
                element.removeChild(child);
            }
            child = next;
        }
    }

    /**
     * @return a new empty document
     */
    public static Document getNewDefaultDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (ParserConfigurationException ex) {
            // Wrapped unchecked so that callers need not declare a parser configuration failure.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @param element the parent element
     * @return the direct child elements, in document order
     */
    public static List<Element> getElementChildren(Element element) {
        ArrayList<Element> children = new ArrayList<>();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                children.add((Element) child);
            }
        }
        return children;
    }

    /**
     * @param element the parent element
     * @return the first direct child element, or null when there is none
     */
    public static Element getFirstElementChild(Element element) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element) {
                return (Element) child;
            }
        }
        return null;
    }

    /**
     * @param element the parent element
     * @param tagName the tag to look for
     * @return the first direct child element with that tag, or null
     */
    public static Node getChildByTagName(Element element, String tagName) {
        return getChildElementByTagName(element, tagName);
    }

    /**
     * @param element the parent element
     * @param tagName the tag to look for
     * @return the first direct child element with that tag, or null
     */
    public static Element getChildElementByTagName(Element element, String tagName) {
        for (Element child : getElementChildren(element)) {
            // The match is exact and case-sensitive on the full tag name. Only direct children are
            // searched, unlike getElementsByTagName.
            if (child.getTagName().equals(tagName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * @param element the parent element
     * @param tagName the tag of the child
     * @return the text of the first direct child with that tag, or null when there is none
     */
    public static String getTextElement(Element element, String tagName) {
        Element child = getChildElementByTagName(element, tagName);
        // getTextContent joins the text of all descendants. An empty element gives "", so null
        // only ever means there is no such child.
        return child == null ? null : child.getTextContent();
    }
}
