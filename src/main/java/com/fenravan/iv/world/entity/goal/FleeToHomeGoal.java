/*
 * Drives a worker recently hit by a mob back toward its home. canUse arms it within 200 ticks of
 * the hit, or 20 while sleeping, and refuses by day once the worker is already inside the home. By
 * day the target is the home block. At night, start aims at the nearest dining table inside the
 * home structure and falls back to the home block. A night arrival while the hit is under 60 ticks
 * old sets fleePhase to 1 and clears the target, and tick then picks a point 15 blocks away from
 * the attacker. Each target goes to smart navigation first, with NavigationCommandRouter as the
 * fallback.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.entity.BlockEntity;

public class FleeToHomeGoal extends Goal {
    private final BaseWorkerEntity worker;
    private BlockPos homePos;
    private BlockPos fleeTargetPos;
    /**
     * Counts consecutive stuck results in canContinueToUse; any non-stuck result sets it back to
     * zero.
     */
    private int stuckTimer = 0;
    private int safetyTimer = 0;
    /**
     * Records whether the current target was accepted by smart navigation, which decides how tick
     * and the stuck check drive movement.
     */
    private boolean usingSmartNav = false;
    private boolean isNightFlee = false;
    /**
     * 0 for the first leg toward the home, 1 for the second night leg away from the attacker; only
     * start sets it back to 0, stop leaves it as is.
     */
    private int fleePhase = 0;
    
    /**
     * All limits are in ticks against tickCount. While awake the 200-tick hurt window runs out
     * before 300 stuck checks unless a new hit refreshes the timestamp.
     */
    private static final int MAX_STUCK_TIME = 300;
    private static final int SAFETY_TIMEOUT = 200;
    private static final int SLEEPING_HIT_TIMEOUT = 20;
    /**
     * Used with closerThan, which is strict, so arrival means a squared distance under 4.
     */
    private static final double ARRIVAL_DISTANCE = 2.0;
    private static final double FLEE_SPEED = 1.2;
    
    public FleeToHomeGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }
    
    /**
     * Checks whether the worker is inside the home structure,
     * falling back to a linear distance check around the home block.
     */
    private boolean isInsideHome(ServerLevel level, BlockPos workerPos, BlockPos homePos) {
        // When the block at homePos is not a home block entity, the 10-block radius below decides
        // instead.
        BlockEntity be = level.getBlockEntity(homePos);
        if (be instanceof VillagersHomeBlockEntity home) {
            return home.isInsideStructure(workerPos);
        }
        
        // Fallback: within 10 blocks of the home block
        return workerPos.closerThan(homePos, 10.0);
    }
    
    private boolean isNightTime(ServerLevel level) {
        return DayNightDetector.isNight(level);
    }
    
    @Override
    public boolean canUse() {
        if (!(worker.level() instanceof ServerLevel serverLevel)) return false;
        
        long lastHurtTime = getLastHurtTime(worker);
        long currentTime = worker.tickCount;
        
        // Refreshed on every canUse, so start always navigates toward the worker's current home.
        homePos = worker.getHome();
        if (homePos == null) {
            return false;
        }
        
        // Zero means no recorded hit (see getLastHurtTime); a timestamp ahead of tickCount is
        // rejected too.
        if (lastHurtTime == 0 || currentTime < lastHurtTime) {
            return false;
        }
        
        // Captured once here and kept for the whole run; start, canContinueToUse and stop all
        // branch on it.
        isNightFlee = isNightTime(serverLevel);
        
        // A sleeping worker skips the inside-home check, so a hit in bed within 20 ticks still
        // triggers the goal.
        if (worker.isSleeping()) {
            if (currentTime - lastHurtTime > SLEEPING_HIT_TIMEOUT) {
                return false;
            }
        } else {
            if (currentTime - lastHurtTime > SAFETY_TIMEOUT) {
                return false;
            }
            boolean isInsideHome = isInsideHome(serverLevel, worker.blockPosition(), homePos);
            
            if (isInsideHome) {
                // At night the goal may start even inside the home, so the worker can still walk
                // to a dining table.
                if (isNightFlee && fleePhase == 0) {
                    return true;
                }
                return false;
            }
        }
        
        return true;
    }
    
    @Override
    public boolean canContinueToUse() {
        if (!(worker.level() instanceof ServerLevel serverLevel)) return false;
        
        // During a night flee, sleeping does not end the goal.
        if (!isNightFlee) {
            if (worker.isSleeping()) {
                return false;
            }
        }
        
        if (fleeTargetPos != null && worker.blockPosition().closerThan(fleeTargetPos, ARRIVAL_DISTANCE)) {
            if (isNightFlee && fleePhase == 0) {
                long lastHurtTime = getLastHurtTime(worker);
                long currentTime = worker.tickCount;
                // Example: hit at tick 1000, table reached at 1040, 40 < 60, so phase 1 starts and
                // tick chooses a flee point; reached at 1070 the goal ends. Any phase 1 arrival
                // ends it.
                if (currentTime - lastHurtTime < 60) {
                    fleePhase = 1;
                    fleeTargetPos = null;
                    return true;
                }
            }
            return false;
        }
        
        if (homePos != null) {
            boolean isInsideHome = isInsideHome(serverLevel, worker.blockPosition(), homePos);
            // A day flee ends on entering the home; a night flee keeps going to its table or flee
            // point.
            if (isInsideHome && !isNightFlee) {
                return false;
            }
        }
        
        long lastHurtTime = getLastHurtTime(worker);
        long currentTime = worker.tickCount;
        
        if (lastHurtTime == 0 || currentTime < lastHurtTime) {
            return false;
        }
        
        if (currentTime - lastHurtTime > SAFETY_TIMEOUT) {
            return false;
        }
        
        SmartNavigationManager nav = worker.getSmartNavigation();
        boolean isStuck;
        
        // Stuck means smart navigation failed, or movement is idle while still 2 or more blocks
        // from the target. A null target counts as stuck only through hasFailed.
        if (usingSmartNav && nav != null) {
            isStuck = nav.hasFailed() || (!nav.isNavigating() && fleeTargetPos != null &&
                      !worker.blockPosition().closerThan(fleeTargetPos, ARRIVAL_DISTANCE));
        } else {
            isStuck = !worker.getNavigation().isInProgress() && fleeTargetPos != null &&
                      !worker.blockPosition().closerThan(fleeTargetPos, ARRIVAL_DISTANCE);
        }
        
        if (isStuck) {
            stuckTimer++;
            if (stuckTimer > MAX_STUCK_TIME) {
                return false;
            }
        } else {
            stuckTimer = 0;
        }
        
        return true;
    }
    
    @Override
    public void start() {
        stuckTimer = 0;
        safetyTimer = 0;
        usingSmartNav = false;
        fleePhase = 0;
        GoalTracker.getInstance().onGoalStart(worker.getId(), worker.getWorkerName(),
                worker.getClass().getSimpleName(), "FleeToHomeGoal",
                worker.level() != null ? worker.level().getGameTime() : 0L);
        if (!(worker.level() instanceof ServerLevel serverLevel)) return;
        
        if (isNightFlee) {
            worker.startFleeingAtNight();
            
            fleeTargetPos = findDiningTableInHome(serverLevel, homePos);
            if (fleeTargetPos == null) {
                fleeTargetPos = homePos;
            }
        } else {
            fleeTargetPos = homePos;
        }
        
        if (fleeTargetPos != null) {
            navigateToTarget(fleeTargetPos);
        }
    }
    
    /**
     * Picks the table with the smallest squared distance to the worker's block; the strict
     * comparison keeps the first of equal ones. Returns null without a home block entity or with
     * no tables.
     */
    private BlockPos findDiningTableInHome(ServerLevel level, BlockPos homePos) {
        BlockEntity be = level.getBlockEntity(homePos);
        if (be instanceof VillagersHomeBlockEntity home) {
            List<BlockPos> tables = home.findDiningTablesInStructure();
            if (!tables.isEmpty()) {
                BlockPos nearest = null;
                double nearestDist = Double.MAX_VALUE;
                for (BlockPos table : tables) {
                    double dist = worker.blockPosition().distSqr(table);
                    if (dist < nearestDist) {
                        nearestDist = dist;
                        nearest = table;
                    }
                }
                return nearest;
            }
        }
        return null;
    }
    
    /**
     * Finds a position further away from the attacker,
     * or returns the home position if none is found.
     */
    private BlockPos findFurtherFleePoint(ServerLevel level) {
        if (worker.getLastHurtByMob() != null) {
            BlockPos attackerPos = worker.getLastHurtByMob().blockPosition();
            
            // Calculate direction away from attacker
            int dx = worker.blockPosition().getX() - attackerPos.getX();
            int dz = worker.blockPosition().getZ() - attackerPos.getZ();
            
            // Example: worker at x=10, z=0 and attacker at x=7, z=4 give dx=3, dz=-4, len=5, so
            // the offset becomes (9, 0, -12).
            double len = Math.sqrt(dx * dx + dz * dz);
            if (len > 0) {
                // Move 15 blocks away from attacker
                double fleeDistance = 15.0;
                // The cast truncates toward zero, so the offset can fall slightly short of 15
                // blocks.
                dx = (int) ((dx / len) * fleeDistance);
                dz = (int) ((dz / len) * fleeDistance);
            } else {
                // Worker and attacker share a column, so the flee falls back to 15 blocks along
                // +x.
                dx = 15;
                dz = 0;
            }
            
            BlockPos fleePoint = worker.blockPosition().offset(dx, 0, dz);
            
            // Find walkable ground level
            for (int y = -5; y <= 5; y++) {
                BlockPos checkPos = fleePoint.offset(0, y, 0);
                if (level.getBlockState(checkPos.below()).isSolidRender(level, checkPos.below()) &&
                    level.getBlockState(checkPos).isAir()) {
                    return checkPos;
                }
            }
        }
        
        // Reached with no attacker or no standable spot in the column.
        return homePos;
    }
    
    private void navigateToTarget(BlockPos target) {
        // A false return means smart navigation did not take the target, so the router moves the
        // worker at FLEE_SPEED.
        usingSmartNav = worker.smartNavigateToHome(target);
        if (!usingSmartNav) {
            NavigationCommandRouter.moveToDynamic(worker, target, FLEE_SPEED);
        }
    }
    
    @Override
    public void tick() {
        // A null target is filled only in night phase 1, right after canContinueToUse cleared it;
        // otherwise tick does nothing.
        if (fleeTargetPos == null) {
            if (isNightFlee && fleePhase == 1 && worker.level() instanceof ServerLevel serverLevel) {
                fleeTargetPos = findFurtherFleePoint(serverLevel);
                if (fleeTargetPos != null) {
                    navigateToTarget(fleeTargetPos);
                }
            }
            return;
        }
        
        safetyTimer++;
        
        if (usingSmartNav) {
            // On arrival tick returns at once and leaves the finish to canContinueToUse.
            boolean arrived = worker.tickSmartNavigation();
            if (arrived) {
                return;
            }
            
            SmartNavigationManager nav = worker.getSmartNavigation();
            if (nav != null && nav.hasFailed()) {
                // Once smart navigation fails, this run stays on the router path for the rest of
                // the goal.
                usingSmartNav = false;
                NavigationCommandRouter.moveToDynamic(worker, fleeTargetPos, FLEE_SPEED);
            }
        } else {
            if (!worker.getNavigation().isInProgress()) {
                // The router move is issued again whenever the vanilla navigation has gone idle.
                NavigationCommandRouter.moveToDynamic(worker, fleeTargetPos, FLEE_SPEED);
            }
        }
    }
    
    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(worker.getId(), "FleeToHomeGoal",
                worker.level() != null ? worker.level().getGameTime() : 0L);
        // Both navigators are stopped, whichever one was in use.
        worker.stopSmartNavigation();
        NavigationCommandRouter.stop(worker);
        stuckTimer = 0;
        safetyTimer = 0;
        usingSmartNav = false;
        if (isNightFlee) {
            // Matches startFleeingAtNight from start, since isNightFlee does not change during a
            // run.
            worker.stopFleeingAtNight();
        }
    }
    
    private long getLastHurtTime(BaseWorkerEntity worker) {
        int timestamp = worker.getLastHurtByMobTimestamp();
        // Non-positive timestamps map to 0, which both checks read as never hurt.
        return timestamp > 0 ? (long) timestamp : 0L;
    }
}
