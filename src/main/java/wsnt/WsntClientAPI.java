package wsnt;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/** Client side of WS-Notification: runs a consumer service that hands each notification to a handler. */
public class WsntClientAPI {
    /**
     * Listens on the port for HTTP POSTs and hands each body to the handler: 202 once it returns,
     * 500 with the message when it throws. Returns at once; the listener keeps running.
     */
    public void startConsumerService(int port, NotificationHandler handler) {
        try {
            // Backlog 0 leaves the length of the pending-connection queue to the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
            server.createContext("/", exchange -> {
                int status = 202;
                String reply = "";
                try {
                    handler.handleNotification(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                } catch (RuntimeException e) {
                    // Only runtime exceptions become a 500. An IOException from reading the body
                    // leaves the exchange handler instead.
                    status = 500;
                    // A null message is sent as the text "null".
                    reply = String.valueOf(e.getMessage());
                }
                byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
                // -1 declares that there is no body; 0 would mean a chunked body. So a plain 202
                // goes out with -1.
                exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
            server.start();
        } catch (IOException e) {
            // A port that is in use or cannot be bound ends up here.
            throw new UncheckedIOException(e);
        }
    }
}
