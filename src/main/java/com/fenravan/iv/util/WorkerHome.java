/*
 * Keeps a worker entity's home and bed as packed longs in the entity's persistent data, and scans
 * the blocks around a point for the nearest bed. The set and get methods share one pattern: a null
 * entity or position makes a setter do nothing and a getter return empty. Getters treat a stored 0
 * as unset.
 */
package com.fenravan.iv.util;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Helpers for persisting worker home/bed. */
public final class WorkerHome {
    /**
     * Each key holds one BlockPos packed with asLong and read back with BlockPos.of.
     */
    private static final String TAG_HOME = "iv_home";
    private static final String TAG_BED  = "iv_bed";

    private WorkerHome() {}

    public static void setHome(Entity e, BlockPos pos) {
        if (e == null || pos == null) return;
        e.getPersistentData().putLong(TAG_HOME, pos.asLong());
    }

    public static Optional<BlockPos> getHome(Entity e) {
        if (e == null) return Optional.empty();
        long v = e.getPersistentData().getLong(TAG_HOME);
        // getLong gives 0 for a missing key, so 0 is the marker for no home.
        if (v == 0L) return Optional.empty();
        return Optional.of(BlockPos.of(v));
    }

    public static void clearHome(Entity e) {
        if (e == null) return;
        // After removal, getHome returns empty through the 0 check.
        e.getPersistentData().remove(TAG_HOME);
    }

    public static void setBed(Entity e, BlockPos pos) {
        if (e == null || pos == null) return;
        e.getPersistentData().putLong(TAG_BED, pos.asLong());
    }

    public static Optional<BlockPos> getBed(Entity e) {
        if (e == null) return Optional.empty();
        long v = e.getPersistentData().getLong(TAG_BED);
        if (v == 0L) return Optional.empty();
        return Optional.of(BlockPos.of(v));
    }

    /** Scan a cube around center for the nearest bed. */
    public static Optional<BlockPos> findNearestBed(Level level, BlockPos center, int radius) {
        if (level == null) return Optional.empty();
        // The one-block box is grown by radius on every side: center (10,64,10) with radius 2
        // gives 8 to 13 on X, and the inclusive loops then visit 6 × 6 × 6 = 216 blocks.
        AABB box = new AABB(center).inflate(radius);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        final int minX = (int) Math.floor(box.minX);
        final int minY = (int) Math.floor(box.minY);
        final int minZ = (int) Math.floor(box.minZ);
        final int maxX = (int) Math.ceil(box.maxX);
        final int maxY = (int) Math.ceil(box.maxY);
        final int maxZ = (int) Math.ceil(box.maxZ);

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int y = minY; y <= maxY; y++) {
            for (int x = minX; x <= maxX; x++) {
                for (int z = minZ; z <= maxZ; z++) {
                    // One mutable cursor is reused for every block, so a kept result must be
                    // copied with immutable().
                    cursor.set(x, y, z);
                    BlockState st = level.getBlockState(cursor);
                    Block b = st.getBlock();
                    // Both halves of a bed are BedBlock, so whichever half is closer is returned.
                    if (b instanceof BedBlock) {
                        double d = cursor.distSqr(center);
                        // Strict less-than keeps the first bed found at equal distance, in y, x, z
                        // loop order.
                        if (d < bestDist) {
                            bestDist = d;
                            best = cursor.immutable();
                        }
                    }
                }
            }
        }
        // Empty when no bed lies in the box.
        return Optional.ofNullable(best);
    }
}
