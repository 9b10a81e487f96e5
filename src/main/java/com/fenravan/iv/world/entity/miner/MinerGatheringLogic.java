package com.fenravan.iv.world.entity.miner;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.world.entity.MinerEntity;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Gathering logic for a miner.
 * <p>
 * Handles the GATHERING state: checks which materials are still missing, looks for chests
 * with those materials and navigates to them, and moves on to WORK once the requirements are met.
 * </p>
 *
 * <h3>Responsibilities:</h3>
 * <ul>
 *   <li>Scan for nearby chests with required materials</li>
 *   <li>Navigate to chests using smart or basic navigation</li>
 *   <li>Collect required items from chests</li>
 *   <li>Transition from GATHERING to WORK when materials are complete</li>
 * </ul>
 */
public class MinerGatheringLogic implements MinerSubsystem {

    private final MinerEntity miner;

    /** Ticks spent waiting in GATHERING with no chest found and nowhere else to go. */
    private int starvationTicks = 0;
    /** ~5 minutes (at 20 TPS) with no delivery -> assume chest contents will not arrive and deactivate. */
    private static final int GATHERING_STARVATION_TIMEOUT = 6000;

    private long lastReportTick = 0;

    // ═══════════════════════════════════════════════════════════════════════════
    // CONSTRUCTOR
    // ═══════════════════════════════════════════════════════════════════════════

