package com.fenravan.iv.citizen;

import com.fenravan.iv.config.LocalAIConfig;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the local Ollama service (http://127.0.0.1:11434): chat, vision, image generation,
 * model listing, warm-up and pulls. Cloud models ("...:cloud") are served through the same local
 * service once the user is signed in to Ollama.
 */
public class OllamaClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(OllamaClient.class);

    private static final String BASE_URL = "http://127.0.0.1:11434";
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private static final Duration CONTROL_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration INFERENCE_TIMEOUT = Duration.ofSeconds(120);

    /** AI work runs on each client; a dedicated server does not call Ollama. */
    public static final boolean DEDICATED_SERVER_DISABLED;
    static {
        boolean dedicated = false;
        try {
            dedicated = FMLEnvironment.dist == Dist.DEDICATED_SERVER;
        } catch (Throwable ignored) {
            // FMLEnvironment not yet initialized: treated as client
        }
        DEDICATED_SERVER_DISABLED = dedicated;
    }

    private static OllamaClient instance;

    private volatile String model;
    private volatile String lastFailureReason;

    /** One chat turn as Ollama's chat API takes it. */
    public record ConversationMessage(String role, String content) {
    }

    /** Progress of a model pull; callbacks run on the download worker. */
    public interface ModelPullProgressListener {
        void onProgress(long downloadedBytes, long totalBytes, String status);

        void onCompleted();

        void onError(String error);
    }

    public OllamaClient() {
        this(LocalAIConfig.getSelectedChatModel());
    }

    public OllamaClient(String model) {
        this.model = model == null || model.isBlank() ? null : model.trim();
    }

    public static synchronized OllamaClient getInstance() {
        if (instance == null) {
            instance = new OllamaClient();
        }
        return instance;
    }

    public static boolean isChatCapableModelName(String modelName) {
        return OllamaModelSelection.isChatCapableModelName(modelName);
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model == null || model.isBlank() ? null : model.trim();
    }

    /** The reason key of the last failed request, as {@link OllamaFailureReason} describes it. */
    public String getLastFailureReason() {
        return lastFailureReason;
    }

    // ==================== SERVICE AND MODELS ====================

    public CompletableFuture<Boolean> isAvailable() {
        if (DEDICATED_SERVER_DISABLED || !LocalAIConfig.isOllamaEnabled()) {
            lastFailureReason = "local_disabled";
            return CompletableFuture.completedFuture(false);
        }
        return AIHttpExecutors.submit(AIHttpExecutors.Lane.LOCAL_CONTROL, "ollama-available", () -> {
            try {
                return send(get("/api/tags")).statusCode() == 200;
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    /** Names of the installed models, empty when Ollama cannot be reached. */
    public CompletableFuture<List<String>> getAvailableModels() {
        return AIHttpExecutors.submit(AIHttpExecutors.Lane.LOCAL_CONTROL, "ollama-tags", () -> {
            List<String> names = new ArrayList<>();
            try {
                HttpResponse<String> response = send(get("/api/tags"));
                if (response.statusCode() != 200) return names;
                JsonArray models = JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("models");
                if (models != null) {
                    for (JsonElement entry : models) {
                        names.add(entry.getAsJsonObject().get("name").getAsString());
                    }
                }
            } catch (RuntimeException e) {
                LOGGER.debug("Ollama model list unavailable: {}", e.getMessage());
            }
            return names;
        });
    }

    /** Whether the current model is installed (tagged and untagged names compare equal). */
    public CompletableFuture<Boolean> isModelAvailable() {
        String wanted = model;
        return getAvailableModels().thenApply(models -> wanted != null
                && models.stream().anyMatch(name -> sameModel(name, wanted)));
    }

    /** Picks the model to use from the installed catalog and makes it current; null if none fits. */
    public CompletableFuture<String> autoDetectModel() {
        return getAvailableModels().thenApply(models -> {
            String chosen = OllamaModelSelection.choose(models,
                    LocalAIConfig.getSelectedChatModel(), LocalAIConfig.isPreferOllamaCloud());
            if (chosen != null) {
                model = chosen;
            } else {
                lastFailureReason = OllamaCloudCatalog.isRetired(LocalAIConfig.getSelectedChatModel())
                        ? "model_retired" : "model_missing";
            }
            return chosen;
        });
    }

    /** Loads a local model into memory, so the first real answer does not wait for it. */
    public CompletableFuture<Boolean> warmupModel(String modelName) {
        JsonObject body = new JsonObject();
        body.addProperty("model", modelName);
        body.addProperty("prompt", "");
        body.addProperty("stream", false);
        body.addProperty("keep_alive", "30m");
        return AIHttpExecutors.submit(AIHttpExecutors.Lane.LOCAL_INFERENCE, "ollama-warmup", () -> {
            try {
                HttpResponse<String> response = send(post("/api/generate", body, INFERENCE_TIMEOUT));
                if (response.statusCode() == 200) return true;
                lastFailureReason = OllamaFailureReason.fromHttp(response.statusCode());
                return false;
            } catch (RuntimeException e) {
                return false;
            }
        });
    }

    public CompletableFuture<Boolean> pullModel() {
        return pullModel(null);
    }

    /** Downloads the current model; true once Ollama reports success. */
    public CompletableFuture<Boolean> pullModel(ModelPullProgressListener listener) {
        String modelName = model;
        JsonObject body = new JsonObject();
        body.addProperty("model", modelName);
        body.addProperty("stream", true);
        return AIHttpExecutors.submit(AIHttpExecutors.Lane.LOCAL_DOWNLOAD, "ollama-pull", () -> {
            HttpRequest request = HttpRequest.newBuilder(URI.create(BASE_URL + "/api/pull"))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                    .build();
            try {
                HttpResponse<java.io.InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(response.body(), StandardCharsets.UTF_8))) {
                    if (response.statusCode() != 200) {
                        return pullFailed(listener, "HTTP " + response.statusCode());
                    }
                    String line;
                    while ((line = reader.readLine()) != null) {
                        if (line.isBlank()) continue;
                        JsonObject update = JsonParser.parseString(line).getAsJsonObject();
                        if (update.has("error")) {
                            return pullFailed(listener, update.get("error").getAsString());
                        }
                        String status = update.has("status") ? update.get("status").getAsString() : "";
                        if (listener != null && update.has("total")) {
                            listener.onProgress(update.has("completed") ? update.get("completed").getAsLong() : 0L,
                                    update.get("total").getAsLong(), status);
                        }
                        if ("success".equals(status)) {
                            LOGGER.info("Ollama model pulled: {}", modelName);
                            if (listener != null) listener.onCompleted();
                            return true;
                        }
                    }
                }
                return pullFailed(listener, "Download ended without success");
            } catch (Exception e) {
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                return pullFailed(listener, e.getMessage());
            }
        });
    }

    private static boolean pullFailed(ModelPullProgressListener listener, String error) {
        LOGGER.warn("Ollama model pull failed: {}", error);
        if (listener != null) listener.onError(error);
        return false;
    }

    // ==================== CHAT ====================

    public CompletableFuture<String> chat(String name, String message, List<ConversationMessage> history) {
        return chat(name, message, history, "citizen");
    }

    public CompletableFuture<String> chat(String name, String message, List<ConversationMessage> history, String type) {
        return chat(name, message, history, type, null);
    }

    /**
     * Answers {@code message} in the role of {@code name}, a villager of the given type, after the
     * given history. A system message in the history replaces the default role prompt.
     */
    public CompletableFuture<String> chat(String name, String message, List<ConversationMessage> history,
                                          String type, String extraContext) {
        boolean hasSystem = history != null && history.stream().anyMatch(m -> "system".equals(m.role()));
        String system = hasSystem ? null : rolePrompt(name, type)
                + (extraContext == null || extraContext.isBlank() ? "" : "\n" + extraContext);
        // Callers keep the message as their history's newest turn; it is sent once, as the user turn.
        boolean newest = history != null && !history.isEmpty() && message.equals(history.get(history.size() - 1).content());
        return chatSimple(message, newest ? history.subList(0, history.size() - 1) : history, system);
    }

    /** One chat request: optional system prompt, the history, then {@code prompt} as the user turn. */
    public CompletableFuture<String> chatSimple(String prompt, List<ConversationMessage> history, String systemPrompt) {
        JsonArray messages = new JsonArray();
        if (systemPrompt != null && !systemPrompt.isBlank()) messages.add(message("system", systemPrompt));
        if (history != null) {
            for (ConversationMessage turn : List.copyOf(history)) {
                messages.add(message(turn.role(), turn.content()));
            }
        }
        messages.add(message("user", prompt));
        return sendChat(messages, 0.7, 400);
    }

    /** Rewrites a speech transcript; the caller checks the answer before it is used. */
    public CompletableFuture<String> correctVoiceTranscript(String systemPrompt, String prompt) {
        JsonArray messages = new JsonArray();
        messages.add(message("system", systemPrompt));
        messages.add(message("user", prompt));
        return sendChat(messages, 0.0, 200);
    }

    /** Asks the current (vision-capable) model about a Base64 image. */
    public CompletableFuture<String> chatVision(String imageBase64, String question) {
        JsonObject user = message("user", question);
        JsonArray images = new JsonArray();
        images.add(imageBase64);
        user.add("images", images);
        JsonArray messages = new JsonArray();
        messages.add(user);
        return sendChat(messages, 0.4, 600);
    }

    public CompletableFuture<byte[]> generateImageFromText(String prompt) {
        return generateImage(null, prompt);
    }

    public CompletableFuture<byte[]> generateImageFromImage(String sourceImageBase64, String prompt) {
        return generateImage(sourceImageBase64, prompt);
    }

    private CompletableFuture<byte[]> generateImage(String sourceImageBase64, String prompt) {
        return withModel().thenCompose(modelName -> {
            JsonObject body = new JsonObject();
            body.addProperty("model", modelName);
            body.addProperty("prompt", prompt);
            body.addProperty("stream", false);
            if (sourceImageBase64 != null) {
                JsonArray images = new JsonArray();
                images.add(sourceImageBase64);
                body.add("images", images);
            }
            return AIHttpExecutors.submit(lane(modelName), "ollama-image", () -> {
                JsonObject answer = JsonParser.parseString(requireOk(send(post("/api/generate", body, INFERENCE_TIMEOUT)), modelName))
                        .getAsJsonObject();
                // The image comes back as Base64, either as "image" or as the first of "images".
                String image = answer.has("image") ? answer.get("image").getAsString()
                        : answer.has("images") && !answer.getAsJsonArray("images").isEmpty()
                        ? answer.getAsJsonArray("images").get(0).getAsString() : null;
                return image == null ? new byte[0] : Base64.getDecoder().decode(image);
            });
        });
    }

    private CompletableFuture<String> sendChat(JsonArray messages, double temperature, int tokenLimit) {
        return withModel().thenCompose(modelName -> {
            JsonObject body = new JsonObject();
            body.addProperty("model", modelName);
            body.addProperty("stream", false);
            body.addProperty("keep_alive", "30m");
            OllamaGenerationOptions.applyThinking(body, modelName);
            JsonObject options = new JsonObject();
            options.addProperty("temperature", temperature);
            options.addProperty("num_predict", OllamaGenerationOptions.tokenLimit(modelName, tokenLimit));
            body.add("options", options);
            body.add("messages", messages);
            return AIHttpExecutors.submit(lane(modelName), "ollama-chat", () -> {
                JsonObject answer = JsonParser.parseString(requireOk(send(post("/api/chat", body, INFERENCE_TIMEOUT)), modelName))
                        .getAsJsonObject();
                JsonObject reply = answer.getAsJsonObject("message");
                String content = reply != null && reply.has("content") ? reply.get("content").getAsString() : "";
                lastFailureReason = null;
                return content.replaceAll("(?is)<think>.*?</think>", "").trim();
            });
        });
    }

    /** The current model, detected first when none is set yet. */
    private CompletableFuture<String> withModel() {
        if (DEDICATED_SERVER_DISABLED || !LocalAIConfig.isOllamaEnabled()) {
            lastFailureReason = "local_disabled";
            return CompletableFuture.failedFuture(new IllegalStateException("Ollama is disabled here"));
        }
        String current = model;
        if (current != null) return CompletableFuture.completedFuture(current);
        return autoDetectModel().thenApply(found -> {
            if (found == null) throw new IllegalStateException("No usable Ollama model installed");
            return found;
        });
    }

    private String requireOk(HttpResponse<String> response, String modelName) {
        if (response.statusCode() == 200) return response.body();
        lastFailureReason = OllamaFailureReason.fromHttp(response.statusCode());
        if (response.statusCode() == 410 && OllamaCloudCatalog.isCloudModel(modelName)) {
            OllamaCloudCatalog.markRetired(modelName);
        }
        LOGGER.warn("Ollama answered HTTP {} for model {}", response.statusCode(), modelName);
        throw new IllegalStateException(lastFailureReason);
    }

    private static String rolePrompt(String name, String type) {
        boolean german = CitizenSpeechSystem.isGerman();
        String role = type == null || type.isBlank() ? "citizen" : type;
        return german
                ? "Du bist " + name + ", ein " + role + " in einem Minecraft-Dorf. Antworte kurz, freundlich und auf Deutsch, höchstens drei Sätze."
                : "You are " + name + ", a " + role + " in a Minecraft village. Answer briefly and kindly in English, at most three sentences.";
    }

    private static AIHttpExecutors.Lane lane(String modelName) {
        return OllamaCloudCatalog.isCloudModel(modelName) ? AIHttpExecutors.Lane.CLOUD_HTTP : AIHttpExecutors.Lane.LOCAL_INFERENCE;
    }

    private static boolean sameModel(String installed, String wanted) {
        String a = installed.trim().toLowerCase(Locale.ROOT).replaceFirst(":latest$", "");
        String b = wanted.trim().toLowerCase(Locale.ROOT).replaceFirst(":latest$", "");
        return a.equals(b);
    }

    private static JsonObject message(String role, String content) {
        JsonObject message = new JsonObject();
        message.addProperty("role", role);
        message.addProperty("content", content == null ? "" : content);
        return message;
    }

    private static HttpRequest get(String path) {
        return HttpRequest.newBuilder(URI.create(BASE_URL + path)).timeout(CONTROL_TIMEOUT).GET().build();
    }

    private static HttpRequest post(String path, JsonObject body, Duration timeout) {
        return HttpRequest.newBuilder(URI.create(BASE_URL + path))
                .timeout(timeout)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8))
                .build();
    }

    private HttpResponse<String> send(HttpRequest request) {
        try {
            return HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (HttpTimeoutException e) {
            lastFailureReason = "timeout";
            throw new IllegalStateException("timeout", e);
        } catch (ConnectException e) {
            lastFailureReason = "connection_refused";
            throw new IllegalStateException("connection_refused", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("interrupted", e);
        } catch (java.io.IOException e) {
            lastFailureReason = "connection_refused";
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
