package com.fenravan.iv.jobs.auto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** At the day's turn the player's city gains reputation under a low tax and earns hero points; riots end once it is back. */
class CityReputationTest {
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

    @Test
    void aLowTaxRaisesReputationAndRiotsEndOnceItIsBack() {
        // A town hall on a chunk the player bought (the map screen's purchase payload).
        Play.lines(game, "/addv @s 1000000");
        PacketDistributor.sendToServer(new PurchaseChunkC2S(List.of(new ChunkPos(1, 1))));
        Play.lines(game, "/setblock 20 64 20 intelligentvillagers:town_hall", ".tick 40");
        BlockPos hall = new BlockPos(20, 64, 20);
        CityReputationSystem reputation = CityReputationSystem.get(game.level());

        // The default tax of 10 % is under 20 %: half a point a day; a reputation of 50 earns 2 hero points.
        Play.lines(game, "/time set 23990", ".tick 20");
        assertEquals(50.5, reputation.getReputation(hall), 1.0E-9);
        assertEquals(2, reputation.getHeroPoints(hall));

        // Riots start at random below 5; they end at the next day's turn with a reputation of 10 or more.
        reputation.setRiotsActive(hall, true);
        List<String> out = Play.lines(game, "/time set 47990", ".tick 20");
        assertTrue(out.contains("§a[Frieden] §eDie Unruhen in New Town haben sich gelegt."), out.toString());
        assertFalse(reputation.areRiotsActive(hall));
    }
}
