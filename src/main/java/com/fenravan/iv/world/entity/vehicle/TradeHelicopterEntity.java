/*
 * Flies a marketplace carrier on the server and animates it on the client. On the server, tick
 * eases the synced rotor, ramp, phase and attitude values, and moveToward steers by setting
 * velocity directly. moveToward picks a flight phase from the horizontal distance to a cached
 * landing site, then derives altitude, speed, yaw, pitch and roll from that phase.
 * ensureLandingSite fills the site cache and keeps the departure and final-approach flags in step
 * with it, and onCarrierHomeChanged clears all of them. On the client, tick copies the synced
 * values into previous/current pairs that the partial-tick getters interpolate, and it spawns
 * rotor-wash particles.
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
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Marketplace carrier helicopter. It spools up before moving, climbs
 * vertically, flies a terrain-aware path to the resolved landing site and then
 * either lands for the cargo ramp or hovers for service.
 */
public class TradeHelicopterEntity extends AbstractMarketplaceCarrierEntity {
    /**
     * The numeric order of the phases matters, because moveToward compares with <= PHASE_APPROACH
     * and >= PHASE_FINAL.
     */
    public static final int PHASE_PARKED = 0;
    public static final int PHASE_SPOOLING = 1;
    public static final int PHASE_TAKEOFF = 2;
    public static final int PHASE_CRUISE = 3;
    public static final int PHASE_APPROACH = 4;
    public static final int PHASE_FINAL = 5;
    public static final int PHASE_LANDING = 6;
    public static final int PHASE_SERVICE = 7;

