package com.fenravan.iv.jobs.military;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.jobs.Transcript;
import com.fenravan.iv.world.entity.leveling.PulledLevelingRollerEntity;
import com.fenravan.iv.world.entity.vehicle.BulldozerEntity;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.main.Main;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The bulldozer: placed from its item, mounted, its blade lowered with V; the pulled leveling roller following its owner. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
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
    @Order(1) // the bulldozer test leaves the player in its seat
    void pulledRollerFollowsItsOwnerTenBlocks() {
        ServerPlayer player = game.player();
        // The roller is placed on the ground two blocks east of the player.
        String out = Transcript.play(game, "/tp 10.5 64 0.5", "/give @s intelligentvillagers:pulled_leveling_roller", ".use 12 63 0");
        List<PulledLevelingRollerEntity> rollers = game.level().getEntitiesOfClass(PulledLevelingRollerEntity.class, new AABB(-20, 50, -20, 20, 90, 20));
        assertEquals(1, rollers.size(), out);
        PulledLevelingRollerEntity roller = rollers.get(0);
        assertTrue(roller.isAttachedTo(player), "hitched at placement");

        // The player walks 10 blocks west at walking pace, back to where it joined. The launcher has no line for
        // walking, so each tick's step is set as the client's movement would set it.
        double startX = roller.getX();
        // Yaw 90 faces west, toward negative x.
        player.setYRot(90);
        // 50 ticks of 0.2 blocks make 10 blocks, which is 4 blocks a second at 20 ticks a second.
        for (int i = 0; i < 50; i++) {
            player.setPos(player.getX() - 0.2, player.getY(), player.getZ());
            out += Transcript.play(game, ".tick");
        }
        assertTrue(roller.isAttachedTo(player), out);
        // More than 9 of those 10 blocks counts as following.
        assertTrue(startX - roller.getX() > 9.0, "the roller came along: " + roller.position() + " " + out);
    }

    @Test
    @Order(2)
    void bulldozerBladeLoweredWithV() {
        game.run("/give @s intelligentvillagers:bulldozer");
        game.run(".use 2 63 5");
        game.run(".tick 2");
        List<BulldozerEntity> dozers = game.level().getEntitiesOfClass(BulldozerEntity.class, new AABB(-20, 50, -20, 20, 90, 20));
        assertEquals(1, dozers.size());
        BulldozerEntity dozer = dozers.get(0);
        // The blade starts raised.
        assertFalse(dozer.isBladeEnabled());

        game.run(".interact bulldozer");
        assertInstanceOf(BulldozerEntity.class, game.player().getVehicle());
        game.run(".key key.iv.vehicle_engine_start");
        // One tick lets the key press reach the bulldozer before the check.
        game.run(".tick");
        assertTrue(dozer.isBladeEnabled(), "V lowers the blade");
    }
}
