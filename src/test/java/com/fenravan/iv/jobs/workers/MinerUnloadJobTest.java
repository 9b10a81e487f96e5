/*
 * Checks the miner unload station through its screen and its handling of a minecart. Its screen
 * buttons are clicked by their shown label text, and the test reads the result straight from the
 * block entity. Two tests share one game, and each places its own station at a separate z.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;

import com.fenravan.iv.world.level.block.entity.MinerUnloadBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Miner unloading: the unload station's screen switches it off and has it hold minecarts; a click from more than
 * eight blocks away changes nothing.
 */
class MinerUnloadJobTest {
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
    void stationIsSwitchedFromItsScreenOnlyWithinReach() {
        game.run("/setblock 3 64 0 intelligentvillagers:miner_unload");
        MinerUnloadBlockEntity station = (MinerUnloadBlockEntity) game.level().getBlockEntity(new BlockPos(3, 64, 0));
        game.run(".use 3 64 0");
        // Clicking the label shown for the current state flips it: "Status: AN" turns the station
        // off and "Minecart festhalten: AUS" turns holding on.
        game.run(".click Status: AN");
        game.run(".click Minecart festhalten: AUS");
        assertFalse(station.isEnabled(), "switched off");
        assertTrue(station.isHoldCart(), "holds minecarts");

        // The screen is left open while the player moves from x 3 to x 20, so the click below
        // comes from 17 blocks away and must not change the hold setting.
        game.run("/tp 20 64 0");
        game.run(".click Minecart festhalten: AUS");
        assertTrue(station.isHoldCart(), "unchanged from 17 blocks away");
        game.run(".esc");
    }

    @Test
    void emptyChestCartIsLetGoAfterTheArmFindsNothingInIt() {
        game.run("/setblock 3 64 8 intelligentvillagers:miner_unload");
        MinerUnloadBlockEntity station = (MinerUnloadBlockEntity) game.level().getBlockEntity(new BlockPos(3, 64, 8));
        // The chest minecart is summoned at the centre of the block just west of the station.
        game.run("/summon minecraft:chest_minecart 2.5 64 8.5");
        game.run(".tick 220");
        // After 220 ticks the station must have let the empty cart go; if it has not, the message
        // shows the arm's animation phase.
        assertFalse(station.hasDetectedCart(), "still working the empty cart: " + station.getAnimationPhase());
    }
}
