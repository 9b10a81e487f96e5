/*
 * Keeps an in-memory cache of mob routes keyed by route type plus start and end block positions,
 * so a walk already found between two points can be reused instead of searched again. cacheRoute
 * admits a route only when its waypoint path is at most four times the straight-line distance, and
 * it records the doors, stairs and trapdoors met along the way. Callers read routes back with
 * getCachedRoute, check them against the world with validateRoute, and report the outcome with
 * markRouteSuccess or markRouteFailure. Entries leave the cache when they expire, fail too often,
 * sit near a changed block, or are least recently used when space is needed. save and load carry
 * the cache through NBT.
 */
package com.fenravan.iv.pathfinding;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Smart route caching system for pathfinding optimization.
 * Caches successful routes and reuses them when possible.
 */
public class RouteCacheManager {
    /**
     * Most messages are debug level; only invalidation after repeated failures and load errors are
     * logged higher.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RouteCacheManager.class);
    
    // Cache types
    public enum RouteType {
        HOME_TO_WORK,
        WORK_TO_HOME,
        HOME_TO_TOILET,
        HOME_TO_SHOWER,
        WORK_TO_TOILET,
        CUSTOM
    }
    
    /**
     * Represents a cached route with metadata
     */
    public static class CachedRoute {
        /**
         * Both this and the two endpoints form the cache key, so a route is only found again with
         * exactly the same type, start and end.
         */
        public final RouteType type;
        public final BlockPos startPos;
        public final BlockPos endPos;
        public final List<BlockPos> waypoints;
        /**
         * Refreshed on every cache hit, success and load, so expiry and eviction measure time
         * since last use, not since creation.
         */
        public long lastUsedTime;
        /**
         * Only incremented and persisted here; no decision in this class reads it.
         */
        public int successCount;
        /**
         * Counts consecutive failures, because markRouteSuccess sets it back to zero.
         */
        public int failCount;
        /**
         * Cleared by markRouteFailure; an invalid route is removed on its next lookup and skipped
         * by save.
         */
        public boolean isValid;
        /**
         * Stays at -1 for routes rebuilt by load, which makes isRouteQualityGood recompute the
         * length.
         */
        public double cachedRouteLength = -1; // Store route length for quality checking
        
        // Track block changes along route for validation
        public final Map<BlockPos, String> criticalBlockStates;
        
        /**
         * Copies the waypoint list into immutable positions, so later changes to the caller's list
         * or mutable positions do not affect the cached route.
         */
        public CachedRoute(RouteType type, BlockPos start, BlockPos end, List<BlockPos> waypoints) {
            this.type = type;
            this.startPos = start.immutable();
            this.endPos = end.immutable();
            this.waypoints = new ArrayList<>();
            for (BlockPos wp : waypoints) {
                this.waypoints.add(wp.immutable());
            }
            this.lastUsedTime = System.currentTimeMillis();
            this.successCount = 0;
            this.failCount = 0;
            this.isValid = true;
            this.criticalBlockStates = new HashMap<>();
        }
        
        /**
         * Must produce the same string as generateKey, or routes stored under this key are never
         * found by the lookup methods.
         */
        public String getCacheKey() {
            return type.name() + "_" + startPos.asLong() + "_" + endPos.asLong();
        }
    }
    
    private final Map<String, CachedRoute> routeCache = new HashMap<>();
    
    // Cache configuration
    private static final int MAX_CACHE_SIZE = 20; // Maximum cached routes
    private static final long ROUTE_EXPIRY_MS = 1800000; // 30 minutes
    private static final int MAX_FAILURES = 3; // Max failures before invalidating route
    private static final double MAX_ROUTE_LENGTH_MULTIPLIER = 4.0; // Don't use routes 4x longer than direct
    
