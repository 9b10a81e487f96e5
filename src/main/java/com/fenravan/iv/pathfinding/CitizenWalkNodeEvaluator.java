/*
 * Adjusts vanilla walking pathfinding for citizens. getNeighbors prunes the neighbour list the
 * base evaluator builds, using CitizenStepTransitionPolicy, and getPathType overrides the terrain
 * type for specific blocks before deferring to the base classification. The block checks run in
 * order and the first match returns, so a listed block never reaches the base evaluator.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.world.level.block.doors.AbstractSwingDoorBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SweetBerryBushBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.level.pathfinder.WalkNodeEvaluator;

/**
 * WalkNodeEvaluator specialized to respect citizen needs:
 *  - Neighbours: diagonal upward steps are dropped
 *  - Gates and swing doors: treated like wooden doors, open or closed
 *  - Trapdoors: passable only when open
 *  - Fences/walls, iron bars and beds: not passable
 *  - Slow or damaging blocks: given the matching penalty types
 */
public class CitizenWalkNodeEvaluator extends WalkNodeEvaluator {
    @Override
    public int getNeighbors(Node[] outputArray, Node node) {
        // Filters in place: permitted nodes move to the front, the freed tail is set to null and
        // the smaller count is returned, so callers reading the first count entries see no gaps.
        // For example, five neighbours with the third an upward diagonal step leave four, and slot
        // 4 becomes null.
        int count = super.getNeighbors(outputArray, node);
        int retained = 0;
        for (int index = 0; index < count; index++) {
            Node candidate = outputArray[index];
            if (candidate != null
                    && CitizenStepTransitionPolicy.permits(node.x, node.y, node.z, candidate.x, candidate.y, candidate.z)) {
                outputArray[retained++] = candidate;
            }
        }
        for (int index = retained; index < count; index++) {
            outputArray[index] = null;
        }
        return retained;
    }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        // Use context to inspect block state to fine-tune terrain-aware types
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = context.level().getBlockState(pos);
        Block block = state.getBlock();

        // Gates: treated like wooden doors
        if (block instanceof FenceGateBlock) {
            // getValue throws if the state lacks the OPEN property. Gates carry it, so an open
            // gate gets the open-door type and a closed one the closed-wooden-door type.
            boolean open = state.getValue(BlockStateProperties.OPEN);
            return open ? PathType.DOOR_OPEN : PathType.DOOR_WOOD_CLOSED;
        }

        if (block instanceof AbstractSwingDoorBlock) {
            boolean open = state.getValue(BlockStateProperties.OPEN);
            return open ? PathType.DOOR_OPEN : PathType.DOOR_WOOD_CLOSED;
        }

        // Trapdoors: open is passable, closed is blocked
        if (block instanceof TrapDoorBlock) {
            boolean open = state.getValue(BlockStateProperties.OPEN);
            // An open trapdoor uses the TRAPDOOR type; a closed one is BLOCKED, whatever the base
            // evaluator would have assigned.
            if (open) return PathType.TRAPDOOR;
            return PathType.BLOCKED;
        }

        // Fences/walls are not passable
        if (block instanceof FenceBlock || block instanceof WallBlock) {
            return PathType.FENCE;
        }

        if (block instanceof IronBarsBlock) {
            return PathType.BLOCKED;
        }

        if (block instanceof BedBlock) {
            return PathType.BLOCKED;
        }

        // Scaffolding is reported as open space, so it neither blocks nor adds a terrain penalty
        // here.
        if (block instanceof ScaffoldingBlock) {
            return PathType.OPEN;
        }

        if (block == Blocks.CACTUS) {
            return PathType.DAMAGE_OTHER;
        }

        if (block instanceof SweetBerryBushBlock) {
            return PathType.DAMAGE_OTHER;
        }

        // Slow or damaging materials
        if (block == Blocks.SOUL_SAND) {
            return PathType.STICKY_HONEY;
        }

        if (block == Blocks.HONEY_BLOCK) {
            return PathType.STICKY_HONEY;
        }

        if (block == Blocks.MAGMA_BLOCK) {
            return PathType.DAMAGE_FIRE;
        }

        if (block == Blocks.POWDER_SNOW) {
            return PathType.POWDER_SNOW;
        }

        return super.getPathType(context, x, y, z);
    }
}
