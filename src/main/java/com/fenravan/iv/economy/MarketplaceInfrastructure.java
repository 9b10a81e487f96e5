/*
 * Finds the garages, helipads and airport control stations that the marketplace needs near a given
 * position. Garages and helipads are found by walking the block entities of loaded chunks within a
 * fixed radius and keeping the closest one. A helipad counts as operational only when an airport
 * control station or military command terminal block lies within range of it. That scan is cached
 * per level and per helipad position, with a found result kept longer than a miss. The "available"
 * lookup also skips pads whose helicopter is busy or belongs to someone other than the requester.
 * Chunks that are not loaded are skipped, so the results depend on what is currently loaded.
 */
package com.fenravan.iv.economy;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.world.entity.vehicle.TradeHelicopterEntity;
import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;
import com.fenravan.iv.world.level.block.entity.HelipadBlockEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Shared marketplace infrastructure lookups for garages, helipads and control stations.
 */
public final class MarketplaceInfrastructure {
    public static final int GARAGE_RADIUS = 96;
    public static final int HELIPAD_RADIUS = 256;
    public static final int CONTROL_STATION_RADIUS = 144;

    private MarketplaceInfrastructure() {}

    // Per-level cache of control-station scan results, keyed by helipad position.
    private static final Map<ServerLevel, Map<Long, ControlStationCacheEntry>> CONTROL_STATION_CACHE =
        new WeakHashMap<>();
    /**
     * 20 ticks per second times 60, so a found station is trusted for 1200 game ticks.
     */
    private static final long POSITIVE_CONTROL_CACHE_TICKS = 20L * 60L;
    /**
     * A miss is cached for only 40 ticks, so a newly built station is noticed within about two
     * seconds.
     */
    private static final long NEGATIVE_CONTROL_CACHE_TICKS = 20L * 2L;

    private record ControlStationCacheEntry(boolean present, long validUntil) {}

    @Nullable
    public static BlockPos findGarageNear(ServerLevel level, BlockPos center) {
        // With radius 96, (96 + 15) >> 4 gives 6, so a 13 by 13 chunk square is searched and then
        // trimmed by exact distance.
        return findNearestBlockEntity(level, center, GARAGE_RADIUS, GarageDoorBlockEntity.class);
    }

    @Nullable
    public static BlockPos findHelipadNear(ServerLevel level, BlockPos center) {
        return findNearestBlockEntity(level, center, HELIPAD_RADIUS, HelipadBlockEntity.class);
    }

    @Nullable
    public static BlockPos findOperationalHelipadNear(ServerLevel level, BlockPos center) {
        return findOperationalHelipadNear(level, center, null, false);
    }

    @Nullable
    public static BlockPos findAvailableOperationalHelipadNear(ServerLevel level, BlockPos center,
            @Nullable UUID requester) {
        return findOperationalHelipadNear(level, center, requester, true);
    }