    /**
     * These synced values are written only in server-side code paths, and the client reads them
     * through updateClientVisuals and the public getters.
     */
    private static final EntityDataAccessor<Boolean> DATA_ENGINES_RUNNING =
            SynchedEntityData.defineId(TradeHelicopterEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Float> DATA_ROTOR_SPEED =
            SynchedEntityData.defineId(TradeHelicopterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_RAMP_PROGRESS =
            SynchedEntityData.defineId(TradeHelicopterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_PITCH =
            SynchedEntityData.defineId(TradeHelicopterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_FLIGHT_ROLL =
            SynchedEntityData.defineId(TradeHelicopterEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_FLIGHT_PHASE =
            SynchedEntityData.defineId(TradeHelicopterEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_HOVER_SERVICE =
            SynchedEntityData.defineId(TradeHelicopterEntity.class, EntityDataSerializers.BOOLEAN);

    public static final int CARGO_SLOTS = 54;

    /**
     * Key for the landing-site cache: a different logical target invalidates cachedLandingSite.
     */
    @Nullable private BlockPos cachedLogicalTarget;
    @Nullable private MarketplaceVehicleStandFinder.LandingSite cachedLandingSite;
    /**
     * Tick after which a hovering (non-grounded) site is looked up again; grounded sites are never
     * looked up again for the same target.
     */
    private int landingSiteRetryTick;
    /**
     * Stays true until the climb-out for the current target is finished; a new target or home
     * re-arms it.
     */
    private boolean verticalDepartureRequired = true;
    /**
     * Set once the helicopter reaches the approach gate, or the gate's block isn't loaded; after
     * that it flies straight to touchdown.
     */
    private boolean finalApproachEstablished;

    /**
     * Client-only values; each O field holds the previous tick's value, so rendering can
     * interpolate by partial tick.
     */
    private float clientRotorAngle;
    private float clientRotorAngleO;
    private float clientRamp;
    private float clientRampO;
    private float clientFlightPitch;
    private float clientFlightPitchO;
    private float clientFlightRoll;
    private float clientFlightRollO;

    public TradeHelicopterEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level, CARGO_SLOTS);
        // Gravity is off here, and tick and moveToward switch it off again, so altitude comes only
        // from the velocity that moveToward sets.
        this.moveControl = new FlyingMoveControl(this, 30, true);
        this.setNoGravity(true);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 110.0D)
                .add(Attributes.MOVEMENT_SPEED, 0.38D)
                .add(Attributes.FLYING_SPEED, 0.62D)
                .add(Attributes.FOLLOW_RANGE, 320.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.92D);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_ENGINES_RUNNING, false);
        builder.define(DATA_ROTOR_SPEED, 0.0f);
        builder.define(DATA_RAMP_PROGRESS, 0.0f);
        builder.define(DATA_FLIGHT_PITCH, 0.0f);
        builder.define(DATA_FLIGHT_ROLL, 0.0f);
        builder.define(DATA_FLIGHT_PHASE, PHASE_PARKED);
        builder.define(DATA_HOVER_SERVICE, false);
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // moveToward stops this navigation on every call, so it isn't used to follow paths while
        // flying to a target.
        FlyingPathNavigation navigation = new FlyingPathNavigation(this, level);
        navigation.setCanOpenDoors(false);
        navigation.setCanFloat(true);
        return navigation;
    }

    @Override
    public void tick() {
        this.setNoGravity(true);
        super.tick();
        if (level().isClientSide) {
            updateClientVisuals();
            spawnRotorWashParticles();
            return;
        }

        float horizontalSpeed = (float) getDeltaMovement().horizontalDistance();
        // The mission counts as active while a delivery state is set, cargo is loading, or motion
        // exceeds 0.01 on either axis; this lets residual drift keep the rotor up until it is
        // damped out.
        boolean missionActive = getDeliveryState() != 0
                || horizontalSpeed > 0.01f
                || Math.abs(getDeltaMovement().y) > 0.01D
                || isLoadingCargo();

        // Rotor speed is synced and eases toward its target instead of jumping.
        float rotorTarget;
        if (missionActive && isLoadingCargo()) {
            rotorTarget = 0.78f;
        } else if (missionActive) {
            rotorTarget = 1.0f;
        } else {
            rotorTarget = 0.0f;
        }
        // The rotor spools up at 0.018 per tick and spins down at 0.010. From rest it passes
        // moveToward's 0.72 threshold after about 40 ticks and reaches 1.0 after 56.
        float rotor = approach(getRotorSpeed(), rotorTarget, rotorTarget > getRotorSpeed() ? 0.018f : 0.010f);
        entityData.set(DATA_ROTOR_SPEED, rotor);
        // The engines flag lags the mission: spinning down from 1.0 at 0.010 per tick, the rotor
        // drops below 0.08 only after about 92 ticks.
        entityData.set(DATA_ENGINES_RUNNING, rotor > 0.08f || missionActive);

        // The ramp lowers only for loading at a grounded site, not during hover service. At 0.035
        // per tick it fully opens in about 29 ticks.
        float rampTarget = isLoadingCargo() && !isHoverService() ? 1.0f : 0.0f;
        entityData.set(DATA_RAMP_PROGRESS, approach(entityData.get(DATA_RAMP_PROGRESS), rampTarget, 0.035f));

        // Only loading and idle set the phase here; during an active flight the phase moveToward
        // wrote is left alone.
        if (isLoadingCargo()) {
            entityData.set(DATA_FLIGHT_PHASE, PHASE_SERVICE);
            updateAttitude(0.0f, 0.0f, 0.16f);
        } else if (!missionActive) {
            entityData.set(DATA_FLIGHT_PHASE, PHASE_PARKED);
            updateAttitude(0.0f, 0.0f, 0.12f);
            // Scaling by 0.55 each tick damps leftover drift, which ends missionActive once the
            // speed falls under 0.01.
            setDeltaMovement(getDeltaMovement().scale(0.55D));
        }
    }

    @Override
    protected void moveToward(BlockPos logicalTarget) {
        setNoGravity(true);
        getNavigation().stop();
        // The site is resolved before the spool check, so the hover-service flag is correct even
        // while the rotor is still spinning up.
        ensureLandingSite(logicalTarget);

        // Hold position and damp motion until the rotor has spooled up.
        float rotor = entityData.get(DATA_ROTOR_SPEED);
        if (rotor < 0.72f) {
            entityData.set(DATA_FLIGHT_PHASE, PHASE_SPOOLING);
            setDeltaMovement(getDeltaMovement().scale(0.72D));
            updateAttitude(0.0f, 0.0f, 0.12f);
            return;
        }

        MarketplaceVehicleStandFinder.LandingSite site = cachedLandingSite;
        // Without a site, the helicopter aims 16 blocks above the centre of the logical target's
        // block.
        Vec3 landingTarget = site != null
                ? new Vec3(site.feetPos().getX() + 0.5D, site.feetPos().getY(), site.feetPos().getZ() + 0.5D)
                : new Vec3(logicalTarget.getX() + 0.5D, logicalTarget.getY() + 16.0D, logicalTarget.getZ() + 0.5D);

        // Grounded sites get a two-step final path: first a gate behind the
        // stand along its nose axis, then the touchdown point.
        Vec3 target = landingTarget;
        boolean liningUp = false;
        // Within 72 blocks of a grounded site, the helicopter first flies to a gate 24 blocks
        // behind the stand along its preferred yaw and 9 blocks up. For example, with yaw 0 the
        // forward vector is (0,0,1), so the gate sits at z − 24 and the final run is flown toward
        // +z. The gate counts as reached within 3.5 blocks.
        if (site != null && site.grounded() && !finalApproachEstablished) {
            double centerDx = landingTarget.x - getX();
            double centerDz = landingTarget.z - getZ();
            double centerHorizontal = Math.sqrt(centerDx * centerDx + centerDz * centerDz);
            if (centerHorizontal <= 72.0D) {
                float finalYawRad = site.preferredYaw() * Mth.DEG_TO_RAD;
                Vec3 finalForward = new Vec3(-Mth.sin(finalYawRad), 0.0D, Mth.cos(finalYawRad));
                Vec3 approachGate = new Vec3(
                        landingTarget.x - finalForward.x * 24.0D, landingTarget.y + 9.0D, landingTarget.z - finalForward.z * 24.0D);
                BlockPos approachPos = BlockPos.containing(approachGate);
                if (level().isLoaded(approachPos)) {
                    double gateDx = approachGate.x - getX();
                    double gateDz = approachGate.z - getZ();
                    if (gateDx * gateDx + gateDz * gateDz > 3.5D * 3.5D) {
                        target = approachGate;
                        liningUp = true;
                    } else {
                        finalApproachEstablished = true;
                    }
                } else {
                    finalApproachEstablished = true;
                }
            }
        }

        double dx = target.x - getX();
        double dz = target.z - getZ();
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Ground height under the helicopter itself; the altitude floors below and the climb-out
        // use it.
        double localGroundY = terrainAirY(getX(), getZ());
        double landingY = landingTarget.y;

        // Rise vertically to a safe margin before translating; within
        // fourteen blocks of the target the climb is skipped.
        if (verticalDepartureRequired && horizontal > 14.0D) {
            double departureAltitude = Math.max(localGroundY + 11.0D, getY() + 0.2D);
            if (getY() < departureAltitude - 0.8D) {
                entityData.set(DATA_FLIGHT_PHASE, PHASE_TAKEOFF);
                applyFlightVelocity(new Vec3(0.0D, 0.16D, 0.0D), 0.18D);
                updateAttitude(0.0f, 0.0f, 0.16f);
                return;
            }
            verticalDepartureRequired = false;
        }

        // Phase bands by horizontal distance: over 70 is cruise, 28–70 is approach, 8–28 is final,
        // and 8 or less is landing; lining up with the gate overrides these. In approach at 49
        // blocks, t = 0.5, giving desiredY = landingY + 14 and a speed of 0.43.
        int phase;
        double desiredY;
        double horizontalSpeed;
        double acceleration;
        if (liningUp) {
            phase = PHASE_APPROACH;
            desiredY = Math.max(landingY + 9.0D, localGroundY + 9.0D);
            horizontalSpeed = horizontal > 18.0D ? 0.38D : 0.24D;
            acceleration = 0.13D;
        } else if (horizontal > 70.0D) {
            phase = PHASE_CRUISE;
            desiredY = Math.max(landingY + 20.0D, localGroundY + 15.0D);
            horizontalSpeed = 0.58D;
            acceleration = 0.10D;
        } else if (horizontal > 28.0D) {
            phase = PHASE_APPROACH;
            double t = (horizontal - 28.0D) / 42.0D;
            desiredY = landingY + 8.0D + Mth.clamp(t, 0.0D, 1.0D) * 12.0D;
            desiredY = Math.max(desiredY, localGroundY + 8.0D);
            horizontalSpeed = 0.34D + Mth.clamp(t, 0.0D, 1.0D) * 0.18D;
            acceleration = 0.12D;
        } else if (horizontal > 8.0D) {
            phase = PHASE_FINAL;
            double t = (horizontal - 8.0D) / 20.0D;
            desiredY = landingY + 2.8D + Mth.clamp(t, 0.0D, 1.0D) * 5.2D;
            horizontalSpeed = 0.14D + Mth.clamp(t, 0.0D, 1.0D) * 0.18D;
            acceleration = 0.15D;
        } else {
            phase = PHASE_LANDING;
            double t = Mth.clamp(horizontal / 8.0D, 0.0D, 1.0D);
            // Grounded sites descend toward landingY + 2.2·t, with t going from 1 at 8 blocks to 0
            // over the stand. Hover sites stay within 0.8 of the site height.
            desiredY = landingY + t * (site != null && site.grounded() ? 2.2D : 0.8D);
            horizontalSpeed = 0.04D + t * 0.10D;
            acceleration = 0.20D;
        }
        entityData.set(DATA_FLIGHT_PHASE, phase);

        // The direction is left zero when the helicopter is practically on target, which avoids
        // dividing by a near-zero distance.
        Vec3 horizontalDirection = horizontal > 0.001D
                ? new Vec3(dx / horizontal, 0.0D, dz / horizontal)
                : Vec3.ZERO;

        // Preview the terrain along this leg and climb early so the path
        // clears rising ground ahead.
        if (phase <= PHASE_APPROACH && horizontal > 1.0D) {
            double lookAheadGround = terrainAheadY(horizontalDirection, Math.min(horizontal, 30.0D));
            double clearance = phase == PHASE_CRUISE ? 14.0D : 8.0D;
            desiredY = Math.max(desiredY, lookAheadGround + clearance);
        }
        // When blocked sideways, the helicopter aims at least 5 blocks above its current height
        // and cuts its speed to 55 percent.
        if (horizontalCollision && phase <= PHASE_APPROACH) {
            desiredY = Math.max(desiredY, getY() + 5.0D);
            horizontalSpeed *= 0.55D;
        }

        // Vertical speed is proportional to the altitude error and clamped. For example, 10 blocks
        // below the target gives 0.75, clamped to 0.16.
        double verticalSpeed = Mth.clamp((desiredY - getY()) * 0.075D, -0.15D, 0.16D);
        // A grounded touchdown tracks the pad height itself, with a firmer gain but a gentler
        // clamp of −0.10 to 0.08.
        if (phase == PHASE_LANDING && site != null && site.grounded()) {
            verticalSpeed = Mth.clamp((landingY - getY()) * 0.11D, -0.10D, 0.08D);
        }
        Vec3 desiredVelocity = horizontalDirection
                .scale(horizontalSpeed)
                .add(0.0D, verticalSpeed, 0.0D);
        applyFlightVelocity(desiredVelocity, acceleration);

        // Close in (under 18 blocks, or under 10 while lining up), the helicopter turns to the
        // site's preferred yaw. Otherwise it faces its travel direction; subtracting 90 maps
        // atan2(dz, dx) to the yaw convention used for finalForward, so travel toward +z gives 0.
        float targetYaw = site != null && ((!liningUp && horizontal < 18.0D) || (liningUp && horizontal < 10.0D))
                ? site.preferredYaw()
                : (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
        float yawDifference = Mth.wrapDegrees(targetYaw - getYRot());
        // Turns are limited to 3.8 degrees per tick, and to 2 degrees in final and landing.
        float maxYawStep = phase >= PHASE_FINAL ? 2.0f : 3.8f;
        float yawStep = Mth.clamp(yawDifference, -maxYawStep, maxYawStep);
        setYRot(Mth.wrapDegrees(getYRot() + yawStep));
        yBodyRot = getYRot();
        yHeadRot = getYRot();

        // The nose dips up to 7 degrees at full cruise speed and dips further while climbing. Roll
        // leans into the remaining turn, scaled by speed and clamped to ±11 degrees.
        float speedFactor = (float) Mth.clamp(horizontalSpeed / 0.58D, 0.0D, 1.0D);
        float pitchTarget = phase == PHASE_TAKEOFF
                ? 0.0f
                : Mth.clamp(-speedFactor * 7.0f - (float) verticalSpeed * 18.0f, -9.0f, 7.0f);
        float rollTarget = Mth.clamp(-yawDifference * 0.16f * speedFactor, -11.0f, 11.0f);
        updateAttitude(pitchTarget, rollTarget, phase >= PHASE_FINAL ? 0.18f : 0.12f);
    }

    @Override
    protected boolean isAtTarget(BlockPos logicalTarget) {
        ensureLandingSite(logicalTarget);
        MarketplaceVehicleStandFinder.LandingSite site = cachedLandingSite;
        if (site == null) {
            return false;
        }
        BlockPos feet = site.feetPos();
        double dx = feet.getX() + 0.5D - getX();
        double dz = feet.getZ() + 0.5D - getZ();
        double horizontalSqr = dx * dx + dz * dz;
        double vertical = Math.abs(feet.getY() - getY());
        double speedSqr = getDeltaMovement().lengthSqr();
        float yawDifference = Math.abs(Mth.wrapDegrees(site.preferredYaw() - getYRot()));
        return horizontalSqr <= 2.3D * 2.3D
                && vertical <= (site.grounded() ? 0.85D : 1.25D)
                && speedSqr <= 0.045D
                && yawDifference <= 24.0f;
    }

    /**
     * For the same target, the cached site is kept while it is grounded or while the retry tick
     * hasn't passed. A new target clears the site and re-arms the climb and the gate, and stops
     * the navigation router. The lookup itself runs only on a ServerLevel.
     */
    private void ensureLandingSite(BlockPos logicalTarget) {
        if (logicalTarget == null) {
            return;
        }
        boolean sameTarget = cachedLogicalTarget != null && cachedLogicalTarget.equals(logicalTarget);
        if (sameTarget && cachedLandingSite != null && (cachedLandingSite.grounded() || tickCount < landingSiteRetryTick)) {
            return;
        }
        if (!sameTarget) {
            cachedLogicalTarget = logicalTarget.immutable();
            cachedLandingSite = null;
            verticalDepartureRequired = true;
            finalApproachEstablished = false;
            NavigationCommandRouter.stop(this);
        }
        if (level() instanceof ServerLevel serverLevel) {
            MarketplaceVehicleStandFinder.LandingSite previousSite = cachedLandingSite;
            cachedLandingSite = MarketplaceVehicleStandFinder.findHelicopterLandingSite(serverLevel, logicalTarget);
            // The gate procedure restarts if the freshly found site moved or changed between
            // grounded and hovering.
            if (previousSite == null
                    || !previousSite.feetPos().equals(cachedLandingSite.feetPos())
                    || previousSite.grounded() != cachedLandingSite.grounded()) {
                finalApproachEstablished = false;
            }
            entityData.set(DATA_HOVER_SERVICE, !cachedLandingSite.grounded());
            // Hover sites are looked up again every 80 ticks, in case a grounded spot becomes
            // available.
            landingSiteRetryTick = cachedLandingSite.grounded() ? Integer.MAX_VALUE : tickCount + 80;
        }
    }

    /**
     * Each call moves the current velocity a fraction toward the desired one. For example, from
     * rest toward 0.58 at 0.10 it reaches 0.058 after one tick. Horizontal speed is capped at
     * 0.62, and vertical speed is left unchanged by the cap.
     */
    private void applyFlightVelocity(Vec3 desiredVelocity, double acceleration) {
        Vec3 current = getDeltaMovement();
        Vec3 next = current.add(desiredVelocity.subtract(current).scale(acceleration));
        double horizontal = next.horizontalDistance();
        if (horizontal > 0.62D) {
            double scale = 0.62D / horizontal;
            next = new Vec3(next.x * scale, next.y, next.z * scale);
        }
        setDeltaMovement(next);
        this.hasImpulse = true;
    }

    /**
     * Pitch and roll move toward their targets by the given fraction each tick, so a larger
     * response settles faster.
     */
    private void updateAttitude(float pitchTarget, float rollTarget, float response) {
        entityData.set(DATA_FLIGHT_PITCH, Mth.lerp(response, entityData.get(DATA_FLIGHT_PITCH), pitchTarget));
        entityData.set(DATA_FLIGHT_ROLL, Mth.lerp(response, entityData.get(DATA_FLIGHT_ROLL), rollTarget));
    }

    /**
     * The height is the top motion-blocking block, ignoring leaves. In an unloaded column it falls
     * back to 8 below the current height, so clearance rules keep working from the current
     * altitude.
     */
    private double terrainAirY(double x, double z) {
        BlockPos probe = BlockPos.containing(x, getY(), z);
        if (!level().isLoaded(probe)) {
            return getY() - 8.0D;
        }
        return level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z));
    }

    /**
     * The result is the highest ground at the current column and every 5 blocks ahead up to
     * maxDistance; for 30 that means 6 samples. It stops at the first unloaded column.
     */
    private double terrainAheadY(Vec3 direction, double maxDistance) {
        double highest = terrainAirY(getX(), getZ());
        for (double distance = 5.0D; distance <= maxDistance; distance += 5.0D) {
            double x = getX() + direction.x * distance;
            double z = getZ() + direction.z * distance;
            BlockPos probe = BlockPos.containing(x, getY(), z);
            if (!level().isLoaded(probe)) {
                break;
            }
            highest = Math.max(highest, level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(x), Mth.floor(z)));
        }
        return highest;
    }

