// Stand-in for Minecraft's PathNavigation: keeps the target it was given and searches no paths; while a target is set,
// each tick steers the mob's move control straight at it, and the navigation is done once the mob stands there.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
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
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    protected PathFinder createPathFinder(int maxVisitedNodes) { return null; }

    public boolean moveTo(double x, double y, double z, double speed) { return moveToPos(BlockPos.containing(x, y, z), speed); }
    public boolean moveTo(double x, double y, double z, int accuracy, double speed) { return moveToPos(BlockPos.containing(x, y, z), speed); }
    public boolean moveTo(Entity entity, double speed) { return moveToPos(entity.blockPosition(), speed); }
    public boolean moveTo(Path path, double speed) {
        if (path == null) {
            stop();
            return false;
        }
        this.path = path;
        this.targetPos = path.getTarget();
        this.speedModifier = speed;
        return true;
    }
    private boolean moveToPos(BlockPos pos, double speed) {
        targetPos = pos;
        speedModifier = speed;
        mob.getMoveControl().setWantedPosition(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, speed);
        return true;
    }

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
    }
    public void tick() {
        if (targetPos == null) return;
        double dx = targetPos.getX() + 0.5 - mob.getX(), dz = targetPos.getZ() + 0.5 - mob.getZ();
        if (dx * dx + dz * dz < 0.25 && Math.abs(targetPos.getY() - mob.getY()) < 1.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5, speedModifier);
    }
    public void recomputePath() {}
    public void setMaxVisitedNodesMultiplier(float multiplier) {}
    public void setCanFloat(boolean canFloat) { this.canFloat = canFloat; }
}
