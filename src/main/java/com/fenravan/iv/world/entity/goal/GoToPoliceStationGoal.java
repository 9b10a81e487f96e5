package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.crime.PoliceBroadcastManager;
import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.EntryPointRegistry;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.entity.PoliceOfficerEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Goal that makes police officers travel to their station at the start of their shift.
 * <p>
 * Once at the station, the officer is considered to be "checked in" and will not
 * make the journey again until the next day.
 * <p>
 * The officer uses {@link NavigationCommandRouter} for pathfinding to the station.
 */
public class GoToPoliceStationGoal extends Goal {
    /**
     * Officers check in at most once per day, within ticks 0 to 3000 of the day, and the check-in
     * flag resets when the day number changes.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(GoToPoliceStationGoal.class);
    
    private final PoliceOfficerEntity police;
    private boolean arrivedAtStationToday = false;
    /**
     * -1 never matches a real day, so the first canUse call always resets the daily state.
     */
    private int lastCheckedDay = -1;
    private int stuckTicks = 0;
    private int pathRetryCount = 0;
    private BlockPos checkInTarget;
    
    /** Ticks without progress before a path retry is counted */
    private static final int MAX_STUCK_TICKS = 400;
    /** Max number of distinct retries */
    private static final int MAX_PATH_RETRIES = 5;
    
    private static final double ARRIVAL_DISTANCE = 4.0;
    
    private static final long MORNING_START = 0L;
    private static final long MORNING_END = 3000L;
    
    public GoToPoliceStationGoal(PoliceOfficerEntity police) {
        this.police = police;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    
    @Override
    public boolean canUse() {
        // Server-side only
        if (police.level().isClientSide) {
            return false;
        }
        
        // Only trigger when on duty
        if (!police.isOnDuty()) {
            return false;
        }
        
        // Do not if sleeping, yield for needs, etc.
        if (police.isSleeping()) {
            return false;
        }
        if (police.shouldYieldForNeeds()) {
            return false;
        }
        
        // No station assigned, nothing to do
        BlockPos stationPos = police.getStationPos();
        if (stationPos == null) {
            return false;
        }
        
        // New day
        int currentDay = getCurrentDay();
        // Resets the daily counters when the day changes. hasArrivedAtStationToday does the same,
        // but leaves the retry counters as they are.
        if (currentDay != lastCheckedDay) {
            lastCheckedDay = currentDay;
            arrivedAtStationToday = false;
            stuckTicks = 0;
            pathRetryCount = 0;
            LOGGER.debug("Police {} - New day {}, reset station check-in", police.getId(), currentDay);
        }
        
        if (arrivedAtStationToday) {
            return false;
        }
        
        // Only start in the morning (first part of day)
        long dayTime = police.level().getDayTime() % 24000L;
        if (dayTime < MORNING_START || dayTime > MORNING_END) {
            // Past the morning window, count today's check-in as done
            if (dayTime > MORNING_END) {
                arrivedAtStationToday = true;
            }
            return false;
        }
        if (isNight()) {
            return false;
        }
        // Don't go to station if following a target criminal
        if (police.getTargetCriminal() != null) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public boolean canContinueToUse() {
        // Stop if officer goes off duty
        if (!police.isOnDuty()) {
            return false;
        }
        
        // Stop if sleeping
        if (police.isSleeping()) {
            return false;
        }
        
        // Stop if officer needs to yield
        if (police.shouldYieldForNeeds()) {
            return false;
        }
        
        // Stop if arrived at station
        if (arrivedAtStationToday) {
            return false;
        }
        
        // Stop if now following a target criminal
        if (police.getTargetCriminal() != null) {
            return false;
        }
        
        // Stop at night
        if (isNight()) {
            return false;
        }
        
        BlockPos stationPos = police.getStationPos();
        if (stationPos == null) {
            return false;
        }
        
        // Stuck too long: count a retry, and give up for today after too many
        if (stuckTicks > MAX_STUCK_TICKS) {
            pathRetryCount++;
            // A give-up marks the day as checked in, which stops further attempts until the next
            // day.
            if (pathRetryCount > MAX_PATH_RETRIES) {
                LOGGER.warn("Police {} gave up reaching station after {} retries", police.getId(), pathRetryCount);
                arrivedAtStationToday = true; // Give up for today
                return false;
            }
            // Reset stuck ticks for another attempt
            stuckTicks = 0;
        }
        
        return true;
    }
    
    @Override
    public void start() {
        BlockPos stationPos = police.getStationPos();
        if (stationPos == null) {
            return;
        }
        
        GoalTracker.getInstance().onGoalStart(police.getId(), police.getOfficerName(), police.getClass().getSimpleName(), "GoToPoliceStationGoal", police.level() != null ? police.level().getGameTime() : 0L);
        LOGGER.debug("Police {} starting journey to station at {}", police.getId(), stationPos);
        checkInTarget = navigateToStation(stationPos);
    }
    
    @Override
    public void tick() {
        BlockPos stationPos = police.getStationPos();
        if (stationPos == null) {
            return;
        }
        
        // An entry point or approach spot needs to be reached within 2 blocks. The bare station
        // anchor allows 4.
        BlockPos arrivalTarget = checkInTarget != null ? checkInTarget : stationPos;
        double distSq = police.blockPosition().distSqr(arrivalTarget);
        double arrivalDistance = checkInTarget != null ? 2.0 : ARRIVAL_DISTANCE;
        
        // The distance is compared squared. With the 4-block radius, that means distSq of 16 or
        // less counts as arrival.
        if (distSq <= arrivalDistance * arrivalDistance) {
            arrivedAtStationToday = true;
            LOGGER.info("Police {} arrived at station, ready for patrol", police.getId());
            
            if (police.level() instanceof ServerLevel serverLevel) {
                PoliceBroadcastManager.broadcast(serverLevel, police,
                    PoliceBroadcastManager.PoliceMessage.OFFICER_CHECKIN,
                    police.getOfficerName());
            }
            NavigationCommandRouter.stop(police);
            return;
        }
        
        if (!NavigationCommandRouter.isInProgress(police) && distSq > arrivalDistance * arrivalDistance) {
            stuckTicks++;
            // While idle short of the target, the goal asks for a new path every 20 ticks, about
            // once a second.
            if (stuckTicks % 20 == 0) {
                checkInTarget = navigateToStation(stationPos);
            }
        } else {
            stuckTicks = 0;
        }
        
        police.getLookControl().setLookAt(
            stationPos.getX() + 0.5,
            stationPos.getY() + 1.0,
            stationPos.getZ() + 0.5
        );
    }
    
    @Override
    public void stop() {
        NavigationCommandRouter.stop(police);
        GoalTracker.getInstance().onGoalComplete(police.getId(), "GoToPoliceStationGoal", police.level() != null ? police.level().getGameTime() : 0L);
        stuckTicks = 0;
        // The daily flag is kept here on purpose; only the day change clears it.
        checkInTarget = null;
        // Note: We do NOT reset arrivedAtStationToday here even if this goal
        // is interrupted - the reset only happens on a new day.
    }
    
    /**
     * Returns the exact spot used for the arrival check, or null when only the station anchor was
     * given to the router.
     */
    private BlockPos navigateToStation(BlockPos stationPos) {
        if (police.level() instanceof ServerLevel serverLevel) {
            EntryPointRegistry.EntryPoint entry = EntryPointRegistry
                .get(serverLevel)
                .findNearestHorizontalEntry(stationPos, police.blockPosition());
            
            // A horizontal entry point comes first, then a free spot near the station, then the
            // station block as an anchor.
            if (entry != null) {
                NavigationCommandRouter.moveToDoorway(police, entry.pos(), 0.8);
                return entry.pos();
            }
        }

        BlockPos targetPos = findValidApproachPosition(stationPos);
        if (targetPos != null) {
            NavigationCommandRouter.moveToExact(police, targetPos, 0.8);
            return targetPos;
        }

        NavigationCommandRouter.moveToAnchor(police, stationPos, 0.8);
        return null;
    }
    
    private BlockPos findValidApproachPosition(BlockPos stationPos) {
        // Scans the 5x5 square at station height row by row and returns the first spot with a
        // solid floor and two air blocks above it.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos checkPos = stationPos.offset(dx, 0, dz);

                if (isValidStandingPosition(checkPos)) {
                    return checkPos;
                }
            }
        }
        return null;
    }

