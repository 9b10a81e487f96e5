package com.fenravan.iv.world.energy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * Kinetic power reach: a consumer, shaft or engine draws on every kinetic provider (windmill,
 * water wheel, converter, ...) whose block lies within a cube around it. Callers cache the result,
 * so the scan runs only every few ticks.
 */
public final class KineticEnergyNetwork {
    /** Default reach in blocks. */
    public static final int RANGE = 8;

    private KineticEnergyNetwork() {}

    public static List<IKineticEnergyProvider> findConnectedProviders(Level level, BlockPos center, int radius) {
        List<IKineticEnergyProvider> providers = new ArrayList<>();
        if (level == null) return providers;
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius), center.offset(radius, radius, radius))) {
            // Unloaded chunks are skipped rather than loaded by the scan.
            if (!pos.equals(center) && level.isLoaded(pos) && level.getBlockEntity(pos) instanceof IKineticEnergyProvider provider) {
                providers.add(provider);
            }
        }
        return providers;
    }

    /** Summed output of the active providers in reach. */
    public static int getTotalKineticEnergy(Level level, BlockPos pos) {
        int total = 0;
        for (IKineticEnergyProvider provider : findConnectedProviders(level, pos, RANGE)) {
            if (provider.isActive()) total += provider.getKineticEnergyOutput();
        }
        return total;
    }
}
