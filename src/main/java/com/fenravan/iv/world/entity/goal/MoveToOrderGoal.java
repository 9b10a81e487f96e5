/*
 * Walks a soldier to its order target at speed 1.2 while it has no attack target, is neither
 * guarding nor patrolling, and is not within 2.5 blocks.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;

public class MoveToOrderGoal extends Goal {
    private final BaseSoldierEntity mob;
    public MoveToOrderGoal(BaseSoldierEntity mob) { this.mob = mob; this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

    @Override public boolean canUse() {
        BlockPos p = mob.getOrderTarget();
        // Without a canContinueToUse override, Goal's default re-runs this test, so the goal ends
        // within 2.5 blocks or once the order clears.
        return p != null && mob.getTarget() == null && !mob.isGuarding() && !mob.isPatrolling() && !mob.blockPosition().closerThan(p, 2.5);
    }

    @Override public void start() {
        GoalTracker.getInstance().onGoalStart(mob.getId(), mob.getName().getString(), "BaseSoldierEntity", "MoveToOrderGoal", mob.level() != null ? mob.level().getGameTime() : 0L);
        BlockPos p = mob.getOrderTarget();
        if (p != null) NavigationCommandRouter.moveToExact(mob, p, 1.2);
    }

    @Override public void stop() { GoalTracker.getInstance().onGoalComplete(mob.getId(), "MoveToOrderGoal", mob.level() != null ? mob.level().getGameTime() : 0L); NavigationCommandRouter.stop(mob); }

    @Override public void tick() {
        BlockPos p = mob.getOrderTarget();
        if (p == null) return;
        // 9.0 is 3 blocks squared, measured to the block centre. Closer, navigation stops; farther
        // and idle, the move is issued again.
        if (mob.distanceToSqr(p.getX()+0.5, p.getY()+0.5, p.getZ()+0.5) < 9.0) {
            NavigationCommandRouter.stop(mob);
        } else if (!mob.getNavigation().isInProgress()) {
            NavigationCommandRouter.moveToExact(mob, p, 1.2);
        }
    }
}