    private boolean isValidStandingPosition(BlockPos pos) {
        Level level = police.level();
        BlockState stateBelow = level.getBlockState(pos.below());
        BlockState stateAt = level.getBlockState(pos);
        BlockState stateAbove = level.getBlockState(pos.above());

        return stateBelow.isSolid() && stateAt.isAir() && stateAbove.isAir();
    }
    
    private int getCurrentDay() {
        return (int) (police.level().getDayTime() / 24000L);
    }

    private boolean isNight() {
        if (police.level() == null) return false;
        long dayTime = police.level().getDayTime() % 24000L;
        // Night runs from tick 13000 up to, but not including, 23000 of each day.
        return dayTime >= 13000 && dayTime < 23000;
    }
    
    /**
     * Returns whether this officer has arrived at the station today,
     * resetting the state when the day has changed.
     */
    public boolean hasArrivedAtStationToday() {
        // Automatically reset state if day has changed since last check
        int currentDay = getCurrentDay();
        if (currentDay != lastCheckedDay) {
            lastCheckedDay = currentDay;
            arrivedAtStationToday = false;
        }
        return arrivedAtStationToday;
    }
    
    /**
     * Manually marks this officer as having/not having arrived at the station today.
     */
    public void setArrivedAtStationToday(boolean arrived) {
        this.arrivedAtStationToday = arrived;
        // Ties the value to the current day, so it is not reset at the next check on the same day.
        this.lastCheckedDay = getCurrentDay();
    }
}
