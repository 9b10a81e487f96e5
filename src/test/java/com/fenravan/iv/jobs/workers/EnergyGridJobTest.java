package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.level.block.entity.BatteryCabinetBlockEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Energy grid: a solar panel cabled to a battery cabinet's input terminal charges the cell put into it while a
 * conveyor belt runs on the same unprotected circuit (which warns of overload), and stops charging at night.
 */
class EnergyGridJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = WorkerScenes.bootPastIntro(world);
        game.run("/time set noon");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    void solarPanelChargesTheCabinetByDayOnly() {
        game.run("/give @s intelligentvillagers:battery_cabinet");
        game.run(".place -12 64 -10"); // faces east: its input terminal is the block south of it
        game.run("/setblock -12 64 -9 intelligentvillagers:electrical_cable");
        game.run("/setblock -12 64 -8 intelligentvillagers:solar_panel");
        game.run("/setblock -11 64 -9 intelligentvillagers:conveyor_belt");
        game.run("/give @s intelligentvillagers:battery_cell_lead");
        game.run(".use -12 64 -10"); // opens the door
        game.run(".use -12 64 -10"); // puts the cell in
        BatteryCabinetBlockEntity cabinet = (BatteryCabinetBlockEntity) game.level().getBlockEntity(new BlockPos(-12, 64, -10));
        assertTrue(cabinet.getEnergyCapacity() > 0, "the cell gives the cabinet its capacity");

        List<String> out = game.run(".tick 100");
        long byDay = cabinet.getStoredEnergy();
        assertTrue(byDay > 0, "charged by day: " + byDay);
        assertTrue(out.contains("message.intelligentvillagers.conveyor.overload"), out.toString());

        game.run("/time set midnight");
        game.run(".tick 100");
        assertTrue(cabinet.getStoredEnergy() <= byDay, "no charge at night: " + cabinet.getStoredEnergy());
    }
}
