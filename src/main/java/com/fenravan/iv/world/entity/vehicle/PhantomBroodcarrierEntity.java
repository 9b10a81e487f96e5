/*
 * Simulates a heavy bomber entity that flies under player input or autonomously, and drops
 * BroodPodEntity bombs either one at a time or in timed carpet runs. Gear, bomb bay, flaps,
 * spoilers, bomb count and the locked target live in synched entity data, so the server changes
 * them and the client only eases its animation values toward them. On the server each tick runs
 * gear automation, engine smoke, carpet bombing, and an integer flight-phase machine. That machine
 * hands each tick to MilitaryPilotAI.tickB52 while a target is set and no one is aboard, and
 * reacts to phase changes by opening or closing hangar doors and taking or releasing the runway.
 * Bomb positions come from a fixed two-lane slot layout, rotated by pitch and yaw into world
 * space, and most synched values plus the hangar position are saved to and restored from NBT.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.BroodPodEntity;
import com.fenravan.iv.world.entity.MilitaryPilotAI;
import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phantom Broodcarrier - hangar-bound heavy bomber with canopy and crew seat,
 * carrying a bay of BroodPodEntity bombs released manually or as a carpet run.
 */
public class PhantomBroodcarrierEntity extends AirVehicleEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(PhantomBroodcarrierEntity.class);

    // Very slow bomber but very tough.
    private static final double BROODCARRIER_BASE_SPEED = 0.70;
    /**
     * Degrees of yaw added or removed per tick while a turn key is held.
     */
    private static final double BROODCARRIER_TURN_SPEED = 1.0;
    private static final double BROODCARRIER_VERTICAL_SPEED = 0.25;
    /**
     * Speed below which an airborne bomber sinks; 80% of it is also the minimum speed for
     * climbing, and 150% of it is the ceiling for automatic gear extension.
     */
    private static final double BROODCARRIER_STALL_SPEED = 0.10;
    /**
     * Full load and the default bomb count; subtracting the remaining count from it gives the
     * index of the next bay slot.
     */
    private static final int MAX_BOMBS = 100;
    /**
     * Height above the entity origin of the model's reference point, added to every bomb release
     * point and passed to the canopy hit test.
     */
    private static final double BROODCARRIER_MODEL_Y_OFFSET = 2.2;
    private static final double BROODCARRIER_BOMB_RELEASE_LOCAL_Y = -0.15;
    private static final double BROODCARRIER_BAY_X_START = -4.25;
    private static final double BROODCARRIER_BAY_LENGTH = 8.5;
    /**
     * Canopy hit boxes in model-local coordinates, with X running along the fuselage; interact()
     * tests the player's look against them before any other use handling.
     */
    private static final AABB[] CANOPY_INTERACTION_BOXES = {
            new AABB(-20.88, 0.90, -0.52, -15.70, 1.48, 0.52),
            new AABB(-20.88, 0.40, -0.66, -15.70, 1.36, -0.32),
            new AABB(-20.88, 0.40,  0.32, -15.70, 1.36,  0.66)
    };
    private static final int CARPET_BOMB_INTERVAL = 4; // quick drop (~0.2s) for 100-bomb cargo runs

    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.MASSIVE_AIRCRAFT;
    }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[]{49.0f, 48.0f, 12.4f};
    }

    /**
     * Defaults true, so a freshly spawned bomber sits with its gear down.
     */
    private static final EntityDataAccessor<Boolean> DATA_GEAR_DEPLOYED =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_BOMB_BAY_OPEN =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Remaining bombs; it only decreases here, and save data is clamped to 0..MAX_BOMBS on load.
     */
    private static final EntityDataAccessor<Integer> DATA_BOMB_COUNT =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.INT);
    /**
     * When true, updateCarpetBombing opens the bay and drops bombs on a timer until the count
     * reaches zero.
     */
    private static final EntityDataAccessor<Boolean> DATA_BOMBING_ACTIVE =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_TARGET_X =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Y =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Z =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.INT);
    /**
     * Gates autonomous flight in tick(); the X/Y/Z values above are read only while this is set.
     */
    private static final EntityDataAccessor<Boolean> DATA_TARGET_SET =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FLAPS_DEPLOYED =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SPOILERS_DEPLOYED =
            SynchedEntityData.defineId(PhantomBroodcarrierEntity.class, EntityDataSerializers.BOOLEAN);

    // Client-side animation state
    private float gearProgress = 1.0f;
    /**
     * This and the deflection fields below change only in updateClientAnimations, so they stay at
     * their start values on the server.
     */
    private float bombBayProgress = 0.0f;
    private float aileronDeflection = 0.0f;
    private float elevatorDeflection = 0.0f;
    private float rudderDeflection = 0.0f;
    private float flapDeflection = 0.0f;
    private float spoilerDeflection = 0.0f;
    private float engineFanRotation = 0.0f;
    /**
     * Yaw and pitch from the previous client tick, used to turn rotation rate into control-surface
     * targets.
     */
    private float prevYaw = 0.0f;
    private float prevPitch = 0.0f;

    /**
     * Ticks until the next carpet drop; it is set to 20 when the bay opens and to
     * CARPET_BOMB_INTERVAL after each drop.
     */
    private int carpetBombTimer = 0;
    /**
     * Zero means manual or parked; any other value is a phase returned by MilitaryPilotAI.tickB52
     * or set by recallToBase, and tick() reacts when it changes.
     */
    private int flightPhase = 0;
    private int phaseTicks = 0;
    /**
     * Where the autonomous return leg ends; chosen on the first autonomous tick and cleared on
     * abort.
     */
    private BlockPos homePos = null;

    public PhantomBroodcarrierEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Health and damage scaling are assigned before initVehicleHealth() is called; bullets
        // deal 3% and explosives 60% of their damage.
        this.maxHealth = 400.0f;
        this.bulletDamageMultiplier = 0.03f;
        this.explosiveDamageMultiplier = 0.60f;
        initVehicleHealth();
    }

    public PhantomBroodcarrierEntity(Level level) {
        this(ModEntities.PHANTOM_BROODCARRIER.get(), level);
    }

    @Override
    protected int getDebrisVehicleTypeId() { return 6; }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Defaults are gear down, bay closed, full load of MAX_BOMBS, no carpet run, no target,
        // and flaps and spoilers retracted.
        builder.define(DATA_GEAR_DEPLOYED, true);
        builder.define(DATA_BOMB_BAY_OPEN, false);
        builder.define(DATA_BOMB_COUNT, MAX_BOMBS);
        builder.define(DATA_BOMBING_ACTIVE, false);
        builder.define(DATA_TARGET_X, 0);
        builder.define(DATA_TARGET_Y, 0);
        builder.define(DATA_TARGET_Z, 0);
        builder.define(DATA_TARGET_SET, false);
        builder.define(DATA_FLAPS_DEPLOYED, false);
        builder.define(DATA_SPOILERS_DEPLOYED, false);
    }

    @Override
    protected double getBaseSpeed() {
        return BROODCARRIER_BASE_SPEED;
    }

    @Override
    protected void updatePhysics() {
        // Turning applies even at zero speed, so the bomber can pivot in place.
        if (left) setYRot(getYRot() - (float) BROODCARRIER_TURN_SPEED);
        if (right) setYRot(getYRot() + (float) BROODCARRIER_TURN_SPEED);

        double energyFactor = getEnergySpeedFactor();
        // The speed cap scales with the energy factor; at a factor of 0.5, for example, only half
        // of maxSpeed can be reached.
        double effectiveMaxSpeed = this.maxSpeed * energyFactor;

        Vec3 movement = Vec3.ZERO;
        if (forward || backward) {
            if (forward) {
                // Forward input adds 0.008 per tick within 3 blocks of ground and 0.006 in the
                // air; from rest, reaching 0.7 takes about 88 ground ticks or about 117 airborne
                // ticks.
                double accelerationRate = isNearGround() ? 0.008 : 0.006;
                currentSpeed = Math.min(currentSpeed + accelerationRate, effectiveMaxSpeed);
            } else {
                // Reversing accelerates slowly and is capped at 30% of the effective maximum.
                currentSpeed = Math.min(currentSpeed + 0.005, effectiveMaxSpeed * 0.3);
            }

            double speed = forward ? currentSpeed : -currentSpeed;
            movement = getLookAngle().scale(speed);
        } else {
            // With no throttle input speed decays 3% per tick, so 0.5 drops to 0.485 after one
            // tick; that decay can carry an airborne bomber below stall speed.
            currentSpeed *= 0.97;
        }

        double groundDistance = getDistanceToGround();
        boolean isFlying = groundDistance > 3.0;

        // Stall case: more than 3 blocks up, below 0.10 speed and with fuel, the bomber sinks 0.20
        // per tick whatever the climb keys say, and within 5 blocks of ground it also takes block
        // damage.
        if (isFlying && currentSpeed < BROODCARRIER_STALL_SPEED && getSimpleFuel() > 0) {
            double verticalMovement = -0.20;
            movement = new Vec3(movement.x, verticalMovement, movement.z);
            if (groundDistance < 5.0) damageVehicleBlocks(8);
        } else {
            double verticalMovement = 0;
            // Climbing needs speed above 0.08; descending has no speed requirement.
            if (up && currentSpeed > BROODCARRIER_STALL_SPEED * 0.8) {
                verticalMovement = BROODCARRIER_VERTICAL_SPEED;
            } else if (down) {
                verticalMovement = -BROODCARRIER_VERTICAL_SPEED;
                double minAlt = 8.0;
                if (groundDistance < minAlt) {
                    // Descent input is cancelled below 8 blocks of clearance, so the pilot cannot
                    // fly the bomber into the ground with the down key alone.
                    verticalMovement = Math.max(verticalMovement, 0.0);
                }
            }
            movement = new Vec3(movement.x, verticalMovement, movement.z);
        }

        // Movement is applied directly rather than added to existing velocity, and the 0.985
        // damping then shrinks what later code sees in getDeltaMovement.
        setDeltaMovement(movement);
        this.move(MoverType.SELF, movement);
        setDeltaMovement(getDeltaMovement().multiply(0.985, 0.985, 0.985));
    }

    @Override
    public double getDistanceToGround() {
        int currentY = blockPosition().getY();
        int maxCheck = Math.max(currentY - 80, level().getMinBuildHeight());
        for (int y = currentY - 1; y >= maxCheck; y--) {
            if (!level().getBlockState(blockPosition().atY(y)).isAir()) {
                return currentY - y;
            }
        }
        return currentY - maxCheck;
    }

    private boolean isNearGround() {
        return getDistanceToGround() <= 3.0;
    }

    @Override
    public void tick() {
        // Client ticks only advance animation values; all flight, gear and bombing decisions below
        // run on the server.
        super.tick();
        if (level().isClientSide()) {
            updateClientAnimations();
        }

        if (!level().isClientSide()) {
            if (flightPhase == 0) {
                // Automatic gear runs only in manual flight, so autonomous phases are not
                // overridden by it.
                autoGearLogic();
            }
            spawnEngineParticles();
            updateCarpetBombing();

            // The phase before this tick's changes, compared after the block to trigger one-time
            // door and runway actions.
            int prevPhase = flightPhase;
            // Autonomous flight runs only while a target is set and nobody is aboard.
            if (this.entityData.get(DATA_TARGET_SET) && getPassengers().isEmpty()) {
                // The home position is fixed once per mission: the last taxi waypoint if there are
                // any, otherwise wherever the bomber stands now.
                if (homePos == null) {
                    if (!getTaxiWaypoints().isEmpty()) {
                        homePos = getTaxiWaypoints().get(getTaxiWaypoints().size() - 1);
                    } else {
                        homePos = blockPosition();
                    }
                }

                if (flightPhase == 0) {
                    // The mission starts only once the runway is occupied; until then the bomber
                    // stays in phase 0 and retries each tick. Waypoint index 1 starts the taxi
                    // past the first waypoint.
                    if (tryOccupyRunway(false)) {
                        setCurrentTaxiWaypointIndex(1);
                        flightPhase = 1;
                        phaseTicks = 0;
                    }
                }
                if (flightPhase != 0) {
                    phaseTicks++;
                    int newPhase = MilitaryPilotAI.tickB52(this,
                            this.entityData.get(DATA_TARGET_X),
                            this.entityData.get(DATA_TARGET_Y),
                            this.entityData.get(DATA_TARGET_Z),
                            flightPhase, phaseTicks, homePos);
                    // phaseTicks counts ticks within the current phase and restarts from zero on
                    // every transition.
                    if (newPhase != flightPhase) { flightPhase = newPhase; phaseTicks = 0; }
                }
            } else if (flightPhase != 0) {
                // Clearing the target or boarding the aircraft mid-mission aborts it: the phase
                // resets, autonomy is switched off and the runway is freed.
                flightPhase = 0;
                phaseTicks = 0;
                homePos = null;
                setAiAutonomousFlight(false);
                releaseRunway(false);
            }

            if (prevPhase != flightPhase) {
                // Autonomy is turned on whenever the phase becomes nonzero and off when it returns
                // to 0.
                setAiAutonomousFlight(flightPhase != 0);
                if (prevPhase == 0 && flightPhase == 1) {
                    // The hangar doors open only on the first move from parked into phase 1.
                    toggleHangarDoors(true);
                }
                // Entering phase 5 frees the runway and entering phase 10 claims it again; a
                // failed claim is not retried here.
                if (flightPhase == 5) releaseRunway(false);
                if (flightPhase == 10) tryOccupyRunway(false);
                // Ending from phase 12 or phase 11 closes the hangar doors and frees the runway.
                // An abort from another phase frees the runway but leaves the doors as they are.
                if (prevPhase == 12 && flightPhase == 0) {
                    toggleHangarDoors(false);
                    releaseRunway(false);
                }
                if (prevPhase == 11 && flightPhase == 0) {
                    toggleHangarDoors(false);
                    releaseRunway(false);
                }
            }
            // Chunk loading follows autonomy, so a bomber flying a mission unattended keeps its
            // chunks loaded.
            updateFlightChunkLoading(flightPhase != 0);
        }
    }

    private void updateClientAnimations() {
        float animSpeed = 0.04f;

        boolean gearTarget = this.entityData.get(DATA_GEAR_DEPLOYED);
        // Exponential easing: each tick closes 4% of the remaining gap, so gear going up moves
        // from 1.0 to 0.96 after one tick and is about 0.29 after 30 ticks.
        gearProgress = Mth.lerp(animSpeed, gearProgress, gearTarget ? 1.0f : 0.0f);

        boolean bayTarget = this.entityData.get(DATA_BOMB_BAY_OPEN);
        bombBayProgress = Mth.lerp(animSpeed, bombBayProgress, bayTarget ? 1.0f : 0.0f);

        float yawDelta = getYRot() - prevYaw;
        float pitchDelta = getXRot() - prevPitch;

        // Rotation rate sets the control-surface targets. A 1-degree yaw change, the turn speed,
        // gives 1.5 for the ailerons and 1.2 for the rudder, so both clamp to full deflection
        // while turning.
        aileronDeflection = Mth.lerp(0.12f, aileronDeflection, Mth.clamp(yawDelta * 1.5f, -1.0f, 1.0f));
        elevatorDeflection = Mth.lerp(0.12f, elevatorDeflection, Mth.clamp(pitchDelta * 2.5f, -1.0f, 1.0f));
        rudderDeflection = Mth.lerp(0.12f, rudderDeflection, Mth.clamp(yawDelta * 1.2f, -1.0f, 1.0f));

        // Flaps ease more slowly (5%) and spoilers faster (8%) than the 12% used for the
        // rate-driven surfaces above.
        flapDeflection = Mth.lerp(0.05f, flapDeflection, this.entityData.get(DATA_FLAPS_DEPLOYED) ? 1.0f : 0.0f);
        spoilerDeflection = Mth.lerp(0.08f, spoilerDeflection, this.entityData.get(DATA_SPOILERS_DEPLOYED) ? 1.0f : 0.0f);

        // These must be stored after the deltas are used, or the next tick would measure zero
        // rotation.
        prevYaw = getYRot();
        prevPitch = getXRot();

        if (currentSpeed > 0.01) {
            // Fan speed follows currentSpeed, for example 0.7 adds 35 degrees per tick, with a
            // fixed 2 per tick when nearly stopped.
            engineFanRotation += currentSpeed * 50.0;
        } else {
            engineFanRotation += 2.0f;
        }
    }

    private void autoGearLogic() {
        double groundDist = getDistanceToGround();
        boolean hasFlaps = this.entityData.get(DATA_FLAPS_DEPLOYED);

        // Gear and flaps retract together above 15 blocks at flying speed, and both deploy below 8
        // blocks under 0.15 speed. Between 8 and 15 blocks neither rule fires, which keeps the
        // gear from flickering.
        if (groundDist > 15.0 && currentSpeed > BROODCARRIER_STALL_SPEED && this.entityData.get(DATA_GEAR_DEPLOYED)) {
            this.entityData.set(DATA_GEAR_DEPLOYED, false);
            this.entityData.set(DATA_FLAPS_DEPLOYED, false);
        } else if (groundDist < 8.0 && currentSpeed < BROODCARRIER_STALL_SPEED * 1.5 && !this.entityData.get(DATA_GEAR_DEPLOYED)) {
            this.entityData.set(DATA_GEAR_DEPLOYED, true);
            this.entityData.set(DATA_FLAPS_DEPLOYED, true);
        }
    }

    private void spawnEngineParticles() {
        if (!(level() instanceof ServerLevel serverLevel)) return;

        // Only fan out wake when actually moving. Idle/idling pylons shouldn't vent smoke.
        if (currentSpeed < 0.03) return;

        Vec3 pos = position();
        Vec3 look = getLookAngle();
        // Horizontal unit vector perpendicular to the look direction; pitch is ignored, so the
        // smoke stays level with the fuselage.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();

        // Four pylons aft of fuselage center, two nacelles each.
        // Offsets are perpendicular-to-look (along `right`). Wing tips ±14, inboard pair ±8.
        float[] pylonOffsets = {-14.0f, -8.0f, 8.0f, 14.0f};
        float engineBehind = 12.0f;

        for (float pylonZ : pylonOffsets) {
            // Each pylon sits 12 blocks behind the origin and 1 block below it. Its second nacelle
            // is 2.5 blocks further aft, giving eight smoke particles per tick.
            double engineX = pos.x - look.x * engineBehind + right.x * pylonZ;
            double engineY = pos.y - 1.0;
            double engineZ = pos.z - look.z * engineBehind + right.z * pylonZ;

            // Smoke wake below each nacelle.
            for (int eng = 0; eng < 2; eng++) {
                double eX = engineX - look.x * (eng * 2.5);
                double eZ = engineZ - look.z * (eng * 2.5);
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        eX, engineY, eZ, 1, 0.15, 0.15, 0.15, 0.01);
            }
        }
    }

    private void updateCarpetBombing() {
        // Resetting the timer while inactive means a later run with the bay already open drops its
        // first bomb on the first tick.
        if (!this.entityData.get(DATA_BOMBING_ACTIVE)) {
            carpetBombTimer = 0;
            return;
        }

        int bombs = this.entityData.get(DATA_BOMB_COUNT);
        // An empty bay ends the run and closes the doors, so a later startCarpetBombing call does
        // nothing until the count is raised.
        if (bombs <= 0) {
            this.entityData.set(DATA_BOMBING_ACTIVE, false);
            this.entityData.set(DATA_BOMB_BAY_OPEN, false);
            return;
        }

        // If the bay is closed, the first active tick only opens it. Twenty ticks later the first
        // bomb falls, then one every 4 ticks, so a full 100-bomb load empties about 396 ticks
        // after the first drop.
        if (!this.entityData.get(DATA_BOMB_BAY_OPEN)) {
            this.entityData.set(DATA_BOMB_BAY_OPEN, true);
            carpetBombTimer = 20; // Wait 1 second for full open
            return;
        }

        carpetBombTimer--;
        if (carpetBombTimer <= 0) {
            carpetBombTimer = CARPET_BOMB_INTERVAL;
            dropCarpetBomb();
        }
    }

    private void dropCarpetBomb() {
        if (level().isClientSide()) return;
        int bombs = this.entityData.get(DATA_BOMB_COUNT);
        if (bombs <= 0) return;

        // The count is decremented before spawning, so a failed spawn still uses up a bomb.
        this.entityData.set(DATA_BOMB_COUNT, bombs - 1);

        Vec3 vel = getDeltaMovement();
        // The count before the decrement picks the slot: with 100 remaining the index is 0, and
        // with 86 remaining it is 14, which wraps back to slot 0.
        int firedIndex = MAX_BOMBS - bombs;
        Vec3 localSlot = carpetBombSlotLocal(firedIndex);
        // Random jitter of up to ±0.40 along the bay and ±0.225 across it keeps consecutive drops
        // from lining up exactly.
        Vec3 releasePos = localToWorld(
                localSlot.x + (random.nextDouble() - 0.5) * 0.80,
                localSlot.y,
                localSlot.z + (random.nextDouble() - 0.5) * 0.45);
        BroodPodEntity bomb = new BroodPodEntity(level());
        bomb.setPos(releasePos.x, releasePos.y, releasePos.z);
        // Bombs inherit the bomber's velocity with an extra 0.10 downward push, so they fall along
        // the flight path.
        bomb.setDeltaMovement(vel.x, vel.y - 0.10, vel.z);
        bomb.setOwner(this);
        level().addFreshEntity(bomb);
        // A heavy puff and a clank mark every drop made while the remaining count is a multiple of
        // 5 (100, 95, 90, and so on).
        spawnBombReleasePuff(releasePos, (bombs % 5) == 0);

        if ((bombs % 5) == 0) {
            level().playSound(null, releasePos.x, releasePos.y, releasePos.z,
                    SoundEvents.IRON_DOOR_OPEN, SoundSource.HOSTILE, 0.5f, 1.2f);
        }
    }

    /**
     * Only sets the flag; opening the bay and the drop timing are handled by updateCarpetBombing
     * on later server ticks.
     */
    public void startCarpetBombing() {
        // Limit to available bombs
        if (this.entityData.get(DATA_BOMB_COUNT) > 0) {
            this.entityData.set(DATA_BOMBING_ACTIVE, true);
        }
    }

    public void stopCarpetBombing() {
        this.entityData.set(DATA_BOMBING_ACTIVE, false);
    }

    /**
     * Manual release: unlike the carpet run it needs the bay already open and adds no jitter, and
     * every drop gets the heavy puff and the sound.
     */
    public void dropBomb() {
        if (level().isClientSide()) return;
        if (!this.entityData.get(DATA_BOMB_BAY_OPEN)) return;
        int bombs = this.entityData.get(DATA_BOMB_COUNT);
        if (bombs <= 0) return;
        this.entityData.set(DATA_BOMB_COUNT, bombs - 1);

        Vec3 vel = getDeltaMovement();
        int firedIndex = MAX_BOMBS - bombs;
        Vec3 localSlot = carpetBombSlotLocal(firedIndex);
        Vec3 releasePos = localToWorld(localSlot.x, localSlot.y, localSlot.z);
        BroodPodEntity bomb = new BroodPodEntity(level());
        bomb.setPos(releasePos.x, releasePos.y, releasePos.z);
        bomb.setDeltaMovement(vel.x, vel.y - 0.10, vel.z);
        bomb.setOwner(this);
        level().addFreshEntity(bomb);
        spawnBombReleasePuff(releasePos, true);

        // Bay-door open sound
        level().playSound(null, releasePos.x, releasePos.y, releasePos.z,
                SoundEvents.IRON_DOOR_OPEN, SoundSource.HOSTILE, 0.8f, 0.9f);
    }

    /**
     * Maps a fired index onto 14 slots, 7 rows in 2 lanes, 1.1 apart from local X -3.85 to 2.75.
     * For example, index 15 gives slot 1, which is row 0 in lane 1 at (-3.85, -0.15, 0.35).
     * floorMod keeps the slot in range for any index.
     */
    private Vec3 carpetBombSlotLocal(int firedIndex) {
        // Two lanes in the bay: X runs along the bay, Z separates the lanes.
        int slot = Math.floorMod(firedIndex, 14);
        int row = slot / 2;
        int col = slot % 2;
        double spacing = 1.1;
        double localX = -3.85 + row * spacing;
        double localZ = (col == 0) ? -0.35 : 0.35;
        return new Vec3(localX, BROODCARRIER_BOMB_RELEASE_LOCAL_Y, localZ);
    }

    /**
     * Rotates a model-local point by pitch in the X-Y plane, then by yaw, and offsets it from the
     * model reference point. At yaw 0 and pitch 0, local X maps to world -Z and local Z to world
     * +X, so slot 0 lands at (x-0.35, y+2.05, z+3.85).
     */
    private Vec3 localToWorld(double localX, double localY, double localZ) {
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
                getY() + BROODCARRIER_MODEL_Y_OFFSET + pitchedY,
                getZ() - pitchedX * yawCos + localZ * yawSin);
    }

    /**
     * Heavy puffs use 10 particles at speed 0.02; light ones use 4 at 0.01.
     */
    private void spawnBombReleasePuff(Vec3 releasePos, boolean heavy) {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        serverLevel.sendParticles(ParticleTypes.SMOKE,
                releasePos.x, releasePos.y, releasePos.z,
                heavy ? 10 : 4, 0.16, 0.06, 0.16, heavy ? 0.02 : 0.01);
    }

    /**
     * Setting a target is what starts an autonomous mission on the next server tick, provided no
     * one is aboard and the runway can be taken.
     */
    public void lockTargetPosition(int x, int y, int z) {
        this.entityData.set(DATA_TARGET_X, x);
        this.entityData.set(DATA_TARGET_Y, y);
        this.entityData.set(DATA_TARGET_Z, z);
        this.entityData.set(DATA_TARGET_SET, true);
    }

    public void clearTarget() { this.entityData.set(DATA_TARGET_SET, false); }
    public int getFlightPhase() { return flightPhase; }

    /**
     * Abort the active mission and send the Broodcarrier back to its home position.
     * Carpet bombing is stopped; phases already returning are left alone.
     */
    public void recallToBase() {
        // A parked bomber just drops its target, so tick() never starts a mission.
        if (flightPhase == 0) {
            clearTarget();
            return;
        }

        // Early phases: cancel the mission outright.
        if (flightPhase >= 1 && flightPhase <= 3) {
            // Phases 1-3 are cancelled by clearing the target; on the next tick tick() sees no
            // target, resets the phase to 0 and frees the runway.
            if (isBombingActive()) stopCarpetBombing();
            releaseRunway(false);
            clearTarget();
            return;
        }

        // Already returning or landing.
        if (flightPhase >= 8 && flightPhase <= 11) return;
        if (flightPhase == 13) return;

        // Otherwise switch straight to the return phase.
        if (isBombingActive()) stopCarpetBombing();
        // The target stays set, so MilitaryPilotAI keeps driving phase 13 toward homePos; this
        // fallback covers a missing home position.
        if (homePos == null) homePos = blockPosition();
        flightPhase = 13;
        phaseTicks = 0;
    }

    public boolean hasTarget() { return this.entityData.get(DATA_TARGET_SET); }
    public int getTargetX() { return this.entityData.get(DATA_TARGET_X); }
    public int getTargetY() { return this.entityData.get(DATA_TARGET_Y); }
    public int getTargetZ() { return this.entityData.get(DATA_TARGET_Z); }

    /**
     * Scans a box of 71 by 22 by 61 blocks (95,282 positions) around the assigned hangar and sets
     * every garage door block entity found there. It does nothing on the client or without a
     * hangar position.
     */
    private void toggleHangarDoors(boolean open) {
        if (assignedHangarPos == null) return;
        if (level() instanceof ServerLevel sl) {
            BlockPos center = assignedHangarPos;
            BlockPos.betweenClosedStream(center.offset(-35, -1, -30), center.offset(35, 20, 30))
                .forEach(pos -> {
                    BlockState bs = sl.getBlockState(pos);
                    if (bs.is((Block) ModBlocks.GARAGE_DOOR.get())) {
                        BlockEntity be = sl.getBlockEntity(pos);
                        if (be instanceof GarageDoorBlockEntity gdBe) {
                            gdBe.setOpen(open);
                        }
                    }
                });
        }
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Shared AABB helper checks the player's look ray hits the canopy geometry.
        if (AircraftCockpitHit.hitsCockpit(player, this, BROODCARRIER_MODEL_Y_OFFSET, 1.0,
                90.0, CANOPY_INTERACTION_BOXES)) {
            // The canopy is toggled only on the server, while both sides report success so the
            // client does not fall through to the other branches.
            if (!level().isClientSide()) toggleCanopyOpen();
            return InteractionResult.sidedSuccess(level().isClientSide());
        }

        // Shift-use toggles bomb bay for manual bombing.
        if (player.isShiftKeyDown()) {
            // Sneak-use flips the bay state; carpet bombing and dropBomb both read this flag.
            this.entityData.set(DATA_BOMB_BAY_OPEN, !this.entityData.get(DATA_BOMB_BAY_OPEN));
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        return super.interact(player, hand);
    }

    public void toggleGear() { this.entityData.set(DATA_GEAR_DEPLOYED, !this.entityData.get(DATA_GEAR_DEPLOYED)); }
    public void toggleBombBay() { this.entityData.set(DATA_BOMB_BAY_OPEN, !this.entityData.get(DATA_BOMB_BAY_OPEN)); }
    public void toggleFlaps() { this.entityData.set(DATA_FLAPS_DEPLOYED, !this.entityData.get(DATA_FLAPS_DEPLOYED)); }
    public void toggleSpoilers() { this.entityData.set(DATA_SPOILERS_DEPLOYED, !this.entityData.get(DATA_SPOILERS_DEPLOYED)); }

    public float getGearProgress() { return gearProgress; }
    public float getBombBayProgress() { return bombBayProgress; }
    public float getAileronDeflection() { return aileronDeflection; }
    public float getElevatorDeflection() { return elevatorDeflection; }
    public float getRudderDeflection() { return rudderDeflection; }
    public float getFlapDeflection() { return flapDeflection; }
    public float getSpoilerDeflection() { return spoilerDeflection; }
    public float getEngineFanRotation() { return engineFanRotation; }
    public boolean isGearDeployed() { return this.entityData.get(DATA_GEAR_DEPLOYED); }
    public boolean isBombBayOpen() { return this.entityData.get(DATA_BOMB_BAY_OPEN); }
    /**
     * Only the flag is cleared; an active carpet run reopens the bay on its next tick.
     */
    public void closeBombBay() { this.entityData.set(DATA_BOMB_BAY_OPEN, false); }
    public boolean isBombingActive() { return this.entityData.get(DATA_BOMBING_ACTIVE); }
    public int getBombCount() { return this.entityData.get(DATA_BOMB_COUNT); }
    public boolean isFlapsDeployed() { return this.entityData.get(DATA_FLAPS_DEPLOYED); }
    public boolean isSpoilersDeployed() { return this.entityData.get(DATA_SPOILERS_DEPLOYED); }

    // Single seat 20 blocks back along the fuselage axis, 2.5 above the entity origin.
    @Override
    public void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!hasPassenger(passenger)) return;

        // Converts yaw to radians and offsets along the horizontal look axis (-sin, cos). The
        // negative offset places the seat behind the origin: at yaw 0 the rider sits at z-20.
        float yaw = getYRot() * ((float) Math.PI / 180F);
        double seatOffsetAlongAxis = -20.0;
        double seatY = 2.5;

        double dx = -Math.sin(yaw) * seatOffsetAlongAxis;
        double dz = Math.cos(yaw) * seatOffsetAlongAxis;

        double x = getX() + dx;
        double y = getY() + seatY;
        double z = getZ() + dz;

        moveFunction.accept(passenger, x, y, z);
        if (passenger instanceof LivingEntity living) {
            // Body, head and previous body rotation all take the aircraft yaw, so the rider faces
            // forward without easing in from an old angle.
            living.setYBodyRot(getYRot());
            living.setYHeadRot(getYRot());
            living.yBodyRotO = getYRot();
        }
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Culling bounds grow by 30 horizontally and 8 vertically, so the large model is not
        // culled while parts of it are still on screen.
        return super.getBoundingBoxForCulling().inflate(30, 8, 30);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so this renders the bomber out to 256 blocks.
        return distance < 256.0 * 256.0;
    }

    @Override
    protected AABB makeBoundingBox() {
        return computeVehicleAABB();
    }

    /**
     * Half-extents of the 56-wide, 49-long footprint rotated by yaw. At yaw 0 this gives 28 in X
     * and 24.5 in Z, at 90 degrees the two swap, and at 45 degrees both are about 37.1. The box
     * runs 6 blocks up from the entity origin.
     */
    private AABB computeVehicleAABB() {
        double halfLen = 24.5;
        double halfWidth = 28.0;
        double height = 6.0;

        float yaw = (float) Math.toRadians(getYRot());
        float cos = Mth.cos(yaw);
        float sin = Mth.sin(yaw);

        double maxX = Math.max(Math.abs(halfWidth * cos - halfLen * sin), Math.abs(halfWidth * cos + halfLen * sin));
        double maxZ = Math.max(Math.abs(halfWidth * sin + halfLen * cos), Math.abs(halfWidth * sin - halfLen * cos));

        return new AABB(getX() - maxX, getY(), getZ() - maxZ, getX() + maxX, getY() + height, getZ() + maxZ);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is applied only if present, so missing keys keep the defaults from
        // defineSynchedData. Flight phase, phase ticks and home position are not stored, so a
        // reloaded bomber with a target set starts its mission again from phase 0.
        if (tag.contains("GearDeployed")) this.entityData.set(DATA_GEAR_DEPLOYED, tag.getBoolean("GearDeployed"));
        if (tag.contains("BombBayOpen")) this.entityData.set(DATA_BOMB_BAY_OPEN, tag.getBoolean("BombBayOpen"));
        // Clamping keeps bad save data within 0..MAX_BOMBS, so the slot index derived from the
        // count is never negative.
        if (tag.contains("BombCount")) this.entityData.set(DATA_BOMB_COUNT, Mth.clamp(tag.getInt("BombCount"), 0, MAX_BOMBS));
        if (tag.contains("BombingActive")) this.entityData.set(DATA_BOMBING_ACTIVE, tag.getBoolean("BombingActive"));
        if (tag.contains("TargetX")) this.entityData.set(DATA_TARGET_X, tag.getInt("TargetX"));
        if (tag.contains("TargetY")) this.entityData.set(DATA_TARGET_Y, tag.getInt("TargetY"));
        if (tag.contains("TargetZ")) this.entityData.set(DATA_TARGET_Z, tag.getInt("TargetZ"));
        if (tag.contains("TargetSet")) this.entityData.set(DATA_TARGET_SET, tag.getBoolean("TargetSet"));
        if (tag.contains("FlapsDeployed")) this.entityData.set(DATA_FLAPS_DEPLOYED, tag.getBoolean("FlapsDeployed"));
        if (tag.contains("SpoilersDeployed")) this.entityData.set(DATA_SPOILERS_DEPLOYED, tag.getBoolean("SpoilersDeployed"));
        NbtUtils.readBlockPos(tag, "HangarPos").ifPresent(p -> this.assignedHangarPos = p);
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("GearDeployed", this.entityData.get(DATA_GEAR_DEPLOYED));
        tag.putBoolean("BombBayOpen", this.entityData.get(DATA_BOMB_BAY_OPEN));
        tag.putInt("BombCount", this.entityData.get(DATA_BOMB_COUNT));
        tag.putBoolean("BombingActive", this.entityData.get(DATA_BOMBING_ACTIVE));
        tag.putInt("TargetX", this.entityData.get(DATA_TARGET_X));
        tag.putInt("TargetY", this.entityData.get(DATA_TARGET_Y));
        tag.putInt("TargetZ", this.entityData.get(DATA_TARGET_Z));
        tag.putBoolean("TargetSet", this.entityData.get(DATA_TARGET_SET));
        tag.putBoolean("FlapsDeployed", this.entityData.get(DATA_FLAPS_DEPLOYED));
        tag.putBoolean("SpoilersDeployed", this.entityData.get(DATA_SPOILERS_DEPLOYED));
        // The hangar position is written only when assigned, matching the optional read in
        // readAdditionalSaveData.
        if (assignedHangarPos != null) {
            tag.put("HangarPos", NbtUtils.writeBlockPos(assignedHangarPos));
        }
    }
}
