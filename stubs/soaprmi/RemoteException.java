package soaprmi;

/** Stand-in for the SOAP RMI library's remote exception: a failed call to a service. */
public class RemoteException extends Exception {
    public RemoteException(String message) {
        super(message);
    }
}
