/*
 * Tests that drive the directory client programs and the notification handler against a directory
 * service started in the same JVM. makeCredentials runs once before every test and fills a
 * temporary directory with a key and certificate; the tests that need credentials read the shared
 * static field. Each test that needs a service calls startService and gets a fresh, empty tree.
 * Results are checked in two ways: from what a client printed to System.err, captured by
 * verySimpleClient, and by reading the tree back through a proxy with list. System properties a
 * test sets are cleared in finally blocks so the next test starts without them.
 */
package wsnt.xdir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.gjt.xpp.XmlNode;
import org.junit.BeforeClass;
import org.junit.Test;

import soaprmi.RemoteException;

import xdrs.XDirectoryService;

import xdrs_impl.Run;

import xdrs_util.XmlNodeUtil;

public class JobsTest {
    private static File credentials;

    /** A key and a self-signed certificate made with openssl, the certificate also trusted as a CA. */
    @BeforeClass
    public static void makeCredentials() throws Exception {
        // This must be set first: openssl runs with this directory as its working directory, so
        // every relative file name below is created inside it.
        credentials = Files.createTempDirectory("credentials").toFile();
        // -traditional writes the key in the older PKCS#1 PEM form instead of PKCS#8.
        openssl("genrsa", "-traditional", "-out", "user.key", "2048");
        openssl("req", "-x509", "-new", "-key", "user.key", "-subj", "/CN=Sam Doe", "-days", "1", "-out", "user.pem");
        // The subject-name hash gives the file name for the copy below. A copy named hash.0
        // follows OpenSSL's CA-directory naming, which is how the same certificate is also trusted
        // as a CA.
        String hash = openssl("x509", "-noout", "-hash", "-in", "user.pem").trim();
        openssl("x509", "-in", "user.pem", "-out", hash + ".0");
        // This is a system property of this JVM, not an environment variable, so the child JVM
        // started in xdirClientStopsWhenTheCredentialFails does not receive it.
        System.setProperty("X509_CERT_DIR", credentials.getPath());
    }

    private static String openssl(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of("openssl"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(credentials).redirectError(Redirect.INHERIT).start();
        // All of stdout is read before waitFor so the process cannot stall on a full pipe; stderr
        // goes straight to the test output. A non-zero exit fails the test.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor());
        return output;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the operating system pick a free port. The socket is closed on return, so
        // the port can be handed to a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts a directory service of its own, as its start command does, and gives its location. */
    private static String startService() throws Exception {
        int port = freePort();
        // Run.main returns once the server is listening and leaves it running, so a test can go on
        // to call it. It also overwrites the static port that Run.getServerPort reports.
        Run.main(new String[] {"--port", "" + port, "--unsecure"});
        return "http://localhost:" + port;
    }

    /** Runs VerySimpleClient and gives what it printed. */
    private static String verySimpleClient(String... args) {
        // System.err is swapped for an autoflushing stream and restored in finally, even when run
        // throws.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            new VerySimpleClient().run(args);
        } finally {
            System.setErr(err);
        }
        return printed.toString();
    }

    private static List<String> list(String location, String path) throws RemoteException {
        List<String> nodes = new ArrayList<>();
        // Path "" is the root. Each child is serialized, so a test can compare plain strings.
        for (XmlNode node : XmlNodeUtil.getDirectoryServiceProxy(location).getChildrenWithoutHtml(path)) {
            nodes.add(XmlNodeUtil.convertXmlTreeToString(node));
        }
        return nodes;
    }

    /**
     * Builds a Notify with one message whose Topic uses the simple dialect. The prefix t is bound
     * to urn:topics, so the topic is Weather in that namespace. The SOAP version is chosen through
     * the envelope namespace.
     */
    private static String notify(String soapNamespace) {
        return "<s:Envelope xmlns:s='" + soapNamespace + "'><s:Body>"
            + "<n:Notify xmlns:n='" + XDirNotificationHandler.WSNT_NS.getNamespaceName() + "'><n:NotificationMessage>"
            + "<n:Topic xmlns:t='urn:topics' dialect='" + XDirNotificationHandler.SIMPLE_TOPIC_DIALECT + "'>t:Weather</n:Topic>"
            + "</n:NotificationMessage></n:Notify></s:Body></s:Envelope>";
    }

    @Test
    public void verySimpleClientListsTheRootThenStoresANode() throws Exception {
        String location = startService();
        // The fresh service is empty on the first run. The second run's output shows that the
        // first run left a node named for the test.
        assertTrue(verySimpleClient(location, "--unsecure").contains("no nodes in"));
        String printed = verySimpleClient(location, "--unsecure");
        assertTrue(printed.contains("Directory has node: Sam Doe Test 1"));
        assertTrue(printed.contains("'Sam Doe Test 1' node XML content=<dir name=\"Sam Doe Test 1\"/>"));
    }

    @Test
    public void verySimpleClientUsesCertificateAndKey() throws Exception {
        String location = startService();
        // No --unsecure here. The expected output shows the certificate's DN and the hash.0 copy
        // found as a trusted certificate.
        String printed = verySimpleClient(location, "--cert", credentials + "/user.pem", "--key", credentials + "/user.key");
        assertTrue(printed.contains("using globus credential with DN=CN=Sam Doe"));
        assertTrue(printed.contains("trusted cert 0=CN=Sam Doe"));
        assertEquals(List.of("<dir name=\"Sam Doe Test 1\"/>"), list(location, ""));
    }

    @Test
    public void internalTestLaunchesTheServiceInProcess() throws Exception {
        // With this property set and no URL given, the client is expected to start the service in
        // this JVM. That is why the listing below takes its port from Run.getServerPort.
        System.setProperty("xdrs_internal_test", "1");
        try {
            verySimpleClient("--unsecure", "--port", "" + freePort());
        } finally {
            System.clearProperty("xdrs_internal_test");
        }
        assertEquals(List.of("<dir name=\"Sam Doe Test 1\"/>"), list("http://localhost:" + Run.getServerPort(), ""));
    }

    @Test
    public void aMissingUrlIsRefused() {
        Exception refused = assertThrows(RuntimeException.class, () -> new VerySimpleClient().processArgs(new String[] {"--unsecure"}));
        assertEquals("URL with service location is required", refused.getMessage());
    }

    @Test
    public void xdirClientStoresEachNotification() throws Exception {
        String location = startService();
        int port = freePort();
        // These are cleared once main returns, so the test only passes if XdirClient reads them
        // during main.
        System.setProperty("xdrs_cert", credentials + "/user.pem");
        System.setProperty("xdrs_key", credentials + "/user.key");
        try {
            XdirClient.main(new String[] {"-port", "" + port, "-xdirLocation", location});
        } finally {
            System.clearProperty("xdrs_cert");
            System.clearProperty("xdrs_key");
        }
        // The SOAP 1.1 envelope goes to the consumer service. 202 means the handler returned
        // without throwing; an exception would have given 500.
        HttpResponse<String> response = HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/"))
                .POST(HttpRequest.BodyPublishers.ofString(notify("http://schemas.xmlsoap.org/soap/envelope/"))).build(),
            HttpResponse.BodyHandlers.ofString());
        assertEquals(202, response.statusCode());
        List<String> stored = list(location, "helloDir4");
        assertEquals(1, stored.size());
        // The leaf name is Weather followed by digits, and its metadata holds a created element
        // naming the user.
        assertTrue(stored.get(0), stored.get(0).matches("<leaf name=\"Weather\\d+\"><metadata><m:created .*>SamDoe</m:created></metadata></leaf>"));
        // The owner attribute lands on the root's first node, as setPermissions sets it.
        assertTrue(list(location, "").get(0).contains("owner=\"Sam Doe\""));
    }

