/*
 * Keeps a per-dimension, saved queue of spherical crater jobs and carves each one into the world a
 * little at a time, turning every breakable, non-air block inside the sphere into its fluid's
 * block. Once per server tick, tickServer collects the levels whose queues have work and lets each
 * one advance only its front job under one shared scan, mutation and time budget. Each job keeps a
 * cursor through the cells counted by GhastCraterPlan and holds a chunk region ticket while it
 * runs. When a chunk is not loaded, the job waits; after repeated waits it moves to the back of
 * the queue or is dropped. The queue is written through save and rebuilt by load, which clamps the
 * saved values.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.world.damage.WarBlockPolicy;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.FullChunkStatus;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stored as saved data, so queued jobs and their cursors outlive a server restart.
 */
public final class GhastCraterQueue extends SavedData {

    private static final Logger LOGGER = LoggerFactory.getLogger(GhastCraterQueue.class);
    /**
     * Key under which each level's data storage keeps this queue.
     */
    private static final String DATA_NAME = "iv_ghast_craters";
    private static final int DATA_VERSION = 1;

    /**
     * The per-tick limits below are shared by every level processed in one server tick, not
     * granted to each level.
     */
    static final int MAX_QUEUED_JOBS = 32;
    static final int MAX_SCANNED_CELLS_PER_SERVER_TICK = 2048;
    static final int MAX_CHANGED_BLOCKS_PER_SERVER_TICK = 256;
    static final long MAX_WORK_NANOS_PER_SERVER_TICK = 3_000_000L;
    /**
     * The ticket is refreshed every 20 ticks but expires after 100, so it lapses about 100 ticks
     * after the job stops being processed.
     */
    private static final int TICKET_REFRESH_TICKS = 20;
    private static final int TICKET_TIMEOUT_TICKS = 100;
    /**
     * A job gives up its turn after 40 straight ticks blocked on one unloaded chunk, and is
     * dropped after 3 such turns.
     */
    static final int MAX_CONSECUTIVE_CHUNK_WAIT_TICKS = 40;
    static final int MAX_CHUNK_WAIT_CYCLES = 3;

    /**
     * Tickets are keyed by job id, so two jobs at the same center hold separate tickets and
     * releasing one leaves the other.
     */
    private static final TicketType<UUID> CRATER_TICKET = TicketType.create(
            "iv_ghast_crater",
            Comparator.naturalOrder(),
            TICKET_TIMEOUT_TICKS
    );
    private static final SavedData.Factory<GhastCraterQueue> FACTORY = new SavedData.Factory<>(
            GhastCraterQueue::new,
            GhastCraterQueue::load
    );

    /**
     * Only the head of this deque does any work; later jobs wait their turn in order.
     */
    private final ArrayDeque<Job> jobs = new ArrayDeque<>();

