/*
 * Places two stacked oak logs and summons a citizen beside them. It then gives an order in chat
 * addressed by the citizen's name and runs 200 ticks. Finally it checks that the logs are gone,
 * both are in the citizen's inventory, and the citizen reports it found nothing more.
 */
package com.fenravan.iv.world.entity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** An action order given in chat is queued for the citizen and carried out by its goal as the game ticks. */
class CitizenActionOrderTest {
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
    void gatherWoodOrderFellsTheLogsNearby() {
        // Two logs only, so an order for ten must run out of logs.
        game.run("/setblock 4 64 2 minecraft:oak_log");
        game.run("/setblock 4 65 2 minecraft:oak_log");
        game.run("/summon intelligentvillagers:citizen 2 64 2");
        // Gives the summoned citizen a few ticks to be in the world before it is looked up.
        game.run(".tick 5");
        CitizenEntity citizen = game.level().getEntitiesOfClass(CitizenEntity.class,
                game.player().getBoundingBox().inflate(10)).get(0);

        // The reply shows the chat line parsed as a gather action for ten wood.
        List<String> ordered = game.run(citizen.getCitizenName() + ", besorge holz");
        assertTrue(ordered.stream().anyMatch(l -> l.startsWith("Aktionen: sammeln WOOD x10")), ordered.toString());
        List<String> done = game.run(".tick 200");

        assertTrue(game.level().getBlockState(new BlockPos(4, 64, 2)).isAir());
        assertTrue(game.level().getBlockState(new BlockPos(4, 65, 2)).isAir());
        // Both logs, 4 64 2 and 4 65 2, end up in the citizen's inventory, not dropped on the
        // ground.
        assertEquals(2, citizen.getInventory().countItem(Items.OAK_LOG));
        // Only two of the ten asked for exist, so the citizen says it finds no more.
        assertTrue(done.stream().anyMatch(l -> l.contains("Ich finde hier nichts mehr davon.")), done.toString());
    }
}
