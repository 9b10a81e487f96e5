package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.compat.objanim.ObjanimFragmentMassBridge;
import com.fenravan.iv.net.handler.OpenVehicleInventoryC2SHandler;
import com.fenravan.iv.world.drill.DrillCargoSummaryPolicy;
import com.fenravan.iv.world.entity.MinerEntity;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

public class DrillVehicleEntity extends LandVehicleEntity {
    private static final float MAX_DRILL_RPM = 72.0F;

    private static final EntityDataAccessor<Boolean> DATA_DRILL_ENABLED =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_DRILL_RPM =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_DRILL_LOAD =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_DRILL_STATE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> DATA_DRILL_ANGLE =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_FILL =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_MATERIAL_0 =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_MATERIAL_1 =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_MATERIAL_2 =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_SHARES =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_CARGO_REVISION =
            SynchedEntityData.defineId(DrillVehicleEntity.class, EntityDataSerializers.INT);

    private float visualDrillAngle;
    private float visualDrillAngleO;
    private float lastSyncedDrillAngle;
    private boolean visualDrillAngleInitialized;

    private final SimpleContainer drillCargo = new SimpleContainer(54);
    private int drillCargoMutationDepth;
    private boolean drillCargoSummaryDirty;
    @Nullable private transient Object clientCargoHeapCache;

    @Nullable private UUID assignedMinerUuid;
    private boolean drillPowerAvailableThisTick;
    private int openCargoScreenCount;
    private final DrillVehiclePart[] drillParts = createDrillParts();

    private int terrainFrontierCursor;
    private final long[] recentInteriorClearKeys = new long[16];
    private final long[] recentInteriorClearTimes = new long[16];
    private int recentInteriorClearCount;
    private int recentInteriorClearCursor;
    private static final long INTERIOR_CLEAR_MEMORY_TICKS = 20 * 60;

    // ----------------------------------------------------------------
    // Drill state tick
    // ----------------------------------------------------------------

    private void tickAuthoritativeDrillState() {
        // The drill is switched off for lack of power before the speed target is computed. That
        // way the same tick already starts spinning down.
        if (isDrillEnabled() && !drillPowerAvailableThisTick) {
            setDrillEnabled(false);
        }

        float load = getDrillLoad();
        // Target speed drops linearly with load, from 72 rpm at load 0 to 72 * 0.55 = 39.6 rpm at
        // full load 1.0. When disabled the target is 0, so the drill coasts down.
        float targetRpm = isDrillEnabled() ? MAX_DRILL_RPM * (1.0F - 0.45F * load) : 0.0F;
        // Spin-down (3.2 per tick) is faster than spin-up (2.4 per tick). From rest, full speed of
        // 72 is reached in 30 ticks, while stopping from 72 takes 23 ticks.
        float rpm = approach(getDrillRpm(), targetRpm, isDrillEnabled() ? 2.4F : 3.2F);
        // Snaps tiny residual speeds to exactly zero so the state below can report OFF instead of
        // staying in COOLING forever.
        if (rpm < 0.01F) {
            rpm = 0.0F;
        }
        entityData.set(DATA_DRILL_RPM, rpm);

        // The angle advances by 0.3 degrees per rpm each tick and is wrapped to [-180, 180). At 72
        // rpm that is 21.6 degrees per tick.
        float angle = Mth.wrapDegrees(getSyncedDrillAngle() + rpm * 0.3F);
        entityData.set(DATA_DRILL_ANGLE, angle);

        // State order matters: a disabled drill with speed left is COOLING, an enabled one more
        // than 0.5 rpm below target is SPINNING_UP, and anything else is ACTIVE.
        if (!isDrillEnabled()) {
            entityData.set(DATA_DRILL_STATE, rpm > 0.0F ? DrillState.COOLING : DrillState.OFF);
        } else if (rpm + 0.5F < targetRpm) {
            entityData.set(DATA_DRILL_STATE, DrillState.SPINNING_UP);
        } else {
            entityData.set(DATA_DRILL_STATE, DrillState.ACTIVE);
        }
    }

