package org.xmlpull.v1.builder;

/** Stand-in for the XML infoset builder's namespace. */
public class XmlNamespace {
    private final String namespaceName;

    XmlNamespace(String namespaceName) {
        this.namespaceName = namespaceName;
    }

    public String getNamespaceName() {
        return namespaceName;
    }
}
