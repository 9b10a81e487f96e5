/*
 * Runs the miner's resupply phase one tick at a time. Each tick first lets an in-progress shaft
 * climb or descent finish, and forces a phase change once a stall counter passes its limit. It
 * then reads the shaft's transport level from the mine block entity and compares the miner's stock
 * against thresholds for that level. With enough stock it sends the miner back down to mine or
 * tunnel; otherwise it climbs out, walks to the first chest found and collects from it. The only
 * state here is the stall counter, which enter, exit and reset zero; navigation flags and phase
 * live on the miner entity.
 */
package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;

public class MinerResupplyLogic implements MinerSubsystem {
    private final MinerEntity miner;

    /**
     * Stall limit counted in calls to tick; the escape fires on the first tick the counter is
     * above this value, so 3601 counted ticks without shaft progress.
     */
    private static final int RESUPPLY_TIMEOUT = 3600;
    /**
     * Zeroed by enter, exit, reset, the timeout escape itself, and any tick where a shaft climb or
     * descent call stops reporting work.
     */
    private int resupplyTickCounter = 0;

    public MinerResupplyLogic(MinerEntity miner) {
        this.miner = miner;
    }

    @Override
    public void enter() {
        // Clear all navigation flags when entering resupply phase
        miner.setResupplyUsingSmartNav(false);
        // Clearing the chest target and approach state keeps a target left by an earlier visit
        // from steering this phase.
        miner.setResupplyTargetChest(null);
        miner.clearBlockWorkApproachPublic();
        resupplyTickCounter = 0;
    }

    @Override
    public void exit() {
        miner.setResupplyUsingSmartNav(false);
        miner.setResupplyTargetChest(null);
        miner.clearBlockWorkApproachPublic();
        resupplyTickCounter = 0;
    }

