package com.fenravan.iv.world.energy;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Kinetic power reach: a consumer, shaft or engine draws on every kinetic provider (windmill,
 * water wheel, converter, ...) whose block lies within a cube around it. Callers cache the result,
 * so the scan runs only every few ticks.
 */
public final class KineticEnergyNetwork {
    /** Default reach in blocks. */
    private static final int RANGE = 8;

    private KineticEnergyNetwork() {}

    public static List<IKineticEnergyProvider> findConnectedProviders(Level level, BlockPos center, int radius) {
        List<IKineticEnergyProvider> providers = new ArrayList<>();
        if (level == null) return providers;
        // Only the block entities of loaded chunks are visited; unloaded chunks are never loaded.
        for (int cx = (center.getX() - radius) >> 4; cx <= (center.getX() + radius) >> 4; cx++) {
            for (int cz = (center.getZ() - radius) >> 4; cz <= (center.getZ() + radius) >> 4; cz++) {
                // Returns null for chunks that are not loaded, so they are skipped.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    BlockPos pos = blockEntity.getBlockPos();
                    // A provider must be within the radius on every axis, height included. The
                    // center block never counts as its own provider.
                    if (blockEntity instanceof IKineticEnergyProvider provider && !pos.equals(center)
                            && Math.abs(pos.getX() - center.getX()) <= radius
                            && Math.abs(pos.getY() - center.getY()) <= radius
                            && Math.abs(pos.getZ() - center.getZ()) <= radius) {
                        providers.add(provider);
                    }
                }
            }
        }
        return providers;
    }

    /** Summed output of the active providers in reach. */
    public static int getTotalKineticEnergy(Level level, BlockPos pos) {
        int total = 0;
        for (IKineticEnergyProvider provider : findConnectedProviders(level, pos, RANGE)) {
            // Inactive providers add nothing.
            if (provider.isActive()) total += provider.getKineticEnergyOutput();
        }
        return total;
    }
}
