package com.fenravan.iv.world.energy;

import com.fenravan.iv.world.level.block.ElectricalCableBlock;
import com.fenravan.iv.world.level.block.multiblock.AbstractMultiBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Discovery, protection, and service for the IV power grid.
 *
 * A segment is a set of members with no active protection between them.
 * Protection gear is rated in watts and limits the total flowing through
 * the segments it touches; a segment with no gear is not limited.
 *
 * Discovery is cached per level and rebuilt after {@link #invalidate}.
 * Each installation settles its power at most once per game tick.
 */
public final class ElectricalGrid {

    public static final int TICKS_PER_SECOND = 20;

    /** Caps discovery so one query cannot walk an unbounded network. */
    private static final int MAX_MEMBERS = 20_000;

    /**
     * One grid per dimension; the concurrent map lets computeIfAbsent run from any thread, though
     * the per-grid maps themselves are plain.
     */
    private static final Map<ResourceKey<Level>, ElectricalGrid> BY_LEVEL =
            new ConcurrentHashMap<>();

    private final Map<BlockPos, Segment> membership = new HashMap<>();
    private final List<Installation> installations = new ArrayList<>();

    private ElectricalGrid() {}

    private static ElectricalGrid of(Level level) {
        return BY_LEVEL.computeIfAbsent(level.dimension(), key -> new ElectricalGrid());
    }

    /** Drop the level's discovery. Called whenever a member may have moved. */
    public static void invalidate(Level level) {
        // Discovery exists only on the server, so there is nothing to drop on the client.
        if (level == null || level.isClientSide) {
            return;
        }
        ElectricalGrid grid = BY_LEVEL.get(level.dimension());
        if (grid != null) {
            // Clearing both together keeps membership from pointing at segments of discarded
            // installations.
            grid.membership.clear();
            grid.installations.clear();
        }
    }

    // ------------------------------------------------------------------
    // Queries
    // ------------------------------------------------------------------

    /**
     * Whether the consumer at {@code consumerPos} is being served this tick.
     * A consumer the installation cannot supply is simply not served.
     */
    public static boolean isPowered(Level level, BlockPos consumerPos) {
        Segment segment = segmentAt(level, consumerPos);
        // Contains-check on the powered set means a consumer dropped by budget, rating or a trip
        // reads as unpowered.
        return segment != null && segment.powered.contains(consumerPos);
    }

    /** Whether the member's circuit carries power this tick with no gear protecting it. */
    public static boolean isOverloaded(Level level, BlockPos memberPos) {
        Segment segment = segmentAt(level, memberPos);
        // Overloaded is only ever set on unprotected segments, per endTick.
        return segment != null && segment.overloaded;
    }

    /** A readable portrait of the circuit {@code member} belongs to. */
    @Nullable
    public static Snapshot snapshot(Level level, BlockPos member) {
        Segment segment = segmentAt(level, member);
        return segment == null ? null : segment.snapshot(level);
    }

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------

    @Nullable
    private static Segment segmentAt(Level level, BlockPos pos) {
        // Client queries always return null, so client-side readouts must come from synced data.
        if (level == null || level.isClientSide) {
            return null;
        }
        ElectricalGrid grid = of(level);
        Segment segment = grid.membership.get(pos);
        if (segment == null) {
            Installation installation = grid.discover(level, pos);
            if (installation == null) {
                return null;
            }
            // Discovery can still leave pos unmapped, so the lookup is repeated rather than
            // assumed.
            segment = grid.membership.get(pos);
            if (segment == null) {
                return null;
            }
        }
        // Refresh runs lazily on the first query of each tick, so an installation nobody queries
        // does not settle.
        segment.installation.refresh(level);
        return segment;
    }

    @Nullable
    private Installation discover(Level level, BlockPos seed) {
        // A non-member seed builds nothing and stays unmapped, so the next query walks again.
        if (!isGridMember(level, seed)) {
            return null;
        }
        Set<BlockPos> members = new HashSet<>();
        Set<BlockPos> protections = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        BlockPos start = seed.immutable();
        members.add(start);
        queue.add(start);
        // Past the cap the walk stops and the installation is built from what was found, possibly
        // partial.
        while (!queue.isEmpty() && members.size() <= MAX_MEMBERS) {
            BlockPos current = queue.poll();
            // Only active gear splits segments; inactive gear stays an ordinary member.
            if (isProtection(level, current)) {
                protections.add(current);
            }
            for (BlockPos next : neighbours(level, current)) {
                enqueue(level, next, members, queue);
            }
        }

        Installation installation = new Installation();
        // Segmenting fills the shared membership map, which is why segmentAt re-reads it
        // afterwards.
        segment(level, members, protections, installation);
        installations.add(installation);
        return installation;
    }

    /**
     * Split the installation at its active protection gear. Each gear
     * protects every segment it touches; a gear that touches none gets a
     * segment of its own.
     */
    private void segment(Level level, Set<BlockPos> members, Set<BlockPos> protections,
                         Installation installation) {
        // Segment-internal walks must not leak through the gear: it is an
        // edge, not a bridge.
        Set<BlockPos> visited = new HashSet<>(protections);

        // Each unvisited member seeds a new segment, so the number of segments equals the
        // connected pieces left once gear is removed.
        for (BlockPos seed : members) {
            if (visited.contains(seed)) {
                continue;
            }
            Segment segment = new Segment(installation);
            Queue<BlockPos> queue = new ArrayDeque<>();
            visited.add(seed);
            queue.add(seed);
            while (!queue.isEmpty()) {
                BlockPos current = queue.poll();
                segment.members.add(current);
                segment.classify(level, current);
                membership.put(current, segment);
                for (BlockPos next : neighbours(level, current)) {
                    // Restricting to members keeps unloaded or non-grid neighbours out even though
                    // neighbours() lists them.
                    if (!visited.contains(next) && members.contains(next)) {
                        // Copies to immutable because positions from neighbours may be mutable and
                        // are stored as keys.
                        BlockPos immutable = next.immutable();
                        visited.add(immutable);
                        queue.add(immutable);
                    }
                }
            }
            installation.segments.add(segment);
        }

        // Every segment touching a gear is protected by that gear's head.
        for (BlockPos protection : protections) {
            // Multiblock gear is keyed by its master so several cells of one device add its rating
            // once.
            BlockPos head = protectionHead(level, protection);
            for (BlockPos next : neighbours(level, protection)) {
                Segment segment = membership.get(next);
                // The contains check stops a segment touched by two cells of one device from
                // counting its rating twice.
                if (segment != null && !segment.protections.contains(head)) {
                    segment.protections.add(head);
                }
            }
        }

        // Display membership: a gear reports with the first segment it
        // touches.
        Map<BlockPos, Segment> display = new HashMap<>();
        // Which segment is "first" follows neighbours() order, so a gear between two circuits
        // reports with just one.
        for (BlockPos protection : protections) {
            for (BlockPos next : neighbours(level, protection)) {
                Segment segment = membership.get(next);
                if (segment != null) {
                    display.put(protection, segment);
                    break;
                }
            }
        }
        for (BlockPos protection : protections) {
            Segment segment = display.get(protection);
            // Gear with no segment around it still needs a membership entry so queries on it
            // resolve.
            if (segment == null) {
                segment = new Segment(installation);
                segment.members.add(protection);
                segment.protections.add(protection);
                installation.segments.add(segment);
            }
            // Gear that also stores (a battery cabinet with fuses) keeps its cells on the circuit
            // it reports with.
            segment.classify(level, protection);
            membership.put(protection, segment);
        }
    }

    /**
     * Everywhere power can flow from {@code pos}.
     *
     * Cables and machines touch on their six faces, plus any electrical
     * links of their block entity and their multiblock master. A cabinet
     * is the exception: only its two terminals, its master and its own
     * cells connect to it, so its other neighbours are not wired in.
     */
    private static List<BlockPos> neighbours(Level level, BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(8);
        // Cabinets bypass six-face adjacency so cables running past their sides are not wired in.
        if (CabinetTerminals.hasTerminals(level, pos)) {
            CabinetTerminals.Terminals terminals = CabinetTerminals.of(level, pos);
            if (terminals != null) {
                out.add(terminals.input());
                out.add(terminals.output());
            }
            BlockPos head = AbstractMultiBlock.resolveMaster(level, pos);
            // The head is skipped for the master itself, avoiding a self-edge.
            if (head != null && !head.equals(pos)) {
                out.add(head);
            }
            // Every cell of the multiblock joins the cabinet's
            // installation.
            if (head != null) {
                BlockState state = level.getBlockState(pos);
                if (state.getBlock() instanceof AbstractMultiBlock multi) {
                    // Assumes every multiblock state carries FACING; resolveMaster being non-null
                    // already ties pos to a multiblock.
                    Direction facing = state.getValue(AbstractMultiBlock.FACING);
                    for (int i = 0; i < multi.getLayout().size(); i++) {
                        // Cells include pos itself; the visited sets absorb the repeat.
                        out.add(multi.getLayout().cellOf(head, facing, i));
                    }
                }
            }
            return out;
        }
        for (Direction dir : Direction.values()) {
            BlockPos next = pos.relative(dir);
            // A cabinet only connects back to the positions at its terminals.
            if (CabinetTerminals.hasTerminals(level, next)) {
                CabinetTerminals.Terminals terminals = CabinetTerminals.of(level, next);
                if (terminals == null
                        || (!pos.equals(terminals.input()) && !pos.equals(terminals.output()))) {
                    continue;
                }
            }
            out.add(next);
        }
        if (level.getBlockEntity(pos) instanceof IElectricalLinked linked) {
            out.addAll(linked.getElectricalLinks());
        }
        // Linking to the master joins a multiblock's cells into one member set.
        BlockPos master = AbstractMultiBlock.resolveMaster(level, pos);
        if (master != null && !master.equals(pos)) {
            out.add(master);
        }
        return out;
    }

    private static void enqueue(Level level, BlockPos next,
                                Set<BlockPos> visited, Queue<BlockPos> queue) {
        if (visited.contains(next)) {
            return;
        }
        // Unloaded positions are not visited, so an installation crossing chunk borders is cut
        // there.
        if (!level.isLoaded(next)) {
            return;
        }
        if (!isGridMember(level, next)) {
            return;
        }
        BlockPos immutable = next.immutable();
        visited.add(immutable);
        queue.add(immutable);
    }

    private static boolean isGridMember(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof ElectricalCableBlock) {
            return true;
        }
        // Resolving through the multiblock lets any cell of a machine count as a member.
        BlockEntity be = AbstractMultiBlock.resolveEntity(level, pos);
        return be instanceof IElectricalProvider
                || be instanceof IElectricalConsumer
                || be instanceof IElectricalStorage
                || be instanceof IElectricalProtection;
    }

    private static boolean isProtection(Level level, BlockPos pos) {
        return AbstractMultiBlock.resolveEntity(level, pos) instanceof IElectricalProtection protection
                && protection.isProtectionActive();
    }

    private static BlockPos protectionHead(Level level, BlockPos pos) {
        BlockPos master = AbstractMultiBlock.resolveMaster(level, pos);
        return master != null ? master : pos;
    }

    // ------------------------------------------------------------------
    // Model
    // ------------------------------------------------------------------

    /**
     * One discovered connected set of members. Its segments share the
     * installation's generation and storage every tick.
     */
    private static final class Installation {
        private final List<Segment> segments = new ArrayList<>();
        /**
         * MIN_VALUE guarantees the first refresh never matches a real game time.
         */
        private long lastTick = Long.MIN_VALUE;

        private int generation;
        private int demand;
        private int served;
        private int fromStorage;
        private int toStorage;

        /** Decide this tick's power. Idempotent within a tick. */
        void refresh(Level level) {
            long now = level.getGameTime();
            // Several queries in one tick share one settlement, so storage is charged or drained
            // only once per tick.
            if (now == lastTick) {
                return;
            }
            lastTick = now;

            generation = 0;
            demand = 0;
            served = 0;
            fromStorage = 0;
            toStorage = 0;

            for (Segment segment : segments) {
                segment.beginTick(level);
                generation += segment.generation;
                demand += segment.demand;
            }
            for (Segment segment : segments) {
                // All segments begin the tick before any checks protection, since each pass resets
                // the fields the next one reads.
                segment.checkProtection(level);
            }

            // Generation is shared, so the whole installation supplies the
            // loads of every segment that is not tripped.
            List<Load> loads = new ArrayList<>();
            for (Segment segment : segments) {
                // Tripped segments neither offer loads nor take part in storage.
                if (segment.tripped) {
                    continue;
                }
                segment.collectLoads(level, loads);
            }

            int budget = generation;
            int liveDemand = 0;
            for (Load load : loads) {
                liveDemand += load.watts();
            }
            if (liveDemand > budget) {
                // Storage covers only the shortfall: demand 500 against generation 300 asks
                // storage for 200.
                fromStorage = drawFromStorage(level, liveDemand - budget);
                budget += fromStorage;
            }

            // Highest priority first.
            loads.sort(Comparator.comparingInt(Load::priority).reversed());
            for (Load load : loads) {
                // A load too big for what is left is skipped, but smaller, lower-priority loads
                // after it may still fit.
                if (load.watts() > budget) {
                    continue;
                }
                Segment segment = load.segment();
                // Refused loads keep the budget, so the watts stay free for the next load.
                if (!segment.canCarry(load.watts())) {
                    // Over the segment's rating: refused, and counted
                    // towards blowing a fuse at the end of the tick.
                    segment.overdrawn += load.watts();
                    continue;
                }
                budget -= load.watts();
                served += load.watts();
                segment.serve(load.pos(), load.watts());
            }

            // Surplus is measured against generation, not budget, so watts drawn from storage are
            // never pushed back into it.
            int surplus = generation - served;
            if (surplus > 0) {
                toStorage = chargeStorage(level, surplus);
            }
            for (Segment segment : segments) {
                segment.endTick(level);
            }
        }

        private int drawFromStorage(Level level, int deficit) {
            int drawn = 0;
            for (Segment segment : segments) {
                // Storage is drained in segment order; tripped segments are skipped.
                if (drawn >= deficit) {
                    break;
                }
                if (segment.tripped) {
                    continue;
                }
                drawn += segment.discharge(level, deficit - drawn);
            }
            return drawn;
        }

        private int chargeStorage(Level level, int surplus) {
            int charged = 0;
            for (Segment segment : segments) {
                if (charged >= surplus) {
                    break;
                }
                if (segment.tripped) {
                    continue;
                }
                charged += segment.charge(level, surplus - charged);
            }
            return charged;
        }
    }

    /**
     * A set of members with no protection between them. Its capacity is
     * limited by the summed rating of the gear that touches it.
     */
    private static final class Segment {
        private final Installation installation;
        private final Set<BlockPos> members = new HashSet<>();
        private final List<BlockPos> providers = new ArrayList<>();
        private final List<BlockPos> consumers = new ArrayList<>();
        private final List<BlockPos> storages = new ArrayList<>();
        private final List<BlockPos> protections = new ArrayList<>();
        /** Consumers served this tick. */
        private final Set<BlockPos> powered = new HashSet<>();

        private int generation;
        private int demand;
        private int served;
        private int storageFlow;
        private int fuseRating;
        /** No gear protects the segment, so no rating limits it. */
        private boolean unprotected;
        private boolean tripped;
        private boolean overloaded;
        /** Load turned away by this segment's rating this tick. */
        private int overdrawn;

        Segment(Installation installation) {
            this.installation = installation;
        }

        void classify(Level level, BlockPos pos) {
            BlockEntity be = level.getBlockEntity(pos);
            if (be == null) {
                return;
            }
            if (be instanceof IElectricalProvider) providers.add(pos);
            if (be instanceof IElectricalConsumer) consumers.add(pos);
            if (be instanceof IElectricalStorage) storages.add(pos);
        }

        void beginTick(Level level) {
            powered.clear();
            generation = 0;
            demand = 0;
            served = 0;
            storageFlow = 0;
            overloaded = false;

            for (BlockPos pos : providers) {
                if (level.getBlockEntity(pos) instanceof IElectricalProvider provider
                        && provider.isActive()) {
                    // Negative outputs are floored at zero so a provider cannot reduce the total.
                    generation += Math.max(0, provider.getWattOutput());
                }
            }
            for (BlockPos pos : consumers) {
                if (level.getBlockEntity(pos) instanceof IElectricalConsumer consumer) {
                    demand += Math.max(0, consumer.getRequiredWatts());
                }
            }
        }

        void checkProtection(Level level) {
            fuseRating = 0;
            // Unprotected means no gear touches the segment at all, not that its gear has zero
            // rating.
            unprotected = protections.isEmpty();
            tripped = false;
            overdrawn = 0;
            for (BlockPos pos : protections) {
                if (level.getBlockEntity(pos) instanceof IElectricalProtection protection) {
                    fuseRating += Math.max(0, protection.getFuseRatingWatts());
                }
            }
            // Gear with no fuse in it keeps its circuit dark.
            tripped = !unprotected && fuseRating <= 0;
        }

        /** Headroom for another load of {@code watts}. */
        boolean canCarry(int watts) {
            if (unprotected) {
                return true;
            }
            // Storage flow counts against the rating in either direction, since charging and
            // discharging both pass through the gear.
            return served + Math.abs(storageFlow) + watts <= fuseRating;
        }

        /** Blow one fuse in the segment's lowest-rated gear. */
        private void blowFuse(Level level, int throughWatts) {
            BlockPos weakest = null;
            int weakestRating = Integer.MAX_VALUE;
            for (BlockPos pos : protections) {
                if (level.getBlockEntity(pos) instanceof IElectricalProtection protection) {
                    int rating = protection.getFuseRatingWatts();
                    // Zero-rated gear is skipped, so a blow always lands on gear that still has a
                    // fuse.
                    if (rating > 0 && rating < weakestRating) {
                        weakestRating = rating;
                        weakest = pos;
                    }
                }
            }
            if (weakest != null && level.getBlockEntity(weakest) instanceof IElectricalProtection protection) {
                protection.blowOneFuse(throughWatts);
            }
        }

        void collectLoads(Level level, List<Load> out) {
            for (BlockPos pos : consumers) {
                if (level.getBlockEntity(pos) instanceof IElectricalConsumer consumer) {
                    out.add(new Load(this, pos, Math.max(0, consumer.getRequiredWatts()),
                            consumer.getPriority()));
                }
            }
        }

        /** Marks the consumer powered and counts its watts. */
        void serve(BlockPos pos, int watts) {
            powered.add(pos);
            served += watts;
        }

        /** Watts this segment's gear can still pass without blowing. */
        private int headroom() {
            if (unprotected) {
                return Integer.MAX_VALUE;
            }
            // Floored at zero so a segment already over its rating offers no negative room.
            return Math.max(0, fuseRating - served - Math.abs(storageFlow));
        }

        int discharge(Level level, int wanted) {
            int drawn = 0;
            for (BlockPos pos : storages) {
                int room = headroom();
                // Headroom is re-read per storage because each draw uses it up.
                if (room <= 0 || drawn >= wanted) {
                    break;
                }
                if (level.getBlockEntity(pos) instanceof IElectricalStorage storage) {
                    int taken = storage.dischargeWatts(Math.min(wanted - drawn, room));
                    drawn += taken;
                    // Discharge counts negative and charge positive; only the magnitude meets the
                    // rating.
                    storageFlow -= taken;
                }
            }
            return drawn;
        }

        int charge(Level level, int offered) {
            int charged = 0;
            for (BlockPos pos : storages) {
                int room = headroom();
                if (room <= 0 || charged >= offered) {
                    break;
                }
                if (level.getBlockEntity(pos) instanceof IElectricalStorage storage) {
                    int taken = storage.chargeWatts(Math.min(offered - charged, room));
                    charged += taken;
                    storageFlow += taken;
                }
            }
            return charged;
        }

        void endTick(Level level) {
            // Load refused for want of rating blows a fuse and trips the
            // segment.
            if (!unprotected && overdrawn > 0 && fuseRating > 0) {
                // The fuse sees everything that tried to pass: served, storage flow and refused
                // load together.
                blowFuse(level, served + Math.abs(storageFlow) + overdrawn);
                tripped = true;
                // Clearing powered turns this tick's served consumers off in the same tick the
                // fuse blows.
                powered.clear();
            }
            // An unprotected segment carrying any power at all counts as overloaded.
            overloaded = unprotected && (served + Math.abs(storageFlow)) > 0;
        }

        Snapshot snapshot(Level level) {
            long stored = 0;
            long capacity = 0;
            for (BlockPos pos : storages) {
                if (level.getBlockEntity(pos) instanceof IElectricalStorage storage) {
                    stored += storage.getStoredEnergy();
                    capacity += storage.getEnergyCapacity();
                }
            }
            return new Snapshot(
                    installation.generation, installation.demand,
                    installation.served, installation.fromStorage, installation.toStorage,
                    demand, served, fuseRating, unprotected, tripped,
                    overloaded, stored, capacity,
                    providers.size(), consumers.size(), storages.size(),
                    installation.segments.size());
        }
    }

    private record Load(Segment segment, BlockPos pos, int watts, int priority) {}

    /** Portrait of an installation and one of its circuits, for readouts. */
    public record Snapshot(
            /** Output of the installation's active providers this tick, W. */
            int generation,
            /** Demand of every consumer on the installation, W. */
            int demand,
            /** Power actually supplied to consumers this tick, W. */
            int served,
            /** Watts drawn out of storage to make up the deficit. */
            int fromStorage,
            /** Watts pushed into storage out of the surplus. */
            int toStorage,
            /** Demand on this circuit, W. */
            int circuitDemand,
            /** Power served on this circuit, W. */
            int circuitServed,
            /** Summed fuse rating of the gear protecting this circuit, W. */
            int fuseRating,
            /** No gear protects the circuit. */
            boolean unprotected,
            /** The circuit is dark: its gear has no fuse, or a fuse blew. */
            boolean tripped,
            boolean overloaded,
            long stored,
            long capacity,
            int providerCount,
            int consumerCount,
            int storageCount,
            /** Number of segments in the installation. */
            int segmentCount) {

        /** Circuit utilisation 0..1 for readouts. */
        public float load() {
            if (unprotected) {
                // Without a rating utilisation is all or nothing: 1 when anything is served.
                return circuitServed > 0 ? 1f : 0f;
            }
            if (fuseRating <= 0) {
                return 0f;
            }
            // Demand, not served, is compared so a refused load still shows as full: 1500 W demand
            // on a 1000 W rating reads 1.
            return Math.min(1f, (float) circuitDemand / (float) fuseRating);
        }

        public boolean hasDeficit() {
            // Compares installation totals, so one circuit's shortfall is reported
            // installation-wide.
            return served < demand;
        }
    }
}
