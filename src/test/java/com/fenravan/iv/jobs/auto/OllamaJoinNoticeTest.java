package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.config.LocalAIConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** On joining a world the client checks the local Ollama and tells the player what it found. */
class OllamaJoinNoticeTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        // No chat model chosen yet, as on a first start (another run may have left one in config/).
        LocalAIConfig.setSelectedChatModel("");
        game = Main.boot(world);
    }

    /** Ticks until a line starting with "[Ollama]" reached the player; the check runs off the game thread. */
    private static List<String> ollamaNotice(Main game) throws InterruptedException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 100 && out.stream().noneMatch(l -> l.startsWith("[Ollama]")); i++) {
            out.addAll(Play.lines(game, ".tick 1"));
            Thread.sleep(20);
        }
        return out.stream().filter(l -> l.startsWith("[Ollama]")).toList();
    }

    @Test
    void theJoinReportsAMissingOllamaAndThenTheModelItLoaded() throws Exception {
        assertEquals(List.of("[Ollama] The local Ollama service is unreachable. Please start Ollama."), ollamaNotice(game));
        game.quit();

        // A plain Ollama on its own loopback address: one installed model, and the warm-up request answered.
        AtomicReference<String> warmup = new AtomicReference<>();
        HttpServer ollama = HttpServer.create(new InetSocketAddress("127.0.0.1", 11434), 0);
        ollama.createContext("/api/tags", ex -> answer(ex, "{\"models\":[{\"name\":\"llama3.2:3b\"}]}"));
        ollama.createContext("/api/generate", ex -> {
            warmup.set(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(ex, "{\"response\":\"\",\"done\":true}");
        });
        ollama.start();
        try {
            Main again = Main.boot(world);
            try {
                assertEquals(List.of("[Ollama] Ollama chat model loaded: llama3.2:3b"), ollamaNotice(again));
                JsonObject sent = JsonParser.parseString(warmup.get()).getAsJsonObject();
                assertEquals("llama3.2:3b", sent.get("model").getAsString());
                assertTrue(sent.has("keep_alive"));
            } finally {
                again.quit();
            }
        } finally {
            ollama.stop(0);
        }
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }
}
