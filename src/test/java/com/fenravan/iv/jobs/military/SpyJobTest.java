package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.net.c2s.war.StartReconnaissanceC2S;
import com.fenravan.iv.world.entity.SpyEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A spy sent from the spy centre to reconnoitre a chunk. */
class SpyJobTest {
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
    void spySentToAChunkFromTheSpyCentre() {
        game.run("/setblock 3 64 0 intelligentvillagers:spy_center");
        String out = String.join("\n", game.run(".use 3 64 0"));
        assertTrue(out.contains("(SpyCenterScreen)"), out);
        // The spy centre's screen draws its map and buttons itself; a chunk picked and "start" clicked sends this.
        PacketDistributor.sendToServer(new StartReconnaissanceC2S(new BlockPos(3, 64, 0), new BlockPos(40, 64, 40)));
        out = String.join("\n", game.run(".tick"));
        assertTrue(out.contains("message.intelligentvillagers.recon.started_chunk"), out);
        assertEquals(1, game.level().getEntitiesOfClass(SpyEntity.class, new AABB(-64, 40, -64, 64, 100, 64)).size(), out);
    }
}
