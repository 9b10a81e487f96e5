/*
 * Opens the title screen and asks the help bot a question through its FAQ button. It then checks
 * that the Ollama server started in boot received a request that names the model it was started
 * with and carries the typed text.
 */
package com.fenravan.iv.jobs.home;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Ollama;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The help bot from the title screen: the question goes to the local Ollama (a stand-in on its loopback address). */
class HelpBotJobsTest {
    @TempDir
    static Path world;
    static Main game;
    static Ollama ollama;

    @BeforeAll
    static void boot() throws Exception {
        // Started before the game so it is already listening when the bot sends; it is closed only
        // after the game has quit.
        ollama = Ollama.start("llama3.2:3b");
        game = Scene.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
        ollama.close();
    }

    @Test
    void helpBotAsksTheLocalModelTheTypedQuestion() throws InterruptedException {
        Minecraft.getInstance().setScreen(new TitleScreen());
        Scene.play(game, ".click FAQ", ".type how do I plant wheat", ".click screen.intelligentvillagers.vrrw_bot.send");
        // The request can arrive after the send click returns. The loop therefore polls up to 100
        // times at 100 ms each, about ten seconds, and ticks the game between checks.
        for (int i = 0; i < 100 && ollama.requests().stream().noneMatch(r -> r.contains("how do I plant wheat")); i++) {
            Thread.sleep(100);
            game.run(".tick");
        }
        assertTrue(ollama.requests().stream().anyMatch(r -> r.contains("\"llama3.2:3b\"") && r.contains("how do I plant wheat")), ollama.requests().toString());
        Minecraft.getInstance().setScreen(null);
    }
}
