/*
 * Persists, per owner, snapshots of interrupted Town Hall construction as SavedData kept in the
 * overworld's data storage. One store therefore serves every dimension, and each entry records its
 * own dimension string. copySnapshot is the single gate for snapshot data: it keeps only the Town
 * Hall fields, removes duplicate positions and rejects oversized or out-of-range lists. The
 * Recovery constructor, recordInterrupted and load all pass snapshots through it. Entries are
 * keyed by owner and then by a random id. recordInterrupted replaces the entry at the same
 * dimension and anchor, find and findNearest look only within the caller's dimension, and claim
 * removes an entry.
 */
package com.fenravan.iv.citizen;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Bounded, owner-scoped store of interrupted Town Hall construction snapshots.
 * Entries survive worker replacement and are removed when claimed.
 */
public final class RentalTownHallRecoveryStore extends SavedData {
    private static final String DATA_NAME = "iv_rental_townhall_recovery";
    /**
     * The owner, per-owner and total caps apply only when a new site is added; replacing an
     * existing site is always allowed.
     */
    private static final int MAX_PER_OWNER = 128;
    private static final int MAX_OWNERS = 256;
    private static final int MAX_TOTAL = 4096;
    private static final int MAX_COMPLETED = 8192;
    private static final int MAX_TEMPORARY_ACCESS = 4096;
    private static final int MAX_ACCESS_HORIZONTAL_DISTANCE = 64;
    private static final int MAX_ACCESS_VERTICAL_DISTANCE = 64;
    private static final int MAX_PALETTE_LENGTH = 4096;
    /**
     * findNearest clamps any larger requested radius to this value.
     */
    private static final int MAX_QUERY_RADIUS = 4096;

    /**
     * requireContext compares levels against this server by reference and rejects levels from any
     * other server instance.
     */
    private final MinecraftServer server;

    /** Immutable persisted recovery entry; the snapshot is copied in and out. */
    public record Recovery(UUID id, UUID owner, UUID previousWorker,
                           String dimension, BlockPos anchor, CompoundTag snapshot) {
        /**
         * Throws NullPointerException for a missing id, owner, worker or anchor. Throws
         * IllegalArgumentException when the dimension is not a canonical resource location, when
         * the snapshot fails copySnapshot, or when its TargetBuildPos differs from the anchor.
         */
        public Recovery(UUID id, UUID owner, UUID previousWorker, String dimension,
                        BlockPos anchor, CompoundTag snapshot) {
            this.id = Objects.requireNonNull(id, "id");
            this.owner = Objects.requireNonNull(owner, "owner");
            this.previousWorker = Objects.requireNonNull(previousWorker, "previousWorker");
            if (!validDimension(dimension)) {
                throw new IllegalArgumentException("Invalid dimension");
            }
            this.dimension = dimension;
            this.anchor = Objects.requireNonNull(anchor, "anchor").immutable();
            snapshot = copySnapshot(snapshot);
            if (snapshot == null
                    || !this.anchor.equals(BlockPos.of(snapshot.getLong("TargetBuildPos")))) {
                throw new IllegalArgumentException("Invalid Town Hall snapshot");
            }
            this.snapshot = snapshot;
        }
        /**
         * Returns a fresh copy on every call, so callers cannot change the stored snapshot through
         * it.
         */
        public CompoundTag snapshot() { return snapshot.copy(); }
    }

    /**
     * Insertion-ordered at both levels, so save writes entries in the order they were added, and
     * load keeps the earliest records when caps are reached. total must equal the sum of all
     * per-owner map sizes and is adjusted on every put and remove.
     */
    private final Map<UUID, LinkedHashMap<UUID, Recovery>> entries = new LinkedHashMap<>();
    private int total;
    private RentalTownHallRecoveryStore(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
    }

    /**
     * Every level resolves to the same overworld instance. On first access after a restart, the
     * instance is built from the saved tag through load. Throws when called off the server thread.
     */
    public static RentalTownHallRecoveryStore get(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        MinecraftServer server = level.getServer();
        if (!server.isSameThread()) {
            throw new IllegalStateException("Town Hall recovery requires server thread");
        }
        return server.overworld().getDataStorage().computeIfAbsent(new SavedData.Factory<>(
                () -> new RentalTownHallRecoveryStore(server),
                (tag, lookup) -> load(server, tag)), DATA_NAME);
    }

