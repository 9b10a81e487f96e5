package com.fenravan.iv.world.architecture;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * Voxel-Raster des Architecture Tools: 8 Voxel pro Blockkante, also 512 Voxel pro Block.
 * Voxel coordinates are absolute; voxel (8,0,0) lies in block (1,0,0).
 */
public class VoxelGridCalculator {
    public static final int VOXELS_PER_BLOCK = 8;

    /** Voxel position; a value type usable as a set member. */
    public static final class VoxelCoord {
        public final int x;
        public final int y;
        public final int z;

        public VoxelCoord(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }

        public VoxelCoord offset(int dx, int dy, int dz) {
            return new VoxelCoord(x + dx, y + dy, z + dz);
        }

        /**
         * The block this voxel lies in; floor division keeps negative voxels in the right block.
         */
        public BlockPos getBlockPos() {
            // Voxel -1 lies in block -1; plain division would put it in block 0.
            return new BlockPos(Math.floorDiv(x, VOXELS_PER_BLOCK), Math.floorDiv(y, VOXELS_PER_BLOCK),
                Math.floorDiv(z, VOXELS_PER_BLOCK));
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof VoxelCoord v && v.x == x && v.y == y && v.z == z;
        }

        @Override
        public int hashCode() {
            // Equal coordinates give equal hashes, as set membership needs.
            return (x * 31 + y) * 31 + z;
        }
    }

    /**
     * Alle Voxel im Quader zwischen zwei Ecken (beide inklusive, in beliebiger Reihenfolge).
     */
    public static Set<VoxelCoord> fillBetweenVoxels(VoxelCoord a, VoxelCoord b) {
        Set<VoxelCoord> voxels = new HashSet<>();
        // The result holds (|dx|+1)(|dy|+1)(|dz|+1) voxels. One whole block, 0..7 on each axis, is
        // 512.
        for (int x = Math.min(a.x, b.x); x <= Math.max(a.x, b.x); x++) {
            for (int y = Math.min(a.y, b.y); y <= Math.max(a.y, b.y); y++) {
                for (int z = Math.min(a.z, b.z); z <= Math.max(a.z, b.z); z++) {
                    voxels.add(new VoxelCoord(x, y, z));
                }
            }
        }
        return voxels;
    }

    /**
     * Eine waagrechte Voxel-Ebene auf der Höhe der Startecke zwischen beiden Ecken.
     */
    public static Set<VoxelCoord> fillPlane(VoxelCoord a, VoxelCoord b) {
        // The height of b is ignored.
        return fillBetweenVoxels(a, new VoxelCoord(b.x, a.y, b.z));
    }

    /**
     * Alle Blöcke, die von mindestens einem Voxel berührt werden.
     */
    public static Set<BlockPos> voxelsToBlocks(Set<VoxelCoord> voxels) {
        Set<BlockPos> blocks = new HashSet<>();
        for (VoxelCoord voxel : voxels) {
            blocks.add(voxel.getBlockPos());
        }
        return blocks;
    }

    /**
     * Voxel count expressed in whole-block volume (512 voxels = 1.0).
     */
    public static float getBlockEquivalent(int voxelCount) {
        // For example, 256 voxels give 0.5 and 1024 give 2.0.
        return voxelCount / (float) (VOXELS_PER_BLOCK * VOXELS_PER_BLOCK * VOXELS_PER_BLOCK);
    }
}
