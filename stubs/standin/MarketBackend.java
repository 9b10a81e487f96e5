// Stand-in for the online market's backend (its _functions): a local HTTP server on the address of the mod's onlineMode.backendBaseUrl setting.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps each request it gets ("METHOD /path body") and answers the public asset list (marketAssetsPublic) with the
 * assets and prices it was started with; every other function answers as the backend answers a caller that has not
 * signed in (401: not ok, code SIGNED_OUT, naming the function called).
 */
public final class MarketBackend implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Long> assets;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private MarketBackend(Map<String, Long> assets, int port) throws IOException {
        this.assets = new LinkedHashMap<>(assets);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/_functions/", this::answer);
        server.start();
    }

    /** Starts the stand-in on a free loopback port, holding the given assets (id to price). */
    public static MarketBackend start(Map<String, Long> assets) throws IOException {
        return new MarketBackend(assets, 0);
    }

    /** Serves on the port given first, holding the assets given after it (id=price), until the process ends. */
    public static void main(String[] args) throws IOException {
        Map<String, Long> assets = new LinkedHashMap<>();
        for (String asset : List.of(args).subList(1, args.length)) {
            assets.put(asset.substring(0, asset.indexOf('=')), Long.parseLong(asset.substring(asset.indexOf('=') + 1)));
        }
        System.out.println("Market backend stand-in on " + new MarketBackend(assets, Integer.parseInt(args[0])).baseUrl());
    }

    /** The base URL to put into the backend setting. */
    public String baseUrl() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/_functions"; }

    public List<String> requests() { return List.copyOf(requests); }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String function = path.substring("/_functions/".length());
        requests.add(exchange.getRequestMethod() + " " + path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject answer = new JsonObject();
        int status = 200;
        if (function.equals("marketAssetsPublic")) {
            JsonArray list = new JsonArray();
            assets.forEach((id, price) -> {
                JsonObject asset = new JsonObject();
                asset.addProperty("assetId", id);
                asset.addProperty("currentPrice", price);
                list.add(asset);
            });
            answer.addProperty("ok", true);
            answer.add("assets", list);
        } else {
            status = 401;
            answer.addProperty("ok", false);
            answer.addProperty("code", "SIGNED_OUT");
            answer.addProperty("message", "Not signed in: " + function);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() { server.stop(0); }
}
