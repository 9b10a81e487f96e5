package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.level.block.entity.BatteryCabinetBlockEntity;
import com.fenravan.iv.world.level.block.entity.FuelGeneratorBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Oil: /findoil finds nothing in an empty radius, and takes the player to a crude-oil pool within it; the pipeline
 * carries a pumpjack's crude oil to the refinery and the refinery's fuel on to a fuel generator, which charges a
 * battery cabinet at night.
 */
class OilJobTest {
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

    @Test
    void pipelineFuelsTheGeneratorThatChargesACabinetAtNight() {
        BatteryCabinetBlockEntity cabinet = oilToGeneratorAndCabinet(0);
        game.run(".tick 400");
        assertTrue(cabinet.getStoredEnergy() > 0, "charged at night by the generator: " + cabinet.getStoredEnergy());
    }

    @Test
    void pipelineFuelsTheNearerGeneratorRatherThanAFartherFuelTank() {
        game.run("/setblock 51 64 -33 intelligentvillagers:fuel_tank"); // 15 blocks from the pipeline, the generator 4
        BatteryCabinetBlockEntity cabinet = oilToGeneratorAndCabinet(-40);
        game.run(".tick 400");
        assertTrue(cabinet.getStoredEnergy() > 0, "charged at night by the generator: " + cabinet.getStoredEnergy());
    }

    @Test
    void fuelledGeneratorRunsWithoutABreakWhileTheCabinetCharges() {
        BatteryCabinetBlockEntity cabinet = oilToGeneratorAndCabinet(30);
        // The cable is laid only once the generator's tank holds some units.
        game.run("/setblock 62 64 53 minecraft:air");
        game.run(".tick 600");
        game.run("/setblock 62 64 53 intelligentvillagers:electrical_cable");
        FuelGeneratorBlockEntity generator = (FuelGeneratorBlockEntity) game.level().getBlockEntity(new BlockPos(61, 64, 53));
        assertTrue(generator.getFuel() > 4, "fuel " + generator.getFuel());
        for (int i = 0; i < 100; i++) {
            game.run(".tick");
            assertTrue(generator.isRunning(), "stopped after " + i + " ticks, fuel " + generator.getFuel() + ", stored " + cabinet.getStoredEnergy());
        }
    }

    /** A pumpjack on crude oil, a refinery and a pipeline between them, a fuel generator cabled to a battery cabinet with a cell, at night; dz blocks south of the first. */
    private static BatteryCabinetBlockEntity oilToGeneratorAndCabinet(int dz) {
        game.run("/time set midnight");
        game.run("/give @s intelligentvillagers:battery_cabinet");
        game.run(".place 62 64 " + (24 + dz)); // faces west: its input terminal is the block north of it
        game.run("/give @s intelligentvillagers:battery_cell_lead");
        game.run(".use 62 64 " + (24 + dz)); // opens the door
        game.run(".use 62 64 " + (24 + dz)); // puts the cell in
        game.run("/setblock 62 64 " + (23 + dz) + " intelligentvillagers:electrical_cable");
        game.run("/setblock 61 64 " + (23 + dz) + " intelligentvillagers:fuel_generator");
        game.run("/setblock 56 63 " + (20 + dz) + " intelligentvillagers:crude_oil");
        game.run("/setblock 56 62 " + (20 + dz) + " intelligentvillagers:crude_oil");
        game.run("/setblock 56 64 " + (20 + dz) + " intelligentvillagers:oil_pumpjack");
        game.run("/setblock 60 64 " + (20 + dz) + " intelligentvillagers:oil_refinery");
        game.run("/setblock 58 64 " + (20 + dz) + " intelligentvillagers:oil_pipeline");
        return (BatteryCabinetBlockEntity) game.level().getBlockEntity(new BlockPos(62, 64, 24 + dz));
    }
}
