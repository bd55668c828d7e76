package org.xmlpull.v1.builder;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/** Stand-in for the XML infoset builder's element, over a DOM element. */
public class XmlElement {
    private final Element element;

    XmlElement(Element element) {
        this.element = element;
    }

    public String getName() {
        return element.getLocalName();
    }

    public String getNamespaceName() {
        return element.getNamespaceURI();
    }

    /** The first child element of that namespace and name; with a null name, the first child element. */
    public XmlElement requiredElement(XmlNamespace namespace, String name) {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && (name == null
                    || name.equals(child.getLocalName()) && namespace.getNamespaceName().equals(child.getNamespaceURI()))) {
                return new XmlElement((Element) child);
            }
        }
        throw new IllegalArgumentException("required element " + name + " not found in " + getName());
    }

    public String requiredTextContent() {
        return element.getTextContent();
    }

    public XmlAttribute attribute(String name) {
        return element.hasAttribute(name) ? new XmlAttribute(element.getAttribute(name)) : null;
    }

    public String lookupNamespaceName(String prefix) {
        return element.lookupNamespaceURI(prefix);
    }

    public String toString() {
        LSSerializer serializer = ((DOMImplementationLS) element.getOwnerDocument().getImplementation()).createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        return serializer.writeToString(element);
    }
}
