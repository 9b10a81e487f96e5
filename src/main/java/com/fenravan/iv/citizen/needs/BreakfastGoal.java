package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.PlaceSettingBlock;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.fenravan.iv.world.level.block.entity.PlaceSettingBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dedicated breakfast goal for morning and catch-up feeding.
 * - Normal: npc eats breakfast in BREAKFAST state
 * - Catch-up: npc missed breakfast and eats during FOOD_BREAK
 */
public class BreakfastGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(BreakfastGoal.class);
    
    /**
     * The entity this goal drives; every navigation, pose, inventory and needs call in the goal
     * goes through it.
     */
    private final BaseWorkerEntity worker;
    
    /**
     * Phases run roughly in declaration order, but transitions skip ahead: no fridge jumps to
     * GOING_TO_TABLE, no free dining spot goes to WAITING_FOR_TABLE, and catch-up or daytime ends
     * at DONE straight after STANDING_UP. DONE is both the idle value before start() and the value
     * that makes canContinueToUse return false.
     */
    private enum Phase {
        GOING_TO_BEDROOM_DOOR,    // Quick exit from bedroom
        GOING_TO_HOME_CENTER,     // Go to target floor center
        GOING_TO_KITCHEN_DOOR,    // Walk to kitchen door
        GOING_TO_FRIDGE,          // Go to fridge to get food (waits in queue if busy)
        TAKING_FOOD,              // Take food from fridge
        WAITING_FOR_TABLE,        // Waiting for a free dining spot on this floor
        GOING_TO_TABLE,           // Walk to claimed dining table
        SITTING_DOWN,             // Sit on chair (short animation)
        EATING,                   // Eat food/drink (table eating cycle)
        STANDING_UP,              // Stand up from chair
        WAITING_FOR_FLOOR,        // Wait for all floor mates to finish breakfast
        // Jukebox phases (used while it is still night)
        EXITING_KITCHEN,          // Walk out from kitchen door
        GOING_TO_FLOOR_CENTER,    // Walk to target floor center (before jukebox)
        GOING_TO_STAIRCASE_FOR_JUKEBOX, // Cross-floor jukebox staircase
        GOING_TO_JUKEBOX,         // Walk to jukebox position
        WAITING_AT_JUKEBOX,       // Waiting at the jukebox until work time
        DONE
    }
    
    /**
     * Starts as DONE and only becomes a live phase in start(); tick() does nothing for DONE.
     */
    private Phase phase = Phase.DONE;
    /**
     * Chosen by findNearestFridge after the anchor walk and left set for the rest of the run, so
     * stop() can release this worker's queue entry at the same position even when breakfast is cut
     * short.
     */
    private BlockPos fridgePos;
    /**
     * Holds the chair position of the dining spot rather than the table itself; tickStandingUp
     * uses it to place the worker beside the chair, and tickGoingToTable falls back to it when
     * diningSpot is null.
     */
    private BlockPos tablePos;
    /**
     * The claimed spot from the home's dining list; its placeSettingPos is where plate, portion
     * and glass state is read and written while eating. Null means no claim is held.
     */
    private VillagersHomeBlockEntity.DiningSpot diningSpot;
    /**
     * Shared counter for timed steps (fridge animation, fridge-queue log pacing, sitting, eating,
     * standing, jukebox wait); each phase that uses it sets it to 0 on entry.
     */
    private int actionTicks = 0;
    /**
     * Incremented at the top of every tick() and zeroed on arrival at each target; once it passes
     * MAX_NAV_TICKS in a walking phase, tick() retries, teleports or ends breakfast.
     */
    private int navigationTicks = 0;
    /**
     * Result of takeFoodFromFridge: true when the inventory holds any food afterwards, whether it
     * was taken just now or was already carried.
     */
    private boolean hasFoodFromFridge = false;
    /**
     * Set after a bite has called needs.feed so later bites of the same plated item don't feed
     * again; cleared when a new item is plated, a bite comes straight from the inventory, or the
     * plate runs empty.
     */
    private boolean breakfastFoodNeedsApplied = false;
    /**
     * Gate for takeDrinkSipFromGlass; set when prepareBreakfastPlaceSetting finds the glass
     * already filled or fills it, cleared by the sip that drains it.
     */
    private boolean breakfastGlassFilled = false;
    /**
     * The single item lifted at cycle phase 15 and eaten at 42; it is mirrored into
     * setTableFoodItem so the bite shows in the worker's hand.
     */
    private ItemStack breakfastBiteInHand = ItemStack.EMPTY;
    /**
     * True whenever start() ran in a state other than BREAKFAST; the finishing steps then end at
     * DONE instead of going on to floor sync or the jukebox.
     */
    private boolean isCatchUpBreakfast = false;
    /**
     * Only set when start() finds the worker inside a bedroom region; the walk to it is skipped if
     * the worker is already within 2 blocks.
     */
    private BlockPos targetBedroomDoor = null;
    /**
     * Also reused by the jukebox route as the floor-center stop after the worker leaves the
     * kitchen.
     */
    private BlockPos targetHomeCenter = null;      // floor center position
    /**
     * Recomputed from the worker's current position both on the morning anchor walk and again in
     * transitionToJukebox, so the two walks can use different doors.
     */
    private BlockPos targetKitchenDoor = null;
    /**
     * Counts navigation timeouts in the three anchor phases; reset on reaching an anchor and after
     * the emergency teleport.
     */
    private int anchorRetryCount = 0;
    // Jukebox fields
    private BlockPos targetJukebox = null;
    /**
     * Only set when the chosen jukebox is on another floor and the home reports that a staircase
     * is needed.
     */
    private BlockPos targetStaircaseWaypoint = null;
    /**
     * Floor of the chosen jukebox; copied into floorIndex once the staircase waypoint is reached.
     */
    private int targetJukeboxFloor = 0;
    /**
     * Floor used for dining-spot claims, waiting spots and the done set; copied from the worker in
     * start() and changed only on reaching the staircase on the way to a jukebox on another floor.
     */
    private int floorIndex = 0;
    /**
     * Used both while waiting for a table and during floor sync; it may be a reserved chair, which
     * the worker sits on, or a plain floor block, where it stands.
     */
    private BlockPos waitingSpot = null;
    /**
     * Ticks spent in WAITING_FOR_TABLE; zeroed by tickGoingToTable each time it enters that phase.
     */
    private int waitCheckTicks = 0;
    /**
     * True once this worker holds a claim in the home's dining spots; together with diningSpot it
     * tells releaseDiningSpot whether there is anything to vacate.
     */
    private boolean hasDiningSpot = false;
    
    // Timers
    private static final int FRIDGE_WAIT = 30;              // 1.5 sec at fridge
    /**
     * At 90 ticks per eating cycle this is exactly four cycles, matching the four portions a
     * plated item gets and the glass fill level of 4 set before eating.
     */
    private static final int TABLE_EATING_DURATION = 360;   // 18 sec eating at table
    /**
     * Used by both SITTING_DOWN and STANDING_UP, so sitting and standing add 40 ticks around the
     * meal.
     */
    private static final int SIT_STAND_DURATION = 20;       // 1 sec per animation phase
    /**
     * Compared against navigationTicks in tick(); the waiting, animation and two jukebox-route
     * phases listed there are exempt from this limit.
     */
    private static final int MAX_NAV_TICKS = 300;           // 15 sec max navigation
    
    // Resource targets
    private static final int SEARCH_RADIUS = 24;
    /**
     * Food count that takeFoodFromFridge tops the inventory up to; a worker carrying 10 food asks
     * the fridge for 6 more, one carrying 16 or more asks for none.
     */
    private static final int TARGET_FOOD_AMOUNT = 16;
    /**
     * Water counterpart of TARGET_FOOD_AMOUNT, counted over items that CitizenNeeds.isWater
     * accepts.
     */
    private static final int TARGET_WATER_AMOUNT = 16;
    
    /**
     * Measured on waitCheckTicks, so lookups happen at 40, 80 and so on up to 560; the 600-tick
     * limit is checked first, so tick 600 makes no final lookup.
     */
    private static final int TABLE_RECHECK_INTERVAL = 40;   // Re-check every 2 sec
    /**
     * When reached, the worker eats from its inventory where it stands and is recorded as done
     * just like a worker who ate at a table.
     */
    private static final int MAX_TABLE_WAIT = 600;          // 30 sec max wait — then eat standing
    /**
     * Exceeding it ends the goal even if floor mates are still eating; the waiting worker was
     * already added to the done set before it began waiting.
     */
    private static final int MAX_FLOOR_WAIT = 2400;         // 2 min max floor sync wait — then proceed
    /**
     * Number of 300-tick navigation delays in an anchor phase before the worker is teleported onto
     * that anchor.
     */
    private static final int MAX_ANCHOR_RETRIES = 5;
    /**
     * Static and shared by every BreakfastGoal instance: maps a floorKey to the set of worker
     * UUIDs that finished breakfast or were marked done by a timeout. Both map and sets are
     * concurrent collections; entries stay until clearFloorSync empties the whole map.
     */
    private static final java.util.Map<Long, java.util.Set<java.util.UUID>> floorBreakfastDone = new java.util.concurrent.ConcurrentHashMap<>();

    /**
     * Combines the home's packed position with the floor number shifted into the top 16 bits,
     * giving one key per home and floor; floor 0 leaves the packed position as is, floor 1 flips
     * bit 48.
     */
    private static long floorKey(BlockPos homePos, int floor) {
        return homePos.asLong() ^ ((long) floor << 48);
    }

    /**
     * Empties every floor's done set at once; afterwards isBreakfastDone is false for every worker
     * that has a home, so canUse can start breakfast again.
     */
    public static void clearFloorSync() {
        floorBreakfastDone.clear();
    }

    /**
     * Mark a worker as breakfast-done due to timeout (so they skip catch-up breakfast).
     */
    public static void markBreakfastDoneForTimeout(BaseWorkerEntity worker) {
        // This static method has no goal state, so it keys on the worker's current floor index; a
        // worker without a home is not recorded at all.
        BlockPos homePos = worker.getHome();
        if (homePos != null) {
            int floorIndex = worker.getFloorIndex();
            // computeIfAbsent creates the floor's concurrent set on first use, so all finishers on
            // a floor share one set; adding the same UUID again leaves it unchanged.
            floorBreakfastDone.computeIfAbsent(floorKey(homePos, floorIndex), k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                  .add(worker.getUUID());
            LOGGER.info("[BREAKFAST] Worker {} ({}) marked as breakfast-done due to TIMEOUT (skipped catch-up)", worker.getId(), worker.getWorkerName());
        }
    }
    
    /**
     * Ticks spent in WAITING_FOR_FLOOR; it paces the 20-tick mate scan and the 100-tick logging
     * and drives the MAX_FLOOR_WAIT timeout.
     */
    private int floorWaitTicks = 0;
    
    public BreakfastGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        // MOVE and LOOK let the goal selector keep other goals that need movement or head control
        // from running alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    
    /**
     * Admits three cases: the BREAKFAST state, MORNING_HYGIENE once hygiene is done, and
     * GOING_TO_WORK or WORKING as catch-up. Each one requires that the worker is not in the done
     * set for its home and current floor. Any other state, or a missing state manager, refuses.
     */
    @Override
    public boolean canUse() {
        VillagerStateManager sm = worker.getStateManager();
        if (sm == null) return false;

        VillagerDailyState currentState = sm.getState();
        CitizenNeeds needs = worker.getCitizenNeeds();
        // A worker with no home counts as done here, so none of the cases below can start the goal
        // for it.
        boolean hasEaten = isBreakfastDone();

        // Normal breakfast state: start only if breakfast is not done
        if (currentState == VillagerDailyState.BREAKFAST) {
            return !hasEaten;
        }

        // Hygiene just finished and breakfast can start immediately
        if (currentState == VillagerDailyState.MORNING_HYGIENE &&
            needs != null && needs.isHygieneDone()) {
            return !hasEaten;
        }

        // Catch-up breakfast: if worker missed breakfast, start FOOD_BREAK and eat there
        if (currentState == VillagerDailyState.GOING_TO_WORK ||
            currentState == VillagerDailyState.WORKING) {
            if (hasEaten) return false;
            // Logs only when tickCount is a multiple of 100, which keeps a worker that keeps
            // failing this check from logging on every call.
            if (worker.tickCount % 100 == 0) {
                LOGGER.info("[BREAKFAST-CHECK] Worker {} ({}) missed breakfast, starting CATCH-UP during {}",
                    worker.getId(), worker.getWorkerName(), currentState);
            }
            return true;
        }

        if (!hasEaten && worker.tickCount % 100 == 0) {
            LOGGER.info("[BREAKFAST-CHECK] Worker {} ({}) cannot start: state={}, eaten={}",
                worker.getId(), worker.getWorkerName(), currentState, hasEaten);
        }
        return false;
    }
    
    /**
     * Looks up the done set for the worker's home and current floor; a missing set means nobody on
     * that floor has finished yet.
     */
    private boolean isBreakfastDone() {
        BlockPos home = worker.getHome();
        if (home == null) return true; // No home = skip, don't block
        
        int currentFloor = worker.getFloorIndex();
        java.util.Set<java.util.UUID> done = floorBreakfastDone.get(floorKey(home, currentFloor));
        return done != null && done.contains(worker.getUUID());
    }
    
    /**
     * Continues only while the daily state is BREAKFAST or FOOD_BREAK and phase is not DONE, so
     * setting phase to DONE anywhere ends the goal at the next check and the goal selector then
     * calls stop().
     */
    @Override
    public boolean canContinueToUse() {
        VillagerStateManager sm = worker.getStateManager();
        if (sm == null) return false;

        VillagerDailyState currentState = sm.getState();
        boolean validState = (currentState == VillagerDailyState.BREAKFAST ||
                              currentState == VillagerDailyState.FOOD_BREAK);

        return validState && phase != Phase.DONE;
    }

    /**
     * Clears per-run fields and adopts a dining spot already held in this worker's name. It then
     * picks the first phase: the bedroom door if the worker is in a bedroom and more than 2 blocks
     * from the nearest door, otherwise the home center through transitionToHomeCenter.
     */
    @Override
    public void start() {
        // Set isCatchUpBreakfast before any state transitions so later logic knows the context
        VillagerStateManager sm = worker.getStateManager();
        // Any start outside BREAKFAST counts as catch-up, including a start from MORNING_HYGIENE;
        // the state is switched to FOOD_BREAK so that canContinueToUse accepts it.
        isCatchUpBreakfast = (sm != null && sm.getState() != VillagerDailyState.BREAKFAST);

        if (isCatchUpBreakfast) {
            sm.startBreak(VillagerDailyState.FOOD_BREAK);
            LOGGER.info("[BREAKFAST] Worker {} ({}) started CATCH-UP breakfast (FOOD_BREAK) - skipping jukebox/floor-sync",
                worker.getId(), worker.getWorkerName());
        }

        LOGGER.info("[BREAKFAST] ========== Worker {} ({}) STARTING BreakfastGoal (catchUp={}) ==========",
            worker.getId(), worker.getWorkerName(), isCatchUpBreakfast);

        // Fields from a previous run are cleared here; targetHomeCenter, targetKitchenDoor and the
        // jukebox targets are instead reassigned by the transition method that enters each phase.
        fridgePos = null;
        tablePos = null;
        diningSpot = null;
        actionTicks = 0;
        navigationTicks = 0;
        hasFoodFromFridge = false;
        breakfastFoodNeedsApplied = false;
        breakfastGlassFilled = false;
        breakfastBiteInHand = ItemStack.EMPTY;
        // floorIndex is fixed for the run from here; dining claims, waiting spots and the done
        // entry all use this value rather than the worker's live floor.
        floorIndex = worker.getFloorIndex();
        waitingSpot = null;
        waitCheckTicks = 0;
        hasDiningSpot = false;
        floorWaitTicks = 0;
        targetBedroomDoor = null;

        BlockPos home = worker.getHome();
        // The home block entity is only read when its chunk is loaded; otherwise both the spot
        // adoption and the bedroom check are skipped and the worker heads for the home center
        // logic.
        if (home != null && worker.level().hasChunkAt(home)) {
            if (worker.level().getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
                // A spot whose occupant is already this worker is adopted, so tickGoingToTable
                // walks straight to its chair without claiming a second one.
                for (VillagersHomeBlockEntity.DiningSpot s : homeBe.getDiningSpots()) {
                    if (worker.getUUID().equals(s.occupantUUID)) {
                        diningSpot = s;
                        tablePos = s.chairPos;
                        hasDiningSpot = true;
                        LOGGER.info("[BREAKFAST] Worker {} using pre-occupied dining spot at {}", worker.getId(), tablePos);
                        break;
                    }
                }

                if (homeBe.isInBedroomRegion(worker.blockPosition())) {
                    targetBedroomDoor = homeBe.findNearestBedroomDoor(worker.blockPosition());
                    // Within 2 blocks of the door the walk is skipped and the worker goes straight
                    // to the home center.
                    if (targetBedroomDoor != null && !worker.blockPosition().closerThan(targetBedroomDoor, 2.0)) {
                        phase = Phase.GOING_TO_BEDROOM_DOOR;
                        LOGGER.info("[BREAKFAST] Worker {} heading to bedroom door at {} first",
                            worker.getId(), targetBedroomDoor);
                        return;
                    }
                }
            }
        }

        // If no bedroom door is needed, go to the home center
        transitionToHomeCenter();
    }
    
    /**
     * Common exit of the three anchor walks: with a fridge found the worker goes to restock,
     * without one it goes straight to the table and eats whatever it already carries.
     */
    private void decideNextPhaseAfterDoor() {
        fridgePos = findNearestFridge();
        if (fridgePos != null) {
            phase = Phase.GOING_TO_FRIDGE;
            LOGGER.info("[BREAKFAST] Worker {} heading to fridge to check supplies (F={}, W={}) -> GOING_TO_FRIDGE",
                worker.getId(), countFood(), countWater(), fridgePos);
        } else {
            LOGGER.warn("[BREAKFAST] Worker {} NO FRIDGE FOUND in home, skipping directly to table", worker.getId());
            phase = Phase.GOING_TO_TABLE;
        }
    }
    
    /**
     * Counts navigationTicks on every call, applies the navigation limit, then runs the handler
     * for the current phase.
     */
    @Override
    public void tick() {
        navigationTicks++;
        
        // Periodic debug log
        if (navigationTicks % 100 == 0) {
            LOGGER.debug("[BREAKFAST] Worker {} ({}) tick: phase={}, navTicks={}, actionTicks={}, hasDiningSpot={}, pos={}",
                worker.getId(), worker.getWorkerName(), phase, navigationTicks, actionTicks, hasDiningSpot, worker.blockPosition());
        }
        
        // The limit only applies to GOING_TO_BEDROOM_DOOR, GOING_TO_HOME_CENTER,
        // GOING_TO_KITCHEN_DOOR, GOING_TO_FRIDGE, GOING_TO_TABLE, GOING_TO_STAIRCASE_FOR_JUKEBOX,
        // GOING_TO_JUKEBOX and DONE; every phase listed in this condition is exempt.
        if (navigationTicks > MAX_NAV_TICKS &&
            phase != Phase.EATING &&
            phase != Phase.TAKING_FOOD &&
            phase != Phase.SITTING_DOWN &&
            phase != Phase.STANDING_UP &&
            phase != Phase.WAITING_FOR_TABLE &&
            phase != Phase.WAITING_FOR_FLOOR &&
            phase != Phase.WAITING_AT_JUKEBOX &&
            phase != Phase.EXITING_KITCHEN &&
            phase != Phase.GOING_TO_FLOOR_CENTER) {

            // Anchor phases should NOT be skipped — keep retrying with defer
            if (phase == Phase.GOING_TO_BEDROOM_DOOR ||
                phase == Phase.GOING_TO_HOME_CENTER ||
                phase == Phase.GOING_TO_KITCHEN_DOOR) {
                // Each expiry counts one retry and zeroes navigationTicks, giving the path another
                // 300 ticks; on the fifth expiry the worker is teleported onto the anchor, so an
                // anchor is reached after at most about 5 × 300 ticks.
                anchorRetryCount++;
                BlockPos targetDoor = null;
                if (phase == Phase.GOING_TO_BEDROOM_DOOR) targetDoor = targetBedroomDoor;
                else if (phase == Phase.GOING_TO_HOME_CENTER) targetDoor = targetHomeCenter;
                else targetDoor = targetKitchenDoor;

                if (anchorRetryCount >= MAX_ANCHOR_RETRIES && targetDoor != null) {
                    LOGGER.warn("[BREAKFAST] Worker {} ({}) EMERGENCY TELEPORT to anchor during phase {} after {} delays",
                        worker.getId(), worker.getWorkerName(), phase, anchorRetryCount);
                    // The teleport puts the worker at the anchor's block center; on the next tick
                    // the 1.5-block arrival check in the phase handler passes and the phase moves
                    // on.
                    worker.teleportTo(targetDoor.getX() + 0.5, targetDoor.getY(), targetDoor.getZ() + 0.5);
                    navigationTicks = 0;
                    anchorRetryCount = 0;
                    return;
                }

                LOGGER.warn("[BREAKFAST] Worker {} ({}) NAVIGATION DELAY to anchor during phase {} after {} ticks (retry {}). Retrying anchored route...",
                    worker.getId(), worker.getWorkerName(), phase, navigationTicks, anchorRetryCount);
                navigationTicks = 0;
                return; // no phase skip
            }

            // Outside the anchor phases a timeout gives up: the worker is recorded as done so
            // canUse won't restart breakfast, and DONE lets stop() release resources and move the
            // daily state on.
            LOGGER.warn("[BREAKFAST] Worker {} ({}) NAVIGATION TIMEOUT in phase {} after {} ticks, finishing breakfast",
                worker.getId(), worker.getWorkerName(), phase, navigationTicks);

            markBreakfastDoneForTimeout(worker);
            phase = Phase.DONE;
            return;
        }
        
        switch (phase) {
            case GOING_TO_BEDROOM_DOOR -> tickGoingToBedroomDoor();
            case GOING_TO_HOME_CENTER -> tickGoingToHomeCenter();
            case GOING_TO_KITCHEN_DOOR -> tickGoingToKitchenDoor();
            case GOING_TO_FRIDGE -> tickGoingToFridge();
            case TAKING_FOOD -> tickTakingFood();
            case WAITING_FOR_TABLE -> tickWaitingForTable();
            case GOING_TO_TABLE -> tickGoingToTable();
            case SITTING_DOWN -> tickSittingDown();
            case EATING -> tickEating();
            case STANDING_UP -> tickStandingUp();
            case WAITING_FOR_FLOOR -> tickWaitingForFloor();
            
            case EXITING_KITCHEN -> tickExitingKitchen();
            case GOING_TO_FLOOR_CENTER -> tickGoingToFloorCenter();
            case GOING_TO_STAIRCASE_FOR_JUKEBOX -> tickGoingToStaircaseForJukebox();
            case GOING_TO_JUKEBOX -> tickGoingToJukebox();
            case WAITING_AT_JUKEBOX -> tickWaitingAtJukebox();
            
            case DONE -> {}
        }
    }
    
    /**
     * Same walking pattern as the other two anchor phases: within 1.5 blocks both navigators stop
     * and the next anchor is chosen; otherwise an idle smart navigator gets a new path, after
     * stopping any vanilla path so only one navigator drives the entity, and a running one is
     * advanced one tick.
     */
    private void tickGoingToBedroomDoor() {
        if (targetBedroomDoor == null) {
            // No bedroom door: go on to the home center
            transitionToHomeCenter();
            return;
        }

        if (worker.blockPosition().closerThan(targetBedroomDoor, 1.5)) {
            LOGGER.info("[BREAKFAST] Worker {} arrived at bedroom door {}, moving to home center", worker.getId(), targetBedroomDoor);
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            // Home center comes before the kitchen door
            transitionToHomeCenter();
            // Zeroing navigationTicks and anchorRetryCount after arrival gives the next anchor its
            // own full time and retry budget.
            navigationTicks = 0;
            anchorRetryCount = 0;
            return;
        }

        if (!worker.getSmartNavigation().isNavigating()) {
            if (!worker.getNavigation().isDone()) {
                worker.getNavigation().stop();
            }
            worker.getSmartNavigation().navigateTo(targetBedroomDoor, 0.8);
        } else {
            worker.tickSmartNavigation();
        }
    }

    // ── Home center stop ──

    private void transitionToHomeCenter() {
        BlockPos home = worker.getHome();
        if (home != null && worker.level().hasChunkAt(home)) {
            if (worker.level().getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
                targetHomeCenter = homeBe.getHomeCenterForFloor(floorIndex);
                phase = Phase.GOING_TO_HOME_CENTER;
                LOGGER.info("[BREAKFAST] Worker {} heading to home center at {} (floor {})",
                    worker.getId(), targetHomeCenter, floorIndex);
                return;
            }
        }
        decideNextPhaseAfterDoor();
    }

    private void tickGoingToHomeCenter() {
        if (targetHomeCenter == null) {
            // No home center: go on to the kitchen door
            transitionToKitchenDoor();
            return;
        }

        if (worker.blockPosition().closerThan(targetHomeCenter, 1.5)) {
            LOGGER.info("[BREAKFAST] Worker {} arrived at home center {}, moving to kitchen door",
                worker.getId(), targetHomeCenter);
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            // Now proceed to kitchen door
            transitionToKitchenDoor();
            navigationTicks = 0;
            anchorRetryCount = 0;
            return;
        }

        if (!worker.getSmartNavigation().isNavigating()) {
            if (!worker.getNavigation().isDone()) {
                worker.getNavigation().stop();
            }
            worker.getSmartNavigation().navigateTo(targetHomeCenter, 0.8);
        } else {
            worker.tickSmartNavigation();
        }
    }

    /**
     * The kitchen-door phase is only entered when a door was found; the nearest door is measured
     * from where the worker stands now, normally the home center after the previous anchor.
     */
    private void transitionToKitchenDoor() {
        BlockPos home = worker.getHome();
        if (home != null && worker.level().hasChunkAt(home)) {
            if (worker.level().getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
                targetKitchenDoor = homeBe.findNearestKitchenDoor(worker.blockPosition());
                if (targetKitchenDoor != null) {
                    phase = Phase.GOING_TO_KITCHEN_DOOR;
                    LOGGER.info("[BREAKFAST] Worker {} heading to kitchen door at {}",
                        worker.getId(), targetKitchenDoor);
                    return;
                }
            }
        }
        decideNextPhaseAfterDoor();
    }

    private void tickGoingToKitchenDoor() {
        if (targetKitchenDoor == null) {
            decideNextPhaseAfterDoor();
            return;
        }

        if (worker.blockPosition().closerThan(targetKitchenDoor, 1.5)) {
            LOGGER.info("[BREAKFAST] Worker {} arrived at kitchen door {}, deciding next phase",
                worker.getId(), targetKitchenDoor);
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            // Arrival hands over to decideNextPhaseAfterDoor, which sets fridgePos for the rest of
            // the run.
            decideNextPhaseAfterDoor();
            navigationTicks = 0;
            anchorRetryCount = 0;
            return;
        }

        if (!worker.getSmartNavigation().isNavigating()) {
            if (!worker.getNavigation().isDone()) {
                worker.getNavigation().stop();
            }
            worker.getSmartNavigation().navigateTo(targetKitchenDoor, 0.8);
        } else {
            worker.tickSmartNavigation();
        }
    }
    
    /**
     * Runs whenever the goal ends, whether through DONE, a state change or interruption, so it
     * undoes everything a phase may have left behind: riding, sitting pose, disabled gravity, arm
     * animation, table visuals, the glass flag on the place setting, the dining spot, the fridge
     * queue entry and chair reservations. It then advances the daily state.
     */
    @Override
    public void stop() {
        com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(worker);
        
        LOGGER.info("[BREAKFAST] ========== Worker {} ({}) STOPPING BreakfastGoal (phase={}) ==========",
            worker.getId(), worker.getWorkerName(), phase);
        
        // Always stop riding and reset pose first
        if (worker.isPassenger()) {
            worker.stopRiding();
        }
        worker.setSitting(false);
        worker.setPose(Pose.STANDING);
        worker.setNoGravity(false);
        worker.setDeltaMovement(0, 0, 0);
        
        worker.clearConsumingItem();
        worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
        worker.setArmAnimationProgress(0f);
        worker.setGlassInHand(false);
        worker.setTableFoodItem(ItemStack.EMPTY);
        worker.setTableGlassFill(0);
        breakfastBiteInHand = ItemStack.EMPTY;
        worker.getNavigation().stop();
        worker.stopSmartNavigation();
        // Must run before releaseDiningSpot, because the place setting is found through
        // diningSpot, which releaseDiningSpot clears.
        setPlaceSettingGlassPickedUp(false);
        
        LOGGER.debug("[BREAKFAST] Worker {} releasing dining spot (hasDiningSpot={})", worker.getId(), hasDiningSpot);
        releaseDiningSpot();
        
        // fridgePos stays set after TAKING_FOOD has already released access; this call covers a
        // goal that ends while the worker is still queued at the fridge or in the middle of
        // TAKING_FOOD.
        if (fridgePos != null) {
            LOGGER.debug("[BREAKFAST] Worker {} releasing fridge access at {}", worker.getId(), fridgePos);
            com.fenravan.iv.logic.ResourceQueueManager.releaseAccess(fridgePos, worker.getUUID());
        }
        
        // Releases by worker UUID; the ChairReservationManager call also covers a waiting chair
        // reserved by findWaitingSpotForFloor.
        com.fenravan.iv.logic.ResourceQueueManager.releaseAll(worker.getUUID());
        com.fenravan.iv.logic.ResourceQueueManager.releaseBathroomAll(worker.getUUID());
        com.fenravan.iv.server.ChairReservationManager.release(worker.getUUID());
        
        // Always transition state, even if interrupted
        VillagerStateManager sm = worker.getStateManager();
        if (sm != null) {
            VillagerDailyState currentState = sm.getState();

            // Normal morning breakfast finish -> transition to GOING_TO_WORK
            if (currentState == VillagerDailyState.BREAKFAST) {
                sm.setState(VillagerDailyState.GOING_TO_WORK);
                LOGGER.info("[BREAKFAST] Worker {} ({}) morning breakfast ended: BREAKFAST -> GOING_TO_WORK",
                    worker.getId(), worker.getWorkerName());
            } else if (currentState == VillagerDailyState.FOOD_BREAK) {
                // Catch-up breakfast finished: end FOOD_BREAK and return to normal workflow
                sm.endBreak();
                LOGGER.info("[BREAKFAST] Worker {} ({}) catch-up breakfast ended: FOOD_BREAK -> {}",
                    worker.getId(), worker.getWorkerName(), sm.getState());
            } else {
                LOGGER.warn("[BREAKFAST] Worker {} ({}) stop() called in state {}, no transition performed",
                    worker.getId(), worker.getWorkerName(), currentState);
            }
        } else {
            LOGGER.error("[BREAKFAST] Worker {} ({}) has NO StateManager in stop()!",
                worker.getId(), worker.getWorkerName());
        }
    }
    
    /**
     * Walks to the fridge with smartNavigateToFridge and, once within 2.5 blocks, queues for it
     * through ResourceQueueManager; only a worker granted access moves on to TAKING_FOOD.
     */
    private void tickGoingToFridge() {
        if (fridgePos == null) {
            LOGGER.warn("[BREAKFAST] Worker {} ({}) has no fridge position, skipping to table", worker.getId(), worker.getWorkerName());
            phase = Phase.GOING_TO_TABLE;
            return;
        }
        
        double dist = Math.sqrt(worker.blockPosition().distSqr(fridgePos));
        
        if (worker.blockPosition().closerThan(fridgePos, 2.5)) {
            // Fridge resource check via ResourceQueueManager
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            long gameTime = worker.level().getGameTime();
            // requestAccess is retried on every tick while in range; navigationTicks is zeroed
            // each time so a long queue never trips the navigation timeout, and actionTicks only
            // paces the busy log to every 40 ticks.
            if (!com.fenravan.iv.logic.ResourceQueueManager.requestAccess(
                    fridgePos, worker.getUUID(), gameTime)) {
                // Fridge busy — stay in queue, keep checking each tick
                navigationTicks = 0;
                if (actionTicks % 40 == 0) { // log every 2 seconds
                    java.util.UUID currentUser = com.fenravan.iv.logic.ResourceQueueManager.getCurrentUser(fridgePos);
                    int queuePos = com.fenravan.iv.logic.ResourceQueueManager.getQueuePosition(fridgePos, worker.getUUID());
                    // The current user's UUID string is cut to its first 8 characters for the log
                    // line.
                    LOGGER.info("[BREAKFAST] Worker {} ({}) FRIDGE BUSY at {}, currentUser={}, myQueuePos={}, waiting...",
                        worker.getId(), worker.getWorkerName(), fridgePos,
                        currentUser != null ? currentUser.toString().substring(0, 8) : "null",
                        queuePos);
                }
                actionTicks++;
                return; // stay at fridge, keep checking
            }
            LOGGER.info("[BREAKFAST] Worker {} ({}) GOT FRIDGE ACCESS at {}, taking food -> TAKING_FOOD",
                worker.getId(), worker.getWorkerName(), fridgePos);
            // actionTicks is zeroed so that TAKING_FOOD's timeline starts at 1 on its first call.
            actionTicks = 0;
            phase = Phase.TAKING_FOOD;
            navigationTicks = 0;
            return;
        }
        
        if (!worker.getSmartNavigation().isNavigating()) {
            if (!worker.getNavigation().isDone()) worker.getNavigation().stop();
            LOGGER.debug("[BREAKFAST] Worker {} ({}) navigating to fridge at {} (dist={})",
                worker.getId(), worker.getWorkerName(), fridgePos, String.format("%.1f", dist));
            worker.smartNavigateToFridge(fridgePos);
        } else {
            worker.tickSmartNavigation();
        }
    }
    
    /**
     * A 30-tick scripted sequence keyed on actionTicks: tick 1 faces and opens the fridge, ticks 1
     * to 14 drive the reach, tick 15 takes the items, ticks 16 to 24 play the step back, tick 25
     * closes the fridge, and tick 30 releases access and picks the next phase.
     */
    private void tickTakingFood() {
        actionTicks++;
        Level level = worker.level();

        // ── Phase 0: Prepare - reach towards fridge ──
        if (actionTicks == 1 && fridgePos != null && level != null && level.hasChunkAt(fridgePos)) {
            double dx = (fridgePos.getX() + 0.5) - worker.getX();
            double dz = (fridgePos.getZ() + 0.5) - worker.getZ();
            // Turns the horizontal offset into a yaw: atan2 gives the angle from +X, and
            // subtracting 90 degrees matches yaw 0 facing +Z. A fridge directly at +Z (dx 0, dz 1)
            // gives atan2 90 and yaw 0.
            float yaw = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            worker.setYRot(yaw);
            worker.setYHeadRot(yaw);
            worker.setYBodyRot(yaw);

            BlockPos topOfFridge = fridgePos.above();

            // Open fridge door
            BlockEntity be = level.getBlockEntity(fridgePos);
            if (be instanceof FridgeBlockEntity fridge) {
                fridge.setFridgeOpen(true);
                level.playSound(null, fridgePos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.5F, 1.0F);
            }

            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.REACHING_DOWN);
        }

        // ── Phase 1: Reach into fridge ──
        if (actionTicks >= 1 && actionTicks < 15) {
            // Progress (actionTicks - 1) / 14 runs from 0 at tick 1 to about 0.93 at tick 14; the
            // HOLDING_FOOD switch at tick 15 restarts progress at 0.
            float progress = (actionTicks - 1) / 14f;
            worker.setArmAnimationProgress(progress);
        }

        // ── Phase 2: Take the item (1 tick) ──
        if (actionTicks == 15) {
            // Items move only once, exactly at tick 15, when the reach animation has finished.
            hasFoodFromFridge = takeFoodFromFridge();
            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.HOLDING_FOOD);
            worker.setArmAnimationProgress(0f);
        }

        // ── Phase 3: Step back with item ──
        if (actionTicks >= 16 && actionTicks < 25) {
            float progress = (actionTicks - 16) / 9f;
            worker.setArmAnimationProgress(progress);
        }

        // ── Phase 4: Close fridge door ──
        if (actionTicks == 25 && fridgePos != null && level != null && level.hasChunkAt(fridgePos)) {
            BlockEntity be = level.getBlockEntity(fridgePos);
            if (be instanceof FridgeBlockEntity fridge) {
                fridge.setFridgeOpen(false);
                level.playSound(null, fridgePos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.5F, 1.0F);
            }
        }

        // ── Phase 5: Animation back to IDLE ──
        if (actionTicks >= FRIDGE_WAIT) {
            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
            worker.setArmAnimationProgress(0f);

            // Release fridge resource access
            com.fenravan.iv.logic.ResourceQueueManager.releaseAccess(fridgePos, worker.getUUID());

            // The run only ends here when no food is carried at all; with food but no water the
            // worker still goes to the table, where the glass stays empty if no water item is
            // held.
            if (!hasFoodFromFridge && countFood() <= 0) {
                LOGGER.warn("[BREAKFAST] Worker {} fridge empty, ending breakfast", worker.getId());
                // An empty fridge is recorded like a timeout so canUse does not start breakfast
                // again.
                markBreakfastDoneForTimeout(worker);
                phase = Phase.DONE;
            } else {
                phase = Phase.GOING_TO_TABLE;
                navigationTicks = 0;
            }
        }
    }
    
    /**
     * Claims a dining spot on the first call, or reuses one already held, then walks to its chair;
     * within 1.5 blocks the worker is placed on the chair and enters SITTING_DOWN. With no spot
     * available it goes to WAITING_FOR_TABLE.
     */
    private void tickGoingToTable() {
        if (diningSpot == null) {
            LOGGER.debug("[BREAKFAST] Worker {} ({}) searching for dining spot on floor {}...",
                worker.getId(), worker.getWorkerName(), floorIndex);
            diningSpot = findDiningSpotOnFloor();
            if (diningSpot == null) {
                LOGGER.info("[BREAKFAST] Worker {} ({}) NO DINING SPOT available on floor {}, going to wait in living room",
                    worker.getId(), worker.getWorkerName(), floorIndex);
                phase = Phase.WAITING_FOR_TABLE;
                navigationTicks = 0;
                waitCheckTicks = 0;
                return;
            }
            tablePos = diningSpot.chairPos;
            LOGGER.info("[BREAKFAST] Worker {} ({}) FOUND dining spot at {} (floor {})",
                worker.getId(), worker.getWorkerName(), tablePos, floorIndex);
        }
        
        // Prefers the live claim's chair; tablePos is the fallback when no DiningSpot object is
        // held.
        BlockPos target = diningSpot != null ? diningSpot.chairPos : tablePos;
        if (target == null) {
            phase = Phase.DONE;
            return;
        }
        
        if (worker.blockPosition().closerThan(target, 1.5)) {
            // Close enough: stop and move straight into the chair
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            worker.setDeltaMovement(0, 0, 0);
            actionTicks = 0;
            phase = Phase.SITTING_DOWN;
            navigationTicks = 0;
            
            // Immediate sit
            worker.setPos(target.getX() + 0.5, target.getY() + 0.4, target.getZ() + 0.5);
            worker.setSitting(true);
            worker.setPose(Pose.SITTING);
            worker.setNoGravity(true);
            
            // Face the chair's facing direction (towards table)
            Level level = worker.level();
            if (level != null) {
                BlockState chairState = level.getBlockState(target);
                // Only a ChairBlock with a FACING property sets the yaw; any other block at that
                // position leaves the worker facing the way it arrived.
                if (chairState.getBlock() instanceof ChairBlock && chairState.hasProperty(ChairBlock.FACING)) {
                    Direction facing = chairState.getValue(ChairBlock.FACING);
                    float yaw = facing.toYRot();
                    worker.setYRot(yaw);
                    worker.setYHeadRot(yaw);
                    worker.setYBodyRot(yaw);
                }
            }
            return;
        }
        
        // A new smartNavigateTo request is only issued while vanilla navigation reports done.
        if (worker.getNavigation().isDone()) {
            worker.smartNavigateTo(target);
        }
    }
    
    /**
     * Waits up to 600 ticks for a dining spot, asking the home again every 40 ticks while sitting
     * at or walking to a waiting spot; on timeout it eats standing and joins the normal finish
     * path.
     */
    private void tickWaitingForTable() {
        waitCheckTicks++;
        
        if (waitCheckTicks >= MAX_TABLE_WAIT) {
            LOGGER.info("[BREAKFAST] Worker {} ({}) NO DINING SPOT after {}t, eating standing from inventory",
                worker.getId(), worker.getWorkerName(), waitCheckTicks);
            
            // The waiting sit is undone and its chair reservation released before eating, since
            // the worker leaves the waiting spot in either outcome.
            if (worker.isPassenger()) worker.stopRiding();
            worker.setSitting(false);
            worker.setPose(Pose.STANDING);
            worker.setNoGravity(false);
            worker.setDeltaMovement(0, 0, 0);
            com.fenravan.iv.server.ChairReservationManager.release(worker.getUUID());
            waitingSpot = null;
            
            standingEatFromInventory();
            
            // Records the worker as done on the goal's floor, just as tickStandingUp does for a
            // table eater, so floor mates stop waiting for it.
            BlockPos homePos = worker.getHome();
            if (homePos != null) {
                floorBreakfastDone.computeIfAbsent(floorKey(homePos, floorIndex), k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                      .add(worker.getUUID());
            }
            
            // Catch-up breakfast ends right away and goes back to work
            if (isCatchUpBreakfast) {
                LOGGER.info("[BREAKFAST] Worker {} catch-up done (standing eat), -> DONE (skipping floor sync/jukebox)",
                    worker.getId());
                phase = Phase.DONE;
                return;
            }

            // Normal morning flow: proceed to floor sync (+ jukebox if needed)
            floorWaitTicks = 0;
            // floorWaitTicks restarts at 0 so the 2400-tick floor limit counts from this point.
            phase = Phase.WAITING_FOR_FLOOR;
            return;
        }
        
        // A spot found here undoes the waiting sit, releases the waiting chair and sends the
        // worker back through GOING_TO_TABLE with a fresh navigation budget.
        if (waitCheckTicks % TABLE_RECHECK_INTERVAL == 0) {
            diningSpot = findDiningSpotOnFloor();
            if (diningSpot != null) {
                tablePos = diningSpot.chairPos;
                if (worker.isPassenger()) worker.stopRiding();
                worker.setSitting(false);
                worker.setPose(Pose.STANDING);
                worker.setNoGravity(false);
                worker.setDeltaMovement(0, 0, 0);
                com.fenravan.iv.server.ChairReservationManager.release(worker.getUUID());
                waitingSpot = null;
                phase = Phase.GOING_TO_TABLE;
                navigationTicks = 0;
                LOGGER.debug("[BREAKFAST] Worker {} got dining spot, heading to table", worker.getId());
                return;
            }
        }

        // Wait at a waiting spot (sitting if it is a chair) until a dining spot frees up
        if (waitingSpot == null) {
            // findWaitingSpotForFloor can leave waitingSpot null, in which case the worker stands
            // still until a recheck or the timeout.
            findWaitingSpotForFloor();
        }

        if (waitingSpot != null) {
            // Arrival uses 1.0 and closerThan is strict, so the worker must stand on the spot
            // itself; a neighbour at exactly 1.0 does not count. Only a ChairBlock spot makes it
            // sit; a floor spot leaves it standing.
            if (worker.blockPosition().closerThan(waitingSpot, 1.0)) {
                if (!worker.isSitting()) {
                    worker.getNavigation().stop();
                    worker.setDeltaMovement(0, 0, 0);
                    Level level = worker.level();
                    if (level != null) {
                        BlockState bs = level.getBlockState(waitingSpot);
                        if (bs.getBlock() instanceof ChairBlock) {
                            // Sit instantly (direct movement)
                            worker.setPos(waitingSpot.getX() + 0.5, waitingSpot.getY() + 0.4, waitingSpot.getZ() + 0.5);
                            
                            // Face the chair
                            if (bs.hasProperty(ChairBlock.FACING)) {
                                Direction facing = bs.getValue(ChairBlock.FACING);
                                float yaw = facing.toYRot();
                                worker.setYRot(yaw);
                                worker.setYHeadRot(yaw);
                                worker.setYBodyRot(yaw);
                            }
                            
                            worker.setSitting(true);
                            worker.setPose(Pose.SITTING);
                            worker.setNoGravity(true);
                            worker.setDeltaMovement(0, 0, 0);
                        }
                    }
                }
            } else if (worker.getNavigation().isDone()) {
                worker.smartNavigateTo(waitingSpot);
            }
        }
    }
    
    /**
     * After 20 ticks on the chair it prepares the place setting once (plate and glass) and starts
     * EATING with actionTicks at 0.
     */
    private void tickSittingDown() {
        actionTicks++;
        
        if (actionTicks >= SIT_STAND_DURATION) {
            actionTicks = 0;
            phase = Phase.EATING;
            prepareBreakfastPlaceSetting();
        }
    }
    
    /**
     * Runs four 90-tick cycles. Each cycle: phase 0 refills the plate and resets both hands, 0 to
     * 14 reach down, 15 lifts a bite, 15 to 24 hold it, 25 to 44 bring it to the mouth with the
     * bite eaten at 42, 45 to 49 lower the arm, then 50 to 89 run the glass sequence (reach, hold,
     * drink with a sip at 82, put down), or stay idle when there is nothing to drink.
     */
    private void tickEating() {
        actionTicks++;
        
        int cycleLength = 90;
        // actionTicks is incremented first, so the first call has actionTicks 1 and cyclePhase 0;
        // actionTicks 91 starts the second cycle, and 360 is phase 89 of the fourth cycle, the
        // tick on which eating ends.
        int cyclePhase = (actionTicks - 1) % cycleLength;
        
        boolean hasDrink = hasDrinkInGlass();
        // Read once per tick before any sip: after the sip that empties the glass, hasDrink turns
        // false but isGlassInHand is still true, so that cycle's put-down animation still plays.
        boolean holdingGlassThisCycle = hasDrink || worker.isGlassInHand();
        
        // Each cycle starts from a clean state: any uneaten bite is cleared, and
        // ensurePlateHasFood plates another inventory item if the plate is empty.
        if (cyclePhase == 0) {
            breakfastBiteInHand = ItemStack.EMPTY;
            ensurePlateHasFood();
            worker.setGlassInHand(false);
            worker.setTableFoodItem(ItemStack.EMPTY);
            setPlaceSettingGlassPickedUp(false);
        }
        
        if (cyclePhase == 15) {
            pickUpFoodPortionFromPlate();
        }
        
        BaseWorkerEntity.ArmAnimationState armState;
        float progress;
        
        if (cyclePhase < 15) {
            armState = BaseWorkerEntity.ArmAnimationState.REACHING_DOWN;
            progress = (float) cyclePhase / 15f;
            worker.setTableFoodItem(ItemStack.EMPTY);
        } else if (cyclePhase < 25) {
            armState = BaseWorkerEntity.ArmAnimationState.HOLDING_FOOD;
            progress = (float)(cyclePhase - 15) / 10f;
            worker.setTableFoodItem(breakfastBiteInHand);
        } else if (cyclePhase < 45) {
            armState = BaseWorkerEntity.ArmAnimationState.BRINGING_TO_MOUTH;
            progress = (float)(cyclePhase - 25) / 20f;
            worker.setTableFoodItem(breakfastBiteInHand);
        } else if (cyclePhase < 50) {
            armState = BaseWorkerEntity.ArmAnimationState.REACHING_DOWN;
            progress = 1f - (float)(cyclePhase - 45) / 5f;
            worker.setTableFoodItem(ItemStack.EMPTY);
        } else if (cyclePhase < 65) {
            if (holdingGlassThisCycle) {
                armState = BaseWorkerEntity.ArmAnimationState.REACHING_SIDE;
                progress = (float)(cyclePhase - 50) / 15f;
                worker.setGlassInHand(true);
                setPlaceSettingGlassPickedUp(true);
                syncWorkerGlassFromPlaceSetting();
            } else {
                armState = BaseWorkerEntity.ArmAnimationState.IDLE;
                progress = 0f;
                worker.setGlassInHand(false);
                setPlaceSettingGlassPickedUp(false);
            }
        } else if (cyclePhase < 71) {
            if (holdingGlassThisCycle) {
                armState = BaseWorkerEntity.ArmAnimationState.HOLDING_GLASS;
                progress = (float)(cyclePhase - 65) / 6f;
                syncWorkerGlassFromPlaceSetting();
            } else {
                armState = BaseWorkerEntity.ArmAnimationState.IDLE;
                progress = 0f;
            }
        } else if (cyclePhase < 85) {
            if (holdingGlassThisCycle) {
                armState = BaseWorkerEntity.ArmAnimationState.DRINKING;
                progress = (float)(cyclePhase - 71) / 14f;
                syncWorkerGlassFromPlaceSetting();
            } else {
                armState = BaseWorkerEntity.ArmAnimationState.IDLE;
                progress = 0f;
            }
        } else {
            if (holdingGlassThisCycle) {
                armState = BaseWorkerEntity.ArmAnimationState.PUTTING_DOWN;
                progress = (float)(cyclePhase - 85) / 5f;
                if (cyclePhase >= 88) {
                    worker.setGlassInHand(false);
                    setPlaceSettingGlassPickedUp(false);
                }
            } else {
                armState = BaseWorkerEntity.ArmAnimationState.IDLE;
                progress = 0f;
                worker.setGlassInHand(false);
                setPlaceSettingGlassPickedUp(false);
            }
        }
        
        worker.setArmAnimation(armState);
        worker.setArmAnimationProgress(progress);
        
        // A freshly plated item has four portions and each cycle takes one bite, so the bites at
        // actionTicks 43, 133, 223 and 313 use up one plate.
        if (cyclePhase == 42) {
            consumeHeldFoodBite();
        }
        
        // Sips fall at actionTicks 83, 173, 263 and 353, so a glass filled to level 4 by
        // prepareBreakfastPlaceSetting is empty after the last cycle.
        if (cyclePhase == 82 && hasDrink) {
            takeDrinkSipFromGlass();
        }
        
        // All table visuals and the held bite are cleared before STANDING_UP, which takes the
        // worker off the chair.
        if (actionTicks >= TABLE_EATING_DURATION) {
            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
            worker.setArmAnimationProgress(0f);
            worker.setGlassInHand(false);
            worker.setTableFoodItem(ItemStack.EMPTY);
            worker.setTableGlassFill(0);
            breakfastBiteInHand = ItemStack.EMPTY;
            setPlaceSettingGlassPickedUp(false);
            actionTicks = 0;
            phase = Phase.STANDING_UP;
        }
    }
    
    /**
     * After 20 more ticks the worker leaves the chair, is placed beside it, releases the dining
     * spot and is recorded as done for its floor. Table eaters do not enter WAITING_FOR_FLOOR:
     * catch-up runs end here, and a normal run goes to the jukebox at night or ends by day.
     */
    private void tickStandingUp() {
        actionTicks++;
        
        if (actionTicks >= SIT_STAND_DURATION) {
            // Stand up immediately
            if (worker.isPassenger()) {
                worker.stopRiding();
            }
            worker.setSitting(false);
            worker.setPose(Pose.STANDING);
            worker.setNoGravity(false);
            worker.setDeltaMovement(0, 0, 0);
            
            // Move to a free side next to the chair
            BlockPos chairPos = tablePos;
            if (chairPos != null) {
                Level level = worker.level();
                // findFreeStandingPosition only returns null when the level or the chair position
                // is null, so the fallback branch below only runs in that case.
                BlockPos standPos = findFreeStandingPosition(chairPos, level);
                if (standPos != null) {
                    worker.setPos(standPos.getX() + 0.5, standPos.getY(), standPos.getZ() + 0.5);
                    LOGGER.debug("[BREAKFAST] Worker {} standing up at free position {}", worker.getId(), standPos);
                } else {
                    // Fallback: stand on the chair position
                    worker.setPos(chairPos.getX() + 0.5, chairPos.getY(), chairPos.getZ() + 0.5);
                }
            }
            
            // The spot is released before the done mark, so a worker in WAITING_FOR_TABLE can
            // claim this chair at its next 40-tick recheck.
            releaseDiningSpot();
            
            // Mark breakfast done for floor sync
            BlockPos homePos = worker.getHome();
            if (homePos != null) {
                floorBreakfastDone.computeIfAbsent(floorKey(homePos, floorIndex), k -> java.util.concurrent.ConcurrentHashMap.newKeySet())
                      .add(worker.getUUID());
            }

            // Catch-up breakfast: end immediately and return to normal workflow
            if (isCatchUpBreakfast) {
                LOGGER.info("[BREAKFAST] Worker {} catch-up done (table eat), -> DONE (skipping jukebox)",
                    worker.getId());
                phase = Phase.DONE;
                return;
            }

            // Morning flow: jukebox only while it is still night
            LOGGER.info("[BREAKFAST] Worker {} finished eating, checking if work time...", worker.getId());
            // Night is tested with DayNightDetector on a ServerLevel; on any other level type the
            // worker ends at DONE.
            if (worker.level() instanceof ServerLevel serverLevel && !DayNightDetector.isDay(serverLevel)) {
                // Still night time - go to jukebox
                LOGGER.info("[BREAKFAST] Worker {} -> transitionToJukebox() (not work time yet)", worker.getId());
                transitionToJukebox();
            } else {
                // Work time already - breakfast done, go to work
                LOGGER.info("[BREAKFAST] Worker {} -> DONE (work time)", worker.getId());
                phase = Phase.DONE;
            }
        }
    }
    
    /**
     * Find a free standing position next to the chair, falling back to the chair position itself.
     */
    private BlockPos findFreeStandingPosition(BlockPos chairPos, Level level) {
        // Tries the four horizontal neighbours of the chair in the plane's iteration order and
        // takes the first that is air or doesn't block motion, is not a slab, and has a solid
        // block below it.
        if (level == null || chairPos == null) return null;
        
        // Check all horizontal directions
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = chairPos.relative(dir);
            BlockState candidateState = level.getBlockState(candidate);
            BlockState belowState = level.getBlockState(candidate.below());
            
            // Passable block, not a slab, solid floor under
            if ((candidateState.isAir() || !candidateState.blocksMotion()) &&
                belowState.isSolid() &&
                !(level.getBlockState(candidate).getBlock() instanceof net.minecraft.world.level.block.SlabBlock)) {
                return candidate;
            }
        }
        
        // Fallback: exact position of chair (better than nothing)
        return chairPos;
    }
    
    /**
     * Parks the worker at a waiting spot, sitting if it is a chair, and every 20 ticks checks
     * whether any floor mate of the same home and floor is still in MORNING_HYGIENE or BREAKFAST
     * without being in the done set. When none is, the worker stands up, releases its chair and
     * goes to the jukebox at night or ends.
     */
    private void tickWaitingForFloor() {
        floorWaitTicks++;
        
        if (waitingSpot == null) {
            findWaitingSpotForFloor();
        }
        
        // Arrival here is within 1.5 blocks, looser than the 1.0 used in WAITING_FOR_TABLE; the
        // path runs on the smart navigator and is advanced every tick while active.
        if (waitingSpot != null && !worker.blockPosition().closerThan(waitingSpot, 1.5)) {
            if (!worker.getSmartNavigation().isNavigating()) {
                worker.smartNavigateTo(waitingSpot);
            } else {
                worker.tickSmartNavigation();
            }
        } else if (waitingSpot != null && !worker.isSitting()) {
            // For a non-chair spot isSitting stays false, so this branch runs every tick and keeps
            // the worker halted in place.
            worker.getNavigation().stop();
            worker.setDeltaMovement(0, 0, 0);
            Level level = worker.level();
            BlockState bs = level.getBlockState(waitingSpot);
            if (bs.getBlock() instanceof ChairBlock) {
                worker.setPos(waitingSpot.getX() + 0.5, waitingSpot.getY() + 0.4, waitingSpot.getZ() + 0.5);
                if (bs.hasProperty(ChairBlock.FACING)) {
                    Direction facing = bs.getValue(ChairBlock.FACING);
                    float yaw = facing.toYRot();
                    worker.setYRot(yaw);
                    worker.setYHeadRot(yaw);
                    worker.setYBodyRot(yaw);
                }
                worker.setSitting(true);
                worker.setPose(Pose.SITTING);
                worker.setNoGravity(true);
            }
        }
        
        // Timeout - continue after max wait
        if (floorWaitTicks > MAX_FLOOR_WAIT) {
            // Strictly greater, so the goal ends on tick 2401; no jukebox visit follows a timeout,
            // and stop() stands a sitting worker up.
            LOGGER.warn("[BREAKFAST] Worker {} ({}) FLOOR-WAIT TIMEOUT after {} ticks ({} sec), proceeding to work anyway",
                worker.getId(), worker.getWorkerName(), floorWaitTicks, floorWaitTicks / 20);
            phase = Phase.DONE;
            return;
        }
        
        // The mate scan only runs on every 20th tick; parking and the timeout above run every
        // tick.
        if (floorWaitTicks % 20 != 0) return;
        
        BlockPos homePos = worker.getHome();
        Level level = worker.level();
        if (level == null || homePos == null) {
            LOGGER.warn("[BREAKFAST] Worker {} ({}) no level/home in WAITING_FOR_FLOOR, finishing",
                worker.getId(), worker.getWorkerName());
            phase = Phase.DONE;
            return;
        }
        
        long key = floorKey(homePos, floorIndex);
        java.util.Set<java.util.UUID> done = floorBreakfastDone.get(key);
        
        // Mates are found in a box reaching 50 blocks past the home block in every direction,
        // filtered to the same home position, same floor and alive; workers outside the box are
        // never waited for.
        net.minecraft.world.phys.AABB searchBox = new net.minecraft.world.phys.AABB(homePos).inflate(50);
        java.util.List<BaseWorkerEntity> floorMates = level.getEntitiesOfClass(
            BaseWorkerEntity.class, searchBox,
            w -> homePos.equals(w.getHome()) &&
                 w.getFloorIndex() == floorIndex &&
                 w.isAlive()
        );
        
        // Debug logging
        if (floorWaitTicks % 100 == 0) { // Every 5 seconds log detailed info
            int doneCount = done != null ? done.size() : 0;
            LOGGER.info("[BREAKFAST] Worker {} ({}) WAITING_FOR_FLOOR: floor={}, floorMates={}, doneSet={}, waitTicks={}",
                worker.getId(), worker.getWorkerName(), floorIndex, floorMates.size(), doneCount, floorWaitTicks);
        }
        
        // A mate blocks only while it is in MORNING_HYGIENE or BREAKFAST and missing from the done
        // set; mates in any other state, or without a state manager, count as ready. The loop
        // stops at the first blocking mate.
        boolean allReady = true;
        BaseWorkerEntity waitingFor = null;
        for (BaseWorkerEntity mate : floorMates) {
            if (mate.getUUID().equals(worker.getUUID())) continue; // skip self
            VillagerStateManager msm = mate.getStateManager();
            if (msm == null) continue;
            VillagerDailyState mstate = msm.getState();
            
            // Mate is still in the morning routine and has not finished breakfast
            if (mstate == VillagerDailyState.MORNING_HYGIENE ||
                mstate == VillagerDailyState.BREAKFAST) {
                if (done == null || !done.contains(mate.getUUID())) {
                    allReady = false;
                    waitingFor = mate;
                    break;
                }
            }
        }
        
        if (!allReady && waitingFor != null && floorWaitTicks % 100 == 0) {
            VillagerStateManager wsm = waitingFor.getStateManager();
            LOGGER.debug("[BREAKFAST] Worker {} ({}) still waiting for mate {} ({}) in state {}",
                worker.getId(), worker.getWorkerName(), waitingFor.getId(), waitingFor.getWorkerName(),
                wsm != null ? wsm.getState() : "null");
        }
        
        if (allReady) {
            LOGGER.info("[BREAKFAST] Worker {} ({}) ALL FLOOR {} MATES READY after {} ticks",
                worker.getId(), worker.getWorkerName(), floorIndex, floorWaitTicks);
            
            // Always stand up before transitioning
            if (worker.isSitting()) {
                worker.setSitting(false);
                worker.setPose(Pose.STANDING);
                worker.setNoGravity(false);
                LOGGER.info("[BREAKFAST] Worker {} stood up from waiting spot", worker.getId());
            }
            com.fenravan.iv.server.ChairReservationManager.release(worker.getUUID());
            waitingSpot = null;
            
            if (worker.level() instanceof ServerLevel serverLevel) {
                // dayTime within the day is only logged; the decision itself comes from
                // DayNightDetector.
                long dayTime = serverLevel.getDayTime() % 24000L;
                boolean isWorkTime = DayNightDetector.isDay(serverLevel);
                
                LOGGER.info("[BREAKFAST] Worker {} checking time: dayTime={}, isWorkTime={}",
                    worker.getId(), dayTime, isWorkTime);
                
                if (!isCatchUpBreakfast && !isWorkTime) {
                    // Still night time - go to jukebox
                    LOGGER.info("[BREAKFAST] Worker {} -> transitionToJukebox() (not work time yet)",
                        worker.getId());
                    transitionToJukebox();
                } else {
                    // Catch-up breakfast or work time already started - go to work
                    LOGGER.info("[BREAKFAST] Worker {} -> DONE (catchUp={}, workTime={}, dayTime={})",
                        worker.getId(), isCatchUpBreakfast, isWorkTime, dayTime);
                    phase = Phase.DONE;
                }
            } else {
                LOGGER.warn("[BREAKFAST] Worker {} level is not ServerLevel!", worker.getId());
                phase = Phase.DONE;
            }
        }
    }
    
    // ─── Jukebox methods ───────────
    
    private void transitionToJukebox() {
        // Picks a jukebox on the worker's floor first, otherwise the first one on floors 0 then 1,
        // and plans the route: via the staircase waypoint when the home says a staircase is
        // needed, else via the kitchen door, else via the floor center, else straight there. A
        // missing home, level, home block entity or jukebox ends the run at DONE.
        LOGGER.info("[BREAKFAST] Worker {} ({}) transitionToJukebox() called, floorIndex={}",
            worker.getId(), worker.getWorkerName(), floorIndex);
        
        BlockPos home = worker.getHome();
        if (home == null) {
            LOGGER.warn("[BREAKFAST] Worker {} has no home, skipping jukebox", worker.getId());
            phase = Phase.DONE;
            return;
        }
        
        if (worker.level() == null) {
            LOGGER.warn("[BREAKFAST] Worker {} has no level, skipping jukebox", worker.getId());
            phase = Phase.DONE;
            return;
        }
        
        if (worker.level().hasChunkAt(home)) {
            if (worker.level().getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
                // Find jukebox on OUR floor first
                targetJukebox = homeBe.getJukeboxPosForFloor(floorIndex);
                targetJukeboxFloor = floorIndex;
                LOGGER.info("[BREAKFAST] Worker {} jukebox for floor {}: {}", worker.getId(), floorIndex, targetJukebox);
                
                // If not on our floor, use search
                if (targetJukebox == null) {
                    // Only floors 0 and 1 are tried as alternatives; a worker on floor 1 with no
                    // jukebox there tries floor 0, and one on floor 0 tries floor 1.
                    for (int tryFloor = 0; tryFloor <= 1; tryFloor++) {
                        if (tryFloor != floorIndex) {
                            BlockPos tryJukebox = homeBe.getJukeboxPosForFloor(tryFloor);
                            if (tryJukebox != null) {
                                targetJukebox = tryJukebox;
                                targetJukeboxFloor = tryFloor;
                                LOGGER.info("[BREAKFAST] Worker {} found jukebox on floor {}: {}", worker.getId(), tryFloor, targetJukebox);
                                break;
                            }
                        }
                    }
                }
                
                if (targetJukebox == null) {
                    LOGGER.info("[BREAKFAST] Worker {} no jukebox found in house, proceeding to work", worker.getId());
                    phase = Phase.DONE;
                    return;
                }
                
                // If on different floor, go via staircase first
                if (targetJukeboxFloor != floorIndex &&
                    homeBe.needsStaircaseForNavigation(floorIndex, targetJukeboxFloor)) {
                    // The waypoint is looked up for the current floor; if the home has none, the
                    // same-floor route below is taken even though the jukebox is on another floor.
                    targetStaircaseWaypoint = homeBe.getStaircaseWaypointForFloor(floorIndex);
                    if (targetStaircaseWaypoint != null) {
                        phase = Phase.GOING_TO_STAIRCASE_FOR_JUKEBOX;
                        navigationTicks = 0;
                        actionTicks = 0;
                        LOGGER.info("[BREAKFAST] Worker {} -> GOING_TO_STAIRCASE at {} (jukebox on floor {})",
                            worker.getId(), targetStaircaseWaypoint, targetJukeboxFloor);
                        return;
                    }
                }
                
                // Go to kitchen door first (same floor), then EXITING_KITCHEN -> GOING_TO_FLOOR_CENTER -> GOING_TO_JUKEBOX
                targetKitchenDoor = homeBe.findNearestKitchenDoor(worker.blockPosition());
                LOGGER.info("[BREAKFAST] Worker {} kitchen door: {}", worker.getId(), targetKitchenDoor);
                
                // targetKitchenDoor is recomputed from where the worker stands after eating, so
                // the exit uses the door nearest the dining spot, not necessarily the one used on
                // the way in.
                if (targetKitchenDoor != null) {
                    phase = Phase.EXITING_KITCHEN;
                    navigationTicks = 0;
                    actionTicks = 0;
                    LOGGER.info("[BREAKFAST] Worker {} -> EXITING_KITCHEN via {} to jukebox at {}",
                        worker.getId(), targetKitchenDoor, targetJukebox);
                    return;
                }
                
                // Fallback: direct to floor center if no kitchen door
                targetHomeCenter = getFloorCenterForWorker(homeBe);
                LOGGER.info("[BREAKFAST] Worker {} floor center: {}", worker.getId(), targetHomeCenter);
                // With no kitchen door the floor center is the first stop; with neither, the
                // worker paths straight to the jukebox.
                if (targetHomeCenter != null) {
                    phase = Phase.GOING_TO_FLOOR_CENTER;
                    navigationTicks = 0;
                    actionTicks = 0;
                    LOGGER.info("[BREAKFAST] Worker {} -> GOING_TO_FLOOR_CENTER at {} for jukebox", worker.getId(), targetHomeCenter);
                    return;
                }
                
                phase = Phase.GOING_TO_JUKEBOX;
                navigationTicks = 0;
                actionTicks = 0;
                LOGGER.info("[BREAKFAST] Worker {} -> GOING_TO_JUKEBOX directly at {}", worker.getId(), targetJukebox);
                return;
            }
        }
        
        LOGGER.warn("[BREAKFAST] Worker {} home BE not found, skipping jukebox", worker.getId());
        phase = Phase.DONE;
    }
    
    /**
     * Walks to the staircase waypoint, re-issuing the smart navigation request only when the
     * counter is 1 or a multiple of 40 rather than advancing it every tick; within 2 blocks, or
     * past its own 400 limit, it moves on to GOING_TO_JUKEBOX.
     */
    private void tickGoingToStaircaseForJukebox() {
        navigationTicks++;
        
        if (targetStaircaseWaypoint == null) {
            LOGGER.warn("[BREAKFAST] Worker {} has no staircase waypoint, going directly to jukebox", worker.getId());
            phase = Phase.GOING_TO_JUKEBOX;
            return;
        }
        
        if (worker.blockPosition().closerThan(targetStaircaseWaypoint, 2.0)) {
            LOGGER.info("[BREAKFAST] Worker {} reached staircase at {}, proceeding to jukebox on floor {}",
                worker.getId(), targetStaircaseWaypoint, targetJukeboxFloor);
            // Reaching the staircase switches floorIndex to the jukebox floor, so later
            // floor-based lookups in this run use the new floor.
            floorIndex = targetJukeboxFloor;
            targetStaircaseWaypoint = null;
            phase = Phase.GOING_TO_JUKEBOX;
            navigationTicks = 0;
            return;
        }
        
        if (navigationTicks == 1 || navigationTicks % 40 == 0) {
            worker.getSmartNavigation().navigateTo(targetStaircaseWaypoint, 0.8);
        }
        
        if (navigationTicks > 400) {
            LOGGER.warn("[BREAKFAST] Worker {} stuck going to staircase, skipping", worker.getId());
            phase = Phase.GOING_TO_JUKEBOX;
        }
    }
    
    private BlockPos getFloorCenterForWorker(VillagersHomeBlockEntity homeBe) {
        // Central point of the worker's current floor, used as a sync point
        return homeBe.getHomeCenterForFloor(floorIndex);
    }

    /**
     * First leg of the same-floor jukebox route: once it is day the run ends; otherwise the worker
     * walks to the kitchen door with moveToDoorway and on arrival heads for the floor center, or
     * for the jukebox itself when no center is known.
     */
    private void tickExitingKitchen() {
        if (navigationTicks % 20 == 0) {
            LOGGER.debug("[BREAKFAST] Worker {} EXITING_KITCHEN: target={}, pos={}, dist={}",
                worker.getId(), targetKitchenDoor, worker.blockPosition(),
                targetKitchenDoor != null ? worker.blockPosition().distSqr(targetKitchenDoor) : -1);
        }
        
        // Each jukebox-route handler checks for day first and ends the run, so the worker leaves
        // for work as soon as work time begins.
        if (worker.level() instanceof ServerLevel serverLevel && DayNightDetector.isDay(serverLevel)) {
            LOGGER.info("[BREAKFAST] Worker {} work time started while exiting kitchen", worker.getId());
            phase = Phase.DONE;
            return;
        }

        if (targetKitchenDoor == null) {
            LOGGER.warn("[BREAKFAST] Worker {} EXITING_KITCHEN but targetKitchenDoor is null!", worker.getId());
            // Escape recovery:
            BlockPos home = worker.getHome();
            if (home != null && worker.level().hasChunkAt(home) &&
                worker.level().getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
                targetHomeCenter = getFloorCenterForWorker(homeBe);
            }
            // With no kitchen door to exit through, the worker goes to the floor center if the
            // home gives one, else straight to the jukebox.
            if (targetHomeCenter != null) {
                phase = Phase.GOING_TO_FLOOR_CENTER;
            } else {
                phase = Phase.GOING_TO_JUKEBOX;
            }
            navigationTicks = 0;
            return;
        }

        if (worker.blockPosition().closerThan(targetKitchenDoor, 1.5)) {
            // Kitchen door reached, go to floor center next
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            BlockPos home = worker.getHome();
            if (home != null && worker.level().hasChunkAt(home) &&
                worker.level().getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
                targetHomeCenter = getFloorCenterForWorker(homeBe);
            }
            if (targetHomeCenter != null) {
                phase = Phase.GOING_TO_FLOOR_CENTER;
                LOGGER.info("[BREAKFAST] Worker {} exited kitchen, -> GOING_TO_FLOOR_CENTER at {}",
                    worker.getId(), targetHomeCenter);
            } else {
                phase = Phase.GOING_TO_JUKEBOX;
                LOGGER.info("[BREAKFAST] Worker {} exited kitchen, -> GOING_TO_JUKEBOX at {}",
                    worker.getId(), targetJukebox);
            }
            navigationTicks = 0;
            return;
        }

        // moveToDoorway is called again whenever vanilla navigation reports done, which
        // re-requests a path that finished or failed; its result is only logged.
        if (worker.getNavigation().isDone()) {
            boolean success = com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToDoorway(worker, targetKitchenDoor, 0.8);
            if (navigationTicks % 40 == 0) {
                LOGGER.debug("[BREAKFAST] Worker {} EXITING_KITCHEN nav started: success={}",
                    worker.getId(), success);
            }
        }
    }

    /**
     * Second leg of the jukebox route: walks to the floor center with moveToIndoorWaypoint and,
     * within 1.5 blocks, goes on to GOING_TO_JUKEBOX; a null center skips straight there.
     */
    private void tickGoingToFloorCenter() {
        if (navigationTicks % 20 == 0) {
            LOGGER.debug("[BREAKFAST] Worker {} GOING_TO_FLOOR_CENTER: target={}, pos={}",
                worker.getId(), targetHomeCenter, worker.blockPosition());
        }
        
        if (worker.level() instanceof ServerLevel serverLevel && DayNightDetector.isDay(serverLevel)) {
            LOGGER.info("[BREAKFAST] Worker {} work time started at floor center", worker.getId());
            phase = Phase.DONE;
            return;
        }

        if (targetHomeCenter == null) {
            LOGGER.warn("[BREAKFAST] Worker {} GOING_TO_FLOOR_CENTER but targetHomeCenter is null!", worker.getId());
            phase = Phase.GOING_TO_JUKEBOX;
            navigationTicks = 0;
            return;
        }

        if (worker.blockPosition().closerThan(targetHomeCenter, 1.5)) {
            worker.getNavigation().stop();
            worker.stopSmartNavigation();
            phase = Phase.GOING_TO_JUKEBOX;
            navigationTicks = 0;
            LOGGER.info("[BREAKFAST] Worker {} at floor center, -> GOING_TO_JUKEBOX at {}",
                worker.getId(), targetJukebox);
            return;
        }

        if (worker.getNavigation().isDone()) {
            boolean success = com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToIndoorWaypoint(worker, targetHomeCenter, 0.8);
            if (navigationTicks % 40 == 0) {
                LOGGER.debug("[BREAKFAST] Worker {} GOING_TO_FLOOR_CENTER nav started: success={}",
                    worker.getId(), success);
            }
        }
    }

    /**
     * Arrival is decided by NavigationCommandRouter.isAtInteraction rather than a distance test;
     * the path is re-requested with moveToInteraction whenever vanilla navigation reports done.
     */
    private void tickGoingToJukebox() {
        if (navigationTicks % 20 == 0) {
            LOGGER.debug("[BREAKFAST] Worker {} GOING_TO_JUKEBOX: target={}, pos={}",
                worker.getId(), targetJukebox, worker.blockPosition());
        }
        
        if (targetJukebox == null) {
            LOGGER.warn("[BREAKFAST] Worker {} GOING_TO_JUKEBOX but targetJukebox is null!", worker.getId());
            phase = Phase.DONE;
            return;
        }
        
        if (worker.level() instanceof ServerLevel serverLevel && DayNightDetector.isDay(serverLevel)) {
            LOGGER.info("[BREAKFAST] Worker {} work time started, leaving jukebox area", worker.getId());
            phase = Phase.DONE;
            return;
        }
        
        if (com.fenravan.iv.pathfinding.NavigationCommandRouter.isAtInteraction(worker, targetJukebox)) {
            com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(worker);
            phase = Phase.WAITING_AT_JUKEBOX;
            actionTicks = 0;
            LOGGER.info("[BREAKFAST] Worker {} arrived at jukebox, -> WAITING_AT_JUKEBOX", worker.getId());
            return;
        }
        
        if (worker.getNavigation().isDone()) {
            boolean success = com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToInteraction(worker, targetJukebox, 0.8);
            if (navigationTicks % 40 == 0) {
                LOGGER.debug("[BREAKFAST] Worker {} GOING_TO_JUKEBOX nav started: success={}",
                    worker.getId(), success);
            }
        }
    }
    
    /**
     * Faces the jukebox every tick and, during the first 20 ticks of every 40, turns the head 0.5
     * degrees past it; the wait ends at day or after 6000 ticks.
     */
    private void tickWaitingAtJukebox() {
        actionTicks++;
        
        if (worker.level() instanceof ServerLevel serverLevel && DayNightDetector.isDay(serverLevel)) {
            LOGGER.info("[BREAKFAST] Worker {} work time started, leaving jukebox", worker.getId());
            phase = Phase.DONE;
            return;
        }
        
        if (targetJukebox != null) {
            // Look at the jukebox
            double dx = (targetJukebox.getX() + 0.5) - worker.getX();
            double dz = (targetJukebox.getZ() + 0.5) - worker.getZ();
            float targetYaw = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0f;
            worker.setYRot(targetYaw);
            worker.setYHeadRot(targetYaw);
        }
        
        // Periodically rotate head for "listening" effect
        if ((actionTicks % 40) < 20) {
            worker.setYHeadRot(worker.getYHeadRot() + 0.5f);
        }
        
        if (actionTicks > 6000) { // 5 min max wait
            LOGGER.warn("[BREAKFAST] Worker {} jukebox wait timeout, proceeding to work", worker.getId());
            phase = Phase.DONE;
        }
    }
    
    // ─── Block Entity & Food helpers ───────────────────────────
    
    private PlaceSettingBlockEntity getPlaceSettingEntity() {
        // Resolves the place setting of the claimed dining spot; null when no spot is held, its
        // chunk is unloaded or the block entity there is another type, and each caller checks for
        // null before using it.
        if (diningSpot == null || diningSpot.placeSettingPos == null) return null;
        Level level = worker.level();
        if (level == null || !level.hasChunkAt(diningSpot.placeSettingPos)) return null;
        BlockEntity be = level.getBlockEntity(diningSpot.placeSettingPos);
        return be instanceof PlaceSettingBlockEntity setting ? setting : null;
    }
    
    /**
     * Called once when sitting ends: plates food, fills an empty glass to level 4 from one water
     * item in the inventory or accepts a glass that already holds something, then pushes the glass
     * level and colour to the worker for display.
     */
    private void prepareBreakfastPlaceSetting() {
        ensurePlateHasFood();
        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        if (setting == null || diningSpot == null || diningSpot.placeSettingPos == null) return;
        
        Level level = worker.level();
        BlockState state = level.getBlockState(diningSpot.placeSettingPos);
        if (!(state.getBlock() instanceof PlaceSettingBlock) ||
            !state.hasProperty(PlaceSettingBlock.FILL_LEVEL)) return;
        
        int fill = state.getValue(PlaceSettingBlock.FILL_LEVEL);
        if (fill <= 0) {
            // The glass is only filled if consumeDrinkForGlass finds a water item; otherwise
            // breakfastGlassFilled stays false and this meal has no sips.
            PlaceSettingBlock.DrinkType drink = consumeDrinkForGlass();
            if (drink != PlaceSettingBlock.DrinkType.EMPTY) {
                setting.setDrinkType(drink);
                // Flag 3 on setBlock both updates neighbours and sends the change to clients, so
                // the new fill level shows at the table.
                level.setBlock(diningSpot.placeSettingPos,
                    state.setValue(PlaceSettingBlock.FILL_LEVEL, 4), 3);
                breakfastGlassFilled = true;
            }
        } else {
            breakfastGlassFilled = true;
        }
        setPlaceSettingGlassPickedUp(false);
        syncWorkerGlassFromPlaceSetting();
    }
    
    /**
     * Puts one inventory food item on an empty plate as four portions; split(1) takes that item
     * out of the live stack returned by findFirstFood. A plate that still has food, or a worker
     * with nothing edible, is left as is.
     */
    private void ensurePlateHasFood() {
        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        if (setting == null) {
            worker.setTableFoodItem(ItemStack.EMPTY);
            return;
        }
        if (setting.hasFood()) return;
        
        ItemStack food = findFirstFood();
        if (food.isEmpty()) {
            worker.setTableFoodItem(ItemStack.EMPTY);
            return;
        }
        
        ItemStack plated = food.split(1);
        // Clearing breakfastFoodNeedsApplied lets the first bite of this new item feed the worker.
        setting.setFoodWithPortions(plated.copyWithCount(1), 4);
        breakfastFoodNeedsApplied = false;
        worker.setTableFoodItem(ItemStack.EMPTY);
    }
    
    /**
     * Source order for a bite: one already in hand, then a portion from the plate, then a single
     * item split from the inventory when there is no place setting or the plate is empty.
     */
    private void pickUpFoodPortionFromPlate() {
        if (!breakfastBiteInHand.isEmpty()) {
            worker.setTableFoodItem(breakfastBiteInHand);
            return;
        }
        
        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        if (setting != null && setting.hasFood()) {
            breakfastBiteInHand = setting.getFoodItem().copyWithCount(1);
            setting.removeOnePortion();
            worker.setTableFoodItem(breakfastBiteInHand);
            return;
        }
        
        SimpleContainer inv = worker.getInventory();
        if (inv == null) { worker.setTableFoodItem(ItemStack.EMPTY); return; }
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (CitizenNeeds.isFood(stack) && !stack.isEmpty()) {
                breakfastBiteInHand = stack.split(1);
                breakfastFoodNeedsApplied = false;
                worker.setTableFoodItem(breakfastBiteInHand);
                return;
            }
        }
        worker.setTableFoodItem(ItemStack.EMPTY);
    }
    
    /**
     * Feeds the needs at most once per plated item: the first bite calls feed with a one-item copy
     * and sets breakfastFoodNeedsApplied, later bites only play the sound. With four bites of one
     * plated item, feed runs once; once the plate is empty the flag clears so the next item feeds
     * again.
     */
    private void consumeHeldFoodBite() {
        if (breakfastBiteInHand.isEmpty()) return;

        CitizenNeeds needs = worker.getCitizenNeeds();
        // feed is skipped when needsFood() is false, yet the bite is still eaten and removed from
        // the hand.
        if (!breakfastFoodNeedsApplied && needs != null && needs.needsFood()) {
            needs.feed(breakfastBiteInHand.copyWithCount(1));
            breakfastFoodNeedsApplied = true;
        }

        worker.playSound(SoundEvents.GENERIC_EAT, 0.8F, 0.95F + worker.getRandom().nextFloat() * 0.1F);
        breakfastBiteInHand = ItemStack.EMPTY;
        worker.setTableFoodItem(ItemStack.EMPTY);

        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        if (setting == null || !setting.hasFood()) {
            breakfastFoodNeedsApplied = false;
        }
    }

    /**
     * True only when FILL_LEVEL is above 0 and the block entity's drink type is not EMPTY; both
     * must agree.
     */
    private boolean hasDrinkInGlass() {
        if (diningSpot == null || diningSpot.placeSettingPos == null) return false;
        Level level = worker.level();
        if (level == null) return false;
        BlockState state = level.getBlockState(diningSpot.placeSettingPos);
        if (!(state.getBlock() instanceof PlaceSettingBlock) ||
            !state.hasProperty(PlaceSettingBlock.FILL_LEVEL)) return false;
        int fill = state.getValue(PlaceSettingBlock.FILL_LEVEL);
        if (fill <= 0) return false;
        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        return setting != null && setting.getDrinkType() != PlaceSettingBlock.DrinkType.EMPTY;
    }

    /**
     * Lowers FILL_LEVEL by one per sip and calls needs.drink with a new POTION stack; at level 0
     * the drink type becomes EMPTY and breakfastGlassFilled is cleared, so later cycles skip the
     * sip.
     */
    private void takeDrinkSipFromGlass() {
        if (!breakfastGlassFilled) return;
        if (diningSpot == null || diningSpot.placeSettingPos == null) return;
        
        Level level = worker.level();
        BlockState state = level.getBlockState(diningSpot.placeSettingPos);
        if (!(state.getBlock() instanceof PlaceSettingBlock) ||
            !state.hasProperty(PlaceSettingBlock.FILL_LEVEL)) return;
        
        int fill = state.getValue(PlaceSettingBlock.FILL_LEVEL);
        // An already empty glass only refreshes the fill level shown on the worker.
        if (fill <= 0) { syncWorkerGlassFromPlaceSetting(); return; }
        
        int newFill = fill - 1;
        level.setBlock(diningSpot.placeSettingPos,
            state.setValue(PlaceSettingBlock.FILL_LEVEL, newFill), 3);
        
        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        if (setting != null && newFill == 0) {
            setting.setDrinkType(PlaceSettingBlock.DrinkType.EMPTY);
            breakfastGlassFilled = false;
        }
        
        CitizenNeeds needs = worker.getCitizenNeeds();
        if (needs != null && needs.needsWater()) {
            needs.drink(new ItemStack(Items.POTION));
        }
        worker.playSound(SoundEvents.GENERIC_DRINK, 1.0F, 1.0F);
        worker.setTableGlassFill(newFill);
    }

    /**
     * Marks the place setting's glass as held while it is in the worker's hand; does nothing when
     * no place setting can be resolved.
     */
    private void setPlaceSettingGlassPickedUp(boolean pickedUp) {
        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        if (setting != null) setting.setGlassPickedUp(pickedUp);
    }

    /**
     * Copies fill level and drink colour from the place setting to the worker's table-glass
     * fields, so the glass in hand matches the table's.
     */
    private void syncWorkerGlassFromPlaceSetting() {
        if (diningSpot == null || diningSpot.placeSettingPos == null) return;
        Level level = worker.level();
        BlockState state = level.getBlockState(diningSpot.placeSettingPos);
        PlaceSettingBlockEntity setting = getPlaceSettingEntity();
        if (state.getBlock() instanceof PlaceSettingBlock &&
            state.hasProperty(PlaceSettingBlock.FILL_LEVEL)) {
            worker.setTableGlassFill(state.getValue(PlaceSettingBlock.FILL_LEVEL));
        }
        if (setting != null) {
            worker.setTableDrinkColor(setting.getDrinkColor());
        }
    }

    /**
     * Uses up the first water item in inventory slot order and returns WATER; a water bucket
     * leaves an empty bucket and a potion leaves a glass bottle, both added back with
     * addToInventory. Returns EMPTY when no water item is carried.
     */
    private PlaceSettingBlock.DrinkType consumeDrinkForGlass() {
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return PlaceSettingBlock.DrinkType.EMPTY;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && CitizenNeeds.isWater(stack)) {
                if (stack.is(net.minecraft.world.item.Items.WATER_BUCKET)) {
                    stack.shrink(1);
                    worker.addToInventory(new ItemStack(net.minecraft.world.item.Items.BUCKET));
                } else if (stack.is(net.minecraft.world.item.Items.POTION)) {
                    stack.shrink(1);
                    worker.addToInventory(new ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE));
                } else {
                    stack.shrink(1);
                }
                return PlaceSettingBlock.DrinkType.WATER;
            }
        }
        return PlaceSettingBlock.DrinkType.EMPTY;
    }
    
    /**
     * Eats one item from each food slot in order while needsFood() is true, then drinks one item
     * from each water slot while needsWater() is true; with three food slots and needs met after
     * two items, the third slot is untouched. Each sound plays at most once, not once per item.
     */
    private void standingEatFromInventory() {
        CitizenNeeds needs = worker.getCitizenNeeds();
        if (needs == null) return;
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return;
        
        int eaten = 0, drunk = 0;
        for (int i = 0; i < inv.getContainerSize() && needs.needsFood(); i++) {
            ItemStack stack = inv.getItem(i);
            if (CitizenNeeds.isFood(stack) && !stack.isEmpty()) {
                ItemStack toConsume = stack.split(1);
                needs.feed(toConsume);
                eaten++;
            }
        }
        for (int i = 0; i < inv.getContainerSize() && needs.needsWater(); i++) {
            ItemStack stack = inv.getItem(i);
            if (CitizenNeeds.isWater(stack) && !stack.isEmpty()) {
                ItemStack toConsume = stack.split(1);
                needs.drink(toConsume);
                drunk++;
            }
        }
        
        if (eaten > 0) worker.playSound(SoundEvents.GENERIC_EAT, 1.0F, 1.0F);
        if (drunk > 0) worker.playSound(SoundEvents.GENERIC_DRINK, 1.0F, 1.0F);
        
        LOGGER.info("[BREAKFAST] Worker {} ({}) ate {} food, drank {} water STANDING (no dining spot)",
            worker.getId(), worker.getWorkerName(), eaten, drunk);
    }
    
    /**
     * Sums the stack counts of all food slots; used to size the fridge refill and to decide
     * whether an empty fridge ends breakfast.
     */
    private int countFood() {
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return 0;
        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (CitizenNeeds.isFood(inv.getItem(i))) count += inv.getItem(i).getCount();
        return count;
    }
    
    /**
     * Sums the stack counts of all slots that CitizenNeeds.isWater accepts, for the water side of
     * the fridge refill.
     */
    private int countWater() {
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return 0;
        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (CitizenNeeds.isWater(inv.getItem(i))) count += inv.getItem(i).getCount();
        return count;
    }
    
    /**
     * Returns the inventory's own stack, not a copy, so splitting it changes the inventory.
     */
    private ItemStack findFirstFood() {
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return ItemStack.EMPTY;
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (CitizenNeeds.isFood(inv.getItem(i))) return inv.getItem(i);
        return ItemStack.EMPTY;
    }
    
    private void eatFromInventory() {
        CitizenNeeds needs = worker.getCitizenNeeds();
        if (needs == null) return;
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return;
        
        if (needs.needsFood()) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (CitizenNeeds.isFood(stack)) {
                    ItemStack toConsume = stack.split(1);
                    needs.feed(toConsume);
                    worker.playSound(SoundEvents.GENERIC_EAT, 1.0F, 1.0F);
                    break;
                }
            }
        }
        if (needs.needsWater()) {
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (CitizenNeeds.isWater(stack)) {
                    ItemStack toConsume = stack.split(1);
                    needs.drink(toConsume);
                    worker.playSound(SoundEvents.GENERIC_DRINK, 1.0F, 1.0F);
                    break;
                }
            }
        }
    }
    
    /**
     * Tries three sources in order: the worker's assigned fridge if its block entity is still a
     * fridge, the fridge registered with the home nearest the worker, then the nearest loaded
     * fridge from FridgeRegistry. Either fallback result becomes the worker's new assignment
     * through setFridge.
     */
    private BlockPos findNearestFridge() {
        Level level = worker.level();
        if (level == null) return null;

        // First choice: the worker's assigned fridge.
        BlockPos assigned = worker.getFridge();
        if (assigned != null) {
            net.minecraft.world.level.block.entity.BlockEntity be =
                level.hasChunkAt(assigned) ? level.getBlockEntity(assigned) : null;
            if (be instanceof com.fenravan.iv.world.level.block.entity.FridgeBlockEntity) {
                return assigned;
            }
            // Assigned fridge is gone from a loaded chunk — drop the stale assignment.
            if (level.hasChunkAt(assigned)) {
                worker.setFridge(null);
            }
        }

        // No usable assigned fridge: ask the home block entity for any registered fridge nearby.
        net.minecraft.core.BlockPos home = worker.getHome();
        if (home != null && level.hasChunkAt(home)) {
            net.minecraft.world.level.block.entity.BlockEntity homeBE = level.getBlockEntity(home);
            if (homeBE instanceof com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity homeBETyped) {
                net.minecraft.core.BlockPos found = homeBETyped.findNearestRegisteredFridge(worker.blockPosition());
                if (found != null) {
                    worker.setFridge(found);
                    return found;
                }
            }
        }

        // Last resort: ask the global fridge registry.
        if (level instanceof net.minecraft.server.level.ServerLevel sl) {
            net.minecraft.core.BlockPos found =
                com.fenravan.iv.registry.FridgeRegistry.get(sl)
                    .getNearestLoadedFridge(sl, worker.blockPosition(), 2);
            if (found != null) {
                worker.setFridge(found);
                return found;
            }
        }

        return null;
    }
    
    /**
     * Tops the inventory up to 16 food and 16 water from the fridge's 27 slots in slot order,
     * capping each take by what is still needed, the stack limit and what the slot holds. With 10
     * food carried, a slot of 4 then a slot of 8 gives 4 then 2. Returns whether any food is
     * carried afterwards, so a worker that already had food still counts as supplied.
     */
    private boolean takeFoodFromFridge() {
        if (fridgePos == null) return false;
        Level level = worker.level();
        if (level == null || !level.hasChunkAt(fridgePos)) return false;
        
        BlockEntity be = level.getBlockEntity(fridgePos);
        if (!(be instanceof FridgeBlockEntity fridge)) return false;
        
        SimpleContainer workerInv = worker.getInventory();
        if (workerInv == null) return false;
        
        int foodTaken = 0;
        int waterTaken = 0;
        
        int currentFood = countFood();
        int currentWater = countWater();
        
        int neededFood = Math.max(0, TARGET_FOOD_AMOUNT - currentFood);
        int neededWater = Math.max(0, TARGET_WATER_AMOUNT - currentWater);
        
        LOGGER.info("[BREAKFAST] Worker {} refilling inventory: need {} food, {} water (Currently has F={}, W={})",
            worker.getId(), neededFood, neededWater, currentFood, currentWater);
        
        // Take food from fridge to target
        for (int i = 0; i < 27 && neededFood > 0; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && CitizenNeeds.isFood(stack)) {
                int toTake = Math.min(neededFood, stack.getMaxStackSize());
                toTake = Math.min(toTake, stack.getCount());  // never take more than the slot holds
                // The extracted stack's own count, not toTake, is added and subtracted, so a short
                // extraction leaves the rest of the need to later slots.
                ItemStack extracted = fridge.extractItemWithFreshness(i, toTake, false);
                if (!extracted.isEmpty()) {
                    worker.addToInventory(extracted);
                    foodTaken += extracted.getCount();
                    neededFood -= extracted.getCount();
                }
            }
        }
        
        // Take water from fridge to target
        for (int i = 0; i < 27 && neededWater > 0; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && CitizenNeeds.isWater(stack)) {
                int toTake = Math.min(neededWater, stack.getMaxStackSize());
                toTake = Math.min(toTake, stack.getCount());  // never take more than the slot holds
                ItemStack extracted = fridge.extractItemWithFreshness(i, toTake, false);
                if (!extracted.isEmpty()) {
                    worker.addToInventory(extracted);
                    waterTaken += extracted.getCount();
                    neededWater -= extracted.getCount();
                }
            }
        }
        
        // The fridge is marked changed and a block update sent only when something moved, so
        // clients get the new contents.
        if (foodTaken > 0 || waterTaken > 0) {
            fridge.setChanged();
            level.sendBlockUpdated(fridgePos, level.getBlockState(fridgePos), level.getBlockState(fridgePos), 3);
            LOGGER.info("[BREAKFAST] Worker {} took {} food, {} water from fridge to reach target", 
                worker.getId(), foodTaken, waterTaken);
        }
        
        return countFood() > 0;
    }
    
    // ─── Dining spot (per-floor claiming) ──────────────────────
    
    private VillagersHomeBlockEntity.DiningSpot findDiningSpotOnFloor() {
        // Reuses a spot this worker already occupies anywhere in the home before claiming a new
        // one on floorIndex, so repeated calls from the WAITING_FOR_TABLE rechecks don't claim a
        // second spot; hasDiningSpot is set whenever a spot is returned.
        BlockPos home = worker.getHome();
        if (home == null) return null;
        
        Level level = worker.level();
        if (level == null || !level.hasChunkAt(home)) return null;
        
        if (level.getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
            // Reuse existing spot if already claimed
            for (VillagersHomeBlockEntity.DiningSpot s : homeBe.getDiningSpots()) {
                if (worker.getUUID().equals(s.occupantUUID)) {
                    hasDiningSpot = true;
                    return s;
                }
            }
            // Claim a new spot on our floor
            VillagersHomeBlockEntity.DiningSpot spot = homeBe.occupyDiningSpotOnFloor(worker.getUUID(), floorIndex);
            if (spot != null) {
                hasDiningSpot = true;
                LOGGER.info("[BREAKFAST] Worker {} OCCUPIED dining spot at chair={}", worker.getId(), spot.chairPos);
            }
            return spot;
        }
        return null;
    }
    
    /**
     * Vacates by worker UUID through the home block entity when its chunk is loaded; the local
     * claim fields are cleared on every path, even when the home can't be reached.
     */
    private void releaseDiningSpot() {
        if (!hasDiningSpot && diningSpot == null) return;
        BlockPos home = worker.getHome();
        if (home == null) {
            hasDiningSpot = false; diningSpot = null; return;
        }
        Level level = worker.level();
        if (level == null) { hasDiningSpot = false; diningSpot = null; return; }
        
        if (level.hasChunkAt(home)) {
            BlockEntity be = level.getBlockEntity(home);
            if (be instanceof VillagersHomeBlockEntity homeBe) {
                homeBe.vacateDiningSpot(worker.getUUID());
                LOGGER.debug("[BREAKFAST] Worker {} released dining spot", worker.getId());
            }
        }
        hasDiningSpot = false;
        diningSpot = null;
    }
    
    /**
     * Chooses where to wait, in three tiers: open floor 2 to 5 blocks straight out from the
     * kitchen door (or floor center) on this floor and not next to any door, then a living-room
     * seat reserved through ChairReservationManager, then open floor two blocks out from the block
     * above the home. If every tier fails, waitingSpot is left unchanged.
     */
    private void findWaitingSpotForFloor() {
        if (waitingSpot != null && worker.blockPosition().closerThan(waitingSpot, 1.5)) return;
        
        BlockPos home = worker.getHome();
        if (home == null) return;
        
        Level level = worker.level();
        if (level == null) return;
        
        if (level.hasChunkAt(home) && level.getBlockEntity(home) instanceof VillagersHomeBlockEntity homeBe) {
            // Don't wait near doorways: prefer a spot around the kitchen door / floor center
            // before falling back to living room seats.

            BlockPos kitchenDoor = homeBe.findNearestKitchenDoor(worker.blockPosition());
            BlockPos homeCenter = homeBe.getHomeCenterForFloor(floorIndex);

            // Collect door blocks so candidates next to them can be skipped
            java.util.List<BlockPos> allDoors = new java.util.ArrayList<>();
            // The avoid list holds the bedroom and bathroom door spots plus the nearest kitchen
            // door.
            allDoors.addAll(homeBe.getBedroomDoorSpots());
            allDoors.addAll(homeBe.getBathroomDoorSpots());
            BlockPos kd = homeBe.findNearestKitchenDoor(worker.blockPosition());
            if (kd != null) allDoors.add(kd);

            // 1) try 2-5 blocks out from the kitchen door (or floor center), away from doors
            BlockPos nearPos = (kitchenDoor != null) ? kitchenDoor : homeCenter;
            if (nearPos != null) {
                // Nearest ring first and, within a ring, the four horizontal directions; a door at
                // x 0 is tested first at 2 blocks out. A candidate must be air, have a solid block
                // below and lie on floorIndex according to the home.
                for (int r = 2; r <= 5; r++) {
                    for (Direction dir : Direction.Plane.HORIZONTAL) {
                        BlockPos candidate = nearPos.relative(dir, r);
                        if (level.getBlockState(candidate).isAir() &&
                            level.getBlockState(candidate.below()).isSolid() &&
                            homeBe.getFloorForPosition(candidate) == floorIndex) {

                            boolean nearDoor = false;
                            for (BlockPos door : allDoors) {
                                // 1.6 rules out blocks touching a door, including diagonal ones at
                                // about 1.41, but allows a block two away.
                                if (candidate.closerThan(door, 1.6)) {
                                    nearDoor = true;
                                    break;
                                }
                            }
                            if (!nearDoor) {
                                waitingSpot = candidate;
                                LOGGER.debug("[BREAKFAST] Worker {} waiting in kitchen area at {}",
                                    worker.getId(), candidate);
                                return;
                            }
                        }
                    }
                }
            }

            // 2) fallback to living room sofa/chair only after kitchen candidates are exhausted
            List<BlockPos> spots = homeBe.getLivingRoomWaitingSpotsForFloor(floorIndex);
            for (BlockPos spot : spots) {
                // The position returned by reserve is stored rather than spot itself; null moves
                // on to the next seat.
                BlockPos reserved = com.fenravan.iv.server.ChairReservationManager.reserve(spot, worker.getUUID());
                if (reserved != null) {
                    waitingSpot = reserved;
                    return;
                }
            }

            // 3) last fallback: two blocks out from above the home block
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                // Candidates lie two blocks out from the block directly above the home block, in
                // each horizontal direction; this tier does not check floorIndex.
                BlockPos candidate = home.above().relative(dir, 2);
                if (level.getBlockState(candidate).isAir() &&
                    level.getBlockState(candidate.below()).isSolid()) {
                    waitingSpot = candidate;
                    return;
                }
            }
        }
    }
}
