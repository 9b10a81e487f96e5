package com.fenravan.iv.registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * World-saved record of mine shafts: each shaft's head position, the owner it
 * belongs to, and the depth it reached so far.
 */
public class MineShaftRegistry extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(MineShaftRegistry.class);
    private static final String DATA_NAME = "iv_mine_shafts";

    /**
     * Cap on tracked shafts per owner. When full, the owner's shallowest existing
     * shaft is forgotten to make room for a new one.
     */
    private static final int MAX_SHAFTS_PER_OWNER = 32;

    /** A registered shaft: its head position, the owner, the depth reached. */
    public record Shaft(BlockPos head, UUID owner, int depth) {}

    /** Keyed by the head position's long form — at most one shaft per head. */
    private final Map<Long, Shaft> shafts = new ConcurrentHashMap<>();

    /**
     * Loads the registry from level storage under DATA_NAME, or creates an empty one, once per
     * level.
     */
    public static MineShaftRegistry get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(MineShaftRegistry::new, MineShaftRegistry::load), DATA_NAME);
    }

    public static MineShaftRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        MineShaftRegistry registry = new MineShaftRegistry();
        ListTag list = tag.getList("shafts", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = list.getCompound(i);
            // Entries without an owner are dropped, because every Shaft must have one.
            if (!entry.hasUUID("owner")) continue;
            // The map key is the packed position, so it must equal head.asLong(), the key save
            // writes.
            long packed = entry.getLong("pos");
            registry.shafts.put(packed, new Shaft(BlockPos.of(packed), entry.getUUID("owner"),
                    entry.getInt("depth")));
        }
        return registry;
    }

    @Override
    public @NotNull CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        ListTag list = new ListTag();
        for (Shaft shaft : shafts.values()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", shaft.head().asLong());
            entry.putUUID("owner", shaft.owner());
            entry.putInt("depth", shaft.depth());
            list.add(entry);
        }
        tag.put("shafts", list);
        return tag;
    }

    /** Records a shaft head, keeping the deeper of two records that share a head position.
     *  A new head for an owner that already holds {@link #MAX_SHAFTS_PER_OWNER} shafts
     *  displaces that owner's shallowest one. Null head or owner is ignored. */
    public void remember(BlockPos head, UUID owner, int depth) {
        if (head == null || owner == null) return;
        long key = head.asLong();
        Shaft previous = shafts.get(key);
        // An equal or shallower depth at an existing head changes nothing and does not mark the
        // data dirty.
        if (previous != null && previous.depth() >= depth) return;
        // The cap is checked only for a new head; deepening an existing shaft never evicts one.
        // Counting scans every shaft, so the cost grows with the total number of shafts.
        if (previous == null && countFor(owner) >= MAX_SHAFTS_PER_OWNER) {
            forgetShallowestFor(owner);
        }
        // The position is stored as an immutable copy so a caller's mutable BlockPos cannot move
        // the stored head later.
        shafts.put(key, new Shaft(head.immutable(), owner, depth));
        setDirty();
        if (previous == null) LOGGER.info("[MineShaft] Registered shaft at {} for owner {}", head, owner);
    }

    /** Removes the shaft at this head. */
    public void forget(BlockPos head) {
        if (head != null && shafts.remove(head.asLong()) != null) setDirty();
    }

    /**
     * The nearest shaft owned by {@code owner} within {@code radius} blocks of {@code from},
     * or {@code null}.
     */
    public @Nullable Shaft findNearest(BlockPos from, UUID owner, int radius) {
        if (from == null || owner == null) return null;
        // Compared as squared distances so no square root is taken; radius 10 allows distSqr up to
        // 100.
        double maxDistSqr = (double) radius * radius;
        Shaft best = null;
        double bestDistSqr = Double.MAX_VALUE;
        for (Shaft shaft : shafts.values()) {
            if (!owner.equals(shaft.owner())) continue;
            double distSqr = shaft.head().distSqr(from);
            // With equal distances the first one found wins, and the iteration order of the map is
            // not defined.
            if (distSqr <= maxDistSqr && distSqr < bestDistSqr) {
                best = shaft;
                bestDistSqr = distSqr;
            }
        }
        return best;
    }

    /** How many shafts {@code owner} currently has on record. */
    private int countFor(UUID owner) {
        int count = 0;
        for (Shaft shaft : shafts.values()) {
            if (owner.equals(shaft.owner())) count++;
        }
        return count;
    }

    /** Forgets the shallowest shaft {@code owner} holds to make room for a new one. */
    private void forgetShallowestFor(UUID owner) {
        Shaft weakest = null;
        for (Shaft shaft : shafts.values()) {
            // The strict less-than keeps the first of several shafts at equal minimum depth, in
            // map iteration order.
            if (owner.equals(shaft.owner()) && (weakest == null || shaft.depth() < weakest.depth())) {
                weakest = shaft;
            }
        }
        // No setDirty here; only remember calls this, and it marks the data dirty right after its
        // put.
        if (weakest != null) shafts.remove(weakest.head().asLong());
    }

    /** Snapshot of every tracked shaft. */
    public List<Shaft> all() {
        return new ArrayList<>(shafts.values());
    }

    public int size() {
        return shafts.size();
    }
}
