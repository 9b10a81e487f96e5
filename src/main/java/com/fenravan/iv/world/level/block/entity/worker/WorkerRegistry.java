package com.fenravan.iv.world.level.block.entity.worker;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic worker registry that tracks workers by UUID.
 * 
 * - Tracks actual worker entities (UUIDs) instead of just a count
 * - Can locate specific workers by UUID
 * - Validates workers after chunk reloads
 * - Allows precise capacity checking
 * 
 * Usage in BlockEntities:
 * <pre>
 * private WorkerRegistry workerRegistry = 
 *     new WorkerRegistry("MyBlockEntity", "worker", 3);
 * 
 * // Add worker
 * workerRegistry.addWorker(worker.getUUID(), worker.getName().getString(), worker.blockPosition());
 * 
 * // Check capacity
 * if (workerRegistry.isFull()) { ... }
 * 
 * // Validate after chunk load
 * workerRegistry.validateWorkers(level);
 * </pre>
 */
public class WorkerRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger("WorkerRegistry");
    
    // Grace period: 300,000ms = 5 minutes
    private static final long GRACE_PERIOD_MS = 300000;
    
    /**
     * Insertion order is kept so save, getWorkers and migration walk workers in the order they
     * were added.
     */
    private final Map<UUID, WorkerData> workers = new LinkedHashMap<>();
    private final String registryName;
    private final String workerType;
    /**
     * Integer.MAX_VALUE means unlimited: the two-argument constructor never caps the registry.
     */
    private int maxCapacity = Integer.MAX_VALUE;
    
    public WorkerRegistry(String registryName, String workerType) {
        this.registryName = registryName;
        this.workerType = workerType;
    }
    
    public WorkerRegistry(String registryName, String workerType, int maxCapacity) {
        this(registryName, workerType);
        this.maxCapacity = maxCapacity;
    }
    
    /**
     * Sets the maximum capacity for this registry
     */
    public void setMaxCapacity(int capacity) {
        // Lowering the cap below the current count removes nobody; it only makes addWorker refuse
        // until the count drops below it.
        this.maxCapacity = capacity;
    }
    
    /**
     * Gets the maximum capacity
     */
    public int getMaxCapacity() {
        return maxCapacity;
    }
    
    /**
     * Adds a worker to the registry
     * 
     * @param uuid Worker's UUID
     * @param name Worker's display name
     * @param position Worker's current position
     * @return true if added successfully
     */
    public boolean addWorker(UUID uuid, String name, BlockPos position) {
        // Check if already registered
        if (workers.containsKey(uuid)) {
            LOGGER.debug("{}: Worker {} already registered", registryName, name);
            return false;
        }
        
        // Check capacity
        if (workers.size() >= maxCapacity) {
            LOGGER.debug("{}: Cannot add worker {}, at capacity ({}/{})", 
                registryName, name, workers.size(), maxCapacity);
            return false;
        }
        
        // Add worker
        WorkerData data = new WorkerData(uuid, name, position, workerType);
        workers.put(uuid, data);
        
        LOGGER.info("{}: Added worker {} ({})", registryName, name, uuid);
        return true;
    }
    
    /**
     * Removes a worker from the registry
     * 
     * @param uuid Worker's UUID
     * @return true if removed
     */
    public boolean removeWorker(UUID uuid) {
        WorkerData removed = workers.remove(uuid);
        if (removed != null) {
            LOGGER.info("{}: Removed worker {} ({})", registryName, removed.name, uuid);
            return true;
        }
        return false;
    }
    
    /**
     * Checks if a worker is registered
     */
    public boolean hasWorker(UUID uuid) {
        return workers.containsKey(uuid);
    }
    
    /**
     * Gets worker data by UUID
     */
    public WorkerData getWorker(UUID uuid) {
        return workers.get(uuid);
    }
    
    /**
     * Gets all registered workers
     */
    public List<WorkerData> getWorkers() {
        // Returns a copy, so callers may iterate while workers are removed; the WorkerData objects
        // inside are still the live ones.
        return new ArrayList<>(workers.values());
    }
    
    /**
     * Gets all worker UUIDs
     */
    public Set<UUID> getWorkerUUIDs() {
        // Copy of the keys; changing it does not change the registry.
        return new HashSet<>(workers.keySet());
    }
    
    /**
     * Gets current worker count
     */
    public int getWorkerCount() {
        return workers.size();
    }
    
    /**
     * Checks if registry is at capacity
     */
    public boolean isFull() {
        // Uses >= so a cap of 0 or less counts as full from the start.
        return workers.size() >= maxCapacity;
    }
    
    /**
     * Checks if registry can accept more workers
     */
    public boolean canAddWorker() {
        return workers.size() < maxCapacity;
    }
    
    /**
     * Updates worker position
     */
    public void updateWorkerPosition(UUID uuid, BlockPos position) {
        WorkerData data = workers.get(uuid);
        if (data != null) {
            // An unknown UUID is ignored silently.
            data.updatePosition(position);
        }
    }
    
    /**
     * Validates workers by checking if they still exist in the world
     * With grace period to handle chunk loading/unloading
     * 
     * @param level The server level
     * @param entityClass Expected worker entity class
     * @return true if any workers were removed
     */
    public <T extends Entity> boolean validateWorkers(Level level, Class<T> entityClass) {
        // Only a ServerLevel can look entities up by UUID; on the client nothing is checked and
        // false is returned.
        if (level == null || !(level instanceof ServerLevel serverLevel)) {
            return false;
        }
        
        long currentTime = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, WorkerData>> iterator = workers.entrySet().iterator();
        boolean changed = false;
        
        while (iterator.hasNext()) {
            Map.Entry<UUID, WorkerData> entry = iterator.next();
            UUID uuid = entry.getKey();
            WorkerData data = entry.getValue();
            
            // Try to find the worker entity
            Entity entity = serverLevel.getEntity(uuid);
            
            // A dead entity still held by the level counts as missing, so it too only leaves once
            // the grace period runs out.
            if (entity != null && entity.isAlive()) {
                // Check entity type
                if (!entityClass.isInstance(entity)) {
                    // A wrong-typed entity is dropped at once, with no grace period.
                    iterator.remove();
                    changed = true;
                    LOGGER.info("{}: Removed worker {} (wrong entity type)", registryName, data.name);
                    continue;
                }
                
                // Worker found and alive - update last seen time
                data.updateLastSeen();
            } else {
                // Worker is missing - check grace period
                long timeSinceLastSeen = currentTime - data.lastSeen;
                
                // Wall-clock time, not game ticks: a paused or stopped server still uses up the
                // grace period. With lastSeen 400,000 ms ago, 400,000 > 300,000 and the worker is
                // removed.
                if (timeSinceLastSeen > GRACE_PERIOD_MS) {
                    // Grace period expired - remove from registry
                    iterator.remove();
                    changed = true;
                    LOGGER.info("{}: Removed missing worker {} (missing for {}s)", 
                        registryName, data.name, timeSinceLastSeen / 1000);
                } else {
                    // Within grace period - just log, don't remove
                    LOGGER.debug("{}: Worker {} not found but within grace period ({}s)", 
                        registryName, data.name, timeSinceLastSeen / 1000);
                }
            }
        }
        
        return changed;
    }
    
    /**
     * Validates workers without specific entity type
     */
    public boolean validateWorkers(Level level) {
        // Entity.class accepts any entity, so only the missing check can remove workers here.
        return validateWorkers(level, Entity.class);
    }
    
    /**
     * Saves registry to NBT
     */
    public void save(CompoundTag tag, String key) {
        ListTag workerList = new ListTag();
        for (WorkerData worker : workers.values()) {
            workerList.add(worker.save());
        }
        tag.put(key, workerList);
        LOGGER.debug("{}: Saved {} workers", registryName, workerList.size());
    }
    
    /**
     * Saves registry to NBT with default key
     */
    public void save(CompoundTag tag) {
        save(tag, "registeredWorkers");
    }
    
    /**
     * Loads registry from NBT
     */
    public void load(CompoundTag tag, String key) {
        // Clears first so a tag without the key leaves an empty registry, not stale entries.
        workers.clear();
        
        if (tag.contains(key, Tag.TAG_LIST)) {
            // Reading as compounds skips mismatched element types; maxCapacity is not applied, so
            // a load can hold more workers than the cap.
            ListTag workerList = tag.getList(key, Tag.TAG_COMPOUND);
            for (int i = 0; i < workerList.size(); i++) {
                WorkerData worker = WorkerData.load(workerList.getCompound(i));
                // A repeated UUID in the saved list overwrites the earlier entry, so the count can
                // come out below the list size.
                workers.put(worker.uuid, worker);
            }
            LOGGER.info("{}: Loaded {} workers from NBT", registryName, workers.size());
        } else {
            LOGGER.debug("{}: No '{}' tag found in NBT", registryName, key);
        }
    }
    
    /**
     * Loads registry from NBT with default key
     */
    public void load(CompoundTag tag) {
        load(tag, "registeredWorkers");
    }
    
    /**
     * Migration helper - converts old counter-based system
     * Scans for nearby workers and adds them to registry
     */
    public <T extends Entity> void migrateFromCounter(
            int legacyCount, 
            ServerLevel level, 
            Class<T> entityClass,
            int searchRadius,
            BlockPos blockPos) {
        
        // Runs only while the registry is empty, so calling it again after migration has no
        // effect.
        if (legacyCount > 0 && workers.isEmpty()) {
            LOGGER.info("{}: Migrating from legacy counter ({} workers)", registryName, legacyCount);
            
            // Scan for nearby workers
            List<T> nearbyEntities = level.getEntitiesOfClass(
                entityClass,
                new AABB(blockPos).inflate(searchRadius)
            );
            
            int migrated = 0;
            for (T entity : nearbyEntities) {
                // Takes at most legacyCount entities, in the order the level returns them, which
                // need not be nearest first.
                if (migrated >= legacyCount) break;
                
                String name = entity.hasCustomName() ? 
                    entity.getCustomName().getString() : 
                    workerType + " " + (migrated + 1);
                
                // addWorker still enforces maxCapacity and rejects duplicates, so fewer than
                // legacyCount may be migrated.
                if (addWorker(entity.getUUID(), name, entity.blockPosition())) {
                    migrated++;
                }
            }
            
            LOGGER.info("{}: Migrated {} of {} legacy workers", registryName, migrated, legacyCount);
        }
    }
    
    /**
     * Clears all workers (use with caution)
     */
    public void clear() {
        workers.clear();
        LOGGER.info("{}: Cleared all workers", registryName);
    }
}
