// Stand-in for the local Ollama service: a plain HTTP server on Ollama's loopback address that the mod's client calls.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Lists the models it was started with (/api/tags) and answers a chat (/api/chat) with the last message's text
 * written back, named after the model asked for (a transcript to correct comes back as it was, without its
 * language tag); a generation (/api/generate) likewise with the prompt's last
 * "User:" line and a small picture (PNG, as wide as the prompt is long), as an image model gives it; a chat
 * message with pictures is answered with their count. Keeps each request body it gets.
 */
public final class Ollama implements AutoCloseable {
    private final HttpServer server;
    private final List<String> models;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    private Ollama(List<String> models) throws IOException {
        this.models = List.copyOf(models);
        server = bind();
        server.createContext("/api/tags", this::tags);
        server.createContext("/api/chat", this::chat);
        server.createContext("/api/generate", this::generate);
        server.start();
    }

    /** Ollama's one address is shared by every run on this machine: waits up to two minutes for it to be free. */
    private static HttpServer bind() throws IOException {
        for (int tries = 0; ; tries++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", 11434), 0);
            } catch (java.net.BindException busy) {
                if (tries >= 240) throw busy;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw busy;
                }
            }
        }
    }

    public static Ollama start(String... models) throws IOException {
        return new Ollama(List.of(models));
    }

    /** Serves the models named as arguments until the process ends. */
    public static void main(String[] models) throws IOException {
        start(models);
        System.out.println("Ollama stand-in on http://127.0.0.1:11434 with " + List.of(models));
    }

    public List<String> requests() { return List.copyOf(requests); }

    private void tags(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " /api/tags");
        JsonArray list = new JsonArray();
        // Each model carries only its name, whereas Ollama's list also gives size, digest and
        // details.
        for (String name : models) {
            JsonObject model = new JsonObject();
            model.addProperty("name", name);
            list.add(model);
        }
        JsonObject answer = new JsonObject();
        answer.add("models", list);
        reply(exchange, 200, answer);
    }

    /**
     * Any model name gets an answer, and the stream flag is ignored: there is always one object
     * with done true. Ollama streams by default and answers 404 for a model it has not pulled.
     */
    private void chat(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        JsonArray messages = request.getAsJsonArray("messages");
        String last = messages == null || messages.isEmpty() ? ""
                : messages.get(messages.size() - 1).getAsJsonObject().get("content").getAsString();
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        String system = messages == null || messages.isEmpty() ? ""
                : messages.get(0).getAsJsonObject().get("content").getAsString();
        JsonArray images = messages == null || messages.isEmpty() ? null
                : messages.get(messages.size() - 1).getAsJsonObject().getAsJsonArray("images");
        if (images != null) last += " (" + images.size() + " picture)";
        message.addProperty("content", system.contains("corrected sentence only")
                ? last.replaceFirst("^\\[[a-z]+\\] ", "")
                : request.get("model").getAsString() + " heard: " + last);
        JsonObject answer = new JsonObject();
        answer.add("message", message);
        answer.addProperty("done", true);
        reply(exchange, 200, answer);
    }

    /**
     * As in chat, any model is answered and the stream flag is ignored.
     */
    private void generate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        JsonObject request = JsonParser.parseString(body).getAsJsonObject();
        String prompt = request.has("prompt") ? request.get("prompt").getAsString() : "";
        int user = prompt.lastIndexOf("User: ");
        String said = user < 0 ? prompt : prompt.substring(user + 6).split("\n", 2)[0];
        JsonObject answer = new JsonObject();
        answer.addProperty("response", request.get("model").getAsString() + " heard: " + said);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(Math.max(1, prompt.length()), 1, BufferedImage.TYPE_INT_RGB), "png", png);
        answer.addProperty("image", Base64.getEncoder().encodeToString(png.toByteArray()));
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
