/*
 * Keeps a per-dimension record of natural tree bases and saplings so lumberjack workers can find
 * trees without two of them taking the same one. Tree bases are kept through the inherited
 * chunk-keyed registry, with a tree type code as each entry's meta byte. Saplings sit in their own
 * per-chunk map that is mirrored to ColdStorage shards. A chunk's sapling entry enters memory on
 * chunk load, scan or legacy migration, and normally leaves only after a shard write succeeds.
 * Worker claims are in-memory leases keyed by tree position, are not written by save, and are
 * checked when areas are searched or pages are claimed. Sapling shard writes need a bound level,
 * so get or onChunkLoaded must run before writes can persist.
 */
package com.fenravan.iv.world;

import com.fenravan.iv.util.BlockPredicates;
import com.fenravan.iv.util.ChunkRingCursor;
import com.fenravan.iv.world.registry.AbstractChunkBlockRegistry;
import com.fenravan.iv.world.registry.ChunkEntry;
import com.fenravan.iv.world.registry.ColdStorage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of known tree bases and saplings in a dimension.
 * Used to coordinate lumberjacks — so they don't claim the same tree
 * and don't rush an already-assigned tree pointlessly.
 */
public class TreeRegistry extends AbstractChunkBlockRegistry {

    /**
     * DATA_NAME is both the inherited registry name and the saved-data id passed to the level's
     * data storage in get.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(TreeRegistry.class);
    private static final String DATA_NAME = "iv_tree_registry";
    /**
     * Separate ColdStorage namespace, so sapling shards never collide with the tree shards kept
     * under DATA_NAME.
     */
    private static final String SAPLING_DATA_NAME = "iv_tree_saplings";

    /**
     * Type codes stored as each tree entry's meta byte; normalizeTreeType maps anything outside
     * 1..10 to TREE_UNKNOWN (0), which every type filter here treats as a wildcard.
     */
    public static final byte TREE_UNKNOWN = 0;
    public static final byte TREE_OAK = 1;
    public static final byte TREE_SPRUCE = 2;
    public static final byte TREE_BIRCH = 3;
    public static final byte TREE_JUNGLE = 4;
    public static final byte TREE_ACACIA = 5;
    public static final byte TREE_DARK_OAK = 6;
    public static final byte TREE_MANGROVE = 7;
    public static final byte TREE_CHERRY = 8;
    public static final byte TREE_CRIMSON = 9;
    public static final byte TREE_WARPED = 10;

    /**
     * Chunk key to the saplings of chunks held in memory; an entry may be dirty until a checkpoint
     * writes its shard, and is usually dropped only after that write succeeds.
     */
    private final Map<Long, ChunkEntry> saplingChunks = new ConcurrentHashMap<>();
    /**
     * Sapling chunks read from the old "saplings" compound by load; each waits here until
     * bindLevel has written it as a shard, so it stays until the write succeeds.
     */
    private final Map<Long, ChunkEntry> legacySaplingMigration = new ConcurrentHashMap<>();
    /**
     * Set by bindLevel; while it is null, checkpointSaplingChunk returns false and no sapling
     * shard can be written.
     */
    private transient ServerLevel boundLevel;
    /**
     * Keeps the position of a budgeted sapling checkpoint pass between calls, and is reset to null
     * once the iterator is used up.
     */
    private transient Iterator<Map.Entry<Long, ChunkEntry>> saplingCheckpointCursor;

    /**
     * Keyed by immutable position; an entry from the level-less assignTree has expiresAt 0, so
     * every lease-aware path sees it as already lapsed.
     */
    private final Map<BlockPos, TreeAssignment> assignedTrees = new ConcurrentHashMap<>();
    /**
     * Lease length in game ticks; at the game's 20 ticks per second, 6,000 ticks is five minutes.
     */
    private static final long TREE_LEASE_TICKS = 6_000L;
    /**
     * Each new assignment takes the next number from this counter; renewTreeLease keeps the old
     * generation instead.
     */
    private final AtomicLong nextLeaseGeneration = new AtomicLong(1L);

    @Override
    protected String getRegistryName() { return DATA_NAME; }

    /**
     * Keeps the entry when any chunk the natural-tree check would read is unloaded, so a tree is
     * not dropped only because its neighbours are missing.
     */
    @Override
    protected boolean isStillValid(ServerLevel level, BlockPos pos, byte meta) {
        if (!hasNaturalTreeProbeChunksLoaded(level, pos)) return true;
        return BlockPredicates.isNaturalTreeBase(level, pos);
    }

