package com.fenravan.iv.citizen.needs;

import com.fenravan.iv.registry.FridgeRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;

import java.util.EnumSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unified goal for Soldiers to eat and drink.
 *
 * The Soldier walks to the nearest Fridge to refill its inventory and eat/drink.
 * Without a Fridge, a thirsty Soldier with no water looks for a water cauldron
 * or water source block; otherwise it consumes from its own inventory.
 *
 * The goal stops as soon as the Soldier has a combat target.
 */
public class SoldierEatAndDrinkGoal extends Goal {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierEatAndDrinkGoal.class);

    private final BaseSoldierEntity soldier;
    private final CitizenNeeds needs;

    private BlockPos targetFridge = null;
    private BlockPos targetWaterSource = null;  // Cauldron or water block
    private BlockPos savedPosition = null;  // Position to return to after eating

    // State machine
    private EatState state = EatState.IDLE;
    private int actionTicks = 0;
    private int searchCooldown = 0;
    private int waterSourceSearchCooldown = 0;  // Cooldown for water source search

    // Timing
    private static final int EATING_DURATION = 40;      // 2 seconds
    private static final int DRINKING_DURATION = 30;      // 1.5 seconds
    private static final int SEARCH_RADIUS = 32;
    private static final int WATER_SEARCH_RADIUS = 24;
    private static final int SEARCH_COOLDOWN = 100;       // 5 seconds between searches

    // Thresholds for inventory checking
    private static final int MIN_FOOD_THRESHOLD = 4;      // Need fridge if less than 4 food items
    private static final int MIN_WATER_THRESHOLD = 4;     // Need fridge if less than 4 water items
    private static final int TARGET_FOOD_AMOUNT = 14;     // Fill inventory to at least 14 food items
    private static final int TARGET_WATER_AMOUNT = 14;    // Fill inventory to at least 14 water items
    private boolean isRefillOnly = false;                 // Track why we started (critical need vs inventory maintenance)

    private enum EatState {
        IDLE,           // Waiting for need
        GOING_TO_FRIDGE,// Moving to fridge
        AT_FRIDGE,      // At fridge, taking items
        GOING_TO_WATER_SOURCE, // Moving to water source (cauldron)
        DRINKING_FROM_SOURCE, // At water source, drinking
        EATING,         // Consuming item
        RETURNING,      // Returning to original position
        DONE            // Finished, cleanup
    }

    public SoldierEatAndDrinkGoal(BaseSoldierEntity soldier, CitizenNeeds needs) {
        this.soldier = soldier;
        this.needs = needs;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        // NOT UNINTERRUPTIBLE - can be preempted by combat goals
    }

    @Override
    public boolean canUse() {
        // Dead Soldiers can't eat/drink
        if (soldier.isDeadOrDying()) {
            return false;
        }

        if (needs == null) return false;

        // Any combat target blocks this goal, even when hunger or thirst is critical.
        if (soldier.getTarget() != null) {
            return false;
        }

        // Check current inventory levels
        int foodInInventory = countFoodInInventory();
        int waterInInventory = countWaterInInventory();
        boolean needsInventoryRefill = foodInInventory < MIN_FOOD_THRESHOLD || waterInInventory < MIN_WATER_THRESHOLD;
        boolean inventoryAtTarget = foodInInventory >= TARGET_FOOD_AMOUNT && waterInInventory >= TARGET_WATER_AMOUNT;

        // Priority 1: Critical hunger/thirst ALWAYS needs attention
        if (needs.isCritical()) {
            isRefillOnly = false;
            return true;
        }

        // Priority 2: Moderate need (below 70%)
        if (needs.getHunger() < 70 || needs.getThirst() < 70) {
            isRefillOnly = false;
            return true;
        }

        // Priority 3: Inventory low and not at target - refill
        if (needsInventoryRefill && !inventoryAtTarget) {
            isRefillOnly = true;  // Won't consume, just refill
            return true;
        }

        return false;
    }

    @Override
    public boolean canContinueToUse() {
        // Dead Soldiers should stop eating/drinking
        if (soldier.isDeadOrDying()) {
            return false;
        }

        if (soldier.getTarget() != null) {
            return false;
        }

        // A finished goal does not go on.
        if (state == EatState.DONE) {
            return false;
        }

        // If returning, check if we've arrived at the original position
        if (state == EatState.RETURNING) {
            // Finishing happens here, not in tickReturning: once within 3 blocks of savedPosition
            // the goal reports it cannot continue, so stop() runs and the DONE state is never
            // ticked. A null savedPosition ends the goal at once.
            return savedPosition != null && !soldier.blockPosition().closerThan(savedPosition, 3.0);
        }

        // If heading to or drinking at a water source, keep going
        if (state == EatState.GOING_TO_WATER_SOURCE || state == EatState.DRINKING_FROM_SOURCE) {
            // Continue if we still need water or are mid-action
            return needs.needsWater() || actionTicks > 0;
        }

        // Currently performing actions (eating/drinking)
        if (actionTicks > 0) {
            return true;
        }

        // FIRST: Check if inventory is already at target - stop immediately
        int food = countFoodInInventory();
        int water = countWaterInInventory();
        // This check runs before the isRefillOnly and need checks, so a full inventory ends the
        // goal unless the Soldier is still hungry or thirsty, an action is in progress or the state
        // is RETURNING or water-related.
        if (food >= TARGET_FOOD_AMOUNT && water >= TARGET_WATER_AMOUNT) {
            return needs.needsFood() || needs.needsWater();  // Inventory full, go on only while a need remains
        }

        // If this was an inventory refill task, stop if we've reached target
        if (isRefillOnly) {
            return food < TARGET_FOOD_AMOUNT || water < TARGET_WATER_AMOUNT;
        }

        // Continue if still hungry/thirsty AND inventory still below target
        return (needs.needsFood() || needs.needsWater()) && (food < TARGET_FOOD_AMOUNT || water < TARGET_WATER_AMOUNT);
    }

    @Override
    public void start() {
        state = EatState.GOING_TO_FRIDGE;
        actionTicks = 0;
        waterSourceSearchCooldown = 0;
        targetFridge = null;
        targetWaterSource = null;
        // The return point is fixed when the goal starts, so RETURNING leads back to where the
        // need was first acted upon.
        savedPosition = soldier.blockPosition();  // Save current position for returning
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalStart(soldier.getId(), soldier.getName().getString(), soldier.getClass().getSimpleName(), "SoldierEatAndDrinkGoal", soldier.level() != null ? soldier.level().getGameTime() : 0L);
        LOGGER.debug("SoldierEatAndDrinkGoal started for Soldier {}", soldier.getId());
    }

    @Override
    public void tick() {
        Level level = soldier.level();
        if (level == null) return;

        switch (state) {
            case GOING_TO_FRIDGE -> tickGoingToFridge();
            case AT_FRIDGE -> tickAtFridge();
            case GOING_TO_WATER_SOURCE -> tickGoingToWaterSource();
            case DRINKING_FROM_SOURCE -> tickDrinkingFromSource();
            case EATING -> tickEating();
            case RETURNING -> tickReturning();
            case DONE -> com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(soldier);
        }
    }

    private void tickGoingToFridge() {
        // Find fridge if we haven't yet
        if (targetFridge == null) {
            if (searchCooldown > 0) {
                searchCooldown--;
                return;
            }

            targetFridge = findNearestFridge();
            searchCooldown = SEARCH_COOLDOWN;

            // A failed search ends the goal with DONE; the cooldown above carries over, so the next
            // run waits before searching again.
            if (targetFridge == null) {
                // No fridge found - check if we should search for water source instead
                if (needs.needsWater() && countWaterInInventory() == 0) {
                    // Try to find wild water source
                    targetWaterSource = findNearestWaterSource();
                    if (targetWaterSource != null) {
                        state = EatState.GOING_TO_WATER_SOURCE;
                        LOGGER.debug("Soldier {} no fridge, going to water source at {}", soldier.getId(), targetWaterSource);
                        return;
                    }
                }
                // No water source found either - try eating from inventory anyway
                tryEatFromInventory();
                // DONE does not return to savedPosition; canContinueToUse ends the goal.
                state = EatState.DONE;
                return;
            }
        }

        // Navigate to fridge
        if (com.fenravan.iv.pathfinding.NavigationCommandRouter.isAtInteraction(soldier, targetFridge)) {
            state = EatState.AT_FRIDGE;
            com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(soldier);
        } else if (soldier.getNavigation().isDone()) {
            com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToInteraction(soldier, targetFridge, 1.0);
        }
    }

    private void tickAtFridge() {
        if (targetFridge == null) {
            state = EatState.DONE;
            return;
        }

        // Take items from fridge - always attempt, don't skip
        tryTakeFromFridge(targetFridge);

        // If this was just an inventory refill task, we're done
        if (isRefillOnly) {
            // Won't consume, just refilled inventory - go back to post
            state = EatState.RETURNING;
            return;
        }

        // If still needs food/water after taking items, try to eat
        if (needs.needsFood() || needs.needsWater()) {
            // The Soldier consumes one item here and then waits EATING_DURATION ticks without
            // consuming more. tryEatFromInventory can eat one food and drink one water in the same
            // call.
            tryEatFromInventory();
            state = EatState.EATING;
            actionTicks = EATING_DURATION;
            return;
        }

        // No need to eat - go back to post
        state = EatState.RETURNING;
    }

    private void tickEating() {
        actionTicks--;

        if (actionTicks <= 0) {
            // Done eating - return to original position
            state = EatState.RETURNING;
        }
    }

    private void tickReturning() {
        // Check if we've arrived at the saved position
        if (savedPosition != null && !soldier.blockPosition().closerThan(savedPosition, 3.0)) {
            // Still traveling back
            if (soldier.getNavigation().isDone()) {
                // Navigation finished but not at position - try again
                com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToExact(soldier, savedPosition, 1.0);
            }
            return;
        }

        // We've arrived - cleanup and finish
        state = EatState.DONE;
        com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(soldier);
    }

    private void tickGoingToWaterSource() {
        // Find water source if we haven't yet
        if (targetWaterSource == null) {
            if (waterSourceSearchCooldown > 0) {
                waterSourceSearchCooldown--;
                return;
            }

            targetWaterSource = findNearestWaterSource();
            waterSourceSearchCooldown = SEARCH_COOLDOWN;

            if (targetWaterSource == null) {
                // No water source found - give up and try eating from inventory
                tryEatFromInventory();
                // Here the state goes to RETURNING instead of DONE, so a failed water search still
                // walks the Soldier back to savedPosition.
                state = EatState.RETURNING;
                return;
            }
        }

        // Navigate to water source
        if (com.fenravan.iv.pathfinding.NavigationCommandRouter.isAtInteraction(soldier, targetWaterSource)) {
            state = EatState.DRINKING_FROM_SOURCE;
            actionTicks = DRINKING_DURATION;
            com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(soldier);
            LOGGER.debug("Soldier {} arrived at water source {}", soldier.getId(), targetWaterSource);
        } else if (soldier.getNavigation().isDone()) {
            com.fenravan.iv.pathfinding.NavigationCommandRouter.moveToInteraction(soldier, targetWaterSource, 1.0);
        }
    }

    private void tickDrinkingFromSource() {
        // Set consuming item at START of drinking action,
        // otherwise isConsumingItem() returns false
        if (actionTicks == DRINKING_DURATION) {
            // Set consuming item at the start - this enables animation
            soldier.setConsumingItem(new ItemStack(Items.WATER_BUCKET), DRINKING_DURATION);
        }

        actionTicks--;

        if (actionTicks <= 0) {
            // Finished drinking - restore thirst
            Level level = soldier.level();
            if (level != null && targetWaterSource != null) {
                // The block may have been unloaded during the 30-tick drink. In that case the
                // Soldier gives up without restoring thirst.
                if (!level.isLoaded(targetWaterSource)) {
                    soldier.clearConsumingItem();
                    state = EatState.RETURNING;
                    return;
                }
                BlockState waterState = level.getBlockState(targetWaterSource);

                // Handle cauldron
                if (waterState.getBlock() instanceof net.minecraft.world.level.block.LayeredCauldronBlock) {
                    int waterLevel = waterState.getValue(net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL);
                    if (waterLevel > 0) {
                        needs.setThirst(Math.min(100, needs.getThirst() + 25)); // Restore 25% thirst

                        // Decrease cauldron level
                        if (waterLevel > 1) {
                            // Flag 3 both notifies neighbours and sends the change to clients.
                            level.setBlock(targetWaterSource,
                                waterState.setValue(net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL, waterLevel - 1), 3);
                        } else {
                            // Become empty cauldron
                            level.setBlock(targetWaterSource,
                                net.minecraft.world.level.block.Blocks.CAULDRON.defaultBlockState(), 3);
                        }

                        soldier.playSound(net.minecraft.sounds.SoundEvents.GENERIC_DRINK, 1.0f, 1.0f);

                        LOGGER.debug("Soldier {} drank from cauldron at {}", soldier.getId(), targetWaterSource);
                    }
                }
                // Handle water block
                else if (waterState.is(net.minecraft.world.level.block.Blocks.WATER)) {
                    needs.setThirst(Math.min(100, needs.getThirst() + 25)); // Restore 25% thirst
                    soldier.playSound(net.minecraft.sounds.SoundEvents.GENERIC_DRINK, 1.0f, 1.0f);

                    LOGGER.debug("Soldier {} drank from water block at {}", soldier.getId(), targetWaterSource);
                }
            }

            // Clear the consuming item - this ends the drinking animation
            soldier.clearConsumingItem();

            // Return to original position
            state = EatState.RETURNING;
        }
    }

    private BlockPos findNearestWaterSource() {
        Level level = soldier.level();
        if (level == null) return null;

        BlockPos soldierPos = soldier.blockPosition();
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // Search for water cauldrons or water source blocks nearby
        for (int dx = -WATER_SEARCH_RADIUS; dx <= WATER_SEARCH_RADIUS; dx++) {
            // The vertical search spans only 4 blocks each way, against 24 horizontally. That is
            // 49 x 9 x 49 = 21,609 positions per search, so the search is limited by
            // SEARCH_COOLDOWN.
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -WATER_SEARCH_RADIUS; dz <= WATER_SEARCH_RADIUS; dz++) {
                    BlockPos checkPos = soldierPos.offset(dx, dy, dz);

                    // Unloaded positions are skipped so the scan never loads chunks.
                    if (level.isLoaded(checkPos)) {
                        BlockState blockState = level.getBlockState(checkPos);

                        // Check for water cauldron
                        if (blockState.getBlock() instanceof net.minecraft.world.level.block.LayeredCauldronBlock) {
                            int waterLevel = blockState.getValue(net.minecraft.world.level.block.LayeredCauldronBlock.LEVEL);
                            if (waterLevel > 0) {
                                double dist = soldierPos.distSqr(checkPos);
                                // Water cauldrons get their squared distance halved, so a cauldron
                                // wins over a water source block up to about 1.41 times as far
                                // away. For example, a cauldron at squared distance 50 scores 25
                                // and beats a source block at squared distance 30.
                                if (dist * 0.5 < nearestDist) {
                                    nearestDist = dist * 0.5;
                                    // immutable() is called because offset results are kept beyond
                                    // this loop iteration.
                                    nearest = checkPos.immutable();
                                }
                            }
                        }
                        // Check for water
                        else if (blockState.is(net.minecraft.world.level.block.Blocks.WATER)) {
                            // Only consider source blocks, not flowing water
                            if (blockState.getFluidState().isSource()) {
                                double dist = soldierPos.distSqr(checkPos);
                                if (dist < nearestDist) {
                                    nearestDist = dist;
                                    nearest = checkPos.immutable();
                                }
                            }
                        }
                    }
                }
            }
        }

        return nearest;
    }

    @Override
    public void stop() {
        com.fenravan.iv.pathfinding.NavigationCommandRouter.stop(soldier);
        com.fenravan.iv.debug.GoalTracker.getInstance().onGoalComplete(soldier.getId(), "SoldierEatAndDrinkGoal", soldier.level() != null ? soldier.level().getGameTime() : 0L);
        // Navigation is stopped twice, once through the router and once directly on the
        // navigation.
        soldier.getNavigation().stop();
        // savedPosition is not cleared here. start() overwrites it on every new run.
        state = EatState.IDLE;
        actionTicks = 0;
        targetFridge = null;
        targetWaterSource = null;
    }

    // ========== INVENTORY HELPERS ==========

    /**
     * Count food items in Soldier's inventory (all slots).
     */
    private int countFoodInInventory() {
        net.minecraft.world.SimpleContainer inv = soldier.getInventory();
        if (inv == null) return 0;

        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (CitizenNeeds.isFood(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Count water items in Soldier's inventory (all slots).
     */
    private int countWaterInInventory() {
        net.minecraft.world.SimpleContainer inv = soldier.getInventory();
        if (inv == null) return 0;

        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (CitizenNeeds.isWater(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }

    /**
     * Find nearest registered Fridge to the Soldier.
     */
    private BlockPos findNearestFridge() {
        Level level = soldier.level();
        if (level instanceof ServerLevel sl) {
            // The final argument 2 is passed to getNearestLoadedFridge as it stands.
            return FridgeRegistry.get(sl).getNearestLoadedFridge(sl, soldier.blockPosition(), 2);
        }
        return null;
    }

    /**
     * Try to take food/drink from the Fridge.
     * Prioritizes items already in Soldier's inventory, fills to TARGET_FOOD_AMOUNT/TARGET_WATER_AMOUNT.
     */
    private void tryTakeFromFridge(BlockPos fridgePos) {
        Level level = soldier.level();
        // hasChunkAt keeps the fridge lookup from loading a chunk when the fridge's chunk is gone.
        if (level == null || !level.hasChunkAt(fridgePos)) return;

        BlockEntity be = level.getBlockEntity(fridgePos);
        if (!(be instanceof FridgeBlockEntity fridge)) {
            return;
        }

        net.minecraft.world.SimpleContainer soldierInv = soldier.getInventory();
        if (soldierInv == null) return;

        // Calculate how much food/water we need to reach target
        int currentFood = countFoodInInventory();
        int currentWater = countWaterInInventory();
        int neededFood = Math.max(0, TARGET_FOOD_AMOUNT - currentFood);
        int neededWater = Math.max(0, TARGET_WATER_AMOUNT - currentWater);

        LOGGER.debug("Soldier {} at fridge: needs {} food, {} water", soldier.getId(), neededFood, neededWater);

        // Priority 1: Take food items that Soldier already has (in any slot)
        Set<Item> existingFoodTypes = getExistingFoodTypes();
        Set<Item> existingWaterTypes = getExistingWaterTypes();

        // Try to take existing food types from fridge first
        int foodTaken = takeFoodFromFridge(fridge, neededFood, existingFoodTypes);
        // The amount needed is recounted from the inventory instead of being reduced by foodTaken.
        // This way the later steps see what actually landed in the inventory, even if
        // addToInventory could not place everything.
        neededFood = Math.max(0, TARGET_FOOD_AMOUNT - countFoodInInventory());

        // Priority 2: Take preferred items (bread) if we need more
        if (neededFood > 0 && existingFoodTypes.isEmpty()) {
            foodTaken += takeFoodByType(fridge, Items.BREAD, neededFood);
            neededFood = Math.max(0, TARGET_FOOD_AMOUNT - countFoodInInventory());
        }

        // Priority 3: Take any food to fill remaining inventory
        if (neededFood > 0) {
            foodTaken += takeAnyFood(fridge, neededFood);
        }

        // Same for water
        int waterTaken = takeWaterFromFridge(fridge, neededWater, existingWaterTypes);
        neededWater = Math.max(0, TARGET_WATER_AMOUNT - countWaterInInventory());
        if (neededWater > 0) {
            waterTaken += takeAnyWater(fridge, neededWater);
        }

        if (foodTaken > 0 || waterTaken > 0) {
            fridge.setChanged();
            LOGGER.info("Soldier {} took from fridge: +{} food, +{} water", soldier.getId(), foodTaken, waterTaken);
        }
    }

    /**
     * Get set of food item types already in Soldier's inventory.
     */
    private java.util.Set<Item> getExistingFoodTypes() {
        java.util.Set<Item> types = new java.util.HashSet<>();
        net.minecraft.world.SimpleContainer inv = soldier.getInventory();
        if (inv == null) return types;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (CitizenNeeds.isFood(stack)) {
                types.add(stack.getItem());
            }
        }
        return types;
    }

    /**
     * Get set of water item types already in Soldier's inventory.
     */
    private java.util.Set<Item> getExistingWaterTypes() {
        java.util.Set<Item> types = new java.util.HashSet<>();
        net.minecraft.world.SimpleContainer inv = soldier.getInventory();
        if (inv == null) return types;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (CitizenNeeds.isWater(stack)) {
                types.add(stack.getItem());
            }
        }
        return types;
    }

    /**
     * Try to take food that matches types Soldier already has.
     */
    private int takeFoodFromFridge(FridgeBlockEntity fridge, int needed, java.util.Set<Item> priorityTypes) {
        if (needed <= 0 || priorityTypes.isEmpty()) return 0;

        int taken = 0;
        // Try to take priority types first
        for (Item priorityItem : priorityTypes) {
            if (needed <= 0) break;
            int itemTaken = takeFoodByType(fridge, priorityItem, needed);
            taken += itemTaken;
            needed -= itemTaken;
        }
        return taken;
    }

    /**
     * Take specific food item type from fridge.
     */
    private int takeFoodByType(FridgeBlockEntity fridge, Item targetItem, int needed) {
        if (needed <= 0) return 0;

        int taken = 0;
        java.util.List<SlotFreshness> slots = new java.util.ArrayList<>();

        // Only the first 27 fridge slots are scanned.
        for (int i = 0; i < 27; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && stack.is(targetItem) && CitizenNeeds.isFood(stack)) {
                float freshness = fridge.getFreshnessPercent(i);
                slots.add(new SlotFreshness(i, freshness, stack.getCount()));
            }
        }

        // Sort by freshness (prefer older items)
        slots.sort(java.util.Comparator.comparingDouble(s -> s.freshness));

        for (SlotFreshness sf : slots) {
            if (needed <= 0) break;
            int toTake = Math.min(needed, sf.count);
            // The extracted count may be less than toTake, so taken and needed use the real count
            // returned.
            ItemStack extracted = fridge.extractItemWithFreshness(sf.slot, toTake, false);
            if (!extracted.isEmpty()) {
                addToInventory(extracted);
                taken += extracted.getCount();
                needed -= extracted.getCount();
            }
        }
        return taken;
    }

    /**
     * Take any food from fridge.
     */
    private int takeAnyFood(FridgeBlockEntity fridge, int needed) {
        if (needed <= 0) return 0;

        int taken = 0;
        java.util.List<SlotFreshness> slots = new java.util.ArrayList<>();

        for (int i = 0; i < 27; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && CitizenNeeds.isFood(stack)) {
                float freshness = fridge.getFreshnessPercent(i);
                slots.add(new SlotFreshness(i, freshness, stack.getCount()));
            }
        }

        slots.sort(java.util.Comparator.comparingDouble(s -> s.freshness));

        for (SlotFreshness sf : slots) {
            if (needed <= 0) break;
            int toTake = Math.min(needed, sf.count);
            ItemStack extracted = fridge.extractItemWithFreshness(sf.slot, toTake, false);
            if (!extracted.isEmpty()) {
                addToInventory(extracted);
                taken += extracted.getCount();
                needed -= extracted.getCount();
            }
        }
        return taken;
    }

    /**
     * Take water items that match types Soldier already has.
     */
    private int takeWaterFromFridge(FridgeBlockEntity fridge, int needed, java.util.Set<Item> priorityTypes) {
        if (needed <= 0 || priorityTypes.isEmpty()) return 0;

        int taken = 0;
        for (Item priorityItem : priorityTypes) {
            if (needed <= 0) break;
            int itemTaken = takeWaterByType(fridge, priorityItem, needed);
            taken += itemTaken;
            needed -= itemTaken;
        }
        return taken;
    }

    /**
     * Take specific water item type from fridge.
     */
    private int takeWaterByType(FridgeBlockEntity fridge, Item targetItem, int needed) {
        if (needed <= 0) return 0;

        int taken = 0;
        java.util.List<SlotFreshness> slots = new java.util.ArrayList<>();

        for (int i = 0; i < 27; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && stack.is(targetItem) && CitizenNeeds.isWater(stack)) {
                float freshness = fridge.getFreshnessPercent(i);
                slots.add(new SlotFreshness(i, freshness, stack.getCount()));
            }
        }

        slots.sort(java.util.Comparator.comparingDouble(s -> s.freshness));

        for (SlotFreshness sf : slots) {
            if (needed <= 0) break;
            int toTake = Math.min(needed, sf.count);
            ItemStack extracted = fridge.extractItemWithFreshness(sf.slot, toTake, false);
            if (!extracted.isEmpty()) {
                addToInventory(extracted);
                taken += extracted.getCount();
                needed -= extracted.getCount();
            }
        }
        return taken;
    }

    /**
     * Take any water from fridge.
     */
    private int takeAnyWater(FridgeBlockEntity fridge, int needed) {
        if (needed <= 0) return 0;

        int taken = 0;
        java.util.List<SlotFreshness> slots = new java.util.ArrayList<>();

        for (int i = 0; i < 27; i++) {
            ItemStack stack = fridge.getInventory().getStackInSlot(i);
            if (!stack.isEmpty() && CitizenNeeds.isWater(stack)) {
                float freshness = fridge.getFreshnessPercent(i);
                slots.add(new SlotFreshness(i, freshness, stack.getCount()));
            }
        }

        slots.sort(java.util.Comparator.comparingDouble(s -> s.freshness));

        for (SlotFreshness sf : slots) {
            if (needed <= 0) break;
            int toTake = Math.min(needed, sf.count);
            ItemStack extracted = fridge.extractItemWithFreshness(sf.slot, toTake, false);
            if (!extracted.isEmpty()) {
                addToInventory(extracted);
                taken += extracted.getCount();
                needed -= extracted.getCount();
            }
        }
        return taken;
    }

    /**
     * A snapshot of a fridge slot taken before any extraction. The count is an upper bound for
     * that slot.
     */
    private record SlotFreshness(int slot, float freshness, int count) {}

    /**
     * Add item stack to Soldier's inventory.
     * For food/water: any slot with same item can stack.
     * For other items: use standard stacking rules (same components).
     */
    private void addToInventory(ItemStack stack) {
        net.minecraft.world.SimpleContainer inv = soldier.getInventory();
        if (inv == null || stack.isEmpty()) return;

        boolean isFoodOrWater = CitizenNeeds.isFood(stack) || CitizenNeeds.isWater(stack);

        // Try to stack with existing items first
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack slot = inv.getItem(i);
            // An empty slot takes the rest of the stack immediately, even if a later slot could
            // have merged it. Slots are filled in index order.
            if (slot.isEmpty()) {
                inv.setItem(i, stack.copy());
                return;
            }

            boolean canStack;
            // For food and water, only the item type is compared, not components, so stacks that
            // differ (for example in freshness data) merge into one.
            if (isFoodOrWater) {
                // For food/water: any slot with same item can stack
                canStack = ItemStack.isSameItem(slot, stack) &&
                          slot.getCount() < slot.getMaxStackSize();
            } else {
                // For other items: use standard component matching
                canStack = ItemStack.isSameItemSameComponents(slot, stack) &&
                          slot.getCount() < slot.getMaxStackSize();
            }

            if (canStack) {
                int space = slot.getMaxStackSize() - slot.getCount();
                int toAdd = Math.min(space, stack.getCount());
                slot.grow(toAdd);
                stack.shrink(toAdd);
                if (stack.isEmpty()) return;
            }
        }
    }

    /**
     * Try to eat/drink from Soldier's inventory.
     * Order: Food first, then drink.
     */
    private void tryEatFromInventory() {
        net.minecraft.world.SimpleContainer inv = soldier.getInventory();
        if (inv == null) return;

        // Try to eat if hungry
        if (needs.needsFood()) {
            // Search all slots for food - any slot can be used
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                // Only the first matching slot is consumed, and only one item from it.
                if (CitizenNeeds.isFood(stack) && !stack.isEmpty()) {
                    // The same stack is passed to setConsumingItem before shrink. Whether the
                    // consuming item reflects the shrink depends on whether setConsumingItem
                    // copies the stack.
                    soldier.setConsumingItem(stack, EATING_DURATION);
                    needs.feed(stack);
                    stack.shrink(1);
                    soldier.playSound(net.minecraft.sounds.SoundEvents.GENERIC_EAT, 1.0f, 1.0f);
                    break;
                }
            }
        }

        // Try to drink if thirsty
        if (needs.needsWater()) {
            // Search all slots for water - any slot can be used
            for (int i = 0; i < inv.getContainerSize(); i++) {
                ItemStack stack = inv.getItem(i);
                if (CitizenNeeds.isWater(stack) && !stack.isEmpty()) {
                    soldier.setConsumingItem(stack, DRINKING_DURATION);
                    needs.drink(stack);
                    stack.shrink(1);
                    soldier.playSound(net.minecraft.sounds.SoundEvents.GENERIC_DRINK, 1.0f, 1.0f);
                    break;
                }
            }
        }
    }
}
