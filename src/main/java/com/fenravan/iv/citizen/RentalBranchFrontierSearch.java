/*
 * Explores one layer as a tree of hubs spaced SPACING apart around a shaft column, choosing one
 * move at a time and waiting for the caller to report the outcome. The caller alternates steps:
 * finishHub marks the current hub searched, then select proposes either a fresh neighbour of a
 * searched hub or the next step back along the tree toward such a hub. arrived or rejectPending
 * then settles the proposal. parents, searched, failed, current and pending hold the whole state;
 * visits and failedEdges export it, and restore rebuilds it while rejecting any snapshot that
 * breaks the tree rules.
 */
package com.fenravan.iv.citizen;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Deterministic frontier search over hubs within one layer.
 *
 * <p>The search uses a fixed hub spacing and a square radius around the shaft. Failed
 * proposals are remembered by exact edge and are not proposed again.</p>
 */
final class RentalBranchFrontierSearch {

    static final int SPACING = 8;
    static final int RADIUS = 128;
    /**
     * Cap on reached hubs, which also bounds the sizes restore accepts.
     */
    static final int MAX_HUBS = 256;
    /**
     * Availability value meaning not yet known; select then answers WAIT instead of treating the
     * cell as blocked.
     */
    static final int UNKNOWN = -2;

    private final Cell shaft;
    /**
     * Tree of reached hubs: each hub maps to the hub it was first reached from, and the root maps
     * to null; insertion order keeps each parent before its children.
     */
    private final Map<Cell, Cell> parents = new LinkedHashMap<>();
    private final Set<Cell> searched = new HashSet<>();
    /**
     * Rejected fresh moves, keyed by both origin and goal, so the same goal can still be tried
     * from another hub.
     */
    private final Set<Edge> failed = new HashSet<>();
    private Cell current;
    /**
     * Move proposed by select and not yet settled; while it is set, select keeps returning
     * SELECTED.
     */
    private Target pending;

    RentalBranchFrontierSearch(Cell shaft, Cell root) {
        if (!compatibleHub(shaft, root)) throw new IllegalArgumentException("invalid branch root");
        this.shaft = shaft;
        this.current = root;
        parents.put(root, null);
    }

    static boolean compatibleHub(Cell shaft, Cell hub) {
        // A hub must lie at or below the shaft and within RADIUS on both x and z; the long
        // subtraction avoids int overflow at extreme coordinates.
        return shaft != null && hub != null && hub.y <= shaft.y
                && Math.abs((long) hub.x - shaft.x) <= RADIUS
                && Math.abs((long) hub.z - shaft.z) <= RADIUS;
    }

    Cell current() { return current; }
    Target pending() { return pending; }
    int reachedCount() { return parents.size(); }
    boolean currentSearched() { return searched.contains(current); }

    void finishHub(Cell hub) {
        // A hub can only be marked searched while the body is on it and no move is in flight.
        if (!current.equals(hub) || pending != null) {
            throw new IllegalStateException("hub not current");
        }
        searched.add(hub);
    }

    /**
     * Selects the next edge. A proposal is recorded as reached only after the body confirms
     * arrival.
     */
    Result select(ToIntFunction<Cell> availability) {
        if (pending != null) return Result.SELECTED;
        if (!currentSearched()) return Result.WORK;
        if (parents.size() >= MAX_HUBS) return Result.LIMIT;

        // Breadth-first search over the tree's parent-child links from current gives each reached
        // hub a distance and a predecessor; each step scans all of parents, so the cost grows with
        // the square of the hub count.
        Map<Cell, Cell> previous = new HashMap<>();
        Map<Cell, Integer> distance = new HashMap<>();
        ArrayDeque<Cell> queue = new ArrayDeque<>();
        queue.add(current);
        distance.put(current, 0);
        while (!queue.isEmpty()) {
            Cell at = queue.removeFirst();
            for (Map.Entry<Cell, Cell> entry : parents.entrySet()) {
                Cell next = at.equals(entry.getValue()) ? entry.getKey()
                        : at.equals(entry.getKey()) ? entry.getValue() : null;
                if (next == null || distance.containsKey(next)) continue;
                previous.put(next, at);
                distance.put(next, distance.get(at) + 1);
                queue.addLast(next);
            }
        }
        ArrayList<Cell> origins = new ArrayList<>(parents.keySet());
        // The nearest hubs are expanded first, so the body does not travel far while frontier
        // remains close by.
        origins.sort(Comparator.comparingInt(distance::get));
        boolean unknown = false;
        boolean clipped = false;
        int[][] directions = {{0, -SPACING}, {SPACING, 0}, {0, SPACING}, {-SPACING, 0}};
        HashMap<Cell, Integer> queried = new HashMap<>();
        for (Cell origin : origins) {
            if (!searched.contains(origin)) continue;
            for (int i = 0; i < directions.length; i++) {
                // The starting direction rotates with the hub count: with one hub the -z step is
                // tried first, with two hubs the +x step, and so on.
                int[] delta = directions[Math.floorMod(parents.size() - 1 + i, 4)];
                Cell candidate = origin.offset(delta[0], delta[1]);
                if (!compatibleHub(shaft, candidate)) {
                    clipped = true;
                    continue;
                }
                // Skips the shaft column itself, hubs already reached, and edges from this origin
                // that failed before.
                if ((candidate.x == shaft.x && candidate.z == shaft.z)
                        || parents.containsKey(candidate)
                        || failed.contains(new Edge(origin, candidate))) continue;
                // Each candidate's availability is asked for once per select call even when
                // several origins share it; a negative value other than UNKNOWN means blocked.
                int cost = queried.computeIfAbsent(candidate, availability::applyAsInt);
                if (cost == UNKNOWN) unknown = true;
                else if (cost >= 0) {
                    // From the current hub the candidate becomes a fresh goal; from a farther hub
                    // the body moves only one tree step toward it.
                    if (origin.equals(current)) pending = new Target(current, candidate, true);
                    else {
                        Cell next = origin;
                        while (!current.equals(previous.get(next))) next = previous.get(next);
                        pending = new Target(current, next, false);
                    }
                    return Result.SELECTED;
                }
            }
        }
        // WAIT wins because unknown cells may still become usable; LIMIT means some candidate lay
        // outside the radius; otherwise every candidate inside it was reached, failed or blocked.
        return unknown ? Result.WAIT : clipped ? Result.LIMIT : Result.NO_SAFE_FRONTIER;
    }

