package com.fenravan.iv.world.leveling;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge;
import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetDrillCollisionBridge.ProxyClassification;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Read-only terrain classifier for one horizontal roller substep: the blocks whose collision
 * shapes the swept box would enter are either all surface-net proxies (the roller may level them)
 * or include ordinary terrain, which blocks the move. It never changes a block.
 */
public final class PulledRollerTerrainSweep {
    /** More blocks than this in one substep box is refused rather than inspected. */
    static final int MAX_INSPECTED_BLOCKS = 96;

    public enum Classification { CLEAR, SURFACENET_CLIPPED, HARD_BLOCKED }

    private PulledRollerTerrainSweep() {}

    public static Classification classify(ServerLevel level, Entity roller, AABB box, double moveX, double moveZ) {
        AABB swept = box.minmax(box.move(moveX, 0.0, moveZ));
        VoxelShape sweptShape = Shapes.create(swept);
        CollisionContext context = CollisionContext.of(roller);
        boolean clipped = false;
        int inspected = 0;
        for (BlockPos cursor : BlockPos.betweenClosed(
                (int) Math.floor(swept.minX), (int) Math.floor(swept.minY), (int) Math.floor(swept.minZ),
                (int) Math.floor(swept.maxX), (int) Math.floor(swept.maxY), (int) Math.floor(swept.maxZ))) {
            if (++inspected > MAX_INSPECTED_BLOCKS) return Classification.HARD_BLOCKED;
            BlockState state = level.getBlockState(cursor);
            VoxelShape shape = state.getCollisionShape(level, cursor, context);
            if (shape.isEmpty()
                    || !Shapes.joinIsNotEmpty(shape.move(cursor.getX(), cursor.getY(), cursor.getZ()), sweptShape, BooleanOp.AND)) {
                continue;
            }
            // Unknown terrain counts as solid: only a confirmed proxy may be clipped.
            if (ObjanimSurfaceNetDrillCollisionBridge.classifyCollisionProxy(level, cursor, state)
                    != ProxyClassification.SURFACENET_PROXY) {
                return Classification.HARD_BLOCKED;
            }
            clipped = true;
        }
        return clipped ? Classification.SURFACENET_CLIPPED : Classification.CLEAR;
    }
}
