package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VillagerStateManager - Central state machine for villager daily routine.
 * 
 * States:
 * - SLEEPING: Night time, villager sleeps in bed
 * - WAKING_UP: Just woke up, transitioning to morning routine
 * - MORNING_HYGIENE: Washing, toilet, getting ready
 * - BREAKFAST: Eating
 * - GOING_TO_WORK: Walking to assigned workplace
 * - WORKING: Executing assigned job
 * - FOOD_BREAK: On break to eat during work hours
 * - TOILET_BREAK: On break to use toilet during work hours
 * - GOING_HOME: Walking back to home at night
 * - IDLE: Fallback for edge cases
 */
public class VillagerStateManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(VillagerStateManager.class);
    
    /**
     * Enumeration of villager daily states.
     * States are ordered by typical daily progression.
     */
    public enum VillagerDailyState {
        SLEEPING,           // Night time, in bed
        WAKING_UP,          // Transition state after dawn
        MORNING_HYGIENE,    // Washing + toilet
        BREAKFAST,          // Eating
        GOING_TO_WORK,      // Walking to workplace
        WORKING,            // Doing assigned job
        FOOD_BREAK,         // On break to eat
        TOILET_BREAK,       // On break to use toilet
        GOING_HOME,         // Walking back to home at night
        IDLE;               // Fallback state
        
        /**
         * Get the maximum duration (in game ticks) that this state should last.
         * After this duration, the state should force transition to the next logical state.
         */
        public long getMaxDuration() {
            // Durations are in game ticks at 20 per second, so 1200 is one minute; Long.MAX_VALUE
            // tells checkTimeout never to time the state out.
            return switch (this) {
                case WAKING_UP -> 40;           // 2 seconds max to wake
                case MORNING_HYGIENE -> 4800;   // 4 minutes max for hygiene routine
                case BREAKFAST -> 3600;         // 3 minutes max for breakfast
                case GOING_TO_WORK -> 2400;     // 2 minutes max to reach workplace
                case FOOD_BREAK -> 1200;        // 1 minute max food break
                case TOILET_BREAK -> 1200;      // 1 minute max toilet break
                case GOING_HOME -> 2400;        // 2 minutes max to reach home
                case WORKING -> Long.MAX_VALUE; // No timeout for working (indefinite)
                case SLEEPING -> Long.MAX_VALUE; // No timeout for sleeping
                case IDLE -> Long.MAX_VALUE;    // No forced timeout
            };
        }
        
        /**
         * Get the state this should timeout to if it gets stuck.
         * This ensures a logical progression rather than resetting to SLEEPING.
         */
        public VillagerDailyState getTimeoutTarget() {
            return switch (this) {
                case WAKING_UP -> MORNING_HYGIENE;     // Skip to hygiene if waking up too long
                case MORNING_HYGIENE -> BREAKFAST;     // Skip to breakfast if hygiene takes too long
                case BREAKFAST -> GOING_TO_WORK;       // Skip to work if breakfast stalls
                case GOING_TO_WORK -> WORKING;         // Assume at work if walking too long
                case FOOD_BREAK -> WORKING;            // Return to work if food break too long
                case TOILET_BREAK -> WORKING;          // Return to work if toilet break too long
                case GOING_HOME -> SLEEPING;           // Assume home when stuck at night
                // SLEEPING, WORKING and IDLE map to themselves; their max duration is
                // Long.MAX_VALUE, so this target is never used for them.
                default -> this;                        // Others handled by night detection
            };
        }
    }
    
    private final BaseWorkerEntity worker;
    
    // Current state
    private VillagerDailyState state = VillagerDailyState.IDLE;
    
    // Previous state (for return-to-work after breaks)
    private VillagerDailyState previousState = VillagerDailyState.IDLE;
    
    // Tick when current state started (for timeout detection)
    private long stateStartTick = 0;
    
    // Flag to restore stateStartTick on first tick after world load (NBT has no level ref during load)
    private boolean needsWorldLoadInit = false;
    
    // Temporarily stored ticksInState from NBT (restored on first onWorldLoad tick)
    private long pendingTicksInState = 0;
    
    public VillagerStateManager(BaseWorkerEntity worker) {
        this.worker = worker;
    }
    
    /**
     * Restore stateStartTick from saved ticksInState - call once on first onWorldLoad tick.
     * Must be called from a level-available context (not from NBT deserialization).
     */
    public void onWorldLoad() {
        if (worker.level() == null) return;
        if (!needsWorldLoadInit) return;
        
        long currentTick = worker.level().getGameTime();
        // Rebuilding from elapsed time keeps timeouts running across a reload; for example, saved
        // 500 ticks in state and current game time 10000 gives stateStartTick 9500.
        stateStartTick = currentTick - pendingTicksInState;
        needsWorldLoadInit = false;
        LOGGER.debug("[STATE] Worker {} world load init: restored stateStartTick={} (pending={})", 
            worker.getId(), stateStartTick, pendingTicksInState);
    }
    
    /**
     * Get current state.
     */
    public VillagerDailyState getState() {
        return state;
    }
    
    /**
     * Get previous state (for detecting transitions).
     */
    public VillagerDailyState getPreviousState() {
        return previousState;
    }
    
    /**
     * Get the tick when the current state started.
     */
    public long getStateStartTick() {
        return stateStartTick;
    }
    
    /**
     * Get ticks passed in current state.
     * Returns 0 if level is not available (e.g., during NBT loading).
     */
    public long getTicksInCurrentState() {
        // Return 0 if level not available
        // This prevents crashes when loading from NBT before entity is fully spawned
        if (worker.level() == null) {
            return 0;
        }
        
        return worker.level().getGameTime() - stateStartTick;
    }
    
    /**
     * Transition to a new state.
     * Resets state start tick and logs the transition.
     */
    public void setState(VillagerDailyState newState) {
        if (newState == state) {
            return; // No-op if already in this state
        }
        
        // Without a level the start tick becomes 0, so elapsed time is measured from game time 0
        // until the state changes again.
        long currentTick = worker.level() != null ? worker.level().getGameTime() : 0;
        // Day time keeps growing across days, so % 24000 gives the tick within the current day.
        long dayTick = worker.level() != null ? worker.level().getDayTime() % 24000 : 0;
        
        LOGGER.info("[STATE] Worker {} ({}): {} -> {} (dayTick={}, wasInStateFor={}t)",
            worker.getId(), worker.getWorkerName(), 
            state, newState,
            dayTick,
            (currentTick - stateStartTick));
        
        // previousState is what endBreak looks at, so starting a break from WORKING records
        // WORKING as the state to go back to.
        previousState = state;
        state = newState;
        stateStartTick = currentTick;
    }
    
    /**
     * Transition to a break state (food or toilet) from working state.
     */
    public void startBreak(VillagerDailyState breakState) {
        if (breakState != VillagerDailyState.FOOD_BREAK && 
            breakState != VillagerDailyState.TOILET_BREAK) {
            LOGGER.warn("[STATE] Worker {}: startBreak called with non-break state {}",
                worker.getId(), breakState);
            return;
        }
        
        setState(breakState);
    }
    
    /**
     * End current break and return to previous working state.
     */
    public void endBreak() {
        if (state != VillagerDailyState.FOOD_BREAK && 
            state != VillagerDailyState.TOILET_BREAK) {
            LOGGER.warn("[STATE] Worker {}: endBreak called but not in break state (state={})",
                worker.getId(), state);
            return;
        }
        
        // Return to previous routine state, otherwise WORKING
        VillagerDailyState returnState = VillagerDailyState.WORKING;
        if (previousState == VillagerDailyState.MORNING_HYGIENE) {
            returnState = VillagerDailyState.MORNING_HYGIENE;
        } else if (previousState == VillagerDailyState.BREAKFAST) {
            returnState = VillagerDailyState.BREAKFAST;
        } else if (previousState == VillagerDailyState.GOING_TO_WORK) {
            returnState = VillagerDailyState.GOING_TO_WORK;
        } else if (previousState == VillagerDailyState.GOING_HOME) {
            returnState = VillagerDailyState.GOING_HOME;
        }
        
        setState(returnState);
    }
    
    /**
     * Check if currently in a break state.
     * Morning hygiene, breakfast and going to work count as breaks too.
     */
    public boolean isInBreakState() {
        // This counts morning routine states as breaks as well as FOOD_BREAK and TOILET_BREAK,
        // unlike startBreak and endBreak, which accept only the two break states.
        return state == VillagerDailyState.MORNING_HYGIENE ||
               state == VillagerDailyState.BREAKFAST ||
               state == VillagerDailyState.FOOD_BREAK ||
               state == VillagerDailyState.TOILET_BREAK ||
               state == VillagerDailyState.GOING_TO_WORK;
    }
    
    /**
     * Check if in morning routine (waking up, hygiene, breakfast, going to work).
     */
    public boolean isInMorningRoutine() {
        return state == VillagerDailyState.WAKING_UP ||
                state == VillagerDailyState.MORNING_HYGIENE ||
                state == VillagerDailyState.BREAKFAST ||
                state == VillagerDailyState.GOING_TO_WORK;
    }

    public boolean isGoingHomeOrSleeping() {
        return state == VillagerDailyState.GOING_HOME || state == VillagerDailyState.SLEEPING;
    }

    public boolean canInterruptForFood(boolean isCritical) {
        // SLEEPING is highest priority - no interruption
        if (state == VillagerDailyState.SLEEPING) return false;

        // Already on a food/rest goal - don't restart
        if (state == VillagerDailyState.FOOD_BREAK) return false;

        // Morning routine is also high-priority; no interruption
        if (isInMorningRoutine()) {
            return false;
        }

        // WORKING state: allow interruption (critical always wins, non-critical allowed)
        if (isCritical) return true;
        // A critical need may interrupt GOING_HOME or IDLE as well as WORKING; a non-critical one
        // only WORKING.
        return state == VillagerDailyState.WORKING;
    }

    public boolean canInterruptForToilet() {
        // Morning routine is high-priority; hygiene happens in scheduled slots only.
        if (isInMorningRoutine()) {
            return false;
        }

        // WORKING, GOING_HOME, IDLE are safe
        return state == VillagerDailyState.WORKING ||
               state == VillagerDailyState.GOING_HOME ||
               state == VillagerDailyState.IDLE;
    }

    /**
     * Check for timeout in current state and force transition if needed.
     * Called periodically to detect stuck conditions.
     */
    public void checkTimeout() {
        if (worker.level() == null) return;
        long currentTick = worker.level().getGameTime();
        long ticksInState = currentTick - stateStartTick;
        long maxDuration = state.getMaxDuration();
        
        // Check for stuck condition: staying in same state too long
        if (maxDuration != Long.MAX_VALUE && ticksInState > maxDuration) {
            VillagerDailyState target = state.getTimeoutTarget();
            LOGGER.warn("[STATE] Worker {} ({}): TIMEOUT in state {} after {}t, forcing -> {}",
                worker.getId(), worker.getWorkerName(), state, ticksInState, target);
            // Each call makes at most one transition and returns, so a chain of timeouts advances
            // one state per call.
            setState(target);
            return;
        }
        
        // Additional safety: time-of-day based resets
        if (worker.level() instanceof ServerLevel serverLevel) {
            long dayTime = serverLevel.getDayTime() % 24000;
            
            // Force dawn reset (daily reset at sunrise/start of day)
            // Only when stuck in night states, NOT during morning routine
            boolean isDawn = dayTime >= 23000 || dayTime < 100;
            // Only night states are reset at dawn; a worker already in its morning routine is not
            // sent back to WAKING_UP.
            if (isDawn && (state == VillagerDailyState.SLEEPING || state == VillagerDailyState.GOING_HOME)) {
                setState(VillagerDailyState.WAKING_UP);
                LOGGER.info("[STATE] Worker {} ({}): dawn/morning detected (dayTime={}), forcing -> WAKING_UP",
                    worker.getId(), worker.getWorkerName(), dayTime);
                return;
            }

            // Force routine exit the moment night begins, even if movement goals cannot complete.
            if (DayNightDetector.isNight(serverLevel)) {
                if (state == VillagerDailyState.WAKING_UP ||
                    state == VillagerDailyState.MORNING_HYGIENE ||
                    state == VillagerDailyState.BREAKFAST ||
                    state == VillagerDailyState.GOING_TO_WORK ||
                    state == VillagerDailyState.WORKING ||
                    state == VillagerDailyState.FOOD_BREAK ||
                    state == VillagerDailyState.TOILET_BREAK ||
                    state == VillagerDailyState.IDLE) {
                    setState(VillagerDailyState.GOING_HOME);
                    LOGGER.info("[STATE] Worker {} ({}): night started ({}), forcing transition -> GOING_HOME to reset routine/reservations",
                        worker.getId(), worker.getWorkerName(), dayTime);
                    return;
                }
            }

            // World-authoritative timeout for morning routines:
            // If we are clearly past the end of the morning window, these states must not persist.
            long morningEnd = 3000;
            long breakfastGrace = 300; // extra 15s to handle goal flakiness near the boundary
            // After day tick 3000 and before the dawn window, hygiene is cut short at once, while
            // breakfast gets 300 more ticks and ends only after day tick 3300.
            if (dayTime > morningEnd && !isDawn) {
                if (state == VillagerDailyState.MORNING_HYGIENE) {
                    setState(VillagerDailyState.BREAKFAST);
                    LOGGER.info("[STATE] Worker {} ({}): morning window passed ({}), forcing transition -> BREAKFAST to ensure food/water for work",
                        worker.getId(), worker.getWorkerName(), dayTime);
                    return;
                }
                if (state == VillagerDailyState.BREAKFAST && dayTime > morningEnd + breakfastGrace) {
                    // Breakfast is marked done before the move to GOING_TO_WORK.
                    BreakfastGoal.markBreakfastDoneForTimeout(worker);
                    setState(VillagerDailyState.GOING_TO_WORK);
                    LOGGER.info("[STATE] Worker {} ({}): breakfast grace over ({}), forcing -> GOING_TO_WORK (marked as breakfast-done)",
                        worker.getId(), worker.getWorkerName(), dayTime);
                    return;
                }
            }
        }
    }
    
    /**
     * Save state to NBT compound.
     */
    public void save(CompoundTag tag) {
        tag.putString("DailyState", state.name());
        tag.putString("DailyStatePrev", previousState.name());
        
        // Elapsed ticks are saved rather than the start tick, because absolute game time is only
        // meaningful with a level; with no level this stores 0.
        long ticksInState = getTicksInCurrentState();
        tag.putLong("DailyStateTicksInState", ticksInState);
    }

    /**
     * Load state from NBT compound.
     * Only stores data for later restoration in onWorldLoad() - does NOT call
     * worker.level() because it is not available during NBT deserialization.
     */
    public void load(CompoundTag tag) {
        // Load state enums
        if (tag.contains("DailyState")) {
            try {
                state = VillagerDailyState.valueOf(tag.getString("DailyState"));
            } catch (IllegalArgumentException e) {
                // An unknown saved state name falls back to IDLE instead of failing the load.
                state = VillagerDailyState.IDLE;
            }
        }

        if (tag.contains("DailyStatePrev")) {
            try {
                previousState = VillagerDailyState.valueOf(tag.getString("DailyStatePrev"));
            } catch (IllegalArgumentException e) {
                previousState = VillagerDailyState.IDLE;
            }
        }

        // Store ticksInState for later restoration in onWorldLoad() (level not available here)
        // NEVER call worker.level() in load()/fromNBT() - level is null during deserialization
        if (tag.contains("DailyStateTicksInState")) {
            pendingTicksInState = tag.getLong("DailyStateTicksInState");
            needsWorldLoadInit = true;
        } else if (tag.contains("DailyStateStartTick")) {
            pendingTicksInState = 0;
            needsWorldLoadInit = true;
        }
    }
    
    @Override
    public String toString() {
        return String.format("VillagerStateManager[state=%s, prev=%s, ticks=%d]",
            state, previousState, getTicksInCurrentState());
    }
}
