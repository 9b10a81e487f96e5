/*
 * Simulates redstone-style logic over a grid that it reaches only through Access, re-evaluating
 * only the positions marked dirty. changed() puts a position and everything within two face steps
 * of it into the pending queue. tick() first fires due timers in due-time order, then evaluates
 * queued positions, and both draw on one shared work budget. Evaluating a component either writes
 * its new signal at once or schedules a timer, and each write that changes a signal or a lock
 * marks the area dirty again, so updates keep spreading until nothing changes. When the queue or
 * the timer table is full, the new entry is dropped and a rescan flag is raised for the caller to
 * collect.
 */
package com.fenravan.iv.world.vehicle.interaction;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.TreeMap;

/** Deterministic dirty-update redstone evaluator with explicit safety budgets. */
public final class VehicleLogicCircuit {

    public static final int MAX_PENDING = 16_384;
    public static final int MAX_TIMERS = 4_096;

    public enum Face {
        DOWN(0, -1, 0), UP(0, 1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), WEST(-1, 0, 0), EAST(1, 0, 0);
        final int x, y, z;
        Face(int x, int y, int z) { this.x = x; this.y = y; this.z = z; }
        /**
         * ordinal() ^ 1 pairs neighbouring constants, so the declaration order must keep DOWN/UP,
         * NORTH/SOUTH and WEST/EAST next to each other. For example, NORTH (2) ^ 1 = 3 gives
         * SOUTH.
         */
        public Face opposite() { return values()[ordinal() ^ 1]; }
        public boolean horizontal() { return y == 0; }
    }

    public record Pos(int x, int y, int z) {
        public Pos relative(Face face) { return new Pos(x + face.x, y + face.y, z + face.z); }
    }

    public enum Kind { NONE, SOLID, CONSTANT, LEVER, BUTTON, WIRE, REPEATER, TORCH, LAMP, DOOR, TRAPDOOR, GATE }
    /**
     * The compact constructor clamps signal to 0..15 and delay to 1..4, and turns a null input
     * into NORTH, so every Node that evaluate() and fire() see is in range.
     */
    public record Node(Kind kind, int signal, Face input, int delay, boolean locked) {
        public Node {
            signal = Math.max(0, Math.min(15, signal));
            input = input == null ? Face.NORTH : input;
            delay = Math.max(1, Math.min(4, delay));
        }
        public static Node empty() { return new Node(Kind.NONE, 0, Face.NORTH, 1, false); }
    }

    /**
     * The circuit keeps no block state of its own. Every read goes through read(), and every
     * signal or lock change goes through write(), which always receives a signal already clamped
     * to 0..15.
     */
    public interface Access {
        Node read(Pos position);
        void write(Pos position, int signal, boolean locked);
    }

    /**
     * Records the component kind at scheduling time together with the signal to apply, so fire()
     * can discard the timer if a different kind now sits at that position.
     */
    private record Timer(Kind kind, int signal) {}

    private final Access access;
    /**
     * The set removes duplicates and keeps insertion order, so dirty positions are evaluated first
     * in, first out.
     */
    private final LinkedHashSet<Pos> pending = new LinkedHashSet<>();
    /**
     * Timers are grouped by due tick in ascending order and kept in insertion order within a tick.
     * timerDue is the reverse index, which allows at most one timer per position.
     */
    private final TreeMap<Long, LinkedHashMap<Pos, Timer>> timers = new TreeMap<>();
    private final Map<Pos, Long> timerDue = new HashMap<>();
    /**
     * Holds the highest game time seen so far. pressButton and tick only raise it through
     * Math.max, so it never moves backwards.
     */
    private long now;
    private boolean rescanRequested;

    public VehicleLogicCircuit(Access access) {
        this.access = access;
    }

    /**
     * Enqueues the position, its six neighbours and each of their neighbours. Duplicates collapse,
     * giving 25 distinct positions: itself, 6 one step away, 6 two steps away in a straight line
     * and 12 diagonal ones.
     */
    public void changed(Pos position) {
        enqueue(position);
        for (Face face : Face.values()) {
            Pos neighbour = position.relative(face);
            enqueue(neighbour);
            for (Face indirect : Face.values()) enqueue(neighbour.relative(indirect));
        }
    }

    public void replaced(Pos position) {
        // Drops any timer left over from the previous block before the area is marked dirty.
        cancelTimer(position);
        changed(position);
    }

    /**
     * Returns false if the position is not a button or the timer table is full, and true without a
     * new timer if the button is already lit. Otherwise the release timer is scheduled before the
     * button lights. For example, gameTime 100 with duration 0 gives a release due at tick 101.
     */
    public boolean pressButton(Pos position, int duration, long gameTime) {
        now = Math.max(now, gameTime);
        Node node = access.read(position);
        if (node.kind != Kind.BUTTON) return false;
        if (node.signal > 0) return true;
        if (!schedule(position, new Timer(Kind.BUTTON, 0), Math.max(1, duration))) return false;
        setSignal(position, node, 15, false);
        return true;
    }

