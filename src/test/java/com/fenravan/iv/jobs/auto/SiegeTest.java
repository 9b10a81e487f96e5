package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.diplomacy.DiplomacyManager;
import com.fenravan.iv.diplomacy.SiegeSystem;
import com.fenravan.iv.net.c2s.diplomacy.StartSiegeC2S;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A siege is refused without a war; at war it starts, and the siege tick advances it with the time passed. */
class SiegeTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** The siege screen's start, against the enemy's castle. */
    private static List<String> startSiege(UUID enemy) {
        PacketDistributor.sendToServer(new StartSiegeC2S(enemy, new BlockPos(100, 64, 100)));
        return Play.lines(game, ".tick 1");
    }

    @Test
    void aSiegeNeedsAWarAndAdvancesOnePercentEvery240Ticks() {
        // A fresh UUID, so there is no war with it yet.
        UUID enemy = UUID.randomUUID();
        // Without a war the server refuses the siege.
        assertTrue(startSiege(enemy).contains("§cBelagerung konnte nicht gestartet werden!"));

        DiplomacyManager.declareWar(game.player(), enemy);
        assertTrue(startSiege(enemy).contains("§aBelagerung gestartet!"));
        // The first siege started by the player. The progress checks below read it directly.
        SiegeSystem.Siege siege = DiplomacyManager.getSiegeSystem().getSiegesByAttacker(game.player().getUUID()).get(0);
        Play.lines(game, ".tick 2400");
        // The diplomacy tick runs every 10 ticks once the server has run 600.
        assertTrue(siege.getProgress() >= 9 && siege.getProgress() <= 10, "progress " + siege.getProgress());
    }
}
