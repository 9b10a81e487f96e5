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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import com.fenravan.iv.pathfinding.WorkInteractionHelper;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.util.EntityNbtHelper;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.vehicle.AbstractMinecartContainer;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.SimpleContainer;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.util.InventoryUtils;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.neoforged.neoforge.items.IItemHandler;
import com.fenravan.iv.world.level.block.ConveyorBeltBlock;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.block.Block;
import com.fenravan.iv.vrrw.VRRWGameSettings;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.level.block.entity.BarrelBlockEntity;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import com.fenravan.iv.citizen.needs.CitizenNeeds;
import com.fenravan.iv.pathfinding.LadderClimbingSystem;
import com.fenravan.iv.pathfinding.NavigationContext;
import com.fenravan.iv.pathfinding.WorkerLadderHelper;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.tts.CitizenSpeechSystem;
import com.fenravan.iv.world.level.block.MinerUnloadBlock;
import com.fenravan.iv.world.level.block.PrimitiveUnloadCraneBlock;
import com.fenravan.iv.world.level.block.RoboticUnloadStationBlock;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.RailBlock;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.vehicle.MinecartChest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import com.fenravan.iv.client.render.WorkToolAnimator;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.sounds.SoundEvents;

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
    private boolean inDetourMode = false;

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
        return MAX_CRANE_FULL_TICKS;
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

  // ── Mining state ─────────────────────────────────────────────────────────
  private static final String N_START      = "iv_m_start";
  private static final String N_SUPPLY     = "iv_m_supply";
  private static final String N_STATION    = "iv_m_station";

  private List<BlockPos> tunnelWaypoints = new ArrayList<>();
  private int currentWaypointIndex = 0;
  private static final String N_IN_DETOUR = "iv_m_in_detour";

  // ── NBT persistence ──────────────────────────────────────────────────────

  @Override
  public void readAdditionalSaveData(CompoundTag tag) {
    super.readAdditionalSaveData(tag);
    EntityNbtHelper.Reader r = new EntityNbtHelper.Reader(tag);

    start        = r.readPos(N_START);
    supply       = r.readPos(N_SUPPLY);
    stationPos   = r.readPos(N_STATION);
    tunnelStartPos  = r.readPos("iv_m_tunnel_start");
    currentDigPos   = r.readPos("iv_m_current_dig");
    lastStopBlockPos = r.readPos("iv_m_last_stop");
    firstStopBlockPos = r.readPos("iv_m_first_stop");
    workPhase       = r.readInt("iv_m_work_phase", 0);
    savedWorkPhase  = r.readInt("iv_m_saved_work_phase", -1);
    shaftDepthDug   = r.readInt("iv_m_shaft_depth", 0);
    hasChestMinecart = r.readBoolean("iv_m_has_minecart", false);
    targetDepth     = r.readInt("iv_m_depth", -32);
    progressed      = r.readInt("iv_m_prog", 0);
    tunnelDir       = r.readInt("iv_m_dir", 0);
    torchSide       = r.readInt("iv_m_torchside", 0);
    torchesPlacedSinceUnload = r.readInt("iv_m_torches_since_unload", 0);
    minecartId              = r.readInt("iv_m_minecart", -1);
    minecartAtMiner         = r.readBoolean("iv_m_mc_at_miner", true);
    railCounter     = r.readInt("iv_m_railcounter", 0);
    active          = r.readBoolean("iv_m_active", false);
    stationCreated  = r.readBoolean("iv_m_station_built", false);
    inDetourMode      = r.readBoolean(N_IN_DETOUR, false);
    // A detour is never resumed after loading: the waypoints are not read from the tag, so the
    // flag is dropped along with any stale list and index.
    if (inDetourMode) {
      inDetourMode = false;
      tunnelWaypoints.clear();
      currentWaypointIndex = 0;
    }
    // Older saves with only a start position fall back to it for supply, station and anchor;
    // immutable copies keep a later change to start from moving those positions.
    if (start != null && supply == null) supply = start.immutable();
    if (start != null && stationPos == null) stationPos = start.immutable();
    // The anchor is set only when none was loaded by the superclass.
    if (start != null && getAnchor() == null) setAnchor(start);

    shaftId = r.readString("iv_m_shaft_id");
    // An empty stored string is treated as no shaft, so later code can test shaftId for null
    // alone.
    if (shaftId != null && shaftId.isEmpty()) shaftId = null;

    mineBlockPos        = r.readPos("iv_m_mine_block");

    recalling           = r.readBoolean("iv_m_recalling", false);
    wasYieldingToNeeds  = r.readBoolean("iv_m_was_yielding", false);
    wasInMorningRoutine = r.readBoolean("iv_m_was_morning", false);
    recallTarget        = r.readPos("iv_m_recall_target");

    palletAreaStart     = r.readPos("iv_m_pallet_start");

    // Pallet area sizes are clamped to 1..20 before the place indices, because the index bounds
    // are computed from these sizes; a saved size of 0 becomes 1 and 50 becomes 20.
    palletAreaSizeX     = Math.max(1, Math.min(20, r.readInt("iv_m_pallet_size_x", 5)));
    palletAreaSizeZ     = Math.max(1, Math.min(20, r.readInt("iv_m_pallet_size_z", 5)));
    // The upper bound is palletAreaSizeZ - 1 for X but palletAreaSizeZ itself for Z, so a Z value
    // equal to the area size survives loading; with size 5, a saved Z of 9 becomes 5 and a saved X
    // of 9 becomes 4.
    palletPlaceX        = Math.max(0, Math.min(palletAreaSizeX - 1, r.readInt("iv_m_pallet_place_x", 0)));
    palletPlaceZ        = Math.max(0, Math.min(palletAreaSizeZ, r.readInt("iv_m_pallet_place_z", 0)));
    palletDigY          = Math.max(0, Math.min(4, r.readInt("iv_m_pallet_dig_y", 0)));

    String ladderFaceStr = r.readString("iv_m_ladder_face");
    // An unknown or missing face name keeps or resets to NORTH instead of leaving ladderFace null.
    if (ladderFaceStr != null && !ladderFaceStr.isEmpty()) {
      ladderFace = net.minecraft.core.Direction.byName(ladderFaceStr);
      if (ladderFace == null) ladderFace = net.minecraft.core.Direction.NORTH;
    }
    saddles     = r.readInt("iv_m_saddles", 0);
    horseCartId = r.readInt("iv_m_horse_cart_id", -1);

    boolean wasExiting     = r.readBoolean("iv_m_exiting_shaft",     false);
    boolean wasDescending  = r.readBoolean("iv_m_descending_shaft",  false);
    boolean wasClimbing    = r.readBoolean("iv_m_actively_climbing",  false);

    palletNeedsMoreContainers = r.readBoolean("iv_m_pallet_needs_containers", false);
    // The container count needed to resume is clamped to 0..400.
    palletContainersRequiredForResume = Math.max(0, Math.min(400, r.readInt("iv_m_pallet_resume_count", 0)));
    stoneResupplyRequired = r.readBoolean("iv_m_stone_resupply", false);
    stoneResupplyReturnPhase = r.readInt("iv_m_stone_return_phase", -1);
    // The return phase is kept only while resupply is pending and only as 2 or 4; any other
    // combination loads as -1.
    if (!stoneResupplyRequired || (stoneResupplyReturnPhase != 2 && stoneResupplyReturnPhase != 4)) {
      stoneResupplyReturnPhase = -1;
    }

    assignedMinePos = r.readPos("iv_m_assigned_mine");

    drillWorkController.load(tag);

    // Climb and descent flags are read but never restored. Gravity and climbing are reset so a
    // miner saved on a ladder does not hang in place, and the work phase then finds its position
    // again.
    if (wasExiting || wasDescending || wasClimbing) {
      isExitingShaft    = false;
      isDescendingShaft = false;
      isActivelyClimbing = false;
      setClimbingState(false);

      setNoGravity(false);

      shaftExitTicks = 0;

      IntelligentVillagers.LOGGER.info(
          "Miner {} loaded mid-climb state (was exiting={}, descending={}) — flags cleared, work phase {} will re-detect position",
          getId(), wasExiting, wasDescending, workPhase);
    }

    // Counters are rebuilt from the inventory rather than read from the tag, so they always match
    // what the miner actually carries after loading.
    syncCountersFromInventory();

    // The phase is clamped to 0..4 before enterPhase, so a corrupt value restarts from phase 0.
    if (workPhase < 0 || workPhase > 4) workPhase = 0;
    VillagerStateManager loadedStateManager = this.getStateManager();
    // A food or toilet break active at save time is ended on load, and the hygiene exit flag is
    // cleared with it.
    if (loadedStateManager != null &&
        (loadedStateManager.getState() == VillagerStateManager.VillagerDailyState.FOOD_BREAK ||
         loadedStateManager.getState() == VillagerStateManager.VillagerDailyState.TOILET_BREAK)) {
      loadedStateManager.endBreak();
      this.needsToExitForHygiene = false;
    }
    // enterPhase runs last so it sees the fully loaded positions, counters and break state.
    enterPhase(workPhase);
  }

  /**
   * Resets every counter and rescans all slots. Only the first pickaxe found is kept. Minecart and
   * horse cart are presence flags, not counts. Because the checks form an else-if chain, each
   * stack is counted under one item type only. With no inventory, the counters keep their old
   * values.
   */
  private void syncCountersFromInventory() {
    SimpleContainer inv = this.getInventory();
    if (inv == null) {
      IntelligentVillagers.LOGGER.warn("Miner {} SYNC: inventory is NULL!", getId());
      return;
    }
    ladders = 0;
    torches = 0;
    rails = 0;
    poweredRails = 0;
    detectorRails = 0;
    redstoneTorches = 0;
    conveyorBelts = 0;
    minerUnloadBlocks = 0;
    minerStopBlocks = 0;
    minerContainerPallets = 0;
    primitiveUnloadCranes = 0;
    roboticUnloadStations = 0;
    hasChestMinecart = false;
    hasHorseCart = false;
    equippedPickaxe = null;
    saddles = 0;
    int slots = inv.getContainerSize();
    for (int slot = 0; slot < slots; slot++) {
      ItemStack stack = inv.getItem(slot);
      if (stack.isEmpty()) continue;
      if (stack.is(Items.LADDER)) {
        ladders += stack.getCount();
      } else if (stack.is(Items.TORCH)) {
        torches += stack.getCount();
      } else if (stack.is(Items.RAIL)) {
        rails += stack.getCount();
      } else if (stack.is(Items.POWERED_RAIL)) {
        poweredRails += stack.getCount();
      } else if (stack.is(Items.DETECTOR_RAIL)) {
        detectorRails += stack.getCount();
      } else if (stack.is(Items.REDSTONE_TORCH)) {
        redstoneTorches += stack.getCount();
      } else if (stack.is(ModItems.CONVEYOR_BELT.get())) {
        conveyorBelts += stack.getCount();
      } else if (stack.is(ModItems.MINER_UNLOAD.get())) {
        minerUnloadBlocks += stack.getCount();
      } else if (stack.is(ModItems.MINER_STOP.get())) {
        minerStopBlocks += stack.getCount();
      } else if (stack.is(ModItems.MINER_CONTAINER.get())) {
        minerContainerPallets += stack.getCount();
      } else if (stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get())) {
        primitiveUnloadCranes += stack.getCount();
      } else if (stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get())) {
        roboticUnloadStations += stack.getCount();
      } else if (isChestMinecartItem(stack)) {
        hasChestMinecart = true;
      } else if (stack.is(ModItems.SMALL_TRANSPORT_CART.get())) {
        hasHorseCart = true;
      } else if (stack.is(Items.SADDLE)) {
        saddles += stack.getCount();
      } else if (isPickaxe(stack) && equippedPickaxe == null) {
        equippedPickaxe = stack.getItem();
      }
    }
  }

  @Override
  public net.minecraft.world.SimpleContainer getInventory() {
    // The 27-slot container is created lazily, and its listener marks counters dirty on every
    // change so they can be resynced.
    if (inventory == null) {
      inventory = new net.minecraft.world.SimpleContainer(27);
      inventory.addListener(c -> markMinerInventoryDirty());
    }
    return inventory;
  }

  /**
   * Clears the dirty flag only after a full resync.
   */
  public void syncCountersFromInventoryPublic() {
    syncCountersFromInventory();
    countersDirty = false;
  }

  private void markMinerInventoryDirty() {
    markInventoryDirty();
    countersDirty = true;
  }

  private boolean isChestMinecartItem(ItemStack stack) {
    return stack.is(Items.CHEST_MINECART) || stack.is(ModItems.CHEST_MINECART.get());
  }

  private boolean consumeChestMinecartFromInventory() {
    // The mod's chest minecart is used before the vanilla one; if neither can be taken, this
    // returns false.
    if (consumeFromInventory(ModItems.CHEST_MINECART.get(), 1)) return true;
    return consumeFromInventory(Items.CHEST_MINECART, 1);
  }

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
                            if (nightStuckTicks <= MAX_NIGHT_STUCK_TICKS && selfUnloadStandTarget != null) {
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
                if (!atTarget && nightStuckTicks > MAX_NIGHT_STUCK_TICKS) {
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

    /**
     * Find the first miner container along the given direction that still has an empty slot.
     */
    private BlockPos findAvailableContainer(BlockPos firstPos, Direction direction, int maxContainers) {
        // Check the MINER_CONTAINER blocks (the "pallets") in a row
        for (int i = 0; i < maxContainers; i++) {
            // Containers are checked in a straight row from firstPos, at offsets 0 to
            // maxContainers-1; a non-container block is skipped and the scan continues past it.
            BlockPos containerPos = firstPos.relative(direction, i);
            if (level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
                IItemHandler containerHandler = InventoryUtils.getItemHandlerAt(level(), containerPos);
                // A container counts as available only if it has a fully empty slot; a partly
                // filled stack that could still take items does not count.
                if (containerHandler != null && hasSpaceInHandler(containerHandler)) {
                    return containerPos;
                }
            }
        }

        return null;
    }

    /**
     * Check if handler has any empty slot (can hold new items)
     */
    private boolean hasSpaceInHandler(IItemHandler handler) {
        // A handler with zero slots reports no space.
        for (int i = 0; i < handler.getSlots(); i++) {
            if (handler.getStackInSlot(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Insert items into the handler slot by slot, returning what did not fit
     */
    private ItemStack insertIntoHandler(IItemHandler handler, ItemStack stack) {
        ItemStack remaining = stack.copy();
        // Insertion stops once everything is placed; the returned stack holds what did not fit,
        // and the caller's stack is left unchanged.
        for (int i = 0; i < handler.getSlots() && !remaining.isEmpty(); i++) {
            remaining = handler.insertItem(i, remaining, false);
        }
        return remaining;
    }

    /**
     * Check if a transport cart has any items in its inventory
     */
    private boolean isCartNotEmpty(CartEntity cart) {
        NonNullList<ItemStack> inventory = cart.getInventory();
        for (ItemStack stack : inventory) {
            if (!stack.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    // ===== PHASE: GATHERING =====

    /**
     * GATHERING phase: delegated to the gathering logic.
     */
    private void tickGatheringPhase() {
        gatheringLogic.tick();
    }

    /**
     * Collect items from a specific chest for costly infrastructure
     */
    private void collectFromChestAt(BlockPos chestPos) {
        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), chestPos);
        if (handler == null)
            return;

        // Get transport level to determine infrastructure needs
        int transportLevel = 0;
        int unloadLevel = 0;
        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                transportLevel = mine.getShaftTransportLevel(shaftId);
                unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
            }
        }

        // Check if this miner is the cart driver for this shaft
        boolean isCartDriverForShaft = false;
        // Safety: check if a cart already exists for this shaft to avoid over-collecting
        boolean shaftAlreadyHasCart = false;
        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                UUID cartDriverUUID = mine.getCartDriverMiner(shaftId);
                isCartDriverForShaft = cartDriverUUID != null && cartDriverUUID.equals(getUUID());
                // Fix dangling cart references
                MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
                // An id of -1 means no cart is registered; any other id is checked against the
                // live level before it counts as an existing cart.
                if (shaft != null && shaft.horseCartEntityId != -1) {
                    Entity cartEntity = level().getEntity(shaft.horseCartEntityId);
                    if (cartEntity instanceof CartEntity) {
                        shaftAlreadyHasCart = true;
                    } else {
                        IntelligentVillagers.LOGGER.warn("Miner {} COLLECT: Registered cart (id={}) no longer exists, clearing from shaft data",
                                getId(), shaft.horseCartEntityId);
                        // A registered cart that no longer resolves to a CartEntity is cleared
                        // together with its horse id, and the mine is marked changed so the
                        // cleared ids get saved.
                        shaft.horseCartEntityId = -1;
                        shaft.horseEntityId = -1;
                        mine.setChanged();
                    }
                }
            }
        }

        // Scan chest for needed items
        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty())
                continue;

            int toTake = 0;

            // BASIC ITEMS (Always useful)
            if (stack.is(Items.LADDER) && !stationCreated) {
                // Only take ladders if shaft hasn't been created yet
                int requiredLadders = Math.min(64, Math.abs(targetDepth) + 10);
                if (ladders < requiredLadders) {
                    toTake = Math.min(stack.getCount(), requiredLadders - ladders);
                }
            } else if (stack.is(Items.TORCH) && torches < 64) { // Torches should always be collected
                toTake = Math.min(stack.getCount(), 64 - torches);
            }
            // Collect miner containers (up to total pallet area size)
            else if (stack.is(ModItems.MINER_CONTAINER.get())) {
                int requiredPallets;
                // A positive resume count overrides the area size, so a resumed mine only fetches
                // the containers it still lacks.
                if (palletContainersRequiredForResume > 0) {
                    requiredPallets = palletContainersRequiredForResume;
                } else if (stationCreated) {
                    // Station exists; no pallet containers are taken here.
                    requiredPallets = 0;
                } else {
                    // With no resume count and no station yet, the whole pallet area is requested,
                    // at least one container even if a size is zero or negative (e.g. 3x2 area = 6
                    // containers).
                    requiredPallets = Math.max(1, getShaftPalletSizeX() * getShaftPalletSizeZ());
                }

                if (minerContainerPallets < requiredPallets) {
                    toTake = Math.min(stack.getCount(), requiredPallets - minerContainerPallets);
                }
                // Take pickaxes only if we don't have one
            } else if (isPickaxe(stack) && equippedPickaxe == null) {
                toTake = 1;
                // Take stone/cobblestone for sealing water only if we don't have enough
            } else if (isStoneItem(stack) && countStoneInInventory() < 64) {
                toTake = Math.min(stack.getCount(), 64 - countStoneInInventory());
            }
            // BASIC CART
            // Only collect cart if we don't already have one registered in the shaft
            else if (transportLevel == 1) {
                if (stack.is(ModItems.SMALL_TRANSPORT_CART.get()) && !hasHorseCart) {
                    if (!shaftAlreadyHasCart) {
                        toTake = 1;
                    }
                } else if (!shaftAlreadyHasCart && stack.is(Items.SADDLE) && saddles < 2) {
                    toTake = Math.min(stack.getCount(), 2 - saddles);
                }
            }
            // MINECART
            else if (transportLevel == 2) {
                if (stack.is(Items.RAIL) && rails < 64) {
                    toTake = Math.min(stack.getCount(), 64 - rails);
                } else if (stack.is(Items.POWERED_RAIL) && poweredRails < 16) {
                    toTake = Math.min(stack.getCount(), 16 - poweredRails);
                } else if (stack.is(Items.DETECTOR_RAIL) && detectorRails < 4) {
                    toTake = Math.min(stack.getCount(), 4 - detectorRails);
                } else if (stack.is(Items.REDSTONE_TORCH) && redstoneTorches < 16) {
                    toTake = Math.min(stack.getCount(), 16 - redstoneTorches);
                } else if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) {
                    toTake = Math.min(stack.getCount(), 2 - minerStopBlocks);
                }
                // Only collect chest minecart if shaft doesn't already have one
                else if (isChestMinecartItem(stack) && !hasChestMinecart && minecartId == -1) {
                    toTake = 1;
                }
            }
            // CONVEYOR
            else if (transportLevel == 3) {
                if (stack.is(ModItems.CONVEYOR_BELT.get()) && conveyorBelts < 64) {
                    toTake = Math.min(stack.getCount(), 64 - conveyorBelts);
                } else if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) {
                    toTake = Math.min(stack.getCount(), 2 - minerStopBlocks);
                }
            }

            // UNLOAD INFRA (From warehouse)
            if (toTake == 0 && unloadLevel == 1 && !stationCreated && stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get())
                    && primitiveUnloadCranes < 2) {
                toTake = Math.min(stack.getCount(), 2 - primitiveUnloadCranes);
            }
            if (toTake == 0 && unloadLevel == 2 && !stationCreated && stack.is(ModItems.MINER_UNLOAD.get())
                    && minerUnloadBlocks < 2) {
                toTake = Math.min(stack.getCount(), 2 - minerUnloadBlocks);
            }
            if (toTake == 0 && unloadLevel == 3 && !stationCreated && stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get())
                    && roboticUnloadStations < 1) {
                toTake = 1;
            }

            // Extract and store
            if (toTake > 0) {
                // Only the amount actually extracted is used from here on, since the chest may
                // give less than toTake.
                ItemStack taken = handler.extractItem(i, toTake, false);
                if (!taken.isEmpty()) {
                     // Store the actual extracted amount so overflow can be returned to the chest.
                     ItemStack remaining = storeInInventory(taken.copy());
                     // Counters grow only by what the inventory accepted; e.g. 20 torches taken
                     // with 5 left over adds 15.
                     int stored = taken.getCount() - remaining.getCount();
                     if (stored > 0) {
                         // Update tracking fields based on what was taken
                         if (taken.is(Items.LADDER)) {
                             ladders += stored;
                             IntelligentVillagers.LOGGER.debug("Miner {} COLLECT: Stored LADDER from chest, stored={}, taken={}", getId(), stored, taken.getCount());
                         } else if (taken.is(Items.TORCH)) {
                             torches += stored;
                         } else if (taken.is(Items.RAIL)) {
                             rails += stored;
                         } else if (taken.is(Items.POWERED_RAIL)) {
                             poweredRails += stored;
                         } else if (taken.is(Items.DETECTOR_RAIL)) {
                             detectorRails += stored;
                         } else if (taken.is(Items.REDSTONE_TORCH)) {
                             redstoneTorches += stored;
                         } else if (taken.is(ModItems.CONVEYOR_BELT.get())) {
                             conveyorBelts += stored;
                         } else if (taken.is(ModItems.MINER_UNLOAD.get())) {
                             minerUnloadBlocks += stored;
                         } else if (taken.is(ModItems.MINER_STOP.get())) {
                             minerStopBlocks += stored;
                         } else if (taken.is(ModItems.MINER_CONTAINER.get())) {
                             minerContainerPallets += stored;
                         } else if (taken.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get())) {
                             primitiveUnloadCranes += stored;
                         } else if (taken.is(ModItems.ROBOTIC_UNLOAD_STATION.get())) {
                             roboticUnloadStations += stored;
                         } else if (isChestMinecartItem(taken)) {
                             hasChestMinecart = true;
                         } else if (taken.is(ModItems.SMALL_TRANSPORT_CART.get())) {
                             hasHorseCart = true;
                         } else if (taken.is(Items.SADDLE)) {
                             saddles += stored;
                         } else if (isPickaxe(taken)) {
                             // Only the item type is recorded for the pickaxe; equippedPickaxe !=
                             // null is what stops further pickaxes from being taken.
                             equippedPickaxe = taken.getItem();
                         }
                     }
                     // Return any overflow that didn't fit in the miner's inventory back to the chest
                     if (!remaining.isEmpty()) {
                          // Overflow goes back into the same slot it came from; if that slot no
                          // longer accepts it, insertItem returns the rest and that rest is not
                          // kept here.
                          handler.insertItem(i, remaining, false);
                          IntelligentVillagers.LOGGER.debug("Miner {} COLLECT: Inventory full, returned {} to chest", getId(), remaining.getCount());
                     }
                }
            }
        }
    }

    // Phase 2: SHAFT CREATION
    /**
     * Shaft phase: delegated to the shaft logic.
     */
    private void tickShaftPhase() {
        shaftLogic.tick();
    }

    /**
     * Seal a 3x3 perimeter around a shaft block, replacing water/lava with cobblestone
     * Only seals blocks that are fluids, and only as many as we have stone to seal
     */
    private boolean sealShaftPerimeter3x3(BlockPos center) {
        boolean sealed = false;
        // Check all 8 sides + corners of the 3x3 area
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Skip center (the ladder)
                if (dx == 0 && dz == 0)
                    continue;

                BlockPos checkPos = center.offset(dx, 0, dz);
                BlockState checkState = level().getBlockState(checkPos);

                // Only seal fluids (water/lava)
                if (isFluid(checkState) && hasStoneInInventory()) {
                    consumeStoneFromInventory();
                    // Flag 3 updates neighbours and sends the change to clients.
                    level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    sealed = true;
                }
            }
        }
        return sealed;
    }

    /**
     * Seal a 5x5 area around a shaft block, including the layers above and below.
     * Seals at most one block per call; returns true if a block was sealed.
     */
    private boolean sealShaftPerimeter5x5Simple(BlockPos center) {
        // Inner ring (3x3) at same Y
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                BlockPos checkPos = center.offset(dx, 0, dz);
                if (needsSealing(checkPos) && hasStoneInInventory()) {
                    consumeStoneFromInventory();
                    level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    return true;
                }
            }
        }
        // Outer ring (5x5 boundary) at same Y
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Only the boundary cells of the 5x5 square are checked here, because the inner
                // 3x3 was already handled above.
                if (Math.abs(dx) == 2 || Math.abs(dz) == 2) {
                    BlockPos checkPos = center.offset(dx, 0, dz);
                    if (needsSealing(checkPos) && hasStoneInInventory()) {
                        consumeStoneFromInventory();
                        level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        return true;
                    }
                }
            }
        }
        // Check the layers below and above (dy=-1 and dy=1), skipping the shaft column
        for (int dy : new int[]{-1, 1}) {
            for (int dx = -2; dx <= 2; dx++) {
                for (int dz = -2; dz <= 2; dz++) {
                    // The shaft column is skipped above and below as well, so the shaft itself is
                    // never filled.
                    if ((dx == 0 && dz == 0)) continue;
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (needsSealing(checkPos) && hasStoneInInventory()) {
                        consumeStoneFromInventory();
                        level().setBlock(checkPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // ===== PHASE 3: TUNNEL =====
    private void tickTunnelPhase() {
        tunnelLogic.tick();
    }

    // ===== PHASE: RESUPPLY (Fetch items from Warehouses) =====
    private void tickResupplyPhase() {
        resupplyLogic.tick();
    }

    /**
     * Find the nearest warehouse with useful items to support mining operation
     */
    private BlockPos findWarehouseWithMaterials() {
        if (level() == null)
            return null;

        // Search area centered on the mine block, else the start position, else the miner's own position
        BlockPos searchCenter = mineBlockPos != null ? mineBlockPos : (start != null ? start : blockPosition());
        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;
        int radius = 32; // 32-block radius

        // The scan samples every 4th block on X and Z and every 2nd on Y within ±32 horizontally
        // and ±10 vertically, so a warehouse that lies between sample points is not found.
        for (int dx = -radius; dx <= radius; dx += 4) {
            for (int dy = -10; dy <= 10; dy += 2) {
                for (int dz = -radius; dz <= radius; dz += 4) {
                    BlockPos checkPos = searchCenter.offset(dx, dy, dz);
                    // Unloaded positions are skipped so the search does not load chunks.
                    if (!level().isLoaded(checkPos))
                        continue;

                    BlockEntity be = level().getBlockEntity(checkPos);
                    if (be instanceof WarehouseBlockEntity) {
                        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), checkPos);
                        if (handler != null && hasUsefulItems(handler)) {
                            // Distance is measured from the miner, not from the search centre, so
                            // the closest reachable warehouse is chosen.
                            double dist = checkPos.distSqr(blockPosition());
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearest = checkPos;
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }

    /**
     * Report needed items
     */
    private void reportResupplyNeeds() {
        StringBuilder missing = new StringBuilder();
        if (equippedPickaxe == null)
            missing.append("Pickaxe, ");
        if (rails < 4)
            missing.append("Rails(").append(rails).append("/4), ");
        if (torches < 2)
            missing.append("Torches(").append(torches).append("/2), ");
        if (poweredRails < 1)
            missing.append("PoweredRails(").append(poweredRails).append("/1), ");
        if (redstoneTorches < 1)
            missing.append("RedstoneTorches(").append(redstoneTorches).append("/1), ");

        if (missing.length() > 0) {
            // Each entry ends in ", ", so cutting two characters removes only the final separator;
            // this runs only when at least one entry was added.
            missing.setLength(missing.length() - 2); // remove last comma
            reportMissingItem(missing.toString());

            // Also announce the needed items
            announceNeededItems();
        }
    }

    // ===== PHASE: PALLET AREA =====
    private void tickPalletAreaPhase() {
        palletLogic.tick();
    }

    // ===== Shared Shaft Methods =====

    /**
     * Get the shaft index for this miner within its shaft,
     * computed from the shaft's assigned miner list.
     */
    public int getShaftIndex() {
        if (shaftId != null && level() != null && !level().isClientSide()) {
            if (level() instanceof ServerLevel sl) {
                var registry = ShaftRegistry.get(sl);
                var progress = registry.getShaftProgress(shaftId);
                if (progress != null) {
                    // Returns -1 when the shaft is known but this miner is not in its assigned
                    // list, while an unknown shaft or a client side gives 0.
                    return progress.assignedMiners.indexOf(this.getUUID()); // -1 if not found
                }
            }
            return 0; // default: treat as first miner if shaft unknown
        }
        return 0;
    }

    /**
     * Get the effective start position for this miner (currently the miner's own start position).
     */
    public BlockPos getEffectiveStartPos() {
        BlockPos baseStart = this.start;
        // Both branches return the same start, so the result is the start position whatever the
        // shaft or side.
        if (this.shaftId != null && baseStart != null && level() != null && !level().isClientSide()) {
            return baseStart;
        }
        return baseStart;
    }

    // ===== Pallet Area Calculations =====

    /**
     * Calculate the start corner for team pallet area (deepest level)
     */
    private BlockPos calculatePalletAreaStart() {
        // 1. Try to get shared position from MineBlockEntity (best for teams)
        MineBlockEntity mine = getLoadedMineBlockEntity();
        if (mine != null) {
            // With a shaft id the shaft's own pallet start is used; without one the mine-wide
            // start is used.
            BlockPos sharedStart = shaftId != null
                ? mine.getShaftPalletAreaStart(shaftId)
                : mine.getPalletAreaStart();
            if (sharedStart != null) {
                return sharedStart;
            }
        }

        // 2. Fallback: Calculate based on miner state
        // Only return a valid position if the shaft has been created (stationCreated)
        if (start != null && stationCreated) {
            int goalY = start.getY() + targetDepth;
            BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());

            // Unload Station is 4 blocks FORWARD from shaft, then 1 block RIGHT
            Direction tunnelDir = getDirection();
            Direction right = tunnelDir.getClockWise();
            // Example facing north at a shaft bottom (0,-32,0): the unload is at (1,-32,-4) and
            // the first container is at (2,-32,-4).
            BlockPos unloadBlockPos = shaftBottom.relative(tunnelDir, 4).relative(right);

            // First Pallet Container is 1 block RIGHT of Unload Station
            BlockPos firstContainerPos = unloadBlockPos.relative(right);

            IntelligentVillagers.LOGGER.debug(
                    "Miner {} calculatePalletAreaStart (fallback): shaftBottom={}, unload={}, palletStart={}",
                    getId(), shaftBottom.toShortString(), unloadBlockPos.toShortString(),
                    firstContainerPos.toShortString());

            return firstContainerPos;
        }

        return null; // Shaft not created yet
    }

    private ItemStack findContainerPalletInInventory() {
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Returns the live inventory stack rather than a copy, so changing it changes the
            // miner's inventory.
            if (stack.is(ModItems.MINER_CONTAINER.get())) {
                return stack;
            }
        }
        return ItemStack.EMPTY;
    }

    private RailShape getRailShape(Direction dir) {
        // Simple logic for straight tracks
        if (dir == Direction.EAST || dir == Direction.WEST)
            return RailShape.EAST_WEST;
        // Only EAST or WEST map to EAST_WEST; every other direction, vertical ones included, gives
        // NORTH_SOUTH.
        return RailShape.NORTH_SOUTH;
    }

    /**
     * Lists the blocks counted as placed infrastructure rather than natural terrain.
     */
    private boolean isPlacedBlock(BlockState st) {
        return st.is(Blocks.RAIL) || st.is(Blocks.POWERED_RAIL) ||
               st.is(Blocks.TORCH) || st.is(Blocks.WALL_TORCH) || 
               st.is(Blocks.REDSTONE_TORCH) || st.is(Blocks.REDSTONE_WALL_TORCH) ||
               st.is(Blocks.LADDER) || st.is(Blocks.BARRIER) ||
               st.is(Blocks.HOPPER) || st.is(Blocks.CHEST) || st.is(Blocks.DETECTOR_RAIL) ||
               st.is(ModBlocks.MINER_STOP.get()) || st.is(ModBlocks.MINER_UNLOAD.get()) ||
               st.is(ModBlocks.MINER_CONTAINER.get()) || st.is(ModBlocks.CONVEYOR_BELT.get()) ||
               st.is(ModBlocks.PRIMITIVE_UNLOAD_CRANE.get()) || st.is(ModBlocks.ROBOTIC_UNLOAD_STATION.get()) ||
               st.is(ModBlocks.DIXI_KLO.get()) || st.is(ModBlocks.KINETIC_SHAFT.get()) || 
               st.is(ModBlocks.ELECTRICAL_CABLE.get());
    }
    private int detourProgress = 0;
    private Direction detourDirection = null; // Direction dans laquelle on fait le détour

    // === Helpers ===
    private boolean isFallingBlock(BlockState state) {
        return state.is(Blocks.GRAVEL) || state.is(Blocks.SAND) || state.is(Blocks.RED_SAND) ||
               state.is(Blocks.SUSPICIOUS_SAND) || state.is(Blocks.SUSPICIOUS_GRAVEL);
    }

    private boolean isFluid(BlockState state) {
        return state.is(Blocks.WATER) || state.is(Blocks.LAVA) || 
               !state.getFluidState().isEmpty();
    }
    
    // Vérifie si l'inventaire contient des blocs pour sceller (stone, cobblestone, deepslate, dirt, gravel, netherrack)
    private boolean hasStoneInInventory() {
        return countStoneInInventory() > 0;
    }
    
    private int countStoneInInventory() {
        int count = 0;
        SimpleContainer inv = this.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isStoneItem(s)) count += s.getCount();
        }
        return count;
    }
    
    private boolean isStoneItem(ItemStack s) {
        return s.is(Items.COBBLESTONE) || s.is(Items.STONE) || s.is(Items.COBBLED_DEEPSLATE) || s.is(Items.DEEPSLATE)
                || s.is(Items.DIRT) || s.is(Items.GRAVEL) || s.is(Items.NETHERRACK);
    }
    
    // Scelle le périmètre 5x5 du puits pour empêcher la propagation de fluides
    // Retourne true si une action a été faite
    private boolean sealShaftPerimeter5x5(BlockPos shaftCenter, Direction offsetDir) {
        // The center and its neighbour in offsetDir are the shaft itself and are never filled with
        // cobblestone.
        Set<BlockPos> shaftPositions = new HashSet<>();
        shaftPositions.add(shaftCenter);
        shaftPositions.add(shaftCenter.relative(offsetDir));
        
        // Scanner le périmètre 5x5 au niveau du puits
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                // Seulement les bords du 5x5
                if (dx == -2 || dx == 2 || dz == -2 || dz == 2) {
                    BlockPos perimeterPos = shaftCenter.offset(dx, 0, dz);
                    if (!shaftPositions.contains(perimeterPos) && needsSealing(perimeterPos)) {
                        consumeStoneFromInventory();
                        level().setBlock(perimeterPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        // One block per call: the caller is expected to call again until this
                        // returns false.
                        return true;
                    }
                }
            }
        }
        
        // Sceller aussi le sol autour du puits
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos belowPos = shaftCenter.offset(dx, -1, dz);
                if (!shaftPositions.contains(belowPos) && needsSealing(belowPos)) {
                    consumeStoneFromInventory();
                    level().setBlock(belowPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    return true;
                }
            }
        }
        
        // Sceller les murs du puits vers le haut (sur 3 blocs)
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The ring at distance 1 around the center, from the center's level up two blocks,
                // forms the shaft walls.
                if (dx == -1 || dx == 1 || dz == -1 || dz == 1) {
                    for (int dy = 0; dy <= 2; dy++) {
                        BlockPos wallPos = shaftCenter.offset(dx, dy, dz);
                        if (!shaftPositions.contains(wallPos) && needsSealing(wallPos)) {
                            consumeStoneFromInventory();
                            level().setBlock(wallPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    // Vérifie si une position a besoin de scellement (air avec fluide adjacent, ou fluide)
    private boolean needsSealing(BlockPos pos) {
        // Unloaded positions are never read, so nothing is sealed in chunks that are not loaded.
        if (pos == null || !level().isLoaded(pos)) return false;
        BlockState state = level().getBlockState(pos);
        
        // Fluide direct = needs sealing
        if (isFluid(state)) return true;
        
        // Air = check si fluide adjacent
        if (!state.isAir()) return false;
        
        for (Direction d : Direction.values()) {
            BlockPos neighbor = pos.relative(d);
            if (level().isLoaded(neighbor) && isFluid(level().getBlockState(neighbor))) {
                return true;
            }
        }
        return false;
    }
    
    // Invoqué quand pierre/cobble manquant: stoppe le minage et signale l'item manquant
    private void requestStoneResupply(String reason) {
        this.stoneResupplyRequired = true;
        // Resetting the counter means the next fluid episode after resupply needs five fresh
        // failed checks before asking again.
        this.fluidNoStoneTicks = 0;
        cancelMining();
        reportMissingItem(reason);
        int previousPhase = this.workPhase;
        // Phase de retour après ravitaillement: 4 si déjà en phase 4, sinon 2
        this.stoneResupplyReturnPhase = previousPhase == 4 ? 4 : 2;
        // Phase 1 falls back to 0 and every other phase to 3; the return phase chosen above is 4
        // only when the miner came from phase 4, otherwise 2.
        setWorkPhase(previousPhase == 1 ? 0 : 3); // Phase 1 -> 0, sinon phase 3
        this.cooldown = 20;
        IntelligentVillagers.LOGGER.info("Miner {} requesting stone resupply from phase {}: {}", getId(), previousPhase, reason);
    }
    
    private boolean sealTunnelFromFluids(BlockPos center, Direction dir, Direction right) {
        int halfWidth = getTunnelHalfWidth();
        
        // D'abord vérifier s'il y a du fluide dans la zone du tunnel actuelle
        // Scanner 3 blocs en hauteur × largeur du tunnel
        boolean hasFluidInTunnel = false;
        for (int dx = -halfWidth; dx <= halfWidth && !hasFluidInTunnel; dx++) {
            for (int dy = 0; dy < 3 && !hasFluidInTunnel; dy++) {
                BlockPos p = center.relative(right, dx).above(dy);
                if (isFluid(level().getBlockState(p))) hasFluidInTunnel = true;
            }
        }
        // Sealing, the stone pickup and the retry counter only run when fluid stands inside the
        // tunnel cross-section itself; fluid only beside the walls is ignored here.
        if (!hasFluidInTunnel) return false;

        // D'abord annuler le minage en cours pour permettre le scellement
        cancelMining();

        if (!hasStoneInInventory()) {
            // Tenter de collecter de la pierre depuis la station si besoin
            if (tryCollectStoneFromStation()) {
                clearStoneResupplyRequirement();
                cooldown = 5;
                return true;
            }
            
            // Compteur: si fluide présent mais toujours pas de pierre après 5 tentatives -> resupply
            fluidNoStoneTicks++;
            if (fluidNoStoneTicks >= MAX_FLUID_NO_STONE_ATTEMPTS) {
                IntelligentVillagers.LOGGER.warn("Miner {} no stone to seal fluid after {} checks -> resupply", getId(), fluidNoStoneTicks);
                requestStoneResupply("Stone/Cobblestone to seal tunnel fluids");
                return true;  // Demande stone → cancelMining déjà appelé
            }
            
            // Both paths return true so the caller skips mining this tick while fluid is present
            // and no stone is carried.
            if (tick200) reportMissingItem("Stone/Cobblestone to seal tunnel from fluids");
            cooldown = 20;
            return true;  // Skip mining if no stone
        }
        
        clearStoneResupplyRequirement();
        Direction left = right.getOpposite();
        // Walls sit one block outside the mined width: with halfWidth 1 the tunnel spans -1..1 and
        // the walls lie at offset 2 on each side.
        int wallDist = halfWidth + 1;

        // Scanner les parois du tunnel pour sceller (du sol jusqu'au plafond)
        for (int dy = -1; dy <= 3; dy++) {
            BlockPos leftWall = center.relative(left, wallDist).above(dy);
            if (needsSealing(leftWall)) {
                consumeStoneFromInventory();
                level().setBlock(leftWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
            BlockPos rightWall = center.relative(right, wallDist).above(dy);
            if (needsSealing(rightWall)) {
                consumeStoneFromInventory();
                level().setBlock(rightWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
        }
        
        // Scanner le plafond
        for (int dx = -wallDist; dx <= wallDist; dx++) {
            BlockPos ceiling = center.relative(right, dx).above(3);
            if (needsSealing(ceiling)) {
                consumeStoneFromInventory();
                level().setBlock(ceiling, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
            
            // Scanner le sol
            BlockPos floor = center.relative(right, dx).below();
            if (needsSealing(floor)) {
                consumeStoneFromInventory();
                level().setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 3;
                return true;
            }
        }
        
        // Scanner le contour devant le tunnel
        BlockPos ahead = center.relative(dir);
        for (int dx = -wallDist; dx <= wallDist; dx++) {
            for (int dy = -1; dy <= 3; dy++) {
                // Only the rim of the face ahead is sealed, from dy -1 to 3 and at ±wallDist; the
                // inside stays open so the tunnel can advance.
                if (dx == -wallDist || dx == wallDist || dy == -1 || dy == 3) {
                    BlockPos frontWall = ahead.relative(right, dx).above(dy);
                    if (needsSealing(frontWall)) {
                        consumeStoneFromInventory();
                        level().setBlock(frontWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                        cooldown = 3;
                        return true;
                    }
                }
            }
        }
        
        // Scanner le tunnel actuel pour du fluide et le sceller
        // Priorité: fluide en hauteur d'abord, puis vers le bas
        for (int dy = 2; dy >= 0; dy--) {
            for (int dx = -halfWidth; dx <= halfWidth; dx++) {
                BlockPos p = center.relative(right, dx).above(dy);
                if (isFluid(level().getBlockState(p))) {
                    consumeStoneFromInventory();
                    level().setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
                    cooldown = 3;
                    return true;
                }
            }
        }
        // Reaching here means stone is held but no target was found; false lets the caller carry
        // on mining.
        return false;
    }

    private void consumeStoneFromInventory() {
        SimpleContainer inv = this.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (isStoneItem(s)) {
                // Removes one item from the first stone stack found; with no stone it does
                // nothing, so callers check hasStoneInInventory first.
                s.shrink(1);
                if (s.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }
    
    // Tente de récupérer des items de pierre/dirt/gravel depuis le conteneur de la station
    private boolean tryCollectStoneFromStation() {
        if (start == null) return false;
        
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        Direction tunnelDirection = this.getDirection();
        Direction right = tunnelDirection.getClockWise();
        
        // Chercher dans l'inventaire de déchargement (si station créée)
        if (stationCreated) {
            // The unload container is expected four blocks along the tunnel from the shaft bottom,
            // one block down and one to the right.
            BlockPos unloadBlockPos = shaftBottom.relative(tunnelDirection, 4).below().relative(right);
            IItemHandler handler = level().isLoaded(unloadBlockPos) 
                ? InventoryUtils.getItemHandlerAt(level(), unloadBlockPos) : null;
            
            if (handler != null) {
                for (int i = 0; i < handler.getSlots(); i++) {
                    ItemStack stack = handler.getStackInSlot(i);
                    if (!stack.isEmpty() && isStoneItem(stack)) {
                        // Stone is topped up to 64 items in total across all stone types; once
                        // already holding 64 or more, nothing is taken.
                        int toTake = Math.min(stack.getCount(), 64 - countStoneInInventory());
                        if (toTake > 0) {
                            ItemStack taken = handler.extractItem(i, toTake, false);
                            if (!taken.isEmpty()) {
                                storeInInventory(taken);
                                return true;
                            }
                        }
                    }
                }
            }
        }
        
        // Chercher aussi dans les conteneurs proches
        BlockPos searchCenter = stationCreated ? shaftBottom : start;
        for (int dx = -5; dx <= 5; dx++) {
            for (int dz = -5; dz <= 5; dz++) {
                for (int dy = -2; dy <= 2; dy++) {
                    BlockPos checkPos = searchCenter.offset(dx, dy, dz);
                    if (level().isLoaded(checkPos)) {
                        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), checkPos);
                        if (handler != null) {
                            for (int i = 0; i < handler.getSlots(); i++) {
                                ItemStack stack = handler.getStackInSlot(i);
                                if (!stack.isEmpty() && isStoneItem(stack)) {
                                    int toTake = Math.min(stack.getCount(), 64 - countStoneInInventory());
                                    if (toTake > 0) {
                                        ItemStack taken = handler.extractItem(i, toTake, false);
                                        if (!taken.isEmpty()) {
                                            storeInInventory(taken);
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return false;
    }
    
    // === Navigation déclarative: détours ===
    
    // Crée un détour simple pour contourner un gravel/fluide
    private boolean tryCreateDetour(BlockPos currentPos, Direction mainDir, Direction right) {
        // Essayer de faire un détour vers la droite, sinon vers la gauche
        Direction[] detourOptions = {right, right.getOpposite()};
        
        for (Direction detourDir : detourOptions) {
            // Planned path: 3 blocks sideways, 4 forward, then 3 back, which ends 4 blocks ahead
            // on the original line.
            BlockPos detourStart = currentPos.relative(detourDir, 3);
            BlockPos detourMiddle = detourStart.relative(mainDir, 4);
            BlockPos detourEnd = detourMiddle.relative(detourDir.getOpposite(), 3);
            
            // Vérifier que le détour n'est pas bloqué par du fluide
            if (!hasFluidInArea(detourStart, mainDir, right, 4) &&
                !hasFluidInArea(detourMiddle, detourDir.getOpposite(), mainDir, 3)) {
                
                // Détour viable: définir les waypoints
                tunnelWaypoints.clear();
                // The first waypoint is the current position, so the index starts at 0 on the spot
                // the miner is already standing on.
                tunnelWaypoints.add(currentPos);
                tunnelWaypoints.add(detourStart);
                tunnelWaypoints.add(detourMiddle);
                tunnelWaypoints.add(detourEnd);
                
                currentWaypointIndex = 0;
                inDetourMode = true;
                detourProgress = 0;
                detourDirection = detourDir;
                return true;
            }
        }
        return false;
    }
    
    // Vérifie si une zone contient du fluide
    private boolean hasFluidInArea(BlockPos center, Direction dir, Direction right, int depth) {
        // Depth is inclusive, so a depth of 4 checks 5 slices along dir.
        for (int d = 0; d <= depth; d++) {
            BlockPos checkCenter = center.relative(dir, d);
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = 0; dy < 3; dy++) {
                    if (isFluid(level().getBlockState(checkCenter.relative(right, dx).above(dy)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    private int getMiningTime(BlockState state, BlockPos pos) {
        // Utilise la dureté du bloc selon Minecraft
        float hardness = state.getDestroySpeed(level(), pos);
        
        // Negative hardness marks an unbreakable block; returning the 200-tick cap means the
        // caller waits the full limit rather than spinning on it.
        if (hardness < 0) return 200;       // Infini/Bedrock (force fail après check hardness)
        if (hardness == 0) return 1;        // Instantané (tapis, torches, herbe)
        
        // Trouver la meilleure pioche dans l'inventaire
        ItemStack toolStack = findPickaxeInInventory();
        
        float speedMultiplier = 1.0f;
        boolean canHarvest = true;
        
        if (toolStack != null && !toolStack.isEmpty()) {
             speedMultiplier = toolStack.getDestroySpeed(state);
             canHarvest = toolStack.isCorrectToolForDrops(state) || !state.requiresCorrectToolForDrops();
        } else {
             canHarvest = !state.requiresCorrectToolForDrops();
        }
        
        // A stack that does not speed up this block reports 1.0 or less; clamping keeps the
        // divisor at least 1 so the time never grows past the bare-hand value.
        if (speedMultiplier <= 1.0f) speedMultiplier = 1.0f;
        
        float breakTime;
        if (canHarvest) {
            // With a tool that can harvest, time is hardness × 1.5 / speed in seconds: stone at
            // hardness 1.5 with an iron pickaxe (6.0) gives 0.375 s, which is 7 ticks.
            breakTime = hardness * 1.5f / speedMultiplier;
        } else {
            // Without a proper tool the speed multiplier is ignored and the penalty is hardness ×
            // 5: obsidian-like hardness 50 gives 250 s, which the 200-tick cap then cuts down.
            breakTime = hardness * 5.0f;
        }
        
        // Truncation could round a very short time down to 0 ticks, so at least 1 tick is kept.
        int ticks = Math.max(1, (int)(breakTime * 20));
        
        // LIMITATION: Max 10 secondes (200 ticks) pour éviter loop infini de blocages
        // Si un bloc nécessite plus, c'est probablement impossible à casser dans le temps imparti
        return Math.min(ticks, 200);
    }
    
    private ItemStack findPickaxeInInventory() {
        SimpleContainer inv = this.getInventory();
        ItemStack bestPickaxe = null;
        float bestSpeed = 0.0f;
        
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && isPickaxe(stack)) {
                float speed = getToolSpeed(stack);
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    bestPickaxe = stack;
                }
            }
        }
        return bestPickaxe;
    }
    
    private float getToolSpeed(ItemStack stack) {
        if (stack.is(Items.NETHERITE_PICKAXE)) return 9.0f;
        if (stack.is(Items.DIAMOND_PICKAXE)) return 8.0f;
        // Gold is ranked fastest here, so findPickaxeInInventory and findAndEquipNewPickaxe will
        // prefer a golden pickaxe over netherite or diamond.
        if (stack.is(Items.GOLDEN_PICKAXE)) return 12.0f;
        if (stack.is(Items.IRON_PICKAXE)) return 6.0f;
        if (stack.is(Items.STONE_PICKAXE)) return 4.0f;
        if (stack.is(Items.WOODEN_PICKAXE)) return 2.0f;
        // Any other item counted as a pickaxe still scores above the starting best of 0.0, so it
        // can be picked when nothing better is present.
        return 1.0f;
    }
    
    /**
     * Endommage la pioche équipée et la consomme/remplace si cassée
     */
    private void damagePickaxe() {
        SimpleContainer inv = this.getInventory();
        // Trouver la pioche équipée dans l'inventaire
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            // Only the stack matching the equipped item is damaged; the first matching slot gets
            // the wear.
            if (!stack.isEmpty() && isPickaxe(stack) && stack.is(equippedPickaxe)) {
                // Appliquer le dommage
                int slotIndex = i;
                if (level() instanceof ServerLevel serverLevel) {
                    // When the pickaxe breaks, the slot is cleared and the best remaining pickaxe
                    // is equipped in the same callback, so the miner does not carry on with a
                    // broken tool.
                    stack.hurtAndBreak(1, serverLevel, null, item -> {
                        // Quand la pioche se casse, on la retire manuellement du slot
                        inv.setItem(slotIndex, ItemStack.EMPTY);
                        equippedPickaxe = null;
                        // Sync counters after removing broken pickaxe
                        syncCountersFromInventory();
                        // Chercher et équiper une nouvelle pioche
                        findAndEquipNewPickaxe();
                    });
                }
                break;
            }
        }
    }
    
    /**
     * Trouve et équipe une nouvelle pioche dans l'inventaire
     */
    private void findAndEquipNewPickaxe() {
        SimpleContainer inv = this.getInventory();
        ItemStack bestPickaxe = null;
        float bestSpeed = 0.0f;
        
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && isPickaxe(stack)) {
                float speed = getToolSpeed(stack);
                if (speed > bestSpeed) {
                    bestSpeed = speed;
                    bestPickaxe = stack;
                }
            }
        }
        
        if (bestPickaxe != null) {
            equippedPickaxe = bestPickaxe.getItem();
            // The hand gets a copy, so the hand stack and the inventory stack are separate; wear
            // is applied to the inventory stack in damagePickaxe.
            setItemInHand(InteractionHand.MAIN_HAND, bestPickaxe.copy());
        } else {
            equippedPickaxe = null;
            setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }
    
    /**
     * Envoie un message de statut au joueur propriétaire
     */
    private void reportStatus(String message) {
        UUID ownerUUID = this.getOwnerUUID();
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
            if (player != null) {
                player.displayClientMessage(
                    Component.literal("§a[" + getWorkerName() + "] §f" + message),
                    false
                );
            }
        }
    }
    
    // === Sécurité Cage ===
    private boolean canMineBlock(BlockPos pos) {
        BlockState state = level().getBlockState(pos);
        if (state.is(Blocks.BEDROCK)) return false;
        // Any block with negative hardness is refused, not only bedrock.
        if (state.getDestroySpeed(level(), pos) < 0) return false; // Infini/Bedrock -> Skip immédiatement
        
        if (isPartOfLadderShaft(pos)) return false; // PROTECTION ÉCHELLE
        
        // Protect station blocks and unload blocks
        if (state.is((Block) ModBlocks.PRIMITIVE_UNLOAD_CRANE.get())) return false;
        if (state.is((Block) ModBlocks.MINER_CONTAINER.get())) return false;
        if (state.is((Block) ModBlocks.MINER_STOP.get())) return false;
        if (state.is((Block) ModBlocks.MINER_UNLOAD.get())) return false;
        if (state.is((Block) ModBlocks.ROBOTIC_UNLOAD_STATION.get())) return false;
        if (state.is((Block) ModBlocks.DIXI_KLO.get())) return false;
        if (state.is((Block) ModBlocks.KINETIC_SHAFT.get())) return false;
        if (state.is((Block) ModBlocks.ELECTRICAL_CABLE.get())) return false;
        if (state.getBlock() instanceof ConveyorBeltBlock) return false;
        if (state.is(Blocks.CHEST) || state.is(Blocks.BARREL)) return false;
        if (state.is(Blocks.RAIL) || state.is(Blocks.POWERED_RAIL) || state.is(Blocks.DETECTOR_RAIL) || state.is(Blocks.ACTIVATOR_RAIL)) return false;
        if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH) || state.is(Blocks.SOUL_TORCH) || state.is(Blocks.SOUL_WALL_TORCH)) return false;
        
        return true;
    }

    private boolean isPartOfLadderShaft(BlockPos pos) {
        if (start == null) return false;

        BlockPos shaftStart = getEffectiveStartPos();
        // The effective start may differ from start in X/Z, but the Y range always comes from
        // start.
        if (shaftStart == null) shaftStart = start;

        // targetDepth is a signed offset from start; -32 means 32 blocks down. min/max keep the
        // range valid whichever sign it has.
        int goalY = start.getY() + targetDepth;
        int minY = Math.min(start.getY(), goalY);
        int maxY = Math.max(start.getY(), goalY);

        // Check if in Y range
        if (pos.getY() < minY || pos.getY() > maxY) {
            return false;
        }

        // Check if it's the ladder itself (initially on start pos, but check ladder presence for restoration)
        if (pos.getX() == shaftStart.getX() && pos.getZ() == shaftStart.getZ()) {
            BlockState state = level().getBlockState(pos);
            return state.is(Blocks.LADDER);
        }

        // Check if it's the partner block (initially on support block)
        if (ladderFace != null) {
            // The support block sits behind the ladder, opposite the face it is attached to, at
            // the same height as pos.
            BlockPos supportPos = new BlockPos(shaftStart.getX(), pos.getY(), shaftStart.getZ()).relative(ladderFace.getOpposite());
            if (pos.getX() == supportPos.getX() && pos.getZ() == supportPos.getZ()) {
                // The support block only counts while the ladder in front of it is present
                BlockPos ladderPos = new BlockPos(shaftStart.getX(), pos.getY(), shaftStart.getZ());
                return level().getBlockState(ladderPos).is(Blocks.LADDER);
            }
        }

        return false;
    }

    /**
     * SELF-PROTECTION: Scan for fluids around and above the miner and seal them immediately.
     * Returns true if a fluid was handled.
     */
    private boolean handleSelfProtectionFromFluid() {
        BlockPos minerPos = blockPosition();

        // Check the miner's own column from feet level up to 2 blocks above
        boolean inFluid = false;
        List<BlockPos> dangerPositions = new ArrayList<>();

        // This counts the feet, body and one block above the head. Only fluid in this column sets
        // inFluid; adjacent fluid still triggers sealing through dangerPositions.
        for (int dy = 0; dy <= 2; dy++) {
            BlockPos checkPos = minerPos.above(dy);
            if (level().isLoaded(checkPos) && isFluid(level().getBlockState(checkPos))) {
                inFluid = true;
                dangerPositions.add(checkPos);
            }
        }

        // Also check the horizontally adjacent columns (immediate danger)
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            for (int dy = 0; dy <= 2; dy++) {
                BlockPos checkPos = minerPos.relative(d).above(dy);
                if (level().isLoaded(checkPos) && isFluid(level().getBlockState(checkPos))) {
                    dangerPositions.add(checkPos);
                }
            }
        }

        if (!inFluid && dangerPositions.isEmpty()) {
            return false;
        }

        // Cancel mining immediately
        cancelMining();

        // Without stone, try to get some before sealing
        if (!hasStoneInInventory()) {
            if (tryCollectStoneFromStation()) {
                clearStoneResupplyRequirement();
                cooldown = 5;
                return true;
            }

            // The counter grows on each call without stone and is reset only by the resupply-clear
            // helpers. After 5 failed calls a resupply is requested instead of waiting again.
            fluidNoStoneTicks++;
            if (fluidNoStoneTicks >= MAX_FLUID_NO_STONE_ATTEMPTS) {
                requestStoneResupply("Stone/Cobblestone for immediate fluid protection");
                return true;
            }

            if (tick100) reportStatus("Need stone to seal fluid; preparing resupply");
            cooldown = 20;
            return true;
        }

        clearStoneResupplyRequirement();

        // Sort by Y descending - fluids fall, so handle higher ones first
        dangerPositions.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

        // Find any fluid source to seal
        List<BlockPos> sourcesToSeal = new ArrayList<>();
        for (BlockPos p : dangerPositions) {
            if (level().getBlockState(p).getFluidState().isSource()) {
                sourcesToSeal.add(p);
            }
        }
        // Only one block is placed per call, with a short cooldown. A large pool is therefore
        // closed over several ticks, one block at a time.
        sourcesToSeal.sort((a, b) -> Integer.compare(b.getY(), a.getY()));

        if (!sourcesToSeal.isEmpty()) {
            BlockPos sealPos = sourcesToSeal.get(0);
            consumeStoneFromInventory();
            level().setBlock(sealPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            cooldown = 2;
            return true;
        }

        // If no source found, try to seal any fluid
        for (BlockPos p : dangerPositions) {
            if (isFluid(level().getBlockState(p))) {
                consumeStoneFromInventory();
                level().setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
                cooldown = 2;
                return true;
            }
        }

        return false;
    }

    /**
     * Scan for fluids in the path ahead and seal them IMMEDIATELY before continuing.
     * This prevents water inundation by checking multiple columns ahead of the miner.
     * Returns true if fluid handling was initiated (mining should be paused this tick).
     */
    private boolean scanAndHandleFluidAhead(net.minecraft.core.BlockPos nextPos,
                                            net.minecraft.core.Direction dir,
                                            net.minecraft.core.Direction right) {
        int hw = getTunnelHalfWidth();
        java.util.List<BlockPos> aheadPositions = new java.util.ArrayList<>();

        // Scan 3 blocks ahead for early warning
        for (int ahead = 0; ahead <= 2; ahead++) {
            BlockPos scanCenter = nextPos.relative(dir, ahead);

            // Scan across the tunnel width
            for (int dx = -hw; dx <= hw; dx++) {
                for (int dy = 0; dy < 3; dy++) {
                    BlockPos checkPos = scanCenter.relative(right, dx).above(dy);
                    // Unlike the self-protection scan, these positions are read without an
                    // isLoaded check.
                    if (isFluid(level().getBlockState(checkPos))) {
                        aheadPositions.add(checkPos);
                    }
                }
            }
        }

        if (aheadPositions.isEmpty()) {
            return false; // No fluid ahead
        }

        // Cancel any current mining to unblock for fluid handling
        cancelMining();

        // If we have no stone, we MUST try to get some first
        if (!hasStoneInInventory()) {
            // Try to collect stone from station immediately
            if (tryCollectStoneFromStation()) {
                clearStoneResupplyRequirement();
                cooldown = 5;
                return true;
            }

            // Track how many times we've failed without finding stone
            // After 5 failures, trigger normal resupply
            fluidNoStoneTicks++;
            if (fluidNoStoneTicks >= MAX_FLUID_NO_STONE_ATTEMPTS) {
                IntelligentVillagers.LOGGER.warn("Miner {} no stone to seal fluid ahead after {} checks -> resupply",
                    getId(), fluidNoStoneTicks);
                requestStoneResupply("Stone/Cobblestone to seal fluid ahead");
                return true;
            }

            // Also report status (but less frequently to avoid spam)
            if (tick100) {
                reportMissingItem("Stone/Cobblestone to seal fluid ahead");
            }
            cooldown = 20;
            return true; // Wait for items, don't proceed
        }

        clearStoneResupplyRequirement();

        // 1. FORM A STONE WALL (Dam)
        // Try to build walls/ceiling/floor to block fluid flow where sealing is needed
        Direction left = right.getOpposite();
        // Walls are placed one block outside the tunnel edge, so the dam never fills the space
        // that will be mined.
        int wallDist = hw + 1;

        for (int ahead = 0; ahead <= 2; ahead++) {
             BlockPos scanCenter = nextPos.relative(dir, ahead);
             // Check walls from y=-1 to y=3
             for (int dy = -1; dy <= 3; dy++) {
                 // Check Left Wall
                 BlockPos leftWall = scanCenter.relative(left, wallDist).above(dy);
                 if (needsSealing(leftWall)) {
                     consumeStoneFromInventory();
                     level().setBlock(leftWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     // One seal block is placed per call. The wall-building loop resumes from the
                     // start on the next call and skips positions that no longer need sealing.
                     cooldown = 3; return true;
                 }
                 // Check Right Wall
                 BlockPos rightWall = scanCenter.relative(right, wallDist).above(dy);
                 if (needsSealing(rightWall)) {
                     consumeStoneFromInventory();
                     level().setBlock(rightWall, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     cooldown = 3; return true;
                 }
             }
             
             // Check Ceiling and Floor
             // Ceiling (y=3)
             for (int dx = -wallDist; dx <= wallDist; dx++) {
                 BlockPos ceiling = scanCenter.relative(right, dx).above(3);
                 if (needsSealing(ceiling)) {
                     consumeStoneFromInventory();
                     level().setBlock(ceiling, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     cooldown = 3; return true;
                 }
                 // Floor (y=-1)
                 BlockPos floor = scanCenter.relative(right, dx).below();
                 if (needsSealing(floor)) {
                     consumeStoneFromInventory();
                     level().setBlock(floor, Blocks.COBBLESTONE.defaultBlockState(), 3);
                     cooldown = 3; return true;
                 }
             }
        }

        // 2. DIRECT FLUID CONVERSION
        // Seal fluid inside the tunnel, highest first
        aheadPositions.sort((a, b) -> Integer.compare(b.getY(), a.getY()));
        for (BlockPos p : aheadPositions) {
             if (isFluid(level().getBlockState(p))) {
                 consumeStoneFromInventory();
                 level().setBlock(p, Blocks.COBBLESTONE.defaultBlockState(), 3);
                 cooldown = 2;
                 return true;
             }
        }

        return false;
    }

    /**
     * Find the nearest chest or barrel with useful supplies; the result is cached for 200 ticks.
     */
    private BlockPos findNearestChestWithMaterials(BlockPos center, int radius) {
        // With no level the tick is 0, which makes a fresh cache look valid.
        long currentTick = level() != null ? level().getGameTime() : 0L;
        // The cached chest is reused for 200 game ticks but rechecked each time. It is dropped if
        // its chunk unloaded or it no longer holds anything useful.
        if (cachedSupplyChest != null && currentTick - cachedSupplyChestTick < SUPPLY_CHEST_CACHE_DURATION) {
            IItemHandler cachedHandler = level().isLoaded(cachedSupplyChest)
                ? InventoryUtils.getItemHandlerAt(level(), cachedSupplyChest)
                : null;
            if (cachedHandler != null && hasUsefulItems(cachedHandler)) {
                return cachedSupplyChest;
            }
            cachedSupplyChest = null;
        }

        BlockPos nearest = null;
        double nearestDist = Double.MAX_VALUE;

        // The box spans (2r+1)^2 x 7 positions; radius 8 means 17*17*7 = 2023 positions, each
        // visited only if its chunk is loaded.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    if (!level().isLoaded(checkPos)) continue; // Chunkloader-safe: Never load new chunks
                    BlockEntity be = level().getBlockEntity(checkPos);
                    if (be instanceof ChestBlockEntity || be instanceof BarrelBlockEntity) {
                        // Use capability-based access
                        IItemHandler handler = InventoryUtils.getItemHandlerAt(level(), checkPos);
                        if (handler != null && hasUsefulItems(handler)) {
                            double dist = checkPos.distSqr(blockPosition());
                            if (dist < nearestDist) {
                                nearestDist = dist;
                                nearest = checkPos.immutable();
                            }
                        }
                    }
                }
            }
        }
        // An empty search does not refresh the cache, so the next call scans again.
        if (nearest != null) {
            cachedSupplyChest = nearest;
            cachedSupplyChestTick = currentTick;
        }
        return nearest;
    }

    /**
     * Check if a container has items the miner might need.
     */
    private boolean hasUsefulItems(IItemHandler handler) {
        int transportLevel = 0;
        int unloadLevel = 0;

        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine != null) {
                transportLevel = mine.getShaftTransportLevel(shaftId);
                unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
            }
        }

        // A pending resume requirement overrides the default. Otherwise, before the station
        // exists, one pallet per footprint cell is wanted, at least 1; a 2x3 footprint needs 6.
        int requiredPallets = palletContainersRequiredForResume > 0
            ? palletContainersRequiredForResume
            : (stationCreated ? 0 : Math.max(1, getShaftPalletSizeX() * getShaftPalletSizeZ()));
        // Shaft depth plus 10 spare, capped at one stack. Depth -32 asks for 42, while depth -80
        // asks for 64.
        int requiredLadders = stationCreated ? 0 : Math.min(64, Math.abs(targetDepth) + 10);

        for (int i = 0; i < handler.getSlots(); i++) {
            ItemStack stack = handler.getStackInSlot(i);
            if (stack.isEmpty()) continue;

            if (stack.is(Items.LADDER) && ladders < requiredLadders) return true;
            if (stack.is(Items.TORCH) && torches < 64) return true;
            if (stack.is(ModItems.MINER_CONTAINER.get()) && minerContainerPallets < requiredPallets) return true;
            if (equippedPickaxe == null && isPickaxe(stack)) return true;

            // Stone for sealing (limit to 64 total)
            if (isStoneItem(stack) && countStoneInInventory() < 64) {
                return true;
            }

            // Transport and unload levels stay 0 without a shaft or a loaded mine, so only the
            // level-independent items count as useful then.
            if (transportLevel == 1) {
                if (horseCartId == -1 && stack.is(ModItems.SMALL_TRANSPORT_CART.get()) && !hasHorseCart) return true;
                if (horseCartId == -1 && stack.is(Items.SADDLE) && saddles < 2) return true;
            }
            if (!stationCreated && unloadLevel == 1 && stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get()) && primitiveUnloadCranes < 2) {
                return true;
            }

            if (transportLevel == 2) {
                if (stack.is(Items.RAIL) && rails < 64) return true;
                if (stack.is(Items.POWERED_RAIL) && poweredRails < 16) return true;
                if (stack.is(Items.DETECTOR_RAIL) && detectorRails < 4) return true;
                if (stack.is(Items.REDSTONE_TORCH) && redstoneTorches < 16) return true;
                if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) return true;
                // Chest Minecart needed for Minecart transport
                if (isChestMinecartItem(stack) && !hasChestMinecart && minecartId == -1) return true;
            } else if (transportLevel == 3) {
                if (stack.is(ModItems.CONVEYOR_BELT.get()) && conveyorBelts < 64) return true;
                if (stack.is(ModItems.MINER_STOP.get()) && minerStopBlocks < 2) return true;
            }

            if (!stationCreated && unloadLevel == 2 && stack.is(ModItems.MINER_UNLOAD.get()) && minerUnloadBlocks < 2) return true;
            if (!stationCreated && unloadLevel == 3 && stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get()) && roboticUnloadStations < 1) return true;
        }
        return false;
    }

    private boolean isPickaxe(ItemStack stack) {
        return stack.is(Items.WOODEN_PICKAXE) || stack.is(Items.STONE_PICKAXE) ||
               stack.is(Items.IRON_PICKAXE) || stack.is(Items.GOLDEN_PICKAXE) ||
               stack.is(Items.DIAMOND_PICKAXE) || stack.is(Items.NETHERITE_PICKAXE);
    }

    private void collectNearbyItems() {
        boolean oneBlockMode = false;
        if (level() instanceof ServerLevel serverLevel) {
            oneBlockMode = VRRWGameSettings.get(serverLevel).isOneBlockMode();
        }

        List<ItemEntity> items = level().getEntitiesOfClass(ItemEntity.class,
            getBoundingBox().inflate(3.0), item -> !item.isRemoved());

        // Track if any items were picked up for lazy sync
        boolean pickedUpAny = false;

        // Only discard an item entity if it was fully stored
        for (ItemEntity itemEntity : items) {
            ItemStack stack = itemEntity.getItem();
            if (!stack.isEmpty()) {
                // In one-block mode, only take 1 block item at a time
                if (oneBlockMode && stack.getItem() instanceof BlockItem) {
                    // Check if we already have a block to place
                    if (hasBlockInInventory()) {
                        continue; // Already have one block, skip this item
                    }

                    // Take only 1 block from stack
                    ItemStack singleBlock = stack.copyWithCount(1);
                    storeInInventory(singleBlock); // Store the one block temporarily

                    // Remove 1 from the original entity
                    stack.shrink(1);
                    if (stack.isEmpty()) {
                        itemEntity.discard();
                    }

                    // Set as carried block for unloading
                    setCarriedBlock(singleBlock); // Don't copy - already the 1-block stack
                    needsUnload = true;
                    break; // Only process one block at a time
                }

                // A copy is stored so the entity's own stack stays intact until we know how much
                // fit. Only the leftover is written back to the entity.
                ItemStack remaining = storeInInventory(stack.copy());
                if (remaining.isEmpty()) {
                    // Fully stored - discard the item entity
                    itemEntity.discard();
                    pickedUpAny = true;
                } else {
                    // Partially or not stored - the entity keeps what didn't fit
                    if (remaining.getCount() < stack.getCount()) {
                        pickedUpAny = true;
                    }
                    itemEntity.setItem(remaining);
                }
            }
        }
        // Sync counters from inventory after any pickup
        if (pickedUpAny) {
            syncCountersFromInventory();
        }
    }

    /**
     * Check if miner has a BlockItem in inventory awaiting placement.
     */
    private boolean hasBlockInInventory() {
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof BlockItem) {
                return true;
            }
        }
        return false;
    }

    // Store items in inventory, return any that couldn't fit
    private ItemStack storeInInventory(ItemStack stack) {
        SimpleContainer inv = getInventory();
        boolean isLadder = stack.is(Items.LADDER);
        int originalCount = stack.getCount();
        boolean changed = false;

        // Merge into matching stacks until the first empty slot, which takes the rest
        for (int i = 0; i < inv.getContainerSize() && !stack.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (slot.isEmpty()) {
                // The first empty slot takes everything still left, so matching stacks in later
                // slots are never topped up. A partial merge earlier in the loop is stored here
                // too, and the empty-slot branch marks the inventory dirty itself.
                inv.setItem(i, stack.copy());
                markMinerInventoryDirty();
                if (isLadder) {
                    IntelligentVillagers.LOGGER.debug("Miner {} STORE: Placed {} ladders in empty slot {}", getId(), originalCount, i);
                }
                return ItemStack.EMPTY; // All stored
            }
            if (ItemStack.isSameItemSameComponents(slot, stack) && slot.getCount() < slot.getMaxStackSize()) {
                int canAdd = Math.min(stack.getCount(), slot.getMaxStackSize() - slot.getCount());
                slot.grow(canAdd);
                stack.shrink(canAdd);
                changed = true;
                if (isLadder) {
                    IntelligentVillagers.LOGGER.debug("Miner {} STORE: Added {} ladders to slot {} (now has {})",
                        getId(), canAdd, i, slot.getCount());
                }
            }
        }

        // Log if we still have leftover items
        if (isLadder && !stack.isEmpty()) {
            IntelligentVillagers.LOGGER.warn("Miner {} STORE: FAILED to store {} ladders - inventory full!",
                getId(), stack.getCount());
        }
        // This is reached only when no empty slot was found, so it covers merges made before the
        // inventory filled up.
        if (changed) {
            markMinerInventoryDirty();
        }

        // The caller's stack is shrunk in place by merges. Whatever is left is exactly what did
        // not fit and is empty only if everything merged.
        return stack; // Return remaining items that couldn't fit
    }

    private boolean consumeFromInventory(Item item, int amount) {
        SimpleContainer inv = getInventory();
        int remaining = amount;
        boolean changed = false;

        for (int i = 0; i < inv.getContainerSize() && remaining > 0; i++) {
            ItemStack slot = inv.getItem(i);
            if (!slot.isEmpty() && slot.is(item)) {
                int toTake = Math.min(remaining, slot.getCount());
                slot.shrink(toTake);
                remaining -= toTake;
                changed = true;
                if (slot.isEmpty()) {
                    inv.setItem(i, ItemStack.EMPTY);
                }
            }
        }

        if (changed) {
            markMinerInventoryDirty();
            syncCountersFromInventory();
            // syncCountersFromInventory has just rebuilt the counters, so the dirty flag is
            // cleared here rather than left for a later resync.
            countersDirty = false;
        }

        // True only when the full amount was taken. On a shortfall the partial removal is kept,
        // not rolled back.
        return remaining == 0;
    }

    /**
     * Report missing item using TTS-enabled reporting.
     */
    private void reportMissingItem(String itemName) {
        reportMissingItemWithTTS(itemName);
    }

    /**
     * Find the first chest or barrel within the given radius.
     */
    private BlockPos findNearbyChest(BlockPos center, int radius) {
        // Here blocks are read without an isLoaded check, unlike findNearestChestWithMaterials.
        // The first match in scan order is returned, not the closest; x runs outermost from
        // -radius.
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos checkPos = center.offset(dx, dy, dz);
                    BlockState state = level().getBlockState(checkPos);
                    if (state.is(Blocks.CHEST) || state.is(Blocks.BARREL)) {
                        return checkPos;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Take item from chest.
     */
    private boolean takeItemFromChest(BlockPos chestPos, Item item, int count) {
        // Chunkloader-safe: Only access if chunk is already loaded
        if (chestPos == null || level() == null || !level().isLoaded(chestPos)) return false;

        BlockEntity blockEntity = level().getBlockEntity(chestPos);
        if (!(blockEntity instanceof Container container)) return false;

        // Check if chest has the item
        for (int i = 0; i < container.getContainerSize(); i++) {
            ItemStack stack = container.getItem(i);
            // Only a single chest stack holding at least count items qualifies. Two stacks of 10
            // never satisfy a request for 16.
            if (stack.is(item) && stack.getCount() >= count) {
                // Take items
                ItemStack taken = stack.split(count);
                container.setChanged();

                // Add to our inventory
                for (int j = 0; j < inventory.getContainerSize(); j++) {
                    ItemStack invStack = inventory.getItem(j);
                    if (invStack.isEmpty()) {
                        inventory.setItem(j, taken);
                        return true;
                    } else if (invStack.is(item) && invStack.getCount() + count <= invStack.getMaxStackSize()) {
                        invStack.grow(count);
                        return true;
                    }
                }

                // Couldn't fit - put back what we took
                stack.grow(count);
                return false;
            }
        }
        return false;
    }

    /** Puts the whole stack into the first empty slot or a matching stack that can hold all of it. */
    private boolean putItemIntoChest(BlockPos chestPos, ItemStack itemStack) {
        // Unloaded chunks are treated as "no room" instead of forcing a load; the caller keeps its
        // stack.
        if (chestPos == null || level() == null || !level().isLoaded(chestPos)) return false;
        BlockEntity blockEntity = level().getBlockEntity(chestPos);
        if (blockEntity instanceof Container container) {
            for (int i = 0; i < container.getContainerSize(); i++) {
                ItemStack stack = container.getItem(i);
                if (stack.isEmpty()) {
                    // Stores a copy and then zeroes the caller's stack, so the caller sees count 0
                    // as "fully transferred"; on a false return the caller's stack is left
                    // untouched.
                    container.setItem(i, itemStack.copy());
                    itemStack.setCount(0);
                    container.setChanged();
                    return true;
                }
                // A matching stack is topped up only when the whole incoming count fits; partial
                // merges are never done, so the loop moves on and may still find a later empty
                // slot.
                if (ItemStack.isSameItemSameComponents(stack, itemStack)
                        && stack.getCount() + itemStack.getCount() <= stack.getMaxStackSize()) {
                    stack.grow(itemStack.getCount());
                    itemStack.setCount(0);
                    container.setChanged();
                    return true;
                }
            }
        }
        return false;
    }

    /** Tells the owner which supplies are missing, or that everything is stocked. */
    private void reportSupplyStatus() {
        // The ladder minimum scales with shaft depth: with targetDepth -32 this is 32 + 10 = 42
        // ladders.
        int minLadders = Math.abs(targetDepth) + 10;
        int minRails = 32;
        int minTorches = 16;
        int minPoweredRails = 4;
        int foodCount = 0;
        int waterCount = 0;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (CitizenNeeds.isFood(stack)) foodCount += stack.getCount();
            if (isDrinkItem(stack)) waterCount += stack.getCount();
        }
        StringBuilder needed = new StringBuilder();
        if (equippedPickaxe == null) needed.append("Pickaxe, ");
        if (ladders < minLadders) {
            needed.append("Ladders(").append(ladders).append("/").append(minLadders).append("), ");
        }
        if (rails < minRails) {
            needed.append("Rails(").append(rails).append("/").append(minRails).append("), ");
        }
        if (torches < minTorches) {
            needed.append("Torches(").append(torches).append("/").append(minTorches).append("), ");
        }
        if (poweredRails < minPoweredRails) {
            needed.append("PoweredRails(").append(poweredRails).append("/").append(minPoweredRails).append("), ");
        }
        if (!hasChestMinecart) needed.append("ChestMinecart, ");
        if (foodCount < 6) needed.append("Food(").append(foodCount).append("/6), ");
        if (waterCount < 6) needed.append("Water(").append(waterCount).append("/6), ");

        String statusMsg;
        // Every entry appended above ends in ", ", so a non-empty builder always has at least two
        // characters to trim.
        if (needed.length() > 0) {
            // Drop the trailing ", "
            needed.setLength(needed.length() - 2);
            statusMsg = "\u00a7eNeed: \u00a7f" + needed;
        } else {
            statusMsg = "\u00a7aSupplies OK \u00a77- L:" + ladders + " R:" + rails + " T:" + torches + " PR:"
                    + poweredRails + " F:" + foodCount + " W:" + waterCount;
        }
        UUID ownerUUID = getOwnerUUID();
        // The report is only delivered on the server and only if the owner is online; otherwise it
        // is silently dropped.
        if (ownerUUID != null && level() instanceof ServerLevel serverLevel) {
            ServerPlayer player = serverLevel.getServer().getPlayerList().getPlayer(ownerUUID);
            if (player != null) {
                player.displayClientMessage(Component.literal("\u00a7b[" + getWorkerName() + "] \u00a7f" + statusMsg),
                        false);
            }
        }
    }
    private int shaftClimbFailures = 0;
    private static final int MAX_SHAFT_CLIMB_FAILURES = 3;

    /** Checks if miner is currently in shaft climbing state */
    public boolean isInShaftClimbing() {
        if (isExitingShaft || isDescendingShaft || isActivelyClimbing) {
            return true;
        }
        // Also check LadderClimbingSystem state
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        return lcs != null && lcs.isMinerShaftClimbing();
    }

    @Override
    protected boolean isNoGravityLegitimateForWorker() {
        // No-gravity is only legitimate while shaft work is active below the surface and needs
        // goals are not taking over; outside that, gravity is expected back on.
        return workPhase == 1 && isBelowShaftSurface() && !shouldYieldToNeedsGoals();
    }

    @Override
    protected boolean isDirectWorkMovementActive() {
        // Direct movement is claimed only when the shaft is not being driven by smart navigation,
        // so the two movement sources never both steer the miner.
        return workPhase == 1 && !shaftUsingSmartNav && !shouldYieldToNeedsGoals();
    }

    private boolean startShaftClimb(boolean ascending) {
        if (start == null) return false;
        BlockPos shaftPos = getEffectiveStartPos();
        if (shaftPos == null) shaftPos = start;

        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        // A running MINER_SHAFT climb is kept as is, so calling this every tick does not restart
        // it; any other climb mode is force-reset before taking over the shared climber.
        if (lcs.isClimbing()) {
            if (lcs.getMode() == LadderClimbingSystem.ClimbMode.MINER_SHAFT) {
                // Already climbing in shaft mode: keep the running climb.
                return true;
            }
            lcs.forceReset();
        } else if (lcs.getMode() == LadderClimbingSystem.ClimbMode.MINER_SHAFT) {
            lcs.forceReset();
        }

        // Ascent targets the surface Y; descent targets start Y plus the negative targetDepth,
        // e.g. 64 + (-32) = 32.
        int targetY = ascending ? start.getY() : start.getY() + targetDepth;
        boolean started = lcs.startMinerShaft(shaftPos, targetY, ascending);
        if (started) {
            isExitingShaft = ascending;
            isDescendingShaft = !ascending;
            isActivelyClimbing = true;
        }
        return started;
    }

    private boolean isShaftClimbInProgress() {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        return lcs.isMinerShaftClimbing();
    }

    /**
     * Advances the shared ladder-climbing state machine. Returns true only when
     * the climb is actually still in progress. Completion clears the miner's
     * climbing flags; failure is converted into a bounded safe recovery path.
     */
    private boolean tickShaftClimb() {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        // The climber may have stopped between ticks; a FAILED state still has to go through
        // recovery rather than being treated as a normal finish.
        if (!lcs.isClimbing()) {
            if (lcs.getState() == LadderClimbingSystem.ClimbState.FAILED) {
                return recoverFromShaftClimbFailure(lcs.getClimbDirection(), lcs.getFailureReason());
            }
            resetClimbingFlags();
            return false;
        }

        LadderClimbingSystem.ClimbResult result = lcs.tick();
        if (result.state() == LadderClimbingSystem.ClimbState.COMPLETED) {
            resetClimbingFlags();
            return false;
        }
        if (result.state() == LadderClimbingSystem.ClimbState.FAILED) {
            return recoverFromShaftClimbFailure(lcs.getClimbDirection(), lcs.getFailureReason());
        }
        return true;
    }

    /**
     * Handles a failed shaft climb. It first tries to restore a nearby permanent
     * access rung and retry; after MAX_SHAFT_CLIMB_FAILURES attempts without a
     * repair it falls back to a bounded emergency exit.
     */
    private boolean recoverFromShaftClimbFailure(int climbDirection, String reason) {
        LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
        // The climber is reset first so the retry or emergency exit starts from a clean state; the
        // recovery budget is kept so repeated failures keep counting.
        lcs.forceReset();
        clearClimbingMotion(false);

        shaftClimbFailures++;
        // Each failure also adds 40 to the exit timer, pushing climbOutOfShaft toward its 300-tick
        // emergency threshold.
        shaftExitTicks += 40;

        boolean repaired = tryRepairNearbyShaftRung(climbDirection);
        IntelligentVillagers.LOGGER.warn(
                "Miner {} shaft climb failed ({}/{}): {}; repairedRung={}",
                getId(), shaftClimbFailures, MAX_SHAFT_CLIMB_FAILURES,
                reason != null ? reason : "unknown reason", repaired);

        if (repaired) {
            // Restored a rung to re-anchor on: re-enter climb state right away.
            shaftClimbFailures = 0;
            shaftExitTicks = 0;
            prepareShaftClimbRetry(climbDirection);
            cooldown = 2;
            return true;
        }

        // With MAX_SHAFT_CLIMB_FAILURES at 3, the first two unrepaired failures retry and the
        // third goes to the emergency exit.
        if (shaftClimbFailures < MAX_SHAFT_CLIMB_FAILURES) {
            // Retry after a short cooldown.
            prepareShaftClimbRetry(climbDirection);
            cooldown = 5;
            return true;
        }

        return emergencyRecoverShaftClimb(climbDirection);
    }

    private void prepareShaftClimbRetry(int climbDirection) {
        // A direction of zero counts as ascending.
        isExitingShaft = climbDirection >= 0;
        isDescendingShaft = climbDirection < 0;
        // The miner is held in place with gravity off while it waits, but is not marked as
        // actively climbing until startShaftClimb succeeds again.
        isActivelyClimbing = false;
        setClimbingState(true);
        setNoGravity(true);
        setDeltaMovement(0.0, 0.0, 0.0);
        this.fallDistance = 0;
    }

    private boolean tryRepairNearbyShaftRung(int climbDirection) {
        if (getCachedLadders() <= 0 || start == null) return false;
        BlockPos shaftPos = getEffectiveStartPos();
        if (shaftPos == null) shaftPos = start;
        int currentY = blockPosition().getY();
        int primaryStep = climbDirection >= 0 ? 1 : -1;
        // Tries the current Y first, then one step in the climb direction, then one step against
        // it; cells already holding a ladder are skipped.
        int[] offsets = {0, primaryStep, -primaryStep};
        WorkerLadderHelper helper = getLadderHelper();
        helper.setLadderColumnBase(shaftPos);
        helper.setLadderWallDirection(ladderFace.getOpposite());
        for (int offset : offsets) {
            BlockPos candidate = new BlockPos(shaftPos.getX(), currentY + offset, shaftPos.getZ());
            if (!level().isLoaded(candidate)) continue;
            if (level().getBlockState(candidate).is(Blocks.LADDER)) continue;
            if (helper.placePermanentLadderAt(candidate)) {
                // The climber caches ladder positions, so the new rung must be invalidated or it
                // would not be seen.
                getNavigationContext().getLadderClimbing().invalidateCache(candidate);
                syncCountersFromInventory();
                return true;
            }
        }
        return false;
    }

    private boolean emergencyRecoverShaftClimb(int climbDirection) {
        BlockPos shaftPos = getEffectiveStartPos();
        if (shaftPos == null) shaftPos = start != null ? start : blockPosition();
        if (start == null) {
            resetClimbingFlags();
            return false;
        }
        // The exit is looked for one block above the shaft start, at the surface level.
        BlockPos surfaceCell = new BlockPos(shaftPos.getX(), start.getY() + 1, shaftPos.getZ());
        BlockPos safeExit = WorkInteractionHelper.findBestAdjacentStand(level(), this, surfaceCell, null);
        if (safeExit == null) safeExit = WorkInteractionHelper.findBestStand(level(), this, surfaceCell, null);
        if (safeExit == null) {
            // No safe stand at the surface: keep an anchored retry alive instead.
            prepareShaftClimbRetry(climbDirection);
            cooldown = 40;
            return true;
        }
        teleportTo(safeExit.getX() + 0.5, safeExit.getY(), safeExit.getZ() + 0.5);
        fallDistance = 0;
        WorkInteractionHelper.clearApproach(this);
        IntelligentVillagers.LOGGER.error(
                "Miner {} recovered from repeated shaft climb failures at {}", getId(), blockPosition());
        // After the teleport the full recovery budget is cleared, so a later climb starts with
        // fresh counters.
        resetClimbingFlags();
        return false;
    }

    private void resetClimbingFlags() {
        clearClimbingMotion(true);
    }

    private void clearClimbingMotion(boolean resetRecoveryBudget) {
        isExitingShaft = false;
        isDescendingShaft = false;
        isActivelyClimbing = false;
        setClimbingState(false);
        setNoGravity(false);
        if (resetRecoveryBudget) {
            shaftExitTicks = 0;
            shaftClimbFailures = 0;
        }
    }

    private void abortShaftClimbNavigation() {
        NavigationContext context = getNavigationContext();
        if (context != null) {
            LadderClimbingSystem lcs = context.getLadderClimbing();
            if (lcs != null && (lcs.getMode() == LadderClimbingSystem.ClimbMode.MINER_SHAFT
                    || isExitingShaft || isDescendingShaft || isActivelyClimbing)) {
                lcs.forceReset();
            }
        }
        clearClimbingMotion(true);
    }

    public void resetClimbingFlagsPublic() {
        resetClimbingFlags();
    }

    private boolean climbOutOfShaft() {
        if (start == null) return false;
        BlockPos shaftStart = getEffectiveStartPos();
        if (shaftStart == null) shaftStart = start;

        if (isShaftClimbInProgress()) {
            LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
            // A positive direction is an ascent; any other running shaft climb is discarded and
            // replaced with an upward one.
            if (lcs.getClimbDirection() > 0) {
                return tickShaftClimb();
            }
            // A climb in the other direction is stale: reset it and fall through
            // to start a fresh upward climb.
            lcs.forceReset();
            clearClimbingMotion(true);
        }

        int currentY = blockPosition().getY();
        int surfaceY = start.getY();
        double shaftCenterX = shaftStart.getX() + 0.5;
        double shaftCenterZ = shaftStart.getZ() + 0.5;

        // Already above the ceiling → success.
        if (currentY >= surfaceY && !onClimbable()) {
            resetClimbingFlags();
            return false;
        }

        BlockPos ladderCell = new BlockPos(shaftStart.getX(), currentY, shaftStart.getZ());
        // Both the cell and the one below are read next, so both chunks must be loaded; the
        // 20-tick cooldown waits for them.
        if (!level().isLoaded(ladderCell) || !level().isLoaded(ladderCell.below())) {
            cooldown = 20;
            return true;
        }

        boolean horizontallyInColumn = blockPosition().getX() == shaftStart.getX()
                && blockPosition().getZ() == shaftStart.getZ();
        // Outside the column and off a ladder, the miner first walks to a stand next to the shaft;
        // the exit timer decreases while it makes progress and grows when no stand exists.
        if (!onClimbable() && !horizontallyInColumn) {
            BlockPos shaftStand = WorkInteractionHelper.findBestAdjacentStand(level(), this, ladderCell, null);
            if (shaftStand == null) {
                shaftExitTicks++;
            } else if (!WorkInteractionHelper.canWorkFromAdjacent(level(), this, shaftStand, ladderCell)) {
                WorkInteractionHelper.navigateToAdjacentStand(level(), this, ladderCell, shaftStand, 1.0);
                if (tickCount % 5 == 0) tickSmartNavigation();
                shaftExitTicks = Math.max(0, shaftExitTicks - 1);
                return true;
            }
        }

        // A rung at the current Y or one below is enough to anchor on.
        boolean rungPresent = level().getBlockState(ladderCell).is(Blocks.LADDER)
                || level().getBlockState(ladderCell.below()).is(Blocks.LADDER);
        if (!rungPresent && getCachedLadders() > 0) {
            WorkerLadderHelper helper = getLadderHelper();
            helper.setLadderColumnBase(shaftStart);
            helper.setLadderWallDirection(ladderFace.getOpposite());
            rungPresent = helper.placePermanentLadderAt(ladderCell);
            syncCountersFromInventory();
        }

        if (rungPresent) {
            // The miner is snapped to the shaft center at the rung's Y, with motion and fall
            // damage cleared, before the climb starts.
            int rungY = level().getBlockState(ladderCell).is(Blocks.LADDER) ? currentY : currentY - 1;
            stopSmartNavigation();
            this.getNavigation().stop();
            WorkInteractionHelper.clearApproach(this);
            setNoGravity(true);
            this.setDeltaMovement(0, 0, 0);
            this.fallDistance = 0;
            setPos(shaftCenterX, rungY, shaftCenterZ);
            if (startShaftClimb(true)) return tickShaftClimb();
            return recoverFromShaftClimbFailure(1, "LadderClimbingSystem rejected ascent start");
        }

        shaftExitTicks++;
        // About 300 ticks without any reachable or placeable rung triggers the emergency exit.
        if (shaftExitTicks > 300) {
            IntelligentVillagers.LOGGER.warn("Miner {} CLIMB_OUT: no reachable/restorable shaft rung after {} ticks; emergency exit", getId(), shaftExitTicks);
            return emergencyRecoverShaftClimb(1);
        }
        return true;
    }

    private boolean descendIntoShaft() {
        if (start == null) return false;
        BlockPos shaftStart = getEffectiveStartPos();
        if (shaftStart == null) shaftStart = start;

        if (isShaftClimbInProgress()) {
            LadderClimbingSystem lcs = getNavigationContext().getLadderClimbing();
            if (lcs.getClimbDirection() < 0) {
                return tickShaftClimb();
            }
            // Reset the stale ascent-mode climb and fall through to start a
            // descent ladder climb immediately on this tick.
            lcs.forceReset();
            clearClimbingMotion(true);
        }

        int goalY = start.getY() + targetDepth;
        int currentY = blockPosition().getY();
        double shaftCenterX = shaftStart.getX() + 0.5;
        double shaftCenterZ = shaftStart.getZ() + 0.5;
        double distToShaft = Math.sqrt(Math.pow(this.getX() - shaftCenterX, 2) + Math.pow(this.getZ() - shaftCenterZ, 2));

        // Reaching or passing the goal depth ends the descent.
        if (currentY <= goalY) {
            resetClimbingFlags();
            return false;
        }

        if (currentY > goalY) {
            BlockPos ladderCheck = new BlockPos(shaftStart.getX(), currentY, shaftStart.getZ());
            BlockPos ladderBelow = new BlockPos(shaftStart.getX(), currentY - 1, shaftStart.getZ());
            if (!level().isLoaded(ladderCheck) || !level().isLoaded(ladderBelow)) {
                // Wait for the column's chunks rather than stepping into an
                // unverified void.
                cooldown = 20;
                return true;
            }

            boolean horizontallyInColumn = blockPosition().getX() == shaftStart.getX()
                    && blockPosition().getZ() == shaftStart.getZ();
            if (!onClimbable() && !horizontallyInColumn) {
                BlockPos entryStand = WorkInteractionHelper.findBestAdjacentStand(level(), this, ladderCheck, null);
                if (entryStand == null) {
                    shaftExitTicks++;
                    // After more than 120 ticks with no reachable entry stand, descent is
                    // abandoned without an emergency exit.
                    if (shaftExitTicks > 120) {
                        IntelligentVillagers.LOGGER.warn("Miner {} DESCEND: no reachable adjacent shaft entry at {}", getId(), ladderCheck);
                        resetClimbingFlags();
                        return false;
                    }
                    return true;
                }
                if (!WorkInteractionHelper.canWorkFromAdjacent(level(), this, entryStand, ladderCheck)) {
                    WorkInteractionHelper.navigateToAdjacentStand(level(), this, ladderCheck, entryStand, 1.0);
                    if (tickCount % 5 == 0) tickSmartNavigation();
                    return true;
                }
            }

            // Access ladders are essential for every round trip. If part of the
            // column is missing, restore a connected rung before entering
            // descent mode instead of letting the worker dig into blind air.
            boolean hasLadder = level().getBlockState(ladderCheck).is(Blocks.LADDER)
                    || level().getBlockState(ladderBelow).is(Blocks.LADDER);
            if (!hasLadder) {
                if (getCachedLadders() <= 0) {
                    // No access ladder and none available to rebuild: emergency-exit
                    // to the surface instead of digging further into unknown space.
                    return emergencyRecoverShaftClimb(1);
                }
                BlockPos placeLadder = ladderCheck;
                WorkerLadderHelper ladderHelper = getLadderHelper();
                ladderHelper.setLadderColumnBase(shaftStart);
                ladderHelper.setLadderWallDirection(ladderFace.getOpposite());
                if (!ladderHelper.placePermanentLadderAt(placeLadder)) {
                    shaftExitTicks++;
                    // Gravity is restored while the placement keeps failing, so the miner is not
                    // left floating; after more than 100 ticks it exits to the surface.
                    setNoGravity(false);
                    if (shaftExitTicks > 100) {
                        IntelligentVillagers.LOGGER.warn("Miner {} DESCEND: could not place a safe access ladder at {}; returning to surface", getId(), placeLadder);
                        return emergencyRecoverShaftClimb(1);
                    }
                    return true;
                }
                syncCountersFromInventory();
                hasLadder = true;
                // A successful placement resets the exit timer that counted the failed attempts.
                shaftExitTicks = 0;
            }

            // Normal shaft descent must be resumable. If the miner was interrupted
            // while digging deeper, re-enter the column at the ladder cell nearest
            // the current Y and let the normal ladder-descent state machine continue.
            if (!onClimbable()) {
                int ladderY = level().getBlockState(ladderCheck).is(Blocks.LADDER) ? currentY : currentY - 1;
                stopSmartNavigation();
                this.getNavigation().stop();
                WorkInteractionHelper.clearApproach(this);
                setPos(shaftStart.getX() + 0.5, ladderY, shaftStart.getZ() + 0.5);
                IntelligentVillagers.LOGGER.debug("Miner {} DESCEND: entered verified ladder cell at Y={}", getId(), ladderY);
            }

            if (startShaftClimb(false)) {
                return tickShaftClimb();
            }
            // A rejected start is counted like a failed downward climb.
            return recoverFromShaftClimbFailure(-1, "LadderClimbingSystem rejected descent start");
        }

        // The branch above always returns when currentY is above goalY, and the early check
        // returns at or below goalY, so this block is not reached.
        if (currentY <= goalY) {
            resetClimbingFlags();
            Direction exitDir = this.getDirection();
            if (distToShaft < 1.0) {
                this.getNavigation().stop();
                this.setDeltaMovement(exitDir.getStepX() * 0.4, 0, exitDir.getStepZ() * 0.4);
                this.fallDistance = 0;
            } else {
                    BlockPos exitTarget = new BlockPos(shaftStart.getX(), goalY, shaftStart.getZ()).relative(exitDir, 3);
                    if (!getSmartNavigation().isNavigating() || !exitTarget.equals(getSmartNavigation().getCurrentTarget())) {
                        smartNavigateTo(exitTarget);
                    }
                    if (tickCount % 5 == 0) tickSmartNavigation();
            }
            return true;
        }
        return true;
    }

    /**
     * Builds or repairs the unload station at the shaft bottom and returns early whenever
     * something is missing or blocked, so it is meant to be called again on later ticks. Every
     * early return leaves stationCreated false, so the next call checks the layout and retries.
     * Items already placed stay in the world and are not counted again, because each step first
     * checks the block that is there.
     */
    private void createUnloadStation() {
        // The null check covers stationPos only, but the method reads start right away, so start
        // must also be set before this runs.
        if (stationPos == null || level().isClientSide) return;
        
        // Station is at the bottom of the shaft
        int shaftY = start.getY() + targetDepth;
        BlockPos shaftBottomBlock = new BlockPos(start.getX(), shaftY, start.getZ());
        
        // Layout along shaft direction:
        // Pos 0: shaft bottom (ladder)
        // Pos 3: Miner Stop Block (transport level 2+)
        // Pos 4-6: rail, powered rail, rail (transport level 2) or conveyors (transport level 3)
        // Beside pos 4: unload block, followed by the container blocks further to the right
        
        Direction dir = getDirection();
        // Every position below is measured from the shaft bottom along getDirection(), so the
        // whole layout turns with the miner's facing. "east" means clockwise from that facing, not
        // world east.
        BlockPos stopBlockPosCalc = shaftBottomBlock.relative(dir, 3);
        Direction east = dir.getClockWise();
        BlockPos craneOrUnloadPos = shaftBottomBlock.relative(dir, 4); // Rail (Level 2) or conveyor (Level 3) at pos 4
        BlockPos railOrUnloadPos = shaftBottomBlock.relative(dir, 5); // Powered Rail (Level 2) or conveyor (Level 3)
        BlockPos stationOrRailPos = shaftBottomBlock.relative(dir, 6); // Rail (Level 2) or conveyor (Level 3)
        BlockPos stationBlockPos = craneOrUnloadPos.relative(east); // Unload block beside pos 4
        
        // Get current transport level to check if station already exists
        int currentTransportLevel = 0;
        int currentUnloadLevel = 0;
        // With no shaftId, the defaults apply: transport 0, unload 0 and a single container slot.
        int currentContainerLevel = 1;
        if (shaftId != null) {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            // If the mine block entity is not loaded, the method gives up without building.
            // Otherwise, building from the default levels could place the wrong station type for a
            // shaft that has a higher level.
            if (mine == null) {
                stationCreated = false;
                reportStatus("Mine block data unavailable - waiting before station construction");
                return;
            }
            currentTransportLevel = mine.getShaftTransportLevel(shaftId);
            currentUnloadLevel = mine.getShaftUnloadStationLevel(shaftId);
            currentContainerLevel = mine.getShaftContainerSize(shaftId);
        }
        
        boolean stationAlreadyExists = isUnloadStationComplete(
            stopBlockPosCalc,
            craneOrUnloadPos,
            railOrUnloadPos,
            stationOrRailPos,
            stationBlockPos,
            east,
            currentTransportLevel,
            currentUnloadLevel,
            currentContainerLevel
        );
        
        // This is the only path that skips work completely. A station counts as existing only when
        // the stored flag says so and the world check agrees.
        if (stationCreated && stationAlreadyExists) {
            IntelligentVillagers.LOGGER.debug("Miner {} - station already exists at {}", getId(), stopBlockPosCalc);
            return;
        }
        
        // The flag was set but blocks are missing, for example because they were broken. The local
        // flag and the registry flag are both cleared so that neither one reports a station that
        // is not there.
        if (stationCreated && !stationAlreadyExists) {
            // Station was marked as created but is incomplete: reset flag and rebuild
            IntelligentVillagers.LOGGER.warn("Miner {} - stationCreated=true but station incomplete near {}. Building now...", getId(), stopBlockPosCalc);
            stationCreated = false;
            if (shaftId != null && level() instanceof ServerLevel sl) {
                ShaftRegistry.get(sl).setStationCreated(shaftId, false);
            }
        }
        
        IntelligentVillagers.LOGGER.debug("Miner {} creating unload station at shaft bottom Y={}", getId(), shaftY);
        
        // Sync counters from actual inventory
        syncCountersFromInventory();
        
        // Check what we need based on transport level
        int needStopBlocks = currentTransportLevel >= 2 && 
                                !level().getBlockState(stopBlockPosCalc).is(ModBlocks.MINER_STOP.get()) ? 1 : 0;
        
        int needRails = 0;
        int needPoweredRails = 0;
        int needRedstoneTorches = 0;
        int needConveyors = 0;
        
        // Level 2 needs rails at pos 4 and 6, a powered rail at pos 5 and a redstone torch beside it
        if (currentTransportLevel == 2) {
            // The "need" values count only slots that are not already correct, so a partly built
            // station asks only for the pieces that are missing.
            if (!level().getBlockState(craneOrUnloadPos).is(Blocks.RAIL)) needRails++;
            if (!level().getBlockState(railOrUnloadPos).is(Blocks.POWERED_RAIL)) needPoweredRails++;
            if (!level().getBlockState(stationOrRailPos).is(Blocks.RAIL)) needRails++;
            BlockPos redstoneTorchPos = railOrUnloadPos.relative(east);
            BlockState redstoneTorchState = level().getBlockState(redstoneTorchPos);
            if (!redstoneTorchState.is(Blocks.REDSTONE_TORCH)
                    && !redstoneTorchState.is(Blocks.REDSTONE_WALL_TORCH)) {
                needRedstoneTorches++;
                // If the torch slot holds something other than air, the method stops instead of
                // mining it. That block could be something the player put there.
                if (!redstoneTorchState.isAir()) {
                    reportStatus("Redstone torch spot blocked at " + redstoneTorchPos.toShortString());
                    return;
                }
            }
        } else if (currentTransportLevel == 3) {
            // Level 3 needs conveyors at pos 4, 5, 6
            if (!level().getBlockState(craneOrUnloadPos).is(ModBlocks.CONVEYOR_BELT.get())) needConveyors++;
            if (!level().getBlockState(railOrUnloadPos).is(ModBlocks.CONVEYOR_BELT.get())) needConveyors++;
            if (!level().getBlockState(stationOrRailPos).is(ModBlocks.CONVEYOR_BELT.get())) needConveyors++;
        }

        int needContainerBlocks = 0;
        // Container slots start one block east of the unload block. With containerSize 3, they are
        // at east+1, +2 and +3 from stationBlockPos.
        for (int i = 0; i < currentContainerLevel; i++) {
            BlockPos containerPos = stationBlockPos.relative(east, 1 + i);
            if (!level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
                needContainerBlocks++;
            }
        }
        
        // Check if we have materials
        BlockState unloadState = level().getBlockState(stationBlockPos);
        
        // All material checks run before anything in the world is changed. A shortage makes the
        // method return before any digging or placing happens.
        if (needStopBlocks > minerStopBlocks) {
            reportMissingItem("Miner Stop Block - needed for station creation");
            return;
        }
        
        if (needRails > rails) {
            reportMissingItem("Rails(" + rails + "/" + needRails + ") - needed for station creation");
            return;
        }
        
        if (needPoweredRails > poweredRails) {
            reportMissingItem("Powered Rail - needed for station creation");
            return;
        }
        
        if (needRedstoneTorches > redstoneTorches) {
            reportMissingItem("Redstone Torch - needed for station creation");
            return;
        }
        
        if (needConveyors > conveyorBelts) {
            reportMissingItem("Conveyor Belts(" + conveyorBelts + "/" + needConveyors + ") - needed for station creation");
            return;
        }
        
        if (needContainerBlocks > minerContainerPallets) {
            // Max keeps the largest shortage seen, so resuming waits until there are enough
            // containers for the biggest layout that was requested.
            setPalletContainersRequiredForResume(Math.max(palletContainersRequiredForResume, needContainerBlocks));
            reportMissingItem("Miner Container(" + minerContainerPallets + "/" + needContainerBlocks + ") - needed for station creation");
            return;
        }
        
        // Check that we have the unload block for our level
        // Level 1: Primitive Unload Crane, Level 2: Miner Unload Block, Level 3: Robotic Unload Station
        boolean hasCorrectUnloadBlock = isUnloadBlockForLevel(unloadState, currentUnloadLevel);
        // Unload level 0 matches none of these branches, so it never blocks here.
        if (!hasCorrectUnloadBlock) {
            // Check if we have the right items for our level
            if (currentUnloadLevel == 1 && primitiveUnloadCranes < 1) {
                reportMissingItem("Primitive Unload Crane - needed for station creation");
                return;
            } else if (currentUnloadLevel == 2 && minerUnloadBlocks < 1) {
                reportMissingItem("Miner Unload Block - needed for station creation");
                return;
            } else if (currentUnloadLevel == 3 && roboticUnloadStations < 1) {
                reportMissingItem("Robotic Unload Station - needed for station creation");
                return;
            }
        }
        
        // Clear a 3-wide, 3-high passage from the shaft bottom to pos 6 and give it a floor
        // Start from shaftBottomBlock (where ladder is)
        for (int d = 0; d <= 6; d++) {
            BlockPos trackCenterPos = shaftBottomBlock.relative(dir, d);
            for (int s = -1; s <= 1; s++) {
                BlockPos trackPos = trackCenterPos.relative(east, s);

                // Clear space in front
                for (int up = 0; up < 3; up++) {
                    BlockPos clearPos = trackPos.above(up);
                    BlockState clearState = level().getBlockState(clearPos);
                    if (!clearState.isAir() && !isPlacedBlock(clearState)
                            && !clearState.is(Blocks.LADDER)
                            && canMineBlock(clearPos)) {
                        level().destroyBlock(clearPos, true, this);
                    }
                }

                // Ensure solid ground under the tunnel.
                BlockPos groundPos = trackPos.below();
                // Missing or soft floor is replaced with cobblestone so that the worker, the rails
                // and the carts have solid footing.
                if (!level().getBlockState(groundPos).isFaceSturdy(level(), groundPos, Direction.UP)) {
                    level().setBlock(groundPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
                }
            }
        }

        // Pos 0: ladder at the shaft bottom, backed by a solid wall
        BlockPos ladderBottomPos = shaftBottomBlock;
        BlockPos bottomWall = ladderBottomPos.relative(ladderFace.getOpposite());
        // A ladder needs a sturdy face on the wall behind it. Stone is placed there first, before
        // the ladder, because otherwise the ladder cannot be attached.
        if (!level().getBlockState(bottomWall).isFaceSturdy(level(), bottomWall, ladderFace)) {
            level().setBlock(bottomWall, Blocks.STONE.defaultBlockState(), 3);
        }
        if (!level().getBlockState(ladderBottomPos).is(Blocks.LADDER)) {
            if (ladders <= 0) {
                reportMissingItem("Ladder - needed for shaft access");
                return;
            }

            BlockState bottomLadderPosState = level().getBlockState(ladderBottomPos);
            if (!bottomLadderPosState.isAir()
                    && !bottomLadderPosState.canBeReplaced()
                    && !clearMineableSpotForPlacement(ladderBottomPos, "Ladder spot")) {
                return;
            }
            WorkerLadderHelper ladderHelper = getLadderHelper();
            ladderHelper.setLadderColumnBase(shaftBottomBlock);
            ladderHelper.setLadderWallDirection(ladderFace.getOpposite());
            if (!ladderHelper.placePermanentLadderAt(ladderBottomPos)) {
                reportMissingItem("Safe supported ladder position - shaft station blocked");
                // Counters are synced again after the helper runs, because the helper may or may
                // not have used a ladder from the inventory.
                syncCountersFromInventory();
                return;
            }
            syncCountersFromInventory();
        }
        
        // Pos 3: 3-wide floor and Miner Stop Block for Level 2+ transport
        BlockPos stopBlockPos = shaftBottomBlock.relative(dir, 3);
        placeFloor3Wide(stopBlockPos, east);
        if (currentTransportLevel >= 2) {
            BlockState stopPosState = level().getBlockState(stopBlockPos);
            if (!stopPosState.is(ModBlocks.MINER_STOP.get())) {
                if (minerStopBlocks <= 0) {
                    reportMissingItem("Miner Stop Block - needed for station creation");
                    return;
                }
                // Only transport blocks this code manages are cleared here. If the helper refuses,
                // the method stops so that nothing foreign gets overwritten.
                if (!stopPosState.isAir() && !clearManagedTransportBlockForReplacement(stopBlockPos)) {
                    return;
                }
                // The counter and the inventory are both reduced before the block is placed, so a
                // retry never places a block for free.
                minerStopBlocks--;
                consumeFromInventory(ModItems.MINER_STOP.get(), 1);
                level().setBlock(stopBlockPos, ModBlocks.MINER_STOP.get().defaultBlockState(), 3);
            }
            
            // Store as first stop block
            firstStopBlockPos = stopBlockPos.immutable();
            
            // Register in shaft registry
            if (shaftId != null && level() instanceof ServerLevel sl) {
                ShaftRegistry registry = ShaftRegistry.get(sl);
                registry.setFirstStopBlock(shaftId, stopBlockPos);
            }
        }
        
        // Pos 4: 3-wide floor, then the unload block beside it
        placeFloor3Wide(craneOrUnloadPos, east);
        BlockPos craneFloorPos = stationBlockPos.below();
        if (!level().getBlockState(craneFloorPos).isFaceSturdy(level(), craneFloorPos, Direction.UP)) {
            level().setBlock(craneFloorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
        }
        BlockState craneState = level().getBlockState(stationBlockPos);
        boolean correctLevelUnloadPresent = isUnloadBlockForLevel(craneState, currentUnloadLevel);
        // A wrong-level unload block or some other block must be cleared before the correct one
        // can go in. If it cannot be cleared, the station stays unbuilt for now.
        if (!correctLevelUnloadPresent && !craneState.isAir()
                && !clearUnloadSpotForReplacement(stationBlockPos, craneState)) {
            return;
        }
        
        if (currentUnloadLevel == 0) {
            // Level 0: No unload block needed - direct pallet delivery
            IntelligentVillagers.LOGGER.debug("Miner {} Level 0: No unload block needed, using direct pallet delivery", getId());
        } else if (correctLevelUnloadPresent) {
            IntelligentVillagers.LOGGER.debug("Miner {} unload block already matches level {}", getId(), currentUnloadLevel);
        } else if (currentUnloadLevel == 1) {
            // Level 1: Place Primitive Unload Crane
            if (primitiveUnloadCranes > 0) {
                primitiveUnloadCranes--;
                consumeFromInventory(ModItems.PRIMITIVE_UNLOAD_CRANE.get(), 1);
                Direction facing = dir;
                // The unload block faces along the shaft direction. The same facing is used for
                // all three levels.
                level().setBlock(stationBlockPos, ModBlocks.PRIMITIVE_UNLOAD_CRANE.get().defaultBlockState()
                    .setValue(PrimitiveUnloadCraneBlock.FACING, facing), 3);
                IntelligentVillagers.LOGGER.debug("Miner {} placed Primitive Unload Crane at {}", getId(), stationBlockPos);
            }
        } else if (currentUnloadLevel == 2) {
            // Level 2: Place Miner Unload Block
            if (minerUnloadBlocks > 0) {
                minerUnloadBlocks--;
                consumeFromInventory(ModItems.MINER_UNLOAD.get(), 1);
                Direction facing = dir;
                level().setBlock(stationBlockPos, ModBlocks.MINER_UNLOAD.get().defaultBlockState()
                    .setValue(MinerUnloadBlock.FACING, facing), 3);
            }
        } else if (currentUnloadLevel == 3) {
            // Level 3: Place Robotic Unload Station
            if (roboticUnloadStations > 0) {
                roboticUnloadStations--;
                consumeFromInventory(ModItems.ROBOTIC_UNLOAD_STATION.get(), 1);
                Direction facing = dir;
                level().setBlock(stationBlockPos, ModBlocks.ROBOTIC_UNLOAD_STATION.get().defaultBlockState()
                    .setValue(RoboticUnloadStationBlock.FACING, facing), 3);
            }
        }
        
        // This loop also ends when the containers run out, but the shortage was already checked
        // above. Slots that already hold a container are skipped without using one up.
        for (int i = 0; i < currentContainerLevel && minerContainerPallets > 0; i++) {
            BlockPos containerPos = stationBlockPos.relative(east, 1 + i);
            BlockPos containerFloorPos = containerPos.below();
            if (!level().getBlockState(containerFloorPos).isFaceSturdy(level(), containerFloorPos, Direction.UP)) {
                level().setBlock(containerFloorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
            }
            BlockState containerPosState = level().getBlockState(containerPos);
            if (!containerPosState.isAir()
                    && !containerPosState.is(ModBlocks.MINER_CONTAINER.get())
                    && !clearContainerSpotForPlacement(containerPos)) {
                return;
            }
            if (level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
                continue;
            }

            minerContainerPallets--;
            consumeFromInventory(ModItems.MINER_CONTAINER.get(), 1);
            level().setBlock(containerPos, ModBlocks.MINER_CONTAINER.get().defaultBlockState(), 3);

            // Clear four blocks of headroom above the new container.
            for (int up = 1; up <= 4; up++) {
                BlockPos upperPos = containerPos.above(up);
                BlockState upperState = level().getBlockState(upperPos);
                // Air and bedrock are skipped instead of counted as blocking, so a container right
                // under bedrock still counts as having headroom.
                if (upperState.isAir() || upperState.is(Blocks.BEDROCK)) {
                    continue;
                }
                // The method stops instead of mining the miner's own blocks or blocks it may not
                // mine. Containers already placed stay where they are.
                if (isPlacedBlock(upperState) || !canMineBlock(upperPos)) {
                    reportStatus("Container headroom blocked at " + upperPos.toShortString());
                    return;
                }
                level().destroyBlock(upperPos, true, this);
            }
        }
        // This logs the configured count, not the number placed on this call.
        IntelligentVillagers.LOGGER.debug("Miner {} placed {} container blocks at station", getId(), currentContainerLevel);
        
        if (currentTransportLevel == 0) {
            // Level 0: No transport system needed - direct pallet delivery
            IntelligentVillagers.LOGGER.debug("Miner {} Level 0: No transport system needed, using direct pallet delivery", getId());
        } else if (currentTransportLevel == 1) {
            // Transport Level 1: Horse + Cart
            // Check if a cart is already registered for this shaft
            boolean cartExistsForShaft = false;
            if (shaftId != null && mineBlockPos != null) {
                MineBlockEntity mineForCart = getLoadedMineBlockEntity();
                if (mineForCart != null) {
                    MineBlockEntity.ShaftData shaftForCart = mineForCart.getShaft(shaftId);
                    // A stored cart ID of -1 means no cart is registered. Entity IDs only exist
                    // while the world is running, so the check that the entity still exists
                    // catches carts that have despawned or been removed.
                    if (shaftForCart != null && shaftForCart.horseCartEntityId != -1) {
                        // Check if entity still exists
                        Entity cartEntity = level().getEntity(shaftForCart.horseCartEntityId);
                        if (cartEntity instanceof CartEntity) {
                            horseCartId = shaftForCart.horseCartEntityId;
                            cartExistsForShaft = true;
                            IntelligentVillagers.LOGGER.debug("Miner {} - Found registered cart (id={}) from shaft data", getId(), horseCartId);
                        } else {
                            // Entity doesn't exist anymore, clear from shaft data
                            shaftForCart.horseCartEntityId = -1;
                            shaftForCart.horseEntityId = -1;
                            mineForCart.setChanged();
                            IntelligentVillagers.LOGGER.warn("Miner {} - Registered cart entity no longer exists, cleared from shaft data", getId());
                        }
                    }
                }
            }
            
            if (!cartExistsForShaft && hasHorseCart && level() instanceof ServerLevel sl) {
                IntelligentVillagers.LOGGER.debug("Miner {} - Spawning horse cart during station creation", getId());
                
                // Spawn horse at pos 4
                BlockPos cartSpawnPos = shaftBottomBlock.relative(dir, 4);
                
                // The flag is cleared and the cart item is used up before the spawn, so each cart
                // item can only produce one horse and cart.
                hasHorseCart = false;
                consumeFromInventory(ModItems.SMALL_TRANSPORT_CART.get(), 1);
                Horse horse = new Horse(EntityType.HORSE, sl);
                // The horse is spawned at the centre of pos 4, one block up, so it stands on top
                // of the floor block instead of inside it.
                horse.setPos(cartSpawnPos.getX() + 0.5, cartSpawnPos.getY() + 1, cartSpawnPos.getZ() + 0.5);
                horse.setTamed(true);
                sl.addFreshEntity(horse);
                if (saddles > 0) {
                    // Slot 400 is passed to the horse's getSlot, and the saddle is used up only
                    // when one is available.
                    horse.getSlot(400).set(new ItemStack(Items.SADDLE));
                    saddles--;
                    consumeFromInventory(Items.SADDLE, 1);
                }
                
                // Spawn cart behind horse
                BlockPos cartPos = cartSpawnPos.relative(dir.getOpposite());
                CartEntity cart = new CartEntity(ModEntities.CART.get(), sl);
                cart.setPos(cartPos.getX() + 0.5, cartPos.getY() + 0.1, cartPos.getZ() + 0.5);
                sl.addFreshEntity(cart);
                
                cart.attachToHorse(horse);
                horseCartId = cart.getId();
                
                // Register cart in shaft data
                if (shaftId != null && mineBlockPos != null) {
                    MineBlockEntity mineForCart = getLoadedMineBlockEntity();
                    if (mineForCart != null) {
                        MineBlockEntity.ShaftData shaftForCart = mineForCart.getShaft(shaftId);
                        if (shaftForCart != null) {
                            shaftForCart.horseCartEntityId = horseCartId;
                            shaftForCart.horseEntityId = horse.getId();
                            mineForCart.setChanged();
                        }
                    }
                }
                
                IntelligentVillagers.LOGGER.debug("Miner {} - Horse cart spawned and registered (id={})", getId(), horseCartId);
            } else if (!cartExistsForShaft && horseCartId == -1) {
                // Try to find existing horse cart near station
                findExistingHorseCart();
            }
        } else if (currentTransportLevel == 2) {
            // Transport Level 2: Minecart Rails
            BlockPos firstTrackPos = craneOrUnloadPos; // Rail at pos +4
            // A missing rail here does not stop the build, because the shortage was checked
            // earlier. The "rails > 0" guard stops the counter from going negative.
            if (!level().getBlockState(firstTrackPos).is(Blocks.RAIL) && rails > 0) {
                if (!clearManagedTransportBlockForReplacement(firstTrackPos)) {
                    return;
                }
                rails--;
                consumeFromInventory(Items.RAIL, 1);
                level().setBlock(firstTrackPos, Blocks.RAIL.defaultBlockState()
                    .setValue(RailBlock.SHAPE, getRailShape(dir)), 3);
            }
            placeFloor3Wide(railOrUnloadPos, east);
            if (!level().getBlockState(railOrUnloadPos).is(Blocks.POWERED_RAIL) && poweredRails > 0) {
                if (!clearManagedTransportBlockForReplacement(railOrUnloadPos)) {
                    return;
                }
                poweredRails--;
                consumeFromInventory(Items.POWERED_RAIL, 1);
                // The powered rail is set to powered when placed, and the torch beside it keeps it
                // powered.
                level().setBlock(railOrUnloadPos, Blocks.POWERED_RAIL.defaultBlockState()
                    .setValue(PoweredRailBlock.POWERED, true)
                    .setValue(PoweredRailBlock.SHAPE, getRailShape(dir)), 3);
            }

            BlockPos poweredRailTorchPos = railOrUnloadPos.relative(east);
            BlockState poweredRailTorchState = level().getBlockState(poweredRailTorchPos);
            boolean hasPoweredRailTorch = poweredRailTorchState.is(Blocks.REDSTONE_TORCH)
                    || poweredRailTorchState.is(Blocks.REDSTONE_WALL_TORCH);
            // The torch slot is east of pos 5. If it holds something else, the build stops instead
            // of clearing it.
            if (!hasPoweredRailTorch && !poweredRailTorchState.isAir()) {
                reportStatus("Redstone torch spot blocked at " + poweredRailTorchPos.toShortString());
                return;
            }
            if (!hasPoweredRailTorch && redstoneTorches <= 0) {
                reportMissingItem("Redstone Torch - needed beside powered rail");
                return;
            }
            if (!hasPoweredRailTorch) {
                redstoneTorches--;
                consumeFromInventory(Items.REDSTONE_TORCH, 1);
                level().setBlock(poweredRailTorchPos, Blocks.REDSTONE_TORCH.defaultBlockState(), 3);
            }
            placeFloor3Wide(stationOrRailPos, east);
            if (!level().getBlockState(stationOrRailPos).is(Blocks.RAIL) && rails > 0) {
                if (!clearManagedTransportBlockForReplacement(stationOrRailPos)) {
                    return;
                }
                rails--;
                consumeFromInventory(Items.RAIL, 1);
                level().setBlock(stationOrRailPos, Blocks.RAIL.defaultBlockState()
                    .setValue(RailBlock.SHAPE, getRailShape(dir)), 3);
            }
            
        } else if (currentTransportLevel == 3) {
            // Transport Level 3: Conveyor Belts at pos 4, 5, 6
            // Pos 4: First conveyor at +4
            BlockPos conveyor1Pos = shaftBottomBlock.relative(dir, 4);
            if (!level().getBlockState(conveyor1Pos).is(ModBlocks.CONVEYOR_BELT.get()) && conveyorBelts > 0) {
                if (!clearManagedTransportBlockForReplacement(conveyor1Pos)) {
                    return;
                }
                conveyorBelts--;
                consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                // Every conveyor faces back toward the shaft, the opposite of dir, so items move
                // from pos 6 toward pos 4 and the unload block beside it.
                level().setBlock(conveyor1Pos, ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
                    .setValue(ConveyorBeltBlock.FACING, dir.getOpposite()), 3);
            }
            
            // Pos 5: Second conveyor at +5
            BlockPos conveyor2Pos = shaftBottomBlock.relative(dir, 5);
            placeFloor3Wide(conveyor2Pos, east);
            if (!level().getBlockState(conveyor2Pos).is(ModBlocks.CONVEYOR_BELT.get()) && conveyorBelts > 0) {
                if (!clearManagedTransportBlockForReplacement(conveyor2Pos)) {
                    return;
                }
                conveyorBelts--;
                consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                level().setBlock(conveyor2Pos, ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
                    .setValue(ConveyorBeltBlock.FACING, dir.getOpposite()), 3);
            }
            
            // Pos 6: Third conveyor at +6
            BlockPos conveyor3Pos = shaftBottomBlock.relative(dir, 6);
            placeFloor3Wide(conveyor3Pos, east);
            if (!level().getBlockState(conveyor3Pos).is(ModBlocks.CONVEYOR_BELT.get()) && conveyorBelts > 0) {
                if (!clearManagedTransportBlockForReplacement(conveyor3Pos)) {
                    return;
                }
                conveyorBelts--;
                consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                level().setBlock(conveyor3Pos, ModBlocks.CONVEYOR_BELT.get().defaultBlockState()
                    .setValue(ConveyorBeltBlock.FACING, dir.getOpposite()), 3);
            }
        }
        
        // The station is marked as created only after every step has finished without an early
        // return. The mine data and the registry are both updated to match.
        stationCreated = true;
        markShaftStationCreatedInMineData();
        
        // Update shaft registry if on server
        if (shaftId != null && level() instanceof ServerLevel sl) {
            ShaftRegistry registry = ShaftRegistry.get(sl);
            registry.setStationCreated(shaftId, true);
        }
        
        // This resets the chain of the latest stop block. firstStopBlockPos is kept.
        lastStopBlockPos = null; // Reset stop blocks for next shaft
        
        String transportInfo = switch(currentTransportLevel) {
            case 1 -> "horse cart";
            case 2 -> "minecart rails";
            case 3 -> "conveyor belts";
            default -> "basic (self-unload)";
        };
        
        reportStatus("Created unload station with " + transportInfo);
        
        // Check if we have enough pallets for the pallet area
        syncPalletAreaFromMine();
        // The pallet area start is read from the shaft data first and is only calculated and saved
        // when it is missing, so the area stays in the same place across calls.
        BlockPos areaStart = getShaftPalletAreaStart();
        if (areaStart == null) {
            areaStart = calculatePalletAreaStart();
            setShaftPalletAreaStart(areaStart);
        }
        
        // Get pallet area dimensions from mine data or registry
        int palletAreaWidth = getShaftPalletSizeX();
        int palletAreaDepth = getShaftPalletSizeZ();
        // The number of pallets needed is width × depth. For example, a 3×4 area needs 12
        // containers.
        int requiredPallets = palletAreaWidth * palletAreaDepth;
        
        // This counts only the containers left after the station used some, so the shortage can
        // include containers that the station slots just used up.
        int totalPallets = minerContainerPallets;
        if (totalPallets < requiredPallets) {
            String botName = getWorkerName();
            if (botName == null || botName.isEmpty()) botName = "Miner";
            
            // The message is in German and is sent both as speech and as a chat line to every
            // online player. The section sign code at the start of the chat line colours it.
            String message = botName + " benötigt " + requiredPallets + " Miner Container für Pallet-Bereich (" + palletAreaWidth + "x" + palletAreaDepth + "). Habe nur " + totalPallets + ".";
            
            if (level() instanceof ServerLevel sl) {
                // broadcast via TTS
                CitizenSpeechSystem.speak(this, "System", message);
                
                // Notify all players in chat
                for (ServerPlayer p : sl.getServer().getPlayerList().getPlayers()) {
                    p.sendSystemMessage(Component.literal("§e⚠ " + message));
                }
            }
            
            IntelligentVillagers.LOGGER.debug("Miner {} station created but needs more pallets ({}/{}), requesting via TTS", 
                getId(), totalPallets, requiredPallets);
        }
        
        // Start pallet area work once the area start is known
        if (palletAreaStart != null) {
            IntelligentVillagers.LOGGER.debug("Miner " + getId() + " automatically starting pallet area work (" + 
                getShaftPalletSizeX() + "x" + getShaftPalletSizeZ() + ") at " + palletAreaStart + 
                " (pallets in inv: " + minerContainerPallets + ")");
            startPalletAreaWork();
        } else {
            IntelligentVillagers.LOGGER.warn("Miner " + getId() + " could not calculate pallet area start position!");
        }
    }

  private void placeFloor3Wide(BlockPos center, Direction right) {
    int hw = getTunnelHalfWidth();
    for (int dx = -hw; dx <= hw; dx++) {
      BlockPos floorPos = center.relative(right, dx).below();
      if (!level().getBlockState(floorPos).isFaceSturdy(level(), floorPos, Direction.UP)) {
        level().setBlock(floorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
      }
    }
  }

  private boolean checkAndHandlePendingUpgrades() {
    if (shaftId == null || mineBlockPos == null || !stationCreated) {
      return false;
    }

    if (level().isClientSide) {
      return false;
    }

    MineBlockEntity mine = getLoadedMineBlockEntity();
    if (mine == null) {
      return false;
    }

    MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
    if (shaft == null) {
      return false;
    }

    if (performingUpgrade) {
      upgradeWorkTicks++;
      // Every 20 upgrade ticks the work animation is retriggered for 8 ticks.
      if (upgradeWorkTicks % 20 == 0) {
        workAnimTicks = 8;
      }
      // This is the only path that returns true. The start methods below always return false, so
      // an upgrade never holds the miner busy past the call that places its blocks.
      return true;
    }

    // Only one pending upgrade starts per call, checked in the order expansion, unload, transport.
    // Later flags wait until the earlier ones are marked completed.
    if (shaft.pendingExpansion) {
      return startExpansionUpgrade(mine, shaft);
    }
    if (shaft.pendingUnloadUpgrade) {
      return startUnloadStationUpgrade(mine, shaft);
    }
    if (shaft.pendingTransportUpgrade) {
      return startTransportUpgrade(mine, shaft);
    }

    return false;
  }

  private boolean startExpansionUpgrade(MineBlockEntity mine,
                                        MineBlockEntity.ShaftData shaft) {
    if (start == null) return false;

    Direction tunnelDir = getDirection();
    Direction right = tunnelDir.getClockWise();

    BlockPos palletStart = getShaftPalletAreaStart();
    if (palletStart == null) {
      palletStart = calculatePalletAreaStartPublic();
      if (palletStart == null) {
        reportStatus("Cannot determine pallet area for expansion");
        return false;
      }
    }

    int sizeX = shaft.containerSizeX;
    int sizeZ = shaft.containerSizeZ;
    // The grid is counted in cells. For example, 3x2 gives a target of 6 containers; with 4
    // already present, 2 pallets are needed.
    int targetContainers = sizeX * sizeZ;

    int currentContainers = countExistingContainers(palletStart, right, tunnelDir, sizeX, sizeZ);

    IntelligentVillagers.LOGGER.debug(
            "Miner {} starting expansion: {} -> {} containers ({}x{})",
            getId(), currentContainers, targetContainers, sizeX, sizeZ);

    // Already at or above target, so the flag is cleared without spending anything.
    if (currentContainers >= targetContainers) {
      mine.markExpansionCompleted(shaftId);
      reportStatus("Container area already at target size");
      return false;
    }

    // The counters are refreshed from the inventory before comparing, so the check reflects what
    // the miner actually carries.
    syncCountersFromInventory();
    int needed = targetContainers - currentContainers;
    if (minerContainerPallets < needed) {
      // The missing-item report only goes out when tick200 is set, which keeps it from repeating
      // every tick.
      if (tick200) reportMissingItem("Container Pallets (" + minerContainerPallets + "/" + needed + ") for expansion");
      return false;
    }

    // Cells fill row by row, rx to the right and rz away from the tunnel direction. Cells that
    // already hold a container are skipped, so only the missing ones use pallets.
    for (int rz = 0; rz < sizeZ && minerContainerPallets > 0; rz++) {
      for (int rx = 0; rx < sizeX && minerContainerPallets > 0; rx++) {
        BlockPos containerPos = palletStart.relative(right, rx).relative(tunnelDir.getOpposite(), rz);

        if (!level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
          BlockPos containerFloorPos = containerPos.below();

          // The container cell and the two blocks above it are dug out. Blocks the miner placed
          // itself are kept.
          for (int dy = 0; dy < 3; dy++) {
            BlockPos p = containerPos.above(dy);
            BlockState st = level().getBlockState(p);
            if (!st.isAir() && !isPlacedBlock(st) && canMineBlock(p)) {
              level().destroyBlock(p, true, this);
            }
          }

          // Any floor that is not sturdy on top gets cobblestone so the container has support.
          if (!level().getBlockState(containerFloorPos).isFaceSturdy(level(), containerFloorPos, Direction.UP)) {
            level().setBlock(containerFloorPos, Blocks.COBBLESTONE.defaultBlockState(), 3);
          }

          BlockState containerSt = level().getBlockState(containerPos);
          // If a cell stays blocked, the method stops without marking the expansion complete.
          // Pallets already placed stay, and the next attempt counts them as existing.
          if (!containerSt.isAir() && !clearContainerSpotForPlacement(containerPos)) {
            return false;
          }

          // The counter and the inventory are decremented together, so they stay in step until the
          // next sync.
          minerContainerPallets--;
          consumeFromInventory(ModItems.MINER_CONTAINER.get(), 1);
          level().setBlock(containerPos,
                  ModBlocks.MINER_CONTAINER.get().defaultBlockState(), 3);
        }
      }
    }

    mine.markExpansionCompleted(shaftId);
    reportStatus("Expanded container area to " + sizeX + "x" + sizeZ + " grid");
    return false;
  }

  private int countExistingContainers(BlockPos palletStart, Direction right,
                                      Direction tunnelDir, int sizeX, int sizeZ) {
    int count = 0;
    for (int rz = 0; rz < sizeZ; rz++) {
      for (int rx = 0; rx < sizeX; rx++) {
        BlockPos containerPos = palletStart.relative(right, rx).relative(tunnelDir.getOpposite(), rz);
        if (level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
          count++;
        }
      }
    }
    return count;
  }

  private boolean startUnloadStationUpgrade(MineBlockEntity mine,
                                            MineBlockEntity.ShaftData shaft) {
    if (start == null) return false;

    Direction tunnelDir = getDirection();
    Direction right = tunnelDir.getClockWise();
    // targetDepth is an offset from start, so the default of -32 puts the shaft bottom 32 blocks
    // below the start.
    int goalY = start.getY() + targetDepth;
    BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
    // The unload station sits to the right of the fourth tunnel block from the shaft bottom
    BlockPos unloadBlockPos = shaftBottom.relative(tunnelDir, 4).relative(right);

    int targetLevel = shaft.unloadStationLevel;
    BlockState currentState = level().getBlockState(unloadBlockPos);

    IntelligentVillagers.LOGGER.debug("Miner {} upgrading unload station to level {}",
            getId(), targetLevel);

    // Levels 0 to 3 are valid; anything else is reported and left pending.
    if (targetLevel < 0 || targetLevel > 3) {
      reportStatus("Invalid unload station level: " + targetLevel);
      return false;
    }

    // If the right block is already in place, the flag is cleared and no item is used. For level 0
    // this means the spot is air.
    if (isUnloadBlockForLevel(currentState, targetLevel)) {
      mine.markUnloadUpgradeCompleted(shaftId);
      return false;
    }

    syncCountersFromInventory();

    // Each level needs one matching item in the inventory. Level 0 needs none.
    if (targetLevel == 1 && primitiveUnloadCranes < 1) {
      reportMissingItem("Primitive Unload Crane - needed for unload upgrade");
      return false;
    }
    if (targetLevel == 2 && minerUnloadBlocks < 1) {
      reportMissingItem("Miner Unload Block - needed for unload upgrade");
      return false;
    }
    if (targetLevel == 3 && roboticUnloadStations < 1) {
      reportMissingItem("Robotic Unload Station - needed for unload upgrade");
      return false;
    }

    // The spot is cleared before the switch, so for level 0 clearing the old unload block is the
    // whole upgrade. A managed unload block is broken with drops, so the old item can be
    // recovered.
    if (!currentState.isAir() && !clearUnloadSpotForReplacement(unloadBlockPos, currentState)) {
      return false;
    }

    switch (targetLevel) {
      case 0:
        reportStatus("Unload station set to basic pallet mode");
        break;
      case 1:
        primitiveUnloadCranes--;
        consumeFromInventory(ModItems.PRIMITIVE_UNLOAD_CRANE.get(), 1);
        // All unload blocks face along the tunnel direction.
        Direction unloadFacing = tunnelDir;
        level().setBlock(unloadBlockPos,
                ModBlocks.PRIMITIVE_UNLOAD_CRANE.get().defaultBlockState()
                        .setValue(PrimitiveUnloadCraneBlock.FACING, unloadFacing), 3);
        reportStatus("Unload station set to primitive crane mode");
        break;
      case 2:
        minerUnloadBlocks--;
        consumeFromInventory(ModItems.MINER_UNLOAD.get(), 1);
        unloadFacing = tunnelDir;
        level().setBlock(unloadBlockPos,
                ModBlocks.MINER_UNLOAD.get().defaultBlockState()
                        .setValue(MinerUnloadBlock.FACING, unloadFacing), 3);
        reportStatus("Unload station set to automated arm");
        break;
      case 3:
        roboticUnloadStations--;
        consumeFromInventory(ModItems.ROBOTIC_UNLOAD_STATION.get(), 1);
        unloadFacing = tunnelDir;
        level().setBlock(unloadBlockPos,
                ModBlocks.ROBOTIC_UNLOAD_STATION.get().defaultBlockState()
                        .setValue(RoboticUnloadStationBlock.FACING, unloadFacing), 3);
        reportStatus("Unload station upgraded to robotic");
        break;
      default:
        return false;
    }

    mine.markUnloadUpgradeCompleted(shaftId);
    return false;
  }

  private boolean isUnloadBlockForLevel(BlockState state, int level) {
    // Level 0 means no unload block, so only air matches.
    return switch (level) {
      case 0 -> state.isAir();
      case 1 -> state.is(ModBlocks.PRIMITIVE_UNLOAD_CRANE.get());
      case 2 -> state.is(ModBlocks.MINER_UNLOAD.get());
      case 3 -> state.is(ModBlocks.ROBOTIC_UNLOAD_STATION.get());
      default -> false;
    };
  }

  /**
   * Layout measured from the shaft bottom: the stop sits 3 blocks along the tunnel, rails at 4 to
   * 6 blocks, the unload block right of the block at 4, and containers further right. For example,
   * 2 containers sit 2 and 3 blocks right of the block at 4.
   */
  private boolean isUnloadStationComplete(BlockPos expectedStopPos, BlockPos railPos4,
                                          BlockPos poweredRailPos, BlockPos firstTunnelRailPos,
                                          BlockPos unloadBlockPos, Direction right,
                                          int transportLevel, int unloadLevel,
                                          int containerCount) {
    if (!isUnloadBlockForLevel(level().getBlockState(unloadBlockPos), unloadLevel)) {
      return false;
    }

    for (int i = 0; i < containerCount; i++) {
      BlockPos containerPos = unloadBlockPos.relative(right, 1 + i);
      if (!level().getBlockState(containerPos).is(ModBlocks.MINER_CONTAINER.get())) {
        return false;
      }
    }

    // The stop block is only required from transport level 2 upward.
    if (transportLevel >= 2) {
      if (!level().getBlockState(expectedStopPos).is(ModBlocks.MINER_STOP.get())) {
        return false;
      }
    }

    if (transportLevel == 2) {
      // At level 2 the powered rail needs a redstone torch on its right side, either standing or
      // wall-mounted.
      BlockState torchState = level().getBlockState(poweredRailPos.relative(right));
      return level().getBlockState(railPos4).is(Blocks.RAIL)
              && level().getBlockState(poweredRailPos).is(Blocks.POWERED_RAIL)
              && level().getBlockState(firstTunnelRailPos).is(Blocks.RAIL)
              && (torchState.is(Blocks.REDSTONE_TORCH)
              || torchState.is(Blocks.REDSTONE_WALL_TORCH));
    }

    if (transportLevel == 3) {
      return level().getBlockState(railPos4).is(ModBlocks.CONVEYOR_BELT.get())
              && level().getBlockState(poweredRailPos).is(ModBlocks.CONVEYOR_BELT.get())
              && level().getBlockState(firstTunnelRailPos).is(ModBlocks.CONVEYOR_BELT.get());
    }

    // Transport levels 0 and 1 have no rail requirements beyond the unload block and containers.
    return true;
  }

  private boolean isCurrentUnloadStationComplete() {
    // Without a start position there is no layout to check, so the station counts as complete.
    if (start == null) {
      return true;
    }

    Direction tunnelDir = getDirection();
    Direction right = tunnelDir.getClockWise();
    int goalY = start.getY() + targetDepth;
    BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());

    BlockPos expectedStopPos = shaftBottom.relative(tunnelDir, 3);
    BlockPos railPos4 = shaftBottom.relative(tunnelDir, 4);
    BlockPos poweredRailPos = shaftBottom.relative(tunnelDir, 5);
    BlockPos firstTunnelRailPos = shaftBottom.relative(tunnelDir, 6);
    BlockPos unloadBlockPos = railPos4.relative(right);

    // Unloaded chunks cannot be checked, so the station is treated as complete
    if (!level().isLoaded(expectedStopPos)
            || !level().isLoaded(railPos4)
            || !level().isLoaded(poweredRailPos)
            || !level().isLoaded(firstTunnelRailPos)
            || !level().isLoaded(unloadBlockPos)
            || (mineBlockPos != null && !level().isLoaded(mineBlockPos))) {
      return true;
    }

    int transportLevel = 0;
    int unloadLevel = 0;
    // Without mine data the check expects transport and unload level 0 and one container.
    int containerCount = 1;
    if (shaftId != null) {
      MineBlockEntity mine = getLoadedMineBlockEntity();
      if (mine != null) {
        transportLevel = mine.getShaftTransportLevel(shaftId);
        unloadLevel = mine.getShaftUnloadStationLevel(shaftId);
        containerCount = mine.getShaftContainerSize(shaftId);
      }
    }

    // Each container cell, and at level 2 the torch spot, must also be loaded before the blocks
    // are checked.
    for (int i = 0; i < containerCount; i++) {
      if (!level().isLoaded(unloadBlockPos.relative(right, 1 + i))) {
        return true;
      }
    }

    if (transportLevel == 2 && !level().isLoaded(poweredRailPos.relative(right))) {
      return true;
    }

    return isUnloadStationComplete(expectedStopPos, railPos4, poweredRailPos, firstTunnelRailPos,
            unloadBlockPos, right, transportLevel, unloadLevel, containerCount);
  }

  private boolean isManagedUnloadBlock(BlockState state) {
    return state.is(ModBlocks.PRIMITIVE_UNLOAD_CRANE.get())
            || state.is(ModBlocks.MINER_UNLOAD.get())
            || state.is(ModBlocks.ROBOTIC_UNLOAD_STATION.get());
  }

  private boolean isManagedTransportBlock(BlockState state) {
    return state.is(Blocks.RAIL)
            || state.is(Blocks.POWERED_RAIL)
            || state.is(ModBlocks.CONVEYOR_BELT.get())
            || state.is(ModBlocks.MINER_STOP.get());
  }

  private boolean clearMineableSpotForPlacement(BlockPos pos, String label) {
    BlockState state = level().getBlockState(pos);
    if (state.isAir()) return true;

    // Blocks the miner placed itself, and blocks it may not mine, are never destroyed here. The
    // spot counts as cleared only if destroyBlock actually left air.
    if (!isPlacedBlock(state) && canMineBlock(pos)) {
      level().destroyBlock(pos, true, this);
      if (level().getBlockState(pos).isAir()) return true;
    }

    reportStatus(label + " blocked at " + pos.toShortString());
    return false;
  }

  private boolean clearContainerSpotForPlacement(BlockPos pos) {
    BlockState state = level().getBlockState(pos);
    // A container already in the spot is accepted as is, so it is never broken and replaced.
    if (state.is(ModBlocks.MINER_CONTAINER.get())) return true;
    return clearMineableSpotForPlacement(pos, "Container spot");
  }

  private boolean clearUnloadSpotForReplacement(BlockPos pos, BlockState state) {
    if (state.isAir()) return true;

    // A managed unload block is broken with drops and counted as cleared without re-reading the
    // state.
    if (isManagedUnloadBlock(state)) {
      level().destroyBlock(pos, true, this);
      return true;
    }

    if (!isPlacedBlock(state) && canMineBlock(pos)) {
      level().destroyBlock(pos, true, this);
      if (level().getBlockState(pos).isAir()) return true;
    }

    reportStatus("Unload station spot blocked at " + pos.toShortString());
    return false;
  }

  private boolean clearManagedTransportBlockForReplacement(BlockPos pos) {
    BlockState state = level().getBlockState(pos);
    if (state.isAir()) return true;

    // Only rails, powered rails, conveyor belts and stops may be replaced. Any other block stops
    // the transport upgrade.
    if (!isManagedTransportBlock(state)) {
      reportStatus("Transport path blocked at " + pos.toShortString());
      return false;
    }

    level().destroyBlock(pos, true, this);
    return true;
  }

  /**
   * This only runs on the server and only when the mine block entity is loaded. It sets
   * railsPlaced and marks the entity changed so the flag is saved.
   */
  private void markShaftStationCreatedInMineData() {
    if (shaftId == null || level().isClientSide) return;

    MineBlockEntity mine = getLoadedMineBlockEntity();
    if (mine != null) {
      MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
      if (shaft != null) {
        shaft.railsPlaced = true;
        mine.setChanged();
      }
    }
  }

    private boolean startTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft) {
        if (start == null) return false;

        Direction tunnelDir = getDirection();
        Direction right = tunnelDir.getClockWise();
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        int targetLevel = shaft.transportLevel;

        IntelligentVillagers.LOGGER.debug("Miner {} upgrading transport to level {} for shaft {}",
                getId(), targetLevel, shaftId);

        // The station stop sits three blocks into the tunnel and the track starts at distance 4,
        // so the rail and conveyor loops never count or overwrite the station itself.
        BlockPos stationStopPos = shaftBottom.relative(tunnelDir, 3);
        boolean needsStationStopBlock = targetLevel >= 2 &&
                !level().getBlockState(stationStopPos).is(ModBlocks.MINER_STOP.get());

        if (targetLevel == 2) {
            syncCountersFromInventory();
            int neededRails = 0;
            int neededPoweredRails = 0;
            int neededRedstoneTorches = 0;
            // The track spans distances 4 through progressed + 6. For example, progressed = 10
            // covers d = 4..16, which is 13 positions, with powered rails at d = 8 and d = 16.
            for (int d = 4; d <= progressed + 6; d++) {
                BlockPos railPos = shaftBottom.relative(tunnelDir, d);
                BlockState state = level().getBlockState(railPos);
                if (state.is(ModBlocks.MINER_STOP.get())) continue;

                // Every eighth block is a powered rail with a redstone torch on its right-hand
                // side. The torch keeps the rail powered without any other wiring.
                boolean shouldBePowered = (d % 8 == 0);
                if (shouldBePowered) {
                    if (!state.is(Blocks.POWERED_RAIL)) {
                        neededPoweredRails++;
                    }

                    BlockPos torchPos = railPos.relative(right);
                    BlockState torchState = level().getBlockState(torchPos);
                    if (!torchState.is(Blocks.REDSTONE_TORCH) && !torchState.is(Blocks.REDSTONE_WALL_TORCH)) {
                        // Anything other than air or an existing torch in the torch spot aborts
                        // before any item is used. The placement pass repeats this check because
                        // the world may change between the two passes.
                        if (!torchState.isAir()) {
                            reportStatus("Redstone torch spot blocked at " + torchPos.toShortString());
                            return false;
                        }
                        neededRedstoneTorches++;
                    }
                } else if (!state.is(Blocks.RAIL) && !state.is(ModBlocks.MINER_STOP.get())) {
                    neededRails++;
                }
            }

            // All stock checks run before removeTransportInfrastructure, so a shortage leaves the
            // existing transport untouched.
            if (needsStationStopBlock && minerStopBlocks < 1) {
                reportMissingItem("Miner Stop Block - needed for transport upgrade");
                return false;
            }
            if (rails < neededRails) {
                reportMissingItem("Rails (" + rails + "/" + neededRails + ") for transport upgrade");
                return false;
            }
            if (poweredRails < neededPoweredRails) {
                reportMissingItem("Powered Rails (" + poweredRails + "/" + neededPoweredRails + ") for transport upgrade");
                return false;
            }
            if (redstoneTorches < neededRedstoneTorches) {
                reportMissingItem("Redstone Torches (" + redstoneTorches + "/" + neededRedstoneTorches + ") for transport upgrade");
                return false;
            }
        } else if (targetLevel == 3) {
            syncCountersFromInventory();
            int neededConveyors = 0;
            for (int d = 4; d <= progressed + 6; d++) {
                BlockPos conveyorPos = shaftBottom.relative(tunnelDir, d);
                if (!level().getBlockState(conveyorPos).is(ModBlocks.CONVEYOR_BELT.get())) {
                    neededConveyors++;
                }
            }
            if (needsStationStopBlock && minerStopBlocks < 1) {
                reportMissingItem("Miner Stop Block - needed for transport upgrade");
                return false;
            }
            if (getConveyorBelts() < neededConveyors) {
                reportMissingItem("Conveyor Belts (" + getConveyorBelts() + "/" + neededConveyors + ") for transport upgrade");
                return false;
            }
        }

        // The order matters. Old infrastructure is removed first, then stale stop references are
        // cleared, and only then is the station stop placed and recorded. Placing it first would
        // let level-0/1 cleanup destroy it.
        removeTransportInfrastructure(shaftBottom, tunnelDir, right, targetLevel);
        syncTransportStopReferencesAfterInfrastructureChange(mine, shaft, stationStopPos, targetLevel);
        // Only levels 2 and 3 use a station stop. If it cannot be placed or cleared, the upgrade
        // stops with the old track already removed.
        if (targetLevel >= 2 && !ensureStationStopBlockForTransportUpgrade(mine, shaft, stationStopPos, right)) {
            return false;
        }

        switch (targetLevel) {
            case 0 -> reportStatus("Transport set to basic walking mode");
            case 1 -> reportStatus("Transport set to horse cart mode");
            case 2 -> {
                int railsPlaced = 0;
                for (int d = 4; d <= progressed + 6; d++) {
                    BlockPos railPos = shaftBottom.relative(tunnelDir, d);
                    boolean shouldBePowered = (d % 8 == 0);
                    BlockState railState = level().getBlockState(railPos);
                    if (railState.is(ModBlocks.MINER_STOP.get())) {
                        continue;
                    }
                    if (shouldBePowered) {
                        // The redstone torch goes beside the powered rail; a blocked spot
                        // stops the whole upgrade.
                        BlockPos torchPos = railPos.relative(right);
                        BlockState torchState = level().getBlockState(torchPos);
                        boolean needsTorch = !torchState.is(Blocks.REDSTONE_TORCH) && !torchState.is(Blocks.REDSTONE_WALL_TORCH);
                        if (needsTorch && !torchState.isAir()) {
                            reportStatus("Redstone torch spot blocked at " + torchPos.toShortString());
                            return false;
                        }
                        if (needsTorch && redstoneTorches <= 0) {
                            reportMissingItem("Redstone Torch - needed beside powered rail");
                            return false;
                        }
                        // A missing powered rail is replaced only while stock remains. Otherwise
                        // the spot keeps its current block, but the torch is still placed.
                        if (!railState.is(Blocks.POWERED_RAIL) && poweredRails > 0) {
                            // An occupied non-powered spot must be cleared as managed transport
                            // first. Any other block aborts the upgrade partway through.
                            if (!railState.isAir() && !clearManagedTransportBlockForReplacement(railPos)) {
                                return false;
                            }
                            poweredRails--;
                            consumeFromInventory(Items.POWERED_RAIL, 1);
                            level().setBlock(railPos, Blocks.POWERED_RAIL.defaultBlockState()
                                    .setValue(PoweredRailBlock.POWERED, true)
                                    .setValue(PoweredRailBlock.SHAPE, getRailShape(tunnelDir)), 3);
                        }
                        if (needsTorch) {
                            redstoneTorches--;
                            consumeFromInventory(Items.REDSTONE_TORCH, 1);
                            level().setBlock(torchPos, Blocks.REDSTONE_TORCH.defaultBlockState(), 3);
                        }
                    } else if (rails > 0 && level().getBlockState(railPos).isAir()) {
                        rails--;
                        consumeFromInventory(Items.RAIL, 1);
                        level().setBlock(railPos, Blocks.RAIL.defaultBlockState()
                                .setValue(RailBlock.SHAPE, getRailShape(tunnelDir)), 3);
                        railsPlaced++;
                    } else if (!railState.is(Blocks.RAIL) && !railState.is(Blocks.POWERED_RAIL)
                            && !railState.is(ModBlocks.MINER_STOP.get())) {
                        reportStatus("Transport upgrade paused: rail path blocked at " + railPos.toShortString());
                        return false;
                    }
                }
                reportStatus("Placed " + railsPlaced + " rails for minecart transport");
            }
            case 3 -> {
                int conveyorsPlaced = 0;
                for (int d = 4; d <= progressed + 6; d++) {
                    BlockPos conveyorPos = shaftBottom.relative(tunnelDir, d);
                    if (level().getBlockState(conveyorPos).isAir()) {
                        // Conveyors are checked one by one during placement. A shortage here
                        // leaves the belts already placed in the world and the items already
                        // consumed.
                        if (getConveyorBelts() <= 0) {
                            reportMissingItem("Conveyor Belts - needed for transport upgrade");
                            reportStatus("Transport upgrade paused: missing conveyor belts");
                            return false;
                        }
                        conveyorBelts--;
                        consumeFromInventory(ModItems.CONVEYOR_BELT.get(), 1);
                        level().setBlock(conveyorPos, ModBlocks.CONVEYOR_BELT.get()
                                .defaultBlockState().setValue(ConveyorBeltBlock.FACING, tunnelDir.getOpposite()), 3);
                        conveyorsPlaced++;
                    } else if (!level().getBlockState(conveyorPos).is(ModBlocks.CONVEYOR_BELT.get())) {
                        reportStatus("Transport upgrade paused: conveyor path blocked at " + conveyorPos.toShortString());
                        return false;
                    }
                }
                reportStatus("Placed " + conveyorsPlaced + " conveyor belts");
            }
            default -> {}
        }

        // The chest minecart is kept only at level 2 and the horse cart only at level 1. Every
        // other level drops them as items.
        if (targetLevel != 2) {
            removeMinecartForTransportUpgrade(mine, shaft);
        }
        if (targetLevel != 1) {
            removeHorseCartForTransportUpgrade(mine, shaft);
        }

        // The shaft is marked complete even at levels 0 and 1, where nothing is placed.
        mine.markTransportUpgradeCompleted(shaftId);
        return false;
    }

    private void removeMinecartForTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft) {
        // This miner's own minecart id takes priority over the one stored on the shaft. Both are
        // reset to -1 afterwards, even when no entity is found.
        int cartEntityId = minecartId != -1 ? minecartId : (shaft != null ? shaft.minecartEntityId : -1);
        if (cartEntityId != -1) {
            Entity entity = level().getEntity(cartEntityId);
            if (entity instanceof AbstractMinecartContainer minecart) {
                dropMinecartAndContents(minecart);
            }
        }

        minecartId = -1;
        hasChestMinecart = false;
        if (shaft != null) {
            shaft.minecartEntityId = -1;
            mine.setChanged();
        }
        if (shaftId != null && level() instanceof ServerLevel serverLevel) {
            ShaftRegistry.get(serverLevel).setMinecartId(shaftId, -1);
        }
    }

    private void removeHorseCartForTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft) {
        int cartEntityId = horseCartId != -1 ? horseCartId : (shaft != null ? shaft.horseCartEntityId : -1);
        // Only the shaft record holds the horse id. The miner does not store one.
        int horseEntityId = shaft != null ? shaft.horseEntityId : -1;
        AbstractHorse attachedHorse = null;

        if (cartEntityId != -1) {
            Entity entity = level().getEntity(cartEntityId);
            if (entity instanceof CartEntity cart) {
                attachedHorse = cart.getAttachedHorse();
                dropCartAndContents(cart);
            }
        }

        // A horse recorded on the shaft replaces the horse found attached to the cart.
        if (horseEntityId != -1) {
            Entity entity = level().getEntity(horseEntityId);
            if (entity instanceof AbstractHorse horse) {
                attachedHorse = horse;
            }
        }

        // A horse is removed only if it matches the recorded id, or if no id is recorded. This
        // avoids discarding an unrelated horse that happens to be attached.
        if (attachedHorse != null && (horseEntityId == -1 || attachedHorse.getId() == horseEntityId)) {
            dropSaddleAndRemoveHorse(attachedHorse);
        }

        horseCartId = -1;
        if (shaft != null) {
            shaft.horseCartEntityId = -1;
            shaft.horseEntityId = -1;
            mine.setChanged();
        }
    }

    private void dropMinecartAndContents(AbstractMinecartContainer minecart) {
        for (int i = 0; i < minecart.getContainerSize(); i++) {
            ItemStack stack = minecart.getItem(i);
            if (!stack.isEmpty()) {
                // The stack is copied before the slot is emptied, so the dropped item does not
                // share the cleared stack.
                dropStackAt(minecart.getX(), minecart.getY() + 0.25D, minecart.getZ(), stack.copy());
                minecart.setItem(i, ItemStack.EMPTY);
            }
        }

        // The dropped cart item matches the cart's class, so the mod's chest minecart gives back
        // the mod item and a vanilla one gives back the vanilla item.
        ItemStack cartStack = new ItemStack(minecart instanceof ModChestMinecartEntity
                ? ModItems.CHEST_MINECART.get()
                : Items.CHEST_MINECART);
        dropStackAt(minecart.getX(), minecart.getY() + 0.25D, minecart.getZ(), cartStack);
        minecart.discard();
    }

    private void dropCartAndContents(CartEntity cart) {
        List<ItemStack> inventory = cart.getInventory();
        for (int i = 0; i < inventory.size(); i++) {
            ItemStack stack = inventory.get(i);
            if (!stack.isEmpty()) {
                dropStackAt(cart.getX(), cart.getY() + 0.25D, cart.getZ(), stack.copy());
                inventory.set(i, ItemStack.EMPTY);
            }
        }

        // The cart item is dropped before the cart is detached and discarded, while its position
        // is still valid.
        ItemStack cartStack = getCartDropStack(cart.getCartType());
        dropStackAt(cart.getX(), cart.getY() + 0.25D, cart.getZ(), cartStack);
        cart.detachFromHorse();
        cart.discard();
    }

    private net.minecraft.world.item.ItemStack getCartDropStack(CartEntity.CartType type) {
        return switch (type) {
            case SMALL_TRANSPORT -> new net.minecraft.world.item.ItemStack(ModItems.SMALL_TRANSPORT_CART.get());
            case LARGE_TRANSPORT -> new net.minecraft.world.item.ItemStack(ModItems.LARGE_TRANSPORT_CART.get());
            case HARVEST -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_HARVEST.get());
            case SEEDER -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_SEEDER.get());
            case PLOW -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_PLOW.get());
            case WATER -> new net.minecraft.world.item.ItemStack(ModItems.HORSE_CART_WATER.get());
        };
    }

    private void dropSaddleAndRemoveHorse(AbstractHorse horse) {
        ItemStack saddle = horse.getSlot(400).get();
        if (!saddle.isEmpty()) {
            dropStackAt(horse.getX(), horse.getY() + 0.25D, horse.getZ(), saddle.copy());
            horse.getSlot(400).set(ItemStack.EMPTY);
        }
        // Passengers are ejected before the horse is discarded so they are not removed along with
        // it.
        horse.ejectPassengers();
        horse.discard();
    }

    private void dropStackAt(double x, double y, double z, ItemStack stack) {
        // Empty stacks are skipped, so callers may pass cleared slots without spawning empty item
        // entities.
        if (stack.isEmpty()) return;
        ItemEntity itemEntity = new ItemEntity(level(), x, y, z, stack);
        itemEntity.setDefaultPickUpDelay();
        level().addFreshEntity(itemEntity);
    }

    private void removeTransportInfrastructure(BlockPos shaftBottom, Direction tunnelDir, Direction right, int targetLevel) {
        // Below level 2 the cleanup starts at distance 3 to include the station stop. At levels 2
        // and 3 it starts at 4 so the station survives.
        int startDistance = targetLevel < 2 ? 3 : 4;
        // The cleanup reaches four blocks beyond the placement range, up to progressed + 10, to
        // catch track laid further out.
        for (int d = startDistance; d <= progressed + 10; d++) {
            BlockPos pos = shaftBottom.relative(tunnelDir, d);
            BlockState state = level().getBlockState(pos);

            // Level 2 keeps rails, stop blocks and torches so a rebuild reuses them. Every other
            // level drops them as items.
            if (targetLevel != 2 && (state.is(Blocks.RAIL) || state.is(Blocks.POWERED_RAIL))) {
                level().destroyBlock(pos, true, this);
            }
            if (targetLevel != 3 && state.is(ModBlocks.CONVEYOR_BELT.get())) {
                level().destroyBlock(pos, true, this);
            }
            if (targetLevel != 2 && state.is(ModBlocks.MINER_STOP.get())) {
                level().destroyBlock(pos, true, this);
            }

            BlockPos torchPos = pos.relative(right);
            BlockState torchState = level().getBlockState(torchPos);
            // The torch is checked beside every position, not only at multiples of 8. This catches
            // torches placed at any spacing.
            if (targetLevel != 2 && (torchState.is(Blocks.REDSTONE_TORCH) || torchState.is(Blocks.REDSTONE_WALL_TORCH))) {
                level().destroyBlock(torchPos, true, this);
            }
        }
    }

    private boolean ensureStationStopBlockForTransportUpgrade(MineBlockEntity mine, MineBlockEntity.ShaftData shaft,
                                                              BlockPos stationStopPos, Direction right) {
        // The state is read before the floor is placed. The clear check below therefore tests what
        // originally stood at the station.
        BlockState state = level().getBlockState(stationStopPos);
        if (!state.is(ModBlocks.MINER_STOP.get())) {
            if (minerStopBlocks < 1) {
                reportMissingItem("Miner Stop Block - needed for transport upgrade");
                return false;
            }
            // The three-wide floor is laid before the stop block so the station has support.
            placeFloor3Wide(stationStopPos, right);
            if (!state.isAir() && !clearManagedTransportBlockForReplacement(stationStopPos)) {
                return false;
            }
            minerStopBlocks--;
            consumeFromInventory(ModItems.MINER_STOP.get(), 1);
            level().setBlock(stationStopPos, ModBlocks.MINER_STOP.get().defaultBlockState(), 3);
        }

        // The station position is recorded locally, on the shaft and in the registry, even when a
        // stop block already existed.
        firstStopBlockPos = stationStopPos.immutable();
        if (shaft != null) {
            shaft.firstStopBlockPos = firstStopBlockPos;
            mine.setChanged();
        }
        if (shaftId != null && level() instanceof ServerLevel serverLevel) {
            ShaftRegistry.get(serverLevel).setFirstStopBlock(shaftId, stationStopPos);
        }
        return true;
    }

    private void syncTransportStopReferencesAfterInfrastructureChange(MineBlockEntity mine, MineBlockEntity.ShaftData shaft,
                                                                      BlockPos stationStopPos, int targetLevel) {
        // Level 2 leaves both stop references alone, because
        // ensureStationStopBlockForTransportUpgrade sets the first one right after this.
        if (targetLevel < 2) {
            firstStopBlockPos = null;
            lastStopBlockPos = null;
            if (shaft != null) {
                shaft.firstStopBlockPos = null;
                shaft.lastStopBlockPos = null;
                mine.setChanged();
            }
            if (shaftId != null && level() instanceof ServerLevel serverLevel) {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                registry.setFirstStopBlock(shaftId, null);
                registry.setLastStopBlock(shaftId, null);
            }
        } else if (targetLevel == 3) {
            lastStopBlockPos = null;
            if (shaft != null) {
                shaft.lastStopBlockPos = null;
                mine.setChanged();
            }
            if (shaftId != null && level() instanceof ServerLevel serverLevel) {
                ShaftRegistry.get(serverLevel).setLastStopBlock(shaftId, null);
            }
            if (level().getBlockState(stationStopPos).is(ModBlocks.MINER_STOP.get())) {
                firstStopBlockPos = stationStopPos.immutable();
            }
        }
    }

    private boolean validateMinecart() {
        if (start == null || level().isClientSide) return false;

        // A stale or wrong-type minecart id also clears the waiting and push state tied to it.
        if (minecartId != -1) {
            Entity entity = level().getEntity(minecartId);
            if (entity != null && entity.isAlive()) {
                if (entity instanceof ModChestMinecartEntity || entity instanceof MinecartChest) {
                    return true;
                }
            }
            minecartId = -1;
            waitingForMinecart = false;
            needsPushMinecart = false;
            minecartPushTarget = null;
        }

        // A new minecart is looked for or spawned only once the station exists and the tunnel is
        // at least 3 blocks long.
        if (!stationCreated || progressed < 3) return false;

        findExistingMinecartOnRails();
        if (minecartId != -1) {
            reportStatus("Found minecart on rails");
            return true;
        }

        syncCountersFromInventory();
        if (hasChestMinecart) {
            spawnMinecartAtStation();
            if (minecartId != -1) {
                reportStatus("Placed new minecart on rails");
                return true;
            }
        }

        // The missing-item report is gated on tick200 so it does not repeat on every call.
        if (tick200) {
            reportMissingItem("Chest Minecart - needed for ore transport");
        }
        return false;
    }
    private void manageMinecartSystem() {
        if (stationPos == null || tunnelStartPos == null) return;
        
        // A lost cart is looked for again only after more than 3 blocks of progress, so the
        // station area is not rescanned every tick at the start.
        if (minecartId == -1 && progressed > 3) {
            validateMinecart();
        }
        if (minecartId == -1) return;
        Entity ent = level().getEntity(minecartId);
        // Any container minecart is accepted, covering both the mod's chest cart and the vanilla
        // chest cart found by the rail search.
        if (!(ent instanceof net.minecraft.world.entity.vehicle.AbstractMinecartContainer minecart)) return;
        Direction dir = getDirection();
        int goalY = start.getY() + targetDepth;
        // Station rail sits 4 blocks along the facing direction from the shaft bottom; e.g. start
        // y=64, targetDepth=-32, facing east gives x+4 at y=32.
        BlockPos stationRailPos = new BlockPos(start.getX(), goalY, start.getZ()).relative(dir, 4);
        double distToStation = minecart.position().distanceTo(
            new Vec3(stationRailPos.getX() + 0.5, minecart.getY(), stationRailPos.getZ() + 0.5));
        double cartSpeed = minecart.getDeltaMovement().horizontalDistance();
        // The cart counts as parked only when it is within 2.5 blocks of the station rail
        // horizontally and moving slower than 0.05 blocks per tick; the cart's own Y is used so
        // height differences do not count.
        if (distToStation < 2.5 && cartSpeed < 0.05) {
            minecartAtMiner = false;
            {
                boolean isEmpty = true;
                for (int i = 0; i < minecart.getContainerSize(); i++) {
                    if (!minecart.getItem(i).isEmpty()) {
                        isEmpty = false;
                        break;
                    }
                }
                
                // An empty parked cart is sent back down the tunnel only while no checkpoint is
                // pending, so a cart the miner is waiting on is never pushed away.
                if (isEmpty && !waitingForMinecart && !needsPushMinecart) {
                    // Push an empty cart resting at the station along the tunnel direction
                    minecart.setDeltaMovement(dir.getStepX() * 0.5, 0, dir.getStepZ() * 0.5);
                }
            }
            // Returning here leaves minecartAtMiner false; no branch in this method sets it back
            // to true.
            return;
        }
    }
    /**
     * Marks the minecart as awaited and resets the movement tracking.
     */
    private void triggerMinecartCheckpoint() {
        if (minecartId == -1) return;
        
        Entity ent = level().getEntity(minecartId);
        if (!(ent instanceof net.minecraft.world.entity.vehicle.AbstractMinecartContainer)) return;
        
        // Resets the stillness counters so movement detection starts fresh from this checkpoint.
        waitingForMinecart = true;
        needsPushMinecart = false;
        minecartStationaryTicks = 0;
        lastMinecartPos = null;
        ticksSinceMinecartTrigger = 0;
        
    }
    
    /**
     * Trigger delivery of slot pallets when section is complete.
     * Only miners without a special role that carry items are sent to unload.
     */
    private void triggerSectionCompletePalletDelivery() {
        if (shaftId == null || mineBlockPos == null) return;
        
        if (!(level() instanceof ServerLevel serverLevel)) return;
        
        MineBlockEntity mine = getLoadedMineBlockEntity();
        if (mine == null) return;
        
        MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
        if (shaft == null || shaft.assignedMiners == null) return;
        
        for (UUID minerUUID : shaft.assignedMiners) {
            Entity entity = serverLevel.getEntity(minerUUID);
            if (entity instanceof MinerEntity miner) {
                // Only miners whose special role is 0 are asked to unload, and only if they carry
                // something.
                boolean deliversItems = miner.getSpecialRole() == 0;
                
                if (deliversItems && miner.hasItemsToUnload()) {
                    miner.setNeedsUnload(true);
                    IntelligentVillagers.LOGGER.debug("Section complete: Miner {} triggered for pallet delivery", miner.getId());
                }
            }
        }
    }
    
    /**
     * Count total mined blocks in miner's inventory.
     */
    private int countMinedBlocks() {
        int count = 0;
        SimpleContainer inv = getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && isMinedBlock(stack)) {
                count += stack.getCount();
            }
        }
        return count;
    }
    
    /**
     * Check if an item is a mined block (stone types).
     */
    private boolean isMinedBlock(ItemStack stack) {
        // Only these natural stone and soil items count as mined blocks; ores and other drops are
        // not included.
        return stack.is(Items.COBBLESTONE) ||
               stack.is(Items.STONE) ||
               stack.is(Items.ANDESITE) ||
               stack.is(Items.DIORITE) ||
               stack.is(Items.GRANITE) ||
               stack.is(Items.COBBLED_DEEPSLATE) ||
               stack.is(Items.DEEPSLATE) ||
               stack.is(Items.TUFF) ||
               stack.is(Items.CALCITE) ||
               stack.is(Items.DIRT) ||
               stack.is(Items.GRAVEL) ||
               stack.is(Items.SAND) ||
               stack.is(Items.NETHERRACK) ||
               stack.is(Items.BASALT) ||
               stack.is(Items.BLACKSTONE);
    }
    
    /**
     * Spawn chest minecart at station for Level 2 transport.
     * Only the lead miner spawns the cart; a cart already registered for the shaft is reused.
     */
    private void spawnMinecartAtStation() {
        if (!hasChestMinecart || start == null || level().isClientSide) return;
        if (!isLeadMiner()) return;
        
        if (shaftId != null && level() instanceof ServerLevel sl) {
            ShaftRegistry registry = ShaftRegistry.get(sl);
            ShaftRegistry.ShaftProgress progress = registry.getShaftProgress(shaftId);
            // A cart already recorded for the shaft is reused and the item is still consumed, so
            // every miner holding one gives it up.
            if (progress != null && progress.minecartEntityId != -1) {
                minecartId = progress.minecartEntityId;
                hasChestMinecart = false;
                consumeChestMinecartFromInventory();
                return;
            }
        }
        
        hasChestMinecart = false;
        consumeChestMinecartFromInventory();
        
        int goalY = start.getY() + targetDepth;
        Direction dir = getDirection();
        // The new cart is placed 5 blocks out, one past the station rail, and pushed at 0.5 along
        // the tunnel so it heads away from the station.
        BlockPos spawnPos = new BlockPos(start.getX(), goalY, start.getZ()).relative(dir, 5);
        
        // Spawn the mod's chest minecart
        com.fenravan.iv.world.entity.ModChestMinecartEntity minecart = 
            new com.fenravan.iv.world.entity.ModChestMinecartEntity(level(), 
                spawnPos.getX() + 0.5, spawnPos.getY() + 0.1, spawnPos.getZ() + 0.5);
        level().addFreshEntity(minecart);
        minecartId = minecart.getId();
        minecartAtMiner = false;
        minecart.setDeltaMovement(dir.getStepX() * 0.5, 0, dir.getStepZ() * 0.5);
    }
    
    /**
     * Spawn horse with mining cart at station for Level 1 transport.
     * Registers with shaft data so all miners can share the same cart.
     */
    private void spawnHorseCartAtStation() {
        if (!hasHorseCart || level().isClientSide) return;
        
        if (shaftId != null && mineBlockPos != null) {
            MineBlockEntity mineBlock = getLoadedMineBlockEntity();
            if (mineBlock != null) {
                MineBlockEntity.ShaftData shaftData = mineBlock.getShaft(shaftId);
                // A registered cart id that no longer resolves to a living cart is cleared
                // together with its horse id before a replacement is made.
                if (shaftData != null && shaftData.horseCartEntityId != -1) {
                    Entity existingCartEntity = level().getEntity(shaftData.horseCartEntityId);
                    if (existingCartEntity instanceof CartEntity existingCart && existingCart.isAlive()) {
                        IntelligentVillagers.LOGGER.debug("Miner {} - Shaft already has living cart (id={}), not spawning new one", 
                            getId(), shaftData.horseCartEntityId);
                        horseCartId = shaftData.horseCartEntityId;
                        return;
                    }
                    IntelligentVillagers.LOGGER.debug("Miner {} - Registered cart (id={}) is gone, clearing and spawning new one", 
                        getId(), shaftData.horseCartEntityId);
                    shaftData.horseCartEntityId = -1;
                    shaftData.horseEntityId = -1;
                    mineBlock.setChanged();
                }
            }
        }
        
        hasHorseCart = false;
        consumeFromInventory(ModItems.SMALL_TRANSPORT_CART.get(), 1);
        
        // Unlike the minecart path, start is not checked for null here, so callers must have set
        // it.
        int goalY = start.getY() + targetDepth;
        Direction dir = getDirection();
        BlockPos spawnPos = new BlockPos(start.getX(), goalY, start.getZ()).relative(dir, 4);
        
        CartEntity cart = new CartEntity(level(), 
            spawnPos.getX() + 0.5, spawnPos.getY() + 0.1, spawnPos.getZ() + 0.5,
            CartEntity.CartType.SMALL_TRANSPORT);
        level().addFreshEntity(cart);
        horseCartId = cart.getId();
        
        // Horse is placed 2 blocks back toward the shaft from the cart so it stands in front of
        // the cart's pull direction.
        BlockPos horseSpawnPos = spawnPos.relative(dir, -2);
        Horse horse = new Horse(EntityType.HORSE, level());
        horse.setPos(horseSpawnPos.getX() + 0.5, horseSpawnPos.getY(), horseSpawnPos.getZ() + 0.5);
        horse.setTamed(true);
        horse.getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(0.22);
        level().addFreshEntity(horse);
        cart.attachToHorse(horse);
        // Both ids are written to the shaft so other miners reuse this cart rather than spawning
        // their own.
        if (shaftId != null && mineBlockPos != null) {
            MineBlockEntity mineBlock = getLoadedMineBlockEntity();
            if (mineBlock != null) {
                MineBlockEntity.ShaftData shaftData = mineBlock.getShaft(shaftId);
                if (shaftData != null) {
                    shaftData.horseCartEntityId = horseCartId;
                    shaftData.horseEntityId = horse.getId();
                    mineBlock.setChanged();
                    IntelligentVillagers.LOGGER.debug("Miner {} registered horse cart (id={}) and horse (id={}) with shaft {}", 
                        getId(), horseCartId, horse.getId(), shaftId);
                }
            }
        }
        
        IntelligentVillagers.LOGGER.debug("Miner {} spawned horse cart (id={}) with horse at station", 
            getId(), horseCartId);
        reportStatus("Placed horse cart at mining station");
    }
    
    private void findExistingHorseCart() {
        if (start == null || level().isClientSide) return;
        
        if (shaftId != null && mineBlockPos != null) {
            MineBlockEntity mineBlock = getLoadedMineBlockEntity();
            if (mineBlock != null) {
                MineBlockEntity.ShaftData shaftData = mineBlock.getShaft(shaftId);
                if (shaftData != null && shaftData.horseCartEntityId != -1) {
                    Entity cartEntity = level().getEntity(shaftData.horseCartEntityId);
                    if (cartEntity instanceof CartEntity cart && cart.isAlive()) {
                        horseCartId = shaftData.horseCartEntityId;
                        IntelligentVillagers.LOGGER.debug("Miner {} using registered horse cart (id={}) from shaft", 
                            getId(), horseCartId);
                    } else {
                        int staleCartId = shaftData.horseCartEntityId;
                        shaftData.horseCartEntityId = -1;
                        shaftData.horseEntityId = -1;
                        mineBlock.setChanged();
                        IntelligentVillagers.LOGGER.debug("Miner {} - Registered cart (id={}) no longer exists, cleared registration", 
                            getId(), staleCartId);
                    }
                }
            }
        }
        return;
    }
    
    private void findExistingMinecartOnRails() {
        if (start == null || level().isClientSide) return;
        Direction dir = getDirection();
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        // Search reaches at least 100 blocks, or 20 past current progress when that is further;
        // e.g. progressed=150 searches 170 blocks.
        int searchLength = Math.max(progressed + 20, 100);
        // Only the axis of the facing direction is extended, on the side the tunnel runs; the
        // other axis keeps the 5-block margin either side.
        int minX = shaftBottom.getX() - 5 + Math.min(0, dir.getStepX() * searchLength);
        int maxX = shaftBottom.getX() + 5 + Math.max(0, dir.getStepX() * searchLength);
        int minZ = shaftBottom.getZ() - 5 + Math.min(0, dir.getStepZ() * searchLength);
        int maxZ = shaftBottom.getZ() + 5 + Math.max(0, dir.getStepZ() * searchLength);
        
        // Vertical window spans two blocks below to three above the tunnel floor to catch carts on
        // slopes or slightly displaced.
        AABB searchBox = new AABB(minX, goalY - 2, minZ, maxX, goalY + 3, maxZ);
        
        // The mod's chest cart is preferred; vanilla chest carts are used only when none of the
        // mod's carts are present.
        List<ModChestMinecartEntity> modMinecarts = level().getEntitiesOfClass(ModChestMinecartEntity.class, searchBox);
        if (!modMinecarts.isEmpty()) {
            // When several carts are inside the box the first one returned is taken; no ordering
            // is applied.
            ModChestMinecartEntity foundCart = modMinecarts.get(0);
            minecartId = foundCart.getId();
            minecartAtMiner = false;
            return;
        }
        
        List<net.minecraft.world.entity.vehicle.MinecartChest> vanillaMinecarts = 
            level().getEntitiesOfClass(net.minecraft.world.entity.vehicle.MinecartChest.class, searchBox);
        if (!vanillaMinecarts.isEmpty()) {
            net.minecraft.world.entity.vehicle.MinecartChest foundCart = vanillaMinecarts.get(0);
            minecartId = foundCart.getId();
            minecartAtMiner = false;
        }
    }

    private void initializeStopBlockPositions(Direction dir, int goalY) {
        if (syncStopBlocksFromShaftData()) {
            return;
        }
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        // Default first stop block is 3 blocks along the facing direction from the shaft bottom,
        // one before the station rail.
        firstStopBlockPos = shaftBottom.relative(dir, 3).immutable();
        syncStopBlockFromWorld(dir);
    }
    private boolean syncStopBlocksFromShaftData() {
        if (shaftId == null) return false;
        
        if (level() instanceof ServerLevel serverLevel) {
            try {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                ShaftRegistry.ShaftProgress progress = registry.getShaftProgress(shaftId);
                if (progress != null) {
                    // Registry values fill firstStopBlockPos only when it is still unset, so a
                    // locally known position is never overwritten.
                    if (progress.firstStopBlockPos != null && firstStopBlockPos == null) {
                        firstStopBlockPos = progress.firstStopBlockPos.immutable();
                    }
                    // A saved last stop block is taken only if its chunk is loaded and the block
                    // there is still a miner stop block.
                    if (progress.lastStopBlockPos != null && level().isLoaded(progress.lastStopBlockPos)) {
                        BlockState st = level().getBlockState(progress.lastStopBlockPos);
                        if (st.is(ModBlocks.MINER_STOP.get())) {
                            lastStopBlockPos = progress.lastStopBlockPos.immutable();
                        }
                    }
                    if (progress.minecartEntityId != -1 && minecartId == -1) {
                        minecartId = progress.minecartEntityId;
                    }
                    
                    // The registry's station flag is trusted only if the unload station is
                    // actually complete now; a stale true is cleared both in the registry and in
                    // the local copy.
                    boolean registryStationComplete = progress.stationCreated && isCurrentUnloadStationComplete();
                    if (progress.stationCreated && !registryStationComplete) {
                        registry.setStationCreated(shaftId, false);
                        progress.stationCreated = false;
                    } else if (registryStationComplete && !stationCreated) {
                        stationCreated = true;
                    }
                    
                    // Pending stone resupply or pallet containers hold the miner in the init phase
                    // even when the station is done.
                    boolean hasPendingGatheringContract = stoneResupplyRequired || 
                                                          palletContainersRequiredForResume > 0;
                    
                    // Only leave the init phase when the shaft's transport level has its materials.
                    if (workPhase == 0 && active && registryStationComplete && !hasPendingGatheringContract) {
                        // Leaving init needs a pickaxe and at least two torches as well as
                        // transport for the shaft's level.
                        if (equippedPickaxe != null && torches >= 2) {
                            int transportLevel = 0;
                            if (shaftId != null) {
                                MineBlockEntity mine = getLoadedMineBlockEntity();
                                if (mine != null) {
                                    transportLevel = mine.getShaftTransportLevel(shaftId);
                                }
                            }
                            
                            // Level 1 needs a horse cart in hand or already placed, level 2 a
                            // chest minecart in hand or placed, level 3 at least 8 conveyor belts;
                            // any other level needs nothing.
                            boolean hasTransportMaterials = switch(transportLevel) {
                                case 1 -> hasHorseCart || horseCartId != -1;
                                case 2 -> hasChestMinecart || minecartId != -1;
                                case 3 -> getConveyorBelts() >= 8;
                                default -> true;
                            };
                            
                            if (!hasTransportMaterials) {
                                IntelligentVillagers.LOGGER.debug("Miner {} NOT syncing to tunnel phase - missing transport materials for Level {}", 
                                    getId(), transportLevel);
                            } else {
                                // Tunnel progress exists only when the registry end position
                                // differs from its start; otherwise digging resumes at the shaft
                                // phase.
                                boolean hasTunnelProgress = progress.currentEndPos != null && 
                                                           !progress.currentEndPos.equals(progress.startPos);
                                if (hasTunnelProgress) {
                                    setWorkPhase(2);
                                    currentDigPos = progress.currentEndPos.immutable();
                                    IntelligentVillagers.LOGGER.debug("Miner {} synced to tunneling phase from ShaftRegistry", getId());
                                } else {
                                    setWorkPhase(1);
                                    IntelligentVillagers.LOGGER.debug("Miner {} synced to shaft digging phase from ShaftRegistry", getId());
                                }
                            }
                        }
                    }
                    
                    // True means at least one stop position is known, which lets callers skip
                    // placing a default first stop.
                    if (lastStopBlockPos != null || firstStopBlockPos != null) {
                        return true;
                    }
                }
            } catch (Exception e) {
            }
        }
        
        // Falls back to the mine block's shaft data when the registry gave no stop positions or
        // was unavailable.
        if (mineBlockPos == null) return false;
        try {
            MineBlockEntity mine = getLoadedMineBlockEntity();
            if (mine == null) return false;
            
            MineBlockEntity.ShaftData shaft = mine.getShaft(shaftId);
            if (shaft == null) return false;
            
            if (shaft.firstStopBlockPos != null && firstStopBlockPos == null) {
                firstStopBlockPos = shaft.firstStopBlockPos.immutable();
            }
            
            // Unlike the registry path, the fallback reports success only for a confirmed last
            // stop block, not for a first stop alone.
            if (shaft.lastStopBlockPos != null && level().isLoaded(shaft.lastStopBlockPos)) {
                BlockState st = level().getBlockState(shaft.lastStopBlockPos);
                if (st.is(ModBlocks.MINER_STOP.get())) {
                    lastStopBlockPos = shaft.lastStopBlockPos.immutable();
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    private void syncStopBlockFromWorld(Direction dir) {
        if (start == null) return;
        
        syncStopBlocksFromShaftData();
        
        BlockPos furthestStopBlock = null;
        int goalY = start.getY() + targetDepth;
        BlockPos shaftBottom = new BlockPos(start.getX(), goalY, start.getZ());
        BlockPos scanStart = shaftBottom.relative(dir, 4);
        
        // Scans at most 151 blocks out from the station rail and stops at the first unloaded
        // chunk.
        for (int dist = 0; dist <= 150; dist++) {
            BlockPos checkPos = scanStart.relative(dir, dist);
            if (!level().isLoaded(checkPos)) break;
            
            BlockState state = level().getBlockState(checkPos);
            
            // Track the furthest stop block, but skip the first one
            if (state.is(ModBlocks.MINER_STOP.get()) && !checkPos.equals(firstStopBlockPos)) {
                furthestStopBlock = checkPos.immutable();
            }
            
            // The scan ends at the first block that is not rail, powered rail, stop block or air,
            // which marks the end of the laid track.
            if (!state.is(net.minecraft.world.level.block.Blocks.RAIL) && 
                !state.is(net.minecraft.world.level.block.Blocks.POWERED_RAIL) && 
                !state.is(ModBlocks.MINER_STOP.get()) &&
                !state.isAir()) {
                break;
            }
        }
        
        if (furthestStopBlock != null) {
            if (lastStopBlockPos == null || !lastStopBlockPos.equals(furthestStopBlock)) {
                lastStopBlockPos = furthestStopBlock;
            }
        }
    }

    /**
     * Rebuilds the dig position from the blocks in the world, for example after a reload, by
     * finding the last fully open slice of the tunnel in the dig direction. It does nothing until
     * both the start and the tunnel start are set.
     */
    private void syncDigPosFromWorld() {
        if (start == null || tunnelStartPos == null)
            return;
        var dir = getDirection();
        var right = dir.getClockWise();
        int goalY = start.getY() + targetDepth;
        // Walk in direction to find the furthest clear position
        BlockPos furthestClear = tunnelStartPos;
        // The walk is capped at 200 blocks and also stops at the first unloaded chunk, so a very
        // long tunnel is followed no further than that.
        for (int dist = 1; dist <= 200; dist++) {
            var checkCenter = tunnelStartPos.relative(dir, dist);
            if (!level().isLoaded(checkCenter))
                break;
            boolean isClear = true;
            for (int dx = -1; dx <= 1 && isClear; dx++) {
                for (int dy = 0; dy < 3 && isClear; dy++) {
                    var p = checkCenter.relative(right, dx).above(dy);
                    // A slice is clear only when all nine cells of the 3-wide, 3-high face are
                    // loaded and passable; an unloaded cell stops the walk like solid rock.
                    if (!level().isLoaded(p)) {
                        isClear = false;
                        break;
                    }
                    var st = level().getBlockState(p);
                    // Air, blocks the miner places itself and fluids all count as already dug, so
                    // rails, ladders or flooded cells do not end the scan.
                    if (!st.isAir() && !isPlacedBlock(st) && !isFluid(st)) {
                        isClear = false;
                    }
                }
            }
            if (!isClear)
                break;
            furthestClear = checkCenter;
        }
        int minerOffset = getMinerOffsetInShaft();
        var adjustedPos = furthestClear.relative(dir.getOpposite(), minerOffset);
        // An offset that lands on or behind the tunnel start is clamped to one block into the
        // tunnel, so the dig position never sits on the start itself.
        if (adjustedPos.distManhattan(tunnelStartPos) < 1) {
            adjustedPos = tunnelStartPos.relative(dir);
        }
        // Only advance if the new position is further out
        if (currentDigPos == null || currentDigPos.distManhattan(tunnelStartPos) < adjustedPos.distManhattan(tunnelStartPos)) {
            currentDigPos = adjustedPos.immutable();
        }
    }

    private int getMinerOffsetInShaft() {
        return 0;
    }

    // ─── Multi-lane tunnel support ──────────────────────────────

    /** Cached lane assignment. */
    private int cachedLaneOffset = 0;
    private int cachedTunnelHalfWidth = 1;
    private int laneCacheValidUntil = 0;

    /** Resolve lane offset and tunnel half-width; always the centered lane and a 3-wide tunnel. */
    private void resolveLaneAndWidth() {
        cachedLaneOffset = 0;
        cachedTunnelHalfWidth = 1;
        laneCacheValidUntil = tickCount + 10_000; // far future
    }

    /** This miner's lateral lane offset (0 = centered). */
    private int getMinerLaneOffset() {
        return 0;
    }

    /** Half the tunnel width; always 1 (3-wide). */
    private int getTunnelHalfWidth() {
        return 1;
    }

    /** Public accessor for the tunnel half-width. */
    public int getTunnelHalfWidthPublic() {
        return getTunnelHalfWidth();
    }

    /** Whether a tunnel torch exists at the specified tunnel distance along the dig direction. */
    private boolean torchExistsAtTunnelDistance(int tunnelDist, net.minecraft.core.Direction dir,
            net.minecraft.core.Direction left, net.minecraft.core.Direction right) {
        if (tunnelStartPos == null) return true;
        // Torches are looked for one block up on each side wall; a missing tunnel start counts as
        // lit, so no torch is placed before the tunnel has begun.
        BlockPos center = tunnelStartPos.relative(dir, tunnelDist);
        for (net.minecraft.core.Direction side : new net.minecraft.core.Direction[]{left, right}) {
            BlockPos torchPos = center.relative(side).above();
            BlockState state = level().getBlockState(torchPos);
            if (state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH)) return true;
        }
        return false;
    }

    /** Miner's distance along tunnel dir from tunnelStartPos. */
    private int getMinerTunnelDistance() {
        if (currentDigPos == null || tunnelStartPos == null) return 0;
        var dir = getDirection();
        int dx = currentDigPos.getX() - tunnelStartPos.getX();
        int dz = currentDigPos.getZ() - tunnelStartPos.getZ();
        // The dot product with the direction step gives the distance along the tunnel axis only;
        // any sideways drift of the dig position is ignored.
        return Math.abs(dx * dir.getStepX() + dz * dir.getStepZ());
    }

    // ─── Stacked tunnel collision avoidance ────────────────────

    /** Check if another miner in the same shaft is digging at or standing near the same position. */
    private boolean isOtherMinerAtPosition(BlockPos pos) {
        if (shaftId == null || pos == null) return false;
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        try {
            var registry = ShaftRegistry.get(serverLevel);
            var miners = registry.getMinersInShaft(this.shaftId);
            // When the registry lists no miners for this shaft, the shaft list kept by the mine
            // block is used instead; without a loaded mine block the spot counts as free.
            if (miners.isEmpty()) {
                MineBlockEntity mine = this.getLoadedMineBlockEntity();
                if (mine == null) {
                    return false;
                }
                miners = mine.getMinersInShaft(this.shaftId);
            }
            for (java.util.UUID minerId : miners) {
                // This miner is skipped so it never blocks its own spot.
                if (minerId.equals(this.getUUID())) continue;
                var entity = serverLevel.getEntity(minerId);
                if (entity instanceof MinerEntity other) {
                    var otherDigPos = other.getCurrentDigPos();
                    if (otherDigPos != null && otherDigPos.equals(pos)) {
                        return true;
                    }
                    // Standing within 2 blocks of the spot counts as taking it, even when the
                    // other miner digs somewhere else.
                    if (other.blockPosition().closerThan(pos, 2.0)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            // silently fail
        }
        return false;
    }

    /** Find a free dig position for tunnel face spacing (staggered in depth). */
    private BlockPos findFreeDigPosition(net.minecraft.core.Direction dir) {
        if (tunnelStartPos == null) return null;
        var right = dir.getClockWise();
        int hw = getTunnelHalfWidth();
        // Walk in direction to find furthest clear position
        BlockPos furthestClear = null;
        // Unlike the resync scan, only the center column is checked for being loaded here, and the
        // face width comes from the tunnel half-width.
        for (int dist = 1; dist <= 200; dist++) {
            var checkCenter = tunnelStartPos.relative(dir, dist);
            if (!level().isLoaded(checkCenter)) break;
            boolean isClear = true;
            for (int dx = -hw; dx <= hw && isClear; dx++) {
                for (int dy = 0; dy < 3 && isClear; dy++) {
                    var p = checkCenter.relative(right, dx).above(dy);
                    var st = level().getBlockState(p);
                    if (!st.isAir() && !isPlacedBlock(st) && !isFluid(st)) {
                        isClear = false;
                    }
                }
            }
            if (!isClear) break;
            furthestClear = checkCenter;
        }
        // Null means not even the first slice past the tunnel start is open, so there is no face
        // to stand back from.
        if (furthestClear == null) return null;
        // Step back from the furthest clear position until a free one is found
        for (int offset = 0; offset <= 10; offset++) {
            var candidate = furthestClear.relative(dir.getOpposite(), offset);
            // Must be at least 1 block from tunnel start
            if (candidate.distManhattan(tunnelStartPos) < 1) continue;
            if (!isOtherMinerAtPosition(candidate)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private int transferItemsBetween(int srcSize, java.util.function.IntFunction<ItemStack> srcGet,
                java.util.function.ObjIntConsumer<ItemStack> srcSet,
                int dstSize, java.util.function.IntFunction<ItemStack> dstGet,
                java.util.function.ObjIntConsumer<ItemStack> dstSet, boolean filter) {
        int transferred = 0;
        for (int i = 0; i < srcSize; i++) {
            ItemStack stack = srcGet.apply(i);
            // With filter set, work materials stay in the source. Each source stack is first
            // merged into matching part-filled slots in slot order, and it moves whole into the
            // first empty slot it reaches.
            if (stack.isEmpty() || (filter && isWorkMaterial(stack))) continue;
            for (int j = 0; j < dstSize; j++) {
                ItemStack dstSlot = dstGet.apply(j);
                if (dstSlot.isEmpty()) {
                    // A copy is stored because the source slot is emptied on the next line;
                    // storing the same instance in both would link the two slots.
                    dstSet.accept(stack.copy(), j);
                    srcSet.accept(ItemStack.EMPTY, i);
                    transferred++;
                    break;
                }
                if (ItemStack.isSameItemSameComponents(dstSlot, stack)
                        && dstSlot.getCount() < dstSlot.getMaxStackSize()) {
                    int canAdd = Math.min(stack.getCount(),
                            dstSlot.getMaxStackSize() - dstSlot.getCount());
                    // Merging changes the destination stack in place, so no dstSet call is needed.
                    // Example: with 50 of a 64-stack already in the destination, a 20-stack adds
                    // 14 and 6 stay in the source.
                    dstSlot.grow(canAdd);
                    stack.shrink(canAdd);
                    // The count is the number of moves or merges done, not the number of items, so
                    // one stack split over two slots counts twice.
                    transferred++;
                    if (stack.isEmpty()) {
                        srcSet.accept(ItemStack.EMPTY, i);
                        break;
                    }
                }
            }
        }
        return transferred;
    }

    private int transferMinerToContainer(Container target) {
        SimpleContainer inv = getInventory();
        return transferItemsBetween(
            inv.getContainerSize(), inv::getItem, (s, i) -> inv.setItem(i, s),
            target.getContainerSize(), target::getItem, (s, i) -> target.setItem(i, s),
            true
        );
    }

    private int transferMinerToList(List<ItemStack> target) {
        SimpleContainer inv = getInventory();
        return transferItemsBetween(
            inv.getContainerSize(), inv::getItem, (s, i) -> inv.setItem(i, s),
            target.size(), target::get, (s, i) -> target.set(i, s),
            true
        );
    }

    /**
     * Load mined items into a minecart and send it toward the shaft station.
     */
    private void loadMinecartAndSend(AbstractMinecartContainer minecart) {
        transferMinerToContainer(minecart);

        var toStation = getDirection().getOpposite();
        double speed = 0.5;

        // The cart is pushed at 0.5 blocks per tick back along the dig axis, the opposite of the
        // tunnel direction, toward the shaft. It is then marked as away from the miner.
        double dx = toStation.getStepX() * speed;
        double dz = toStation.getStepZ() * speed;
        double dy = 0;
        minecart.setDeltaMovement(dx, dy, dz);
        minecartAtMiner = false;
    }

    /**
     * Transfer mined items from the miner's inventory into the given minecart.
     */
    private void transferItemsToCart(AbstractMinecartContainer minecart) {
        transferMinerToContainer(minecart);
    }

    /**
     * Transfer mined items from the miner's inventory to the horse cart.
     */
    private void transferItemsToHorseCart(CartEntity cart) {
        int transferred = transferMinerToList(cart.getInventory());
        if (transferred > 0 && tick100) {
            reportStatus("Loaded " + transferred + " items into horse cart");
        }
    }

    /**
     * Check if the miner has items to transfer to a minecart.
     * Non-work-material items should be transferred.
     */
    private boolean hasItemsToTransfer() {
        SimpleContainer minerInv = getInventory();
        for (int i = 0; i < minerInv.getContainerSize(); i++) {
            ItemStack stack = minerInv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Find the horse cart belonging to this miner's shaft, or null.
     */
    private CartEntity findNearbyHorseCart() {
        if (level().isClientSide) return null;

        // ── Cached entity ID ──
        if (horseCartId != -1) {
            var entity = level().getEntity(horseCartId);
            if (entity instanceof CartEntity cart && cart.isAlive()) {
                return cart;
            }
            horseCartId = -1;
        }

        if (shaftId == null) return null;

        var mineBlock = getLoadedMineBlockEntity();
        if (mineBlock != null) {
            var shaftData = mineBlock.getShaft(shaftId);
            if (shaftData != null && shaftData.horseCartEntityId != -1) {
                var entity = level().getEntity(shaftData.horseCartEntityId);
                if (entity instanceof CartEntity cart && cart.isAlive()) {
                    horseCartId = shaftData.horseCartEntityId;
                    return cart;
                } else {
                    // Stale reference — clear from shaft data
                    shaftData.horseCartEntityId = -1;
                    shaftData.horseEntityId = -1;
                    mineBlock.setChanged();
                }
            }
        }
        return null;
    }

    // ─── Item transfer ────────────────────────────────────────

    private boolean isWorkMaterial(ItemStack stack) {
        // Ladders, torches, and rail building materials are kept
        if (stack.is(Items.LADDER) || stack.is(Items.TORCH) ||
                stack.is(Items.RAIL) || stack.is(Items.POWERED_RAIL) ||
                stack.is(Items.REDSTONE_TORCH) || isChestMinecartItem(stack) ||
                stack.is(Items.DETECTOR_RAIL) || stack.is(Items.SADDLE) ||
                stack.is(ModItems.MINER_STOP.get()) || stack.is(ModItems.MINER_UNLOAD.get()) ||
                stack.is(ModItems.MINER_CONTAINER.get()) ||
                stack.is(ModItems.PRIMITIVE_UNLOAD_CRANE.get()) ||
                stack.is(ModItems.ROBOTIC_UNLOAD_STATION.get()) ||
                stack.is(ModItems.CONVEYOR_BELT.get()) || stack.is(ModItems.SMALL_TRANSPORT_CART.get())) {
            return true;
        }
        // Pickaxes/tools needed for mining
        if (isPickaxe(stack)) return true;
        // Food items are kept
        if (stack.getFoodProperties(this) != null) return true;
        // Potions are kept (should not be thrown out)
        if (stack.is(Items.POTION) || stack.is(Items.MILK_BUCKET)) return true;
        // Stone items are kept while the inventory holds at most 64
        if (isStoneItem(stack) && countStoneInInventory() <= 64) return true;
        return false;
    }

    /** Public accessor for isWorkMaterial. */
    public boolean isWorkMaterialPublic(ItemStack stack) {
        return isWorkMaterial(stack);
    }

    // Public getters
    public BlockPos getStart() { BlockPos p = getEffectiveStartPos(); return p != null ? p : start; }
    public int getDepth() { return targetDepth; }
    public void setDepth(int d) { setTargetDepth(d); }
    /**
     * -1 means idle: the miner is inactive or has no start position.
     */
    public int getPhase() { return active && start != null ? workPhase : -1; }
    @Override
    public Direction getDirection() {
        // Ids map 0 to east, 1 to west, 2 to south, and everything else to north; setDirection
        // uses the same mapping, so up and down are stored as north.
        return switch (tunnelDir) {
            case 0 -> Direction.EAST;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.NORTH;
        };
    }
    public Direction getLadderFace() { return ladderFace; }

    public void setDirection(Direction d) {
        if (d == Direction.EAST)
            tunnelDir = 0;
        else if (d == Direction.WEST)
            tunnelDir = 1;
        else if (d == Direction.SOUTH)
            tunnelDir = 2;
        else
            tunnelDir = 3;
    }

    public void setLadderFace(Direction d) {
        // A null or vertical face falls back to north, since a ladder has to hang on a horizontal
        // side.
        if (d == null || d == Direction.UP || d == Direction.DOWN) {
            ladderFace = Direction.NORTH;
            return;
        }
        ladderFace = d;
    }

    public void cycleLadderFace() {
        // The cycle goes north, south, east, west, then back to north.
        ladderFace = switch (ladderFace) {
            case NORTH -> Direction.SOUTH;
            case SOUTH -> Direction.EAST;
            case EAST -> Direction.WEST;
            case WEST -> Direction.NORTH;
            default -> Direction.NORTH;
        };
    }

    /**
     * The double modulo keeps negative ids in the range 0 to 3; for example -1 becomes 3, which is
     * north.
     */
    public void setTunnelDirId(int id) { tunnelDir = ((id % 4) + 4) % 4; }
    public void toggle() {
        boolean newActive = !active;
        setActiveWithoutSync(newActive);
    }

    private void setActiveWithoutSync(boolean newActive) {
        active = newActive;
        setPaused(!active);
        // Counters reset only when the miner starts up again in phase 0, so a miner resumed
        // partway through keeps its progress.
        if (active && workPhase == 0) {
            shaftDepthDug = 0;
            progressed = 0;
        }
        // Deactivating clears any crack overlay and resets every sub-logic, so a later resume
        // starts each one fresh.
        if (!newActive) {
            cancelMining();
            gatheringLogic.reset();
            shaftLogic.reset();
            tunnelLogic.reset();
            resupplyLogic.reset();
            palletLogic.reset();
        }
    }
    public void adjustDepth(int delta) { setTargetDepth(targetDepth + delta); }
    public void togglePhase() { toggle(); }

    // ─── Pickaxe management ───────────────────────────────────

    /**
     * Find a pickaxe in the miner's inventory and hold it in the main hand,
     * or empty the main hand if there is none.
     */
    private void updateHeldPickaxe() {
        ItemStack pickaxe = findPickaxeInInventory();
        if (pickaxe != null && !pickaxe.isEmpty()) {
            equippedPickaxe = pickaxe.getItem();
            // Only set if different
            ItemStack currentHeld = getMainHandItem();
            // The hand is only replaced when the item or its components differ; a copy is held, so
            // the stack in the inventory stays separate.
            if (currentHeld.isEmpty() || !ItemStack.isSameItemSameComponents(currentHeld, pickaxe)) {
                setItemInHand(InteractionHand.MAIN_HAND, pickaxe.copy());
            }
        } else {
            equippedPickaxe = null;
            setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
    }

    /**
     * Look at the block being mined — rotate body and head toward the block.
     */
    private void lookAtBlock(BlockPos pos) {
        double dx = pos.getX() + 0.5 - getX();
        double dy = pos.getY() + 0.5 - getEyeY();
        double dz = pos.getZ() + 0.5 - getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // atan2 gives the angle from the +X axis, and subtracting 90 degrees turns it into the
        // game's yaw. Pitch is negated because a negative X rotation looks up.
        float yRot = (float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float xRot = (float) -(Math.atan2(dy, dist) * (180.0 / Math.PI));
        setYRot(yRot);
        setXRot(xRot);
        this.yHeadRot = yRot;
        this.yBodyRot = yRot;
    }

    /**
     * Tick-based breaking. Returns true when block is fully broken.
     */
    private boolean tryMineBlock(BlockPos pos) {
        if (pos == null) { setMiningState(false, 0); return false; }
        BlockState state = level().getBlockState(pos);
        if (state.isAir() || !canMineBlock(pos)) {
            currentMiningBlock = null;
            miningProgress = 0;
            setMiningState(false, 0);
            return false;
        }

        // Stop pathfinding while working
        getNavigation().stop();

        // Ensure pickaxe is held and look at the block
        updateHeldPickaxe();
        lookAtBlock(pos);

        // A new target resets the progress and works out its break time once; returning to a block
        // after switching away starts from zero again.
        if (currentMiningBlock == null || !currentMiningBlock.equals(pos)) {
            currentMiningBlock = pos.immutable();
            miningProgress = 0;
            miningTicksRequired = getMiningTime(state, pos);
            level().destroyBlockProgress(getId(), pos, 0);
        }

        // An arm swing is triggered every sixth tick: one tick to swing, then five ticks of
        // cooldown counting down.
        if (swingCooldown <= 0) {
            // Detect tool kind from target block and trigger work swing
            triggerWorkSwing(WorkToolAnimator.detectToolKind(level().getBlockState(pos)));
            swingCooldown = 5;
        } else {
            swingCooldown--;
        }

        miningProgress++;
        // A break time of 0 gives 0 progress, and the first tick then breaks the block right away,
        // since progress 1 is at least 0.
        float progressPercent = miningTicksRequired > 0 ? (float) miningProgress / miningTicksRequired : 0;
        setMiningState(true, progressPercent);
        // Progress is scaled to crack stages 0 to 9 and capped at 9. Example: 7 of 20 ticks is
        // 0.35, which is stage 3.
        int progressStage = (int) (progressPercent * 10);
        if (progressStage > 9) progressStage = 9;
        level().destroyBlockProgress(getId(), pos, progressStage);

        if (miningProgress >= miningTicksRequired) {
            // Stage -1 clears the crack overlay before the block is destroyed. Passing true makes
            // the block drop its items.
            level().destroyBlockProgress(getId(), pos, -1);
            level().destroyBlock(pos, true, this);
            damagePickaxe();
            currentMiningBlock = null;
            miningProgress = 0;
            setMiningState(false, 0);
            return true;
        }
        return false;
    }

    private void cancelMining() {
        if (currentMiningBlock != null) {
            level().destroyBlockProgress(getId(), currentMiningBlock, -1);
            currentMiningBlock = null;
            miningProgress = 0;
        }
        setMiningState(false, 0);
    }

    /** Get the assigned Mine block position. */
    public BlockPos getAssignedMinePos() { return assignedMinePos; }

    /** Set the assigned Mine block position. */
    public void setAssignedMinePos(BlockPos pos) { this.assignedMinePos = pos != null ? pos.immutable() : null; if (this.mineBlockPos == null && pos != null) this.mineBlockPos = pos.immutable(); }

    /** Update miner position in the assigned MineBlockEntity. */
    private void updateMinePosition() {
        if (assignedMinePos == null || level() == null || level().isClientSide) return;
        // Chunks that are not loaded are skipped, so loading a block entity never forces the chunk
        // to load.
        if (!level().isLoaded(assignedMinePos)) return;
        try {
            var be = level().getBlockEntity(assignedMinePos);
            if (be instanceof MineBlockEntity mine) {
                mine.updateMinerPosition(getUUID(), this.blockPosition());
            }
        } catch (Exception e) {
            // MineBlockEntity not found or chunk unloaded — skip
        }
    }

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

    /**
     * Announcements are limited to one per 200 ticks, about 10 seconds. The timestamp only moves
     * when something is actually said, so a newly missing item is announced without waiting.
     */
    private void announceNeededItems() {
        if (!(level() instanceof net.minecraft.server.level.ServerLevel)) {
            return;
        }

        long currentTick = level().getGameTime();
        if (currentTick - lastAnnouncementTick < ANNOUNCEMENT_COOLDOWN_TICKS) {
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
    private static final int CONTAINER_CACHE_DURATION = 40; // Cache for 2 seconds

    private BlockPos findNearestMinerContainer() {
        // Use cached container if still valid
        if (cachedContainerPos != null && containerCacheTicks > 0) {
            // The counter is spent even when the cached container passes the checks, so after 40
            // calls the search runs again and can find a closer container.
            containerCacheTicks--;
            // Verify cached container still exists and has space
            if (level().isLoaded(cachedContainerPos)) {
                BlockEntity be = level().getBlockEntity(cachedContainerPos);
                if (be instanceof MinerContainerBlockEntity container) {
                    if (hasSpaceInContainer(container)) {
                        return cachedContainerPos;
                    }
                }
            }
            // Cache invalid, clear it
            cachedContainerPos = null;
        }

        BlockPos minerPos = blockPosition();
        BlockPos nearest = null;

        // The registry is used only on the server and only once the miner has a shaft. Its own
        // nearest-container answer is tried first, and the scan of all shaft containers runs only
        // if that answer is unloaded, gone or full.
        if (shaftId != null && level() instanceof ServerLevel serverLevel) {
            ShaftRegistry registry = ShaftRegistry.get(serverLevel);

            // Ask the shaft registry for the nearest container first
            BlockPos registryNearest = registry.findNearestContainer(shaftId, minerPos);
            if (registryNearest != null && level().isLoaded(registryNearest)) {
                BlockEntity be = level().getBlockEntity(registryNearest);
                if (be instanceof MinerContainerBlockEntity container && hasSpaceInContainer(container)) {
                    // Cache this result
                    cachedContainerPos = registryNearest;
                    containerCacheTicks = CONTAINER_CACHE_DURATION;
                    return registryNearest;
                }
            }

            // Fallback: check every container registered for the shaft
            Set<BlockPos> containerPositions = registry.getContainerPositions(shaftId);
            for (BlockPos containerPos : containerPositions) {
                if (!level().isLoaded(containerPos))
                    continue;

                BlockEntity be = level().getBlockEntity(containerPos);
                if (be instanceof MinerContainerBlockEntity container) {
                    if (hasSpaceInContainer(container)) {
                        double dist = containerPos.distSqr(minerPos);
                        // Squared distances are compared, which gives the same order as true
                        // distance without a square root.
                        if (nearest == null || dist < nearest.distSqr(minerPos)) {
                            nearest = containerPos;
                        }
                    }
                }
            }

            // If we found a nearest from the registry, cache and return it
            if (nearest != null) {
                cachedContainerPos = nearest;
                containerCacheTicks = CONTAINER_CACHE_DURATION;
                return nearest;
            }
        }

        // Final fallback: scan the blocks around the miner (8 horizontal, 4 vertical)
        double nearestDist = Double.MAX_VALUE;
        // If the registry finds nothing, a 17x9x17 box around the miner (1,377 positions) is
        // scanned. betweenClosed reuses one mutable position, so a kept match must be copied with
        // immutable().
        for (BlockPos pos : BlockPos.betweenClosed(minerPos.offset(-8, -4, -8), minerPos.offset(8, 4, 8))) {
            if (!level().isLoaded(pos))
                continue;

            BlockEntity be = level().getBlockEntity(pos);
            if (be instanceof MinerContainerBlockEntity container) {
                double dist = pos.distSqr(minerPos);
                if (dist < nearestDist) {
                    // Only the radius scan needs a container with at least one active slot;
                    // without this check a container with zero active slots would be skipped
                    // anyway, since hasSpaceInContainer's loop never runs.
                    if (container.getActiveSlots() > 0 && hasSpaceInContainer(container)) {
                        nearestDist = dist;
                        // Without immutable(), the stored position would keep changing as the loop
                        // goes on.
                        nearest = pos.immutable();
                    }
                }
            }
        }

        // Cache the result
        if (nearest != null) {
            cachedContainerPos = nearest;
            containerCacheTicks = CONTAINER_CACHE_DURATION;
        }

        return nearest;
    }

    /**
     * Space is checked on the master, because linked containers store items there. A slot counts
     * as free when it is empty or holds fewer items than its stack limit.
     */
    private boolean hasSpaceInContainer(MinerContainerBlockEntity container) {
        // Resolve to the master container
        MinerContainerBlockEntity master = getMasterContainer(container);

        // Check all active slots for available space
        for (int i = 0; i < master.getActiveSlots(); i++) {
            ItemStack stack = master.getItem(i);
            if (stack.isEmpty()) {
                // Empty slot available
                return true;
            } else if (stack.getCount() < stack.getMaxStackSize()) {
                // Partially filled slot with room to add more
                return true;
            }
        }
        return false; // All slots are full
    }

    private BlockPos findNearestPalletWithItems() {
        if (level() instanceof ServerLevel serverLevel) {
            // Use shaft registry for efficient lookup
            if (shaftId != null) {
                ShaftRegistry registry = ShaftRegistry.get(serverLevel);
                Set<BlockPos> containerPositions = registry.getContainerPositions(shaftId);

                // If the shaft has no registered containers, the search falls through to the
                // radius scan. If containers exist but none is loaded or holds items, null is
                // returned without scanning.
                if (containerPositions != null && !containerPositions.isEmpty()) {
                    BlockPos minerPos = blockPosition();
                    double nearestDist = Double.MAX_VALUE;
                    BlockPos nearest = null;

                    for (BlockPos pos : containerPositions) {
                        if (!level().isLoaded(pos))
                            continue;

                        BlockEntity be = level().getBlockEntity(pos);
                        if (be instanceof MinerContainerBlockEntity container) {
                            // Check if container has items
                            if (hasItemsInContainer(container)) {
                                double dist = pos.distSqr(minerPos);
                                if (dist < nearestDist) {
                                    nearestDist = dist;
                                    // Registry positions are stored and used as they are, unlike
                                    // the scan positions, which are copied with immutable().
                                    nearest = pos;
                                }
                            }
                        }
                    }

                    return nearest;
                }
            }

            // Fallback: scan radius if no shaft ID or the registry has no containers
            BlockPos minerPos = blockPosition();
            double nearestDist = Double.MAX_VALUE;
            BlockPos nearest = null;

            // This scan uses 3 blocks of vertical reach, while the container search uses 4.
            for (BlockPos pos : BlockPos.betweenClosed(minerPos.offset(-8, -3, -8), minerPos.offset(8, 3, 8))) {
                if (!level().isLoaded(pos))
                    continue;

                BlockEntity be = level().getBlockEntity(pos);
                if (be instanceof MinerContainerBlockEntity container) {
                    double dist = pos.distSqr(minerPos);
                    if (dist < nearestDist && hasItemsInContainer(container)) {
                        nearestDist = dist;
                        nearest = pos.immutable();
                    }
                }
            }

            return nearest;
        }
        // On the client no search is done.
        return null;
    }

    private boolean hasItemsInContainer(MinerContainerBlockEntity container) {
        // Resolve to the master container
        MinerContainerBlockEntity master = getMasterContainer(container);

        // Only check active slots
        for (int i = 0; i < master.getActiveSlots(); i++) {
            if (!master.getItem(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private void transferPalletToCart(MinerContainerBlockEntity pallet, CartEntity cart) {
        // Resolve to the master container
        MinerContainerBlockEntity master = getMasterContainer(pallet);

        NonNullList<ItemStack> cartInv = cart.getInventory();
        // Items go from the master's active slots into the cart's inventory. The last argument is
        // false here but true for the miner's own unload; what it changes is decided inside
        // transferItemsBetween.
        int count = transferItemsBetween(
                master.getActiveSlots(), master::getItem, (s, i) -> master.setItem(i, s),
                cartInv.size(), cartInv::get, (s, i) -> cartInv.set(i, s),
                false);

        if (count > 0) {
            playSound(SoundEvents.ITEM_PICKUP, 0.5F, 1.0F);
            master.setChanged();
            IntelligentVillagers.LOGGER.debug("Cart Driver {} transferred items from pallet to cart", getId());
        }
    }

    /**
     * Get the master container of a linked container.
     * If this container is a slave, returns the master; otherwise returns itself.
     */
    private MinerContainerBlockEntity getMasterContainer(MinerContainerBlockEntity container) {
        BlockPos masterPos = container.getMasterPos();
        // A container whose master position is null or its own position is its own master. If the
        // master is unloaded or is no longer a MinerContainer, the linked container itself is
        // used.
        if (masterPos != null && !masterPos.equals(container.getBlockPos())) {
            if (!level().isLoaded(masterPos)) {
                return container; // Master not loaded, use current container
            }
            BlockEntity masterBE = level().getBlockEntity(masterPos);
            if (masterBE instanceof MinerContainerBlockEntity master) {
                return master;
            }
        }
        return container;
    }

    private void selfUnloadToContainer(MinerContainerBlockEntity container) {
        SimpleContainer inv = getInventory();

        int count = transferItemsBetween(
                inv.getContainerSize(), inv::getItem, (s, i) -> inv.setItem(i, s),
                container.getActiveSlots(), container::getItem, (s, i) -> container.setItem(i, s),
                true);

        if (count > 0) {
            playSound(SoundEvents.ITEM_PICKUP, 0.5F, 1.0F);
            container.setChanged();
            failedDepositAttempts = 0;
        } else {
            failedDepositAttempts++;
            // The first two empty transfers only cancel this trip, so the next tick searches
            // again, perhaps for another container. On the third failure in a row, non-work items
            // are dropped so the miner is not stuck with a full inventory.
            if (failedDepositAttempts < MAX_FAILED_DEPOSIT_ATTEMPTS) {
                isSelfUnloading = false;
                selfUnloadTarget = null;
                selfUnloadStandTarget = null;
                WorkInteractionHelper.clearApproach(this);
                return;
            }

            IntelligentVillagers.LOGGER.warn(
                    "Miner {} deposit failed {}x (container full/incompatible) -> dropping non-work items",
                    getId(), failedDepositAttempts);
            dropNonWorkItems();
            failedDepositAttempts = 0;
        }

        // These resets run after any successful transfer, and after a forced drop, so unloading is
        // finished and the torch counter starts again from zero.
        setCarriedBlock(ItemStack.EMPTY);
        isSelfUnloading = false;
        needsUnload = false;
        selfUnloadTarget = null;
        selfUnloadStandTarget = null;
        WorkInteractionHelper.clearApproach(this);
        torchesPlacedSinceUnload = 0;

    }

    public void tickSelfUnload() {
        if (level().isClientSide || !shouldSelfUnload())
            return;

        // Skip self-unloading in work phase 2 when the shaft uses transport level 3
        if (workPhase == 2 && getCurrentTransportLevel() == 3) {
            return;
        }

        if (!isSelfUnloading) {
            // Priority 1: Check for nearby horse cart with a driver
            CartEntity nearbyCart = findHorseCartWithDriverForUnload();
            if (nearbyCart != null) {
                selfUnloadToCart(nearbyCart);
                IntelligentVillagers.LOGGER.debug("Miner {} unloading to horse cart {}", getId(), nearbyCart.getId());
                needsUnload = false;
                torchesPlacedSinceUnload = 0;
                return;
            }

            // Priority 2: Check for nearby minecart
            AbstractMinecartContainer nearbyMinecart = findNearbyMinecartWithChest();
            // The minecart search reaches 16 blocks, but loading happens only within 4 blocks,
            // because 4 squared is 16. A minecart that is farther away falls through to the later
            // options.
            if (nearbyMinecart != null && distanceToSqr(nearbyMinecart) < 16) { // Within 4 blocks
                loadMinecartAndSend(nearbyMinecart);
                IntelligentVillagers.LOGGER.debug("Miner {} unloading to minecart {}", getId(), nearbyMinecart.getId());
                needsUnload = false;
                torchesPlacedSinceUnload = 0;
                return;
            }

            // Priority 2.5: LEVEL 3 - Check for conveyor belt nearby (push items onto belt)
            if (getCurrentTransportLevel() == 3) {
                BlockPos beltPos = findNearbyConveyorBeltForUnload();
                if (beltPos != null) {
                    if (selfUnloadToConveyor(beltPos)) {
                        IntelligentVillagers.LOGGER.debug("Miner {} unloading to conveyor belt at {}", getId(),
                                beltPos);
                        needsUnload = false;
                        torchesPlacedSinceUnload = 0;
                        return;
                    }
                }
            }

            // Priority 3: Find nearest MinerContainer for standard unloading
            selfUnloadTarget = findNearestMinerContainer();
            if (selfUnloadTarget != null) {
                isSelfUnloading = true;
                selfUnloadStandTarget = null;
                WorkInteractionHelper.clearApproach(this);
                IntelligentVillagers.LOGGER.debug("Miner {} starting self-unload to container at {}", getId(),
                        selfUnloadTarget);
            } else {
                // NO_CONTAINER: No miner container found - log troubleshooting info
                int emptySlots = countEmptySlots();
                // Items are dropped only when no inventory slot is empty. If some slots are free,
                // only a warning is logged and needsUnload is cleared, so mining can go on.
                if (emptySlots == 0) {
                    IntelligentVillagers.LOGGER.warn(
                            "Miner {} NO_CONTAINER: Inventory full but no MinerContainer found! Dropping items.",
                            getId());
                    dropNonWorkItems();
                } else {
                    IntelligentVillagers.LOGGER.warn(
                            "Miner {} NO_CONTAINER: No MinerContainer within 32 blocks! Place one near the shaft.",
                            getId());
                }
                needsUnload = false;
                torchesPlacedSinceUnload = 0;
            }
        } else {
            // The target is checked again on every tick, because the container can be broken or
            // its chunk unloaded while the miner walks to it; any failure drops the unload and
            // lets the next tick search again.
            if (selfUnloadTarget == null || !level().isLoaded(selfUnloadTarget)
                    || !(level().getBlockEntity(selfUnloadTarget) instanceof MinerContainerBlockEntity container)) {
                isSelfUnloading = false;
                selfUnloadTarget = null;
                selfUnloadStandTarget = null;
                WorkInteractionHelper.clearApproach(this);
                return;
            }

            // The previous stand is passed back in, so findBestStand can keep it from tick to
            // tick. A null result means no stand can be used, and the unload is dropped.
            selfUnloadStandTarget = WorkInteractionHelper.findBestStand(
                    level(), this, selfUnloadTarget, selfUnloadStandTarget);
            if (selfUnloadStandTarget == null) {
                IntelligentVillagers.LOGGER.warn(
                        "Miner {} found no safe unload stand beside {}", getId(), selfUnloadTarget);
                isSelfUnloading = false;
                selfUnloadTarget = null;
                WorkInteractionHelper.clearApproach(this);
                return;
            }

            // While the miner cannot reach the container from its stand, it walks there at speed
            // 1.0 and tries again on the next tick. The transfer runs only once it is in place.
            if (!WorkInteractionHelper.canWorkFrom(
                    level(), this, selfUnloadStandTarget, selfUnloadTarget)) {
                WorkInteractionHelper.navigateToStand(
                        level(), this, selfUnloadTarget, selfUnloadStandTarget, 1.0);
                return;
            }

            // Navigation is stopped before the transfer, so the miner does not walk on while
            // unloading.
            stopSmartNavigation();

            // Resolve to the master container
            MinerContainerBlockEntity masterContainer = getMasterContainer(container);
            // Items always go into the master, because linked containers share the master's
            // inventory; the same master is what hasSpaceInContainer checked when this target was
            // chosen.
            selfUnloadToContainer(masterContainer);
            IntelligentVillagers.LOGGER.debug("Miner {} completed self-unload to master at {}", getId(),
                    masterContainer.getBlockPos());
        }
    }

    /**
     * Get the shaft's transport level.
     */
    private int getCurrentTransportLevel() {
        if (shaftId == null)
            return 0;
        MineBlockEntity mine = getLoadedMineBlockEntity();
        if (mine != null) {
            return mine.getShaftTransportLevel(shaftId);
        }
        return 0;
    }

    /**
     * LEVEL 3: Find a conveyor belt near this miner (within 4 blocks horizontal, 2
     * vertical).
     */
    private BlockPos findNearbyConveyorBeltForUnload() {
        BlockPos base = blockPosition();
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;

        // Scan for conveyor belts nearby
        for (int dx = -4; dx <= 4; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -4; dz <= 4; dz++) {
                    BlockPos pos = base.offset(dx, dy, dz);
                    if (level().getBlockState(pos).is(ModBlocks.CONVEYOR_BELT.get())) {
                        double dist = pos.distSqr(base);
                        if (dist < bestDist) {
                            bestDist = dist;
                            best = pos.immutable();
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * LEVEL 3: Self-unload by dropping non-work items onto a conveyor belt,
     * at most 10 stacks per call.
     */
    private boolean selfUnloadToConveyor(BlockPos beltPos) {
        int dropped = 0;
        SimpleContainer inv = getInventory();

        // At most 10 stacks are dropped per call, and work materials always stay in the inventory.
        for (int i = 0; i < inv.getContainerSize() && dropped < 10; i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty() && !isWorkMaterial(stack)) {
                // Copies are dropped at the center of the belt block, with no movement and no
                // pickup delay, so only the belt moves them.
                ItemEntity itemEntity = new ItemEntity(
                        level(),
                        beltPos.getX() + 0.5, beltPos.getY() + 0.5, beltPos.getZ() + 0.5,
                        stack.copy());
                itemEntity.setDeltaMovement(0, 0, 0);
                itemEntity.setNoPickUpDelay();
                level().addFreshEntity(itemEntity);
                // Each slot is emptied only after its copy has been added to the level.
                inv.setItem(i, ItemStack.EMPTY);
                dropped++;
            }
        }

        if (dropped > 0) {
            markMinerInventoryDirty();
            // The counters are rebuilt here right away, so the dirty flag can be cleared.
            syncCountersFromInventory();
            countersDirty = false;
            setCarriedBlock(ItemStack.EMPTY);
        }

        return dropped > 0;
    }

    private CartEntity findHorseCartWithDriverForUnload() {
        CartEntity cart = findNearbyHorseCart();
        if (cart == null) {
            return null;
        }
        // 100 is a squared distance, so a cart counts only within 10 blocks. It must also have a
        // horse with at least one passenger, which is taken as the driver.
        if (distanceToSqr(cart) > 100) {
            return null;
        }
        AbstractHorse horse = cart.getAttachedHorse();
        if (horse != null && !horse.getPassengers().isEmpty()) {
            return cart;
        }
        // No driver - don't return cart
        return null;
    }

    private void selfUnloadToCart(CartEntity cart) {
        transferMinerToList(cart.getInventory());
    }

    private AbstractMinecartContainer findNearbyMinecartWithChest() {
        double searchRadius = 16.0;
        List<AbstractMinecartContainer> minecarts = level().getEntitiesOfClass(
                AbstractMinecartContainer.class,
                getBoundingBox().inflate(searchRadius),
                e -> e.isAlive() && distanceToSqr(e) < searchRadius * searchRadius);

        // The first minecart in the list is returned, which is not always the nearest one.
        return minecarts.isEmpty() ? null : minecarts.get(0);
    }

    public boolean isSelfUnloading() {
        return isSelfUnloading;
    }

    @Override
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.PICKAXE;
    }
}