    public int tick(long gameTime, int maxWork) {
        now = Math.max(now, gameTime);
        int work = 0;
        // Each due timer costs one unit of work, and a negative maxWork counts as 0. Timers run
        // first, so evaluations only get what they leave: maxWork 10 with 4 due timers leaves 6
        // evaluations.
        while (work < Math.max(0, maxWork) && !timers.isEmpty() && timers.firstKey() <= now) {
            Map.Entry<Long, LinkedHashMap<Pos, Timer>> entry = timers.firstEntry();
            Iterator<Map.Entry<Pos, Timer>> iterator = entry.getValue().entrySet().iterator();
            Map.Entry<Pos, Timer> next = iterator.next();
            Pos position = next.getKey();
            Timer timer = next.getValue();
            // The entry leaves both indexes, and an emptied tick group is dropped, before fire()
            // runs. This lets a later evaluate() schedule the same position again.
            iterator.remove();
            timerDue.remove(position);
            if (entry.getValue().isEmpty()) timers.pollFirstEntry();
            fire(position, timer);
            work++;
        }
        while (work < Math.max(0, maxWork) && !pending.isEmpty()) {
            Iterator<Pos> iterator = pending.iterator();
            Pos position = iterator.next();
            iterator.remove();
            evaluate(position);
            work++;
        }
        // The result counts the timers fired plus the positions evaluated, from 0 up to maxWork.
        return work;
    }

    public int pendingCount() { return pending.size(); }
    public int scheduledCount() { return timerDue.size(); }
    /**
     * Reads and clears the flag in one call, so each overflow is reported once.
     */
    public boolean takeRescanRequest() { boolean value = rescanRequested; rescanRequested = false; return value; }

    private void evaluate(Pos position) {
        Node node = access.read(position);
        switch (node.kind) {
            // A lit button with no timer, for example one whose timer replaced() cancelled, gets a
            // 20-tick release.
            case BUTTON -> { if (node.signal > 0 && !timerDue.containsKey(position)) schedule(position, new Timer(Kind.BUTTON, 0), 20); }
            case WIRE -> {
                // A wire takes the strongest non-wire power around it, then each connected wire's
                // signal minus one. A neighbour at 15 gives 14, and a neighbour at 0 gives -1,
                // which the starting value of at least 0 absorbs.
                int signal = adjacentPower(position, false);
                for (Pos neighbour : wireNeighbours(position)) {
                    Node adjacent = access.read(neighbour);
                    if (adjacent.kind == Kind.WIRE) signal = Math.max(signal, adjacent.signal - 1);
                }
                setSignal(position, node, signal, false);
            }
            case REPEATER -> {
                // A lock change is written at once. While the repeater is locked, its output stays
                // frozen and no timer is started.
                boolean locked = repeaterLocked(position, node);
                if (locked != node.locked) setSignal(position, node, node.signal, locked);
                if (!locked) {
                    // Input is read only from the input face, with wire counted. Any power gives
                    // 15 and none gives 0, applied after delay * 2 ticks, so delays 1 to 4 become
                    // 2 to 8 ticks. A timer already pending is left to finish.
                    int command = signalFrom(position.relative(node.input), node.input.opposite(), true) > 0 ? 15 : 0;
                    if (command != node.signal && !timerDue.containsKey(position))
                        schedule(position, new Timer(Kind.REPEATER, command), node.delay * 2);
                }
            }
            case TORCH -> {
                // A torch inverts its input: a powered input gives 0 and an unpowered one gives
                // 15, applied after 2 ticks.
                int command = signalFrom(position.relative(node.input), node.input.opposite(), true) > 0 ? 0 : 15;
                if (command != node.signal && !timerDue.containsKey(position))
                    schedule(position, new Timer(Kind.TORCH, command), 2);
            }
            case LAMP -> {
                boolean powered = adjacentPower(position, true) > 0;
                // A lamp turns on at once and cancels any pending turn-off, while turning off
                // waits 4 ticks.
                if (powered) { cancelTimer(position); setSignal(position, node, 15, false); }
                else if (node.signal > 0 && !timerDue.containsKey(position)) schedule(position, new Timer(Kind.LAMP, 0), 4);
            }
            case DOOR, TRAPDOOR, GATE -> setSignal(position, node, adjacentPower(position, true) > 0 ? 15 : 0, false);
            default -> { }
        }
    }

    private void fire(Pos position, Timer timer) {
        Node node = access.read(position);
        // The current state is checked again before the timer applies. A different kind, a
        // repeater now locked, a lamp powered again, or a torch whose input no longer calls for
        // this signal each leave the block unchanged. Otherwise the existing lock flag is kept.
        if (node.kind != timer.kind) return;
        if (node.kind == Kind.REPEATER && repeaterLocked(position, node)) return;
        if (node.kind == Kind.LAMP && adjacentPower(position, true) > 0) return;
        if (node.kind == Kind.TORCH) {
            int live = signalFrom(position.relative(node.input), node.input.opposite(), true) > 0 ? 0 : 15;
            if (live != timer.signal) return;
        }
        setSignal(position, node, timer.signal, node.locked);
    }

