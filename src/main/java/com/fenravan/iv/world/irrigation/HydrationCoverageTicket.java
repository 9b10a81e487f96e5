/*
 * Holds a set of packed block positions and matches a point by flooring each coordinate to the
 * block that contains it.
 */
package com.fenravan.iv.world.irrigation;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.ticket.SimpleTicket;

/**
 * Ticket matching points whose block position lies in a fixed copy of the
 * given position set.
 */
final class HydrationCoverageTicket extends SimpleTicket<Vec3> {
    private final LongSet positions;

    HydrationCoverageTicket(final LongSet positions) {
        this.positions = LongOpenHashSet.of(positions.toLongArray());
    }

    @Override
    public boolean matches(final Vec3 point) {
        // Flooring rather than truncating puts a negative coordinate such as x = -0.5 in block -1,
        // which matches the block grid that BlockPos.asLong packs.
        return positions.contains(BlockPos.asLong(
                Mth.floor(point.x),
                Mth.floor(point.y),
                Mth.floor(point.z)
        ));
    }

    boolean contains(final BlockPos pos) {
        return positions.contains(pos.asLong());
    }

    int size() {
        return positions.size();
    }
}
