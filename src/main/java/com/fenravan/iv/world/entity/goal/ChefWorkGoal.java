/*
 * Runs a restaurant chef as a tick-based state machine. On each tick a shared stateTimer goes up,
 * and the goal dispatches on state to one handler; that handler waits a set number of ticks, acts
 * on a kitchen block entity, then picks the next state and resets stateTimer. An order is claimed
 * from the restaurant's order manager, and its items are worked one at a time through itemIndex.
 * Each item is fetched from a fridge and may be sliced on the cutting board. It then takes either
 * the pot-and-stove route or the pizza route (sauce bowl, prep table, oven), and is plated at the
 * pass window before the order is marked ready. Kitchen positions are cached from the restaurant
 * block entity in start and refreshed while idle, and a missing block usually diverts the chef to
 * a simpler route instead of stopping. stop releases the claim, takes any pot off its burner and
 * restores the main-hand item.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.debug.GoalTracker;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.restaurant.CustomerOrder;
import com.fenravan.iv.restaurant.RestaurantMenuItem;
import com.fenravan.iv.restaurant.RestaurantOrderManager;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.entity.restaurant.ChefEntity;
import com.fenravan.iv.world.level.block.FoodPotBlock;
import com.fenravan.iv.world.level.block.entity.CuttingBoardBlockEntity;
import com.fenravan.iv.world.level.block.entity.FridgeBlockEntity;
import com.fenravan.iv.world.level.block.entity.PizzaOvenBlockEntity;
import com.fenravan.iv.world.level.block.entity.PreparationTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.RestaurantBlockEntity;
import com.fenravan.iv.world.level.block.entity.StoveTopBlockEntity;
import com.fenravan.iv.world.level.block.entity.TomatoSauceBowlBlockEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Chef AI work goal with stove-top cooking system.
 * Chef uses real stove-top cooking with actual cooking timers.
 */
public class ChefWorkGoal extends Goal {

    private final ChefEntity chef;
    /**
     * Current step; tick dispatches on it and handlers advance it directly.
     */
    private ChefState state = ChefState.IDLE;
    /**
     * Order this chef claimed; stop releases its claim unless the chef has already reached
     * CALLING_WAITER.
     */
    private CustomerOrder currentOrder;
    /**
     * Menu item being prepared; whenever this class sets it, it is the entry at itemIndex in
     * currentOrder's item list.
     */
    private RestaurantMenuItem currentItem;
    /**
     * Position in currentOrder's item list; handlePlating and cancelCurrentItem advance it, and
     * reaching the list size ends the order.
     */
    private int itemIndex;
    /**
     * Block the current walking state heads for; a walking handler that finds it null refills it
     * from the matching cached position.
     */
    private BlockPos targetPos;
    /**
     * Ticks spent in the current state; tick increments it before dispatch, so a handler sees 1 on
     * its first tick after a transition reset it to 0.
     */
    private int stateTimer;
    /**
     * Ticks spent idle; only start resets it, so its 40- and 80-tick checks keep one rhythm across
     * separate idle spells.
     */
    private int idleTimer;
    /**
     * Ticks in the COOKING fallback, used when no stove block entity or burner is available;
     * counted separately from stateTimer.
     */
    private int cookingProgress;

    // Kitchen positions (cached)
    private BlockPos stovePos;
    /**
     * Filled by findKitchenPositions from the restaurant block entity; any of these may be null,
     * and the handlers that use them route around a missing one, e.g. no pot rack sends the chef
     * straight to the stove.
     */
    private BlockPos fridgePos;
    /**
     * Used instead of fridgePos for pizza items when known.
     */
    private BlockPos fridgePizzaPos;
    private BlockPos prepTablePos;
    /**
     * Falls back to prepTablePos when the restaurant reports no separate pizza table.
     */
    private BlockPos pizzaPrepTablePos;
    /**
     * The chef never stands on this block itself; it walks to the block west of it.
     */
    private BlockPos passWindowPos;
    /**
     * The pizza route is only chosen when this is known; otherwise a pizza item is cooked like any
     * other dish.
     */
    private BlockPos pizzaOvenPos;
    /**
     * Only used when a stove position and a loaded stove block entity also exist.
     */
    private BlockPos potRackPos;
    private BlockPos pizzaRoomDoorPos;
    /**
     * Slicing is skipped whenever this is null.
     */
    private BlockPos cuttingBoardPos;
    /**
     * Consulted only for pizza; a null or unloaded bowl skips the sauce step.
     */
    private BlockPos sauceBowlPos;

    // Tomato Sauce system
    private boolean needsSaucePreparation = false;
    /**
     * Set by a successful scoop and read by handleRollingPizza to decide whether the sauce step
     * comes before the toppings.
     */
    private boolean hasSauceInLadle = false;

    // Pizza prep state
    private int pizzaPrepProgress = 0;
    /**
     * Consecutive refused dough placements for the current pizza; reset on success, on give-up and
     * by resetOrderState.
     */
    private int doughRetryCount = 0;
    /**
     * At one retry per 20 ticks, five refusals amount to about 100 ticks before the order is given
     * up.
     */
    private static final int MAX_DOUGH_RETRIES = 5;
    /**
     * Upper bound in ticks on rolling, used when the table never reports the dough as rolled.
     */
    private static final int PIZZA_PREP_ROLLING_TIME = 60;
    /**
     * Ticks from the start of topping until the pizza is assembled.
     */
    private static final int PIZZA_PREP_TOPPING_TIME = 40;
    /**
     * Exposed through isPizzaOrder for code outside the goal.
     */
    private boolean isPizzaOrder = false;
    /**
     * Passed to the oven and used to choose the topping added at tick 25 of ADDING_TOPPINGS.
     */
    private String pizzaType = "margherita";
    /**
     * Separate counter for the oven wait, so the wait logic does not depend on stateTimer.
     */
    private int pizzaBakingWaitTime = 0;

    /**
     * -1 means this chef has no pot on the stove; otherwise the burner index from findEmptyBurner,
     * read by the later stove steps and by stop.
     */
    private int activeBurnerIndex = -1;
    /**
     * Pot contents chosen by mapItemToFoodType; null on the pizza route and between dishes.
     */
    private FoodPotBlock.FoodType currentFoodType = null;

    // Cutting system state
    private List<ItemStack> ingredientsToSlice = new ArrayList<>();
    /**
     * Index into ingredientsToSlice of the ingredient on, or heading for, the board.
     */
    private int currentSliceIndex = 0;
    /**
     * Set when slicing is chosen and cleared on each path out of slicing.
     */
    private boolean needsSlicing = false;
    /**
     * Main-hand item saved by an equip handler and put back by restoreHandItem; EMPTY when nothing
     * is saved.
     */
    private ItemStack previousMainHandItem = ItemStack.EMPTY;

    /**
     * Steps of the chef's routine. tick maps each constant to one handler, and the cutting, pot
     * and pizza groups are entered through routeToNextCookingStep. Successful routes end with
     * WALKING_TO_PASS_WINDOW, PLATING and CALLING_WAITER.
     */
    public enum ChefState {
        IDLE,
        CHECKING_ORDERS,
        WALKING_TO_FRIDGE,
        GATHERING_INGREDIENTS,
        // Cutting sub-states
        WALKING_TO_CUTTING_BOARD,
        PLACING_ON_CUTTING_BOARD,
        EQUIPPING_KNIFE,
        CUTTING_INGREDIENT,
        COLLECTING_SLICED,
        // Stove-top cooking states
        GETTING_POT,
        WALKING_TO_STOVE,
        PLACING_POT_ON_STOVE,
        ADDING_INGREDIENTS_TO_POT,
        EQUIPPING_LADLE,
        STIRRING,
        COOKING_TIMER,
        REMOVING_POT,
        COOKING,
        WALKING_TO_PASS_WINDOW,
        PLATING,
        CALLING_WAITER,
        // Pizza-related states
        WALKING_TO_PREP_TABLE,
        PREPARING_PIZZA_DOUGH,
        EQUIPPING_ROLLING_PIN,
        ROLLING_PIZZA,
        WALKING_TO_SAUCE_BOWL,
        PLACING_TOMATOES_IN_BOWL,
        EQUIPPING_MASHER,
        MASHING_TOMATOES,
        EQUIPPING_LADLE_FOR_SAUCE,
        SCOOPING_SAUCE,
        APPLYING_SAUCE_TO_PIZZA,
        ADDING_TOPPINGS,
        WALKING_TO_PIZZA_OVEN,
        INSERTING_PIZZA,
        WAITING_FOR_PIZZA,
        EXTRACTING_PIZZA
    }

