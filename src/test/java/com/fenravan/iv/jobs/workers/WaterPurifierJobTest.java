package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.entity.WaterPurifierEntity;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Water purification: a rented citizen hired at the purifier table becomes a water purifier; its well crank is
 * picked with U (a block that is no crank is refused) and its basin with Y, and started from its screen it carries
 * water from the well into the evaporation basin.
 */
class WaterPurifierJobTest {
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

    /** Opens the purifier's screen and clicks the button at the given height of its worker panel. */
    private static void purifierButton(int dy) {
        game.run(".interact water_purifier");
        WorkerScenes.clickWorkerPanel(game, 20, dy);
    }

    @Test
    void hiredPurifierCarriesWellWaterToTheBasin() {
        WorkerScenes.rentCitizen(game);

        game.run("/setblock 3 64 0 intelligentvillagers:water_purifier_table");
        game.run("/setblock 6 64 -4 intelligentvillagers:evaporation_basin");
        game.run("/give @s intelligentvillagers:well");
        game.run(".place 8 63 6"); // the well digs itself, with its crank at 8 65 3
        game.run(".use 3 64 0");
        // The hire button sits at 20, 57 in a 176×166 panel (24 + 14 + 14 + 5).
        WorkerScenes.clickDrawn(game, 176, 166, 20, 24 + 14 + 14 + 5); // "hire worker"
        game.run(".esc");
        game.run(".tick 1000");
        List<WaterPurifierEntity> purifiers = game.level().getEntitiesOfClass(WaterPurifierEntity.class, new AABB(-40, 50, -40, 40, 80, 40));
        assertEquals(1, purifiers.size(), "the citizen became a water purifier");

        game.run("/tp 5 64 0");
        purifierButton(72 + 5); // "set well"
        // The basin is aimed at first, so U is shown refusing a block that is no crank.
        game.run(".look 6 64 -4");
        List<String> wrong = game.run(".key key.iv.set_well_crank");
        assertTrue(wrong.stream().anyMatch(l -> l.contains("not_a_crank")), wrong.toString());
        game.run(".look 8 65 3");
        List<String> crank = game.run(".key key.iv.set_well_crank");
        assertTrue(crank.stream().anyMatch(l -> l.contains("crank_set")), crank.toString());
        purifierButton(92 + 5); // "set basin"
        game.run(".look 6 64 -4");
        List<String> basin = game.run(".key key.iv.set_basin");
        assertTrue(basin.stream().anyMatch(l -> l.contains("basin_set")), basin.toString());
        // The position is taken after the 1000 ticks in which the citizen became a purifier.
        BlockPos at = purifiers.get(0).blockPosition();
        game.run("/tp " + at.getX() + " 64 " + at.getZ()); // the worker's screen is opened beside it
        purifierButton(116 + 5); // "start"
        game.run(".esc");

        game.run(".tick 1500");
        // The basin's water level is read from its saved data and must have risen to at least 2.
        int water = game.level().getBlockEntity(new BlockPos(6, 64, -4)).saveWithoutMetadata(game.level().registryAccess()).getInt("WaterLevel");
        assertTrue(water >= 2, "basin water level " + water);
    }
}
