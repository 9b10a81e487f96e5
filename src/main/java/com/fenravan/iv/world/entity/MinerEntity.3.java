package com.fenravan.iv.world.entity;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.entity.miner.MinerDrillWorkController;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;

/**
 * Worker entity that digs a shaft down toward targetDepth, then a tunnel, and moves ore through
 * minecarts, horse carts, unload cranes and pallet containers. Most members are plain accessors or
 * "Public" wrappers that expose the private mining steps to helpers in other packages, such as
 * MinerDrillWorkController.
 */
public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    private BlockPos start = null, supply = null;
    /**
     * targetDepth starts at -32 and is saved as "iv_m_depth", so a reloaded miner keeps its own
     * goal rather than this default.
     */
    private int targetDepth = -32, cooldown = 0, tunnelDir = 0, progressed = 0;
    private Direction ladderFace = Direction.NORTH;

    // === MINING STATE ===
    private boolean active = false;
    /**
     * Saved as "iv_m_work_phase". savedWorkPhase starts at -1, which marks that no phase is
     * stashed for the miner to return to.
     */
    private int workPhase = 0;

    private BlockPos tunnelStartPos = null;
    private BlockPos currentDigPos = null;

    private int torches = 0;
    private int rails = 0;
    private int poweredRails = 0;
    private int redstoneTorches = 0;
    private int saddles = 0;
    private int minerStopBlocks = 0;
    private int primitiveUnloadCranes = 0;

    /**
     * The equipped pickaxe is not part of the saved tag below, so it is null again after a reload
     * until something sets it.
     */
    private net.minecraft.world.item.Item equippedPickaxe = null;

    private int torchSide = 0;
    private int shaftDepthDug = 0;

    private int torchesPlacedSinceUnload = 0;

    private BlockPos stationPos = null;
    /**
     * -1 means no minecart entity is linked. The id is saved, but entity ids are not stable across
     * reloads, so code that reads it back has to look the cart up again.
     */
    private int minecartId = -1;
    /**
     * Starts true, which is the normal case of the cart sitting with the miner. It is saved, so a
     * cart sent away survives a reload.
     */
    private boolean minecartAtMiner = true;

    private int railCounter = 0;

    private boolean stationCreated = false;

    private boolean hasChestMinecart = false;
    private boolean hasHorseCart = false;
    /**
     * -1 means no horse cart is linked. The same reload caveat applies as for minecartId.
     */
    private int horseCartId = -1;
    private int conveyorBelts = 0;

    private boolean needsPushMinecart = false;
    private boolean waitingForMinecart = false;
    private BlockPos minecartPushTarget = null;
    private BlockPos lastStopBlockPos = null;
    private int minecartStationaryTicks = 0;
    private BlockPos lastMinecartPos = null;
    private int ticksSinceMinecartTrigger = 0;
    private BlockPos firstStopBlockPos = null;
    private boolean needsUnload = false;
    /**
     * Counts ticks spent handling fluid with no stone to seal it. clearStoneResupplyRequirement
     * resets it together with the resupply flag.
     */
    private int fluidNoStoneTicks = 0;

    /**
     * tick100 and tick200 are only read through isTick100 and isTick200 here. Nothing in this
     * class sets them.
     */
    private boolean tick100;
    private boolean tick200;
    private boolean inDetourMode = false;

    private boolean isExitingShaft = false;
    private boolean isDescendingShaft = false;
    private boolean isActivelyClimbing = false;

    private BlockPos assignedMinePos = null;

    /**
     * The counted getters read the cached inventory count, not the int fields. So
     * setConveyorBelts, setSaddles, setMinerStopBlocks, setRedstoneTorches and
     * setPrimitiveUnloadCranes do not change what these return.
     */
    public int getConveyorBelts() {
        return this.getCachedItemCount(ModItems.CONVEYOR_BELT.get());
    }

    public int getLadders() {
        return this.getCachedLadders();
    }

    public net.minecraft.world.item.Item getEquippedPickaxe() {
        return equippedPickaxe;
    }

    /**
     * True whenever a small transport cart item is held. It does not read the hasHorseCart field,
     * which setHasHorseCart writes.
     */
    public boolean getHasHorseCart() {
        return this.getCachedItemCount(ModItems.SMALL_TRANSPORT_CART.get()) > 0;
    }

    public int getHorseCartId() {
        return horseCartId;
    }

    public BlockPos getSupply() {
        return supply;
    }

    public boolean isTick100() {
        return tick100;
    }

    public boolean isTick200() {
        return tick200;
    }

    public int getSaddles() {
        return this.getCachedItemCount(net.minecraft.world.item.Items.SADDLE);
    }

    /**
     * Either the vanilla chest minecart or the mod's own chest minecart item counts.
     */
    public boolean getHasChestMinecart() {
        return this.getCachedItemCount(net.minecraft.world.item.Items.CHEST_MINECART) > 0
                || this.getCachedItemCount(ModItems.CHEST_MINECART.get()) > 0;
    }

    public int getRedstoneTorches() {
        return this.getCachedItemCount(net.minecraft.world.item.Items.REDSTONE_TORCH);
    }

    public int getMinerStopBlocks() {
        return this.getCachedItemCount(ModItems.MINER_STOP.get());
    }

    public int getMinerUnloadBlocks() {
        return this.getCachedItemCount(ModItems.MINER_UNLOAD.get());
    }

    public int getPrimitiveUnloadCranes() {
        return this.getCachedItemCount(ModItems.PRIMITIVE_UNLOAD_CRANE.get());
    }

    public int getRoboticUnloadStations() {
        return this.getCachedItemCount(ModItems.ROBOTIC_UNLOAD_STATION.get());
    }

    private String shaftId = null;
    private BlockPos mineBlockPos = null;
    private boolean recalling = false;
    private BlockPos recallTarget = null;
    private int savedWorkPhase = -1;
    private boolean wasYieldingToNeeds = false;
    private boolean wasInMorningRoutine = false;
    private boolean gatheringUsingSmartNav = false;
    private BlockPos gatheringTargetChest = null;
    private boolean resupplyUsingSmartNav = false;
    private BlockPos resupplyTargetChest = null;
    private boolean shaftUsingSmartNav = false;

    public void setDescendingShaft(boolean v) {
        isDescendingShaft = v;
    }

    public void setActivelyClimbing(boolean v) {
        isActivelyClimbing = v;
    }

    public int getShaftDepthDug() {
        return shaftDepthDug;
    }

    public void setShaftDepthDug(int v) {
        shaftDepthDug = v;
    }

    public BlockPos getCurrentMiningBlock() {
        return currentMiningBlock;
    }

    public void setCurrentMiningBlock(BlockPos v) {
        currentMiningBlock = v;
    }

    public BlockPos getTunnelStartPos() {
        return tunnelStartPos;
    }

    public void setTunnelStartPos(BlockPos v) {
        tunnelStartPos = v;
    }

    public boolean isShaftUsingSmartNav() {
        return shaftUsingSmartNav;
    }

    public void setShaftUsingSmartNav(boolean v) {
        shaftUsingSmartNav = v;
    }

    public boolean isResupplyUsingSmartNav() {
        return resupplyUsingSmartNav;
    }

    public void setResupplyUsingSmartNav(boolean v) {
        resupplyUsingSmartNav = v;
    }

    public BlockPos getResupplyTargetChest() {
        return resupplyTargetChest;
    }

    public void setResupplyTargetChest(BlockPos v) {
        resupplyTargetChest = v;
    }

    public boolean isGatheringUsingSmartNav() {
        return gatheringUsingSmartNav;
    }

    public void setGatheringUsingSmartNav(boolean v) {
        gatheringUsingSmartNav = v;
    }

    public BlockPos getGatheringTargetChest() {
        return gatheringTargetChest;
    }

    public void setGatheringTargetChest(BlockPos v) {
        gatheringTargetChest = v;
    }

    /**
     * The public wrappers only forward to private or protected members. They exist so that code
     * outside this class can drive the mining steps without owning the fields.
     */
    public boolean climbOutOfShaftPublic() {
        return climbOutOfShaft();
    }

    public boolean descendIntoShaftPublic() {
        return descendIntoShaft();
    }

    /**
     * Returns false for a null target, a missing level or an unloaded chunk, so the helper never
     * touches unloaded blocks. Otherwise it is true only when a stand position exists and work is
     * possible from it right now.
     */
    public boolean isAtBlockWorkTargetPublic(BlockPos target) {
        if (target == null || level() == null || !level().isLoaded(target)) {
            return false;
        }
        BlockPos stand = WorkInteractionHelper.findBestStand(level(), this, target, null);
        return stand != null && WorkInteractionHelper.canWorkFrom(level(), this, stand, target);
    }

    /**
     * True means the miner can already work from the best stand or a path to it was started. False
     * means there is no usable target or no stand position.
     */
    public boolean navigateToBlockWorkTargetPublic(BlockPos target, double speed) {
        if (target == null || level() == null || !level().isLoaded(target)) {
            return false;
        }
        BlockPos stand = WorkInteractionHelper.findBestStand(level(), this, target, null);
        if (stand == null) {
            return false;
        }
        if (WorkInteractionHelper.canWorkFrom(level(), this, stand, target)) {
            return true;
        }
        return WorkInteractionHelper.navigateToStand(level(), this, target, stand, speed);
    }

    /**
     * Clears the helper's approach state and both navigation systems together, so no leftover path
     * drags the miner back toward the old target.
     */
    public void clearBlockWorkApproachPublic() {
        WorkInteractionHelper.clearApproach(this);
        stopSmartNavigation();
        getNavigation().stop();
    }

    public void cancelMiningPublic() {
        cancelMining();
    }

    public void reportStatusPublic(String msg) {
        reportStatus(msg);
    }

    public void reportMissingItemPublic(String item) {
        reportMissingItem(item);
    }

    /**
     * craneFullTicks counts up toward getMaxCraneFullTicksPublic, a fixed 100 ticks, which is 5
     * seconds at 20 ticks per second.
     */
    public int getCraneFullTicksPublic() {
        return craneFullTicks;
    }

    public void setCraneFullTicksPublic(int v) {
        craneFullTicks = v;
    }

    public int getMaxCraneFullTicksPublic() {
        return 100;
    }

    public boolean canMineBlockPublic(BlockPos pos) {
        return canMineBlock(pos);
    }

    public boolean tryMineBlockPublic(BlockPos pos) {
        return tryMineBlock(pos);
    }

    public BlockPos calculatePalletAreaStartPublic() {
        return calculatePalletAreaStart();
    }

    public net.minecraft.world.item.ItemStack findContainerPalletInInventoryPublic() {
        return findContainerPalletInInventory();
    }

    public BlockPos findNearestChestWithMaterialsPublic(BlockPos center, int radius) {
        return findNearestChestWithMaterials(center, radius);
    }

    public BlockPos findWarehouseWithMaterialsPublic() {
        return findWarehouseWithMaterials();
    }

    public void collectFromChestAtPublic(BlockPos pos) {
        collectFromChestAt(pos);
    }

    public void validateMinecartPublic() {
        validateMinecart();
    }

    public void reportResupplyNeedsPublic() {
        reportResupplyNeeds();
    }

    public void announceNeededItemsPublic() {
        announceNeededItems();
    }

    public void registerShaftIfNeededPublic() {
        registerShaftIfNeeded();
    }

    public void createUnloadStationPublic() {
        createUnloadStation();
    }

    public boolean consumeFromInventoryPublic(net.minecraft.world.item.Item item, int count) {
        return consumeFromInventory(item, count);
    }

    public boolean hasStoneInInventoryPublic() {
        return hasStoneInInventory();
    }

    public void consumeStoneFromInventoryPublic() {
        consumeStoneFromInventory();
    }

    /**
     * Set when stone is needed, for example to seal fluids. stoneResupplyReturnPhase holds the
     * work phase to resume afterwards, with -1 meaning none. Both are saved.
     */
    private boolean stoneResupplyRequired = false;
    private int stoneResupplyReturnPhase = -1;

    public boolean isStoneResupplyRequired() {
        return stoneResupplyRequired;
    }

    public int getStoneResupplyReturnPhase() {
        return stoneResupplyReturnPhase;
    }

    /**
     * Reset the flag, the return phase and the fluid counter together, so a stale phase or a high
     * count cannot trigger a second resupply.
     */
    public void clearStoneResupplyRequirement() {
        stoneResupplyRequired = false;
        stoneResupplyReturnPhase = -1;
        fluidNoStoneTicks = 0;
    }

    public void requestStoneResupplyPublic(String reason) {
        requestStoneResupply(reason);
    }

    public boolean isFluidPublic(net.minecraft.world.level.block.state.BlockState state) {
        return isFluid(state);
    }

    public int getCooldown() {
        return cooldown;
    }

    public boolean isDescendingShaft() {
        return isDescendingShaft;
    }

    public boolean isActivelyClimbing() {
        return isActivelyClimbing;
    }

    public boolean isWaitingForMinecart() {
        return waitingForMinecart;
    }

    public void setWaitingForMinecart(boolean v) {
        waitingForMinecart = v;
    }

    public boolean isNeedsPushMinecart() {
        return needsPushMinecart;
    }

    public void setNeedsPushMinecart(boolean v) {
        needsPushMinecart = v;
    }

    public BlockPos getMinecartPushTarget() {
        return minecartPushTarget;
    }

    public void setMinecartPushTarget(BlockPos v) {
        minecartPushTarget = v;
    }

    public int getMinecartStationaryTicks() {
        return minecartStationaryTicks;
    }

    public void setMinecartStationaryTicks(int v) {
        minecartStationaryTicks = v;
    }

    public BlockPos getLastMinecartPos() {
        return lastMinecartPos;
    }

    public void setLastMinecartPos(BlockPos v) {
        lastMinecartPos = v;
    }

    public int getTicksSinceMinecartTrigger() {
        return ticksSinceMinecartTrigger;
    }

    public void setTicksSinceMinecartTrigger(int v) {
        ticksSinceMinecartTrigger = v;
    }

    public int getTorchesPlacedSinceUnload() {
        return torchesPlacedSinceUnload;
    }

    public void setTorchesPlacedSinceUnload(int v) {
        torchesPlacedSinceUnload = v;
    }

    public boolean isNeedsUnload() {
        return needsUnload;
    }

    public void setTorches(int v) {
        torches = v;
    }

    public void setRails(int v) {
        rails = v;
    }

    public void setPoweredRails(int v) {
        poweredRails = v;
    }

    public void setConveyorBelts(int v) {
        conveyorBelts = v;
    }

    public void setRedstoneTorches(int v) {
        redstoneTorches = v;
    }

    public void setMinerStopBlocks(int v) {
        minerStopBlocks = v;
    }

    public int getMinerLaneOffsetPublic() {
        return getMinerLaneOffset();
    }

    public int getMinerTunnelDistancePublic() {
        return getMinerTunnelDistance();
    }

    public boolean torchExistsAtTunnelDistancePublic(int tunnelDist, Direction dir, Direction left, Direction right) {
        return torchExistsAtTunnelDistance(tunnelDist, dir, left, right);
    }

    public boolean isOtherMinerAtPositionPublic(BlockPos pos) {
        return isOtherMinerAtPosition(pos);
    }

    public BlockPos findFreeDigPositionPublic(Direction dir) {
        return findFreeDigPosition(dir);
    }

    public boolean sealTunnelFromFluidsPublic(BlockPos center, Direction dir, Direction right) {
        return sealTunnelFromFluids(center, dir, right);
    }

    public boolean scanAndHandleFluidAheadPublic(BlockPos nextPos, Direction dir, Direction right) {
        return scanAndHandleFluidAhead(nextPos, dir, right);
    }

    public void placeFloor3WidePublic(BlockPos center, Direction right) {
        placeFloor3Wide(center, right);
    }

    public void manageMinecartSystemPublic() {
        manageMinecartSystem();
    }

    public void triggerMinecartCheckpointPublic() {
        triggerMinecartCheckpoint();
    }

    public void triggerSectionCompletePalletDeliveryPublic() {
        triggerSectionCompletePalletDelivery();
    }

    public void syncDigPosFromWorldPublic() {
        syncDigPosFromWorld();
    }

    public void syncStopBlockFromWorldPublic(Direction dir) {
        syncStopBlockFromWorld(dir);
    }

    public void initializeStopBlockPositionsPublic(Direction dir, int goalY) {
        initializeStopBlockPositions(dir, goalY);
    }

    public net.minecraft.world.level.block.state.properties.RailShape getRailShapePublic(Direction dir) {
        return getRailShape(dir);
    }

    public boolean isFallingBlockPublic(net.minecraft.world.level.block.state.BlockState st) {
        return isFallingBlock(st);
    }

    public boolean isPlacedBlockPublic(net.minecraft.world.level.block.state.BlockState st) {
        return isPlacedBlock(st);
    }

    public net.minecraft.world.item.ItemStack storeInInventoryPublic(net.minecraft.world.item.ItemStack stack) {
        return storeInInventory(stack);
    }

    public CartEntity findNearbyHorseCartPublic() {
        return findNearbyHorseCart();
    }

    public void transferItemsToCartPublic(AbstractMinecartContainer minecart) {
        transferItemsToCart(minecart);
    }

    public void transferPalletToCartPublic(MinerContainerBlockEntity pallet, CartEntity cart) {
        transferPalletToCart(pallet, cart);
    }

    public void setSaddles(int v) {
        saddles = v;
    }

    public void setHasHorseCart(boolean v) {
        hasHorseCart = v;
    }

    public void setHorseCartId(int v) {
        horseCartId = v;
    }

    public void setPrimitiveUnloadCranes(int v) {
        primitiveUnloadCranes = v;
    }

    /**
     * workAnimTicks is inherited. The overrides only expose it.
     */
    @Override
    public int getWorkAnimTicks() {
        return workAnimTicks;
    }

    @Override
    public void setWorkAnimTicks(int v) {
        workAnimTicks = v;
    }

    public boolean isCartNotEmptyPublic(CartEntity cart) {
        return isCartNotEmpty(cart);
    }

    public BlockPos findNearestPalletWithItemsPublic() {
        return findNearestPalletWithItems();
    }

    public BlockPos findNearbyChestPublic(BlockPos center, int radius) {
        return findNearbyChest(center, radius);
    }

    public BlockPos findAvailableContainerPublic(BlockPos firstPos, Direction direction, int maxContainers) {
        return findAvailableContainer(firstPos, direction, maxContainers);
    }

    public net.minecraft.world.item.ItemStack insertIntoHandlerPublic(net.neoforged.neoforge.items.IItemHandler handler,
            net.minecraft.world.item.ItemStack stack) {
        return insertIntoHandler(handler, stack);
    }

    // === MINING STATE ===
    private int craneFullTicks = 0;
    private BlockPos currentMiningBlock = null;

    private BlockPos palletAreaStart = null;
    /**
     * The pallet area defaults to 5x5 blocks. palletPlaceX and palletPlaceZ are placement cursors
     * within it, and they are saved along with the dig Y so placement resumes where it stopped.
     */
    private int palletAreaSizeX = 5;
    private int palletAreaSizeZ = 5;
    private int palletPlaceX = 0;
    private int palletPlaceZ = 0;
    private int palletDigY = 0;

    /**
     * Pallet work pauses until at least palletContainersRequiredForResume containers are
     * available.
     */
    private boolean palletNeedsMoreContainers = false;
    private int palletContainersRequiredForResume = 0;

    private final MinerDrillWorkController drillWorkController;

    /**
     * Every field that matters across a reload is written under an "iv_m_" key, so these keys must
     * stay stable for saved worlds to load. Transient counters such as cooldown,
     * minecartStationaryTicks and the smart-nav flags are left out and start at their defaults
     * after loading.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // The shaft id is saved as "" when it is null, and the ladder face is saved as "north"
        // when it is null. Whatever reads this tag back has to treat those values the same way.
        new EntityNbtHelper.Builder()
                .savePos("iv_m_start", start)
                .savePos("iv_m_supply", supply)
                .savePos("iv_m_station", stationPos)
                .savePos("iv_m_tunnel_start", tunnelStartPos)
                .savePos("iv_m_current_dig", currentDigPos)
                .savePos("iv_m_last_stop", lastStopBlockPos)
                .savePos("iv_m_first_stop", firstStopBlockPos)
                .saveInt("iv_m_work_phase", workPhase)
                .saveInt("iv_m_saved_work_phase", savedWorkPhase)
                .saveInt("iv_m_shaft_depth", shaftDepthDug)
                .saveBoolean("iv_m_has_minecart", hasChestMinecart)
                .saveInt("iv_m_depth", targetDepth)
                .saveInt("iv_m_prog", progressed)
                .saveInt("iv_m_dir", tunnelDir)
                .saveInt("iv_m_torchside", torchSide)
                .saveInt("iv_m_torches_since_unload", torchesPlacedSinceUnload)
                .saveInt("iv_m_minecart", minecartId)
                .saveBoolean("iv_m_mc_at_miner", minecartAtMiner)
                .saveInt("iv_m_railcounter", railCounter)
                .saveBoolean("iv_m_active", active)
                .saveBoolean("iv_m_station_built", stationCreated)
                .saveBoolean("iv_m_in_detour", inDetourMode)
                .saveString("iv_m_shaft_id", shaftId != null ? shaftId : "")
                .savePos("iv_m_mine_block", mineBlockPos)
                .saveBoolean("iv_m_recalling", recalling)
                .saveBoolean("iv_m_was_yielding", wasYieldingToNeeds)
                .saveBoolean("iv_m_was_morning", wasInMorningRoutine)
                .savePos("iv_m_recall_target", recallTarget)
                .savePos("iv_m_pallet_start", palletAreaStart)
                .saveInt("iv_m_pallet_size_x", palletAreaSizeX)
                .saveInt("iv_m_pallet_size_z", palletAreaSizeZ)
                .saveInt("iv_m_pallet_place_x", palletPlaceX)
                .saveInt("iv_m_pallet_place_z", palletPlaceZ)
                .saveInt("iv_m_pallet_dig_y", palletDigY)
                .saveString("iv_m_ladder_face", ladderFace != null ? ladderFace.getName() : "north")
                .saveInt("iv_m_saddles", saddles)
                .saveInt("iv_m_horse_cart_id", horseCartId)
                .saveBoolean("iv_m_exiting_shaft", isExitingShaft)
                .saveBoolean("iv_m_descending_shaft", isDescendingShaft)
                .saveBoolean("iv_m_actively_climbing", isActivelyClimbing)
                .saveBoolean("iv_m_pallet_needs_containers", palletNeedsMoreContainers)
                .saveInt("iv_m_pallet_resume_count", palletContainersRequiredForResume)
                .saveBoolean("iv_m_stone_resupply", stoneResupplyRequired)
                .saveInt("iv_m_stone_return_phase", stoneResupplyReturnPhase)
                .savePos("iv_m_assigned_mine", assignedMinePos)
                .writeTo(tag);
        // The drill controller writes its own keys into the same tag after the builder. Its keys
        // must not collide with the "iv_m_" entries.
        drillWorkController.save(tag);
    }

}