    /**
     * The client keeps its own angle, spun locally from the synced rpm, and only eases toward the
     * server angle when a new value arrives. This keeps the rotation smooth between sync packets.
     */
    private void tickClientDrillInterpolation() {
        float syncedAngle = getSyncedDrillAngle();
        // On the first tick, and after a reload resets the flag, the visual angle jumps straight
        // to the synced angle. Easing from a stale or zero angle would make it visibly swing.
        if (!visualDrillAngleInitialized) {
            visualDrillAngle = syncedAngle;
            visualDrillAngleO = syncedAngle;
            lastSyncedDrillAngle = syncedAngle;
            visualDrillAngleInitialized = true;
            return;
        }

        // The previous value must be stored before any update so that getDrillAngle can
        // interpolate across this tick.
        visualDrillAngleO = visualDrillAngle;

        // A correction is applied only when the synced angle has actually changed, compared with
        // wraparound. Without this check, the error against an unchanged angle would keep dragging
        // the locally spun drill backwards.
        if (Math.abs(Mth.wrapDegrees(syncedAngle - lastSyncedDrillAngle)) > 0.001F) {
            float error = Mth.wrapDegrees(syncedAngle - visualDrillAngle);
            // Each new sync closes 35% of the gap, for example a 20 degree error moves the visual
            // angle by 7 degrees. The gap is taken through wrapDegrees so it always uses the short
            // way round.
            visualDrillAngle = Mth.wrapDegrees(visualDrillAngle + error * 0.35F);
            lastSyncedDrillAngle = syncedAngle;
        }

        visualDrillAngle = Mth.wrapDegrees(visualDrillAngle + getDrillRpm() * 0.3F);
    }

    /**
     * Moves current toward target by at most step and never overshoots. For example, approach(70,
     * 72, 2.4) returns 72.
     */
    private static float approach(float current, float target, float step) {
        if (current < target) {
            return Math.min(current + step, target);
        }
        return Math.max(current - step, target);
    }

    // ----------------------------------------------------------------
    // Drill public API
    // ----------------------------------------------------------------

    public boolean isDrillEnabled() {
        return entityData.get(DATA_DRILL_ENABLED);
    }

    /**
     * Turning the drill off also drops any terrain lease and frontier cleanup progress, so the
     * next start begins its scan from cursor 0.
     */
    public void setDrillEnabled(boolean enabled) {
        entityData.set(DATA_DRILL_ENABLED, enabled);
        if (!enabled) {
            clearBlockedTerrainLease();
            clearTerrainFrontierCleanup();
            terrainFrontierCursor = 0;
        }
    }

    public float getDrillRpm() {
        return entityData.get(DATA_DRILL_RPM);
    }

    public float getDrillLoad() {
        return entityData.get(DATA_DRILL_LOAD);
    }

    public void setDrillLoad(float load) {
        entityData.set(DATA_DRILL_LOAD, Mth.clamp(load, 0.0F, 1.0F));
    }

    public int getDrillState() {
        return entityData.get(DATA_DRILL_STATE);
    }

    public SimpleContainer getDrillCargo() {
        return drillCargo;
    }

    /**
     * Server-only ring buffer of the last 16 cleared positions. A position already present only
     * has its time refreshed. Otherwise the oldest slot, at the cursor, is overwritten.
     */
    public void recordPersistentInteriorClear(long packedBlockPos) {
        if (level().isClientSide) {
            return;
        }
        long now = level().getGameTime();
        for (int i = 0; i < recentInteriorClearCount; i++) {
            if (recentInteriorClearKeys[i] == packedBlockPos) {
                recentInteriorClearTimes[i] = now;
                return;
            }
        }
        int slot = recentInteriorClearCursor;
        recentInteriorClearKeys[slot] = packedBlockPos;
        recentInteriorClearTimes[slot] = now;
        recentInteriorClearCursor = (slot + 1) % recentInteriorClearKeys.length;
        if (recentInteriorClearCount < recentInteriorClearKeys.length) {
            recentInteriorClearCount++;
        }
    }

