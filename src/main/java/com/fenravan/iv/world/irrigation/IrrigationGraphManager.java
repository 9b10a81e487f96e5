/*
 * Keeps a graph of irrigation block entities for each server level and turns it into water flow
 * and farmland hydration through NeoForge FarmlandWaterManager tickets. The static entry points
 * take block, chunk and level events from any thread, move them onto the server thread and forward
 * them to a LevelGraph that is created on first use; the queries answer only on the server thread.
 * Each LevelGraph indexes nodes by position and by chunk, and its tick drains bounded work queues
 * under fixed budgets. Chunk scans and dirty nodes run every tick, water flow runs every 5 ticks,
 * and sprinkler service, ticket cleanup, transient expiry and hydration rebuilds run every 20
 * ticks. Hydration comes from three kinds of per-chunk ticket: coverage rebuilt from watered
 * channels, paid sprinkler leases costing 25 mB per period, and short transient claims for single
 * farmland blocks. When a queue or a publish is refused, the code drops a chunk's coverage instead
 * of keeping an old copy.
 */
package com.fenravan.iv.world.irrigation;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.world.irrigation.block.entity.IrrigationSprinklerBlockEntity;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.FarmlandWaterManager;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

/**
 * Server-side coordinator for irrigation topology, flow, and farmland hydration.
 */
public final class IrrigationGraphManager {
    /**
     * One graph per level, keyed by the level itself. It is read and written only on the server
     * thread: event entry points go through runOnServerThread, and every query returns early when
     * called from another thread.
     */
    private static final Map<ServerLevel, LevelGraph> LEVELS = new WeakHashMap<>();

    private IrrigationGraphManager() {
    }

