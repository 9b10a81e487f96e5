package com.fenravan.iv.pathfinding;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The pathfinder's view of the world: where an entity of a given width can stand. Unloaded cells
 * are never walkable, so a search never loads chunks.
 */
public class PathWorldAccess {
    private final Level level;
    private float entityWidth = 0.6F;
    /** Closed doors and gates count as passable. */
    public boolean canOpenDoors = false;
    /** Ladders and other climbable blocks carry the entity. */
    public boolean canUseLadders = false;

    public PathWorldAccess(Level level) {
        this.level = level;
    }

    public void setEntityWidth(float entityWidth) {
        this.entityWidth = entityWidth;
    }

    /** Ground (or a usable ladder) under the cell, and room for feet and head, over the entity's width. */
    public boolean isWalkable(int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        // Checking isLoaded before reading the state keeps the search from loading chunks.
        if (!level.isLoaded(pos) || level.isOutsideBuildHeight(pos)) return false;
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        // Stairs and slabs count as ground whatever their shape or orientation; a ladder in the
        // cell or below it only counts when canUseLadders is set.
        boolean supported = ground.isFaceSturdy(level, below, Direction.UP)
                || ground.getBlock() instanceof StairBlock || ground.getBlock() instanceof SlabBlock
                || (canUseLadders && (isLadder(pos) || isLadder(below)));
        // The entity needs two passable blocks, at its feet and its head.
        if (!supported || !hasRoom(pos)) return false;
        // Wider than one block: the neighbouring columns on the positive side must be free as well.
        if (entityWidth > 1.0F) {
            // Positive side means +x (east) and +z (south), so the cell is the entity's minimum
            // corner; this covers widths up to two blocks and nothing wider. Widths of one block
            // or less check only their own column.
            return hasRoom(pos.east()) && hasRoom(pos.south()) && hasRoom(pos.east().south());
        }
        return true;
    }

    public boolean isDoor(BlockPos pos) {
        // Unloaded counts as not a door.
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock;
    }

    public boolean isLadder(BlockPos pos) {
        return level.isLoaded(pos) && level.getBlockState(pos).is(BlockTags.CLIMBABLE);
    }

    private boolean hasRoom(BlockPos feet) {
        return isPassable(feet) && isPassable(feet.above());
    }

    private boolean isPassable(BlockPos pos) {
        if (!level.isLoaded(pos)) return false;
        BlockState state = level.getBlockState(pos);
        // Lava blocks passage even though its collision shape is empty.
        if (state.getFluidState().is(FluidTags.LAVA)) return false;
        // Doors and ladders are passable before collision is checked, so a closed door counts as
        // open when canOpenDoors is set.
        if (canOpenDoors && isDoor(pos)) return true;
        if (canUseLadders && isLadder(pos)) return true;
        // Non-lava fluids have no collision, so water counts as passable.
        return state.getCollisionShape(level, pos).isEmpty();
    }
}
