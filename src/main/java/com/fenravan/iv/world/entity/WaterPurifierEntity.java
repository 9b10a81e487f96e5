/*
 * A worker mob that, while active, runs a server-side cycle of walking to a well crank, lowering
 * and raising a bucket with the crank's block entity, taking the filled bucket into its inventory,
 * carrying it to an evaporation basin, pouring in one unit and heading back to the well. An inner
 * work goal advances a WorkPhase state machine once per tick, and a cooldown counter decides on
 * which ticks the current phase handler actually runs. The phase, bucket flags, target positions
 * and basin water level are kept in fields and mirrored into synched entity data, so client-side
 * getters and the menu can read them. Changing either target position sends the cycle back to
 * IDLE, and an inactive worker instead walks back to its home.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.client.render.WorkToolAnimator;
import com.fenravan.iv.compat.CompatUtil;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.world.inventory.WaterPurifierMenu;
import com.fenravan.iv.world.level.block.WellCrankBlock;
import com.fenravan.iv.world.level.block.entity.EvaporationBasinBlockEntity;
import com.fenravan.iv.world.level.block.entity.WellCrankBlockEntity;

import java.util.EnumSet;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Implements MenuProvider so that mobInteract can open WaterPurifierMenu with this entity as the
 * provider.
 */
public class WaterPurifierEntity extends BaseWorkerEntity implements MenuProvider {
    /**
     * Active flag lives only in synched data, so isActive gives the same answer on client and
     * server without a separate field.
     */
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirror of the hasBucket field; setHasBucket writes both, so the two never drift apart on the
     * server.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAS_BUCKET = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Mirror of bucketHasWater, kept in step by setBucketHasWater.
     */
    private static final EntityDataAccessor<Boolean> DATA_BUCKET_HAS_WATER = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Holds WorkPhase.ordinal(), so the enum's declaration order is what clients decode;
     * getSyncedWorkPhase maps any out-of-range value to IDLE.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_PHASE = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.INT);
    /**
     * Mirror of phaseTicks, written on every work-goal tick and zeroed whenever the phase actually
     * changes.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_PHASE_TICKS = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.INT);
    /**
     * Optional because the crank may be unset; client getters fall back to the field when it is
     * empty.
     */
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_CRANK_POS = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    private static final EntityDataAccessor<Optional<BlockPos>> DATA_BASIN_POS = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.OPTIONAL_BLOCK_POS);
    /**
     * Copy of the basin's water level, clamped at zero by setUnpurifiedWaterBuckets.
     */
    private static final EntityDataAccessor<Integer> DATA_UNPURIFIED_WATER = SynchedEntityData.defineId(
            WaterPurifierEntity.class, EntityDataSerializers.INT);

    /**
     * The crank must be set for the work goal to start at all, while a null basin only ends each
     * cycle at IDLE after the bucket is taken.
     */
    private BlockPos crankPos = null;
    private BlockPos basinPos = null;
    /**
     * Used only as a saved value and as the anchor passed to setAnchor.
     */
    private BlockPos workplacePos = null;
    /**
     * Number of goal ticks to wait before the current phase handler runs again. Setting 5 skips
     * five ticks (5 down to 1), and the handler runs on the sixth.
     */
    private int cooldown = 0;
    private int unpurifiedWaterBuckets = 0;
    private boolean hasBucket = false;
    private boolean bucketHasWater = false;

    /**
     * Authoritative server-side phase; the synched ordinal is only a copy of it for clients.
     */
    private WorkPhase workPhase = WorkPhase.IDLE;
    /**
     * Counts work-goal ticks since the last real phase change, including ticks spent waiting out
     * the cooldown.
     */
    private int phaseTicks = 0;

    /**
     * Saved to NBT by name but synced by ordinal, so renaming a constant affects saves and
     * reordering affects clients.
     */
    private enum WorkPhase {
        IDLE,
        GOING_TO_CRANK,
        OPERATING_CRANK_DOWN,
        OPERATING_CRANK_UP,
        COLLECTING_WATER,
        TAKING_BUCKET,
        GOING_TO_BASIN,
        DEPOSITING_WATER,
        RETURNING,
        HANGING_BUCKET,
        PULLING_BUCKET_WITH_STICK
    }

    /**
     * Both goals claim MOVE and LOOK; the work goal has the lower priority number, so it wins
     * whenever both could run.
     */
    public WaterPurifierEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        this.goalSelector.addGoal(8, new WaterPurifierWorkGoal());
        this.goalSelector.addGoal(9, new IdleAtHomeGoal());
    }

    @Override
    public boolean isActive() {
        return this.entityData.get(DATA_ACTIVE);
    }

    /**
     * Goes through setActive so that the paused state is flipped together with the active flag.
     */
    public void toggle() {
        setActive(!isActive());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20.0)
                .add(Attributes.MOVEMENT_SPEED, 0.28);
    }

    /**
     * Every accessor declared above must get a default here before entityData get or set can be
     * used on it.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ACTIVE, false);
        builder.define(DATA_HAS_BUCKET, false);
        builder.define(DATA_BUCKET_HAS_WATER, false);
        builder.define(DATA_WORK_PHASE, 0);
        builder.define(DATA_WORK_PHASE_TICKS, 0);
        builder.define(DATA_CRANK_POS, Optional.empty());
        builder.define(DATA_BASIN_POS, Optional.empty());
        builder.define(DATA_UNPURIFIED_WATER, 0);
    }

    /**
     * Positions are stored as packed longs and left out when null, so readAdditionalSaveData only
     * restores the ones that were present.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        if (crankPos != null) tag.putLong("crankPos", crankPos.asLong());
        if (basinPos != null) tag.putLong("basinPos", basinPos.asLong());
        if (workplacePos != null) tag.putLong("workplacePos", workplacePos.asLong());
        tag.putBoolean("active", isActive());
        tag.putInt("unpurifiedWater", unpurifiedWaterBuckets);
        tag.putBoolean("hasBucket", hasBucket);
        tag.putBoolean("bucketHasWater", bucketHasWater);
        tag.putString("workPhase", workPhase.name());
        tag.putInt("phaseTicks", phaseTicks);
    }

    /**
     * Setters are used so the synched copies get refreshed. The phase is read after the positions,
     * so even if a position setter resets the phase to IDLE, the saved phase is what remains.
     */
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("crankPos")) setCrankPos(BlockPos.of(tag.getLong("crankPos")));
        if (tag.contains("basinPos")) setBasinPos(BlockPos.of(tag.getLong("basinPos")));
        if (tag.contains("workplacePos")) workplacePos = BlockPos.of(tag.getLong("workplacePos"));
        setActive(tag.getBoolean("active"));
        setUnpurifiedWaterBuckets(tag.getInt("unpurifiedWater"));
        setHasBucket(tag.getBoolean("hasBucket"));
        setBucketHasWater(tag.getBoolean("bucketHasWater"));
        if (tag.contains("workPhase")) {
            try {
                // valueOf throws on an unknown name, which falls back to IDLE instead of failing
                // the load.
                setWorkPhase(WorkPhase.valueOf(tag.getString("workPhase")));
            } catch (Exception e) {
                setWorkPhase(WorkPhase.IDLE);
            }
        }
        // Assigned directly because setWorkPhase above may have zeroed the counter.
        phaseTicks = tag.getInt("phaseTicks");
        this.entityData.set(DATA_WORK_PHASE_TICKS, phaseTicks);
        // The workplace becomes the anchor only when no anchor has been restored by the base
        // class.
        if (workplacePos != null && getAnchor() == null) setAnchor(workplacePos);
        // The saved bucket flags are re-derived from the actual inventory and basin; a water
        // bucket found in inventory overrides whatever was saved.
        syncCountersFromInventory();
        syncUnpurifiedWaterFromBasin();
    }

    /**
     * Only the server opens the screen and writes this entity's id into the buffer, which is the
     * id the menu is built with; both sides report success through sidedSuccess.
     */
    @Override
    public InteractionResult mobInteract(Player player, InteractionHand hand) {
        if (!this.level().isClientSide) {
            CompatUtil.openScreen((ServerPlayer) player, this, buf ->
                    buf.writeVarInt(this.getId()));
        }
        return InteractionResult.sidedSuccess(this.level().isClientSide);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("entity.intelligentvillagers.display.water_purifier");
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new WaterPurifierMenu(id, inv, this.getId());
    }

    /**
     * Server only: WORK_STATE becomes 1 while the vanilla navigation is in progress and 0
     * otherwise, then 3 while the swing countdown is still above zero after this tick's decrement.
     * With workAnimTicks at 2 it drops to 1 and the state is 3; on the next tick it drops to 0 and
     * the 0 or 1 set above stays.
     */
    @Override
    public void tick() {
        super.tick();
        if (this.level().isClientSide) return;

        if (this.getNavigation().isInProgress()) {
            this.entityData.set(WORK_STATE, 1);
        } else {
            this.entityData.set(WORK_STATE, 0);
        }

        if (this.workAnimTicks > 0) {
            this.workAnimTicks--;
            if (this.workAnimTicks > 0) this.entityData.set(WORK_STATE, 3);
        }

        // Sleeping or inactive workers skip the periodic resync below.
        if (this.isSleepingIV) return;
        if (!isActive()) return;

        // Every 100 ticks the bucket flags and basin level are refreshed, which catches items or
        // water changed from outside this class.
        if (this.tickCount % 100 == 0) {
            syncCountersFromInventory();
            syncUnpurifiedWaterFromBasin();
        }
    }

    /**
     * Picks the first phase of a cycle from what is actually in the inventory. A water bucket goes
     * straight to the basin if the basin can take water; otherwise the worker stays IDLE for 80
     * ticks, after which the goal calls this method again. An empty bucket, or no bucket, leads to
     * the crank.
     */
    private void startWork() {
        if (this.crankPos == null) return;

        syncCountersFromInventory();
        if (this.hasBucket) {
            if (this.bucketHasWater) {
                if (canBasinAcceptWater()) {
                    setWorkPhase(WorkPhase.GOING_TO_BASIN);
                } else {
                    syncUnpurifiedWaterFromBasin();
                    setWorkPhase(WorkPhase.IDLE);
                    this.cooldown = 80;
                }
            } else {
                setWorkPhase(WorkPhase.GOING_TO_CRANK);
            }
        } else {
            setWorkPhase(WorkPhase.GOING_TO_CRANK);
        }
    }

    /**
     * Walks until within 1.45 blocks of the chosen stand spot, re-issuing navigation every 10
     * ticks, while the goal keeps stepping navigation on the cooldown ticks in between. On
     * arrival, an empty carried bucket is hung only if the well has none; every other case goes to
     * cranking down, whose handler deals with a well that has no bucket.
     */
    private void tickGoingToCrank() {
        if (this.crankPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        BlockPos standPos = getCrankStandPos();
        if (!isNearWorkSpot(standPos, 1.45)) {
            smartNavigateTo(standPos);
            tickSmartNavigation();
            this.cooldown = 10;
            return;
        }

        stopSmartNavigation();
        this.getNavigation().stop();
        faceTarget(this.crankPos);

        // Counts as false when the block entity is missing or is not a crank.
        boolean wellAlreadyHasBucket = level().getBlockEntity(this.crankPos) instanceof WellCrankBlockEntity crankEntity
                && crankEntity.hasBucket();

        if (this.hasBucket && !this.bucketHasWater && !wellAlreadyHasBucket) {
            setWorkPhase(WorkPhase.HANGING_BUCKET);
        } else {
            setWorkPhase(WorkPhase.OPERATING_CRANK_DOWN);
        }
        this.cooldown = 5;
    }

    /**
     * Called every few ticks and extends the rope by one step per call. A bucket holding water
     * goes up after 20 ticks; a bucket in water that is not yet full is rechecked every 8 ticks; a
     * rope at maximum length that could not move means the well has no reachable water, so the
     * worker idles for 80 ticks. If the block is a crank but its block entity is not, nothing
     * changes and the handler runs again on the next tick.
     */
    private void tickOperatingCrankDown() {
        if (this.crankPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        faceTarget(this.crankPos);

        BlockState state = level().getBlockState(this.crankPos);
        if (!(state.getBlock() instanceof WellCrankBlock)) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        if (level().getBlockEntity(this.crankPos) instanceof WellCrankBlockEntity crankEntity) {
            if (!crankEntity.isConnected()) {
                this.cooldown = 40;
                setWorkPhase(WorkPhase.IDLE);
                return;
            }

            // With no bucket on the well, an empty bucket in the inventory is sent to hanging;
            // without one the flags are cleared and the cycle stops.
            if (!crankEntity.hasBucket()) {
                if (hasBucketItemInInventory(false)) {
                    setHasBucket(true);
                    setBucketHasWater(false);
                    setWorkPhase(WorkPhase.HANGING_BUCKET);
                    this.cooldown = 5;
                } else {
                    setHasBucket(false);
                    setBucketHasWater(false);
                    this.cooldown = 40;
                    setWorkPhase(WorkPhase.IDLE);
                }
                return;
            }

            boolean moved = crankEntity.extendRope();
            if (moved) {
                triggerWorkSwing();
            }

            if (crankEntity.hasBucketWithWater()) {
                this.cooldown = 20;
                setWorkPhase(WorkPhase.OPERATING_CRANK_UP);
            } else if (crankEntity.isBucketInWater()) {
                this.cooldown = 8;
            } else if (!moved && crankEntity.getRopeLength() >= crankEntity.getMaxRopeLength()) {
                this.cooldown = 80;
                setWorkPhase(WorkPhase.IDLE);
            } else {
                this.cooldown = 5;
            }
        }
    }

    /**
     * Retracts one step per call until the crank reports the bucket at the top. A failed retract
     * before the top is treated as stuck and idles the worker for 40 ticks.
     */
    private void tickOperatingCrankUp() {
        if (this.crankPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        faceTarget(this.crankPos);

        if (level().getBlockEntity(this.crankPos) instanceof WellCrankBlockEntity crankEntity) {
            boolean moved = crankEntity.retractRope();
            if (moved) {
                triggerWorkSwing();
            }

            if (crankEntity.isBucketAtTop()) {
                setWorkPhase(WorkPhase.COLLECTING_WATER);
                this.cooldown = 10;
            } else if (!moved) {
                this.cooldown = 40;
                setWorkPhase(WorkPhase.IDLE);
            } else {
                this.cooldown = 5;
            }
        }
    }

    /**
     * At the top, a filled bucket marks the worker as carrying water before the item is actually
     * in its inventory, then moves on to the pull animation with no delay. An empty bucket sends
     * the worker back to cranking down.
     */
    private void tickCollectingWater() {
        if (this.crankPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        faceTarget(this.crankPos);

        if (level().getBlockEntity(this.crankPos) instanceof WellCrankBlockEntity crankEntity) {
            if (crankEntity.hasBucketWithWater()) {
                setBucketHasWater(true);
                setWorkPhase(WorkPhase.PULLING_BUCKET_WITH_STICK);
                this.cooldown = 0;
            } else {
                setWorkPhase(WorkPhase.OPERATING_CRANK_DOWN);
                this.cooldown = 5;
            }
        }
    }

    /**
     * Fixed 44-tick animation that runs with zero cooldown, so the handler is called every tick.
     * The block's pull animation starts on the first call (phaseTicks 1), and swings happen at 8,
     * 16, 24, 32 and 40, which makes five swings before TAKING_BUCKET.
     */
    private void tickPullingBucketWithStick() {
        if (this.crankPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        if (level().getBlockEntity(this.crankPos) instanceof WellCrankBlockEntity crankEntity) {
            if (this.phaseTicks == 1) {
                crankEntity.beginBucketPullAnimation();
            }

            if (this.phaseTicks % 8 == 0) {
                triggerWorkSwing();
            }

            faceTarget(this.crankPos);

            if (this.phaseTicks >= 44) {
                setWorkPhase(WorkPhase.TAKING_BUCKET);
                this.cooldown = 0;
            }
        } else {
            setWorkPhase(WorkPhase.IDLE);
            this.cooldown = 20;
        }
    }

    /**
     * The first eleven calls (phaseTicks 1 to 11) only animate, swinging at 4 and 8. From 12 on,
     * it waits in 40-tick steps until the inventory has room, and the counter keeps rising so the
     * animation is not repeated.
     */
    private void tickTakingBucket() {
        if (this.crankPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        faceTarget(this.crankPos);

        if (this.phaseTicks < 12) {
            if (this.phaseTicks % 4 == 0) {
                triggerWorkSwing();
            }
            this.cooldown = 0;
            return;
        }

        if (level().getBlockEntity(this.crankPos) instanceof WellCrankBlockEntity crankEntity) {
            // Read before removeBucket, and used both for the space check and for which item is
            // added.
            boolean bucketWater = crankEntity.hasBucketWithWater();

            if (!canAcceptBucketItem(bucketWater)) {
                this.cooldown = 40;
                return;
            }

            // If insertion still fails, the item is dropped at the worker's feet and the bucket
            // flags become false, so the cycle ends at IDLE instead of going to the basin.
            if (crankEntity.removeBucket()) {
                boolean bucketStored = addBucketItemToInventory(bucketWater);
                setHasBucket(bucketStored);
                setBucketHasWater(bucketStored && bucketWater);
                triggerWorkSwing();

                if (bucketStored && this.basinPos != null && this.bucketHasWater) {
                    setWorkPhase(WorkPhase.GOING_TO_BASIN);
                } else {
                    setWorkPhase(WorkPhase.IDLE);
                }
                this.cooldown = 15;
            } else {
                setWorkPhase(WorkPhase.IDLE);
                this.cooldown = 20;
            }
        }
    }

    /**
     * Same approach-and-stop pattern as the crank, using the basin's stand spot and the same
     * 1.45-block radius.
     */
    private void tickGoingToBasin() {
        if (this.basinPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        BlockPos standPos = getBasinStandPos();
        if (!isNearWorkSpot(standPos, 1.45)) {
            smartNavigateTo(standPos);
            tickSmartNavigation();
            this.cooldown = 10;
            return;
        }

        stopSmartNavigation();
        this.getNavigation().stop();
        faceTarget(this.basinPos);
        setWorkPhase(WorkPhase.DEPOSITING_WATER);
        this.cooldown = 5;
    }

    /**
     * Pours one unit. A full basin leaves the water bucket in the inventory and idles the worker
     * for 80 ticks; startWork then checks the basin again. If the flags claim water but no water
     * bucket is found, the flags are rebuilt from the inventory, and the worker returns only if
     * none really exists; otherwise it retries in 30 ticks.
     */
    private void tickDepositingWater() {
        if (this.basinPos == null || !this.hasBucket || !this.bucketHasWater) {
            setWorkPhase(WorkPhase.RETURNING);
            return;
        }

        faceTarget(this.basinPos);

        if (level().getBlockEntity(this.basinPos) instanceof EvaporationBasinBlockEntity basinEntity) {
            if (!basinEntity.canAddWater()) {
                syncUnpurifiedWaterFromBasin();
                setWorkPhase(WorkPhase.IDLE);
                this.cooldown = 80;
                return;
            }

            // The inventory slot is swapped before water is added, so water is only added to the
            // basin when a water bucket has actually been emptied.
            if (!convertWaterBucketToEmptyBucket()) {
                syncCountersFromInventory();
                if (!hasBucketItemInInventory(true)) {
                    setHasBucket(hasBucketItemInInventory(false));
                    setBucketHasWater(false);
                    setWorkPhase(WorkPhase.RETURNING);
                }
                this.cooldown = 30;
                return;
            }

            // The basin's own level is copied afterwards instead of counting locally, so the
            // displayed value matches the block.
            basinEntity.addWater(1);
            setUnpurifiedWaterBuckets(basinEntity.getWaterLevel());
            setBucketHasWater(false);
            setHasBucket(true);
            triggerWorkSwing();
            syncUnpurifiedWaterFromBasin();
        }

        // Also reached when the basin block entity is missing, in which case nothing is deposited
        // and the flags are unchanged.
        setWorkPhase(WorkPhase.RETURNING);
        this.cooldown = 10;
    }

    /**
     * Performs no movement itself: carrying an empty bucket restarts the loop at GOING_TO_CRANK,
     * which does the walking; anything else ends at IDLE.
     */
    private void tickReturning() {
        if (this.hasBucket && !this.bucketHasWater) {
            setWorkPhase(WorkPhase.GOING_TO_CRANK);
        } else {
            setWorkPhase(WorkPhase.IDLE);
        }
        this.cooldown = 20;
    }

    /**
     * Moves an empty bucket from the inventory onto the crank. The crank is updated first and the
     * item is consumed afterwards; if consumption fails, the bucket is taken back off the crank so
     * the well does not gain a bucket the inventory never lost.
     */
    private void tickHangingBucket() {
        if (this.crankPos == null) {
            setWorkPhase(WorkPhase.IDLE);
            return;
        }

        faceTarget(this.crankPos);

        // With the flag cleared there is nothing to hang, so the crank-down handler decides based
        // on the well's own bucket.
        if (!this.hasBucket) {
            setWorkPhase(WorkPhase.OPERATING_CRANK_DOWN);
            this.cooldown = 5;
            return;
        }

        if (level().getBlockEntity(this.crankPos) instanceof WellCrankBlockEntity crankEntity) {
            if (!hasBucketItemInInventory(false)) {
                syncCountersFromInventory();
                if (!hasBucketItemInInventory(false)) {
                    setHasBucket(false);
                    setBucketHasWater(false);
                    setWorkPhase(WorkPhase.IDLE);
                    this.cooldown = 40;
                    return;
                }
            }

            if (crankEntity.addBucket(false)) {
                if (!consumeBucketItemFromInventory(false)) {
                    crankEntity.removeBucket();
                    syncCountersFromInventory();
                    setWorkPhase(WorkPhase.IDLE);
                    this.cooldown = 40;
                    return;
                }

                // Both flags are cleared because the bucket now hangs on the well rather than
                // being carried.
                setHasBucket(false);
                setBucketHasWater(false);
                triggerWorkSwing();
                setWorkPhase(WorkPhase.OPERATING_CRANK_DOWN);
                this.cooldown = 15;
            } else {
                // The crank refused the bucket, so the same phase retries after 20 ticks.
                this.cooldown = 20;
            }
        }
    }

    /**
     * Sets WORK_STATE to 3 at once, without waiting for the next entity tick to do it.
     */
    @Override
    public void triggerWorkSwing() {
        super.triggerWorkSwing();
        this.entityData.set(WORK_STATE, 3);
    }

    /**
     * Paused is always kept as the inverse of active.
     */
    public void setActive(boolean active) {
        this.entityData.set(DATA_ACTIVE, active);
        setPaused(!active);
    }

    /**
     * On the client the field is normally unset, so the synched optional is what gets returned
     * there.
     */
    public BlockPos getCrankPos() {
        if (this.level().isClientSide) {
            return this.entityData.get(DATA_CRANK_POS).orElse(this.crankPos);
        }
        return this.crankPos;
    }

    /**
     * A null position clears the synched optional as well, and any change restarts the work cycle.
     */
    public void setCrankPos(BlockPos pos) {
        this.crankPos = pos;
        this.entityData.set(DATA_CRANK_POS, Optional.ofNullable(pos));
        resetWorkAfterTargetChange();
    }

    public BlockPos getBasinPos() {
        if (this.level().isClientSide) {
            return this.entityData.get(DATA_BASIN_POS).orElse(this.basinPos);
        }
        return this.basinPos;
    }

    public void setBasinPos(BlockPos pos) {
        this.basinPos = pos;
        this.entityData.set(DATA_BASIN_POS, Optional.ofNullable(pos));
        resetWorkAfterTargetChange();
    }

    public BlockPos getWorkplacePos() {
        return this.workplacePos;
    }

    /**
     * A null position clears the field but leaves the current anchor in place.
     */
    public void setWorkplacePos(BlockPos pos) {
        this.workplacePos = pos;
        if (pos != null) setAnchor(pos);
    }

    /**
     * These getters read synched data so the menu and renderer see server values; on the server
     * they equal the fields because every setter writes both.
     */
    public int getUnpurifiedWaterBuckets() {
        return this.entityData.get(DATA_UNPURIFIED_WATER);
    }

    public boolean hasBucket() {
        return this.entityData.get(DATA_HAS_BUCKET);
    }

    public boolean bucketHasWater() {
        return this.entityData.get(DATA_BUCKET_HAS_WATER);
    }

    public int getWorkPhaseOrdinal() {
        return this.entityData.get(DATA_WORK_PHASE);
    }

    public int getWorkPhaseTicks() {
        return this.entityData.get(DATA_WORK_PHASE_TICKS);
    }

    /**
     * Phase checks go through the synched ordinal so they work on the client, where workPhase is
     * never advanced.
     */
    public boolean isCrankingPhase() {
        WorkPhase phase = getSyncedWorkPhase();
        return phase == WorkPhase.OPERATING_CRANK_DOWN
                || phase == WorkPhase.OPERATING_CRANK_UP;
    }

    public boolean isPullingBucketWithStick() {
        return getSyncedWorkPhase() == WorkPhase.PULLING_BUCKET_WITH_STICK;
    }

    public boolean isHandlingBucketAtWell() {
        WorkPhase phase = getSyncedWorkPhase();
        return phase == WorkPhase.TAKING_BUCKET || phase == WorkPhase.HANGING_BUCKET;
    }

    public boolean isDepositingWaterPhase() {
        return getSyncedWorkPhase() == WorkPhase.DEPOSITING_WATER;
    }

    public boolean isCarryingBucketToBasin() {
        return getSyncedWorkPhase() == WorkPhase.GOING_TO_BASIN;
    }

    public boolean isCarryingBucketBackOrToWell() {
        WorkPhase phase = getSyncedWorkPhase();
        return phase == WorkPhase.GOING_TO_CRANK || phase == WorkPhase.RETURNING;
    }

    /**
     * The switch covers every constant, so each phase has its own key.
     */
    public String getWorkPhaseTranslationKey() {
        return switch (getSyncedWorkPhase()) {
            case IDLE -> "screen.intelligentvillagers.water_purifier.phase.idle";
            case GOING_TO_CRANK -> "screen.intelligentvillagers.water_purifier.phase.going_to_well";
            case OPERATING_CRANK_DOWN -> "screen.intelligentvillagers.water_purifier.phase.lowering_bucket";
            case OPERATING_CRANK_UP -> "screen.intelligentvillagers.water_purifier.phase.raising_bucket";
            case COLLECTING_WATER -> "screen.intelligentvillagers.water_purifier.phase.collecting_water";
            case TAKING_BUCKET -> "screen.intelligentvillagers.water_purifier.phase.taking_bucket";
            case GOING_TO_BASIN -> "screen.intelligentvillagers.water_purifier.phase.going_to_basin";
            case DEPOSITING_WATER -> "screen.intelligentvillagers.water_purifier.phase.depositing_water";
            case RETURNING -> "screen.intelligentvillagers.water_purifier.phase.returning";
            case HANGING_BUCKET -> "screen.intelligentvillagers.water_purifier.phase.hanging_bucket";
            case PULLING_BUCKET_WITH_STICK -> "screen.intelligentvillagers.water_purifier.phase.pulling_bucket";
        };
    }

    /**
     * With no bucket the water flag is ignored and the "none" key is used.
     */
    public String getBucketStatusTranslationKey() {
        if (!hasBucket()) {
            return "screen.intelligentvillagers.water_purifier.bucket.none";
        }
        return bucketHasWater()
                ? "screen.intelligentvillagers.water_purifier.bucket.water"
                : "screen.intelligentvillagers.water_purifier.bucket.empty";
    }

    /**
     * Bounds-checks the ordinal; with eleven constants, any value outside 0 to 10 reads as IDLE.
     */
    private WorkPhase getSyncedWorkPhase() {
        int ordinal = this.entityData.get(DATA_WORK_PHASE);
        WorkPhase[] phases = WorkPhase.values();
        return ordinal >= 0 && ordinal < phases.length ? phases[ordinal] : WorkPhase.IDLE;
    }

    private void setHasBucket(boolean value) {
        this.hasBucket = value;
        this.entityData.set(DATA_HAS_BUCKET, value);
    }

    private void setBucketHasWater(boolean value) {
        this.bucketHasWater = value;
        this.entityData.set(DATA_BUCKET_HAS_WATER, value);
    }

    /**
     * The tick counter is reset only on a real change, so setting the current phase again keeps
     * counting. The ordinal is written in every case.
     */
    private void setWorkPhase(WorkPhase phase) {
        if (this.workPhase != phase) {
            this.phaseTicks = 0;
            this.entityData.set(DATA_WORK_PHASE_TICKS, 0);
        }
        this.workPhase = phase;
        this.entityData.set(DATA_WORK_PHASE, phase.ordinal());
    }

    /**
     * Skipped on the client and before the entity's first tick. It clears the cooldown, stops both
     * navigations and sets IDLE, so the next goal tick calls startWork with the new targets.
     */
    private void resetWorkAfterTargetChange() {
        if (this.level().isClientSide || this.tickCount <= 0) return;
        this.cooldown = 0;
        stopSmartNavigation();
        this.getNavigation().stop();
        setWorkPhase(WorkPhase.IDLE);
    }

    /**
     * A water bucket anywhere wins at once. Otherwise an empty bucket sets the carrying flags, and
     * having no bucket clears the flags only while IDLE: during collecting and the pull animation
     * the water flag is set while the bucket still hangs on the crank, and clearing it then would
     * lose that state.
     */
    private void syncCountersFromInventory() {
        SimpleContainer inv = getInventory();
        if (inv == null) return;

        boolean foundEmptyBucket = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;

            if (stack.is(Items.WATER_BUCKET)) {
                setHasBucket(true);
                setBucketHasWater(true);
                return;
            }
            if (stack.is(Items.BUCKET)) {
                foundEmptyBucket = true;
            }
        }

        if (foundEmptyBucket) {
            setHasBucket(true);
            setBucketHasWater(false);
        } else {
            if (this.workPhase == WorkPhase.IDLE) {
                setHasBucket(false);
                setBucketHasWater(false);
            }
        }
    }

    /**
     * Negative levels are stored as 0, both in the field and in the synched copy.
     */
    private void setUnpurifiedWaterBuckets(int value) {
        this.unpurifiedWaterBuckets = Math.max(0, value);
        this.entityData.set(DATA_UNPURIFIED_WATER, this.unpurifiedWaterBuckets);
    }

    /**
     * The basin is read only when its chunk is already loaded; otherwise the last known value is
     * kept.
     */
    private void syncUnpurifiedWaterFromBasin() {
        if (isWorkPositionLoaded(this.basinPos)
                && level().getBlockEntity(this.basinPos) instanceof EvaporationBasinBlockEntity basinEntity) {
            setUnpurifiedWaterBuckets(basinEntity.getWaterLevel());
        }
    }

    /**
     * Gives false for a null, unloaded or non-basin position, and startWork treats all of these as
     * "cannot deposit".
     */
    private boolean canBasinAcceptWater() {
        return isWorkPositionLoaded(this.basinPos)
                && level().getBlockEntity(this.basinPos) instanceof EvaporationBasinBlockEntity basinEntity
                && basinEntity.canAddWater();
    }

    /**
     * For a real crank, the front of its facing is tried first, then its two sides, then its back.
     * An unloaded crank position is returned as is and becomes the navigation target, and a null
     * crank gives the worker's own position.
     */
    private BlockPos getCrankStandPos() {
        if (this.crankPos == null) return blockPosition();
        if (!isWorkPositionLoaded(this.crankPos)) return this.crankPos;

        BlockState state = level().getBlockState(this.crankPos);
        if (state.getBlock() instanceof WellCrankBlock) {
            Direction facing = state.getValue(WellCrankBlock.FACING);
            return findStandSpotNear(
                    this.crankPos,
                    facing,
                    facing.getClockWise(),
                    facing.getCounterClockWise(),
                    facing.getOpposite()
            );
        }

        return findStandSpotNear(this.crankPos, Direction.values());
    }

    /**
     * The basin has no facing, so a fixed order of north, south, east, west is used.
     */
    private BlockPos getBasinStandPos() {
        if (this.basinPos == null) return blockPosition();
        if (!isWorkPositionLoaded(this.basinPos)) return this.basinPos;
        return findStandSpotNear(this.basinPos, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST);
    }

    /**
     * Tries the preferred horizontal directions first, then all four horizontal ones. Repeats are
     * only rechecked. If no neighbour is usable, the target block itself is returned.
     */
    private BlockPos findStandSpotNear(BlockPos target, Direction... preferredDirections) {

        for (Direction direction : preferredDirections) {
            if (direction.getAxis().isVertical()) continue;
            BlockPos candidate = target.relative(direction);
            if (isUsableStandSpot(candidate)) return candidate;
        }

        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = target.relative(direction);
            if (isUsableStandSpot(candidate)) return candidate;
        }
        return target;
    }

    /**
     * A spot is usable when the feet and head blocks are air or replaceable and the block below
     * has a sturdy top face; all three must be in loaded chunks.
     */
    private boolean isUsableStandSpot(BlockPos pos) {
        if (!isWorkPositionLoaded(pos) || !isWorkPositionLoaded(pos.above()) || !isWorkPositionLoaded(pos.below())) {
            return false;
        }

        BlockState feet = level().getBlockState(pos);
        BlockState head = level().getBlockState(pos.above());
        BlockState floor = level().getBlockState(pos.below());

        boolean feetClear = feet.isAir() || feet.canBeReplaced();
        boolean headClear = head.isAir() || head.canBeReplaced();
        boolean hasFloor = floor.isFaceSturdy(level(), pos.below(), Direction.UP);

        return feetClear && headClear && hasFloor;
    }

    /**
     * Chunk coordinates come from an arithmetic shift, which rounds down: x 17 maps to chunk 1 and
     * x -1 to chunk -1. On the client it always gives false.
     */
    private boolean isWorkPositionLoaded(BlockPos pos) {
        if (pos == null || !(level() instanceof ServerLevel serverLevel)) {
            return false;
        }
        return serverLevel.getChunkSource().getChunkNow(
                pos.getX() >> 4,
                pos.getZ() >> 4
        ) != null;
    }

    /**
     * Measures to the block's horizontal centre and its bottom face. With the block at (10, 64,
     * 10) and the entity at (10.5, 64, 11.9), the squared distance is 1.96, which is within 1.45²
     * = 2.1025, so the entity counts as near.
     */
    private boolean isNearWorkSpot(BlockPos pos, double radius) {
        double dx = getX() - (pos.getX() + 0.5);
        double dy = getY() - pos.getY();
        double dz = getZ() - (pos.getZ() + 0.5);
        return dx * dx + dy * dy + dz * dz <= radius * radius;
    }

    /**
     * Looks at a point 0.25 above the block centre and also sets body, head and yaw directly, so
     * the turn happens at once. The minus 90 matches Minecraft's yaw, where 0 faces +Z: a target
     * straight along +Z gives atan2(1, 0) = 90°, so the yaw is 0.
     */
    private void faceTarget(BlockPos pos) {
        Vec3 center = Vec3.atCenterOf(pos);
        this.getLookControl().setLookAt(center.x, center.y + 0.25, center.z);

        double dx = center.x - getX();
        double dz = center.z - getZ();
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        this.setYRot(yaw);
        this.setYHeadRot(yaw);
        this.yBodyRot = yaw;
    }

    /**
     * The flag selects a water bucket or an empty bucket; only the item type is checked, not the
     * count.
     */
    private boolean hasBucketItemInInventory(boolean water) {
        SimpleContainer inv = getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(water ? Items.WATER_BUCKET : Items.BUCKET)) return true;
        }
        return false;
    }

    /**
     * True if any slot is empty, or if a slot holds the same item below its max stack. In vanilla,
     * water buckets stack to 1, so for them only an empty slot counts.
     */
    private boolean canAcceptBucketItem(boolean water) {
        ItemStack bucket = new ItemStack(water ? Items.WATER_BUCKET : Items.BUCKET);
        SimpleContainer inv = getInventory();
        if (inv == null) return false;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack slot = inv.getItem(i);
            if (slot.isEmpty()) return true;
            if (ItemStack.isSameItemSameComponents(slot, bucket) && slot.getCount() < slot.getMaxStackSize()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes one item from the first matching slot and empties the slot when the count reaches
     * zero.
     */
    private boolean consumeBucketItemFromInventory(boolean water) {
        SimpleContainer inv = getInventory();
        if (inv == null) return false;

        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(water ? Items.WATER_BUCKET : Items.BUCKET)) {
                stack.shrink(1);
                if (stack.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
                inv.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Any leftover is dropped at the worker's position and reported as not stored. A null
     * inventory returns the whole stack from the insert, so it is dropped before setChanged could
     * be reached.
     */
    private boolean addBucketItemToInventory(boolean water) {
        ItemStack remaining = insertBucketItemIntoInventory(new ItemStack(water ? Items.WATER_BUCKET : Items.BUCKET));
        if (!remaining.isEmpty()) {
            Containers.dropItemStack(level(), getX(), getY(), getZ(), remaining);
            return false;
        }
        getInventory().setChanged();
        return true;
    }

    /**
     * Works on a copy and returns what did not fit. For example, one bucket offered to a slot
     * holding 15 of a maximum of 16 gives toAdd = 1, the slot becomes 16, and the second pass is
     * skipped.
     */
    private ItemStack insertBucketItemIntoInventory(ItemStack stack) {
        SimpleContainer inv = getInventory();
        if (inv == null || stack.isEmpty()) return stack;

        ItemStack remaining = stack.copy();
        for (int i = 0; i < inv.getContainerSize() && !remaining.isEmpty(); i++) {
            ItemStack slot = inv.getItem(i);
            if (ItemStack.isSameItemSameComponents(slot, remaining) && slot.getCount() < slot.getMaxStackSize()) {
                int toAdd = Math.min(slot.getMaxStackSize() - slot.getCount(), remaining.getCount());
                slot.grow(toAdd);
                remaining.shrink(toAdd);
            }
        }

        // Second pass: remaining items go into empty slots, each holding at most one max stack.
        for (int i = 0; i < inv.getContainerSize() && !remaining.isEmpty(); i++) {
            if (inv.getItem(i).isEmpty()) {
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
     * Replaces the whole first water-bucket slot with a single empty bucket.
     */
    private boolean convertWaterBucketToEmptyBucket() {
        SimpleContainer inv = getInventory();
        if (inv == null) return false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.is(Items.WATER_BUCKET)) {
                inv.setItem(i, new ItemStack(Items.BUCKET));
                inv.setChanged();
                return true;
            }
        }
        return false;
    }

    /**
     * Drives the phase machine. canUse needs a crank, but canContinueToUse does not, so clearing
     * the crank mid-run is instead handled by each handler's null check.
     */
    private class WaterPurifierWorkGoal extends Goal {
        public WaterPurifierWorkGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!isActive()) return false;
            if (isSleepingIV) return false;
            if (isPaused()) return false;
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            if (crankPos == null) return false;
            return true;
        }

        @Override
        public boolean canContinueToUse() {
            if (!isActive() || isSleepingIV) return false;
            if (isPaused()) return false;
            if (shouldStopWorking()) return false;
            if (shouldYieldForNeeds()) return false;
            return true;
        }

        /**
         * Only an IDLE worker picks a fresh cycle, so an interrupted cycle resumes in the phase it
         * was in.
         */
        @Override
        public void start() {
            if (workPhase == WorkPhase.IDLE) {
                startWork();
            }
        }

        /**
         * Leaves phase, cooldown and counters untouched, so a cycle survives interruption by other
         * goals.
         */
        @Override
        public void stop() {
        }

        /**
         * The tick counter advances on every goal tick, even during cooldown. In the two walking
         * phases, navigation is also stepped while waiting out the cooldown.
         */
        @Override
        public void tick() {

            phaseTicks++;
            entityData.set(DATA_WORK_PHASE_TICKS, phaseTicks);

            if (cooldown > 0) {
                cooldown--;
                if (workPhase == WorkPhase.GOING_TO_CRANK || workPhase == WorkPhase.GOING_TO_BASIN) {
                    tickSmartNavigation();
                }
                return;
            }

            // PULLING_BUCKET_WITH_STICK and the others are each dispatched to their own handler
            // once the cooldown reaches zero.
            switch (workPhase) {
                case IDLE -> startWork();
                case GOING_TO_CRANK -> tickGoingToCrank();
                case OPERATING_CRANK_DOWN -> tickOperatingCrankDown();
                case OPERATING_CRANK_UP -> tickOperatingCrankUp();
                case COLLECTING_WATER -> tickCollectingWater();
                case PULLING_BUCKET_WITH_STICK -> tickPullingBucketWithStick();
                case TAKING_BUCKET -> tickTakingBucket();
                case GOING_TO_BASIN -> tickGoingToBasin();
                case DEPOSITING_WATER -> tickDepositingWater();
                case RETURNING -> tickReturning();
                case HANGING_BUCKET -> tickHangingBucket();
            }
        }
    }

    /**
     * Runs only for an inactive, awake worker that has a home and is not within 3 blocks of it.
     */
    private class IdleAtHomeGoal extends Goal {
        public IdleAtHomeGoal() {
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (isActive()) return false;
            if (isSleepingIV) return false;
            BlockPos home = getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }

        @Override
        public boolean canContinueToUse() {
            if (isActive() || isSleepingIV) return false;
            BlockPos home = getHome();
            if (home == null) return false;
            return !blockPosition().closerThan(home, 3.0);
        }

        @Override
        public void start() {
            BlockPos home = getHome();
            if (home != null) {
                smartNavigateToHome(home);
            }
        }

        /**
         * Re-issues the route home whenever smart navigation is not navigating; otherwise it steps
         * the current route.
         */
        @Override
        public void tick() {
            BlockPos home = getHome();
            if (home != null && !getSmartNavigation().isNavigating()) {
                smartNavigateToHome(home);
            } else {
                tickSmartNavigation();
            }
        }

        /**
         * Stops both the routed navigation and smart navigation, so the worker does not keep
         * walking after it reaches home or becomes active.
         */
        @Override
        public void stop() {
            NavigationCommandRouter.stop(WaterPurifierEntity.this);
            stopSmartNavigation();
        }
    }

    /**
     * The bucket is the default tool used by WorkToolAnimator.
     */
    @Override
    protected WorkToolAnimator.ToolKind getDefaultWorkToolKind() {
        return WorkToolAnimator.ToolKind.BUCKET;
    }
}
