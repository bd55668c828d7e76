package xdrs_impl;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.gjt.xpp.XmlNode;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import soaprmi.RemoteException;

import xdrs_util.XmlNodeUtil;

/**
 * Stand-in for the XML directory service: one tree of dir and leaf nodes held in memory, served over
 * plain HTTP to the proxies of xdrs_util.XmlNodeUtil. It has no security, so --unsecure changes nothing.
 */
public class Run implements HttpHandler {
    private static int serverPort;

    private final Element root = XmlNodeUtil.newDirNode("").getElement();

    /** Takes --port N (else a free port) and --unsecure, starts the server and returns; the server keeps running. */
    public static void main(String[] args) throws IOException {
        int port = 0;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", new Run());
        server.start();
        serverPort = server.getAddress().getPort();
        System.err.println("XDRS stand-in serving on port " + serverPort);
    }

    public static int getServerPort() {
        return serverPort;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply = "";
        try {
            String path = URLDecoder.decode(exchange.getRequestURI().getRawQuery().substring("path=".length()),
                StandardCharsets.UTF_8);
            Element body = XmlNodeUtil.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getElement();
            switch (exchange.getRequestURI().getPath()) {
            case "/addNode":
                find(path, true).appendChild(root.getOwnerDocument().importNode(body, true));
                break;
            case "/setPermissions":
                Element node = find(path, false);
                NamedNodeMap values = body.getAttributes();
                for (int i = 0; i < values.getLength(); i++) {
                    node.setAttribute(values.item(i).getNodeName(), values.item(i).getNodeValue());
                }
                break;
            case "/getChildrenWithoutHtml":
                for (Element child : children(find(path, false))) {
                    body.appendChild(body.getOwnerDocument().importNode(child, true));
                }
                NodeList html = body.getElementsByTagName("html");
                while (html.getLength() > 0) {
                    html.item(0).getParentNode().removeChild(html.item(0));
                }
                reply = XmlNodeUtil.convertXmlTreeToString(new XmlNode(body));
                break;
            }
        } catch (Exception e) {
            status = 500;
            reply = String.valueOf(e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The node at the path; a missing dir on the way is made when create is set, else it is an error. */
    private Element find(String path, boolean create) throws RemoteException {
        Element dir = root;
        for (String name : path.split("/")) {
            if (name.isEmpty()) continue;
            Element next = null;
            for (Element child : children(dir)) {
                if (name.equals(child.getAttribute("name"))) next = child;
            }
            if (next == null && !create) throw new RemoteException("no node at path " + path);
            if (next == null) {
                next = (Element) dir.appendChild(root.getOwnerDocument().importNode(XmlNodeUtil.newDirNode(name).getElement(), true));
            }
            dir = next;
        }
        return dir;
    }

    /** The dir and leaf nodes right under a node. */
    private static List<Element> children(Element node) {
        List<Element> children = new ArrayList<>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element && ((Element) child).hasAttribute("name")) children.add((Element) child);
        }
        return children;
    }
}
