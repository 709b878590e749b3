package ads.manager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The ad server at the ad_server_url setting (localhost:18080) for tests: records every request, answers the path with the body given and others with nothing. */
public class LocalAdServer implements AutoCloseable {
    public final List<String> requests = new ArrayList<>();
    private final HttpServer server;

    public LocalAdServer(String path, String body) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 18080), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] bytes = (exchange.getRequestURI().getPath().equals(path) ? body : "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
