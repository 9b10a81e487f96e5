/*
 * Keeps a server-side index of live entities, per dimension, that answers "which entities of a
 * category, or which navigable mobs, are within N chunks of here" without scanning the level.
 * register and unregister add or drop an entity's UUID in four parallel maps: weak references by
 * UUID, UUID sets per packed chunk key, each UUID's last recorded chunk key, and UUID sets per
 * category. The radius queries join the chunk sets with the weak-reference map and skip dead or
 * removed entities. cleanupAndUpdateChunks must be called periodically: it drops collected or dead
 * entries and moves each live UUID to its current chunk. PathfinderMobs are also handed to the
 * navigation controller and the collision system.
 */
package com.fenravan.iv.registry;

import com.fenravan.iv.pathfinding.SmartNavigatingMob;
import com.fenravan.iv.pathfinding.UniversalMobNavigationController;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniversalEntityRegistry {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(UniversalEntityRegistry.class);
    
    /**
     * Bucket an entity falls into, chosen once by classify from its Java type alone, so the same
     * entity always gets the same category.
     */
    public enum EntityCategory {
        MONSTER,
        ITEM,
        PROJECTILE,
        XP_ORB,
        VILLAGER, 
        OTHER
    }
    
    /**
     * Lazily created on the first getInstance call and shared by every caller for the process
     * lifetime.
     */
    private static UniversalEntityRegistry instance;
    
    /**
     * Weak references let the garbage collector reclaim an entity the game has dropped; a cleared
     * reference is treated as a dead entry and removed by cleanupAndUpdateChunks or getEntity.
     */
    private final Map<ResourceKey<Level>, Map<UUID, WeakReference<Entity>>> entitiesByDimension = new ConcurrentHashMap<>();
    /**
     * Keys are ChunkPos.toLong values, which pack chunk x and z into one long, so a radius query
     * can look up each chunk directly.
     */
    private final Map<ResourceKey<Level>, Map<Long, Set<UUID>>> entitiesByChunk = new ConcurrentHashMap<>();
    // Pro-Entity aktueller Chunk-Key
    private final Map<ResourceKey<Level>, Map<UUID, Long>> entityChunkKeys = new ConcurrentHashMap<>();
    /**
     * Category sets hold UUIDs only; a query intersects them with a chunk set by membership
     * checks.
     */
    private final Map<ResourceKey<Level>, Map<EntityCategory, Set<UUID>>> entitiesByCategory = new ConcurrentHashMap<>();
    
    private UniversalEntityRegistry() {
    }
    
    /**
     * The null check and assignment are not synchronized.
     */
    public static UniversalEntityRegistry getInstance() {
        if (instance == null) {
            instance = new UniversalEntityRegistry();
        }
        return instance;
    }
    
    /**
     * Statischer Filter: Soll dieses Entity von der Registry verfolgt werden?
     */
    public static boolean shouldTrack(Entity entity) {
        // Returns false for the mod's own soldiers, workers, vehicles and siege pieces and for
        // every Animal, so register and unregister leave them out; anything else is tracked.
        if (entity instanceof BaseSoldierEntity) return false;
        if (entity instanceof BaseWorkerEntity) return false;
        if (entity instanceof Animal) return false;
        if (entity instanceof VehicleEntity) return false;
        if (entity instanceof CatapultEntity) return false;
        if (entity instanceof BatteringRamEntity) return false;
        if (entity instanceof StarDomeEntity) return false;
        return true;
    }
    
    /**
     * Statischer Klassifizierer: In welche Kategorie gehört das Entity?
     */
    public static EntityCategory classify(Entity entity) {
        // The first matching check wins: an entity that is both a Monster and a Projectile is
        // MONSTER, and a Projectile that is also a villager type is PROJECTILE.
        if (entity instanceof Monster) return EntityCategory.MONSTER;
        if (isExtendedHostileMob(entity)) return EntityCategory.MONSTER;
        if (entity instanceof ItemEntity) return EntityCategory.ITEM;
        if (entity instanceof Projectile) return EntityCategory.PROJECTILE;
        if (entity instanceof ExperienceOrb) return EntityCategory.XP_ORB;
        if (entity instanceof AbstractVillager || entity instanceof RentalCitizenEntity) return EntityCategory.VILLAGER;
        return EntityCategory.OTHER;
    }
    
    /**
     * Hostile mob types that classify also counts as MONSTER, checked right after the Monster
     * test.
     */
    private static boolean isExtendedHostileMob(Entity entity) {
        return entity instanceof Slime ||
               entity instanceof Ghast ||
               entity instanceof Phantom ||
               entity instanceof Shulker ||
               entity instanceof Hoglin ||
               entity instanceof Zoglin ||
               entity instanceof Warden;
    }
    
    public void register(Entity entity) {
        // Only server-side entities are indexed; client copies and untracked types return before
        // any map is touched.
        if (entity.level().isClientSide()) return;
        if (!shouldTrack(entity)) return;
        
        ResourceKey<Level> dim = entity.level().dimension();
        UUID uuid = entity.getUUID();
        EntityCategory category = classify(entity);
        
        // Each per-dimension inner map is created on first use with computeIfAbsent, so later
        // lookups may find null only for dimensions that never saw a registration.
        entitiesByDimension
            .computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
            .put(uuid, new WeakReference<>(entity));
        
        // The spawn chunk is stored both in the chunk set and in entityChunkKeys, so unregister
        // and cleanup can find the right set even after the entity has moved.
        long chunkKey = new ChunkPos(entity.blockPosition()).toLong();
        entitiesByChunk.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                      .computeIfAbsent(chunkKey, k -> ConcurrentHashMap.newKeySet())
                      .add(uuid);
        entityChunkKeys.computeIfAbsent(dim, k -> new ConcurrentHashMap<>()).put(uuid, chunkKey);
        
        // Category sets are thread-safe key sets from ConcurrentHashMap.newKeySet, because queries
        // iterate them while other calls may add or remove UUIDs.
        entitiesByCategory.computeIfAbsent(dim, k -> new ConcurrentHashMap<>())
                         .computeIfAbsent(category, k -> ConcurrentHashMap.newKeySet())
                         .add(uuid);
        
        // The collision system is told about the spawn chunk here because cleanupAndUpdateChunks
        // only reports chunk changes, and a freshly indexed mob has no earlier chunk.
        if (entity instanceof PathfinderMob mob && entity.level() instanceof ServerLevel serverLevel) {
            UniversalMobNavigationController.register(mob);
            // Neues Entity direkt in seinem Spawn-Chunk beim Kollisionssystem anmelden
            // (onEntityChunkChanged wird für den Spawn-Chunk nicht ausgelöst).
            EntityCollisionSystem.getInstance()
                 .onEntityRegistered(mob, new ChunkPos(entity.blockPosition()), serverLevel);
        }
    }
    
    public void unregister(Entity entity) {
        // Uses the same client-side and shouldTrack filters as register, so an entity that was
        // never indexed is not looked up.
        if (entity.level().isClientSide()) return;
        if (!shouldTrack(entity)) return;
        
        ResourceKey<Level> dim = entity.level().dimension();
        UUID uuid = entity.getUUID();
        EntityCategory category = classify(entity);
        
        Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(dim);
        if (dimEntities != null) {
            dimEntities.remove(uuid);
        }
        
        // The stored chunk key is preferred over the entity's current position, since the entity
        // may have crossed a chunk border since the last cleanup; the position is used only when
        // no key was stored.
        Map<UUID, Long> dimChunkKeys = entityChunkKeys.get(dim);
        Long storedChunkKey = dimChunkKeys != null ? dimChunkKeys.remove(uuid) : null;
        long chunkKey = storedChunkKey != null ? storedChunkKey : new ChunkPos(entity.blockPosition()).toLong();
        Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(dim);
        if (dimChunks != null) {
            Set<UUID> chunkEntities = dimChunks.get(chunkKey);
            if (chunkEntities != null) {
                chunkEntities.remove(uuid);
            }
        }
        
        // Unlike register, this does not check for a ServerLevel before calling the navigation
        // controller.
        if (entity instanceof PathfinderMob mob) {
            UniversalMobNavigationController.unregister(mob);
        }
        
        // classify is recomputed rather than stored; it depends only on the type, so it yields the
        // category used at registration.
        Map<EntityCategory, Set<UUID>> dimCategories = entitiesByCategory.get(dim);
        if (dimCategories != null) {
            Set<UUID> categoryEntities = dimCategories.get(category);
            if (categoryEntities != null) {
                categoryEntities.remove(uuid);
            }
        }
    }
    
    /**
     * Scans a square of (2 × chunkRadius + 1)² chunks around center, e.g. radius 2 covers 25
     * chunks from center.x − 2 to center.x + 2 on each axis; a negative radius gives an empty
     * list.
     */
    public List<Entity> getEntitiesByCategoryInChunkRadius(ServerLevel level, EntityCategory category, ChunkPos center, int chunkRadius) {
        List<Entity> result = new ArrayList<>();
        
        Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(level.dimension());
        Map<EntityCategory, Set<UUID>> dimCategories = entitiesByCategory.get(level.dimension());
        
        // Any missing per-dimension map means nothing was ever registered there, so the result
        // stays empty.
        if (dimEntities == null || dimChunks == null || dimCategories == null) return result;
        
        Set<UUID> categoryUUIDs = dimCategories.get(category);
        if (categoryUUIDs == null || categoryUUIDs.isEmpty()) return result;
        
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkEntityIds = dimChunks.get(chunkKey);
                if (chunkEntityIds == null) continue;
                
                for (UUID uuid : chunkEntityIds) {
                    // Membership in the category set filters the chunk's UUIDs down to the
                    // requested category.
                    if (!categoryUUIDs.contains(uuid)) continue;
                    
                    WeakReference<Entity> ref = dimEntities.get(uuid);
                    if (ref == null) continue;
                    
                    Entity entity = ref.get();
                    // Entries whose reference was cleared, or whose entity is removed or dead, are
                    // skipped but left in the maps for cleanupAndUpdateChunks to drop.
                    if (entity != null && !entity.isRemoved() && entity.isAlive()) {
                        result.add(entity);
                    }
                }
            }
        }
        
        return result;
    }
    
    public List<Entity> getAllEntitiesInChunkRadius(ServerLevel level, ChunkPos center, int chunkRadius) {
        List<Entity> result = new ArrayList<>();
        
        Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(level.dimension());
        
        if (dimEntities == null || dimChunks == null) return result;
        
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                long chunkKey = ChunkPos.asLong(cx, cz);
                Set<UUID> chunkEntityIds = dimChunks.get(chunkKey);
                if (chunkEntityIds == null) continue;
                
                for (UUID uuid : chunkEntityIds) {
                    WeakReference<Entity> ref = dimEntities.get(uuid);
                    if (ref == null) continue;
                    
                    Entity entity = ref.get();
                    if (entity != null && !entity.isRemoved() && entity.isAlive()) {
                        result.add(entity);
                    }
                }
            }
        }
        
        return result;
    }
    
    /**
     * Same square scan as the other radius queries, keeping only live PathfinderMobs that either
     * implement SmartNavigatingMob or pass UniversalMobNavigationController.isEligible.
     */
    public List<PathfinderMob> getPathfinderMobsInChunkRadius(ServerLevel level, ChunkPos center, int chunkRadius) {
        List<PathfinderMob> result = new ArrayList<>();
        Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(level.dimension());
        Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(level.dimension());
        if (dimEntities == null || dimChunks == null) return result;
        
        for (int cx = center.x - chunkRadius; cx <= center.x + chunkRadius; cx++) {
            for (int cz = center.z - chunkRadius; cz <= center.z + chunkRadius; cz++) {
                Set<UUID> ids = dimChunks.get(ChunkPos.asLong(cx, cz));
                if (ids == null) continue;
                
                for (UUID id : ids) {
                    WeakReference<Entity> ref = dimEntities.get(id);
                    Entity entity = ref != null ? ref.get() : null;
                    if (entity instanceof PathfinderMob mob && mob.isAlive() && !mob.isRemoved()) {
                        if (mob instanceof SmartNavigatingMob || 
                            UniversalMobNavigationController.isEligible(mob)) {
                            result.add(mob);
                        }
                    }
                }
            }
        }
        return result;
    }
    
    /**
     * Returns the entity only while its weak reference still holds it and it is not removed;
     * otherwise the stale reference entry is removed and null is returned.
     */
    @Nullable
    public Entity getEntity(ServerLevel level, UUID uuid) {
        Map<UUID, WeakReference<Entity>> dimEntities = entitiesByDimension.get(level.dimension());
        if (dimEntities == null) return null;
        
        WeakReference<Entity> ref = dimEntities.get(uuid);
        if (ref == null) return null;
        
        Entity entity = ref.get();
        if (entity != null && !entity.isRemoved()) {
            return entity;
        }
        
        dimEntities.remove(uuid);
        return null;
    }
    
    /**
     * Visits every dimension that has weak references; each entry is either purged because it is
     * collected, removed or dead, or re-filed under its current chunk when it has moved.
     */
    public void cleanupAndUpdateChunks() {
        for (Map.Entry<ResourceKey<Level>, Map<UUID, WeakReference<Entity>>> dimEntry : entitiesByDimension.entrySet()) {
            ResourceKey<Level> dim = dimEntry.getKey();
            Map<UUID, WeakReference<Entity>> dimEntities = dimEntry.getValue();
            Map<Long, Set<UUID>> dimChunks = entitiesByChunk.get(dim);
            // computeIfAbsent guarantees a chunk-key map, so later put and remove calls on it need
            // no null check.
            Map<UUID, Long> dimChunkKeys = entityChunkKeys.computeIfAbsent(dim, k -> new ConcurrentHashMap<>());
            Map<EntityCategory, Set<UUID>> dimCategories = entitiesByCategory.get(dim);
            
            Iterator<Map.Entry<UUID, WeakReference<Entity>>> iter = dimEntities.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<UUID, WeakReference<Entity>> entry = iter.next();
                UUID uuid = entry.getKey();
                Entity entity = entry.getValue().get();
                
                // The category is unknown for a collected entity, so its UUID is removed from
                // every category set of the dimension.
                if (entity == null || entity.isRemoved() || !entity.isAlive()) {
                    iter.remove();
                    Long oldChunkKey = dimChunkKeys.remove(uuid);
                    if (dimChunks != null && oldChunkKey != null) {
                        Set<UUID> chunkSet = dimChunks.get(oldChunkKey);
                        if (chunkSet != null) {
                            chunkSet.remove(uuid);
                        }
                    }
                    if (dimCategories != null) {
                        for (Set<UUID> catSet : dimCategories.values()) {
                            catSet.remove(uuid);
                        }
                    }
                } else if (dimChunks != null) {
                    // Live entities are re-filed only when the dimension has a chunk map; put
                    // returns the previously stored key for the comparison below.
                    long currentChunkKey = new ChunkPos(entity.blockPosition()).toLong();
                    Long oldChunkKey = dimChunkKeys.put(uuid, currentChunkKey);
                    
                    // The Long is unboxed for a numeric compare, so equal keys in separate boxes
                    // still count as unchanged; a missing old key also counts as a move.
                    if (oldChunkKey == null || oldChunkKey != currentChunkKey) {
                        if (oldChunkKey != null) {
                            Set<UUID> oldSet = dimChunks.get(oldChunkKey);
                            if (oldSet != null) {
                                oldSet.remove(uuid);
                            }
                        }
                        dimChunks.computeIfAbsent(currentChunkKey, k -> ConcurrentHashMap.newKeySet()).add(uuid);
                        
                        if (entity instanceof PathfinderMob mob && entity.level() instanceof ServerLevel serverLevel) {
                            // Without a stored key the current chunk is passed as the old chunk,
                            // so the collision system sees old and new chunk as equal.
                            ChunkPos oldChunk = oldChunkKey != null ? new ChunkPos(oldChunkKey) : new ChunkPos(entity.blockPosition());
                            EntityCollisionSystem.getInstance().onEntityChunkChanged(mob, oldChunk, new ChunkPos(currentChunkKey), serverLevel);
                        }
                    }
                }
            }
        }
        
        // Leere Chunk- und Kategorie-Einträge aufräumen
        for (Map<Long, Set<UUID>> dimChunks : entitiesByChunk.values()) {
            // Runs after all dimensions are processed, so sets emptied by the purge or by moves
            // above are dropped in the same call.
            dimChunks.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }
        for (Map<EntityCategory, Set<UUID>> dimCats : entitiesByCategory.values()) {
            dimCats.entrySet().removeIf(entry -> entry.getValue().isEmpty());
        }
    }
    
    /**
     * Empties all four indexes and the navigation controller's registrations.
     */
    public void clear() {
        entitiesByDimension.clear();
        entitiesByChunk.clear();
        entityChunkKeys.clear();
        entitiesByCategory.clear();
        UniversalMobNavigationController.clear();
        LOGGER.info("UniversalEntityRegistry cleared");
    }
    
    /**
     * Totals come from the category sets and are summed over all dimensions, so a category present
     * in two dimensions appears twice, e.g. "UniversalEntityRegistry: 5 entities [MONSTER=3,
     * ITEM=2]".
     */
    public String getStats() {
        int total = 0;
        StringBuilder catInfo = new StringBuilder();
        
        for (Map.Entry<ResourceKey<Level>, Map<EntityCategory, Set<UUID>>> dimEntry : entitiesByCategory.entrySet()) {
            for (Map.Entry<EntityCategory, Set<UUID>> catEntry : dimEntry.getValue().entrySet()) {
                int count = catEntry.getValue().size();
                total += count;
                if (catInfo.length() > 0) catInfo.append(", ");
                catInfo.append(catEntry.getKey()).append("=").append(count);
            }
        }
        
        return "UniversalEntityRegistry: " + total + " entities [" + catInfo + "]";
    }
}
