/*
 * Checks ghast capture: with four chains the capture is refused, and with eight the ghast is
 * removed, all chains are used and a launcher item is put in hand. Using that item on the ground
 * places a launcher entity and empties the hand.
 */
package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.vehicle.GhastLauncherEntity;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The ghast launcher: a ghast caught with eight chains in hand becomes a launcher, which is set down on the ground. */
class GhastLauncherJobTest {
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
    void ghastCaughtWithChainsBecomesALauncherSetDown() {
        // Ghasts and launchers are counted in one box around the summoning point.
        AABB around = new AABB(-20, 60, -20, 20, 80, 20);
        // Four chains draw the needs-chains message, and the ghast stays.
        String out = Transcript.play(game, "/summon minecraft:ghast 0 66 6", "/give @s minecraft:chain 4", ".interact ghast");
        assertTrue(out.contains("message.intelligentvillagers.ghast_capture_needs_chains"), out);
        assertEquals(1, game.level().getEntitiesOfClass(Ghast.class, around).size(), out);

        // Four more make eight; the capture then removes the ghast and takes every chain.
        out += Transcript.play(game, "/give @s minecraft:chain 4", ".interact ghast");
        assertTrue(game.level().getEntitiesOfClass(Ghast.class, around).isEmpty(), out);
        assertEquals(0, game.player().getInventory().countItem(Items.CHAIN), out);
        assertTrue(game.player().getMainHandItem().is(ModItems.GHAST_LAUNCHER_ITEM.get()), out);

        // Placing the launcher consumes the item, leaving the main hand empty.
        out += Transcript.play(game, ".use 3 63 3");
        assertEquals(1, game.level().getEntitiesOfClass(GhastLauncherEntity.class, around).size(), out);
        assertTrue(game.player().getMainHandItem().isEmpty(), out);
    }
}