    private int adjacentPower(Pos position, boolean wire) {
        int power = 0;
        for (Face face : Face.values())
            power = Math.max(power, signalFrom(position.relative(face), face.opposite(), wire));
        Node node = access.read(position);
        // For a two-block door, each half also takes the power around an adjacent door half above
        // or below it.
        if (node.kind == Kind.DOOR) {
            for (Face vertical : EnumSet.of(Face.DOWN, Face.UP)) {
                Pos other = position.relative(vertical);
                if (access.read(other).kind != Kind.DOOR) continue;
                for (Face face : Face.values())
                    power = Math.max(power, signalFrom(other.relative(face), face.opposite(), wire));
            }
        }
        return power;
    }

    /**
     * receivingFacing is the direction from the source toward the receiver. A torch feeds every
     * side except the one its input faces, a repeater feeds only the side opposite its input, and
     * wire counts only when wire is true.
     */
    private int signalFrom(Pos source, Face receivingFacing, boolean wire) {
        Node node = access.read(source);
        return switch (node.kind) {
            case CONSTANT, LEVER, BUTTON -> node.signal;
            case TORCH -> receivingFacing != node.input ? node.signal : 0;
            case REPEATER -> receivingFacing == node.input.opposite() ? node.signal : 0;
            case SOLID -> strongPower(source, wire);
            case WIRE -> wire ? node.signal : 0;
            default -> 0;
        };
    }

    /**
     * Computes the power a solid block carries from sources aimed into it: constants from any
     * side, levers and buttons whose input faces it, a torch directly below it, a repeater
     * pointing into it, and, when wire is true, wire resting on top of it.
     */
    private int strongPower(Pos solid, boolean wire) {
        int power = 0;
        for (Face face : Face.values()) {
            Pos source = solid.relative(face);
            Node node = access.read(source);
            Face towardSolid = face.opposite();
            power = Math.max(power, switch (node.kind) {
                case CONSTANT -> node.signal;
                case LEVER, BUTTON -> node.input == towardSolid ? node.signal : 0;
                case TORCH -> towardSolid == Face.UP ? node.signal : 0;
                case REPEATER -> node.input.opposite() == towardSolid ? node.signal : 0;
                case WIRE -> wire && towardSolid == Face.DOWN ? node.signal : 0;
                default -> 0;
            });
        }
        return power;
    }

    private boolean repeaterLocked(Pos position, Node node) {
        for (Face face : Face.values()) {
            // Only the two horizontal sides off the repeater's input axis are checked. A repeater
            // there whose output faces this one locks it.
            if (!face.horizontal() || face == node.input || face == node.input.opposite()) continue;
            Pos sideways = position.relative(face);
            Node side = access.read(sideways);
            if (side.kind == Kind.REPEATER) {
                Face pointsAtThis = face.opposite();
                if (signalFrom(sideways, pointsAtThis, false) > 0) return true;
            }
        }
        return false;
    }

    /**
     * For each horizontal face, lists the block on the same level. If that block is solid, it also
     * lists the block above it, unless something solid sits above this wire; otherwise it lists
     * the block below it. This gives at most 8 positions.
     */
    private Iterable<Pos> wireNeighbours(Pos position) {
        ArrayList<Pos> result = new ArrayList<>(12);
        for (Face face : Face.values()) {
            if (!face.horizontal()) continue;
            Pos same = position.relative(face);
            result.add(same);
            if (access.read(same).kind == Kind.SOLID) {
                if (access.read(position.relative(Face.UP)).kind != Kind.SOLID)
                    result.add(same.relative(Face.UP));
            } else {
                result.add(same.relative(Face.DOWN));
            }
        }
        return result;
    }

    private void setSignal(Pos position, Node previous, int signal, boolean locked) {
        access.write(position, Math.max(0, Math.min(15, signal)), locked);
        // Neighbours are marked dirty only on a real change, so writing an equal value does not
        // re-queue the area endlessly.
        if (previous.signal != signal || previous.locked != locked) changed(position);
    }

    private void enqueue(Pos position) {
        if (pending.contains(position)) return;
        // When the queue is full, the position is dropped instead of queued, and the rescan flag
        // tells the caller that some state may be stale.
        if (pending.size() >= MAX_PENDING) { rescanRequested = true; return; }
        pending.add(position);
    }

    private boolean schedule(Pos position, Timer timer, int delay) {
        // An existing timer wins: the new one is ignored, and true is returned as if it had been
        // scheduled.
        if (timerDue.containsKey(position)) return true;
        if (timerDue.size() >= MAX_TIMERS) { rescanRequested = true; return false; }
        long due = now + delay;
        timerDue.put(position, due);
        timers.computeIfAbsent(due, ignored -> new LinkedHashMap<>()).put(position, timer);
        return true;
    }

    private void cancelTimer(Pos position) {
        Long due = timerDue.remove(position);
        if (due == null) return;
        LinkedHashMap<Pos, Timer> group = timers.get(due);
        // An emptied group is removed so that timers.firstKey() never points at an empty tick,
        // since tick() calls iterator.next() on that group without checking it.
        group.remove(position);
        if (group.isEmpty()) timers.remove(due);
    }
}