    /**
     * Checks every chunk the block range pos±2 touches on X and Z; shifting by 4 floors, so x=15
     * gives chunks 0 to 1 and x=-1 gives chunks -1 to 0.
     */
    private static boolean hasNaturalTreeProbeChunksLoaded(ServerLevel level, BlockPos pos) {
        int minChunkX = (pos.getX() - 2) >> 4;
        int maxChunkX = (pos.getX() + 2) >> 4;
        int minChunkZ = (pos.getZ() - 2) >> 4;
        int maxChunkZ = (pos.getZ() + 2) >> 4;
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                if (level.getChunkSource().getChunkNow(chunkX, chunkZ) == null) return false;
            }
        }
        return true;
    }

    /**
     * Reads the inherited state first, then stages each legacy sapling chunk without putting it in
     * saplingChunks; bindLevel later moves it into a shard.
     */
    public static TreeRegistry load(CompoundTag tag, HolderLookup.Provider provider) {
        TreeRegistry reg = new TreeRegistry();
        reg.loadFromTag(tag);

        if (tag.contains("saplings", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag sapTag = tag.getCompound("saplings");
            for (String key : sapTag.getAllKeys()) {
                CompoundTag chunkTag = sapTag.getCompound(key);
                // An empty array is skipped; the meta array is freshly zeroed, so every legacy
                // sapling gets TREE_UNKNOWN.
                long[] arr = chunkTag.getLongArray("p");
                if (arr.length == 0) continue;
                long chunkKey;
                // Keys are hex chunk keys read as unsigned, so up to sixteen hex digits map to the
                // full long range, negative chunk keys included; unreadable keys are skipped.
                try { chunkKey = Long.parseUnsignedLong(key, 16); }
                catch (NumberFormatException nfe) { continue; }
                reg.legacySaplingMigration.put(chunkKey, new ChunkEntry(arr, new byte[arr.length]));
            }
        }

        // The sapling count here covers only the staged legacy entries, because no shards are read
        // at load time.
        LOGGER.info("TreeRegistry loaded: {} trees, {} saplings, {} scanned chunks, {} cold-stored",
            reg.totalEntryCount(),
            reg.legacySaplingMigration.values().stream().mapToInt(ChunkEntry::size).sum(),
            reg.scannedChunks.size(), reg.coldChunkIndex.size());
        return reg;
    }

    /**
     * The data storage returns the cached registry or builds one through load or the no-arg
     * constructor; bindLevel runs on every call, so a failed migration is retried on each later
     * get.
     */
    public static TreeRegistry get(ServerLevel level) {
        TreeRegistry reg = level.getDataStorage().computeIfAbsent(
            new net.minecraft.world.level.saveddata.SavedData.Factory<>(
                TreeRegistry::new, TreeRegistry::load),
            DATA_NAME);
        reg.bindLevel(level);
        return reg;
    }

    private void bindLevel(ServerLevel level) {
        // The early return needs both the same level and nothing left to migrate; a different
        // level is always rebound.
        if (boundLevel == level && legacySaplingMigration.isEmpty()) return;
        boundLevel = level;
        if (legacySaplingMigration.isEmpty()) return;

        int migrated = 0;
        // For each staged chunk, an existing shard wins over the legacy data. A missing shard is
        // written from the legacy entry, and a shard whose scanned flag is false is written back
        // again.
        for (Map.Entry<Long, ChunkEntry> legacy : legacySaplingMigration.entrySet()) {
            ColdStorage.ChunkSnapshot existing = ColdStorage.readSnapshot(level, SAPLING_DATA_NAME, legacy.getKey());
            boolean durable = true;
            ChunkEntry authoritative;
            if (existing == null) {
                authoritative = legacy.getValue();
                durable = ColdStorage.tryWriteSnapshot(level, SAPLING_DATA_NAME, legacy.getKey(), authoritative, true);
            } else {
                authoritative = existing.entry();
                if (!existing.scanned()) {
                    durable = ColdStorage.tryWriteSnapshot(
                        level, SAPLING_DATA_NAME, legacy.getKey(), authoritative, true);
                }
            }
            // On a failed write the legacy entry stays staged, so the next bindLevel retries it
            // and hasPendingCheckpoints keeps reporting work.
            if (!durable) continue;

            int chunkX = ChunkPos.getX(legacy.getKey());
            int chunkZ = ChunkPos.getZ(legacy.getKey());
            // Only loaded chunks get an in-memory entry; an unloaded chunk's data is read from its
            // shard later by onChunkLoaded.
            if (level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
                if (authoritative != null && !authoritative.isEmpty()) saplingChunks.put(legacy.getKey(), authoritative);
                else saplingChunks.remove(legacy.getKey());
            }
            // Removes the staged entry only if it is still the same object; the iterator of a
            // ConcurrentHashMap allows removal while looping.
            legacySaplingMigration.remove(legacy.getKey(), legacy.getValue());
            migrated++;
        }
        // Marks the saved data for writing once anything moved, so the next save writes the state
        // without the staged entries.
        if (migrated > 0) {
            LOGGER.info("TreeRegistry migrated {} legacy sapling chunk(s) into region shards", migrated);
            setDirty();
        }
    }

    @Override
    @NotNull
    public CompoundTag save(@NotNull CompoundTag tag, HolderLookup.@NotNull Provider provider) {
        // Saplings are stored in region shards; the legacy "saplings" compound
        // is only read when loading old saves, never written.
        super.save(tag, provider);
        // loadedSaplingChunkCount is the number of in-memory sapling chunks only, not all chunks
        // that have shards.
        tag.putBoolean("saplingRegionMode", true);
        tag.putInt("loadedSaplingChunkCount", saplingChunks.size());
        return tag;
    }

    /** Register a tree base position with an unknown type. */
    public void registerTree(BlockPos pos) { registerTree(pos, TREE_UNKNOWN); }
    /** Register a tree base, deriving its type from the block at the position. */
    public void registerTree(Level level, BlockPos pos) {
        // On a server level an unloaded chunk makes this return before the block state is read, so
        // nothing is registered; other levels skip the check and use the level-less add.
        if (level instanceof ServerLevel serverLevel
            && serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return;
        // A non-log block yields TREE_UNKNOWN, and the position is still registered, with an
        // unknown type.
        byte type = normalizeTreeType(getTreeTypeCode(level.getBlockState(pos)));
        if (level instanceof ServerLevel serverLevel) add(serverLevel, pos.immutable(), type);
        else add(pos.immutable(), type);
        LOGGER.trace("Tree registered at {} type={}", pos, getTreeTypeKey(type));
    }
    /**
     * Stores the normalized type through the level-less add; the trace line passes the raw byte,
     * but getTreeTypeKey normalizes it too.
     */
    public void registerTree(BlockPos pos, byte treeType) {
        add(pos.immutable(), normalizeTreeType(treeType));
        LOGGER.trace("Tree registered at {} type={}", pos, getTreeTypeKey(treeType));
    }

    /** Remove a tree from the registry (player or worker chopped it completely). */
    public void unregisterTree(BlockPos pos) {
        // The assignment is cleared only when the registry really held the position, so unknown
        // positions leave leases as they are.
        if (remove(pos)) {
            assignedTrees.remove(pos);
            LOGGER.trace("Tree unregistered at {}", pos);
        }
    }

    /**
     * Returns TREE_UNKNOWN both for positions that are not registered and for registered trees
     * whose type is unknown.
     */
    public byte getTreeType(BlockPos pos) {
        return contains(pos) ? getMeta(pos) : TREE_UNKNOWN;
    }

    /**
     * Re-read a registered tree's type from the live block, dropping the entry when the
     * block is no longer a log. Does nothing unless the chunk is loaded on a server level.
     */
    public void refreshTreeType(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel)
            || serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return;
        BlockState state = level.getBlockState(pos);
        if (!BlockPredicates.isLog(state)) {
            unregisterTree(pos);
            return;
        }
        // A log whose block path matches no known wood also gives TREE_UNKNOWN; it then equals the
        // stored unknown type and nothing is written.
        byte type = getTreeTypeCode(state);
        if (type != getTreeType(pos)) registerTree(pos, type);
    }

    // ── Sapling tracking ──────────────────────────────────────────────────

    /** Register a sapling, e.g. one discovered during scanning. */
    public void registerSapling(BlockPos pos) {
        // Sapling entries are keyed by chunk; a position already present is ignored, and each new
        // sapling writes its chunk's shard at once.
        long packed = pos.asLong();
        long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        ChunkEntry entry = saplingChunks.computeIfAbsent(chunkKey, k -> new ChunkEntry());
        if (entry.indexOf(packed) < 0) {
            entry.add(packed, TREE_UNKNOWN);
            // When the write fails or no level is bound, the entry's dirty flag is not cleared, so
            // a later checkpoint pass can write it.
            checkpointSaplingChunk(chunkKey, entry);
            setDirty();
            LOGGER.trace("Sapling registered at {}", pos);
        }
    }

    public void unregisterSapling(BlockPos pos) {
        long packed = pos.asLong();
        long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        ChunkEntry entry = saplingChunks.get(chunkKey);
        if (entry == null) return;
        // An emptied entry leaves memory only after its write succeeded; otherwise it stays so a
        // checkpoint pass can write the empty shard and then drop it.
        if (entry.remove(packed)) {
            boolean persisted = checkpointSaplingChunk(chunkKey, entry);
            setDirty();
            if (persisted && entry.isEmpty()) saplingChunks.remove(chunkKey, entry);
            LOGGER.trace("Sapling unregistered at {}", pos);
        }
    }

    /** Called when a sapling grows into a tree. Moves from saplings to trees registry. */
    public void saplingGrew(BlockPos saplingPos, BlockPos treePos) {
        unregisterSapling(saplingPos);
        registerTree(treePos);
    }

    /** Like {@link #saplingGrew(BlockPos, BlockPos)}, but reads the new tree's type from the world. */
    public void saplingGrew(Level level, BlockPos saplingPos, BlockPos treePos) {
        // Same order as the other overload, but the tree's type comes from the live block and an
        // unloaded chunk skips the registration.
        unregisterSapling(saplingPos);
        registerTree(level, treePos);
    }

    /** Write a chunk's sapling shard; false when no level is bound or the write failed. */
    private boolean checkpointSaplingChunk(long chunkKey, ChunkEntry entry) {
        // For a null or empty entry, null is passed instead of the entry; the dirty flag is
        // cleared only after the write returns true.
        ServerLevel level = boundLevel;
        if (level == null) return false;
        if (!ColdStorage.tryWriteSnapshot(
            level, SAPLING_DATA_NAME, chunkKey, entry == null || entry.isEmpty() ? null : entry, true)) return false;
        if (entry != null) entry.dirty = false;
        return true;
    }
    @Override
    public void onChunkLoaded(ServerLevel level, LevelChunk loadedChunk) {
        // Binding first gives the legacy migration and any later shard writes a level before this
        // chunk's data is read.
        bindLevel(level);
        super.onChunkLoaded(level, loadedChunk);
        long chunkKey = loadedChunk.getPos().toLong();
        // A non-empty shard replaces whatever entry memory held for this chunk; an empty shard
        // marked scanned removes it; with no shard the in-memory entry is kept.
        ColdStorage.ChunkSnapshot snapshot = ColdStorage.readSnapshot(level, SAPLING_DATA_NAME, chunkKey);
        ChunkEntry saplings = snapshot == null ? null : snapshot.entry();
        if (saplings != null && !saplings.isEmpty()) {
            saplings.coldStored = false;
            saplingChunks.put(chunkKey, saplings);
        } else if (snapshot != null && snapshot.scanned()) {
            saplingChunks.remove(chunkKey);
        }
    }

    @Override
    public void onChunkUnloaded(ServerLevel level, ChunkPos chunkPos) {
        // Saplings are written out before super.onChunkUnloaded runs; when the write fails the
        // entry stays in memory and is retried by a later checkpoint.
        long chunkKey = chunkPos.toLong();
        ChunkEntry saplings = saplingChunks.get(chunkKey);
        if (saplings != null && checkpointSaplingChunk(chunkKey, saplings)) {
            // Only drop the in-memory sapling entry once it has been persisted.
            saplingChunks.remove(chunkKey, saplings);
        }
        super.onChunkUnloaded(level, chunkPos);
    }

    @Override
    public int checkpointDirtyChunks(ServerLevel level, int maxChunks) {
        // The budget is clamped to 0..256 and shared: tree chunks are written first, and saplings
        // get what is left. With maxChunks 10 and 4 tree chunks written, up to 24 sapling entries
        // are looked at and up to 6 written.
        int cap = Math.max(0, Math.min(256, maxChunks));
        int written = super.checkpointDirtyChunks(level, cap);
        int remaining = cap - written;
        if (remaining <= 0) return written;
        // A fresh ConcurrentHashMap iterator is weakly consistent, so entries added or removed
        // while the pass runs never throw.
        if (saplingCheckpointCursor == null || !saplingCheckpointCursor.hasNext()) {
            saplingCheckpointCursor = saplingChunks.entrySet().iterator();
        }
        int inspected = 0;
        while (saplingCheckpointCursor.hasNext() && inspected < remaining * 4 && written < cap) {
            Map.Entry<Long, ChunkEntry> candidate = saplingCheckpointCursor.next();
            inspected++;
            ChunkEntry entry = candidate.getValue();
            if (!entry.dirty) continue;
            // A failed write ends the pass; that entry was already taken from the iterator, so it
            // comes up again only after the cursor wraps.
            if (!checkpointSaplingChunk(candidate.getKey(), entry)) break;
            written++;
            if (entry.isEmpty()) saplingChunks.remove(candidate.getKey(), entry);
        }
        if (!saplingCheckpointCursor.hasNext()) saplingCheckpointCursor = null;
        return written;
    }

    @Override
    public int checkpointAllDirtyChunks(ServerLevel level) {
        bindLevel(level);
        int written = super.checkpointAllDirtyChunks(level);
        for (Map.Entry<Long, ChunkEntry> candidate : saplingChunks.entrySet()) {
            if (!candidate.getValue().dirty || !checkpointSaplingChunk(candidate.getKey(), candidate.getValue())) continue;
            written++;
            if (candidate.getValue().isEmpty()) saplingChunks.remove(candidate.getKey(), candidate.getValue());
        }
        return written;
    }

    @Override public boolean hasPendingCheckpoints() {
        // Staged legacy chunks count as pending, so callers keep flushing until bindLevel has
        // migrated them all.
        if (super.hasPendingCheckpoints() || !legacySaplingMigration.isEmpty()) return true;
        for (ChunkEntry entry : saplingChunks.values()) if (entry.dirty) return true;
        return false;
    }

    @Override public int pendingCheckpointCount() {
        int pending = super.pendingCheckpointCount() + legacySaplingMigration.size();
        for (ChunkEntry entry : saplingChunks.values()) if (entry.dirty) pending++;
        return pending;
    }

    /**
     * Only log blocks get a type; the code comes from the path of the block's registry key.
     */
    public static byte getTreeTypeCode(BlockState state) {
        if (!BlockPredicates.isLog(state)) return TREE_UNKNOWN;
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        if (key == null) return TREE_UNKNOWN;
        return getTreeTypeCodeFromPath(key.getPath());
    }

    /**
     * Order matters: "dark_oak" is tested before "oak" because a path such as
     * stripped_dark_oak_log contains both and must give 6, not 1.
     */
    public static byte getTreeTypeCodeFromPath(String path) {
        if (path == null) return TREE_UNKNOWN;
        if (path.contains("dark_oak")) return TREE_DARK_OAK;
        if (path.contains("oak")) return TREE_OAK;
        if (path.contains("spruce")) return TREE_SPRUCE;
        if (path.contains("birch")) return TREE_BIRCH;
        if (path.contains("jungle")) return TREE_JUNGLE;
        if (path.contains("acacia")) return TREE_ACACIA;
        if (path.contains("mangrove")) return TREE_MANGROVE;
        if (path.contains("cherry")) return TREE_CHERRY;
        if (path.contains("crimson")) return TREE_CRIMSON;
        if (path.contains("warped")) return TREE_WARPED;
        return TREE_UNKNOWN;
    }

    /**
     * Out-of-range and unknown codes map to "any", matching how the filters treat TREE_UNKNOWN as
     * a wildcard.
     */
    public static String getTreeTypeKey(byte treeType) {
        return switch (normalizeTreeType(treeType)) {
            case TREE_OAK -> "oak";
            case TREE_SPRUCE -> "spruce";
            case TREE_BIRCH -> "birch";
            case TREE_JUNGLE -> "jungle";
            case TREE_ACACIA -> "acacia";
            case TREE_DARK_OAK -> "dark_oak";
            case TREE_MANGROVE -> "mangrove";
            case TREE_CHERRY -> "cherry";
            case TREE_CRIMSON -> "crimson";
            case TREE_WARPED -> "warped";
            default -> "any";
        };
    }

    /**
     * Keeps 1..10 as they are; 11 or -1, for example, become TREE_UNKNOWN.
     */
    public static byte normalizeTreeType(byte treeType) {
        return treeType >= TREE_OAK && treeType <= TREE_WARPED ? treeType : TREE_UNKNOWN;
    }

    // ── Lumberjack coordination ───────────────────────────────────────────

    /** Assign a tree to a worker without a lease expiry, blocking other workers from picking it. */
    public boolean assignTree(BlockPos pos, UUID workerId) {
        if (pos == null || workerId == null) return false;
        TreeAssignment candidate = new TreeAssignment(workerId, 0L, nextLeaseGeneration.getAndIncrement());
        TreeAssignment previous = assignedTrees.putIfAbsent(pos.immutable(), candidate);
        return previous == null || previous.workerId().equals(workerId);
    }

    /** Claim a tree lease. Lapsed leases are releasable after expiry or verified owner death. */
    public boolean assignTree(net.minecraft.server.level.ServerLevel level, BlockPos pos, UUID workerId) {
        if (level == null || pos == null || workerId == null) return false;
        long now = level.getGameTime();
        TreeAssignment owner = assignedTrees.compute(pos.immutable(), (key, current) -> {
            if (current == null || current.workerId().equals(workerId) || current.expiresAt() <= now) {
                return new TreeAssignment(workerId, now + TREE_LEASE_TICKS, nextLeaseGeneration.getAndIncrement());
            }
            net.minecraft.world.entity.Entity owner2 = level.getEntity(current.workerId());
            if (owner2 != null && (!owner2.isAlive() || owner2.isRemoved())) {
                return new TreeAssignment(workerId, now + TREE_LEASE_TICKS, nextLeaseGeneration.getAndIncrement());
            }
            return current;
        });
        return owner != null && workerId.equals(owner.workerId());
    }

    /** Renew a worker's own lease; assignments held by other workers are left unchanged. */
    public boolean renewTreeLease(ServerLevel level, BlockPos pos, UUID workerId) {
        if (level == null || pos == null || workerId == null) return false;
        long now = level.getGameTime();
        TreeAssignment renewed = assignedTrees.computeIfPresent(pos,
            (key, current) -> current.workerId().equals(workerId)
                ? new TreeAssignment(workerId, now + TREE_LEASE_TICKS, current.generation()) : current);
        return renewed != null && workerId.equals(renewed.workerId());
    }

    /** Release a tree assignment regardless of its owner. */
    public void releaseTree(BlockPos pos) {
        assignedTrees.remove(pos);
    }

    /**
     * Release the assignment only if it currently belongs to the given worker,
     * so a stale worker cannot erase another worker's lease.
     */
    public boolean releaseTree(BlockPos pos, UUID workerId) {
        if (pos == null || workerId == null) return false;
        TreeAssignment current = assignedTrees.get(pos);
        return current != null
            && current.workerId().equals(workerId)
            && assignedTrees.remove(pos, current);
    }

    /** Check if a tree is already assigned to another worker. */
    public boolean isTreeAssigned(BlockPos pos, UUID workerId) {
        TreeAssignment assigned = assignedTrees.get(pos);
        return assigned != null && !assigned.workerId().equals(workerId);
    }

    /**
     * Centre of the nearest known tree chunk (other than {@code from}) holding a tree of the wanted type,
     * probing at most {@code maxChunkProbes} chunks; null when none is found.
     */
    public BlockPos nearestKnownTreeChunkCentre(
        ServerLevel level, ChunkPos from, byte requiredTreeType, int maxChunkProbes
    ) {
        if (level == null || from == null) return null;
        byte wanted = normalizeTreeType(requiredTreeType);
        long[] known = knownChunkKeysSnapshot();
        if (known.length == 0) return null;
        Long[] ordered = new Long[known.length];
        for (int i = 0; i < known.length; i++) ordered[i] = known[i];
        java.util.Arrays.sort(ordered, java.util.Comparator.comparingInt(key -> {
            ChunkPos candidate = new ChunkPos(key);
            return KnownTreeChunkDistance.chunkDistanceSq(candidate.x, candidate.z, from.x, from.z);
        }));
        int probes = 0;
        for (Long key : ordered) {
            if (probes >= Math.max(1, maxChunkProbes)) break;
            ChunkPos candidate = new ChunkPos(key);
            if (candidate.x == from.x && candidate.z == from.z) continue;
            probes++;
            ChunkEntry entry = peekKnownChunk(level, key);
            if (entry == null || entry.positions.length == 0) continue;
            for (int i = 0; i < entry.positions.length; i++) {
                byte type = normalizeTreeType(i < entry.meta.length ? entry.meta[i] : TREE_UNKNOWN);
                // Unknown-type entries always match, and any entry matches when no type is wanted.
                if (wanted != TREE_UNKNOWN && type != wanted && type != TREE_UNKNOWN) continue;
                return new BlockPos(
                    (candidate.x << 4) + 8, BlockPos.of(entry.positions[i]).getY(), (candidate.z << 4) + 8
                );
            }
        }
        return null;
    }

    static final class KnownTreeChunkDistance {
        private KnownTreeChunkDistance() {}
        /**
         * Squared distance in chunk units; chunk (3,-2) against (0,0) gives 9+4=13.
         */
        static int chunkDistanceSq(int x, int z, int fromX, int fromZ) {
            int dx = x - fromX, dz = z - fromZ;
            return dx * dx + dz * dz;
        }
    }

    // ── Queries ───────────────────────────────────────────────────────────

    /** Get all known tree bases in an area. */
    public List<BlockPos> getTreesInArea(BlockPos min, BlockPos max) {
        return getInArea(min, max);
    }

    /** Known tree bases in an area matching the wood type; entries of unknown type always match. */
    public List<BlockPos> getTreesInArea(BlockPos min, BlockPos max, byte requiredTreeType) {
        byte normalizedType = normalizeTreeType(requiredTreeType);
        List<BlockPos> all = getInArea(min, max);
        if (normalizedType == TREE_UNKNOWN) return all;
        List<BlockPos> filtered = new ArrayList<>(all.size());
        for (BlockPos p : all) {
            byte t = getMeta(p);
            if (t == normalizedType || t == TREE_UNKNOWN) filtered.add(p);
        }
        return filtered;
    }

    /**
     * Same filter as the public overload, but it reads the level-aware getInArea.
     */
    private List<BlockPos> getTreesInArea(ServerLevel level, BlockPos min, BlockPos max, byte requiredTreeType) {
        byte normalizedType = normalizeTreeType(requiredTreeType);
        List<BlockPos> all = getInArea(level, min, max);
        if (normalizedType == TREE_UNKNOWN) return all;
        List<BlockPos> filtered = new ArrayList<>(all.size());
        for (BlockPos p : all) {
            byte t = getMeta(p);
            if (t == normalizedType || t == TREE_UNKNOWN) filtered.add(p);
        }
        return filtered;
    }

    public List<BlockPos> getUnassignedTreesInArea(BlockPos min, BlockPos max, UUID excludeWorker) {
        return getUnassignedTreesInArea(min, max, excludeWorker, TREE_UNKNOWN);
    }

    /**
     * The level-less path ignores lease expiry, and trees already held by excludeWorker are
     * included.
     */
    public List<BlockPos> getUnassignedTreesInArea(
        BlockPos min,
        BlockPos max,
        UUID excludeWorker,
        byte requiredTreeType
    ) {
        List<BlockPos> result = new ArrayList<>();
        for (BlockPos pos : getTreesInArea(min, max, requiredTreeType)) {
            TreeAssignment assigned = assignedTrees.get(pos);
            if (assigned == null || assigned.workerId().equals(excludeWorker)) result.add(pos);
        }
        return result;
    }

    public List<BlockPos> getUnassignedTreesInArea(
        net.minecraft.world.level.Level level, BlockPos min, BlockPos max, UUID excludeWorker, byte requiredTreeType
    ) {
        // A non-server level falls back to the level-less search, which neither refreshes types
        // nor clears lapsed leases.
        if (!(level instanceof ServerLevel serverLevel)) {
            return getUnassignedTreesInArea(min, max, excludeWorker, requiredTreeType);
        }
        byte normalizedType = normalizeTreeType(requiredTreeType);
        List<BlockPos> result = new ArrayList<>();
        long now = serverLevel.getGameTime();
        for (BlockPos pos : getTreesInArea(serverLevel, min, max, normalizedType)) {
            // Unknown types are re-read from the world only when a type is wanted; after that the
            // type must match exactly, so trees still unknown are left out, unlike the level-less
            // filter.
            if (normalizedType != TREE_UNKNOWN && getTreeType(pos) == TREE_UNKNOWN) {
                refreshTreeType(level, pos);
            }
            if (normalizedType != TREE_UNKNOWN && getTreeType(pos) != normalizedType) continue;
            TreeAssignment assigned = assignedTrees.get(pos);
            // Lapsed leases are removed here by key and value, so a lease renewed meanwhile stays.
            if (assigned != null && assigned.expiresAt() <= now) {
                assignedTrees.remove(pos, assigned);
                assigned = null;
            }
            if (assigned == null || assigned.workerId().equals(excludeWorker)) result.add(pos);
        }
        return result;
    }

    /** Result of one budgeted claim step: the claimed tree (or null), the resume cursor and the work done. */
    public record ClaimedTreePage(BlockPos claimed, long nextCursor, int chunksCompleted, int candidatesInspected) {}

    /**
     * Resume the chunk-ring walk, inspect the next few packed coordinates, then perform game-state checks.
     * Every iteration advances the cursor and a chunk cap is also applied, so a non-matching or fully assigned
     * chunk cannot create a one-tick rescan loop.
     */
    public ClaimedTreePage claimNearestTreePage(
        ServerLevel level, BlockPos from, BlockPos areaMin, BlockPos areaMax,
        UUID workerId, byte requiredTreeType, long cursor, int maxCandidates, int maxChunks
    ) {
        // Same search with no exclusion predicate.
        return claimNearestTreePage(
            level,
            from,
            areaMin,
            areaMax,
            workerId,
            requiredTreeType,
            cursor,
            maxCandidates,
            maxChunks,
            null
        );
    }

    public ClaimedTreePage claimNearestTreePage(
        ServerLevel level, BlockPos from, BlockPos areaMin, BlockPos areaMax,
        UUID workerId, byte requiredTreeType, long cursor,
        int maxCandidates, int maxChunks, Predicate<BlockPos> excluded
    ) {
        // Bad arguments return the cursor unchanged, so the caller's place is not lost.
        if (level == null || from == null || areaMin == null || areaMax == null || workerId == null) {
            return new ClaimedTreePage(null, cursor, 0, 0);
        }
        // Corners may come in any order; each axis is sorted into min and max first.
        int minX = Math.min(areaMin.getX(), areaMax.getX()), maxX = Math.max(areaMin.getX(), areaMax.getX());
        int minY = Math.min(areaMin.getY(), areaMax.getY()), maxY = Math.max(areaMin.getY(), areaMax.getY());
        int minZ = Math.min(areaMin.getZ(), areaMax.getZ()), maxZ = Math.max(areaMin.getZ(), areaMax.getZ());
        int minChunkX = minX >> 4, maxChunkX = maxX >> 4;
        int minChunkZ = minZ >> 4, maxChunkZ = maxZ >> 4;
        // The ring is centred on the middle chunk of the area and sized to cover it; chunks 0..3
        // by 0..0 give anchor (1,0) and radius 2, so most ring chunks fall outside and are
        // skipped.
        int anchorChunkX = (minChunkX + maxChunkX) >> 1, anchorChunkZ = (minChunkZ + maxChunkZ) >> 1;
        int ringRadius = Math.max(
            Math.max(anchorChunkX - minChunkX, maxChunkX - anchorChunkX),
            Math.max(anchorChunkZ - minChunkZ, maxChunkZ - anchorChunkZ)
        );
        int ordinalSpace = ChunkRingCursor.ordinalSpace(ringRadius);
        // Per call at most 64 candidates and 16 chunks; both caps are at least 1.
        int candidateCap = Math.max(1, Math.min(64, maxCandidates));
        int chunkCap = Math.max(1, Math.min(16, maxChunks));
        // floorMod keeps a cursor saved for a different area inside the ordinal space; a negative
        // low half starts at entry 0.
        int chunkOrdinal = Math.floorMod((int) (cursor >>> 32), ordinalSpace), entryIndex = Math.max(0, (int) cursor);
        int completed = 0, inspected = 0, skipped = 0;
        BlockPos nearest = null;
        double nearestD2 = Double.MAX_VALUE;
        byte normalizedType = normalizeTreeType(requiredTreeType);
        long now = level.getGameTime();
        while (inspected < candidateCap && completed < chunkCap) {
            long offset = ChunkRingCursor.offset(Math.floorMod(chunkOrdinal, ordinalSpace));
            // Each ring offset packs dx in its high 32 bits and dz in its low 32 bits.
            int chunkX = anchorChunkX + (int) (offset >> 32), chunkZ = anchorChunkZ + (int) offset;
            if (chunkX < minChunkX || chunkX > maxChunkX || chunkZ < minChunkZ || chunkZ > maxChunkZ) {
                chunkOrdinal = (chunkOrdinal + 1) % ordinalSpace;
                entryIndex = 0;
                // Chunks outside the rectangle do not use the chunk budget, so this count stops
                // the loop after a full lap with nothing in range.
                if (++skipped >= ordinalSpace) break;
                continue;
            }
            ChunkEntry entry = getLoadedChunkEntry(level, chunkX, chunkZ);
            long[] positions = entry == null ? null : entry.positions;
            byte[] metadata = entry == null ? null : entry.meta;
            // A missing chunk, or an index past the end after the chunk shrank, counts as a
            // completed chunk and moves to the next ordinal.
            if (positions == null || entryIndex >= positions.length) {
                chunkOrdinal = (chunkOrdinal + 1) % ordinalSpace;
                entryIndex = 0;
                completed++;
                continue;
            }
            // Positions outside the box or excluded still use candidate budget, so one crowded
            // chunk cannot keep the loop going.
            while (entryIndex < positions.length && inspected < candidateCap) {
                int index = entryIndex++;
                inspected++;
                BlockPos pos = BlockPos.of(positions[index]);
                if (pos.getX() < minX || pos.getX() > maxX || pos.getY() < minY || pos.getY() > maxY
                    || pos.getZ() < minZ || pos.getZ() > maxZ || (excluded != null && excluded.test(pos))) continue;
                byte type = normalizeTreeType(index < metadata.length ? metadata[index] : TREE_UNKNOWN);
                // An unknown type is re-read only when a type is wanted; the refresh may also
                // unregister a block that is no longer a log, and its type then reads as unknown.
                if (normalizedType != TREE_UNKNOWN && type == TREE_UNKNOWN) {
                    refreshTreeType(level, pos);
                    type = getTreeType(pos);
                }
                if (normalizedType != TREE_UNKNOWN && type != normalizedType) continue;
                TreeAssignment assignment = assignedTrees.get(pos);
                if (assignment != null && assignment.expiresAt() <= now) {
                    assignedTrees.remove(pos, assignment);
                    assignment = null;
                }
                // A lease of another worker is passed over unless its owner is found dead or
                // removed; the takeover itself happens in assignTree below.
                if (assignment != null && !assignment.workerId().equals(workerId)) {
                    Entity owner = level.getEntity(assignment.workerId());
                    if (owner != null && (!owner.isAlive() || owner.isRemoved())) {
                        // Owner is verifiably dead; the lease can be taken over by the claim below.
                    } else {
                        continue;
                    }
                }
                // Nearest is only among the candidates seen in this call, not across the whole
                // area.
                double distance = from.distSqr(pos);
                if (distance < nearestD2) { nearest = pos; nearestD2 = distance; }
            }
            // A chunk finished here moves the cursor on; a half-read chunk keeps its index so the
            // next call resumes inside it.
            if (entryIndex >= positions.length) {
                chunkOrdinal = (chunkOrdinal + 1) % ordinalSpace;
                entryIndex = 0;
                completed++;
            }
        }
        // The leased assignTree checks the lease again atomically; if another worker claimed
        // first, claimed is null but the cursor still moves on.
        BlockPos claimed = nearest != null && assignTree(level, nearest, workerId) ? nearest.immutable() : null;
        // Masking stops a sign extension of the index; ordinal 5 with index 3 packs to
        // 0x0000000500000003.
        long next = (((long) chunkOrdinal) << 32) | (entryIndex & 0xffff_ffffL);
        return new ClaimedTreePage(claimed, next, completed, inspected);
    }

    /** Find nearest unassigned tree from a position within an area. */
    public BlockPos getNearestUnassignedTree(BlockPos from, BlockPos areaMin, BlockPos areaMax, UUID workerId) {
        return getNearestUnassignedTree(from, areaMin, areaMax, workerId, TREE_UNKNOWN);
    }

    /**
     * No claim is made, and isTreeAssigned ignores expiry, so lapsed leases of other workers still
     * hide their trees.
     */
    public BlockPos getNearestUnassignedTree(
        BlockPos from,
        BlockPos areaMin,
        BlockPos areaMax,
        UUID workerId,
        byte requiredTreeType
    ) {
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        for (BlockPos pos : getTreesInArea(areaMin, areaMax, requiredTreeType)) {
            if (!isTreeAssigned(pos, workerId)) {
                double dist = from.distSqr(pos);
                if (dist < nearestDist) {
                    nearestDist = dist;
                    nearest = pos;
                }
            }
        }
        return nearest;
    }

    /** Get all known saplings in an area. */
    public List<BlockPos> getSaplingsInArea(BlockPos min, BlockPos max) {
        // Only in-memory sapling chunks are read. Corners must be given min then max, or the loops
        // do not run and the list comes back empty; Y is checked only per position.
        List<BlockPos> result = new ArrayList<>();
        int minCX = min.getX() >> 4, maxCX = max.getX() >> 4;
        int minCZ = min.getZ() >> 4, maxCZ = max.getZ() >> 4;
        for (int cx = minCX; cx <= maxCX; cx++)
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                ChunkEntry entry = saplingChunks.get(ChunkPos.asLong(cx, cz));
                if (entry == null) continue;
                for (long packed : entry.positions) {
                    BlockPos p = BlockPos.of(packed);
                    if (p.getX() >= min.getX() && p.getX() <= max.getX()
                            && p.getY() >= min.getY() && p.getY() <= max.getY()
                            && p.getZ() >= min.getZ() && p.getZ() <= max.getZ())
                        result.add(p);
                }
            }
        return result;
    }

    /** Get all known saplings in the dimension. */
    public List<BlockPos> getAllSaplings() {
        List<BlockPos> result = new ArrayList<>();
        for (ChunkEntry entry : saplingChunks.values())
            for (long packed : entry.positions)
                result.add(BlockPos.of(packed));
        return result;
    }

    /**
     * Cursor for paging through the in-memory sapling entries a bounded amount at a time,
     * resuming where the previous page stopped.
     */
    public static final class SaplingPageCursor {
        private final TreeRegistry owner;
        private Iterator<Map.Entry<Long, ChunkEntry>> chunkIterator;
        private ChunkEntry currentEntry;
        private long lastPacked;
        private boolean hasLastPacked;

        private SaplingPageCursor(TreeRegistry owner) { this.owner = owner; }
    }

    /**
     * wrapped is true when the chunk iterator ran out during this call and was reset, so the next
     * call starts a new pass.
     */
    public record SaplingPage(List<BlockPos> loaded, int inspected, boolean wrapped) {}

    public SaplingPageCursor newSaplingPageCursor() { return new SaplingPageCursor(this); }

    /**
     * Each step looks at one sapling, counted in inspected even when its chunk is unloaded; only
     * loaded ones go into the page. Caps are 256 inspected and 32 returned.
     */
    public SaplingPage nextLoadedSaplingPage(
        ServerLevel level, SaplingPageCursor cursor, int maxInspected, int maxLoaded
    ) {
        if (level == null || cursor == null || cursor.owner != this || maxInspected <= 0 || maxLoaded <= 0) {
            return new SaplingPage(List.of(), 0, false);
        }
        int inspectionCap = Math.min(256, maxInspected), loadedCap = Math.min(32, maxLoaded);
        ArrayList<BlockPos> loaded = new ArrayList<>(loadedCap);
        int inspected = 0;
        boolean wrapped = false;
        while (inspected < inspectionCap && loaded.size() < loadedCap) {
            if (cursor.currentEntry == null) {
                if (cursor.chunkIterator == null) cursor.chunkIterator = saplingChunks.entrySet().iterator();
                // Running out of chunks resets the cursor and ends the page early, even when the
                // caps are not yet reached.
                if (!cursor.chunkIterator.hasNext()) {
                    cursor.chunkIterator = null;
                    cursor.currentEntry = null;
                    cursor.hasLastPacked = false;
                    wrapped = true;
                    break;
                }
                cursor.currentEntry = cursor.chunkIterator.next().getValue();
                cursor.hasLastPacked = false;
            }

            // Resume just after the last position visited in this chunk's sorted position array.
            long[] positions = cursor.currentEntry.positions;
            int index = 0;
            if (cursor.hasLastPacked) {
                int found = Arrays.binarySearch(positions, cursor.lastPacked);
                // binarySearch gives the spot after the last visited value even if it was removed:
                // with [10,30] and last 20, it returns -2, so the index is 1 and 30 is next.
                index = found >= 0 ? found + 1 : -found - 1;
            }
            if (index >= positions.length) {
                cursor.currentEntry = null;
                cursor.hasLastPacked = false;
                continue;
            }
            long packed = positions[index];
            cursor.lastPacked = packed;
            cursor.hasLastPacked = true;
            inspected++;
            BlockPos pos = BlockPos.of(packed);
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null) {
                loaded.add(pos);
            }
        }
        // The returned list is an immutable copy, so the caller cannot change the page.
        return new SaplingPage(List.copyOf(loaded), inspected, wrapped);
    }

    /** Check if a chunk has been scanned for trees/saplings yet. */
    public boolean needsChunkScan(ChunkPos chunkPos) {
        return !isChunkScanned(chunkPos);
    }

    /** Scan a loaded chunk for tree bases and saplings. */
    public void scanChunk(Level level, ChunkPos chunkPos) {
        if (!(level instanceof ServerLevel serverLevel)) return;
        if (serverLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z) == null) return;
        if (!needsChunkScan(chunkPos)) return;

        int startX = chunkPos.getMinBlockX();
        int startZ = chunkPos.getMinBlockZ();
        int treesFound = 0, saplingsFound = 0;
        boolean scanComplete = true;

        BlockPos.MutableBlockPos mutablePos = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos belowPos = new BlockPos.MutableBlockPos();

        for (int x = startX; x < startX + 16; x++) {
            for (int z = startZ; z < startZ + 16; z++) {
                int surfaceY = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
                int minScanY = Math.max(level.getMinBuildHeight(), surfaceY - 30);

                for (int y = surfaceY; y >= minScanY; y--) {
                    mutablePos.set(x, y, z);
                    BlockState state = level.getBlockState(mutablePos);

                    // registerSapling ignores known positions, but saplingsFound still counts
                    // them, so the trace may count duplicates.
                    if (state.is(BlockTags.SAPLINGS)) {
                        registerSapling(mutablePos.immutable());
                        saplingsFound++;
                    } else if (BlockPredicates.isLog(state)) {
                        belowPos.set(x, y - 1, z);
                        BlockState below = level.getBlockState(belowPos);
                        // A log with no log below it is a base candidate; higher trunk blocks sit
                        // on logs and are passed over.
                        if (!BlockPredicates.isLog(below)) {
                            if (!hasNaturalTreeProbeChunksLoaded(serverLevel, mutablePos)) {
                                // Neighbouring chunks needed to judge this tree are not loaded;
                                // leave the chunk unscanned so it is retried later.
                                scanComplete = false;
                                // Only this y level is skipped; other trees in the chunk are still
                                // registered, and the whole chunk is read again on a later scan.
                                continue;
                            }
                            if (BlockPredicates.isNaturalTreeBase(level, mutablePos)) {
                                registerTree(level, mutablePos.immutable());
                                treesFound++;
                            }
                        }
                    }
                }
            }
        }
        // A chunk with any skipped base stays unmarked, so needsChunkScan keeps returning true for
        // it.
        if (scanComplete) markChunkScanned(serverLevel, chunkPos);
        if (treesFound > 0 || saplingsFound > 0)
            LOGGER.trace("Chunk {} scanned: {} trees, {} saplings", chunkPos, treesFound, saplingsFound);
    }

    /** Re-validate a loaded chunk: drops stale saplings and registers saplings that became logs as trees. */
    public void validateChunk(Level level, ChunkPos chunkPos) {
        // onChunkLoaded runs first so the sapling entry checked here is the one from the stored
        // shard.
        if (!(level instanceof ServerLevel serverLevel)) return;
        net.minecraft.world.level.chunk.LevelChunk loadedChunk =
            serverLevel.getChunkSource().getChunkNow(chunkPos.x, chunkPos.z);
        if (loadedChunk == null) return;
        onChunkLoaded(serverLevel, loadedChunk);
        long chunkKey = chunkPos.toLong();
        ChunkEntry entry = saplingChunks.get(chunkKey);
        if (entry == null) return;
        int kept = 0;
        long[] newPos = new long[entry.positions.length];
        byte[] newMeta = new byte[entry.meta.length];
        // Saplings still in place and positions in unloaded chunks are kept; a sapling that became
        // a log is registered as a tree; anything else is dropped.
        for (int i = 0; i < entry.positions.length; i++) {
            BlockPos p = BlockPos.of(entry.positions[i]);
            if (serverLevel.getChunkSource().getChunkNow(p.getX() >> 4, p.getZ() >> 4) == null) {
                newPos[kept] = entry.positions[i];
                newMeta[kept] = entry.meta[i];
                kept++;
                continue;
            }
            BlockState state = level.getBlockState(p);
            if (state.is(BlockTags.SAPLINGS)) {
                newPos[kept] = entry.positions[i];
                newMeta[kept] = entry.meta[i];
                kept++;
            } else if (BlockPredicates.isLog(state)) {
                registerTree(level, p);
            }
        }
        // A write happens only when something was dropped; an entry left empty is then removed
        // from memory whatever the write returned.
        if (kept < entry.positions.length) {
            entry.replace(Arrays.copyOf(newPos, kept), Arrays.copyOf(newMeta, kept));
            checkpointSaplingChunk(chunkKey, entry);
            setDirty();
            if (entry.isEmpty()) saplingChunks.remove(chunkKey);
        }
    }

    public int getTotalTreeCount() { return totalEntryCount(); }
    /**
     * Counts only saplings in chunks held in memory.
     */
    public int getTotalSaplingCount() {
        int n = 0;
        for (ChunkEntry e : saplingChunks.values()) n += e.size();
        return n;
    }
    public int getScannedChunkCount() { return scannedChunks.size(); }

    /**
     * expiresAt is a game tick, 0 for level-less assignments; generation comes from
     * nextLeaseGeneration.
     */
    private record TreeAssignment(UUID workerId, long expiresAt, long generation) {}
}