    /**
     * Claims MOVE and LOOK, so the goal selector does not run another goal needing either flag at
     * the same time.
     */
    public ChefWorkGoal(ChefEntity chef) {
        this.chef = chef;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Runs only while the chef is on duty, awake, not told to stop or to tend needs, and within 30
     * blocks of the restaurant block (900 is 30 squared). A chef with no restaurant position never
     * starts.
     */
    @Override
    public boolean canUse() {
        if (!chef.isOnDuty()) return false;
        if (chef.isSleeping()) return false;
        if (chef.shouldStopWorking()) return false;
        if (chef.shouldYieldForNeeds()) return false;
        BlockPos restaurantPos = chef.getRestaurantPos();
        if (restaurantPos == null) return false;
        if (chef.distanceToSqr(Vec3.atCenterOf(restaurantPos)) > 900) return false;
        return true;
    }

    /**
     * Repeats the sleep, stop and needs checks, then defers to canUse, so going off duty or moving
     * past 30 blocks also ends the goal.
     */
    @Override
    public boolean canContinueToUse() {
        if (chef.isSleeping()) return false;
        if (chef.shouldStopWorking()) return false;
        if (chef.shouldYieldForNeeds()) return false;
        return canUse();
    }

    /**
     * Starts from IDLE and refreshes the cached kitchen positions; order fields are not reset
     * here, since stop clears them. The tracker records the start with the current game time, or 0
     * without a level.
     */
    @Override
    public void start() {
        state = ChefState.IDLE;
        idleTimer = 0;
        findKitchenPositions();
        GoalTracker.getInstance().onGoalStart(
            chef.getId(), chef.getChefName(),
            chef.getClass().getSimpleName(), "ChefWorkGoal",
            chef.level() != null ? chef.level().getGameTime() : 0);
    }

    /**
     * Cleans up whatever the interrupted state held: the order claim, a pot on a burner, a
     * borrowed tool in hand and any path. The claim is left alone in CALLING_WAITER, because that
     * state marks the order ready on its first tick.
     */
    @Override
    public void stop() {
        GoalTracker.getInstance().onGoalComplete(
            chef.getId(), "ChefWorkGoal",
            chef.level() != null ? chef.level().getGameTime() : 0);
        if (currentOrder != null && state != ChefState.CALLING_WAITER) {
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null) manager.releaseChefClaim(currentOrder.getOrderId());
        }
        // A non-negative activeBurnerIndex means this chef placed a pot, and it is taken off so
        // the burner does not keep a pot for an abandoned dish.
        if (activeBurnerIndex >= 0 && stovePos != null) {
            Level level = chef.level();
            var be = getLoadedBlockEntity(level, stovePos);
            if (be instanceof StoveTopBlockEntity stove) {
                stove.removePot(activeBurnerIndex);
            }
        }
        // Restore hand item if holding a tool
        restoreHandItem();
        NavigationCommandRouter.stop(chef);
        state = ChefState.IDLE;
        currentOrder = null;
        currentItem = null;
        targetPos = null;
        activeBurnerIndex = -1;
        currentFoodType = null;
        isPizzaOrder = false;
        needsSaucePreparation = false;
        hasSauceInLadle = false;
    }

    /**
     * Advances stateTimer first and then runs exactly one handler. A handler that changes state
     * resets stateTimer itself, and the new state's handler first runs on the next tick.
     */
    @Override
    public void tick() {
        stateTimer++;
        switch (state) {
            case IDLE -> handleIdle();
            case CHECKING_ORDERS -> handleCheckingOrders();
            case WALKING_TO_FRIDGE -> handleWalkingToFridge();
            case GATHERING_INGREDIENTS -> handleGatheringIngredients();
            case WALKING_TO_CUTTING_BOARD -> handleWalkingToCuttingBoard();
            case PLACING_ON_CUTTING_BOARD -> handlePlacingOnCuttingBoard();
            case EQUIPPING_KNIFE -> handleEquippingKnife();
            case CUTTING_INGREDIENT -> handleCuttingIngredient();
            case COLLECTING_SLICED -> handleCollectingSliced();
            case GETTING_POT -> handleGettingPot();
            case WALKING_TO_STOVE -> handleWalkingToStove();
            case PLACING_POT_ON_STOVE -> handlePlacingPotOnStove();
            case ADDING_INGREDIENTS_TO_POT -> handleAddingIngredientsToPot();
            case EQUIPPING_LADLE -> handleEquippingLadle();
            case STIRRING -> handleStirring();
            case COOKING_TIMER -> handleCookingTimer();
            case REMOVING_POT -> handleRemovingPot();
            case COOKING -> handleCooking();
            case WALKING_TO_PASS_WINDOW -> handleWalkingToPassWindow();
            case PLATING -> handlePlating();
            case CALLING_WAITER -> handleCallingWaiter();
            case WALKING_TO_PREP_TABLE -> handleWalkingToPrepTable();
            case PREPARING_PIZZA_DOUGH -> handlePreparingPizzaDough();
            case EQUIPPING_ROLLING_PIN -> handleEquippingRollingPin();
            case ROLLING_PIZZA -> handleRollingPizza();
            case WALKING_TO_SAUCE_BOWL -> handleWalkingToSauceBowl();
            case PLACING_TOMATOES_IN_BOWL -> handlePlacingTomatoesInBowl();
            case EQUIPPING_MASHER -> handleEquippingMasher();
            case MASHING_TOMATOES -> handleMashingTomatoes();
            case EQUIPPING_LADLE_FOR_SAUCE -> handleEquippingLadleForSauce();
            case SCOOPING_SAUCE -> handleScoopingSauce();
            case APPLYING_SAUCE_TO_PIZZA -> handleApplyingSauceToPizza();
            case ADDING_TOPPINGS -> handleAddingToppings();
            case WALKING_TO_PIZZA_OVEN -> handleWalkingToPizzaOven();
            case INSERTING_PIZZA -> handleInsertingPizza();
            case WAITING_FOR_PIZZA -> handleWaitingForPizza();
            case EXTRACTING_PIZZA -> handleExtractingPizza();
        }
    }

    // ==========================================
    // HANDLER METHODS
    // ==========================================

    private void handleIdle() {
        idleTimer++;
        // Every 40 ticks (2 seconds at 20 ticks per second) the chef checks for an order, fetching
        // positions again first if the fridge or stove is still unknown.
        if (idleTimer % 40 == 0) {
            // The restaurant scans its kitchen only after the first start asked for it.
            if (fridgePos == null || stovePos == null) findKitchenPositions();
            state = ChefState.CHECKING_ORDERS;
            stateTimer = 0;
        }
        // Every 80 ticks an idle chef drifts back to the stove at the slow speed of 0.4, so it
        // waits near its work.
        if (idleTimer % 80 == 0 && stovePos != null && !NavigationCommandRouter.isAtInteraction(chef, stovePos)) {
            NavigationCommandRouter.moveToInteraction(chef, stovePos, 0.4);
        }
    }

    /**
     * Claims an order and sets up its first item. When the order holds the claim, every branch
     * heads to the fridge. hasAllIngredients only decides whether the pizza or pot fields are
     * primed now, because the stock is taken and checked again in handleGatheringIngredients.
     */
    private void handleCheckingOrders() {
        RestaurantOrderManager manager = getOrderManager();
        // With no loaded restaurant block entity there is no order manager, so the chef tries
        // again on the next idle cycle.
        if (manager == null) {
            state = ChefState.IDLE;
            return;
        }
        CustomerOrder order = manager.claimOrderForChef(chef.getUUID());
        if (order != null) {
            if (order.getHighestChefLevelRequired() > chef.getLevel()) {
                // Releasing the claim at once leaves the order free for a chef of high enough
                // level.
                manager.releaseChefClaim(order.getOrderId());
                if (stateTimer % 200 == 0) {
                    speak("Diese Bestellung ist zu schwer fuer mich! Ich brauche mehr Erfahrung.");
                }
                state = ChefState.IDLE;
                return;
            }
            currentOrder = order;
            itemIndex = 0;
            if (!order.getItems().isEmpty()) {
                currentItem = order.getItems().get(0);
                // Check if we have ingredients
                if (hasAllIngredients(currentItem)) {
                    // Check if this is a pizza order
                    if (isPizzaItem(currentItem) && pizzaOvenPos != null) {
                        // Pizza fields are primed only when an oven is known; without one the
                        // pizza item is set up with a pot food type like any other dish.
                        isPizzaOrder = true;
                        pizzaType = getPizzaType(currentItem);
                        pizzaPrepProgress = 0;
                        activeBurnerIndex = -1;
                        currentFoodType = null;
                        state = ChefState.WALKING_TO_FRIDGE;
                        targetPos = getFridgeForCurrentItem();
                    } else {
                        isPizzaOrder = false;
                        currentFoodType = mapItemToFoodType(currentItem);
                        // Ingredients are taken from the fridge first. The pot-rack or stove route
                        // follows in routeToNextCookingStep after gathering.
                        state = ChefState.WALKING_TO_FRIDGE;
                        targetPos = getFridgeForCurrentItem();
                    }
                } else {
                    state = ChefState.WALKING_TO_FRIDGE;
                    targetPos = getFridgeForCurrentItem();
                }
                stateTimer = 0;
            } else {
                state = ChefState.IDLE;
            }
        } else {
            state = ChefState.IDLE;
        }
    }

    /**
     * Walks to the fridge chosen for the current item and goes idle if no fridge is known at all.
     * If the chef has not arrived after 600 ticks (30 seconds), it gives up and goes to IDLE.
     */
    private void handleWalkingToFridge() {
        if (targetPos == null) {
            targetPos = getFridgeForCurrentItem();
            if (targetPos == null) {
                state = ChefState.IDLE;
                return;
            }
        }
        if (stateTimer > 600) {
            state = ChefState.IDLE;
            targetPos = null;
            return;
        }
        // While a path is still being followed nothing else happens, so a move is only reissued
        // when no navigation is in progress.
        if (NavigationCommandRouter.isInProgress(chef)) return;
        if (NavigationCommandRouter.isAtInteraction(chef, targetPos)) {
            state = ChefState.GATHERING_INGREDIENTS;
            stateTimer = 0;
        } else {
            NavigationCommandRouter.moveToInteraction(chef, targetPos, 0.5);
        }
    }

