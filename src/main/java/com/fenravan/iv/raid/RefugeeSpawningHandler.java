/*
 * Provides world-side helpers for refugees around a settlement. One searches randomly for
 * spread-out, standable spawn points near a center. One passes over registry citizens within 32
 * blocks of a settlement. One sends a server message recording who conquered a settlement and
 * when. The helpers share no state, and each reads the given ServerLevel directly.
 */
package com.fenravan.iv.raid;

import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Handles world interactions for refugee spawning and assignment.
 */
public class RefugeeSpawningHandler {

    /**
     * Finds safe spawn locations near the given center.
     */
    private static List<BlockPos> findSpawnLocations(ServerLevel level, BlockPos center, int count) {
        List<BlockPos> locations = new ArrayList<>();
        int radius = 16;
        // Sampling is capped at ten tries per wanted location, so asking for 4 stops after 40
        // draws and may return fewer than 4, or none.
        int maxAttempts = count * 10;

        for (int attempts = 0; locations.size() < count && attempts < maxAttempts; attempts++) {
            // nextInt(33) - 16 gives offsets from -16 to 16 inclusive on each horizontal axis.
            int dx = level.random.nextInt(radius * 2 + 1) - radius;
            int dz = level.random.nextInt(radius * 2 + 1) - radius;
            BlockPos candidate = center.offset(dx, 0, dz);
            // The column is walked down from the center's height to the first solid block, so
            // ground above the center is never reached.
            while (candidate.getY() > level.getMinBuildHeight() && !level.getBlockState(candidate).isSolid()) {
                candidate = candidate.below();
            }
            BlockPos aboveGround = candidate.above();
            if (isValidSpawnLocation(level, aboveGround)) {
                // A point closer than 3 blocks to one already kept is dropped, which keeps spawns
                // apart.
                boolean tooClose = locations.stream().anyMatch(pos -> pos.closerThan(aboveGround, 3));
                if (!tooClose) locations.add(aboveGround);
            }
        }
        return locations;
    }

    /**
     * A spot needs air at feet and head height and a solid block beneath it.
     */
    private static boolean isValidSpawnLocation(ServerLevel level, BlockPos pos) {
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() > level.getMaxBuildHeight()) return false;
        if (!level.getBlockState(pos).isAir()) return false;
        if (!level.getBlockState(pos.above()).isAir()) return false;
        if (!level.getBlockState(pos.below()).isSolid()) return false;
        return true;
    }

    public static void assignRefugeesToHomes(ServerLevel level, BlockPos settlementCenter) {
        double radiusSq = 32 * 32;
        
        // Query citizens from registry
        for (CitizenEntity citizen : WorkerRegistry.getInstance().getWorkersByType(level, CitizenEntity.class)) {
            if (citizen.isRemoved() || !citizen.isBaby()) continue;
            if (citizen.blockPosition().distSqr(settlementCenter) > radiusSq) continue;
        }
    }

    public static void recordConquest(ServerLevel level, BlockPos settlementCenter,
                                      ServerPlayer conqueror, long timestamp) {
        level.getServer().sendSystemMessage(Component.literal(String.format(
            "[CONQUEST LOG] %s conquered settlement at [%d, %d, %d] at %d",
            conqueror.getName().getString(),
            settlementCenter.getX(), settlementCenter.getY(), settlementCenter.getZ(),
            timestamp
        )));
    }
}