    /**
     * Get a cached route if available and valid
     */
    public CachedRoute getCachedRoute(RouteType type, BlockPos start, BlockPos end) {
        // Lookups fail in four ways (absent, invalid, expired, failed too often), and the last
        // three also delete the entry, so a read can shrink the cache.
        String key = generateKey(type, start, end);
        CachedRoute route = routeCache.get(key);
        
        if (route == null) {
            return null;
        }
        
        // Check if still valid
        if (!route.isValid) {
            routeCache.remove(key);
            return null;
        }
        
        // Check expiry
        if (System.currentTimeMillis() - route.lastUsedTime > ROUTE_EXPIRY_MS) {
            routeCache.remove(key);
            LOGGER.debug("Route {} expired, removing from cache", key);
            return null;
        }
        
        // Check failure count
        if (route.failCount >= MAX_FAILURES) {
            routeCache.remove(key);
            LOGGER.debug("Route {} has too many failures, removing from cache", key);
            return null;
        }
        
        // A hit counts as use, which keeps the route away from both expiry and eviction.
        route.lastUsedTime = System.currentTimeMillis();
        return route;
    }
    
    /**
     * Cache a successful route
     */
    public void cacheRoute(RouteType type, BlockPos start, BlockPos end, List<BlockPos> waypoints, Level level) {
        // An empty or null waypoint list is not cached, so calculateRouteLength is only called
        // here with at least one waypoint.
        if (waypoints == null || waypoints.isEmpty()) {
            return;
        }
        
        // Calculate direct distance for quality check
        double directDistance = Math.sqrt(start.distSqr(end));
        double routeLength = calculateRouteLength(waypoints, start, end);
        
        // Don't cache if route is excessively longer than the direct distance
        if (routeLength > directDistance * MAX_ROUTE_LENGTH_MULTIPLIER) {
            LOGGER.debug("Route {} rejected - too long ({} vs direct {})", type, (int)routeLength, (int)directDistance);
            return;
        }
        
        // Evict old entries if cache is full
        if (routeCache.size() >= MAX_CACHE_SIZE) {
            evictOldestRoute();
        }
        
        CachedRoute route = new CachedRoute(type, start, end, waypoints);
        
        // Store route length for quality checking
        route.cachedRouteLength = routeLength;
        
        // Capture critical block states along the route
        for (BlockPos wp : waypoints) {
            // Waypoints in unloaded chunks are not read, so they are not recorded and
            // validateRoute never checks them as critical blocks.
            if (!level.isLoaded(wp)) {
                continue;
            }
            BlockState state = level.getBlockState(wp);
            
            // Track doors, stairs, and other navigation-critical blocks
            if (isDoorOrStair(state)) {
                route.criticalBlockStates.put(wp.immutable(), state.getBlock().getDescriptionId());
            }
        }
        
        String key = route.getCacheKey();
        // Replaces any earlier route with the same type and endpoints, which also resets its
        // counters.
        routeCache.put(key, route);
        
        LOGGER.debug("Cached route {} with {} waypoints (length {} vs direct {})", key, waypoints.size(), (int)routeLength, (int)directDistance);
    }
    
    /**
     * Calculate total route length
     */
    private double calculateRouteLength(List<BlockPos> waypoints, BlockPos start, BlockPos end) {
        if (waypoints.isEmpty()) {
            return Math.sqrt(start.distSqr(end));
        }
        
        double totalLength = Math.sqrt(start.distSqr(waypoints.get(0)));
        for (int i = 0; i < waypoints.size() - 1; i++) {
            totalLength += Math.sqrt(waypoints.get(i).distSqr(waypoints.get(i + 1)));
        }
        totalLength += Math.sqrt(waypoints.get(waypoints.size() - 1).distSqr(end));
        
        return totalLength;
    }
    
    /**
     * Check if a route is still a good quality route
     */
    public boolean isRouteQualityGood(CachedRoute route) {
        if (route == null) return false;
        
        double directDistance = Math.sqrt(route.startPos.distSqr(route.endPos));
        double routeLength = route.cachedRouteLength > 0 ? route.cachedRouteLength : 
                            calculateRouteLength(route.waypoints, route.startPos, route.endPos);
        
        return routeLength <= directDistance * MAX_ROUTE_LENGTH_MULTIPLIER;
    }
    