    /**
     * Returns null for any malformed input instead of repairing it. MaterialPalette,
     * CompletedBlueprintBlocks and TemporaryBuildAccess may be absent, but when present they must
     * have the right tag type. The result always contains the blueprint id, target, palette (an
     * empty string when absent) and completed list, and contains TemporaryBuildAccess only when
     * non-empty; all other keys are dropped.
     */
    public static CompoundTag copySnapshot(CompoundTag source) {
        if (source == null || !source.contains("ActiveBlueprintId", Tag.TAG_STRING)
                || !"townhall".equals(source.getString("ActiveBlueprintId"))
                || !source.contains("TargetBuildPos", Tag.TAG_LONG)
                || (source.contains("MaterialPalette")
                        && !source.contains("MaterialPalette", Tag.TAG_STRING))
                || source.getString("MaterialPalette").length() > MAX_PALETTE_LENGTH
                || (source.contains("CompletedBlueprintBlocks")
                        && !source.contains("CompletedBlueprintBlocks", Tag.TAG_LIST))
                || (source.contains("TemporaryBuildAccess")
                        && !source.contains("TemporaryBuildAccess", Tag.TAG_LIST))) {
            return null;
        }
        // getList with an element type yields an empty list when the stored list holds another
        // type, so the raw element type is checked separately; without that check a list of
        // non-compounds would pass as empty.
        ListTag input = source.getList("CompletedBlueprintBlocks", Tag.TAG_COMPOUND);
        if (input.size() > MAX_COMPLETED) return null;
        if (source.get("CompletedBlueprintBlocks") instanceof ListTag raw
                && !raw.isEmpty() && raw.getElementType() != Tag.TAG_COMPOUND) return null;
        ListTag completed = new ListTag();
        // Duplicate positions keep their first occurrence and list order, and are otherwise
        // dropped silently.
        Set<Long> seen = new LinkedHashSet<>();
        for (int i = 0; i < input.size(); i++) {
            CompoundTag value = input.getCompound(i);
            // One element without a long "pos" rejects the whole snapshot.
            if (!value.contains("pos", Tag.TAG_LONG)) return null;
            long pos = value.getLong("pos");
            if (seen.add(pos)) {
                CompoundTag item = new CompoundTag();
                item.putLong("pos", pos);
                completed.add(item);
            }
        }
        ListTag accessInput = source.getList("TemporaryBuildAccess", Tag.TAG_COMPOUND);
        if (accessInput.size() > MAX_TEMPORARY_ACCESS) return null;
        if (source.get("TemporaryBuildAccess") instanceof ListTag raw
                && !raw.isEmpty() && raw.getElementType() != Tag.TAG_COMPOUND) return null;
        BlockPos anchor = BlockPos.of(source.getLong("TargetBuildPos"));
        ListTag access = new ListTag();
        // The same set is reused to remove duplicate access positions.
        seen.clear();
        for (int i = 0; i < accessInput.size(); i++) {
            CompoundTag value = accessInput.getCompound(i);
            if (!value.contains("pos", Tag.TAG_LONG)) return null;
            long packed = value.getLong("pos");
            BlockPos pos = BlockPos.of(packed);
            // The subtraction is done in long so it cannot overflow int. Each axis must lie within
            // 64 blocks of the anchor; for example, anchor x = 100 and access x = 165 gives 65 and
            // rejects the snapshot. Completed blocks have no such distance limit.
            if (Math.abs((long) pos.getX() - anchor.getX()) > MAX_ACCESS_HORIZONTAL_DISTANCE
                    || Math.abs((long) pos.getZ() - anchor.getZ())
                    > MAX_ACCESS_HORIZONTAL_DISTANCE
                    || Math.abs((long) pos.getY() - anchor.getY())
                    > MAX_ACCESS_VERTICAL_DISTANCE) return null;
            if (seen.add(packed)) {
                CompoundTag item = new CompoundTag();
                item.putLong("pos", packed);
                access.add(item);
            }
        }
        CompoundTag result = new CompoundTag();
        result.putString("ActiveBlueprintId", "townhall");
        result.putLong("TargetBuildPos", source.getLong("TargetBuildPos"));
        result.putString("MaterialPalette", source.getString("MaterialPalette"));
        result.put("CompletedBlueprintBlocks", completed);
        if (!access.isEmpty()) result.put("TemporaryBuildAccess", access);
        return result;
    }

