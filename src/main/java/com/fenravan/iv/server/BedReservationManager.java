/*
 * Keeps a one-bed-per-worker claim table for beds near a position. Two concurrent maps mirror each
 * other, bed key to worker and worker to bed key. Each bed is keyed by its head block's packed
 * long, so both halves of one bed share one claim. reserveNearby first returns any claim the
 * worker already holds, then scans the same Y layer, then three layers above and below, claiming
 * the first free bed; release drops both entries.
 */
package com.fenravan.iv.server;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public class BedReservationManager {
    /**
     * Claims are taken here with putIfAbsent, so when two workers reach the same bed at once only
     * one wins and the other keeps scanning.
     */
    private static final Map<Long, UUID> bedToUser = new ConcurrentHashMap<>();
    private static final Map<UUID, Long> userToBed = new ConcurrentHashMap<>();

    public static void release(UUID user) {
        Long key = userToBed.remove(user);
        if (key != null) bedToUser.remove(key);
    }

    /**
     * Returns the stored head position, which can differ from the block reserveNearby returned
     * when the foot half was found first.
     */
    public static BlockPos get(UUID user) {
        Long key = userToBed.get(user);
        return key == null ? null : BlockPos.of(key);
    }

    /** True wenn Bett bereits von einem Worker reserviert ist. */
    public static boolean isReserved(BlockPos pos) {
        return bedToUser.containsKey(pos.asLong());
    }

    /**
     * Scan cost grows with the square of radius. With radius 2 there are 25 columns, each read
     * once in phase 1 and six more times in phase 2, 175 block reads at most. Returns null when
     * every bed in range is claimed or there is none.
     */
    public static BlockPos reserveNearby(Level level, BlockPos around, int radius, UUID user) {
        BlockPos mine = get(user);
        if (mine != null) return mine;

        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        /* Phase 1: gleicher Y-Level (Bett auf dem Boden). */
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                cur.set(around.getX() + dx, around.getY(), around.getZ() + dz);
                BlockState st = level.getBlockState(cur);
                if (st.getBlock() instanceof BedBlock) {
                    // Both halves of a bed map to the head position, so one bed is one key.
                    long k = headOf(cur, st).asLong();
                    UUID exists = bedToUser.putIfAbsent(k, user);
                    if (exists == null) {
                        userToBed.put(user, k);
                        return cur.immutable();
                    }
                }
            }
        }
        /* Phase 2: 3D-Fallback für Multi-Floor Gebäude / Highrise (±3 Y). */
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                // The column starts at the base Y, and setY then moves it through the offsets
                // -3..3.
                cur.set(around.getX() + dx, around.getY(), around.getZ() + dz);
                for (int dy = -3; dy <= 3; dy++) {
                    if (dy == 0) continue; /* schon in Phase 1 gecheckt */
                    cur.setY(around.getY() + dy);
                    BlockState st = level.getBlockState(cur);
                    if (st.getBlock() instanceof BedBlock) {
                        long k = headOf(cur, st).asLong();
                        UUID exists = bedToUser.putIfAbsent(k, user);
                        if (exists == null) {
                            userToBed.put(user, k);
                            return cur.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A foot block's FACING points toward its head, so one step in that direction reaches the
     * head; a head block is returned unchanged.
     */
    private static BlockPos headOf(BlockPos pos, BlockState st) {
        BlockPos p = pos.immutable();
        return st.getValue(BedBlock.PART) == BedPart.FOOT ? p.relative(st.getValue(BedBlock.FACING)) : p;
    }
}
