/*
 * Tracks which block positions in one chunk have paid sprinkler coverage and the tick at which
 * each payment runs out, and acts as a NeoForge SimpleTicket that matches a point only while its
 * block is still paid. canExtend reports whether adding an emitter's square would stay within a
 * position limit, while extend adds or raises expiries without checking any limit.
 * purgeExpiredAndIsEmpty drops lapsed entries so the holder can tell when nothing is covered.
 * Every check compares a stored expiry against the supplied current tick.
 */
package com.fenravan.iv.world.irrigation;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ticket.SimpleTicket;

final class PaidSprinklerCoverageTicket extends SimpleTicket<Vec3> {
    private final ChunkPos chunk;
    private final LongSupplier currentTick;
    /**
     * Keys are BlockPos.asLong packed positions; values are the tick until which that block is
     * paid.
     */
    private final Long2LongOpenHashMap paidUntilByPosition = new Long2LongOpenHashMap();

    PaidSprinklerCoverageTicket(ChunkPos chunk, LongSupplier currentTick) {
        if (chunk == null || currentTick == null) {
            throw new IllegalArgumentException("ticket inputs");
        }
        this.chunk = chunk;
        this.currentTick = currentTick;
        // A missing key reads as Long.MIN_VALUE, so it is never later than the current tick and
        // never counts as covered.
        this.paidUntilByPosition.defaultReturnValue(Long.MIN_VALUE);
    }

    @Override
    public boolean matches(Vec3 point) {
        // Flooring each coordinate picks the block containing the point, so (3.7, 64.2, -0.5)
        // checks block (3, 64, -1).
        return paidUntilByPosition.get(BlockPos.asLong(
                Mth.floor(point.x), Mth.floor(point.y), Mth.floor(point.z))) > currentTick.getAsLong();
    }

    boolean contains(BlockPos pos) {
        return paidUntilByPosition.get(pos.asLong()) > currentTick.getAsLong();
    }

    boolean canExtend(BlockPos emitter, int radius, int maxPositions) {
        // Purging first keeps lapsed positions out of both the containsKey test and the size used
        // for remaining capacity.
        purgeExpired();
        int missing = 0;
        // The square is clamped to the chunk's block bounds: with the chunk spanning x 0..15, an
        // emitter at x=14 with radius 3 gives x 11..15.
        int minX = Math.max(chunk.getMinBlockX(), emitter.getX() - radius);
        int maxX = Math.min(chunk.getMaxBlockX(), emitter.getX() + radius);
        int minZ = Math.max(chunk.getMinBlockZ(), emitter.getZ() - radius);
        int maxZ = Math.min(chunk.getMaxBlockZ(), emitter.getZ() + radius);
        // A square entirely outside this chunk adds no positions, so it always fits.
        if (minX > maxX || minZ > maxZ) {
            return true;
        }
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = emitter.getY() - 1; y <= emitter.getY(); y++) {
                    // Only positions not yet present are counted, and the check fails as soon as
                    // the count exceeds the free room; with a limit of 50 and 40 stored, ten new
                    // positions fit and the eleventh returns false.
                    if (!paidUntilByPosition.containsKey(BlockPos.asLong(x, y, z)) && ++missing
                            > maxPositions - paidUntilByPosition.size()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    void extend(BlockPos emitter, int radius, long paidUntil) {
        int minX = Math.max(chunk.getMinBlockX(), emitter.getX() - radius);
        int maxX = Math.min(chunk.getMaxBlockX(), emitter.getX() + radius);
        int minZ = Math.max(chunk.getMinBlockZ(), emitter.getZ() - radius);
        int maxZ = Math.min(chunk.getMaxBlockZ(), emitter.getZ() + radius);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                // Coverage spans two layers, the emitter's own y and the one below it.
                for (int y = emitter.getY() - 1; y <= emitter.getY(); y++) {
                    long position = BlockPos.asLong(x, y, z);
                    // Expiries are only ever raised, so a shorter payment never cuts an existing
                    // one short; absent keys read as MIN_VALUE and are inserted.
                    if (paidUntilByPosition.get(position) < paidUntil) {
                        paidUntilByPosition.put(position, paidUntil);
                    }
                }
            }
        }
    }

    boolean purgeExpiredAndIsEmpty() {
        purgeExpired();
        return paidUntilByPosition.isEmpty();
    }

    private void purgeExpired() {
        long now = currentTick.getAsLong();
        LongIterator iterator = paidUntilByPosition.keySet().iterator();
        while (iterator.hasNext()) {
            long position = iterator.nextLong();
            // An expiry equal to now is removed, matching the strict comparison used in contains
            // and matches.
            if (paidUntilByPosition.get(position) <= now) {
                iterator.remove();
            }
        }
    }
}
