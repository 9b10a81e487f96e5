/*
 * Covers aircraft jobs in one world: buying at the military command terminal, the airport's airbus
 * on its runway, a chat-directed flight, the ember bloom's fires, and the terminal's upper half.
 * Tests run in @Order sequence and share state. The balance and the airbus with its pilot, built
 * in test 2, are used by test 3. play joins the transcript of each line. Most checks read the
 * server level and registries directly, using one AABB around the origin.
 */
package com.fenravan.iv.jobs.military;

import com.fenravan.iv.jobs.Transcript;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fenravan.iv.globalmarket.v39.OnlineSafeCurrencyV39;
import com.fenravan.iv.world.entity.PilotEntity;
import com.fenravan.iv.world.entity.vehicle.BreezeInterceptorEntity;
import com.fenravan.iv.world.level.block.military.MilitaryCommandTerminalBlock;
import com.fenravan.iv.world.vehicle.VehicleRegistry;

import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Aircraft bought at the military command terminal, and an airbus bought at the airport, built on its runway, assembled
 * and flown by its pilot to the coordinates a passenger gives in chat; the moth dragon's ember bloom sets the ground
 * around its impact on fire; the terminal also opens from its upper half.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AviationJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = Main.boot(world);
        // Booted without Scene, with its own tick count before the intro is skipped.
        game.run(".tick 60");
        game.run(".click screen.intelligentvillagers.intro.skip"); // the intro holds the player in place
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    static String play(String... lines) {
        return Transcript.play(game, lines);
    }

    @Test
    @Order(1) // the player has no money yet
    void interceptorBoughtAtTheCommandTerminalOnlyWithMoney() {
        String out = play("/setblock 3 64 0 intelligentvillagers:military_command_terminal", ".use 3 64 0",
                ".click screen.intelligentvillagers.military_terminal.buy_interceptor", ".tick");
        assertTrue(out.contains("MilitaryCommandTerminalScreen"), out);
        // The box spans 400 by 300 by 400 blocks around the origin, so any interceptor spawned
        // nearby would be counted.
        assertEquals(0, game.level().getEntitiesOfClass(BreezeInterceptorEntity.class, new AABB(-200, 0, -200, 200, 300, 200)).size(), out);

        // The terminal screen is closed before money is added, and reopened below.
        play(".esc", "/addv @s 1000000");
        out = play(".use 3 64 0", ".click screen.intelligentvillagers.military_terminal.buy_interceptor", ".tick");
        assertTrue(out.contains("message.intelligentvillagers.military.purchased"), out);
        assertEquals(1, game.level().getEntitiesOfClass(BreezeInterceptorEntity.class, new AABB(-200, 0, -200, 200, 300, 200)).size(), out);
        // 1,000,000 added minus 850,000 left means the interceptor cost 150,000.
        assertEquals(850_000L, OnlineSafeCurrencyV39.getBalance(game.player()));
    }

    @Test
    @Order(2)
    void airbusRefusedWithoutARunwayAndBuiltOnOne() {
        // Another 1,000,000 is added on top of what test 1 left.
        play("/addv @s 1000000", "/setblock 6 64 40 intelligentvillagers:airport_control_station", "/tp 4 64 40");
        String out = play(".use 6 64 40", ".click screen.intelligentvillagers.airport.buy_airbus", ".esc");
        assertTrue(out.contains("Not enough space on runway!"), out);

        // Lays a 50 by 12 runway (x 10 to 59, z 34 to 45), 600 blocks at y 63, one line per block.
        for (int x = 10; x <= 59; x++) {
            for (int z = 34; z <= 45; z++) game.run("/setblock " + x + " 63 " + z + " intelligentvillagers:landing_runway");
        }
        // The balance is read just before the purchase, so the 100,000 check does not depend on
        // what test 1 spent.
        long before = OnlineSafeCurrencyV39.getBalance(game.player());
        out = play(".use 6 64 40", ".click screen.intelligentvillagers.airport.buy_airbus", ".esc");
        assertTrue(out.contains("Airbus purchased!"), out);
        assertEquals(before - 100_000L, OnlineSafeCurrencyV39.getBalance(game.player()));
        // 600 ticks give the block-by-block build time to finish before the checks.
        out = play(".tick 600");
        // Built block by block, its two engines filled, the airbus is assembled into a vehicle with its pilot aboard.
        assertTrue(out.contains("Taxi Airbus bereit!"), out);
        // The registry is global, so exactly one vehicle also proves test 1 registered none there.
        assertEquals(1, VehicleRegistry.getInstance().getServerVehicles().size(), out);
        assertEquals(1, game.level().getEntitiesOfClass(PilotEntity.class, new AABB(-200, 0, -200, 200, 300, 200)).size(), out);
    }

    @Test
    @Order(3) // flies the airbus assembled above
    void pilotFliesThePassengerToTheCoordinatesGivenInChat() {
        // get(0) depends on test 2's pilot; without it this throws before any assertion.
        PilotEntity pilot = game.level().getEntitiesOfClass(PilotEntity.class, new AABB(-200, 0, -200, 200, 300, 200)).get(0);
        var airbus = VehicleRegistry.getInstance().getServerVehicles().iterator().next();
        game.run("/tp 20 66 40"); // in the cabin's aisle
        // The first chat line carries no coordinates and draws the invalid-coordinates reply; the
        // second is taken as the destination.
        String out = play(".interact pilot", "nach Norden bitte", "-40 64 40");
        assertTrue(out.contains("Ungültige Koordinaten"), out);
        assertTrue(out.contains("Ziel gesetzt: -40, 64, 40"), out);
        assertTrue(airbus.hasPlayer(game.player().getUUID()), "the passenger is aboard");

        out = play(".tick 100");
        assertTrue(out.contains("Steige auf"), out);
        // After 100 ticks the player must be above y 100, proving they ride with the airbus.
        assertTrue(game.player().getY() > 100, "the passenger climbs with the airbus: " + game.player().position());
        out = play(".tick 500");
        assertTrue(out.contains("Reiseflughöhe erreicht") && out.contains("Wir sind angekommen"), out);
        assertFalse(pilot.isFlying());
        // Landing is checked to within one block of x -40 and z 40.
        assertEquals(-40.0, airbus.getData().getTransform().getPosition().x, 1.0);
        assertEquals(40.0, airbus.getData().getTransform().getPosition().z, 1.0);
        // Set down in the cabin of the landed airbus, its floor on the ground at the destination.
        assertFalse(airbus.hasPlayer(game.player().getUUID()));
        assertEquals(66.0, game.player().getY(), 0.5);
        // hypot(x + 40, z - 40) is the horizontal distance to (-40, 40); for a player at (-35, 45)
        // it is about 7.1, inside 12.
        assertTrue(Math.hypot(game.player().getX() + 40.0, game.player().getZ() - 40.0) < 12.0, "at the destination: " + game.player().position());
    }

    @Test
    @Order(4)
    void emberBloomSetsTheGroundAroundItsImpactOnFire() {
        // Summoned at x and z 300.5, far from the other tests' builds, and given 60 ticks to fall
        // and burn.
        play("/summon intelligentvillagers:ember_bloom 300.5 70 300.5", ".tick 60");
        int fires = 0;
        // The scan covers 101 by 21 by 101 positions, 214,221 blocks around the impact.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(250, 50, 250), new BlockPos(350, 70, 350))) {
            if (game.level().getBlockState(p).is(Blocks.FIRE)) fires++;
        }
        assertTrue(fires > 100, "fires around the impact: " + fires);
    }

    @Test
    @Order(5)
    void commandTerminalOpenedFromItsUpperHalf() {
        BlockPos pos = new BlockPos(8, 64, -6);
        play("/tp 8 64 -8", "/setblock 8 64 -6 intelligentvillagers:military_command_terminal");
        // The block above is given the same state with HALF set to UPPER, so using y 65 hits the
        // upper half.
        game.level().setBlockAndUpdate(pos.above(), game.level().getBlockState(pos).setValue(MilitaryCommandTerminalBlock.HALF, DoubleBlockHalf.UPPER));
        String out = play(".use 8 65 -6");
        assertTrue(out.contains("MilitaryCommandTerminalScreen"), out);
    }
}