    /**
     * Queues the position for a topology re-check. Non-server levels and null positions are
     * ignored, so callers need no side check of their own.
     */
    public static void markTopologyDirty(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel) || pos == null) return;
        runOnServerThread(serverLevel, () -> graph(serverLevel).markTopologyDirty(pos));
    }

    /**
     * Only marks the node active for the next flow pass; no topology work is done.
     */
    public static void onNodeFluidChanged(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel) || pos == null) return;
        runOnServerThread(serverLevel, () -> graph(serverLevel).onNodeFluidChanged(pos));
    }

    /**
     * Rebuilds the hydration of every chunk within the emitter's radius, using its current or
     * remembered kind.
     */
    public static void onHydrationEmitterChanged(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel serverLevel) || pos == null) return;
        runOnServerThread(serverLevel, () -> graph(serverLevel).onHydrationEmitterChanged(pos));
    }

    /**
     * The scan is queued, not run here; processChunkScans registers the chunk's nodes later, at
     * most four chunks per tick.
     */
    public static void onChunkLoaded(ServerLevel level, LevelChunk chunk) {
        if (level == null || chunk == null) return;
        runOnServerThread(level, () -> graph(level).queueChunkScan(chunk.getPos()));
    }

    /**
     * Drops the chunk's derived state and fences its key, as described in detachChunk.
     */
    public static void onChunkUnloaded(ServerLevel level, ChunkPos chunkPos) {
        if (level == null || chunkPos == null) return;
        runOnServerThread(level, () -> graph(level).detachChunk(chunkPos));
    }

    /**
     * Removal and close run on the server thread, so they cannot interleave with a tick. A later
     * event for the same level creates a fresh empty graph through graph().
     */
    public static void onLevelUnloaded(ServerLevel level) {
        if (level == null) return;
        runOnServerThread(level, () -> {
            LevelGraph removed = LEVELS.remove(level);
            if (removed != null) removed.close();
        });
    }

    /**
     * Unlike the event methods, which defer their work, a call made off the server thread is
     * simply ignored.
     */
    public static void tick(ServerLevel level) {
        if (level == null || !level.getServer().isSameThread()) return;
        graph(level).tick();
    }

    /**
     * Uses LEVELS.get rather than graph(), so a query never creates a graph; a level with no graph
     * reports no hydration.
     */
    static boolean isHydrated(ServerLevel level, BlockPos farmlandPos) {
        if (!level.getServer().isSameThread()) return false;
        LevelGraph existing = LEVELS.get(level);
        return existing != null && existing.isHydrated(farmlandPos);
    }

    /**
     * An off-thread call is answered with false instead of being deferred, because the caller
     * needs the answer at once.
     */
    static boolean requestTransientHydration(ServerLevel level, BlockPos farmlandPos, int durationTicks) {
        if (!level.getServer().isSameThread()) return false;
        return graph(level).requestTransientHydration(farmlandPos, durationTicks);
    }

    /**
     * Returns the number of claims accepted, or 0 off the server thread. LevelGraph clamps
     * maxClaims to 16 and the duration to 1..2,400 ticks.
     */
    static int requestTransientHydrationBatch(ServerLevel level, List<BlockPos> farmlandPositions, int durationTicks, int maxClaims) {
        if (!level.getServer().isSameThread()) return 0;
        return graph(level).requestTransientHydrationBatch(farmlandPositions, durationTicks, maxClaims);
    }

    /**
     * Like isHydrated, it never creates a graph and returns empty when none exists.
     */
    static Optional<BlockPos> nextSupplyTarget(ServerLevel level, BlockPos origin, int maxDistance) {
        if (!level.getServer().isSameThread()) return Optional.empty();
        LevelGraph existing = LEVELS.get(level);
        return existing == null ? Optional.empty() : existing.nextSupplyTarget(origin, maxDistance);
    }

    /**
     * Creates the graph on first use. Callers are all on the server thread, and that is what lets
     * a plain WeakHashMap serve here without locking.
     */
    private static LevelGraph graph(ServerLevel level) {
        return LEVELS.computeIfAbsent(level, LevelGraph::new);
    }

    /**
     * Runs the task inline when already on the server thread, so a call made during a tick takes
     * effect at once. Otherwise the task goes to the server's task queue and runs later on that
     * thread.
     */
    private static void runOnServerThread(ServerLevel level, Runnable task) {
        if (level.getServer().isSameThread()) task.run();
        else level.getServer().execute(task);
    }

    /**
     * Per-level state: the node registry, bounded work queues, the three hydration ticket maps and
     * the slice cursors of the reconcile walks. Every method assumes the server thread, and none
     * is synchronized.
     */
    private static final class LevelGraph {
        /**
         * Per-call budgets and queue capacities. DIRTY_NODE_CAPACITY / 2 (65,536) also caps the
         * number of registered nodes in registerNode. SPRINKLERS_PER_SERVICE_TICK is also the
         * capacity passed to the round-robin queue; keys that queue refuses wait in
         * sprinklerScheduleRetries.
         */
        private static final int DIRTY_NODES_PER_TICK = 512;
        private static final int ACTIVE_NODES_PER_FLOW_TICK = 512;
        private static final int CHUNK_SCANS_PER_TICK = 4;
        private static final int SPRINKLERS_PER_SERVICE_TICK = 256;
        private static final int HYDRATION_TICKETS_PER_TICK = 16;
        private static final int HYDRATION_EMITTERS_PER_TICK = 16;
        private static final int HYDRATION_SOURCES_PER_CHUNK_BUILD = 16;
        private static final int DIRTY_NODE_CAPACITY = 131_072;
        private static final int DIRTY_NODE_OVERFLOW_CAPACITY = 4_096;
        private static final int ACTIVE_NODE_CAPACITY = 131_072;
        private static final int PENDING_CHUNK_SCAN_CAPACITY = 8_192;
        private static final int DIRTY_HYDRATION_CAPACITY = 16_384;
        private static final int HYDRATION_OVERFLOW_CAPACITY = 4_096;
        private static final int SPRINKLER_SCHEDULE_RETRY_CAPACITY = 65_536;
        private static final int NODES_PER_CHUNK = 4_096;
        /**
         * Transient claim limits: a batch inspects at most 16 positions and accepts at most 16
         * claims, with at most 256 live claims per chunk and 4,096 across the level.
         */
        private static final int TRANSIENT_HYDRATION_CLAIMS_PER_TICK = 16;
        private static final int MAX_TRANSIENT_GLOBAL_CLAIMS = 4_096;
        private static final int MAX_TRANSIENT_CHUNK_CLAIMS = 256;

        private final ServerLevel level;
        /**
         * registerNode, removeNode and detachChunk keep knownNodes, nodesByChunk and nodeKinds in
         * step. A key is in knownNodes exactly when it is in its chunk's set and has a remembered
         * kind.
         */
        private final LongSet knownNodes = new LongOpenHashSet();
        private final Long2ObjectOpenHashMap<LongSet> nodesByChunk = new Long2ObjectOpenHashMap<>();
        private final Long2ObjectOpenHashMap<IrrigationNodeKind> nodeKinds = new Long2ObjectOpenHashMap<>();
        /**
         * dirtyNodes and its overflow hold positions waiting to be re-registered; activeNodes
         * holds positions waiting for a flow pass. Each overflow queue takes keys its main queue
         * refuses and is drained back into the main queue before each pass.
         */
        private final BoundedLongWorkQueue dirtyNodes = new BoundedLongWorkQueue(DIRTY_NODE_CAPACITY);
        private final BoundedLongWorkQueue dirtyNodeOverflow = new BoundedLongWorkQueue(DIRTY_NODE_OVERFLOW_CAPACITY);
        private final BoundedLongWorkQueue activeNodes = new BoundedLongWorkQueue(ACTIVE_NODE_CAPACITY);
        private final BoundedLongWorkQueue pendingChunkScans = new BoundedLongWorkQueue(PENDING_CHUNK_SCAN_CAPACITY);
        private final BoundedLongWorkQueue dirtyHydrationChunks = new BoundedLongWorkQueue(DIRTY_HYDRATION_CAPACITY);
        private final BoundedLongWorkQueue hydrationOverflowChunks = new BoundedLongWorkQueue(HYDRATION_OVERFLOW_CAPACITY);
        /**
         * Marks sprinklers that currently hold a slot in sprinklerRoundRobin. A key polled from
         * that queue but absent here is discarded, and that is how removal takes a sprinkler out
         * of rotation.
         */
        private final LongSet sprinklerNodes = new LongOpenHashSet();
        /**
         * Unloaded chunks whose fence marker is still pending in pendingChunkScans. While a key is
         * here, loadedChunk, loadedHydrationChunks, registerNode and ticket publishing all treat
         * the chunk as absent.
         */
        private final LongSet detachedChunks = new LongOpenHashSet();
        private final BoundedLongWorkQueue sprinklerRoundRobin = new BoundedLongWorkQueue(SPRINKLERS_PER_SERVICE_TICK);
        private final BoundedLongWorkQueue sprinklerScheduleRetries = new BoundedLongWorkQueue(SPRINKLER_SCHEDULE_RETRY_CAPACITY);
        /**
         * Each map holds at most one ticket per chunk key. A ticket that is removed or replaced is
         * invalidated at that point, unless it is already invalid.
         */
        private final Long2ObjectOpenHashMap<HydrationCoverageTicket> hydrationTickets = new Long2ObjectOpenHashMap<>();
        private final Long2ObjectOpenHashMap<PaidSprinklerCoverageTicket> paidSprinklerTickets = new Long2ObjectOpenHashMap<>();
        private final Long2ObjectOpenHashMap<TransientHydrationCoverageTicket> transientHydrationTickets = new Long2ObjectOpenHashMap<>();
        /**
         * Maps a farmland position to the game time its transient claim ends. transientByChunk
         * indexes the same keys by chunk, so a chunk's claims can be restaged or dropped together.
         */
        private final Long2LongOpenHashMap transientExpiryByPos = new Long2LongOpenHashMap();
        private final Long2ObjectOpenHashMap<LongSet> transientByChunk = new Long2ObjectOpenHashMap<>();
        /**
         * Reconcile snapshots are walked in slices across calls. When the index reaches the end a
         * new snapshot is taken, so nodes added in the meantime are picked up on the next lap.
         */
        private long[] nodeReconcileSnapshot = new long[0];
        private int nodeReconcileIndex;
        private long[] hydrationEmitterReconcileSnapshot = new long[0];
        private int hydrationEmitterReconcileIndex;
        /**
         * hydrationReconcileRevision goes up each time a hydration rebuild could not be queued.
         * The emitter reconcile takes a new snapshot only when it differs from
         * hydrationReconcileSnapshotRevision.
         */
        private long hydrationReconcileRevision;
        private long hydrationReconcileSnapshotRevision;
        private long[] paidSprinklerCleanupSnapshot = new long[0];
        private int paidSprinklerCleanupIndex;
        private long ticks;
        /**
         * Counts transient ticket publications per game tick across all batch calls, capped at 16.
         * Starting at Long.MIN_VALUE makes the first call reset the counter.
         */
        private long transientPublishTick = Long.MIN_VALUE;
        private int transientPublishAttempts;
        /**
         * Reset to 16 at each service tick; each new paid sprinkler ticket spends one, which
         * limits how many tickets a service round can create.
         */
        private int sprinklerActivationChunkBudget;
        /**
         * Keeps the node-cap warning to a single log line per graph.
         */
        private boolean warnedNodeCap;

        LevelGraph(ServerLevel level) {
            this.level = level;
            // A missing key then reads as Long.MIN_VALUE, which is never greater than the game
            // time, so an unclaimed position fails every expiry > now test as if it had expired.
            transientExpiryByPos.defaultReturnValue(Long.MIN_VALUE);
        }

        /**
         * Chunk scans register nodes before dirty nodes are processed. On ticks divisible by 20
         * the flow pass runs before sprinkler service, since 20 % 5 == 0; on ticks 5, 10 and 15
         * only flow runs.
         */
        void tick() {
            ticks++;
            processChunkScans();
            processDirtyNodes();
            if (ticks % 5 == 0) processFlow();
            if (ticks % 20 == 0) {
                sprinklerActivationChunkBudget = HYDRATION_SOURCES_PER_CHUNK_BUILD;
                serviceSprinklers();
                cleanupPaidSprinklerTickets();
                expireTransientClaims();
                processHydrationRebuilds();
            }
        }

        void markTopologyDirty(BlockPos pos) {
            enqueueDirty(pos.asLong());
        }

        void onNodeFluidChanged(BlockPos pos) {
            enqueueActive(pos.asLong());
        }

        /**
         * Uses the live node's radius when the block entity is loaded, otherwise the radius of the
         * remembered kind, so a removed emitter still clears the area it covered. With neither,
         * hydrationRadius(null) gives 4.
         */
        void onHydrationEmitterChanged(BlockPos pos) {
            IrrigationNode node = loadedNode(pos);
            IrrigationNodeKind rememberedKind = nodeKinds.get(pos.asLong());
            int radius = node != null ? node.hydrationRadius() : hydrationRadius(rememberedKind);
            markHydrationAround(pos, radius);
        }

        /**
         * Queues a hydration rebuild for every chunk touched by the square of side 2*radius+1
         * centred on pos. Shifting right by 4 is floor division by 16, so negative coordinates
         * land in the right chunk: x = -3 with radius 4 spans blocks -7..1, which is chunks -1..0.
         * Returns false if any chunk could not be queued; because &= does not short-circuit, every
         * chunk is still attempted.
         */
        boolean markHydrationAround(BlockPos pos, int radius) {
            int minChunkX = (pos.getX() - radius) >> 4;
            int maxChunkX = (pos.getX() + radius) >> 4;
            int minChunkZ = (pos.getZ() - radius) >> 4;
            int maxChunkZ = (pos.getZ() + radius) >> 4;
            boolean accepted = true;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    accepted &= enqueueHydrationChunk(ChunkPos.asLong(chunkX, chunkZ));
                }
            }
            return accepted;
        }

        /**
         * Clearing the detached flag first means the marker left by detachChunk is handled as a
         * real scan instead of being skipped.
         */
        void queueChunkScan(ChunkPos pos) {
            long key = pos.toLong();
            detachedChunks.remove(key);
            pendingChunkScans.offer(key);
        }

        /**
         * Drops everything derived from the chunk. If the chunk held any irrigation state, it is
         * fenced: the key goes into detachedChunks and a marker into pendingChunkScans, and
         * processChunkScans consumes that marker by clearing the flag and skipping the scan. Until
         * then the chunk reads as unloaded, even if getChunkNow still returns it.
         */
        void detachChunk(ChunkPos pos) {
            long chunkKey = pos.toLong();
            boolean needsGenerationFence = nodesByChunk.containsKey(chunkKey)
                || hydrationTickets.containsKey(chunkKey)
                || transientByChunk.containsKey(chunkKey)
                || pendingChunkScans.contains(chunkKey)
                || dirtyHydrationChunks.contains(chunkKey)
                || hydrationOverflowChunks.contains(chunkKey);
            // A chunk the graph tracks nothing for is still fenced if it carries node block
            // entities.
            LevelChunk outgoing = level.getChunkSource().getChunkNow(pos.x, pos.z);
            if (!needsGenerationFence && outgoing != null) {
                for (BlockEntity blockEntity : outgoing.getBlockEntities().values()) {
                    if (blockEntity instanceof IrrigationNode) {
                        needsGenerationFence = true;
                        break;
                    }
                }
            }
            // detachedChunks is held to 8,192 entries: a chunk already in it is always re-fenced,
            // and a new one only while room remains.
            if (needsGenerationFence && (detachedChunks.contains(chunkKey) || detachedChunks.size() < PENDING_CHUNK_SCAN_CAPACITY)) {
                detachedChunks.add(chunkKey);
                pendingChunkScans.offer(chunkKey);
            }
            // Remove only this chunk's derived graph. Coverage from emitters in this chunk can
            // reach neighbouring chunks, so their hydration is rebuilt as well.
            LongSet nodes = nodesByChunk.remove(chunkKey);
            if (nodes != null) for (long nodeKey : nodes.toLongArray()) {
                knownNodes.remove(nodeKey);
                IrrigationNodeKind removedKind = nodeKinds.remove(nodeKey);
                sprinklerNodes.remove(nodeKey);
                // A departing channel clears the coverage it gave to neighbouring chunks as well.
                if (isHydrationEmitterKind(removedKind)) markHydrationAround(BlockPos.of(nodeKey), hydrationRadius(removedKind));
            }
            LongSet claims = transientByChunk.remove(chunkKey);
            // The chunk's transient claims are discarded at once instead of being left to expire.
            if (claims != null) for (long claim : claims) transientExpiryByPos.remove(claim);
            HydrationCoverageTicket ticket = hydrationTickets.remove(chunkKey);
            if (ticket != null) ticket.invalidate();
            TransientHydrationCoverageTicket transientTicket = transientHydrationTickets.remove(chunkKey);
            if (transientTicket != null) transientTicket.invalidate();
            PaidSprinklerCoverageTicket paidSprinklerTicket = paidSprinklerTickets.remove(chunkKey);
            if (paidSprinklerTicket != null) paidSprinklerTicket.invalidate();
            // Nodes just across each horizontal border are queued for flow, because their
            // neighbours in this chunk are gone.
            for (Direction direction : Direction.Plane.HORIZONTAL) queueChunkBoundary(pos, direction);
        }

        /**
         * Invalidates every published ticket and then empties all maps and queues. onLevelUnloaded
         * calls it only after the graph has been removed from LEVELS.
         */
        void close() {
            for (HydrationCoverageTicket ticket : hydrationTickets.values()) ticket.invalidate();
            hydrationTickets.clear();
            for (PaidSprinklerCoverageTicket ticket : paidSprinklerTickets.values()) ticket.invalidate();
            paidSprinklerTickets.clear();
            for (TransientHydrationCoverageTicket ticket : transientHydrationTickets.values()) ticket.invalidate();
            transientHydrationTickets.clear();
            knownNodes.clear();
            nodesByChunk.clear();
            nodeKinds.clear();
            transientExpiryByPos.clear();
            transientByChunk.clear();
            detachedChunks.clear();
            dirtyNodes.clear();
            dirtyNodeOverflow.clear();
            activeNodes.clear();
            pendingChunkScans.clear();
            dirtyHydrationChunks.clear();
            hydrationOverflowChunks.clear();
            sprinklerRoundRobin.clear();
            sprinklerScheduleRetries.clear();
            sprinklerNodes.clear();
        }

        /**
         * Checks the position's chunk in three maps: channel coverage, paid sprinkler leases and
         * transient claims. A ticket counts only while it is valid, and the ticket's contains
         * decides for the single position.
         */
        boolean isHydrated(BlockPos pos) {
            long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            HydrationCoverageTicket ticket = hydrationTickets.get(chunkKey);
            if (ticket != null && ticket.isValid() && ticket.contains(pos)) return true;
            PaidSprinklerCoverageTicket paidSprinklerTicket = paidSprinklerTickets.get(chunkKey);
            if (paidSprinklerTicket != null && paidSprinklerTicket.isValid() && paidSprinklerTicket.contains(pos)) return true;
            TransientHydrationCoverageTicket transientTicket = transientHydrationTickets.get(chunkKey);
            return transientTicket != null && transientTicket.isValid() && transientTicket.contains(pos);
        }

        /**
         * A single claim is a batch of one position with a cap of one claim.
         */
        boolean requestTransientHydration(BlockPos pos, int requestedDuration) {
            return requestTransientHydrationBatch(List.of(pos), requestedDuration, 1) == 1;
        }

        int requestTransientHydrationBatch(List<BlockPos> positions, int requestedDuration, int requestedMaxClaims) {
            if (positions == null || positions.isEmpty() || requestedMaxClaims <= 0) return 0;
            // Clamps the duration to 1..2,400 ticks (5,000 becomes 2,400, 0 becomes 1) and the
            // claim cap to 16.
            int duration = Math.max(1, Math.min(2_400, requestedDuration));
            int maxClaims = Math.min(TRANSIENT_HYDRATION_CLAIMS_PER_TICK, requestedMaxClaims);
            long now = level.getGameTime();
            LongSet seen = new LongOpenHashSet();
            Long2ObjectOpenHashMap<LongArrayList> candidatesByChunk = new Long2ObjectOpenHashMap<>();
            LongArrayList chunkOrder = new LongArrayList();
            // inspected counts every position looked at, including null or rejected ones, so only
            // the first 16 list entries are ever considered.
            int inspected = 0;
            for (BlockPos pos : positions) {
                if (inspected++ >= TRANSIENT_HYDRATION_CLAIMS_PER_TICK) break;
                // A position is a candidate only if its chunk is loaded and not detached, it is
                // farmland, it has not appeared earlier in the list, no ticket here already
                // hydrates it, and FarmlandWaterManager reports no block water ticket for it.
                if (pos == null || loadedChunk(pos) == null || !level.getBlockState(pos).is(Blocks.FARMLAND)) continue;
                long posKey = pos.asLong();
                if (!seen.add(posKey) || isHydrated(pos) || FarmlandWaterManager.hasBlockWaterTicket(level, pos)) continue;
                // Candidates are grouped by chunk, in first-seen order, because each chunk's
                // claims are published together as one ticket.
                long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
                LongArrayList chunkCandidates = candidatesByChunk.get(chunkKey);
                if (chunkCandidates == null) {
                    chunkCandidates = new LongArrayList();
                    candidatesByChunk.put(chunkKey, chunkCandidates);
                    chunkOrder.add(chunkKey);
                }
                chunkCandidates.add(posKey);
            }
            int accepted = 0;
            // For each chunk the steps are: restage the claims that are still live, add new ones,
            // publish a replacement ticket, and only if that succeeds commit the staged set to
            // transientByChunk and transientExpiryByPos.
            for (long chunkKey : chunkOrder) {
                if (accepted >= maxClaims) break;
                LongSet existingChunkClaims = transientByChunk.get(chunkKey);
                Long2LongOpenHashMap stagedExpiries = new Long2LongOpenHashMap();
                if (existingChunkClaims != null) {
                    for (long claim : existingChunkClaims) {
                        // Expired claims still in the map are left out of the staged set, so the
                        // replacement ticket carries only live ones.
                        long expiry = transientExpiryByPos.get(claim);
                        if (expiry > now) stagedExpiries.put(claim, expiry);
                    }
                }
                LongArrayList addedClaims = new LongArrayList();
                LongArrayList candidates = candidatesByChunk.get(chunkKey);
                for (int i = 0; i < candidates.size() && accepted + addedClaims.size() < maxClaims; i++) {
                    long posKey = candidates.getLong(i);
                    // A claim that is still live is skipped, not extended.
                    if (stagedExpiries.containsKey(posKey)) continue;
                    // newGlobalClaim is false for a key whose expired entry is still in
                    // transientExpiryByPos, so that key adds nothing to the global count. Example:
                    // with 4,090 global entries and 6 added so far in this chunk, the next new key
                    // stops the chunk, since 4,090 + 6 reaches 4,096.
                    boolean newGlobalClaim = !transientExpiryByPos.containsKey(posKey);
                    if (stagedExpiries.size() >= MAX_TRANSIENT_CHUNK_CLAIMS
                        || (newGlobalClaim && transientExpiryByPos.size() + addedClaims.size() >= MAX_TRANSIENT_GLOBAL_CLAIMS)) {
                        break;
                    }
                    stagedExpiries.put(posKey, now + duration);
                    addedClaims.add(posKey);
                }
                // With nothing live and nothing new there is no ticket to publish.
                if (stagedExpiries.isEmpty()) continue;
                // At most 16 publications per game tick, shared by all calls made in that tick.
                // Once the limit is reached, the batch returns what it has accepted so far.
                if (transientPublishTick != now) {
                    transientPublishTick = now;
                    transientPublishAttempts = 0;
                }
                if (transientPublishAttempts >= 16) return accepted;
                transientPublishAttempts++;
                // A failed publish leaves the maps unchanged, and the claims staged for that chunk
                // are not counted; the loop moves on to the next chunk.
                if (!publishTransientTicket(chunkKey, stagedExpiries)) continue;
                // After a successful publish, old claims that were not restaged (the expired ones)
                // leave the global map, and the chunk's set is replaced by the staged keys.
                if (existingChunkClaims != null) {
                    for (long oldClaim : existingChunkClaims) {
                        if (!stagedExpiries.containsKey(oldClaim)) transientExpiryByPos.remove(oldClaim);
                    }
                }
                transientByChunk.put(chunkKey, new LongOpenHashSet(stagedExpiries.keySet()));
                for (Long2LongMap.Entry entry : stagedExpiries.long2LongEntrySet()) {
                    transientExpiryByPos.put(entry.getLongKey(), entry.getLongValue());
                }
                accepted += addedClaims.size();
            }
            return accepted;
        }

        /**
         * Finds the nearest inlet or storage node with room for at least 1,000 mB, within distance
         * blocks clamped to 1..128. Only chunks in the square around origin are searched, and the
         * sphere test uses squared distance: distance 16 allows distanceSq up to 256. An inlet
         * (priority 0) beats storage (priority 1) at any distance.
         */
        Optional<BlockPos> nextSupplyTarget(BlockPos origin, int requestedDistance) {
            int distance = Math.max(1, Math.min(128, requestedDistance));
            long maxDistanceSq = (long) distance * distance;
            // Node key is the stable tiebreaker among equally close nodes of equal priority.
            BlockPos best = null;
            long bestDistanceSq = Long.MAX_VALUE;
            int bestPriority = Integer.MAX_VALUE;
            int candidates = 0;
            int minChunkX = (origin.getX() - distance) >> 4;
            int maxChunkX = (origin.getX() + distance) >> 4;
            int minChunkZ = (origin.getZ() - distance) >> 4;
            int maxChunkZ = (origin.getZ() + distance) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    LongSet nodes = nodesByChunk.get(ChunkPos.asLong(chunkX, chunkZ));
                    if (nodes == null) continue;
                    for (long nodeKey : nodes) {
                        // After 4,096 registered nodes have been examined, the best found so far
                        // is returned, so in dense areas some nodes in range are never considered.
                        if (++candidates > 4_096) return Optional.ofNullable(best);
                        BlockPos pos = BlockPos.of(nodeKey);
                        IrrigationNode node = loadedNode(pos);
                        if (node == null
                            || (node.irrigationKind() != IrrigationNodeKind.INLET
                                && node.irrigationKind() != IrrigationNodeKind.STORAGE)) continue;
                        if (node.waterCapacityMb() - node.waterAmountMb() < 1000) continue;
                        // The differences are widened to long before squaring, so large coordinate
                        // gaps cannot overflow int.
                        long dx = (long) pos.getX() - origin.getX();
                        long dy = (long) pos.getY() - origin.getY();
                        long dz = (long) pos.getZ() - origin.getZ();
                        long distanceSq = dx * dx + dy * dy + dz * dz;
                        if (distanceSq > maxDistanceSq) continue;
                        int priority = node.irrigationKind() == IrrigationNodeKind.INLET ? 0 : 1;
                        // The unsigned key comparison gives a fixed order, so ties resolve the
                        // same way whatever order the hash sets iterate in.
                        if (best == null
                            || priority < bestPriority
                            || (priority == bestPriority && distanceSq < bestDistanceSq)
                            || (priority == bestPriority && distanceSq == bestDistanceSq
                                && Long.compareUnsigned(nodeKey, best.asLong()) < 0)) {
                            best = pos.immutable();
                            bestDistanceSq = distanceSq;
                            bestPriority = priority;
                        }
                    }
                }
            }
            return Optional.ofNullable(best);
        }

        /**
         * Scans up to four chunks. Each scan registers every node block entity found, removes
         * registered nodes that are no longer present, and queues the chunk's hydration rebuild. A
         * key still in detachedChunks is a fence marker from detachChunk and is consumed without a
         * scan.
         */
        private void processChunkScans() {
            int budget = CHUNK_SCANS_PER_TICK;
            while (budget-- > 0 && !pendingChunkScans.isEmpty()) {
                long chunkKey = pendingChunkScans.poll();
                if (detachedChunks.remove(chunkKey)) continue;
                ChunkPos pos = new ChunkPos(chunkKey);
                LevelChunk chunk = level.getChunkSource().getChunkNow(pos.x, pos.z);
                if (chunk == null) continue;
                LongSet seen = new LongOpenHashSet();
                for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                    if (blockEntity instanceof IrrigationNode) {
                        long nodeKey = blockEntity.getBlockPos().asLong();
                        seen.add(nodeKey);
                        registerNode(nodeKey, (IrrigationNode) blockEntity);
                    }
                }
                LongSet old = nodesByChunk.get(chunkKey);
                // The copy is needed because removeNode edits this same set and may remove it from
                // nodesByChunk.
                if (old != null) for (long oldKey : old.toLongArray()) if (!seen.contains(oldKey)) removeNode(oldKey);
                enqueueHydrationChunk(chunkKey);
            }
        }

        /**
         * Handles at most 512 keys, and no more than were queued at the start, so keys re-queued
         * during the pass wait for the next tick. Each key is re-registered if its block entity is
         * loaded, otherwise removed, and its registered neighbours in all six directions are
         * queued for flow.
         */
        private void processDirtyNodes() {
            promoteDirtyNodeOverflow();
            int budget = DIRTY_NODES_PER_TICK;
            for (int initialWork = Math.min(budget, dirtyNodes.size()); initialWork-- > 0 && !dirtyNodes.isEmpty(); ) {
                long nodeKey = dirtyNodes.poll();
                BlockPos pos = BlockPos.of(nodeKey);
                IrrigationNode node = loadedNode(pos);
                if (node == null) removeNode(nodeKey);
                else registerNode(nodeKey, node);
                for (Direction direction : Direction.values()) {
                    long neighborKey = pos.relative(direction).asLong();
                    if (knownNodes.contains(neighborKey)) enqueueActive(neighborKey);
                }
            }
        }

        /**
         * Moves overflow keys into dirtyNodes for as long as dirtyNodes is below its capacity.
         */
        private void promoteDirtyNodeOverflow() {
            for (int available = DIRTY_NODE_CAPACITY - dirtyNodes.size(); available-- > 0 && !dirtyNodeOverflow.isEmpty(); ) {
                dirtyNodes.offer(dirtyNodeOverflow.poll());
            }
        }

        /**
         * Takes up to 512 active nodes. For each face where both the source and its neighbour
         * permit the connection, IrrigationFlowPolicy decides the wanted amount. That amount is
         * then limited by what a simulated extract from the source and a simulated insert into the
         * target allow.
         */
        private void processFlow() {
            int budget = ACTIVE_NODES_PER_FLOW_TICK;
            while (budget-- > 0 && !activeNodes.isEmpty()) {
                long sourceKey = activeNodes.poll();
                BlockPos sourcePos = BlockPos.of(sourceKey);
                IrrigationNode source = loadedNode(sourcePos);
                if (source == null) {
                    removeNode(sourceKey);
                    continue;
                }
                for (Direction direction : Direction.values()) {
                    if (!source.permitsConnection(direction)) continue;
                    BlockPos targetPos = sourcePos.relative(direction);
                    IrrigationNode target = loadedNode(targetPos);
                    if (target == null || !target.permitsConnection(direction.getOpposite())) continue;
                    int wanted = IrrigationFlowPolicy.transferAmount(
                        source.irrigationKind(), source.waterAmountMb(), source.waterCapacityMb(), sourceKey,
                        target.irrigationKind(), target.waterAmountMb(), target.waterCapacityMb(), targetPos.asLong(),
                        50);
                    if (wanted <= 0) continue;
                    int simulated = Math.min(
                        source.extractWaterMb(wanted, IFluidHandler.FluidAction.SIMULATE),
                        target.insertWaterMb(wanted, IFluidHandler.FluidAction.SIMULATE));
                    if (simulated <= 0) continue;
                    // Inserts first and then drains exactly what was inserted. If the source gives
                    // less, the surplus is taken back out of the target, so no water is created.
                    // Example: simulated 30, inserted 30, drained 20, so 10 is extracted again
                    // from the target.
                    int inserted = target.insertWaterMb(simulated, IFluidHandler.FluidAction.EXECUTE);
                    int drained = source.extractWaterMb(inserted, IFluidHandler.FluidAction.EXECUTE);
                    if (drained < inserted) target.extractWaterMb(inserted - drained, IFluidHandler.FluidAction.EXECUTE);
                    // Both ends stay active while water moves, so transfers repeat on later passes
                    // until the policy returns 0.
                    if (drained > 0) {
                        enqueueActive(sourceKey);
                        enqueueActive(targetPos.asLong());
                    }
                }
            }
            // Each flow pass also re-queues up to 512 registered nodes, which recovers keys
            // activeNodes refused.
            reconcileKnownNodes(ACTIVE_NODES_PER_FLOW_TICK);
        }

        /**
         * With 1,200 known nodes and a budget of 512, one lap takes three passes (512, 512 and
         * 176). Sprinklers that lost their round-robin slot are rescheduled here too, or parked in
         * sprinklerScheduleRetries when the queue refuses them.
         */
        private void reconcileKnownNodes(int budget) {
            // Walk a snapshot of the known nodes in budgeted slices, re-queueing each one.
            if (nodeReconcileIndex >= nodeReconcileSnapshot.length) {
                nodeReconcileSnapshot = knownNodes.toLongArray();
                nodeReconcileIndex = 0;
            }
            while (budget-- > 0 && nodeReconcileIndex < nodeReconcileSnapshot.length) {
                long key = nodeReconcileSnapshot[nodeReconcileIndex++];
                // Keys removed since the snapshot was taken are skipped.
                if (!knownNodes.contains(key)) continue;
                enqueueActive(key);
                if (nodeKinds.get(key) == IrrigationNodeKind.SPRINKLER && !sprinklerNodes.contains(key)) {
                    if (sprinklerRoundRobin.offer(key)) sprinklerNodes.add(key);
                    else sprinklerScheduleRetries.offer(key);
                }
            }
        }

        /**
         * Every 20 ticks, visits up to 256 scheduled sprinklers. The count is fixed from the queue
         * size at the start, so a key offered back during the pass is not visited a second time.
         * Each visit costs a sprinkler 25 mB for coverage lasting 20 ticks.
         */
        private void serviceSprinklers() {
            promoteSprinklerScheduleRetries();
            int budget = Math.min(SPRINKLERS_PER_SERVICE_TICK, sprinklerRoundRobin.size());
            while (budget-- > 0 && !sprinklerRoundRobin.isEmpty()) {
                long key = sprinklerRoundRobin.poll();
                // A key whose sprinkler has left sprinklerNodes is dropped without being offered
                // back.
                if (!sprinklerNodes.contains(key)) continue;
                IrrigationNode node = loadedNode(BlockPos.of(key));
                if (node instanceof IrrigationSprinklerBlockEntity sprinkler) {
                    // The simulated extract comes first, so nothing is drained from a sprinkler
                    // that lacks the full 25 mB or whose coverage cannot be prepared.
                    int simulated = sprinkler.extractWaterMb(25, IFluidHandler.FluidAction.SIMULATE);
                    if (simulated != 25) {
                        sprinkler.setActive(false);
                        sprinklerRoundRobin.offer(key); // Not enough water; try again next round.
                        continue;
                    }
                    if (!preparePaidSprinklerCoverage(sprinkler)) {
                        sprinkler.setActive(false);
                        sprinklerRoundRobin.offer(key); // Retry later without losing this sprinkler's round-robin turn.
                        continue;
                    }
                    int drained = sprinkler.extractWaterMb(25, IFluidHandler.FluidAction.EXECUTE);
                    // A partial drain is put back and treated as no payment, so coverage is bought
                    // only with the full 25 mB.
                    if (drained != 0 && drained != 25) {
                        sprinkler.insertWaterMb(drained, IFluidHandler.FluidAction.EXECUTE);
                        drained = 0;
                    }
                    if (drained != 25) {
                        sprinkler.setActiveWithManagedCoverage(false);
                    } else {
                        // Paid coverage lasts one service period; the water is refunded if the lease
                        // cannot be extended.
                        boolean extended = extendPaidSprinklerCoverage(sprinkler, level.getGameTime() + 20L);
                        if (!extended) {
                            int refunded = sprinkler.insertWaterMb(
                                25, IFluidHandler.FluidAction.EXECUTE);
                            if (refunded != 25) {
                                IntelligentVillagers.LOGGER.error(
                                    "[Irrigation] Failed to refund {} mB at {} after lease commit failure",
                                    25 - refunded,
                                    sprinkler.irrigationPos());
                            }
                            sprinkler.setActiveWithManagedCoverage(false);
                        } else {
                            sprinkler.setActiveWithManagedCoverage(true);
                        }
                    }
                    // Water left in the sprinkler keeps it in the flow queue, and the sprinkler
                    // goes back into rotation.
                    if (sprinkler.waterAmountMb() > 0) enqueueActive(key);
                    sprinklerRoundRobin.offer(key);
                } else {
                    // A key that is no longer a loaded sprinkler leaves rotation here.
                    sprinklerNodes.remove(key);
                }
            }
        }

        /**
         * Makes sure each loaded chunk in the sprinkler's footprint has a valid paid ticket that
         * can accept this sprinkler's extension, creating a ticket where one is missing. Each
         * creation costs one unit of sprinklerActivationChunkBudget and is refused once 1,024
         * tickets exist. If any chunk fails, the whole preparation fails; a footprint with no
         * loaded chunk fails as well.
         */
        private boolean preparePaidSprinklerCoverage(IrrigationSprinklerBlockEntity sprinkler) {
            LongArrayList chunks = loadedHydrationChunks(sprinkler.irrigationPos(), sprinkler.hydrationRadius());
            if (chunks.isEmpty()) return false;
            for (long chunkKey : chunks) {
                PaidSprinklerCoverageTicket ticket = paidSprinklerTickets.get(chunkKey);
                // An invalid ticket is discarded and replaced with a new one.
                if (ticket != null && !ticket.isValid()) {
                    paidSprinklerTickets.remove(chunkKey);
                    ticket = null;
                }
                if (ticket == null) {
                    if (sprinklerActivationChunkBudget <= 0
                        || paidSprinklerTickets.size() >= 1024) return false;
                    ChunkPos chunk = new ChunkPos(chunkKey);
                    PaidSprinklerCoverageTicket replacement = new PaidSprinklerCoverageTicket(
                        chunk, level::getGameTime);
                    sprinklerActivationChunkBudget--;
                    try {
                        FarmlandWaterManager.addCustomTicket(level, replacement, chunk);
                    } catch (RuntimeException failure) {
                        if (replacement.isValid()) replacement.invalidate();
                        return false;
                    }
                    // A ticket that is invalid after publishing was refused; don't count it as coverage.
                    if (!replacement.isValid()) return false;
                    paidSprinklerTickets.put(chunkKey, replacement);
                    ticket = replacement;
                }
                if (!ticket.canExtend(
                    sprinkler.irrigationPos(),
                    sprinkler.hydrationRadius(),
                    4096)) return false;
            }
            return true;
        }

        /**
         * Checks every chunk first and extends only when all of them can accept it, so a lease
         * never covers just part of the footprint.
         */
        private boolean extendPaidSprinklerCoverage(IrrigationSprinklerBlockEntity sprinkler, long paidUntil) {
            LongArrayList chunks = loadedHydrationChunks(sprinkler.irrigationPos(), sprinkler.hydrationRadius());
            if (chunks.isEmpty()) return false;
            for (long chunkKey : chunks) {
                PaidSprinklerCoverageTicket ticket = paidSprinklerTickets.get(chunkKey);
                if (ticket == null || !ticket.isValid() || !ticket.canExtend(
                    sprinkler.irrigationPos(),
                    sprinkler.hydrationRadius(),
                    4096)) {
                    return false;
                }
            }
            for (long chunkKey : chunks) {
                paidSprinklerTickets.get(chunkKey)
                    .extend(sprinkler.irrigationPos(), sprinkler.hydrationRadius(), paidUntil);
            }
            return true;
        }

        /**
         * Walks a snapshot of paid ticket keys, 64 per call. A ticket whose purgeExpiredAndIsEmpty
         * returns true is removed and invalidated; keys whose ticket is already gone are skipped.
         */
        private void cleanupPaidSprinklerTickets() {
            if (paidSprinklerCleanupIndex >= paidSprinklerCleanupSnapshot.length) {
                paidSprinklerCleanupSnapshot = paidSprinklerTickets.keySet().toLongArray();
                paidSprinklerCleanupIndex = 0;
            }
            int budget = 64;
            while (budget-- > 0 && paidSprinklerCleanupIndex < paidSprinklerCleanupSnapshot.length) {
                long chunkKey = paidSprinklerCleanupSnapshot[paidSprinklerCleanupIndex++];
                PaidSprinklerCoverageTicket ticket = paidSprinklerTickets.get(chunkKey);
                if (ticket != null && ticket.purgeExpiredAndIsEmpty()) {
                    paidSprinklerTickets.remove(chunkKey);
                    if (ticket.isValid()) ticket.invalidate();
                }
            }
        }

        /**
         * Returns the keys of the chunks under the square of the given radius around pos that are
         * loaded and not detached. Example: x = 5 with radius 6 spans blocks -1..11, which is
         * chunks -1 and 0.
         */
        private LongArrayList loadedHydrationChunks(BlockPos pos, int radius) {
            LongArrayList chunks = new LongArrayList(4);
            int minChunkX = (pos.getX() - radius) >> 4;
            int maxChunkX = (pos.getX() + radius) >> 4;
            int minChunkZ = (pos.getZ() - radius) >> 4;
            int maxChunkZ = (pos.getZ() + radius) >> 4;
            for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
                for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                    long chunkKey = ChunkPos.asLong(chunkX, chunkZ);
                    if (!detachedChunks.contains(chunkKey)
                        && level.getChunkSource().getChunkNow(chunkX, chunkZ) != null) {
                        chunks.add(chunkKey);
                    }
                }
            }
            return chunks;
        }

        /**
         * Moves at most 256 waiting sprinklers back into the round-robin queue, dropping keys that
         * are no longer loaded sprinklers. The first refused offer puts that key back and ends the
         * pass.
         */
        private void promoteSprinklerScheduleRetries() {
            int attempts = Math.min(SPRINKLERS_PER_SERVICE_TICK, sprinklerScheduleRetries.size());
            while (attempts-- > 0 && !sprinklerScheduleRetries.isEmpty()) {
                long key = sprinklerScheduleRetries.poll();
                IrrigationNode node = loadedNode(BlockPos.of(key));
                if (node == null || node.irrigationKind() != IrrigationNodeKind.SPRINKLER) continue;
                if (!sprinklerRoundRobin.offer(key)) {
                    sprinklerScheduleRetries.offer(key);
                    break;
                }
                sprinklerNodes.add(key);
            }
        }

        /**
         * Removes every claim whose expiry is at or before now, through the iterator so the map
         * can change while it is walked, and from both maps. A chunk that loses its last claim has
         * its transient ticket invalidated; a chunk with claims left keeps its ticket as
         * published.
         */
        private void expireTransientClaims() {
            long now = level.getGameTime();
            LongSet changedChunks = new LongOpenHashSet();
            LongIterator expiryIterator = transientExpiryByPos.keySet().iterator();
            while (expiryIterator.hasNext()) {
                long posKey = expiryIterator.nextLong();
                if (transientExpiryByPos.get(posKey) > now) continue;
                expiryIterator.remove();
                BlockPos pos = BlockPos.of(posKey);
                long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
                LongSet chunkClaims = transientByChunk.get(chunkKey);
                if (chunkClaims != null) {
                    chunkClaims.remove(posKey);
                    if (chunkClaims.isEmpty()) transientByChunk.remove(chunkKey);
                }
                changedChunks.add(chunkKey);
            }
            for (long chunkKey : changedChunks) {
                LongSet remaining = transientByChunk.get(chunkKey);
                if (remaining == null || remaining.isEmpty()) invalidateTransientTicket(chunkKey);
            }
        }

        /**
         * Rebuilds up to 16 dirty chunks, counting only those queued at the start of the call. A
         * failed refresh is re-queued; if the queue refuses it, the coverage is dropped and the
         * chunk is parked in overflow. The emitter reconciliation runs afterwards.
         */
        private void processHydrationRebuilds() {
            promoteHydrationOverflow();
            int budget = HYDRATION_TICKETS_PER_TICK;
            for (int initialWork = Math.min(budget, dirtyHydrationChunks.size());
                 initialWork-- > 0 && !dirtyHydrationChunks.isEmpty(); ) {
                long chunkKey = dirtyHydrationChunks.poll();
                if (!refreshHydrationTicket(chunkKey) && !dirtyHydrationChunks.offer(chunkKey)) {
                    // The refresh failed and the queue is full: drop possibly stale coverage and
                    // park the chunk in the overflow queue.
                    invalidateHydrationTicket(chunkKey);
                    hydrationOverflowChunks.offer(chunkKey);
                }
            }
            reconcileHydrationEmitters(HYDRATION_EMITTERS_PER_TICK);
        }

        /**
         * Re-marks hydration around each registered channel, 16 per call, through a snapshot. A
         * new snapshot is taken only after hydrationReconcileRevision has moved, which happens
         * only when enqueueHydrationChunk fails to queue a chunk, so with no such failures this
         * method does nothing.
         */
        private void reconcileHydrationEmitters(int budget) {
            if (hydrationEmitterReconcileIndex >= hydrationEmitterReconcileSnapshot.length) {
                if (hydrationReconcileSnapshotRevision == hydrationReconcileRevision) return;
                LongArrayList emitters = new LongArrayList();
                for (long nodeKey : knownNodes) {
                    if (isHydrationEmitterKind(nodeKinds.get(nodeKey))) emitters.add(nodeKey);
                }
                hydrationEmitterReconcileSnapshot = emitters.toLongArray();
                hydrationEmitterReconcileIndex = 0;
                hydrationReconcileSnapshotRevision = hydrationReconcileRevision;
                if (hydrationEmitterReconcileSnapshot.length == 0) return;
            }
            while (budget-- > 0 && hydrationEmitterReconcileIndex < hydrationEmitterReconcileSnapshot.length) {
                long nodeKey = hydrationEmitterReconcileSnapshot[hydrationEmitterReconcileIndex++];
                IrrigationNode node = loadedNode(BlockPos.of(nodeKey));
                if (node != null && isHydrationEmitterKind(node.irrigationKind())
                    && !markHydrationAround(node.irrigationPos(), node.hydrationRadius())) {
                    // Queues are full; retry this emitter on a later pass.
                    hydrationEmitterReconcileIndex--;
                    break;
                }
            }
        }

        /**
         * Moves overflow chunks into dirtyHydrationChunks for as long as that queue is below its
         * capacity.
         */
        private void promoteHydrationOverflow() {
            for (int available = DIRTY_HYDRATION_CAPACITY - dirtyHydrationChunks.size();
                 available-- > 0 && !hydrationOverflowChunks.isEmpty(); ) {
                long key = hydrationOverflowChunks.poll();
                dirtyHydrationChunks.offer(key);
            }
        }

        /**
         * Returns true when the chunk needs no retry. That covers a detached or unloaded chunk,
         * coverage that is over a cap or empty (each of which drops the ticket), and a replacement
         * that was published. Returns false only when publication was refused or threw, after the
         * coverage has been cleared, so the caller re-queues the chunk.
         */
        private boolean refreshHydrationTicket(long chunkKey) {
            ChunkPos targetChunk = new ChunkPos(chunkKey);
            if (detachedChunks.contains(chunkKey)
                || level.getChunkSource().getChunkNow(targetChunk.x, targetChunk.z) == null) {
                HydrationCoverageTicket old = hydrationTickets.remove(chunkKey);
                if (old != null) old.invalidate();
                return true;
            }
            LongSet coverage = buildCoverage(targetChunk);
            if (coverage == null) {
                // Coverage exceeded a cap; fail closed instead of publishing a partial subset.
                HydrationCoverageTicket old = hydrationTickets.remove(chunkKey);
                if (old != null) old.invalidate();
                return true;
            }
            if (coverage.isEmpty()) {
                HydrationCoverageTicket old = hydrationTickets.remove(chunkKey);
                if (old != null) old.invalidate();
                return true;
            }
            HydrationCoverageTicket replacement = new HydrationCoverageTicket(coverage);
            try {
                FarmlandWaterManager.addCustomTicket(level, replacement, targetChunk);
                if (!replacement.isValid()) {
                    // The ticket was refused; keep no coverage from the previous state.
                    invalidateHydrationTicket(chunkKey);
                    return false;
                }
            } catch (RuntimeException failure) {
                if (replacement.isValid()) replacement.invalidate();
                invalidateHydrationTicket(chunkKey);
                IntelligentVillagers.LOGGER.warn(
                    "[Irrigation] Failed to publish hydration ticket for {} in {}",
                    targetChunk, level.dimension().location(), failure
                );
                return false;
            }
            // The old ticket is invalidated only after its replacement has been published.
            HydrationCoverageTicket old = hydrationTickets.put(chunkKey, replacement);
            if (old != null) old.invalidate();
            return true;
        }

        /**
         * Collects the positions in the target chunk hydrated by watered channels registered in
         * this chunk and its eight neighbours, or returns null when a work or size cap is exceeded.
         */
        private LongSet buildCoverage(ChunkPos targetChunk) {
            LongSet coverage = new LongOpenHashSet();
            int emitterVisits = 0;
            long cellOperations = 0L;
            for (int chunkX = targetChunk.x - 1; chunkX <= targetChunk.x + 1; chunkX++) {
                for (int chunkZ = targetChunk.z - 1; chunkZ <= targetChunk.z + 1; chunkZ++) {
                    LongSet nodes = nodesByChunk.get(ChunkPos.asLong(chunkX, chunkZ));
                    if (nodes == null) continue;
                    for (long nodeKey : nodes) {
                        if (nodeKinds.get(nodeKey) != IrrigationNodeKind.CHANNEL) continue;
                        // Bound source enumeration before loading/copying another BlockPos.
                        if (++emitterVisits > 4_096) return null;
                        BlockPos emitterPos = BlockPos.of(nodeKey);
                        IrrigationNode emitter = loadedNode(emitterPos);
                        // A channel must hold at least 25 mB to hydrate anything.
                        if (emitter == null || emitter.irrigationKind() != IrrigationNodeKind.CHANNEL
                            || emitter.waterAmountMb() < 25) continue;
                        // The emitter's box (radius blocks horizontally, one block above and
                        // below) is clipped to the target chunk. Example: for a target chunk
                        // spanning x 0..15 and an emitter at x = -2 with radius 4, minX is 0 and
                        // maxX is 2, giving three columns.
                        int radius = emitter.hydrationRadius();
                        int minX = Math.max(targetChunk.getMinBlockX(), emitterPos.getX() - radius);
                        int maxX = Math.min(targetChunk.getMaxBlockX(), emitterPos.getX() + radius);
                        int minZ = Math.max(targetChunk.getMinBlockZ(), emitterPos.getZ() - radius);
                        int maxZ = Math.min(targetChunk.getMaxBlockZ(), emitterPos.getZ() + radius);
                        int minY = emitterPos.getY() - 1;
                        int maxY = emitterPos.getY() + 1;
                        if (minX > maxX || minZ > maxZ || minY > maxY) continue;
                        // Cells are counted before they are added. The test is written as
                        // cellOperations > 65,536 - candidate so the sum is never formed past the
                        // cap. A radius-4 emitter lying fully inside the chunk costs 9*9*3 = 243.
                        long candidateOperations =
                            (long) (maxX - minX + 1) * (maxZ - minZ + 1) * (maxY - minY + 1);
                        if (cellOperations > 65536L - candidateOperations) {
                            return null;
                        }
                        cellOperations += candidateOperations;
                        for (int x = minX; x <= maxX; x++) for (int z = minZ; z <= maxZ; z++) for (int y = minY; y <= maxY; y++) {
                            coverage.add(BlockPos.asLong(x, y, z));
                            // More than 4,096 distinct positions fails the whole chunk instead of
                            // publishing part of it.
                            if (coverage.size() > 4096) {
                                IntelligentVillagers.LOGGER.warn(
                                    "[Irrigation] Hydration coverage cap exceeded at {} in {}",
                                    targetChunk, level.dimension().location());
                                return null;
                            }
                        }
                    }
                }
            }
            return coverage;
        }

        /**
         * Adds or refreshes a node. A new node is refused once 65,536 are known (warned about
         * once), when its chunk is detached, or when its chunk already holds 4,096 nodes; a
         * refused node gets no flow or hydration. Otherwise the kind is recorded, sprinkler
         * scheduling is updated and the node is queued for flow.
         */
        private void registerNode(long nodeKey, IrrigationNode node) {
            if (!knownNodes.contains(nodeKey) && knownNodes.size() >= DIRTY_NODE_CAPACITY / 2) {
                if (!warnedNodeCap) {
                    warnedNodeCap = true;
                    IntelligentVillagers.LOGGER.warn(
                        "[Irrigation] Node cap reached in {}; new nodes stay fail-closed",
                        level.dimension().location());
                }
                return;
            }
            BlockPos pos = BlockPos.of(nodeKey);
            long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            if (detachedChunks.contains(chunkKey)) return;
            LongSet chunkNodes = nodesByChunk.computeIfAbsent(chunkKey, ignored -> new LongOpenHashSet());
            if (!chunkNodes.contains(nodeKey) && chunkNodes.size() >= NODES_PER_CHUNK) return;
            boolean added = knownNodes.add(nodeKey);
            chunkNodes.add(nodeKey);
            IrrigationNodeKind previousKind = nodeKinds.put(nodeKey, node.irrigationKind());
            // When a channel changes into another kind, its old coverage is cleared.
            boolean kindChanged = previousKind != null && previousKind != node.irrigationKind();
            if (kindChanged && isHydrationEmitterKind(previousKind)) {
                markHydrationAround(pos, hydrationRadius(previousKind));
            }
            // A sprinkler without a slot gets one, or waits inactive in sprinklerScheduleRetries.
            // A node that is no longer a sprinkler loses its slot flag, which drops it at its next
            // turn.
            if (node.irrigationKind() == IrrigationNodeKind.SPRINKLER) {
                if (!sprinklerNodes.contains(nodeKey)) {
                    if (sprinklerRoundRobin.offer(nodeKey)) sprinklerNodes.add(nodeKey);
                    else {
                        sprinklerScheduleRetries.offer(nodeKey);
                        if (node instanceof IrrigationSprinklerBlockEntity sprinkler) {
                            sprinkler.setActive(false);
                        }
                    }
                }
            } else {
                sprinklerNodes.remove(nodeKey);
            }
            // A new or changed channel marks its area for a rebuild; a channel that is unchanged
            // does not.
            if ((added || kindChanged) && node.irrigationKind() == IrrigationNodeKind.CHANNEL) {
                markHydrationAround(pos, node.hydrationRadius());
            }
            enqueueActive(nodeKey);
        }

        /**
         * Unregisters a known node from all three indexes and deletes its chunk set once the set
         * is empty; unknown keys are ignored. A removed channel marks its area for a rebuild.
         */
        private void removeNode(long nodeKey) {
            if (!knownNodes.remove(nodeKey)) return;
            BlockPos pos = BlockPos.of(nodeKey);
            IrrigationNodeKind removedKind = nodeKinds.remove(nodeKey);
            long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            LongSet nodes = nodesByChunk.get(chunkKey);
            if (nodes != null) {
                nodes.remove(nodeKey);
                if (nodes.isEmpty()) nodesByChunk.remove(chunkKey);
            }
            sprinklerNodes.remove(nodeKey);
            if (isHydrationEmitterKind(removedKind)) {
                markHydrationAround(pos, hydrationRadius(removedKind));
            }
        }

        /**
         * CHANNEL is the only kind buildCoverage turns into coverage; sprinklers hydrate only
         * through paid tickets.
         */
        private static boolean isHydrationEmitterKind(IrrigationNodeKind kind) {
            return kind == IrrigationNodeKind.CHANNEL;
        }

        /**
         * Radius used when no loaded node is at hand: 6 for sprinklers, 4 for every other kind and
         * for null.
         */
        private static int hydrationRadius(IrrigationNodeKind kind) {
            return kind == IrrigationNodeKind.SPRINKLER
                ? 6
                : 4;
        }

        private IrrigationNode loadedNode(BlockPos pos) {
            BlockEntity blockEntity = loadedBlockEntity(pos);
            return blockEntity instanceof IrrigationNode node ? node : null;
        }

        /**
         * Returns the block entity only when its chunk is loaded and not detached and the entity
         * is not marked removed.
         */
        private BlockEntity loadedBlockEntity(BlockPos pos) {
            if (loadedChunk(pos) == null) return null;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            return blockEntity != null && !blockEntity.isRemoved() ? blockEntity : null;
        }

        /**
         * getChunkNow returns only chunks that are already loaded, so no lookup here loads a
         * chunk; a detached chunk reads as unloaded.
         */
        private LevelChunk loadedChunk(BlockPos pos) {
            long chunkKey = ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4);
            return detachedChunks.contains(chunkKey)
                ? null
                : level.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        }

        /**
         * A remembered channel clears its coverage at once. The key is then queued only once
         * across both queues. If dirtyNodes refuses it, a known node is unregistered while it
         * waits in overflow; if overflow refuses it too, the node is processed straight away.
         */
        private void enqueueDirty(long key) {
            IrrigationNodeKind rememberedKind = nodeKinds.get(key);
            if (isHydrationEmitterKind(rememberedKind)) {
                // Drop the emitter's current coverage right away; the deferred update rebuilds it.
                markHydrationAround(BlockPos.of(key), hydrationRadius(rememberedKind));
            }
            if (dirtyNodes.contains(key) || dirtyNodeOverflow.contains(key)) return;
            if (dirtyNodes.offer(key)) return;
            if (knownNodes.contains(key)) removeNode(key);
            if (dirtyNodeOverflow.offer(key)) return;
            // Both queues are full: reprocess the current state immediately so a surviving
            // block entity is not left out of the graph.
            IrrigationNode current = loadedNode(BlockPos.of(key));
            if (current == null) removeNode(key);
            else registerNode(key, current);
        }

        private void enqueueActive(long key) {
            activeNodes.offer(key); // Bounded queue; reconcileKnownNodes re-queues dropped work.
        }

        /**
         * Invalidates the chunk's coverage first, so old hydration stops at once, and then queues
         * the rebuild only once across both queues. Returns true when the chunk is or becomes
         * queued.
         */
        private boolean enqueueHydrationChunk(long chunkKey) {
            invalidateHydrationTicket(chunkKey);
            if (dirtyHydrationChunks.contains(chunkKey) || hydrationOverflowChunks.contains(chunkKey)) return true;
            if (dirtyHydrationChunks.offer(chunkKey)) return true;
            if (hydrationOverflowChunks.offer(chunkKey)) return true;
            // Both queues rejected the refresh; advance the revision so emitter
            // reconciliation takes a new snapshot and retries.
            hydrationReconcileRevision++;
            return false;
        }

        private void invalidateHydrationTicket(long chunkKey) {
            HydrationCoverageTicket old = hydrationTickets.remove(chunkKey);
            if (old != null) old.invalidate();
        }

        /**
         * Publishes a ticket holding the staged expiries and replaces the chunk's previous ticket
         * only after success. An empty map just clears the chunk's ticket and counts as success. A
         * detached or unloaded chunk clears the ticket and fails. A refusal or an exception fails
         * and keeps the old ticket.
         */
        private boolean publishTransientTicket(long chunkKey, Long2LongOpenHashMap expiries) {
            ChunkPos chunk = new ChunkPos(chunkKey);
            if (expiries == null || expiries.isEmpty()) {
                invalidateTransientTicket(chunkKey);
                return true;
            }
            if (detachedChunks.contains(chunkKey)
                || level.getChunkSource().getChunkNow(chunk.x, chunk.z) == null) {
                invalidateTransientTicket(chunkKey);
                return false;
            }
            TransientHydrationCoverageTicket replacement = new TransientHydrationCoverageTicket(
                expiries, level::getGameTime);
            try {
                FarmlandWaterManager.addCustomTicket(level, replacement, chunk);
                if (!replacement.isValid()) return false;
            } catch (RuntimeException failure) {
                if (replacement.isValid()) replacement.invalidate();
                IntelligentVillagers.LOGGER.warn(
                    "[Irrigation] Failed to publish transient hydration ticket for {} in {}",
                    chunk, level.dimension().location(), failure
                );
                return false;
            }
            TransientHydrationCoverageTicket old = transientHydrationTickets.put(chunkKey, replacement);
            if (old != null) old.invalidate();
            return true;
        }

        private void invalidateTransientTicket(long chunkKey) {
            TransientHydrationCoverageTicket old = transientHydrationTickets.remove(chunkKey);
            if (old != null) old.invalidate();
        }

        /**
         * Queues every registered node of the chunk adjacent in the given direction for a flow
         * pass.
         */
        private void queueChunkBoundary(ChunkPos chunk, Direction direction) {
            int neighborX = chunk.x + direction.getStepX();
            int neighborZ = chunk.z + direction.getStepZ();
            LongSet nodes = nodesByChunk.get(ChunkPos.asLong(neighborX, neighborZ));
            if (nodes == null) return;
            for (long nodeKey : nodes) enqueueActive(nodeKey);
        }
    }
}
