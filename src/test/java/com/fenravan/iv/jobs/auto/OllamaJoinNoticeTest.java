package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.config.LocalAIConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Ollama;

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
        // At most 100 rounds of one tick plus 20 ms, about two seconds. It stops as soon as any
        // gathered line starts with "[Ollama]".
        for (int i = 0; i < 100 && out.stream().noneMatch(l -> l.startsWith("[Ollama]")); i++) {
            out.addAll(Play.lines(game, ".tick 1"));
            Thread.sleep(20);
        }
        // Other chat from the join is dropped; only the notice lines are compared.
        return out.stream().filter(l -> l.startsWith("[Ollama]")).toList();
    }

    @Test
    void theJoinReportsAMissingOllamaAndThenTheModelItLoaded() throws Exception {
        // No Ollama is running on the first boot, so the check must report it as unreachable.
        assertEquals(List.of("[Ollama] The local Ollama service is unreachable. Please start Ollama."), ollamaNotice(game));
        game.quit();

        // The Ollama stand-in on its own loopback address, with one installed model.
        try (Ollama ollama = Ollama.start("llama3.2:3b")) {
            // Same world folder, so the config and world state carry over from the first boot.
            Main again = Main.boot(world);
            try {
                assertEquals(List.of("[Ollama] Ollama chat model loaded: llama3.2:3b"), ollamaNotice(again));
                // The warm-up request that loads the model.
                JsonObject warmup = JsonParser.parseString(ollama.requests().getLast()).getAsJsonObject();
                assertEquals("llama3.2:3b", warmup.get("model").getAsString());
                // Ollama's keep_alive field controls how long the model stays loaded, which is
                // what marks this request as the warm-up.
                assertTrue(warmup.has("keep_alive"));
            } finally {
                again.quit();
            }
        }
    }
}
