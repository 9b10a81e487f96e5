/*
 * Decides which block states a mover may treat as passable door cells. Doors, swing doors and
 * fence gates qualify by block type alone, and trapdoors only when open with no collision box
 * inside the cell's central body slice.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class DoorTraversalPolicy {

    /**
     * Block-local slice from 0.2 to 0.8 horizontally and just inside the full height, in the same
     * coordinates as collision shapes taken from getCollisionShape.
     */
    private static final AABB CENTER_BODY_SLICE = new AABB(0.2, 0.001, 0.2, 0.8, 0.999, 0.8);

    private DoorTraversalPolicy() {}

    /**
     * Matches on block class only, whatever the open state.
     */
    public static boolean isHorizontalDoorway(BlockState state) {
        if (state == null) {
            return false;
        }
        return state.getBlock() instanceof DoorBlock
                || state.getBlock() instanceof AbstractSwingDoorBlock
                || state.getBlock() instanceof FenceGateBlock;
    }

    /**
     * An open trapdoor counts as a passage when none of its collision boxes
     * reaches into the central body slice of its cell.
     */
    public static boolean isOpenTrapdoorPassage(BlockGetter level,
                                                BlockPos pos,
                                                BlockState state) {
        if (level == null || pos == null || state == null
                || !(state.getBlock() instanceof TrapDoorBlock)
                || !state.hasProperty(BlockStateProperties.OPEN)
                || !state.getValue(BlockStateProperties.OPEN)) {
            return false;
        }
        VoxelShape shape = state.getCollisionShape(level, pos);
        // An open trapdoor with an empty collision shape is always passable.
        if (shape.isEmpty()) {
            return true;
        }
        // A box lying within x 0 to 0.2 misses the slice; any box reaching into it blocks passage.
        for (AABB box : shape.toAabbs()) {
            if (box.intersects(CENTER_BODY_SLICE)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isPassableDoorCell(BlockGetter level,
                                             BlockPos pos,
                                             BlockState state) {
        // Either test is enough.
        return isHorizontalDoorway(state)
                || isOpenTrapdoorPassage(level, pos, state);
    }
}
