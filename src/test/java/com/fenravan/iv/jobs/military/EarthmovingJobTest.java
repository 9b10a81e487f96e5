package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bulldozer: placed from its item, mounted, its blade lowered with V. */
class EarthmovingJobTest {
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
    void bulldozerBladeLoweredWithV() {
        game.run("/give @s intelligentvillagers:bulldozer");
        game.run(".use 2 63 5");
        game.run(".tick 2");
        List<BulldozerEntity> dozers = game.level().getEntitiesOfClass(BulldozerEntity.class, new AABB(-20, 50, -20, 20, 90, 20));
        assertEquals(1, dozers.size());
        BulldozerEntity dozer = dozers.get(0);
        assertFalse(dozer.isBladeEnabled());

        game.run(".interact bulldozer");
        assertInstanceOf(BulldozerEntity.class, game.player().getVehicle());
        game.run(".key key.iv.vehicle_engine_start");
        game.run(".tick");
        assertTrue(dozer.isBladeEnabled(), "V lowers the blade");
    }
}
