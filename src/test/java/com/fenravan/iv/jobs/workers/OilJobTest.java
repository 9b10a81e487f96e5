package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Oil: /findoil finds nothing in an empty radius, and takes the player to a crude-oil pool within it. */
class OilJobTest {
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
    void findOilReportsNothingThenTeleportsToAPool() {
        List<String> none = game.run("/findoil 32");
        assertTrue(none.contains("message.intelligentvillagers.findoil.not_found"), none.toString());
        assertEquals(new BlockPos(0, 64, 0), game.player().blockPosition(), "the player stays where it was");

        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(20, 61, 20), new BlockPos(21, 62, 21))) {
            game.run("/setblock " + p.getX() + " " + p.getY() + " " + p.getZ() + " intelligentvillagers:crude_oil");
        }
        List<String> found = game.run("/findoil 32");
        assertTrue(found.contains("message.intelligentvillagers.findoil.teleported"), found.toString());
        BlockPos at = game.player().blockPosition();
        assertTrue(Math.abs(at.getX() - 20.5) <= 1.5 && Math.abs(at.getZ() - 20.5) <= 1.5 && at.getY() >= 62, "player at " + at);
    }
}
