/*
 * Keeps a per-level, saved index of which owner each storage container belongs to, which storage
 * each citizen is assigned to, and which citizens hold short build leases. Rows live in three maps
 * kept in step by putEntry and removeEntry: per-owner entries bucketed by chunk, a
 * position-to-owner map, and a position-to-identity map whose UUID is also written into the
 * container's persistent data, so a replaced block stops matching its row. Registration, placement
 * confirmation, lease completion and owned-chunk discovery all end in register or putEntry, while
 * isRegisteredTo and nearbyPage recheck claim ownership, loaded state and identity on read,
 * pruning stale rows as they go. Reads and updates check that they run on the server thread, and
 * the state is persisted through save and load.
 */
package com.fenravan.iv.citizen;

import com.fenravan.iv.economy.ChunkOwnership;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Instances come only from get, which binds each one to its level; the level supplies chunk and
 * block-entity lookups and game time.
 */
public final class SharedRentalStorageIndex extends SavedData {

    /**
     * Origin of a row. OWNER_CLAIMED rows stay valid only while the chunk is claimed by the same
     * owner, which register, markerSnapshot, isRegisteredTo and nearbyPage each check.
     * WORKER_PLACED is the only source a pair build will reuse.
     */
    public enum Registration {
        WORKER_PLACED,
        OWNER_REGISTERED,
        OWNER_CLAIMED
    }

    @FunctionalInterface
    public interface ChangeListener {
        /**
         * Called after a row for ownerId is added, changed or removed; anything it throws is
         * caught in notifyStorageChanged.
         */
        void onStorageChanged(ServerLevel level, UUID ownerId);
    }
    /**
     * role must lie in -1..5, and -1 is what confirmation, discovery and pair builds write. pos is
     * stored immutable, so a mutable position passed in cannot change the row later.
     */
    public record Entry(BlockPos pos, Registration source, int role) {
        public Entry {
            pos = Objects.requireNonNull(pos, "pos").immutable();
            Objects.requireNonNull(source, "source");
            if (role < -1 || role > 5) {
                throw new IllegalArgumentException("Invalid storage role");
            }
        }
    }

    /** Owner-to-worker storage assignment. */
    public record CitizenAssignment(UUID citizen, BlockPos storagePos) {
        public CitizenAssignment {
            Objects.requireNonNull(citizen, "citizen");
            storagePos = Objects.requireNonNull(storagePos, "storagePos").immutable();
        }
    }

    public record NearbyPage(List<Entry> entries, NearbyCursor nextCursor, boolean exhausted) {
        /**
         * Copied, so later changes to the caller's list cannot reach the page; List.copyOf also
         * rejects null elements.
         */
        public NearbyPage {
            entries = List.copyOf(entries);
        }
    }

    /** Opaque continuation token for a caller-owned nearby-storage scan. */
    public static final class NearbyCursor {
        /**
         * Identity of the index that issued the cursor. nearbyPage ignores a cursor from another
         * index, owner, origin or clamped radius and restarts from the nearest row.
         */
        private final Object scope;
        private final UUID owner;
        private final BlockPos origin;
        private final int radius;
        /**
         * Last position the scan examined; the next page resumes strictly after it in nearbyPage's
         * distance-then-x-y-z order.
         */
        private final BlockPos after;

        private NearbyCursor(Object scope, UUID owner, BlockPos origin, int radius, BlockPos after) {
            this.scope = scope;
            this.owner = owner;
            this.origin = origin.immutable();
            this.radius = radius;
            this.after = after.immutable();
        }
    }

    private static final String DATA_NAME = "iv_shared_rental_storage";
    /**
     * Caps every search, assignment and discovery radius; it also fixes the discovery grid at four
     * chunk rings around the origin chunk.
     */
    public static final int MAX_RADIUS_BLOCKS = 64;
    public static final int MAX_RESULTS = 16;
    /**
     * A lease lives 200 game ticks from its last acquire before expireBuildLeases removes it.
     */
    public static final int BUILD_LEASE_TICKS = 20 * 10;
    /**
     * Each half of a double chest must lie within 5 blocks (squared 25) of the leased site.
     */
    private static final double PAIR_BUILD_COMPLETION_MAX_DISTANCE_SQ = 25.0;
    private static final int MAX_ENTRIES_PER_OWNER = 128;
    private static final int MAX_OWNERS = 256;
    private static final int MAX_TOTAL_ENTRIES = 16_384;
    /**
     * Loaded containers nearbyPage inspects per call; candidates beyond this end the page with a
     * cursor.
     */
    private static final int MAX_LOADED_VALIDATIONS = 32;
    private static final int MAX_BUILD_LEASES = 256;
    private static final int MAX_BUILD_LEASES_PER_OWNER = 16;
    private static final int MAX_ASSIGNMENTS_PER_OWNER = 128;
    private static final int MAX_TOTAL_ASSIGNMENTS = 16_384;
    /** Minimum ticks between chunk probes for one owner. */
    private static final int DISCOVERY_INTERVAL_TICKS = 40;
    /**
     * Registration attempts per discovery probe.
     */
    private static final int MAX_DISCOVERY_REGISTRATIONS = 32;
    /**
     * Block entities looked at per probed chunk, skipped ones included.
     */
    private static final int MAX_DISCOVERY_BLOCK_ENTITIES = 512;

    /** These distinguish identical containers across delete/replace cycles. */
    private static final String CONTAINER_ID = "ivRentalStorageIdentity";
    /**
     * Tag key for the owner bound to the identity; an identity tag without it marks a quarantined
     * placement.
     */
    private static final String CONTAINER_OWNER = "ivRentalStorageOwner";

    /**
     * Static, so one listener serves every level's index; volatile makes a replacement visible
     * across threads.
     */
    private static volatile ChangeListener changeListener = (l, o) -> {};

    private final ServerLevel level;
    /**
     * Per-instance token stamped into cursors so a cursor from another index is not honoured.
     */
    private final Object nearbyCursorScope = new Object();
    /**
     * Owner to rows; insertion order fixes the order save writes them in.
     */
    private final Map<UUID, OwnerEntries> owners = new LinkedHashMap<>();
    /**
     * Each position belongs to at most one owner, and the size of this map is the global row count
     * hasEntryCapacity checks.
     */
    private final Map<Long, UUID> positionOwners = new HashMap<>();
    /** One token is bound to at most one owner and one storage block at a time. */
    private final Map<Long, UUID> containerIdentities = new HashMap<>();
    /**
     * Owner to citizens; mirrored by assignmentOwnersByCitizen so each citizen appears under one
     * owner only.
     */
    private final Map<UUID, OwnerAssignments> assignments = new LinkedHashMap<>();
    private final Map<UUID, UUID> assignmentOwnersByCitizen = new HashMap<>();
    /**
     * Keyed by citizen, so each citizen holds at most one site.
     */
    private final Map<UUID, BuildLease> buildLeases = new LinkedHashMap<>();
    /** Bounded per-owner discovery cursors, kept in access order. */
    private final Map<UUID, DiscoveryCursor> discovery = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Total assignments across all owners, kept by putAssignment, removeAssignment and
     * removeAssignmentsTo.
     */
    private int assignmentCount;

    private SharedRentalStorageIndex(ServerLevel level) {
        this.level = Objects.requireNonNull(level, "level");
    }

