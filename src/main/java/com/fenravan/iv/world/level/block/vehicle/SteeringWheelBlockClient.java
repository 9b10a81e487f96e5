/*
 * Client-only helper that replaces the open screen with a VehicleBuildScreen for the given block
 * position, handing it the screen that was open before.
 */
package com.fenravan.iv.world.level.block.vehicle;

import com.fenravan.iv.client.screen.VehicleBuildScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public class SteeringWheelBlockClient {
    public static void openScreen(BlockPos pos) {
        Minecraft mc = Minecraft.getInstance();
        mc.setScreen(new VehicleBuildScreen(mc.screen, pos));
    }
}
