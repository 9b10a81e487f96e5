package com.fenravan.iv.util;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Block ray casts from an entity's point of view. */
public final class Raytraces {
    private Raytraces() {}

    /** The first block hit between {@code from} and {@code to}, or null when the ray hits nothing. */
    public static BlockHitResult rayBlock(Entity entity, Vec3 from, Vec3 to) {
        // Hits block outline shapes; fluids are ignored, so the ray passes through water.
        BlockHitResult hit = entity.level().clip(new ClipContext(from, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, entity));
        return hit.getType() == HitResult.Type.BLOCK ? hit : null;
    }
}
