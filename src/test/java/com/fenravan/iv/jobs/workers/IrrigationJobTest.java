package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;

import com.fenravan.iv.world.irrigation.IrrigationHydrationPolicy;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Irrigation: an inlet, two channels and a sprinkler laid one after another; a water bucket poured into the inlet
 * flows through the channels into the sprinkler, which keeps the farmland within its reach watered and leaves
 * farmland beyond it dry.
 */
class IrrigationJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = WorkerScenes.bootPastIntro(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    private static boolean watered(int x) {
        // Farmland sits at y 63 along z 0; the irrigation pieces are one block higher, at y 64.
        return IrrigationHydrationPolicy.hasWaterCoverage(game.level(), new BlockPos(x, 63, 0));
    }

    @Test
    void inletWaterReachesTheSprinklersFarmland() {
        game.run("/setblock 39 63 0 minecraft:farmland");
        game.run("/setblock 46 63 0 minecraft:farmland");
        // Roofs, with air below, keep off rain the season may start, so only the sprinkler waters the farmland.
        game.run("/setblock 39 65 0 minecraft:oak_planks");
        game.run("/setblock 46 65 0 minecraft:oak_planks");
        game.run("/tp 30 64 0");
        game.run("/give @s intelligentvillagers:irrigation_inlet");
        // Laid along x in flow order: inlet at 31, channels at 32 and 33, sprinkler at 34.
        game.run(".place 31 64 0");
        game.run("/give @s intelligentvillagers:irrigation_channel 2");
        game.run(".place 32 64 0");
        game.run(".place 33 64 0");
        game.run("/give @s intelligentvillagers:irrigation_sprinkler");
        game.run(".place 34 64 0");
        // 40 ticks with no water show that the pieces alone water nothing.
        game.run(".tick 40");
        assertFalse(watered(39), "dry before any water is poured");

        game.run("/give @s minecraft:water_bucket");
        game.run(".use 31 64 0");
        assertTrue(game.player().getMainHandItem().is(Items.BUCKET), "the bucket was emptied into the inlet");
        game.run(".tick 200");
        // From the sprinkler at x 34, farmland at 39 is 5 blocks off and at 46 is 12, so its reach
        // lies between the two.
        assertTrue(watered(39), "farmland 5 blocks from the sprinkler is watered");
        assertFalse(watered(46), "farmland 12 blocks away stays dry");
    }
}