    /**
     * Returns true when the snapshot is stored or an identical entry already exists. Returns false
     * for a null owner or worker, an invalid snapshot, an anchor outside build height, or a new
     * site that would exceed a cap.
     */
    public boolean recordInterrupted(ServerLevel level, UUID owner, UUID oldWorker,
                                     CompoundTag rawSnapshot) {
        requireContext(level);
        CompoundTag snapshot = copySnapshot(rawSnapshot);
        if (owner == null || oldWorker == null || snapshot == null) return false;
        BlockPos anchor = BlockPos.of(snapshot.getLong("TargetBuildPos"));
        if (anchor.getY() < level.getMinBuildHeight()
                || anchor.getY() >= level.getMaxBuildHeight()) return false;
        String dimension = level.dimension().location().toString();
        LinkedHashMap<UUID, Recovery> ownerEntries = entries.get(owner);
        Recovery equivalent = findSite(ownerEntries, dimension, anchor);
        // An identical report keeps the existing id and does not mark the store dirty, so
        // repeating the call has no further effect.
        if (equivalent != null && equivalent.previousWorker().equals(oldWorker)
                && equivalent.snapshot.equals(snapshot)) return true;
        if (equivalent == null && (total >= MAX_TOTAL
                || ownerEntries != null && ownerEntries.size() >= MAX_PER_OWNER
                || ownerEntries == null && entries.size() >= MAX_OWNERS)) return false;
        if (ownerEntries == null) {
            ownerEntries = new LinkedHashMap<>();
            entries.put(owner, ownerEntries);
        }
        // Replacing an entry issues a fresh id and moves the entry to the end of the owner's
        // order, so an id returned earlier no longer finds it.
        if (equivalent != null) {
            ownerEntries.remove(equivalent.id());
            total--;
        }
        Recovery recovery = new Recovery(UUID.randomUUID(), owner, oldWorker, dimension,
                anchor, snapshot);
        ownerEntries.put(recovery.id(), recovery);
        total++;
        setDirty();
        return true;
    }

    /**
     * Distances are compared squared and inclusively. With radius 10, an anchor at squared
     * distance 100 qualifies and one at 101 does not. Equal distances go to the smaller UUID, so
     * the result does not depend on map order. A negative radius returns null.
     */
    public Recovery findNearest(ServerLevel level, UUID owner, BlockPos near, int radius) {
        requireContext(level);
        if (owner == null || near == null || radius < 0) return null;
        Map<UUID, Recovery> candidates = entries.get(owner);
        if (candidates == null) return null;
        int boundedRadius = Math.min(MAX_QUERY_RADIUS, radius);
        double bestDistance = (double) boundedRadius * boundedRadius;
        String dimension = level.dimension().location().toString();
        Recovery best = null;
        for (Recovery candidate : candidates.values()) {
            if (!candidate.dimension().equals(dimension)) continue;
            double distance = candidate.anchor().distSqr(near);
            if (distance > bestDistance
                    || (distance == bestDistance && best != null
                    && candidate.id().compareTo(best.id()) >= 0)) continue;
            best = candidate;
            bestDistance = distance;
        }
        return best;
    }

    /**
     * An id that exists in another dimension still yields null, so claims must come from the
     * entry's own dimension.
     */
    public Recovery find(ServerLevel level, UUID owner, UUID id) {
        requireContext(level);
        Map<UUID, Recovery> candidates = owner == null ? null : entries.get(owner);
        Recovery found = candidates == null || id == null ? null : candidates.get(id);
        return found != null && found.dimension().equals(level.dimension().location().toString())
                ? found : null;
    }

