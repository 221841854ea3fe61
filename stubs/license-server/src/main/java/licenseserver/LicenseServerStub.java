package licenseserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the vendor's licence server that the web admin's msh.zr.license.server.address points at.
 * It answers every POST /api/get-license with 403 and a JSON refusal, so no licence is ever issued; any
 * other method gets 405 and any other path 404. It listens on this machine only, on the port given as the
 * first argument or in the system property license.server.port (8089 when neither is given).
 */
public final class LicenseServerStub {

    static final String API_PATH = "/api/get-license";
    static final String REFUSAL = "{\"error\":\"License request refused: this server issues no licenses.\"}";

    private LicenseServerStub() {}

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("license.server.port", "8089"));
        HttpServer server = start(port);
        System.out.println("License server stand-in refusing requests on http://localhost:"
            + server.getAddress().getPort() + API_PATH);
    }

    /** Starts the server on the loopback address; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API_PATH, LicenseServerStub::refuse);
        server.start();
        return server;
    }

    private static void refuse(HttpExchange exchange) throws IOException {
        try (exchange; InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            byte[] refusal = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, refusal.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(refusal);
            }
        }
    }
}