    private void updateClientVisuals() {
        clientRotorAngleO = clientRotorAngle;
        // The rotor turns 5 degrees per tick even at zero speed, plus up to 74 more at full speed.
        clientRotorAngle = Mth.wrapDegrees(clientRotorAngle + 5.0f + getRotorSpeed() * 74.0f);
        clientRampO = clientRamp;
        clientFlightPitchO = clientFlightPitch;
        clientFlightRollO = clientFlightRoll;
        // These values are smoothed again on the client so synced updates don't snap the model.
        clientRamp = Mth.lerp(0.42f, clientRamp, entityData.get(DATA_RAMP_PROGRESS));
        clientFlightPitch = Mth.lerp(0.35f, clientFlightPitch, entityData.get(DATA_FLIGHT_PITCH));
        clientFlightRoll = Mth.lerp(0.35f, clientFlightRoll, entityData.get(DATA_FLIGHT_ROLL));
    }

    private void spawnRotorWashParticles() {
        // The wash appears every third tick, only when the rotor is at 0.68 or more and the
        // helicopter is 0 to 11 blocks above the top block.
        if (getRotorSpeed() < 0.68f || tickCount % 3 != 0) {
            return;
        }
        int groundY = level().getHeight(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.floor(getX()), Mth.floor(getZ()));
        double clearance = getY() - groundY;
        if (clearance < 0.0D || clearance > 11.0D) {
            return;
        }
        // Water is detected from the fluid in the block just below the heightmap top; it picks
        // splash instead of poof particles.
        boolean water = !level().getFluidState(BlockPos.containing(getX(), groundY - 1.0D, getZ())).isEmpty();
        for (int i = 0; i < 5; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double radius = 2.2D + random.nextDouble() * 3.8D;
            double px = getX() + Math.cos(angle) * radius;
            double pz = getZ() + Math.sin(angle) * radius;
            double vx = Math.cos(angle) * (0.05D + random.nextDouble() * 0.08D);
            double vz = Math.sin(angle) * (0.05D + random.nextDouble() * 0.08D);
            level().addParticle(water ? ParticleTypes.SPLASH : ParticleTypes.POOF,
                    px, groundY + 0.12D, pz, vx, 0.015D, vz);
        }
    }