    @Override
    public void tick() {
        BlockPos start = miner.getStart();
        if (start == null) {
            miner.setWorkPhase(0);
            miner.cancelMiningPublic();
            return;
        }

        if (miner.isExitingShaftFlag()) {
            // A tick handled by the climb returns before the counter is incremented, so shaft
            // travel never counts toward the timeout.
            if (miner.climbOutOfShaftPublic()) return;
            // Reset RESUPPLY_TIMEOUT while exiting shaft — this is progress!
            resupplyTickCounter = 0;
        }
        if (miner.isDescendingShaft()) {
            if (miner.descendIntoShaftPublic()) return;
            // Reset RESUPPLY_TIMEOUT while descending shaft — this is progress!
            resupplyTickCounter = 0;
        }

        // Timeout escape: if stuck in RESUPPLY for too long, force phase transition
        resupplyTickCounter++;
        // Escape targets are chosen in order: unloaded mine or still-missing required stone goes
        // to gathering (0); a stored return phase of 4 clears the stone requirement and resumes
        // tunneling; an existing station resumes mining (2); else phase 1. For example, a loaded
        // mine, no stone requirement, return phase 2 and a created station gives phase 2.
        if (resupplyTickCounter > RESUPPLY_TIMEOUT) {
            IntelligentVillagers.LOGGER.warn(
                "Miner {} RESUPPLY_TIMEOUT: Stuck for {} ticks, forcing return to work",
                miner.getId(), resupplyTickCounter);

            miner.setResupplyUsingSmartNav(false);
            miner.setResupplyTargetChest(null);
            miner.stopSmartNavigation();

            BlockPos minePos = miner.getMineBlockPos();
            // A null mine position skips this check and falls through to the later conditions.
            if (minePos != null && !miner.level().isLoaded(minePos)) {
                miner.setWorkPhase(0); // GATHERING
            } else if (miner.isStoneResupplyRequired() && !miner.hasStoneInInventoryPublic()) {
                miner.setWorkPhase(0); // GATHERING
            } else if (miner.getStoneResupplyReturnPhase() == 4) {
                miner.clearStoneResupplyRequirement();
                miner.setWorkPhase(4); // TUNNELING
            } else if (miner.isStationCreated()) {
                miner.setWorkPhase(2); // MINING
            } else {
                miner.setWorkPhase(1); // MOVING_TO_START
            }
            // The 20-tick cooldown and zeroed counter give the new phase a fresh start before any
            // later timeout.
            miner.setCooldown(20);
            resupplyTickCounter = 0;
            return;
        }

        // goalY is the shaft-bottom height the miner descends toward; surfaceY is the start
        // block's height.
        int goalY = start.getY() + miner.getTargetDepth();
        int surfaceY = start.getY();
        int currentY = miner.blockPosition().getY();

        // Safety: fix noGravity if at or near surface during resupply
        if (currentY >= surfaceY - 2 && miner.isNoGravity()) {
            // Anything within two blocks below the surface counts; with surfaceY 64, any Y of 62
            // or higher clears noGravity, and zeroing velocity stops leftover motion from carrying
            // the miner on.
            miner.setNoGravity(false);
            miner.setDeltaMovement(0, 0, 0);
            if (miner.isTick100()) {
                IntelligentVillagers.LOGGER.debug("Miner {} RESUPPLY: Fixed noGravity at surface (y={}, surfaceY={})",
                    miner.getId(), currentY, surfaceY);
            }
        }

        // Check materials from shaft transport level and equipped pickaxe.
        int tLevel = 0;
        String resupShaftId = miner.getShaftId();
        BlockPos resupMinePos = miner.getMineBlockPos();
        // Without both a shaft id and a mine position, tLevel stays 0 and only torches and a
        // pickaxe matter.
        if (resupShaftId != null && resupMinePos != null) {
            // An unloaded mine or a missing MineBlockEntity waits 20 ticks; the stall counter has
            // already been incremented, so these waits still count toward the timeout.
            if (!miner.level().isLoaded(resupMinePos)) {
                miner.setCooldown(20);
                return;
            }
            BlockEntity resupBE = miner.level().getBlockEntity(resupMinePos);
            if (!(resupBE instanceof MineBlockEntity resupMine)) {
                miner.setCooldown(20);
                return;
            }
            // tLevel picks a threshold set below: 0 is torches only, 1 adds a horse cart, 2 adds
            // rails, powered rails and redstone torches, and any other value is handled by the
            // conveyor-belt branch.
            tLevel = resupMine.getShaftTransportLevel(resupShaftId);
        }
        boolean hasPickaxe = miner.getEquippedPickaxe() != null;
        int torches = miner.getTorches();
        int rails = miner.getRails();
        int poweredRails = miner.getPoweredRails();
        int redstoneTorches = miner.getRedstoneTorches();
        int conveyorBelts = miner.getConveyorBelts();
        boolean stoneResupplyRequired = miner.isStoneResupplyRequired();
        boolean hasStoneNow = miner.hasStoneInInventoryPublic();
        int stoneResupplyReturnPhase = miner.getStoneResupplyReturnPhase();

        // "enough" means a full load, for example 16 rails, 8 torches, 4 powered rails and 4
        // redstone torches at level 2; "minimalEnough" is the lower bar that still lets the miner
        // go back to work.
        boolean enough;
        boolean minimalEnough;

        if (tLevel == 0) {
            enough = torches >= 8 && hasPickaxe;
            minimalEnough = torches >= 2 && hasPickaxe;
        } else if (tLevel == 1) {
            // A cart counts as present if the miner has one or holds a cart id other than -1.
            boolean resupHasCart = miner.getHasHorseCart() || miner.getHorseCartId() != -1;
            enough = torches >= 8 && hasPickaxe && resupHasCart;
            minimalEnough = torches >= 2 && hasPickaxe && resupHasCart;
        } else if (tLevel == 2) {
            enough = rails >= 16 && torches >= 8 && poweredRails >= 4 && redstoneTorches >= 4 && hasPickaxe;
            minimalEnough = rails >= 4 && torches >= 2 && poweredRails >= 1 && redstoneTorches >= 1 && hasPickaxe;
        } else {
            enough = conveyorBelts >= 16 && torches >= 8 && hasPickaxe;
            minimalEnough = conveyorBelts >= 4 && torches >= 2 && hasPickaxe;
        }

        // CRITICAL: At minimum level, check transport-specific items
        boolean hasCriticalTransportItems = switch (tLevel) {
            case 1 -> miner.getHasHorseCart() || miner.getHorseCartId() != -1;
            case 2 -> rails >= 4 && poweredRails >= 1 && redstoneTorches >= 1;
            case 3 -> conveyorBelts >= 4;
            default -> true;
        };

        // If we already have the pickaxe and critical transport items, consider minimal materials sufficient
        if (!minimalEnough && hasPickaxe && hasCriticalTransportItems) {
            // Torches never block the minimal check: with a pickaxe, level 0 always passes because
            // its critical set is empty. At level 2, 4 rails, 1 powered rail, 1 redstone torch and
            // 0 torches also pass.
            minimalEnough = true;
            if (miner.isTick200()) {
                IntelligentVillagers.LOGGER.debug(
                    "Miner {} RESUPPLY: Fallback hasMinimalMaterials=true (has pickaxe, missing other items at level {}; torches={}, rails={}, poweredRails={}, redstoneTorches={})",
                    miner.getId(), tLevel, torches, rails, poweredRails, redstoneTorches);
            }
        }

        // A pending stone request overrides every threshold, so the miner keeps looking for
        // supplies until stone is in its inventory.
        if (stoneResupplyRequired && !hasStoneNow) {
            enough = false;
            minimalEnough = false;
        }

        if (miner.isTick200()) {
            // Horizontal distance to the centre of the start block, used only for the log line.
            double distToStart = Math.sqrt(
                Math.pow(miner.getX() - (start.getX() + 0.5), 2) +
                Math.pow(miner.getZ() - (start.getZ() + 0.5), 2)
            );
            IntelligentVillagers.LOGGER.debug(
                "Miner {} RESUPPLY_CHECK: tLevel={}, T={}, R={}, PR={}, RT={}, CB={}, pickaxe={}, enough={}, minimal={}, Y={}, surfY={}, goalY={}, exiting={}, distToStart={}",
                miner.getId(), tLevel, torches, rails, poweredRails, redstoneTorches, conveyorBelts, hasPickaxe, enough, minimalEnough,
                currentY, surfaceY, goalY, miner.isExitingShaftFlag(),
                String.format("%.1f", distToStart)
            );
        }

        // If materials are already sufficient, skip all warehouse navigation
        if (enough || minimalEnough) {
            // The stone requirement is cleared only here, once stone is actually held; otherwise
            // the earlier override would have kept both flags false.
            if (stoneResupplyRequired && hasStoneNow) {
                miner.clearStoneResupplyRequirement();
            }

            // Materials OK — just descend and resume mining
            miner.setResupplyUsingSmartNav(false);
            miner.setResupplyTargetChest(null);
            miner.stopSmartNavigation();

            // First make sure we descend to shaft bottom before continuing
            if (currentY > goalY + 2) {
                // Not close enough to target, continue descending
                if (miner.descendIntoShaftPublic()) return;
                // Re-read position after descent tick
                currentY = miner.blockPosition().getY();
                // If the descent call stops reporting work while the miner is still more than two
                // blocks above goalY, it gives up and gathers. For example, with goalY 30 and the
                // miner stuck at Y 35, it goes to phase 0 with a 40-tick cooldown.
                if (miner.blockPosition().getY() > goalY + 2) {
                    // Still not close enough, fall back to gathering
                    miner.setWorkPhase(0); // GATHERING
                    miner.setCooldown(40);
                    return;
                }
            }

            // Now at shaft bottom or close enough — continue with mining
            if (currentY <= goalY + 2) {
                // Every navigation path is stopped, shaft, smart and vanilla, so no leftover path
                // pulls the miner away from the shaft bottom when the work phase starts.
                miner.setShaftUsingSmartNav(false);
                miner.setResupplyUsingSmartNav(false);
                miner.stopSmartNavigation();
                miner.getNavigation().stop();
                miner.clearBlockWorkApproachPublic();
                // A stored return phase of 4 resumes tunneling; any other stored value resumes
                // mining (phase 2).
                miner.setWorkPhase(stoneResupplyReturnPhase == 4 ? 4 : 2);
                miner.validateMinecartPublic();
                miner.setCooldown(10);

                // The status message tells a full resupply apart from returning on the minimal
                // bar, and lists the counts in the second case.
                if (enough) {
                    miner.reportStatusPublic("Resupply complete, returning to mining");
                } else {
                    miner.reportStatusPublic("Returning with supplies: R:" +
                        rails + " T:" + torches + " PR:" + poweredRails + " RT:" + redstoneTorches);
                }
            }
            // This branch always ends the tick, even if the miner is still above the bottom and
            // waiting on descent.
            return;
        }

        // With too little stock, the miner leaves the shaft first; while the climb is still in
        // progress, the chest search below does not run.
        if (miner.climbOutOfShaftPublic()) return;

        // Find a chest with materials near the supply first (within 20 blocks), then near the mine and start
        BlockPos chestWithMaterials = null;
        // Search order is the supply point within 20 blocks, the mine within 25, the start within
        // 25, and then the whole warehouse. The start search is skipped when the start equals the
        // mine position, because it would repeat the previous search.
        BlockPos supplyPos = miner.getSupply();
        if (supplyPos != null) {
            chestWithMaterials = miner.findNearestChestWithMaterialsPublic(supplyPos, 20);
        }
        if (chestWithMaterials == null && (resupMinePos != null)) {
            chestWithMaterials = miner.findNearestChestWithMaterialsPublic(resupMinePos, 25);
        }
        if (chestWithMaterials == null && start != null) {
            if (resupMinePos == null || !start.equals(resupMinePos)) {
                chestWithMaterials = miner.findNearestChestWithMaterialsPublic(start, 25);
            }
        }
        // Warehouse-wide search as last resort
        if (chestWithMaterials == null) {
            chestWithMaterials = miner.findWarehouseWithMaterialsPublic();
        }

        if (chestWithMaterials != null) {
            // Until the miner stands at the chest, each tick re-issues navigation and records
            // whether smart navigation took the request. The chest is re-searched every tick, so
            // the target can change while walking.
            if (!miner.isAtBlockWorkTargetPublic(chestWithMaterials)) {
                SmartNavigationManager snav = miner.getSmartNavigation();
                if (miner.isTick100()) {
                    IntelligentVillagers.LOGGER.debug(
                        "Miner {} RESUPPLY_NAV: pos={}, chestPos={}, usingSmartNav={}, smartState={}, isNav={}, hasFailed={}, hasArrived={}",
                        miner.getId(),
                        miner.blockPosition().toShortString(),
                        chestWithMaterials.toShortString(),
                        miner.isResupplyUsingSmartNav(),
                        snav != null ? snav.getState() : "null",
                        snav != null && snav.isNavigating(),
                        snav != null && snav.hasFailed(),
                        snav != null && snav.hasArrived()
                    );
                }
                miner.setResupplyTargetChest(chestWithMaterials);
                miner.setResupplyUsingSmartNav(miner.navigateToBlockWorkTargetPublic(chestWithMaterials, 1.0));
                miner.setCooldown(10);
                return;
            }

            if (miner.isTick100()) {
                IntelligentVillagers.LOGGER.debug(
                    "Miner {} RESUPPLY_COLLECT: At chest {}, collecting items",
                    miner.getId(), chestWithMaterials.toShortString()
                );
            }
            // Navigation state is dropped before collecting so the next tick starts without a
            // chest target.
            miner.setResupplyUsingSmartNav(false);
            miner.setResupplyTargetChest(null);
            miner.clearBlockWorkApproachPublic();

            miner.collectFromChestAtPublic(chestWithMaterials);
            // Syncing the counters from the inventory lets the next tick's threshold check see the
            // collected items.
            miner.syncCountersFromInventoryPublic();

            miner.setCooldown(10);
        } else {
            miner.setResupplyUsingSmartNav(false);
            miner.setResupplyTargetChest(null);
            if (minimalEnough) {
                // Have minimal materials, continue mining
                miner.setWorkPhase(2);
                miner.validateMinecartPublic();
                miner.setCooldown(10);
                miner.reportStatusPublic("No more supplies found, continuing with: R:" +
                    rails + " T:" + torches + " PR:" + poweredRails + " RT:" + redstoneTorches);
            } else {
                // Missing minimal materials — report needs periodically
                if (miner.isTick200()) {
                    // Logging and the needs report happen only on 200-tick boundaries, but the
                    // switch to gathering happens every time this branch runs.
                    IntelligentVillagers.LOGGER.debug(
                        "Miner {} RESUPPLY: No supplies found and missing critical materials, transitioning to GATHERING phase",
                        miner.getId()
                    );
                    miner.reportResupplyNeedsPublic();
                }

                miner.setWorkPhase(0); // GATHERING
                // Gathering navigation state is cleared so gathering starts its own chest search
                // rather than reusing an old one.
                miner.setGatheringUsingSmartNav(false);
                miner.setGatheringTargetChest(null);
                miner.setCooldown(40);
            }
        }
    }

    @Override
    public void reset() {
        // Same cleanup as enter and exit, so reusing this object after a reset starts with no
        // target and a zero counter.
        miner.setResupplyUsingSmartNav(false);
        miner.setResupplyTargetChest(null);
        miner.clearBlockWorkApproachPublic();
        resupplyTickCounter = 0;
    }
}
