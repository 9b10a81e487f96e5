package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModBlocks;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.ClusterBombEntity;
import com.fenravan.iv.world.entity.EmberBloomEntity;
import com.fenravan.iv.world.entity.MilitaryPilotAI;
import com.fenravan.iv.world.level.block.entity.GarageDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flying-wing bomber entity with synced gear, flap, spoiler, bomb-bay, payload and target state.
 * When a target is set and no one is aboard, the server runs a numbered flight-phase state
 * machine.
 */
public class MothDragonEntity extends AirVehicleEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(MothDragonEntity.class);

    // ========== B-2 Spirit Flight Parameters ==========
    private static final double B2_BASE_SPEED = 0.5;
    private static final double B2_TURN_SPEED = 1.0;         // Turning rate
    private static final double B2_VERTICAL_SPEED = 0.2;     // Climb / descent rate
    private static final double B2_STALL_SPEED = 0.12;       // Stall threshold
    private static final double B2_MODEL_Y_OFFSET = 1.8;     // Flying wing centre sits above entity Y
    private static final double B2_BOMB_RELEASE_LOCAL_Y = -1.63; // Underbelly release point
    // Cockpit canopy hit boxes in local space.
    private static final AABB[] CANOPY_INTERACTION_BOXES = new AABB[] {
            new AABB(-9.80, 1.30, -0.98,
                    -5.22, 2.35, 0.98),
            new AABB(-9.80, 0.92, -1.18,
                    -5.22, 2.10, -0.72),
            new AABB(-9.80, 0.92, 0.72,
                    -5.22, 2.10, 1.18) };
    private static final int BAY_OPEN_TICKS = 20;            // ~1 s doors open
    private static final int BAY_CLOSE_DELAY_TICKS = 40;     // ~2 s after the drop before doors start closing

    // ========== Bomb Type IDs ==========
    public static final int BOMB_NONE = 0;
    public static final int BOMB_EMBER_BLOOM = 1;
    public static final int BOMB_CLUSTER = 2;

    // ========== Synced Entity Data ==========
    private static final EntityDataAccessor<Boolean> DATA_GEAR_DEPLOYED = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_BOMB_BAY_OPEN = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_LOADED_BOMB_TYPE = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.INT);
    // Targeting — locked ground coordinates
    private static final EntityDataAccessor<Integer> DATA_TARGET_X = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Y = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Z = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TARGET_SET = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FLAPS_DEPLOYED = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_SPOILERS_DEPLOYED = SynchedEntityData
            .defineId(MothDragonEntity.class, EntityDataSerializers.BOOLEAN);

    // ========== Client-Side Interpolation State ==========
    private float gearProgress = 1.0F; // 0 = retracted, 1 = deployed (default deployed)
    private float bombBayProgress = 0.0F; // 0 = closed, 1 = open
    private float elevonDeflection = 0.0F; // Trailing-edge elevon angle
    private float splitRudderLeft = 0.0F; // Left rudder deflection
    private float splitRudderRight = 0.0F; // Right rudder deflection
    private float flapDeflection = 0.0F; // Trailing edge flaps
    private float spoilerDeflection = 0.0F; // Inner wing spoilers
    private float engineFanRotation = 0.0F;
    private float prevYaw = 0.0F; // Previous yaw for rudder calculation
    private float prevPitch = 0.0F; // Previous pitch for elevon calculation

    // ========== Bomb Drop State ==========
    private int bombDropTimer = -1; // Countdown until payload spawns (20 = 1 s)
    private int bayCloseTimer = -1; // Countdown until bay doors close after drop (40 = 2 s)

    // Autonomous flight state machine
    private int flightPhase = 0; // 0 = idle/garaged, 1 = runway occupied, ...
    private int phaseTicks = 0;
    private BlockPos homePos = null;

    /**
     * maxHealth and the damage multipliers must be assigned before initVehicleHealth(), so the
     * starting health is taken from 320.
     */
    public MothDragonEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 320.0F;
        this.bulletDamageMultiplier = 0.040F;
        this.explosiveDamageMultiplier = 0.65F;
        initVehicleHealth();
    }

    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.HEAVY_AIRCRAFT;
    }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[] { 21.0F, 48.0F, 5.18F };
    }

    public MothDragonEntity(Level level) {
        this(ModEntities.MOTH_DRAGON.get(), level);
    }

    @Override
    protected int getDebrisVehicleTypeId() {
        return 7;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Each accessor defined here needs a default, or entityData.get() on it fails at runtime.
        // The defaults are gear down, bay closed, no bomb and no target.
        super.defineSynchedData(builder);
        builder.define(DATA_GEAR_DEPLOYED, true);
        builder.define(DATA_BOMB_BAY_OPEN, false);
        builder.define(DATA_LOADED_BOMB_TYPE, BOMB_NONE);
        builder.define(DATA_TARGET_X, 0);
        builder.define(DATA_TARGET_Y, 0);
        builder.define(DATA_TARGET_Z, 0);
        builder.define(DATA_TARGET_SET, false);
        builder.define(DATA_FLAPS_DEPLOYED, false);
        builder.define(DATA_SPOILERS_DEPLOYED, false);
    }

    // ==================== FLYING WING FLIGHT PHYSICS ====================

    @Override
    protected double getBaseSpeed() {
        return B2_BASE_SPEED;
    }

    @Override
    protected void updatePhysics() {
        // ---- Yaw ----
        if (left)
            setYRot(getYRot() - 1.0F);
        if (right)
            setYRot(getYRot() + 1.0F);

        // ---- Energy-speed multiplier ----
        double energyFactor = getEnergySpeedFactor();
        double effectiveMaxSpeed = maxSpeed * energyFactor;

        Vec3 movement = Vec3.ZERO;
        // Reversing is capped at 30% of the energy-scaled maximum speed. With no throttle input,
        // speed decays by 3% per tick.
        if (forward || backward) {
            if (forward) {
                // Acceleration is faster within 3 blocks of the ground (0.009 versus 0.007 per
                // tick).
                double accelRate = isNearGround() ? 0.009 : 0.007;
                currentSpeed = Math.min(currentSpeed + accelRate, effectiveMaxSpeed);
            } else {
                currentSpeed = Math.min(currentSpeed + 0.005, effectiveMaxSpeed * 0.3);
            }
            double speedMod = forward ? currentSpeed : -currentSpeed;
            movement = getLookAngle().scale(speedMod);
        } else {
            currentSpeed *= 0.97;
        }

        // ---- Altitude / stall handling ----
        double groundDistance = getDistanceToGround();
        // Stall applies only more than 3 blocks above ground, below 0.12 speed and with fuel left.
        // While stalled, pitch input is ignored and the aircraft sinks 0.2 per tick.
        boolean isFlying = groundDistance > 3.0;
        if (isFlying && currentSpeed < B2_STALL_SPEED && getSimpleFuel() > 0) {
            // Stalled: sink, and crush blocks when close to the ground
            double verticalMovement = -0.2;
            movement = new Vec3(movement.x, verticalMovement, movement.z);
            // A stalled aircraft between 3 and 5 blocks up crushes blocks as it sinks.
            if (groundDistance < 5.0) {
                damageVehicleBlocks(8);
            }
        } else {
            double verticalMovement = 0.0;
            // Climbing needs more than 0.096 speed, so a slow aircraft cannot climb.
            if (up && currentSpeed > 0.096) {
                verticalMovement = B2_VERTICAL_SPEED;
            } else if (down) {
                verticalMovement = -B2_VERTICAL_SPEED;
                // Stop descending below the minimum altitude
                double minAlt = 6.0;
                // Below 6 blocks, "down" gives zero vertical motion instead of descending, so the
                // aircraft holds altitude.
                if (groundDistance < minAlt) {
                    verticalMovement = Math.max(verticalMovement, 0.0);
                }
            }
            movement = new Vec3(movement.x, verticalMovement, movement.z);
        }

        // Delta movement is set to this tick's movement before the move, then reduced by the
        // friction below.
        setDeltaMovement(movement);
        this.move(MoverType.SELF, movement);

        // ---- Low-drag friction ----
        setDeltaMovement(getDeltaMovement().multiply(0.985, 0.985, 0.985));
    }

    /**
     * Check if the aircraft is near the ground (within 3 blocks).
     */
    private boolean isNearGround() {
        return getDistanceToGround() <= 3.0;
    }

    @Override
    public double getDistanceToGround() {
        // Scans at most 80 blocks down and never below the world's minimum build height. Example:
        // at Y=100 with the first non-air block at Y=94, the result is 6.
        int originY = blockPosition().getY();
        int minY = Math.max(originY - 80, level().getMinBuildHeight());
        for (int y = originY - 1; y >= minY; y--) {
            if (!level().getBlockState(blockPosition().atY(y)).isAir()) {
                return originY - y;
            }
        }
        // If no block is found, the result is the full scan depth, at most 80. A high aircraft
        // over open ground therefore still reads as "far".
        return originY - minY;
    }

    // ==================== TICK ====================

    @Override
    public void tick() {
        // The base tick runs first, so the phase logic below uses this tick's position and state.
        super.tick();

        if (level().isClientSide()) {
            updateClientAnimations();
        }

        if (!level().isClientSide()) {
            // Automatic gear and flaps run only while idle. Once a phase is active, those settings
            // are left as they are.
            if (flightPhase == 0) {
                autoGearLogic();
            }
            // Engine particles and the bomb timers are server-only. The synced flags then carry
            // the results to clients.
            spawnEngineParticles();
            updateBombDropSequence();

            // Saved so the transition hooks below fire only on the tick the phase actually
            // changes.
            int prevPhase = flightPhase;

            // Only run flight AI if a target is set and nobody is aboard
            if (hasTarget() && getPassengers().isEmpty()) {
                // The home position is fixed once per mission. It is the last taxi waypoint, or
                // the current block if no waypoints are set.
                if (homePos == null) {
                    if (!getTaxiWaypoints().isEmpty()) {
                        homePos = getTaxiWaypoints().get(getTaxiWaypoints().size() - 1);
                    } else {
                        homePos = blockPosition();
                    }
                }

                // start flight
                if (flightPhase == 0) {
                    // Departure waits here, retrying each tick, until the runway can be occupied.
                    // Taxiing then starts from waypoint 1.
                    if (tryOccupyRunway(false)) {
                        setCurrentTaxiWaypointIndex(1);
                        flightPhase = 1;
                        phaseTicks = 0;
                    }
                }

                if (flightPhase != 0) {
                    phaseTicks++;
                    updateFlightChunkLoading(true);
                    // The pilot AI returns the next phase. phaseTicks restarts at 0 on every
                    // change, so the AI can time each phase.
                    int newPhase = MilitaryPilotAI.tickB2(this,
                            getTargetX(), getTargetY(), getTargetZ(),
                            flightPhase, phaseTicks, homePos);
                    if (newPhase != flightPhase) {
                        flightPhase = newPhase;
                        phaseTicks = 0;
                    }
                }
            } else if (flightPhase != 0) {
                flightPhase = 0;
                phaseTicks = 0;
                homePos = null;
                setAiAutonomousFlight(false);
                releaseRunway(false);
            }

            if (prevPhase != flightPhase) {
                // Autonomous-flight mode follows whether the phase is non-zero. It is updated only
                // when the phase changes.
                setAiAutonomousFlight(flightPhase != 0);
                // Leaving idle for phase 1 opens the hangar doors for departure.
                if (prevPhase == 0 && flightPhase == 1)
                    toggleHangarDoors(true);

                // Phase 5 gives up the runway, and phase 10 reclaims it. The result of that claim
                // is not checked.
                if (flightPhase == 5)
                    releaseRunway(false);
                if (flightPhase == 10)
                    tryOccupyRunway(false);
                // Close hangar doors and release runway when back to idle from phase 12
                if (prevPhase == 12 && flightPhase == 0) {
                    toggleHangarDoors(false);
                    releaseRunway(false);
                }
                // Same when returning to idle from phase 11
                if (prevPhase == 11 && flightPhase == 0) {
                    toggleHangarDoors(false);
                    releaseRunway(false);
                }
            }
            // Chunk loading is kept on for any active phase and switched off once idle.
            updateFlightChunkLoading(flightPhase != 0);
        }
    }

    /**
     * Client-side animation interpolation for all moving parts.
     */
    private void updateClientAnimations() {
        // Each tick closes 4% of the remaining gap. Going from 0 to 1 takes about 17 ticks to
        // reach 50% and never quite arrives.
        float interpolationSpeed = 0.04F;

        // -- Gear --
        float targetGear = entityData.get(DATA_GEAR_DEPLOYED) ? 1.0F : 0.0F;
        gearProgress = Mth.lerp(interpolationSpeed, gearProgress, targetGear);

        // -- Bomb bay --
        float targetBay = entityData.get(DATA_BOMB_BAY_OPEN) ? 1.0F : 0.0F;
        bombBayProgress = Mth.lerp(interpolationSpeed, bombBayProgress, targetBay);

        // Elevons follow a mix of yaw and pitch rate; the split rudders open on the
        // side the aircraft is turning towards.
        float pitchDelta = this.getXRot() - this.prevPitch;
        float yawDelta = this.getYRot() - this.prevYaw;
        elevonDeflection = Mth.lerp(0.12F, elevonDeflection,
                Mth.clamp(yawDelta * 1.5F + pitchDelta * 2.0F, -1.0F, 1.0F));

        // Example: a yaw change of +0.5° per tick gives yawInput 1.0. That fully opens the right
        // rudder and sends the left toward 0.
        float yawInput = Mth.clamp(yawDelta * 2.0F, -1.0F, 1.0F);
        splitRudderLeft = Mth.lerp(0.12F, splitRudderLeft, Math.max(0.0F, -yawInput));
        splitRudderRight = Mth.lerp(0.12F, splitRudderRight, Math.max(0.0F, yawInput));

        this.prevYaw = this.getYRot();
        this.prevPitch = this.getXRot();

        // -- Trailing edge flaps --
        float targetFlap = entityData.get(DATA_FLAPS_DEPLOYED) ? 1.0F : 0.0F;
        flapDeflection = Mth.lerp(0.05F, flapDeflection, targetFlap);

        // -- Inner wing spoilers --
        float targetSpoiler = entityData.get(DATA_SPOILERS_DEPLOYED) ? 1.0F : 0.0F;
        spoilerDeflection = Mth.lerp(0.08F, spoilerDeflection, targetSpoiler);

        // -- Engine fans --
        if (currentSpeed > 0.01) {
            engineFanRotation = (float) (engineFanRotation + currentSpeed * 50.0);
        } else {
            engineFanRotation += 2.0F;
        }
    }

    /**
     * Opens or closes every garage door within the area around the assigned hangar.
     */
    private void toggleHangarDoors(boolean open) {
        // Does nothing unless a hangar is assigned, and only runs on the server.
        if (assignedHangarPos == null)
            return;
        if (level() instanceof ServerLevel sl) {
            BlockPos center = this.assignedHangarPos;
            // Scans a 71×22×61 box around the hangar, which is 95,282 block positions per call. It
            // is only called on phase transitions.
            BlockPos.betweenClosedStream(center.offset(-35, -1, -30), center.offset(35, 20, 30))
                    .forEach(pos -> {
                        BlockState bs = sl.getBlockState(pos);
                        if (bs.is(ModBlocks.GARAGE_DOOR.get())) {
                            BlockEntity doorBE = sl.getBlockEntity(pos);
                            if (doorBE instanceof GarageDoorBlockEntity garageDoor) {
                                garageDoor.setOpen(open);
                            }
                        }
                    });
        }
    }

    // ==================== SUB-SYSTEMS ====================

    /**
     * Auto gear and flaps: deploy when low and slow, retract when high and fast.
     */
    private void autoGearLogic() {
        // There is a gap between the retract limits (above 15 blocks and 0.12 speed) and the
        // deploy limits (below 8 blocks and 0.18 speed). This stops the gear flipping every tick
        // near one threshold. Flaps always move together with the gear.
        double groundDist = getDistanceToGround();

        if (groundDist > 15.0 && currentSpeed > B2_STALL_SPEED && entityData.get(DATA_GEAR_DEPLOYED)) {
            entityData.set(DATA_GEAR_DEPLOYED, false);
            entityData.set(DATA_FLAPS_DEPLOYED, false);
        } else if (groundDist < 8.0 && currentSpeed < 0.18 && !entityData.get(DATA_GEAR_DEPLOYED)) {
            entityData.set(DATA_GEAR_DEPLOYED, true);
            entityData.set(DATA_FLAPS_DEPLOYED, true);
        }
    }

    /**
     * Spawn smoke behind the four jet engines while the aircraft is moving.
     */
    private void spawnEngineParticles() {
        // Runs on the server only, and only at or above 0.03 speed.
        if (!(level() instanceof ServerLevel sl))
            return;
        // Throttle gate: 0.03 b/t is a low-slow taxi threshold; below that we
        // suppress particles entirely.
        if (currentSpeed < 0.03)
            return;

        Vec3 pos = this.position();
        Vec3 look = this.getLookAngle();
        // Horizontal vector perpendicular to the look direction.
        Vec3 right = new Vec3(-look.z, 0, look.x).normalize();

        // Engine pairs flanking the centreline: ±7 (outer) and ±4 (inner).
        float[] engineOffsets = { -7.0F, -4.0F, 4.0F, 7.0F };
        float engineBehind = 8.0F;

        for (float offset : engineOffsets) {
            // Smoke is placed 8 blocks behind the entity origin along the look vector. Each engine
            // is shifted sideways by its offset, 0.5 below the entity's Y.
            double px = pos.x - look.x * engineBehind + right.x * offset;
            double py = pos.y - 0.5;
            double pz = pos.z - look.z * engineBehind + right.z * offset;
            sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    px, py, pz, 1, 0.1, 0.1, 0.1, 0.01);
        }
    }

    /**
     * Tick down the bomb drop animation:
     * 1. After opening bay, wait 1 s then spawn bomb
     * 2. After bomb spawns, wait 2 s then close bay
     */
    private void updateBombDropSequence() {
        // A value of -1 means idle. Only values above 0 count down, and the action fires on the
        // tick the value reaches 0.
        if (bombDropTimer > 0) {
            bombDropTimer--;
            if (bombDropTimer == 0) {
                // Bay is fully open — spawn the bomb now
                executeBombDrop();
            }
        }
        if (bayCloseTimer > 0) {
            bayCloseTimer--;
            if (bayCloseTimer == 0) {
                entityData.set(DATA_BOMB_BAY_OPEN, false);
            }
        }
    }

    // ==================== ACTIONS ====================

    /**
     * Drop the loaded bomb.
     *
     * Sequence:
     * 1. If the bay is closed, open it and set bombDropTimer = 20 (1 s)
     * 2. When the timer fires, the bomb spawns with the aircraft's velocity
     * 3. After the bomb spawns, bayCloseTimer = 40 (2 s) closes the bay
     * If the bay is already open the bomb drops immediately.
     */
    public void dropBomb() {
        // Does nothing on the client or with nothing loaded. A closed bay only starts the 20-tick
        // open delay.
        if (level().isClientSide())
            return;
        int type = (int) entityData.get(DATA_LOADED_BOMB_TYPE);
        if (type == BOMB_NONE)
            return;

        if (!(boolean) entityData.get(DATA_BOMB_BAY_OPEN)) {
            entityData.set(DATA_BOMB_BAY_OPEN, true);
            bombDropTimer = BAY_OPEN_TICKS; // wait for bay to fully open, then drop
        } else {
            // Bay already open — drop immediately.
            executeBombDrop();
        }
    }

    /**
     * Spawn the loaded payload at the bomb bay release point and mark the bay as
     * empty.
     */
    private void executeBombDrop() {
        // The payload type is read again here because this can run 20 ticks after dropBomb(). If
        // the bomb has been cleared by then, nothing spawns and the close timer is not armed.
        if (level().isClientSide())
            return;
        int type = (int) entityData.get(DATA_LOADED_BOMB_TYPE);
        if (type == BOMB_NONE)
            return;

        // The bomb inherits the aircraft's velocity, so it keeps moving with the aircraft after
        // release.
        Vec3 vel = this.getDeltaMovement();
        Vec3 release = localToWorld(0.0, B2_BOMB_RELEASE_LOCAL_Y, 0.0);
        if (type == BOMB_EMBER_BLOOM) {
            EmberBloomEntity bomb = new EmberBloomEntity(level());
            bomb.setPos(release.x, release.y, release.z);
            // Seed the bomb with the aircraft's current velocity + slight downward push.
            bomb.setDeltaMovement(vel.x, vel.y - 0.1, vel.z);
            bomb.setOwner(this);
            level().addFreshEntity(bomb);
        } else if (type == BOMB_CLUSTER) {
            ClusterBombEntity bomb = new ClusterBombEntity(level());
            bomb.setPos(release.x, release.y, release.z);
            bomb.setDeltaMovement(vel.x, vel.y - 0.1, vel.z);
            bomb.setOwner(this);
            level().addFreshEntity(bomb);
        }

        // Cleared after spawning, so one loaded bomb yields exactly one drop.
        entityData.set(DATA_LOADED_BOMB_TYPE, BOMB_NONE);
        spawnBombReleasePuff(release);

        // Play release sound at the release point.
        level().playSound(null, release.x, release.y, release.z,
                SoundEvents.IRON_DOOR_OPEN, SoundSource.HOSTILE, 0.8f, 0.9f);

        // Queue bay close 2 s after the bomb spawns.
        bayCloseTimer = BAY_CLOSE_DELAY_TICKS; // 2 s
    }

    /**
     * Rotates a local offset by pitch in the length/height plane, then by yaw. The result is
     * lifted by the model's centre height. Example: local Y -1.63 at pitch 0 ends up 0.17 above
     * the entity's Y (1.8 - 1.63).
     */
    private Vec3 localToWorld(double localX, double localY, double localZ) {
        double pa = Math.toRadians(this.getXRot());
        double ca = Math.cos(pa);
        double sa = Math.sin(pa);
        double rotatedX = localX * ca - localY * sa;
        double rotatedY = localX * sa + localY * ca;

        double r = Math.toRadians(this.getYRot());
        double sr = Math.sin(r);
        double cr = Math.cos(r);

        return new Vec3(
                this.getX() + rotatedX * sr + localZ * cr,
                this.getY() + B2_MODEL_Y_OFFSET + rotatedY,
                this.getZ() - rotatedX * cr + localZ * sr);
    }

    private void spawnBombReleasePuff(Vec3 release) {
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.SMOKE,
                    release.x, release.y, release.z,
                    8, 0.14, 0.06, 0.14, 0.018);
        }
    }

    /**
     * Load a bomb from player's hand.
     * 1. Sets DATA_LOADED_BOMB_TYPE
     * 2. Shrinks one item from the player's main hand
     * 3. Plays a loading sound
     */
    public void loadBomb(int type, Player player) {
        // If a bomb is already loaded, nothing changes and no item is used up.
        if ((int) entityData.get(DATA_LOADED_BOMB_TYPE) != BOMB_NONE)
            return;
        entityData.set(DATA_LOADED_BOMB_TYPE, type);

        // Consume one item from player's main hand
        if (!player.isCreative()) {
            // One item is always taken from the main hand, whichever hand was used, unless the
            // player is in creative mode.
            player.getItemInHand(InteractionHand.MAIN_HAND).shrink(1);
        }

        level().playSound(null, this.getX(), this.getY(), this.getZ(),
                SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 1.0f);
    }

    // ==================== TARGETING ====================

    /**
     * Lock a ground target and mark the target as set.
     */
    public void lockTargetPosition(int x, int y, int z) {
        // The coordinates are written before the flag, so anything that sees the flag set also
        // sees these coordinates.
        entityData.set(DATA_TARGET_X, x);
        entityData.set(DATA_TARGET_Y, y);
        entityData.set(DATA_TARGET_Z, z);
        entityData.set(DATA_TARGET_SET, true);
    }

    /** Clear the locked target. */
    public void clearTarget() {
        // Only the flag is cleared. The old coordinates stay in the synced data and in saves.
        entityData.set(DATA_TARGET_SET, false);
    }

    /**
     * Set the loaded bomb type directly.
     */
    public void setLoadedBombType(int type) {
        // Writes the value as given, with no range check and no item use.
        this.entityData.set(DATA_LOADED_BOMB_TYPE, type);
    }

    /**
     * Current autonomous-AI flight phase (0 = idle/parked, 1–13 = mission phases).
     */
    public int getFlightPhase() {
        return flightPhase;
    }

    /**
     * Abort the current mission and fly home.
     * Phase mapping:
     * 0 → clear the target;
     * 1–3 → release the runway and clear the target;
     * 8–11 → ignored;
     * 13 → ignored (already returning);
     * any other phase → switch to phase 13 from the current position.
     */
    public void recallToBase() {
        // Phases 4–7 and 12 switch to 13. The home position falls back to the current block if
        // none was recorded.
        if (this.flightPhase == 0) {
            // Already parked: just drop the target.
            clearTarget();
            return;
        }

        // Phases 1–3: release the runway and drop the target.
        if (this.flightPhase >= 1 && this.flightPhase <= 3) {
            releaseRunway(false);
            clearTarget();
            return;
        }

        // Phases 8–11 ignore recall.
        if (this.flightPhase >= 8 && this.flightPhase <= 11) {
            return;
        }

        // Already heading home (13): no-op.
        if (this.flightPhase == 13) {
            return;
        }

        // Remaining phases: fly home from the current position.
        if (this.homePos == null) {
            this.homePos = blockPosition();
        }
        this.flightPhase = 13;
        this.phaseTicks = 0;
    }

    public boolean hasTarget() {
        return entityData.get(DATA_TARGET_SET);
    }

    public int getTargetX() {
        return entityData.get(DATA_TARGET_X);
    }

    public int getTargetY() {
        return entityData.get(DATA_TARGET_Y);
    }

    public int getTargetZ() {
        return entityData.get(DATA_TARGET_Z);
    }

    // ==================== INTERACTION ====================

    /**
     * Clicking the cockpit panels toggles the canopy; holding a bomb loads it;
     * sneaking toggles the bomb bay. Anything else is handled by the superclass.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Canopy hits are checked first, so clicking the cockpit while holding a bomb toggles the
        // canopy rather than loading.
        if (AircraftCockpitHit.hitsCockpit(player, this, B2_MODEL_Y_OFFSET, 1.0, 90.0, CANOPY_INTERACTION_BOXES)) {
            if (!level().isClientSide())
                toggleCanopyOpen();
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        ItemStack heldItem = player.getItemInHand(hand);
        // Loading a bomb takes priority over the sneak toggle.
        if (heldItem.is(ModItems.EMBER_BLOOM_BOMB_ITEM.get())) {
            if ((int) entityData.get(DATA_LOADED_BOMB_TYPE) == BOMB_NONE) {
                loadBomb(BOMB_EMBER_BLOOM, player);
                return InteractionResult.sidedSuccess(level().isClientSide());
            }
            // PASS when a bomb is already loaded, so holding a bomb never falls through to the
            // sneak bay toggle.
            return InteractionResult.PASS;
        }
        if (heldItem.is(ModItems.CLUSTER_BOMB_ITEM.get())) {
            if ((int) entityData.get(DATA_LOADED_BOMB_TYPE) == BOMB_NONE) {
                loadBomb(BOMB_CLUSTER, player);
                return InteractionResult.sidedSuccess(level().isClientSide());
            }
            return InteractionResult.PASS;
        }
        // Sneak-click toggles the bomb bay.
        if (player.isShiftKeyDown()) {
            // Only toggles the flag. No drop or close timers are started, and this does not check
            // client or server side.
            entityData.set(DATA_BOMB_BAY_OPEN, !(boolean) entityData.get(DATA_BOMB_BAY_OPEN));
            return InteractionResult.sidedSuccess(level().isClientSide());
        }
        return super.interact(player, hand);
    }

    public void toggleGear() {
        entityData.set(DATA_GEAR_DEPLOYED, !(boolean) entityData.get(DATA_GEAR_DEPLOYED));
    }

    public void toggleBombBay() {
        entityData.set(DATA_BOMB_BAY_OPEN, !(boolean) entityData.get(DATA_BOMB_BAY_OPEN));
    }

    public void toggleFlaps() {
        entityData.set(DATA_FLAPS_DEPLOYED, !(boolean) entityData.get(DATA_FLAPS_DEPLOYED));
    }

    public void toggleSpoilers() {
        entityData.set(DATA_SPOILERS_DEPLOYED, !(boolean) entityData.get(DATA_SPOILERS_DEPLOYED));
    }

    // ==================== ANIMATION GETTERS ====================

    public float getGearProgress() {
        return gearProgress;
    }

    public float getBombBayProgress() {
        return bombBayProgress;
    }

    public float getElevonDeflection() {
        return elevonDeflection;
    }

    public float getSplitRudderLeft() {
        return splitRudderLeft;
    }

    public float getSplitRudderRight() {
        return splitRudderRight;
    }

    public float getFlapDeflection() {
        return flapDeflection;
    }

    public float getSpoilerDeflection() {
        return spoilerDeflection;
    }

    public float getEngineFanRotation() {
        return engineFanRotation;
    }

    // ==================== SYNCED DATA ACCESSORS ====================

    public boolean isGearDeployed() {
        return entityData.get(DATA_GEAR_DEPLOYED);
    }

    public boolean isBombBayOpen() {
        return entityData.get(DATA_BOMB_BAY_OPEN);
    }

    public int getLoadedBombType() {
        return entityData.get(DATA_LOADED_BOMB_TYPE);
    }

    public boolean isFlapsDeployed() {
        return entityData.get(DATA_FLAPS_DEPLOYED);
    }

    public boolean isSpoilersDeployed() {
        return entityData.get(DATA_SPOILERS_DEPLOYED);
    }

    // ==================== SEATING ====================

    @Override
    public void positionRider(Entity passenger, Entity.MoveFunction moveFunction) {
        if (!this.hasPassenger(passenger))
            return;
        // Seat is 8 blocks behind the origin along the heading. Example: at yaw 0, fx = 0 and fz =
        // -8. Pitch does not move the seat.
        float yaw = this.getYRot() * ((float) Math.PI / 180F);
        double seatOffset = -8.0; // seat position along the aircraft's length axis
        double seatY = 1.5; // seat height above entity Y
        double fx = -Math.sin(yaw) * seatOffset;
        double fz = Math.cos(yaw) * seatOffset;
        double px = this.getX() + fx, py = this.getY() + seatY, pz = this.getZ() + fz;
        moveFunction.accept(passenger, px, py, pz);
        // Riders are turned to face the aircraft's heading every tick.
        if (passenger instanceof LivingEntity living) {
            living.setYBodyRot(this.getYRot());
            living.setYHeadRot(this.getYRot());
            living.yBodyRotO = this.getYRot();
        }
    }

    // ==================== RENDERING ====================

    @Override
    public AABB getBoundingBoxForCulling() {
        // The box is widened so parts beyond the collision box are not culled when the origin is
        // off-screen.
        return super.getBoundingBoxForCulling().inflate(28, 6, 28);
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The value is a squared distance: 256² = 65536.
        return distance < 65536.0; // 256 blocks
    }

    @Override
    protected AABB makeBoundingBox() {
        return computeVehicleAABB();
    }

    /**
     * Axis-aligned box enclosing the yaw-rotated airframe footprint
     * (halfLen 10.5, halfWidth 26.2, height 5.18).
     */
    private AABB computeVehicleAABB() {
        // The half-width is slightly wider than half the 48 in getSpawnedVehicleDimensions().
        double halfLen = 10.5;
        double halfWidth = 26.2;
        double height = 5.18;
        float yawRad = (float) Math.toRadians(getYRot());
        float cos = Mth.cos(yawRad);
        float sin = Mth.sin(yawRad);
        // Extents of the rotated rectangle. At yaw 0, rx = 26.2 and rz = 10.5. At yaw 90, they
        // swap to 10.5 and 26.2.
        double rx = Math.max(Math.abs(halfLen * sin - halfWidth * cos),
                Math.abs(halfLen * sin + halfWidth * cos));
        double rz = Math.max(Math.abs(halfLen * cos + halfWidth * sin),
                Math.abs(halfLen * cos - halfWidth * sin));
        // The box starts at the entity's Y, so the collision box sits on the ground, not centred
        // on the model.
        return new AABB(getX() - rx, getY(), getZ() - rz,
                getX() + rx, getY() + height, getZ() + rz);
    }

    // ==================== NBT ====================

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys keep the current synced values, so older saves still load.
        if (tag.contains("GearDeployed"))
            entityData.set(DATA_GEAR_DEPLOYED, tag.getBoolean("GearDeployed"));
        if (tag.contains("BombBayOpen"))
            entityData.set(DATA_BOMB_BAY_OPEN, tag.getBoolean("BombBayOpen"));
        if (tag.contains("LoadedBombType"))
            entityData.set(DATA_LOADED_BOMB_TYPE, Mth.clamp(tag.getInt("LoadedBombType"), 0, 2));
        if (tag.contains("TargetX"))
            entityData.set(DATA_TARGET_X, tag.getInt("TargetX"));
        if (tag.contains("TargetY"))
            entityData.set(DATA_TARGET_Y, tag.getInt("TargetY"));
        if (tag.contains("TargetZ"))
            entityData.set(DATA_TARGET_Z, tag.getInt("TargetZ"));
        if (tag.contains("TargetSet"))
            entityData.set(DATA_TARGET_SET, tag.getBoolean("TargetSet"));
        if (tag.contains("FlapsDeployed"))
            entityData.set(DATA_FLAPS_DEPLOYED, tag.getBoolean("FlapsDeployed"));
        if (tag.contains("SpoilersDeployed"))
            entityData.set(DATA_SPOILERS_DEPLOYED, tag.getBoolean("SpoilersDeployed"));
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Flight phase, phase ticks, home position and timers are not saved. After a reload, a set
        // target restarts the mission from idle.
        tag.putBoolean("GearDeployed", (boolean) entityData.get(DATA_GEAR_DEPLOYED));
        tag.putBoolean("BombBayOpen", (boolean) entityData.get(DATA_BOMB_BAY_OPEN));
        tag.putInt("LoadedBombType", (int) entityData.get(DATA_LOADED_BOMB_TYPE));
        tag.putInt("TargetX", (int) entityData.get(DATA_TARGET_X));
        tag.putInt("TargetY", (int) entityData.get(DATA_TARGET_Y));
        tag.putInt("TargetZ", (int) entityData.get(DATA_TARGET_Z));
        tag.putBoolean("TargetSet", (boolean) entityData.get(DATA_TARGET_SET));
        tag.putBoolean("FlapsDeployed", (boolean) entityData.get(DATA_FLAPS_DEPLOYED));
        tag.putBoolean("SpoilersDeployed", (boolean) entityData.get(DATA_SPOILERS_DEPLOYED));
    }
}