    /**
     * find performs the thread and server check and the dimension check, so candidates is non-null
     * here. An owner map left empty is removed so it no longer counts against MAX_OWNERS.
     */
    public boolean claim(ServerLevel level, UUID owner, UUID id) {
        Recovery found = find(level, owner, id);
        if (found == null) return false;
        Map<UUID, Recovery> candidates = entries.get(owner);
        candidates.remove(id);
        if (candidates.isEmpty()) entries.remove(owner);
        total--;
        setDirty();
        return true;
    }

    /**
     * Linear scan by dimension and anchor. Because recordInterrupted replaces and load skips
     * duplicates, at most one entry matches a site.
     */
    private static Recovery findSite(Map<UUID, Recovery> candidates,
                                     String dimension, BlockPos anchor) {
        if (candidates == null) return null;
        for (Recovery candidate : candidates.values()) {
            if (candidate.dimension().equals(dimension) && candidate.anchor().equals(anchor)) {
                return candidate;
            }
        }
        return null;
    }

    private void requireContext(ServerLevel level) {
        if (level == null || level.getServer() != server || !server.isSameThread()) {
            throw new IllegalStateException("Town Hall recovery requires its owning server thread");
        }
    }

    /**
     * The string must equal its own parsed form. "overworld" parses as "minecraft:overworld" and
     * is therefore rejected.
     */
    private static boolean validDimension(String value) {
        if (value == null || value.length() > 256) return false;
        ResourceLocation parsed = ResourceLocation.tryParse(value);
        return parsed != null && parsed.toString().equals(value);
    }
    /**
     * Bad records are skipped one by one rather than failing the whole load, and at most MAX_TOTAL
     * records are read. Duplicate ids, a second record for the same owner, dimension and anchor,
     * and records past the owner or per-owner caps are dropped in favour of the earlier ones.
     */
    private static RentalTownHallRecoveryStore load(MinecraftServer server, CompoundTag tag) {
        RentalTownHallRecoveryStore store = new RentalTownHallRecoveryStore(server);
        ListTag list = tag.getList("Recoveries", Tag.TAG_COMPOUND);
        Map<UUID, Boolean> seenIds = new HashMap<>();
        for (int i = 0; i < Math.min(MAX_TOTAL, list.size()); i++) {
            CompoundTag value = list.getCompound(i);
            if (!value.hasUUID("Id") || !value.hasUUID("Owner")
                    || !value.hasUUID("PreviousWorker") || !validDimension(value.getString("Dimension"))) continue;
            CompoundTag snapshot = copySnapshot(value.getCompound("Snapshot"));
            if (snapshot == null) continue;
            UUID id = value.getUUID("Id");
            UUID owner = value.getUUID("Owner");
            LinkedHashMap<UUID, Recovery> ownerEntries = store.entries.get(owner);
            BlockPos anchor = BlockPos.of(snapshot.getLong("TargetBuildPos"));
            String dimension = value.getString("Dimension");
            if (seenIds.containsKey(id)
                    || ownerEntries != null && ownerEntries.size() >= MAX_PER_OWNER
                    || ownerEntries == null && store.entries.size() >= MAX_OWNERS
                    || findSite(ownerEntries, dimension, anchor) != null) continue;
            Recovery recovery = new Recovery(id, owner, value.getUUID("PreviousWorker"),
                    dimension, anchor, snapshot);
            store.entries.computeIfAbsent(owner, ignored -> new LinkedHashMap<>())
                    .put(id, recovery);
            seenIds.put(id, Boolean.TRUE);
            store.total++;
        }
        return store;
    }

    /**
     * The anchor is not written separately because load rebuilds it from the snapshot's
     * TargetBuildPos. Throws when called off the server thread.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        if (!server.isSameThread()) {
            throw new IllegalStateException("Town Hall recovery save requires server thread");
        }
        ListTag list = new ListTag();
        for (Map<UUID, Recovery> ownerEntries : entries.values()) {
            for (Recovery entry : ownerEntries.values()) {
                CompoundTag value = new CompoundTag();
                value.putUUID("Id", entry.id());
                value.putUUID("Owner", entry.owner());
                value.putUUID("PreviousWorker", entry.previousWorker());
                value.putString("Dimension", entry.dimension());
                value.put("Snapshot", entry.snapshot());
                list.add(value);
            }
        }
        tag.put("Recoveries", list);
        return tag;
    }
}
