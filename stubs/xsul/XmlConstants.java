package xsul;

import org.xmlpull.v1.builder.XmlInfosetBuilder;

/** Stand-in for the XSUL library's shared XML constants. */
public class XmlConstants {
    public static final XmlInfosetBuilder BUILDER = XmlInfosetBuilder.newInstance();
}
