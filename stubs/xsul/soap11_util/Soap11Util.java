package xsul.soap11_util;

import xsul.soap.SoapUtil;

/** Stand-in for the XSUL library's SOAP 1.1 envelope helper. */
public class Soap11Util extends SoapUtil {
    private static final Soap11Util INSTANCE = new Soap11Util();

    private Soap11Util() {
        super("http://schemas.xmlsoap.org/soap/envelope/");
    }

    public static Soap11Util getInstance() {
        return INSTANCE;
    }
}
