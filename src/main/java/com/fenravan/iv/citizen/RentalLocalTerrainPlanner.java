/*
 * Plans a short path on a bounded 3D grid with a best-first search around the start. Each step
 * moves one cell horizontally while staying level, rising or dropping one. The caller's edge cost
 * prices or forbids each step. The search stops at the goal, at fixed visit and edge-query
 * budgets, or when the supplier says stop. Without the goal, the path leads to the visited cell
 * nearest it, and reachedGoal tells the two cases apart.
 */
package com.fenravan.iv.citizen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.BooleanSupplier;

final class RentalLocalTerrainPlanner {
    static final int RADIUS = 8;
    static final int VERTICAL_RADIUS = 4;
    static final int MAX_VISITS = 384;
    /**
     * Each visit queries at most 4 directions times 3 heights, so this cap matches the visit cap.
     */
    static final int MAX_EDGE_QUERIES = MAX_VISITS * 4 * 3;

    record Cell(int x, int y, int z) {}

    @FunctionalInterface
    interface EdgeCost {
        int cost(Cell from, Cell to);
    }

    record Result(List<Cell> steps, int visits, int edgeQueries, boolean reachedGoal) {}

    /**
     * The order field is an insertion counter that breaks ties first-in-first-out; remaining is
     * the distance estimate to the goal.
     */
    private record Node(Cell cell, int cost, long remaining, long order) {}

    private static final int[][] HORIZONTAL = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
    private static final int[] HEIGHTS = {0, 1, -1};

    private RentalLocalTerrainPlanner() {}

    static Result plan(Cell start, Cell goal, EdgeCost edgeCost) {
        return plan(start, goal, edgeCost, () -> true);
    }

    static Result plan(Cell start, Cell goal, EdgeCost edgeCost, BooleanSupplier continueSearching) {
        if (start == null || goal == null || edgeCost == null || continueSearching == null
                || start.equals(goal)) {
            // Start equal to goal gives an empty path marked reached; a null argument gives an
            // empty, unreached one.
            return new Result(List.of(), 0, 0, start != null && start.equals(goal));
        }
        // The distance estimate weighs ten times the accumulated cost, so the search heads
        // greedily for the goal rather than finding the cheapest route; ties prefer the nearer
        // cell, then the older entry.
        PriorityQueue<Node> open = new PriorityQueue<>(Comparator
                .comparingLong((Node n) -> n.cost + 10L * n.remaining)
                .thenComparingLong(Node::remaining)
                .thenComparingLong(Node::order));
        HashMap<Cell, Integer> costs = new HashMap<>();
        HashMap<Cell, Cell> previous = new HashMap<>();
        long order = 0;
        long bestRemaining = distance(start, goal);
        int bestCost = Integer.MAX_VALUE;
        Cell bestCell = start;
        int visits = 0;
        int edgeQueries = 0;
        costs.put(start, 0);
        open.add(new Node(start, 0, bestRemaining, order++));
        while (!open.isEmpty() && visits < MAX_VISITS && edgeQueries < MAX_EDGE_QUERIES
                && continueSearching.getAsBoolean()) {
            Node current = open.remove();
            // Entries whose cell later got a cheaper cost are stale and skipped without counting a
            // visit.
            if (costs.get(current.cell) != current.cost) {
                continue;
            }
            visits++;
            // Keeps the visited cell nearest the goal. At equal distance the cheaper cell wins,
            // but only after some cell other than start has been chosen.
            if (current.remaining < bestRemaining
                    || (current.remaining == bestRemaining && current.cost < bestCost
                    && !bestCell.equals(start))) {
                bestCell = current.cell;
                bestRemaining = current.remaining;
                bestCost = current.cost;
            }
            if (current.cell.equals(goal)) {
                bestCell = goal;
                break;
            }
            for (int[] horizontal : HORIZONTAL) {
                for (int dy : HEIGHTS) {
                    long nxLong = (long) current.cell.x + horizontal[0];
                    long nyLong = (long) current.cell.y + dy;
                    long nzLong = (long) current.cell.z + horizontal[1];
                    // Neighbors beyond 8 blocks horizontally or 4 vertically from start, or
                    // outside int range, are skipped without using an edge query.
                    if (Math.abs(nxLong - start.x) > RADIUS || Math.abs(nzLong - start.z) > RADIUS
                            || Math.abs(nyLong - start.y) > VERTICAL_RADIUS
                            || nxLong < Integer.MIN_VALUE || nxLong > Integer.MAX_VALUE
                            || nyLong < Integer.MIN_VALUE || nyLong > Integer.MAX_VALUE
                            || nzLong < Integer.MIN_VALUE || nzLong > Integer.MAX_VALUE) {
                        continue;
                    }
                    Cell next = new Cell((int) nxLong, (int) nyLong, (int) nzLong);
                    if (edgeQueries >= MAX_EDGE_QUERIES) {
                        break;
                    }
                    edgeQueries++;
                    int edge = edgeCost.cost(current.cell, next);
                    // A negative cost forbids the step; other costs are clamped to 1..1000, so
                    // every step adds a positive cost.
                    if (edge < 0) {
                        continue;
                    }
                    edge = Math.max(1, Math.min(1_000, edge));
                    int nextCost = current.cost + edge;
                    // Only a strictly cheaper route replaces a recorded cost. The old queue entry
                    // stays behind and is later skipped as stale.
                    if (nextCost >= costs.getOrDefault(next, Integer.MAX_VALUE)) {
                        continue;
                    }
                    costs.put(next, nextCost);
                    previous.put(next, current.cell);
                    long remaining = distance(next, goal);
                    open.add(new Node(next, nextCost, remaining, order++));
                }
            }
        }
        // If no cell was chosen over the start, the result is empty and unreached.
        if (bestCell.equals(start)) {
            return new Result(List.of(), visits, Math.min(edgeQueries, MAX_EDGE_QUERIES), false);
        }
        ArrayList<Cell> path = new ArrayList<>();
        Cell cursor = bestCell;
        // Follows predecessor links back to start, then reverses them, so the path excludes start
        // and ends at the best cell.
        while (!cursor.equals(start)) {
            if (cursor == null || path.size() >= MAX_VISITS) {
                return new Result(List.of(), visits, edgeQueries, false);
            }
            path.add(cursor);
            cursor = previous.get(cursor);
        }
        Collections.reverse(path);
        return new Result(List.copyOf(path), visits, Math.min(edgeQueries, MAX_EDGE_QUERIES), bestCell.equals(goal));
    }

    /**
     * Manhattan distance with vertical steps counted double; for example, (0,0,0) to (3,1,-2)
     * gives 3+2+2 = 7.
     */
    static long distance(Cell a, Cell b) {
        return Math.abs((long) a.x - b.x) + Math.abs((long) a.z - b.z)
                + 2L * Math.abs((long) a.y - b.y);
    }
}
