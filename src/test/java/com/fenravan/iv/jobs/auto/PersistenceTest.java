package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.disease.Disease;
import com.fenravan.iv.disease.DiseaseManager;
import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import java.nio.file.Path;
import net.minecraft.client.main.Main;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The player's money and illnesses are written at quit and read back when the same world starts again. */
class PersistenceTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @Test
    void moneyAndDiseasesSurviveAQuitAndRestart() {
        // The 5 ticks let the added money settle before the quit writes it.
        Play.lines(game, "/addv @s 500", ".tick 5");
        DiseaseManager.infectEntity(game.player().getUUID(), Disease.FEVER);
        // Quitting through a launcher line stops the server the same way a player would.
        Play.lines(game, ".quit");
        // The stop left nothing behind in memory; what comes back is read from the world folder.
        DiseaseManager.clearAll();

        // Same temporary folder, so this start reads what the quit wrote.
        Main again = Main.boot(world);
        try {
            // Exactly 500 must come back, no more and no less.
            assertEquals(500L, OnlineSafeCurrencyV39.getBalance(again.player()));
            assertTrue(DiseaseManager.hasDisease(again.player().getUUID(), Disease.FEVER));
        } finally {
            again.quit();
        }
    }
}
