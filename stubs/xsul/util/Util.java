package xsul.util;

import javax.xml.namespace.QName;

import org.xmlpull.v1.builder.XmlElement;

/** Stand-in for the XSUL library's XML utilities. */
public class Util {
    public static String safeXmlToString(XmlElement element) {
        return String.valueOf(element);
    }

    /** Turns "prefix:local" into a QName, the prefix resolved in the element's scope. */
    public static QName toQName(XmlElement context, String value) {
        int colon = value.indexOf(':');
        String prefix = colon < 0 ? null : value.substring(0, colon);
        return new QName(context.lookupNamespaceName(prefix), value.substring(colon + 1));
    }
}
