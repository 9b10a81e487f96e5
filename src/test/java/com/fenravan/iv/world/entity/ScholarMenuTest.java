/*
 * Summons a scholar, lets one tick pass, and right-clicks it. The test then checks that the
 * player's open menu is a ScholarMenu. It also checks that the scholar this menu resolves has the
 * same entity id as the scholar found in the level.
 */
package com.fenravan.iv.world.entity;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.inventory.ScholarMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Right-clicking a scholar opens its menu on the client for that same scholar. */
class ScholarMenuTest {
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
    void clientMenuFindsTheScholarThatWasClicked() {
        game.run("/summon intelligentvillagers:scholar 2 64 0");
        game.run(".tick");
        // The lines returned are used only in the assertion messages, to show what happened on a
        // failure.
        List<String> out = game.run(".interact intelligentvillagers:scholar");

        ScholarEntity clicked = game.level().getEntitiesOfClass(ScholarEntity.class,
                game.player().getBoundingBox().inflate(10)).get(0);
        assertTrue(Minecraft.getInstance().player.containerMenu instanceof ScholarMenu, out.toString());
        // getScholar() may give null if the menu cannot find its entity, which the next assertion
        // catches.
        ScholarEntity shown = ((ScholarMenu) Minecraft.getInstance().player.containerMenu).getScholar();
        assertTrue(shown != null, out.toString());
        // Comparing entity ids makes sure the menu found this very scholar, not just any scholar.
        assertEquals(clicked.getId(), shown.getId());
    }
}
