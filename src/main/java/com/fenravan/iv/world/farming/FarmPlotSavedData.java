/*
 * Keeps each level's farm plots, indexed by plot id, by owner and by chunk, and persists them. An
 * owner has at most one plot, and a chunk holds at most 32 plots. `load` accepts the stored list
 * only as a whole: one undecodable or conflicting entry yields an empty store. `upsert` first
 * checks chunk capacity, then removes the plot with the same id and the owner's previous plot, and
 * then inserts the new one. Because of this order, a rejected plot leaves the three maps
 * unchanged.
 */
package com.fenravan.iv.world.farming;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;

/**
 * Level-scoped authority for farm plot objects.
 *
 * <p>The map is the only mutable rectangle store. Owner and chunk indexes contain
 * plot identifiers only.</p>
 */
public final class FarmPlotSavedData extends SavedData {
    /**
     * Key under which the level's data storage files this object.
     */
    public static final String DATA_NAME = "iv_farm_plots";
    /**
     * A stored version other than this one makes `load` discard every saved plot.
     */
    private static final int VERSION = 1;
    private static final String VERSION_KEY = "version";
    private static final String PLOTS_KEY = "plots";

    /**
     * Insertion order decides the order in which `save` writes plots. An upserted plot is removed
     * and reinserted, so it moves to the end.
     */
    private final Map<UUID, FarmPlot> plotsById = new LinkedHashMap<>();
    /**
     * Maps an owner to their single plot id; the owner index holds ids only.
     */
    private final Map<UUID, UUID> plotIdByOwner = new LinkedHashMap<>();
    /**
     * Keyed by `ChunkPos.toLong()`; a chunk whose set becomes empty is removed from the map.
     */
    private final Map<Long, LinkedHashSet<UUID>> plotIdsByChunk = new LinkedHashMap<>();

