package org.xmlpull.v1.builder;

import java.io.Reader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/** Stand-in for the XML infoset builder, over the JDK's namespace-aware DOM parser. */
public class XmlInfosetBuilder {
    public XmlNamespace newNamespace(String prefix, String namespaceName) {
        return new XmlNamespace(namespaceName);
    }

    public XmlElement parseFragmentFromReader(Reader reader) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return new XmlElement(factory.newDocumentBuilder().parse(new InputSource(reader)).getDocumentElement());
        } catch (Exception e) {
            throw new IllegalArgumentException("could not parse XML: " + e.getMessage(), e);
        }
    }
}
