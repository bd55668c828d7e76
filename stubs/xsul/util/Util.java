package xsul.util;

import javax.xml.namespace.QName;

import org.xmlpull.v1.builder.XmlElement;
import org.xmlpull.v1.builder.XmlNamespace;

import xsul.XmlConstants;

/** Stand-in for the XSUL library's XML utilities. */
public class Util {
    public static String safeXmlToString(XmlElement element) {
        return XmlConstants.BUILDER.serializeToString(element);
    }

    /** Turns "prefix:local" into a QName, the prefix resolved in the element's scope. */
    public static QName toQName(XmlElement context, String value) {
        int colon = value.indexOf(':');
        String prefix = colon < 0 ? "" : value.substring(0, colon);
        XmlNamespace namespace = context.lookupNamespaceByPrefix(prefix);
        return new QName(namespace == null ? null : namespace.getNamespaceName(), value.substring(colon + 1));
    }
}
