// Stand-in for the local Ollama service: a plain HTTP server on Ollama's loopback address that the mod's client calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists the models it was started with (/api/tags) and answers a chat (/api/chat) with the last message's text
 * written back, named after the model asked for; a generation (/api/generate) likewise with the prompt's last
 * "User:" line. Keeps each request body it gets.
 */
public final class Ollama implements AutoCloseable {
    private final HttpServer server;
    private final List<String> models;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private Ollama(List<String> models) throws IOException {
        this.models = List.copyOf(models);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 11434), 0);
        server.createContext("/api/tags", this::tags);
        server.createContext("/api/chat", this::chat);
        server.createContext("/api/generate", this::generate);
        server.start();
    }

    public static Ollama start(String... models) throws IOException {
        return new Ollama(List.of(models));
    }

    public List<String> requests() { return List.copyOf(requests); }

    private void tags(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " /api/tags");
        JsonArray list = new JsonArray();
        for (String name : models) {
            JsonObject model = new JsonObject();
            model.addProperty("name", name);
            list.add(model);
        }
        JsonObject answer = new JsonObject();
        answer.add("models", list);
        reply(exchange, 200, answer);
    }

    private void chat(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonArray messages = request.getAsJsonArray("messages");
        String last = messages == null || messages.isEmpty() ? ""
                : messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", request.get("model").getAsString() + " heard: " + last);
        JsonObject answer = new JsonObject();
        answer.add("message", message);
        answer.addProperty("done", true);
        reply(exchange, 200, answer);
    }

    private void generate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String prompt = request.has("prompt") ? request.get("prompt").getAsString() : "";
        int user = prompt.lastIndexOf("User: ");
        String said = user < 0 ? prompt : prompt.substring(user + 6).split("\n", 2)[0];
        JsonObject answer = new JsonObject();
        answer.addProperty("response", request.get("model").getAsString() + " heard: " + said);
        answer.addProperty("done", true);
        reply(exchange, 200, answer);
    }

    private static void reply(HttpExchange exchange, int status, JsonObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() { server.stop(0); }
}
