// Stand-in for the AI Gateway service (voice chat): a local HTTP server on the address of the mod's voicechat.ai_gateway_url setting.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps each request it gets ("METHOD /path") and answers /health with what it has seen so far. */
public final class AiGateway implements AutoCloseable {
    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private AiGateway(URI base) throws IOException {
        server = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** Starts the stand-in on the host and port of the gateway's base URL. */
    public static AiGateway start(String baseUrl) throws IOException {
        return new AiGateway(URI.create(baseUrl));
    }

    /** Serves on the gateway's base URL given as the argument (default http://127.0.0.1:5005) until the process ends. */
    public static void main(String[] args) throws IOException {
        String baseUrl = args.length > 0 ? args[0] : "http://127.0.0.1:5005";
        start(baseUrl);
        System.out.println("AI gateway stand-in on " + baseUrl);
    }

    public List<String> requests() { return List.copyOf(requests); }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(exchange.getRequestMethod() + " " + path);
        byte[] body = path.equals("/health")
                ? ("{\"status\":\"ok\",\"requests\":" + requests.size() + "}").getBytes(StandardCharsets.UTF_8)
                : ("{\"error\":\"no such endpoint: " + path + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(path.equals("/health") ? 200 : 404, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() { server.stop(0); }
}
