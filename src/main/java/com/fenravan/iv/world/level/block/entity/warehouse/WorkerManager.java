package com.fenravan.iv.world.level.block.entity.warehouse;

import com.fenravan.iv.config.IVConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages worker tracking, upgrade levels, and capacity for the Warehouse Controller.
 * Handles worker add/remove operations, validation, and NBT persistence.
 */
public class WorkerManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerManager.class);

    // Grace period before removing missing workers (7 days in milliseconds)
    private static final long GRACE_PERIOD_MS = 604800000L; // 7 days = 7 * 24 * 60 * 60 * 1000

    // Workers currently assigned to this warehouse
    private final Set<UUID> workers = new HashSet<>();

    // Track when each worker was last seen (for grace period validation)
    private final Map<UUID, Long> workerLastSeen = new HashMap<>();

    // Warehouse upgrade level (1-5)
    // Level 1: 2 workers, Level 2: 4 workers, Level 3: 6 workers, Level 4: 8 workers, Level 5: 10 workers
    private int upgradeLevel = 1;

    /**
     * Gets the current upgrade level (1-5).
     */
    public int getUpgradeLevel() {
        return upgradeLevel;
    }

    /**
     * Sets the upgrade level (1-5). Validates range.
     */
    public void setUpgradeLevel(int level) {
        if (level >= 1 && level <= 5) {
            this.upgradeLevel = level;
        }
    }

    /**
     * Gets maximum worker capacity based on upgrade level.
     * Uses config values if available, otherwise falls back to defaults.
     *
     * @return Maximum number of workers allowed at this upgrade level
     */
    public int getMaxWorkers() {
        try {
            // Any failure to read the config level, including an array shorter than 5, falls back
            // to the built-in table below.
            if (upgradeLevel >= 1 && upgradeLevel <= 5 &&
                IVConfig.WAREHOUSE_WORKER_CAPACITY_BY_LEVEL != null) {
                ModConfigSpec.IntValue configValue =
                    IVConfig.WAREHOUSE_WORKER_CAPACITY_BY_LEVEL[upgradeLevel - 1];
                if (configValue != null) {
                    try {
                        return configValue.get();
                    } catch (IllegalStateException e) {
                        // Config not loaded yet, fall through to default
                    }
                }
            }
        } catch (Exception e) {
            // Config not available yet, fall through to defaults
        }

        // Fallback to defaults if config not loaded
        return switch (upgradeLevel) {
            case 1 -> 2;   // Level 1: 2 workers
            case 2 -> 4;   // Level 2: 4 workers
            case 3 -> 6;   // Level 3: 6 workers
            case 4 -> 8;   // Level 4: 8 workers
            case 5 -> 10;  // Level 5: 10 workers (max)
            // Unreachable while the setters and load keep upgradeLevel within 1..5.
            default -> 2;
        };
    }

    /**
     * Checks if the warehouse can accept another worker.
     *
     * @return true if worker count is below max capacity
     */
    public boolean canAddWorker() {
        // Lowering the capacity never evicts workers; it only blocks new ones until the count
        // drops below the limit.
        return workers.size() < getMaxWorkers();
    }

    /**
     * Adds a worker UUID to this warehouse (with capacity check).
     *
     * @param id The worker's UUID
     * @return true if the worker is registered, false if id is null or warehouse is full
     */
    public boolean addWorkerWithCapacityCheck(UUID id) {
        if (id == null) return false;

        // Check if worker already exists
        if (workers.contains(id)) {
            // Re-adding a known worker only refreshes its timestamp and succeeds even when the
            // warehouse is full.
            workerLastSeen.put(id, System.currentTimeMillis()); // Update last seen timestamp
            return true; // Worker already registered
        }

        // Check capacity before adding
        if (!canAddWorker()) {
            return false; // Warehouse is at max capacity
        }

        workers.add(id);
        workerLastSeen.put(id, System.currentTimeMillis()); // Initialize timestamp
        LOGGER.info("WorkerManager: Added worker {}", id);
        return true;
    }

    /**
     * Removes a worker UUID from this warehouse.
     *
     * @param id The worker's UUID to remove
     */
    public void removeWorker(UUID id) {
        if (id != null) {
            workers.remove(id);
            workerLastSeen.remove(id); // Also remove timestamp
            LOGGER.info("WorkerManager: Removed worker {}", id);
        }
    }

    /**
     * Adds a worker UUID to this warehouse.
     *
     * @param id The worker's UUID
     */
    public void addWorker(UUID id) {
        if (id != null) {
            // The capacity result is discarded, so callers of this method cannot tell that a full
            // warehouse refused the worker.
            addWorkerWithCapacityCheck(id); // Use capacity check method
        }
    }

    /**
     * Gets all worker UUIDs assigned to this warehouse.
     * @return Unmodifiable view of worker UUIDs
     */
    public Set<UUID> getWorkerIds() {
        return Collections.unmodifiableSet(workers);
    }

    /**
     * Gets the number of workers assigned to this warehouse.
     * @return Worker count
     */
    public int getWorkerCount() {
        return workers.size();
    }

    /**
     * Checks if a worker UUID is assigned to this warehouse.
     * @param id The worker's UUID
     * @return true if the worker is assigned
     */
    public boolean hasWorker(UUID id) {
        return id != null && workers.contains(id);
    }

    /**
     * Validates all assigned workers and removes workers that are missing beyond the grace period.
     * Workers have 7 days to be reloaded in chunks before being removed.
     * Should be called periodically to clean up invalid worker references.
     *
     * @param level The world level to check entity existence
     * @return true if any workers were removed
     */
    public boolean validateWorkers(Level level) {
        // Only a server level can look up entities by UUID; on the client, validation does
        // nothing.
        if (level == null || !(level instanceof ServerLevel serverLevel)) return false;

        long currentTime = System.currentTimeMillis();
        List<UUID> toRemove = new ArrayList<>();
        Entity entity;

        for (UUID uuid : workers) {
            entity = serverLevel.getEntity(uuid);

            if (entity == null || !entity.isAlive()) {
                // Worker entity not found or dead - check if beyond grace period
                long lastSeen = workerLastSeen.getOrDefault(uuid, currentTime);
                long timeSinceLastSeen = currentTime - lastSeen;

                if (timeSinceLastSeen > GRACE_PERIOD_MS) {
                    // Beyond 7 day grace period - remove worker
                    toRemove.add(uuid);
                    LOGGER.info("WorkerManager: Removing missing worker {} (missing for {}s)",
                        uuid, timeSinceLastSeen / 1000);
                } else {
                    // Still within grace period - keep worker, entity might reload
                    LOGGER.debug("WorkerManager: Worker {} not found but within grace period ({}s)",
                        uuid, timeSinceLastSeen / 1000);
                }
            } else {
                // Worker entity found and alive - update last seen timestamp
                workerLastSeen.put(uuid, currentTime);
            }
        }

        // Remove workers that are beyond grace period
        for (UUID uuid : toRemove) {
            workers.remove(uuid);
            workerLastSeen.remove(uuid);
        }

        return !toRemove.isEmpty();
    }

    // --- NBT Serialization ---

    /**
     * Saves worker data to NBT.
     * @param tag The NBT tag to save to
     */
    public void save(CompoundTag tag) {
        tag.putInt("upgradeLevel", upgradeLevel);
        // Timestamps are not saved; the grace period restarts from load time.
        if (!workers.isEmpty()) {
            tag.put("workers", WarehouseManagerUtils.serializeUUIDs(workers));
        }
    }

    /**
     * Loads worker data from NBT.
     * @param tag The NBT tag to load from
     */
    public void load(CompoundTag tag) {
        upgradeLevel = tag.getInt("upgradeLevel");
        // Ensure valid range
        if (upgradeLevel < 1 || upgradeLevel > 5) {
            upgradeLevel = 1;
        }

        workers.clear();
        workerLastSeen.clear();
        // Loaded workers are not checked against capacity, so a saved set larger than the current
        // limit is kept as is.
        if (tag.contains("workers", 9)) {
            Set<UUID> loadedWorkers = WarehouseManagerUtils.deserializeUUIDs(tag.getList("workers", 10));
            workers.addAll(loadedWorkers);

            // Initialize timestamps for loaded workers (start grace period on load)
            long currentTime = System.currentTimeMillis();
            for (UUID uuid : loadedWorkers) {
                workerLastSeen.put(uuid, currentTime);
            }

            LOGGER.info("WorkerManager LOAD: {} workers", workers.size());
        }
    }
}
