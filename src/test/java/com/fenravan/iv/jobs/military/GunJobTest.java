/*
 * Boots one game into a temporary world shared by the class, gives the player a pistol and summons
 * a horse in front of the player. It then checks that one left click spends one round and leaves
 * exactly one bullet. Within five more ticks the horse must lose health and the bullet must be
 * gone. The reload key must then restore the starting ammo count. The click helper posts the raw
 * mouse event itself and ticks once, so the assertions read the state after the shot.
 */
package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.world.entity.BulletEntity;
import com.fenravan.iv.world.item.weapon.GunDataHelper;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFW;

/** The pistol: fired with the left button, its bullet hitting a horse, and reloaded on R. */
class GunJobTest {
    /**
     * JUnit fills this static directory before boot runs, so the one world lives there for the
     * whole class and is removed once the class is done.
     */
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

    /** The left mouse button pressed, as the game's input posts it (the launcher has no line for it). */
    static void leftClick() throws InterruptedException {
        Thread.sleep(250); // the gun takes one click per 200 ms of wall time
        // Posting the Pre event on the NeoForge bus puts the press where the game's input
        // listeners receive it; the tick after it is what the following assertions read.
        NeoForge.EVENT_BUS.post(new InputEvent.MouseButton.Pre(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS));
        game.run(".tick");
    }

    static long bullets() {
        // The box is the player's block cell grown by 64 in every direction, so a bullet still
        // flying toward the horse about 6 blocks away is counted.
        return game.level().getEntitiesOfClass(BulletEntity.class, new AABB(game.player().blockPosition()).inflate(64)).size();
    }

    @Test
    void pistolFiredHitsTheHorseInFrontAndReloadsOnR() throws InterruptedException {
        game.run("/give @s intelligentvillagers:pistol");
        game.run("/summon minecraft:horse 0.5 64 6.5");
        // The horse is found in a box around its summon point; get(0) fails the test if none
        // spawned.
        Horse horse = game.level().getEntitiesOfClass(Horse.class, new AABB(0, 60, 0, 2, 70, 10)).get(0);
        float health = horse.getHealth();
        game.run(".look 0 64 6");

        // The count before firing is the baseline, so any magazine size works: starting at, say,
        // 12, the click must leave 11 and R must bring it back to 12.
        int full = GunDataHelper.getAmmoCount(game.player().getMainHandItem());
        leftClick();
        assertEquals(full - 1, GunDataHelper.getAmmoCount(game.player().getMainHandItem()));
        assertEquals(1, bullets());
        game.run(".tick 5");
        assertTrue(horse.getHealth() < health, "horse health " + horse.getHealth());
        assertEquals(0, bullets(), "the bullet is gone once it hit");

        game.run(".key key.iv.gun_reload");
        assertEquals(full, GunDataHelper.getAmmoCount(game.player().getMainHandItem()), "R fills the magazine again");
    }
}
