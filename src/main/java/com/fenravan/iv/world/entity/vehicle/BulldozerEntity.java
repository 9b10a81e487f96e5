/*
 * A grading bulldozer land vehicle. When the owner drives it with the blade on, each server tick
 * builds a footprint ahead of the machine at the grade height captured when the blade was switched
 * on, passes it to EarthmovingWorkService, and uses the returned drive mode to cap or stop motion.
 * Work status reaches clients through synced entity data, and the driver gets action-bar messages
 * only when the status changes. A partly applied footprint is held and retried with driving
 * blocked. Destruction runs through an escrow that dismounts passengers and drops stored fragment
 * cargo as items before the inherited destroy runs, retrying on later ticks while cargo is
 * quarantined or a drop is refused.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.compat.objanim.ObjanimSurfaceNetLevelingBridge;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.earthmoving.EarthmovingDriveGovernor;
import com.fenravan.iv.world.earthmoving.EarthmovingGeometry;
import com.fenravan.iv.world.earthmoving.EarthmovingWorkService;
import com.fenravan.iv.world.earthmoving.SurfaceFragmentCargo;
import com.fenravan.iv.world.leveling.LevelingFootprint;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class BulldozerEntity extends LandVehicleEntity {
    public static final float VEHICLE_LENGTH = 6.8F;
    public static final float VEHICLE_WIDTH = 4.6F;
    public static final float VEHICLE_HEIGHT = 2.9F;
    public static final double BLADE_HALF_WIDTH = 2.25D;
    public static final double BLADE_HALF_LENGTH = 0.55D;
    /**
     * Forward distance from the entity position to the blade footprint centre, used both by
     * captureCurrentFootprint and by getBladeFootprintCenter so the worked area and the reported
     * centre agree.
     */
    public static final double BLADE_CENTER_FORWARD = 3.2D;

    private static final EntityDataAccessor<Boolean> DATA_BLADE_ENABLED =
            SynchedEntityData.defineId(BulldozerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_GRADE_CAPTURED =
            SynchedEntityData.defineId(BulldozerEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Grade height captured by toggleBlade, clamped to the level's build range; each footprint
     * uses it as both its centre Y and its target height.
     */
    private static final EntityDataAccessor<Float> DATA_GRADE_Y =
            SynchedEntityData.defineId(BulldozerEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Holds a Status ordinal, which clients read back through getWorkState; it is not saved, and
     * readAdditionalSaveData resets it to IDLE.
     */
    private static final EntityDataAccessor<Integer> DATA_WORK_STATE =
            SynchedEntityData.defineId(BulldozerEntity.class, EntityDataSerializers.INT);

    /**
     * Server-side cargo container whose bridge state is refreshed each server tick and in
     * getFragmentCargo; a quarantined cargo blocks forward grading, fuel use for blade work and
     * the end of destruction escrow.
     */
    private final SurfaceFragmentCargo fragmentCargo = new SurfaceFragmentCargo();
    /**
     * Reset at the start of every consumeSimpleFuel call and set only when power was actually
     * supplied; getLandSpeedLimit and getEnergySpeedFactor read it.
     */
    private boolean earthmovingPowerAvailableThisTick;
    /**
     * Last mode given to applyWorkState; getLandSpeedLimit derives the speed cap from it.
     */
    private EarthmovingDriveGovernor.Mode driveMode = EarthmovingDriveGovernor.Mode.OPEN;
    /**
     * Integer.MIN_VALUE is used as the "nothing reported yet" value, so after a reset the next
     * result is treated as new and may send a message.
     */
    private int lastReportedWorkKey = Integer.MIN_VALUE;
    @Nullable
    private LevelingFootprint heldFootprint;
    /**
     * True from beginDestructionEscrow until every cargo stack has been dropped; it is saved, so a
     * reloaded bulldozer resumes finalisation in tick.
     */
    private boolean destructionEscrowPending;
    /**
     * True only while super.destroyVehicle runs, so re-entrant destroyVehicle or remove calls pass
     * straight through instead of starting another escrow.
     */
    private boolean destructionFinalizing;

    public BulldozerEntity(EntityType<? extends BulldozerEntity> entityType, Level level) {
        super(entityType, level);
        this.maxHealth = 260.0F;
        this.bulletDamageMultiplier = 0.32F;
        this.explosiveDamageMultiplier = 0.72F;
        // Runs after the stat fields are set, so it sees the bulldozer's own maximum health of
        // 260.
        this.initVehicleHealth();
    }

    public BulldozerEntity(Level level) {
        this(ModEntities.BULLDOZER.get(), level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_BLADE_ENABLED, false);
        builder.define(DATA_GRADE_CAPTURED, false);
        builder.define(DATA_GRADE_Y, 0.0F);
        builder.define(DATA_WORK_STATE, EarthmovingWorkService.Status.IDLE.ordinal());
    }

    @Override
    public void tick() {
        // Clearing horizontal motion before super.tick keeps the inherited movement step from
        // carrying the vehicle off a held footprint or away during escrow.
        if (!this.level().isClientSide && (this.heldFootprint != null || this.destructionEscrowPending)) {
            this.stopHorizontalMotion();
        }
        super.tick();
        if (!(this.level() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Bridge state is refreshed before anything below checks quarantine or bridge
        // availability.
        this.fragmentCargo.refreshBridgeState(serverLevel.registryAccess());
        if (this.destructionEscrowPending) {
            this.stopHorizontalMotion();
            // While escrow is pending, each tick only retries the drop of cargo and the destroy,
            // and does no grading.
            this.tryFinalizeDestructionEscrow(serverLevel, this.damageSources().generic());
            return;
        }
        ServerPlayer driver = this.authorizedDriver();
        // Turning the blade off drops any held footprint and reopens driving.
        if (!this.isBladeEnabled()) {
            this.heldFootprint = null;
            this.applyWorkState(EarthmovingWorkService.Status.IDLE, EarthmovingDriveGovernor.Mode.OPEN);
            return;
        }
        // An owner who is not the recorded driver counts as no driver, which blocks driving while
        // the blade is on.
        if (driver == null) {
            this.stopHorizontalMotion();
            this.applyWorkState(EarthmovingWorkService.Status.IDLE, EarthmovingDriveGovernor.Mode.BLOCKED);
            return;
        }
        boolean retryingHeldFootprint = this.heldFootprint != null;
        // A retry reuses the stored footprint instead of capturing a new one, so the same area is
        // worked even if the vehicle has turned since.
        LevelingFootprint footprint = retryingHeldFootprint ? this.heldFootprint : this.captureCurrentFootprint();
        EarthmovingWorkService.Result result = EarthmovingWorkService.tick(
                serverLevel,
                this,
                driver,
                footprint);
        // Starts from the service's mode; the branches below can only tighten it to BLOCKED.
        EarthmovingDriveGovernor.Mode effectiveMode = result.driveMode();
        if (result.apiStatus() == 3
                && result.changed()) {
            // Partly applied under the mass limit: hold this footprint and block driving so the
            // next tick retries the same selection.
            if (this.heldFootprint == null) {
                this.heldFootprint = footprint;
            }
            effectiveMode = EarthmovingDriveGovernor.Mode.BLOCKED;
        } else if (retryingHeldFootprint) {
            if (result.apiStatus() == 1) {
                this.heldFootprint = null;
            } else if (result.apiStatus() == 2
                    || result.apiStatus() == 3
                    || result.apiStatus() == 6
                    || result.apiStatus() == 4
                    || result.status() == EarthmovingWorkService.Status.UNPOWERED
                    || result.status() == EarthmovingWorkService.Status.IDLE) {
                // Transient or unpowered outcomes keep the held footprint and keep driving blocked.
                effectiveMode = EarthmovingDriveGovernor.Mode.BLOCKED;
            } else {
                this.heldFootprint = null;
            }
        }
        // Feedback is sent before the new state and speed cap are applied.
        this.publishWorkFeedback(driver, result);
        this.applyWorkState(result.status(), effectiveMode);
    }

    private LevelingFootprint captureCurrentFootprint() {
        Vec3 forwardVector = this.getLevelingForwardVector();
        // Argument order is x, grade Y, z, forward x, forward z, grade Y as target height, then
        // the blade offset; the forward vector comes from yaw only.
        return LevelingFootprint.capture(
                this.getX(),
                this.getGradeY(),
                this.getZ(),
                forwardVector.x,
                forwardVector.z,
                this.getGradeY(),
                BLADE_CENTER_FORWARD);
    }

    private void publishWorkFeedback(ServerPlayer driver, EarthmovingWorkService.Result result) {
        int status = result.apiStatus();
        // Combines status and API code into one key, for example ordinal 2 with apiStatus 5 gives
        // 69, so a message is sent only when either part changes. A result matching none of the
        // branches still updates the key.
        int workKey = result.status().ordinal() * 32 + status;
        if (workKey == this.lastReportedWorkKey) {
            return;
        }
        this.lastReportedWorkKey = workKey;
        if (result.status() == EarthmovingWorkService.Status.API_UNAVAILABLE) {
            driver.displayClientMessage(
                    Component.translatable("message.iv.bulldozer.api_unavailable"),
                    true);
        } else if (result.status() == EarthmovingWorkService.Status.UNPOWERED) {
            driver.displayClientMessage(
                    Component.translatable("message.intelligentvillagers.vehicle.out_of_fuel"),
                    true);
        } else if (status == 5) {
            driver.displayClientMessage(
                    Component.translatable("message.iv.bulldozer.protected"),
                    true);
        } else if (status == 3
                && !result.changed()) {
            driver.displayClientMessage(
                    Component.translatable("message.iv.bulldozer.mass_limited"),
                    true);
        }
    }

    private void applyWorkState(
            EarthmovingWorkService.Status status,
            EarthmovingDriveGovernor.Mode mode) {
        this.driveMode = mode;
        int state = status.ordinal();
        // Writing only on change keeps the synced value from being marked dirty every tick.
        if (this.entityData.get(DATA_WORK_STATE) != state) {
            this.entityData.set(DATA_WORK_STATE, state);
        }
        double limit = EarthmovingDriveGovernor.speedLimit(mode);
        // Blocking modes zero motion outright. Otherwise speed above the limit is clipped, keeping
        // its sign. For example, a limit of 0.045 turns currentSpeed -0.1 into -0.045, and a delta
        // of (0.06, y, 0.08) with horizontal length 0.1 is scaled by 0.45 to (0.027, y, 0.036).
        if (EarthmovingDriveGovernor.stopsImmediately(mode)) {
            this.stopHorizontalMotion();
        } else if (Math.abs(this.currentSpeed) > limit) {
            this.currentSpeed = Math.copySign(limit, this.currentSpeed);
            Vec3 delta = this.getDeltaMovement();
            double horizontal = Math.sqrt(delta.x * delta.x + delta.z * delta.z);
            // The second test keeps the division away from a zero length.
            if (horizontal > limit && horizontal > 1.0E-9D) {
                double scale = limit / horizontal;
                this.setDeltaMovement(delta.x * scale, delta.y, delta.z * scale);
            }
        }
    }

    private void stopHorizontalMotion() {
        this.currentSpeed = 0.0D;
        Vec3 delta = this.getDeltaMovement();
        // Vertical motion is kept so the vehicle still falls or settles while stopped.
        this.setDeltaMovement(0.0D, delta.y, 0.0D);
    }

    @Override
    protected double getBaseSpeed() {
        return 0.16D;
    }

    @Override
    protected double getLandSpeedLimit() {
        // Forward grading needs power this tick, the leveling bridge and unquarantined cargo,
        // and is capped at a slow working speed.
        if (this.heldFootprint != null || this.destructionEscrowPending) {
            return 0.0D;
        }
        // Only forward-only driving with the blade on is graded work and is capped at 0.045 or the
        // mode limit, whichever is lower; reversing or driving without the blade uses the mode
        // limit alone.
        if (this.isBladeEnabled() && this.forward && !this.backward) {
            if (!this.earthmovingPowerAvailableThisTick
                    || !ObjanimSurfaceNetLevelingBridge.isAvailable()
                    || this.fragmentCargo.isQuarantined()) {
                return 0.0D;
            }
            return Math.min(
                    EarthmovingDriveGovernor.speedLimit(this.driveMode),
                    0.045D);
        }
        return EarthmovingDriveGovernor.speedLimit(this.driveMode);
    }

    @Override
    protected double getTurnSpeed() {
        return 0.9D;
    }

    @Override
    protected double getAcceleration() {
        return 0.012D;
    }

    @Override
    protected double getCoastingFriction() {
        return 0.80D;
    }

    @Override
    protected boolean usesYawOnlySteering() {
        return true;
    }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[] {VEHICLE_LENGTH, VEHICLE_WIDTH, VEHICLE_HEIGHT};
    }

    @Override
    protected float getSpawnedVehicleDimensionsYawOffset() {
        return 90.0F;
    }

    @Override
    public double getMountedYOffset() {
        return 2.18D;
    }

    @Override
    protected void consumeSimpleFuel() {
        // Cleared first, so every early return below leaves the bulldozer unpowered for this tick.
        this.earthmovingPowerAvailableThisTick = false;
        // No fuel is burned while destruction escrow is pending.
        if (this.destructionEscrowPending) {
            return;
        }
        // Non-simple vehicles use the inherited energy path; power follows its speed factor.
        if (!this.isSimpleVehicle) {
            super.consumeSimpleFuel();
            this.earthmovingPowerAvailableThisTick = this.getEnergySpeedFactor() > 0.0D;
            return;
        }
        // Blade work needs the blade on, forward-only input with a captured grade, and the owner
        // driving.
        boolean activeBlade = this.isBladeEnabled()
                && this.hasForwardLevelingIntent()
                && this.authorizedDriver() != null;
        // Blade work that the bridge or cargo cannot support stops the vehicle without burning
        // fuel.
        if (activeBlade
                && (!ObjanimSurfaceNetLevelingBridge.isAvailable()
                    || this.fragmentCargo.isQuarantined())) {
            this.stopHorizontalMotion();
            return;
        }
        // An idle bulldozer with no blade work burns nothing and stays unpowered.
        if (!this.isMoving() && !activeBlade) {
            return;
        }
        // An empty tank that cannot be refilled from the inventory stops the vehicle; otherwise
        // each call burns one unit.
        if (this.simpleFuel <= 0 && !this.tryConsumeFuelFromInventory()) {
            this.stopHorizontalMotion();
            return;
        }
        this.setSimpleFuelAmount(this.simpleFuel - 1);
        this.earthmovingPowerAvailableThisTick = true;
    }

    @Override
    protected double getEnergySpeedFactor() {
        if (this.isSimpleVehicle) {
            // Simple vehicles run at full or zero speed, depending only on whether this tick's
            // fuel was burned.
            return this.earthmovingPowerAvailableThisTick ? 1.0D : 0.0D;
        }
        return super.getEnergySpeedFactor();
    }

    public boolean isBladeEnabled() {
        return this.entityData.get(DATA_BLADE_ENABLED);
    }

    public boolean hasCapturedGrade() {
        return this.entityData.get(DATA_GRADE_CAPTURED);
    }

    public double getGradeY() {
        return this.entityData.get(DATA_GRADE_Y);
    }

    public int getWorkState() {
        return this.entityData.get(DATA_WORK_STATE);
    }

    public SurfaceFragmentCargo getFragmentCargo() {
        // Refreshing on the server before returning lets callers see the current quarantine state.
        if (!this.level().isClientSide) {
            this.fragmentCargo.refreshBridgeState(this.level().registryAccess());
        }
        return this.fragmentCargo;
    }

    public boolean isEarthmovingPowerAvailableThisTick() {
        return this.earthmovingPowerAvailableThisTick;
    }

    public boolean hasForwardLevelingIntent() {
        // Also requires a captured grade, so forward input alone never counts as leveling until
        // the blade has been enabled at least once.
        return this.forward && !this.backward && this.hasCapturedGrade();
    }

    public Vec3 getLevelingForwardVector() {
        EarthmovingGeometry.Horizontal forwardVector =
                EarthmovingGeometry.forward(this.getYRot());
        return new Vec3(forwardVector.x(), 0.0D, forwardVector.z());
    }

    public Vec3 getBladeFootprintCenter() {
        EarthmovingGeometry.Horizontal center =
                EarthmovingGeometry.footprintCenter(
                        this.getX(), this.getZ(), this.getYRot(), BLADE_CENTER_FORWARD);
        // The centre sits at grade height, not at the entity's current Y.
        return new Vec3(center.x(), this.getGradeY(), center.z());
    }

    public boolean toggleBlade(ServerPlayer player) {
        // Only the owner, riding as a passenger, can toggle the blade on the server; any other
        // call returns the current state unchanged.
        if (player == null || this.level().isClientSide
                || player.getVehicle() != this
                || !this.getPassengers().contains(player)
                || this.getOwnerUUID() == null
                || !this.isOwnedBy(player.getUUID())) {
            return this.isBladeEnabled();
        }
        boolean enabled = !this.isBladeEnabled();
        if (enabled) {
            // For example, a bulldozer at Y 400 in a level whose maximum build height is 320
            // captures a grade of 320.
            float captured = (float) Mth.clamp(
                    this.getY(),
                    this.level().getMinBuildHeight(),
                    this.level().getMaxBuildHeight());
            this.entityData.set(DATA_GRADE_Y, captured);
            this.entityData.set(DATA_GRADE_CAPTURED, true);
        }
        this.entityData.set(DATA_BLADE_ENABLED, enabled);
        // Disabling keeps the captured grade but clears the hold and resets the report key, so
        // re-enabling reports its first status afresh.
        if (!enabled) {
            this.heldFootprint = null;
            this.lastReportedWorkKey = Integer.MIN_VALUE;
            this.applyWorkState(EarthmovingWorkService.Status.IDLE, EarthmovingDriveGovernor.Mode.OPEN);
        }
        return enabled;
    }

    public void prepareForInventoryAccess() {
        if (this.level().isClientSide) {
            return;
        }
        // Blade off, inputs cleared and motion stopped; the captured grade is left as it was.
        this.entityData.set(DATA_BLADE_ENABLED, false);
        this.heldFootprint = null;
        this.lastReportedWorkKey = Integer.MIN_VALUE;
        this.setInput(false, false, false, false, false, false);
        this.stopHorizontalMotion();
        this.applyWorkState(EarthmovingWorkService.Status.IDLE, EarthmovingDriveGovernor.Mode.OPEN);
    }

    @Nullable
    private ServerPlayer authorizedDriver() {
        if (this.destructionEscrowPending) {
            return null;
        }
        UUID owner = this.getOwnerUUID();
        if (owner == null || this.driverUUID == null || !owner.equals(this.driverUUID)) {
            return null;
        }
        for (Entity passenger : this.getPassengers()) {
            if (passenger instanceof ServerPlayer player
                    && passenger.getVehicle() == this
                    && owner.equals(player.getUUID())) {
                return player;
            }
        }
        return null;
    }

    @Override
    public void removePassenger(Entity passenger) {
        // Membership is checked before super removes the passenger, since afterwards it can no
        // longer be told whether the player was aboard.
        boolean wasPlayerDriver = passenger instanceof Player && this.getPassengers().contains(passenger);
        super.removePassenger(passenger);
        if (wasPlayerDriver && !this.level().isClientSide) {
            this.setInput(false, false, false, false, false, false);
            this.setTargetPos(null);
            this.stopHorizontalMotion();
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("BulldozerBladeEnabled", this.isBladeEnabled());
        tag.putBoolean("BulldozerGradeCaptured", this.hasCapturedGrade());
        tag.putFloat("BulldozerGradeY", (float) this.getGradeY());
        tag.put("BulldozerFragmentCargo", this.fragmentCargo.saveCargo(this.level().registryAccess()));
        tag.putBoolean("BulldozerDestructionEscrowPending", this.destructionEscrowPending);
        // The held footprint is stored as its six fields; no tag means no hold after loading.
        if (this.heldFootprint != null) {
            CompoundTag footprint = new CompoundTag();
            footprint.putDouble("CenterX", this.heldFootprint.centerX());
            footprint.putDouble("CenterY", this.heldFootprint.centerY());
            footprint.putDouble("CenterZ", this.heldFootprint.centerZ());
            footprint.putDouble("ForwardX", this.heldFootprint.forwardX());
            footprint.putDouble("ForwardZ", this.heldFootprint.forwardZ());
            footprint.putDouble("TargetHeight", this.heldFootprint.targetHeight());
            tag.put("BulldozerHeldFootprint", footprint);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        boolean captured = tag.getBoolean("BulldozerGradeCaptured");
        // A missing grade falls back to the current Y; a non-finite one also clears the captured
        // flag.
        float grade = tag.contains("BulldozerGradeY") ? tag.getFloat("BulldozerGradeY") : (float) this.getY();
        if (!Float.isFinite(grade)) {
            captured = false;
            grade = (float) this.getY();
        }
        this.entityData.set(DATA_GRADE_CAPTURED, captured);
        this.entityData.set(DATA_GRADE_Y, grade);
        // The blade can only load as enabled if a grade was captured.
        this.entityData.set(DATA_BLADE_ENABLED, captured && tag.getBoolean("BulldozerBladeEnabled"));
        this.entityData.set(DATA_WORK_STATE, EarthmovingWorkService.Status.IDLE.ordinal());
        this.fragmentCargo.loadSavedCargo(tag.get("BulldozerFragmentCargo"), this.level().registryAccess());
        this.destructionEscrowPending = tag.getBoolean("BulldozerDestructionEscrowPending");
        this.heldFootprint = null;
        if (tag.contains("BulldozerHeldFootprint", net.minecraft.nbt.Tag.TAG_COMPOUND)) {
            CompoundTag footprint = tag.getCompound("BulldozerHeldFootprint");
            LevelingFootprint restored = new LevelingFootprint(
                    footprint.getDouble("CenterX"),
                    footprint.getDouble("CenterY"),
                    footprint.getDouble("CenterZ"),
                    footprint.getDouble("ForwardX"),
                    footprint.getDouble("ForwardZ"),
                    footprint.getDouble("TargetHeight"));
            // A restored hold is kept only if the footprint is valid and the blade loaded as
            // enabled.
            if (restored.isValid() && this.isBladeEnabled()) {
                this.heldFootprint = restored;
            }
        }
    }

    @Override
    protected void destroyVehicle(DamageSource source) {
        // Re-entrant calls from finalisation are ignored here; if finalising cannot finish now,
        // tick retries it.
        if (this.level().isClientSide || this.isRemoved() || this.destructionFinalizing) {
            return;
        }
        this.beginDestructionEscrow();
        if (this.level() instanceof ServerLevel serverLevel) {
            this.tryFinalizeDestructionEscrow(serverLevel, source);
        }
    }

    private void beginDestructionEscrow() {
        this.destructionEscrowPending = true;
        this.heldFootprint = null;
        this.entityData.set(DATA_BLADE_ENABLED, false);
        this.setInput(false, false, false, false, false, false);
        this.stopHorizontalMotion();
        // Iterates over a copy because stopRiding changes the passenger list during the loop.
        for (Entity passenger : List.copyOf(this.getPassengers())) {
            passenger.stopRiding();
        }
        this.driverUUID = null;
    }

    private void tryFinalizeDestructionEscrow(ServerLevel level, DamageSource source) {
        this.fragmentCargo.refreshBridgeState(level.registryAccess());
        // Quarantined cargo stays aboard; destruction waits until it can be delivered.
        if (this.fragmentCargo.isQuarantined()) {
            return;
        }
        // Drop each stored stack; if a drop is refused, the remaining cargo stays for a later attempt.
        for (int slot = 0; slot < this.fragmentCargo.getContainerSize(); slot++) {
            ItemStack stored = this.fragmentCargo.getItem(slot);
            if (stored.isEmpty()) {
                continue;
            }
            // Drops a copy, so the slot keeps its stack until the world accepts the item entity;
            // only then is the slot cleared.
            ItemStack delivered = stored.copy();
            ItemEntity drop = new ItemEntity(
                    level, this.getX(), this.getY() + 1.0D, this.getZ(), delivered);
            drop.setDefaultPickUpDelay();
            drop.setInvulnerable(true);
            if (!level.addFreshEntity(drop)) {
                return;
            }
            this.fragmentCargo.setItem(slot, ItemStack.EMPTY);
        }
        // The escrow ends before the inherited destroy. The finalising flag lets any re-entrant
        // remove or destroyVehicle pass through, and finally resets it even if super throws.
        this.destructionEscrowPending = false;
        this.destructionFinalizing = true;
        try {
            super.destroyVehicle(source);
        } finally {
            this.destructionFinalizing = false;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Client-side calls, reasons that do not destroy, calls during finalisation and already
        // removed entities get a plain removal.
        if (this.level().isClientSide || !reason.shouldDestroy()
                || this.destructionFinalizing || this.isRemoved()) {
            super.remove(reason);
            return;
        }
        // With no escrow pending and empty, unquarantined cargo, there is nothing to deliver, so
        // it is removed directly.
        if (!this.destructionEscrowPending
                && !this.fragmentCargo.isQuarantined()
                && this.fragmentCargo.isEmpty()) {
            super.remove(reason);
            return;
        }
        // Otherwise the removal is replaced by the escrow path, and super.remove is not called
        // here.
        this.beginDestructionEscrow();
        if (this.level() instanceof ServerLevel serverLevel) {
            this.tryFinalizeDestructionEscrow(serverLevel, this.damageSources().generic());
        }
    }
}
