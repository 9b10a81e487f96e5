package com.fenravan.iv.economy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages TownHall locations and their chunk coverage
 */
public class TownHallManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(TownHallManager.class);
    
    // Map: TownHall Position -> Player UUID
    private static final Map<BlockPos, UUID> townHalls = new HashMap<>();
    
    // Map: TownHall Position -> TownHall Level
    private static final Map<BlockPos, Integer> townHallLevels = new HashMap<>();
    
    /**
     * Static, so only one level is tracked at a time. Every method that persists data skips it
     * while this is null.
     */
    private static ServerLevel serverLevel = null;
    
    /**
     * Initializes TownHallManager with ServerLevel
     */
    public static void init(ServerLevel level) {
        // The level must be set before syncing, because syncFromRegistry does nothing without it.
        serverLevel = level;
        // Clear old data from previous world
        clear();
        // Load data from registry
        syncFromRegistry();
    }
    
    /**
     * Clears all static data (for world switches)
     */
    public static void clear() {
        townHalls.clear();
        townHallLevels.clear();
        LOGGER.info("TownHallManager: Cleared all static data");
    }
    
    /**
     * Loads TownHall data from the persistent registry
     */
    public static void syncFromRegistry() {
        if (serverLevel == null) {
            LOGGER.warn("TownHallManager: Cannot sync - no ServerLevel set");
            return;
        }
        
        TownHallRegistry registry = TownHallRegistry.get(serverLevel);
        
        // Clear existing data
        townHalls.clear();
        townHallLevels.clear();
        
        // Load from registry
        townHalls.putAll(registry.getAllOwners());
        // Levels are copied for every registered position, but owners only for positions that have
        // one, so a TownHall without an owner gets no coverage.
        townHallLevels.putAll(registry.getAllLevels());
        
        LOGGER.info("TownHallManager: Synced {} TownHalls from registry", townHalls.size());
    }
    
    /**
     * Registers a new TownHall
     */
    public static void registerTownHall(BlockPos pos, UUID ownerUUID) {
        townHalls.put(pos, ownerUUID);
        // putIfAbsent keeps the existing level when a TownHall is registered again at the same
        // position.
        townHallLevels.putIfAbsent(pos, 1); // Level 1 by default
        
        // Also save to registry for persistence
        if (serverLevel != null) {
            TownHallRegistry.get(serverLevel).registerTownHall(pos, ownerUUID);
        }
        
        LOGGER.info("TownHall registered at {} for player {}", pos, ownerUUID);
    }
    
    /**
     * Unregisters a TownHall
     */
    public static void unregisterTownHall(BlockPos pos) {
        townHalls.remove(pos);
        townHallLevels.remove(pos);
        
        // Also remove from registry
        if (serverLevel != null) {
            TownHallRegistry.get(serverLevel).unregisterTownHall(pos);
        }
        
        LOGGER.info("TownHall unregistered at {}", pos);
    }
    
    /**
     * Sets the level of a TownHall
     */
    public static void setTownHallLevel(BlockPos pos, int level) {
        if (!townHalls.containsKey(pos)) {
            LOGGER.warn("Cannot set TownHall level at {} - not registered", pos);
            return;
        }
        
        // Levels below 1 are raised to 1, so 0 and negative values are never stored through this
        // method.
        int safeLevel = Math.max(1, level);
        townHallLevels.put(pos, safeLevel);
        
        // Also update registry
        if (serverLevel != null) {
            TownHallRegistry.get(serverLevel).setLevel(pos, safeLevel);
        }
    }
    
    /**
     * Upgrades a TownHall's level
     */
    public static void upgradeTownHall(BlockPos pos) {
        // The level map is checked here, not the owner map, so an entry that only has a level can
        // still be upgraded.
        Integer currentLevel = townHallLevels.get(pos);
        if (currentLevel == null) {
            LOGGER.warn("Cannot upgrade TownHall at {} - not registered", pos);
            return;
        }
        
        // The cache and the registry increment separately. They stay in step only if both held the
        // same level beforehand.
        int newLevel = currentLevel + 1;
        townHallLevels.put(pos, newLevel);
        
        // Also upgrade in registry
        if (serverLevel != null) {
            TownHallRegistry.get(serverLevel).upgradeLevel(pos);
        }
        
        LOGGER.info("TownHall at {} upgraded to level {}", pos, newLevel);
    }
    
    /**
     * Gets the level of a TownHall
     */
    public static int getTownHallLevel(BlockPos pos) {
        // A return value of 0 means the TownHall is not registered. Registered TownHalls are
        // always at level 1 or higher.
        return townHallLevels.getOrDefault(pos, 0);
    }
    
    /**
     * Gets the reachable chunk coverage of a TownHall
     * TownHall can only cover chunks that are:
     * 1. Owned by the player
     * 2. Connected (orthogonally adjacent)
     * 3. Including the TownHall's own chunk
     */
    public static Set<ChunkPos> getTownHallCoverage(BlockPos townHallPos) {
        // Coverage is recalculated on every call with no caching, so the cost grows with the
        // number of chunks the player owns.
        UUID ownerUUID = townHalls.get(townHallPos);
        if (ownerUUID == null) {
            LOGGER.warn("TownHall at {} not registered", townHallPos);
            return Collections.emptySet();
        }
        
        // Get all chunks owned by this player
        Set<ChunkPos> playerChunks = ChunkOwnership.getOwnedChunks(ownerUUID);
        if (playerChunks.isEmpty()) {
            return Collections.emptySet();
        }
        
        // Find TownHall's own chunk
        ChunkPos townHallChunk = new ChunkPos(townHallPos);
        // The search is seeded from the TownHall's chunk. Without this check, an unowned starting
        // chunk would still appear in the result.
        if (!playerChunks.contains(townHallChunk)) {
            LOGGER.warn("TownHall at {} is not on an owned chunk!", townHallPos);
            return Collections.emptySet();
        }
        
        // Find all connected chunks using BFS
        Set<ChunkPos> connectedChunks = findConnectedChunks(townHallChunk, playerChunks);
        
        LOGGER.debug("TownHall at {} covers {} chunks", townHallPos, connectedChunks.size());
        
        return connectedChunks;
    }
    
    /**
     * Finds all chunks connected to the start chunk (BFS algorithm)
     */
    private static Set<ChunkPos> findConnectedChunks(ChunkPos start, Set<ChunkPos> availableChunks) {
        // Chunks are marked when added to the queue, not when taken from it, so each chunk is
        // queued at most once.
        Set<ChunkPos> connected = new HashSet<>();
        Queue<ChunkPos> queue = new LinkedList<>();
        queue.add(start);
        connected.add(start);
        
        while (!queue.isEmpty()) {
            ChunkPos current = queue.poll();
            
            // Check all 4 orthogonal neighbors (North, South, East, West)
            ChunkPos[] neighbors = {
                new ChunkPos(current.x + 1, current.z), // East
                new ChunkPos(current.x - 1, current.z), // West
                new ChunkPos(current.x, current.z + 1), // South
                new ChunkPos(current.x, current.z - 1)  // North
            };
            
            for (ChunkPos neighbor : neighbors) {
                // Only the four side neighbours are checked. Two owned chunks that touch only at a
                // corner are not connected.
                if (availableChunks.contains(neighbor) && !connected.contains(neighbor)) {
                    connected.add(neighbor);
                    queue.add(neighbor);
                }
            }
        }
        
        return connected;
    }
    
    /**
     * Checks if a chunk is covered by any TownHall
     */
    public static boolean isChunkCoveredByTownHall(ChunkPos chunkPos, UUID ownerUUID) {
        for (Map.Entry<BlockPos, UUID> entry : townHalls.entrySet()) {
            if (entry.getValue().equals(ownerUUID)) {
                // One full search runs per TownHall the owner has, for every chunk that is
                // checked.
                Set<ChunkPos> coverage = getTownHallCoverage(entry.getKey());
                if (coverage.contains(chunkPos)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Gets all TownHalls owned by a player
     */
    public static List<BlockPos> getPlayerTownHalls(UUID ownerUUID) {
        List<BlockPos> result = new ArrayList<>();
        for (Map.Entry<BlockPos, UUID> entry : townHalls.entrySet()) {
            if (entry.getValue().equals(ownerUUID)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }
    
    /**
     * Gets the maximum chunk radius for a TownHall level
     */
    public static int getMaxChunkRadius(int level) {
        // The level argument is ignored, so every level returns the same unlimited radius.
        return Integer.MAX_VALUE; // No limit
    }
    
    /**
     * Gets all registered TownHalls
     */
    public static Map<BlockPos, UUID> getAllTownHalls() {
        // A copy is returned, so changes to the result do not reach the manager.
        return new HashMap<>(townHalls);
    }
    
    /**
     * Clears all TownHalls without logging
     */
    public static void clearAll() {
        // This only clears the in-memory copy. The persisted registry keeps its entries.
        townHalls.clear();
        townHallLevels.clear();
    }
}
