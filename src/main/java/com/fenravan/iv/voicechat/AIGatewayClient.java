/*
 * Sends voice-chat work to an HTTP gateway: speech audio goes to /stt for text, a player message
 * with optional history goes to /npc-chat for a reply, and reply text goes to /tts for audio
 * bytes. Each public method builds a JSON body with Gson, posts it through SafeHttp inside an
 * async task, and checks for status 200. On any failure it logs and completes the future
 * exceptionally. The base URL and timeout are fixed when the client is constructed, while
 * language, sampling, audio and debug settings are read again on every call.
 */
package com.fenravan.iv.voicechat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.client.browser.SafeHttp;
import com.fenravan.iv.config.VoiceChatConfig;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * HTTP client for communicating with the AI Gateway.
 * Handles STT, LLM, and TTS requests with timeout enforcement.
 */
public class AIGatewayClient {
    /**
     * One shared Gson instance serializes every request body and parses the STT and LLM replies.
     */
    private static final Gson GSON = new Gson();
    
    private final HttpClient httpClient;
    private final String baseUrl;
    /**
     * The same value serves as the connect timeout and as each request's overall timeout.
     */
    private final int timeoutMs;
    
    public AIGatewayClient() {
        String configured = VoiceChatConfig.AI_GATEWAY_URL.get();
        if (configured == null || (!configured.startsWith("http://") && !configured.startsWith("https://"))) {
            IntelligentVillagers.LOGGER.warn("[VoiceChat] AI_GATEWAY_URL has unsafe scheme, falling back to localhost");
            configured = "http://127.0.0.1:8000";
        }
        this.baseUrl = configured;
        this.timeoutMs = VoiceChatConfig.AI_GATEWAY_TIMEOUT_MS.get();
        
        // The connect timeout is built into the client, so changing the config afterwards needs a
        // new instance.
        this.httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofMillis(timeoutMs))
            .build();
    }
    
    /**
     * Convert speech audio to text.
     */
    public CompletableFuture<String> speechToText(byte[] audioData, int sampleRate, int channels, String codec) {
        // supplyAsync without an executor runs on the common fork-join pool, and a thrown
        // RuntimeException reaches callers wrapped in a CompletionException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                // Raw audio is Base64-encoded into the JSON, growing four characters per three
                // bytes, so 3000 bytes become 4000 characters.
                requestBody.addProperty("audio", Base64.getEncoder().encodeToString(audioData));
                requestBody.addProperty("sample_rate", sampleRate);
                requestBody.addProperty("channels", channels);
                requestBody.addProperty("codec", codec);
                // The language is read from config on each call, so a change applies to the next
                // request.
                requestBody.addProperty("language", VoiceChatConfig.LANGUAGE.get());
                
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/stt"))
                    .timeout(Duration.ofMillis(timeoutMs))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(requestBody)))
                    .build();
                
                HttpResponse<String> response = SafeHttp.send(httpClient, request);
                
                // Only exactly 200 counts as success, so another 2xx such as 201 is treated as a
                // failure.
                if (response.statusCode() != 200) {
                    throw new IOException("STT request failed with status: " + response.statusCode());
                }
                
                JsonObject responseJson = GSON.fromJson(response.body(), JsonObject.class);
                // If the reply JSON has no "text" field, get returns null and getAsString throws,
                // which the catch below turns into a failed future.
                String text = responseJson.get("text").getAsString();
                
                if (VoiceChatConfig.DEBUG_MODE.get()) {
                    IntelligentVillagers.LOGGER.info("[VoiceChat] STT result: {}", text);
                }
                
                return text;
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.error("[VoiceChat] STT request failed", e);
                // The cause is kept in the RuntimeException so callers can still inspect the
                // original error.
                throw new RuntimeException("Speech-to-text failed: " + e.getMessage(), e);
            }
        });
    }
    
    /**
     * Get NPC response using LLM.
     */
    public CompletableFuture<String> getNPCResponse(
        String playerId, 
        String npcId, 
        String npcName, 
        String message,
        List<ConversationTurn> conversationHistory,
        String persona
    ) {
        // Runs as an async task, the same way speechToText does, so the caller gets a future that
        // fails rather than a synchronous exception.
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("player_id", playerId);
                requestBody.addProperty("npc_id", npcId);
                requestBody.addProperty("npc_name", npcName);
                requestBody.addProperty("message", message);
                requestBody.addProperty("persona", persona);
                // Temperature and max tokens come from config on each call rather than from the
                // caller.
                requestBody.addProperty("temperature", VoiceChatConfig.LLM_TEMPERATURE.get());
                requestBody.addProperty("max_tokens", VoiceChatConfig.LLM_MAX_TOKENS.get());
                
                // Add conversation history if provided
                if (conversationHistory != null && !conversationHistory.isEmpty()) {
                    // Turns are sent in list order, each as a role and content object; a null or
                    // empty list leaves out the "history" key entirely.
                    JsonArray historyArray = new JsonArray();
                    for (ConversationTurn turn : conversationHistory) {
                        JsonObject turnObj = new JsonObject();
                        turnObj.addProperty("role", turn.role());
                        turnObj.addProperty("content", turn.content());
                        historyArray.add(turnObj);
                    }
                    requestBody.add("history", historyArray);
                }
                
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/npc-chat"))
                    .timeout(Duration.ofMillis(timeoutMs))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(requestBody)))
                    .build();
                
                HttpResponse<String> response = SafeHttp.send(httpClient, request);
                
                if (response.statusCode() != 200) {
                    throw new IOException("LLM request failed with status: " + response.statusCode());
                }
                
                JsonObject responseJson = GSON.fromJson(response.body(), JsonObject.class);
                // The reply is taken from the "reply" field, and a missing field fails the future
                // in the same way as in speechToText.
                String reply = responseJson.get("reply").getAsString();
                
                if (VoiceChatConfig.DEBUG_MODE.get()) {
                    IntelligentVillagers.LOGGER.info("[VoiceChat] LLM response: {}", reply);
                }
                
                return reply;
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.error("[VoiceChat] LLM request failed", e);
                throw new RuntimeException("LLM request failed: " + e.getMessage(), e);
            }
        });
    }
    
    /**
     * Convert text to speech audio.
     */
    public CompletableFuture<byte[]> textToSpeech(String text, String voice) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject requestBody = new JsonObject();
                requestBody.addProperty("text", text);
                requestBody.addProperty("voice", voice);
                // The target sample rate, format and gain come from config, so every TTS call uses
                // the current audio settings rather than caller arguments.
                requestBody.addProperty("sample_rate_target", VoiceChatConfig.AUDIO_SAMPLE_RATE.get());
                requestBody.addProperty("format", VoiceChatConfig.AUDIO_CODEC.get());
                requestBody.addProperty("gain_db", VoiceChatConfig.TTS_GAIN_DB.get());
                
                HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(baseUrl + "/tts"))
                    .timeout(Duration.ofMillis(timeoutMs))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(requestBody)))
                    .build();
                
                // sendBytes keeps the body as raw bytes because the TTS endpoint returns audio
                // rather than JSON.
                HttpResponse<byte[]> response = SafeHttp.sendBytes(httpClient, request);
                
                if (response.statusCode() != 200) {
                    throw new IOException("TTS request failed with status: " + response.statusCode());
                }
                
                // The bytes are returned without decoding; their encoding is whatever the gateway
                // produced for the requested format.
                byte[] audioData = response.body();
                
                if (VoiceChatConfig.DEBUG_MODE.get()) {
                    IntelligentVillagers.LOGGER.info("[VoiceChat] TTS generated {} bytes of audio", audioData.length);
                }
                
                return audioData;
            } catch (Exception e) {
                IntelligentVillagers.LOGGER.error("[VoiceChat] TTS request failed", e);
                throw new RuntimeException("Text-to-speech failed: " + e.getMessage(), e);
            }
        });
    }
    
    /**
     * Conversation turn for history tracking.
     */
    public record ConversationTurn(String role, String content) {
        /**
         * The factories fix the role strings to "user", "assistant" and "system", the values
         * placed in each history entry's "role" field.
         */
        public static ConversationTurn user(String content) {
            return new ConversationTurn("user", content);
        }

        public static ConversationTurn assistant(String content) {
            return new ConversationTurn("assistant", content);
        }

        public static ConversationTurn system(String content) {
            return new ConversationTurn("system", content);
        }
    }
}
