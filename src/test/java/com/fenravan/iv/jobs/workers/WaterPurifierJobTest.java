package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.entity.WaterPurifierEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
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
        game = Main.boot(world);
        game.run(".tick 60");
        game.run(".click screen.intelligentvillagers.intro.skip");
        game.run("/time set day");
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /** Clicks a button a screen draws itself, at its offset from the screen's panel of the given size. */
    private static void clickAt(int panelWidth, int panelHeight, int dx, int dy) {
        Screen s = Minecraft.getInstance().screen;
        s.mouseClicked((s.width - panelWidth) / 2 + dx, (s.height - panelHeight) / 2 + dy, 0);
        game.run(".tick");
    }

    /** Opens the purifier's screen and clicks the button at the given height of its worker panel. */
    private static void purifierButton(int dy) {
        game.run(".interact water_purifier");
        clickAt(520, 200, 178 + 20, 8 + dy);
    }

    @Test
    void hiredPurifierCarriesWellWaterToTheBasin() {
        game.run("/addv @s 100000");
        game.run("/setblock -20 64 0 intelligentvillagers:villagers_home");
        game.run("/give @s minecraft:red_bed");
        game.run(".place -26 64 -7");
        game.run(".use -20 64 0");
        game.run(".click screen.intelligentvillagers.villagers_home.rent_bed");
        game.run(".esc");

        game.run("/setblock 3 64 0 intelligentvillagers:water_purifier_table");
        game.run("/setblock 6 64 -4 intelligentvillagers:evaporation_basin");
        game.run("/give @s intelligentvillagers:well");
        game.run(".place 8 63 6"); // the well digs itself, with its crank at 8 65 3
        game.run(".use 3 64 0");
        clickAt(176, 166, 20, 24 + 14 + 14 + 5); // "hire worker"
        game.run(".esc");
        game.run(".tick 1000");
        List<WaterPurifierEntity> purifiers = game.level().getEntitiesOfClass(WaterPurifierEntity.class, new AABB(-40, 50, -40, 40, 80, 40));
        assertEquals(1, purifiers.size(), "the citizen became a water purifier");

        game.run("/tp 5 64 0");
        purifierButton(72 + 5); // "set well"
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
        purifierButton(116 + 5); // "start"
        game.run(".esc");

        game.run(".tick 1500");
        int water = game.level().getBlockEntity(new BlockPos(6, 64, -4)).saveWithoutMetadata(game.level().registryAccess()).getInt("WaterLevel");
        assertTrue(water >= 2, "basin water level " + water);
    }
}
