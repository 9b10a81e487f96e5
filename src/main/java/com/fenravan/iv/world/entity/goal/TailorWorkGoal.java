/*
 * Drives a tailor entity through a per-tick state machine: pick a product, fetch and dye
 * materials, work at a loom, table or leather workbench, then carry the result to storage. Each
 * tick first renews the shop-table production claim and the workstation reservation, and drops the
 * whole attempt if either is lost. It then runs the handler for the current state and mirrors
 * progress onto the reserved station and the entity. Products come from the shop table's
 * production queue, or, when that queue is empty, from a round-robin over products whose station
 * and materials are available. Station, shop and storage positions are cached by a scan around the
 * anchor, repeated at most every 100 ticks while no station is reserved.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.entity.TailorEntity;
import com.fenravan.iv.world.entity.tailor.TailorProduct;
import com.fenravan.iv.world.entity.tailor.TailorWorkPhase;
import com.fenravan.iv.world.level.block.ChairBlock;
import com.fenravan.iv.world.level.block.Sittable;
import com.fenravan.iv.world.level.block.entity.LeatherWorkbenchBlockEntity;
import com.fenravan.iv.world.level.block.entity.LoomBlockEntity;
import com.fenravan.iv.world.level.block.entity.TailorShopTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.TailorTableBlockEntity;
import com.fenravan.iv.world.level.block.entity.TailorWorkstationBlockEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Containers;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * One instance serves one tailor, and its fields are that tailor's working memory; start, stop and
 * abortProductionAttempt reset them, while findWorkstationPositions also copies the cached
 * positions onto the entity.
 */
public class TailorWorkGoal extends Goal {

    private final TailorEntity tailor;

    /**
     * Current step of the state machine; tick copies it to the entity every tick, so the entity's
     * state follows this field.
     */
    private TailorEntity.TailorState state = TailorEntity.TailorState.IDLE;
    /**
     * Where the current step navigates or interacts: a storage or material source, the shop desk,
     * or a station's work side from getWorkSide while walking to and working at a station.
     */
    private BlockPos targetPos;
    /**
     * Ticks since the last state change; tick increments it before dispatching, so a handler first
     * sees 1, and most steps use it for timeouts and fixed durations.
     */
    private int stateTimer;
    /**
     * Counts idle ticks; negative values set by abort (-40), failed storing (-80) and failed
     * carrying (-100) act as a cooldown, since handleIdle decides nothing until it climbs back to
     * zero.
     */
    private int idleTimer;
    /**
     * Ticks of actual work in the current step, reset by transition; weaving, cutting, sewing,
     * leather work and the desk routine count with it.
     */
    private int workProgress;

    /**
     * Workstation reserved for the current product; while set, tick renews the reservation every
     * tick and findWorkstationPositions skips rescanning, so cached positions stay put
     * mid-product.
     */
    private BlockPos activeStationPos;
    /**
     * State entered once PREPARING_MATERIALS has run its 48 ticks: WEAVING, CUTTING_FABRIC or
     * LEATHER_WORKING.
     */
    private TailorEntity.TailorState workAfterPreparation;
    /**
     * Ticks spent standing at the storage before the insertion at tick 24.
     */
    private int deliveryActionTicks;
    /**
     * Index in TailorProduct.values where the autonomous round-robin starts its next search.
     */
    private int autonomousCursor;
    /**
     * Batch count at which the last short break was taken, so each multiple of four triggers one
     * break only; -1 means none yet for this goal instance.
     */
    private int lastBreakBatch = -1;
    /**
     * Successful gather stops for the current product; handleGatheringMaterials gives up once this
     * would reach 8.
     */
    private int materialTrips;
    /**
     * Visual variant 1 to 3 from visualTypeFor for table products, 0 while unset; it picks both
     * the table's clothing type and the entity's CraftType.
     */
    private int clothingProductType;
    /**
     * Same as clothingProductType, for workbench products.
     */
    private int leatherProductType;

    /**
     * Product being made; null while idle or after an abort.
     */
    private TailorProduct selectedProduct;
    /**
     * True while this tailor holds a claim on a shop-table queue entry, which tick renews and
     * which is later either completed or released.
     */
    private boolean productionClaimed;
    /**
     * Game time at which handleIdle may rescan; abort and a refused reservation set it to 0 to
     * force a rescan on the next idle tick.
     */
    private long nextWorkstationSearchTick;

    /**
     * Nearest usable station of each kind plus the storage block, refreshed by
     * findWorkstationPositions; any of them may be null.
     */
    private BlockPos loomPos;
    private BlockPos tablePos;
    private BlockPos workbenchPos;
    private BlockPos storagePos;

    /**
     * Durations in game ticks of the four work steps; at the usual 20 ticks per second weaving
     * lasts 10 seconds.
     */
    private static final int WEAVING_TIME = 200;
    private static final int CUTTING_TIME = 80;
    private static final int SEWING_TIME = 160;
    private static final int LEATHER_WORK_TIME = 120;

