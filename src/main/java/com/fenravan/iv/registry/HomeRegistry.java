package com.fenravan.iv.registry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry for tracking all Villager's Home blocks.
 * Provides indexed lookups for homes by dimension, owner, and position, and caches occupants per home.
 */
public class HomeRegistry {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(HomeRegistry.class);
    
    // Singleton instance
    private static HomeRegistry instance;
    
    // Primary storage: dimension -> (position -> HomeData)
    // Using ConcurrentHashMap for thread-safe access
    private final Map<ResourceKey<Level>, Map<BlockPos, HomeData>> homesByDimension = new ConcurrentHashMap<>();
    
    // Secondary index: dimension -> (ownerUUID -> Set<BlockPos>)
    // For quickly finding all homes owned by a specific player
    private final Map<ResourceKey<Level>, Map<UUID, Set<BlockPos>>> homesByOwner = new ConcurrentHashMap<>();
    
    /**
     * Data class for home block information
     */
    public static class HomeData {
        /**
         * Position is the map key in homesByDimension, so it is final; owner and bed counts change
         * through update().
         */
        public final BlockPos pos;
        public UUID ownerUUID;
        public int rentedBeds;
        public int totalBeds;
        public BlockPos townHallPos;
        /**
         * A concurrent set, since the occupant methods mutate it through references shared with
         * callers.
         */
        public final Set<UUID> occupantUUIDs = ConcurrentHashMap.newKeySet();
        
        public HomeData(BlockPos pos, UUID ownerUUID, int rentedBeds, int totalBeds) {
            this.pos = pos;
            this.ownerUUID = ownerUUID;
            this.rentedBeds = rentedBeds;
            this.totalBeds = totalBeds;
        }
        
        /**
         * Get the number of occupants in this home
         */
        public int getAvailableCitizenCount() {
            // Counts current occupants, not beds.
            return occupantUUIDs.size();
        }
    }

    private HomeRegistry() {
        // Private constructor for singleton
    }

    /**
     * Get the singleton instance
     */
    public static HomeRegistry getInstance() {
        // Lazy creation is not synchronized, so the first call from two threads could create two
        // instances.
        if (instance == null) {
            instance = new HomeRegistry();
        }
        return instance;
    }

    /**
     * Register a new home block
     */
    public void register(ServerLevel level, BlockPos pos, UUID ownerUUID, int rentedBeds, int totalBeds) {
        // Homes are kept per dimension, so the same position in two dimensions is two separate
        // homes.
        ResourceKey<Level> dim = level.dimension();
        
        // Re-registering a position replaces its data, so occupants and town hall of the old entry
        // are lost.
        HomeData data = new HomeData(pos, ownerUUID, rentedBeds, totalBeds);
        
        // Add to dimension map
        homesByDimension.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .put(pos, data);
        
        // Add to owner index if owner exists
        if (ownerUUID != null) {
            // Registering over an existing home with a different owner leaves the position in the
            // old owner's set; update() moves the owner instead.
            homesByOwner.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(ownerUUID, k -> ConcurrentHashMap.newKeySet())
                .add(pos);
        }
    }

    /**
     * Unregister a home block
     */
    public void unregister(ServerLevel level, BlockPos pos) {
        ResourceKey<Level> dim = level.dimension();
        
        // Remove from dimension map
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(dim);
        if (dimHomes != null) {
            HomeData removed = dimHomes.remove(pos);
            // Only the owner recorded at removal time is cleaned from the owner index; empty owner
            // sets are left in place.
            if (removed != null && removed.ownerUUID != null) {
                // Remove from owner index
                Map<UUID, Set<BlockPos>> dimOwners = homesByOwner.get(dim);
                if (dimOwners != null) {
                    Set<BlockPos> ownerHomes = dimOwners.get(removed.ownerUUID);
                    if (ownerHomes != null) {
                        ownerHomes.remove(pos);
                    }
                }
            }
        }
    }

