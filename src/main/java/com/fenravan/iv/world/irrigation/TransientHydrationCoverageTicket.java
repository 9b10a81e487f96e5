/*
 * Holds a fixed snapshot of per-position expiry ticks and matches a point or block position only
 * while its stored expiry is later than the supplied current tick; entries are never removed, so
 * lapsed ones just stop matching.
 */
package com.fenravan.iv.world.irrigation;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ticket.SimpleTicket;

final class TransientHydrationCoverageTicket extends SimpleTicket<Vec3> {
    private final Long2LongOpenHashMap expiryByPosition;
    private final LongSupplier currentTick;

    TransientHydrationCoverageTicket(Long2LongMap expiryByPosition, LongSupplier currentTick) {
        if (expiryByPosition == null || currentTick == null) {
            throw new IllegalArgumentException("transient ticket inputs");
        }
        // Copying into a new map keeps later changes to the caller's map from affecting this
        // ticket.
        this.expiryByPosition = new Long2LongOpenHashMap(expiryByPosition);
        // The default is set on the copy, so any position outside the snapshot reads as
        // Long.MIN_VALUE and never matches.
        this.expiryByPosition.defaultReturnValue(Long.MIN_VALUE);
        this.currentTick = currentTick;
    }

    @Override
    public boolean matches(Vec3 point) {
        return expiryByPosition.get(BlockPos.asLong(
                Mth.floor(point.x), Mth.floor(point.y), Mth.floor(point.z))) > currentTick.getAsLong();
    }

    boolean contains(BlockPos pos) {
        return expiryByPosition.get(pos.asLong()) > currentTick.getAsLong();
    }
}
