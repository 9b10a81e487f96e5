package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.entity.miner.MinerDrillWorkController;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;

/**
 * Worker entity that digs a shaft from start down to start.Y + targetDepth and then tunnels. Its
 * server tick is an ordered priority chain: sleep, night stop, morning routine, needs breaks,
 * recall, recovery, the drill controller, then the current work phase. Each stage may return
 * early, so a later stage runs only when every earlier one passed.
 */
public class MinerEntity extends BaseWorkerEntity implements MenuProvider {
    private BlockPos start = null;
    private BlockPos supply = null;
    /**
     * Depth is an offset from start, not an absolute Y. With start at Y=64 the goal is Y=32.
     */
    private int targetDepth = -32;
    private int cooldown = 0;
    private int progressed = 0;
    private boolean active = false;
    /**
     * Phases used by the dispatch switch at the end of tick: 0 gathering, 1 shaft, 2 tunnel, 3
     * resupply, 4 pallet area. Any other value is reset to 0.
     */
    private int workPhase = 0;
    private int ladders = 0;
    private int torches = 0;
    private int minerContainerPallets = 0;
    private int primitiveUnloadCranes = 0;
    private boolean countersDirty = true;
    private Item equippedPickaxe = null;
    private BlockPos stationPos = null;
    private boolean stationCreated = false;
    private boolean hasHorseCart = false;
    private boolean isSelfUnloading = false;
    private BlockPos selfUnloadTarget = null;
    private BlockPos selfUnloadStandTarget = null;
    private String shaftId = null;
    private BlockPos mineBlockPos = null;
    private BlockPos assignedMinePos = null;
    private boolean recalling = false;
    private int recallStuckTicks = 0;
    private BlockPos recallTarget = null;
    /**
     * -1 means no phase is saved. It is only meaningful while wasYieldingToNeeds is true.
     */
    private int savedWorkPhase = -1;
    private boolean wasYieldingToNeeds = false;
    private boolean wasInMorningRoutine = false;
    private boolean needsToExitForHygiene = false;
    private int hygieneExitCooldown = 0;
    private int nightStuckTicks = 0;
    /**
     * Set once a night unload has failed or left items behind, so the miner stops retrying and
     * climbs out carrying them. It is cleared only on a tick where work is allowed again.
     */
    private boolean nightUnloadAbandoned = false;
    private boolean gatheringUsingSmartNav = false;
    private BlockPos gatheringTargetChest = null;
    private boolean resupplyUsingSmartNav = false;
    private BlockPos resupplyTargetChest = null;
    private boolean shaftUsingSmartNav = false;
    private final MinerDrillWorkController drillWorkController;
    private boolean tick100;
    private boolean tick200;

    private boolean isExitingShaft = false;
    private boolean isDescendingShaft = false;
    private int shaftExitTicks = 0;
    private boolean isActivelyClimbing = false;