    /**
     * Update home data (e.g., when ownership changes)
     */
    public void update(ServerLevel level, BlockPos pos, UUID newOwnerUUID, int rentedBeds, int totalBeds) {
        ResourceKey<Level> dim = level.dimension();
        
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(dim);
        // update also works as register when the dimension or position is unknown.
        if (dimHomes == null) {
            // Not registered yet, register it
            register(level, pos, newOwnerUUID, rentedBeds, totalBeds);
            return;
        }
        
        HomeData existing = dimHomes.get(pos);
        if (existing == null) {
            // Not in registry, register it
            register(level, pos, newOwnerUUID, rentedBeds, totalBeds);
            return;
        }
        
        UUID oldOwner = existing.ownerUUID;
        
        // Update owner index if owner changed
        if (!Objects.equals(oldOwner, newOwnerUUID)) {
            // Remove from old owner
            if (oldOwner != null) {
                Map<UUID, Set<BlockPos>> dimOwners = homesByOwner.get(dim);
                if (dimOwners != null) {
                    Set<BlockPos> ownerHomes = dimOwners.get(oldOwner);
                    if (ownerHomes != null) {
                        ownerHomes.remove(pos);
                    }
                }
            }
            // Add to new owner
            if (newOwnerUUID != null) {
                homesByOwner.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                    .computeIfAbsent(newOwnerUUID, k -> ConcurrentHashMap.newKeySet())
                    .add(pos);
            }
        }
        
        // Update data
        existing.ownerUUID = newOwnerUUID;
        existing.rentedBeds = rentedBeds;
        existing.totalBeds = totalBeds;
    }

    /**
     * Get all homes in a dimension
     */
    public Collection<HomeData> getAllHomes(ServerLevel level) {
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(level.dimension());
        if (dimHomes == null) {
            return Collections.emptyList();
        }
        // Returns a copy, so callers may iterate while homes are added or removed.
        return new ArrayList<>(dimHomes.values());
    }

    /**
     * Get all homes owned by a specific player
     */
    public List<HomeData> getHomesByOwner(ServerLevel level, UUID ownerUUID) {
        List<HomeData> result = new ArrayList<>();
        
        // Null check to prevent exceptions when ownerUUID is not set
        if (ownerUUID == null) {
            return result;
        }
        
        ResourceKey<Level> dim = level.dimension();
        
        Map<UUID, Set<BlockPos>> dimOwners = homesByOwner.get(dim);
        if (dimOwners == null) {
            return result;
        }
        
        Set<BlockPos> ownerHomePositions = dimOwners.get(ownerUUID);
        if (ownerHomePositions == null) {
            return result;
        }
        
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(dim);
        if (dimHomes == null) {
            return result;
        }
        
        for (BlockPos pos : ownerHomePositions) {
            // Positions without data in the dimension map are skipped, so a stale owner entry
            // yields no result.
            HomeData data = dimHomes.get(pos);
            if (data != null) {
                result.add(data);
            }
        }
        
        return result;
    }

    /**
     * Get home data at a specific position
     */
    public HomeData getHome(ServerLevel level, BlockPos pos) {
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(level.dimension());
        if (dimHomes == null) {
            return null;
        }
        return dimHomes.get(pos);
    }

    /**
     * Check if a position is a registered home
     */
    public boolean isRegistered(ServerLevel level, BlockPos pos) {
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(level.dimension());
        return dimHomes != null && dimHomes.containsKey(pos);
    }

    /**
     * Does nothing if no home is registered at homePos; the same holds for the occupant methods
     * below.
     */
    public void setTownHall(ServerLevel level, BlockPos homePos, BlockPos townHallPos) {
        HomeData data = getHome(level, homePos);
        if (data != null) {
            data.townHallPos = townHallPos;
        }
    }

    public void addOccupant(ServerLevel level, BlockPos homePos, UUID citizenUUID) {
        HomeData data = getHome(level, homePos);
        if (data != null) {
            data.occupantUUIDs.add(citizenUUID);
        }
    }

    public void removeOccupant(ServerLevel level, BlockPos homePos, UUID citizenUUID) {
        HomeData data = getHome(level, homePos);
        if (data != null) {
            data.occupantUUIDs.remove(citizenUUID);
        }
    }

    public void setOccupants(ServerLevel level, BlockPos homePos, Set<UUID> occupants) {
        HomeData data = getHome(level, homePos);
        if (data != null) {
            data.occupantUUIDs.clear();
            // A null set just clears the occupants.
            if (occupants != null) {
                data.occupantUUIDs.addAll(occupants);
            }
        }
    }

