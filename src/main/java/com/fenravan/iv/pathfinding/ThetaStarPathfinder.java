package com.fenravan.iv.pathfinding;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * Theta* search over a {@link PathWorldAccess}, run a few iterations per tick. Like A* over the
 * walkable cells (steps of one block up or down, ladders, doors as the world access allows), but a
 * node whose grandparent it can see in a straight walkable line links to it directly, so paths
 * come out with few, long segments. The result goes to the callback: the full path, a partial path
 * to the node nearest the goal, or failure.
 */
public class ThetaStarPathfinder {

    /** Receives the outcome of a search. */
    public interface IPathCallback {
        void onPathFound(List<BlockPos> path);

        void onPartialPathFound(List<BlockPos> path, double remainingDistance);

        void onPathFailed();
    }

    /**
     * Cap on nodes polled in one search, counted across all calls to doSearchIterations. Past it
     * the search ends as if the open queue were empty: a partial path or failure.
     */
    private static final int MAX_EXPANSIONS = 4096;

    /**
     * g is the cost from the start when the node was queued; f is g plus the straight distance to
     * the goal. The open queue is ordered by f, and outdated entries stay in it until polled.
     */
    private record Node(BlockPos pos, double g, double f) {
    }

    /**
     * True from findPath until the search finishes or is cancelled; doSearchIterations does
     * nothing while it is false.
     */
    public boolean isSearching;

    private PathWorldAccess world;
    private BlockPos goal;
    private BlockPos start;
    private int maxRange;
    private boolean exactOnly;
    private IPathCallback callback;
    private PriorityQueue<Node> open;
    private Map<BlockPos, BlockPos> parent;
    private Map<BlockPos, Double> cost;
    private BlockPos closest;
    private int expansions;

    /**
     * Starts a search from (x, y, z) to {@code goal}, over cells at most {@code maxRange} blocks
     * from the start. With {@code exactOnly} no partial path is offered.
     */
    public void findPath(PathWorldAccess world, int x, int y, int z, BlockPos goal, int maxRange,
                         IPathCallback callback, boolean exactOnly) {
        this.world = world;
        this.start = new BlockPos(x, y, z);
        this.goal = goal.immutable();
        this.maxRange = maxRange;
        this.exactOnly = exactOnly;
        this.callback = callback;
        this.open = new PriorityQueue<>((a, b) -> Double.compare(a.f(), b.f()));
        this.parent = new HashMap<>();
        this.cost = new HashMap<>();
        this.closest = start;
        this.expansions = 0;
        // The start is its own parent. trace stops there, and the grandparent test skips a node
        // that is its own parent.
        parent.put(start, start);
        cost.put(start, 0.0);
        open.add(new Node(start, 0.0, distance(start, this.goal)));
        isSearching = true;
    }

    public void cancel() {
        isSearching = false;
        open = null;
        parent = null;
        cost = null;
    }

    /** Expands up to {@code iterations} nodes; the callback is called once the search ends. */
    public void doSearchIterations(int iterations) {
        for (int i = 0; i < iterations && isSearching; i++) {
            Node node = open.poll();
            // Every poll counts toward the cap, outdated entries included.
            if (node == null || ++expansions > MAX_EXPANSIONS) {
                finishWithoutGoal();
                return;
            }
            BlockPos pos = node.pos();
            // This node was queued again later at a lower cost, so this entry is outdated.
            if (node.g() > cost.getOrDefault(pos, Double.MAX_VALUE)) continue;
            // The goal counts as reached from a horizontally adjacent cell at the same height. For
            // goal (5,64,5), reaching (4,64,5) ends the search.
            if (pos.equals(goal) || (pos.distManhattan(goal) <= 1 && Math.abs(pos.getY() - goal.getY()) == 0)) {
                finish(pos);
                return;
            }
            if (distance(pos, goal) < distance(closest, goal)) closest = pos;
            for (BlockPos next : neighbours(pos)) {
                // No cell more than maxRange blocks in a straight line from the start is ever
                // entered.
                if (distance(next, start) > maxRange) continue;
                // Theta*: link to the grandparent when it is in straight walkable sight.
                BlockPos from = pos;
                BlockPos grand = parent.get(pos);
                if (grand != null && !grand.equals(pos) && lineOfSight(grand, next)) from = grand;
                // from always has a cost, since both pos and its parent were costed before pos was
                // queued.
                double g = cost.get(from) + distance(from, next);
                if (g < cost.getOrDefault(next, Double.MAX_VALUE)) {
                    cost.put(next, g);
                    parent.put(next, from);
                    open.add(new Node(next, g, g + distance(next, goal)));
                }
            }
        }
    }

