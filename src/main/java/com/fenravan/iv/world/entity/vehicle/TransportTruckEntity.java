/*
 * Drives a marketplace cargo truck. The server side works out visual state each tick (engine,
 * speed, brake, body roll, pitch, suspension, cargo door, reversing) and publishes it through
 * synced entity data. The client smooths that data into paired current and previous fields, which
 * renderers read with partial-tick interpolation. When a delivery target has a truck service
 * stand, movement follows a parking routine: drive to a staging point, turn in place to the
 * stand's yaw, reverse into the spot, then hold there. Stand lookups are cached per logical target
 * and retried on a tick timer.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.economy.MarketplaceVehicleStandFinder;
import com.fenravan.iv.pathfinding.NavigationCommandRouter;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Fields fall into two groups: server-only parking state, and client-only smoothed copies of the
 * synced values, each with a previous-tick partner ending in O.
 */
public class TransportTruckEntity extends AbstractMarketplaceCarrierEntity {
    /**
     * Each accessor is written only in the server branch of tick or in moveToward, and read back
     * on the client in updateClientVisuals and the public getters.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENGINE_RUNNING = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_STEERING = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_WHEEL_ROTATION = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_SPEED = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BRAKE = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BODY_ROLL = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_BODY_PITCH = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_SUSPENSION = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_ENGINE_LOAD = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_CARGO_DOOR = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_REVERSING = SynchedEntityData.defineId(TransportTruckEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Passed to the superclass constructor as the cargo inventory size.
     */
    public static final int CARGO_SLOT_COUNT = 27; // 3 рядки контейнера

    /**
     * Key for the stand cache: a lookup result in cachedParkingStand is reused only while the
     * requested target equals this position.
     */
    @Nullable private BlockPos cachedLogicalTarget;
    @Nullable private MarketplaceVehicleStandFinder.TruckStand cachedParkingStand;
    /**
     * Tick count before which resolveParkingStand will not look up the same target again; 0 means
     * a lookup may run at once.
     */
    private int parkingRetryTick;
    /**
     * Parking step: 0 approach, 1 rotate in place, 2 reverse into the spot; in phase 2, once
     * within 1.1 blocks of the stand, moveToward holds position.
     */
    private int parkingPhase;
    private int parkingManeuverTicks;
    /**
     * Last tick's horizontal speed, used for both the deceleration brake cue and the pitch target.
     */
    private float previousHorizontalSpeed;

    /**
     * Each pair holds this tick's smoothed value and the previous tick's value so getters can
     * interpolate between frames.
     */
    private float clientSteering;
    private float clientSteeringO;
    private float clientWheelRotation;
    private float clientWheelRotationO;
    private float clientSpeed;
    private float clientSpeedO;
    private float clientBrake;
    private float clientBrakeO;
    private float clientBodyRoll;
    private float clientBodyRollO;
    private float clientBodyPitch;
    private float clientBodyPitchO;
    private float clientSuspension;
    private float clientSuspensionO;
    private float clientEngineLoad;
    private float clientEngineLoadO;
    private float clientCargoDoor;
    private float clientCargoDoorO;

