/*
 * Keeps chunks around a working rental worker loaded with explicit forced-chunk tickets while no
 * player's simulation already covers where it is heading. Both the per-tick hook and a sweep every
 * ten server ticks call follow. follow checks work, the owner and player coverage, then opens or
 * reuses a journey, builds a 3x3 footprint that marks the chunks the worker is about to enter as
 * ticking, and reconciles tickets against the previous lease. State lives in static
 * insertion-ordered maps and a round-robin queue, changed by entry points after a server-thread
 * check. endSession, expire and releaseAll take tickets away again.
 */
package com.fenravan.iv.performance;

import com.fenravan.iv.Constants;
import com.fenravan.iv.citizen.RentalCitizenBuildManager;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Holds a resource-bounded explicit-ticket lease while a worker approaches a ticking border. */
@EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.MOD)
public final class WorkerTravelChunkLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(WorkerTravelChunkLoader.class);
    /**
     * Footprint half-width: offsets -1..1 on each axis give nine chunks per lease.
     */
    private static final int RING = 1; // 3x3
    /**
     * Cap on concurrent leases; a worker beyond it gets a slot only if handOverOldestLease frees
     * one.
     */
    private static final int MAX_TRAVELLERS = 8;
    /**
     * Shared cap for both JOURNEYS and LOADED; once it is reached, new workers are neither tracked
     * nor given a journey.
     */
    private static final int MAX_TRACKED_RENTALS = 128;
    /**
     * Queue entries examined per sweep.
     */
    private static final int RETRIES_PER_SWEEP = 8;
    /**
     * Blocks projected along the heading. A worker at x=14.5 moving +x projects to x=17.5, which
     * is block 17 and chunk 1, one chunk ahead.
     */
    private static final double BORDER_LOOKAHEAD = 3.0;
    /** Replaceable monotonic clock; defaults to System.nanoTime. */
    static LongSupplier clock = System::nanoTime;

    private static long nanos() {
        return clock.getAsLong();
    }

    /**
     * On load, the validator drops every entity ticket saved under this controller, so no lease
     * outlives a restart.
     */
    private static final TicketController CONTROLLER = new TicketController(Constants.rl("worker_travel"),
        (level, helper) -> new ArrayList<>(helper.getEntityTickets().keySet()).forEach(helper::removeAllTickets));

    /**
     * tickets maps each held chunk to whether its ticket is ticking. renewedAt and renewedNanos
     * record the last follow. startedNanos survives renewals and measures lease age for hand-over.
     */
    private record Travel(
        ResourceKey<Level> dimension,
        Map<ChunkPos, Boolean> tickets,
        long renewedAt,
        long renewedNanos,
        long startedNanos
    ) {}
    /**
     * The owner is captured at journey start, so a later owner change ends the session. The start
     * tick and start nanos feed TravelJourneyPolicy's exhaustion check.
     */
    private record Journey(UUID owner, long startedAt, long startedNanos) {}
    private static final Map<UUID, Travel> ACTIVE = new LinkedHashMap<>();
    private static final Map<UUID, Journey> JOURNEYS = new LinkedHashMap<>();
    /**
     * Weak references let unloaded workers be collected; sweep drops entries whose referent is
     * gone.
     */
    private static final Map<UUID, WeakReference<RentalCitizenEntity>> LOADED = new LinkedHashMap<>();
    /**
     * Round-robin order for sweep: entries taken from the front are re-appended when still valid.
     */
    private static final ArrayDeque<UUID> RETRIES = new ArrayDeque<>();
    private WorkerTravelChunkLoader() {}

    @SubscribeEvent
    public static void registerControllers(RegisterTicketControllersEvent event) {
        // Registers the controller on the mod bus so its tickets and validator are known to the
        // chunk system.
        event.register(CONTROLLER);
    }

    /** Per-tick hook for a rental worker on the server thread. */
    public static void tickRental(RentalCitizenEntity rental) {
        // Client-side or off-thread calls are ignored.
        if (!(rental.level() instanceof ServerLevel level) || !level.getServer().isSameThread()) return;
        // A worker without active work loses its lease and journey and leaves the sweep queue.
        if (!hasActiveWork(rental)) {
            endSession(level.getServer(), rental.getUUID());
            untrack(rental.getUUID());
            return;
        }
        track(rental);
        // Spreads follow calls across ticks by entity id, once every five ticks per worker.
        if (Math.floorMod(rental.tickCount + rental.getId(), 5) == 0) follow(level, rental);
    }

    /**
     * Returns true only when a lease was taken or renewed. The checks run in order: work and
     * owner, player coverage, owner change, journey exhaustion, slot budget, journey budget, then
     * dimension.
     */
    public static boolean follow(ServerLevel level, Entity traveller) {
        if (level == null || !level.getServer().isSameThread()
            || !(traveller instanceof RentalCitizenEntity rental) || rental.level() != level) return false;
        MinecraftServer server = level.getServer();
        UUID id = rental.getUUID();
        if (!hasActiveWork(rental) || !hasOnlineOwner(server, rental)) {
            endSession(server, id);
            return false;
        }

        long now = server.getTickCount();
        Set<ChunkPos> ticking = imminentChunks(rental);
        // Ending the session here also forgets the journey, so a later return to unsimulated
        // ground starts a fresh journey.
        if (coveredByPlayers(level, ticking, rental.getBlockY())) {
            endSession(server, id);
            return false; // Existing player-relevant simulation needs no explicit ticket.
        }

        Journey journey = JOURNEYS.get(id);
        // A different owner than the one recorded at journey start resets the session.
        if (journey != null && !journey.owner().equals(rental.getOwnerUUID())) {
            endSession(server, id);
            journey = null;
        }

        long nowNanos = nanos();
        // The lease is released but the journey is kept. Later calls keep failing here until
        // endSession clears the journey through idle work, an offline owner, player coverage or an
        // owner change.
        if (journey != null
                && TravelJourneyPolicy.journeyExhausted(now - journey.startedAt(), nowNanos - journey.startedNanos())) {
            if (ACTIVE.containsKey(id)) {
                LOGGER.info("[Travel] {} exhausted its bounded work journey; waiting for player simulation/session change", id);
            }
            release(level, id);
            return false;
        }

        Travel previous = ACTIVE.get(id);
        // The slot check comes before journey creation, so a worker waiting for a slot does not
        // consume a journey entry.
        if (previous == null && ACTIVE.size() >= MAX_TRAVELLERS && !handOverOldestLease(level, nowNanos, id)) return false;
        if (journey == null) {
            if (JOURNEYS.size() >= MAX_TRACKED_RENTALS) return false;
            journey = new Journey(rental.getOwnerUUID(), now, nowNanos);
            JOURNEYS.put(id, journey);
        }
        // The old lease is released in its own dimension before tickets are placed in the new one.
        if (previous != null && !previous.dimension().equals(level.dimension())) {
            release(level, id);
            previous = null;
        }

        // The lookahead is shorter than a chunk, so every imminent chunk lies inside the 3x3
        // footprint and gets the ticking flag there.
        Map<ChunkPos, Boolean> desired = ticketFootprint(new ChunkPos(rental.blockPosition()), ticking);
        reconcile(level, id, previous == null ? Map.of() : previous.tickets(), desired);
        // Each renewal refreshes renewedAt and renewedNanos but keeps the original startedNanos.
        ACTIVE.put(id, new Travel(level.dimension(), desired, now, nowNanos, previous == null ? nowNanos : previous.startedNanos()));
        if (previous == null) {
            LOGGER.debug("[Travel] {} holding {} explicit tickets ({} ticking) around {}",
                id, desired.size(), ticking.size(), rental.chunkPosition());
        }
        return true;
    }

    /** True while the worker has build work in progress or a pending order change; awaiting states don't count. */
    private static boolean hasActiveWork(RentalCitizenEntity rental) {
        // Passengers are never treated as travelling workers.
        if (!rental.isAlive() || rental.isRemoved() || rental.isPassenger()) return false;
        RentalCitizenBuildManager manager = RentalCitizenBuildManager.get(rental);
        if (manager == null) return false;
        // A pending order change counts as work even while the worker is following.
        if (manager.hasPendingOrderChange()) return true;
        if (rental.isFollowing()) return false;
        RentalCitizenBuildManager.BuildState state = manager.getState();
        // Any state whose name starts with AWAITING is excluded together with IDLE and COMPLETED.
        return state != RentalCitizenBuildManager.BuildState.IDLE
            && state != RentalCitizenBuildManager.BuildState.COMPLETED
            && !state.name().startsWith("AWAITING");
    }

    private static boolean hasOnlineOwner(MinecraftServer server, RentalCitizenEntity rental) {
        ServerPlayer owner = rental.getOwnerUUID() == null
            ? null
            : server.getPlayerList().getPlayer(rental.getOwnerUUID());
        // The owner must be online, alive and not a spectator.
        return owner != null && owner.isAlive() && !owner.isSpectator();
    }

    private static Set<ChunkPos> imminentChunks(RentalCitizenEntity rental) {
        Set<ChunkPos> chunks = new LinkedHashSet<>();
        ChunkPos anchor = rental.chunkPosition();
        chunks.add(anchor);
        Vec3 direction = rental.getDeltaMovement();
        // Below a squared speed of 1e-4 the heading falls back, in order, to the move-control
        // target, the next path node, then the smart-navigation target.
        if (direction.horizontalDistanceSqr() < 1.0e-4) {
            MoveControl move = rental.getMoveControl();
            if (move.hasWanted()) direction = new Vec3(move.getWantedX() - rental.getX(), 0, move.getWantedZ() - rental.getZ());
            else if (rental.getNavigation().isInProgress() && rental.getNavigation().getPath() != null) {
                direction = rental.getNavigation().getPath().getNextEntityPos(rental).subtract(rental.position());
            } else if (rental.hasActiveSmartNavigation() && rental.getSmartNavigation().getCurrentTarget() != null) {
                direction = Vec3.atBottomCenterOf(rental.getSmartNavigation().getCurrentTarget()).subtract(rental.position());
            }
        }
        double length = Math.sqrt(direction.horizontalDistanceSqr());
        // With no usable heading, only the worker's own chunk counts as imminent.
        if (length < 0.01) return chunks; // Hold own footprint while looking/planning.
        BlockPos projected = BlockPos.containing(
            rental.getX() + direction.x / length * BORDER_LOOKAHEAD,
            rental.getY(),
            rental.getZ() + direction.z / length * BORDER_LOOKAHEAD);
        ChunkPos ahead = new ChunkPos(projected);
        // A ticking border can be crossed diagonally. Sample its two axis-aligned neighbours too so
        // one diagonal step cannot expose an unticked chunk between samples; the normal footprint
        // below still bounds this whole lease to nine chunk tickets.
        chunks.add(new ChunkPos(ahead.x, anchor.z));
        chunks.add(new ChunkPos(anchor.x, ahead.z));
        chunks.add(ahead);
        return chunks;
    }

    /**
     * Returns true only if every chunk is within simulation distance of a living non-spectator
     * player in this level, measured as Chebyshev distance, and is entity-ticking at its centre.
     * The first failing chunk returns false.
     */
    private static boolean coveredByPlayers(ServerLevel level, Set<ChunkPos> chunks, int y) {
        int simulationDistance = level.getServer().getPlayerList().getSimulationDistance();
        for (ChunkPos chunk : chunks) {
            boolean covered = false;
            for (ServerPlayer player : level.players()) {
                if (!player.isAlive() || player.isSpectator()) continue;
                ChunkPos playerChunk = player.chunkPosition();
                if (Math.max(Math.abs(chunk.x - playerChunk.x), Math.abs(chunk.z - playerChunk.z)) <= simulationDistance) {
                    covered = true;
                    break;
                }
            }
            // Chunk (2,-1) is tested at block (40, y, -8), at the worker's own height.
            if (!covered || !level.isPositionEntityTicking(new BlockPos(chunk.x * 16 + 8, y, chunk.z * 16 + 8))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns an immutable copy, which becomes the stored ticket map of the lease.
     */
    private static Map<ChunkPos, Boolean> ticketFootprint(ChunkPos anchor, Set<ChunkPos> ticking) {
        Map<ChunkPos, Boolean> result = new LinkedHashMap<>();
        for (int dx = -RING; dx <= RING; dx++) {
            for (int dz = -RING; dz <= RING; dz++) {
                ChunkPos chunk = new ChunkPos(anchor.x + dx, anchor.z + dz);
                result.put(chunk, ticking.contains(chunk));
            }
        }
        return Map.copyOf(result);
    }

    private static void reconcile(
        ServerLevel level, UUID id, Map<ChunkPos, Boolean> old, Map<ChunkPos, Boolean> desired
    ) {
        // Additions run before removals, so a chunk whose ticking flag flips gets its new ticket
        // before the old one is removed and always holds one of the two. A flip needs both calls
        // because ticking and non-ticking tickets are separate.
        desired.forEach((chunk, ticking) -> {
            if (!Objects.equals(old.get(chunk), ticking)) {
                CONTROLLER.forceChunk(level, id, chunk.x, chunk.z, true, ticking);
            }
        });
        old.forEach((chunk, ticking) -> {
            if (!Objects.equals(desired.get(chunk), ticking)) {
                CONTROLLER.forceChunk(level, id, chunk.x, chunk.z, false, ticking);
            }
        });
    }

    /**
     * The lease's recorded dimension decides where tickets are removed; currentLevel only supplies
     * the server and the thread check.
     */
    public static void release(ServerLevel currentLevel, UUID id) {
        if (currentLevel == null || !currentLevel.getServer().isSameThread()) return;
        Travel travel = ACTIVE.remove(id);
        if (travel == null) return;
        ServerLevel original = currentLevel.getServer().getLevel(travel.dimension());
        if (original != null) reconcile(original, id, travel.tickets(), Map.of());
    }

    /**
     * If the lease's level no longer exists, the record is dropped without touching tickets. The
     * journey is forgotten either way.
     */
    private static void endSession(MinecraftServer server, UUID id) {
        Travel travel = ACTIVE.get(id);
        if (travel != null) {
            ServerLevel level = server.getLevel(travel.dimension());
            if (level != null) release(level, id);
            else ACTIVE.remove(id);
        }
        JOURNEYS.remove(id);
    }

    /** Releases every held lease and clears all tracking state. */
    public static void releaseAll(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return;
        // Iterates over a copy because endSession removes from ACTIVE.
        for (UUID id : new ArrayList<>(ACTIVE.keySet())) endSession(server, id);
        JOURNEYS.clear();
        LOADED.clear();
        RETRIES.clear();
    }

    /** Watchdog for stuck or removed workers: leave a fresh short lease, but bound the explicit-ticket budget. */
    private static void expire(MinecraftServer server, long now) {
        // Copies the entries because release and endSession modify ACTIVE during the loop.
        for (Map.Entry<UUID, Travel> entry : new ArrayList<>(ACTIVE.entrySet())) {
            UUID id = entry.getKey();
            Travel travel = entry.getValue();
            ServerLevel level = server.getLevel(travel.dimension());
            Entity entity = level == null ? null : level.getEntity(id);
            if (!(entity instanceof RentalCitizenEntity rental)
                || !hasActiveWork(rental) || !hasOnlineOwner(server, rental)) {
                endSession(server, id);
                continue;
            }
            Journey journey = JOURNEYS.get(id);
            long nowNanos = nanos();
            boolean exhausted = journey != null && TravelJourneyPolicy.journeyExhausted(
                now - journey.startedAt(), nowNanos - journey.startedNanos());
            // A lease is released when it was not renewed within the policy's idle window, has no
            // journey, or its journey is exhausted. The worker's next follow can take it again
            // unless the journey is exhausted.
            if (TravelJourneyPolicy.leaseIdle(now - travel.renewedAt(), nowNanos - travel.renewedNanos())
                    || journey == null || exhausted) {
                if (exhausted) {
                    LOGGER.info("[Travel] {} exhausted its bounded work journey; waiting for player simulation/session change", id);
                }
                release(level, id);
            }
        }
    }

    /** When all travel slots are taken, releases the longest-held lease that the policy allows
     *  to hand over, so the waiting worker can take its slot. */
    private static boolean handOverOldestLease(ServerLevel level, long nowNanos, UUID waiting) {
        // Skips the waiting worker and picks the longest-held lease that the policy lets hand
        // over. Returns false if none qualifies or its level is gone.
        UUID oldest = null;
        long longestHeld = -1;
        for (Map.Entry<UUID, Travel> entry : ACTIVE.entrySet()) {
            if (entry.getKey().equals(waiting)) continue;
            long held = nowNanos - entry.getValue().startedNanos();
            if (TravelJourneyPolicy.mayHandOver(held) && held > longestHeld) {
                longestHeld = held;
                oldest = entry.getKey();
            }
        }
        if (oldest == null) {
            LOGGER.debug("[Travel] {} waiting for a travel slot; all {} leases are still fresh", waiting, ACTIVE.size());
            return false;
        }
        ServerLevel held = level.getServer().getLevel(ACTIVE.get(oldest).dimension());
        if (held == null) return false;
        // Integer division truncates the held time to whole seconds.
        LOGGER.info("[Travel] {} hands its travel slot to {} after {}s", oldest, waiting, longestHeld / 1_000_000_000L);
        release(held, oldest);
        return true;
    }

    /**
     * A known UUID with a new entity instance only refreshes the reference, without queueing it
     * twice. New workers are queued once unless the cap is reached.
     */
    private static void track(RentalCitizenEntity rental) {
        UUID id = rental.getUUID();
        WeakReference<RentalCitizenEntity> existing = LOADED.get(id);
        if (existing != null) {
            if (existing.get() != rental) LOADED.put(id, new WeakReference<>(rental));
            return;
        }
        if (LOADED.size() >= MAX_TRACKED_RENTALS) return;
        LOADED.put(id, new WeakReference<>(rental));
        RETRIES.addLast(id);
    }

    private static void untrack(UUID id) {
        // Removing from the deque is a linear scan, done only for UUIDs that were tracked.
        if (LOADED.remove(id) != null) RETRIES.remove(id);
    }

    /** Re-samples a bounded subset of tracked workers; entries whose worker was collected,
     *  removed or went idle are dropped. */
    private static void sweep(MinecraftServer server) {
        // expire runs first, then at most eight queue entries are visited. With 20 tracked
        // workers, each is re-sampled within three sweeps, about 30 ticks.
        if (!server.isSameThread()) return;
        expire(server, server.getTickCount());
        int count = Math.min(RETRIES_PER_SWEEP, RETRIES.size());
        for (int i = 0; i < count; i++) {
            UUID id = RETRIES.removeFirst();
            WeakReference<RentalCitizenEntity> reference = LOADED.get(id);
            RentalCitizenEntity rental = reference == null ? null : reference.get();
            // A UUID that now resolves to another entity instance, or lives on another server,
            // marks a stale reference and is dropped.
            if (rental == null || !hasActiveWork(rental) || !(rental.level() instanceof ServerLevel level)
                || level.getServer() != server || level.getEntity(id) != rental) {
                endSession(server, id);
                LOADED.remove(id);
                continue;
            }
            follow(level, rental);
            RETRIES.addLast(id);
        }
    }

    @EventBusSubscriber(modid = "intelligentvillagers", bus = EventBusSubscriber.Bus.GAME)
    public static final class Lifecycle {
        @SubscribeEvent
        public static void onJoin(EntityJoinLevelEvent event) {
            if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof RentalCitizenEntity rental)) return;
            // Tracking is deferred through execute so it runs on the server thread after the join
            // event.
            level.getServer().execute(() -> track(rental));
        }

        @SubscribeEvent
        public static void onServerTick(ServerTickEvent.Post event) {
            // A sweep runs on every tenth server tick.
            if (event.getServer().getTickCount() % 10 == 0) sweep(event.getServer());
        }
    }

    /**
     * Counts current leases, not tracked workers.
     */
    public static int activeTravellers() {
        return ACTIVE.size();
    }
}
