package xsul.soap12_util;

import xsul.soap.SoapUtil;

/** Stand-in for the XSUL library's SOAP 1.2 envelope helper. */
public class Soap12Util extends SoapUtil {
    private static final Soap12Util INSTANCE = new Soap12Util();

    private Soap12Util() {
        super("http://www.w3.org/2003/05/soap-envelope");
    }

    public static Soap12Util getInstance() {
        return INSTANCE;
    }
}
