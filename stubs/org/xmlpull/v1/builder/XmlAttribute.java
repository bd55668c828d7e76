package org.xmlpull.v1.builder;

/** Stand-in for the XML infoset builder's attribute. */
public class XmlAttribute {
    private final String value;

    XmlAttribute(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