    @Test
    public void xdirClientStopsWhenTheCredentialFails() throws Exception {
        String pem = credentials + "/user.pem";
        // The child JVM gets the certificate file as its key as well, so loading the credential is
        // expected to fail. The expected exit value of 1 is checked after at most 30 seconds;
        // destroy in finally stops a process that hangs.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            "-Dxdrs_cert=" + pem, "-Dxdrs_key=" + pem, XdirClient.class.getName(), "-port", "" + freePort()).start();
        try {
            assertTrue(process.waitFor(30, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
        } finally {
            process.destroy();
        }
    }

    @Test
    public void onlySoapEnvelopesAreStored() throws Exception {
        String location = startService();
        XDirNotificationHandler handler = new XDirNotificationHandler(XmlNodeUtil.getDirectoryServiceProxy(location));
        // A SOAP 1.2 envelope is accepted as well. A bare Notify without an envelope must be
        // refused with the message below.
        handler.handleNotification(notify("http://www.w3.org/2003/05/soap-envelope"));
        assertEquals(1, list(location, "helloDir4").size());
        Exception refused = assertThrows(RuntimeException.class, () -> handler.handleNotification("<Notify/>"));
        assertEquals("only SOAP 1.1 or 1.2 is supported", refused.getMessage());
    }

    @Test
    public void serviceKeepsTheTreeAndLeavesHtmlOut() throws Exception {
        String location = startService();
        XDirectoryService directory = XmlNodeUtil.getDirectoryServiceProxy(location);
        XmlNode leaf = XmlNodeUtil.newLeafNode("page");
        XmlNodeUtil.setNodeHtml(leaf, "<p>hello</p>");
        // The missing dirs a and b are made on the way. The listing then shows the leaf with its
        // html child left out.
        directory.addNode("a/b", leaf);
        assertEquals(List.of("<dir name=\"b\"><leaf name=\"page\"/></dir>"), list(location, "a"));
        // The service error comes back as a RemoteException carrying the server's message.
        RemoteException unknown = assertThrows(RemoteException.class, () -> directory.setPermissions("a/c", "x", "r", "w", false));
        assertEquals("no node at path a/c", unknown.getMessage());
    }
}
