package com.fenravan.iv.citizen;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * OllamaClient against a local server on Ollama's address: the chat request it sends and the answer it reads.
 */
class OllamaClientTest {
    private HttpServer server;
    /**
     * The server's handler thread writes this and the test thread reads it, hence the atomic
     * reference; the volatile fields below go the other way, set by the test and read by the
     * handler.
     */
    private final AtomicReference<String> requestBody = new AtomicReference<>();
    private volatile int status = 200;
    private volatile String answer = "";

    @BeforeAll
    static void onTheClient() {
        // The loader sets the side before any mod class loads; Ollama runs on clients only.
        FMLEnvironment.dist = Dist.CLIENT;
    }

    @BeforeEach
    void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 11434), 0);
        server.createContext("/api/chat", this::answerChat);
        server.start();
    }

    @AfterEach
    void stopServer() {
        // Stopping with no delay frees the fixed address, which the next test binds again; a
        // server still holding it would make create throw.
        server.stop(0);
    }

    @Test
    void chatSendsSystemHistoryAndPromptAndReturnsTheAnswer() throws Exception {
        // The think block and the space after it must be dropped, so this body comes back as just
        // "Guten Tag!".
        answer = "{\"message\":{\"role\":\"assistant\",\"content\":\"<think>plan</think> Guten Tag!\"}}";
        String reply = new OllamaClient("llama3.2")
                .chatSimple("Hallo", List.of(new OllamaClient.ConversationMessage("assistant", "Moin")), "Du bist Bauer.")
                .get(20, TimeUnit.SECONDS);

        assertEquals("Guten Tag!", reply);
        JsonObject sent = JsonParser.parseString(requestBody.get()).getAsJsonObject();
        assertEquals("llama3.2", sent.get("model").getAsString());
        JsonArray messages = sent.getAsJsonArray("messages");
        // The system prompt leads, the given history follows in its order and the new prompt comes
        // last.
        assertEquals(List.of("system", "assistant", "user"), messages.asList().stream()
                .map(m -> m.getAsJsonObject().get("role").getAsString()).toList());
        assertEquals("Hallo", messages.get(2).getAsJsonObject().get("content").getAsString());
    }

    @Test
    void serverErrorFailsTheChatAndKeepsTheReason() {
        status = 500;
        OllamaClient client = new OllamaClient("llama3.2");
        // The 500 reaches the caller as an ExecutionException from get, because the future
        // completes exceptionally.
        assertThrows(ExecutionException.class,
                () -> client.chatSimple("Hallo", List.of(), null).get(20, TimeUnit.SECONDS));
        assertNotNull(client.getLastFailureReason());
    }

    private void answerChat(HttpExchange exchange) throws IOException {
        requestBody.set(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, which is used for an empty answer; a
        // positive length is sent as a fixed-length body.
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) exchange.getResponseBody().write(out);
        exchange.close();
    }
}
