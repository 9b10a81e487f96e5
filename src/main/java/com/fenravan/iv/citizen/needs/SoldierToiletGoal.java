/*
 * Runs a soldier's toilet break when its needs report one and it has no target. It records its
 * block position, finds a nearby log with air on its +X side, walks there, waits 40 ticks, calls
 * needs.useToilet(), then walks back to within 3 blocks of the recorded spot. The ToiletState
 * value picks which step tick() runs, and canContinueToUse() ends the goal once the state is DONE
 * or IDLE. If no tree is found, the need is still cleared and the goal finishes at once.
 */
package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal for soldiers to go to a tree, stand next to its trunk,
 * and "use the toilet" (text debug only).
 */
public class SoldierToiletGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierToiletGoal.class);
    
    private final BaseSoldierEntity soldier;
    private final CitizenNeeds needs;
    
    private BlockPos targetTree = null;
    private BlockPos savedPosition = null;  // Return here after toilet break
    /**
     * Kept across runs because stop() does not clear it; findNearestTree() reuses it only while
     * the block one step -X is still a log and the spot itself is air.
     */
    private BlockPos cachedTree = null; // Stand position of the last tree found
    private ToiletState state = ToiletState.IDLE;
    private int actionTicks = 0;
    /**
     * Only counts down while no target is set, so it delays a new search, not movement.
     */
    private int searchCooldown = 0;  // Prevent spamming searches
    
    // Constants
    private static final int TOILET_DURATION = 40; // 2 seconds in fake toilet
    /**
     * With dy from -4 to 6, a full scan checks 21 x 11 x 21 = 4851 positions.
     */
    private static final int SEARCH_RADIUS = 10;
    private static final int SEARCH_COOLDOWN = 100;

    private enum ToiletState {
        IDLE,
        GOING_TO_TREE,
        USING_TOILET,
        RETURNING,    // Going back to saved position
        DONE
    }

    public SoldierToiletGoal(BaseSoldierEntity soldier, CitizenNeeds needs) {
        this.soldier = soldier;
        this.needs = needs;
        // MOVE and LOOK mark this goal as using movement and looking, so the goal selector keeps
        // other goals that claim those flags from running alongside it.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (soldier.isDeadOrDying()) {
            return false;
        }

        if (needs == null) return false;
        
        // Don't toilet while in combat
        if (soldier.getTarget() != null) {
            return false;
        }
        
        return needs.needsToiletBreak();
    }

    @Override
    public void start() {
        this.state = ToiletState.GOING_TO_TREE;
        this.actionTicks = 0;
        // Reset to 0 so the first tick in GOING_TO_TREE searches right away instead of waiting.
        this.searchCooldown = 0;
        this.targetTree = null;
        this.savedPosition = soldier.blockPosition();
        GoalTracker.getInstance().onGoalStart(
            soldier.getId(), soldier.getName().getString(),
            soldier.getClass().getSimpleName(), "SoldierToiletGoal",
            soldier.level() != null ? soldier.level().getGameTime() : 0);
        LOGGER.debug("SoldierToiletGoal started for Soldier {}", soldier.getId());
    }

    @Override
    public void tick() {
        Level level = soldier.level();
        if (level == null) return;

        switch (state) {
            case GOING_TO_TREE -> tickGoingToTree();
            case USING_TOILET -> tickUsingToilet();
            case RETURNING -> tickReturning();
            // DONE keeps stopping navigation each tick until canContinueToUse() returns false and
            // the goal is stopped.
            case DONE -> NavigationCommandRouter.stop(soldier);
            default -> { /* IDLE - do nothing */ }
        }
    }

    private void tickGoingToTree() {
        if (targetTree == null) {
            if (searchCooldown > 0) {
                searchCooldown--;
                return;
            }
            targetTree = findNearestTree();
            // Set whether or not a tree was found; a failed search ends the goal on the next lines
            // anyway.
            searchCooldown = SEARCH_COOLDOWN;
            
            if (targetTree == null) {
                // If no tree found, just "hold it" and give up to avoid stucking the goal
                needs.useToilet();
                state = ToiletState.DONE;
                return;
            }
        }

        // On arrival, navigation is stopped and a 40-tick counter starts for USING_TOILET.
        if (NavigationCommandRouter.isAtInteraction(soldier, targetTree)) {
            state = ToiletState.USING_TOILET;
            actionTicks = TOILET_DURATION;
            NavigationCommandRouter.stop(soldier);
        } else {
            // Keep pushing if navigation stopped
            if (soldier.getNavigation().isDone()) {
                // A move is issued only when the current path is finished, so the route is not
                // rebuilt every tick.
                NavigationCommandRouter.moveToInteraction(soldier, targetTree, 1.0);
            }
        }
    }

    private void tickUsingToilet() {
        // Decrement comes before the check, so a counter of 40 reaches 0 on the 40th tick in this
        // state.
        actionTicks--;
        if (actionTicks <= 0) {
            // Done
            needs.useToilet();
            LOGGER.debug("Soldier {} used outdoor toilet near tree", soldier.getId());
            
            // Return to saved position if we know it
            if (savedPosition != null) {
                state = ToiletState.RETURNING;
            } else {
                state = ToiletState.DONE;
            }
        }
    }

    /**
     * Arrival uses squared block distance below 9, so an offset of (2,0,2), with distSqr 8, counts
     * as home, while (3,0,0), with distSqr 9, keeps walking.
     */
    private void tickReturning() {
        // Check if arrived at saved position (within 3 blocks)
        if (savedPosition == null || soldier.blockPosition().closerThan(savedPosition, 3.0)) {
            state = ToiletState.DONE;
            NavigationCommandRouter.stop(soldier);
            return;
        }
        
        // Keep pushing back if navigation stopped
        if (soldier.getNavigation().isDone()) {
            NavigationCommandRouter.moveToExact(soldier, savedPosition, 1.0);
        }
    }

    /**
     * Returns the air block on the +X side of the chosen log, which is where the soldier stands,
     * not the log itself, and stores it in cachedTree.
     */
    private BlockPos findNearestTree() {
        Level level = soldier.level();
        if (level == null) return null;

        // Check if cached tree is still valid
        if (cachedTree != null && level.isLoaded(cachedTree)) {
             // The cache check does not repeat the dirt and leaves test that the full scan
             // applies.
             if (level.getBlockState(cachedTree.offset(-1, 0, 0)).is(BlockTags.LOGS)
                 && level.getBlockState(cachedTree).isAir()) {
                 return cachedTree;
             }
             // Invalid, clear cache
             cachedTree = null;
        }

        BlockPos soldierPos = soldier.blockPosition();
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // Simple 3D scan for tree trunks (LOGS)
        // X/Z: -10 to 10 (21x21 blocks)
        // Y: -4 to 6 - wider Y range for tall trees
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dy = -4; dy <= 6; dy++) {
                for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                    BlockPos checkPos = soldierPos.offset(dx, dy, dz);
                    
                    if (!level.isLoaded(checkPos)) continue;

                    BlockState blockState = level.getBlockState(checkPos);
                    if (blockState.is(BlockTags.LOGS)) {
                        // Skip logs standing on dirt or leaves
                        BlockState below = level.getBlockState(checkPos.below());
                        // In a trunk rising from dirt, the lowest log is rejected, while the log
                        // above it stands on a log and qualifies.
                        if (!below.is(BlockTags.DIRT) && !below.is(BlockTags.LEAVES)) {
                            // Target the position on the +X side of this log
                            BlockPos standPos = checkPos.offset(1, 0, 0); 
                            if (level.getBlockState(standPos).isAir()) {
                                // Squared distances are compared with a strict less-than, so on a
                                // tie the first spot in dx, dy, dz scan order wins. For example,
                                // (2,0,0) at 4 beats (0,1,2) at 5.
                                double dist = soldierPos.distSqr(standPos);
                                if (dist < nearestDist) {
                                    nearestDist = dist;
                                    nearest = standPos.immutable();
                                }
                            }
                        }
                    }
                }
            }
        }
        
        // Overwritten on every full scan, including with null when nothing qualifies.
        cachedTree = nearest;
        return nearest;
    }

    @Override
    public boolean canContinueToUse() {
        if (soldier.isDeadOrDying()) {
            return false;
        }
        if (soldier.getTarget() != null) {
            return false;
        }
        
        // True only in GOING_TO_TREE, USING_TOILET or RETURNING.
        return state != ToiletState.DONE && state != ToiletState.IDLE;
    }

    @Override
    public void stop() {
        NavigationCommandRouter.stop(soldier);
        GoalTracker.getInstance().onGoalComplete(
            soldier.getId(), "SoldierToiletGoal",
            soldier.level() != null ? soldier.level().getGameTime() : 0);
        soldier.getNavigation().stop();
        state = ToiletState.IDLE;
        // savedPosition is left as is here; start() overwrites it on the next run.
        targetTree = null;
    }

}
