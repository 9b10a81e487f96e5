/*
 * Finds the closest living monster to a pathfinding mob within a radius, or returns null when
 * there is none, when the radius is not positive or when the mob is not on a server level. It asks
 * the universal registry for MONSTER-category entities in a chunk square around the mob. It then
 * keeps the living one with the smallest straight-line distance squared; on a tie, the first one
 * found wins.
 */
package com.fenravan.iv.pathfinding;

import com.fenravan.iv.registry.UniversalEntityRegistry;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.ChunkPos;

public final class RegistryHostileFinder {
    private RegistryHostileFinder() {}

    @Nullable
    public static LivingEntity findNearest(PathfinderMob source, double radius) {
        if (source == null || radius <= 0 || !(source.level() instanceof ServerLevel level)) {
            return null;
        }
        double radiusSq = radius * radius;
        LivingEntity best = null;
        double bestDistanceSq = Double.MAX_VALUE;
        ChunkPos center = new ChunkPos(source.blockPosition());
        // Converts the radius to a chunk radius with one extra chunk, because the mob need not sit
        // at its chunk's centre; for example, a radius of 20 gives 20 >> 4 = 1, plus 1, so 2
        // chunks.
        int chunkRadius = ((int) radius >> 4) + 1;

        for (Entity entity : UniversalEntityRegistry.getInstance().getEntitiesByCategoryInChunkRadius(
                level,
                UniversalEntityRegistry.EntityCategory.MONSTER,
                center,
                chunkRadius)) {
            if (!(entity instanceof LivingEntity living) || !living.isAlive()) {
                continue;
            }
            double distanceSq = source.distanceToSqr(entity);
            if (distanceSq <= radiusSq && distanceSq < bestDistanceSq) {
                bestDistanceSq = distanceSq;
                best = living;
            }
        }
        return best;
    }
}
