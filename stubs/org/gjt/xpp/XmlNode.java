package org.gjt.xpp;

import org.w3c.dom.Element;

/** Stand-in for the XML pull parser's node tree: a node is a DOM element. */
public class XmlNode {
    private final Element element;

    public XmlNode(Element element) {
        this.element = element;
    }

    public Element getElement() {
        return element;
    }
}
