// Stand-in for Minecraft's PathNavigation: keeps the target it was given, and a path to it; for a walking mob whose
// straight way there is not clear, it searches a short path of cells it can stand in (a step up, a drop of up to three,
// doors passed, a corner cut between two open cells); while a target is set, each tick steers the mob's move control at
// the next cell of that path (straight at the target when the way is clear or none was found), and the navigation is
// done once the mob stands there.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.NodeEvaluator;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathFinder;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected NodeEvaluator nodeEvaluator;
    protected Path path;
    protected double speedModifier;
    private BlockPos targetPos;
    private List<BlockPos> cells;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    protected PathFinder createPathFinder(int maxVisitedNodes) { return null; }

    public boolean moveTo(double x, double y, double z, double speed) { return moveToPos(BlockPos.containing(x, y, z), speed); }
    /**
     * Accuracy is ignored here, unlike Minecraft.
     */
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveToPos(BlockPos.containing(x, y, z), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveToPos(entity.blockPosition(), speed); }
    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            stop();
            return false;
        }
        this.path = path;
        this.cells = null;
        this.targetPos = path.getTarget();
        this.speedModifier = speed;
        return true;
    }
    /**
     * Always true, even when no cells are found; Minecraft returns false when it finds no path.
     */
    private boolean moveToPos(BlockPos pos, double speed) {
        if (!pos.equals(targetPos)) {
            cells = clearLine(mob.blockPosition(), pos) ? null : findCells(mob.blockPosition(), pos);
            path = new Path(List.of(new Node(pos.getX(), pos.getY(), pos.getZ())), pos, true);
        }
        targetPos = pos;
        speedModifier = speed;
        BlockPos next = cells == null ? pos : cells.get(0);
        mob.getMoveControl().setWantedPosition(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, speed);
        return true;
    }

    /**
     * Always null here, unlike Minecraft, so handing the result to moveTo only stops the
     * navigation.
     */
    public Path createPath(BlockPos pos, int accuracy) { return null; }
    public Path createPath(Entity entity, int accuracy) { return null; }
    public Path createPath(double x, double y, double z, int accuracy) { return null; }
    public Path getPath() { return path; }
    public BlockPos getTargetPos() { return targetPos; }
    public void setSpeedModifier(double speed) { speedModifier = speed; }
    public boolean isDone() { return targetPos == null; }
    public boolean isInProgress() { return targetPos != null; }
    public void stop() {
        path = null;
        targetPos = null;
        cells = null;
    }
    public void tick() {
        if (targetPos == null) return;
        double dx = targetPos.getX() + 0.5 - mob.getX(), dz = targetPos.getZ() + 0.5 - mob.getZ();
        if (dx * dx + dz * dz < 0.25 && Math.abs(targetPos.getY() - mob.getY()) < 1.0) {
            stop();
            return;
        }
        while (cells != null && !cells.isEmpty() && reached(cells.get(0))) cells = cells.subList(1, cells.size());
        if (cells != null && cells.isEmpty()) {
            stop();
            return;
        }
        BlockPos next = cells == null ? targetPos : cells.get(0);
        mob.getMoveControl().setWantedPosition(next.getX() + 0.5, next.getY(), next.getZ() + 0.5, speedModifier);
    }
    private boolean reached(BlockPos cell) {
        double dx = cell.getX() + 0.5 - mob.getX(), dz = cell.getZ() + 0.5 - mob.getZ();
        return dx * dx + dz * dz < 0.09 && Math.abs(cell.getY() - mob.getY()) < 1.0;
    }

    /** Whether a walking mob goes straight there: same height, every cell on the way (but the target's) one to stand in. */
    private boolean clearLine(BlockPos from, BlockPos to) {
        if (mob.isNoGravity() || from.getY() != to.getY()) return false;
        double x = mob.getX(), z = mob.getZ(), dx = to.getX() + 0.5 - x, dz = to.getZ() + 0.5 - z;
        int steps = (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) / 0.25);
        for (int i = 1; i <= steps; i++) {
            BlockPos p = BlockPos.containing(x + dx * i / steps, from.getY(), z + dz * i / steps);
            if (!p.equals(to) && !standable(p)) return false;
        }
        return true;
    }
    /** Cells a walking mob can stand in from its cell to the target (or next to it), at most 2000 looked at; null when none. */
    private List<BlockPos> findCells(BlockPos from, BlockPos to) {
        if (mob.isNoGravity() || !standable(from) || from.distManhattan(to) > 64) return null;
        Map<BlockPos, BlockPos> cameFrom = new HashMap<>();
        Map<BlockPos, Integer> cost = new HashMap<>();
        PriorityQueue<BlockPos> open = new PriorityQueue<>((a, b) -> Integer.compare(cost.get(a) + 10 * a.distManhattan(to), cost.get(b) + 10 * b.distManhattan(to)));
        cost.put(from, 0);
        open.add(from);
        for (int visited = 0; !open.isEmpty() && visited < 2000; visited++) {
            BlockPos p = open.poll();
            if (p.equals(to) || (Math.abs(p.getX() - to.getX()) + Math.abs(p.getZ() - to.getZ()) <= 1 && Math.abs(p.getY() - to.getY()) <= 1 && !standable(to))) {
                List<BlockPos> out = new ArrayList<>();
                for (BlockPos c = p; !c.equals(from); c = cameFrom.get(c)) out.add(0, c);
                return out.isEmpty() ? null : out;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                // A step to the side costs 10; one across a corner, between two open side cells on the same level, 14.
                BlockPos side = p.relative(d), corner = side.relative(d.getClockWise());
                boolean across = standable(side) && standable(p.relative(d.getClockWise())) && standable(corner);
                BlockPos[] next = {step(p, side), across ? corner : null};
                for (int i = 0; i < 2; i++) {
                    int c = cost.get(p) + (i == 0 ? 10 : 14);
                    if (next[i] != null && c < cost.getOrDefault(next[i], Integer.MAX_VALUE)) {
                        cost.put(next[i], c);
                        cameFrom.put(next[i], p);
                        open.remove(next[i]);
                        open.add(next[i]);
                    }
                }
            }
        }
        return null;
    }
    /** Where a mob in cell p ends up walking toward the side cell: on it, a block up, or down a drop of up to three. */
    private BlockPos step(BlockPos p, BlockPos side) {
        if (standable(side)) return side;
        if (free(p.above(2)) && standable(side.above())) return side.above();
        if (!free(side) || !free(side.above())) return null;
        for (int down = 1; down <= 3; down++) {
            if (standable(side.below(down))) return side.below(down);
            if (!free(side.below(down))) return null;
        }
        return null;
    }
    private boolean standable(BlockPos p) { return free(p) && free(p.above()) && level.getBlockState(p.below()).blocksMotion(); }
    private boolean free(BlockPos p) {
        var state = level.getBlockState(p);
        return state.getCollisionShape(level, p).isEmpty() || state.getBlock() instanceof DoorBlock door && door.type().canOpenByHand();
    }
    /**
     * Empty here, so a changed world never reroutes the mob; Minecraft recomputes the path.
     */
    public void recomputePath() {}
    /**
     * Ignored here, unlike Minecraft.
     */
    public void setMaxVisitedNodesMultiplier(float multiplier) {}
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
}
