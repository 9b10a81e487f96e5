/*
 * Holds one block of a blueprint: where it goes, which state to set, a priority, and a category
 * whose execution order ranks when it is built. The two-argument constructor gives priority 100
 * and SOLID. The query methods derive their answers from the category or from the block of the
 * state.
 */
package com.fenravan.iv.citizen.blueprint;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BuildBlockEntry {
    private final BlockPos position;
    private final BlockState blockState;
    private final int priority;
    private final BlockCategory category;

    /**
     * FOUNDATION at -1 comes before SOLID at 0, and the numbering skips 11 between FIRE and DOOR.
     */
    public enum BlockCategory {
        // Each category carries its execution order; lower values are built first.
        FOUNDATION(-1),
        SOLID(0),        // Normal solid blocks
        DETAIL(1),
        RAILS(2),
        REDSTONE(3),
        MECHANICAL(4),
        FLUID(5),
        PLANT(6),
        LEAVES(7),
        TORCH(8),
        DECORATION(9),
        FIRE(10),
        DOOR(12),
        ROOF(13);

        public final int executionOrder;
        BlockCategory(int executionOrder) { this.executionOrder = executionOrder; }
    }

    /**
     * Default entry: priority 100 in the SOLID category.
     */
    public BuildBlockEntry(BlockPos position, BlockState blockState) {
        this(position, blockState, 100, BlockCategory.SOLID);
    }

    public BuildBlockEntry(BlockPos position, BlockState blockState, int priority, BlockCategory category) {
        this.position = position;
        this.blockState = blockState;
        this.priority = priority;
        this.category = category;
    }

    public BlockPos getPosition() { return position; }
    public BlockState getBlockState() { return blockState; }
    public int getPriority() { return priority; }
    public BlockCategory getCategory() { return category; }

    /**
     * Returns false for a null state and for the three air blocks; any other block is placeable,
     * whatever its category.
     */
    public boolean isPlaceable() {
        if (blockState == null) return false;
        // Check if block is air via Block reference comparison
        Block block = blockState.getBlock();
        if (block == Blocks.AIR) return false;
        if (block == Blocks.VOID_AIR) return false;
        if (block == Blocks.CAVE_AIR) return false;
        return true;
    }

    public boolean isRedstone() { return category == BlockCategory.REDSTONE; }
    public boolean isFluid() { return category == BlockCategory.FLUID; }
    /**
     * True for every category other than SOLID, including FOUNDATION and a null category.
     */
    public boolean isSpecial() { return category != BlockCategory.SOLID; }

    @Override
    public String toString() {
        return String.format("BlockEntry[%s at (%d,%d,%d), priority=%d, category=%s]",
            blockState.getBlock().getName().getString(),
            position.getX(), position.getY(), position.getZ(),
            priority, category);
    }
}
