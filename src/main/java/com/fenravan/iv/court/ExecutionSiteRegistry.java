/*
 * Keeps a per-level saved index of execution sites by city owner and execution method. Two maps
 * hold the same entries in both directions: byCity gives the positions a city has for a method,
 * and positionIndex gives the city and method of a position, so each position belongs to at most
 * one pair. register and unregister update both maps and mark the data dirty; save writes only
 * positionIndex, and load rebuilds both maps from it. rescanLoadedCitySites calls
 * registerExecutionOwner on each site in a city's loaded chunks.
 */
package com.fenravan.iv.court;

import com.fenravan.iv.economy.ChunkOwnership;
import com.fenravan.iv.world.level.block.entity.ExecutionSiteBlockEntity;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

public class ExecutionSiteRegistry extends SavedData {

    private static final String DATA_NAME = "iv_execution_site_registry";

    /**
     * Nested city to method to positions; removeFromCity prunes empty sets and maps, so every
     * stored key has at least one position.
     */
    private final Map<UUID, EnumMap<Sentence.ExecutionMethod, Set<BlockPos>>> byCity = new HashMap<>();
    private final Map<BlockPos, SiteKey> positionIndex = new HashMap<>();

    /**
     * Returns the level's shared instance, created empty or loaded from DATA_NAME on first access.
     */
    public static ExecutionSiteRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new Factory<>(ExecutionSiteRegistry::new, ExecutionSiteRegistry::load),
            DATA_NAME);
    }

    public void register(UUID cityOwnerId, Sentence.ExecutionMethod method, BlockPos pos) {
        if (cityOwnerId == null || method == null || pos == null) return;

        // Copies to an immutable position so that a MutableBlockPos passed in cannot alter a map
        // key later.
        BlockPos immutablePos = pos.immutable();
        SiteKey existing = positionIndex.get(immutablePos);
        // Re-registering with the same city and method changes nothing; a different pair moves the
        // position, removing it from its old city and method first.
        if (existing != null && existing.matches(cityOwnerId, method)) return;

        if (existing != null) {
            removeFromCity(existing.cityOwnerId, existing.method, immutablePos);
        }

        boolean changed = byCity
            .computeIfAbsent(cityOwnerId, ignored -> new EnumMap<>(Sentence.ExecutionMethod.class))
            .computeIfAbsent(method, ignored -> new HashSet<>())
            .add(immutablePos);

        positionIndex.put(immutablePos, new SiteKey(cityOwnerId, method));
        // Marks dirty when the set gained the position or an old entry was moved.
        if (changed || existing != null) setDirty();
    }

    public void unregister(BlockPos pos) {
        if (pos == null) return;

        BlockPos immutablePos = pos.immutable();
        SiteKey existing = positionIndex.remove(immutablePos);
        // Unknown positions are ignored without marking dirty.
        if (existing == null) return;

        removeFromCity(existing.cityOwnerId, existing.method, immutablePos);
        setDirty();
    }

    public Set<BlockPos> getPositions(UUID cityOwnerId, Sentence.ExecutionMethod method) {
        if (cityOwnerId == null || method == null) return Collections.emptySet();

        EnumMap<Sentence.ExecutionMethod, Set<BlockPos>> byMethod = byCity.get(cityOwnerId);
        if (byMethod == null) return Collections.emptySet();

        Set<BlockPos> positions = byMethod.get(method);
        // Returns an unmodifiable view of the live set, not a copy, so callers must not unregister
        // while iterating it.
        return positions == null ? Collections.emptySet() : Collections.unmodifiableSet(positions);
    }

    public boolean hasPositions(UUID cityOwnerId, Sentence.ExecutionMethod method) {
        if (cityOwnerId == null || method == null) return false;

        EnumMap<Sentence.ExecutionMethod, Set<BlockPos>> byMethod = byCity.get(cityOwnerId);
        if (byMethod == null) return false;

        Set<BlockPos> positions = byMethod.get(method);
        return positions != null && !positions.isEmpty();
    }

    /**
     * Durchsucht die geladenen Chunks der Stadt nach Hinrichtungsorten und laesst sie sich neu registrieren.
     * Liefert die Anzahl der gefundenen Orte, die dieser Stadt gehoeren.
     */
    public int rescanLoadedCitySites(ServerLevel level, UUID cityOwnerId) {
        // Visits only chunks already loaded, since getChunkNow returns null for others. Counts the
        // sites that report this city owner after registerExecutionOwner, whatever their method.
        if (level == null || cityOwnerId == null) return 0;

        int registered = 0;
        for (ChunkPos chunkPos : ChunkOwnership.getOwnedChunks(cityOwnerId)) {
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
            if (chunk == null) continue;

            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                if (!(blockEntity instanceof ExecutionSiteBlockEntity site)) continue;

                site.registerExecutionOwner(level);
                if (cityOwnerId.equals(site.getCityOwnerId())) {
                    registered++;
                }
            }
        }

        return registered;
    }

    /**
     * Prunes an emptied method set and then an emptied city entry, keeping every stored key
     * non-empty.
     */
    private void removeFromCity(UUID cityOwnerId, Sentence.ExecutionMethod method, BlockPos pos) {
        EnumMap<Sentence.ExecutionMethod, Set<BlockPos>> byMethod = byCity.get(cityOwnerId);
        if (byMethod == null) return;

        Set<BlockPos> positions = byMethod.get(method);
        if (positions != null) {
            positions.remove(pos);
            if (positions.isEmpty()) byMethod.remove(method);
        }

        if (byMethod.isEmpty()) byCity.remove(cityOwnerId);
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        // Each entry stores the position as a packed long, plus the owner and method name.
        for (Map.Entry<BlockPos, SiteKey> entry : positionIndex.entrySet()) {
            CompoundTag siteTag = new CompoundTag();
            siteTag.putLong("Pos", entry.getKey().asLong());
            siteTag.putUUID("CityOwnerId", entry.getValue().cityOwnerId);
            siteTag.putString("Method", entry.getValue().method.name());
            list.add(siteTag);
        }
        tag.put("ExecutionSites", list);
        return tag;
    }

    public static ExecutionSiteRegistry load(CompoundTag tag, HolderLookup.Provider registries) {
        ExecutionSiteRegistry registry = new ExecutionSiteRegistry();
        // A tag without the list yields an empty registry.
        if (!tag.contains("ExecutionSites", Tag.TAG_LIST)) return registry;

        ListTag list = tag.getList("ExecutionSites", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag siteTag = list.getCompound(i);
            // Entries lacking an owner or a method are dropped.
            if (!siteTag.contains("CityOwnerId") || !siteTag.contains("Method")) continue;

            Sentence.ExecutionMethod method = safeMethod(siteTag.getString("Method"));
            UUID cityOwnerId = siteTag.getUUID("CityOwnerId");
            BlockPos pos = BlockPos.of(siteTag.getLong("Pos"));

            registry.byCity
                .computeIfAbsent(cityOwnerId, ignored -> new EnumMap<>(Sentence.ExecutionMethod.class))
                .computeIfAbsent(method, ignored -> new HashSet<>())
                .add(pos);
            registry.positionIndex.put(pos, new SiteKey(cityOwnerId, method));
        }

        return registry;
    }

    /**
     * Unknown or null names fall back to HACKBLOCK, so an unrecognized stored method reassigns the
     * site to HACKBLOCK instead of failing the load.
     */
    private static Sentence.ExecutionMethod safeMethod(String name) {
        try {
            return Sentence.ExecutionMethod.valueOf(name);
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return Sentence.ExecutionMethod.HACKBLOCK;
        }
    }

    /**
     * Value stored per position; matches compares the method by identity and the owner with
     * equals.
     */
    private static final class SiteKey {
        private final UUID cityOwnerId;
        private final Sentence.ExecutionMethod method;

        private SiteKey(UUID cityOwnerId, Sentence.ExecutionMethod method) {
            this.cityOwnerId = cityOwnerId;
            this.method = method;
        }

        private boolean matches(UUID cityOwnerId, Sentence.ExecutionMethod method) {
            return this.method == method && this.cityOwnerId.equals(cityOwnerId);
        }
    }
}