    /**
     * Return all homes mapped to a specific town hall.
     */
    public List<HomeData> getHomesByTownHall(ServerLevel level, BlockPos townHallPos) {
        List<HomeData> result = new ArrayList<>();
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(level.dimension());
        // Scans every home in the dimension; there is no index by town hall.
        if (dimHomes == null || townHallPos == null) {
            return result;
        }
        for (HomeData data : dimHomes.values()) {
            if (townHallPos.equals(data.townHallPos)) {
                result.add(data);
            }
        }
        return result;
    }

    /**
     * Aggregate occupants across all homes for a town hall.
     */
    public Set<UUID> getAvailableCitizensForCity(ServerLevel level, BlockPos townHallPos) {
        // A set, so a citizen listed in several homes is counted once.
        Set<UUID> result = new HashSet<>();
        for (HomeData home : getHomesByTownHall(level, townHallPos)) {
            result.addAll(home.occupantUUIDs);
        }
        return result;
    }

    /**
     * Aggregate occupants across all homes owned by a player.
     */
    public Set<UUID> getAvailableCitizensByOwner(ServerLevel level, UUID ownerUUID) {
        Set<UUID> result = new HashSet<>();
        for (HomeData home : getHomesByOwner(level, ownerUUID)) {
            result.addAll(home.occupantUUIDs);
        }
        return result;
    }

    /**
     * Find the home a citizen is assigned to as an occupant
     */
    public BlockPos findHomeForCitizen(ServerLevel level, UUID citizenUUID) {
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(level.dimension());
        if (dimHomes == null) {
            return null;
        }
        
        // Return first home with this citizen assigned
        for (HomeData data : dimHomes.values()) {
            if (data.occupantUUIDs.contains(citizenUUID)) {
                return data.pos;
            }
        }
        
        return null;
    }

    /**
     * Find nearest home to a position within max distance
     */
    public BlockPos findNearestHome(ServerLevel level, BlockPos pos, double maxDistance) {
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(level.dimension());
        if (dimHomes == null || dimHomes.isEmpty()) {
            return null;
        }
        
        BlockPos nearest = null;
        // Compares squared distances, so the limit is squared once, e.g. maxDistance 16 allows
        // distSq below 256; a home exactly at the limit is excluded.
        double nearestDistSq = maxDistance * maxDistance;
        
        for (HomeData data : dimHomes.values()) {
            double distSq = data.pos.distSqr(pos);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = data.pos;
            }
        }
        
        return nearest;
    }

    /**
     * Find nearest home (no distance limit)
     */
    public BlockPos findNearestHome(ServerLevel level, BlockPos pos) {
        // Double.MAX_VALUE squared overflows to infinity, so every home passes the limit.
        return findNearestHome(level, pos, Double.MAX_VALUE);
    }

    /**
     * Calculate total rental income for a player
     * Counts all rented beds across all homes owned by UUID
     */
    public long calculateRentalIncome(ServerLevel level, UUID ownerUUID, long incomePerBed) {
        List<HomeData> homes = getHomesByOwner(level, ownerUUID);
        long totalIncome = 0;
        
        for (HomeData home : homes) {
            // Homes with zero or negative rented beds add nothing.
            if (home.rentedBeds > 0) {
                // rentedBeds is widened to long before multiplying, so the product does not
                // overflow int.
                totalIncome += home.rentedBeds * incomePerBed;
            }
        }
        
        return totalIncome;
    }

    /**
     * Get count of all registered homes in a dimension
     */
    public int getHomeCount(ServerLevel level) {
        Map<BlockPos, HomeData> dimHomes = homesByDimension.get(level.dimension());
        return dimHomes != null ? dimHomes.size() : 0;
    }

    /**
     * Clear all data
     */
    public void clear() {
        // Clears the homes and the owner index together so they stay consistent.
        homesByDimension.clear();
        homesByOwner.clear();
        LOGGER.info("HomeRegistry cleared");
    }

    /**
     * Log statistics
     */
    public void logStats() {
        int totalHomes = 0;
        for (Map<BlockPos, HomeData> dimHomes : homesByDimension.values()) {
            totalHomes += dimHomes.size();
        }
        LOGGER.info("HomeRegistry: {} homes tracked across {} dimensions", totalHomes, homesByDimension.size());
    }
}
