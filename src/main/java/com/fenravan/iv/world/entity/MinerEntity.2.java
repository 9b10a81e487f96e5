package com.fenravan.iv.world.entity;

import com.fenravan.iv.IntelligentVillagers;
import com.fenravan.iv.world.entity.miner.MinerDrillWorkController;
import com.fenravan.iv.world.entity.miner.MinerGatheringLogic;
import com.fenravan.iv.world.entity.miner.MinerPalletLogic;
import com.fenravan.iv.world.entity.miner.MinerResupplyLogic;
import com.fenravan.iv.world.entity.miner.MinerShaftLogic;
import com.fenravan.iv.world.entity.miner.MinerTunnelLogic;
import com.fenravan.iv.world.level.block.entity.MineBlockEntity;
import com.fenravan.iv.world.shaft.ShaftRegistry;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;

// This file is an excerpt showing one section of the MinerEntity class. This section covers
// shaft, drill, pallet and navigation state, plus phase switching and related accessors.
// Members used here but declared elsewhere in the class:
//   public BlockPos getEffectiveStartPos()
//   private void abortShaftClimbNavigation()
public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    private BlockPos start = null;
    private int targetDepth = -32;

    private int cooldown = 0;
    private int tunnelDir = 0;
    private int progressed = 0;
    private boolean active = false;

    private int workPhase = 0;

    private BlockPos currentDigPos = null;

    private int minerContainerPallets = 0;

    private int minecartId = -1;
    private boolean stationCreated = false;
    private boolean needsPushMinecart = false;
    private boolean waitingForMinecart = false;

    private BlockPos lastStopBlockPos = null;

    private BlockPos firstStopBlockPos = null;

    private boolean isSelfUnloading = false;

    private String shaftId = null;
    private BlockPos mineBlockPos = null;

    private boolean recalling = false;
    private BlockPos cachedSupplyChest = null;
    private long cachedSupplyChestTick = 0;

    private BlockPos recallTarget = null;

    private boolean needsToExitForHygiene = false;

    private boolean nightUsingSmartNav = false;
    private int nightStuckTicks = 0;
    private boolean nightUnloadAbandoned = false;

    private boolean gatheringUsingSmartNav = false;
    private BlockPos gatheringTargetChest = null;

    private boolean resupplyUsingSmartNav = false;
    private BlockPos resupplyTargetChest = null;

    private boolean shaftUsingSmartNav = false;

    private BlockPos palletAreaStart = null;
    private int palletAreaSizeX = 5;
    private int palletAreaSizeZ = 5;
    private int palletPlaceX = 0;
    private int palletPlaceZ = 0;
    private int palletDigY = 0;
    private boolean palletUsingSmartNav = false;
    private boolean palletNeedsMoreContainers = false;
    private int palletContainersRequiredForResume = 0;
    private final MinerPalletLogic palletLogic;
    private final MinerResupplyLogic resupplyLogic;
    private final MinerGatheringLogic gatheringLogic;
    private final MinerShaftLogic shaftLogic;
    private final MinerTunnelLogic tunnelLogic;
    private final MinerDrillWorkController drillWorkController;

    private boolean performingUpgrade = false;

    private boolean isExitingShaft = false;

    public String getShaftId() { return shaftId; }
    public void setShaftId(String id) { this.shaftId = id; }

    public BlockPos getMineBlockPos() { return mineBlockPos; }
    /**
     * Positions are stored immutable so a mutable position passed in and later changed by the
     * caller cannot move the stored value.
     */
    public void setMineBlockPos(BlockPos pos) { this.mineBlockPos = pos == null ? null : pos.immutable(); }

    public boolean hasDrillAssignment() { return drillWorkController.hasAssignment(); }
    public boolean hasDrillWorkArea() { return drillWorkController.hasWorkArea(); }
    public BlockPos getDrillWorkAreaMin() { return drillWorkController.getAreaMin(); }
    public BlockPos getDrillWorkAreaMax() { return drillWorkController.getAreaMax(); }
    public UUID getAssignedDrillUuid() { return drillWorkController.getDrillUuid(); }
    public boolean tryAssignDrillVehicle(ServerPlayer player, int vehicleId) {
        return drillWorkController.tryAssign(player, vehicleId);
    }
    public boolean trySetDrillWorkArea(ServerPlayer player, BlockPos first, BlockPos second) {
        return drillWorkController.trySetArea(player, first, second);
    }
    public boolean clearDrillAssignment(ServerPlayer player) {
        return drillWorkController.clear(player);
    }

    /**
     * This counts as underground only once the miner is more than 3 blocks below the shaft start.
     * For example, with start Y=64, Y=60 is underground but Y=61 is not.
     */
    public boolean isUnderground() {
        if (start == null || shaftId == null) return false;
        return this.blockPosition().getY() < start.getY() - 3;
    }

    public boolean isBelowShaftSurface() {
        BlockPos shaftStart = getEffectiveStartPos();
        return shaftStart != null && this.blockPosition().getY() < shaftStart.getY();
    }

    /**
     * This requires the shaft phase, an active miner and a position below the surface. The
     * horizontal distance from the shaft centre must also be under 3 blocks (squared distance <
     * 9), so tunnel work at depth does not count as shaft digging.
     */
    public boolean isShaftDigging() {
        if (workPhase != 1 || !active || !isBelowShaftSurface()) return false;
        BlockPos shaftStart = getEffectiveStartPos();
        if (shaftStart == null) return false;
        // The +0.5 measures from the centre of the start block rather than its corner.
        double dx = this.getX() - (shaftStart.getX() + 0.5);
        double dz = this.getZ() - (shaftStart.getZ() + 0.5);
        return (dx * dx + dz * dz) < 9.0;
    }

    public boolean needsToExitForHygiene() { return needsToExitForHygiene; }
    public void setNeedsToExitForHygiene(boolean v) { this.needsToExitForHygiene = v; }

    /**
     * This also clears the cached supply chest and resets the gathering and resupply logic. The
     * next search then starts from scratch instead of reusing a stale target.
     */
    public void clearAllNavigationCaches() {
        gatheringUsingSmartNav = false;
        gatheringTargetChest = null;
        resupplyUsingSmartNav = false;
        resupplyTargetChest = null;
        shaftUsingSmartNav = false;
        nightUsingSmartNav = false;
        nightStuckTicks = 0;
        nightUnloadAbandoned = false;
        cachedSupplyChest = null;
        cachedSupplyChestTick = 0;
        palletUsingSmartNav = false;
        stopSmartNavigation();
        this.getNavigation().stop();
        abortShaftClimbNavigation();
        gatheringLogic.reset();
        resupplyLogic.reset();
        IntelligentVillagers.LOGGER.debug(
            "Miner {} clearAllNavigationCaches: all nav state cleared", this.getId());
    }

    // 0 = normal miner, 1 = cart driver (transporter), 2 = unload crane operator
    public int getSpecialRole() {
        if (shaftId == null) return 0;
        MineBlockEntity mine = getLoadedMineBlockEntity();
        if (mine == null) return 0;
        MineBlockEntity.ShaftData sd = mine.getShaft(shaftId);
        if (sd == null) return 0;
        if (sd.cartDriverMiner != null && sd.cartDriverMiner.equals(this.getUUID())) return 1;
        if (sd.unloadCraneMiner != null && sd.unloadCraneMiner.equals(this.getUUID())) return 2;
        return 0;
    }

    public boolean isTransporter() { return getSpecialRole() == 1; }
    public boolean isCraneOperator() { return getSpecialRole() == 2; }

    public boolean isRecalling() { return recalling; }
    public void setRecalling(boolean r) { this.recalling = r; }

    public BlockPos getRecallTarget() { return recallTarget; }
    public void setRecallTarget(BlockPos pos) { this.recallTarget = pos == null ? null : pos.immutable(); }

    /**
     * This normalises any int, including negatives, into 0..3. For example, -1 becomes 3 and 5
     * becomes 1.
     */
    public void setTunnelDir(int dir) { this.tunnelDir = ((dir % 4) + 4) % 4; }

    public void setCurrentDigPos(BlockPos pos) { this.currentDigPos = pos == null ? null : pos.immutable(); }
    public BlockPos getCurrentDigPos() { return currentDigPos; }

    /**
     * Setting the current phase again does nothing, so repeated calls do not re-run exit or enter
     * logic. Otherwise the old phase exits first, then shared transient state is cleared, then the
     * new phase enters. This lets enter() start from a clean state.
     */
    public void setWorkPhase(int phase) {
        if (this.workPhase == phase) return;
        exitPhase(this.workPhase);
        resetTransientFlags();
        this.workPhase = phase;
        enterPhase(phase);
    }

    /**
     * Phase numbers are 0 gathering, 1 shaft, 2 tunnel, 3 resupply and 4 pallet. Any other value
     * has no exit or enter hook.
     */
    private void exitPhase(int phase) {
        switch (phase) {
            case 0 -> gatheringLogic.exit();
            case 1 -> shaftLogic.exit();
            case 2 -> tunnelLogic.exit();
            case 3 -> resupplyLogic.exit();
            case 4 -> palletLogic.exit();
        }
    }

    private void enterPhase(int phase) {
        switch (phase) {
            case 0 -> gatheringLogic.enter();
            case 1 -> shaftLogic.enter();
            case 2 -> tunnelLogic.enter();
            case 3 -> resupplyLogic.enter();
            case 4 -> palletLogic.enter();
        }
    }

    /**
     * This stops every active navigator (smart, vanilla and shaft climb) so a path started by the
     * previous phase cannot carry into the next one.
     */
    private void resetTransientFlags() {
        nightUsingSmartNav = false;
        waitingForMinecart = false;
        needsPushMinecart = false;
        isSelfUnloading = false;
        performingUpgrade = false;
        stopSmartNavigation();
        this.getNavigation().stop();
        abortShaftClimbNavigation();
    }

    public int getWorkPhase() { return workPhase; }
    public int getTunnelDir() { return tunnelDir; }

    public void setMinecartId(int id) { this.minecartId = id; }
    public int getMinecartId() { return minecartId; }

    public void resetShaftExitState() {
        abortShaftClimbNavigation();
    }

    /**
     * Each size is clamped to 1..20. The placement cursor and dig height are reset, and existing
     * pallets are re-checked, so a changed area is filled again from its first corner.
     */
    public void setPalletArea(BlockPos start, int sizeX, int sizeZ) {
        this.palletAreaStart = start == null ? null : start.immutable();
        this.palletAreaSizeX = Math.max(1, Math.min(20, sizeX));
        this.palletAreaSizeZ = Math.max(1, Math.min(20, sizeZ));
        this.palletPlaceX = 0;
        this.palletPlaceZ = 0;
        this.palletDigY = 0;
        this.palletContainersRequiredForResume = 0;
        this.palletLogic.setCheckedExisting(false);
    }

    public BlockPos getPalletAreaStart() { return palletAreaStart; }
    /**
     * This reads through the shaft-aware getter, so the value may refresh from the mine instead of
     * simply returning the field.
     */
    public int getPalletAreaSizeX() { return getShaftPalletSizeX(); }
    public int getPalletAreaSizeZ() { return getShaftPalletSizeZ(); }
    public int getPalletContainersRequiredForResume() { return palletContainersRequiredForResume; }
    public void setPalletContainersRequiredForResume(int required) {
        // This is clamped to 0..400, so a negative request means nothing is required.
        this.palletContainersRequiredForResume = Math.max(0, Math.min(400, required));
    }
    public void clearPalletContainersRequiredForResume() {
        this.palletContainersRequiredForResume = 0;
    }

    /**
     * This does nothing without a pallet area start or while the miner is inactive. The cursor is
     * reset after setWorkPhase, because switching phase would not reset it.
     */
    public void startPalletAreaWork() {
        BlockPos effStart = getShaftPalletAreaStart();
        if (effStart == null || !this.active) return;
        this.setWorkPhase(4);
        this.palletPlaceX = 0;
        this.palletPlaceZ = 0;
        this.palletDigY = 0;
        this.palletUsingSmartNav = false;
        this.palletLogic.setCheckedExisting(false);
    }

    /**
     * Recovery runs only for miners registered in the mine. A miner that never had a shaft only
     * gathers. Otherwise it returns to its previous shaft if that shaft still exists with a start
     * position, then falls back to the first usable shaft, and only if no shaft qualifies does it
     * gather.
     */
    private void tryAutoReassignShaft() {
        MineBlockEntity be = getLoadedMineBlockEntity();
        if (be == null) return;

        MineBlockEntity.MinerData md = be.getMinerData(getUUID());
        if (md == null) {
            IntelligentVillagers.LOGGER.debug(
                "Miner {} RECOVERY: Not registered in MineBlockEntity, skipping", this.getId());
            return;
        }

        if (!md.everHadShaftAssignment) {
            this.active = true;
            this.setPaused(false);
            setWorkPhase(0);
            IntelligentVillagers.LOGGER.info(
                "Miner {} RECOVERY: NEW HIRE - activated for gathering only (no shaft assignment)", this.getId());
            return;
        }

        String targetShaft = md.previousShaftId;
        if (targetShaft != null) {
            MineBlockEntity.ShaftData sd = be.getShaft(targetShaft);
            // A shaft without a start position cannot be worked, so it is treated as gone.
            if (sd == null || sd.startPos == null) targetShaft = null;
        }

        if (targetShaft == null) {
            for (MineBlockEntity.ShaftData sd : be.getShaftData()) {
                if (sd.startPos != null && sd.id != null) {
                    targetShaft = sd.id;
                    break;
                }
            }
        }

        if (targetShaft != null) {
            be.assignMinerToShaft(this.getUUID(), targetShaft);
            IntelligentVillagers.LOGGER.info(
                "Miner {} RECOVERY: Auto-reassigned to shaft {} (previous={})", this.getId(), targetShaft, md.previousShaftId);
        } else {
            this.active = true;
            this.setPaused(false);
            setWorkPhase(0);
            IntelligentVillagers.LOGGER.info(
                "Miner {} RECOVERY: No shafts available, activated for gathering", this.getId());
        }
    }

    /**
     * A miner with a shaft takes the per-shaft pallet area, and one without takes the mine-wide
     * area. Either way it goes through setPalletArea, which clamps the sizes and resets progress.
     */
    public void syncPalletAreaFromMine() {
        MineBlockEntity be = getLoadedMineBlockEntity();
        if (be == null) return;
        BlockPos newStart;
        int newSizeX;
        int newSizeZ;
        if (shaftId != null) {
            newStart = be.getShaftPalletAreaStart(shaftId);
            newSizeX = be.getShaftPalletSizeX(shaftId);
            newSizeZ = be.getShaftPalletSizeZ(shaftId);
        } else {
            newStart = be.getPalletAreaStart();
            newSizeX = be.getPalletAreaX();
            newSizeZ = be.getPalletAreaZ();
        }
        setPalletArea(newStart, newSizeX, newSizeZ);
    }

    public void setFirstStopBlockPos(BlockPos pos) { this.firstStopBlockPos = pos == null ? null : pos.immutable(); }
    public BlockPos getFirstStopBlockPos() { return firstStopBlockPos; }

    public void setLastStopBlockPos(BlockPos pos) { this.lastStopBlockPos = pos == null ? null : pos.immutable(); }
    public BlockPos getLastStopBlockPos() { return lastStopBlockPos; }

    public void setStationCreated(boolean created) { this.stationCreated = created; }
    public boolean isStationCreated() { return stationCreated; }

    public void setProgressed(int p) { this.progressed = p; }
    public int getProgressed() { return progressed; }

    public void setPalletAreaStart(BlockPos pos) { this.palletAreaStart = pos == null ? null : pos.immutable(); }
    public int getTargetDepth() { return targetDepth; }
    public int getMinerContainerPallets() { return minerContainerPallets; }
    public int getPalletPlaceX() { return palletPlaceX; }
    public void setPalletPlaceX(int v) { this.palletPlaceX = v; }
    public int getPalletPlaceZ() { return palletPlaceZ; }
    public void setPalletPlaceZ(int v) { this.palletPlaceZ = v; }
    public int getPalletDigY() { return palletDigY; }
    public void setPalletDigY(int v) { this.palletDigY = v; }
    public void setCooldown(int v) { this.cooldown = v; }
    public boolean isExitingShaftFlag() { return isExitingShaft; }
    public void setExitingShaftFlag(boolean v) { this.isExitingShaft = v; }
    public boolean isPalletUsingSmartNav() { return palletUsingSmartNav; }
    public void setPalletUsingSmartNav(boolean v) { this.palletUsingSmartNav = v; }
    public boolean isPalletNeedsMoreContainers() { return palletNeedsMoreContainers; }
    public void setPalletNeedsMoreContainers(boolean v) { this.palletNeedsMoreContainers = v; }

    /**
     * The shaft registry decides when it has miners assigned to this shaft. Otherwise, or on a
     * client level, the mine block is asked.
     */
    public boolean isLeadMiner() {
        if (shaftId == null || this.level() == null) return false;
        if (this.level() instanceof ServerLevel sl) {
            ShaftRegistry reg = ShaftRegistry.get(sl);
            ShaftRegistry.ShaftProgress prog = reg.getShaftProgress(shaftId);
            if (prog != null && !prog.assignedMiners.isEmpty()) {
                return reg.isLeadMiner(shaftId, this.getUUID());
            }
        }
        MineBlockEntity be = getLoadedMineBlockEntity();
        return be != null && be.isLeadMiner(this.getUUID(), shaftId);
    }

    /**
     * This returns null instead of loading a chunk, so callers fall back to the locally cached
     * pallet fields while the mine is unloaded.
     */
    private MineBlockEntity getLoadedMineBlockEntity() {
        if (mineBlockPos == null || this.level() == null || !this.level().isLoaded(mineBlockPos)) return null;
        BlockEntity be = this.level().getBlockEntity(mineBlockPos);
        return be instanceof MineBlockEntity mbe ? mbe : null;
    }

    /**
     * The mine's value refreshes the cache only when it is non-null, so a null from the mine keeps
     * the last known start.
     */
    public BlockPos getShaftPalletAreaStart() {
        if (shaftId == null) return palletAreaStart;
        MineBlockEntity be = getLoadedMineBlockEntity();
        if (be != null) {
            BlockPos value = be.getShaftPalletAreaStart(shaftId);
            if (value != null) palletAreaStart = value.immutable();
        }
        return palletAreaStart;
    }

    /**
     * The local copy is always updated, even when the mine is unloaded and the write to the mine
     * is skipped.
     */
    public void setShaftPalletAreaStart(BlockPos pos) {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) be.setShaftPalletAreaStart(shaftId, pos);
        palletAreaStart = pos == null ? null : pos.immutable();
    }

    public int getShaftPalletSizeX() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        // Sizes from the mine are clamped to 1..20 as in setPalletArea. Without a loaded mine the
        // cached value is returned.
        if (be != null) palletAreaSizeX = Math.max(1, Math.min(20, be.getShaftPalletSizeX(shaftId)));
        return palletAreaSizeX;
    }

    public int getShaftPalletSizeZ() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) palletAreaSizeZ = Math.max(1, Math.min(20, be.getShaftPalletSizeZ(shaftId)));
        return palletAreaSizeZ;
    }

    public int getShaftPalletPlaceX() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) palletPlaceX = be.getShaftPalletPlaceX(shaftId);
        return palletPlaceX;
    }

    public int getShaftPalletPlaceZ() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) palletPlaceZ = be.getShaftPalletPlaceZ(shaftId);
        return palletPlaceZ;
    }

    /**
     * With a loaded mine block, the mine's own cursor is the source of truth and is copied back
     * here. When the mine reports the area is full, Z is held at or past the cached size so that
     * the local fallback checks also read the area as full.
     */
    public boolean advanceShaftPalletPosition() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) {
            boolean r = be.advanceShaftPalletPosition(shaftId);
            palletPlaceX = be.getShaftPalletPlaceX(shaftId);
            palletPlaceZ = r ? be.getShaftPalletPlaceZ(shaftId) : Math.max(palletAreaSizeZ, be.getShaftPalletPlaceZ(shaftId));
            return r;
        }
        // A miner that has a shaft but whose mine block is unloaded reports success and leaves the
        // cursor untouched. The row-by-row walk below runs only for miners with no shaft.
        if (shaftId != null) return true;
        // X steps first and wraps into the next Z row. For example, with a 5x5 area, (4,0) becomes
        // (0,1), and leaving (4,4) gives Z=5, which returns false.
        palletPlaceX++;
        if (palletPlaceX >= palletAreaSizeX) {
            palletPlaceX = 0;
            palletPlaceZ++;
        }
        return palletPlaceZ < palletAreaSizeZ;
    }

    public BlockPos getNextShaftPalletPos() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) return be.getNextShaftPalletPos(shaftId);
        // A Z index at or past the area depth means every slot has been used, so there is no
        // position to return.
        if (palletAreaStart == null || palletPlaceZ >= palletAreaSizeZ) return null;
        return palletAreaStart.offset(palletPlaceX, 0, palletPlaceZ);
    }

    public int getShaftPalletDigY() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) palletDigY = be.getShaftPalletDigY(shaftId);
        return palletDigY;
    }

    public void setShaftPalletDigY(int y) {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) be.setShaftPalletDigY(shaftId, y);
        palletDigY = y;
    }

    public boolean shaftNeedsPalletExpansion() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        // Without a loaded mine, a cursor that has walked past the last row is treated as needing
        // expansion.
        return be != null ? be.shaftNeedsPalletExpansion(shaftId) : palletPlaceZ >= palletAreaSizeZ;
    }

    public void clearShaftPalletExpansionFlagPublic() {
        MineBlockEntity be = shaftId != null ? getLoadedMineBlockEntity() : null;
        if (be != null) be.clearShaftPalletExpansionFlag(shaftId);
    }

    public int getTorches() { return getCachedItemCount(Items.TORCH); }
    public int getRails() { return getCachedItemCount(Items.RAIL); }
    public int getPoweredRails() { return getCachedItemCount(Items.POWERED_RAIL); }

}
