/*
 * Finds a short walking route from one cell toward another using A* with a Manhattan-distance
 * estimate and step costs read from cellCost, with a hard bound on both the search area and the
 * number of cells expanded. plan returns the cells after the start up to the target. If the target
 * cannot be reached, the route ends at the closest expanded cell. If nothing better than the start
 * is found, the list is empty.
 */
package com.fenravan.iv.citizen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.ToIntFunction;

/**
 * A bounded A* route on a grid within a square radius around the start.
 *
 * <p>Cells with a negative cost are impassable; other costs are clamped to 1..100. Ties are
 * broken by remaining distance and then insertion order. If the target is not reached, the
 * route ends at the visited cell closest to it.</p>
 */
final class RentalBranchReturnPlanner {

    static final int RADIUS = 8;
    /**
     * The number of cells in the square, 17 × 17 = 289, so every cell in range can be expanded
     * once.
     */
    static final int MAX_VISITS = (2 * RADIUS + 1) * (2 * RADIUS + 1);

    record Cell(int x, int z) {}

    private record Node(Cell cell, int cost, long distance, long serial) {}

    private RentalBranchReturnPlanner() {}

    static List<Cell> plan(Cell from, Cell target, ToIntFunction<Cell> cellCost) {
        if (from == null || target == null || cellCost == null || from.equals(target)) return List.of();
        // Orders nodes by cost so far plus remaining Manhattan distance; since each step costs at
        // least 1, that estimate never exceeds the true remaining cost.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator
                .comparingLong((Node n) -> (long) n.cost + n.distance)
                .thenComparingLong(Node::distance)
                .thenComparingLong(Node::serial));
        HashMap<Cell, Integer> costs = new HashMap<>();
        HashMap<Cell, Cell> parents = new HashMap<>();
        // Caches cellCost so each cell is queried at most once per call.
        HashMap<Cell, Integer> queried = new HashMap<>();
        Cell best = from;
        long serial = 0;
        long bestDistance = distance(from, target);
        costs.put(from, 0);
        open.add(new Node(from, 0, bestDistance, serial++));
        int visited = 0;
        while (!open.isEmpty() && visited < MAX_VISITS) {
            Node node = open.remove();
            // Stale entries, left behind when a cheaper path to the same cell was queued, are
            // skipped here rather than removed from the queue.
            if (costs.get(node.cell) != node.cost) continue;
            visited++;
            // The strict comparison keeps the earliest expanded cell among equally close ones.
            if (node.distance < bestDistance) {
                best = node.cell;
                bestDistance = node.distance;
            }
            if (node.cell.equals(target)) {
                best = target;
                break;
            }
            int sx = Integer.compare(target.x(), node.cell.x());
            int sz = Integer.compare(target.z(), node.cell.z());
            // Steps toward the target on each axis come first, with +1 used when already aligned,
            // so among equal entries progress is queued earlier.
            int[][] offsets = {
                    {sx == 0 ? 1 : sx, 0}, {0, sz == 0 ? 1 : sz},
                    {sx == 0 ? -1 : -sx, 0}, {0, sz == 0 ? -1 : -sz}
            };
            for (int[] d : offsets) {
                long x = (long) node.cell.x() + d[0];
                long z = (long) node.cell.z() + d[1];
                // The radius is measured from the start, not from the target.
                if (Math.abs(x - from.x()) > RADIUS || Math.abs(z - from.z()) > RADIUS) continue;
                if (x < Integer.MIN_VALUE || x > Integer.MAX_VALUE
                        || z < Integer.MIN_VALUE || z > Integer.MAX_VALUE) continue;
                Cell next = new Cell((int) x, (int) z);
                int work = queried.computeIfAbsent(next, cellCost::applyAsInt);
                if (work < 0) continue;
                // Step cost is clamped to 1..100: a cost of 0 becomes 1, and 250 becomes 100.
                int cost = node.cost + Math.max(1, Math.min(work, 100));
                if (cost < costs.getOrDefault(next, Integer.MAX_VALUE)) {
                    costs.put(next, cost);
                    parents.put(next, node.cell);
                    open.add(new Node(next, cost, distance(next, target), serial++));
                }
            }
        }
        if (best.equals(from)) return List.of();
        ArrayList<Cell> path = new ArrayList<>();
        // Follows parents back from best; the result includes best but not the start, for example
        // [(1,0), (2,0), (3,0)] from (0,0) to (3,0) on open ground.
        for (Cell cell = best; !cell.equals(from); cell = parents.get(cell)) {
            if (cell == null || path.size() >= MAX_VISITS) return List.of();
            path.add(cell);
        }
        Collections.reverse(path);
        return List.copyOf(path);
    }

    private static long distance(Cell a, Cell b) {
        return Math.abs((long) a.x() - b.x()) + Math.abs((long) a.z() - b.z());
    }
}
