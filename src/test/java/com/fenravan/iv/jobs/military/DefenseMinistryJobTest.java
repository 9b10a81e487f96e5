/*
 * Checks the defence ministry's screen. The ministry is placed and opened, names are typed and
 * list buttons clicked, and the monster-targeting toggle is found and clicked. Every result is
 * read straight from the block entity rather than from the screen.
 */
package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.world.level.block.entity.DefenseMinistryBlockEntity;

import java.nio.file.Path;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The defence ministry's screen: a known player whitelisted, an unknown name ignored, monster targeting toggled. */
class DefenseMinistryJobTest {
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

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    void listsAndTargetingSetOnTheMinistrysScreen() {
        String out = play("/setblock 2 64 2 intelligentvillagers:defense_ministry", ".use 2 64 2");
        assertTrue(out.contains("DefenseMinistryScreen"), out);
        // The block entity is read after each click to see what the screen's buttons stored.
        DefenseMinistryBlockEntity ministry = (DefenseMinistryBlockEntity) game.level().getBlockEntity(new BlockPos(2, 64, 2));

        // "Nobody" matches no player, so blacklisting it leaves the blacklist empty.
        play(".type Nobody", ".click +BL", ".tick");
        assertTrue(ministry.getBlacklistedPlayers().isEmpty(), "a name no player has is not listed");
        // The typed name resolves to the local player, so the whitelist must hold exactly that
        // player's UUID.
        play(".type Player", ".click +WL", ".tick");
        assertEquals(Set.of(game.player().getUUID()), ministry.getWhitelistedPlayers());

        boolean before = ministry.isTargetMonsters();
        // The toggle is found by its "MONSTERS" prefix because its full label also shows the
        // current state. The full label is then used to click it.
        String toggle = Minecraft.getInstance().screen.children().stream()
                .filter(w -> w instanceof AbstractWidget b && b.getMessage().getString().startsWith("MONSTERS"))
                .map(w -> ((AbstractWidget) w).getMessage().getString()).findFirst().orElseThrow();
        play(".click " + toggle, ".tick");
        // One click must flip the value read before it.
        assertEquals(!before, ministry.isTargetMonsters());
        assertFalse(out.contains("Exception"), out);
    }
}
