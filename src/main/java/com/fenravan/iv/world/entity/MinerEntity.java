package com.fenravan.iv.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinerEntity extends BaseWorkerEntity implements MenuProvider {

    private boolean isExitingShaft = false;
    private boolean isDescendingShaft = false;
    private int shaftExitTicks = 0;
    private boolean isActivelyClimbing = false;

    private BlockPos cachedContainerPos = null;
    private int containerCacheTicks = 0;

    @Override
    public Component getDisplayName() {
        String name = getWorkerName();
        // Falls back to "Miner" when the worker name is null or empty.
        return net.minecraft.network.chat.Component.literal(name != null && !name.isEmpty() ? name : "Miner");
    }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, net.minecraft.world.entity.player.Inventory inv, net.minecraft.world.entity.player.Player p) {
        // The menu receives the entity id rather than the entity, so the client side can look the
        // miner up by that id.
        return new com.fenravan.iv.world.inventory.MinerMenu(id, inv, this.getId());
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(MinerEntity.class);

    private static final EntityDataAccessor<Boolean> DATA_MINING = SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_MINING_PROGRESS = SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<String> DATA_MISSING_MATERIALS = SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_NEEDS_MATERIALS = SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<ItemStack> DATA_CARRIED_BLOCK = SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Boolean> DATA_CLIMBING = SynchedEntityData.defineId(MinerEntity.class, EntityDataSerializers.BOOLEAN);

    private BlockPos start = null;
    private BlockPos supply = null;
    private int targetDepth = -32;
    private int cooldown = 0;
    private int tunnelDir = 0;
    private int progressed = 0;
    private Direction ladderFace = Direction.NORTH;
    private boolean active = false;

    private int workPhase = 0;

    private BlockPos tunnelStartPos = null;
    private BlockPos currentDigPos = null;

    private int ladders = 0;
    private int torches = 0;
    private int rails = 0;
    private int poweredRails = 0;
    private int detectorRails = 0;
    private int redstoneTorches = 0;
    private int saddles = 0;

    private int minerStopBlocks = 0;
    private int minerUnloadBlocks = 0;
    private int minerContainerPallets = 0;
    private int primitiveUnloadCranes = 0;
    private int roboticUnloadStations = 0;
    private boolean countersDirty = true;

    private Item equippedPickaxe = null;

    private int torchSide = 0;
    private int shaftDepthDug = 0;
    private int torchesPlacedSinceUnload = 0;

    private BlockPos stationPos = null;
    private int minecartId = -1;
    private boolean minecartAtMiner = true;

    private int railCounter = 0;
    private boolean stationCreated = false;
    private boolean hasChestMinecart = false;

    private boolean hasHorseCart = false;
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
    private boolean isSelfUnloading = false;
    private BlockPos selfUnloadTarget = null;
    private BlockPos selfUnloadStandTarget = null;

    private int failedDepositAttempts = 0;
    /**
     * These limits are counters; the logic that counts against them is elsewhere.
     */
    private static final int MAX_FAILED_DEPOSIT_ATTEMPTS = 3;

    private int fluidNoStoneTicks = 0;
    private static final int MAX_FLUID_NO_STONE_ATTEMPTS = 5;
    private boolean stoneResupplyRequired = false;
    private int stoneResupplyReturnPhase = -1;

    private int craneFullTicks = 0;
    private static final int MAX_CRANE_FULL_TICKS = 100;

    private BlockPos currentMiningBlock = null;
    private int miningProgress = 0;
    private int miningTicksRequired = 0;
    private int swingCooldown = 0;

    private String shaftId = null;

    private BlockPos mineBlockPos = null;

    private boolean recalling = false;
    private int recallStuckTicks = 0;

    private BlockPos cachedSupplyChest = null;
    private long cachedSupplyChestTick = 0;
    /**
     * The supply chest cache lasts 200 ticks; cachedSupplyChestTick records when the chest was
     * last looked up.
     */
    private static final long SUPPLY_CHEST_CACHE_DURATION = 200;
    private BlockPos recallTarget = null;
    private int savedWorkPhase = -1;
    private boolean wasYieldingToNeeds = false;
    private boolean wasInMorningRoutine = false;
    private boolean needsToExitForHygiene = false;
    private int hygieneExitCooldown = 0;
    private boolean nightUsingSmartNav = false;
    private int nightStuckTicks = 0;
    private boolean nightUnloadAbandoned = false;
    private static final int MAX_NIGHT_STUCK_TICKS = 200;
    private boolean gatheringUsingSmartNav = false;
    private BlockPos gatheringTargetChest = null;
    private boolean resupplyUsingSmartNav = false;
    private BlockPos resupplyTargetChest = null;
    private BlockPos lastResupplyPos = null;
    private int resupplyStuckTicks = 0;
    private static final int MAX_RESUPPLY_STUCK_TICKS = 60;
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

    private final com.fenravan.iv.world.entity.miner.MinerPalletLogic palletLogic;
    private final com.fenravan.iv.world.entity.miner.MinerResupplyLogic resupplyLogic;
    private final com.fenravan.iv.world.entity.miner.MinerGatheringLogic gatheringLogic;

    private final com.fenravan.iv.world.entity.miner.MinerShaftLogic shaftLogic;
    private final com.fenravan.iv.world.entity.miner.MinerTunnelLogic tunnelLogic;

    private final com.fenravan.iv.world.entity.miner.MinerDrillWorkController drillWorkController;

    private boolean performingUpgrade = false;
    private int upgradeWorkTicks = 0;
    private String currentUpgradeType = null;

    private long lastAnnouncementTick = 0;
    private static final int ANNOUNCEMENT_COOLDOWN_TICKS = 200;

    private boolean tick100;
    private boolean tick200;
    private static final int MIN_STONE_RESERVE = 64;

    public MinerEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // MineGoal has priority 7, behind the toilet-break goal at 6 registered in registerGoals.
        // Lower numbers take precedence, so the break interrupts mining.
        this.goalSelector.addGoal(7, new MineGoal());
        this.setCanPickUpLoot(true);

        this.palletLogic = new com.fenravan.iv.world.entity.miner.MinerPalletLogic(this);
        this.resupplyLogic = new com.fenravan.iv.world.entity.miner.MinerResupplyLogic(this);
        this.gatheringLogic = new com.fenravan.iv.world.entity.miner.MinerGatheringLogic(this);
        this.shaftLogic = new com.fenravan.iv.world.entity.miner.MinerShaftLogic(this);
        this.tunnelLogic = new com.fenravan.iv.world.entity.miner.MinerTunnelLogic(this);

        this.drillWorkController = new com.fenravan.iv.world.entity.miner.MinerDrillWorkController(this);
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
        this.goalSelector.addGoal(6, new com.fenravan.iv.citizen.needs.MinerToiletBreakGoal(this));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // The default values here are what the client sees before the server sends its first
        // update.
        builder.define(DATA_MINING, false);
        builder.define(DATA_MINING_PROGRESS, 0.0f);
        builder.define(DATA_MISSING_MATERIALS, "");
        builder.define(DATA_NEEDS_MATERIALS, false);
        builder.define(DATA_CARRIED_BLOCK, ItemStack.EMPTY);
        builder.define(DATA_CLIMBING, false);
    }

    public boolean isClimbing() {
        return this.entityData.get(DATA_CLIMBING);
    }

    private void setClimbingState(boolean climbing) {
        boolean wasClimbing = this.entityData.get(DATA_CLIMBING);
        // A change is logged only when the value actually flips. The set still runs on every call.
        if (wasClimbing != climbing) {
            // Log state changes for debugging climbing animation sync
            com.fenravan.iv.IntelligentVillagers.LOGGER.debug(
                    "Miner {} CLIMBING_STATE: {} -> {} (y={}, isServer={})",
                    this.getId(), wasClimbing, climbing,
                    this.blockPosition().getY(), !this.level().isClientSide);
        }
        this.entityData.set(DATA_CLIMBING, climbing);
    }

    public boolean isMining() {
        return this.entityData.get(DATA_MINING);
    }

    public float getMiningProgress() {
        return this.entityData.get(DATA_MINING_PROGRESS);
    }

    private void setMiningState(boolean mining, float progress) {
        this.entityData.set(DATA_MINING, mining);
        this.entityData.set(DATA_MINING_PROGRESS, progress);
    }

    public ItemStack getCarriedBlock() {
        return this.entityData.get(DATA_CARRIED_BLOCK);
    }

    public void setCarriedBlock(ItemStack stack) {
        // Null is stored as ItemStack.EMPTY, because the synced stack value must not be null.
        this.entityData.set(DATA_CARRIED_BLOCK, stack != null ? stack : ItemStack.EMPTY);
    }

    public void setNeedsUnload(boolean needs) {
        this.needsUnload = needs;
    }

    public String getMissingMaterials() {
        return this.entityData.get(DATA_MISSING_MATERIALS);
    }

    public boolean needsMaterials() {
        return this.entityData.get(DATA_NEEDS_MATERIALS);
    }

    public BlockPos getSupplyPos() {
        // The fallback order is supply, then the mine block, then start. The result may be null if
        // none of these are set.
        return supply != null ? supply : (mineBlockPos != null ? mineBlockPos : start);
    }

    /**
     * Update missing materials display for client UI and reporting.
     * Re-syncs the counters from the inventory first.
     */
    private void updateMissingMaterialsDisplay() {
        // The counters are re-synced first so the description reflects the current inventory
        // rather than stale counts.
        syncCountersFromInventory();
        String missing = getMissingItemsDescription("en");
        boolean hasMissing = missing != null && !missing.isBlank();
        // Entries separated by a comma and a space are split onto separate lines for the UI. An
        // empty or blank result clears both the text and the needs flag.
        String formatted = hasMissing ? missing.replace(", ", "\n") : "";
        this.entityData.set(DATA_MISSING_MATERIALS, formatted);
        this.entityData.set(DATA_NEEDS_MATERIALS, hasMissing);
    }

    private void checkAndHandleMissingMaterials() {
        if (!this.active)
            return;
        // gathering (0) and resupply (3) phases are exempt
        if (workPhase == 0 || workPhase == 3)
            return;

        boolean needsConstruction = (workPhase == 1) && !stationCreated;
        boolean missingPickaxe = equippedPickaxe == null;
        // A ladder is only required in phase 1 while the station is not yet built. A missing
        // pickaxe always counts as critical.
        boolean missingCritical = missingPickaxe || (needsConstruction && getCachedLadders() < 1);

        if (missingCritical) {
            // The report is limited to ticks where tick200 is set, so it is not spammed. The
            // switch to phase 0 still happens on every call.
            if (tick200) {
                reportStatus("Missing critical materials - switching to gather phase");
            }
            setWorkPhase(0);
        }
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.MOVEMENT_SPEED, 0.25)
                .add(Attributes.FOLLOW_RANGE, 64);
    }

    /**
     * Fluids push the miner only when it is inactive. The fire immunity below is also tied to the
     * same active flag.
     */
    public boolean isPushedByFluid() {
        return !this.active;
    }

    public boolean fireImmune() {
        return this.active;
    }

    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        // While active, the miner ignores fire, drowning, fall and in-wall damage; all other
        // damage reaches super.hurt. The in-wall case is matched by its message id string rather
        // than by a tag.
        if (this.active && (source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) ||
                source.is(net.minecraft.tags.DamageTypeTags.IS_DROWNING) ||
                source.is(net.minecraft.tags.DamageTypeTags.IS_FALL) ||
                source.type().msgId().equals("inWall"))) {
            // Miner is invulnerable to these while working
            return false;
        }
        return super.hurt(source, amount);
    }

    @Override
    public void die(net.minecraft.world.damagesource.DamageSource source) {
        // The drill work is cleared and the shaft registry entry removed before super.die runs,
        // while the miner's fields and UUID are still valid.
        drillWorkController.clearOnDeath();

        // The shaft registry is only reachable from a ServerLevel, so on the client this step is
        // skipped.
        if (shaftId != null && this.level() instanceof net.minecraft.server.level.ServerLevel) {
            net.minecraft.server.level.ServerLevel serverLevel = (net.minecraft.server.level.ServerLevel) this.level();
            com.fenravan.iv.world.shaft.ShaftRegistry.get(serverLevel).removeMinerFromShaft(this.getUUID());
        }

        if (mineBlockPos != null && !this.level().isClientSide) {
            com.fenravan.iv.world.level.block.entity.MineBlockEntity mte = getLoadedMineBlockEntity();
            if (mte != null) {
                LOGGER.info("Miner {} died - removing from mine at {}", this.getWorkerName(), mineBlockPos);
                // This only runs when the mine block entity is loaded. Otherwise the mine keeps
                // its list until it next validates its miners.
                mte.validateMiners();
            }
        }
        super.die(source);
    }

    @Override
    public void wakeUp() {
        super.wakeUp();

        clearAllNavigationCaches();

        if (stationCreated) {
            validateMinecart();
        }

        // reset all shaft exit state on wake - regardless of saved state
        isExitingShaft = false;
        isDescendingShaft = false;
        isActivelyClimbing = false;
        shaftExitTicks = 0;
        setNoGravity(false);

        // log role and state on wake for debugging
        int role = getSpecialRole();
        String roleStr = role == 1 ? "CartDriver" : (role == 2 ? "CraneOperator" : "Normal");
        if (this.level() != null) {
            // The day time is reduced modulo 24000 so a value that keeps counting past the first
            // day still maps into one day. The morning window wraps around midnight, covering
            // 23000 to 24000 and 0 to 3000.
            long dayTime = this.level().getDayTime() % 24000L;
            boolean isMorning = dayTime <= 3000 || dayTime >= 23000;
            com.fenravan.iv.IntelligentVillagers.LOGGER.info(
                    "Miner {} WAKEUP: workPhase={}, role={}, shaftId={}, active={}, start={}, stationCreated={}",
                    this.getId(), workPhase, roleStr, shaftId, active,
                    start != null ? start.toShortString() : "null", stationCreated);

            if (isMorning) {
                com.fenravan.iv.IntelligentVillagers.LOGGER.debug(
                        "Miner {} woke up in morning ({}), will do morning routine before resuming workPhase={}",
                        this.getId(), dayTime, workPhase);
            }
        }

        // log special roles (cart driver, crane operator)
        if (role > 0) {
            com.fenravan.iv.IntelligentVillagers.LOGGER.info(
                    "Miner {} (Role={}) woke up, will resume duties in workPhase={}",
                    this.getId(), roleStr, workPhase);
        }

        // Leave the resupply phase if far from start
        if (start != null && workPhase == 3) {
            // distSqr compares against 100, which is 10 squared, so a miner more than 10 blocks
            // from start leaves phase 3. It goes to phase 2 if its station is built and to phase 0
            // otherwise.
            double distSq = this.blockPosition().distSqr(start);
            if (distSq > 100.0) { // More than 10 blocks away
                int newPhase = stationCreated ? 2 : 0;
                com.fenravan.iv.IntelligentVillagers.LOGGER.info(
                        "Miner {} WAKEUP: Was in resupply (phase 3) but far from start (dist={}), switching to phase {}",
                        this.getId(), Math.sqrt(distSq), newPhase);
                setWorkPhase(newPhase);
            }
        }
    }

    public void setStart(BlockPos p) {
        // The start is stored as an immutable copy, so a mutable position passed in can be changed
        // later by the caller without moving the start. Supply and station are filled from the
        // start only when they are still null, so an existing supply or station survives a plain
        // setStart.
        this.start = p == null ? null : p.immutable();
        if (this.start != null && this.supply == null) this.supply = this.start.immutable();
        if (this.start != null && this.stationPos == null) this.stationPos = this.start.immutable();

        if (this.start != null) {
            this.setAnchor(this.start);
        }
    }

    /**
     * Reset miner for a new start position.
     * Removes from old shaft AND clears all mining state.
     */
    public void resetForNewStart(BlockPos newStart) {
        // remove from old shaft and mine BEFORE clearing state
        if (shaftId != null && mineBlockPos != null && this.level() instanceof net.minecraft.server.level.ServerLevel) {
            com.fenravan.iv.world.level.block.entity.MineBlockEntity mte = getLoadedMineBlockEntity();
            if (mte != null) {
                mte.unassignMinerFromShaft(this.getUUID());
                com.fenravan.iv.IntelligentVillagers.LOGGER
                        .debug("Miner {} resetForNewStart: removed from old shaft {}", this.getId(), shaftId);
            }
        }

        // clear all shaft-related state and unregister from shaft
        clearMinerShaftData(true);

        // set new start position
        setStart(newStart);
        // setStart keeps an existing supply and station, so they are forced to the new start here.
        // Otherwise a new start would keep pointing at the old shaft's supply and station.
        this.supply = newStart != null ? newStart.immutable() : null;
        this.stationPos = newStart != null ? newStart.immutable() : null;

        com.fenravan.iv.IntelligentVillagers.LOGGER.debug(
                "Miner {} resetForNewStart: new start={}, all state cleared",
                this.getId(), newStart);
    }

    /**
     * Clear all miner shaft data and state
     * 
     * @param clearShaftId if true, also removes from ShaftRegistry and sets
     *                     shaftId to null
     */
    public void clearMinerShaftData(boolean clearShaftId) {
        // workflow state - reset to gathering phase
        setWorkPhase(0);
        this.progressed = 0;
        this.shaftDepthDug = 0;
        this.stationCreated = false;
        clearStoneResupplyRequirement();
        // positions and waypoints
        this.currentDigPos = null;
        this.tunnelStartPos = null;
        this.selfUnloadTarget = null;
        this.selfUnloadStandTarget = null;
        com.fenravan.iv.pathfinding.WorkInteractionHelper.clearApproach(this);
        this.currentMiningBlock = null;
        this.miningProgress = 0;
        this.miningTicksRequired = 0;
        this.stationPos = null;
        this.minecartId = -1;
        this.horseCartId = -1;
        this.firstStopBlockPos = null;
        this.lastStopBlockPos = null;
        this.minecartPushTarget = null;
        this.lastMinecartPos = null;
        this.minecartStationaryTicks = 0;
        this.ticksSinceMinecartTrigger = 0;

        this.minecartAtMiner = true;
        this.needsPushMinecart = false;
        this.waitingForMinecart = false;

        this.needsUnload = false;
        this.isSelfUnloading = false;
        this.gatheringUsingSmartNav = false;
        this.gatheringTargetChest = null;
        this.resupplyUsingSmartNav = false;
        this.resupplyTargetChest = null;
        this.shaftUsingSmartNav = false;
        this.lastResupplyPos = null;
        this.resupplyStuckTicks = 0;

        this.getNavigation().stop();
        stopSmartNavigation();

        this.palletAreaStart = null;
        this.palletNeedsMoreContainers = false;
        this.palletContainersRequiredForResume = 0;
        this.palletPlaceX = 0;
        this.palletPlaceZ = 0;
        this.palletDigY = 0;

        this.cachedSupplyChest = null;
        this.cachedSupplyChestTick = 0;

        this.cachedContainerPos = null;
        this.containerCacheTicks = 0;

        this.recalling = false;
        this.recallTarget = null;
        this.recallStuckTicks = 0;

        this.setNoGravity(false);

        resetShaftExitState();

        setClimbingState(false);
        this.savedWorkPhase = -1;
        this.wasYieldingToNeeds = false;
        this.wasInMorningRoutine = false;
        this.needsToExitForHygiene = false;
        this.hygieneExitCooldown = 0;

        // shaft registry (only if clearing shaft identity)
        if (clearShaftId) {
            if (shaftId != null && this.level() instanceof net.minecraft.server.level.ServerLevel) {
                net.minecraft.server.level.ServerLevel serverLevel = (net.minecraft.server.level.ServerLevel) this
                        .level();
                com.fenravan.iv.world.shaft.ShaftRegistry.get(serverLevel)
                        .removeMinerFromShaft(this.getUUID());
            }
            this.shaftId = null;
        }

        // The helper logic objects are reset last, after this entity's own fields are cleared, so
        // each one starts from the gathering phase set at the top.
        gatheringLogic.reset();
        shaftLogic.reset();
        tunnelLogic.reset();
        resupplyLogic.reset();
        palletLogic.reset();

        com.fenravan.iv.IntelligentVillagers.LOGGER.debug(
                "Miner {} clearMinerShaftData: miner's shaft data cleared, clearShaftId={}",
                this.getId(), clearShaftId);
    }

    /**
     * Reset miner for a new shaft assignment.
     * Keeps shaftId and mineBlockPos, clears all other workflow state.
     */
    public void prepareForNewShaft(BlockPos newStart) {
        clearMinerShaftData(false);
        setStart(newStart);
        // This has the same reason as resetForNewStart: supply and station are forced to the new
        // start because setStart leaves existing values in place.
        this.supply = newStart != null ? newStart.immutable() : null;
        this.stationPos = newStart != null ? newStart.immutable() : null;

        com.fenravan.iv.IntelligentVillagers.LOGGER.debug(
                "Miner {} prepareForNewShaft: start={}, supply={}, stationPos={}",
                getId(), newStart, supply, stationPos);
    }

    public void setTargetDepth(int dy) {
        // clamp: 0 to -256
        // 0 = auto (-32), negative = depth in blocks (deeper is more negative)
        // positive values silently treated as auto (-32)
        dy = Math.max(-256, Math.min(dy, 0));
        if (dy == 0) {
            this.targetDepth = -32; // auto default
        } else {
            this.targetDepth = dy;
        }
    }

    public void setSupply(BlockPos p) {
        this.supply = p == null ? null : p.immutable();
    }

    public void assignSupply(BlockPos p) {
        setSupply(p);
    }

    public void setStation(BlockPos p) {
        this.stationPos = p == null ? null : p.immutable();
    }

    public BlockPos getStation() {
        return this.stationPos;
    }

    @Override
    public boolean isActive() {
        return this.active && !isPaused();
    }

    public void setActive(boolean a) {
        setActiveWithoutSync(a);
    }
}