    /**
     * Steps toward the target by at most step and never overshoots it.
     */
    private static float approach(float current, float target, float step) {
        if (current < target) {
            return Math.min(target, current + step);
        }
        return Math.max(target, current - step);
    }

    @Override
    protected void stopCarrierMovement() {
        super.stopCarrierMovement();
        setNoGravity(true);
        // The phase stays on landing while a delivery is pending, which keeps the landing light on
        // after movement stops.
        if (getDeliveryState() != 0) {
            // Keep showing the landing phase while a delivery is in progress.
            entityData.set(DATA_FLIGHT_PHASE, PHASE_LANDING);
        }
    }

    @Override
    protected void onCarrierHomeChanged(BlockPos home) {
        // A new home invalidates the site cache and re-arms both the climb and the gate. Resetting
        // the retry tick to 0 allows an immediate lookup.
        cachedLogicalTarget = null;
        cachedLandingSite = null;
        landingSiteRetryTick = 0;
        verticalDepartureRequired = true;
        finalApproachEstablished = false;
        // The synced flag is cleared only on the server, which owns the synced data.
        if (!level().isClientSide) {
            entityData.set(DATA_HOVER_SERVICE, false);
        }
    }

    @Override
    public int getCarrierTier() {
        return 3;
    }

    @Override
    protected int getInteractionPauseTicks() {
        return 88;
    }