    /**
     * Returns the level's cached instance, loading it from storage or creating an empty one on
     * first access.
     */
    public static FarmPlotSavedData get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new Factory<>(FarmPlotSavedData::new, FarmPlotSavedData::load),
                DATA_NAME
        );
    }

    public static FarmPlotSavedData load(CompoundTag tag, HolderLookup.Provider provider) {
        FarmPlotSavedData data = new FarmPlotSavedData();
        // A missing or mismatched version, or a missing plot list, gives an empty store.
        if (!tag.contains(VERSION_KEY, Tag.TAG_INT) || tag.getInt(VERSION_KEY) != VERSION
                || !tag.contains(PLOTS_KEY, Tag.TAG_LIST)) {
            return data;
        }
        ListTag plots = tag.getList(PLOTS_KEY, Tag.TAG_COMPOUND);
        List<FarmPlot> loaded = new ArrayList<>(plots.size());
        Set<UUID> loadedIds = new HashSet<>();
        Set<UUID> loadedOwners = new HashSet<>();
        Map<Long, Integer> loadedChunkCounts = new HashMap<>();
        // Returns a fresh empty store at the first plot that fails to decode or collides with an
        // earlier plot by id, owner or a full chunk.
        for (int index = 0; index < plots.size(); index++) {
            Optional<FarmPlot> plot = FarmPlotNbt.load(plots.getCompound(index));
            if (plot.isEmpty() || !canInsertLoaded(plot.get(), loadedIds, loadedOwners, loadedChunkCounts)) {
                return new FarmPlotSavedData();
            }
            loaded.add(plot.get());
            loadedIds.add(plot.get().id());
            loadedOwners.add(plot.get().owner());
            for (long chunkKey : plot.get().chunkKeys()) {
                loadedChunkCounts.merge(chunkKey, 1, Integer::sum);
            }
        }
        // Plots are inserted only after the whole list has passed, so the returned store is never
        // partly filled.
        for (FarmPlot plot : loaded) {
            data.insertUnchecked(plot);
        }
        return data;
    }

    public Optional<FarmPlot> byId(UUID plotId) {
        return Optional.ofNullable(plotsById.get(plotId));
    }

    public Optional<FarmPlot> byOwner(UUID owner) {
        UUID plotId = plotIdByOwner.get(owner);
        return plotId == null ? Optional.empty() : byId(plotId);
    }

    public Collection<FarmPlot> allPlots() {
        return Collections.unmodifiableCollection(plotsById.values());
    }

    /**
     * Ids with no entry in `plotsById` are skipped; the result is an immutable copy in set order.
     */
    public List<FarmPlot> plotsInChunk(ChunkPos chunkPos) {
        Set<UUID> plotIds = plotIdsByChunk.get(chunkPos.toLong());
        if (plotIds == null || plotIds.isEmpty()) {
            return List.of();
        }
        List<FarmPlot> plots = new ArrayList<>(plotIds.size());
        for (UUID plotId : plotIds) {
            FarmPlot plot = plotsById.get(plotId);
            if (plot != null) {
                plots.add(plot);
            }
        }
        return List.copyOf(plots);
    }

    public void upsert(FarmPlot plot) {
        Objects.requireNonNull(plot, "plot");
        FarmPlot currentById = plotsById.get(plot.id());
        FarmPlot currentByOwner = byOwner(plot.owner()).orElse(null);
        // Holds at most two ids, the plot with the same id and the owner's current plot, and these
        // may be the same plot.
        Set<UUID> replacedIds = new HashSet<>(2);
        if (currentById != null) {
            replacedIds.add(currentById.id());
        }
        if (currentByOwner != null) {
            replacedIds.add(currentByOwner.id());
        }
        // Capacity is checked before any removal, so an exception here leaves the store untouched.
        // If a chunk holds 32 ids and one of them is being replaced, `retained` is 31 and the
        // upsert goes ahead. If none is replaced, `retained` stays 32 and the method throws.
        for (long chunkKey : plot.chunkKeys()) {
            LinkedHashSet<UUID> existingIds = plotIdsByChunk.get(chunkKey);
            int retained = existingIds == null ? 0 : existingIds.size();
            if (existingIds != null) {
                for (UUID replacedId : replacedIds) {
                    if (existingIds.contains(replacedId)) {
                        retained--;
                    }
                }
            }
            if (retained >= 32) {
                throw new IllegalStateException("Farm plot chunk already contains 32 plots");
            }
        }
        if (currentById != null) {
            removeInternal(currentById);
        }
        // A plot with the same id was already removed above.
        if (currentByOwner != null && !currentByOwner.id().equals(plot.id())) {
            removeInternal(currentByOwner);
        }
        insertUnchecked(plot);
        setDirty();
    }

    /**
     * An unknown id returns false and does not mark the data dirty.
     */
    public boolean remove(UUID plotId) {
        FarmPlot existing = plotsById.get(plotId);
        if (existing == null) {
            return false;
        }
        removeInternal(existing);
        setDirty();
        return true;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        tag.putInt(VERSION_KEY, VERSION);
        ListTag plots = new ListTag();
        for (FarmPlot plot : plotsById.values()) {
            plots.add(FarmPlotNbt.save(plot));
        }
        tag.put(PLOTS_KEY, plots);
        return tag;
    }

    /**
     * Applies the same rules as `upsert` to plots already read in this load: no repeated id, no
     * repeated owner, and no chunk past 32.
     */
    private static boolean canInsertLoaded(
            FarmPlot candidate,
            Set<UUID> loadedIds,
            Set<UUID> loadedOwners,
            Map<Long, Integer> loadedChunkCounts
    ) {
        if (loadedIds.contains(candidate.id()) || loadedOwners.contains(candidate.owner())) {
            return false;
        }
        for (long chunkKey : candidate.chunkKeys()) {
            if (loadedChunkCounts.getOrDefault(chunkKey, 0) >= 32) {
                return false;
            }
        }
        return true;
    }

    /**
     * Does no checks of its own, so callers must rule out id and owner collisions first.
     */
    private void insertUnchecked(FarmPlot plot) {
        plotsById.put(plot.id(), plot);
        plotIdByOwner.put(plot.owner(), plot.id());
        for (long chunkKey : plot.chunkKeys()) {
            plotIdsByChunk.computeIfAbsent(chunkKey, ignored -> new LinkedHashSet<>()).add(plot.id());
        }
    }

    private void removeInternal(FarmPlot plot) {
        plotsById.remove(plot.id());
        // The two-argument remove drops the owner entry only while it still points at this plot
        // id.
        plotIdByOwner.remove(plot.owner(), plot.id());
        for (long chunkKey : plot.chunkKeys()) {
            LinkedHashSet<UUID> ids = plotIdsByChunk.get(chunkKey);
            if (ids == null) {
                continue;
            }
            ids.remove(plot.id());
            if (ids.isEmpty()) {
                plotIdsByChunk.remove(chunkKey);
            }
        }
    }
}