    /**
     * Applies the pending move once the body stands on its goal. A fresh goal is recorded as
     * reached with the current hub as its parent.
     */
    boolean arrived(Cell body) {
        // Arrival must match the pending goal proposed from the current hub; on any mismatch
        // pending is left unchanged.
        if (pending == null || !pending.origin.equals(current) || !pending.goal.equals(body)) return false;
        boolean fresh = pending.fresh;
        if (fresh) {
            // A fresh goal is refused if the hub cap was reached or the goal is already a reached
            // hub.
            if (parents.size() >= MAX_HUBS || parents.containsKey(body)) return false;
            parents.put(body, current);
        } else if (!parents.containsKey(body)) return false;
        current = body;
        pending = null;
        return true;
    }

    void rejectPending() {
        if (pending == null) return;
        // Only a fresh proposal is recorded as failed and cleared; a pending step along the tree
        // is left in place.
        if (pending.fresh) {
            failed.add(new Edge(pending.origin, pending.goal));
            pending = null;
        }
    }

    List<Visit> visits() {
        ArrayList<Visit> result = new ArrayList<>();
        // Entries follow parents' insertion order, so the root comes first, as restore requires.
        parents.forEach((cell, parent) -> result.add(new Visit(cell, parent, searched.contains(cell))));
        return List.copyOf(result);
    }

    Set<Edge> failedEdges() { return Set.copyOf(failed); }

    static RentalBranchFrontierSearch restore(Cell shaft, Cell current, List<Visit> visits,
                                               Target pending, Set<Edge> failed) {
        // Each reached hub has four directions, so at most four times MAX_HUBS failed edges are
        // accepted.
        if (visits == null || visits.isEmpty() || visits.size() > MAX_HUBS || failed == null
                || failed.size() > MAX_HUBS * 4) return null;
        Visit root = visits.getFirst();
        if (root.parent != null || !compatibleHub(shaft, root.cell)) return null;
        // The constructor validates the root; its seeded entry is then cleared so the loop below
        // re-adds every visit in order.
        RentalBranchFrontierSearch restored = new RentalBranchFrontierSearch(shaft, root.cell);
        restored.parents.clear();
        for (Visit visit : visits) {
            if (!compatibleHub(shaft, visit.cell) || visit.cell.y != root.cell.y
                    || restored.parents.containsKey(visit.cell)) return null;
            // Each non-root hub's parent must be listed earlier and must be an adjacent hub.
            if (!visit.equals(root)
                    && (!restored.parents.containsKey(visit.parent) || !neighbours(visit.cell, visit.parent))) {
                return null;
            }
            restored.parents.put(visit.cell, visit.parent);
            if (visit.searched) restored.searched.add(visit.cell);
        }
        if (!restored.parents.containsKey(current)) return null;
        restored.current = current;
        for (Edge edge : failed) {
            if (!restored.parents.containsKey(edge.from) || !compatibleHub(shaft, edge.to)
                    || !neighbours(edge.from, edge.to)) return null;
            restored.failed.add(edge);
        }
        if (pending != null) {
            // A pending move is accepted only from the searched current hub to an adjacent
            // compatible goal.
            if (!pending.origin.equals(current) || !restored.searched.contains(current)
                    || !compatibleHub(shaft, pending.goal) || !neighbours(current, pending.goal)
                    // A proposal is fresh only while its target is not yet reached; otherwise it
                    // must lead to the parent or a child of the current hub.
                    || pending.fresh == restored.parents.containsKey(pending.goal)
                    || (pending.fresh && pending.goal.x == shaft.x && pending.goal.z == shaft.z)
                    || (!pending.fresh && !Objects.equals(
                    restored.parents.get(current), pending.goal)
                    && !Objects.equals(restored.parents.get(pending.goal), current))) {
                return null;
            }
            restored.pending = pending;
        }
        return restored;
    }

    private static boolean neighbours(Cell a, Cell b) {
        // Adjacent means the same layer, a Manhattan distance of SPACING and a shared axis; the
        // axis test excludes offsets such as (4, 4), whose Manhattan distance is also 8.
        return a != null && b != null && a.y == b.y
                && Math.abs((long) a.x - b.x) + Math.abs((long) a.z - b.z) == SPACING
                && (a.x == b.x || a.z == b.z);
    }

    enum Result { SELECTED, WORK, WAIT, NO_SAFE_FRONTIER, LIMIT }

    record Cell(int x, int y, int z) {
        Cell offset(int dx, int dz) { return new Cell(x + dx, y, z + dz); }
    }

    record Visit(Cell cell, Cell parent, boolean searched) {}

    /**
     * fresh marks a goal that is not yet a reached hub.
     */
    record Target(Cell origin, Cell goal, boolean fresh) {}

    /** Directed edge between two hubs, used to remember rejected moves. */
    record Edge(Cell from, Cell to) {}
}
