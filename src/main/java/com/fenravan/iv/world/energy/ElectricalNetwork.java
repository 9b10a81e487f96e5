package com.fenravan.iv.world.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

/**
 * Generation readout for a machine attached to the power grid, taken from the
 * {@link ElectricalGrid} circuit at the machine or at one of its neighbours.
 */
public final class ElectricalNetwork {
    private ElectricalNetwork() {}

    /** Output of the attached installation's active providers this tick, in watts; 0 when none. */
    public static int getTotalWatts(Level level, BlockPos pos) {
        ElectricalGrid.Snapshot snapshot = ElectricalGrid.snapshot(level, pos);
        // The first circuit found wins: the machine's own cell, then its neighbours in the order
        // down, up, north, south, west, east.
        for (Direction dir : Direction.values()) {
            if (snapshot != null) break;
            snapshot = ElectricalGrid.snapshot(level, pos.relative(dir));
        }
        return snapshot == null ? 0 : snapshot.generation();
    }
}
