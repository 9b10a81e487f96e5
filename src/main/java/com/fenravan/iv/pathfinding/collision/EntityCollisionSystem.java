package com.fenravan.iv.pathfinding.collision;

import com.fenravan.iv.pathfinding.NavigationObstacleClearer;
import com.fenravan.iv.pathfinding.VanillaCollisionActionHandler;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.registry.UniversalEntityRegistry;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collision Detection System - Dispatcher & Coordinator.
 * 
 * <p>Proximity detection scans "hot" chunks: chunks marked when a tracked entity
 * registers or changes chunk. Each scan gathers workers, soldiers and generic mobs
 * within a one-chunk radius and creates a {@link CollisionResolver} for every pair
 * that is closer than the trigger distance and not already resolving or cooling down.
 * Resolvers are keyed by the pair of both entity ids.
 */
public final class EntityCollisionSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityCollisionSystem.class);

    private static final EntityCollisionSystem INSTANCE = new EntityCollisionSystem();

    /**
     * Distances are compared squared to avoid sqrt. 9.0 means 3 blocks and 2.25 means 1.5 blocks.
     */
    private static final double COLLISION_TRIGGER_DIST_SQ = 9.0;   // 3.0 blocks
    private static final double COLLISION_CRITICAL_DIST_SQ = 2.25; // 1.5 blocks
    
    // Post-resolution cooldown: prevents immediate re-trigger on separated entities
    private static final int POST_RESOLUTION_COOLDOWN = 30; // 1.5 seconds

    // State tracking — per-pair resolver lookup keyed by
    // CollisionResolver.makePairKey(a, b), plus the pair key of each entity's resolver.
    private final Map<Long, CollisionResolver> activeResolvers = new ConcurrentHashMap<>();
    /**
     * Maps an entity id to the pair key of its one active resolver. An entity takes part in at
     * most one resolver at a time.
     */
    private final Map<Integer, Long> entityToResolver = new ConcurrentHashMap<>();
    /**
     * Maps an entity id to the tick until which it may not start a new resolver.
     */
    private final Map<Integer, Long> entityCooldowns = new ConcurrentHashMap<>();

    // Last yielder per pair key, passed to the next resolver for the same pair
    // while the entry has not expired.
    private static final int YIELDER_MEMORY_TICKS = 200;
    /**
     * expiresAt is an absolute tick. createResolver accepts an entry while expiresAt >= tick, and
     * cleanup removes it once it is < tick.
     */
    private record YieldMemory(int entityId, long expiresAt) {}
    private final Map<Long, YieldMemory> recentYielders = new ConcurrentHashMap<>();

    // Chunks to scan for collisions, per dimension
    private final Map<ResourceKey<Level>, Set<Long>> hotChunks = new ConcurrentHashMap<>();

    private EntityCollisionSystem() {
    }

    public static EntityCollisionSystem getInstance() {
        return INSTANCE;
    }

    // ==================== INTEGRATION HOOKS ====================

    /**
     * Hook: Called by objects (e.g. entities) when changing chunks.
     * Used to maintain hotChunks state without storing entity references.
     */
    public void onEntityChunkChanged(net.minecraft.world.entity.PathfinderMob entity,
                                      ChunkPos oldChunk, ChunkPos newChunk, ServerLevel level) {
        // Entity and level are only used for the dimension and chunk. No entity reference is
        // stored.
        ResourceKey<Level> dim = level.dimension();
        
        // Mark both the old and the new chunk as hot
        updateHotChunkStatus(dim, oldChunk, level);
        updateHotChunkStatus(dim, newChunk, level);
    }

    /**
     * Explicit registration hook to activate chunk tracking.
     */
    public void onEntityRegistered(net.minecraft.world.entity.PathfinderMob entity, 
                                    ChunkPos chunk, ServerLevel level) {
        updateHotChunkStatus(level.dimension(), chunk, level);
    }
    
    public boolean isEntityInCollisionResolution(int entityId) {
        return entityToResolver.containsKey(entityId);
    }

    public CollisionResolver.CollisionAction getActionForEntity(net.minecraft.world.entity.PathfinderMob entity, long currentTick) {
        // A key whose resolver has disappeared is treated as stale. It is dropped, and the entity
        // continues normally.
        Long resolverKey = entityToResolver.get(entity.getId());
        if (resolverKey == null) return CollisionResolver.CollisionAction.CONTINUE;
        
        CollisionResolver resolver = activeResolvers.get(resolverKey);
        if (resolver == null) {
            entityToResolver.remove(entity.getId());
            return CollisionResolver.CollisionAction.CONTINUE;
        }
        
        return resolver.getActionFor(entity);
    }
    
    public void tickResolvers(long currentTick) {
        if (activeResolvers.isEmpty()) return;
        
        // Copies the values first because finishResolver removes entries from activeResolvers
        // during the loop.
        for (CollisionResolver resolver : new java.util.ArrayList<>(activeResolvers.values())) {
            resolver.tick(currentTick);
            if (resolver.isResolved()) {
                finishResolver(resolver, currentTick);
            }
        }
    }
    
    public boolean needsReroute(int entityId) {
        Long resolverKey = entityToResolver.get(entityId);
        if (resolverKey == null) return false;
        CollisionResolver resolver = activeResolvers.get(resolverKey);
        return resolver != null && resolver.needsReroute();
    }

    // ==================== CORE LOGIC ====================

    /**
     * Bulk proximity scan across all hot chunks.
     * Uses the worker, soldier and universal entity registries (radius=1) for neighbor-chunk awareness.
     */
    public void tickHotChunks(MinecraftServer server, long currentTick) {
        if (hotChunks.isEmpty()) return;

        for (var dimEntry : hotChunks.entrySet()) {
            ResourceKey<Level> dim = dimEntry.getKey();
            Set<Long> chunks = dimEntry.getValue();
            if (chunks.isEmpty()) continue;

            ServerLevel level = server.getLevel(dim);
            if (level == null) continue;

            // Snapshot the set to safely iterate (chunk changes may mutate)
            Long[] chunkKeys = chunks.toArray(new Long[0]);
            // Shared across all chunks of one dimension. Neighbouring hot chunks see overlapping
            // entity sets, and this set keeps each pair from being evaluated twice in the same
            // tick.
            Set<Long> processedPairs = new HashSet<>();

            // Process each hot chunk with proximity checks
            for (long chunkKey : chunkKeys) {
                ChunkPos chunkPos = new ChunkPos(chunkKey);
                checkProximityInChunk(level, chunkPos, currentTick, processedPairs);
            }
        }
    }

    /**
     * Periodic cleanup of stale resolvers and cooldowns.
     */
    public void cleanup(long currentTick) {
        for (CollisionResolver resolver : new java.util.ArrayList<>(activeResolvers.values())) {
            // Resolvers running longer than 120 ticks are force-finished. They still get the
            // cooldown and yielder memory, the same as a normal finish.
            if (resolver.isResolved() || resolver.getTotalTicks() > 120) {
                finishResolver(resolver, currentTick);
            }
        }

        entityCooldowns.entrySet().removeIf(entry -> entry.getValue() < currentTick);
        recentYielders.entrySet().removeIf(entry -> entry.getValue().expiresAt() < currentTick);
        // Drops dimensions whose chunk sets have become empty.
        hotChunks.entrySet().removeIf(entry -> entry.getValue().isEmpty());

        VanillaCollisionActionHandler.cleanup();
        NavigationObstacleClearer.cleanup();
    }

    /**
     * Clears all collision state.
     */
    public void clear() {
        activeResolvers.clear();
        entityToResolver.clear();
        entityCooldowns.clear();
        recentYielders.clear();
        hotChunks.clear();

        VanillaCollisionActionHandler.clear();
        NavigationObstacleClearer.clear();
        LOGGER.info("EntityCollisionSystem cleared");
    }

    // ==================== INTERNAL IMPLEMENTATION ====================

    private void updateHotChunkStatus(ResourceKey<Level> dim, ChunkPos chunk, ServerLevel level) {
        // Marking is unconditional. The chunk stays hot until a scan finds fewer than two entities
        // within the one-chunk radius.
        Set<Long> dimHotChunks = hotChunks.computeIfAbsent(dim, k -> ConcurrentHashMap.newKeySet());
        
        // Optimistic marking: the proximity scan removes the chunk again
        // when fewer than two entities are found around it.
        dimHotChunks.add(chunk.toLong());
    }

    /**
     * The first source to register an id keeps its insertion position; later sources only replace
     * the value. This fixes the pair comparison order.
     */
    private void checkProximityInChunk(ServerLevel level, ChunkPos chunk, long currentTick, Set<Long> processedPairs) {
        // Use a map to deduplicate entities by ID when fetching from multiple sources
        Map<Integer, PathfinderMob> uniqueEntities = new LinkedHashMap<>();

        // 1. Workers
        List<BaseWorkerEntity> workers = WorkerRegistry.getInstance().getWorkersInChunkRadius(level, chunk, 1);
        for (var worker : workers) uniqueEntities.put(worker.getId(), worker);

        // 2. Soldiers
        List<BaseSoldierEntity> soldiers = SoldierRegistry.getInstance().getSoldiersInChunkRadius(level, chunk, 1);
        for (var soldier : soldiers) uniqueEntities.put(soldier.getId(), soldier);

        // 3. Generic Mobs
        List<PathfinderMob> genericMobs = UniversalEntityRegistry.getInstance().getPathfinderMobsInChunkRadius(level, chunk, 1);
        for (var mob : genericMobs) uniqueEntities.put(mob.getId(), mob);

        List<PathfinderMob> entities = new ArrayList<>(uniqueEntities.values());
        
        Set<Long> dimHotChunks = hotChunks.computeIfAbsent(level.dimension(), k -> ConcurrentHashMap.newKeySet());

        // Clean up chunk tracking if density dropped
        if (entities.size() < 2) {
             // A chunk needs at least two nearby entities to stay hot. Otherwise it is unmarked
             // until the next register or chunk-change hook.
             dimHotChunks.remove(chunk.toLong());
             return;
        } else {
             dimHotChunks.add(chunk.toLong());
        }

        // Compare pairs
        for (int i = 0; i < entities.size(); i++) {
            PathfinderMob a = entities.get(i);
            // Skips entities with no player within 128 blocks, which costs one nearest-player
            // lookup per entity per check.
            if (a.isRemoved() || !a.isAlive() || isEntityFarLOD(a)) continue;

            // Cooldown check
            Long cooldown = entityCooldowns.get(a.getId());
            if (cooldown != null && cooldown > currentTick) continue;
            // An entity already in a resolver cannot join a second pair.
            if (entityToResolver.containsKey(a.getId())) continue;

            for (int j = i + 1; j < entities.size(); j++) {
                PathfinderMob b = entities.get(j);
                if (b.isRemoved() || !b.isAlive() || isEntityFarLOD(b)) continue;

                 Long cooldownB = entityCooldowns.get(b.getId());
                 if (cooldownB != null && cooldownB > currentTick) continue;
                 if (entityToResolver.containsKey(b.getId())) continue;

                 long pairKey = CollisionResolver.makePairKey(a.getId(), b.getId());
                 // The pair key is recorded before the distance test, so a distant pair is also
                 // skipped by later chunks in this tick.
                 if (!processedPairs.add(pairKey)) continue;

                 // Check distance — must be within collision trigger radius
                 double distSq = a.distanceToSqr(b);
                 if (distSq < COLLISION_TRIGGER_DIST_SQ) {
                     // Once a resolver is created, `a` is mapped, so the inner loop stops to keep
                     // `a` in a single pair.
                     createResolver(a, b, currentTick);
                     break;
                 }
            }
        }
    }

    private void createResolver(PathfinderMob a, PathfinderMob b, long tick) {
        long pairKey = CollisionResolver.makePairKey(a.getId(), b.getId());
        // One resolver per pair, no matter how many chunks detect it.
        if (activeResolvers.containsKey(pairKey)) return;

        // Carry the previous yielder for this specific pair into the resolver —
        // only valid inside the memory TTL.
        YieldMemory memory = recentYielders.get(pairKey);
        // The stored yielder is only honoured while its memory is still live.
        Integer preferredYielder = (memory != null && memory.expiresAt() >= tick)
            ? Integer.valueOf(memory.entityId()) : null;

        CollisionResolver resolver = new CollisionResolver(a, b, tick, preferredYielder);
        activeResolvers.put(pairKey, resolver);
        entityToResolver.put(a.getId(), pairKey);
        entityToResolver.put(b.getId(), pairKey);

        LOGGER.debug("Collision detected: {} <-> {} (dist: {})",
            getEntityName(a), getEntityName(b),
            String.format("%.1f", Math.sqrt(a.distanceToSqr(b))));
    }

    private void finishResolver(CollisionResolver resolver, long currentTick) {
        if (resolver.getYielder() != null) {
            recentYielders.put(resolver.getPairKey(),
                new YieldMemory(resolver.getYielder().getId(), currentTick + YIELDER_MEMORY_TICKS));
        }
        // Yielder memory is stored before the mappings are removed, so the next resolver for this
        // pair can read it.
        removeResolver(resolver);

        // Both entities are blocked from new collisions until currentTick + 30.
        entityCooldowns.put(resolver.getEntityA().getId(), currentTick + POST_RESOLUTION_COOLDOWN);
        entityCooldowns.put(resolver.getEntityB().getId(), currentTick + POST_RESOLUTION_COOLDOWN);
    }

    private void removeResolver(CollisionResolver resolver) {
        long pairKey = resolver.getPairKey();
        // Uses conditional remove by value, so a newer resolver or mapping under the same key is
        // not removed by mistake.
        activeResolvers.remove(pairKey, resolver);
        entityToResolver.remove(resolver.getEntityA().getId(), pairKey);
        entityToResolver.remove(resolver.getEntityB().getId(), pairKey);
    }

    private boolean isEntityFarLOD(PathfinderMob entity) {
        if (entity.level() instanceof ServerLevel serverLevel) {
            // Entities with no player within 128 blocks are skipped.
            Player nearest = serverLevel.getNearestPlayer(entity, 128.0);
            return nearest == null;
        }
        return false;
    }
    
    private String getEntityName(PathfinderMob entity) {
        if (entity instanceof BaseWorkerEntity worker) {
            String name = worker.getWorkerName();
            if (name != null && !name.isEmpty()) return name;
            }
        if (entity instanceof CitizenEntity citizen) {
            String name = citizen.getCitizenName();
            if (name != null && !name.isEmpty()) return name;
            }
        if (entity instanceof RentalCitizenEntity rental) {
            String name = rental.getRentalCitizenName();
            if (name != null && !name.isEmpty()) return name;
            }
        if (entity.hasCustomName()) {
            return entity.getName().getString();
        }
        // The fallback is the type description id plus the entity id, used when no name is set.
        return entity.getType().getDescriptionId() + "-" + entity.getId();
    }
    
    public int getActiveResolverCount() {
        return activeResolvers.size();
    }
    
    public int getHotChunkCount() {
        int count = 0;
        for (Set<Long> chunks : hotChunks.values()) {
            count += chunks.size();
        }
        return count;
    }
}
