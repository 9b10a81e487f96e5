/*
 * Boots one game in a temporary world, shared by both tests, to exercise the /aabbs command. The
 * first test summons a land vehicle at a known spot and matches the exact lines printed by the
 * info, test and debug subcommands. The second test joins a second player and runs the debug
 * subcommand as that player through a separate dispatcher. It then checks that the renderer's
 * static debug flag is unchanged.
 */
package com.fenravan.iv.commands;

import com.fenravan.iv.client.renderer.AABBDebugRenderer;
import com.fenravan.iv.jobs.OtherPlayers;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** /aabbs is registered with the other commands and reports the vehicles around the player. */
class AABBDebugCommandTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        // Both tests share this one world, so a vehicle summoned in one test is still present in
        // the other.
        game = Main.boot(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    @Test
    void infoListsANearbyVehicleWithItsBox() {
        game.run("/summon intelligentvillagers:land_vehicle 3 64 0");
        List<String> out = game.run("/aabbs info");
        assertTrue(out.stream().anyMatch(l -> l.contains("Fahrzeug: LandVehicleEntity @ 3,64,0")), out.toString());
        // With the vehicle at x=3, y=64, z=0, its box spans 2.50–3.50 on x and -0.50–0.50 on z,
        // one block wide and centred on the position. On y it rises one block, from 64.00 to
        // 65.00.
        assertTrue(out.contains("  AABB: X[2.50-3.50] Y[64.00-65.00] Z[-0.50-0.50]"), out.toString());
        out = game.run("/aabbs test");
        // The count of 1 holds only while this summoned vehicle is the sole one in range; neither
        // test summons another.
        assertTrue(out.stream().anyMatch(l -> l.contains("AABB-System Test abgeschlossen! 1 Fahrzeuge getestet.")), out.toString());
        // The first debug call must report aabb_enabled, so the overlay starts off. debug toggles,
        // so the second call turns it back off and leaves the flag as the other test expects it.
        assertTrue(game.run("/aabbs debug").stream().anyMatch(l -> l.contains("screen.intelligentvillagers.debug.aabb_enabled")));
        game.run("/aabbs debug");
    }

    @Test
    void anotherPlayersDebugToggleLeavesTheHostsOverlayAlone() throws Exception {
        ServerPlayer guest = OtherPlayers.join(game, "Guest", 4, 64, 4);
        // A fresh dispatcher holding only the /aabbs tree lets the command run directly under the
        // guest's source, without going through the server's own dispatcher.
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        AABBDebugCommand.register(dispatcher);
        boolean before = AABBDebugRenderer.isDebugModeEnabled();
        // The source has the guest as its entity and position, permission level 0 and
        // CommandSource.NULL as output, so any feedback to the guest is dropped.
        dispatcher.execute("aabbs debug", new CommandSourceStack(CommandSource.NULL, guest.position(), game.level(), 0,
                guest.getScoreboardName(), guest.getDisplayName(), game.server(), guest));
        assertEquals(before, AABBDebugRenderer.isDebugModeEnabled(), "the guest's /aabbs debug does not switch the host's overlay");
    }
}
