package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;

import com.fenravan.iv.world.level.block.entity.BatteryCabinetBlockEntity;
import com.fenravan.iv.world.level.block.multiblock.AbstractMultiBlock;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Energy grid: a solar panel cabled to a battery cabinet's input terminal charges the cell put into it by day and
 * not at night; a wind turbine charges a cabinet guarded by its own main fuse at night; the energy readout reads
 * the cell and the fuse from the client's copy of the cabinet.
 */
class EnergyGridJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        // One world for three tests in no fixed order; each uses its own cabinet spot and sets the
        // time it needs.
        game = WorkerScenes.bootPastIntro(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** A battery cabinet placed at the position (facing the player) with a lead cell put in and, if asked, a main fuse. */
    static BatteryCabinetBlockEntity cabinet(String at, boolean fused) {
        // "at" is "x y z"; the same string places, uses and finally locates the cabinet.
        game.run("/give @s intelligentvillagers:battery_cabinet");
        game.run(".place " + at);
        game.run("/give @s intelligentvillagers:battery_cell_lead");
        game.run(".use " + at); // opens the door
        game.run(".use " + at); // puts the cell in
        if (fused) {
            game.run("/give @s intelligentvillagers:main_fuse_1500w");
            // A third use, with the fuse in hand, seats it.
            game.run(".use " + at);
        }
        String[] p = at.split(" ");
        // A malformed position throws here rather than returning some other entity.
        return (BatteryCabinetBlockEntity) game.level().getBlockEntity(new BlockPos(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2])));
    }

    @Test
    void solarPanelChargesTheCabinetByDayOnly() {
        game.run("/time set noon");
        BatteryCabinetBlockEntity cabinet = cabinet("-12 64 -10", false); // faces east: its input terminal is the block south of it
        // Cable on the south terminal at z -9, with the panel just past it at z -8.
        game.run("/setblock -12 64 -9 intelligentvillagers:electrical_cable");
        game.run("/setblock -12 64 -8 intelligentvillagers:solar_panel");
        assertTrue(cabinet.getEnergyCapacity() > 0, "the cell gives the cabinet its capacity");

        game.run(".tick 100");
        assertTrue(cabinet.getStoredEnergy() > 0, "charged by day: " + cabinet.getStoredEnergy());

        game.run("/time set midnight");
        game.run(".tick"); // the panel sees the night on its next tick
        // The level reached once charging stops; it must not rise after this.
        long atNightfall = cabinet.getStoredEnergy();
        game.run(".tick 100");
        assertEquals(atNightfall, cabinet.getStoredEnergy(), "no charge at night");
    }

    @Test
    void windTurbineChargesAFusedCabinetAtNight() {
        game.run("/time set midnight");
        BatteryCabinetBlockEntity cabinet = cabinet("12 64 10", true); // faces west: its input terminal is the block north of it
        assertEquals(1500, cabinet.getFuseRatingWatts());
        // Two cables run north from the terminal at z 9 to z 8; the turbine sits west of the
        // second, at 11 64 8.
        game.run("/setblock 12 64 9 intelligentvillagers:electrical_cable");
        game.run("/setblock 12 64 8 intelligentvillagers:electrical_cable");
        game.run("/setblock 11 64 8 intelligentvillagers:wind_turbine");

        game.run(".tick 200");
        assertTrue(cabinet.getStoredEnergy() > 0, "charged at night by the turbine: " + cabinet.getStoredEnergy());
    }

    @Test
    void readoutReadsTheCellAndFuseTheCabinetHolds() {
        BatteryCabinetBlockEntity cabinet = cabinet("12 64 -10", true);
        game.run(".look 12 64 -10");
        // Read from the client's level, not the server's, so what is checked is the synced copy.
        BatteryCabinetBlockEntity seen = (BatteryCabinetBlockEntity) AbstractMultiBlock.resolveEntity(Minecraft.getInstance().level, new BlockPos(12, 64, -10));
        assertEquals(1, seen.getInstalledCells(), "the client's copy holds the cell");
        // The client's capacity matches the server's.
        assertEquals(cabinet.getEnergyCapacity(), seen.getEnergyCapacity());
        assertEquals(1500, seen.getFuseRatingWatts());
        assertFalse(seen.isTripped(), "the fuse reads as seated, not blown");
    }
}