    /**
     * Each horizontal direction gives at most one cell, tried in order: level, one up, one down,
     * then past a door to the cell beyond it. Ladders add the cells straight above and below.
     */
    private List<BlockPos> neighbours(BlockPos pos) {
        List<BlockPos> out = new ArrayList<>(8);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = pos.relative(dir);
            if (walkable(side)) {
                out.add(side);
            } else if (walkable(side.above())) {
                out.add(side.above());
            } else if (walkable(side.below())) {
                out.add(side.below());
            } else if (world.canOpenDoors && world.isDoor(side) && walkable(side.relative(dir))) {
                out.add(side.relative(dir));
            }
        }
        if (world.canUseLadders) {
            if (world.isLadder(pos) && walkable(pos.above())) out.add(pos.above());
            if (world.isLadder(pos.below()) && walkable(pos.below())) out.add(pos.below());
        }
        return out;
    }

    /** Same height and every cell on the straight line walkable. */
    private boolean lineOfSight(BlockPos a, BlockPos b) {
        // Only same-height links are shortcut; any climb keeps the grid step. From (0,y,0) to
        // (4,y,2) the cells checked are (1,1), (2,1) and (3,2). The two end cells are not checked.
        if (a.getY() != b.getY()) return false;
        int steps = Math.max(Math.abs(b.getX() - a.getX()), Math.abs(b.getZ() - a.getZ()));
        for (int s = 1; s < steps; s++) {
            double t = s / (double) steps;
            int x = (int) Math.round(a.getX() + (b.getX() - a.getX()) * t);
            int z = (int) Math.round(a.getZ() + (b.getZ() - a.getZ()) * t);
            if (!world.isWalkable(x, a.getY(), z)) return false;
        }
        return true;
    }

    private boolean walkable(BlockPos pos) {
        return world.isWalkable(pos.getX(), pos.getY(), pos.getZ());
    }

    private void finish(BlockPos end) {
        List<BlockPos> path = trace(end);
        IPathCallback cb = callback;
        // The path is traced before cancel clears the maps. The callback runs last, so a new
        // findPath started inside it is not cleared.
        cancel();
        cb.onPathFound(path);
    }

    private void finishWithoutGoal() {
        IPathCallback cb = callback;
        BlockPos best = closest;
        // If no node came closer than the start, the path is empty and the search reports failure.
        List<BlockPos> path = best.equals(start) ? List.of() : trace(best);
        double remaining = distance(best, goal);
        cancel();
        if (exactOnly || path.isEmpty()) {
            cb.onPathFailed();
        } else {
            cb.onPartialPathFound(path, remaining);
        }
    }

    private List<BlockPos> trace(BlockPos end) {
        List<BlockPos> path = new ArrayList<>();
        BlockPos cur = end;
        // The path runs from the first step to the end; the start itself is left out.
        while (cur != null && !cur.equals(start)) {
            path.add(cur);
            cur = parent.get(cur);
        }
        Collections.reverse(path);
        return path;
    }

    private static double distance(BlockPos a, BlockPos b) {
        return Math.sqrt(a.distSqr(b));
    }
}