    /**
     * A clear counts as recent for 1200 ticks. A negative age, which happens if game time went
     * backwards, counts as not recent.
     */
    public boolean wasRecentlyPersistentInteriorClear(long packedBlockPos) {
        if (level().isClientSide) {
            return false;
        }
        long now = level().getGameTime();
        for (int i = 0; i < recentInteriorClearCount; i++) {
            if (recentInteriorClearKeys[i] == packedBlockPos) {
                long age = now - recentInteriorClearTimes[i];
                return age >= 0L && age <= INTERIOR_CLEAR_MEMORY_TICKS;
            }
        }
        return false;
    }

    /**
     * Calls must be paired with endDrillCargoMutation, ideally in try/finally as in
     * readAdditionalSaveData. While the depth is above 0, cargo changes only mark the summary
     * dirty.
     */
    public void beginDrillCargoMutation() {
        if (level().isClientSide || drillCargoMutationDepth >= Integer.MAX_VALUE) {
            return;
        }
        drillCargoMutationDepth++;
    }

    /**
     * The summary is rebuilt once, when the outermost mutation ends, and only if something
     * changed. Extra end calls at depth 0 are ignored.
     */
    public void endDrillCargoMutation() {
        if (level().isClientSide || drillCargoMutationDepth <= 0) {
            return;
        }
        drillCargoMutationDepth--;
        if (drillCargoMutationDepth == 0 && drillCargoSummaryDirty) {
            rebuildDrillCargoSummary();
        }
    }

    private void onDrillCargoChanged() {
        if (level().isClientSide) {
            return;
        }
        drillCargoSummaryDirty = true;
        if (drillCargoMutationDepth == 0) {
            rebuildDrillCargoSummary();
        }
    }

    /**
     * Builds one material id and mass per slot for DrillCargoSummaryPolicy. Empty slots keep id 0
     * and mass 0.
     */
    private void rebuildDrillCargoSummary() {
        drillCargoSummaryDirty = false;
        int fallbackId = BuiltInRegistries.BLOCK.getId(Blocks.GRAVEL);
        int[] materialIds = new int[drillCargo.getContainerSize()];
        long[] exactMassUnits = new long[drillCargo.getContainerSize()];
        int unitsPerBlock = ObjanimFragmentMassBridge.massUnitsPerBlock();
        for (int slot = 0; slot < drillCargo.getContainerSize(); slot++) {
            ItemStack stack = drillCargo.getItem(slot);
            if (!stack.isEmpty()) {
                ObjanimFragmentMassBridge.Measurement fragment =
                        ObjanimFragmentMassBridge.measureCanonicalFragment(stack);
                if (fragment != null) {
                    materialIds[slot] = BuiltInRegistries.BLOCK.getId(fragment.sourceBlock());
                    exactMassUnits[slot] = fragment.massUnits();
                } else {
                    materialIds[slot] = stack.getItem() instanceof BlockItem blockItem
                            ? BuiltInRegistries.BLOCK.getId(blockItem.getBlock())
                            : fallbackId;
                    // Multiplication saturates instead of wrapping, so a huge count or unit size
                    // cannot give a negative mass.
                    exactMassUnits[slot] = DrillCargoSummaryPolicy.saturatedMultiply(
                            Math.max(0, stack.getCount()),
                            unitsPerBlock);
                }
            }
        }
        // Capacity is slots times max stack size times fragment mass. With 54 slots and a 64 stack
        // that is 3456 fragments' worth, and the stack size is clamped to at least 1 so capacity
        // is never 0.
        long capacityMass = DrillCargoSummaryPolicy.saturatedMultiply(
                DrillCargoSummaryPolicy.saturatedMultiply(
                        drillCargo.getContainerSize(),
                        Math.max(1, drillCargo.getMaxStackSize())),
                ObjanimFragmentMassBridge.fragmentMassUnits());
        DrillCargoSummaryPolicy.Summary summary =
                DrillCargoSummaryPolicy.summarize(
                        materialIds, exactMassUnits, fallbackId, capacityMass);
        entityData.set(DATA_CARGO_FILL, summary.fill());
        entityData.set(DATA_CARGO_MATERIAL_0, summary.material0());
        entityData.set(DATA_CARGO_MATERIAL_1, summary.material1());
        entityData.set(DATA_CARGO_MATERIAL_2, summary.material2());
        entityData.set(DATA_CARGO_SHARES, summary.packedShares());
        // Revision is bumped on every rebuild so clients can notice a new summary even when all
        // the other fields came out equal.
        entityData.set(DATA_CARGO_REVISION, entityData.get(DATA_CARGO_REVISION) + 1);
    }