    /**
     * Mark a route as successfully used (increases success count)
     */
    public void markRouteSuccess(RouteType type, BlockPos start, BlockPos end) {
        String key = generateKey(type, start, end);
        CachedRoute route = routeCache.get(key);
        if (route != null) {
            route.successCount++;
            route.failCount = 0; // Reset failures on success
            route.lastUsedTime = System.currentTimeMillis();
        }
    }
    
    /**
     * Mark a route as failed (increases fail count)
     */
    public void markRouteFailure(RouteType type, BlockPos start, BlockPos end) {
        String key = generateKey(type, start, end);
        CachedRoute route = routeCache.get(key);
        if (route != null) {
            route.failCount++;
            LOGGER.debug("Route {} failure count: {}", key, route.failCount);
            
            if (route.failCount >= MAX_FAILURES) {
                route.isValid = false;
                LOGGER.info("Route {} invalidated after {} failures", key, route.failCount);
            }
        }
    }
    
    /**
     * Validate a cached route by checking if critical blocks have changed
     */
    public boolean validateRoute(CachedRoute route, Level level) {
        if (route == null || !route.isValid) {
            return false;
        }
        
        // Check critical block states
        for (Map.Entry<BlockPos, String> entry : route.criticalBlockStates.entrySet()) {
            BlockPos pos = entry.getKey();
            String expectedBlockId = entry.getValue();
            
            // An unloaded critical block counts as a failure rather than a pass, so routes through
            // unloaded chunks are never confirmed.
            if (!level.isLoaded(pos)) {
                // Can't validate unloaded chunks
                return false;
            }
            
            BlockState currentState = level.getBlockState(pos);
            String currentBlockId = currentState.getBlock().getDescriptionId();
            
            // Only the block type is compared, so replacing a door with a different door type also
            // fails validation.
            if (!currentBlockId.equals(expectedBlockId)) {
                LOGGER.debug("Route validation failed: block at {} changed from {} to {}", 
                    pos, expectedBlockId, currentBlockId);
                return false;
            }
        }
        
        // Check waypoints for blocking blocks (but not passable ones)
        for (BlockPos wp : route.waypoints) {
            if (!level.isLoaded(wp)) {
                return false;
            }
            BlockState state = level.getBlockState(wp);
            // Any solid block at a waypoint fails the route, except doors, stairs and trapdoors.
            if (isBlockingBlock(state)) {
                LOGGER.debug("Route validation failed: waypoint {} is now blocked", wp);
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Invalidate all routes that pass through a specific position
     */
    public void invalidateRoutesThrough(BlockPos pos) {
        // Keys are collected first and removed after the loop, because removing from the HashMap
        // while iterating its entry set would throw.
        List<String> toRemove = new ArrayList<>();
        
        for (Map.Entry<String, CachedRoute> entry : routeCache.entrySet()) {
            CachedRoute route = entry.getValue();
            for (BlockPos wp : route.waypoints) {
                // closerThan is a strict distance test, so with whole-block positions only a
                // waypoint exactly at pos matches; neighbours at distance 1 do not.
                if (wp.closerThan(pos, 1.0)) {
                    toRemove.add(entry.getKey());
                    break;
                }
            }
        }
        
        for (String key : toRemove) {
            routeCache.remove(key);
            LOGGER.debug("Invalidated route {} due to block change at {}", key, pos);
        }
    }
    
    /**
     * Clear all cached routes
     */
    public void clearCache() {
        routeCache.clear();
    }
    
    /**
     * Get reverse route (e.g., WORK->HOME from cached HOME->WORK)
     */
    public CachedRoute getReverseRoute(CachedRoute route) {
        if (route == null) return null;
        
        RouteType reverseType = switch (route.type) {
            case HOME_TO_WORK -> RouteType.WORK_TO_HOME;
            case WORK_TO_HOME -> RouteType.HOME_TO_WORK;
            case HOME_TO_TOILET -> RouteType.CUSTOM; // No dedicated reverse type
            case HOME_TO_SHOWER -> RouteType.CUSTOM;
            case WORK_TO_TOILET -> RouteType.CUSTOM;
            case CUSTOM -> RouteType.CUSTOM;
        };
        
        return getCachedRoute(reverseType, route.endPos, route.startPos);
    }
    
    /**
     * Save route cache to NBT
     */
    public void save(CompoundTag tag) {
        ListTag routesList = new ListTag();
        
        for (CachedRoute route : routeCache.values()) {
            if (!route.isValid) continue;
            
            CompoundTag routeTag = new CompoundTag();
            routeTag.putString("Type", route.type.name());
            routeTag.putLong("Start", route.startPos.asLong());
            routeTag.putLong("End", route.endPos.asLong());
            routeTag.putInt("SuccessCount", route.successCount);
            routeTag.putInt("FailCount", route.failCount);
            
            // Save waypoints
            long[] waypointArray = new long[route.waypoints.size()];
            for (int i = 0; i < route.waypoints.size(); i++) {
                waypointArray[i] = route.waypoints.get(i).asLong();
            }
            routeTag.putLongArray("Waypoints", waypointArray);
            
            routesList.add(routeTag);
        }
        
        tag.put("CachedRoutes", routesList);
    }
    
    /**
     * Load route cache from NBT
     */
    public void load(CompoundTag tag) {
        // Clears before the existence check, so a tag without the list still leaves the cache
        // empty.
        routeCache.clear();
        
        if (!tag.contains("CachedRoutes")) {
            return;
        }
        
        ListTag routesList = tag.getList("CachedRoutes", 10); // 10 = CompoundTag
        
        for (int i = 0; i < routesList.size(); i++) {
            CompoundTag routeTag = routesList.getCompound(i);
            
            try {
                // valueOf throws for an unknown type name; the surrounding try skips just that
                // entry and keeps loading the rest.
                RouteType type = RouteType.valueOf(routeTag.getString("Type"));
                BlockPos start = BlockPos.of(routeTag.getLong("Start"));
                BlockPos end = BlockPos.of(routeTag.getLong("End"));
                
                long[] waypointArray = routeTag.getLongArray("Waypoints");
                List<BlockPos> waypoints = new ArrayList<>();
                for (long wp : waypointArray) {
                    waypoints.add(BlockPos.of(wp));
                }
                
                CachedRoute route = new CachedRoute(type, start, end, waypoints);
                route.successCount = routeTag.getInt("SuccessCount");
                route.failCount = routeTag.getInt("FailCount");
                // The expiry clock restarts at load time, so saved routes get a fresh expiry
                // window.
                route.lastUsedTime = System.currentTimeMillis(); // Update time on load
                
                routeCache.put(route.getCacheKey(), route);
            } catch (Exception e) {
                LOGGER.warn("Failed to load cached route: {}", e.getMessage());
            }
        }
        
        LOGGER.debug("Loaded {} cached routes", routeCache.size());
    }
    
    // Helper methods
    
    private String generateKey(RouteType type, BlockPos start, BlockPos end) {
        return type.name() + "_" + start.asLong() + "_" + end.asLong();
    }
    
    /**
     * Removes the entry with the smallest lastUsedTime; on ties, whichever HashMap iteration meets
     * first is kept as oldest.
     */
    private void evictOldestRoute() {
        String oldestKey = null;
        long oldestTime = Long.MAX_VALUE;
        
        for (Map.Entry<String, CachedRoute> entry : routeCache.entrySet()) {
            if (entry.getValue().lastUsedTime < oldestTime) {
                oldestTime = entry.getValue().lastUsedTime;
                oldestKey = entry.getKey();
            }
        }
        
        if (oldestKey != null) {
            routeCache.remove(oldestKey);
        }
    }
    
    private boolean isDoorOrStair(BlockState state) {
        Block block = state.getBlock();
        return block instanceof DoorBlock || 
               block instanceof StairBlock || 
               block instanceof TrapDoorBlock;
    }
    
    /**
     * Relies on isSolid, so non-solid blocks such as fluids or plants never fail a waypoint.
     */
    private boolean isBlockingBlock(BlockState state) {
        // Simplified check: solid blocks block, except doors, stairs and trapdoors
        return state.isSolid() && !isDoorOrStair(state);
    }
}