    /** Returns the level-scoped index, creating it if absent. */
    public static SharedRentalStorageIndex get(ServerLevel level) {
        Objects.requireNonNull(level, "level");
        // Checked before computeIfAbsent so an off-thread caller never creates or loads the data.
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Shared rental storage must run on the server thread");
        }
        // New saves get an empty index and stored data goes through load, both bound to this
        // level; the result is cached under DATA_NAME.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(
                        () -> new SharedRentalStorageIndex(level),
                        (tag, lookup) -> load(level, tag, lookup)),
                DATA_NAME);
    }

    public static void setChangeListener(ChangeListener listener) {
        // Null restores the no-op, so notifyStorageChanged never calls a null listener.
        changeListener = listener == null ? (l, o) -> {} : listener;
    }

    public boolean register(UUID ownerId, BlockPos pos, Registration source, int role) {
        // Returns true when the owner's row is in place afterwards, including when nothing
        // changed. Holding the chunk claim overrides the tag-owner, recorded-identity and
        // current-row checks below, which is how a claim owner takes over containers others
        // registered in that chunk.
        requireServerThread();
        if (ownerId == null || pos == null || source == null
                || role < -1 || role > 5
                || !isAccessible(ownerId, pos)) {
            return false;
        }
        // loadedContainer also refuses unloaded chunks and loot containers whose table has not
        // been generated.
        Container loaded = loadedContainer(pos);
        if (loaded == null) return false;
        BlockEntity entity = (BlockEntity) loaded;
        CompoundTag tag = entity.getPersistentData();
        UUID claimOwner = ChunkOwnership.getChunkOwner(new ChunkPos(pos));
        boolean ownerClaim = ownerId.equals(claimOwner);
        // An identity without an owner is a quarantined player placement; it stays unregistrable
        // until confirmPlayerPlacement writes the owner.
        if (tag.hasUUID(CONTAINER_ID) && !tag.hasUUID(CONTAINER_OWNER)) return false;
        // A tag naming another owner blocks registration unless the caller holds the claim.
        if (tag.hasUUID(CONTAINER_OWNER) && !ownerId.equals(tag.getUUID(CONTAINER_OWNER))
                && !ownerClaim) return false;
        // A recorded identity the block no longer carries means the block was replaced after it
        // was indexed.
        UUID recorded = containerIdentities.get(pos.asLong());
        if (recorded != null && (!tag.hasUUID(CONTAINER_ID)
                || !recorded.equals(tag.getUUID(CONTAINER_ID))) && !ownerClaim) {
            return false;
        }
        if (source == Registration.OWNER_CLAIMED && !ownerClaim) return false;

        long key = pos.asLong();
        UUID currentOwner = positionOwners.get(key);
        if (currentOwner != null && !currentOwner.equals(ownerId)) {
            // Only the chunk's claim owner may take over another owner's row.
            if (!ownerClaim) return false;
            // Capacity is checked before removing the other owner's row, so a refusal leaves that
            // row untouched; the removal also drops that owner's citizen assignments to this
            // storage.
            if (!hasEntryCapacity(ownerId)) return false;
            removeEntry(currentOwner, key);
        }
        OwnerEntries currentOwnerEntries = owners.get(ownerId);
        Entry current = currentOwnerEntries == null ? null
                : currentOwnerEntries.entries.get(key);
        if (current != null && source == Registration.OWNER_CLAIMED
                && current.source() != Registration.OWNER_CLAIMED) {
            // Preserve a player/worker record instead of replacing it with a claim registration.
            source = current.source();
        }
        Entry next = new Entry(pos, source, role);
        // An existing row is updated in place, so capacity matters only for a new one.
        if (current == null && !hasEntryCapacity(ownerId)) return false;
        // An existing tag identity is kept; a fresh UUID is made only for an untagged block.
        UUID identity = tag.hasUUID(CONTAINER_ID) ? tag.getUUID(CONTAINER_ID) : UUID.randomUUID();
        // True when the index does not yet record this identity for the position, which forces a
        // store even if the row itself is unchanged.
        boolean tagChanged = !identity.equals(containerIdentities.get(key));
        // Reaching here with an identity implies an owner is present too, because
        // identity-without-owner returned false above; the tag is rewritten when untagged or owned
        // by someone else.
        if (!tag.hasUUID(CONTAINER_ID) || !ownerId.equals(tag.getUUID(CONTAINER_OWNER))) {
            tag.putUUID(CONTAINER_ID, identity);
            tag.putUUID(CONTAINER_OWNER, ownerId);
            entity.setChanged();
        }
        // Same pos, source and role with the identity already recorded: nothing is stored, dirtied
        // or notified.
        if (next.equals(current) && !tagChanged) return true;

        putEntry(ownerId, next);
        containerIdentities.put(key, identity);
        setDirty();
        notifyStorageChanged(ownerId);
        return true;
    }

    /** Tags a player placement with a fresh identity and no owner until it is confirmed. */
    public UUID quarantinePlayerPlacement(UUID ownerId, BlockPos pos, BlockEntity expected) {
        requireServerThread();
        // Rejects unless the block entity at pos is the very instance passed in. The returned
        // identity must go to confirmPlayerPlacement; until then register refuses the block
        // because it carries an identity with no owner.
        if (ownerId == null || pos == null || expected == null
                || !isAccessible(ownerId, pos) || loadedContainer(pos) != expected) {
            return null;
        }
        // Any earlier identity and owner are overwritten, so the new block cannot match a row left
        // from a previous block here.
        UUID identity = UUID.randomUUID();
        expected.getPersistentData().putUUID(CONTAINER_ID, identity);
        expected.getPersistentData().remove(CONTAINER_OWNER);
        expected.setChanged();
        return identity;
    }

    /** Promote the exact quarantined placement to a registered storage. */
    public boolean confirmPlayerPlacement(UUID ownerId, BlockPos pos, BlockEntity expected, UUID identity) {
        requireServerThread();
        // Accepts only while the same block entity instance still carries the identity
        // quarantinePlayerPlacement handed out.
        if (ownerId == null || pos == null || expected == null || identity == null
                || !isAccessible(ownerId, pos) || loadedContainer(pos) != expected
                || !expected.getPersistentData().hasUUID(CONTAINER_ID)
                || !identity.equals(expected.getPersistentData().getUUID(CONTAINER_ID))) {
            return false;
        }
        // Written first so register sees a complete tag owned by ownerId.
        expected.getPersistentData().putUUID(CONTAINER_OWNER, ownerId);
        expected.setChanged();
        // Drop any row previously indexed at this position.
        UUID priorOwner = positionOwners.get(pos.asLong());
        if (priorOwner != null) {
            // removeEntry also forgets the recorded identity and drops assignments to the old row,
            // so register treats the block as new.
            removeEntry(priorOwner, pos.asLong());
            setDirty();
        }
        return register(ownerId, pos, Registration.OWNER_REGISTERED, -1);
    }

    public boolean unregister(UUID ownerId, BlockPos pos) {
        requireServerThread();
        // Only the owner currently indexed at pos may remove the row; removeEntry drops
        // assignments and notifies, and the container's tags stay as they are.
        if (ownerId == null || pos == null
                || !ownerId.equals(positionOwners.get(pos.asLong()))) return false;
        removeEntry(ownerId, pos.asLong());
        setDirty();
        return true;
    }

    /** Bounded marker input filtered to the current chunk owner. */
    public List<Entry> markerSnapshot(UUID ownerId, int maxEntries) {
        requireServerThread();
        // Read-only: rows are filtered, not pruned, and neither loaded state nor identity is
        // checked.
        if (ownerId == null || maxEntries <= 0) return List.of();
        OwnerEntries current = owners.get(ownerId);
        if (current == null || current.entries.isEmpty()) return List.of();
        // Example: maxEntries 10 with 40 rows gives a limit of 10; maxEntries 500 gives 40.
        int limit = Math.min(Math.min(maxEntries, MAX_ENTRIES_PER_OWNER), current.entries.size());
        List<Entry> result = new ArrayList<>(limit);
        for (Entry entry : current.entries.values()) {
            if (result.size() >= limit) break;
            // Shifting by 4 floor-divides block coordinates into chunk coordinates, negatives
            // included, so block x -1 lies in chunk -1.
            long chunk = ChunkPos.asLong(entry.pos().getX() >> 4, entry.pos().getZ() >> 4);
            UUID claimOwner = ChunkOwnership.getChunkOwner(chunk);
            // A claim-derived row needs the chunk still claimed by the owner; other rows only need
            // it unclaimed or claimed by the owner.
            boolean claimLost = entry.source() == Registration.OWNER_CLAIMED
                    && !ownerId.equals(claimOwner);
            if ((claimOwner == null || ownerId.equals(claimOwner)) && !claimLost) {
                result.add(entry);
            }
        }
        return List.copyOf(result);
    }

    /** Authorization check for a registered, loaded storage container. */
    public boolean isRegisteredTo(UUID ownerId, BlockPos pos) {
        requireServerThread();
        // Besides checking, this can write: for a row with no recorded identity,
        // matchesContainerIdentity binds one into the tag and the index and marks the data dirty.
        if (ownerId == null || pos == null
                || !ownerId.equals(positionOwners.get(pos.asLong()))) return false;
        OwnerEntries ownerEntries = owners.get(ownerId);
        Entry entry = ownerEntries == null ? null : ownerEntries.entries.get(pos.asLong());
        if (entry == null) return false;
        long chunk = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
        UUID claimOwner = ChunkOwnership.getChunkOwner(chunk);
        // A row in a chunk now claimed by someone else no longer authorizes its indexed owner.
        if (claimOwner != null && !ownerId.equals(claimOwner)) return false;
        if (entry.source() == Registration.OWNER_CLAIMED
                && !ownerId.equals(claimOwner)) return false;
        // An unloaded container fails even though its row remains.
        Container loaded = loadedContainer(pos);
        return loaded != null && matchesContainerIdentity(ownerId, pos, (BlockEntity) loaded);
    }

    public UUID registeredOwner(BlockPos pos) {
        requireServerThread();
        // Null for unindexed positions and for indexed ones that fail isRegisteredTo, including
        // those in unloaded chunks.
        UUID owner = pos == null ? null : positionOwners.get(pos.asLong());
        return owner == null || !isRegisteredTo(owner, pos) ? null : owner;
    }

    /** Moves a citizen's assignment to the given storage and fails without mutation at capacity. */
    public boolean assignCitizen(UUID ownerId, UUID citizenId, BlockPos citizenPos, BlockPos storagePos) {
        requireServerThread();
        // The citizen must be within build height, within 64 blocks of the storage (squared
        // distance above 4096 fails) and in a loaded chunk, and the storage must pass
        // isRegisteredTo.
        if (ownerId == null || citizenId == null || citizenPos == null || storagePos == null
                || level.isOutsideBuildHeight(citizenPos)
                || citizenPos.distSqr(storagePos) > MAX_RADIUS_BLOCKS * MAX_RADIUS_BLOCKS
                || level.getChunkSource().getChunkNow(
                        citizenPos.getX() >> 4, citizenPos.getZ() >> 4) == null
                || !isRegisteredTo(ownerId, storagePos)) return false;
        // priorOwner comes from all owners, while priorStorage is read only from this owner's
        // assignments.
        UUID priorOwner = assignmentOwnersByCitizen.get(citizenId);
        OwnerAssignments current = assignments.get(ownerId);
        Long priorStorage = current == null ? null : current.citizenStorage.get(citizenId);
        long storageKey = storagePos.asLong();
        // Repeating the current assignment succeeds without marking the data dirty.
        if (ownerId.equals(priorOwner) && priorStorage != null && priorStorage == storageKey) return true;
        // Caps apply only to a citizen new to this owner. The global cap is skipped when the
        // citizen moves from another owner, since removal and insertion leave the total unchanged;
        // the per-owner cap always applies to a newcomer.
        if (priorStorage == null && ((assignmentCount >= MAX_TOTAL_ASSIGNMENTS && priorOwner == null)
                || (current != null && current.citizenStorage.size() >= MAX_ASSIGNMENTS_PER_OWNER))) {
            return false;
        }
        // The old owner's assignment is removed first so the citizen stays under one owner.
        if (priorOwner != null && !priorOwner.equals(ownerId)) removeAssignment(priorOwner, citizenId);
        putAssignment(ownerId, citizenId, storageKey);
        setDirty();
        return true;
    }

    /** Removes the citizen's assignment whatever storage it names. */
    public boolean unassignCitizen(UUID ownerId, UUID citizenId) {
        return unassignCitizen(ownerId, citizenId, null);
    }

    /** Removes the assignment only when it still names expectedStorage; null matches any storage. */
    public boolean unassignCitizen(UUID ownerId, UUID citizenId, BlockPos expectedStorage) {
        requireServerThread();
        // Only the owner currently holding the citizen can remove the assignment.
        if (ownerId == null || citizenId == null || !ownerId.equals(assignmentOwnersByCitizen.get(citizenId))) return false;
        OwnerAssignments ownerAssignments = assignments.get(ownerId);
        Long storage = ownerAssignments == null ? null : ownerAssignments.citizenStorage.get(citizenId);
        // storage is a boxed Long; comparing it with a long unboxes it, so packed positions are
        // compared by value.
        if (storage == null || (expectedStorage != null && storage != expectedStorage.asLong())) return false;
        removeAssignment(ownerId, citizenId);
        setDirty();
        return true;
    }

    /** Returns an indexed storage even when it is outside the caller's current radius. */
    public BlockPos assignedStoragePosition(UUID ownerId, UUID citizenId) {
        requireServerThread();
        // Index-only: the storage must still be indexed to the owner, but it may be unloaded or
        // fail the identity check.
        if (ownerId == null || citizenId == null || !ownerId.equals(assignmentOwnersByCitizen.get(citizenId))) return null;
        OwnerAssignments ownerAssignments = assignments.get(ownerId);
        Long storage = ownerAssignments == null ? null : ownerAssignments.citizenStorage.get(citizenId);
        return storage != null && ownerId.equals(positionOwners.get(storage))
                ? BlockPos.of(storage) : null;
    }

    /** Returns the assigned storage only when it is within radius and still registered to the owner. */
    public Entry assignedStorage(UUID ownerId, UUID citizenId, BlockPos worker, int maxRadiusBlocks) {
        requireServerThread();
        // Stricter than assignedStoragePosition: adds a radius limit and the full isRegisteredTo
        // check.
        if (worker == null || maxRadiusBlocks <= 0) return null;
        BlockPos assigned = assignedStoragePosition(ownerId, citizenId);
        if (assigned == null) return null;
        int radius = Math.min(maxRadiusBlocks, MAX_RADIUS_BLOCKS);
        // Radius 100 is clamped to 64, so any storage beyond a squared distance of 4096 from the
        // worker is ignored.
        if (assigned.distSqr(worker) > (double) radius * radius
                || !isRegisteredTo(ownerId, assigned)) return null;
        OwnerEntries ownerEntries = owners.get(ownerId);
        // Returns the stored row, so its source and role come with it.
        return ownerEntries == null ? null : ownerEntries.entries.get(assigned.asLong());
    }

    public boolean isCitizenAssignedTo(UUID ownerId, UUID citizenId, BlockPos pos) {
        requireServerThread();
        // Index-only like assignedStoragePosition; a null pos is never assigned.
        BlockPos assigned = assignedStoragePosition(ownerId, citizenId);
        return pos != null && pos.equals(assigned);
    }

    public List<Entry> nearby(UUID ownerId, BlockPos origin, int maxRadiusBlocks, int maxResults) {
        // First page only; any continuation cursor is discarded.
        return nearbyPage(ownerId, origin, maxRadiusBlocks, maxResults, null).entries();
    }

    /**
     * Bounded continuation scan of the owner's registered storage near origin;
     * rows that are no longer accessible or no longer hold a container are dropped.
     */
    public NearbyPage nearbyPage(UUID ownerId, BlockPos origin, int maxRadiusBlocks, int maxResults,
                                 NearbyCursor cursor) {
        requireServerThread();
        if (ownerId == null || origin == null || maxRadiusBlocks <= 0 || maxResults <= 0) {
            return new NearbyPage(List.of(), null, true);
        }
        // Runs first so containers it registers can appear in this page; it is rate-limited per
        // owner and usually returns at once.
        discoverClaimedChunk(ownerId, origin, maxRadiusBlocks, level.getGameTime());
        OwnerEntries current = owners.get(ownerId);
        if (current == null) {
            return new NearbyPage(List.of(), null, true);
        }
        int radius = Math.min(maxRadiusBlocks, MAX_RADIUS_BLOCKS);
        int limit = Math.min(maxResults, MAX_RESULTS);
        // A cursor from another scope, owner, origin or clamped radius is ignored and the scan
        // restarts from the nearest row.
        BlockPos after = cursor != null && cursor.scope == nearbyCursorScope
                && ownerId.equals(cursor.owner) && origin.equals(cursor.origin)
                && radius == cursor.radius ? cursor.after : null;
        double radiusSq = (double) radius * radius;
        List<Entry> candidates = new ArrayList<>();
        // Chunk bounds of the square around origin; origin x -5 with radius 64 spans chunk x -5
        // (block -69) through 3 (block 59).
        int minimumChunkX = (origin.getX() - radius) >> 4;
        int maximumChunkX = (origin.getX() + radius) >> 4;
        int minimumChunkZ = (origin.getZ() - radius) >> 4;
        int maximumChunkZ = (origin.getZ() + radius) >> 4;
        for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; ++chunkX) {
            for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; ++chunkZ) {
                Set<Long> chunkEntries = current.chunks.get(ChunkPos.asLong(chunkX, chunkZ));
                if (chunkEntries == null) continue;
                for (long packed : chunkEntries) {
                    Entry entry = current.entries.get(packed);
                    // distSqr is three-dimensional, so the chunk square is cut down to a sphere of
                    // the radius.
                    if (entry != null && entry.pos().distSqr(origin) <= radiusSq) {
                        candidates.add(entry);
                    }
                }
            }
        }
        // Ties in distance fall back to x, y, z so the order is total; the cursor depends on this
        // to resume exactly after the last examined row.
        Comparator<BlockPos> order = Comparator.<BlockPos>comparingDouble(pos -> pos.distSqr(origin))
                .thenComparingInt(BlockPos::getX)
                .thenComparingInt(BlockPos::getY)
                .thenComparingInt(BlockPos::getZ);
        candidates.sort(Comparator.comparing(Entry::pos, order));
        List<Entry> result = new ArrayList<>(Math.min(limit, candidates.size()));
        int loadedValidations = 0;
        // Advances only over rows this call examined, so the cursor never skips a row that was
        // neither returned nor rejected.
        BlockPos lastChecked = after;
        boolean scanComplete = true;
        // candidates is a separate list, so removing rows from the index inside this loop does not
        // disturb iteration.
        for (Entry entry : candidates) {
            BlockPos pos = entry.pos();
            if (after != null && order.compare(pos, after) <= 0) continue;
            // The row that finds the page full is not marked examined, so the next page starts
            // with it.
            if (result.size() >= limit) { scanComplete = false; break; }
            // Rows in chunks claimed by someone else, and claim-derived rows whose claim was lost,
            // are deleted rather than skipped.
            if (!isAccessible(ownerId, pos)
                    || entry.source() == Registration.OWNER_CLAIMED
                    && !ownerId.equals(ChunkOwnership.getChunkOwner(new ChunkPos(pos)))) {
                lastChecked = pos;
                removeEntry(ownerId, pos.asLong());
                setDirty();
                continue;
            }
            // Rows in unloaded chunks are kept and passed over without using the validation
            // budget; chunks are never loaded here.
            if (level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) {
                lastChecked = pos;
                continue;
            }
            if (loadedValidations >= MAX_LOADED_VALIDATIONS) {
                scanComplete = false;
                break;
            }
            ++loadedValidations;
            lastChecked = pos;
            Container loaded = loadedContainer(pos);
            // A loaded chunk without a usable container at pos means the block is gone or changed,
            // so the row is dropped.
            if (loaded == null) {
                removeEntry(ownerId, pos.asLong());
                setDirty();
                continue;
            }
            // A mismatched identity hides the row but keeps it; the same call may bind an identity
            // to a row that has none.
            if (!matchesContainerIdentity(ownerId, pos, (BlockEntity) loaded)) continue;
            result.add(entry);
        }
        // exhausted comes with a null cursor only when every candidate after the cursor was
        // examined.
        NearbyCursor next = scanComplete ? null
                : new NearbyCursor(nearbyCursorScope, ownerId, origin, radius, lastChecked);
        return new NearbyPage(result, next, scanComplete);
    }

    /**
     * Probe at most one owned chunk near the caller.
     * Repeated calls deterministically cover a bounded owned area without scanning all tiles.
     */
    public int discoverClaimedChunk(UUID ownerId, BlockPos origin, int maxRadiusBlocks, long gameTime) {
        requireServerThread();
        // Returns how many rows one probe registered; zero when throttled, when no eligible chunk
        // is found, or on invalid input.
        if (ownerId == null || origin == null || maxRadiusBlocks <= 0 || gameTime < 0) {
            return 0;
        }
        // get counts as access in this access-ordered map, so the first key is the owner probed
        // least recently; it is evicted when MAX_OWNERS cursors are already held.
        DiscoveryCursor cursor = discovery.get(ownerId);
        if (cursor == null) {
            if (discovery.size() >= MAX_OWNERS) {
                discovery.remove(discovery.keySet().iterator().next());
            }
            cursor = new DiscoveryCursor();
            discovery.put(ownerId, cursor);
        }
        // Throttles to one probe per interval. With nextProbeTick 140, game time 120 waits (20
        // ahead); game time 50 probes, because a gap above 40 means time went backwards.
        if (cursor.nextProbeTick != Long.MIN_VALUE && gameTime < cursor.nextProbeTick
                && cursor.nextProbeTick - gameTime <= DISCOVERY_INTERVAL_TICKS) {
            return 0;
        }
        int originChunkX = origin.getX() >> 4;
        int originChunkZ = origin.getZ() >> 4;
        int radius = Math.min(maxRadiusBlocks, MAX_RADIUS_BLOCKS);
        // A new origin chunk or clamped radius restarts the walk at the centre chunk.
        if (cursor.chunkX != originChunkX || cursor.chunkZ != originChunkZ
                || cursor.radius != radius) {
            cursor.chunkX = originChunkX;
            cursor.chunkZ = originChunkZ;
            cursor.radius = radius;
            cursor.nextChunk = 0;
        }
        // Set before searching, so a call that finds no eligible chunk still waits a full
        // interval.
        cursor.nextProbeTick = gameTime + DISCOVERY_INTERVAL_TICKS;
        // Rounds the block radius up to chunks: 20 blocks gives (20 + 15) >> 4 = 2, and 64 gives
        // 4.
        int chunkRadius = (radius + 15) >> 4;
        // Looks at each grid offset at most once, resuming where the last call stopped and
        // advancing past every offset it examines, so successive probes walk the rings rather than
        // revisiting the centre.
        for (int attempt = 0; attempt < DISCOVERY_CHUNKS.size(); ++attempt) {
            ChunkOffset offset = DISCOVERY_CHUNKS.get(cursor.nextChunk);
            cursor.nextChunk = (cursor.nextChunk + 1) % DISCOVERY_CHUNKS.size();
            if (Math.abs(offset.x()) > chunkRadius || Math.abs(offset.z()) > chunkRadius) continue;
            int chunkX = originChunkX + offset.x(), chunkZ = originChunkZ + offset.z();
            // Only chunks claimed by this owner are searched; unclaimed ones are not.
            if (!ownerId.equals(ChunkOwnership.getChunkOwner(new ChunkPos(chunkX, chunkZ)))) {
                continue;
            }
            LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
            // Unloaded chunks are never forced.
            if (chunk == null) continue;
            // Only the first eligible chunk is searched per call.
            return discoverInClaimedChunk(ownerId, origin, radius, chunk);
        }
        return 0;
    }

    private int discoverInClaimedChunk(UUID ownerId, BlockPos origin, int radius, LevelChunk chunk) {
        // Collects chest and barrel positions in the chunk within radius of origin and not yet
        // indexed to this owner, keeps the nearest, then registers them nearest first as
        // OWNER_CLAIMED.
        Comparator<BlockPos> nearest = Comparator.<BlockPos>comparingDouble(pos -> pos.distSqr(origin))
                .thenComparingInt(BlockPos::getX)
                .thenComparingInt(BlockPos::getY)
                .thenComparingInt(BlockPos::getZ);
        // Reversed comparator makes peek the farthest retained position, so a nearer one can
        // replace it; the heap holds up to 128.
        PriorityQueue<BlockPos> retained = new PriorityQueue<>(
                MAX_DISCOVERY_REGISTRATIONS * 4, nearest.reversed());
        double radiusSq = (double) radius * radius;
        Iterator<Map.Entry<BlockPos, BlockEntity>> iterator =
                chunk.getBlockEntities().entrySet().iterator();
        int inspected = 0;
        while (inspected < MAX_DISCOVERY_BLOCK_ENTITIES && iterator.hasNext()) {
            Map.Entry<BlockPos, BlockEntity> tile = iterator.next();
            ++inspected;
            BlockPos pos = tile.getKey();
            // Skips positions out of range, non-containers, and loot containers still holding a
            // table.
            if (pos.distSqr(origin) > radiusSq || !(tile.getValue() instanceof Container)
                    || tile.getValue() instanceof RandomizableContainerBlockEntity loot
                    && loot.getLootTable() != null) {
                continue;
            }
            Block block = tile.getValue().getBlockState().getBlock();
            if (!(block instanceof ChestBlock) && !(block instanceof BarrelBlock)) continue;
            // Rows indexed to other owners are not skipped: the chunk is claimed by ownerId, so
            // register lets the claim owner take them over.
            if (ownerId.equals(positionOwners.get(pos.asLong()))) continue;
            // Stored immutable so the heap keeps a stable copy of the map key.
            if (retained.size() < MAX_DISCOVERY_REGISTRATIONS * 4) retained.add(pos.immutable());
            else if (nearest.compare(pos, retained.peek()) < 0) {
                retained.poll();
                retained.add(pos.immutable());
            }
        }
        List<BlockPos> batch = new ArrayList<>(retained);
        batch.sort(nearest);
        int registered = 0;
        int attempted = 0;
        for (BlockPos pos : batch) {
            // At most 32 attempts are made, failed ones included, so batch positions past the
            // first 32 are not tried; the loop also stops once the owner runs out of row capacity.
            if (attempted++ >= MAX_DISCOVERY_REGISTRATIONS || !hasEntryCapacity(ownerId)) break;
            if (register(ownerId, pos, Registration.OWNER_CLAIMED, -1)) {
                ++registered;
            }
        }
        return registered;
    }

    /**
     * Offset in chunks from the origin chunk.
     */
    private record ChunkOffset(int x, int z) {}

    /**
     * chunkX, chunkZ and radius identify the walk the cursor belongs to; nextChunk indexes
     * DISCOVERY_CHUNKS.
     */
    private static final class DiscoveryCursor {
        int chunkX;
        int chunkZ;
        int radius;
        int nextChunk;
        /** Per-owner probe cadence. */
        long nextProbeTick = Long.MIN_VALUE;
    }

    /**
     * The origin chunk followed by square rings 1 to 4, each ring listed by x then z; ring r has
     * 8r cells, so 1 + 8 + 16 + 24 + 32 = 81 offsets, a 9 by 9 grid.
     */
    private static List<ChunkOffset> discoveryChunkOrder() {
        List<ChunkOffset> offsets = new ArrayList<>(81);
        offsets.add(new ChunkOffset(0, 0));
        for (int ring = 1; ring <= MAX_RADIUS_BLOCKS / 16; ++ring) {
            for (int x = -ring; x <= ring; ++x) {
                for (int z = -ring; z <= ring; ++z) {
                    if (Math.max(Math.abs(x), Math.abs(z)) == ring) {
                        offsets.add(new ChunkOffset(x, z));
                    }
                }
            }
        }
        return List.copyOf(offsets);
    }

    /**
     * Unmodifiable probe order shared by every discovery cursor.
     */
    private static final List<ChunkOffset> DISCOVERY_CHUNKS = discoveryChunkOrder();

    /** Atomically reserve one terrain-clearance site, enforcing same-owner 64-block spacing. */
    public boolean tryAcquireBuildLease(UUID ownerId, UUID citizenId, BlockPos site, long gameTime) {
        requireServerThread();
        // The site must be within build height, unclaimed or claimed by the owner, and in a loaded
        // chunk.
        if (ownerId == null || citizenId == null || site == null || gameTime < 0
                || level.isOutsideBuildHeight(site)
                || !isAccessible(ownerId, site)
                || level.getChunkSource().getChunkNow(
                        site.getX() >> 4, site.getZ() >> 4) == null) return false;
        // Expiring first keeps stale leases from blocking spacing or counting toward the caps.
        expireBuildLeases(gameTime);
        BuildLease own = buildLeases.get(citizenId);
        int ownerLeaseCount = 0;
        // Another citizen's lease for the same owner within 64 horizontal blocks refuses the site:
        // a lease at x 0, z 0 blocks x 40, z 40 (3200 <= 4096) but not x 50, z 50 (5000).
        for (BuildLease lease : buildLeases.values()) {
            if (!lease.owner().equals(ownerId)) continue;
            ++ownerLeaseCount;
            // The citizen's own lease is counted toward the owner cap but exempt from spacing.
            if (lease.citizen().equals(citizenId)) continue;
            if (horizontalDistanceSq(lease.site(), site) <= MAX_RADIUS_BLOCKS * MAX_RADIUS_BLOCKS) {
                return false;
            }
        }
        // A citizen leasing for another owner cannot take a lease here.
        if (own != null && !own.owner().equals(ownerId)) return false;
        // Caps apply only to a new lease; renewing or moving an existing one is always allowed.
        if (own == null && (buildLeases.size() >= MAX_BUILD_LEASES
                || ownerLeaseCount >= MAX_BUILD_LEASES_PER_OWNER)) return false;
        // Replaces any existing lease for the citizen and resets renewedAt, which also renews its
        // expiry.
        buildLeases.put(citizenId, new BuildLease(ownerId, citizenId, site.immutable(), gameTime));
        return true;
    }

    public void releaseBuildLease(UUID ownerId, UUID citizenId) {
        requireServerThread();
        // A different or null owner leaves the lease in place.
        BuildLease lease = citizenId == null ? null : buildLeases.get(citizenId);
        if (lease != null && lease.owner().equals(ownerId)) buildLeases.remove(citizenId);
    }

    /**
     * Atomically validate the reserved site, bind placed identity, insert the row,
     * and release the lease.
     */
    public boolean completeBuildLease(UUID ownerId, UUID citizenId, BlockPos placed,
                                      Registration source, int role) {
        requireServerThread();
        // Uses the level's current game time for expiry, whereas the pair variant takes gameTime
        // from the caller.
        long now = level.getGameTime();
        expireBuildLeases(now);
        BuildLease lease = citizenId == null ? null : buildLeases.get(citizenId);
        // placed must be within 4 blocks of the leased site, a three-dimensional squared distance
        // of at most 16.
        if (lease == null || !lease.owner().equals(ownerId) || placed == null
                || lease.site().distSqr(placed) > 16) {
            return false;
        }
        // The lease is released only when register succeeds, so the caller can retry until it
        // expires.
        if (register(ownerId, placed, source, role)) {
            buildLeases.remove(citizenId);
            return true;
        }
        return false;
    }

    /** Atomically commit a validated double-chest reservation as one durable rental unit. */
    public boolean completeBuildLeasePair(UUID ownerId, UUID citizenId, BlockPos first,
                                          BlockPos second, long gameTime) {
        requireServerThread();
        if (ownerId == null || citizenId == null || first == null || second == null || gameTime < 0
                || first.equals(second)) {
            return false;
        }
        expireBuildLeases(gameTime);
        BuildLease lease = buildLeases.get(citizenId);
        // Both halves must lie within 5 blocks of the leased site.
        if (lease == null || !lease.owner().equals(ownerId)
                || lease.site().distSqr(first) > PAIR_BUILD_COMPLETION_MAX_DISTANCE_SQ
                || lease.site().distSqr(second) > PAIR_BUILD_COMPLETION_MAX_DISTANCE_SQ) {
            return false;
        }

        // Preflight writes nothing; tags and the index change only once every check below has
        // passed.
        PairBuildHalf firstHalf = preflightPairBuildHalf(ownerId, first);
        PairBuildHalf secondHalf = preflightPairBuildHalf(ownerId, second);
        if (firstHalf == null || secondHalf == null || firstHalf.entity() == secondHalf.entity()
                || !isPhysicalDoubleChestPair(firstHalf, secondHalf)
                || !hasPairEntryCapacity(ownerId, firstHalf, secondHalf)) {
            return false;
        }

        // Each flag is set before the step it guards, so a failure inside either write or either
        // index update rolls back everything done so far; restoring an untouched half only
        // reinstates its snapshot.
        boolean persistentWritten = false;
        boolean indexChanged = false;
        try {
            persistentWritten = true;
            writeWorkerPlacedIdentity(firstHalf, ownerId);
            writeWorkerPlacedIdentity(secondHalf, ownerId);
            indexChanged = true;
            Entry firstEntry = new Entry(
                    firstHalf.pos(), Registration.WORKER_PLACED, -1);
            Entry secondEntry = new Entry(
                    secondHalf.pos(), Registration.WORKER_PLACED, -1);
            putEntry(ownerId, firstEntry);
            containerIdentities.put(firstHalf.pos().asLong(), firstHalf.identity());
            putEntry(ownerId, secondEntry);
            containerIdentities.put(secondHalf.pos().asLong(), secondHalf.identity());
            setDirty();
            // The lease is dropped only once both rows are in.
            buildLeases.remove(citizenId);
            // One notification covers both rows; notifyStorageChanged swallows listener failures,
            // so they cannot trigger the rollback.
            notifyStorageChanged(ownerId);
            return true;
        } catch (RuntimeException failure) {
            if (indexChanged) {
                restorePairIndexHalf(ownerId, firstHalf);
                restorePairIndexHalf(ownerId, secondHalf);
            }
            if (persistentWritten) {
                restorePairPersistentIdentity(firstHalf);
                restorePairPersistentIdentity(secondHalf);
            }
            // Reinstated so the citizen can retry.
            buildLeases.put(citizenId, lease);
            return false;
        }
    }

    private PairBuildHalf preflightPairBuildHalf(UUID ownerId, BlockPos pos) {
        // Returns null unless the position can take a worker-placed row: either a fresh container
        // with no tags and no recorded identity, or an existing WORKER_PLACED row with role -1
        // whose tag and recorded identity agree and name ownerId.
        if (!isAccessible(ownerId, pos)) return null;
        Container loaded = loadedContainer(pos);
        if (loaded == null) return null;
        BlockEntity entity = (BlockEntity) loaded;
        long key = pos.asLong();
        UUID rowOwner = positionOwners.get(key);
        OwnerEntries ownerEntries = owners.get(ownerId);
        Entry previous = ownerEntries == null ? null : ownerEntries.entries.get(key);
        // A row owned by another owner is refused, and the position map and this owner's entries
        // must agree on whether a row exists.
        if ((rowOwner != null && !ownerId.equals(rowOwner)) || (rowOwner == null) != (previous == null)) {
            return null;
        }
        CompoundTag tag = entity.getPersistentData();
        boolean persistentIdentity = tag.hasUUID(CONTAINER_ID);
        boolean persistentOwner = tag.hasUUID(CONTAINER_OWNER);
        UUID indexIdentity = containerIdentities.get(key);
        UUID identity;
        if (previous == null) {
            if (persistentIdentity || persistentOwner || indexIdentity != null) return null;
            identity = UUID.randomUUID();
        } else {
            if (previous.source() != Registration.WORKER_PLACED
                    || previous.role() != -1
                    || indexIdentity == null || !persistentIdentity || !persistentOwner
                    || !indexIdentity.equals(tag.getUUID(CONTAINER_ID))
                    || !ownerId.equals(tag.getUUID(CONTAINER_OWNER))) {
                return null;
            }
            identity = indexIdentity;
        }
        // Captures prior index state and tag contents so a failed commit can put both back.
        return new PairBuildHalf(pos.immutable(), entity, previous,
                indexIdentity, ContainerIdentitySnapshot.capture(tag), identity);
    }

    private boolean isPhysicalDoubleChestPair(PairBuildHalf first, PairBuildHalf second) {
        // Both halves must be the same chest block, each carrying TYPE and FACING.
        BlockState firstState = first.entity().getBlockState();
        BlockState secondState = second.entity().getBlockState();
        if (!(firstState.getBlock() instanceof ChestBlock)
                || secondState.getBlock() != firstState.getBlock()
                || !firstState.hasProperty(ChestBlock.TYPE)
                || !firstState.hasProperty(ChestBlock.FACING)
                || !secondState.hasProperty(ChestBlock.TYPE)
                || !secondState.hasProperty(ChestBlock.FACING)) {
            return false;
        }
        ChestType firstType = firstState.getValue(ChestBlock.TYPE);
        ChestType secondType = secondState.getValue(ChestBlock.TYPE);
        // LEFT pairs only with RIGHT and vice versa; both face the same way, and each half's
        // connected direction points at the other's position.
        return firstType != ChestType.SINGLE
                && secondType == firstType.getOpposite()
                && secondState.getValue(ChestBlock.FACING) == firstState.getValue(ChestBlock.FACING)
                && first.pos().relative(ChestBlock.getConnectedDirection(firstState)).equals(second.pos())
                && second.pos().relative(ChestBlock.getConnectedDirection(secondState)).equals(first.pos());
    }

    private boolean hasPairEntryCapacity(UUID ownerId, PairBuildHalf first, PairBuildHalf second) {
        // Counts how many rows the pair adds, zero to two, since reused halves already hold one.
        int newEntries = (first.previousEntry() == null ? 1 : 0)
                + (second.previousEntry() == null ? 1 : 0);
        if (newEntries == 0) return true;
        OwnerEntries ownerEntries = owners.get(ownerId);
        int ownerCount = ownerEntries == null ? 0 : ownerEntries.entries.size();
        // Written as size <= max minus new rows so both fit: with 127 rows and two new halves, 127
        // <= 126 fails, though hasEntryCapacity alone would allow one more.
        return positionOwners.size() <= MAX_TOTAL_ENTRIES - newEntries
                && ownerCount <= MAX_ENTRIES_PER_OWNER - newEntries
                && (ownerEntries != null || owners.size() < MAX_OWNERS);
    }

    private void writeWorkerPlacedIdentity(PairBuildHalf half, UUID ownerId) {
        // setChanged marks the block entity so the new tags are saved with its chunk.
        CompoundTag tag = half.entity().getPersistentData();
        tag.putUUID(CONTAINER_ID, half.identity());
        tag.putUUID(CONTAINER_OWNER, ownerId);
        half.entity().setChanged();
    }

    private void restorePairPersistentIdentity(PairBuildHalf half) {
        // Exceptions are swallowed so the other half and the lease are still restored.
        try {
            half.persistentBefore().restore(half.entity().getPersistentData());
            half.entity().setChanged();
        } catch (RuntimeException ignored) {
            // Best-effort rollback.
        }
    }

    private void restorePairIndexHalf(UUID ownerId, PairBuildHalf half) {
        // Undoes one half by hand rather than through removeEntry, so no assignments are dropped
        // and no listener fires.
        long key = half.pos().asLong();
        if (half.previousEntry() != null) {
            putEntry(ownerId, half.previousEntry());
        } else {
            OwnerEntries ownerEntries = owners.get(ownerId);
            if (ownerEntries != null) {
                ownerEntries.entries.remove(key);
                long chunkKey = ChunkPos.asLong(
                        half.pos().getX() >> 4, half.pos().getZ() >> 4);
                Set<Long> chunkEntries = ownerEntries.chunks.get(chunkKey);
                if (chunkEntries != null && chunkEntries.remove(key) && chunkEntries.isEmpty()) {
                    ownerEntries.chunks.remove(chunkKey);
                }
                if (ownerEntries.entries.isEmpty()) owners.remove(ownerId);
            }
            // Conditional, so a position mapped to some other owner is left alone.
            positionOwners.remove(key, ownerId);
        }
        // The recorded identity goes back to what it was before the commit, or is removed if there
        // was none.
        if (half.previousIndexIdentity() == null) {
            containerIdentities.remove(key);
        } else {
            containerIdentities.put(key, half.previousIndexIdentity());
        }
    }

    private static double horizontalDistanceSq(BlockPos left, BlockPos right) {
        // Ignores y, so build sites are spaced by column distance regardless of height.
        double dx = (double) left.getX() - right.getX();
        double dz = (double) left.getZ() - right.getZ();
        return dx * dx + dz * dz;
    }

    private void expireBuildLeases(long gameTime) {
        // A lease renewed at tick 1000 survives through 1199 and is removed at 1200; a renewedAt
        // later than gameTime, after time went backwards, also removes it.
        buildLeases.values().removeIf(lease -> gameTime < lease.renewedAt()
                || gameTime - lease.renewedAt() >= BUILD_LEASE_TICKS);
    }

    private boolean hasEntryCapacity(UUID ownerId) {
        // Room for one more row: below the global cap, and below the per-owner cap or, for a new
        // owner, below the owner cap.
        OwnerEntries current = owners.get(ownerId);
        return positionOwners.size() < MAX_TOTAL_ENTRIES
                && (current != null ? current.entries.size() < MAX_ENTRIES_PER_OWNER
                : owners.size() < MAX_OWNERS);
    }

    private void putEntry(UUID ownerId, Entry entry) {
        // Stores nothing about identity and neither dirties nor notifies; callers do that. Callers
        // also ensure the position is not indexed to a different owner first.
        OwnerEntries current = owners.computeIfAbsent(ownerId, ignored -> new OwnerEntries());
        long key = entry.pos().asLong();
        current.entries.put(key, entry);
        current.chunks.computeIfAbsent(
                ChunkPos.asLong(entry.pos().getX() >> 4, entry.pos().getZ() >> 4),
                ignored -> new LinkedHashSet<>())
                .add(key);
        positionOwners.put(key, ownerId);
    }

    private void removeEntry(UUID ownerId, long key) {
        // Does nothing when this owner holds no row at key. Otherwise it also forgets the recorded
        // identity, drops emptied chunk buckets and owners, removes assignments to the position
        // and notifies; container tags and the dirty flag are left to callers.
        OwnerEntries current = owners.get(ownerId);
        Entry removed = current == null ? null : current.entries.remove(key);
        if (removed == null) return;
        // Conditional removal leaves the position alone if it is mapped to another owner.
        positionOwners.remove(key, ownerId);
        containerIdentities.remove(key);
        long chunkKey = ChunkPos.asLong(removed.pos().getX() >> 4, removed.pos().getZ() >> 4);
        Set<Long> chunkEntries = current.chunks.get(chunkKey);
        if (chunkEntries != null && chunkEntries.remove(key) && chunkEntries.isEmpty()) {
            current.chunks.remove(chunkKey);
        }
        if (current.entries.isEmpty()) owners.remove(ownerId);
        removeAssignmentsTo(ownerId, key);
        notifyStorageChanged(ownerId);
    }

    private void notifyStorageChanged(UUID ownerId) {
        // The listener runs synchronously on the calling server thread.
        try {
            changeListener.onStorageChanged(level, ownerId);
        } catch (RuntimeException ignored) {
            // Listener failures must not break index updates.
        }
    }

    private void putAssignment(UUID ownerId, UUID citizenId, long storageKey) {
        // Adds or moves the citizen within one owner; the count grows only when the citizen was
        // not already under this owner. Callers remove any assignment under another owner first.
        OwnerAssignments current = assignments.computeIfAbsent(ownerId, ignored -> new OwnerAssignments());
        Long previous = current.citizenStorage.put(citizenId, storageKey);
        assignmentOwnersByCitizen.put(citizenId, ownerId);
        if (previous == null) ++assignmentCount;
    }

    private void removeAssignment(UUID ownerId, UUID citizenId) {
        OwnerAssignments current = assignments.get(ownerId);
        if (current == null || current.citizenStorage.remove(citizenId) == null) return;
        // Conditional, so a citizen mapped to a different owner keeps that mapping.
        assignmentOwnersByCitizen.remove(citizenId, ownerId);
        --assignmentCount;
        if (current.citizenStorage.isEmpty()) assignments.remove(ownerId);
    }

    private void removeAssignmentsTo(UUID ownerId, long storageKey) {
        // Drops every assignment of this owner that names storageKey; removeEntry calls it when
        // that row goes.
        OwnerAssignments current = assignments.get(ownerId);
        if (current == null) return;
        var iterator = current.citizenStorage.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Long> entry = iterator.next();
            // Unboxes the Long, so packed positions are compared by value.
            if (entry.getValue() != storageKey) continue;
            iterator.remove();
            assignmentOwnersByCitizen.remove(entry.getKey(), ownerId);
            --assignmentCount;
        }
        if (current.citizenStorage.isEmpty()) assignments.remove(ownerId);
    }

    private boolean isAccessible(UUID ownerId, BlockPos pos) {
        // A position is usable when its chunk is unclaimed or claimed by ownerId.
        UUID chunkOwner = ChunkOwnership.getChunkOwner(new ChunkPos(pos));
        return ownerId != null && (chunkOwner == null || ownerId.equals(chunkOwner));
    }

    private boolean matchesContainerIdentity(UUID ownerId, BlockPos pos, BlockEntity entity) {
        // With a recorded identity the tag must carry that identity and name ownerId. Without one,
        // the row is bound on first success, so this check can write.
        CompoundTag tag = entity.getPersistentData();
        UUID recorded = containerIdentities.get(pos.asLong());
        if (recorded != null) {
            return tag.hasUUID(CONTAINER_ID) && recorded.equals(tag.getUUID(CONTAINER_ID))
                    && tag.hasUUID(CONTAINER_OWNER)
                    && ownerId.equals(tag.getUUID(CONTAINER_OWNER));
        }
        // Without a recorded identity, a tag with an identity but no matching owner, or naming
        // another owner, still fails.
        if (tag.hasUUID(CONTAINER_ID) && (!tag.hasUUID(CONTAINER_OWNER)
                || !ownerId.equals(tag.getUUID(CONTAINER_OWNER)))) {
            return false;
        }
        if (tag.hasUUID(CONTAINER_OWNER) && !ownerId.equals(tag.getUUID(CONTAINER_OWNER))) {
            return false;
        }
        // Otherwise the tag's identity is adopted, or a new one is written along with the owner,
        // and it is recorded in the index.
        UUID identity = tag.hasUUID(CONTAINER_ID) ? tag.getUUID(CONTAINER_ID)
                : UUID.randomUUID();
        if (!tag.hasUUID(CONTAINER_ID)) {
            tag.putUUID(CONTAINER_ID, identity);
            tag.putUUID(CONTAINER_OWNER, ownerId);
            entity.setChanged();
        }
        containerIdentities.put(pos.asLong(), identity);
        setDirty();
        return true;
    }

    private Container loadedContainer(BlockPos pos) {
        // getChunkNow never loads a chunk, so an unloaded position yields null.
        if (level.isOutsideBuildHeight(pos)) return null;
        LevelChunk chunk = level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk == null) return null;
        BlockEntity entity = level.getBlockEntity(pos);
        // A loot container whose table is still set is treated as absent.
        if (entity instanceof RandomizableContainerBlockEntity loot && loot.getLootTable() != null) {
            return null;
        }
        return entity instanceof Container container ? container : null;
    }

    private void requireServerThread() {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Shared rental storage must run on the server thread");
        }
    }

    private static SharedRentalStorageIndex load(ServerLevel level, CompoundTag tag, HolderLookup.Provider lookup) {
        // Built without setDirty, so loading alone does not mark the data for saving.
        SharedRentalStorageIndex index = new SharedRentalStorageIndex(level);
        ListTag saved = tag.getList("Entries", Tag.TAG_COMPOUND);
        // Reads at most twice the global row cap, bounding work on an oversized list while leaving
        // room for rows skipped below.
        int count = Math.min(saved.size(), MAX_TOTAL_ENTRIES * 2);
        for (int i = 0; i < count; ++i) {
            CompoundTag entry = saved.getCompound(i);
            if (!entry.hasUUID("Owner") || !entry.contains("Pos", Tag.TAG_LONG)
                    || !entry.contains("Source", Tag.TAG_STRING)
                    || !entry.contains("Role", Tag.TAG_INT)) continue;
            // From Version 2 on, a row needs an identity or the legacy flag; Version reads 0 when
            // absent, so older data accepts rows without either.
            if (tag.getInt("Version") >= 2 && !entry.hasUUID("ContainerIdentity")
                    && !entry.getBoolean("LegacyIdentityUnbound")) continue;
            UUID owner = entry.getUUID("Owner");
            BlockPos pos = BlockPos.of(entry.getLong("Pos"));
            int role = entry.getInt("Role");
            // Rows with an out-of-range role or a position outside build height are dropped.
            if (role < -1 || role > 5
                    || level.isOutsideBuildHeight(pos)) continue;
            Registration source;
            // Unknown source names are skipped rather than failing the load.
            try {
                source = Registration.valueOf(entry.getString("Source"));
            } catch (IllegalArgumentException ignored) {
                continue;
            }
            // For duplicate positions the first row wins, and capacity is enforced in file order.
            UUID currentOwner = index.positionOwners.get(pos.asLong());
            if (currentOwner == null && index.hasEntryCapacity(owner)) {
                index.putEntry(owner, new Entry(pos, source, role));
                if (entry.hasUUID("ContainerIdentity")) {
                    index.containerIdentities.put(pos.asLong(), entry.getUUID("ContainerIdentity"));
                }
            }
        }

        // Loaded after the rows so each assignment can be checked against them.
        ListTag savedAssignments = tag.getList("Assignments", Tag.TAG_COMPOUND);
        int assignmentLimit = Math.min(savedAssignments.size(), MAX_TOTAL_ASSIGNMENTS * 2);
        for (int i = 0; i < assignmentLimit; ++i) {
            CompoundTag assignment = savedAssignments.getCompound(i);
            if (!assignment.hasUUID("Owner") || !assignment.hasUUID("Citizen")
                    || !assignment.contains("StoragePos", Tag.TAG_LONG)) continue;
            UUID owner = assignment.getUUID("Owner");
            UUID citizen = assignment.getUUID("Citizen");
            long storage = assignment.getLong("StoragePos");
            OwnerAssignments current = index.assignments.get(owner);
            // Kept only if the storage row is indexed to the same owner, the citizen is not yet
            // assigned, and neither cap is reached.
            if (!owner.equals(index.positionOwners.get(storage))
                    || index.assignmentOwnersByCitizen.containsKey(citizen)
                    || index.assignmentCount >= MAX_TOTAL_ASSIGNMENTS
                    || (current != null && current.citizenStorage.size() >= MAX_ASSIGNMENTS_PER_OWNER)) continue;
            index.putAssignment(owner, citizen, storage);
        }
        return index;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider lookup) {
        ListTag entries = new ListTag();
        for (Map.Entry<UUID, OwnerEntries> ownerEntry : owners.entrySet()) {
            for (Entry entry : ownerEntry.getValue().entries.values()) {
                CompoundTag saved = new CompoundTag();
                saved.putUUID("Owner", ownerEntry.getKey());
                saved.putLong("Pos", entry.pos().asLong());
                saved.putString("Source", entry.source().name());
                saved.putInt("Role", entry.role());
                UUID identity = containerIdentities.get(entry.pos().asLong());
                if (identity != null) {
                    saved.putUUID("ContainerIdentity", identity);
                } else {
                    saved.putBoolean("LegacyIdentityUnbound", true);
                }
                entries.add(saved);
            }
        }
        ListTag savedAssignments = new ListTag();
        for (Map.Entry<UUID, OwnerAssignments> ownerAssignment : assignments.entrySet()) {
            for (Map.Entry<UUID, Long> assignment : ownerAssignment.getValue().citizenStorage.entrySet()) {
                CompoundTag saved = new CompoundTag();
                saved.putUUID("Owner", ownerAssignment.getKey());
                saved.putUUID("Citizen", assignment.getKey());
                saved.putLong("StoragePos", assignment.getValue());
                savedAssignments.add(saved);
            }
        }
        // Version 2 or higher makes load require an identity or the legacy flag on each row.
        tag.putInt("Version", 3);
        tag.put("Entries", entries);
        tag.put("Assignments", savedAssignments);
        return tag;
    }

    /**
     * entries is keyed by packed position; chunks maps a packed chunk to the packed positions in
     * it, so nearbyPage only visits nearby chunks.
     */
    private static final class OwnerEntries {
        final Map<Long, Entry> entries = new LinkedHashMap<>();
        final Map<Long, Set<Long>> chunks = new HashMap<>();
    }

    /**
     * Citizen to packed storage position, in insertion order.
     */
    private static final class OwnerAssignments {
        final Map<UUID, Long> citizenStorage = new LinkedHashMap<>();
    }

    /**
     * renewedAt is the game time of the last acquire and drives expiry.
     */
    private record BuildLease(UUID owner, UUID citizen, BlockPos site, long renewedAt) {}

    /**
     * previousEntry and previousIndexIdentity restore the index, persistentBefore restores the
     * tags, and identity is what the commit writes.
     */
    private record PairBuildHalf(BlockPos pos, BlockEntity entity, Entry previousEntry,
                                 UUID previousIndexIdentity, ContainerIdentitySnapshot persistentBefore,
                                 UUID identity) {}

    /**
     * Records whether each tag was present and its value, so restore can either put a value back
     * or remove the key.
     */
    private record ContainerIdentitySnapshot(boolean hadIdentity, UUID identity,
                                             boolean hadOwner, UUID owner) {
        static ContainerIdentitySnapshot capture(CompoundTag tag) {
            boolean hadIdentity = tag.hasUUID(CONTAINER_ID);
            boolean hadOwner = tag.hasUUID(CONTAINER_OWNER);
            return new ContainerIdentitySnapshot(
                    hadIdentity,
                    hadIdentity ? tag.getUUID(CONTAINER_ID) : null,
                    hadOwner,
                    hadOwner ? tag.getUUID(CONTAINER_OWNER) : null);
        }

        void restore(CompoundTag tag) {
            if (hadIdentity) tag.putUUID(CONTAINER_ID, identity);
            else tag.remove(CONTAINER_ID);
            if (hadOwner) tag.putUUID(CONTAINER_OWNER, owner);
            else tag.remove(CONTAINER_OWNER);
        }
    }
}
