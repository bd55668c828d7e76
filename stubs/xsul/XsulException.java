package xsul;

/** Stand-in for the XSUL library's unchecked exception. */
public class XsulException extends RuntimeException {
    public XsulException(String message) {
        super(message);
    }
}
