package org.gjt.xpp;

/** Stand-in for the XML pull parser's exception: a string that does not parse as XML. */
public class XmlPullParserException extends Exception {
    public XmlPullParserException(String message, Throwable cause) {
        super(message, cause);
    }
}
