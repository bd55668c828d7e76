package xdrs_util;

import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.gjt.xpp.XmlNode;
import org.gjt.xpp.XmlPullParserException;
import org.globus.gsi.GlobusCredential;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;
import org.xml.sax.InputSource;

import soaprmi.RemoteException;

import xdrs.XDirectoryService;

/**
 * Stand-in for the XML directory service's node utilities and proxies. A node is a DOM element,
 * dir or leaf, with its name as an attribute, its html and metadata as children. A proxy is a plain
 * HTTP client of the stand-in server xdrs_impl.Run: each call POSTs XML to location/operation?path=...
 * and gets the reply, or its error as HTTP 500 with the message.
 * The secured proxy is not rebuilt: it sends the same plain HTTP and does not use the credential.
 */
public class XmlNodeUtil {
    public static XDirectoryService getDirectoryServiceProxy(String location) {
        return new Proxy(location);
    }

    public static XDirectoryService getDirectoryServiceProxy(String location, GlobusCredential credential,
            X509Certificate[] trustedCerts) {
        return new Proxy(location);
    }

    public static XmlNode newDirNode(String name) {
        return newNode("dir", name);
    }

    public static XmlNode newLeafNode(String name) {
        return newNode("leaf", name);
    }

    public static void setNodeHtml(XmlNode node, String html) {
        child(node, "html").setTextContent(html);
    }

    public static void setNodeMetadataItemFromXmlString(XmlNode node, String xml) throws XmlPullParserException {
        Element metadata = child(node, "metadata");
        metadata.appendChild(metadata.getOwnerDocument().importNode(parse(xml).getElement(), true));
    }

    public static String getNodeName(XmlNode node) {
        return node.getElement().getAttribute("name");
    }

    public static String convertXmlTreeToString(XmlNode node) {
        Element element = node.getElement();
        LSSerializer serializer = ((DOMImplementationLS) element.getOwnerDocument().getImplementation()).createLSSerializer();
        serializer.getDomConfig().setParameter("xml-declaration", false);
        return serializer.writeToString(element);
    }

    public static XmlNode parse(String xml) throws XmlPullParserException {
        try {
            return new XmlNode(newDocumentBuilderFactory().newDocumentBuilder().parse(new InputSource(new StringReader(xml)))
                .getDocumentElement());
        } catch (Exception e) {
            throw new XmlPullParserException("could not parse XML: " + e.getMessage(), e);
        }
    }

    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory;
    }

    private static Element newElement(String tag) {
        try {
            return newDocumentBuilderFactory().newDocumentBuilder().newDocument().createElementNS(null, tag);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static XmlNode newNode(String kind, String name) {
        Element element = newElement(kind);
        element.setAttribute("name", name);
        return new XmlNode(element);
    }

    /** The node's child element with that tag, added when it is missing. */
    private static Element child(XmlNode node, String tag) {
        NodeList found = node.getElement().getElementsByTagName(tag);
        if (found.getLength() > 0) return (Element) found.item(0);
        Document document = node.getElement().getOwnerDocument();
        return (Element) node.getElement().appendChild(document.createElementNS(null, tag));
    }

    private static class Proxy implements XDirectoryService {
        private final String location;
        private final HttpClient client = HttpClient.newHttpClient();

        Proxy(String location) {
            this.location = location;
        }

        public XmlNode[] getChildrenWithoutHtml(String path) throws RemoteException {
            NodeList children = call("getChildrenWithoutHtml", path, "<nodes/>").getChildNodes();
            XmlNode[] nodes = new XmlNode[children.getLength()];
            for (int i = 0; i < nodes.length; i++) {
                nodes[i] = new XmlNode((Element) children.item(i));
            }
            return nodes;
        }

        public void addNode(String path, XmlNode node) throws RemoteException {
            call("addNode", path, convertXmlTreeToString(node));
        }

        public void setPermissions(String path, String owner, String readers, String writers, boolean recursive)
                throws RemoteException {
            Element permissions = newElement("permissions");
            permissions.setAttribute("owner", owner);
            permissions.setAttribute("readers", readers);
            permissions.setAttribute("writers", writers);
            permissions.setAttribute("recursive", String.valueOf(recursive));
            call("setPermissions", path, convertXmlTreeToString(new XmlNode(permissions)));
        }

        private Element call(String operation, String path, String xml) throws RemoteException {
            try {
                URI uri = URI.create(location + "/" + operation + "?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8));
                HttpResponse<String> response = client.send(
                    HttpRequest.newBuilder(uri).POST(HttpRequest.BodyPublishers.ofString(xml)).build(),
                    HttpResponse.BodyHandlers.ofString());
                if (response.statusCode() != 200) throw new RemoteException(response.body());
                return response.body().isEmpty() ? null : parse(response.body()).getElement();
            } catch (IOException | InterruptedException | XmlPullParserException e) {
                throw new RemoteException(location + ": " + e);
            }
        }
    }
}