    /**
     * Spends 40 ticks reaching into the fridge, with a swing at ticks 15 and 30, then takes the
     * whole ingredient set at once. On success it builds the slicing list and goes either to the
     * cutting board or to routeToNextCookingStep. On failure the item is dropped through
     * cancelCurrentItem, which moves on to the next item or ends the order.
     */
    private void handleGatheringIngredients() {
        if (currentItem == null) {
            state = ChefState.IDLE;
            return;
        }
        if (stateTimer < 40) {
            if (stateTimer % 15 == 0) {
                chef.swing(InteractionHand.MAIN_HAND);
            }
            return;
        }
        boolean success = takeIngredientsFromFridge(currentItem);
        if (success) {
            // After gathering, check if items need slicing
            ingredientsToSlice = getIngredientsNeedingSlicing(currentItem);
            // Slicing is skipped when no cutting board is known, even if the item lists sliceable
            // ingredients.
            needsSlicing = !ingredientsToSlice.isEmpty() && cuttingBoardPos != null;

            if (needsSlicing) {
                currentSliceIndex = 0;
                speak("Zuerst muss ich die Zutaten schneiden...");
                state = ChefState.WALKING_TO_CUTTING_BOARD;
                targetPos = cuttingBoardPos;
            } else {
                routeToNextCookingStep();
            }
        } else {
            speak("Es fehlen Zutaten für " + currentItem.germanName() + "!");
            cancelCurrentItem();
        }
        stateTimer = 0;
    }

    // ==========================================
    // CUTTING BOARD HANDLER METHODS
    // ==========================================

    private List<ItemStack> getIngredientsNeedingSlicing(RestaurantMenuItem item) {
        // Builds the slicing list from the lowercased item id and, for soups and stews, from the
        // ingredient list; the stacks are new single items, not the ones taken from the fridge.
        // Example: "pizza_salami" yields a whole salami, then a cheese block; a "rabbit_stew"
        // listing carrot and potato yields a carrot, then a potato. A null item yields an empty
        // list.
        List<ItemStack> toSlice = new ArrayList<>();
        if (item == null) return toSlice;

        String itemId = item.id().toLowerCase();

        if (itemId.contains("salami") || itemId.contains("pepperoni")) {
            toSlice.add(new ItemStack(ModItems.SALAMI_WHOLE.get()));
        }
        if (itemId.contains("pizza")) {
            toSlice.add(new ItemStack(ModItems.CHEESE_BLOCK.get()));
        }
        if (itemId.contains("funghi")) {
            toSlice.add(new ItemStack(Items.BROWN_MUSHROOM));
        }
        if (itemId.contains("soup") || itemId.contains("stew") || itemId.contains("rabbit")) {
            for (ItemStack ingredient : item.ingredients()) {
                if (ingredient.is(Items.CARROT)) {
                    toSlice.add(new ItemStack(Items.CARROT));
                }
                if (ingredient.is(Items.POTATO)) {
                    toSlice.add(new ItemStack(Items.POTATO));
                }
                // Either kind of mushroom is sliced as a brown mushroom, so an ingredient list
                // with both yields two brown entries.
                if (ingredient.is(Items.BROWN_MUSHROOM) || ingredient.is(Items.RED_MUSHROOM)) {
                    toSlice.add(new ItemStack(Items.BROWN_MUSHROOM));
                }
            }
        }
        return toSlice;
    }

    /**
     * True only when a sauce bowl is known, loaded and has no sauce; a missing or unloaded bowl
     * counts as not needing sauce, so the pizza skips the sauce step.
     */
    private boolean needsSaucePrepForPizza() {
        if (sauceBowlPos == null) return false;
        Level level = chef.level();
        var be = getLoadedBlockEntity(level, sauceBowlPos);
        if (be instanceof TomatoSauceBowlBlockEntity bowl) {
            return !bowl.hasSauce();
        }
        return false;
    }

    private void handleWalkingToCuttingBoard() {
        // Works like the other walking handlers, except that a missing board skips slicing
        // entirely and moves straight on to cooking.
        if (targetPos == null) {
            targetPos = cuttingBoardPos;
            if (targetPos == null) {
                needsSlicing = false;
                routeToNextCookingStep();
                return;
            }
        }
        if (NavigationCommandRouter.isInProgress(chef)) return;
        if (NavigationCommandRouter.isAtInteraction(chef, targetPos)) {
            state = ChefState.PLACING_ON_CUTTING_BOARD;
            stateTimer = 0;
        } else {
            NavigationCommandRouter.moveToInteraction(chef, targetPos, 0.5);
        }
    }

    /**
     * Puts the ingredient at currentSliceIndex on the board after a 20-tick reach. If the board
     * refuses it, the board's own status decides what happens. A finished cut is collected and a
     * running cut is watched. A board still busy after 60 ticks makes the chef skip the rest of
     * the slicing; between ticks 20 and 60 placement is retried every tick.
     */
    private void handlePlacingOnCuttingBoard() {
        // Also serves as the exit once every listed ingredient has been handled.
        if (cuttingBoardPos == null || currentSliceIndex >= ingredientsToSlice.size()) {
            routeToNextCookingStep();
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(cuttingBoardPos));
        if (stateTimer < 20) {
            if (stateTimer == 10) chef.swing(InteractionHand.MAIN_HAND);
            return;
        }
        Level level = chef.level();
        var be = getLoadedBlockEntity(level, cuttingBoardPos);
        if (be instanceof CuttingBoardBlockEntity board) {
            ItemStack toPlace = ingredientsToSlice.get(currentSliceIndex);
            if (board.placeItem(toPlace)) {
                String ingredientName = getIngredientName(toPlace);
                speak(ingredientName + " auf das Brett...");
                state = ChefState.EQUIPPING_KNIFE;
                stateTimer = 0;
            } else {
                if (board.isCuttingComplete()) {
                    state = ChefState.COLLECTING_SLICED;
                    stateTimer = 0;
                } else if (board.isCutting()) {
                    state = ChefState.CUTTING_INGREDIENT;
                    stateTimer = 0;
                } else if (stateTimer > 60) {
                    speak("Das Schneidebrett ist belegt!");
                    needsSlicing = false;
                    routeToNextCookingStep();
                }
            }
        } else {
            needsSlicing = false;
            routeToNextCookingStep();
        }
    }

    /**
     * Saves a copy of the main-hand item on tick 1 (the first tick after the reset) and puts a
     * knife in hand. At tick 10 it starts the board's cut, if the board is still loaded, and goes
     * on to watch it.
     */
    private void handleEquippingKnife() {
        if (stateTimer == 1) {
            previousMainHandItem = chef.getItemInHand(InteractionHand.MAIN_HAND).copy();
            ItemStack knife = new ItemStack(ModItems.KITCHEN_KNIFE.get());
            chef.setItemInHand(InteractionHand.MAIN_HAND, knife);
        }
        if (stateTimer >= 10) {
            Level level = chef.level();
            var be = getLoadedBlockEntity(level, cuttingBoardPos);
            if (be instanceof CuttingBoardBlockEntity board) {
                board.startCutting();
            }
            state = ChefState.CUTTING_INGREDIENT;
            stateTimer = 0;
        }
    }

