package soaprmi.soaprpc;

import soaprmi.RemoteException;

/** Stand-in for the SOAP RMI library's fault caused by what the client sent. */
public class SoapClientFault extends RemoteException {
    public SoapClientFault(String message) {
        super(message);
    }
}
