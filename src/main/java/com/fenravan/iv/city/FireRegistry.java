package com.fenravan.iv.city;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persistent registry of active fires in the world.
 * Tracks fire locations and their assignment status to firefighters.
 * <p>
 * This is a SavedData that persists across server restarts.
 */
public class FireRegistry extends SavedData {
    /**
     * Fires are keyed by BlockPos alone, so a fire in another dimension's data storage is a
     * separate registry instance obtained through get(ServerLevel).
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FireRegistry.class);
    private static final String DATA_NAME = "iv_fire_registry";

    /** Active fires by position */
    private final Set<BlockPos> activeFires = ConcurrentHashMap.newKeySet();

    /** Fire timestamps (game time when registered) */
    private final Map<BlockPos, Long> fireTimestamps = new ConcurrentHashMap<>();

    /** Fires currently assigned to a firefighter (prevents duplicate assignments) */
    private final Set<BlockPos> assignedFires = ConcurrentHashMap.newKeySet();

    /**
     * Load from NBT data.
     */
    public static FireRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        FireRegistry registry = new FireRegistry();
        // Entries missing x, y or z read as 0, and a missing "time" reads as 0, so a malformed
        // entry becomes a fire at the origin rather than failing the load.
        ListTag listTag = tag.getList("fires", 10); // 10 = CompoundTag

        for (int i = 0; i < listTag.size(); i++) {
            CompoundTag posTag = listTag.getCompound(i);
            BlockPos pos = new BlockPos(
                posTag.getInt("x"),
                posTag.getInt("y"),
                posTag.getInt("z")
            );
            long timestamp = posTag.getLong("time");

            registry.activeFires.add(pos);
            registry.fireTimestamps.put(pos, timestamp);

            // Only positions that are also active can be assigned, because every loaded assigned
            // position was just added to activeFires.
            if (posTag.getBoolean("assigned")) {
                registry.assignedFires.add(pos);
            }
        }

        return registry;
    }

    public static FireRegistry get(ServerLevel level) {
        // One registry per level's data storage; the first call creates an empty registry and
        // later calls return the same instance or load it from disk.
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(FireRegistry::new, FireRegistry::load),
            DATA_NAME
        );
    }

    /**
     * Save to NBT.
     */
    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        ListTag listTag = new ListTag();

        for (BlockPos pos : activeFires) {
            CompoundTag posTag = new CompoundTag();
            posTag.putInt("x", pos.getX());
            posTag.putInt("y", pos.getY());
            posTag.putInt("z", pos.getZ());
            // A position with no timestamp is written as time 0 instead of being dropped.
            posTag.putLong("time", fireTimestamps.getOrDefault(pos, 0L));
            posTag.putBoolean("assigned", assignedFires.contains(pos));
            listTag.add(posTag);
        }

        tag.put("fires", listTag);
        return tag;
    }

    /**
     * Register a new fire.
     *
     * @param pos The fire position
     * @param gameTime Current game tick
     */
    public void registerFire(BlockPos pos, long gameTime) {
        // Registering an already active position keeps its original timestamp and does not mark
        // the data dirty.
        if (activeFires.add(pos)) {
            fireTimestamps.put(pos, gameTime);
            setDirty();
            LOGGER.debug("Fire registered at {}", pos);
        }
    }

    /**
     * Unregister a fire (extinguished).
     *
     * @param pos The fire position
     */
    public void extinguishFire(BlockPos pos) {
        // Removing the assignment together with the fire keeps assignedFires a subset of
        // activeFires.
        if (activeFires.remove(pos)) {
            fireTimestamps.remove(pos);
            assignedFires.remove(pos);
            setDirty();
            LOGGER.debug("Fire extinguished at {}", pos);
        }
    }

    /**
     * Assign a fire to a firefighter.
     *
     * @param pos Fire position
     * @param responderId Responder UUID
     * @return true if assigned successfully
     */
    public boolean assignFireToResponder(BlockPos pos, UUID responderId) {
        // The check and the add are two separate steps, so two concurrent callers can both see the
        // fire as free and both get true; responderId is only logged, not stored.
        if (activeFires.contains(pos) && !assignedFires.contains(pos)) {
            assignedFires.add(pos);
            setDirty();
            LOGGER.info("Fire at {} assigned to responder {}", pos, responderId);
            return true;
        }
        return false;
    }

    /**
     * Unassign a fire.
     *
     * @param pos Fire position
     */
    public void unassignFire(BlockPos pos) {
        // Unknown or unassigned positions are ignored without marking dirty.
        if (assignedFires.remove(pos)) {
            setDirty();
        }
    }

    /**
     * Get the nearest unassigned fire to a position.
     *
     * @param from Starting position
     * @param maxDistance Maximum search radius
     * @return Nearest unassigned fire, or null
     */
    public BlockPos getNearestUnassignedFire(BlockPos from, double maxDistance) {
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        for (BlockPos firePos : activeFires) {
            if (assignedFires.contains(firePos)) {
                continue;
            }

            double dist = from.distSqr(firePos);
            // Compares squared distances to avoid a square root, e.g. maxDistance 16 allows
            // distSqr up to 256; a negative maxDistance behaves like its absolute value.
            if (dist < nearestDist && dist <= maxDistance * maxDistance) {
                nearestDist = dist;
                nearest = firePos;
            }
        }

        return nearest;
    }

    /**
     * Get all unassigned fires.
     */
    public List<BlockPos> getUnassignedFires() {
        List<BlockPos> unassigned = new ArrayList<>();
        for (BlockPos pos : activeFires) {
            if (!assignedFires.contains(pos)) {
                unassigned.add(pos);
            }
        }
        return unassigned;
    }

    /**
     * Get all active fires.
     */
    public Set<BlockPos> getAllFires() {
        // Read-only view of the live set, so callers see later changes as they happen.
        return Collections.unmodifiableSet(activeFires);
    }

    /**
     * Check if a position has an active fire.
     */
    public boolean hasFire(BlockPos pos) {
        return activeFires.contains(pos);
    }

    /**
     * Check if a fire is assigned.
     */
    public boolean isFireAssigned(BlockPos pos) {
        return assignedFires.contains(pos);
    }

    /**
     * Get count of active fires.
     */
    public int getFireCount() {
        return activeFires.size();
    }

    /**
     * Get count of unassigned fires.
     */
    public int getUnassignedFireCount() {
        // Correct only while every assigned fire is also active, which the removal paths keep.
        return activeFires.size() - assignedFires.size();
    }

    /**
     * Clean up stale/invalid entries.
     * This can remove fires that no longer exist in the world.
     *
     * @param level The world level for validation
     */
    public void cleanupStaleEntries(ServerLevel level) {
        Iterator<BlockPos> iterator = activeFires.iterator();
        while (iterator.hasNext()) {
            BlockPos pos = iterator.next();

            // Check if chunk is loaded before validating
            if (!level.isLoaded(pos)) {
                continue;
            }

            // Verify fire still exists
            BlockState state = level.getBlockState(pos);
            if (!state.is(Blocks.FIRE) &&
                !state.is(Blocks.SOUL_FIRE)) {
                // Fire is gone, remove from registry
                iterator.remove();
                fireTimestamps.remove(pos);
                assignedFires.remove(pos);
                setDirty();
            }
        }
    }
}
