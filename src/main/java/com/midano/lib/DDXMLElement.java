/*
 * Thin wrapper around one W3C DOM element: initWithXMLString parses text into a fresh document and
 * wraps its root, XMLString serializes it back, and the other methods delegate straight to the
 * element. Changes made through setAttribute therefore show up in the next XMLString.
 */
package com.midano.lib;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Wraps a DOM element. */
public class DDXMLElement {
    private final Element element;

    public DDXMLElement(Node node) {
        // The cast throws ClassCastException when node is a text node or any other non-element
        // node.
        this.element = (Element) node;
    }

    /** The document element of xml, or null when xml is null or not well-formed. */
    public static DDXMLElement initWithXMLString(String xml) {
        try {
            // Each call builds a new factory and builder, and the parsed document is held only by
            // the returned wrapper.
            return new DDXMLElement(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement());
        } catch (Exception e) {
            return null;
        }
    }

    /** Outer XML of this element without an XML declaration. */
    public String XMLString() {
        try {
            // Any transformer error is caught and gives null instead of an exception.
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(sw));
            return sw.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /** Text of the first descendant element named tag, else dflt. */
    public String firstElementStringValue(String tag, String dflt) {
        // Searches descendants only, in document order, never this element itself; getTextContent
        // joins the text of all nodes below the match.
        Node n = element.getElementsByTagName(tag).item(0);
        return (n != null) ? n.getTextContent() : dflt;
    }

    public String getAttribute(String name) {
        // DOM returns "" for a missing attribute, never null; PhraseX and SKeyX test for that
        // empty string.
        return element.getAttribute(name);
    }

    public void setAttribute(String name, String value) {
        element.setAttribute(name, value);
    }

    public NodeList getElementsByTagName(String name) {
        return element.getElementsByTagName(name);
    }

    public Node getFirstChild() {
        return element.getFirstChild();
    }

    public Node getNextSibling() {
        return element.getNextSibling();
    }
}
