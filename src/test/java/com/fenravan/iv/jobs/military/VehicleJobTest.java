package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.world.vehicle.VehicleRegistry;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * A car built from driver seat, steering wheel and engine blocks, activated from the steering wheel, its engine switched
 * with V; the wheel of the active car opens its controls, where it is taken apart into its blocks again.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class VehicleJobTest {
    /**
     * One world serves all three tests, which run in the order given and each build on the car the
     * one before left behind.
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

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    /** Sits on the seat and clicks "build" at the steering wheel; the server takes one attempt per 20 ticks. */
    static String activate() {
        // Waits out the 20 ticks so this attempt is not dropped as coming too soon after the
        // previous one.
        game.run(".tick 20");
        // Sits on the seat at 0 64 5 before using the wheel at 0 64 6, so the build screen finds a
        // seated driver.
        return play(".use 0 64 5", ".use 0 64 6", ".click screen.intelligentvillagers.vehicle_build.al_bauen", ".tick 5");
    }

    @Test
    @Order(1)
    void carAssembledFromBlocksIsActivatedFromTheSteeringWheel() {
        // The planks at x 1 and -1 beside the seat are built into the car and must come back when
        // it is taken apart; the /tp leaves the player standing, not seated.
        String out = play("/setblock 0 64 5 intelligentvillagers:driver_seat", "/setblock 0 64 6 intelligentvillagers:steering_wheel",
                "/setblock 0 64 4 intelligentvillagers:car_engine", "/setblock 1 64 5 minecraft:oak_planks",
                "/setblock -1 64 5 minecraft:oak_planks", "/tp 2 64 7",
                ".use 0 64 6", ".click screen.intelligentvillagers.vehicle_build.al_bauen");
        assertTrue(out.contains("VehicleBuildScreen"), out);
        assertTrue(out.contains("msg.iv.error.player_not_seated"), out);

        out = activate();
        assertTrue(out.contains("msg.iv.error.vehicle_activation_failed"), "an engine without coal does not start: " + out);

        out = play("/give @s minecraft:coal 8", ".use 0 64 4");
        assertTrue(out.contains("EngineScreen"), out);
        game.player().containerMenu.quickMoveStack(game.player(), 36); // shift-click the coal from the hotbar's first slot
        game.run(".esc");
        out = activate();
        assertTrue(out.contains("msg.iv.success.vehicle_activated"), out);
        // Exactly one vehicle: the later tests take the first one the registry hands out.
        assertEquals(1, VehicleRegistry.getInstance().getServerVehicles().size(), out);
        assertTrue(game.level().getBlockState(new BlockPos(0, 64, 4)).isAir(), "the engine block became part of the vehicle");

        var car = VehicleRegistry.getInstance().getServerVehicles().iterator().next();
        assertFalse(car.getData().isEngineOn(), "the car takes the engine block's switch, which is off");
        play(".key key.iv.vehicle_engine_start", ".tick 2");
        assertTrue(car.getData().isEngineOn(), "V switches the engine on");
    }

    @Test
    @Order(2) // the car activated above, its driver seated
    void steeringWheelOfTheActiveCarOpensItsControlsWhereItIsTakenApart() {
        // The wheel block was taken into the car, yet using its spot still reaches the car's
        // wheel.
        String out = play(".use 0 64 6");
        assertTrue(out.contains("VehicleBuildScreen"), out);
        assertTrue(game.level().getBlockState(new BlockPos(0, 64, 6)).isAir(), "the wheel clicked is the car's");

        // One tick lets the server take the car apart before the world is read.
        out = play(".click screen.intelligentvillagers.vehicle_build.el_zerlegen", ".tick");
        assertTrue(out.contains("message.intelligentvillagers.vehicle.disassembled"), out);
        assertEquals(0, VehicleRegistry.getInstance().getServerVehicles().size(), out);
        // Every block returns to the spot it was built from, the planks included.
        assertEquals("intelligentvillagers:driver_seat", block(0, 64, 5));
        assertEquals("intelligentvillagers:steering_wheel", block(0, 64, 6));
        assertEquals("intelligentvillagers:car_engine", block(0, 64, 4));
        assertEquals("minecraft:oak_planks", block(1, 64, 5));
        assertEquals("minecraft:oak_planks", block(-1, 64, 5));
    }

    @Test
    @Order(3) // the car taken apart above, its blocks back in the world
    void plankPlacedOnTheCarLandsOnTheBlockClicked() {
        // The rebuilt car needs coal in its engine to start again.
        play("/give @s minecraft:coal", ".use 0 64 4");
        game.player().containerMenu.quickMoveStack(game.player(), 36);
        game.run(".esc");
        String out = activate();
        assertTrue(out.contains("msg.iv.success.vehicle_activated"), out);
        // The seat's top and the plank's beside it lie in one plane; the click is on the plank's.
        out = play(".esc", "/give @s minecraft:oak_planks", ".use 1 64 5", ".tick");
        var blocks = VehicleRegistry.getInstance().getServerVehicles().iterator().next().getData().getChunkManager();
        // One block up from the clicked plank at y 64, not on the seat beside it.
        assertTrue(blocks.containsBlock(new BlockPos(1, 65, 5)), "the plank goes on top of the plank clicked: " + out);
    }

    static String block(int x, int y, int z) {
        // The block's registry id, such as "minecraft:oak_planks".
        return BuiltInRegistries.BLOCK.getKey(game.level().getBlockState(new BlockPos(x, y, z)).getBlock()).toString();
    }
}