    public TransportTruckEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level, CARGO_SLOT_COUNT);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 58.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.30D)
                .add(Attributes.FOLLOW_RANGE, 160.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.78D);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Ground navigation with door use and swimming turned off, so computed paths avoid doors
        // and water.
        var navigation = new GroundPathNavigation(this, level);
        navigation.setCanOpenDoors(false);
        navigation.setCanPassDoors(false);
        navigation.setCanFloat(false);
        return navigation;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The superclass entries are defined first, then this class adds its own accessors with
        // idle defaults.
        super.defineSynchedData(builder);
        builder.define(DATA_ENGINE_RUNNING, false);
        builder.define(DATA_STEERING, 0.0F);
        builder.define(DATA_WHEEL_ROTATION, 0.0F);
        builder.define(DATA_SPEED, 0.0F);
        builder.define(DATA_BRAKE, 0.0F);
        builder.define(DATA_BODY_ROLL, 0.0F);
        builder.define(DATA_BODY_PITCH, 0.0F);
        builder.define(DATA_SUSPENSION, 0.0F);
        builder.define(DATA_ENGINE_LOAD, 0.0F);
        builder.define(DATA_CARGO_DOOR, 0.0F);
        builder.define(DATA_REVERSING, false);
    }

    @Override
    public void tick() {
        super.tick();

        // Clients only animate from synced data and spawn particles; all simulation below runs on
        // the server.
        if (level().isClientSide) {
            updateClientVisuals();
            spawnClientParticles();
            return;
        }

        Vec3 motion = getDeltaMovement();
        float horizontalSpeed = (float) motion.horizontalDistance();
        float signedSpeed = signedForwardSpeed(motion);
        // The engine counts as running while a delivery is in progress, while moving faster than
        // 0.004 blocks per tick, or while loading cargo.
        boolean active = getDeliveryState() != 0
                || horizontalSpeed > 0.004F
                || isLoadingCargo();

        entityData.set(DATA_ENGINE_RUNNING, active);
        // Synced speed eases toward the real speed by 28% per tick; from 0 toward 0.2 it becomes
        // 0.056 after one tick.
        entityData.set(DATA_SPEED, Mth.lerp(0.28F, entityData.get(DATA_SPEED), horizontalSpeed));
        // Reversing is set when the velocity points against the facing direction by more than
        // 0.004.
        entityData.set(DATA_REVERSING, signedSpeed < -0.004F);

        // Wheel spin is 115 degrees per block of travel, signed by direction; at 0.1 blocks per
        // tick the wheels turn 11.5 degrees, wrapped into the -180..180 range.
        if (horizontalSpeed > 0.0015F) {
            float direction = signedSpeed < -0.002F ? -1.0F : 1.0F;
            float rotation = entityData.get(DATA_WHEEL_ROTATION) + direction * horizontalSpeed * 115.0F;
            entityData.set(DATA_WHEEL_ROTATION, Mth.wrapDegrees(rotation));
        }

        // Also writes DATA_STEERING; the returned value feeds roll and engine load below.
        float steering = updateSteeringForPath();
        // 0.24 blocks per tick counts as full speed, so 0.12 gives 0.5.
        float normalizedSpeed = Mth.clamp(horizontalSpeed / 0.24F, 0.0F, 1.0F);
        float deceleration = Math.max(0.0F, previousHorizontalSpeed - horizontalSpeed);
        // Brakes light up when slowing by more than 0.006 per tick or when within 7 blocks of the
        // cached stand; slowing by 0.01 gives 0.35 + 0.38 = 0.73.
        float brakeTarget = active && (deceleration > 0.006F || isNearParkingStand(7.0D))
                ? Mth.clamp(0.35F + deceleration * 38.0F, 0.0F, 1.0F)
                : 0.0F;

        entityData.set(DATA_BRAKE, Mth.lerp(0.24F, entityData.get(DATA_BRAKE), brakeTarget));
        // Idle load is 0.22; at normalized speed 0.5 with no steering the target is 0.22 + 0.35 =
        // 0.57, and load rises faster than it falls.
        float engineTarget = active ? Mth.clamp(0.22F + normalizedSpeed * 0.70F + Math.abs(steering) * 0.08F, 0.0F, 1.0F) : 0.0F;
        entityData.set(DATA_ENGINE_LOAD, Mth.lerp(active ? 0.16F : 0.08F, entityData.get(DATA_ENGINE_LOAD), engineTarget));

        // Body leans opposite the steering, scaled by speed, so a stationary truck never rolls.
        float rollTarget = -steering * normalizedSpeed * 3.8F;
        // Braking tips the nose forward and climbing tips it back, clamped to -2.8..3.4.
        float pitchTarget = Mth.clamp((previousHorizontalSpeed - horizontalSpeed) * 42.0F - (float) motion.y * 8.0F, -2.8F, 3.4F);
        // A sine bob whose rate and size grow with speed, plus a small clamped offset from
        // vertical motion.
        float suspensionTarget = (float) Math.sin(this.tickCount * (0.34F + normalizedSpeed * 0.55F)) * normalizedSpeed * 0.055F
                + Mth.clamp((float) -motion.y * 0.18F, -0.08F, 0.08F);

        entityData.set(DATA_BODY_ROLL, Mth.lerp(0.18F, entityData.get(DATA_BODY_ROLL), rollTarget));
        entityData.set(DATA_BODY_PITCH, Mth.lerp(0.16F, entityData.get(DATA_BODY_PITCH), pitchTarget));
        entityData.set(DATA_SUSPENSION, Mth.lerp(0.30F, entityData.get(DATA_SUSPENSION), suspensionTarget));

        float doorTarget = isLoadingCargo() ? 1.0F : 0.0F;
        // The door moves linearly by 0.055 per tick, so it takes 19 ticks to open fully from
        // closed.
        entityData.set(DATA_CARGO_DOOR, approach(entityData.get(DATA_CARGO_DOOR), doorTarget, 0.055F));

        // Must be stored after all uses above so next tick compares against this tick's speed.
        previousHorizontalSpeed = horizontalSpeed;
    }

    @Override
    protected void moveToward(BlockPos target) {
        // Without a service stand for the target, parking state is cleared and the superclass
        // handles movement.
        MarketplaceVehicleStandFinder.TruckStand serviceStand = resolveParkingStand(target);
        if (serviceStand == null) {
            parkingPhase = 0;
            parkingManeuverTicks = 0;
            super.moveToward(target);
            return;
        }

        BlockPos stand = serviceStand.feetPos();
        BlockPos staging = serviceStand.stagingPos();
        // Distances are squared: 12.25 is 3.5 blocks, 3.24 is 1.8 blocks and 1.21 is 1.1 blocks.
        double standDistance = distanceToSqr(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D);
        // Wrapped to -180..180 so turns always take the shorter way round.
        float yawDifference = Mth.wrapDegrees(serviceStand.preferredYaw() - getYRot());

        // Фаза 0: їхати до staging-точки перед спотом.
        if (parkingPhase == 0 && !staging.equals(stand)) {
            // Used only when the staging point differs from the stand; once within 1.8 blocks the
            // truck stops and falls through to phase 1 in the same call.
            double stagingDistance = distanceToSqr(staging.getX() + 0.5D, staging.getY(), staging.getZ() + 0.5D);
            if (stagingDistance > 3.24D) {
                // Speed steps down with distance: above 16 blocks 1.08, above 10 blocks 0.86,
                // above 6 blocks 0.60, above about 3.46 blocks 0.38, otherwise 0.24.
                double speed = stagingDistance > 256.0D ? 1.08D : stagingDistance > 100.0D ? 0.86D : stagingDistance > 36.0D ? 0.60D : stagingDistance > 12.0D ? 0.38D : 0.24D;
                NavigationCommandRouter.moveToExact(this, staging, speed);
                getLookControl().setLookAt(staging.getX() + 0.5D, staging.getY() + 0.7D, staging.getZ() + 0.5D, 14.0F, 10.0F);
                return;
            }
            NavigationCommandRouter.stop(this);
            parkingPhase = 1;
            parkingManeuverTicks = 0;
        } else if (parkingPhase == 0) {
            // staging якраз на споті — standard approach перед rotate.
            if (standDistance > 12.25D) {
                // Stand tiers: above 14 blocks 0.88, above 8 blocks 0.58, otherwise 0.30; the
                // approach stops 3.5 blocks out to leave room for turning.
                double speed = standDistance > 196.0D ? 0.88D : standDistance > 64.0D ? 0.58D : 0.30D;
                NavigationCommandRouter.moveToExact(this, stand, speed);
                getLookControl().setLookAt(stand.getX() + 0.5D, stand.getY() + 0.7D, stand.getZ() + 0.5D, 12.0F, 10.0F);
                return;
            }
            NavigationCommandRouter.stop(this);
            parkingPhase = 1;
            parkingManeuverTicks = 0;
        }

        // Фаза 1: довертатися на місці до preferredYaw.
        if (parkingPhase == 1) {
            // Navigation is stopped every tick of the turn so no path pushes the truck while it
            // rotates.
            NavigationCommandRouter.stop(this);
            // Horizontal velocity is kept at 42% each tick, letting the truck settle while
            // vertical motion is untouched.
            setDeltaMovement(getDeltaMovement().multiply(0.42D, 1.0D, 0.42D));
            // At most 2.2 degrees per tick, so a 90 degree turn takes about 41 ticks, under the
            // 70-tick limit.
            float yawStep = Mth.clamp(yawDifference, -2.2F, 2.2F);
            this.setYRot(Mth.wrapDegrees(this.getYRot() + yawStep));
            this.yBodyRot = this.getYRot();
            this.yHeadRot = this.getYRot();
            // Full 25 degrees of error maps to steering 1 before the 0.82 clamp; this overrides
            // the value written by tick.
            entityData.set(DATA_STEERING, Mth.clamp(yawDifference / 25.0F, -0.82F, 0.82F));
            parkingManeuverTicks++;
            // Moves on once within 5 degrees and nearly stopped (below 0.08 blocks per tick), or
            // after 70 ticks regardless.
            if ((Math.abs(yawDifference) <= 5.0F && getDeltaMovement().horizontalDistanceSqr() <= 0.0064D)
                    || parkingManeuverTicks > 70) {
                parkingPhase = 2;
                parkingManeuverTicks = 0;
            }
            return;
        }

        // Фаза 2: фінальний reverse-setup у spot.
        if (parkingPhase == 2 && standDistance > 1.21D) {
            // Velocity is set directly rather than through a path, moving straight at the stand
            // centre.
            NavigationCommandRouter.stop(this);
            double tx = stand.getX() + 0.5D - getX();
            double tz = stand.getZ() + 0.5D - getZ();
            double length = Math.sqrt(tx * tx + tz * tz);
            // Creeps slower as it closes: 0.095 beyond 4 blocks, 0.065 beyond 2, then 0.038.
            double reverseSpeed = length > 4.0D ? 0.095D : length > 2.0D ? 0.065D : 0.038D;
            Vec3 current = getDeltaMovement();

            // The length check avoids dividing by zero when already on the centre.
            double desiredX = length > 0.001D ? (tx / length) * reverseSpeed : 0.0D;
            double desiredZ = length > 0.001D ? (tz / length) * reverseSpeed : 0.0D;

            // Blends 34% toward the desired velocity each tick for a gentle start, keeping
            // vertical motion so gravity still applies.
            setDeltaMovement(
                    Mth.lerp(0.34D, current.x, desiredX),
                    current.y,
                    Mth.lerp(0.34D, current.z, desiredZ)
            );
            // Marks the manual velocity change so it is sent to clients.
            this.hasImpulse = true;

            float yawStep = Mth.clamp(yawDifference, -1.25F, 1.25F);
            this.setYRot(Mth.wrapDegrees(this.getYRot() + yawStep));
            this.yBodyRot = this.getYRot();
            this.yHeadRot = this.getYRot();
            // Steering is negated while reversing, so the wheels point the way a reversing vehicle
            // would turn.
            entityData.set(DATA_STEERING, Mth.clamp(-yawDifference / 30.0F, -0.65F, 0.65F));
            entityData.set(DATA_REVERSING, true);

            parkingManeuverTicks++;
            // Blocked after more than 15 ticks: the stand is dropped, and because the target stays
            // the same, resolveParkingStand returns null for 20 ticks so plain movement runs
            // before a fresh lookup.
            if (horizontalCollision && parkingManeuverTicks > 15) {
                setDeltaMovement(Vec3.ZERO);
                cachedParkingStand = null;
                parkingRetryTick = tickCount + 20;
                parkingPhase = 0;
                parkingManeuverTicks = 0;
            }
            return;
        }

        // Утримуємо позицію в spot.
        NavigationCommandRouter.stop(this);
        // Holding in the spot: velocity keeps 25% per tick and yaw keeps correcting by up to 1.5
        // degrees.
        setDeltaMovement(getDeltaMovement().multiply(0.25D, 1.0D, 0.25D));
        float yawStep = Mth.clamp(yawDifference, -1.5F, 1.5F);
        this.setYRot(Mth.wrapDegrees(this.getYRot() + yawStep));
        this.yBodyRot = this.getYRot();
        this.yHeadRot = this.getYRot();
        entityData.set(DATA_STEERING, Mth.clamp(yawDifference / 28.0F, -0.45F, 0.45F));
    }

    @Override
    protected boolean isAtTarget(BlockPos target) {
        // With a stand, arrival means within 1.1 blocks, horizontal speed at most 0.1, and yaw
        // within 9 degrees of the stand's yaw.
        MarketplaceVehicleStandFinder.TruckStand serviceStand = resolveParkingStand(target);
        if (serviceStand == null) {
            return super.isAtTarget(target);
        }

        BlockPos stand = serviceStand.feetPos();
        double distance = distanceToSqr(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D);
        float yawDifference = Math.abs(Mth.wrapDegrees(serviceStand.preferredYaw() - getYRot()));
        return distance <= 1.21D && getDeltaMovement().horizontalDistanceSqr() <= 0.01D && yawDifference <= 9.0F;
    }

    @Nullable
    private MarketplaceVehicleStandFinder.TruckStand resolveParkingStand(BlockPos logicalTarget) {
        // A null target skips caching entirely.
        if (logicalTarget == null) {
            return null;
        }

        boolean sameTarget = cachedLogicalTarget != null && cachedLogicalTarget.equals(logicalTarget);
        // A cached stand for the same target is returned without a new lookup.
        if (sameTarget && cachedParkingStand != null) {
            return cachedParkingStand;
        }
        // During the retry wait a failed target yields null, so callers fall back to default
        // movement.
        if (sameTarget && tickCount < parkingRetryTick) {
            return null;
        }

        // A new target clears parking progress and stops any current path before searching.
        if (!sameTarget) {
            cachedLogicalTarget = logicalTarget.immutable();
            cachedParkingStand = null;
            parkingPhase = 0;
            parkingManeuverTicks = 0;
            NavigationCommandRouter.stop(this);
        }

        // Lookups only run on the server and only when the target's chunk is loaded; a miss or
        // unloaded chunk waits 40 ticks before retrying.
        if (level() instanceof ServerLevel serverLevel && serverLevel.isLoaded(logicalTarget)) {
            cachedParkingStand = MarketplaceVehicleStandFinder.findTruckServiceStand(serverLevel, logicalTarget);
            parkingRetryTick = cachedParkingStand == null ? tickCount + 40 : 0;
            return cachedParkingStand;
        }

        parkingRetryTick = tickCount + 40;
        return null;
    }

    /**
     * Steering comes from the next path node when a path is active, otherwise from the cached
     * stand's yaw.
     */
    private float updateSteeringForPath() {
        float targetSteering = 0.0F;
        var path = getNavigation().getPath();
        if (path != null && !path.isDone()) {
            var next = path.getNextEntityPos(this);
            double dx = next.x - getX();
            double dz = next.z - getZ();
            if (dx * dx + dz * dz > 0.02D) {
                // Converts the atan2 angle to entity yaw: moving toward +Z gives 90 - 90 = 0
                // degrees.
                float targetYaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F;
                float yawDiff = Mth.wrapDegrees(targetYaw - getYRot());
                // 34 degrees of heading error or more gives full lock.
                targetSteering = Mth.clamp(yawDiff / 34.0F, -1.0F, 1.0F);
            }
        } else if (cachedParkingStand != null) {
            float yawDiff = Mth.wrapDegrees(cachedParkingStand.preferredYaw() - getYRot());
            targetSteering = Mth.clamp(yawDiff / 34.0F, -1.0F, 1.0F);
        }

        // Eases 22% toward the target and snaps values under 0.008 to zero so the wheels settle
        // straight.
        float smoothed = Mth.lerp(0.22F, entityData.get(DATA_STEERING), targetSteering);
        if (Math.abs(smoothed) < 0.008F) {
            smoothed = 0.0F;
        }
        entityData.set(DATA_STEERING, smoothed);
        return smoothed;
    }

    /**
     * Compares squared distances, so the radius is squared instead of taking a root.
     */
    private boolean isNearParkingStand(double radius) {
        if (cachedParkingStand == null) {
            return false;
        }
        BlockPos stand = cachedParkingStand.feetPos();
        return distanceToSqr(stand.getX() + 0.5D, stand.getY(), stand.getZ() + 0.5D) <= radius * radius;
    }

    /**
     * Projects velocity onto the facing vector (-sin, cos); facing yaw 0 and moving -0.1 on Z
     * gives -0.1, meaning reversing.
     */
    private float signedForwardSpeed(Vec3 motion) {
        float yaw = this.getYRot() * Mth.DEG_TO_RAD;
        double forwardX = -Mth.sin(yaw);
        double forwardZ = Mth.cos(yaw);
        return (float) (motion.x * forwardX + motion.z * forwardZ);
    }

    /**
     * Previous values are saved before updating so the getters interpolate between the last two
     * client ticks.
     */
    private void updateClientVisuals() {
        clientSteeringO = clientSteering;
        clientWheelRotationO = clientWheelRotation;
        clientSpeedO = clientSpeed;
        clientBrakeO = clientBrake;
        clientBodyRollO = clientBodyRoll;
        clientBodyPitchO = clientBodyPitch;
        clientSuspensionO = clientSuspension;
        clientEngineLoadO = clientEngineLoad;
        clientCargoDoorO = clientCargoDoor;

        clientSteering = Mth.lerp(0.42F, clientSteering, entityData.get(DATA_STEERING));
        // rotLerp follows the short way across the -180/180 wrap, which plain lerp would not.
        clientWheelRotation = Mth.rotLerp(0.52F, clientWheelRotation, entityData.get(DATA_WHEEL_ROTATION));
        clientSpeed = Mth.lerp(0.38F, clientSpeed, entityData.get(DATA_SPEED));
        clientBrake = Mth.lerp(0.42F, clientBrake, entityData.get(DATA_BRAKE));
        clientBodyRoll = Mth.lerp(0.34F, clientBodyRoll, entityData.get(DATA_BODY_ROLL));
        clientBodyPitch = Mth.lerp(0.34F, clientBodyPitch, entityData.get(DATA_BODY_PITCH));
        clientSuspension = Mth.lerp(0.46F, clientSuspension, entityData.get(DATA_SUSPENSION));
        clientEngineLoad = Mth.lerp(0.30F, clientEngineLoad, entityData.get(DATA_ENGINE_LOAD));
        clientCargoDoor = Mth.lerp(0.48F, clientCargoDoor, entityData.get(DATA_CARGO_DOOR));
    }

    private void spawnClientParticles() {
        // Particles come only from a running engine, read from synced data.
        if (!isEngineRunning()) return;

        // Load is floored at 0.15, so an idling engine still smokes; at full load the chance per
        // tick is 18%.
        float load = Math.max(0.15F, getEngineLoad(1.0F));
        if (random.nextFloat() < 0.10F + load * 0.08F) {
            float yaw = this.getYRot() * Mth.DEG_TO_RAD;
            double forwardX = -Mth.sin(yaw);
            double forwardZ = Mth.cos(yaw);
            // A perpendicular unit vector; the exhaust sits 2 blocks behind centre, 1.15 to one
            // side and 2.05 up.
            double rightX = Mth.cos(yaw);
            double rightZ = Mth.sin(yaw);
            double px = this.getX() - forwardX * 2.0D + rightX * 1.15D;
            double pz = this.getZ() - forwardZ * 2.0D + rightZ * 1.15D;
            level().addParticle(ParticleTypes.SMOKE, px, this.getY() + 2.05D, pz, -forwardX * 0.012D, 0.018D + load * 0.015D, -forwardZ * 0.012D);
        }

        // Dust puffs only appear on the ground above visual speed 0.10, with a 12% chance per
        // tick.
        if (onGround() && getVisualSpeed(1.0F) > 0.10F && random.nextFloat() < 0.12F) {
            float yaw = this.getYRot() * Mth.DEG_TO_RAD;
            double forwardX = -Mth.sin(yaw);
            double forwardZ = Mth.cos(yaw);
            double rightX = Mth.cos(yaw);
            double rightZ = Mth.sin(yaw);
            // Picks a random rear wheel side each time.
            double side = random.nextBoolean() ? 1.0D : -1.0D;
            level().addParticle(
                    ParticleTypes.POOF,
                    this.getX() - forwardX * 1.70D + rightX * side * 1.15D,
                    this.getY() + 0.12D,
                    this.getZ() - forwardZ * 1.70D + rightZ * side * 1.15D,
                    -forwardX * 0.025D,
                    0.010D,
                    -forwardZ * 0.025D
            );
        }
    }

    /**
     * Moves toward the target by at most step without overshooting; 0.97 toward 1 with step 0.055
     * gives 1.
     */
    private static float approach(float current, float target, float step) {
        if (current < target) return Math.min(target, current + step);
        return Math.max(target, current - step);
    }

    @Override
    protected void onCarrierHomeChanged(BlockPos home) {
        this.cachedLogicalTarget = null;
        this.cachedParkingStand = null;
        this.parkingRetryTick = 0;
        this.parkingPhase = 0;
        this.parkingManeuverTicks = 0;
    }

    /**
     * Fixed tuning values read by the superclass for tier, path speed, pause length, arrival range
     * (4 blocks) and render distance.
     */
    @Override public int getCarrierTier() { return 2; }
    @Override protected double getNavigationSpeed() { return 0.95D; }
    @Override protected int getInteractionPauseTicks() { return 56; }
    @Override protected double getArrivalDistanceSqr() { return 16.0D; }
    @Override protected double getRenderDistanceBlocks() { return 224.0D; }

    /**
     * The engine and reversing flags read synced data directly; the other getters return
     * client-smoothed values and stay at zero on the server.
     */
    public boolean isEngineRunning() { return entityData.get(DATA_ENGINE_RUNNING); }
    public float getSteering(float partialTick) { return Mth.lerp(partialTick, clientSteeringO, clientSteering); }
    public float getWheelRotation(float partialTick) { return Mth.rotLerp(partialTick, clientWheelRotationO, clientWheelRotation); }
    public float getVisualSpeed(float partialTick) { return Mth.lerp(partialTick, clientSpeedO, clientSpeed); }
    public float getBrakeIntensity(float partialTick) { return Mth.lerp(partialTick, clientBrakeO, clientBrake); }
    public float getBodyRoll(float partialTick) { return Mth.lerp(partialTick, clientBodyRollO, clientBodyRoll); }
    public float getBodyPitch(float partialTick) { return Mth.lerp(partialTick, clientBodyPitchO, clientBodyPitch); }
    public float getSuspensionOffset(float partialTick) { return Mth.lerp(partialTick, clientSuspensionO, clientSuspension); }
    public float getEngineLoad(float partialTick) { return Mth.lerp(partialTick, clientEngineLoadO, clientEngineLoad); }
    public float getCargoDoorProgress(float partialTick) { return Mth.lerp(partialTick, clientCargoDoorO, clientCargoDoor); }
    public boolean isReversing() { return entityData.get(DATA_REVERSING); }
}
