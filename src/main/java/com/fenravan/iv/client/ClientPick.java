/*
 * Reads the client's current crosshair hit result and turns it into a block position when it hit a
 * block.
 */
package com.fenravan.iv.client;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class ClientPick {
    private ClientPick() {}

    /** Returns the block position under the crosshair, or null if none. */
    public static BlockPos blockUnderCrosshair() {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.hitResult == null) return null;
        // Entity hits and misses return null, so the cast below only runs on block hits.
        if (mc.hitResult.getType() != HitResult.Type.BLOCK) return null;
        BlockHitResult bhr = (BlockHitResult) mc.hitResult;
        return bhr.getBlockPos();
    }
}