    /**
     * Animates the cut with a swing and two crit particles every 10 ticks while the board does the
     * work. Either the board reporting completion or 160 ticks (8 seconds) passing leads to
     * collecting.
     */
    private void handleCuttingIngredient() {
        if (cuttingBoardPos == null) {
            restoreHandItem();
            routeToNextCookingStep();
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(cuttingBoardPos));

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, cuttingBoardPos);
        if (be instanceof CuttingBoardBlockEntity board) {
            if (stateTimer % 10 == 0) {
                chef.swing(InteractionHand.MAIN_HAND);
                if (level instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.CRIT,
                        cuttingBoardPos.getX() + 0.5,
                        cuttingBoardPos.getY() + 0.3,
                        cuttingBoardPos.getZ() + 0.5,
                        2, 0.1, 0.05, 0.1, 0.02);
                }
            }
            if (stateTimer % 2 == 0 && board.isCutting()) {}
            if (board.isCuttingComplete()) {
                state = ChefState.COLLECTING_SLICED;
                stateTimer = 0;
            }
            // On the timeout the chef still tries to collect and then moves on, instead of waiting
            // on the board indefinitely.
            if (stateTimer > 160) {
                speak("Das Schneiden dauert zu lange...");
                state = ChefState.COLLECTING_SLICED;
                stateTimer = 0;
            }
        } else {
            restoreHandItem();
            routeToNextCookingStep();
        }
    }

    /**
     * After a 20-tick reach, takes the board's result (an empty result only skips the
     * announcement) and puts the saved hand item back. It then moves to the next listed
     * ingredient, or to the cooking route once the list is used up.
     */
    private void handleCollectingSliced() {
        if (cuttingBoardPos == null) {
            restoreHandItem();
            routeToNextCookingStep();
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(cuttingBoardPos));
        if (stateTimer < 20) {
            if (stateTimer == 10) chef.swing(InteractionHand.MAIN_HAND);
            return;
        }
        Level level = chef.level();
        var be = getLoadedBlockEntity(level, cuttingBoardPos);
        if (be instanceof CuttingBoardBlockEntity board) {
            ItemStack result = board.collectResult();
            if (!result.isEmpty()) {
                String resultName = getIngredientName(result);
                speak(resultName + " ist fertig geschnitten!");
            }
        }
        restoreHandItem();
        currentSliceIndex++;
        if (currentSliceIndex < ingredientsToSlice.size()) {
            state = ChefState.PLACING_ON_CUTTING_BOARD;
            stateTimer = 0;
        } else {
            needsSlicing = false;
            routeToNextCookingStep();
        }
    }

    /**
     * Puts the item saved by an equip handler back in the main hand and clears the saved copy, so
     * a second call leaves the hand empty. With nothing saved it simply empties the hand,
     * overwriting whatever was held at that moment.
     */
    private void restoreHandItem() {
        if (!previousMainHandItem.isEmpty()) {
            chef.setItemInHand(InteractionHand.MAIN_HAND, previousMainHandItem);
            previousMainHandItem = ItemStack.EMPTY;
        } else {
            chef.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /**
     * Chooses where cooking starts once ingredients are ready; it is also the exit from every
     * cutting-board fallback. A pizza with a known oven goes to the sauce bowl if that lacks
     * sauce, else to the pizza prep table, else straight to the oven. Any other item goes to the
     * pot rack when a rack, a stove position and a loaded stove block entity all exist, otherwise
     * to the stove.
     */
    private void routeToNextCookingStep() {
        if (isPizzaItem(currentItem) && pizzaOvenPos != null) {
            isPizzaOrder = true;
            pizzaType = getPizzaType(currentItem);
            pizzaPrepProgress = 0;
            activeBurnerIndex = -1;
            currentFoodType = null;
            if (sauceBowlPos != null && needsSaucePrepForPizza()) {
                needsSaucePreparation = true;
                hasSauceInLadle = false;
                state = ChefState.WALKING_TO_SAUCE_BOWL;
                targetPos = sauceBowlPos;
                speak("Zuerst bereite ich die Tomatensauce vor...");
            } else if (pizzaPrepTablePos != null) {
                needsSaucePreparation = false;
                state = ChefState.WALKING_TO_PREP_TABLE;
                targetPos = pizzaPrepTablePos;
            } else {
                state = ChefState.WALKING_TO_PIZZA_OVEN;
                targetPos = pizzaOvenPos;
            }
        } else {
            isPizzaOrder = false;
            currentFoodType = mapItemToFoodType(currentItem);
            if (potRackPos != null && stovePos != null && hasStoveBlockEntity()) {
                state = ChefState.GETTING_POT;
                targetPos = potRackPos;
            } else {
                state = ChefState.WALKING_TO_STOVE;
                targetPos = stovePos;
            }
        }
        stateTimer = 0;
    }

    /**
     * Maps a stack to the German label used in speech; whole and sliced forms have separate
     * labels, and anything unlisted gets a generic one.
     */
    private String getIngredientName(ItemStack stack) {
        if (stack.is(ModItems.SALAMI_WHOLE.get())) return "Die Salami";
        if (stack.is(ModItems.SALAMI_SLICES.get())) return "Salamischeiben";
        if (stack.is(ModItems.CHEESE_BLOCK.get())) return "Der Käse";
        if (stack.is(ModItems.CHEESE_GRATED.get())) return "Geriebener Käse";
        if (stack.is(Items.BROWN_MUSHROOM) || stack.is(Items.RED_MUSHROOM)) return "Die Pilze";
        if (stack.is(ModItems.MUSHROOM_SLICED.get())) return "Pilzscheiben";
        return "Die Zutat";
    }

    // ==========================================
    // TOMATO SAUCE HANDLERS
    // ==========================================

    private void handleWalkingToSauceBowl() {
        // A missing bowl drops the sauce step and goes to the prep table. The sauce handlers all
        // fall back to WALKING_TO_PREP_TABLE, so a failed sauce step leads on to the dough without
        // sauce.
        if (targetPos == null) {
            targetPos = sauceBowlPos;
            if (targetPos == null) {
                needsSaucePreparation = false;
                state = ChefState.WALKING_TO_PREP_TABLE;
                targetPos = pizzaPrepTablePos;
                return;
            }
        }
        if (NavigationCommandRouter.isInProgress(chef)) return;
        if (NavigationCommandRouter.isAtInteraction(chef, targetPos)) {
            state = ChefState.PLACING_TOMATOES_IN_BOWL;
            stateTimer = 0;
        } else {
            NavigationCommandRouter.moveToInteraction(chef, targetPos, 0.5);
        }
    }

    /**
     * Adds one tomato at each of ticks 15, 30 and 45, announcing the bowl's count after each
     * accepted one; the tomatoes are created here, not taken from stock. At tick 60 the bowl's
     * state picks the next step. If the bowl can neither start mashing, nor is mashing, nor has
     * sauce, the timer is reset and three more tomatoes are tried.
     */
    private void handlePlacingTomatoesInBowl() {
        if (sauceBowlPos == null) {
            state = ChefState.WALKING_TO_PREP_TABLE;
            targetPos = pizzaPrepTablePos;
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(sauceBowlPos));

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, sauceBowlPos);
        if (be instanceof TomatoSauceBowlBlockEntity bowl) {
            // A bowl that already has sauce skips straight to the ladle.
            if (bowl.hasSauce()) {
                speak("Sauce ist schon fertig!");
                state = ChefState.EQUIPPING_LADLE_FOR_SAUCE;
                stateTimer = 0;
                return;
            }
            if (stateTimer > 0 && stateTimer % 15 == 0 && stateTimer <= 45) {
                chef.swing(InteractionHand.MAIN_HAND);
                ItemStack tomato = new ItemStack(ModItems.TOMATO.get());
                if (bowl.addTomato(tomato)) {
                    if (bowl.getTomatoCount() == 1) {
                        speak("Erste Tomate...");
                    } else if (bowl.getTomatoCount() == 2) {
                        speak("Zweite Tomate...");
                    } else if (bowl.getTomatoCount() == 3) {
                        speak("Dritte Tomate!");
                    }
                }
            }
            if (stateTimer >= 60) {
                if (bowl.canStartMashing()) {
                    state = ChefState.EQUIPPING_MASHER;
                    stateTimer = 0;
                } else if (bowl.isMashing()) {
                    state = ChefState.MASHING_TOMATOES;
                    stateTimer = 0;
                } else if (bowl.hasSauce()) {
                    state = ChefState.EQUIPPING_LADLE_FOR_SAUCE;
                    stateTimer = 0;
                } else {
                    stateTimer = 0;
                }
            }
        } else {
            state = ChefState.WALKING_TO_PREP_TABLE;
            targetPos = pizzaPrepTablePos;
        }
    }

    /**
     * Same swap as the knife: save the hand item on tick 1, hold the masher, and at tick 10 start
     * mashing on the bowl if it is still loaded.
     */
    private void handleEquippingMasher() {
        if (stateTimer == 1) {
            previousMainHandItem = chef.getItemInHand(InteractionHand.MAIN_HAND).copy();
            ItemStack masher = new ItemStack(ModItems.MASHER.get());
            chef.setItemInHand(InteractionHand.MAIN_HAND, masher);
        }
        if (stateTimer >= 10) {
            Level level = chef.level();
            var be = getLoadedBlockEntity(level, sauceBowlPos);
            if (be instanceof TomatoSauceBowlBlockEntity bowl) {
                bowl.startMashing();
                speak("Jetzt die Tomaten zerstampfen!");
            }
            state = ChefState.MASHING_TOMATOES;
            stateTimer = 0;
        }
    }

    /**
     * Drives the bowl itself, calling tickMashing every 5 ticks and adding a swing and three crit
     * particles every 8. It leaves as soon as the bowl has sauce. After 100 ticks (about 20
     * mashing steps) with no sauce, the chef gives up on sauce and goes to the prep table.
     */
    private void handleMashingTomatoes() {
        if (sauceBowlPos == null) {
            restoreHandItem();
            state = ChefState.WALKING_TO_PREP_TABLE;
            targetPos = pizzaPrepTablePos;
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(sauceBowlPos));

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, sauceBowlPos);
        if (be instanceof TomatoSauceBowlBlockEntity bowl) {
            if (stateTimer % 8 == 0) {
                chef.swing(InteractionHand.MAIN_HAND);
                if (level instanceof ServerLevel sl) {
                    sl.sendParticles(ParticleTypes.CRIT,
                        sauceBowlPos.getX() + 0.5,
                        sauceBowlPos.getY() + 0.3,
                        sauceBowlPos.getZ() + 0.5,
                        3, 0.1, 0.05, 0.1, 0.02);
                }
            }
            if (stateTimer % 5 == 0) {
                bowl.tickMashing();
            }
            if (bowl.hasSauce()) {
                // The masher is put away before the ladle swap, so the ladle step saves the chef's
                // own hand item and not the masher.
                restoreHandItem();
                speak("Die Sauce ist fertig!");
                state = ChefState.EQUIPPING_LADLE_FOR_SAUCE;
                stateTimer = 0;
                return;
            }
            if (stateTimer > 100) {
                restoreHandItem();
                if (bowl.hasSauce()) {
                    state = ChefState.EQUIPPING_LADLE_FOR_SAUCE;
                } else {
                    speak("Das Stampfen dauert zu lange...");
                    state = ChefState.WALKING_TO_PREP_TABLE;
                    targetPos = pizzaPrepTablePos;
                }
                stateTimer = 0;
            }
        } else {
            restoreHandItem();
            state = ChefState.WALKING_TO_PREP_TABLE;
            targetPos = pizzaPrepTablePos;
        }
    }

    /**
     * Swaps the ladle in on tick 1 and moves to scooping at tick 10; the scoop itself happens in
     * handleScoopingSauce.
     */
    private void handleEquippingLadleForSauce() {
        if (stateTimer == 1) {
            previousMainHandItem = chef.getItemInHand(InteractionHand.MAIN_HAND).copy();
            ItemStack ladle = new ItemStack(ModItems.LADLE.get());
            chef.setItemInHand(InteractionHand.MAIN_HAND, ladle);
        }
        if (stateTimer >= 10) {
            state = ChefState.SCOOPING_SAUCE;
            stateTimer = 0;
        }
    }

    /**
     * Tries one scoop from the bowl at tick 20. Success swaps the plain ladle for a sauce-filled
     * one and sets hasSauceInLadle, which the rolling step later reads to add the sauce stage.
     * Failure puts the hand item back and carries on without sauce.
     */
    private void handleScoopingSauce() {
        if (sauceBowlPos == null) {
            restoreHandItem();
            state = ChefState.WALKING_TO_PREP_TABLE;
            targetPos = pizzaPrepTablePos;
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(sauceBowlPos));
        if (stateTimer == 10) {
            chef.swing(InteractionHand.MAIN_HAND);
        }
        if (stateTimer >= 20) {
            Level level = chef.level();
            var be = getLoadedBlockEntity(level, sauceBowlPos);
            if (be instanceof TomatoSauceBowlBlockEntity bowl) {
                if (bowl.scoopSauce()) {
                    ItemStack filledLadle = new ItemStack(ModItems.LADLE_WITH_SAUCE.get());
                    chef.setItemInHand(InteractionHand.MAIN_HAND, filledLadle);
                    hasSauceInLadle = true;
                    speak("Sauce ist auf der Kelle!");
                    state = ChefState.WALKING_TO_PREP_TABLE;
                    targetPos = pizzaPrepTablePos;
                    stateTimer = 0;
                    return;
                }
            }
            speak("Keine Sauce mehr in der Schüssel!");
            restoreHandItem();
            hasSauceInLadle = false;
            state = ChefState.WALKING_TO_PREP_TABLE;
            targetPos = pizzaPrepTablePos;
            stateTimer = 0;
        }
    }

    /**
     * Spreads sauce for 40 ticks, with swings every 6 ticks and particles every 10, then restores
     * the hand and clears hasSauceInLadle. pizzaPrepProgress is reset because ADDING_TOPPINGS
     * counts it from zero against PIZZA_PREP_TOPPING_TIME.
     */
    private void handleApplyingSauceToPizza() {
        if (pizzaPrepTablePos == null) {
            restoreHandItem();
            state = ChefState.ADDING_TOPPINGS;
            stateTimer = 0;
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(pizzaPrepTablePos));

        if (stateTimer % 6 == 0) {
            chef.swing(InteractionHand.MAIN_HAND);
        }
        if (stateTimer % 10 == 0 && chef.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.CRIT,
                pizzaPrepTablePos.getX() + 0.5,
                pizzaPrepTablePos.getY() + 0.3,
                pizzaPrepTablePos.getZ() + 0.5,
                2, 0.15, 0.02, 0.15, 0.01);
        }
        if (stateTimer >= 40) {
            restoreHandItem();
            hasSauceInLadle = false;
            speak("Sauce ist auf der Pizza!");
            state = ChefState.ADDING_TOPPINGS;
            stateTimer = 0;
            pizzaPrepProgress = 0;
        }
    }

    /**
     * Stove-route tool swap: saves the hand item, holds a stick for stirring and starts stirring
     * at tick 10.
     */
    private void handleEquippingLadle() {
        if (stateTimer == 1) {
            previousMainHandItem = chef.getItemInHand(InteractionHand.MAIN_HAND).copy();
            ItemStack ladle = new ItemStack(Items.STICK);
            chef.setItemInHand(InteractionHand.MAIN_HAND, ladle);
        }
        if (stateTimer >= 10) {
            state = ChefState.STIRRING;
            stateTimer = 0;
        }
    }

    /**
     * Saves the hand item, holds the rolling pin and starts rolling at tick 10 with
     * pizzaPrepProgress at zero, since that counter caps the rolling time.
     */
    private void handleEquippingRollingPin() {
        if (stateTimer == 1) {
            previousMainHandItem = chef.getItemInHand(InteractionHand.MAIN_HAND).copy();
            ItemStack rollingPin = new ItemStack(ModItems.ROLLING_PIN.get());
            chef.setItemInHand(InteractionHand.MAIN_HAND, rollingPin);
        }
        if (stateTimer >= 10) {
            state = ChefState.ROLLING_PIZZA;
            stateTimer = 0;
            pizzaPrepProgress = 0;
        }
    }

    // ==========================================
    // HELPER METHODS
    // ==========================================

    private boolean isPizzaItem(RestaurantMenuItem item) {
        // Matches "pizza" anywhere in the raw id without lowercasing; this test alone picks the
        // pizza fridge and the pizza route.
        String itemId = item.id();
        return itemId.contains("pizza");
    }

    /**
     * Salami wins over funghi, so an id containing both gives "salami"; an id with neither marker
     * is a margherita. Like isPizzaItem, it reads the raw id.
     */
    private String getPizzaType(RestaurantMenuItem item) {
        String itemId = item.id();
        if (itemId.contains("salami") || itemId.contains("pepperoni")) {
            return "salami";
        } else if (itemId.contains("funghi") || itemId.contains("mushroom")) {
            return "funghi";
        }
        return "margherita";
    }

    /**
     * Walks to the stove and decides on arrival how the dish is cooked. A null target with no
     * stove known ends in IDLE.
     */
    private void handleWalkingToStove() {
        if (targetPos == null) {
            targetPos = stovePos;
            if (targetPos == null) {
                state = ChefState.IDLE;
                return;
            }
        }
        if (NavigationCommandRouter.isInProgress(chef)) return;

        // No pot yet with a loaded stove block entity means placing a pot, and a pot already on a
        // burner goes on to the ingredients. Without a stove block entity the chef falls back to
        // the plain COOKING timer.
        if (NavigationCommandRouter.isAtInteraction(chef, targetPos)) {
            if (activeBurnerIndex < 0 && hasStoveBlockEntity()) {
                state = ChefState.PLACING_POT_ON_STOVE;
            } else if (activeBurnerIndex >= 0) {
                state = ChefState.ADDING_INGREDIENTS_TO_POT;
            } else {
                state = ChefState.COOKING;
                cookingProgress = 0;
            }
            stateTimer = 0;
        } else {
            NavigationCommandRouter.moveToInteraction(chef, targetPos, 0.5);
        }
    }

    /**
     * Fallback cooking without a stove. It counts cookingProgress up each tick, announces the dish
     * on the first tick, and swings and puffs smoke every 20 ticks. It finishes once the item's
     * cooking time, scaled by chef level, is reached. The dish is counted through chef.cookDish,
     * but this handler puts no result stack in hand.
     */
    private void handleCooking() {
        if (currentItem == null) {
            state = ChefState.IDLE;
            return;
        }
        cookingProgress++;
        if (cookingProgress == 1) {
            speak(currentItem.germanName() + " kommt!");
        }
        if (cookingProgress % 20 == 0) {
            chef.swing(InteractionHand.MAIN_HAND);
            if (stovePos != null && chef.level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SMOKE,
                    stovePos.getX() + 0.5, stovePos.getY() + 1.0, stovePos.getZ() + 0.5,
                    2, 0.2, 0.1, 0.2, 0.01);
            }
        }
        // A hard cap of 1200 ticks (60 seconds), checked before the timed finish, ends cooking
        // even when the scaled time is longer.
        if (cookingProgress > 1200) {
            speak("Das hat zu lange gedauert...");
            chef.cookDish();
            state = ChefState.WALKING_TO_PASS_WINDOW;
            targetPos = passWindowPos != null ? passWindowPos.west() : null;
            stateTimer = 0;
            return;
        }
        int cookingTime = currentItem.cookingTimeTicks();
        // The time drops by 5% for each level above 1: an item of 200 ticks cooked by a level-3
        // chef takes (int)(200 × 0.9) = 180 ticks.
        cookingTime = (int)(cookingTime * (1.0 - (chef.getLevel() - 1) * 0.05));
        if (cookingProgress >= cookingTime) {
            chef.cookDish();
            state = ChefState.WALKING_TO_PASS_WINDOW;
            targetPos = passWindowPos != null ? passWindowPos.west() : null;
            stateTimer = 0;
        }
    }

    /**
     * Heads for the block west of the pass window using the indoor-waypoint route and counts as
     * arrived within 2 blocks (squared distance under 4), not through isAtInteraction. With no
     * pass window known, the chef plates where it stands.
     */
    private void handleWalkingToPassWindow() {
        if (targetPos == null) {
            if (passWindowPos == null) {
                state = ChefState.PLATING;
                stateTimer = 0;
                return;
            }
            targetPos = passWindowPos.west();
        }
        if (NavigationCommandRouter.isInProgress(chef)) return;
        if (chef.distanceToSqr(Vec3.atCenterOf(targetPos)) < 4) {
            state = ChefState.PLATING;
            stateTimer = 0;
        } else {
            NavigationCommandRouter.moveToIndoorWaypoint(chef, targetPos, 0.5);
        }
    }

    /**
     * After 20 ticks the held dish is cleared from the hand and itemIndex moves on. Another item
     * restarts the cycle at the fridge on every branch, because gathering checks the stock again.
     * After the last item, the chef goes to CALLING_WAITER.
     */
    private void handlePlating() {
        if (stateTimer < 20) {
            return;
        }
        if (!chef.getItemInHand(InteractionHand.MAIN_HAND).isEmpty()) {
            chef.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        itemIndex++;
        if (currentOrder != null && itemIndex < currentOrder.getItems().size()) {
            currentItem = currentOrder.getItems().get(itemIndex);
            // Per-dish stove fields are cleared so that a burner index from the previous dish is
            // not reused.
            activeBurnerIndex = -1;
            currentFoodType = null;
            if (hasAllIngredients(currentItem)) {
                if (isPizzaItem(currentItem) && pizzaOvenPos != null) {
                    isPizzaOrder = true;
                    pizzaType = getPizzaType(currentItem);
                    pizzaPrepProgress = 0;
                    state = ChefState.WALKING_TO_FRIDGE;
                    targetPos = getFridgeForCurrentItem();
                } else {
                    isPizzaOrder = false;
                    currentFoodType = mapItemToFoodType(currentItem);
                    state = ChefState.WALKING_TO_FRIDGE;
                    targetPos = getFridgeForCurrentItem();
                }
            } else {
                state = ChefState.WALKING_TO_FRIDGE;
                targetPos = getFridgeForCurrentItem();
            }
        } else {
            state = ChefState.CALLING_WAITER;
        }
        stateTimer = 0;
    }

    /**
     * Marks the order ready once, on the state's first tick, then waits 40 ticks before clearing
     * the order fields and going idle.
     */
    private void handleCallingWaiter() {
        if (stateTimer == 1) {
            speak("Bestellung fertig!");
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null && currentOrder != null) {
                manager.markOrderReady(currentOrder.getOrderId());
            }
        }
        if (stateTimer > 40) {
            resetOrderState();
            state = ChefState.IDLE;
        }
    }

    /**
     * Walks to the pot rack, looks at it and swings, then heads to the stove. No pot item is
     * carried; the pot appears on a burner in handlePlacingPotOnStove. The 20-tick pause is
     * counted from entering the state, walking time included, and a missing rack skips straight to
     * the stove.
     */
    private void handleGettingPot() {
        if (targetPos == null) {
            targetPos = potRackPos;
            if (targetPos == null) {
                state = ChefState.WALKING_TO_STOVE;
                targetPos = stovePos;
                return;
            }
        }
        if (NavigationCommandRouter.isInProgress(chef)) return;
        if (NavigationCommandRouter.isAtInteraction(chef, targetPos)) {
            if (stateTimer < 20) {
                if (stateTimer == 1) {
                    chef.getLookControl().setLookAt(Vec3.atCenterOf(targetPos));
                }
                if (stateTimer == 10) chef.swing(InteractionHand.MAIN_HAND);
                return;
            }
            state = ChefState.WALKING_TO_STOVE;
            targetPos = stovePos;
            stateTimer = 0;
        } else {
            NavigationCommandRouter.moveToInteraction(chef, targetPos, 0.5);
        }
    }

    /**
     * After a 15-tick reach, asks the stove for a free burner (a negative index means none) and
     * records it in activeBurnerIndex, which the rest of the stove route and stop rely on. While
     * every burner is taken it retries each tick, and after 100 ticks it falls back to the plain
     * COOKING timer. A stove block entity that is missing at this point sends the chef to COOKING
     * at once.
     */
    private void handlePlacingPotOnStove() {
        if (stovePos == null) {
            state = ChefState.COOKING;
            stateTimer = 0;
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(stovePos));
        if (stateTimer < 15) {
            if (stateTimer == 5) chef.swing(InteractionHand.MAIN_HAND);
            return;
        }
        Level level = chef.level();
        var be = getLoadedBlockEntity(level, stovePos);
        if (be instanceof StoveTopBlockEntity stove) {
            int burner = stove.findEmptyBurner();
            if (burner >= 0) {
                stove.placePot(burner);
                activeBurnerIndex = burner;
                state = ChefState.ADDING_INGREDIENTS_TO_POT;
                stateTimer = 0;
            } else {
                if (stateTimer > 100) {
                    speak("Alle Herdplatten sind belegt!");
                    state = ChefState.COOKING;
                    stateTimer = 0;
                }
            }
        } else {
            state = ChefState.COOKING;
            cookingProgress = 0;
            stateTimer = 0;
        }
    }

    /**
     * Swings every 8 ticks. At tick 20 it tells the stove which food type goes into the pot on
     * activeBurnerIndex, using SOUP when no type was mapped. Without the stove or a burner, the
     * chef falls back to the plain COOKING timer.
     */
    private void handleAddingIngredientsToPot() {
        if (stovePos == null) {
            state = ChefState.COOKING;
            stateTimer = 0;
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(stovePos));
        if (stateTimer % 8 == 0) chef.swing(InteractionHand.MAIN_HAND);
        if (stateTimer < 20) return;

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, stovePos);
        if (be instanceof StoveTopBlockEntity stove && activeBurnerIndex >= 0) {
            FoodPotBlock.FoodType foodType = currentFoodType != null ? currentFoodType : FoodPotBlock.FoodType.SOUP;
            stove.addIngredients(activeBurnerIndex, foodType);
            state = ChefState.EQUIPPING_LADLE;
            stateTimer = 0;
        } else {
            state = ChefState.COOKING;
            cookingProgress = 0;
            stateTimer = 0;
        }
    }

    /**
     * Stirs for 60 ticks with swings plus steam and bubble particles, then puts the hand item back
     * and starts the stove's own timer on the burner. The time uses the same level scaling as
     * handleCooking and assumes 200 ticks when no item is set. For example, 300 ticks at level 5
     * give (int)(300 × 0.8) = 240.
     */
    private void handleStirring() {
        if (stovePos == null) {
            restoreHandItem();
            state = ChefState.COOKING;
            stateTimer = 0;
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(stovePos));
        if (stateTimer % 10 == 0) {
            chef.swing(InteractionHand.MAIN_HAND);
        }
        if (stateTimer % 15 == 0 && chef.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SMOKE,
                stovePos.getX() + 0.5,
                stovePos.getY() + 1.3,
                stovePos.getZ() + 0.5,
                1, 0.1, 0.05, 0.1, 0.005);
            sl.sendParticles(ParticleTypes.BUBBLE_POP,
                stovePos.getX() + 0.5,
                stovePos.getY() + 1.1,
                stovePos.getZ() + 0.5,
                2, 0.05, 0.02, 0.05, 0.01);
        }
        if (stateTimer >= 60) {
            restoreHandItem();
            Level level = chef.level();
            var be = getLoadedBlockEntity(level, stovePos);
            if (be instanceof StoveTopBlockEntity stove && activeBurnerIndex >= 0) {
                int cookingTime = currentItem != null ? currentItem.cookingTimeTicks() : 200;
                cookingTime = (int)(cookingTime * (1.0 - (chef.getLevel() - 1) * 0.05));
                stove.startCooking(activeBurnerIndex, cookingTime);
            }
            state = ChefState.COOKING_TIMER;
            stateTimer = 0;
            if (currentItem != null) {
                speak(currentItem.germanName() + " kocht jetzt!");
            }
        }
    }

    /**
     * Polls the burner every 20 ticks: a finished burner moves on to removing the pot, and an
     * EMPTY phase cancels the current item. Every 60 ticks the chef steps back to the stove if it
     * has drifted away. After 600 ticks (30 seconds) it removes the pot regardless.
     */
    private void handleCookingTimer() {
        // Without a burner there is nothing to poll, so the chef goes straight to the removal
        // step, which still puts the result in hand.
        if (stovePos == null || activeBurnerIndex < 0) {
            state = ChefState.REMOVING_POT;
            stateTimer = 0;
            return;
        }
        if (stateTimer % 20 == 0) {
            Level level = chef.level();
            var be = getLoadedBlockEntity(level, stovePos);
            if (be instanceof StoveTopBlockEntity stove) {
                var burner = stove.getBurnerState(activeBurnerIndex);
                if (burner.isDone()) {
                    state = ChefState.REMOVING_POT;
                    stateTimer = 0;
                    return;
                }
                if (burner.getPhase() == StoveTopBlockEntity.CookingPhase.EMPTY) {
                    speak("Der Topf wurde entfernt! Bestellung abgebrochen.");
                    activeBurnerIndex = -1;
                    currentFoodType = null;
                    cancelCurrentItem();
                    return;
                }
            }
        }
        if (stateTimer % 60 == 0 && stovePos != null && !NavigationCommandRouter.isAtInteraction(chef, stovePos)) {
            NavigationCommandRouter.moveToInteraction(chef, stovePos, 0.3);
        }
        if (stateTimer > 600) {
            speak("Das Essen sollte jetzt fertig sein...");
            state = ChefState.REMOVING_POT;
            stateTimer = 0;
        }
    }

    /**
     * Unlike the walking handlers, it reissues the move to the stove every tick until
     * isAtInteraction holds. It then reaches, takes the pot off the burner, puts the item's result
     * in hand as the finished dish and counts it through cookDish. The 20-tick reach is counted
     * from entering the state, walking time included.
     */
    private void handleRemovingPot() {
        if (stovePos == null) {
            state = ChefState.WALKING_TO_PASS_WINDOW;
            targetPos = passWindowPos != null ? passWindowPos.west() : null;
            stateTimer = 0;
            return;
        }
        if (!NavigationCommandRouter.isAtInteraction(chef, stovePos)) {
            NavigationCommandRouter.moveToInteraction(chef, stovePos, 0.5);
            return;
        }
        chef.getLookControl().setLookAt(Vec3.atCenterOf(stovePos));
        if (stateTimer < 20) {
            if (stateTimer == 10) chef.swing(InteractionHand.MAIN_HAND);
            return;
        }
        Level level = chef.level();
        var be = getLoadedBlockEntity(level, stovePos);
        if (be instanceof StoveTopBlockEntity stove && activeBurnerIndex >= 0) {
            stove.removePot(activeBurnerIndex);
        }
        if (currentItem != null) {
            // copy() keeps the menu item's own result stack out of the chef's hand, so changes to
            // the held stack do not affect the menu.
            ItemStack cookedFood = currentItem.result().copy();
            chef.setItemInHand(InteractionHand.MAIN_HAND, cookedFood);
        }
        chef.cookDish();
        activeBurnerIndex = -1;
        currentFoodType = null;
        state = ChefState.WALKING_TO_PASS_WINDOW;
        targetPos = passWindowPos != null ? passWindowPos.west() : null;
        stateTimer = 0;
    }

    private void speak(String message) {
        CitizenSpeechSystem.speak(chef, chef.getChefName(), message);
    }

    /**
     * Returns null for a null level or position and for an unloaded position, so each caller's
     * instanceof check sends all three cases to its fallback branch.
     */
    private static BlockEntity getLoadedBlockEntity(Level level, BlockPos pos) {
        if (level == null || pos == null || !level.isLoaded(pos)) {
            return null;
        }
        return level.getBlockEntity(pos);
    }

    /**
     * Reaches the order manager through the restaurant block entity; null when the restaurant
     * position is unset or unloaded, or holds no restaurant block entity.
     */
    private RestaurantOrderManager getOrderManager() {
        Level level = chef.level();
        BlockPos restaurantPos = chef.getRestaurantPos();
        var be = getLoadedBlockEntity(level, restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            return restaurant.getOrderManager();
        }
        return null;
    }

    /**
     * Copies each kitchen position from the restaurant block entity, overwriting the cache even
     * with nulls, and asks the restaurant to scan when it has no kitchen positions yet. If the
     * restaurant is not loaded, the old cache stays as it is.
     */
    private void findKitchenPositions() {
        Level level = chef.level();
        BlockPos restaurantPos = chef.getRestaurantPos();
        if (restaurantPos == null) return;
        var be = getLoadedBlockEntity(level, restaurantPos);
        if (be instanceof RestaurantBlockEntity restaurant) {
            stovePos = restaurant.getStovePos1();
            fridgePos = restaurant.getFridgeKitchenPos();
            prepTablePos = restaurant.getKitchenTablePos();
            passWindowPos = restaurant.getPassWindowPos();
            potRackPos = restaurant.getPotRackPos();
            pizzaOvenPos = restaurant.getPizzaOvenPos();
            pizzaPrepTablePos = restaurant.getPrepTablePos();
            fridgePizzaPos = restaurant.getFridgePizzaPos();
            pizzaRoomDoorPos = restaurant.getPizzaRoomDoorPos();
            cuttingBoardPos = restaurant.getCuttingBoardPos();
            sauceBowlPos = restaurant.getSauceBowlPos();
            if (!restaurant.hasKitchenPositions()) {
                restaurant.triggerKitchenScan();
            }
        }
        // Applied even when the restaurant was not loaded, so the pizza route can always use the
        // ordinary kitchen table instead.
        if (pizzaPrepTablePos == null) {
            pizzaPrepTablePos = prepTablePos;
        }
    }

    /**
     * Needs each ingredient to fit in a single fridge slot, since counts are not summed across
     * slots: 2 carrots required with 1 carrot in each of two slots returns false. An item with no
     * ingredients returns true at once, and a missing or unloaded fridge returns false.
     */
    private boolean hasAllIngredients(RestaurantMenuItem item) {
        if (item.ingredients().isEmpty()) return true;
        BlockPos targetFridge = getFridgeForCurrentItem();
        if (targetFridge == null) targetFridge = fridgePos;
        if (targetFridge == null) return false;
        Level level = chef.level();
        var be = getLoadedBlockEntity(level, targetFridge);
        if (be instanceof FridgeBlockEntity fridge) {
            ItemStackHandler inventory = fridge.getInventory();
            for (ItemStack required : item.ingredients()) {
                boolean found = false;
                for (int slot = 0; slot < inventory.getSlots(); slot++) {
                    ItemStack stack = inventory.getStackInSlot(slot);
                    if (ItemStack.isSameItem(stack, required) && stack.getCount() >= required.getCount()) {
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Works in two passes. The first finds a slot for every ingredient and returns false before
     * removing anything if one is missing; the second extracts the required counts. Slots are
     * matched as in hasAllIngredients, one slot per ingredient. A position without a fridge block
     * entity is announced and counts as a failure.
     */
    private boolean takeIngredientsFromFridge(RestaurantMenuItem item) {
        BlockPos targetFridge = getFridgeForCurrentItem();
        if (targetFridge == null) targetFridge = fridgePos;
        if (targetFridge == null) return false;
        Level level = chef.level();
        var be = getLoadedBlockEntity(level, targetFridge);
        if (be instanceof FridgeBlockEntity fridge) {
            ItemStackHandler inventory = fridge.getInventory();
            int[] slotForIngredient = new int[item.ingredients().size()];
            for (int i = 0; i < item.ingredients().size(); i++) {
                ItemStack required = item.ingredients().get(i);
                boolean found = false;
                for (int slot = 0; slot < inventory.getSlots(); slot++) {
                    ItemStack stack = inventory.getStackInSlot(slot);
                    if (ItemStack.isSameItem(stack, required) && stack.getCount() >= required.getCount()) {
                        slotForIngredient[i] = slot;
                        found = true;
                        break;
                    }
                }
                if (!found) return false;
            }
            for (int i = 0; i < item.ingredients().size(); i++) {
                ItemStack required = item.ingredients().get(i);
                // Passing false for simulate makes this a real removal, not a dry run.
                inventory.extractItem(slotForIngredient[i], required.getCount(), false);
            }
            return true;
        }
        speak("Der Kuehlschrank funktioniert nicht richtig!");
        return false;
    }

    /**
     * True only when the stove position is known and loaded and holds a stove-top block entity;
     * this decides between the pot route and the plain timer.
     */
    private boolean hasStoveBlockEntity() {
        if (stovePos == null) return false;
        var be = getLoadedBlockEntity(chef.level(), stovePos);
        return be instanceof StoveTopBlockEntity;
    }

    /**
     * Picks the pot contents from the lowercased id, and the first match wins: "fish_soup" gives
     * SOUP because soup is tested first, and meats such as steak share STEW. A null item or an
     * unmatched id gives SOUP.
     */
    private FoodPotBlock.FoodType mapItemToFoodType(RestaurantMenuItem item) {
        if (item == null) return FoodPotBlock.FoodType.SOUP;
        String id = item.id().toLowerCase();
        if (id.contains("soup") || id.contains("suppe")) return FoodPotBlock.FoodType.SOUP;
        if (id.contains("stew") || id.contains("rabbit")) return FoodPotBlock.FoodType.STEW;
        if (id.contains("pasta") || id.contains("spaghetti")) return FoodPotBlock.FoodType.PASTA;
        if (id.contains("fish") || id.contains("salmon") || id.contains("cod")) return FoodPotBlock.FoodType.RICE;
        if (id.contains("vegetable") || id.contains("salad")) return FoodPotBlock.FoodType.VEGETABLES;
        if (id.contains("steak") || id.contains("pork") || id.contains("chicken") || id.contains("beef")) return FoodPotBlock.FoodType.STEW;
        return FoodPotBlock.FoodType.SOUP;
    }

    /**
     * Pizza items use the pizza fridge when one is known. Everything else, and pizza without one,
     * uses the kitchen fridge, which may itself be null.
     */
    private BlockPos getFridgeForCurrentItem() {
        if (currentItem != null && isPizzaItem(currentItem) && fridgePizzaPos != null) {
            return fridgePizzaPos;
        }
        return fridgePos;
    }

    /**
     * Skips the current item: clears its stove fields and sends the chef to the fridge for the
     * next item. When no items remain, the order is still marked ready and the chef goes idle.
     */
    private void cancelCurrentItem() {
        currentFoodType = null;
        activeBurnerIndex = -1;
        itemIndex++;
        if (currentOrder != null && itemIndex < currentOrder.getItems().size()) {
            currentItem = currentOrder.getItems().get(itemIndex);
            state = ChefState.WALKING_TO_FRIDGE;
            targetPos = getFridgeForCurrentItem();
        } else {
            RestaurantOrderManager manager = getOrderManager();
            if (manager != null && currentOrder != null) {
                manager.markOrderReady(currentOrder.getOrderId());
            }
            resetOrderState();
            state = ChefState.IDLE;
        }
    }

    /**
     * Clears the order and per-dish fields, but neither changes state nor talks to the order
     * manager; callers set state and contact the manager themselves where needed.
     */
    private void resetOrderState() {
        currentOrder = null;
        currentItem = null;
        itemIndex = 0;
        targetPos = null;
        cookingProgress = 0;
        activeBurnerIndex = -1;
        currentFoodType = null;
        doughRetryCount = 0;
    }

    // ==========================================
    // PIZZA HANDLERS
    // ==========================================

    private void handleWalkingToPrepTable() {
        // Without a prep table the dough steps are skipped and the chef goes straight to the oven,
        // where handleInsertingPizza checks the hand for a pizza.
        if (targetPos == null) {
            targetPos = pizzaPrepTablePos;
            if (targetPos == null) {
                speak("Kein Zubereitungstisch gefunden!");
                state = ChefState.WALKING_TO_PIZZA_OVEN;
                targetPos = pizzaOvenPos;
                return;
            }
        }
        if (NavigationCommandRouter.isInProgress(chef)) return;
        if (NavigationCommandRouter.isAtInteraction(chef, targetPos)) {
            state = ChefState.PREPARING_PIZZA_DOUGH;
            stateTimer = 0;
            pizzaPrepProgress = 0;
            speak("Jetzt bereite ich den Pizzateig vor...");
        } else {
            NavigationCommandRouter.moveToInteraction(chef, targetPos, 0.5);
        }
    }

    /**
     * Puts a fresh dough on the table after 20 ticks. A refused dough is retried every 20 ticks.
     * The fifth refusal in a row, about 100 ticks in, releases the claim and resets the chef to
     * IDLE. A table position without a loaded prep-table block entity skips straight to the oven.
     */
    private void handlePreparingPizzaDough() {
        if (pizzaPrepTablePos != null) {
            chef.getLookControl().setLookAt(Vec3.atCenterOf(pizzaPrepTablePos));
        }
        if (stateTimer % 10 == 0) {
            chef.swing(InteractionHand.MAIN_HAND);
        }
        if (stateTimer < 20) return;

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, pizzaPrepTablePos);
        if (be instanceof PreparationTableBlockEntity prepTable) {
            ItemStack dough = new ItemStack(ModItems.PIZZA_DOUGH.get());
            if (prepTable.addDough(dough)) {
                state = ChefState.EQUIPPING_ROLLING_PIN;
                stateTimer = 0;
                doughRetryCount = 0;
            } else {
                doughRetryCount++;
                if (doughRetryCount >= MAX_DOUGH_RETRIES) {
                    speak("Zubereitungstisch ist zu lange besetzt!");
                    doughRetryCount = 0;
                    // The claim is released here, since resetOrderState only clears local fields.
                    RestaurantOrderManager manager = getOrderManager();
                    if (manager != null && currentOrder != null) {
                        manager.releaseChefClaim(currentOrder.getOrderId());
                    }
                    state = ChefState.IDLE;
                    resetOrderState();
                    return;
                }
                stateTimer = 0;
            }
        } else {
            state = ChefState.WALKING_TO_PIZZA_OVEN;
            targetPos = pizzaOvenPos;
        }
    }

    /**
     * Counts pizzaPrepProgress every tick and asks the table to roll every 3 ticks. It finishes
     * when the table reports the dough rolled or after PIZZA_PREP_ROLLING_TIME (60) ticks. The
     * rolling pin is put away first; with scooped sauce, a sauce-filled ladle then goes back in
     * hand for the sauce step, otherwise the chef goes straight to toppings.
     */
    private void handleRollingPizza() {
        if (pizzaPrepTablePos != null) {
            chef.getLookControl().setLookAt(Vec3.atCenterOf(pizzaPrepTablePos));
        }
        if (stateTimer % 5 == 0) {
            chef.swing(InteractionHand.MAIN_HAND);
        }
        pizzaPrepProgress++;

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, pizzaPrepTablePos);
        if (be instanceof PreparationTableBlockEntity prepTable) {
            if (stateTimer % 3 == 0) {
                prepTable.rollDough();
            }
            if (prepTable.isRolled() || pizzaPrepProgress >= PIZZA_PREP_ROLLING_TIME) {
                restoreHandItem();
                speak("Teig ist ausgerollt!");
                if (hasSauceInLadle) {
                    ItemStack filledLadle = new ItemStack(ModItems.LADLE_WITH_SAUCE.get());
                    chef.setItemInHand(InteractionHand.MAIN_HAND, filledLadle);
                    state = ChefState.APPLYING_SAUCE_TO_PIZZA;
                } else {
                    state = ChefState.ADDING_TOPPINGS;
                }
                stateTimer = 0;
                pizzaPrepProgress = 0;
            }
        } else {
            state = ChefState.WALKING_TO_PIZZA_OVEN;
            targetPos = pizzaOvenPos;
        }
    }

    /**
     * Toppings are timed by stateTimer and the finish by pizzaPrepProgress, both counting from
     * zero on entry. Grated cheese goes on at tick 10, then at tick 25 salami slices or a brown
     * mushroom for those types, so a margherita gets cheese only. At PIZZA_PREP_TOPPING_TIME (40)
     * the table assembles the pizza into the chef's hand. An empty result leaves the hand as it
     * was and still heads to the oven.
     */
    private void handleAddingToppings() {
        if (pizzaPrepTablePos != null) {
            chef.getLookControl().setLookAt(Vec3.atCenterOf(pizzaPrepTablePos));
        }
        if (stateTimer % 8 == 0) {
            chef.swing(InteractionHand.MAIN_HAND);
        }
        pizzaPrepProgress++;

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, pizzaPrepTablePos);
        if (be instanceof PreparationTableBlockEntity prepTable) {
            if (stateTimer == 10) {
                ItemStack cheese = new ItemStack(ModItems.CHEESE_GRATED.get());
                prepTable.addTopping(cheese);
            }
            if (stateTimer == 25) {
                if ("salami".equals(pizzaType)) {
                    ItemStack salami = new ItemStack(ModItems.SALAMI_SLICES.get());
                    prepTable.addTopping(salami);
                } else if ("funghi".equals(pizzaType)) {
                    ItemStack mushroom = new ItemStack(Items.BROWN_MUSHROOM);
                    prepTable.addTopping(mushroom);
                }
            }
            if (pizzaPrepProgress >= PIZZA_PREP_TOPPING_TIME) {
                ItemStack rawPizza = prepTable.assemblePizza();
                if (!rawPizza.isEmpty()) {
                    chef.setItemInHand(InteractionHand.MAIN_HAND, rawPizza);
                    speak("Pizza belegt! Ab in den Ofen!");
                }
                state = ChefState.WALKING_TO_PIZZA_OVEN;
                targetPos = pizzaOvenPos;
                stateTimer = 0;
            }
        } else {
            state = ChefState.WALKING_TO_PIZZA_OVEN;
            targetPos = pizzaOvenPos;
        }
    }

    private void handleWalkingToPizzaOven() {
        // A missing oven turns the order into a stove dish: isPizzaOrder is cleared and the chef
        // walks to the stove.
        if (targetPos == null) {
            targetPos = pizzaOvenPos;
            if (targetPos == null) {
                state = ChefState.WALKING_TO_STOVE;
                targetPos = stovePos;
                isPizzaOrder = false;
                return;
            }
        }
        if (NavigationCommandRouter.isInProgress(chef)) return;
        if (NavigationCommandRouter.isAtInteraction(chef, targetPos)) {
            state = ChefState.INSERTING_PIZZA;
            stateTimer = 0;
        } else {
            NavigationCommandRouter.moveToInteraction(chef, targetPos, 0.5);
        }
    }

    /**
     * After 20 ticks, hands the held item and pizzaType to the oven. An empty hand releases the
     * claim and ends the order, while an accepted pizza leaves the hand empty and starts the wait.
     * A refused pizza is announced and retried every 20 ticks. With no oven block entity, the held
     * item is cleared and the chef goes to the pass window.
     */
    private void handleInsertingPizza() {
        if (pizzaOvenPos != null) {
            chef.getLookControl().setLookAt(Vec3.atCenterOf(pizzaOvenPos));
        }
        if (stateTimer < 20) return;

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, pizzaOvenPos);
        if (be instanceof PizzaOvenBlockEntity pizzaOven) {
            ItemStack heldPizza = chef.getItemInHand(InteractionHand.MAIN_HAND);
            if (heldPizza.isEmpty()) {
                speak("Fehler: Keine Pizza in der Hand!");
                RestaurantOrderManager manager = getOrderManager();
                if (manager != null && currentOrder != null) {
                    manager.releaseChefClaim(currentOrder.getOrderId());
                }
                state = ChefState.IDLE;
                resetOrderState();
                return;
            }
            if (pizzaOven.insertPizza(heldPizza, pizzaType)) {
                chef.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                speak("Pizza kommt in den Ofen!");
                state = ChefState.WAITING_FOR_PIZZA;
                pizzaBakingWaitTime = 0;
                stateTimer = 0;
            } else {
                if (stateTimer > 200) {
                    speak("Der Ofen ist zu lange besetzt!");
                    chef.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                    state = ChefState.IDLE;
                    resetOrderState();
                    return;
                }
                speak("Der Ofen ist besetzt!");
                stateTimer = 0;
            }
        } else {
            chef.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            state = ChefState.WALKING_TO_PASS_WINDOW;
            targetPos = passWindowPos != null ? passWindowPos.west() : null;
            stateTimer = 0;
        }
    }

    /**
     * Uses its own pizzaBakingWaitTime counter: it polls the oven every 20 ticks and drifts back
     * to it every 60. After 300 ticks (15 seconds) it extracts regardless of what the oven
     * reports.
     */
    private void handleWaitingForPizza() {
        pizzaBakingWaitTime++;
        if (pizzaBakingWaitTime % 20 == 0) {
            Level level = chef.level();
            var be = getLoadedBlockEntity(level, pizzaOvenPos);
            if (be instanceof PizzaOvenBlockEntity pizzaOven) {
                if (pizzaOven.isPizzaDone()) {
                    state = ChefState.EXTRACTING_PIZZA;
                    stateTimer = 0;
                    return;
                }
            }
        }
        if (pizzaBakingWaitTime % 60 == 0 && pizzaOvenPos != null && !NavigationCommandRouter.isAtInteraction(chef, pizzaOvenPos)) {
            NavigationCommandRouter.moveToInteraction(chef, pizzaOvenPos, 0.4);
        }
        if (pizzaBakingWaitTime > 300) {
            speak("Die Pizza sollte fertig sein...");
            state = ChefState.EXTRACTING_PIZZA;
            stateTimer = 0;
        }
    }

    /**
     * After 20 ticks, takes the oven's output. A non-empty pizza goes in hand and counts as a
     * cooked dish; an empty one leaves the hand as it is. Either way the chef heads to the pass
     * window and the pizza flag is cleared.
     */
    private void handleExtractingPizza() {
        if (pizzaOvenPos != null) {
            chef.getLookControl().setLookAt(Vec3.atCenterOf(pizzaOvenPos));
        }
        if (stateTimer < 20) return;

        Level level = chef.level();
        var be = getLoadedBlockEntity(level, pizzaOvenPos);
        if (be instanceof PizzaOvenBlockEntity pizzaOven) {
            ItemStack cookedPizza = pizzaOven.extractPizza();
            if (!cookedPizza.isEmpty()) {
                chef.setItemInHand(InteractionHand.MAIN_HAND, cookedPizza);
                chef.cookDish();
                speak("Pizza ist fertig!");
            }
        }
        state = ChefState.WALKING_TO_PASS_WINDOW;
        targetPos = passWindowPos != null ? passWindowPos.west() : null;
        isPizzaOrder = false;
        stateTimer = 0;
    }

    public ChefState getState() {
        return state;
    }

    public CustomerOrder getCurrentOrder() {
        return currentOrder;
    }

    /**
     * Only advances in the COOKING fallback; the stove route leaves it untouched because the stove
     * keeps its own timer.
     */
    public int getCookingProgress() {
        return cookingProgress;
    }

    /**
     * True from when a pizza route is chosen until the pizza is extracted, the oven turns out to
     * be missing, a non-pizza item is set up, or stop runs.
     */
    public boolean isPizzaOrder() {
        return isPizzaOrder;
    }
}
