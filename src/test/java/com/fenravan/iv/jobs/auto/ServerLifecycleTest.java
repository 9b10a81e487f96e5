package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.diplomacy.AllianceManager;
import com.fenravan.iv.event.StockMarketInitHandler;
import com.fenravan.iv.language.PlayerLanguageManager;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.server.portrait.PortraitServerStorage;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the mod sets up when the server starts and writes or clears when it stops. */
class ServerLifecycleTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @Test
    void startSetsUpAndStopSavesAndClears() {
        // Started: the stock market, portrait storage in the world folder, player names resolved for the
        // rank sync, and the client's language handed to the server for the voices.
        assertTrue(StockMarketInitHandler.isInitialized());
        assertNotNull(PortraitServerStorage.get());
        // The name the test player has, resolved from its UUID.
        assertEquals("Player", AllianceManager.usernameResolver.apply(game.player().getUUID()));
        assertEquals("en_US-lessac-medium", PlayerLanguageManager.getTTSVoice(game.player().getUUID()));

        // The 20 ticks let the new citizen register before the counts are read.
        Play.lines(game, "/summon intelligentvillagers:citizen 3 64 3", ".tick 20");
        // One citizen must appear in both the name registry and the worker registry.
        assertEquals(1, CitizenNameRegistry.getInstance().getRegisteredCitizenCount());
        assertEquals(1, WorkerRegistry.getInstance().getAllWorkers(game.level()).size());

        // The checks below read the static state the stop left behind.
        game.quit();
        // Stopped: the goal tracker's file is written, per-world state is cleared and the stock market
        // left to be set up again for the next world.
        assertTrue(Files.isRegularFile(world.resolve("intelligentvillagers/goal_tracking.json")));
        // Cleared on stop, so the next world sets up its own storage.
        assertNull(PortraitServerStorage.get());
        assertFalse(StockMarketInitHandler.isInitialized());
        assertEquals(0, CitizenNameRegistry.getInstance().getRegisteredCitizenCount());
        assertEquals(0, WorkerRegistry.getInstance().getAllWorkers(game.level()).size());
    }
}
