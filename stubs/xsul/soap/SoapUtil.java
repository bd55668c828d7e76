package xsul.soap;

import org.xmlpull.v1.builder.XmlElement;

import xsul.XmlConstants;

/** Stand-in for the XSUL library's SOAP envelope helper, one subclass a SOAP version. */
public abstract class SoapUtil {
    private final String envelopeNamespace;

    protected SoapUtil(String envelopeNamespace) {
        this.envelopeNamespace = envelopeNamespace;
    }

    public boolean isSoapEnvelopeSupported(XmlElement envelope) {
        return "Envelope".equals(envelope.getName()) && envelopeNamespace.equals(envelope.getNamespaceName());
    }

    /** The first element in the envelope's Body. */
    public XmlElement requiredBodyContent(XmlElement envelope) {
        return (XmlElement) envelope.requiredElement(XmlConstants.BUILDER.newNamespace("soap", envelopeNamespace), "Body")
            .requiredElementContent().iterator().next();
    }
}
