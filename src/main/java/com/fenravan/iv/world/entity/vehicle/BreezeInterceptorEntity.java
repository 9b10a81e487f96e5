/*
 * Defines a jet entity, built on the shared air-vehicle base, that a player can fly or that can
 * fly a mission on its own. On the client, each tick eases animation values toward synced flags.
 * On the server, each tick runs automatic gear, exhaust particles, the mission phase machine and
 * an automatic turret. State the client needs (gear, canopy, bays, afterburner, target and ammo
 * counts) lives in synced entity data, and each weapon method checks its bay flag before releasing
 * anything. During a mission, each tick is handed to MilitaryPilotAI.tickF22 with the locked
 * target and home position, and phase changes open or close hangar doors and take or free the
 * runway.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.fenravan.iv.world.entity.BreezeChargeEntity;
import com.fenravan.iv.world.entity.BreezeSpearEntity;
import com.fenravan.iv.world.entity.MilitaryPilotAI;
import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponLoadProbe;
import com.fenravan.iv.world.level.block.entity.military.WeaponTargetingHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Breeze Wind Interceptor — military fighter jet built on {@link AirVehicleEntity},
 * with a belly bay, two side bays and an automatic breeze turret.
 */
public class BreezeInterceptorEntity extends AirVehicleEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(BreezeInterceptorEntity.class);

    // ==================== Physics Constants ====================

    private static final double INTERCEPTOR_BASE_SPEED     = 0.6;
    /**
     * Degrees added to or taken from yaw on each tick a turn key is held; at 20 ticks per second a
     * held key turns 30 degrees per second.
     */
    private static final double INTERCEPTOR_TURN_SPEED     = 1.5;
    /**
     * Blocks per tick used as the Y component of movement when climbing or descending; climbing
     * also needs currentSpeed above 0.12.
     */
    private static final double INTERCEPTOR_VERTICAL_SPEED = 0.25;
    /**
     * Below this speed an airborne jet with fuel and no thrust vectoring sinks at 0.3 blocks per
     * tick. autoGearLogic also uses it: gear retracts only above 0.15 and deploys only under 1.5
     * times it, which is 0.225.
     */
    private static final double INTERCEPTOR_STALL_SPEED    = 0.15;
    /**
     * Multiplies the energy-scaled speed cap while the synced afterburner flag is set; for example
     * a cap of 0.6 becomes 0.9.
     */
    private static final double AFTERBURNER_MULTIPLIER     = 1.5;

    /**
     * Magazine sizes serve as the spawn defaults in defineSynchedData and as clamp bounds on load.
     * They are also the base for firedIndex (size minus remaining), which picks the next release
     * point.
     */
    private static final int MAX_BOMBS         = 8;
    private static final int MAX_GALE_DART     = 14;
    /**
     * loadedGustDartCount treats shots as alternating, left first, so each side owns
     * GUST_DART_PER_SIDE of these six.
     */
    private static final int MAX_GUST_DART     = 6;  // side bays x 3
    /**
     * Each volley subtracts BREEZE_VOLLEY (4), so a full pool allows 25000 volleys; at one volley
     * every 8 ticks that is 200000 ticks of continuous fire.
     */
    private static final int MAX_BREEZE_AMMO   = 100000;
    /**
     * Turret reach in blocks. It is compared squared (3600) with distanceToSqr, and cast to the
     * int 60 for the registry and AI-event searches.
     */
    private static final double BREEZE_RANGE   = 60.0;
    /**
     * Set on every bolt of a volley; four bolts per volley make up to 32 damage when all of them
     * hit.
     */
    private static final float BREEZE_DAMAGE   = 8.0F;
    /**
     * breezeCooldown is set to this on firing and decremented at the end of the same tick, so the
     * next volley comes exactly 8 ticks later.
     */
    private static final int BREEZE_FIRE_RATE  = 8;
    private static final int BREEZE_VOLLEY     = 4;
    /**
     * Inaccuracy passed as the last argument of shoot for each bolt, so the four bolts of a volley
     * scatter around one aim direction.
     */
    private static final double BREEZE_SPREAD  = 0.055;
    /**
     * Launch speed in blocks per tick. tickBreeze also divides target distance by it to estimate
     * flight time for lead; 40 blocks gives 10 ticks.
     */
    private static final float BREEZE_ARROW_SPEED = 4.0F;
    private static final int BREEZE_ARROW_LIFETIME = 30;

    // Weapon hardpoints are given relative to the model origin, which sits
    // INTERCEPTOR_MODEL_Y_OFFSET above the entity position.
    private static final double INTERCEPTOR_MODEL_Y_OFFSET = 1.20;
    /**
     * With the 1.20 model offset and the jet level, a bomb spawns 0.55 blocks above the entity
     * position.
     */
    private static final double BELLY_WEAPON_Y = -0.65;
    /**
     * Slightly higher than the bomb point; fireMissile spreads launches over four z positions at
     * this height.
     */
    private static final double GALE_DART_WEAPON_Y = -0.63;
    /**
     * Side rails sit higher than the belly points; gustDartMuzzleLocal pairs this height with the
     * x and z of each rail.
     */
    private static final double GUST_DART_WEAPON_Y = -0.15;
    /**
     * loadedGustDartCount subtracts a side's fired count from this and clamps the result to 0..3.
     */
    private static final int GUST_DART_PER_SIDE = 3;
    /**
     * Model-space boxes passed to AircraftCockpitHit.hitsCockpit in interact, together with the
     * model Y offset; a hit toggles the canopy instead of handing the click to the base class.
     */
    private static final AABB[] CANOPY_INTERACTION_BOXES = {
            // Main canopy glass region.
            new AABB(-4.2, 0.98, -0.64, -1.24, 1.62, 0.64),
            // Lower glass on either side.
            new AABB(-4.2, 0.50, -0.88, -1.24, 1.42, -0.46),
            new AABB(-4.2, 0.50,  0.46, -1.24, 1.42,  0.88),
            // Cockpit floor fallback.
            new AABB(-4.24, 0.50, -0.70, -3.72, 1.36, 0.70)
    };

    // ==================== Synced Data ====================

    private static final EntityDataAccessor<Boolean> DATA_GEAR_DEPLOYED    = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_CANOPY_OPEN      = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_BELLY_BAY_OPEN   = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LEFT_BAY_OPEN    = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RIGHT_BAY_OPEN   = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_AFTERBURNER      = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Network id of a locked entity, or -1 for none. The missile methods prefer it over the block
     * position, and each lock method clears the other kind of target.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_ENTITY_ID = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    /**
     * Block coordinates of a position target; they feed the pilot AI and missiles only while
     * DATA_TARGET_SET is true.
     */
    private static final EntityDataAccessor<Integer> DATA_TARGET_X         = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Y         = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Z         = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    /**
     * Apart from loading, only lockTargetPosition sets this, while lockTarget and clearTarget
     * clear it; tick treats it as the trigger for an unmanned mission.
     */
    private static final EntityDataAccessor<Boolean> DATA_TARGET_SET       = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_BOMB_COUNT       = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GALE_DART_COUNT  = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_GUST_DART_COUNT  = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    /**
     * A magnitude above 5 lets updatePhysics skip the stall sink; it starts at 0.
     */
    private static final EntityDataAccessor<Float>   DATA_THRUST_VECTOR    = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_BREEZE_AMMO      = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.INT);
    /**
     * Set when a volley fires and kept between volleys; it is cleared when ammo runs out, the
     * target is lost, or the target's centre is out of reach.
     */
    private static final EntityDataAccessor<Boolean> DATA_BREEZE_FIRING    = SynchedEntityData.defineId(BreezeInterceptorEntity.class, EntityDataSerializers.BOOLEAN);

    // ==================== Client-Only Animation State ====================

    private float gearProgress          = 1.0f;
    /**
     * These progress values are eased on the client from 0 (closed) to 1 (open); gearProgress
     * starts at 1 to match the deployed gear default.
     */
    private float canopyProgress        = 0.0f;
    private float bellyBayProgress      = 0.0f;
    private float leftBayProgress       = 0.0f;
    private float rightBayProgress      = 0.0f;
    /**
     * Grows by currentSpeed times 30 per client tick while the wheels are down and is not wrapped.
     */
    private float wheelRotation         = 0.0f;
    /**
     * Control-surface values are clamped to -1..1 and derived from the yaw and pitch change since
     * the previous client tick.
     */
    private float aileronDeflection     = 0.0f;
    private float elevatorDeflection    = 0.0f;
    private float rudderDeflection      = 0.0f;
    private float flapDeflection        = 0.0f;
    /**
     * Rotation captured at the previous client animation tick, used to get the per-tick yaw and
     * pitch deltas.
     */
    private float prevYaw               = 0.0f;
    private float prevPitch             = 0.0f;

    // ==================== Weapon State ====================

    private int     bombCooldown     = 0;
    /**
     * Cooldowns in ticks, counted down at the start of tick on both sides; the fire methods act
     * only on the server.
     */
    private int     missileCooldown  = 0;
    private int     gustDartCooldown = 0;
    private int     breezeCooldown   = 0;
    /**
     * Server-only turret target; it is a private field that is not saved, so after a reload the
     * turret searches again.
     */
    private LivingEntity breezeTarget = null;
    /**
     * Counts ticks toward the next search; a lookup runs once it reaches 5, so searches happen at
     * most every fifth tick.
     */
    private int     breezeTargetSearchTimer = 0;
    /**
     * Turret aim angles in degrees, written only by tickBreeze on the server; they are plain
     * fields, not synced data.
     */
    private float   breezeYaw = 0.0f;
    private float   breezePitch = 0.0f;
    /**
     * Advances 60 per volley, so six volleys make a full turn; it is not wrapped.
     */
    private float   breezeVortexRotation = 0.0f;

    // ==================== Constructors ====================

    public BreezeInterceptorEntity(EntityType<?> type, Level level) {
        // The three stats are assigned before initVehicleHealth is called, so that call sees this
        // jet's values rather than the base defaults.
        super(type, level);
        this.maxHealth = 220.0f;
        this.bulletDamageMultiplier = 0.08f;
        this.explosiveDamageMultiplier = 0.8f;
        initVehicleHealth();
    }
    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.LARGE_AIRCRAFT;
    }

    /**
     * 12 by 8.5 by 2.5, matching the 2 x 6.0 length, 2 x 4.25 width and 2.5 height that
     * computeVehicleAABB uses.
     */
    @Override
    protected float[] getSpawnedVehicleDimensions() { return new float[]{12.0f, 8.5f, 2.5f}; }

    public BreezeInterceptorEntity(Level level) {
        this(ModEntities.BREEZE_INTERCEPTOR.get(), level);
    }

    // ==================== Debris ====================

    @Override protected int getDebrisVehicleTypeId() { return 5; }

    // ==================== Synced Data ====================

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // The base entries are defined first. Every accessor declared above then gets its default
        // here: full magazines, gear down, everything closed and no target (-1).
        super.defineSynchedData(builder);
        builder.define(DATA_GEAR_DEPLOYED,    true);
        builder.define(DATA_CANOPY_OPEN,      false);
        builder.define(DATA_BELLY_BAY_OPEN,   false);
        builder.define(DATA_LEFT_BAY_OPEN,    false);
        builder.define(DATA_RIGHT_BAY_OPEN,   false);
        builder.define(DATA_AFTERBURNER,      false);
        builder.define(DATA_TARGET_ENTITY_ID, -1);
        builder.define(DATA_TARGET_X,         0);
        builder.define(DATA_TARGET_Y,         0);
        builder.define(DATA_TARGET_Z,         0);
        builder.define(DATA_TARGET_SET,       false);
        builder.define(DATA_BOMB_COUNT,       MAX_BOMBS);
        builder.define(DATA_GALE_DART_COUNT,  MAX_GALE_DART);
        builder.define(DATA_GUST_DART_COUNT,  MAX_GUST_DART);
        builder.define(DATA_THRUST_VECTOR,    0.0f);
        builder.define(DATA_BREEZE_AMMO,      MAX_BREEZE_AMMO);
        builder.define(DATA_BREEZE_FIRING,    false);
    }

    // ==================== AirVehicleEntity Hooks ====================

    @Override protected double getBaseSpeed() { return INTERCEPTOR_BASE_SPEED; }

    // ==================== Physics ====================

    @Override
    protected void updatePhysics() {
        // Player input handled by inherited left/right/forward/backward/up/down fields

        // Turn
        if (left)  setYRot(getYRot() - (float) INTERCEPTOR_TURN_SPEED);
        // Only yaw changes here; movement below is built from getLookAngle, so the new heading
        // takes effect in the same tick.
        if (right) setYRot(getYRot() + (float) INTERCEPTOR_TURN_SPEED);

        // Energy-aware speed
        double energyFactor = getEnergySpeedFactor();
        // The cap scales with the energy factor and then with the afterburner; for example,
        // maxSpeed 0.6 at factor 0.5 gives 0.3, or 0.45 with the afterburner on.
        double effectiveMaxSpeed = maxSpeed * energyFactor;
        if (entityData.get(DATA_AFTERBURNER)) effectiveMaxSpeed *= AFTERBURNER_MULTIPLIER;

        Vec3 movement = Vec3.ZERO;

        if (forward || backward) {
            if (forward) {
                // Acceleration is 0.02 per tick within 2 blocks of ground and 0.015 higher up;
                // from rest on the ground a 0.6 cap takes 30 ticks to reach.
                double accelerationRate = isNearGround() ? 0.02 : 0.015;
                currentSpeed = Math.min(currentSpeed + accelerationRate, effectiveMaxSpeed);
            } else {
                // Reverse shares currentSpeed but is capped at half the forward cap and gains only
                // 0.01 per tick; the sign is applied below, not stored in currentSpeed.
                double backwardSpeedLimit = effectiveMaxSpeed * 0.5;
                currentSpeed = Math.min(currentSpeed + 0.010, backwardSpeedLimit);
            }
            double speed = forward ? currentSpeed : -currentSpeed;
            // Movement follows the full look vector, but its Y part is replaced in both branches
            // below, so pitch alone does not change altitude.
            movement = getLookAngle().scale(speed);
        } else {
            // With no throttle, speed decays 5% per tick; 0.6 falls to about 0.36 after 10 ticks.
            currentSpeed *= 0.95;
        }

        // Vertical movement and stall
        double groundDistance = getDistanceToGround();
        // More than 2 blocks up counts as airborne for the stall check; isNearGround uses the same
        // threshold from the other side.
        boolean isFlying = groundDistance > 2.0;
        boolean thrustVectoring = Math.abs(entityData.get(DATA_THRUST_VECTOR)) > 5.0f;

        // Stall: airborne, slower than 0.15, with fuel and no thrust vectoring. Horizontal motion
        // is kept, but Y is forced to -0.3 per tick, which overrides up and down input.
        if (isFlying && currentSpeed < INTERCEPTOR_STALL_SPEED && getSimpleFuel() > 0 && !thrustVectoring) {
            double verticalMovement = -0.3;
            movement = new Vec3(movement.x, verticalMovement, movement.z);

            // Controlled ground impact - slow fall, moderate damage
            if (groundDistance < 3.0) {
                damageVehicleBlocks(5);
            }
        } else {
            double verticalMovement = 0.0;
            // If up is held at 0.12 or less, control falls through to the down check, so a held
            // down key still applies.
            if (up && currentSpeed > 0.12) {
                verticalMovement = INTERCEPTOR_VERTICAL_SPEED;
            } else if (down) {
                verticalMovement = -INTERCEPTOR_VERTICAL_SPEED;
                double minAlt = 5.0;
                // Within 5 blocks of ground, the max clamps the down key's -0.25 to 0, so no
                // descent is applied.
                if (groundDistance < minAlt) {
                    verticalMovement = Math.max(verticalMovement, 0.0);
                }
            }
            movement = new Vec3(movement.x, verticalMovement, movement.z);
        }

        // The movement is stored as delta movement, applied with move, then scaled to 95%. The
        // next call rebuilds movement from currentSpeed, so the damping only changes the stored
        // delta that readers such as the weapon methods see between ticks.
        setDeltaMovement(movement);
        move(MoverType.SELF, movement);
        setDeltaMovement(getDeltaMovement().multiply(0.95, 0.95, 0.95));
    }

    /**
     * Calculate approximate distance to ground by checking blocks below.
     */
    @Override
    public double getDistanceToGround() {
        // Scans down from the block below the entity, at most 50 blocks or to the minimum build
        // height, and returns the gap to the first non-air block. At y 70 over ground at y 64 the
        // result is 6. Results are whole numbers, and when no block is found the scanned depth is
        // returned, which is at most 50.
        int currentY = blockPosition().getY();
       int maxCheck = Math.max(currentY - 50, level().getMinBuildHeight());
        
        for (int y = currentY - 1; y >= maxCheck; y--) {
            if (!level().getBlockState(blockPosition().atY(y)).isAir()) {
                return currentY - y;
            }
        }
        return currentY - maxCheck;
    }

    /**
     * Check if the interceptor is near the ground (landing/takeoff mode).
     */
    private boolean isNearGround() {
        // Repeats the downward scan, so each call can cost up to 50 block lookups; updatePhysics
        // calls it on every tick the forward key is held.
        return getDistanceToGround() <= 2.0;
    }

    private int flightPhase = 0;      // 0 = idle, otherwise the mission phase advanced by MilitaryPilotAI.tickF22
    /**
     * phaseTicks counts ticks in the current phase and restarts at 0 on each change. These three
     * mission fields are private and not saved, so after a reload a jet with a saved target begins
     * again from phase 0.
     */
    private int phaseTicks  = 0;
    /**
     * Set once per mission by tick or beginAiAirborneMission, and cleared when the target is
     * dropped mid-mission.
     */
    private BlockPos homePos = null;

    // ==================== Server Tick ====================

    @Override
    public void tick() {
        super.tick();

        // Counting down on both sides keeps client and server cooldowns in step, although only the
        // server fires.
        if (bombCooldown > 0)     bombCooldown--;
        if (missileCooldown > 0)  missileCooldown--;
        if (gustDartCooldown > 0) gustDartCooldown--;

        // Animation easing runs only on the client, where the synced flags arrive.
        if (level().isClientSide()) {
            updateClientAnimations();
        }

        if (!level().isClientSide()) {
            // Automatic gear runs only while idle; during a mission this method leaves the gear
            // flag alone.
            if (flightPhase == 0) autoGearLogic();
            spawnEngineParticles();
            // Captured before any update this tick, so the transition block below catches changes
            // made here or returned by the pilot AI.
            int prevPhase = flightPhase;
            // A mission runs only while a position target is set and nobody rides; a rider, or an
            // entity lock (which clears DATA_TARGET_SET), leads to the reset branch.
            if (entityData.get(DATA_TARGET_SET) && getPassengers().isEmpty()) {
                if (homePos == null) {

                    // Home is fixed once per mission: the last taxi waypoint if a route exists,
                    // otherwise the block the jet stood on when the mission began.
                    if (!getTaxiWaypoints().isEmpty()) {
                        homePos = getTaxiWaypoints().get(getTaxiWaypoints().size() - 1);
                    } else {
                        homePos = blockPosition();
                    }
                }
                // Step 1: idle → request runway then taxi to waypoint[1]
                if (flightPhase == 0 && tryOccupyRunway(true)) {
                    // If the runway is taken, the jet stays at phase 0 and retries next tick;
                    // taxiing starts from waypoint index 1.
                    setCurrentTaxiWaypointIndex(1);
                    flightPhase = 1; phaseTicks = 0;
                }
                // Step 2: phases 1+ → the pilot AI handles movement and
                //         returns the next mission phase
                if (flightPhase != 0) {
                    // Chunk loading is requested on every mission tick, and again after tickBreeze
                    // for the final phase.
                    phaseTicks++;
                    updateFlightChunkLoading(true);
                    // The pilot AI gets the target block, the current phase and its age, and home,
                    // and returns the phase to use next; a different value restarts phaseTicks.
                    int newPhase = MilitaryPilotAI.tickF22(
                            this,
                            entityData.get(DATA_TARGET_X),
                            entityData.get(DATA_TARGET_Y),
                            entityData.get(DATA_TARGET_Z),
                            flightPhase,
                            phaseTicks,
                            homePos);
                    if (newPhase != flightPhase) {
                        flightPhase = newPhase; phaseTicks = 0;
                    }
                }
            } else if (flightPhase != 0) {
                // Target cleared mid-mission → back to idle
                flightPhase = 0; phaseTicks = 0; homePos = null;
                // Resets the mission fields, ends autonomous flight and frees the runway; the
                // transition block below then closes the hangar doors only if the jet was in phase
                // 11 or 12.
                setAiAutonomousFlight(false);
                releaseRunway(true);
            }
            // Phase transitions: autonomous flight flag, hangar doors and runway
            if (prevPhase != flightPhase) {
                // Runs for any phase change, whatever its source, so autonomous flight always
                // follows whether the new phase is active.
                setAiAutonomousFlight(flightPhase != 0);
                // Entering TAKEOFF (phase 1): open hangar doors at base
                if (prevPhase == 0 && flightPhase == 1) toggleHangarDoors(true);
                // Entering CLIMB (phase 5): release runway so next aircraft can depart
                if (flightPhase == 5) releaseRunway(true);
                // Entering TAXI_ARRIVAL (phase 10): occupy runway so RTB aircraft uses it
                if (flightPhase == 10) tryOccupyRunway(true);
                // Landing complete (phase 12 → 0): release runway + close doors
                if (prevPhase == 12 && flightPhase == 0) { toggleHangarDoors(false); releaseRunway(true); }
                // Return home (phase 11 → 0): release runway + close doors
                if (prevPhase == 11 && flightPhase == 0) { toggleHangarDoors(false); releaseRunway(true); }
            }
            // The turret ticks every server tick, with or without a rider or mission.
            tickBreeze();
            // Uses the phase after all updates this tick, so chunk loading stops on the tick the
            // jet returns to 0.
            updateFlightChunkLoading(flightPhase != 0);
        }
    }

    private void tickBreeze() {
        // start and end bracket the whole body, and the finally block makes end run even on the
        // early return for empty ammo.
        long probe = WeaponLoadProbe.start();
        try {
        int ammo = entityData.get(DATA_BREEZE_AMMO);
        // Empty pool: clear the firing flag and stop; breezeCooldown is not counted down while
        // empty.
        if (ammo <= 0) {
            entityData.set(DATA_BREEZE_FIRING, false);
            return;
        }

        breezeTargetSearchTimer++;
        // A null, dead or out-of-range target is dropped along with the firing flag.
        if (breezeTarget == null || !breezeTarget.isAlive() || breezeTarget.distanceToSqr(this) > BREEZE_RANGE * BREEZE_RANGE) {
            breezeTarget = null;
            entityData.set(DATA_BREEZE_FIRING, false);
            // The timer keeps counting while a target is held, so if one is lost after five or
            // more ticks the search runs immediately.
            if (breezeTargetSearchTimer >= 5) {
                breezeTargetSearchTimer = 0;
                breezeTarget = findBreezeTarget();
            }
        }

        if (breezeTarget != null && breezeTarget.isAlive()) {
            Vec3 pos = position();
            // Aims at the middle of the target's bounding-box height rather than its feet.
            Vec3 targetPos = breezeTarget.position().add(0, breezeTarget.getBbHeight() * 0.5, 0);
            Vec3 diff = targetPos.subtract(pos);
            double distSq = diff.lengthSqr();
            // Skips targets within 0.5 blocks (0.25 squared), where the aim vector would be nearly
            // zero, and checks range again against the centre point.
            if (distSq > 0.25 && distSq <= BREEZE_RANGE * BREEZE_RANGE) {
                double dist = Math.sqrt(distSq);
                Vec3 targetVel = breezeTarget.getDeltaMovement();
                double bulletSpeed = BREEZE_ARROW_SPEED;
                // Single-step lead: flight time is distance divided by 4, then target velocity
                // times that time is added. At 40 blocks with the target moving 0.5 along x, the
                // aim shifts 5 blocks.
                double travelTime = dist / bulletSpeed;
                Vec3 predicted = targetPos.add(targetVel.scale(travelTime));
                Vec3 aimDir = predicted.subtract(pos).normalize();

                // atan2(-x, z) follows the game's yaw convention (0 faces +Z, 90 faces -X), and
                // pitch is negated so aiming upward gives negative pitch.
                breezeYaw = (float) Math.toDegrees(Math.atan2(-aimDir.x, aimDir.z));
                breezePitch = (float) -Math.toDegrees(Math.asin(aimDir.y));

                if (breezeCooldown <= 0) {
                    breezeCooldown = BREEZE_FIRE_RATE;
                    // The whole volley is charged, clamped at 0; with 2 rounds left, four bolts
                    // still fire and the pool reads 0.
                    entityData.set(DATA_BREEZE_AMMO, Math.max(0, ammo - BREEZE_VOLLEY));
                    entityData.set(DATA_BREEZE_FIRING, true);
                    breezeVortexRotation += 60.0F;

                    // Bolts start 0.7 blocks below the entity position and 0.6 blocks along the
                    // aim line.
                    Vec3 muzzle = pos.add(0, -0.7, 0).add(aimDir.scale(0.6));
                    for (int i = 0; i < BREEZE_VOLLEY; i++) {
                        BallistaBoltEntity arrow = new BallistaBoltEntity(level(), muzzle.x, muzzle.y, muzzle.z);
                        arrow.setOwner(this);
                        arrow.setDamage(BREEZE_DAMAGE);
                        arrow.setLifetime(BREEZE_ARROW_LIFETIME);
                        arrow.setFlat(true);
                        arrow.shoot(aimDir.x, aimDir.y, aimDir.z, BREEZE_ARROW_SPEED, (float) BREEZE_SPREAD);
                        level().addFreshEntity(arrow);
                    }
                    // One sound per volley with no excluded player, so every nearby player,
                    // including any rider, hears it.
                    level().playSound(null, getX(), getY(), getZ(), SoundEvents.BREEZE_SHOOT, SoundSource.HOSTILE, 1.6F, 1.4F);
                }
            } else {
                // Target alive but too close or beyond range from its centre: the firing flag
                // clears but the target is kept for next tick's checks.
                entityData.set(DATA_BREEZE_FIRING, false);
            }
        }

        if (breezeCooldown > 0) breezeCooldown--;
        } finally { WeaponLoadProbe.end("interceptorTurret.tick", probe); }
    }

    private LivingEntity findBreezeTarget() {
        long probe = WeaponLoadProbe.start();
        try {
        // Returns null on the client. Otherwise an AI-event choice is used first, and the registry
        // search only when that yields no living entity.
        if (!(level() instanceof ServerLevel serverLevel)) return null;
        Entity aiEventTarget = findAiEventPreferredTarget(serverLevel, (int) BREEZE_RANGE);
        if (aiEventTarget instanceof LivingEntity livingTarget) return livingTarget;

        BlockPos myBlockPos = blockPosition();
        int range = (int) BREEZE_RANGE;
        // Registry-based lookup of the closest candidate
        Entity closestEntity = WeaponTargetingHelper
            .findClosestTargetFromRegistries(serverLevel, myBlockPos, range, 3, true);

        // Only the single closest candidate is checked; if it fails isValidTarget, no farther one
        // is tried and the turret waits for the next search.
        if (closestEntity instanceof LivingEntity le) {
            if (!WeaponTargetingHelper.isValidTarget(level(), myBlockPos, le)) {
                return null;
            }
            return le;
        }
        return null;
        } finally { WeaponLoadProbe.end("interceptorTurret.findTarget", probe); }
    }

    /**
     * Acts only when persistent data holds the raider flag and a target player UUID. It returns
     * that player if online, in this dimension, not in creative or spectator, and within range.
     * Otherwise it returns the nearest entity that CombatTargetingUtil says projectiles can
     * damage, with players favoured.
     */
    private Entity findAiEventPreferredTarget(ServerLevel level, int range) {
        CompoundTag data = getPersistentData();
        String raiderTag = "VRRW_AiEventRaider";
        String targetTag = "VRRW_AiEventTargetPlayer";
        if (!data.getBoolean(raiderTag) || !data.hasUUID(targetTag)) return null;

        long expires = data.getLong("VRRW_AiEventExpires");
        // An expiry of 0 or less means none. Once game time passes it the jet discards itself, so
        // callers get null from a removed entity.
        if (expires > 0 && level.getGameTime() > expires) {
            discard();
            return null;
        }

        UUID targetUuid = data.getUUID(targetTag);
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(targetUuid);
        if (player != null
                && player.level().dimension().equals(level().dimension())
                && !player.isCreative()
                && !player.isSpectator()
                && player.distanceToSqr(this) <= (double) range * range) {
            return player;
        }

        // The jet's block inflated by range on every axis makes a 121-block cube for 60, so
        // corners reach farther than the spherical range used elsewhere.
        AABB area = new AABB(blockPosition()).inflate(range);
        Entity best = null;
        double bestScore = Double.MAX_VALUE;
        for (Entity candidate : level.getEntities(this, area, e -> CombatTargetingUtil.canProjectileDamage(this, e))) {
            if (candidate == this || !candidate.isAlive()) continue;
            double score = candidate.distanceToSqr(this);
            // A player scores 10000 below its squared distance: one at 80 blocks (6400 - 10000 =
            // -3600) beats a mob at 5 blocks (25).
            if (candidate instanceof Player) score -= 10000.0;
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }
    public boolean isBreezeFiring() { return entityData.get(DATA_BREEZE_FIRING); }
    public int getBreezeAmmo() { return entityData.get(DATA_BREEZE_AMMO); }
    /**
     * These return the server-side turret fields directly; they are not part of the synced data.
     */
    public float getPhalanxYaw() { return breezeYaw; }
    public float getPhalanxPitch() { return breezePitch; }
    public float getPhalanxBarrelRotation() { return breezeVortexRotation; }

    // ==================== Client Animations ====================

    private void updateClientAnimations() {
        boolean gearTarget = entityData.get(DATA_GEAR_DEPLOYED);
        float animSpeed = 0.05f;
        // Exponential easing moves 5% of the remaining gap per tick; from 0 toward 1 the value is
        // about 0.40 after 10 ticks and 0.64 after 20.
        gearProgress = Mth.lerp(animSpeed, gearProgress, gearTarget ? 1.0f : 0.0f);

        boolean canopyTarget = entityData.get(DATA_CANOPY_OPEN);
        canopyProgress = Mth.lerp(animSpeed, canopyProgress, canopyTarget ? 1.0f : 0.0f);

        bellyBayProgress = Mth.lerp(animSpeed, bellyBayProgress, entityData.get(DATA_BELLY_BAY_OPEN) ? 1.0f : 0.0f);
        leftBayProgress  = Mth.lerp(animSpeed, leftBayProgress,  entityData.get(DATA_LEFT_BAY_OPEN)  ? 1.0f : 0.0f);
        rightBayProgress = Mth.lerp(animSpeed, rightBayProgress, entityData.get(DATA_RIGHT_BAY_OPEN) ? 1.0f : 0.0f);

        // One turn step of 1.5 degrees gives 3.0 for the ailerons and 2.25 for the rudder, both
        // clamped to 1, so a held turn eases them toward full deflection at 15% per tick.
        float yawDelta   = getYRot() - prevYaw;
        float pitchDelta = getXRot() - prevPitch;
        aileronDeflection  = Mth.lerp(0.15f, aileronDeflection,  Mth.clamp(yawDelta * 2.0f, -1.0f, 1.0f));
        elevatorDeflection = Mth.lerp(0.15f, elevatorDeflection, Mth.clamp(pitchDelta * 3.0f, -1.0f, 1.0f));
        rudderDeflection   = Mth.lerp(0.15f, rudderDeflection,   Mth.clamp(yawDelta * 1.5f, -1.0f, 1.0f));
        // Flaps follow gear progress, so they are fully down when the gear is.
        flapDeflection     = gearProgress;
        prevYaw   = getYRot();
        prevPitch = getXRot();

        // Wheels turn only when gear is over 90% down and speed exceeds 0.01; a speed of 0.2 adds
        // 6 per tick.
        if (gearProgress > 0.9f && currentSpeed > 0.01) {
            wheelRotation += currentSpeed * 30.0f;
        }
    }

    /**
     * Auto gear system - retract above 10 blocks, deploy below 5 blocks.
     */
    private void autoGearLogic() {
        // Both height and speed must agree: retract above 10 blocks and faster than 0.15, deploy
        // below 5 blocks and slower than 0.225. Between 5 and 10 blocks nothing changes, so the
        // gear does not flicker around one height.
        double groundDist = getDistanceToGround();
        if (groundDist > 10.0 && currentSpeed > INTERCEPTOR_STALL_SPEED && entityData.get(DATA_GEAR_DEPLOYED)) {
            entityData.set(DATA_GEAR_DEPLOYED, false);
        } else if (groundDist < 5.0 && currentSpeed < INTERCEPTOR_STALL_SPEED * 1.5 && !entityData.get(DATA_GEAR_DEPLOYED)) {
            entityData.set(DATA_GEAR_DEPLOYED, true);
        }
    }

    private void spawnEngineParticles() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // No exhaust below 0.05 speed, so a parked jet emits nothing.
        if (currentSpeed < 0.05) return;

        Vec3 pos = position();
        Vec3 look = getLookAngle();
        // The exhaust point is 6 blocks back along the horizontal look components and 0.5 up;
        // look.y is ignored, so pitch does not move it vertically.
        double exhaustX = pos.x - look.x * 6.0;
        double exhaustY = pos.y + 0.5;
        double exhaustZ = pos.z - look.z * 6.0;

        // (look.z, -look.x) is horizontal and perpendicular to the heading, so plus or minus 0.35
        // along it places the two nozzles either side of the centre line.
        serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                exhaustX + look.z * 0.35, exhaustY, exhaustZ - look.x * 0.35, 1, 0.1, 0.1, 0.1, 0.01);
        serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                exhaustX - look.z * 0.35, exhaustY, exhaustZ + look.x * 0.35, 1, 0.1, 0.1, 0.1, 0.01);

        // The afterburner adds two flame particles per nozzle on top of the smoke.
        if (entityData.get(DATA_AFTERBURNER)) {
            serverLevel.sendParticles(ParticleTypes.FLAME,
                    exhaustX + look.z * 0.35, exhaustY, exhaustZ - look.x * 0.35, 2, 0.05, 0.05, 0.05, 0.02);
            serverLevel.sendParticles(ParticleTypes.FLAME,
                    exhaustX - look.z * 0.35, exhaustY, exhaustZ + look.x * 0.35, 2, 0.05, 0.05, 0.05, 0.02);
        }
    }

    // ==================== Weapons ====================

    public void dropBomb() {
        // Server only. Needs a spent cooldown, the belly bay open and a bomb left; if any check
        // fails, nothing is spent.
        if (level().isClientSide()) return;
        if (bombCooldown > 0) return;
        if (!entityData.get(DATA_BELLY_BAY_OPEN)) return;

        int bombs = entityData.get(DATA_BOMB_COUNT);
        if (bombs <= 0) return;

        entityData.set(DATA_BOMB_COUNT, bombs - 1);
        // 20 ticks between bombs.
        bombCooldown = 20;

        Vec3 vel = getDeltaMovement();
        // The release point alternates by bombs already dropped: index 0 at z -0.20, index 1 at
        // +0.20, and so on.
        int firedIndex = MAX_BOMBS - bombs;
        double localZ = (firedIndex % 2 == 0) ? -0.20 : 0.20;
        Vec3 bayPos = localToWorld(0.00, BELLY_WEAPON_Y, localZ);

        BreezeChargeEntity bomb = new BreezeChargeEntity(level());
        bomb.setPos(bayPos.x, bayPos.y, bayPos.z);
        // The bomb inherits the jet's stored velocity plus 0.12 downward.
        bomb.setDeltaMovement(vel.add(0, -0.12, 0));
        bomb.setOwner(this);
        level().addFreshEntity(bomb);

        // A cold release: seven smoke particles, no flame.
        spawnWeaponReleasePuff(bayPos, false);
        level().playSound(null, bayPos.x, bayPos.y, bayPos.z,
                SoundEvents.IRON_DOOR_OPEN, SoundSource.HOSTILE, 1.0f, 0.8f);
    }

    public void fireMissile() {
        // Gale darts share the belly bay with bombs, so both need it open; the cooldown here is 40
        // ticks.
        if (level().isClientSide()) return;
        if (missileCooldown > 0) return;
        if (!entityData.get(DATA_BELLY_BAY_OPEN)) return;

        int missiles = entityData.get(DATA_GALE_DART_COUNT);
        if (missiles <= 0) return;

        entityData.set(DATA_GALE_DART_COUNT, missiles - 1);
        missileCooldown = 40;

        // Index 0 to 13 maps through % 4 to z -0.35, -0.12, 0.11 and 0.34, then repeats.
        int firedIndex = MAX_GALE_DART - missiles;
        double localZ = -0.35 + (firedIndex % 4) * 0.23; // cycles through four launch positions
        Vec3 muzzle = localToWorld(0.12, GALE_DART_WEAPON_Y, localZ);
        // Local -X is the nose in this frame (at yaw 0 it becomes +Z), tilted slightly down;
        // normalising leaves the speed to the scale below.
        Vec3 forward = localVectorToWorld(-1.0, -0.02, 0.0).normalize();
        // 2.5 blocks per tick along the nose plus 30% of the jet's stored velocity.
        Vec3 velocity = forward.scale(2.5).add(getDeltaMovement().scale(0.30));

        BreezeSpearEntity missile = new BreezeSpearEntity(level());
        missile.setPos(muzzle.x, muzzle.y, muzzle.z);
        missile.setDeltaMovement(velocity);
        missile.setOwner(this);
        // Sets yaw and pitch from the velocity so the missile spawns facing its path.
        alignProjectileToVelocity(missile, velocity);

        // Hand the current target to the missile
        int targetId = entityData.get(DATA_TARGET_ENTITY_ID);
        if (targetId != -1) {
            missile.setTargetEntityId(targetId);
        } else if (entityData.get(DATA_TARGET_SET)) {
            missile.setTargetPosition(
                    entityData.get(DATA_TARGET_X),
                    entityData.get(DATA_TARGET_Y),
                    entityData.get(DATA_TARGET_Z));
        }

        level().addFreshEntity(missile);
        spawnMissileLaunchBlast(muzzle, forward);
        level().playSound(null, muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 2.0f, 0.6f);
    }

    public void fireSidewinder() {
        if (level().isClientSide()) return;
        // No bay check here; chooseSidewinderSide checks the bay and the loaded count for each
        // side.
        if (gustDartCooldown > 0) return;

        int gustDarts = entityData.get(DATA_GUST_DART_COUNT);
        if (gustDarts <= 0) return;

        // 0 means no side has both an open bay and a loaded rail, so nothing is spent.
        int side = chooseSidewinderSide(gustDarts);
        if (side == 0) return;

        entityData.set(DATA_GUST_DART_COUNT, gustDarts - 1);
        gustDartCooldown = 30;

        int firedIndex = MAX_GUST_DART - gustDarts;
        // Launch rails are split between left/right sides, three rails per side.
        int sideSlot = firedIndex / 2;
        Vec3 muzzle = gustDartMuzzleLocal(side, sideSlot);
        muzzle = localToWorld(muzzle.x, muzzle.y, muzzle.z);
        Vec3 forward = localVectorToWorld(-1.0, -0.01, 0.0).normalize();
        // 2.15 blocks per tick, slower than the belly dart, and these missiles get
        // setHighTurnRate.
        Vec3 velocity = forward.scale(2.15).add(getDeltaMovement().scale(0.30));

        BreezeSpearEntity missile = new BreezeSpearEntity(level());
        missile.setPos(muzzle.x, muzzle.y, muzzle.z);
        missile.setDeltaMovement(velocity);
        missile.setOwner(this);
        missile.setHighTurnRate(true);
        alignProjectileToVelocity(missile, velocity);

        // Hand the current target to the missile
        int targetId = entityData.get(DATA_TARGET_ENTITY_ID);
        if (targetId != -1) {
            missile.setTargetEntityId(targetId);
        } else if (entityData.get(DATA_TARGET_SET)) {
            missile.setTargetPosition(
                    entityData.get(DATA_TARGET_X),
                    entityData.get(DATA_TARGET_Y),
                    entityData.get(DATA_TARGET_Z));
        }

        level().addFreshEntity(missile);
        spawnMissileLaunchBlast(muzzle, forward);
        level().playSound(null, muzzle.x, muzzle.y, muzzle.z,
                SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.HOSTILE, 2.0f, 0.8f);
    }

    private int chooseSidewinderSide(int gustDarts) {
        // An even fired count prefers left (-1) and an odd one right (+1); otherwise the other
        // side is tried, else 0. With 6 remaining, fired is 0, so left goes first.
        int fired = MAX_GUST_DART - gustDarts;
        int preferred = (fired % 2 == 0) ? -1 : 1;
        if (canFireSidewinderFrom(preferred, gustDarts)) return preferred;
        int other = -preferred;
        return canFireSidewinderFrom(other, gustDarts) ? other : 0;
    }

    private boolean canFireSidewinderFrom(int side, int gustDarts) {
        // A negative side reads the left bay flag; any other value reads the right.
        boolean bayOpen = side < 0 ? entityData.get(DATA_LEFT_BAY_OPEN) : entityData.get(DATA_RIGHT_BAY_OPEN);
        return bayOpen && loadedGustDartCount(gustDarts, side) > 0;
    }

    private int loadedGustDartCount(int remaining, int side) {
        // Fired shots are split as if alternating, left first: fired 3 gives left 2 and right 1,
        // leaving 1 loaded on the left and 2 on the right.
        int fired = MAX_GUST_DART - Mth.clamp(remaining, 0, MAX_GUST_DART);
        int firedLeft = (fired + 1) / 2;
        int firedRight = fired / 2;
        int sideFired = side < 0 ? firedLeft : firedRight;
        return Mth.clamp(GUST_DART_PER_SIDE - sideFired, 0, GUST_DART_PER_SIDE);
    }

    private Vec3 gustDartMuzzleLocal(int side, int sideSlot) {
        // Rails step back and outward per slot; side picks the sign of z.
        int slot = Mth.clamp(sideSlot, 0, 2);
        double localX = -0.46 + slot * 0.26;
        double localZ = side * (0.85 + slot * 0.035);
        return new Vec3(localX, GUST_DART_WEAPON_Y, localZ);
    }

    private Vec3 localToWorld(double localX, double localY, double localZ) {
        // Rotates a model point by pitch, then by yaw, and adds the entity position plus the 1.20
        // model offset. At yaw 0 and pitch 0, local (-1, 0, 0) lands at (x, y + 1.2, z + 1), one
        // block ahead.
        double pitchRad = Math.toRadians(getXRot());
        double pitchCos = Math.cos(pitchRad);
        double pitchSin = Math.sin(pitchRad);
        double pitchedX = localX * pitchCos - localY * pitchSin;
        double pitchedY = localX * pitchSin + localY * pitchCos;
        double yawRad = Math.toRadians(getYRot());
        double yawSin = Math.sin(yawRad);
        double yawCos = Math.cos(yawRad);
        return new Vec3(
                getX() + pitchedX * yawSin + localZ * yawCos,
                getY() + INTERCEPTOR_MODEL_Y_OFFSET + pitchedY,
                getZ() - pitchedX * yawCos + localZ * yawSin
        );
    }

    /**
     * Same rotation as localToWorld without translation or offset, for directions; at yaw 90,
     * local (-1, 0, 0) becomes world (-1, 0, 0), facing -X.
     */
    private Vec3 localVectorToWorld(double localX, double localY, double localZ) {
        double pitchRad = Math.toRadians(getXRot());
        double pitchCos = Math.cos(pitchRad);
        double pitchSin = Math.sin(pitchRad);
        double pitchedX = localX * pitchCos - localY * pitchSin;
        double pitchedY = localX * pitchSin + localY * pitchCos;
        double yawRad = Math.toRadians(getYRot());
        double yawSin = Math.sin(yawRad);
        double yawCos = Math.cos(yawRad);
        return new Vec3(
                pitchedX * yawSin + localZ * yawCos,
                pitchedY,
                -pitchedX * yawCos + localZ * yawSin
        );
    }

    private void alignProjectileToVelocity(Entity projectile, Vec3 velocity) {
        // Leaves the projectile's rotation unchanged when horizontal speed is 0.001 or less, since
        // yaw has no defined value then.
        double horizontal = velocity.horizontalDistance();
        if (horizontal <= 0.001) return;
        projectile.setYRot((float) Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
        projectile.setXRot((float) Math.toDegrees(Math.atan2(velocity.y, horizontal)));
    }

    /**
     * hot picks 5 faster flame particles, otherwise 7 smoke; dropBomb passes false.
     */
    private void spawnWeaponReleasePuff(Vec3 pos, boolean hot) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        serverLevel.sendParticles(hot ? ParticleTypes.FLAME : ParticleTypes.SMOKE,
                pos.x, pos.y, pos.z,
                hot ? 5 : 7, 0.08, 0.05, 0.08, hot ? 0.04 : 0.015);
    }

    private void spawnMissileLaunchBlast(Vec3 muzzle, Vec3 forward) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        // Flame appears at the muzzle, and smoke 0.24 blocks behind it, opposite the launch
        // direction.
        Vec3 exhaust = muzzle.subtract(forward.scale(0.24));
        serverLevel.sendParticles(ParticleTypes.FLAME,
                muzzle.x, muzzle.y, muzzle.z, 6, 0.045, 0.035, 0.045, 0.045);
        serverLevel.sendParticles(ParticleTypes.SMOKE,
                exhaust.x, exhaust.y, exhaust.z, 10, 0.08, 0.06, 0.08, 0.025);
    }

    // ==================== Target Lock ====================

    public void lockTarget(Entity target) {
        // Clearing DATA_TARGET_SET replaces any position target, and tick then ends a running
        // mission.
        entityData.set(DATA_TARGET_ENTITY_ID, target.getId());
        entityData.set(DATA_TARGET_SET, false);
    }

    public void lockTargetPosition(int x, int y, int z) {
        // Clears any entity lock and sets the flag that starts an autonomous mission while nobody
        // rides.
        entityData.set(DATA_TARGET_ENTITY_ID, -1);
        entityData.set(DATA_TARGET_X, x);
        entityData.set(DATA_TARGET_Y, y);
        entityData.set(DATA_TARGET_Z, z);
        entityData.set(DATA_TARGET_SET, true);
    }

    /**
     * Start a mission already in the air: lock the target position and jump
     * straight to the cruise phase, retracting the gear.
     */
    public void beginAiAirborneMission(int x, int y, int z, BlockPos returnHome) {
        lockTargetPosition(x, y, z);
        // Setting homePos here stops tick from recomputing it from the taxi waypoints; a null
        // argument falls back to the current block.
        homePos = returnHome == null ? blockPosition() : returnHome;
        flightPhase = 6; // CRUISE_TO_TARGET
        phaseTicks = 0;
        // Gear is toggled only if it is down, so repeated calls will not lower it again.
        if (isGearDeployed()) {
            toggleGear();
        }
    }

    public void clearTarget() {
        // With both cleared, tick resets a running mission on its next server tick.
        entityData.set(DATA_TARGET_ENTITY_ID, -1);
        entityData.set(DATA_TARGET_SET, false);
    }

    /** Flight phase getter for HUD / debug. */
    public int getFlightPhase() { return flightPhase; }

    /** Recall to homePos manually. */
    public void recallToBase() {
        // An idle jet just drops its target. In phases 1 to 3 the runway is freed and the target
        // cleared, which sends tick into its reset branch.
        if (flightPhase == 0) { clearTarget(); return; }

        // Still in the takeoff phases: abort the mission and free the runway.
        if (flightPhase >= 1 && flightPhase <= 3) {
            releaseRunway(true);
            clearTarget();
            return;
        }
        if (flightPhase >= 8 && flightPhase <= 11) return; // taxiing/landing — cannot RTB
        if (flightPhase == 13) return;                     // already heading home

        // Reached from phases 4 to 7, 12, or any other phase not handled above.
        if (homePos == null) homePos = blockPosition();
        // RTB starts in the air — go direct to RETURN (phase 13)
        flightPhase = 13;
        phaseTicks  = 0;
    }

    /** Open or close all garage-door blocks within this vehicle's hangar. */
    private void toggleHangarDoors(boolean open) {
        // Scans a 51 by 18 by 51 box around the assigned hangar, from one block below to 16 above,
        // about 46800 positions per call; only garage-door blocks with the matching block entity
        // are switched.
        if (assignedHangarPos == null) return;
        if (!(level() instanceof ServerLevel sl)) return;
        BlockPos center = assignedHangarPos;
        BlockPos.betweenClosedStream(
                center.offset(-25, -1, -25),
                center.offset(25, 16, 25))
            .forEach(pos -> {
                BlockState bs = sl.getBlockState(pos);
                if (!bs.is(ModBlocks.GARAGE_DOOR.get())) return;
                BlockEntity be = sl.getBlockEntity(pos);
                if (be instanceof GarageDoorBlockEntity gd) {
                    gd.setOpen(open);
                }
            });
    }

    // ==================== Player Interaction ====================

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // A canopy hit toggles the flag only on the server and plays a higher pitch for opening;
        // the client returns success without changing state, because the flag syncs from the
        // server.
        if (AircraftCockpitHit.hitsCockpit(player, this, INTERCEPTOR_MODEL_Y_OFFSET, 1.0, 90.0, CANOPY_INTERACTION_BOXES)) {
            if (!level().isClientSide()) {
                boolean open = !entityData.get(DATA_CANOPY_OPEN);
                entityData.set(DATA_CANOPY_OPEN, open);
                level().playSound(null, blockPosition(), open
                        ? SoundEvents.IRON_TRAPDOOR_OPEN
                        : SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.9F, open ? 1.15F : 0.9F);
            }
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        return super.interact(player, hand);
    }

    public void toggleGear()       { entityData.set(DATA_GEAR_DEPLOYED,  !entityData.get(DATA_GEAR_DEPLOYED)); }
    public void toggleAfterburner(){ entityData.set(DATA_AFTERBURNER,    !entityData.get(DATA_AFTERBURNER)); }
    public void toggleBellyBay()   { entityData.set(DATA_BELLY_BAY_OPEN, !entityData.get(DATA_BELLY_BAY_OPEN)); }
    /**
     * Each side flips on its own, so if only one side was open the two swap rather than both
     * opening.
     */
    public void toggleSideBays()   {
        entityData.set(DATA_LEFT_BAY_OPEN,  !entityData.get(DATA_LEFT_BAY_OPEN));
        entityData.set(DATA_RIGHT_BAY_OPEN, !entityData.get(DATA_RIGHT_BAY_OPEN));
    }
    public void toggleLeftBay()    { entityData.set(DATA_LEFT_BAY_OPEN,  !entityData.get(DATA_LEFT_BAY_OPEN)); }
    public void toggleRightBay()   { entityData.set(DATA_RIGHT_BAY_OPEN, !entityData.get(DATA_RIGHT_BAY_OPEN)); }

    // ==================== Getters ====================

    public float getGearProgress()       { return gearProgress; }
    @Override public float getCanopyProgress() { return canopyProgress; }
    public float getBellyBayProgress()   { return bellyBayProgress; }
    public float getLeftBayProgress()    { return leftBayProgress; }
    public float getRightBayProgress()   { return rightBayProgress; }
    public float getWheelRotation()      { return wheelRotation; }
    public float getAileronDeflection()  { return aileronDeflection; }
    public float getElevatorDeflection() { return elevatorDeflection; }
    public float getRudderDeflection()   { return rudderDeflection; }
    public float getFlapDeflection()     { return flapDeflection; }
    public boolean isAfterburnerActive() { return entityData.get(DATA_AFTERBURNER); }
    public boolean isGearDeployed()      { return entityData.get(DATA_GEAR_DEPLOYED); }
    @Override public boolean isCanopyOpen() { return entityData.get(DATA_CANOPY_OPEN); }
    public boolean isBellyBayOpen()      { return entityData.get(DATA_BELLY_BAY_OPEN); }
    public boolean isLeftBayOpen()       { return entityData.get(DATA_LEFT_BAY_OPEN); }
    public boolean isRightBayOpen()      { return entityData.get(DATA_RIGHT_BAY_OPEN); }
    public int getBombCount()            { return entityData.get(DATA_BOMB_COUNT); }
    public int getGaleDartCount()        { return entityData.get(DATA_GALE_DART_COUNT); }
    public int getGustDartCount()        { return entityData.get(DATA_GUST_DART_COUNT); }
    public float getThrustVector()       { return entityData.get(DATA_THRUST_VECTOR); }

    // ==================== Passenger Positioning ====================

    /**
     * Position the rider in the single cockpit seat, offset along the
     * vehicle's heading and slightly above the entity position.
     */
    @Override
    public void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!this.hasPassenger(passenger)) return;
        // 0.017453292 is pi/180, converting degrees to radians.
        float yaw = this.getYRot() * 0.017453292f;

        // Seat offset along the heading axis and height above the entity position.
        double seatOffsetAlongAxis = -2.8;
        double seatY               =  0.2;

        // Transform to world space (rotate local Z axis by yaw)
        double dx = -Math.sin(yaw) * seatOffsetAlongAxis;
        double dz =  Math.cos(yaw) * seatOffsetAlongAxis;

        // At yaw 0, dx is 0 and dz is -2.8; at yaw 90 the offset becomes +2.8 on X.
        double x = this.getX() + dx;
        double y = this.getY() + seatY;
        double z = this.getZ() + dz;

        moveFunction.accept(passenger, x, y, z);

        // Keep body aligned with vehicle heading so rotation rendering is correct
        if (passenger instanceof LivingEntity living) {
            // The rider's body, head and previous body yaw are all set to the jet's yaw on every
            // positioning call, so the body does not lag behind the jet's heading.
            living.setYBodyRot(this.getYRot());
            living.setYHeadRot(this.getYRot());
            living.yBodyRotO = this.getYRot();
        }
    }

    // ==================== Culling ====================

    @Override
    public AABB getBoundingBoxForCulling() {
        // Enlarged frustum box so the full wingspan and tail are included.
        return super.getBoundingBoxForCulling().inflate(12.0, 5.0, 12.0);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // 16384 is 128 squared, so the jet renders out to 128 blocks.
        return distance < 16384.0;
    }

    // ==================== Bounding Box ====================

    @Override
    protected AABB makeBoundingBox() {
        // The box is rebuilt from the current yaw each time it is made, instead of a fixed size.
        return computeVehicleAABB();
    }

    private AABB computeVehicleAABB() {
        // Half-extents of the rotated 12 by 8.5 footprint come from its corners: yaw 0 gives maxX
        // 4.25 and maxZ 6, yaw 90 swaps them, and yaw 45 gives about 7.25 on both. The box rises
        // 2.5 from the entity's feet.
        double halfLen = 6.0;
        double halfWidth = 4.25;
        double height = 2.5;

        float yaw = (float) Math.toRadians(getYRot());
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);

        double maxX = Math.max(Math.abs(halfWidth * cos - halfLen * sin), Math.abs(halfWidth * cos + halfLen * sin));
        double maxZ = Math.max(Math.abs(halfWidth * sin + halfLen * cos), Math.abs(halfWidth * sin - halfLen * cos));

        return new AABB(
                getX() - maxX, getY(), getZ() - maxZ, getX() + maxX, getY() + height, getZ() + maxZ
        );
    }

    // ==================== NBT ====================

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is applied only if present, so a save missing a key keeps the synced default.
        if (tag.contains("GearDeployed"))    entityData.set(DATA_GEAR_DEPLOYED,    tag.getBoolean("GearDeployed"));
        if (tag.contains("CanopyOpen"))      entityData.set(DATA_CANOPY_OPEN,      tag.getBoolean("CanopyOpen"));
        if (tag.contains("BellyBayOpen"))    entityData.set(DATA_BELLY_BAY_OPEN,   tag.getBoolean("BellyBayOpen"));
        if (tag.contains("LeftBayOpen"))     entityData.set(DATA_LEFT_BAY_OPEN,    tag.getBoolean("LeftBayOpen"));
        if (tag.contains("RightBayOpen"))    entityData.set(DATA_RIGHT_BAY_OPEN,   tag.getBoolean("RightBayOpen"));
        if (tag.contains("Afterburner"))     entityData.set(DATA_AFTERBURNER,      tag.getBoolean("Afterburner"));
        // Clamped to 0..8, so an oversized stored count loads as a full bay.
        if (tag.contains("BombCount"))       entityData.set(DATA_BOMB_COUNT,       Mth.clamp(tag.getInt("BombCount"), 0, MAX_BOMBS));
        // readAmmo returns -1 when no key exists, which leaves the full default magazine in place.
        int galeDartCount = readAmmo(tag, "GaleDartCount", "GaleDartCount", MAX_GALE_DART);
        if (galeDartCount >= 0) entityData.set(DATA_GALE_DART_COUNT, galeDartCount);
        int gustDartCount = readAmmo(tag, "GustDartCount", "GustDartCount", MAX_GUST_DART);
        if (gustDartCount >= 0) entityData.set(DATA_GUST_DART_COUNT, gustDartCount);
        if (tag.contains("TargetEntityId"))  entityData.set(DATA_TARGET_ENTITY_ID, tag.getInt("TargetEntityId"));
        if (tag.contains("TargetX"))         entityData.set(DATA_TARGET_X,         tag.getInt("TargetX"));
        if (tag.contains("TargetY"))         entityData.set(DATA_TARGET_Y,         tag.getInt("TargetY"));
        if (tag.contains("TargetZ"))         entityData.set(DATA_TARGET_Z,         tag.getInt("TargetZ"));
        if (tag.contains("TargetSet"))       entityData.set(DATA_TARGET_SET,       tag.getBoolean("TargetSet"));
        int breezeAmmo = readAmmo(tag, "BreezeAmmo", "BreezeAmmo", MAX_BREEZE_AMMO);
        if (breezeAmmo >= 0) entityData.set(DATA_BREEZE_AMMO, breezeAmmo);
        // The hangar position changes only when the key is present.
        NbtUtils.readBlockPos(tag, "HangarPos").ifPresent(p -> assignedHangarPos = p);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Keys match readAdditionalSaveData; HangarPos is written only when a hangar is assigned.
        super.addAdditionalSaveData(tag);
        tag.putBoolean("GearDeployed",  entityData.get(DATA_GEAR_DEPLOYED));
        tag.putBoolean("CanopyOpen",    entityData.get(DATA_CANOPY_OPEN));
        tag.putBoolean("BellyBayOpen",  entityData.get(DATA_BELLY_BAY_OPEN));
        tag.putBoolean("LeftBayOpen",   entityData.get(DATA_LEFT_BAY_OPEN));
        tag.putBoolean("RightBayOpen",  entityData.get(DATA_RIGHT_BAY_OPEN));
        tag.putBoolean("Afterburner",   entityData.get(DATA_AFTERBURNER));
        tag.putInt("BombCount",         entityData.get(DATA_BOMB_COUNT));
        tag.putInt("GaleDartCount",     entityData.get(DATA_GALE_DART_COUNT));
        tag.putInt("GustDartCount",     entityData.get(DATA_GUST_DART_COUNT));
        tag.putInt("TargetEntityId",    entityData.get(DATA_TARGET_ENTITY_ID));
        tag.putInt("TargetX",           entityData.get(DATA_TARGET_X));
        tag.putInt("TargetY",           entityData.get(DATA_TARGET_Y));
        tag.putInt("TargetZ",           entityData.get(DATA_TARGET_Z));
        tag.putBoolean("TargetSet",     entityData.get(DATA_TARGET_SET));
        tag.putInt("BreezeAmmo", entityData.get(DATA_BREEZE_AMMO));
        if (assignedHangarPos != null) tag.put("HangarPos", NbtUtils.writeBlockPos(assignedHangarPos));
    }

    private static int readAmmo(CompoundTag tag, String key, String legacyKey, int max) {
        // Tries key, then legacyKey, clamping to 0..max; a stored 20 gale darts loads as 14.
        if (tag.contains(key)) return Mth.clamp(tag.getInt(key), 0, max);
        if (tag.contains(legacyKey)) return Mth.clamp(tag.getInt(legacyKey), 0, max);
        return -1;
    }
}
