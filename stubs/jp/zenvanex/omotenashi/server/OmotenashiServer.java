// Stand-in for the Omotenashi API server (it can't be had here): the JDK's HTTP server on loopback, at the base URL
// that the manifest's DEV_OMOTENASHI_SDK_SERVER_BASE_URL names. It issues an app viewer id for a conversion (the same
// one again for the same unique id), accepts v1/MeasurementEvent and v1/Unregister only for an id it issued and
// forgets the id on Unregister, accepts v2/session, answers JSON, and keeps the requests it received.
package jp.zenvanex.omotenashi.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class OmotenashiServer implements AutoCloseable {
    private final HttpServer server;
    private final String basePath;
    private final Map<String, String> appViewerIds = new HashMap<>();
    private final List<String> requests = new ArrayList<>();

    private OmotenashiServer(URI baseUrl) throws IOException {
        basePath = baseUrl.getPath();
        server = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
        server.createContext(basePath, this::handle);
        server.start();
    }

    /** Starts the server at the given base URL, e.g. http://127.0.0.1:18765/api/ */
    public static OmotenashiServer start(String baseUrl) throws IOException {
        return new OmotenashiServer(URI.create(baseUrl));
    }

    /** The requests received so far, each as "path body". */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(basePath.length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String uniqueId = exchange.getRequestHeaders().getFirst("X-Omotenashi-UniqueId");
        String appViewerId = exchange.getRequestHeaders().getFirst("X-Omotenashi-AppViewerId");
        int status = 200;
        String answer = "{\"result\":\"ok\"}";
        synchronized (this) {
            requests.add(path + " " + body);
            switch (path) {
                case "v1/Conversion":
                    answer = "{\"appViewerId\":\"" + appViewerIds.computeIfAbsent(uniqueId, id -> UUID.randomUUID().toString()) + "\"}";
                    break;
                case "v1/MeasurementEvent":
                case "v1/Unregister":
                    if (!appViewerIds.containsValue(appViewerId)) {
                        status = 403;
                        answer = "{\"error\":\"unknown app viewer id\"}";
                    } else if (path.equals("v1/Unregister")) {
                        appViewerIds.values().remove(appViewerId);
                    }
                    break;
                case "v2/session":
                    break;
                default:
                    status = 404;
                    answer = "{\"error\":\"not found\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
