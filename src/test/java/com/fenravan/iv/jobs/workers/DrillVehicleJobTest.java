/*
 * Boots one game past its intro for two drill-vehicle tests. The first places a drill, checks that
 * the placing player owns it and mounts it. Switched on without fuel, the cutter turns off at the
 * next tick. Gasoline cans are then moved into its tank through the vehicle inventory and a block
 * of stone is filled ahead. W is held for 1200 ticks, after which the drill must be past z 12, at
 * least 60 stone must be gone and some spoil must be in its cargo. The second rents a citizen,
 * hires it at a mine and places a drill. The assign-drill key, pressed with the drill as the hit
 * target, must be refused, leaving no miner assigned.
 */
package com.fenravan.iv.jobs.workers;

import java.nio.file.Path;
import java.util.List;

import com.fenravan.iv.world.entity.vehicle.DrillVehicleEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Drill vehicle: placed from its item and mounted, its cutter switched on with V stops at once without fuel; with
 * gasoline moved into its tank through the vehicle inventory (Tab) it drives forward and bores through the stone in
 * front of it, carrying the spoil as cargo. Assigning a drill with KP1 to a miner who works a mine is refused.
 */
class DrillVehicleJobTest {
    @TempDir
    static Path world;
    static Main game;

    @BeforeAll
    static void boot() {
        game = WorkerScenes.bootPastIntro(world);
    }

    @AfterAll
    static void quit() {
        game.quit();
    }

    /**
     * Counts stone in the box from -4,64,17 to 8,67,22, 13 by 4 by 6 or 312 blocks when full; the
     * drop in this count measures the boring.
     */
    private static int stoneLeft() {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-4, 64, 17), new BlockPos(8, 67, 22))) if (game.level().getBlockState(p).is(Blocks.STONE)) n++;
        return n;
    }

    @Test
    void fuelledDrillBoresThroughStone() {
        game.run("/give @s intelligentvillagers:drill_vehicle");
        game.run(".use 2 63 8");
        game.run(".tick 2");
        // The search box holds the placement point 2,63,8, and exactly one drill must be found in
        // it.
        List<DrillVehicleEntity> drills = game.level().getEntitiesOfClass(DrillVehicleEntity.class, new AABB(-4, 50, 4, 8, 90, 12));
        assertEquals(1, drills.size());
        DrillVehicleEntity drill = drills.get(0);
        assertEquals(game.player().getUUID(), drill.getOwnerUUID(), "the placing player owns it");

        game.run(".interact drill_vehicle");
        assertInstanceOf(DrillVehicleEntity.class, game.player().getVehicle());
        // The engine key answers in the action bar, and the next tick's out-of-fuel message
        // together with the cutter check show the tank is empty.
        assertTrue(game.run(".key key.iv.vehicle_engine_start").contains("[action bar] message.iv.drill_vehicle.enabled"));
        assertTrue(game.run(".tick").contains("[action bar] message.intelligentvillagers.vehicle.out_of_fuel"));
        assertFalse(drill.isDrillEnabled(), "no fuel: the cutter stops");

        game.run("/give @s intelligentvillagers:gasoline_can 4");
        assertTrue(game.run(".key key.iv.vehicle_inventory").toString().contains("VehicleInventoryScreen"));
        game.player().containerMenu.quickMoveStack(game.player(), 27); // shift-click the cans from the hotbar's first slot
        game.run(".esc");
        // Flag 2 sends each change to clients; the box is filled only now, so the count below
        // starts at 312.
        for (BlockPos p : BlockPos.betweenClosed(new BlockPos(-4, 64, 17), new BlockPos(8, 67, 22))) game.level().setBlock(p, Blocks.STONE.defaultBlockState(), 2);
        int stone = stoneLeft();

        game.run(".key key.iv.vehicle_engine_start");
        // The forward key stays down for all 1200 ticks and is released before the checks, while
        // the stone lies ahead at z 17 to 22.
        Minecraft.getInstance().options.keyUp.setDown(true); // W held
        game.run(".tick 1200");
        Minecraft.getInstance().options.keyUp.setDown(false);
        assertTrue(drill.isDrillEnabled());
        assertTrue(drill.getZ() > 12.0, "drove forward: " + drill.position());
        // At least 60 of the 312 stone must be gone, so the tunnel reaches well into the box.
        assertTrue(stone - stoneLeft() >= 60, "stone bored: " + (stone - stoneLeft()));
        Container cargo = drill.getDrillCargo();
        int carried = 0;
        // Spoil is summed over every cargo slot, so any non-empty slot makes the total positive.
        for (int slot = 0; slot < cargo.getContainerSize(); slot++) carried += cargo.getItem(slot).getCount();
        assertTrue(carried > 0, "spoil carried as cargo");
    }

    @Test
    void drillAssignedWithKp1ToAMinerWorkingAMineIsRefused() {
        WorkerScenes.rentCitizen(game);
        game.run("/setblock -6 64 -14 intelligentvillagers:mine");
        game.run(".use -6 64 -14");
        game.run(".click screen.intelligentvillagers.mine.hire");
        game.run(".esc");
        // A thousand ticks pass after the hire before the drill is placed.
        game.run(".tick 1000");
        game.run("/give @s intelligentvillagers:drill_vehicle");
        game.run(".use 8 63 -14");
        game.run(".tick 2");
        DrillVehicleEntity drill = game.level().getEntitiesOfClass(DrillVehicleEntity.class, new AABB(4, 50, -18, 12, 90, -10)).get(0);

        game.run(".interact miner");
        WorkerScenes.clickWorkerPanel(game, 28, 146); // "assign drill"
        // Setting the client hit result makes the drill the looked-at entity without turning the
        // camera, so the assign key has a target.
        Minecraft.getInstance().hitResult = new EntityHitResult(drill); // the player looks at the drill
        List<String> out = game.run(".key key.iv.assign_miner_drill");
        assertTrue(out.contains("[action bar] message.intelligentvillagers.miner.drill.assign_failed"), out.toString());
        // The refusal must leave the drill without an assigned miner UUID.
        assertEquals(null, drill.getAssignedMinerUuid());
    }
}