    public TailorWorkGoal(TailorEntity tailor) {
        this.tailor = tailor;
        // MOVE and LOOK keep other goals that need those controls from running alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * Works only when not paused, asleep, told to stop or needing something else, and with an
     * anchor within 30 blocks (squared 900); e.g. 31 blocks away gives 961 and the goal does not
     * run.
     */
    @Override
    public boolean canUse() {
        if (tailor.isPaused()) return false;
        if (tailor.isSleeping()) return false;
        if (tailor.shouldStopWorking()) return false;
        if (tailor.shouldYieldForNeeds()) return false;

        BlockPos anchor = tailor.getAnchor();
        if (anchor == null) return false;

        double distSq = tailor.distanceToSqr(Vec3.atCenterOf(anchor));
        if (distSq > 30 * 30) return false;

        return true;
    }

    /**
     * Repeats three of canUse's checks before delegating to it, so the goal also ends when the
     * tailor is paused or strays beyond 30 blocks of its anchor.
     */
    @Override
    public boolean canContinueToUse() {
        if (tailor.isSleeping()) return false;
        if (tailor.shouldStopWorking()) return false;
        if (tailor.shouldYieldForNeeds()) return false;
        return canUse();
    }

    /**
     * Resets to IDLE, seeds the round-robin cursor with the completed batch count so successive
     * runs begin at different products, and rescans stations. A delivery still held goes straight
     * to CARRYING_PRODUCT toward the storage position; if that is null, handleCarryingProduct
     * falls back to IDLE with a cooldown.
     */
    @Override
    public void start() {
        // Any claim left from an earlier run is handed back to the shop before the flag is
        // cleared, so the queue entry is not left held.
        releaseProductionClaim();
        state = TailorEntity.TailorState.IDLE;
        idleTimer = 0;
        activeStationPos = null;
        autonomousCursor = tailor.getCompletedTailorBatches();
        clothingProductType = 0;
        leatherProductType = 0;
        selectedProduct = null;
        productionClaimed = false;
        findWorkstationPositions();

        if (!tailor.getTailorDelivery().isEmpty()) {
            state = TailorEntity.TailorState.CARRYING_PRODUCT;
            targetPos = storagePos;
        }

        stateTimer = 0;
        workProgress = 0;
        deliveryActionTicks = 0;
        tailor.setVisualProduct(null);
        tailor.setTailorState(state);
    }

    /**
     * Undoes everything the goal shows or holds: claim, sitting, navigation, craft progress, held
     * tool, and the station reservation released through resetWorkstationsVisuals.
     */
    @Override
    public void stop() {
        releaseProductionClaim();
        state = TailorEntity.TailorState.IDLE;
        targetPos = null;
        tailor.setTailorState(TailorEntity.TailorState.IDLE);
        tailor.setCraftProgress(0);
        tailor.setSitting(false);
        NavigationCommandRouter.stop(tailor);

        clothingProductType = 0;
        leatherProductType = 0;
        selectedProduct = null;
        tailor.setVisualProduct(null);
        tailor.clearWorkTool();

        resetWorkstationsVisuals();
    }

    /**
     * Ticked every game tick, so each timer here advances once per game tick.
     */
    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    /**
     * Renews both holds before any work: a lost shop claim, or a station that is unloaded,
     * replaced or refused, ends the attempt at once. After the handler runs, the timeline goes to
     * the station and the possibly changed state is synced to the entity.
     */
    @Override
    public void tick() {
        stateTimer++;
        // renewClaim receives the tailor's UUID and the selected product's result item; a false
        // return, a missing product or an unloaded shop aborts.
        if (productionClaimed && (selectedProduct == null
                || getShopTable() == null
                || !getShopTable().renewClaim(tailor.getUUID(), selectedProduct.result))) {
            abortProductionAttempt();
            return;
        }
        // reserve is called every tick as a renewal; the pattern variable is used only once the
        // block entity is a workstation.
        if (activeStationPos != null && (!(getLoadedBlockEntity(activeStationPos) instanceof TailorWorkstationBlockEntity station)
                || !station.reserve(tailor.getUUID()))) {
            abortProductionAttempt();
            return;
        }

        switch (state) {
            case IDLE -> handleIdle();
            case WALKING_TO_STORAGE -> handleWalkingToStorage();
            case GATHERING_MATERIALS -> handleGatheringMaterials();
            case WALKING_TO_LOOM -> handleWalkingToLoom();
            case SITTING_AT_LOOM -> handleSittingAtLoom();
            case WEAVING -> handleWeaving();
            case WALKING_TO_TABLE -> handleWalkingToTable();
            case CUTTING_FABRIC -> handleCuttingFabric();
            case SEWING -> handleSewing();
            case WALKING_TO_WORKBENCH -> handleWalkingToWorkbench();
            case LEATHER_WORKING -> handleLeatherWorking();
            case STORING_PRODUCTS -> handleStoringProducts();
            case FINISHED -> handleFinished();
            case OPENING_WORKSHOP -> handleDeskRoutine(true);
            case REVIEWING_ORDER -> handleDeskRoutine(false);
            case PREPARING_MATERIALS -> handlePreparingMaterials();
            case FINISHING_PRODUCT -> handleFinishingProduct();
            case INSPECTING_PRODUCT -> handleInspectingProduct();
            case PACKING_PRODUCT -> handlePackingProduct();
            case CLEANING_STATION -> handleCleaningStation();
            case CARRYING_PRODUCT -> handleCarryingProduct();
            case TAKING_SHORT_BREAK -> handleShortBreak();
            default -> handleIdle();
        }

        // Runs after the handler, so the station shows the phase of whichever state the handler
        // has just entered.
        updateWorkshopTimeline();
        tailor.setTailorState(state);
    }

    /**
     * Once any cooldown has run out, the order is: deliver a carried product, open the workshop if
     * needed, take a due short break, and only then, every 40 idle ticks, try to pick a product.
     * The rescan sits before the cooldown check, so it still runs while cooling down.
     */
    private void handleIdle() {
        idleTimer++;
        tailor.setSitting(false);
        long now = tailor.level().getGameTime();
        if (now >= nextWorkstationSearchTick) findWorkstationPositions();
        // After an abort sets -40, this returns until the counter climbs back to 0, which happens
        // on the 40th idle tick.
        if (idleTimer < 0) return;

        if (!tailor.getTailorDelivery().isEmpty()) {
            transition(TailorEntity.TailorState.CARRYING_PRODUCT);
            targetPos = storagePos;
            return;
        }

        if (tailor.needsWorkshopOpening()) {
            // Opening walks to the storage position, which is the shop table when one is known, or
            // else to the anchor.
            targetPos = storagePos != null ? storagePos : tailor.getAnchor();
            transition(TailorEntity.TailorState.OPENING_WORKSHOP);
            return;
        }

        int batches = tailor.getCompletedTailorBatches();
        // Example: at 8 completed batches with lastBreakBatch 4, a break is taken and
        // lastBreakBatch becomes 8, so no further break comes until batch 12.
        if (batches > 0 && batches % 4 == 0 && lastBreakBatch != batches) {
            lastBreakBatch = batches;
            transition(TailorEntity.TailorState.TAKING_SHORT_BREAK);
            return;
        }

        // Selection runs only when idleTimer is a multiple of 40; after handleFinished resets it
        // to 0, the first attempt comes 40 ticks later.
        if (idleTimer % 40 != 0) return;
        // A non-null result may already hold a shop claim, which any later abort releases.
        selectedProduct = selectNextProduct();
        if (selectedProduct == null) return;

        // Trip count starts fresh for each product; the order is reviewed at the desk before any
        // materials are fetched.
        materialTrips = 0;
        tailor.setVisualProduct(selectedProduct);
        targetPos = storagePos != null ? storagePos : tailor.getAnchor();
        transition(TailorEntity.TailorState.REVIEWING_ORDER);
    }

    /**
     * Walks to a material source and switches to gathering without transition, so only stateTimer
     * is reset; 200 ticks without arriving abort the product.
     */
    private void handleWalkingToStorage() {
        if (targetPos == null) {
            abortProductionAttempt();
            return;
        }
        // A navigation that is no longer in progress may have arrived or stopped short; the
        // interaction check tells which, and a stop short reissues the move.
        if (!NavigationCommandRouter.isInProgress(tailor)) {
            if (NavigationCommandRouter.isAtInteraction(tailor, targetPos)) {
                state = TailorEntity.TailorState.GATHERING_MATERIALS;
                stateTimer = 0;
            } else {
                NavigationCommandRouter.moveToInteraction(tailor, targetPos, 0.5);
            }
        }

        if (stateTimer > 200) {
            abortProductionAttempt();
        }
    }

    /**
     * Waits 40 ticks at the source, then pulls what is still missing, dyes white wool where
     * possible, and starts the product if everything is now carried. Otherwise it looks for
     * another source only when this stop yielded something; a stop that yields nothing ends the
     * attempt.
     */
    private void handleGatheringMaterials() {
        if (stateTimer < 40) return;
        NavigationCommandRouter.stop(tailor);
        faceStation(targetPos);
        boolean gathered = tryGatherFromStorage();
        prepareColouredWool(selectedProduct);
        if (selectedProduct != null && hasAllRequirementsInInventory(selectedProduct)) {
            beginSelectedProduct();
            return;
        }
        // The increment happens only after a successful gather; e.g. the 8th successful gather
        // makes materialTrips 8, which fails < 8 and aborts.
        BlockPos nextSource = gathered && ++materialTrips < 8 ? findNextMaterialSource() : null;
        if (nextSource != null) {
            targetPos = nextSource;
            transition(TailorEntity.TailorState.WALKING_TO_STORAGE);
        } else {
            abortProductionAttempt();
        }
    }

    /**
     * Loom approach; targetPos is the loom's work side set by beginSelectedProduct, and
     * isAtWorkSide allows a wider reach when that spot is a seat.
     */
    private void handleWalkingToLoom() {
        if (targetPos == null || loomPos == null) {
            abortProductionAttempt();
            return;
        }

        if (!NavigationCommandRouter.isInProgress(tailor)) {
            if (isAtWorkSide()) {
                state = TailorEntity.TailorState.SITTING_AT_LOOM;
                workProgress = 0;
                stateTimer = 0;
            } else NavigationCommandRouter.moveToIndoorWaypoint(tailor, targetPos, 0.5);
        }

        if (stateTimer > 200) {
            abortProductionAttempt();
        }
    }

    /**
     * Sits, if the work side is a seat, for 16 ticks before the 48-tick material preparation that
     * leads into weaving.
     */
    private void handleSittingAtLoom() {
        seatAtLoomIfPresent();
        faceStation(loomPos);
        if (stateTimer >= 16) {
            workAfterPreparation = TailorEntity.TailorState.WEAVING;
            transition(TailorEntity.TailorState.PREPARING_MATERIALS);
        }
    }

    /**
     * Writes the loom's state from workProgress before incrementing it, so the loom trails the
     * entity by one tick until the final write sets progress to 1. Thread count rises from 1 to
     * 16; e.g. workProgress 100 gives 100*16/200 = 8. A hand swing comes every 20 ticks.
     */
    private void handleWeaving() {
        seatAtLoomIfPresent();
        faceStation(loomPos);
        Level level = tailor.level();
        if (loomPos != null) {
            BlockEntity be = level.getBlockEntity(loomPos);
            if (be instanceof LoomBlockEntity loom) {
                loom.setAssignedTailor(tailor.getUUID());
                loom.setWeaving(true);
                loom.setWeavingProgress((float) workProgress / WEAVING_TIME);
                // Integer division gives 0 for workProgress 0 to 12, which the clamp raises to 1.
                loom.setThreadCount(Math.max(1, Math.min(16, workProgress * 16 / WEAVING_TIME)));
            }
        }

        workProgress++;
        tailor.setCraftProgress(workProgress / (float) WEAVING_TIME);
        if (workProgress % 20 == 0) tailor.triggerWorkSwing(WorkToolAnimator.ToolKind.HAND);

        // After 200 ticks the loom stops at full progress and the product goes straight to
        // finishing; loom products have no cutting or sewing stage.
        if (workProgress >= WEAVING_TIME) {
            tailor.setCraftProgress(0);
            if (loomPos != null) {
                BlockEntity be = level.getBlockEntity(loomPos);
                if (be instanceof LoomBlockEntity loom) {
                    loom.setWeaving(false);
                    loom.setWeavingProgress(1f);
                }
            }
            transition(TailorEntity.TailorState.FINISHING_PRODUCT);
        }
    }

    /**
     * Table approach; the clothing type is fixed here if still unset, defaulting to 1 with no
     * product, and cutting waits for the 48-tick preparation.
     */
    private void handleWalkingToTable() {
        if (targetPos == null || tablePos == null) {
            abortProductionAttempt();
            return;
        }

        if (!NavigationCommandRouter.isInProgress(tailor)) {
            if (isAtWorkSide()) {
                if (clothingProductType <= 0) {
                    clothingProductType = selectedProduct != null ? visualTypeFor(selectedProduct) : 1;
                }
                workAfterPreparation = TailorEntity.TailorState.CUTTING_FABRIC;
                transition(TailorEntity.TailorState.PREPARING_MATERIALS);
            } else NavigationCommandRouter.moveToIndoorWaypoint(tailor, targetPos, 0.5);
        }

        if (stateTimer > 200) {
            abortProductionAttempt();
        }
    }

    /**
     * Stands at the table for 80 ticks, driving its cutting display and swinging shears every 15
     * ticks; the table shows a garment once workProgress exceeds 80/3, which integer division
     * makes 26.
     */
    private void handleCuttingFabric() {
        NavigationCommandRouter.stop(tailor);
        tailor.setSitting(false);
        faceStation(tablePos);
        Level level = tailor.level();
        if (tablePos != null) {
            BlockEntity be = level.getBlockEntity(tablePos);
            if (be instanceof TailorTableBlockEntity table) {
                if (clothingProductType <= 0) {
                    clothingProductType = selectedProduct != null ? visualTypeFor(selectedProduct) : 1;
                }
                table.setAssignedTailor(tailor.getUUID());
                table.setCurrentClothingType(clothingProductType);
                table.setTableState(TailorTableBlockEntity.TailorTableState.CUTTING);
                table.setWorkProgress((float) workProgress / CUTTING_TIME);
                table.setClothingInProgress(workProgress > CUTTING_TIME / 3);
            }
        }

        workProgress++;
        tailor.setCraftProgress(workProgress / (float) CUTTING_TIME);
        if (workProgress % 15 == 0) tailor.triggerWorkSwing(WorkToolAnimator.ToolKind.SHEARS);

        // On completion the table is switched to sewing and the state is set directly rather than
        // through transition, so only the counters are reset here and the held tool is kept.
        if (workProgress >= CUTTING_TIME) {
            if (tablePos != null) {
                BlockEntity be = level.getBlockEntity(tablePos);
                if (be instanceof TailorTableBlockEntity table) {
                    table.setClothingInProgress(true);
                    table.setTableState(TailorTableBlockEntity.TailorTableState.SEWING);
                    table.setWorkProgress(0f);
                }
            }
            tailor.setCurrentCraft(craftForClothingProduct(clothingProductType));
            state = TailorEntity.TailorState.SEWING;
            workProgress = 0;
            stateTimer = 0;
        }
    }

    /**
     * 160 ticks of sewing with a hand swing every 10 ticks; the table's tailor, garment type and
     * state are reasserted each tick, then left in FINISHING at full progress.
     */
    private void handleSewing() {
        NavigationCommandRouter.stop(tailor);
        tailor.setSitting(false);
        faceStation(tablePos);
        Level level = tailor.level();
        if (tablePos != null) {
            BlockEntity be = level.getBlockEntity(tablePos);
            if (be instanceof TailorTableBlockEntity table) {
                if (clothingProductType <= 0) {
                    clothingProductType = selectedProduct != null ? visualTypeFor(selectedProduct) : 1;
                }
                table.setAssignedTailor(tailor.getUUID());
                table.setCurrentClothingType(clothingProductType);
                table.setTableState(TailorTableBlockEntity.TailorTableState.SEWING);
                table.setWorkProgress((float) workProgress / SEWING_TIME);
                table.setClothingInProgress(true);
            }
        }

        workProgress++;
        tailor.setCraftProgress(workProgress / (float) SEWING_TIME);
        if (workProgress % 10 == 0) tailor.triggerWorkSwing(WorkToolAnimator.ToolKind.HAND);

        if (workProgress >= SEWING_TIME) {
            if (tablePos != null) {
                BlockEntity be = level.getBlockEntity(tablePos);
                if (be instanceof TailorTableBlockEntity table) {
                    table.setTableState(TailorTableBlockEntity.TailorTableState.FINISHING);
                    table.setWorkProgress(1f);
                }
            }
            tailor.setCraftProgress(0);
            transition(TailorEntity.TailorState.FINISHING_PRODUCT);
        }
    }

    /**
     * Workbench approach; unlike the table path, it also sets the entity's CraftType before the
     * 48-tick preparation.
     */
    private void handleWalkingToWorkbench() {
        if (targetPos == null || workbenchPos == null) {
            abortProductionAttempt();
            return;
        }

        if (!NavigationCommandRouter.isInProgress(tailor)) {
            if (isAtWorkSide()) {
                if (leatherProductType <= 0) {
                    leatherProductType = selectedProduct != null ? visualTypeFor(selectedProduct) : 1;
                }
                tailor.setCurrentCraft(craftForLeatherProduct(leatherProductType));
                workAfterPreparation = TailorEntity.TailorState.LEATHER_WORKING;
                transition(TailorEntity.TailorState.PREPARING_MATERIALS);
            } else NavigationCommandRouter.moveToIndoorWaypoint(tailor, targetPos, 0.5);
        }

        if (stateTimer > 200) {
            abortProductionAttempt();
        }
    }

    /**
     * 120 ticks split into three visible stages by progress fraction: below 0.35 cutting, below
     * 0.7 punching, then stitching. That is ticks 0 to 41, 42 to 83 and 84 to 119, matching the
     * 42/42/36 split in updateWorkshopTimeline.
     */
    private void handleLeatherWorking() {
        NavigationCommandRouter.stop(tailor);
        tailor.setSitting(false);
        faceStation(workbenchPos);
        Level level = tailor.level();
        if (workbenchPos != null) {
            BlockEntity be = level.getBlockEntity(workbenchPos);
            if (be instanceof LeatherWorkbenchBlockEntity workbench) {
                if (leatherProductType <= 0) {
                    leatherProductType = selectedProduct != null ? visualTypeFor(selectedProduct) : 1;
                }
                float progress = (float) workProgress / LEATHER_WORK_TIME;
                workbench.setAssignedTailor(tailor.getUUID());
                workbench.setLeatherPieceCount(1);
                workbench.setProductInProgress(true);
                workbench.setCurrentProductType(leatherProductType);
                workbench.setWorkProgress(progress);
                tailor.setCurrentCraft(craftForLeatherProduct(leatherProductType));

                if (progress < 0.35f) {
                    workbench.setWorkState(LeatherWorkbenchBlockEntity.LeatherWorkState.CUTTING);
                } else if (progress < 0.7f) {
                    workbench.setWorkState(LeatherWorkbenchBlockEntity.LeatherWorkState.PUNCHING);
                } else {
                    workbench.setWorkState(LeatherWorkbenchBlockEntity.LeatherWorkState.STITCHING);
                }
            }
        }

        workProgress++;
        tailor.setCraftProgress(workProgress / (float) LEATHER_WORK_TIME);
        // A swing every 12 ticks: a hammer at 12, shears at 24 and 36 (progress 0.2 and 0.3), the
        // hand from 48 on.
        if (workProgress % 12 == 0) {
            float progress = (float) workProgress / LEATHER_WORK_TIME;
            if (workProgress <= 12) tailor.triggerWorkSwing(WorkToolAnimator.ToolKind.HAMMER);
            else if (progress < 0.35f) tailor.triggerWorkSwing(WorkToolAnimator.ToolKind.SHEARS);
            else tailor.triggerWorkSwing(WorkToolAnimator.ToolKind.HAND);
        }

        if (workProgress >= LEATHER_WORK_TIME) {
            if (workbenchPos != null) {
                BlockEntity be = level.getBlockEntity(workbenchPos);
                if (be instanceof LeatherWorkbenchBlockEntity workbench) {
                    workbench.setWorkState(LeatherWorkbenchBlockEntity.LeatherWorkState.FINISHING);
                    workbench.setWorkProgress(1f);
                }
            }
            tailor.setCraftProgress(0);
            transition(TailorEntity.TailorState.FINISHING_PRODUCT);
        }
    }

    /**
     * Needs the tailor still at the storage, or it goes back to carrying. After 24 ticks there it
     * offers the delivery to the handler slot by slot, and whatever does not fit becomes the new
     * delivery.
     */
    private void handleStoringProducts() {
        tailor.setSitting(false);
        if (targetPos == null || !NavigationCommandRouter.isAtInteraction(tailor, targetPos)) {
            transition(TailorEntity.TailorState.CARRYING_PRODUCT);
            return;
        }

        NavigationCommandRouter.stop(tailor);
        faceStation(targetPos);
        deliveryActionTicks++;
        if (deliveryActionTicks < 24) return;
        deliveryActionTicks = 0;

        IItemHandler handler = InventoryUtils.getItemHandlerAt(tailor.level(), targetPos);
        if (handler != null) {
            // insertItem with simulate false commits each insertion and returns what did not fit,
            // which is then offered to the next slot.
            ItemStack remaining = tailor.getTailorDelivery().copy();
            for (int slot = 0; slot < handler.getSlots() && !remaining.isEmpty(); slot++) remaining = handler.insertItem(slot, remaining, false);
            tailor.setTailorDelivery(remaining);
        }

        if (tailor.getTailorDelivery().isEmpty()) {
            playWorkSound(SoundEvents.WOOL_PLACE, 0.26f, 0.95f);
            tailor.setVisualProduct(null);
            transition(TailorEntity.TailorState.FINISHED);
        } else {
            // The storage could not take everything, so the tailor waits 80 ticks idle; handleIdle
            // then sees the remaining delivery and starts carrying again.
            idleTimer = -80;
            transition(TailorEntity.TailorState.IDLE);
        }
    }

    /**
     * Stands without a craft for 30 ticks, then returns to IDLE with idleTimer 0, so the next
     * product pick comes 40 ticks later.
     */
    private void handleFinished() {
        tailor.setSitting(false);
        tailor.setCurrentCraft(TailorEntity.CraftType.NONE);
        if (stateTimer >= 30) {
            transition(TailorEntity.TailorState.IDLE);
            idleTimer = 0;
        }
    }

    /**
     * Common state change: resets per-state counters, craft progress and tool, and syncs the
     * entity; idleTimer and targetPos are left for callers to set before or after.
     */
    private void transition(TailorEntity.TailorState next) {
        state = next;
        stateTimer = 0;
        workProgress = 0;
        deliveryActionTicks = 0;
        tailor.setCraftProgress(0);
        tailor.clearWorkTool();
        tailor.setTailorState(next);
    }

    /**
     * Shared by OPENING_WORKSHOP (44 ticks at the desk) and REVIEWING_ORDER (28 ticks).
     * workProgress counts only ticks at the desk, while stateTimer covers the 200-tick walking
     * timeout; the shop is told of desk activity on the first desk tick and a page turns at tick
     * 12.
     */
    private void handleDeskRoutine(boolean opening) {
        // Without a desk position the routine is skipped: opening is marked done, and reviewing
        // jumps straight to starting the product, which aborts if materials are missing.
        if (targetPos == null) {
            if (opening) tailor.markWorkshopOpened();
            else beginSelectedProduct();
            if (opening) transition(TailorEntity.TailorState.IDLE);
            return;
        }
        if (!NavigationCommandRouter.isAtInteraction(tailor, targetPos)) {
            if (!NavigationCommandRouter.isInProgress(tailor)) NavigationCommandRouter.moveToInteraction(tailor, targetPos, 0.48);
            if (stateTimer > 200) {
                if (opening) tailor.markWorkshopOpened();
                abortProductionAttempt();
            }
            return;
        }
        NavigationCommandRouter.stop(tailor);
        faceStation(targetPos);
        workProgress++;
        if (workProgress == 1 && getShopTable() != null) getShopTable().noteDeskActivity();
        if (workProgress == 12) playWorkSound(SoundEvents.BOOK_PAGE_TURN, 0.32f, 1.0f);
        if (workProgress < (opening ? 44 : 28)) return;

        if (opening) {
            tailor.markWorkshopOpened();
            transition(TailorEntity.TailorState.IDLE);
            return;
        }
        // After reviewing, white wool is dyed first; if materials are still short, the nearest
        // storage holding something useful becomes the next stop, and with none the attempt is
        // dropped.
        prepareColouredWool(selectedProduct);
        if (selectedProduct != null && hasAllRequirementsInInventory(selectedProduct)) beginSelectedProduct();
        else {
            targetPos = findNextMaterialSource();
            if (targetPos != null) transition(TailorEntity.TailorState.WALKING_TO_STORAGE);
            else abortProductionAttempt();
        }
    }

    /**
     * 48-tick lead-in shared by all three stations; the tailor stays seated only when weaving
     * follows, and wool sounds play at ticks 12 and 34.
     */
    private void handlePreparingMaterials() {
        NavigationCommandRouter.stop(tailor);
        faceStation(activeStationPos);
        if (workAfterPreparation == TailorEntity.TailorState.WEAVING) seatAtLoomIfPresent();
        else tailor.setSitting(false);
        tailor.setCraftProgress(stateTimer / 48f);
        if (stateTimer == 12 || stateTimer == 34) playWorkSound(SoundEvents.WOOL_PLACE, 0.22f, 1.12f);
        if (stateTimer >= 48) transition(workAfterPreparation);
    }

    /**
     * Finishing, inspecting and packing follow every product and run on stateTimer alone, for 48,
     * 36 and 44 ticks, with progress shown as stateTimer over the duration.
     */
    private void handleFinishingProduct() {
        NavigationCommandRouter.stop(tailor);
        faceStation(activeStationPos);
        tailor.setSitting(false);
        tailor.setCraftProgress(stateTimer / 48f);
        if (stateTimer == 16 || stateTimer == 36) playWorkSound(SoundEvents.WOOL_HIT, 0.24f, 0.85f);
        if (stateTimer >= 48) transition(TailorEntity.TailorState.INSPECTING_PRODUCT);
    }

    private void handleInspectingProduct() {
        NavigationCommandRouter.stop(tailor);
        faceStation(activeStationPos);
        tailor.setCraftProgress(stateTimer / 36f);
        if (stateTimer >= 36) transition(TailorEntity.TailorState.PACKING_PRODUCT);
    }

    /**
     * Packing ends in finishSelectedProduct, the only place the required materials are consumed,
     * so an abort before this leaves them in the inventory.
     */
    private void handlePackingProduct() {
        NavigationCommandRouter.stop(tailor);
        faceStation(activeStationPos);
        tailor.setCraftProgress(stateTimer / 44f);
        if (stateTimer == 20) playWorkSound(SoundEvents.WOOL_PLACE, 0.28f, 0.9f);
        if (stateTimer >= 44) finishSelectedProduct();
    }

    /**
     * After 36 ticks the station reservation is released and the product is carried toward the
     * storage position.
     */
    private void handleCleaningStation() {
        NavigationCommandRouter.stop(tailor);
        faceStation(activeStationPos);
        if (stateTimer >= 36) {
            resetWorkstationsVisuals();
            selectedProduct = null;
            targetPos = storagePos;
            transition(TailorEntity.TailorState.CARRYING_PRODUCT);
        }
    }

    /**
     * Walks the delivery to the storage at speed 0.44 and hands over to STORING_PRODUCTS on
     * arrival. An unknown or unloaded target, or 240 ticks without arriving, drops to IDLE with a
     * 100-tick cooldown; the delivery is kept, so idle tries again.
     */
    private void handleCarryingProduct() {
        tailor.setSitting(false);
        if (tailor.getTailorDelivery().isEmpty()) {
            transition(TailorEntity.TailorState.FINISHED);
            return;
        }
        if (targetPos != null && isPositionLoaded(targetPos)) {
            if (NavigationCommandRouter.isAtInteraction(tailor, targetPos)) {
                NavigationCommandRouter.stop(tailor);
                transition(TailorEntity.TailorState.STORING_PRODUCTS);
            } else if (!NavigationCommandRouter.isInProgress(tailor)) NavigationCommandRouter.moveToInteraction(tailor, targetPos, 0.44);
            if (stateTimer > 240) {
                NavigationCommandRouter.stop(tailor);
                idleTimer = -100;
                transition(TailorEntity.TailorState.IDLE);
            }
        } else {
            idleTimer = -100;
            transition(TailorEntity.TailorState.IDLE);
        }
    }

    /**
     * 64 ticks of standing still, taken after every fourth completed batch.
     */
    private void handleShortBreak() {
        NavigationCommandRouter.stop(tailor);
        tailor.setSitting(false);
        if (stateTimer >= 64) transition(TailorEntity.TailorState.IDLE);
    }

    /**
     * Played at the tailor's position in the block sound category; the null player argument means
     * no player is left out of hearing it.
     */
    private void playWorkSound(SoundEvent sound, float volume, float pitch) {
        tailor.level().playSound(null, tailor.getX(), tailor.getY(), tailor.getZ(), sound, SoundSource.BLOCKS, volume, pitch);
    }

    /**
     * Publishes the current phase to the reserved station as elapsed and duration ticks. Work
     * states use workProgress, and the wrap-up states use stateTimer. Leather work is split into
     * cutting, punching and stitching, with elapsed rebased to each part. Walking, idle and other
     * states without a phase leave the station as it is.
     */
    private void updateWorkshopTimeline() {
        if (!(getLoadedBlockEntity(activeStationPos) instanceof TailorWorkstationBlockEntity station)) return;
        TailorWorkPhase phase;
        int elapsed = workProgress;
        int duration;
        switch (state) {
            case WEAVING -> { phase = TailorWorkPhase.WEAVING; duration = WEAVING_TIME; }
            case CUTTING_FABRIC -> { phase = TailorWorkPhase.CUTTING; duration = CUTTING_TIME; }
            case SEWING -> { phase = TailorWorkPhase.SEWING; duration = SEWING_TIME; }
            case LEATHER_WORKING -> {
                if (workProgress < 42) { phase = TailorWorkPhase.CUTTING; duration = 42; }
                else if (workProgress < 84) { phase = TailorWorkPhase.PUNCHING; duration = 42; elapsed -= 42; }
                else { phase = TailorWorkPhase.STITCHING; duration = 36; elapsed -= 84; }
            }
            case PREPARING_MATERIALS -> { phase = TailorWorkPhase.PREPARING; duration = 48; elapsed = stateTimer; }
            case FINISHING_PRODUCT -> { phase = TailorWorkPhase.FINISHING; duration = 48; elapsed = stateTimer; }
            case INSPECTING_PRODUCT -> { phase = TailorWorkPhase.INSPECTING; duration = 36; elapsed = stateTimer; }
            case PACKING_PRODUCT -> { phase = TailorWorkPhase.PACKING; duration = 44; elapsed = stateTimer; }
            case CLEANING_STATION -> { phase = TailorWorkPhase.CLEANING; duration = 36; elapsed = stateTimer; }
            default -> { return; }
        }
        station.setWorkshopVisual(selectedProduct, phase, elapsed, duration);
        // Extra sounds keyed to workProgress: weaving at 26, 58, 90 and so on; cutting at 11, 23,
        // 35; sewing every 16 ticks; punching when elapsed is 9, 21 or 33, which is workProgress
        // 51, 63 and 75.
        if (state == TailorEntity.TailorState.WEAVING && workProgress > 0 && workProgress % 32 == 26) {
            playWorkSound(SoundEvents.WOOL_HIT, 0.18f, 0.85f);
        }
        if (state == TailorEntity.TailorState.CUTTING_FABRIC && workProgress > 0 && workProgress % 12 == 11) {
            playWorkSound(SoundEvents.SHEEP_SHEAR, 0.22f, 1.18f);
        }
        if (state == TailorEntity.TailorState.SEWING && workProgress > 0 && workProgress % 16 == 0) {
            playWorkSound(SoundEvents.WOOD_HIT, 0.13f, 1.6f);
        }
        if (phase == TailorWorkPhase.PUNCHING && elapsed > 0 && elapsed % 12 == 9) {
            playWorkSound(SoundEvents.WOOD_HIT, 0.24f, 0.8f);
        }
    }

    /**
     * A non-empty shop queue takes precedence: its next item is claimed and kept only if its
     * station is usable, otherwise the claim is released and nothing is chosen this round, with no
     * fallback. With an empty queue, products are scanned from autonomousCursor in rotation, and
     * the first with a usable station and obtainable materials wins.
     */
    private TailorProduct selectNextProduct() {
        TailorShopTableBlockEntity shop = getShopTable();
        if (shop != null && !shop.getProductionQueue().isEmpty()) {
            // A null item, or one that maps to no product, yields no selection.
            Item queued = shop.claimNextProduct(tailor.getUUID());
            TailorProduct product = queued != null ? TailorProduct.fromItem(queued) : null;
            if (product != null) {
                productionClaimed = true;
                if (hasRequiredStation(product)) return product;
                releaseProductionClaim();
            }
            return null;
        }

        TailorProduct[] products = TailorProduct.values();
        // floorMod keeps the index in range for any cursor; e.g. with five products and cursor 7
        // the order is 2, 3, 4, 0, 1, and choosing 4 sets the cursor to 0.
        for (int offset = 0; offset < products.length; offset++) {
            int index = Math.floorMod(autonomousCursor + offset, products.length);
            TailorProduct candidate = products[index];
            if (hasRequiredStation(candidate) && hasAllRequirementsAvailable(candidate)) {
                autonomousCursor = (index + 1) % products.length;
                return candidate;
            }
        }
        return null;
    }

    /**
     * Re-checks carried materials and station, then reserves the station for this tailor. On
     * success it records the station as activeStationPos and walks to its work side. A refused
     * reservation forces a rescan, which only keeps stations still free for this tailor.
     */
    private void beginSelectedProduct() {
        if (selectedProduct == null || !hasAllRequirementsInInventory(selectedProduct) || !hasRequiredStation(selectedProduct)) {
            abortProductionAttempt();
            return;
        }
        // Exhaustive switch over the station kind; each of the three kinds maps to its cached
        // position, which may be null.
        BlockPos stationPos = switch (selectedProduct.station) {
            case LOOM -> loomPos;
            case TABLE -> tablePos;
            case WORKBENCH -> workbenchPos;
        };
        if (!(getLoadedBlockEntity(stationPos) instanceof TailorWorkstationBlockEntity station)
                || !station.reserve(tailor.getUUID())) {
            nextWorkstationSearchTick = 0L;
            abortProductionAttempt();
            return;
        }
        activeStationPos = stationPos;
        tailor.setVisualProduct(selectedProduct);
        stateTimer = 0;
        workProgress = 0;
        tailor.setCraftProgress(0f);
        // States are set directly here; stateTimer was already zeroed above, so the walking
        // timeout starts now.
        switch (selectedProduct.station) {
            case LOOM -> {
                tailor.setCurrentCraft(TailorEntity.CraftType.WOOL_BALL);
                targetPos = getWorkSide(loomPos);
                state = TailorEntity.TailorState.WALKING_TO_LOOM;
            }
            case TABLE -> {
                clothingProductType = visualTypeFor(selectedProduct);
                tailor.setCurrentCraft(craftForClothingProduct(clothingProductType));
                targetPos = getWorkSide(tablePos);
                state = TailorEntity.TailorState.WALKING_TO_TABLE;
            }
            case WORKBENCH -> {
                leatherProductType = visualTypeFor(selectedProduct);
                tailor.setCurrentCraft(craftForLeatherProduct(leatherProductType));
                targetPos = getWorkSide(workbenchPos);
                state = TailorEntity.TailorState.WALKING_TO_WORKBENCH;
            }
        }
    }

    /**
     * Maps product name keys to a variant 1, 2 or 3 for table and workbench visuals and CraftType;
     * e.g. leather_boots gives 2, which craftForLeatherProduct turns into LEATHER_BOOTS, and
     * unlisted keys give 1.
     */
    private int visualTypeFor(TailorProduct product) {
        return switch (product.nameKey) {
            case "bed", "leather_leggings", "leather_boots" -> 2;
            case "banner", "leather_chestplate", "leather_horse_armor" -> 3;
            default -> 1;
        };
    }

    /**
     * A station counts only if it is loaded, a workstation free for this tailor, of the right
     * block-entity class for the product, and has a stand spot from getWorkSide.
     */
    private boolean hasRequiredStation(TailorProduct product) {
        if (product == null) return false;
        BlockPos pos = switch (product.station) {
            case LOOM -> loomPos;
            case TABLE -> tablePos;
            case WORKBENCH -> workbenchPos;
        };
        if (!(getLoadedBlockEntity(pos) instanceof TailorWorkstationBlockEntity station) || !station.isAvailableFor(tailor.getUUID())) {
            return false;
        }
        return switch (product.station) {
            case LOOM -> loomPos != null && getLoadedBlockEntity(loomPos) instanceof LoomBlockEntity
                    && getWorkSide(loomPos) != null;
            case TABLE -> tablePos != null && getLoadedBlockEntity(tablePos) instanceof TailorTableBlockEntity
                    && getWorkSide(tablePos) != null;
            case WORKBENCH -> workbenchPos != null && getLoadedBlockEntity(workbenchPos) instanceof LeatherWorkbenchBlockEntity
                    && getWorkSide(workbenchPos) != null;
        };
    }

    /**
     * Every requirement must be carried in full; counts are capped at the required amount, so each
     * scan stops early.
     */
    private boolean hasAllRequirementsInInventory(TailorProduct product) {
        if (product == null) return false;
        for (TailorProduct.MaterialRequirement requirement : product.getRequirements()) {
            if (countRequirementInInventory(requirement, requirement.count()) < requirement.count()) return false;
        }
        return true;
    }

    /**
     * Checks whether a product could be finished from inventory plus the tailor's storage,
     * counting coloured wool that white wool and the matching dye could make one for one. Example:
     * need 3 red wool, carry 1, storage has none, so 2 are missing. One white carried plus 4
     * stored, capped at 2, gives 3 white, but only 1 red dye exists, so min(3, 1) < 2 fails.
     */
    private boolean hasAllRequirementsAvailable(TailorProduct product) {
        if (product == null) return false;
        for (TailorProduct.MaterialRequirement requirement : product.getRequirements()) {
            int inInventory = countRequirementInInventory(requirement, requirement.count());
            int missing = requirement.count() - inInventory;
            if (missing <= 0) continue;
            int exactInStorage = tailor.countMatchingInStorage(requirement::matches, missing);
            missing -= exactInStorage;
            if (missing <= 0) continue;
            Item dye = dyeForWool(requirement.item());
            // Items with no dye in dyeForWool, white wool included, cannot be made up by dyeing.
            if (dye == null) return false;
            int whiteAvailable = countExactInInventory(Items.WHITE_WOOL, missing)
                    + tailor.countMatchingInStorage(stack -> stack.is(Items.WHITE_WOOL), missing);
            int dyeAvailable = countExactInInventory(dye, missing)
                    + tailor.countMatchingInStorage(stack -> stack.is(dye), missing);
            if (Math.min(whiteAvailable, dyeAvailable) < missing) return false;
        }
        return true;
    }

    /**
     * Matching count in the tailor's inventory, capped at limit; 0 for a null requirement or a
     * limit of zero or less.
     */
    private int countRequirementInInventory(TailorProduct.MaterialRequirement requirement, int limit) {
        if (requirement == null || limit <= 0) return 0;
        int found = 0;
        SimpleContainer inventory = tailor.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!requirement.matches(stack)) continue;
            found += stack.getCount();
            if (found >= limit) return limit;
        }
        return found;
    }

    /**
     * Confirms the full set is present first, so nothing is consumed partially, then removes each
     * requirement's count from matching slots in slot order; stacks from getItem are shrunk in
     * place before the container is marked changed.
     */
    private boolean consumeSelectedRequirements() {
        TailorProduct product = selectedProduct;
        if (!hasAllRequirementsInInventory(product)) return false;
        SimpleContainer inventory = tailor.getInventory();
        for (TailorProduct.MaterialRequirement requirement : product.getRequirements()) {
            int remaining = requirement.count();
            for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
                ItemStack stack = inventory.getItem(slot);
                if (!requirement.matches(stack)) continue;
                int consumed = Math.min(remaining, stack.getCount());
                stack.shrink(consumed);
                remaining -= consumed;
            }
        }
        inventory.setChanged();
        return true;
    }

    /**
     * Completes only when a product is selected, no earlier delivery is pending and the materials
     * can be consumed. It then creates the result stack, records the batch, completes any shop
     * claim and calls the station's produce method before cleaning.
     */
    private void finishSelectedProduct() {
        TailorProduct completed = selectedProduct;
        if (completed == null || !tailor.getTailorDelivery().isEmpty() || !consumeSelectedRequirements()) {
            abortProductionAttempt();
            return;
        }
        tailor.setTailorDelivery(new ItemStack(completed.result, completed.resultCount));
        tailor.recordTailorBatch();
        if (productionClaimed) {
            TailorShopTableBlockEntity shop = getShopTable();
            if (shop != null) shop.completeClaim(tailor.getUUID());
            productionClaimed = false;
        }
        BlockEntity station = getLoadedBlockEntity(activeStationPos);
        if (station instanceof LoomBlockEntity loom) loom.produceFabric();
        if (station instanceof TailorTableBlockEntity table) table.produceClothing();
        if (station instanceof LeatherWorkbenchBlockEntity bench) bench.produceProduct();
        transition(TailorEntity.TailorState.CLEANING_STATION);
    }

    /**
     * Returns everything to IDLE: claim released, targets cleared, entity visuals reset,
     * navigation stopped and station reservation released; idleTimer -40 sets a cooldown and
     * nextWorkstationSearchTick 0 forces a rescan on the next idle tick.
     */
    private void abortProductionAttempt() {
        releaseProductionClaim();
        selectedProduct = null;
        targetPos = null;
        state = TailorEntity.TailorState.IDLE;
        stateTimer = 0;
        workProgress = 0;
        idleTimer = -40;
        nextWorkstationSearchTick = 0L;
        tailor.setTailorState(TailorEntity.TailorState.IDLE);
        tailor.setVisualProduct(null);
        tailor.clearWorkTool();
        tailor.setCraftProgress(0f);
        tailor.setCurrentCraft(TailorEntity.CraftType.NONE);
        tailor.setSitting(false);
        NavigationCommandRouter.stop(tailor);
        resetWorkstationsVisuals();
    }

    /**
     * No-op unless a claim is held; the flag is cleared even when the shop is unloaded and could
     * not be told.
     */
    private void releaseProductionClaim() {
        if (!productionClaimed) return;
        TailorShopTableBlockEntity shop = getShopTable();
        if (shop != null) shop.releaseClaim(tailor.getUUID());
        productionClaimed = false;
    }

    /**
     * The shop table is the block entity at the entity's workshop position, only when that
     * position is loaded and holds one.
     */
    private TailorShopTableBlockEntity getShopTable() {
        BlockPos shopPos = tailor.getWorkshopPos();
        if (shopPos == null) return null;
        BlockEntity be = getLoadedBlockEntity(shopPos);
        return be instanceof TailorShopTableBlockEntity shop ? shop : null;
    }

    /**
     * Server-only lookup that checks for a loaded chunk with getChunkNow before reading the block
     * entity, so unloaded positions give null rather than loading the chunk; on a client level it
     * returns null. The arithmetic shift floors, e.g. x = -1 gives chunk -1.
     */
    private BlockEntity getLoadedBlockEntity(BlockPos pos) {
        if (pos == null || !(tailor.level() instanceof ServerLevel serverLevel)) return null;
        if (serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) return null;
        return serverLevel.getBlockEntity(pos);
    }

    /**
     * Rescans a square of the work radius, clamped to 4 to 24 blocks, within 3 blocks up or down
     * of the anchor. Of each kind it keeps the station nearest the tailor that is free for it and
     * has a stand spot, and it is skipped while a station is reserved. Storage prefers the
     * workshop position, then the entity's stored storage, and needs a loaded block entity;
     * failing that, the first chest or barrel met is used.
     */
    private void findWorkstationPositions() {
        BlockPos anchor = tailor.getAnchor();
        if (anchor == null || activeStationPos != null) return;
        // Set before the later early return, so a scan that ends there also waits 100 ticks.
        nextWorkstationSearchTick = tailor.level().getGameTime() + 100L;

        loomPos = null;
        tablePos = null;
        workbenchPos = null;

        // An anchor that is itself a shop table becomes the workshop position.
        if (getLoadedBlockEntity(anchor) instanceof TailorShopTableBlockEntity) {
            tailor.setWorkshopPos(anchor);
        }
        storagePos = tailor.getWorkshopPos() != null ? tailor.getWorkshopPos() : tailor.getStoragePos();
        if (getLoadedBlockEntity(storagePos) == null) storagePos = null;
        if (!(tailor.level() instanceof ServerLevel level)) return;

        int radius = Math.max(4, Math.min(24, tailor.getWorkRadius()));
        // Only chunks overlapping the square are visited; e.g. anchor x 100 with radius 24 spans x
        // 76 to 124, which is chunks 4 to 7.
        for (int cx = (anchor.getX() - radius) >> 4; cx <= (anchor.getX() + radius) >> 4; cx++) {
            for (int cz = (anchor.getZ() - radius) >> 4; cz <= (anchor.getZ() + radius) >> 4; cz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                // Unloaded chunks are skipped, so stations in them stay unknown until a later
                // scan.
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos pos = be.getBlockPos();
                    if (Math.abs(pos.getX() - anchor.getX()) > radius
                            || Math.abs(pos.getZ() - anchor.getZ()) > radius
                            || Math.abs(pos.getY() - anchor.getY()) > 3) continue;
                    if (be instanceof TailorWorkstationBlockEntity station && station.isAvailableFor(tailor.getUUID())
                            && getWorkSide(pos) != null) {
                        if (be instanceof LoomBlockEntity && closerStation(pos, loomPos)) loomPos = pos.immutable();
                        if (be instanceof TailorTableBlockEntity && closerStation(pos, tablePos)) tablePos = pos.immutable();
                        if (be instanceof LeatherWorkbenchBlockEntity && closerStation(pos, workbenchPos)) workbenchPos = pos.immutable();
                    }
                    if (storagePos == null && (be.getBlockState().getBlock() instanceof ChestBlock || be.getBlockState().getBlock() instanceof BarrelBlock)) {
                        storagePos = pos.immutable();
                    }
                }
            }
        }
        // Station positions are copied to the entity even when null; storage only when one was
        // found.
        tailor.setLoomPos(loomPos);
        tailor.setTablePos(tablePos);
        tailor.setWorkbenchPos(workbenchPos);
        if (storagePos != null) tailor.setStoragePos(storagePos);
    }

    /**
     * Nearer means nearer to the tailor's current position, not to the anchor.
     */
    private boolean closerStation(BlockPos candidate, BlockPos current) {
        return current == null || tailor.distanceToSqr(Vec3.atCenterOf(candidate)) < tailor.distanceToSqr(Vec3.atCenterOf(current));
    }

    private void validateCachedWorkstations() {
        Level level = tailor.level();
        if (level == null) return;
        if (loomPos != null && isPositionLoaded(loomPos) && !(level.getBlockEntity(loomPos) instanceof LoomBlockEntity)) {
            loomPos = null;
            tailor.setLoomPos(null);
        }
        if (tablePos != null && isPositionLoaded(tablePos) && !(level.getBlockEntity(tablePos) instanceof TailorTableBlockEntity)) {
            tablePos = null;
            tailor.setTablePos(null);
        }
        if (workbenchPos != null && isPositionLoaded(workbenchPos) && !(level.getBlockEntity(workbenchPos) instanceof LeatherWorkbenchBlockEntity)) {
            workbenchPos = null;
            tailor.setWorkbenchPos(null);
        }
        if (storagePos != null && isPositionLoaded(storagePos) && InventoryUtils.getItemHandlerAt(level, storagePos) == null) {
            storagePos = null;
            tailor.setStoragePos(null);
        }
    }

    /**
     * True only on the server, when the chunk holding pos is loaded.
     */
    private boolean isPositionLoaded(BlockPos pos) {
        return pos != null && tailor.level() instanceof ServerLevel serverLevel
                && serverLevel.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Stops navigation and sits only if the work side block is Sittable, then snaps onto it.
     */
    private void seatAtLoomIfPresent() {
        NavigationCommandRouter.stop(tailor);
        boolean hasSeat = targetPos != null && tailor.level().getBlockState(targetPos).getBlock() instanceof Sittable;
        tailor.setSitting(hasSeat);
        if (hasSeat) snapToLoomSeat();
    }

    /**
     * Among the tailor's storage positions that are loaded and expose an item handler, it picks
     * the one nearest the tailor holding an extractable stack useful for the selected product.
     * That is a match for a requirement still short, or white wool or the matching dye while the
     * inventory lacks enough of it to cover the shortfall.
     */
    private BlockPos findNextMaterialSource() {
        if (selectedProduct == null) return null;
        BlockPos best = null;
        double bestDistance = Double.MAX_VALUE;
        for (BlockPos pos : tailor.getTailorStoragePositions()) {
            if (!isPositionLoaded(pos)) continue;
            IItemHandler handler = InventoryUtils.getItemHandlerAt(tailor.level(), pos);
            if (handler == null) continue;
            boolean useful = false;
            for (int slot = 0; slot < handler.getSlots() && !useful; slot++) {
                ItemStack stack = handler.getStackInSlot(slot);
                // extractItem with simulate true tests that one unit could be taken, without
                // taking it.
                if (stack.isEmpty() || handler.extractItem(slot, 1, true).isEmpty()) continue;
                for (TailorProduct.MaterialRequirement requirement : selectedProduct.getRequirements()) {
                    int missing = requirement.count() - countRequirementInInventory(requirement, requirement.count());
                    if (missing <= 0) continue;
                    if (requirement.matches(stack)) { useful = true; break; }
                    Item dye = dyeForWool(requirement.item());
                    if (dye != null && ((stack.is(Items.WHITE_WOOL) && countExactInInventory(Items.WHITE_WOOL, missing) < missing)
                            || (stack.is(dye) && countExactInInventory(dye, missing) < missing))) {
                        useful = true; break;
                    }
                }
            }
            double distance = tailor.distanceToSqr(Vec3.atCenterOf(pos));
            if (useful && distance < bestDistance) { best = pos; bestDistance = distance; }
        }
        return best;
    }

    /**
     * Pulls from the storage at targetPos: first exact matches for each shortfall, then, for
     * dyeable colours still short, white wool and dye up to what the inventory lacks. Returns true
     * if any transfer or conversion happened; the non-short-circuit | makes the conversion run
     * even after a transfer.
     */
    private boolean tryGatherFromStorage() {
        if (selectedProduct == null) return false;
        boolean movedAnything = false;
        for (TailorProduct.MaterialRequirement requirement : selectedProduct.getRequirements()) {
            int present = countRequirementInInventory(requirement, requirement.count());
            int missing = requirement.count() - present;
            if (missing <= 0) continue;
            movedAnything |= tailor.transferMatchingFromLocalStorage(targetPos, requirement::matches, missing) > 0;
            missing = requirement.count() - countRequirementInInventory(requirement, requirement.count());
            Item dye = dyeForWool(requirement.item());
            if (missing <= 0 || dye == null) continue;
            // Example: 3 blue wool short with 1 white carried gives whiteMissing 2 to fetch; the
            // dye is reckoned the same way.
            int whiteMissing = missing - countExactInInventory(Items.WHITE_WOOL, missing);
            if (whiteMissing > 0) movedAnything |= tailor.transferMatchingFromLocalStorage(targetPos, stack -> stack.is(Items.WHITE_WOOL), whiteMissing) > 0;
            int dyeMissing = missing - countExactInInventory(dye, missing);
            if (dyeMissing > 0) movedAnything |= tailor.transferMatchingFromLocalStorage(targetPos, stack -> stack.is(dye), dyeMissing) > 0;
        }
        return movedAnything | prepareColouredWool(selectedProduct);
    }

    /**
     * Makes coloured wool from white wool plus dye, one of each per piece, for each dyeable
     * requirement still short. Example: need 4 blue wool, carry 1 blue, 5 white and 2 blue dye;
     * requested is 3, white counts 3, dye 2, so 2 are converted. Each conversion happens only when
     * a dry run shows the result fits.
     */
    private boolean prepareColouredWool(TailorProduct product) {
        if (product == null) return false;
        boolean converted = false;
        for (TailorProduct.MaterialRequirement requirement : product.getRequirements()) {
            Item colouredWool = requirement.item();
            Item dye = dyeForWool(colouredWool);
            if (dye == null) continue;
            int exact = countRequirementInInventory(requirement, requirement.count());
            int requested = requirement.count() - exact;
            // When requested is 0 or less both counts return 0, so convertible is not positive and
            // nothing happens.
            int convertible = Math.min(requested, Math.min(countExactInInventory(Items.WHITE_WOOL, requested),
                    countExactInInventory(dye, requested)));
            if (convertible > 0 && canConvertWoolWithoutLoss(colouredWool, dye, convertible)) {
                SimpleContainer inventory = tailor.getInventory();
                consumeExact(inventory, Items.WHITE_WOOL, convertible);
                consumeExact(inventory, dye, convertible);
                ItemStack remainder = inventory.addItem(new ItemStack(colouredWool, convertible));
                // Anything addItem hands back is dropped at the tailor's feet rather than lost.
                if (!remainder.isEmpty()) Containers.dropItemStack(tailor.level(), tailor.getX(), tailor.getY(), tailor.getZ(), remainder);
                inventory.setChanged();
                converted = true;
            }
        }
        return converted;
    }

    /**
     * Dry run on a slot-by-slot copy of the inventory: both inputs must be fully removable and the
     * output must fit completely.
     */
    private boolean canConvertWoolWithoutLoss(Item colouredWool, Item dye, int count) {
        SimpleContainer inventory = tailor.getInventory();
        SimpleContainer simulated = new SimpleContainer(inventory.getContainerSize());
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) simulated.setItem(slot, inventory.getItem(slot).copy());
        return consumeExact(simulated, Items.WHITE_WOOL, count) && consumeExact(simulated, dye, count)
                && simulated.addItem(new ItemStack(colouredWool, count)).isEmpty();
    }

    /**
     * Removes up to requested of exactly this item in slot order and reports whether all of it was
     * found; a false result may still have removed part, so on the live inventory it runs only
     * after a dry run.
     */
    private boolean consumeExact(SimpleContainer inventory, Item item, int requested) {
        if (requested <= 0) return true;
        int remaining = requested;
        for (int slot = 0; slot < inventory.getContainerSize() && remaining > 0; slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(item)) continue;
            int consumed = Math.min(remaining, stack.getCount());
            stack.shrink(consumed);
            remaining -= consumed;
        }
        return remaining == 0;
    }

    /**
     * Same capped count as countRequirementInInventory, but for an exact item instead of a
     * requirement.
     */
    private int countExactInInventory(Item item, int limit) {
        if (item == null || limit <= 0) return 0;
        int found = 0;
        SimpleContainer inventory = tailor.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.is(item)) continue;
            found += stack.getCount();
            if (found >= limit) return limit;
        }
        return found;
    }

    /**
     * Dye that turns white wool into each coloured wool; white wool and any other item give null,
     * meaning no conversion.
     */
    private Item dyeForWool(Item wool) {
        if (wool == Items.ORANGE_WOOL) return Items.ORANGE_DYE;
        if (wool == Items.MAGENTA_WOOL) return Items.MAGENTA_DYE;
        if (wool == Items.LIGHT_BLUE_WOOL) return Items.LIGHT_BLUE_DYE;
        if (wool == Items.YELLOW_WOOL) return Items.YELLOW_DYE;
        if (wool == Items.LIME_WOOL) return Items.LIME_DYE;
        if (wool == Items.PINK_WOOL) return Items.PINK_DYE;
        if (wool == Items.GRAY_WOOL) return Items.GRAY_DYE;
        if (wool == Items.LIGHT_GRAY_WOOL) return Items.LIGHT_GRAY_DYE;
        if (wool == Items.CYAN_WOOL) return Items.CYAN_DYE;
        if (wool == Items.PURPLE_WOOL) return Items.PURPLE_DYE;
        if (wool == Items.BLUE_WOOL) return Items.BLUE_DYE;
        if (wool == Items.BROWN_WOOL) return Items.BROWN_DYE;
        if (wool == Items.GREEN_WOOL) return Items.GREEN_DYE;
        if (wool == Items.RED_WOOL) return Items.RED_DYE;
        if (wool == Items.BLACK_WOOL) return Items.BLACK_DYE;
        return null;
    }

    private ItemStack insertIntoTailorInventory(ItemStack stack) {
        if (stack.isEmpty()) return ItemStack.EMPTY;
        SimpleContainer inv = tailor.getInventory();
        ItemStack remaining = stack.copy();
        // First pass: fill existing stacks of the same item
        for (int i = 0; i < inv.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (ItemStack.isSameItemSameComponents(slot, remaining) && slot.getCount() < slot.getMaxStackSize()) {
                int toAdd = Math.min(slot.getMaxStackSize() - slot.getCount(), remaining.getCount());
                slot.grow(toAdd);
                remaining.shrink(toAdd);
            }
        }
        // Second pass: fill empty slots
        for (int i = 0; i < inv.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (slot.isEmpty()) {
                ItemStack placed = remaining.copy();
                placed.setCount(Math.min(remaining.getCount(), remaining.getMaxStackSize()));
                inv.setItem(i, placed);
                remaining.shrink(placed.getCount());
            }
        }
        inv.setChanged();
        return remaining;
    }

    /**
     * Variant numbers come from visualTypeFor; 0 or any other unlisted value falls to the default.
     */
    private TailorEntity.CraftType craftForClothingProduct(int type) {
        return switch (type) {
            case 2 -> TailorEntity.CraftType.PANTS;
            case 3 -> TailorEntity.CraftType.CLOAK;
            default -> TailorEntity.CraftType.TUNIC;
        };
    }

    private TailorEntity.CraftType craftForLeatherProduct(int type) {
        return switch (type) {
            case 2 -> TailorEntity.CraftType.LEATHER_BOOTS;
            case 3 -> TailorEntity.CraftType.LEATHER_BAG;
            default -> TailorEntity.CraftType.LEATHER_BELT;
        };
    }

    /**
     * Releases this tailor's reservation if the active station is loaded, and forgets the station
     * either way, which also lets findWorkstationPositions scan again.
     */
    private void resetWorkstationsVisuals() {
        if (getLoadedBlockEntity(activeStationPos) instanceof TailorWorkstationBlockEntity station) {
            station.release(tailor.getUUID());
        }
        activeStationPos = null;
    }

    /**
     * Horizontal distance from the target block's centre must be within 1.1 blocks on a seat or
     * 0.72 otherwise, and height within 1.25. Example: tailor at x 10.3, z 5.9 with target 10, 5
     * gives 0.04 + 0.16 = 0.2, within 0.72 squared, 0.5184.
     */
    private boolean isAtWorkSide() {
        if (targetPos == null || !isPositionLoaded(targetPos)) return false;
        double dx = tailor.getX() - (targetPos.getX() + 0.5);
        double dz = tailor.getZ() - (targetPos.getZ() + 0.5);
        boolean seat = tailor.level().getBlockState(targetPos).getBlock() instanceof Sittable;
        double reach = seat ? 1.1 : 0.72;
        return dx * dx + dz * dz <= reach * reach && Math.abs(tailor.getY() - targetPos.getY()) < 1.25;
    }

    /**
     * Only within 1.5 blocks of the seat (2.25 squared): places the tailor at the seat centre, at
     * seat height less 0.1 but at least 0.35, or 0.4 if the block is not Sittable; e.g. seat
     * height 0.5 gives 0.4. It moves only when more than 0.1 blocks off, and zeroes velocity on
     * every call.
     */
    private void snapToLoomSeat() {
        if (targetPos == null || loomPos == null || tailor.distanceToSqr(Vec3.atCenterOf(targetPos)) > 2.25) return;
        Level level = tailor.level();
        BlockState seatState = level.getBlockState(targetPos);
        double seatOffset = 0.4;
        if (seatState.getBlock() instanceof Sittable sittable) {
            seatOffset = Math.max(0.35, sittable.getSeatHeight() - 0.1);
        }
        double x = targetPos.getX() + 0.5;
        double y = targetPos.getY() + seatOffset;
        double z = targetPos.getZ() + 0.5;
        if (tailor.distanceToSqr(x, y, z) > 0.01) tailor.setPos(x, y, z);
        tailor.setDeltaMovement(Vec3.ZERO);
    }

    /**
     * The stand spot is the neighbour on the side opposite the block's horizontal facing. With no
     * facing, SOUTH is assumed, which selects the north neighbour. Otherwise the first horizontal
     * neighbour that passes isReasonableStandSpot is used. Chairs count as a spot only for looms.
     */
    private BlockPos getWorkSide(BlockPos stationPos) {
        if (stationPos == null || !isPositionLoaded(stationPos)) return null;
        Level level = tailor.level();
        BlockState stationState = level.getBlockState(stationPos);
        Direction facing = stationState.hasProperty(BlockStateProperties.HORIZONTAL_FACING)
                ? stationState.getValue(BlockStateProperties.HORIZONTAL_FACING)
                : Direction.SOUTH;
        boolean allowSeat = getLoadedBlockEntity(stationPos) instanceof LoomBlockEntity;
        BlockPos preferred = stationPos.relative(facing.getOpposite());
        if (isReasonableStandSpot(preferred, allowSeat)) return preferred;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos fallback = stationPos.relative(direction);
            if (isReasonableStandSpot(fallback, allowSeat)) return fallback;
        }
        return null;
    }
    
    /**
     * Needs all three blocks loaded, no fluid at feet or head, something with collision below, and
     * no collision at head; the feet block must also lack collision, except a chair, which passes
     * only when seats are allowed.
     */
    private boolean isReasonableStandSpot(BlockPos pos, boolean allowSeat) {
        if (!isPositionLoaded(pos) || !isPositionLoaded(pos.above()) || !isPositionLoaded(pos.below())) return false;
        Level level = tailor.level();
        BlockState feet = level.getBlockState(pos);
        if (!feet.getFluidState().isEmpty() || !level.getBlockState(pos.above()).getFluidState().isEmpty()) return false;
        if (level.getBlockState(pos.below()).getCollisionShape(level, pos.below()).isEmpty()) return false;
        BlockState head = level.getBlockState(pos.above());
        if (feet.getBlock() instanceof ChairBlock) return allowSeat && head.getCollisionShape(level, pos.above()).isEmpty();
        return feet.getCollisionShape(level, pos).isEmpty() && head.getCollisionShape(level, pos.above()).isEmpty();
    }

    /**
     * Points the look control at the station and turns body and head yaw at most 12 degrees per
     * tick toward it. Yaw is atan2(dz, dx) in degrees minus 90; e.g. a station straight along +z
     * gives 90 - 90 = 0, and wrapDegrees turns the shorter way. Within 0.01 blocks horizontally
     * the angle is undefined, so only the look target is set.
     */
    private void faceStation(BlockPos stationPos) {
        if (stationPos == null) return;
        Vec3 center = Vec3.atCenterOf(stationPos);
        tailor.getLookControl().setLookAt(center);
        double dx = center.x - tailor.getX();
        double dz = center.z - tailor.getZ();
        if (dx * dx + dz * dz < 1.0E-4) return;
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        float current = tailor.getYRot();
        float delta = Mth.wrapDegrees(yaw - current);
        float turned = current + Mth.clamp(delta, -12.0f, 12.0f);
        tailor.setYRot(turned);
        tailor.setYHeadRot(turned);
        tailor.yBodyRot = turned;
    }
}