    @Override
    public void tick() {
        if (!level().isClientSide) {
            // Runs before super.tick() so the drill controller can act before the base entity
            // logic moves or updates this miner.
            drillWorkController.preSuperTickLoadedGuard();
        }
        super.tick();
        if (!level().isClientSide) {
            if (getNavigation().isInProgress()) {
                // WORK_STATE is synced entity data. The order matters: 1 while walking and 0 while
                // idle, then 3 overwrites both while a work animation is still counting down.
                this.entityData.set(WORK_STATE, 1);
            } else {
                this.entityData.set(WORK_STATE, 0);
            }
            if (this.workAnimTicks > 0) {
                workAnimTicks--;
                // The value is checked after the decrement, so the last animation tick already
                // reports the walking or idle state.
                if (workAnimTicks > 0) {
                    this.entityData.set(WORK_STATE, 3);
                }
            }
            if (this.active && (this.workPhase == 1 || this.workPhase == 2)) {
                updateHeldPickaxe();
            }
        }
        if (level().isClientSide) return;
        // Computed after the client-side return, so these flags are only meaningful on the server.
        tick100 = (tickCount % 100 == 0);
        tick200 = (tickCount % 200 == 0);
        if (tick200) {
            int food = getNeedFood();
            int drink = getNeedDrink();
            // The results of these two calls are discarded here. The calls are kept as they stand.
            getNeedHygiene();
            getHome();
            // Sentinel used only for the log. 0 when start is unset, so it is not a real goal.
            int goalY = (start != null) ? start.getY() + targetDepth : 0;
            IntelligentVillagers.LOGGER.debug("Miner {} STATUS: sleeping={}, active={}, workPhase={}, cooldown={}, pos={}, start={}, goalY={}, shaftId={}, mineBlockPos={}, stationCreated={}", 
                getId(), isSleepingIV, active, workPhase, cooldown, blockPosition().toShortString(), 
                start != null ? start.toShortString() : "null", goalY, shaftId, mineBlockPos != null ? mineBlockPos.toShortString() : "null", stationCreated);
            IntelligentVillagers.LOGGER.debug("Miner {} ITEMS: hasPickaxe={}, ladders={}, torches={}, containers={}, horseCart={}, primCrane={}, recalling={}, food={}, drink={}", 
                getId(), equippedPickaxe != null, ladders, torches, minerContainerPallets, hasHorseCart, primitiveUnloadCranes, recalling, food, drink);
        }
        if (isSleepingIV) {
            drillWorkController.pauseForSchedule();
            // "In shaft" means anywhere below the start block's Y, whatever the horizontal
            // distance.
            boolean inShaft = start != null && blockPosition().getY() < start.getY();
            // Clears no-gravity on the surface so a sleeping miner does not float. Inside the
            // shaft the flag is left as it is, so the miner does not drop down the shaft.
            if (isNoGravity() && !inShaft) {
                setNoGravity(false);
            }
            return;
        }

        if (shouldStopWorking()) {
            drillWorkController.pauseForSchedule();
            cancelMining();
            boolean inShaft = start != null && blockPosition().getY() < start.getY();
            if (inShaft || isExitingShaft) {
                // Try to drop carried items at a nearby pallet before leaving the shaft for the night
                if (hasItemsToUnload() && !isSelfUnloading && !nightUnloadAbandoned && !isInShaftClimbing()) {
                    BlockPos containerPos = findNearestMinerContainer();
                    if (containerPos != null && level().isLoaded(containerPos)
                            && level().getBlockEntity(containerPos) instanceof MinerContainerBlockEntity container) {
                        // Uses immutable() because BlockPos values from searches may be mutable
                        // and this one is kept across ticks.
                        selfUnloadTarget = containerPos.immutable();
                        selfUnloadStandTarget = WorkInteractionHelper
                                .findBestStand(level(), this, selfUnloadTarget, selfUnloadStandTarget);
                        if (selfUnloadStandTarget == null || !WorkInteractionHelper
                                .canWorkFrom(level(), this, selfUnloadStandTarget, selfUnloadTarget)) {
                            nightStuckTicks++;
                            // Gives the miner up to 200 ticks of trying to reach the stand before
                            // giving up. This counter is shared with the climb and bed timeouts
                            // below.
                            if (nightStuckTicks <= 200 && selfUnloadStandTarget != null) {
                                WorkInteractionHelper.navigateToStand(
                                        level(), this, selfUnloadTarget, selfUnloadStandTarget, 1.0D);
                                // Returns so that navigation continues on the next tick, rather
                                // than climbing out in the same tick.
                                return;
                            }
                            IntelligentVillagers.LOGGER.warn(
                                    "Miner {} NIGHT_EXIT: pallet {} remained unreachable; carrying items out",
                                    getId(), selfUnloadTarget);
                            selfUnloadTarget = null;
                            selfUnloadStandTarget = null;
                            nightUnloadAbandoned = true;
                            WorkInteractionHelper.clearApproach(this);
                            stopSmartNavigation();
                        }
                        if (selfUnloadTarget != null) {
                            stopSmartNavigation();
                            MinerContainerBlockEntity masterContainer = getMasterContainer(container);
                            selfUnloadToContainer(masterContainer);
                            // Leftovers, such as a full container, also count as abandoned, so the
                            // unload is not retried every tick.
                            if (hasItemsToUnload()) {
                                nightUnloadAbandoned = true;
                            }
                            IntelligentVillagers.LOGGER.debug(
                                    "Miner {} NIGHT_EXIT: Deposited items at pallet {} before climbing out",
                                    getId(), masterContainer.getBlockPos());
                        }
                    }
                }
                // Returns true while the climb is still in progress. False means the miner is on
                // the surface, and the climbing flags and gravity are then reset together.
                if (climbOutOfShaft()) {
                    if (tick100) {
                        IntelligentVillagers.LOGGER.debug("Miner {} NIGHT_CLIMB: Y={}, exiting shaft for night",
                                getId(), blockPosition().getY());
                    }
                    nightStuckTicks++;
                    return;
                } else {
                    isExitingShaft = false;
                    isDescendingShaft = false;
                    isActivelyClimbing = false;
                    setClimbingState(false);
                    setNoGravity(false);
                    // Resets on reaching the surface, so the bed timeout below counts surface time
                    // only.
                    nightStuckTicks = 0;
                }
            }
            nightStuckTicks++;
            BlockPos bedPos = getValidAssignedBedFootPos();
            BlockPos homePos = getHome();
            BlockPos targetPos = bedPos != null ? bedPos : homePos;
            if (targetPos != null) {
                boolean atTarget = blockPosition().closerThan(targetPos, 4.0);
                // After more than 200 stuck ticks the miner is teleported to its bed or home. The
                // 4-block radius counts as already there. Work state is deliberately left intact
                // so the miner can resume in the morning.
                if (!atTarget && nightStuckTicks > 200) {
                    int specialRole = getSpecialRole();
                    String roleStr = specialRole == 1 ? "CartDriver" : specialRole == 2 ? "CraneOperator" : "Normal";
                    // +0.1 on Y puts the miner just above the block surface instead of inside it.
                    teleportTo(targetPos.getX() + 0.5, targetPos.getY() + 0.1, targetPos.getZ() + 0.5);
                    IntelligentVillagers.LOGGER.warn(
                            "Miner {} EMERGENCY TELEPORT to bed after {} stuck ticks. PRESERVED STATE: workPhase={}, role={}, shaftId={}, active={}",
                            getId(), nightStuckTicks, workPhase, roleStr, shaftId, active);
                    clearAllNavigationCaches();
                    if (bedPos != null) {
                        trySleepInAssignedBedIfPossible();
                    }
                }
            }
            if (tick200) {
                IntelligentVillagers.LOGGER.debug(
                        "Miner {} NIGHT: Stopping work (Y={}), nightStuckTicks={}, letting WorkReturnHomeGoal take over",
                        getId(), blockPosition().getY(), nightStuckTicks);
            }
            return;
        }
        // Every night flag is reset as soon as work is allowed again, so the next night starts
        // fresh.
        nightStuckTicks = 0;
        nightUnloadAbandoned = false;

        com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState currentState = getStateManager().getState();
        boolean isInMorningRoutine = (currentState == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.MORNING_HYGIENE ||
                                      currentState == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.BREAKFAST ||
                                      currentState == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.GOING_TO_WORK);
        
        if (isInMorningRoutine) {
            drillWorkController.pauseForSchedule();
            wasInMorningRoutine = true;
            // Morning goals are meant for the surface. A miner found underground skips straight to
            // WORKING instead of waiting there.
            if (!isUnderground()) {
                if (tick200) {
                    IntelligentVillagers.LOGGER.debug("Miner {} MORNING: state={}, workPhase={}", getId(), currentState, workPhase);
                }
                return;
            }
            getStateManager().setState(com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.WORKING);
            wasInMorningRoutine = false;
            IntelligentVillagers.LOGGER.warn("Miner {} MORNING: Underground during morning routine, skipping to WORKING", getId());
        }
        
        // Runs once on the first WORKING tick after the morning. Counters are refreshed from the
        // inventory, because items may have changed overnight, and stale navigation targets are
        // dropped.
        if (wasInMorningRoutine && currentState == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.WORKING) {
            wasInMorningRoutine = false;
            syncCountersFromInventory();
            gatheringUsingSmartNav = false;
            gatheringTargetChest = null;
            resupplyUsingSmartNav = false;
            resupplyTargetChest = null;
            shaftUsingSmartNav = false;
            IntelligentVillagers.LOGGER.info("Miner {} MORNING->WORK: workPhase={}, active={}, start={}, ladders={}, pickaxe={}", 
                getId(), workPhase, active, start != null ? start.toShortString() : "null", ladders, equippedPickaxe != null);
        }

        // Horizontal distance to the centre of the start block. Under 3 blocks counts as being in
        // the shaft column. The +0.5 converts block coordinates to the block centre.
        boolean nearShaftHorizontally = start != null && 
            Math.sqrt(Math.pow(getX() - (start.getX() + 0.5), 2) + Math.pow(getZ() - (start.getZ() + 0.5), 2)) < 3.0;
        
        // A miner below start.Y but far from the column, for example in a tunnel, does not count
        // as needing to climb out here.
        boolean needsToClimbOut = (start != null && blockPosition().getY() < start.getY() && nearShaftHorizontally) || isExitingShaft;
        int goalY = (start != null) ? start.getY() + targetDepth : blockPosition().getY();
        boolean isDescending = (start != null && blockPosition().getY() > goalY && (workPhase == 1 || workPhase == 2));
        boolean seatedToiletBreak = getStateManager() != null
                && getStateManager().getState() == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.TOILET_BREAK
                && isSitting();
        // No-gravity is needed for every climbing, descending or seated-toilet case, so the miner
        // does not fall while on ladders or seated. Everything else gets normal gravity back.
        boolean shouldHaveNoGravity = needsToClimbOut || isExitingShaft || isDescendingShaft || isActivelyClimbing
                || (active && workPhase == 1 && isDescending) || seatedToiletBreak;
        if (isNoGravity() && !shouldHaveNoGravity && !needsToClimbOut) {
            setNoGravity(false);
            if (tick200) {
                IntelligentVillagers.LOGGER.debug("Miner {} GRAVITY FIX: Resetting noGravity (active={}, workPhase={}, needsToClimbOut={}, isDescending={}, isExitingShaft={})",
                    getId(), active, workPhase, needsToClimbOut, isDescending, isExitingShaft);
            }
        }

        if (hygieneExitCooldown > 0) hygieneExitCooldown--;

        boolean belowShaftSurface = isBelowShaftSurface();
        boolean isFoodBreak = getStateManager() != null
                && getStateManager().getState() == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.FOOD_BREAK;
        // The cooldown blocks repeated shaft exits for breaks, but a food break may always exit.
        boolean shaftExitAllowed = (hygieneExitCooldown <= 0 || isFoodBreak);
        boolean needsExitForThisBreak = shouldYieldToNeedsGoals() && belowShaftSurface && !needsToExitForHygiene && shaftExitAllowed;
        
        if (needsExitForThisBreak) {
            com.fenravan.iv.citizen.needs.VillagerStateManager sm = getStateManager();
            boolean isToiletBreak = sm != null && sm.getState() == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.TOILET_BREAK;
            
            // Toilet breaks are handled underground and do not force a climb out.
            if (!isToiletBreak) {
                needsToExitForHygiene = true;
                IntelligentVillagers.LOGGER.debug("Miner {} needs break while underground (not toilet), triggering shaft exit", getId());
            }
        }

        if (needsToExitForHygiene && belowShaftSurface && shaftExitAllowed) {
            cancelMining();
            
            if (climbOutOfShaft()) {
                return;
            }
            
            needsToExitForHygiene = false;
            isExitingShaft = false;
            isDescendingShaft = false;
            isActivelyClimbing = false;
            setClimbingState(false);
            setNoGravity(false);
            // 600 ticks must pass before the next non-food break can trigger another exit.
            hygieneExitCooldown = 600;
            IntelligentVillagers.LOGGER.debug("Miner {} reached surface for hygiene break, cooldown=600", getId());
            return;
        }
        // Drops a pending exit once the miner is already on the surface, or when the cooldown
        // forbids it during a non-food break.
        if (needsToExitForHygiene && (!belowShaftSurface || (!isFoodBreak && hygieneExitCooldown > 0))) {
            needsToExitForHygiene = false;
        }

        boolean inShaftDigging = workPhase == 1 && active && start != null && 
                                  blockPosition().getY() < start.getY() && nearShaftHorizontally;
        boolean isActivelyInShaft = isDescendingShaft || isExitingShaft || isActivelyClimbing || inShaftDigging;

        boolean isCriticalNeeds = citizenNeeds != null && citizenNeeds.isCritical();
        boolean isShaftToiletBreak = getStateManager() != null
                && getStateManager().getState() == com.fenravan.iv.citizen.needs.VillagerStateManager.VillagerDailyState.TOILET_BREAK;

        // Normally a miner actively in the shaft is not interrupted. Toilet breaks and critical
        // needs override that.
        if (shouldYieldToNeedsGoals() && (isShaftToiletBreak || !isActivelyInShaft || isCriticalNeeds)) {
            drillWorkController.pauseForSchedule();
            // Saves the phase only once, on the first yielding tick, so a later change to
            // workPhase during the break does not overwrite it.
            if (!wasYieldingToNeeds && workPhase > 0) {
                savedWorkPhase = workPhase;
                wasYieldingToNeeds = true;
                if (tick200) {
                    IntelligentVillagers.LOGGER.debug("Miner {} NEEDS: Saving workPhase {} before yielding", getId(), savedWorkPhase);
                }
            }
            if (needsToClimbOut) {
                climbOutOfShaft();
            }
            return;
        }
        
        if (wasYieldingToNeeds) {
            int savedPhase = savedWorkPhase;
            savedWorkPhase = -1;
            wasYieldingToNeeds = false;
            syncCountersFromInventory();
            // Restores the saved phase only when something reset workPhase to 0 during the break.
            // The miner also needs a pickaxe plus either a station or at least 4 ladders.
            if (savedPhase > 0 && workPhase == 0 && active && start != null) {
                if (equippedPickaxe != null && (stationCreated || ladders >= 4)) {
                    setWorkPhase(savedPhase);
                    IntelligentVillagers.LOGGER.debug("Miner {} NEEDS: Restored workPhase to {} after needs/morning", getId(), workPhase);
                } else {
                    IntelligentVillagers.LOGGER.debug("Miner {} NEEDS: NOT restoring phase {} - missing materials (pickaxe={}, ladders={})",
                        getId(), savedPhase, equippedPickaxe != null, ladders);
                }
            } else {
                if (tick200) {
                    IntelligentVillagers.LOGGER.debug("Miner {} NEEDS: Resuming work (workPhase={}, savedPhase={}, active={}, start={})", 
                        getId(), workPhase, savedPhase, active, start != null);
                }
            }
        }

        if (recalling && recallTarget != null) {
            drillWorkController.pauseForSchedule();
            cancelMining();
            
            // The cooldown also delays a recall. Recall resets the phase to 0 before leaving the
            // shaft.
            if (cooldown > 0) { cooldown--; return; }
            
            if (workPhase != 0) {
                setWorkPhase(0);
                progressed = 0;
            }
            
            boolean inShaftForRecall = start != null && blockPosition().getY() < start.getY();
            boolean needsToExit = inShaftForRecall || isExitingShaft;
            
            if (needsToExit) {
                if (climbOutOfShaft()) {
                    return;
                }
            } else {
                isExitingShaft = false;
                isDescendingShaft = false;
                isActivelyClimbing = false;
                setClimbingState(false);
                shaftExitTicks = 0;
            }
            setNoGravity(false);
            
            double dist = blockPosition().distSqr(recallTarget);
            // distSqr is squared, so 4.0 means within 2 blocks.
            if (dist > 4.0) {
                double linearDist = Math.sqrt(dist);
                SmartNavigationManager recallNav = getSmartNavigation();
                // Re-issues the path only when the target changed or navigation stopped, so the
                // path is not restarted every tick.
                if (!recallTarget.equals(recallNav.getCurrentTarget()) || !recallNav.isNavigating()) {
                    smartNavigateTo(recallTarget);
                    IntelligentVillagers.LOGGER.debug("Miner {} RECALL: Using SmartNav to reach target at {} (dist={})", 
                        getId(), recallTarget.toShortString(), String.format("%.1f", linearDist));
                }
                // Smart navigation is stepped every 5 ticks instead of every tick.
                if (tickCount % 5 == 0) {
                    tickSmartNavigation();
                }
                recallStuckTicks++;
                // A single counter, never reset here, so a long walk over 200 ticks also ends in a
                // teleport.
                if (recallStuckTicks > 200) {
                    BlockPos teleportTarget = recallTarget;
                    teleportTo(teleportTarget.getX() + 0.5, teleportTarget.getY(), teleportTarget.getZ() + 0.5);
                    // Clears the fall distance so the teleport out of the shaft does not deal fall
                    // damage.
                    this.fallDistance = 0.0f;
                    clearMinerShaftData(true);
                    stopSmartNavigation();
                    IntelligentVillagers.LOGGER.info("Miner {} RECALL: Teleported to mine block after stuck timeout - all shaft state cleared", getId());
                    return;
                }
            } else {
                clearMinerShaftData(true);
                stopSmartNavigation();
                IntelligentVillagers.LOGGER.info("Miner {} RECALL: Arrived at mine block, recall complete - all shaft state cleared", getId());
            }
            return;
        } else if (recalling && recallTarget == null) {
            recalling = false;
            recallStuckTicks = 0;
            if (!active && mineBlockPos != null) {
                IntelligentVillagers.LOGGER.info("Miner {} RECALL CLEANUP: Stale recall cleared, attempting self-recovery", getId());
                tryAutoReassignShaft();
            }
        }
        
        if (!active && !recalling && mineBlockPos != null) {
            if (tickCount % 100 == 0) {
                IntelligentVillagers.LOGGER.info("Miner {} RECOVERY: Inactive orphaned miner with mineBlockPos={}, attempting self-recovery", 
                    getId(), mineBlockPos.toShortString());
                tryAutoReassignShaft();
            }
            // tryAutoReassignShaft may set active. Otherwise the miner waits here and retries
            // every 100 ticks.
            if (!active) return;
        }

        if (!active) {
            drillWorkController.pauseForSchedule();
            cancelMining();
            return;
        }

        // True means the drill controller handled this tick, so manual mining is cancelled and
        // phases are skipped.
        if (drillWorkController.tick()) {
            cancelMining();
            return;
        }

        if (start == null) {
            if (workPhase > 0) {
                if (tick200) {
                    IntelligentVillagers.LOGGER.debug("Miner {} NO START: resetting workPhase from {} to 0", getId(), workPhase);
                }
                setWorkPhase(0);
            }
            if (mineBlockPos != null) {
                if (tick200) {
                    IntelligentVillagers.LOGGER.debug("Miner {} NO START: running gathering phase, mineBlockPos={}", getId(), mineBlockPos.toShortString());
                }
                tickGatheringPhase();
            } else {
                if (tick200) {
                    IntelligentVillagers.LOGGER.debug("Miner {} NO START: waiting, no mineBlockPos assigned", getId());
                    reportMissingItem("Mine Block Assignment - Please assign this miner to a Mine");
                }
                cooldown = 40;
            }
            return;
        }
        
        // Supply and station default to the shaft start when unset.
        if (supply == null) supply = start.immutable();
        if (stationPos == null) stationPos = start.immutable();

        if (assignedMinePos != null && tickCount % 60 == 0) {
            updateMinePosition();
        }

        if (tickCount % 5 == 0) collectNearbyItems();
        if (tickCount % 10 == 0) tickSelfUnload();
        // Counters are synced whenever marked dirty, and also every 200 ticks.
        if (countersDirty || tickCount % 200 == 0) {
            syncCountersFromInventory();
            countersDirty = false;
            updateMissingMaterialsDisplay();
            if (getLadderHelper().hasPlacedLadders()) {
                getLadderHelper().verifyPlacedLadders();
            }
        }
        if (tickCount % 400 == 0) reportSupplyStatus();
        if (shaftId == null && tick100 && (workPhase == 1 || workPhase == 2)) registerShaftIfNeeded();
        if (shaftId != null && tick100 && workPhase == 2) reportShaftProgress();
        if (shaftId != null && tick100 && workPhase == 0) syncStopBlocksFromShaftData();
        // Checks for missing materials only when counters are in sync, so stale counts do not
        // trigger false reports.
        if (!countersDirty && tickCount % 100 == 0) {
            checkAndHandleMissingMaterials();
        }
        if (cooldown > 0) { 
            cooldown--; 
            if (tick200) {
                IntelligentVillagers.LOGGER.debug("Miner {} BLOCKED: cooldown={}", getId(), cooldown);
            }
            return; 
        }
        if ((workPhase == 1 || workPhase == 2) && handleSelfProtectionFromFluid()) {
            if (tick200) {
                IntelligentVillagers.LOGGER.debug("Miner {} BLOCKED: handleSelfProtectionFromFluid", getId());
            }
            return;
        }
        if (checkAndHandlePendingUpgrades()) {
            if (tick200) {
                IntelligentVillagers.LOGGER.debug("Miner {} BLOCKED: checkAndHandlePendingUpgrades", getId());
            }
            return;
        }
        if (isSelfUnloading) {
            if (tick200) {
                IntelligentVillagers.LOGGER.debug("Miner {} EXECUTING: self-unloading (workPhase paused)", getId());
            }
            return;
        }

        if (tick200) {
            IntelligentVillagers.LOGGER.debug("Miner {} EXECUTING: workPhase={}", getId(), workPhase);
        }
        
        // Guard for a null start, repeated before the switch.
        if (workPhase > 0 && start == null) {
            IntelligentVillagers.LOGGER.warn("Miner {} SAFETY: workPhase={} but start==null, resetting to gathering", getId(), workPhase);
            setWorkPhase(0);
            cancelMining();
        }

        switch (workPhase) {
            case 0 -> tickGatheringPhase();
            case 1 -> tickShaftPhase();
            case 2 -> tickTunnelPhase();
            case 3 -> tickResupplyPhase();
            case 4 -> tickPalletAreaPhase();
            default -> {
                IntelligentVillagers.LOGGER.warn("Miner {} SAFETY: Invalid workPhase={}, resetting to 0", getId(), workPhase);
                setWorkPhase(0);
                cancelMining();
            }
        }
    }

}