    public MinerGatheringLogic(MinerEntity miner) {
        this.miner = miner;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // MinerSubsystem INTERFACE IMPLEMENTATION
    // ═══════════════════════════════════════════════════════════════════════════

    @Override
    public void enter() {
        miner.setGatheringUsingSmartNav(false);
        miner.setGatheringTargetChest(null);
        starvationTicks = 0;
    }

    @Override
    public void exit() {
        miner.setGatheringUsingSmartNav(false);
        miner.setGatheringTargetChest(null);
        miner.stopSmartNavigation();
        starvationTicks = 0;
    }

    @Override
    public void tick() {
        // The 50-tick debug cadence is computed here from tickCount; the 100- and 200-tick flags
        // come from the miner so status and missing-item reports share its timing.
        boolean tick50 = (miner.tickCount % 50 == 0);
        boolean tick100 = miner.isTick100();
        boolean tick200 = miner.isTick200();

        // ============================================================
        // REPORT ENTRY STATE (every 50 ticks)
        // ============================================================
        if (tick50) {
            IntelligentVillagers.LOGGER.debug("Miner {} GATHERING_ENTRY: shaftId={}, start={}, stationCreated={}, palletAreaStart={}, pickaxe={}, ladders={}, pallets={}, active={}",
                miner.getId(),
                miner.getShaftId(),
                miner.getStart() != null ? miner.getStart().toShortString() : "null",
                miner.isStationCreated(),
                miner.getPalletAreaStart() != null ? miner.getPalletAreaStart().toShortString() : "null",
                miner.getEquippedPickaxe() != null,
                miner.getLadders(),
                miner.getMinerContainerPallets(),
                miner.isActive());
        }

        // SAFETY: Reset noGravity if left floating outside of shaft climbing
        if (miner.isNoGravity() && !miner.isInShaftClimbing()) {
            miner.setNoGravity(false);
            IntelligentVillagers.LOGGER.debug("Miner {} GATHERING: Reset noGravity to false (was floating)", miner.getId());
        }

        // ============================================================
        // CHECK IF BELOW SHAFT SURFACE - Need to climb up before gathering
        // ============================================================
        BlockPos effectiveStart = miner.getEffectiveStartPos();
        if (effectiveStart != null) {
            int surfaceY = effectiveStart.getY();
            int currentY = miner.blockPosition().getY();

            // Horizontal distance to the shaft center (for logging)
            double shaftCenterX = effectiveStart.getX() + 0.5;
            double shaftCenterZ = effectiveStart.getZ() + 0.5;
            double distToShaft = Math.sqrt(
                Math.pow(miner.getX() - shaftCenterX, 2) +
                Math.pow(miner.getZ() - shaftCenterZ, 2));

            // If below shaft surface, climb up!
            if (miner.isBelowShaftSurface()) {
                if (tick100) {
                    IntelligentVillagers.LOGGER.debug("Miner {} GATHERING: Below shaft surface at Y={} (dist={}), exiting to Y={}",
                        miner.getId(), currentY, String.format("%.1f", distToShaft), surfaceY);
                }
                // Set exiting flag and call climbOutOfShaft
                miner.setExitingShaftFlag(true);
                // Returning while the climb is in progress keeps the miner from walking to chests
                // from inside the shaft; the climb flags are cleared only once this call reports
                // the surface was reached, so a later state does not inherit a stale exiting or
                // descending flag.
                boolean stillClimbing = miner.climbOutOfShaftPublic();
                if (stillClimbing) {
                    // Still climbing - return and wait
                    return;
                }
                // Reached surface - clear flags and continue with normal gathering logic
                miner.setExitingShaftFlag(false);
                miner.setDescendingShaft(false);
                miner.setActivelyClimbing(false);
                // Continue below to normal chest-finding logic
            }
        }

        // Check for missing required materials
        int transportLevel = 0, unloadLevel = 0;
        if (miner.getShaftId() != null && miner.getMineBlockPos() != null) {
            // Reading the block entity of an unloaded chunk would force or fail a load, so the
            // miner just waits a second (20 ticks) and retries rather than guessing the tiers as
            // 0.
            if (!miner.level().isLoaded(miner.getMineBlockPos())) {
                miner.setCooldown(20);
                return;
            }
            BlockEntity blockEntity = miner.level().getBlockEntity(miner.getMineBlockPos());
            // If the mine block is gone or replaced, tier levels are unknown; waiting avoids
            // deciding requirements against default tiers of 0.
            if (!(blockEntity instanceof MineBlockEntity mine)) {
                miner.setCooldown(20);
                return;
            }
            transportLevel = mine.getShaftTransportLevel(miner.getShaftId());
            unloadLevel = mine.getShaftUnloadStationLevel(miner.getShaftId());
        }

        // REQUIREMENTS:
        // - Ladders: target depth + 10 (none once the station is created)
        // - Torches: 16
        // - Pallets: the count required for resume, otherwise 1 for a new shaft and 0 once the station is created
        // - Transport/unload: infrastructure items per tier
        int requiredLadders      = miner.isStationCreated() ? 0 : Math.abs(miner.getTargetDepth()) + 10; // Match shaft depth + buffer; skip when the station is already created
        int minimumLadders       = miner.isStationCreated() ? 0 : 8; // Minimum to start digging without forcing a full restock; skip once the station is created
        int requiredTorches      = 16;
        int requiredPallets      = miner.getPalletContainersRequiredForResume();
        // A non-positive resume count falls back to 1 pallet for a new shaft and none once the
        // station exists, so a finished station never blocks on pallets.
        if (requiredPallets <= 0) requiredPallets = miner.isStationCreated() ? 0 : 1;
        // Only one pallet is needed to begin; the full count is still checked separately for a
        // resume further below.
        int minimumPallets       = (requiredPallets > 0) ? 1 : 0; // Start digging with at least 1 pallet

        int sp = miner.getSpecialRole();
        boolean hasStation = miner.isStationCreated();
        boolean hasHorseCart = miner.getHorseCartId() != -1;
        boolean hasMinecart = miner.getMinecartId() != -1;
        boolean needsMore = false;
        boolean hasMiningItems = false;

        // Role 0: pickaxe + ladders + torches + containerPallets + per-tier transport and unload items.
        if (sp == 0) {
            needsMore = (miner.getEquippedPickaxe() == null ||
                miner.getLadders() < requiredLadders || miner.getTorches() < requiredTorches || miner.getMinerContainerPallets() < requiredPallets);
            needsMore |= needsTransportInfrastructure(transportLevel) || needsUnloadInfrastructure(unloadLevel);
        } else if (sp == 1) {
            // Role 1: depends on transport level
            if (transportLevel == 0) { // Basic
                needsMore = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders ||
                    miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
            } else if (transportLevel == 1) { // Horse cart
                // An already spawned cart, shown by an id other than -1, satisfies the tier on its
                // own; otherwise both the cart item and at least one saddle are needed.
                boolean hasHorseItems = hasHorseCart || (miner.getHasHorseCart() && miner.getSaddles() >= 1);
                hasMiningItems = true;
                boolean needsMiningItems = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders ||
                    miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
                needsMore = !hasHorseItems || needsMiningItems;
            } else if (transportLevel == 2) { // Minecart
                int minRails = 32, minPoweredRails = 4, minRedstone = 4, minStopBlocks = 1;
                // Full minecart targets are 32 rails, 4 powered rails, 4 redstone torches and 1
                // stop block, while the minimum path later accepts 8, 1, 1 and 1.
                boolean hasInfrastructure = (miner.getRails() >= minRails && miner.getPoweredRails() >= minPoweredRails &&
                    (hasMinecart || miner.getHasChestMinecart()) && miner.getRedstoneTorches() >= minRedstone &&
                    miner.getMinerStopBlocks() >= minStopBlocks);
                hasMiningItems = true;
                boolean needsMiningItems = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders || miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
                needsMore = !hasInfrastructure || needsMiningItems;
            } else if (transportLevel == 3) { // Conveyors
                int minConveyors = 32, minStopBlocks = 1;
                boolean hasAdvanced = (miner.getConveyorBelts() >= minConveyors && miner.getMinerStopBlocks() >= minStopBlocks);
                hasMiningItems = true;
                boolean needsMiningItems = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders || miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
                needsMore = !hasAdvanced || needsMiningItems;
            }
        } else if (sp == 2) {
            // Role 2: depends on unload station level
            if (unloadLevel == 0) { // Basic
                needsMore = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders ||
                    miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
            } else if (unloadLevel == 1) { // Primitive crane
                // Once the station is created the crane is already placed, so the item count no
                // longer matters; the same applies to the other unload tiers.
                boolean hasCrane = hasStation || (miner.getPrimitiveUnloadCranes() >= 1);
                hasMiningItems = true;
                boolean needsMiningItems = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders ||
                    miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
                needsMore = !hasCrane || needsMiningItems;
            } else if (unloadLevel == 2) { // Miner unload block
                boolean hasMinerUnloadBlock = hasStation || (miner.getMinerUnloadBlocks() >= 1);
                hasMiningItems = true;
                boolean needsMiningItems = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders ||
                    miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
                needsMore = !hasMinerUnloadBlock || needsMiningItems;
            } else if (unloadLevel == 3) { // Robotic unload station
                boolean hasAdvancedStation = hasStation || (miner.getRoboticUnloadStations() >= 1);
                hasMiningItems = true;
                boolean needsMiningItems = (miner.getEquippedPickaxe() == null ||
                    miner.getLadders() < requiredLadders ||
                    miner.getTorches() < requiredTorches ||
                    miner.getMinerContainerPallets() < requiredPallets);
                needsMore = !hasAdvancedStation || needsMiningItems;
            }
        }

        // STONE RESUPPLY: If flag is set, check for stone
        if (miner.isStoneResupplyRequired() && !miner.hasStoneInInventoryPublic()) {
            needsMore = true;
        }

        // Clear stone resupply requirement if we successfully have stone
        if (miner.isStoneResupplyRequired() && miner.hasStoneInInventoryPublic()) {
            miner.clearStoneResupplyRequirement();
        }

        // Full requirements met: the miner leaves GATHERING this tick once a start position is
        // known.
        if (!needsMore) {
            // All requirements met - ensure we have a Start position before digging
            // If shaftId is set, try to get Start from registry
            if (miner.getStart() == null && miner.getShaftId() != null && miner.level() instanceof ServerLevel sl) {
                ShaftRegistry reg = ShaftRegistry.get(sl);
                if (reg != null) {
                    ShaftRegistry.ShaftProgress prog = reg.getShaftProgress(miner.getShaftId());
                    if (prog != null && prog.startPos != null) {
                        miner.setStart(prog.startPos.immutable());
                        IntelligentVillagers.LOGGER.debug("Miner {} loaded start position from ShaftRegistry: {}",
                            miner.getId(), prog.startPos);
                    }
                }
            }

            // Without a start there is nothing to dig from, so the miner stays in GATHERING and
            // repeats the request every 200 ticks, retrying every 3 seconds.
            if (miner.getStart() == null) {
                if (tick200) {
                    miner.reportMissingItemPublic("Shaft Start Position - Please set via UI");
                }
                miner.setCooldown(60);
                return;
            }
            // A pallet area counts if set either on the shaft or locally
            BlockPos shaftPalletStart = miner.getShaftPalletAreaStart();
            BlockPos localPalletStart = miner.getPalletAreaStart();
            boolean hasPalletArea = shaftPalletStart != null || localPalletStart != null;

            IntelligentVillagers.LOGGER.debug("Miner {} GATHERING->WORK: needsMore=false, checking transition (stationCreated={}, shaftPallet={}, localPallet={})",
                miner.getId(),
                miner.isStationCreated(),
                shaftPalletStart != null ? shaftPalletStart.toShortString() : "null",
                localPalletStart != null ? localPalletStart.toShortString() : "null");
            // If station exists and pallet area is set, go directly to the pallet phase
            if (miner.isStationCreated() && hasPalletArea) {
                // Both branches pick phase 4; the pallet phase itself handles a miner that arrives
                // with zero pallets.
                if (miner.getMinerContainerPallets() > 0) {
                    // Have pallets to place - transition to pallet phase which handles placement
                    miner.setWorkPhase(4); // Pallet phase
                    IntelligentVillagers.LOGGER.debug("Miner {} TRANSITION: workPhase=0->4 (pallet phase), have {} pallets",
                        miner.getId(), miner.getMinerContainerPallets());
                } else {
                    // No pallets - go to get more
                    miner.setWorkPhase(4); // Still go to pallet phase, it will handle missing pallets
                    IntelligentVillagers.LOGGER.debug("Miner {} TRANSITION: workPhase=0->4 (pallet phase, 0 pallets - will request more)",
                        miner.getId());
                }
            } else {
                // No station or no pallet area - do normal shaft digging
                miner.setWorkPhase(1); // Shaft phase
                IntelligentVillagers.LOGGER.debug("Miner {} TRANSITION: workPhase=0->1 (shaft phase)", miner.getId());
            }
            // Navigation state is cleared before the phase change takes effect so a chest target
            // from gathering does not steer the miner during WORK.
            miner.setGatheringUsingSmartNav(false);
            miner.setGatheringTargetChest(null);
            miner.stopSmartNavigation();

            // Register shaft in shaft system
            miner.registerShaftIfNeededPublic();

            if (tick100) {
                String transportInfo = switch (transportLevel) {
                    case 0 -> "basic (self-unload)";
                    case 1 -> "horse cart";
                    case 2 -> miner.getRails() + " rails";
                    case 3 -> miner.getConveyorBelts() + " conveyors";
                    default -> "unknown transport";
                };
                miner.reportStatusPublic("Starting shaft dig at " + miner.getStart().toShortString() + " with " + miner.getLadders() + " ladders, " + transportInfo);
            }
            return;
        }

        // Check if we have MINIMUM required items to transition to WORK state
        boolean hasMinimumRequired = false;
        // Despite its name, this covers pickaxe and pallets as well as ladders; torches are not
        // part of the minimum.
        boolean hasMinimumLadders = miner.getEquippedPickaxe() != null &&
            miner.getLadders() >= minimumLadders &&
            miner.getMinerContainerPallets() >= minimumPallets;

        if (sp == 0) {
            // Role 0 - needs pickaxe + ladders + pallets and the tier items
            hasMinimumRequired = hasMinimumLadders && !needsTransportInfrastructure(transportLevel) && !needsUnloadInfrastructure(unloadLevel);
        } else if (sp == 1) {
            // Role 1 - depends on transport level
            if (transportLevel == 0) { // Basic
                hasMinimumRequired = hasMinimumLadders;
            } else if (transportLevel == 1) { // Horse cart
                hasMinimumRequired = hasMinimumLadders && (hasHorseCart || (miner.getHasHorseCart() && miner.getSaddles() >= 1));
            } else if (transportLevel == 2) { // Minecart
                hasMinimumRequired = hasMinimumLadders &&
                    (hasMinecart || miner.getHasChestMinecart()) &&
                    miner.getRails() >= 8 &&
                    miner.getPoweredRails() >= 1 &&
                    miner.getRedstoneTorches() >= 1 &&
                    miner.getMinerStopBlocks() >= 1;
            } else if (transportLevel == 3) { // Conveyors
                hasMinimumRequired = hasMinimumLadders &&
                    miner.getConveyorBelts() >= 8 &&
                    miner.getMinerStopBlocks() >= 1;
            }
        } else if (sp == 2) {
            // Role 2 - depends on unload station level
            if (unloadLevel == 0) {
                hasMinimumRequired = hasMinimumLadders;
            } else if (unloadLevel == 1) {
                hasMinimumRequired = hasMinimumLadders && (hasStation || miner.getPrimitiveUnloadCranes() >= 1);
            } else if (unloadLevel == 2) {
                hasMinimumRequired = hasMinimumLadders && (hasStation || miner.getMinerUnloadBlocks() >= 1);
            } else if (unloadLevel == 3) {
                hasMinimumRequired = hasMinimumLadders && (hasStation || miner.getRoboticUnloadStations() >= 1);
            }
        }

        // STONE RESUPPLY: Must have stone to return to work
        if (miner.isStoneResupplyRequired() && !miner.hasStoneInInventoryPublic()) {
            hasMinimumRequired = false; // Stay in GATHERING state until we have stone
        }
        // A resume count forces the full pallet number even on the minimum path, so a resumed
        // shaft never restarts with fewer containers than it needs.
        if (miner.getPalletContainersRequiredForResume() > 0 &&
                miner.getMinerContainerPallets() < miner.getPalletContainersRequiredForResume()) {
            hasMinimumRequired = false;
        }

        // If we have minimum required, transition to WORK instead of continuing to gather
        if (hasMinimumRequired && miner.getStart() != null) {
            // Check if we should return to pallet phase or shaft phase
            BlockPos shaftPallet2 = miner.getShaftPalletAreaStart();
            BlockPos localPallet2 = miner.getPalletAreaStart();
            boolean hasPalletArea = shaftPallet2 != null || localPallet2 != null;

            if (miner.isStationCreated() && hasPalletArea) {
                miner.setWorkPhase(4); // Return to pallet phase
                IntelligentVillagers.LOGGER.debug("Miner {} has minimum, returning to pallet phase (pallets={})",
                    miner.getId(), miner.getMinerContainerPallets());
            } else {
                miner.setWorkPhase(1); // Start fresh shaft
            }

            miner.setGatheringUsingSmartNav(false);
            miner.setGatheringTargetChest(null);
            miner.stopSmartNavigation();

            // Register shaft in shaft system
            miner.registerShaftIfNeededPublic();

            if (tick100) {
                // Unlike the full-requirement message, tier 0 has no case here and is reported as
                // "unknown transport".
                String transportInfo = switch (transportLevel) {
                    case 1 -> "horse cart";
                    case 2 -> miner.getRails() + " rails";
                    case 3 -> miner.getConveyorBelts() + " conveyors";
                    default -> "unknown transport";
                };
                miner.reportStatusPublic("Starting shaft dig (minimum materials) at " + miner.getStart().toShortString() + " with " + miner.getLadders() + " ladders, " + transportInfo);
            }
            return;
        }

        // Still missing materials - look for chests
        // Search around Mine, then Supply, then Start, then the miner's current position
        BlockPos targetLocation = miner.getMineBlockPos() != null ? miner.getMineBlockPos() :
                                  (miner.getSupply() != null ? miner.getSupply() :
                                   (miner.getStart() != null ? miner.getStart() : miner.blockPosition()));

        BlockPos chestPos = miner.findNearestChestWithMaterialsPublic(targetLocation, 20);
        IntelligentVillagers.LOGGER.debug("Miner {} GATHERING: searchCenter={}, chestPos={}, ladders={}, needsMore={}",
            miner.getId(),
            targetLocation,
            chestPos,
            miner.getLadders(),
            needsMore);
        // No chest holds anything useful: the miner reports, asks for items and waits at a
        // check-in point.
        if (chestPos == null) {
            // No chest found - log missing items, announce, and move to supply/mine for check-in
            miner.setGatheringUsingSmartNav(false);
            miner.setGatheringTargetChest(null);
            StringBuilder missingItems = new StringBuilder();
            if (miner.getEquippedPickaxe() == null) missingItems.append("Pickaxe, ");
            // Missing items are listed against the minimum amounts, not the full targets, so this
            // report can stay empty while needsMore is true.
            if (miner.getLadders() < minimumLadders) missingItems.append("Ladders(").append(miner.getLadders()).append('/').append(minimumLadders).append("), ");
            if (miner.getMinerContainerPallets() < requiredPallets) missingItems.append("Container Pallets, ");
            if (sp == 0) {
                appendTransportMissing(missingItems, transportLevel);
                appendUnloadMissing(missingItems, unloadLevel);
            } else if (sp == 1) {
                if (transportLevel == 1) {
                    if (!hasHorseCart && !miner.getHasHorseCart()) missingItems.append("Small Transport Cart, ");
                    if (!hasHorseCart && miner.getSaddles() < 1) missingItems.append("Saddle, ");
                } else if (transportLevel == 2) {
                    if (!hasMinecart && !miner.getHasChestMinecart()) missingItems.append("Chest Minecart, ");
                    if (miner.getRails() < 8) missingItems.append("Rails(").append(miner.getRails()).append("/8), ");
                    if (miner.getPoweredRails() < 1) missingItems.append("Powered Rail, ");
                    if (miner.getRedstoneTorches() < 1) missingItems.append("Redstone Torch, ");
                    if (miner.getMinerStopBlocks() < 1) missingItems.append("Stop Block, ");
                } else if (transportLevel == 3) {
                    if (miner.getConveyorBelts() < 8) missingItems.append("Conveyor Belts(").append(miner.getConveyorBelts()).append("/8), ");
                    if (miner.getMinerStopBlocks() < 1) missingItems.append("Stop Block, ");
                }
            } else if (sp == 2) {
                if (unloadLevel == 1) {
                    if (!hasStation && miner.getPrimitiveUnloadCranes() < 1) missingItems.append("Primitive Unload Crane, ");
                } else if (unloadLevel == 2) {
                    if (!hasStation && miner.getMinerUnloadBlocks() < 1) missingItems.append("Miner Unload Block, ");
                } else if (unloadLevel == 3) {
                    if (!hasStation && miner.getRoboticUnloadStations() < 1) missingItems.append("Robotic Unload Station, ");
                }
            }
            // STONE RESUPPLY: Report missing stone if flag is set
            if (miner.isStoneResupplyRequired() && !miner.hasStoneInInventoryPublic()) {
                missingItems.append("Stone/Cobblestone, ");
            }
            // The report is sent only when non-empty; the last two characters removed are the
            // trailing ", " from the final entry.
            if (tick200 && missingItems.length() > 0) {
                missingItems.setLength(missingItems.length() - 2);
                miner.reportMissingItemPublic(missingItems.toString());
            }
            // Trigger smart item request
            miner.announceNeededItemsPublic();
            // Move towards supply/mine/start for potential check-in
            BlockPos checkinLocation = miner.getMineBlockPos() != null ? miner.getMineBlockPos() :
                                       (miner.getSupply() != null ? miner.getSupply() : miner.getStart());
            // The check-in point has no fallback to the miner's position, so with no mine, supply
            // or start the miner counts starvation where it stands.
            if (checkinLocation != null && !miner.isAtBlockWorkTargetPublic(checkinLocation)) {
                // The return value records whether smart navigation took the route, so later ticks
                // know which navigator is driving.
                miner.setGatheringUsingSmartNav(miner.navigateToBlockWorkTargetPublic(checkinLocation, 1.0));
                miner.setCooldown(10);
            } else {
                miner.setGatheringUsingSmartNav(false);
                // Starvation safety: no chest found and already waiting at the check-in spot -> eventually deactivate.
                starvationTicks += 60; // Each evaluation here is followed by a 60-tick cooldown
                // Deactivation stops the miner from requesting forever; the counter is reset so a
                // reactivated miner starts a fresh wait.
                if (starvationTicks > GATHERING_STARVATION_TIMEOUT) {
                    IntelligentVillagers.LOGGER.warn("Miner {} GATHERING_STARVATION: no required materials for {} ticks -> deactivating",
                        miner.getId(), starvationTicks);
                    if (tick200) miner.reportMissingItemPublic("Required materials never arrived - deactivated");
                    miner.setActive(false);
                    starvationTicks = 0;
                    miner.setCooldown(100);
                } else {
                    miner.setCooldown(60); // Check again in a bit
                }
            }
            return;
        }

        // Navigate to the chest and collect materials
        double distToChest = Math.sqrt(miner.blockPosition().distSqr(chestPos));
        IntelligentVillagers.LOGGER.debug("Miner {} GATHERING_NAV: pos={}, chestPos={}, dist={}, closerThan1.5={}",
            miner.getId(),
            miner.blockPosition(),
            chestPos,
            String.format("%.1f", distToChest),
            miner.blockPosition().closerThan(chestPos, 1.5));
        // Arrival is judged by the miner's work-target check, not by the 1.5-block closeness that
        // is only logged.
        if (!miner.isAtBlockWorkTargetPublic(chestPos)) {
            // Navigate to chest
            SmartNavigationManager smartNavManager = miner.getSmartNavigation();
            boolean smartNavActive = smartNavManager != null && smartNavManager.isNavigating();
            IntelligentVillagers.LOGGER.debug("Miner {} GATHERING: Navigating to chest at {}, dist={}, smartNav={}, smartNavActive={}, navDone={}",
                miner.getId(),
                chestPos,
                String.format("%.1f", distToChest),
                miner.isGatheringUsingSmartNav(),
                smartNavActive,
                miner.getNavigation().isDone());
            // The chest target is stored each tick so other code can see where the miner is
            // heading; it is re-chosen every tick, so a nearer chest can replace it.
            miner.setGatheringTargetChest(chestPos);
            miner.setGatheringUsingSmartNav(miner.navigateToBlockWorkTargetPublic(chestPos, 1.0));
            miner.setCooldown(10);
        } else {
            // At chest - collect materials
            IntelligentVillagers.LOGGER.debug("Miner {} GATHERING: Close enough to chest at {}, collecting! dist={}",
                miner.getId(),
                chestPos,
                String.format("%.1f", distToChest));
            miner.setGatheringUsingSmartNav(false);
            miner.setGatheringTargetChest(null);
            // The approach state is cleared before collecting so the next target starts a fresh
            // approach instead of reusing this chest's.
            miner.clearBlockWorkApproachPublic(); // Reset for next target
            miner.collectFromChestAtPublic(chestPos);
            // Counters are resynced after taking items because the requirement checks above read
            // counters, not the inventory.
            miner.syncCountersFromInventoryPublic(); // Sync counters after collecting materials
            miner.setCooldown(10);
        }
    }

    @Override
    public void reset() {
        miner.setGatheringUsingSmartNav(false);
        miner.setGatheringTargetChest(null);
        miner.clearBlockWorkApproachPublic();
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // HELPER METHODS
    // ═══════════════════════════════════════════════════════════════════════════

    private boolean needsTransportInfrastructure(int transportLevel) {
        // Tier 0 and unknown tiers need nothing; the horse cart tier is satisfied by a spawned
        // cart even without a saddle.
        return switch (transportLevel) {
            case 1 -> // Horse cart
                miner.getHorseCartId() == -1 && (!miner.getHasHorseCart() || miner.getSaddles() < 1);
            case 2 -> // Minecart
                miner.getRails() < 8 || miner.getPoweredRails() < 1 ||
                miner.getRedstoneTorches() < 1 ||
                (miner.getMinecartId() == -1 && !miner.getHasChestMinecart()) ||
                miner.getMinerStopBlocks() < 1;
            case 3 -> // Conveyors
                miner.getConveyorBelts() < 8 || miner.getMinerStopBlocks() < 1;
            default -> false;
        };
    }

    private boolean needsUnloadInfrastructure(int unloadLevel) {
        // Once the station exists no unload item is needed regardless of tier.
        if (miner.isStationCreated()) return false;
        return switch (unloadLevel) {
            case 1 -> miner.getPrimitiveUnloadCranes() < 1;
            case 2 -> miner.getMinerUnloadBlocks() < 1;
            case 3 -> miner.getRoboticUnloadStations() < 1;
            default -> false;
        };
    }

    /**
     * Mirrors needsTransportInfrastructure so the report names exactly the items that block the
     * minimum check for role 0.
     */
    private void appendTransportMissing(StringBuilder missingItems, int transportLevel) {
        if (transportLevel == 1) {
            if (miner.getHorseCartId() == -1 && !miner.getHasHorseCart()) missingItems.append("Small Transport Cart, ");
            if (miner.getHorseCartId() == -1 && miner.getSaddles() < 1) missingItems.append("Saddle, ");
        } else if (transportLevel == 2) {
            if (miner.getMinecartId() == -1 && !miner.getHasChestMinecart()) missingItems.append("Chest Minecart, ");
            if (miner.getRails() < 8) missingItems.append("Rails(").append(miner.getRails()).append("/8), ");
            if (miner.getPoweredRails() < 1) missingItems.append("Powered Rail, ");
            if (miner.getRedstoneTorches() < 1) missingItems.append("Redstone Torch, ");
            if (miner.getMinerStopBlocks() < 1) missingItems.append("Stop Block, ");
        } else if (transportLevel == 3) {
            if (miner.getConveyorBelts() < 8) missingItems.append("Conveyor Belts(").append(miner.getConveyorBelts()).append("/8), ");
            if (miner.getMinerStopBlocks() < 1) missingItems.append("Stop Block, ");
        }
    }

    /**
     * Mirrors needsUnloadInfrastructure, including the skip once the station is created.
     */
    private void appendUnloadMissing(StringBuilder missingItems, int unloadLevel) {
        if (miner.isStationCreated()) return;
        if (unloadLevel == 1) {
            if (miner.getPrimitiveUnloadCranes() < 1) missingItems.append("Primitive Unload Crane, ");
        } else if (unloadLevel == 2) {
            if (miner.getMinerUnloadBlocks() < 1) missingItems.append("Miner Unload Block, ");
        } else if (unloadLevel == 3) {
            if (miner.getRoboticUnloadStations() < 1) missingItems.append("Robotic Unload Station, ");
        }
    }
}