    @Override
    protected double getRenderDistanceBlocks() {
        return 384.0D;
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // The culling box is widened by 8 blocks horizontally and 5 vertically beyond the entity's
        // own box.
        return super.getBoundingBoxForCulling().inflate(8.0D, 5.0D, 8.0D);
    }

    public boolean areEnginesRunning() {
        return entityData.get(DATA_ENGINES_RUNNING);
    }

    public float getRotorSpeed() {
        return entityData.get(DATA_ROTOR_SPEED);
    }

    public float getRotorAngle(float partialTick) {
        // rotLerp interpolates across the wrap from 180 to −180 without spinning the wrong way.
        return Mth.rotLerp(partialTick, clientRotorAngleO, clientRotorAngle);
    }

    public float getRampProgress(float partialTick) {
        return Mth.lerp(partialTick, clientRampO, clientRamp);
    }

    public float getFlightPitch(float partialTick) {
        return Mth.lerp(partialTick, clientFlightPitchO, clientFlightPitch);
    }

    public float getFlightRoll(float partialTick) {
        return Mth.lerp(partialTick, clientFlightRollO, clientFlightRoll);
    }

    public int getFlightPhase() {
        return entityData.get(DATA_FLIGHT_PHASE);
    }

    public boolean isHoverService() {
        return entityData.get(DATA_HOVER_SERVICE);
    }

    /**
     * The light shows only with the engines running in approach, final, landing or service.
     */
    public boolean isLandingLightOn() {
        int phase = getFlightPhase();
        return areEnginesRunning() && (phase == PHASE_APPROACH
                || phase == PHASE_FINAL
                || phase == PHASE_LANDING
                || phase == PHASE_SERVICE);
    }
}
