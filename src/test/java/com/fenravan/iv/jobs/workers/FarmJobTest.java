/*
 * Checks the farm block and the farmer entity by driving a booted game through console commands
 * and reading the results back from the server level. All three tests share one static game and
 * world, so each test builds at its own coordinates. The farmer's screen is always opened through
 * openFarmerAndClick and closed with .esc before the next command, and the plot is marked by two J
 * presses at opposite corners.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Farm and farmer: the farm block's hire is refused without money; a farmer given a 5-wide plot with the J key
 * and started from its screen fetches hoe and seeds from a nearby chest, tills the furrows and plants them.
 */
class FarmJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        game.run("/time set day");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Interacts with the nearest farmer to open its screen, then clicks the panel at the given
     * offsets; the screen stays open, so every caller sends .esc next.
     */
    private static void openFarmerAndClick(int dx, int dy) {
        game.run(".interact farmer");
        WorkerScenes.clickWorkerPanel(game, dx, dy);
    }

    @Test
    void farmBlockHireWithoutMoneyIsRefused() {
        game.run("/setblock 3 64 -20 intelligentvillagers:farm");
        List<String> opened = game.run(".use 3 64 -20");
        // The use has to open FarmScreen first, or the hire click below would hit nothing; screen
        // openings show up as console lines starting with "[screen]".
        assertTrue(opened.stream().anyMatch(l -> l.startsWith("[screen]") && l.contains("FarmScreen")), opened.toString());
        List<String> out = game.run(".click screen.intelligentvillagers.farm.hire");
        // The refusal is matched on the word Guthaben together with the figure 300 in one output
        // line.
        assertTrue(out.stream().anyMatch(l -> l.contains("Guthaben") && l.contains("300")), out.toString());
        game.run(".esc");
    }

    @Test
    void farmerTillsAndPlantsItsPlot() {
        game.run("/tp 0 64 0");
        game.run("/setblock 2 64 0 minecraft:chest");
        ChestBlockEntity chest = (ChestBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 0));
        // The hoe goes in slot 0 because that slot is checked at the end to prove the farmer
        // fetched it.
        chest.setItem(0, new ItemStack(Items.IRON_HOE));
        chest.setItem(1, new ItemStack(Items.WHEAT_SEEDS, 32));
        // This water block lies inside the plot's corner box (x 6 to 10, z 2 to 9) at the farmland
        // height.
        game.run("/setblock 7 63 5 minecraft:water");
        game.run("/summon intelligentvillagers:farmer 4 64 1");

        openFarmerAndClick(120, 125); // "Field": the plot is picked with J
        game.run(".esc");
        // The two looks mark opposite corners: x 6 to 10 is 5 blocks wide, z 2 to 9 is 8 long, so
        // the plot passes the width rule.
        game.run(".look 6 63 2");
        game.run(".key key.iv.set_field");
        game.run(".look 10 63 9");
        List<String> set = game.run(".key key.iv.set_field");
        assertTrue(set.stream().anyMatch(l -> l.contains("field_set")), set.toString());
        openFarmerAndClick(20, 147); // "Start"
        game.run(".esc");
        game.run(".tick 300");

        // Scans the same 5 by 8 box, 40 cells: farmland is counted at y 63 and wheat one block
        // above, so equal counts mean no tilled cell was left unplanted.
        int farmland = 0, wheat = 0;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(6, 63, 2), new BlockPos(10, 63, 9))) {
            if (game.level().getBlockState(p).is(Blocks.FARMLAND)) farmland++;
            if (game.level().getBlockState(p.above()).is(Blocks.WHEAT)) wheat++;
        }
        assertTrue(farmland >= 12, "farmland " + farmland);
        assertEquals(farmland, wheat, "every tilled furrow cell is planted");
        assertTrue(chest.getItem(0).isEmpty(), "the hoe was taken from the chest");
    }

    @Test
    void plotNotFiveWideIsRefused() {
        game.run("/summon intelligentvillagers:farmer 30 64 30");
        game.run(".tick 20");
        game.run("/tp 30 64 28");
        openFarmerAndClick(120, 125);
        game.run(".esc");
        // The corners give x 30 to 33, only 4 blocks wide, so this plot has to be refused.
        game.run(".look 30 63 32");
        game.run(".key key.iv.set_field");
        game.run(".look 33 63 40");
        List<String> out = game.run(".key key.iv.set_field");
        // The output is copied so that the lines of one more tick can be appended, since the
        // refusal is accepted from either the key press or the following tick.
        out = new java.util.ArrayList<>(out);
        out.addAll(game.run(".tick"));
        assertTrue(out.stream().anyMatch(l -> l.contains("exactly 5 blocks wide")), out.toString());
    }
}