    /**
     * Creates and registers an empty queue the first time a level asks for it.
     */
    public static GhastCraterQueue get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(FACTORY, DATA_NAME);
    }

    public boolean enqueue(ServerLevel level, BlockPos center, int configuredRadius) {
        return enqueue(level, center, configuredRadius, null);
    }

    /**
     * Returns false without queuing when level or center is null or 32 jobs are already waiting;
     * only the full-queue case is logged. The attacker id may be null and is passed on as-is to
     * the chunk damage check.
     */
    public boolean enqueue(ServerLevel level, BlockPos center, int configuredRadius, UUID attackerUUID) {
        if (level == null || center == null || jobs.size() >= MAX_QUEUED_JOBS) {
            if (level != null && jobs.size() >= MAX_QUEUED_JOBS) {
                LOGGER.warn(
                        "[GhastCrater] queue full in {}; keeping the bounded vanilla impact only",
                        level.dimension().location()
                );
            }
            return false;
        }

        // Radius is clamped before storing, so the cursor total and chunk radius always come from
        // the clamped value.
        int radius = GhastCraterPlan.clampRadius(configuredRadius);
        Job job = new Job(UUID.randomUUID(), center.immutable(), radius, attackerUUID, 0, 0, 0, 0, 0, 0);
        jobs.addLast(job);
        setDirty();
        LOGGER.info(
                "[GhastCrater] queued id={} center={} radius={} cursorCells={}",
                job.id, job.center, job.radius, GhastCraterPlan.totalCursorCount(job.radius)
        );
        return true;
    }

    /**
     * Runs only on the server thread, since it edits blocks and chunk tickets directly.
     */
    public static void tickServer(MinecraftServer server) {
        if (server == null || !server.isSameThread()) {
            return;
        }

        List<ActiveQueue> active = null;
        for (ServerLevel level : server.getAllLevels()) {
            // Uses get rather than computeIfAbsent so that levels that never queued a crater do
            // not get an empty queue created here.
            GhastCraterQueue queue = level.getDataStorage().get(FACTORY, DATA_NAME);
            if (queue == null || queue.jobs.isEmpty()) {
                continue;
            }

            if (active == null) {
                active = new ArrayList<>(2);
            }
            active.add(new ActiveQueue(level, queue));
        }

        if (active == null) {
            return;
        }

        WorkBudget budget = new WorkBudget(
                MAX_SCANNED_CELLS_PER_SERVER_TICK,
                MAX_CHANGED_BLOCKS_PER_SERVER_TICK,
                System.nanoTime() + MAX_WORK_NANOS_PER_SERVER_TICK
        );

        // Rotates which level goes first so one level cannot use up the shared budget every tick;
        // with 3 active levels at tick 7, first is 1 and the order is 1, 2, 0.
        int first = Math.floorMod(server.getTickCount(), active.size());
        for (int index = 0; index < active.size() && budget.hasTimeAndWork(); index++) {
            ActiveQueue selected = active.get((first + index) % active.size());
            selected.queue.processFront(selected.level, budget);
        }
    }

    /**
     * Moves the front job's cursor forward until the budget runs out, a chunk is missing or the
     * plan ends, then removes the job once every cursor is done.
     */
    private void processFront(ServerLevel level, WorkBudget budget) {
        Job job = jobs.peekFirst();
        if (job == null) {
            return;
        }

        // Renewing the ticket before scanning keeps the crater's chunks requested while the job is
        // in progress.
        refreshTicket(level, job);
        job.ticks++;

        int total = GhastCraterPlan.totalCursorCount(job.radius);
        int radiusSquared = job.radius * job.radius;
        // Compared with the cursor later to tell whether this tick made any progress.
        int startingCursor = job.cursor;
        // Caches the last chunk looked up, so consecutive cells in the same chunk skip the chunk
        // lookup and the damage check.
        LevelChunk cachedChunk = null;
        int cachedChunkX = Integer.MIN_VALUE;
        int cachedChunkZ = Integer.MIN_VALUE;
        boolean cachedChunkDamageAllowed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        while (job.cursor < total && budget.hasTimeAndWork()) {
            int cursor = job.cursor;
            int dx = GhastCraterPlan.offsetX(cursor, job.radius);
            int dz = GhastCraterPlan.offsetZ(cursor, job.radius);
            int dy = GhastCraterPlan.offsetY(cursor, job.radius);
            // Every cursor step costs one scan, including cells skipped below, so the scan budget
            // also limits empty steps.
            budget.scansRemaining--;

            // Cells outside the sphere are skipped; for radius 4, offset (3, 2, 2) gives 9 + 4 + 4
            // = 17 > 16 and is skipped.
            if (dx * dx + dy * dy + dz * dz > radiusSquared) {
                job.cursor++;
                continue;
            }

            pos.set(
                    job.center.getX() + dx,
                    job.center.getY() + dy,
                    job.center.getZ() + dz
            );
            // Cells above or below the level's build height are passed over without loading
            // anything.
            if (pos.getY() < level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
                job.cursor++;
                continue;
            }

            // Shifting by 4 turns a block coordinate into its 16-wide chunk coordinate, also for
            // negative values.
            int chunkX = pos.getX() >> 4;
            int chunkZ = pos.getZ() >> 4;
            if (cachedChunk == null || chunkX != cachedChunkX || chunkZ != cachedChunkZ) {
                cachedChunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                cachedChunkX = chunkX;
                cachedChunkZ = chunkZ;
                // getChunkNow only returns a chunk that is already loaded; the damage check runs
                // once per chunk change, not once per block.
                cachedChunkDamageAllowed = cachedChunk != null
                        && WarBlockPolicy.canDamageChunk(job.attackerUUID, new ChunkPos(chunkX, chunkZ), level);
            }
            if (cachedChunk == null) {
                // Progress earlier in this tick counts as a fresh start, so the wait counters
                // reset before this new stall is counted.
                if (job.cursor != startingCursor) {
                    job.chunkWaitTicks = 0;
                    job.chunkWaitCycles = 0;
                }
                // The cursor stays on this cell, so the same cell is retried on the job's next
                // turn.
                deferUnavailableChunk(level, job, chunkX, chunkZ);
                return;
            }
            // Cells in chunks that WarBlockPolicy forbids are stepped over and never revisited.
            if (!cachedChunkDamageAllowed) {
                job.cursor++;
                continue;
            }

            // Advancing before the try means a skipped or failing cell is never retried.
            job.cursor++;
            try {
                BlockState state = cachedChunk.getBlockState(pos);
                // A negative destroy speed marks an unbreakable block, which is left in place.
                if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) {
                    continue;
                }

                // The block's fluid state turned back into a block gives air for dry blocks and
                // the fluid block for waterlogged ones.
                BlockState replacement = state.getFluidState().createLegacyBlock();
                // A fluid block already maps to itself, so it is left alone and costs no mutation.
                if (replacement.equals(state)) {
                    continue;
                }

                // The mutation is counted before setBlock, so a rejected change still uses budget.
                budget.mutationsRemaining--;
                // Update neighbours and clients, suppress drops.
                int updateFlags = 35;
                if (level.setBlock(pos, replacement, updateFlags)) {
                    job.destroyed++;
                    // setBlock only notifies clients for chunks at block-ticking status or beyond,
                    // so chunks loaded below that status are sent the change here.
                    if (!cachedChunk.getFullStatus().isOrAfter(FullChunkStatus.BLOCK_TICKING)) {
                        level.sendBlockUpdated(pos, state, cachedChunk.getBlockState(pos), updateFlags);
                    }
                }
            } catch (RuntimeException failure) {
                job.failures++;
                // Failures are all counted but only the first three are logged, to keep the log
                // from flooding on a bad region.
                if (job.failures <= 3) {
                    LOGGER.warn("[GhastCrater] skipped failing block {} for job {}: {}", pos, job.id, failure.toString());
                }
            }
        }

        // Any progress clears the wait counters and marks the data as changed so the new cursor is
        // saved.
        if (job.cursor != startingCursor) {
            job.chunkWaitTicks = 0;
            job.chunkWaitCycles = 0;
            setDirty();
        }

        if (job.cursor < total) {
            return;
        }

        // The ticket is released before removal; afterwards nothing is left that could release it.
        releaseTicket(level, job);
        jobs.removeFirst();
        setDirty();
        LOGGER.info(
                "[GhastCrater] completed id={} center={} radius={} changed={} ticks={} failures={}",
                job.id, job.center, job.radius, job.destroyed, job.ticks, job.failures
        );
    }

    /**
     * Counts one more blocked tick for the front job; when the limit is reached the job loses its
     * ticket and moves to the back, or is dropped after its last cycle.
     */
    private void deferUnavailableChunk(ServerLevel level, Job job, int chunkX, int chunkZ) {
        job.chunkWaitTicks++;
        // With a limit of 40, blocked ticks 1 to 39 only save the count; the 40th ends the cycle.
        if (job.chunkWaitTicks < MAX_CONSECUTIVE_CHUNK_WAIT_TICKS) {
            setDirty();
            return;
        }

        releaseTicket(level, job);
        job.chunkWaitTicks = 0;
        job.chunkWaitCycles++;
        // Removing the head lets the next job run on the next tick instead of waiting behind this
        // stall.
        jobs.removeFirst();

        if (job.chunkWaitCycles >= MAX_CHUNK_WAIT_CYCLES) {
            LOGGER.warn(
                    "[GhastCrater] aborted id={} center={} after {} unavailable-chunk cycles at [{}, {}]",
                    job.id, job.center, job.chunkWaitCycles, chunkX, chunkZ
            );
        } else {
            // The cursor is kept, so a re-queued job resumes at the chunk that blocked it.
            jobs.addLast(job);
            LOGGER.warn(
                    "[GhastCrater] deferred id={} at unavailable chunk [{}, {}] (cycle {}/{})",
                    job.id, chunkX, chunkZ, job.chunkWaitCycles, MAX_CHUNK_WAIT_CYCLES
            );
        }
        setDirty();
    }

    /**
     * Re-adds the region ticket when the job holds none or at least 20 ticks have passed since the
     * last refresh.
     */
    private static void refreshTicket(ServerLevel level, Job job) {
        int tick = level.getServer().getTickCount();
        if (job.ticketHeld
                && job.lastTicketRefreshTick != Integer.MIN_VALUE
                && tick - job.lastTicketRefreshTick < TICKET_REFRESH_TICKS) {
            return;
        }

        // The chunk radius comes from the center and block radius; releaseTicket computes it the
        // same way so the removal matches the ticket added.
        int radius = requiredChunkRadius(job.center, job.radius);
        level.getChunkSource().addRegionTicket(CRATER_TICKET, new ChunkPos(job.center), radius, job.id, false);
        job.ticketHeld = true;
        job.lastTicketRefreshTick = tick;
    }

    /**
     * Removal must use the same type, chunk, radius and id as the add to match the held ticket.
     */
    private static void releaseTicket(ServerLevel level, Job job) {
        if (!job.ticketHeld) {
            return;
        }
        level.getChunkSource().removeRegionTicket(
                CRATER_TICKET,
                new ChunkPos(job.center),
                requiredChunkRadius(job.center, job.radius),
                job.id,
                false
        );
        job.ticketHeld = false;
    }

    static int requiredChunkRadius(BlockPos center, int radius) {
        return GhastCraterPlan.requiredChunkRadius(center.getX(), center.getZ(), radius);
    }

    /**
     * Writes every queued job in order; the ticket fields are not saved, so a loaded job re-adds
     * its ticket on its first turn.
     */
    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("DataVersion", DATA_VERSION);
        ListTag serializedJobs = new ListTag();
        for (Job job : jobs) {
            CompoundTag serialized = new CompoundTag();
            serialized.putUUID("Id", job.id);
            serialized.putLong("Center", job.center.asLong());
            serialized.putInt("Radius", job.radius);
            // The attacker key is left out when there is no attacker; load reads a missing key as
            // null.
            if (job.attackerUUID != null) {
                serialized.putUUID("Attacker", job.attackerUUID);
            }
            serialized.putInt("Cursor", job.cursor);
            serialized.putInt("Destroyed", job.destroyed);
            serialized.putInt("Ticks", job.ticks);
            serialized.putInt("Failures", job.failures);
            serialized.putInt("ChunkWaitTicks", job.chunkWaitTicks);
            serialized.putInt("ChunkWaitCycles", job.chunkWaitCycles);
            serializedJobs.add(serialized);
        }
        tag.put("Jobs", serializedJobs);
        return tag;
    }

    /**
     * Rebuilds the queue from saved data, skipping entries that lack an id, center, radius or
     * cursor, or whose cursor is already past the end.
     */
    public static GhastCraterQueue load(CompoundTag tag, HolderLookup.Provider registries) {
        GhastCraterQueue queue = new GhastCraterQueue();
        if (!tag.contains("Jobs", Tag.TAG_LIST)) {
            return queue;
        }

        ListTag serializedJobs = tag.getList("Jobs", Tag.TAG_COMPOUND);
        // Entries past the first 32 are ignored, which keeps the loaded queue within the same
        // limit as enqueue.
        int count = Math.min(serializedJobs.size(), MAX_QUEUED_JOBS);
        for (int index = 0; index < count; index++) {
            CompoundTag serialized = serializedJobs.getCompound(index);
            if (!serialized.hasUUID("Id")
                    || !serialized.contains("Center", Tag.TAG_LONG)
                    || !serialized.contains("Radius", Tag.TAG_INT)
                    || !serialized.contains("Cursor", Tag.TAG_INT)) {
                continue;
            }

            int radius = GhastCraterPlan.clampRadius(serialized.getInt("Radius"));
            // A negative cursor is raised to 0, so the job restarts at the beginning of its plan.
            int cursor = Math.max(0, serialized.getInt("Cursor"));
            if (cursor >= GhastCraterPlan.totalCursorCount(radius)) {
                // A cursor past the end of the plan has nothing left to do; drop the job.
                continue;
            }

            UUID attackerUUID = serialized.hasUUID("Attacker") ? serialized.getUUID("Attacker") : null;
            // Wait counters are clamped to one below their limits, so a loaded job gets at least
            // one more blocked tick and one more cycle before it is aborted.
            queue.jobs.addLast(new Job(
                    serialized.getUUID("Id"),
                    BlockPos.of(serialized.getLong("Center")),
                    radius,
                    attackerUUID,
                    cursor,
                    Math.max(0, serialized.getInt("Destroyed")),
                    Math.max(0, serialized.getInt("Ticks")),
                    Math.max(0, serialized.getInt("Failures")),
                    Math.min(MAX_CONSECUTIVE_CHUNK_WAIT_TICKS - 1, Math.max(0, serialized.getInt("ChunkWaitTicks"))),
                    Math.min(MAX_CHUNK_WAIT_CYCLES - 1, Math.max(0, serialized.getInt("ChunkWaitCycles")))
            ));
        }
        return queue;
    }

    int queuedJobs() {
        return jobs.size();
    }

    private record ActiveQueue(ServerLevel level, GhastCraterQueue queue) {
    }

    /**
     * One budget per server tick; the first limit that runs out ends all crater work for that
     * tick.
     */
    private static final class WorkBudget {
        int scansRemaining;
        int mutationsRemaining;
        final long deadlineNanos;

        WorkBudget(int maxScans, int maxMutations, long deadlineNanos) {
            this.scansRemaining = maxScans;
            this.mutationsRemaining = maxMutations;
            this.deadlineNanos = deadlineNanos;
        }

        /**
         * Checked before each cursor step, so one step may go slightly past the deadline.
         */
        boolean hasTimeAndWork() {
            return scansRemaining > 0
                    && mutationsRemaining > 0
                    && System.nanoTime() < deadlineNanos;
        }
    }

    /**
     * Mutable progress for one crater; identity, center, radius and attacker stay fixed for the
     * life of the job.
     */
    private static final class Job {
        final UUID id;
        final BlockPos center;
        final int radius;
        final UUID attackerUUID;
        int cursor;
        int destroyed;
        int ticks;
        int failures;
        int chunkWaitTicks;
        int chunkWaitCycles;

        /**
         * Ticket fields only describe the current run and start cleared, so nothing from a
         * previous run is reused.
         */
        transient boolean ticketHeld;
        transient int lastTicketRefreshTick = Integer.MIN_VALUE;

        Job(UUID id, BlockPos center, int radius, UUID attackerUUID, int cursor, int destroyed, int ticks,
                int failures, int chunkWaitTicks, int chunkWaitCycles) {
            this.id = id;
            this.center = center;
            this.radius = radius;
            this.attackerUUID = attackerUUID;
            this.cursor = cursor;
            this.destroyed = destroyed;
            this.ticks = ticks;
            this.failures = failures;
            this.chunkWaitTicks = chunkWaitTicks;
            this.chunkWaitCycles = chunkWaitCycles;
        }
    }
}
