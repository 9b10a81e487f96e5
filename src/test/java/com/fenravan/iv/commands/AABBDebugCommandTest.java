package com.fenravan.iv.commands;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;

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
        assertEquals(2, out.size(), out.toString());
        assertTrue(out.get(0).contains("Fahrzeug: LandVehicleEntity @ 3,64,0"), out.toString());
        assertTrue(out.get(1).startsWith("  AABB: X["), out.toString());
    }
}