    public int getCargoVisualFill() {
        return entityData.get(DATA_CARGO_FILL);
    }

    public int getCargoVisualMaterial0() {
        return entityData.get(DATA_CARGO_MATERIAL_0);
    }

    public int getCargoVisualMaterial1() {
        return entityData.get(DATA_CARGO_MATERIAL_1);
    }

    public int getCargoVisualMaterial2() {
        return entityData.get(DATA_CARGO_MATERIAL_2);
    }

    public int getCargoVisualShares() {
        return entityData.get(DATA_CARGO_SHARES);
    }

    public int getCargoVisualRevision() {
        return entityData.get(DATA_CARGO_REVISION);
    }

    @Nullable
    public Object getClientCargoHeapCache() {
        return clientCargoHeapCache;
    }

    /**
     * The cache is stored only on the client. On the server the call is ignored and the field
     * stays null.
     */
    public void setClientCargoHeapCache(@Nullable Object cache) {
        if (level().isClientSide) {
            clientCargoHeapCache = cache;
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        clientCargoHeapCache = null;
        super.remove(reason);
    }

    // ----------------------------------------------------------------
    // Miner assignment
    // ----------------------------------------------------------------

    @Nullable
    public UUID getAssignedMinerUuid() {
        return assignedMinerUuid;
    }

    public boolean isAssignedTo(UUID minerUuid) {
        return minerUuid != null && minerUuid.equals(assignedMinerUuid);
    }

    public boolean assignMiner(UUID minerUuid) {
        if (level().isClientSide || minerUuid == null) {
            return false;
        }
        if (assignedMinerUuid == null || assignedMinerUuid.equals(minerUuid)) {
            assignedMinerUuid = minerUuid;
            return true;
        }
        return false;
    }

    /**
     * Unlike assignMiner, this always takes over. It dismounts every riding miner, not only the
     * old one, and resets movement and drill so the new miner starts idle.
     */
    public boolean replaceMinerAssignment(UUID minerUuid) {
        if (level().isClientSide || minerUuid == null) {
            return false;
        }
        // Iterates a copy because stopRiding removes the passenger from the list being looped
        // over.
        for (Entity passenger : List.copyOf(getPassengers())) {
            if (passenger instanceof MinerEntity) {
                passenger.stopRiding();
            }
        }
        assignedMinerUuid = minerUuid;
        setTargetPos(null);
        setInput(false, false, false, false, false, false);
        setDrillEnabled(false);
        return true;
    }

    public boolean clearMinerAssignment(UUID expectedMinerUuid) {
        if (level().isClientSide || expectedMinerUuid == null) {
            return false;
        }
        if (!expectedMinerUuid.equals(assignedMinerUuid)) {
            return false;
        }
        assignedMinerUuid = null;
        // If a player is driving, their controls and drill are left as they are. Only an
        // unattended vehicle is stopped.
        if (!hasPlayerController()) {
            setTargetPos(null);
            setInput(false, false, false, false, false, false);
            setDrillEnabled(false);
        }
        return true;
    }

    public boolean hasPlayerController() {
        for (Entity passenger : getPassengers()) {
            // The second check makes sure the player still regards this entity as their vehicle,
            // not just that they appear in the passenger list.
            if (passenger instanceof ServerPlayer player && player.getVehicle() == this) {
                return true;
            }
        }
        return false;
    }

    public boolean hasOpenCargoScreen() {
        return !level().isClientSide && openCargoScreenCount > 0;
    }

    /**
     * Open and close calls must be paired. The count is clamped at both ends so unpaired calls
     * cannot overflow it or make it negative.
     */
    public void onCargoScreenOpened() {
        if (!level().isClientSide && openCargoScreenCount < Integer.MAX_VALUE) {
            openCargoScreenCount++;
        }
    }

    public void onCargoScreenClosed() {
        if (!level().isClientSide && openCargoScreenCount > 0) {
            openCargoScreenCount--;
        }
    }

    // ----------------------------------------------------------------
    // Fuel access
    // ----------------------------------------------------------------

    InteractionResult interactDrillPartAt(DrillVehiclePart sourcePart, Vec3 worldHit, Player player, InteractionHand hand) {
        if (sourcePart.isFuelAccess()) {
            return interactFuelAccess(sourcePart, player, hand);
        }
        // A hit on another part still opens the tank if it lands within 0.05 blocks of a fuel
        // access part.
        DrillVehiclePart fuelPart = fuelAccessPartAt(worldHit);
        if (fuelPart != null) {
            return interactFuelAccess(fuelPart, player, hand);
        }
        return InteractionResult.PASS;
    }

    @Nullable
    private DrillVehiclePart fuelAccessPartAt(Vec3 worldHit) {
        for (DrillVehiclePart part : drillParts) {
            if (part.isFuelAccess() && part.getBoundingBox().inflate(0.05D).contains(worldHit)) {
                return part;
            }
        }
        return null;
    }

    InteractionResult interactFuelAccess(DrillVehiclePart part, Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // The client reports SUCCESS so the hand swings, and the server decides whether the
        // inventory actually opens.
        if (level().isClientSide) {
            return InteractionResult.SUCCESS;
        }
        if (player instanceof ServerPlayer serverPlayer) {
            OpenVehicleInventoryC2SHandler.OpenResult result =
                    OpenVehicleInventoryC2SHandler.tryOpenInventory(serverPlayer, this, part);
            if (result == OpenVehicleInventoryC2SHandler.OpenResult.OPENED) {
                serverPlayer.displayClientMessage(
                        Component.translatable("message.iv.drill_vehicle.tank_access"),
                        true);
                return InteractionResult.CONSUME;
            }
            if (result == OpenVehicleInventoryC2SHandler.OpenResult.NOT_OWNER) {
                serverPlayer.displayClientMessage(
                        Component.translatable("vehicle.intelligentvillagers.not_owner")
                                .withStyle(ChatFormatting.RED),
                        true);
            }
            return InteractionResult.FAIL;
        }
        return InteractionResult.FAIL;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the owner's interaction evicts the assigned miner and halts the vehicle. The
        // assignment itself is kept.
        if (!level().isClientSide && assignedMinerUuid != null) {
            UUID owner = getOwnerUUID();
            if (owner != null && owner.equals(player.getUUID())) {
                for (Entity passenger : List.copyOf(getPassengers())) {
                    if (passenger instanceof MinerEntity && assignedMinerUuid.equals(passenger.getUUID())) {
                        passenger.stopRiding();
                    }
                }
                setTargetPos(null);
                setInput(false, false, false, false, false, false);
                setDrillEnabled(false);
            }
        }
        return super.interact(player, hand);
    }

    @Override
    public void removePassenger(Entity passenger) {
        // Must be read before super.removePassenger, which takes the passenger out of the list.
        boolean wasPlayerDriver = passenger instanceof Player && getPassengers().contains(passenger);
        super.removePassenger(passenger);
        if (wasPlayerDriver && !level().isClientSide) {
            setInput(false, false, false, false, false, false);
            setTargetPos(null);
            setDrillEnabled(false);
            // Horizontal motion is zeroed but vertical motion is kept, so a vehicle left in the
            // air still falls.
            currentSpeed = 0.0D;
            Vec3 delta = getDeltaMovement();
            setDeltaMovement(0.0D, delta.y, 0.0D);
            clearBlockedTerrainLease();
            clearTerrainFrontierCleanup();
            terrainFrontierCursor = 0;
        }
    }

    // ----------------------------------------------------------------
    // Animation queries
    // ----------------------------------------------------------------

    public Vec3 getDrillHeadWorldPosition() {
        return vehicleLocalToWorld(-7.2D, 2.18D, 0.0D);
    }

    public Vec3 getDrillForwardVector() {
        double yaw = Math.toRadians(getYRot());
        return new Vec3(-Math.sin(yaw), 0.0D, Math.cos(yaw));
    }

    public float getDrillAngle(float partialTick) {
        // On the server, or before the first client tick, the raw synced angle is returned without
        // interpolation.
        if (level().isClientSide && visualDrillAngleInitialized) {
            return Mth.rotLerp(Mth.clamp(partialTick, 0.0F, 1.0F), visualDrillAngleO, visualDrillAngle);
        }
        return getSyncedDrillAngle();
    }

    private float getSyncedDrillAngle() {
        return entityData.get(DATA_DRILL_ANGLE);
    }

    // ----------------------------------------------------------------
    // NBT persistence
    // ----------------------------------------------------------------

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("DrillEnabled", isDrillEnabled());
        tag.putFloat("DrillRpm", getDrillRpm());
        tag.putFloat("DrillLoad", getDrillLoad());
        tag.putInt("DrillState", getDrillState());
        tag.putFloat("DrillAngle", getSyncedDrillAngle());
        if (assignedMinerUuid != null) {
            tag.putUUID("AssignedMiner", assignedMinerUuid);
        }

        ListTag cargo = new ListTag();
        for (int slot = 0; slot < drillCargo.getContainerSize(); slot++) {
            ItemStack stack = drillCargo.getItem(slot);
            if (!stack.isEmpty()) {
                CompoundTag slotTag = new CompoundTag();
                slotTag.putInt("Slot", slot);
                cargo.add(stack.save(level().registryAccess(), slotTag));
            }
        }
        tag.put("DrillCargo", cargo);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("DrillEnabled")) {
            entityData.set(DATA_DRILL_ENABLED, tag.getBoolean("DrillEnabled"));
        }
        if (tag.contains("DrillRpm")) {
            // Loaded values are clamped or wrapped into their valid ranges so a hand-edited save
            // cannot put out-of-range values into synced data.
            entityData.set(DATA_DRILL_RPM, Mth.clamp(tag.getFloat("DrillRpm"), 0.0F, MAX_DRILL_RPM));
        }
        if (tag.contains("DrillLoad")) {
            setDrillLoad(tag.getFloat("DrillLoad"));
        }
        if (tag.contains("DrillState")) {
            entityData.set(DATA_DRILL_STATE, Mth.clamp(tag.getInt("DrillState"), DrillState.OFF, DrillState.COOLING));
        }
        if (tag.contains("DrillAngle")) {
            entityData.set(DATA_DRILL_ANGLE, Mth.wrapDegrees(tag.getFloat("DrillAngle")));
        }
        assignedMinerUuid = tag.hasUUID("AssignedMiner") ? tag.getUUID("AssignedMiner") : null;
        // The whole reload is treated as one mutation, so the summary is rebuilt once rather than
        // once per slot.
        beginDrillCargoMutation();
        try {
            drillCargo.clearContent();
            if (tag.contains("DrillCargo")) {
                ListTag cargo = tag.getList("DrillCargo", 10);
                for (int i = 0; i < cargo.size(); i++) {
                    CompoundTag slotTag = cargo.getCompound(i);
                    int slot = slotTag.getInt("Slot");
                    // Entries with slot numbers outside the 54 slots are skipped, and stacks that
                    // fail to parse become empty.
                    if (slot >= 0 && slot < drillCargo.getContainerSize()) {
                        ItemStack stack = ItemStack.parse(level().registryAccess(), slotTag)
                                .orElse(ItemStack.EMPTY);
                        drillCargo.setItem(slot, stack);
                    }
                }
            }
        } finally {
            endDrillCargoMutation();
        }
        // Forces the client to snap to the loaded angle on its next tick.
        visualDrillAngleInitialized = false;
    }

    /**
     * These values are synced as integers. OFF and COOLING bound the range used when loading a
     * save, so new states must stay between them or that clamp must change.
     */
    private static final class DrillState {
        static final int OFF = 0;
        static final int SPINNING_UP = 1;
        static final int ACTIVE = 2;
        static final int COOLING = 3;

        private DrillState() {
        }
    }
}
