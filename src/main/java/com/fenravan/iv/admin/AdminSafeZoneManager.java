package com.fenravan.iv.admin;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.level.ChunkPos;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages admin-protected "safe zones".
 * Admins select a rectangle of chunks by marking two corners, which flags them as protected.
 */
public class AdminSafeZoneManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(AdminSafeZoneManager.class);

    // Protected chunks - packed chunk coords (ChunkPos.asLong)
    private static final Set<Long> protectedChunks = ConcurrentHashMap.newKeySet();

    // Selection state per player
    private static final Map<UUID, ChunkPos> selectionCorner1 = new ConcurrentHashMap<>();
    /**
     * A missing entry means not selecting; disableSelectionMode removes the entry instead of
     * storing false.
     */
    private static final Map<UUID, Boolean> selectionMode = new ConcurrentHashMap<>();

    // ── Selection API ─────────────────────────────────────────────────────

    /**
     * Check if a player is in selection mode.
     */
    public static boolean isInSelectionMode(UUID playerUUID) {
        return selectionMode.getOrDefault(playerUUID, false);
    }

    /**
     * Toggle selection mode for a player.
     * When entering selection mode, clears any existing corner.
     */
    public static void toggleSelectionMode(UUID playerUUID) {
        // Entering selection mode clears a stale first corner, so the next mark always starts a
        // new rectangle.
        boolean current = selectionMode.getOrDefault(playerUUID, false);
        selectionMode.put(playerUUID, !current);
        if (!current) {
            selectionCorner1.remove(playerUUID);
        }
    }

    /**
     * Disable selection mode for a player.
     */
    public static void disableSelectionMode(UUID playerUUID) {
        selectionMode.remove(playerUUID);
        selectionCorner1.remove(playerUUID);
    }

    /**
     * Mark a corner: first call sets corner 1, second call sets corner 2
     * and creates the zone (or, in remove mode, frees it).
     * Returns: 0 = corner 1 set, 1 = zone created, -1 = not in selection mode
     */
    public static int markCorner(UUID playerUUID, ChunkPos chunkPos, boolean remove) {
        if (!isInSelectionMode(playerUUID)) {
            return -1;
        }

        ChunkPos corner1 = selectionCorner1.get(playerUUID);
        if (corner1 == null) {
            // First corner
            selectionCorner1.put(playerUUID, chunkPos);
            return 0;
        } else {
            // Second corner - create zone
            ChunkPos corner2 = chunkPos;

            // Corners may be given in any order; min/max normalizes them, and both bounds are
            // inclusive. Corners (2,5) and (0,3) give a 3x3 block of 9 chunks.
            int minX = Math.min(corner1.x, corner2.x);
            int maxX = Math.max(corner1.x, corner2.x);
            int minZ = Math.min(corner1.z, corner2.z);
            int maxZ = Math.max(corner1.z, corner2.z);

            // Counts every chunk in the rectangle, including ones that were already protected.
            int count = 0;
            for (int cx = minX; cx <= maxX; cx++) {
                for (int cz = minZ; cz <= maxZ; cz++) {
                    if (remove) protectedChunks.remove(ChunkPos.asLong(cx, cz));
                    else protectedChunks.add(ChunkPos.asLong(cx, cz));
                    count++;
                }
            }

            LOGGER.info("Admin safe zone created: ({},{}) to ({},{}) — {} chunks protected",
                minX, minZ, maxX, maxZ, count);

            // After a zone is made, selection mode turns off and the corner is dropped, so the
            // next zone needs a new toggle.
            selectionCorner1.remove(playerUUID);
            selectionMode.put(playerUUID, false);
            return 1;
        }
    }

    // ── Protection API ────────────────────────────────────────────────────

    /**
     * Check if a chunk is flagged as an admin safe zone.
     */
    public static boolean isAdminSafeZone(ChunkPos chunkPos) {
        return protectedChunks.contains(chunkPos.toLong());
    }

    /**
     * Check if a chunk is flagged as an admin safe zone (raw long).
     */
    public static boolean isAdminSafeZone(long chunkKey) {
        return protectedChunks.contains(chunkKey);
    }

    /**
     * Remove a chunk from the safe zone.
     */
    public static boolean removeChunk(ChunkPos chunkPos) {
        return protectedChunks.remove(chunkPos.toLong());
    }

    /**
     * Remove all chunks in a rectangle.
     */
    public static int removeZone(ChunkPos corner1, ChunkPos corner2) {
        int minX = Math.min(corner1.x, corner2.x);
        int maxX = Math.max(corner1.x, corner2.x);
        int minZ = Math.min(corner1.z, corner2.z);
        int maxZ = Math.max(corner1.z, corner2.z);

        int count = 0;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                // Only chunks that were actually protected are counted, so the result can be lower
                // than the rectangle area.
                if (protectedChunks.remove(ChunkPos.asLong(cx, cz))) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Clear all protected chunks.
     */
    public static void clearAll() {
        protectedChunks.clear();
    }

    /**
     * Get the number of currently protected chunks.
     */
    public static int getProtectedCount() {
        return protectedChunks.size();
    }

    // ── Persistence ───────────────────────────────────────────────────────

    /**
     * Save all protected chunks to a CompoundTag.
     */
    public static CompoundTag save() {
        // Each chunk is stored as unpacked x/z ints, so the saved data does not depend on the
        // packed long layout.
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (long key : protectedChunks) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("x", ChunkPos.getX(key));
            entry.putInt("z", ChunkPos.getZ(key));
            list.add(entry);
        }
        tag.put("chunks", list);
        return tag;
    }

    /**
     * Load protected chunks from a CompoundTag.
     */
    public static void load(CompoundTag tag) {
        // Load replaces the whole set, and a tag without "chunks" leaves no zones.
        protectedChunks.clear();
        if (tag.contains("chunks")) {
            ListTag list = tag.getList("chunks", net.minecraft.nbt.Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                protectedChunks.add(ChunkPos.asLong(entry.getInt("x"), entry.getInt("z")));
            }
        }
        LOGGER.info("Loaded {} admin safe zone chunks", protectedChunks.size());
    }
}
