package com.fenravan.iv.world.entity;

import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.world.entity.miner.MinerDrillWorkController;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    private net.minecraft.core.BlockPos start = null;
    private int targetDepth = -32;
    private int cooldown = 0;
    private int tunnelDir = 0;
    private int progressed = 0;
    private net.minecraft.core.BlockPos currentDigPos = null;

    private int ladders = 0;
    private int torches = 0;
    private int rails = 0;
    private int saddles = 0;
    private int minerStopBlocks = 0; 
    private int minerUnloadBlocks = 0;
    private int minerContainerPallets = 0;
    private int primitiveUnloadCranes = 0;
    private int roboticUnloadStations = 0;
    private net.minecraft.world.item.Item equippedPickaxe = null;
    private int minecartId = -1;
    private boolean stationCreated = false;
    private boolean hasChestMinecart = false;
    private boolean hasHorseCart = false;
    private int horseCartId = -1;
    private int conveyorBelts = 0;
    private net.minecraft.core.BlockPos lastStopBlockPos = null;

    private net.minecraft.core.BlockPos firstStopBlockPos = null;
    private boolean needsUnload = false;
    private String shaftId = null;

    /**
     * Rails are laid when the shaft registry has progress for this shaft, rails are not yet placed
     * there, and the registry picks this miner to place stop blocks. A miner with no shaft always
     * lays its own rails.
     */
    private boolean shouldPlaceRails() {
        if (shaftId == null) return true; 
        try {
            // The shaft registry is checked first. The mine block is only a fallback for shafts
            // the registry has no progress for.
            if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
                var progress = com.fenravan.iv.world.shaft.ShaftRegistry.get(serverLevel).getShaftProgress(shaftId);
                if (progress != null) {
                    return !progress.railsPlaced && progress.shouldPlaceStopBlocks(getUUID());
                }
            }

            // If the mine block's chunk is unloaded or the block is gone, no rails are laid.
            var mine = getLoadedMineBlockEntity();
            if (mine == null) return false;

            if (mine.areRailsPlacedInShaft(shaftId)) {
                return false; 
            }

            java.util.List<java.util.UUID> miners = mine.getMinersInShaft(shaftId);
            if (miners.isEmpty() || miners.get(0).equals(getUUID())) {
                return false; 
            }

            return false; 
        } catch (Exception e) {
            return false;
        }
    }

    private net.minecraft.core.BlockPos mineBlockPos = null;

    private int palletContainersRequiredForResume = 0;
    private final MinerDrillWorkController drillWorkController;

    /**
     * Progress goes to two stores, the shaft registry and the mine block. Each write has its own
     * try block, so a failure in one still lets the other update. Only current values are sent.
     * The station flag is only ever set to true here, and a minecart id of -1 means no cart and is
     * not sent.
     */
    private void reportShaftProgress() {
        if (shaftId == null) return;

        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            try {
                var registry = com.fenravan.iv.world.shaft.ShaftRegistry.get(serverLevel);
                registry.updateShaftProgress(shaftId, currentDigPos, lastStopBlockPos, progressed);
                if (stationCreated) {
                    registry.setStationCreated(shaftId, true);
                }
                if (minecartId != -1) {
                    registry.setMinecartId(shaftId, minecartId);
                }
                if (firstStopBlockPos != null) {
                    registry.setFirstStopBlock(shaftId, firstStopBlockPos);
                }
            } catch (Exception e) {
                com.fenravan.iv.IntelligentVillagers.LOGGER.debug("Miner {} ShaftRegistry update failed: {}", this.getId(), e.getMessage());
            }
        }

        if (mineBlockPos != null) {
            try {
                var mine = getLoadedMineBlockEntity();
                if (mine != null) {
                     mine.updateShaftProgress(shaftId, currentDigPos, progressed, stationCreated, minecartId, firstStopBlockPos, lastStopBlockPos);
                }
            } catch (Exception e) {
                com.fenravan.iv.IntelligentVillagers.LOGGER.debug("Miner {} MineBlockEntity update failed: {}", this.getId(), e.getMessage());
            }
        }
    }

    /**
     * Links the miner to a shaft. This runs only on the server and only once a start position
     * exists.
     */
    private void registerShaftIfNeeded() {
        if (level().isClientSide || start == null) return;

        // Already assigned to a shaft: make sure the registry knows about it
        if (shaftId != null) {
            if (level() instanceof ServerLevel serverLevel) {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                // An existing registry entry is kept as it is. The miner assignment is repeated on
                // every call, so it needs to be idempotent.
                if (!registry.hasShaft(shaftId)) {
                    registry.registerShaft(shaftId, start, targetDepth, tunnelDir);
                }
                registry.assignMinerToShaft(shaftId, getUUID());
            }
            return;
        }

        if (mineBlockPos == null) {
            reportStatus("No Mine block assigned - shaft not registered");
            return;
        }

        // Reading the mine block entity needs its chunk loaded. Work goes back to phase 0 and
        // retries in 20 ticks, about one second.
        if (!level().isLoaded(mineBlockPos)) {
            reportStatus("Mine block chunk is not loaded - waiting before shaft registration");
            setWorkPhase(0);
            cooldown = 20;
            return;
        }

        try {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                // If createShaft returns null, nothing changes and the miner tries again on a
                // later call.
                String newShaftId = mine.createShaft(start, targetDepth, tunnelDir);
                if (newShaftId != null) {
                    shaftId = newShaftId;
                    mine.addAssignedMiner(getUUID());
                    mine.assignMinerToShaft(getUUID(), newShaftId);
                    // The new id is put into the registry as well, so both stores hold the same
                    // shaft.
                    if (level() instanceof ServerLevel serverLevel) {
                        ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                        registry.registerShaft(newShaftId, start, targetDepth, tunnelDir);
                        registry.assignMinerToShaft(newShaftId, getUUID());
                    }
                    reportStatus("Shaft '" + newShaftId + "' registered at Mine block");
                }
            } else {
                // A missing mine block gets the longer 100-tick back-off, the same as an error,
                // instead of the 20 ticks used for an unloaded chunk.
                reportStatus("Mine block at " + mineBlockPos + " no longer exists");
                setWorkPhase(0);
                cooldown = 100;
            }
        } catch (Exception e) {
            reportStatus("Error registering shaft: " + e.getMessage());
            setWorkPhase(0);
            cooldown = 100;
        }
    }

    /**
     * Free mining near the anchor. It only runs when the miner has no shaft, mine block or drill
     * work.
     */
    class MineGoal extends Goal {
        private net.minecraft.core.BlockPos target;
        private net.minecraft.core.BlockPos standTarget;
        public MineGoal() { setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        // Free mining only when the miner has no shaft, mine block or drill assignment
        public boolean canUse() {
            if (MinerEntity.this.level().isClientSide) return false;
            if (MinerEntity.this.start != null) return false;
            if (MinerEntity.this.shaftId != null || MinerEntity.this.mineBlockPos != null) return false;
            if (MinerEntity.this.drillWorkController.hasAssignment()) return false;
            if (MinerEntity.this.isPaused() || MinerEntity.this.getAnchor() == null) return false;
            if (MinerEntity.this.isSleepingIV) return false;

            VillagerStateManager.VillagerDailyState state = MinerEntity.this.getStateManager().getState();
            if (state != VillagerStateManager.VillagerDailyState.WORKING) return false;
            // The block scan below is costly, so it runs at most once every 100 ticks.
            if (MinerEntity.this.tickCount % 100 != 0) return false;

            BlockPos anchor = MinerEntity.this.getAnchor();
            // The radius is capped at 12. Above 8 only every second column is sampled. For
            // example, radius 12 with step 2 checks 13*5*13 = 845 positions instead of 25*5*25 =
            // 3125.
            int radius = Math.min(MinerEntity.this.getWorkRadius(), 12);
            int step = radius > 8 ? 2 : 1;
            for (int dx = -radius; dx <= radius; dx += step) {
                for (int dy = -2; dy <= 2; dy++) {
                    for (int dz = -radius; dz <= radius; dz += step) {
                        BlockPos p = anchor.offset(dx, dy, dz);
                        BlockState st = MinerEntity.this.level().getBlockState(p);
                        // Only blocks with air directly above them count, which means exposed top
                        // surfaces.
                        if (!st.isAir() && MinerEntity.this.level().getBlockState(p.above()).isAir()) {
                            // Hardness must be strictly between 0.5 and 50. This leaves out soft
                            // blocks at 0.5 or less, such as dirt, and very hard ones at 50 or
                            // more, such as obsidian.
                            boolean isMineable = !st.is(Blocks.BEDROCK)
                                    && st.getDestroySpeed(MinerEntity.this.level(), p) > 0.5F
                                    && st.getDestroySpeed(MinerEntity.this.level(), p) < 50.0F;
                            if (isMineable) {
                                target = p.immutable();
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        public boolean canContinueToUse() {
            if (MinerEntity.this.isSleepingIV || MinerEntity.this.isPaused()) return false;
            VillagerStateManager.VillagerDailyState state = MinerEntity.this.getStateManager().getState();
            if (state != VillagerStateManager.VillagerDailyState.WORKING) return false;
            // The goal keeps running until the target block turns to air, whoever broke it.
            return target != null && !MinerEntity.this.level().getBlockState(target).isAir();
        }

        @Override
        public void stop() {
            MinerEntity.this.cancelMining();
            target = null;
            standTarget = null;
            WorkInteractionHelper.clearApproach(MinerEntity.this);
        }

        public void tick() {
            if (target == null) return;

            // The block was removed by something else. Clearing the target ends the goal through
            // canContinueToUse.
            if (MinerEntity.this.level().getBlockState(target).isAir()) {
                target = null;
                standTarget = null;
                WorkInteractionHelper.clearApproach(MinerEntity.this);
                return;
            }

            // The previous stand position is passed in so the helper can reuse it rather than pick
            // a new one every tick.
            standTarget = WorkInteractionHelper.findBestStand(MinerEntity.this.level(), MinerEntity.this, target, standTarget);
            // With no reachable stand the target is dropped. A new target only comes from the next
            // canUse scan.
            if (standTarget == null) {
                target = null;
                WorkInteractionHelper.clearApproach(MinerEntity.this);
                return;
            }

            if (!WorkInteractionHelper.canWorkFrom(MinerEntity.this.level(), MinerEntity.this, standTarget, target)) {
                WorkInteractionHelper.navigateToStand(MinerEntity.this.level(), MinerEntity.this, target, standTarget, 1.05);
                return;
            }

            // Navigation is stopped before mining so the miner does not walk away mid-break.
            MinerEntity.this.stopSmartNavigation();
            MinerEntity.this.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
            // Mining can take several ticks. The target is only cleared once tryMineBlock reports
            // success.
            if (MinerEntity.this.tryMineBlock(target)) {
                target = null;
                standTarget = null;
                WorkInteractionHelper.clearApproach(MinerEntity.this);
            }
        }
    }

    /**
     * Returns a comma-separated list of missing items in German or English, or null when nothing
     * is missing.
     */
    private String getMissingItemsDescription(String lang) {
        StringBuilder missing = new StringBuilder();
        boolean isGerman = "de".equals(lang);

        int transportLevel = 0;
        int unloadLevel = 0;
        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                transportLevel = mine.getShaftTransportLevel(shaftId);
                unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
            }
        }

        // Ladders cover the depth plus 10 spare. For example, targetDepth -32 needs 42 ladders.
        // Once the station exists, no ladders are required.
        int minLadders = stationCreated ? 0 : Math.abs(targetDepth) + 10;
        int minTorches = 16; 
        // A resume requirement above 0 replaces the default of one container, which applies only
        // before the station exists.
        int minContainerPallets = palletContainersRequiredForResume > 0 ? palletContainersRequiredForResume : (stationCreated ? 0 : 1);

        if (equippedPickaxe == null) {
            missing.append(isGerman ? "Spitzhacke, " : "Pickaxe, ");
        }
        if (ladders < minLadders) {
            missing.append(isGerman ? String.format("Leitern (%d/%d), ", ladders, minLadders) : String.format("Ladders (%d/%d), ", ladders, minLadders));
        }
        if (torches < minTorches) {
            missing.append(isGerman ? String.format("Fackeln (%d/%d), ", torches, minTorches) : String.format("Torches (%d/%d), ", torches, minTorches));
        }
        if (minerContainerPallets < minContainerPallets) {
            missing.append(isGerman ? String.format("Miner-Container (%d/%d), ", minerContainerPallets, minContainerPallets) : String.format("Miner Containers (%d/%d), ", minerContainerPallets, minContainerPallets));
        }

        // Transport level 1 means horse cart, 2 means minecart on rails, 3 means conveyor. Level 0
        // adds no requirements. A cart that already has an id counts as present.
        if (transportLevel == 1) {
            if (horseCartId == -1 && !hasHorseCart) {
                missing.append(isGerman ? "Pferdewagen, " : "Horse Cart, ");
            }
            if (horseCartId == -1 && saddles < 1) {
                missing.append(isGerman ? "Sattel, " : "Saddle, ");
            }
        } else if (transportLevel == 2) {
            if (rails < 32) {
                missing.append(isGerman ? String.format("Schienen (%d/32), ", rails) : String.format("Rails (%d/32), ", rails));
            }
            if (minecartId == -1 && !hasChestMinecart) {
                missing.append(isGerman ? "Truhen-Lore, " : "Chest Minecart, ");
            }
            if (minerStopBlocks < 1) {
                missing.append(isGerman ? "Stop-Block, " : "Stop Block, ");
            }
        } else if (transportLevel == 3) {
            if (conveyorBelts < 8) {
                missing.append(isGerman ? String.format("Foerderbaender (%d/8), ", conveyorBelts) : String.format("Conveyor Belts (%d/8), ", conveyorBelts));
            }
            if (minerStopBlocks < 1) {
                missing.append(isGerman ? "Stop-Block, " : "Stop Block, ");
            }
        }

        // Unload equipment is only asked for before the station has been created.
        if (!stationCreated && unloadLevel == 1) {
            if (primitiveUnloadCranes < 1) {
                missing.append(isGerman ? "Primitiver Entladekran, " : "Primitive Unload Crane, ");
            }
        } else if (!stationCreated && unloadLevel == 2) {
            if (minerUnloadBlocks < 1) {
                missing.append(isGerman ? "Miner Entlader, " : "Miner Unload Block, ");
            }
        } else if (!stationCreated && unloadLevel == 3) {
            if (roboticUnloadStations < 1) {
                missing.append(isGerman ? "Robotische Entladestation, " : "Robotic Unload Station, ");
            }
        }

        if (missing.length() > 0) {
            // Strips the trailing ", " that every entry ends with.
            missing.setLength(missing.length() - 2); 
            return missing.toString();
        }
        return null; 
    }

    private long lastAnnouncementTick = 0;

    /**
     * Announcements are limited to one per 200 ticks, about 10 seconds. The timestamp only moves
     * when something is actually said, so a newly missing item is announced without waiting.
     */
    private void announceNeededItems() {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel)) {
            return;
        }

        long currentTick = level().getGameTime();
        if (currentTick - lastAnnouncementTick < 200L) {
            return; 
        }

        String lang = com.fenravan.iv.tts.CitizenSpeechSystem.getLanguageFromVoice();
        String missingItems = getMissingItemsDescription(lang);

        if (missingItems == null || missingItems.isEmpty()) {
            return; 
        }

        lastAnnouncementTick = currentTick;

        String name = getWorkerName();
        if (name == null || name.isEmpty()) {
            name = "Miner";
        }

        String message;
        boolean isGerman = "de".equals(lang);

        if (isGerman) {
            String[] phrases = {
                "Ich brauche noch: %s",
                "Mir fehlt: %s",
                "Könnte jemand mir bringen: %s?",
                "Für die Arbeit brauche ich: %s",
                "Bitte legt in die Kiste: %s"
            };
            // The phrase is picked by game tick modulo 5, so repeated announcements vary in
            // wording.
            message = String.format(phrases[(int)(currentTick % phrases.length)], missingItems);
        } else {
            String[] phrases = {
                "I still need: %s",
                "I'm missing: %s",
                "Could someone bring me: %s?",
                "For work I need: %s",
                "Please put in the chest: %s"
            };
            message = String.format(phrases[(int)(currentTick % phrases.length)], missingItems);
        }

        com.fenravan.iv.tts.CitizenSpeechSystem.speak(this, name, message);
        com.fenravan.iv.IntelligentVillagers.LOGGER.debug("Miner {} ANNOUNCEMENT: {}", this.getId(), message);
    }

  // --- Self-service unloading ---

    private boolean shouldSelfUnload() {
        // Once needsUnload is set, unloading is forced no matter what the inventory holds.
        if (needsUnload) return true;

        // Miners with a special role never self-unload
        if (shaftId != null && mineBlockPos != null) {
            int myRole = getSpecialRole();
            if (myRole != 0) return false;
            var mine = getLoadedMineBlockEntity();
            if (mine != null) {
                int transportLevel = mine.getShaftTransportLevel(shaftId);
                int unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
                if (transportLevel != 0 || unloadLevel != 0) {
                    mine.getCartDriverMiner(shaftId);
                    mine.getUnloadCraneMiner(shaftId);
                }
            }
        }

        var inv = getInventory();
        int invSize = inv.getContainerSize();

        int emptySlots = 0;
        int totalItems = 0;
        for (int i = 0; i < invSize; i++) {
            var stack = inv.getItem(i);
            if (stack.isEmpty()) {
                emptySlots++;
            } else {
                totalItems++;
            }
        }

        // The inventory counts as full when at most one slot is empty and at least one slot holds
        // something other than work material.
        if (emptySlots <= 1 && hasItemsToUnload()) {
            com.fenravan.iv.IntelligentVillagers.LOGGER.debug("Miner {} INVENTORY_FULL: emptySlots={}, totalItems={}, triggering unload",
                this.getId(), emptySlots, totalItems);
            return true;
        }

        // Unloading also starts when non-work items fill at least half the slots. Half uses
        // integer division, so 27 slots gives 13.
        if (hasItemsToUnload()) {
            int slotCount = countNonWorkItems();
            int halfInventory = invSize / 2;
            if (slotCount >= halfInventory) {
                com.fenravan.iv.IntelligentVillagers.LOGGER.debug("Miner {} has {} non-work slots (>= {} = 50%), triggering unload",
                    this.getId(), slotCount, halfInventory);
                return true;
            }
        }

        return false;
    }

    /**
     * Counts slots, not items. countNonWorkItemsTotal below sums stack sizes instead.
     */
    private int countNonWorkItems() {
        var inv = getInventory();
        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                count++;
            }
        }
        return count;
    }

    private int countNonWorkItemsTotal() {
        var inv = getInventory();
        int total = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    public boolean hasItemsToUnload() {
        var inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                return true;
            }
        }
        return false;
    }

    private int countEmptySlots() {
        var inv = getInventory();
        int count = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Work materials stay in the inventory. Every other stack is spawned as a copy and then its
     * slot is emptied, so nothing is duplicated. The default pickup delay keeps the dropped items
     * from being picked straight back up.
     */
    private void dropNonWorkItems() {
        var inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            var stack = inv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                var itemEntity = new net.minecraft.world.entity.item.ItemEntity(
                    level(), getX(), getY() + 0.5, getZ(), stack.copy());
                itemEntity.setDefaultPickUpDelay();
                level().addFreshEntity(itemEntity);
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
    }


    // --- Container position cache ---

    private net.minecraft.core.BlockPos cachedContainerPos = null;
    private int containerCacheTicks = 0;
    private static final int CONTAINER_CACHE_DURATION = 40; // Cache for 2 seconds
}