    @Nullable
    private static BlockPos findOperationalHelipadNear(ServerLevel level, BlockPos center,
            @Nullable UUID requester, boolean requireAvailable) {
        int radius = HELIPAD_RADIUS;
        // (256 + 15) >> 4 gives 16, so 33 by 33 chunks are visited; the square reaches past the
        // circle, and the distance check below trims it.
        int chunkRadius = (radius + 15) >> 4;
        int centerChunkX = center.getX() >> 4;
        int centerChunkZ = center.getZ() >> 4;
        double bestScore = Double.MAX_VALUE;
        BlockPos best = null;

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                if (!level.hasChunk(chunkX, chunkZ)) continue;

                for (BlockEntity blockEntity : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                    if (!(blockEntity instanceof HelipadBlockEntity) || blockEntity.isRemoved()) continue;
                    BlockPos pad = blockEntity.getBlockPos();
                    double distanceSq = pad.distSqr(center);
                    // The cheap distance test runs before the cached but possibly scanning
                    // control-station check and the entity walk for reservations.
                    if (distanceSq > (double) radius * radius) continue;
                    if (!hasAirportControlStationNear(level, pad)) continue;
                    if (requireAvailable && isHelipadReserved(level, pad, requester)) continue;
                    // The comparison is strict, so on equal distance the first pad found is kept.
                    if (distanceSq < bestScore) {
                        bestScore = distanceSq;
                        best = pad.immutable();
                    }
                }
            }
        }

        return best;
    }

    private static boolean isHelipadReserved(ServerLevel level, BlockPos pad, @Nullable UUID requester) {
        // The pad's block box grows by 8 blocks on each horizontal side and 6 vertically; a
        // helicopter whose bounding box overlaps it counts as parked there.
        AABB padArea = new AABB(pad).inflate(8.0, 6.0, 8.0);
        // Walks every entity in the level once for each candidate pad.
        for (Entity entity : level.getAllEntities()) {
            if (!(entity instanceof TradeHelicopterEntity helicopter) || !helicopter.isAlive()) continue;

            BlockPos home = helicopter.getCarrierHomePos();
            boolean belongsToPad = (home != null && home.equals(pad))
                || helicopter.getBoundingBox().intersects(padArea);
            if (!belongsToPad) continue;

            // A helicopter that is not idle reserves the pad whoever owns it.
            if (!helicopter.isIdleForDelivery()) {
                return true;
            }

            UUID aircraftOwner = helicopter.getCarrierOwnerUuid();
            // An idle helicopter with an owner reserves the pad unless the requester is that
            // owner; a null requester is blocked by any owned helicopter, and an unowned idle one
            // blocks nobody.
            if (aircraftOwner != null && (requester == null || !aircraftOwner.equals(requester))) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAirportControlStationNear(ServerLevel level, BlockPos helipad) {
        long now = level.getGameTime();
        Map<Long, ControlStationCacheEntry> levelCache = CONTROL_STATION_CACHE
                .computeIfAbsent(level, ignored -> new HashMap<>());
        long cacheKey = helipad.asLong();
        ControlStationCacheEntry cached = levelCache.get(cacheKey);
        // Valid through the tick it expires on: a station found at tick 1000 is reused up to and
        // including tick 2200.
        if (cached != null && cached.validUntil() >= now) {
            return cached.present();
        }

        boolean present = scanForAirportControlStation(level, helipad);
        long lifetime = present ? POSITIVE_CONTROL_CACHE_TICKS : NEGATIVE_CONTROL_CACHE_TICKS;
        levelCache.put(cacheKey, new ControlStationCacheEntry(present, now + lifetime));
        return present;
    }

    /**
     * Drops every cached result for the level at once, so the next lookup at any helipad rescans.
     */
    public static void invalidateAirportControlStationCache(ServerLevel level) {
        CONTROL_STATION_CACHE.remove(level);
    }

    private static boolean scanForAirportControlStation(ServerLevel level, BlockPos helipad) {
        int radius = CONTROL_STATION_RADIUS;
        int radiusSq = radius * radius;
        // The arithmetic shift floors negative coordinates, e.g. x = -5 with radius 144 gives -149
        // >> 4 = -10.
        int minChunkX = (helipad.getX() - radius) >> 4;
        int maxChunkX = (helipad.getX() + radius) >> 4;
        int minChunkZ = (helipad.getZ() - radius) >> 4;
        int maxChunkZ = (helipad.getZ() + radius) >> 4;
        // Only layers 8 below to 16 above the pad are checked, clamped to the world's build
        // limits.
        int minY = Math.max(level.getMinBuildHeight(), helipad.getY() - 8);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, helipad.getY() + 16);

        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (!level.hasChunk(chunkX, chunkZ)) continue;

                // Clips the scan to the part of this chunk inside the helipad's square.
                int minX = Math.max(chunkX << 4, helipad.getX() - radius);
                int maxX = Math.min((chunkX << 4) + 15, helipad.getX() + radius);
                int minZ = Math.max(chunkZ << 4, helipad.getZ() - radius);
                int maxZ = Math.min((chunkZ << 4) + 15, helipad.getZ() + radius);

                for (int x = minX; x <= maxX; x++) {
                    int dx = x - helipad.getX();
                    for (int z = minZ; z <= maxZ; z++) {
                        int dz = z - helipad.getZ();
                        // Skips columns outside the horizontal circle, so only horizontal distance
                        // counts toward the radius.
                        if (dx * dx + dz * dz > radiusSq) continue;

                        for (int y = minY; y <= maxY; y++) {
                            BlockState state = level.getBlockState(new BlockPos(x, y, z));
                            if (state.is((Block) ModBlocks.AIRPORT_CONTROL_STATION.get())
                                    || state.is((Block) ModBlocks.MILITARY_COMMAND_TERMINAL.get())) {
                                // Returns at the first matching block, so the scan stops early
                                // once a station is found.
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    @Nullable
    private static <T extends BlockEntity> BlockPos findNearestBlockEntity(ServerLevel level, BlockPos center,
            int radius, Class<T> type) {
        int chunkRadius = (radius + 15) >> 4;
        int centerChunkX = center.getX() >> 4;
        int centerChunkZ = center.getZ() >> 4;
        double maxDistanceSq = (double) radius * radius;
        // Starts just above the allowed maximum, so the first block entity within range always
        // becomes the best.
        double bestDistanceSq = maxDistanceSq + 1.0;
        BlockPos best = null;

        for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
            for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                int chunkX = centerChunkX + dx;
                int chunkZ = centerChunkZ + dz;
                if (!level.hasChunk(chunkX, chunkZ)) continue;

                for (BlockEntity blockEntity : level.getChunk(chunkX, chunkZ).getBlockEntities().values()) {
                    if (!type.isInstance(blockEntity) || blockEntity.isRemoved()) continue;
                    BlockPos pos = blockEntity.getBlockPos();
                    double distanceSq = pos.distSqr(center);
                    // Ties are rejected by >=, so the earliest block entity found at a given
                    // distance is kept.
                    if (distanceSq > maxDistanceSq || distanceSq >= bestDistanceSq) continue;
                    bestDistanceSq = distanceSq;
                    best = pos.immutable();
                }
            }
        }

        return best;
    }
}
