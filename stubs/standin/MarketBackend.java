// Stand-in for the online market's backend (its _functions): a local HTTP server on the address of the mod's online.backendBaseUrl setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each request it gets ("METHOD /path body") and answers every function as the backend answers a caller that has
 * not signed in: not ok, code SIGNED_OUT, naming the function called.
 */
public final class MarketBackend implements AutoCloseable {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private MarketBackend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the stand-in on a free port of this machine. */
    public static MarketBackend start() throws IOException {
        return new MarketBackend();
    }

    /** The base URL to put in the backendBaseUrl setting. */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/_functions"; }

    public List<String> requests() { return List.copyOf(requests); }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String sent = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + path + " " + sent);
        String function = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = ("{\"ok\":false,\"code\":\"SIGNED_OUT\",\"message\":\"Not signed in: " + function + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(401, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() { server.stop(0); }
}
