package com.fenravan.iv.world.level.block.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Grid geometry of a multiblock station.
 *
 * Each multiblock station occupies a WxDxH grid of ordinary block cells:
 * cells are plain blocks carrying FACING and PART properties, and one master
 * cell (part 0) owns the single BlockEntity.
 *
 * Part indices are linear within one station: index = (y * depth + z) * width + x,
 * where x runs along the controller's right vector, z toward its backward vector
 * and y up from its bottom plane.
 */
public final class MultiBlockLayout {

    private final int width;
    private final int height;
    private final int depth;

    public MultiBlockLayout(int width, int height, int depth) {
        this.width = width;
        this.height = height;
        this.depth = depth;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }

    public int size() {
        return width * height * depth;
    }

    /**
     * Example with width 3, depth 2: right 1, up 2, back 1 gives (2*2+1)*3+1 = 16. This is above
     * the PART limit of 15, so a layout must have at most 16 cells.
     */
    public int index(int right, int up, int back) {
        return (up * depth + back) * width + right;
    }

    public int rightOf(int index) {
        return index % width;
    }

    public int backOf(int index) {
        // Index 16 gives (16/3)%2 = 1, and upOf gives 16/6 = 2, the reverse of index.
        return (index / width) % depth;
    }

    public int upOf(int index) {
        return index / (width * depth);
    }

    /** World-space offset of {@code index} relative to the master cell, for a given facing. */
    public BlockPos offset(Direction facing, int index) {
        // Counter-clockwise of the facing is taken as "right"; for NORTH that is WEST, so x steps
        // go -1 in world X.
        Direction right = facing.getCounterClockWise();
        Direction back = facing.getOpposite();
        int r = rightOf(index);
        int u = upOf(index);
        int b = backOf(index);
        return new BlockPos(
                right.getStepX() * r + back.getStepX() * b,
                u,
                right.getStepZ() * r + back.getStepZ() * b);
    }

    /** The master cell of the station that {@code partPos} (part {@code index}) belongs to. */
    public BlockPos masterOf(BlockPos partPos, Direction facing, int index) {
        // Inverse of cellOf: subtracting the offset for the part's own index gives back the
        // master.
        return partPos.subtract(offset(facing, index));
    }

    /** The world cell of {@code index} within the station mastered at {@code masterPos}. */
    public BlockPos cellOf(BlockPos masterPos, Direction facing, int index) {
        return masterPos.offset(offset(facing, index));
    }
}
