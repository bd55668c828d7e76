package xdrs;

import org.gjt.xpp.XmlNode;

import soaprmi.RemoteException;

/** Stand-in for the XML directory service's interface; a path is "" for the root, or names joined by "/". */
public interface XDirectoryService {
    XmlNode[] getChildrenWithoutHtml(String path) throws RemoteException;

    void addNode(String path, XmlNode node) throws RemoteException;

    void setPermissions(String path, String owner, String readers, String writers, boolean recursive) throws RemoteException;
}
