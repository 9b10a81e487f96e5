/*
 * Runs a worker's food break during the day as a phase machine that tick() advances. The worker
 * first eats and drinks from its own inventory. If it has nothing left, or its needs stay low, it
 * picks a fridge, walks there (a miner below the shaft surface climbs out first), waits its turn
 * in the shared access queue and takes items. It then eats again. The goal runs while the state
 * manager reports FOOD_BREAK and the phase is not DONE. stop() undoes every side effect and counts
 * a failure unless the worker ended satiated; canUse then applies a cooldown and a cap.
 */
package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.logic.ResourceQueueManager;
import com.fenravan.iv.registry.FridgeRegistry;
import com.fenravan.iv.util.DayNightDetector;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.fenravan.iv.world.level.block.entity.VillagersHomeBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as a vanilla AI goal, so the goal selector calls canUse, start, tick,
 * canContinueToUse and stop in the usual order.
 */
public class FoodBreakGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(FoodBreakGoal.class);
    /**
     * The entity this goal drives, fixed at construction and read on every tick.
     */
    private final BaseWorkerEntity worker;

    /**
     * DONE is both the idle value and the end value. EATING_AFTER_FRIDGE reuses the
     * inventory-eating tick but ends the break when nothing can be eaten, instead of starting
     * another trip.
     */
    private enum Phase {
        EATING_FROM_INVENTORY,
        EXITING_SHAFT,
        GOING_TO_FRIDGE,
        TAKING_FROM_FRIDGE,
        EATING_AFTER_FRIDGE,
        DONE
    }

    /**
     * start() always overwrites this, either directly or through beginFridgeTrip.
     */
    private Phase phase = Phase.DONE;
    /**
     * Null until a fridge is chosen; stop() reads it to close the fridge and release the queue
     * entry.
     */
    private BlockPos fridgePos;
    /**
     * Counts ticks inside the eating or fridge phases. In the eating phase, 0 means "pick and
     * consume the next item on this tick".
     */
    private int actionTicks = 0;
    /**
     * Incremented only while in GOING_TO_FRIDGE and reset to 0 on each entry to that phase.
     */
    private int navigationTicks = 0;

    /**
     * Each consumed item holds the worker for 40 ticks, which is also the length passed to the
     * consuming animation.
     */
    private static final int EAT_DURATION = 40;
    /**
     * The fridge interaction ends on tick 30, five ticks after the door closes on tick 25.
     */
    private static final int FRIDGE_WAIT = 30;
    /**
     * After 600 counted ticks the walk times out: on the 601st tick the phase becomes DONE.
     */
    private static final int MAX_NAV_TICKS = 600;
    private static final int SEARCH_RADIUS = 24;

    /**
     * Each fridge visit tops food and water up to 14 items each, so a worker holding 5 food takes
     * at most 9 more.
     */
    private static final int TARGET_FOOD_AMOUNT = 14;

    // Cooldown after failed food attempts. After MAX_FAILED_ATTEMPTS failures,
    // only CRITICAL hunger/thirst can start a break.
    private static final int FAILED_FOOD_COOLDOWN = 2400; // 2 minutes
    private static final int MAX_FAILED_ATTEMPTS = 2;
    /**
     * Starting far in the past makes the first cooldown check pass: gameTime minus -99999 is
     * always at least 2400.
     */
    private long lastFailedFoodTick = -99999L;
    /**
     * Grows by one in each failing stop() and is cleared only by resetDailyFoodAttempts.
     */
    private int failedAttempts = 0;

    // Set only when the worker ends the break satiated; otherwise stop() counts a failure
    private boolean completedSuccessfully = false;

    /**
     * The MOVE and LOOK flags keep goals that claim the same flags from running alongside this
     * one.
     */
    public FoodBreakGoal(BaseWorkerEntity worker) {
        this.worker = worker;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Clears the failure counter and cooldown so the worker gets a fresh chance to eat.
     */
    public void resetDailyFoodAttempts() {
        this.failedAttempts = 0;
        this.lastFailedFoodTick = -99999L;
    }

    @Override
    public boolean canUse() {
        if (worker.isDeadOrDying() || worker.isSleeping()) return false;

        if (worker instanceof MinerEntity miner && miner.isInShaftClimbing()) {
            return false;
        }

        // Breaks start only in daytime, and only when the level is a server level.
        if (worker.level() instanceof ServerLevel sl && DayNightDetector.isNight(sl)) {
            return false;
        }

        var sm = worker.getStateManager();
        if (sm == null) return false;

        var needs = worker.getCitizenNeeds();
        if (needs == null) return false;

        // Critical hunger/thirst always bypasses the cooldown so starving workers can still eat
        boolean isCritical = needs.isCriticallyHungry() || needs.isCriticallyThirsty();
        // A normal need is either value below 60, which is a lower bar than the 80 used when
        // choosing what to consume.
        boolean isNormalNeed = needs.getHunger() < 60.0f || needs.getThirst() < 60.0f;

        // Block non-critical food attempts if worker has hit the failure limit or the cooldown hasn't expired
        if (!isCritical) {
            // Example: after a failure at game time 10000, non-critical breaks are refused until
            // time 12400. After two failures they are refused until resetDailyFoodAttempts runs.
            if (failedAttempts >= MAX_FAILED_ATTEMPTS) return false;
            if (worker.level() != null &&
                worker.level().getGameTime() - lastFailedFoodTick < FAILED_FOOD_COOLDOWN) return false;
        }

        // A critical need still requires the state manager to allow the interruption. If it
        // refuses, the check falls through to the normal WORKING-only test.
        if (isCritical && sm.canInterruptForFood(true)) {
            LOGGER.info("[FOOD_BREAK] Worker {} ({}) CRITICAL hunger/thirst, interrupting state {}",
                worker.getId(), worker.getWorkerName(), sm.getState());
            return true;
        }

        // Non-critical needs start a break only from the WORKING state.
        return isNormalNeed && sm.getState() == VillagerStateManager.VillagerDailyState.WORKING;
    }

    @Override
    public boolean canContinueToUse() {
        // The goal ends once the phase reaches DONE, or when anything else moves the state out of
        // FOOD_BREAK.
        var sm = worker.getStateManager();
        if (sm == null) return false;
        return sm.getState() == VillagerStateManager.VillagerDailyState.FOOD_BREAK && phase != Phase.DONE;
    }

    @Override
    public void start() {
        // Per-break fields are reset here; the failure counters deliberately survive between
        // breaks.
        this.fridgePos = null;
        this.actionTicks = 0;
        this.navigationTicks = 0;
        this.completedSuccessfully = false;

        var sm = worker.getStateManager();
        // The state switches to FOOD_BREAK first, so canContinueToUse holds from the first tick.
        if (sm != null) sm.startBreak(VillagerStateManager.VillagerDailyState.FOOD_BREAK);

        // The mount is remembered before dismounting so that stop() can try to remount.
        if (worker.isPassenger()) {
            worker.rememberMountState();
            worker.stopRiding();
        }

        int foodCount = countFood();
        int waterCount = countWater();

        // Any food or water in the inventory is tried first; with neither, the fridge search runs
        // right away and may end the break at once.
        if (foodCount > 0 || waterCount > 0) {
            phase = Phase.EATING_FROM_INVENTORY;
        } else {
            beginFridgeTrip();
        }

        LOGGER.info("[FOOD_BREAK] Worker {} ({}) starting food break, phase={}, hunger={:.1f}, thirst={:.1f}",
            worker.getId(), worker.getWorkerName(), phase,
            worker.getCitizenNeeds().getHunger(), worker.getCitizenNeeds().getThirst());
    }

    @Override
    public void tick() {
        if (phase == Phase.GOING_TO_FRIDGE) {
            navigationTicks++;
        }

        // A timeout leaves completedSuccessfully false, so stop() records it as a failure.
        if (navigationTicks > MAX_NAV_TICKS && phase == Phase.GOING_TO_FRIDGE) {
            LOGGER.warn("[FOOD_BREAK] Worker {} nav timeout going to fridge", worker.getId());
            phase = Phase.DONE;
            return;
        }

        // DONE has no case, so nothing happens on that tick and canContinueToUse ends the goal.
        switch (phase) {
            case EATING_FROM_INVENTORY -> tickEatingFromInventory();
            case EXITING_SHAFT -> tickExitingShaft();
            case GOING_TO_FRIDGE -> tickGoingToFridge();
            case TAKING_FROM_FRIDGE -> tickTakingFromFridge();
            case EATING_AFTER_FRIDGE -> tickEatingFromInventory();
        }
    }

    @Override
    public void stop() {
        // Read before cleanup: a climbing miner keeps its smart navigation so the climb is not cut
        // short.
        boolean minerShaftClimbing = worker instanceof MinerEntity miner && miner.isInShaftClimbing();

        worker.clearConsumingItem();
        worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
        worker.getNavigation().stop();
        if (!minerShaftClimbing) {
            worker.stopSmartNavigation();
        }

        // Closes the fridge if the break ended between the open on tick 1 and the close on tick
        // 25.
        if (fridgePos != null && worker.level() != null && worker.level().isLoaded(fridgePos)) {
            var be = worker.level().getBlockEntity(fridgePos);
            if (be instanceof FridgeBlockEntity fridge && fridge.isFridgeOpen()) {
                fridge.setFridgeOpen(false);
            }
        }

        // Runs on every exit path once a fridge was chosen, whether or not access was ever
        // granted.
        if (fridgePos != null) {
            com.fenravan.iv.logic.ResourceQueueManager.releaseAccess(fridgePos, worker.getUUID());
        }

        // Remounting is optional, but the remembered mount state is cleared either way.
        if (worker.shouldRemountAfterNeeds()) {
            tryRemount();
        }
        worker.clearMountState();

        // Track failures and start the cooldown
        if (!completedSuccessfully) {
            failedAttempts++;
            if (worker.level() != null) {
                lastFailedFoodTick = worker.level().getGameTime();
            }
            LOGGER.warn("[FOOD_BREAK] Worker {} ({}) food break FAILED (attempt {}/{}), cooldown {}t",
                worker.getId(), worker.getWorkerName(), failedAttempts, MAX_FAILED_ATTEMPTS, FAILED_FOOD_COOLDOWN);
        }

        var sm = worker.getStateManager();
        // endBreak runs only while the state is still FOOD_BREAK, so a state set elsewhere is not
        // overwritten.
        if (sm != null && sm.getState() == VillagerStateManager.VillagerDailyState.FOOD_BREAK) {
            sm.endBreak();
            LOGGER.info("[FOOD_BREAK] Worker {} ({}) break ended (success={}), returning to {}",
                worker.getId(), worker.getWorkerName(), completedSuccessfully, sm.getState());
        }
    }

    /**
     * On a tick where actionTicks is 0, consumes at most one food item and one water item,
     * possibly both in the same tick; the later call sets the item that is shown. It then waits
     * EAT_DURATION ticks and decides whether to repeat, go to a fridge or finish.
     */
    private void tickEatingFromInventory() {
        var needs = worker.getCitizenNeeds();
        if (needs == null) { phase = Phase.DONE; return; }

        if (actionTicks == 0) {
            boolean ate = false;
            SimpleContainer inv = worker.getInventory();

            if (inv != null) {
                if (needs.getHunger() < 80.0f) {
                    for (int i = 0; i < inv.getContainerSize(); i++) {
                        ItemStack stack = inv.getItem(i);
                        if (CitizenNeeds.isFood(stack)) {
                            // split(1) removes one item from the inventory stack itself, so the
                            // eaten item is gone from the inventory.
                            ItemStack toConsume = stack.split(1);
                            worker.setConsumingItem(toConsume, EAT_DURATION);
                            needs.feed(toConsume);
                            worker.playSound(SoundEvents.GENERIC_EAT, 1.0f, 1.0f);
                            ate = true;
                            break;
                        }
                    }
                }

                if (needs.getThirst() < 80.0f) {
                    for (int i = 0; i < inv.getContainerSize(); i++) {
                        ItemStack stack = inv.getItem(i);
                        if (CitizenNeeds.isWater(stack)) {
                            ItemStack toConsume = stack.split(1);
                            worker.setConsumingItem(toConsume, EAT_DURATION);
                            needs.drink(toConsume);
                            worker.playSound(SoundEvents.GENERIC_DRINK, 1.0f, 1.0f);
                            ate = true;
                            break;
                        }
                    }
                }
            }

            // Nothing consumable: after a fridge visit this ends the break unsatisfied; otherwise
            // it starts a fridge trip.
            if (!ate) {
                if (phase == Phase.EATING_AFTER_FRIDGE) {
                    phase = Phase.DONE;
                } else {
                    beginFridgeTrip();
                }
                return;
            }
        }

        actionTicks++;
        if (actionTicks >= EAT_DURATION) {
            worker.clearConsumingItem();

            // Repeats only while a need is below 60 and a matching item remains. For example,
            // hunger 55 with 3 food left restarts the cycle.
            boolean stillHungry = needs.getHunger() < 60.0f && countFood() > 0;
            boolean stillThirsty = needs.getThirst() < 60.0f && countWater() > 0;

            if (stillHungry || stillThirsty) {
                // Resetting to 0 makes the next tick consume another item.
                actionTicks = 0;
                return;
            }

            // A need still below 60 with no matching items sends the worker to a fridge, even from
            // EATING_AFTER_FRIDGE.
            if (needs.getHunger() < 60.0f || needs.getThirst() < 60.0f) {
                worker.clearConsumingItem();
                beginFridgeTrip();
                return;
            }

            completedSuccessfully = true; // Success only when genuinely satiated
            phase = Phase.DONE;
        }
    }

    /**
     * Picks a fridge, or ends the break when none is found. A miner below the shaft surface gets
     * the exit phase first; everyone else walks directly.
     */
    private void beginFridgeTrip() {
        fridgePos = findNearestFridge();
        if (fridgePos == null) {
            LOGGER.warn("[FOOD_BREAK] Worker {} no food and no fridge found", worker.getId());
            phase = Phase.DONE;
            return;
        }

        if (worker instanceof MinerEntity miner) {
            if (minerNeedsShaftExit(miner)) {
                // Both navigators are stopped and the miner's exit flag is set, so
                // tickExitingShaft waits for the climb instead of walking.
                worker.getNavigation().stop();
                worker.stopSmartNavigation();
                miner.setNeedsToExitForHygiene(true);
                phase = Phase.EXITING_SHAFT;
                navigationTicks = 0;
                return;
            }
        }

        phase = Phase.GOING_TO_FRIDGE;
        navigationTicks = 0;
    }

    /**
     * Waits until the miner is neither below the surface nor climbing, then clears the flag and
     * starts the walk. While waiting, it re-asserts the flag each tick and stops any vanilla path
     * that has started.
     */
    private void tickExitingShaft() {
        if (worker instanceof MinerEntity miner) {
            if (!minerNeedsShaftExit(miner) && !miner.isInShaftClimbing()) {
                miner.setNeedsToExitForHygiene(false);
                phase = Phase.GOING_TO_FRIDGE;
                navigationTicks = 0;
                return;
            }
            miner.setNeedsToExitForHygiene(true);
            if (worker.getNavigation().isInProgress()) {
                worker.getNavigation().stop();
            }
        } else {
            // A non-miner passes straight through to the walk.
            phase = Phase.GOING_TO_FRIDGE;
            navigationTicks = 0;
        }
    }

    private boolean minerNeedsShaftExit(MinerEntity miner) {
        return miner.isBelowShaftSurface();
    }

    private void tickGoingToFridge() {
        Level level = worker.level();

        // An unloaded or missing target ends the break, because the fridge cannot be checked.
        if (fridgePos == null || level == null || !level.isLoaded(fridgePos)) {
            phase = Phase.DONE;
            return;
        }

        var be = level.getBlockEntity(fridgePos);
        if (!(be instanceof FridgeBlockEntity)) {
            // A fridge that no longer exists is forgotten only if it was the worker's assigned
            // one.
            if (fridgePos.equals(worker.getFridge())) {
                worker.setFridge(null);
            }
            phase = Phase.DONE;
            return;
        }

        // Within 2.5 blocks the worker stops and asks the queue for access.
        if (worker.blockPosition().closerThan(fridgePos, 2.5)) {
            worker.getNavigation().stop();
            worker.stopSmartNavigation();

            // A denied request keeps the phase at GOING_TO_FRIDGE, so time spent waiting in the
            // queue still counts toward the 600-tick timeout.
            if (!ResourceQueueManager.requestAccess(fridgePos, worker.getUUID(), worker.level().getGameTime())) {
                return;
            }

            actionTicks = 0;
            phase = Phase.TAKING_FROM_FRIDGE;
            return;
        }

        // Smart navigation is started only when idle, after stopping any vanilla path that would
        // compete with it; otherwise it is advanced by one tick.
        if (!worker.getSmartNavigation().isNavigating()) {
            if (!worker.getNavigation().isDone()) {
                worker.getNavigation().stop();
            }
            worker.smartNavigateToFridge(fridgePos);
        } else {
            worker.tickSmartNavigation();
        }
    }

    private void tickTakingFromFridge() {
        // Runs a fixed 30-tick script: on tick 1 face the fridge and open it, on ticks 1 to 14
        // reach down, on tick 15 take the items, on ticks 16 to 24 hold the food, on tick 25 close
        // the door, and on tick 30 release access and eat.
        actionTicks++;

        Level level = worker.level();
        if (fridgePos == null || level == null || !level.isLoaded(fridgePos)) {
            if (fridgePos != null) ResourceQueueManager.releaseAccess(fridgePos, worker.getUUID());
            phase = Phase.DONE;
            return;
        }

        if (!(level.getBlockEntity(fridgePos) instanceof FridgeBlockEntity)) {
            if (fridgePos != null) ResourceQueueManager.releaseAccess(fridgePos, worker.getUUID());
            phase = Phase.DONE;
            return;
        }

        if (actionTicks == 1 && fridgePos != null && level != null) {
            double dx = (fridgePos.getX() + 0.5) - worker.getX();
            double dz = (fridgePos.getZ() + 0.5) - worker.getZ();
            // atan2 measures from +X, while yaw 0 faces +Z, hence the minus 90. A fridge straight
            // along +Z gives dx 0 and dz 1, so atan2 is 90 degrees and the yaw is 0.
            float yaw = (float)(Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
            worker.setYRot(yaw);
            worker.setYHeadRot(yaw);

            var be = level.getBlockEntity(fridgePos);
            if (be instanceof FridgeBlockEntity fridge) {
                fridge.setFridgeOpen(true);
                level.playSound(null, fridgePos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 0.5f, 1.0f);
            }

            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.REACHING_DOWN);
        }

        if (actionTicks >= 1 && actionTicks < 15) {
            // Progress runs from 0 on tick 1 to 13/14 on tick 14.
            float progress = (actionTicks - 1) / 14f;
            worker.setArmAnimationProgress(progress);
        }

        if (actionTicks == 15) {
            takeFoodFromFridge();
            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.HOLDING_FOOD);
            worker.setArmAnimationProgress(0f);
        }

        if (actionTicks >= 16 && actionTicks < 25) {
            // Progress runs from 0 on tick 16 to 8/9 on tick 24.
            float progress = (actionTicks - 16) / 9f;
            worker.setArmAnimationProgress(progress);
        }

        if (actionTicks == 25 && fridgePos != null && level != null) {
            var be = level.getBlockEntity(fridgePos);
            if (be instanceof FridgeBlockEntity fridge) {
                fridge.setFridgeOpen(false);
                level.playSound(null, fridgePos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 1.0f);
            }
        }

        if (actionTicks >= FRIDGE_WAIT) {
            worker.setArmAnimation(BaseWorkerEntity.ArmAnimationState.IDLE);
            worker.setArmAnimationProgress(0f);

            // Access is released before eating, so the next queued worker can use the fridge
            // meanwhile.
            com.fenravan.iv.logic.ResourceQueueManager.releaseAccess(fridgePos, worker.getUUID());

            actionTicks = 0;
            // actionTicks is reset to 0 so that the eating phase consumes an item on its first
            // tick.
            phase = Phase.EATING_AFTER_FRIDGE;
        }
    }

    /**
     * Sums item counts, not stack counts: two food stacks of 3 and 5 give 8.
     */
    private int countFood() {
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return 0;
        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (CitizenNeeds.isFood(inv.getItem(i))) {
                count += inv.getItem(i).getCount();
            }
        }
        return count;
    }

    private int countWater() {
        SimpleContainer inv = worker.getInventory();
        if (inv == null) return 0;
        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (CitizenNeeds.isWater(inv.getItem(i))) {
                count += inv.getItem(i).getCount();
            }
        }
        return count;
    }

    /**
     * Tries four sources in priority order. Any fridge found after the first is stored as the
     * assigned fridge, so the next break takes the first path.
     */
    private BlockPos findNearestFridge() {
        Level level = worker.level();
        if (level == null) return null;

        // 1) Worker's assigned fridge — always preferred
        BlockPos assigned = worker.getFridge();
        if (assigned != null && level.isLoaded(assigned)) {
            var be = level.getBlockEntity(assigned);
            if (be instanceof FridgeBlockEntity) return assigned;
            // The assigned position no longer holds a fridge, so the stale assignment is cleared
            // before searching elsewhere.
            worker.setFridge(null);
        }

        // 2) Registered fridge near the work site, within 32 blocks
        BlockPos workSite = worker.getWorkSiteAnchor();
        if (workSite != null && level instanceof ServerLevel workLevel) {
            BlockPos found = com.fenravan.iv.registry.FridgeRegistry.get(workLevel).getNearestFridge(workSite, 1);
            // The squared limit is 1024, that is 32 blocks measured from the work site, not from
            // the worker.
            if (found != null && level.isLoaded(found) && found.distSqr(workSite) <= 32 * 32
                    && level.getBlockEntity(found) instanceof FridgeBlockEntity) {
                worker.setFridge(found);
                return found;
            }
        }

        // 3) Home-owned fridges
        BlockPos home = worker.getHome();
        if (home != null && level.isLoaded(home)) {
            BlockEntity homeBE = level.getBlockEntity(home);
            if (homeBE instanceof VillagersHomeBlockEntity homeBETyped) {
                // The home is asked for its nearest registered fridge relative to the worker's
                // current position.
                BlockPos found = homeBETyped.findNearestRegisteredFridge(worker.blockPosition());
                if (found != null && level.isLoaded(found)) {
                    var be = level.getBlockEntity(found);
                    if (be instanceof FridgeBlockEntity) {
                        worker.setFridge(found);
                        return found;
                    }
                }
            }
        }

        // 4) Registered fridge near the worker
        if (level instanceof ServerLevel sl) {
            // Last resort: the registry is searched around the worker itself, with no distance
            // limit applied here.
            BlockPos found = com.fenravan.iv.registry.FridgeRegistry.get(sl).getNearestFridge(worker.blockPosition(), 2);
            if (found != null && level.isLoaded(found)) {
                var be = level.getBlockEntity(found);
                if (be instanceof FridgeBlockEntity) {
                    worker.setFridge(found);
                    return found;
                }
            }
        }
        return null;
    }


    /**
     * Scans the fridge's first 27 slots twice, first for food and then for water. Each pass stops
     * once its amount reaches the target of 14.
     */
    private void takeFoodFromFridge() {
        if (fridgePos == null) return;

        Level level = worker.level();
        if (level == null || !level.isLoaded(fridgePos)) return;

        BlockEntity be = level.getBlockEntity(fridgePos);
        if (!(be instanceof FridgeBlockEntity fridge)) return;

        // Example: with 5 food and 14 water held, neededFood is 9 and neededWater is 0, so the
        // water loop does not run at all.
        int neededFood = Math.max(0, TARGET_FOOD_AMOUNT - countFood());
        int neededWater = Math.max(0, TARGET_FOOD_AMOUNT - countWater());

        int taken = 0;

        for (int i = 0; i < 27 && neededFood > 0; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && CitizenNeeds.isFood(stack)) {
                int toTake = Math.min(neededFood, stack.getCount());
                ItemStack extracted = fridge.extractItemWithFreshness(i, toTake, false);
                if (!extracted.isEmpty()) {
                    worker.addToInventory(extracted);
                    taken += extracted.getCount();
                    // Subtracts the count actually extracted, not the count requested.
                    neededFood -= extracted.getCount();
                }
            }
        }

        for (int i = 0; i < 27 && neededWater > 0; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && CitizenNeeds.isWater(stack)) {
                int toTake = Math.min(neededWater, stack.getCount());
                ItemStack extracted = fridge.extractItemWithFreshness(i, toTake, false);
                if (!extracted.isEmpty()) {
                    worker.addToInventory(extracted);
                    taken += extracted.getCount();
                    neededWater -= extracted.getCount();
                }
            }
        }

        // The fridge is marked changed only when at least one item moved.
        if (taken > 0) {
            fridge.setChanged();
            LOGGER.info("[FOOD_BREAK] Worker {} took {} items from fridge", worker.getId(), taken);
        }
    }

    private void tryRemount() {
        int vehicleId = worker.getPreviousVehicleId();
        // -1 means no vehicle was remembered.
        if (vehicleId == -1) return;

        Level level = worker.level();
        if (level == null) return;

        Entity vehicle = level.getEntity(vehicleId);
        // Remounts only a living vehicle within 4 blocks, since 16 is the squared distance.
        if (vehicle != null && vehicle.isAlive()
                && worker.distanceToSqr(vehicle) < 16.0) {
            worker.startRiding(vehicle);
        }
    }
}
