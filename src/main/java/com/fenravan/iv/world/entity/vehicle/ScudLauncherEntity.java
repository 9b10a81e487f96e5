package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.client.screen.ScudTerminalScreen;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.ScudMissileEntity;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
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
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

/**
 * SCUD launcher vehicle.
 *
 * Interactive zones are hit-tested against boxes in vehicle-local space:
 *   LEFT_DOOR, RIGHT_DOOR, SEAT, TERMINAL, MISSILE_LOAD, LAUNCH_BUTTON
 *
 * Launch sequence (started from state 0 by the launch button):
 *   State 1: Stabilizers deployed, launcher erecting
 *   State 2: Launcher at 90°, arming countdown (warning bell)
 *   State 3: Pre-ignition countdown (smoke and flame particles)
 *   State 4: Launch! — ScudMissileEntity spawned
 *   State 5: Launcher lowered back to 0°, then back to state 0
 */
public class ScudLauncherEntity extends LandVehicleEntity {

    public enum InteractionZone {
        LEFT_DOOR,      // open/close left crew door
        RIGHT_DOOR,     // open/close right crew door
        SEAT,           // enter vehicle
        TERMINAL,       // open terminal GUI
        MISSILE_LOAD,   // click with the SCUD missile item to load
        LAUNCH_BUTTON,  // press to start launch sequence
    }

    // Zone AABBs in vehicle-local space (Y=0 = ground, X=0 = center, cab at -X)
    private record ZoneAABB(float minX, float minY, float minZ,
                            float maxX, float maxY, float maxZ, InteractionZone zone) {}

    private static final ZoneAABB[] INTERACTION_ZONES = {
        // LEFT_DOOR — driver door
        new ZoneAABB(-7.8f,  0.2f, -2.3f,  -5.3f,  2.4f,  -1.8f, InteractionZone.LEFT_DOOR),
        // RIGHT_DOOR — passenger door
        new ZoneAABB(-7.8f,  0.2f,  1.8f,  -5.3f,  2.4f,   2.3f, InteractionZone.RIGHT_DOOR),
        // SEAT Zone 1 (left seat, driver side)
        new ZoneAABB(-7.6f,  0.3f, -1.8f,  -6.3f,  1.5f,  -0.3f, InteractionZone.SEAT),
        // SEAT Zone 2 (right seat, passenger side)
        new ZoneAABB(-7.6f,  0.3f,  0.3f,  -6.3f,  1.5f,   1.8f, InteractionZone.SEAT),
        // TERMINAL — dashboard
        new ZoneAABB(-5.8f,  0.6f, -1.9f,  -5.0f,  2.0f,  -0.4f, InteractionZone.TERMINAL),
        // MISSILE_LOAD — launcher area
        new ZoneAABB( 2.0f,  0.2f, -1.5f,   6.8f,  3.5f,   1.5f, InteractionZone.MISSILE_LOAD),
        // LAUNCH_BUTTON — on the rear console, driver side
        new ZoneAABB( 6.5f,  0.1f, -1.7f,   8.0f,  1.6f,  -0.6f, InteractionZone.LAUNCH_BUTTON),
    };

    // ─── Synched data ────────────────────────────────────────────────────────

    private static final EntityDataAccessor<Float> DATA_LAUNCHER_ANGLE =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_MISSILE_LOADED =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_TARGET_X =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Y =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_TARGET_Z =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_TARGET_SET =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_LAUNCH_SEQUENCE =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_STABILIZERS_DEPLOYED =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LEFT_DOOR_OPEN =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RIGHT_DOOR_OPEN =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_FIRE_BUTTON_PRESSED =
        SynchedEntityData.defineId(ScudLauncherEntity.class, EntityDataSerializers.BOOLEAN);

    // ─── State ────────────────────────────────────────────────────────────────

    private float wheelRotation       = 0f;
    private float prevLauncherAngle   = 0f;
    private float stabilizerProgress  = 0f;
    private float leftDoorProgress    = 0f;
    private float rightDoorProgress   = 0f;
    private float fireButtonProgress  = 0f;

    private int fireButtonResetTimer = 0;   // ticks until fire button auto-releases

    /** Countdown timer for the arming and countdown states */
    private int readyCountdown = 0;
    /** Launcher angle target */
    private float launcherAngleTarget = 0f;

    // ─── Constants ───────────────────────────────────────────────────────────

    private static final double SCUD_SPEED  = 0.15;
    private static final int READY_COUNTDOWN = 60;  // 3s (60 ticks) for beeps/warnings

    /** Ticks to lower the launcher back to 0° after launch (6s) */
    private static final int LOWERING_TICKS = 120;

    // ─── Constructors ────────────────────────────────────────────────────────

    public ScudLauncherEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 160f;
        this.bulletDamageMultiplier = 0.3f;
        this.explosiveDamageMultiplier = 1.0f;
        initVehicleHealth();
    }

    // ─── UnifiedDamageSystem + Debris ────────────────────────────────────────────

    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.LARGE_VEHICLE;
    }

    @Override
    protected int getDebrisVehicleTypeId() { return 4; }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[] { 16.0f, 4.5f, 4.55f };
    }

    public ScudLauncherEntity(Level level) {
        this(ModEntities.SCUD_LAUNCHER.get(), level);
    }

    // ─── Synched data ────────────────────────────────────────────────────────

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_LAUNCHER_ANGLE, 0f);
        builder.define(DATA_MISSILE_LOADED, false);
        builder.define(DATA_TARGET_X, 0);
        builder.define(DATA_TARGET_Y, 0);
        builder.define(DATA_TARGET_Z, 0);
        builder.define(DATA_TARGET_SET, false);
        builder.define(DATA_LAUNCH_SEQUENCE, 0);
        builder.define(DATA_STABILIZERS_DEPLOYED, false);
        builder.define(DATA_LEFT_DOOR_OPEN, false);
        builder.define(DATA_RIGHT_DOOR_OPEN, false);
        builder.define(DATA_FIRE_BUTTON_PRESSED, false);
    }

    @Override
    protected double getBaseSpeed() { return SCUD_SPEED; }

    // ─── Bounding box ────────────────────────────────────────────────────────

    @Override
    public AABB getBoundingBoxForCulling() {
        return super.getBoundingBoxForCulling().inflate(10.0, 5.0, 10.0);
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // SCUD is extremely large, render up to 128 blocks away
        return distance < 128.0 * 128.0;
    }

    // Height of the vehicle's local origin above the entity position. The
    // interaction zones, seat and missile positions are all offset by this.
    private static final double Y_GROUND_OFFSET = 1.05;

    @Override
    protected AABB makeBoundingBox() {
        return computeVehicleAABB();
    }

    /**
     * The box fits around the rotated 17 × 5 footprint. At yaw 0 it is ±2.5 in X and ±8.5 in Z,
     * and at 45° both sides are about ±7.78. Height is fixed at 4.55.
     */
    private AABB computeVehicleAABB() {
        // Dynamic AABB rotated by yaw
        // Half-length 8.5 along the body axis, half-width 2.5 across it
        double h = Math.toRadians(getYRot());
        double cos = Math.abs(Math.cos(h));
        double sin = Math.abs(Math.sin(h));

        double halfLength = 8.5; // front-to-back
        double halfWidth  = 2.5; // side-to-side

        double xSize = halfLength * sin + halfWidth * cos;
        double zSize = halfLength * cos + halfWidth * sin;

        return new AABB(
            getX() - xSize, getY(), getZ() - zSize,
            getX() + xSize, getY() + 4.55, getZ() + zSize
        );
    }

    // ─── Ticking ─────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        super.tick();

        // Place passengers on the driver's seat
        positionPassengerOnSeat();

        // Stored before the server may change the angle this tick, so the partial-tick lerp runs
        // from last tick's angle to this tick's.
        prevLauncherAngle = getLauncherAngle();

        // Launch sequence runs on the SERVER (authoritative).
        // Client receives the state via synched data and only updates visuals.
        if (!level().isClientSide) {
            // Launch sequence state machine
            int seq = getLaunchSequence();
            int erectionTicks;
            // A missing or unreadable config entry falls back to 180 ticks, so erection takes
            // about 9s at 90/180 = 0.5° per tick. A config value of 0 would make the step infinite
            // and jump straight to 90° on the first tick.
            try { erectionTicks = IVConfig.SCUD_ERECTION_TICKS.get(); } catch (Exception e) { erectionTicks = 180; }
            switch (seq) {
                case 1 -> { // ERECTING
                    float angle = getLauncherAngle();
                    float erectionStep = 90f / erectionTicks;
                    angle += erectionStep;
                    // Snaps to exactly 90° once within half a degree, so float drift from repeated
                    // additions never leaves the arm short of vertical or stuck in state 1.
                    if (angle >= 89.5f) {
                        setLauncherAngle(90f);
                        setLaunchSequence(2); // → ARMING
                        // The countdown is reloaded on every entry to state 2, because states 2
                        // and 3 share the same counter.
                        readyCountdown = READY_COUNTDOWN;
                    } else {
                        setLauncherAngle(angle);
                    }
                }
                case 2 -> { // ARMING countdown
                    readyCountdown--;
                    // The bell plays when the counter lands on a multiple of 20: at 40, 20 and 0,
                    // so three bells over the 60 ticks.
                    if (readyCountdown % 20 == 0) {
                        level().playSound(null, blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 2.0f, 0.5f);
                    }
                    if (readyCountdown <= 0) {
                        // Reloaded here so state 3 gets its own full 60 ticks rather than starting
                        // from 0.
                        readyCountdown = READY_COUNTDOWN;
                        setLaunchSequence(3); // -> COUNTDOWN
                    }
                }
                case 3 -> { // COUNTDOWN + Steam VFX
                    readyCountdown--;
                    if (level() instanceof ServerLevel sl) {
                        Vec3 noz = getMissileNozzlePosition();
                        // Thick steam at nozzle
                        for (int i = 0; i < 5; i++) {
                            sl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                noz.x + random.nextGaussian() * 0.8,
                                noz.y + random.nextGaussian() * 0.5,
                                noz.z + random.nextGaussian() * 0.8,
                                1, 0, 0.1, 0, 0.05);
                        }
                        // Flames join the smoke only in the last 40 of the 60 countdown ticks.
                        if (readyCountdown < 40) {
                            for (int i = 0; i < 3; i++) {
                                sl.sendParticles(ParticleTypes.FLAME,
                                    noz.x + random.nextGaussian() * 0.3,
                                    noz.y + random.nextGaussian() * 0.3,
                                    noz.z + random.nextGaussian() * 0.3,
                                    1, 0, 0.05, 0, 0.03);
                            }
                        }
                    }
                    if (readyCountdown <= 0) {
                        setLaunchSequence(4);
                    }
                }
                case 4 -> { // LAUNCH! Boom
                    // The missile is spawned with the current launcher angle, which is 90° on the
                    // normal path through states 1 to 3.
                    launchMissile();
                    // Clearing the loaded flag in the same tick as the spawn means the next tick,
                    // in state 5, cannot fire a second missile.
                    setMissileLoaded(false);
                    setLaunchSequence(5); // → POST_LAUNCH
                }
                case 5 -> { // POST_LAUNCH: lower launcher to 0°
                    float angle = getLauncherAngle();
                    // From 90°, 0.75° per tick brings the arm down in 120 ticks, the same 6s as
                    // LOWERING_TICKS.
                    float loweringStep = 0.75f; // Lowering step per tick
                    angle -= loweringStep;
                    // Snaps to 0° once within half a degree. The stabilizers retract only after
                    // the arm is fully down.
                    if (angle <= 0.5f) {
                        setLauncherAngle(0f);
                        setStabilizersDeployed(false);
                        setLaunchSequence(0); // → IDLE
                    } else {
                        setLauncherAngle(angle);
                    }
                }
            }
        }

        // Stabilizer lerp — both sides simultaneously (runs on both server+client for interpolation)
        if (areStabilizersDeployed() && stabilizerProgress < 1f) {
            // A 0.05 step means 20 ticks (1s) for a full deploy or retract. This runs on both
            // sides, so the client animates from the synched flag alone.
            stabilizerProgress = Math.min(1f, stabilizerProgress + 0.05f);
        } else if (!areStabilizersDeployed() && stabilizerProgress > 0f) {
            stabilizerProgress = Math.max(0f, stabilizerProgress - 0.05f);
        }

        // Door lerp
        if (isLeftDoorOpen() && leftDoorProgress < 1f)
            leftDoorProgress = Math.min(1f, leftDoorProgress + 0.1f);
        else if (!isLeftDoorOpen() && leftDoorProgress > 0f)
            leftDoorProgress = Math.max(0f, leftDoorProgress - 0.1f);
        // Doors move at 0.1 per tick, so a full swing takes 10 ticks.
        if (isRightDoorOpen() && rightDoorProgress < 1f)
            rightDoorProgress = Math.min(1f, rightDoorProgress + 0.1f);
        else if (!isRightDoorOpen() && rightDoorProgress > 0f)
            rightDoorProgress = Math.max(0f, rightDoorProgress - 0.1f);

        // Fire button lerp (fast press / slow release)
        if (isFireButtonPressed() && fireButtonProgress < 1f)
            fireButtonProgress = Math.min(1f, fireButtonProgress + 0.15f);
        else if (!isFireButtonPressed() && fireButtonProgress > 0f)
            fireButtonProgress = Math.max(0f, fireButtonProgress - 0.08f);

        // Fire button auto-reset timer
        if (!level().isClientSide && fireButtonResetTimer > 0) {
            // Only the server counts down, so the released state reaches clients through synched
            // data.
            fireButtonResetTimer--;
            if (fireButtonResetTimer <= 0) setFireButtonPressed(false);
        }

        // Update physical boundaries so hitboxes rotate with the vehicle body
        this.setBoundingBox(computeVehicleAABB());

        // Wheel rotation
        if (Math.abs(currentSpeed) > 0.01) {
            // At speed 0.15 the wheels turn 3° per tick. The value is wrapped to stay in 0–360.
            float rot = (float)(Math.abs(currentSpeed) * 20.0);
            wheelRotation += rot;
            if (wheelRotation >= 360f) wheelRotation -= 360f;
        }

        // Exhaust particles are client-only, spawned only above a speed of 0.02, and on about 40%
        // of those ticks.
        if (level().isClientSide && Math.abs(currentSpeed) > 0.02) {
            spawnExhaustParticles();
        }
    }

    private void spawnExhaustParticles() {
        // Exhaust smoke 3 blocks behind the entity position, 1.8 blocks up
        double yaw = Math.toRadians(getYRot());
        // Places the smoke 3 blocks opposite the yaw facing direction and 1.8 blocks above the
        // entity position.
        double dx = getX() + Math.sin(yaw) * 3.0;
        double dz = getZ() - Math.cos(yaw) * 3.0;
        double py = getY() + 1.8;

        if (random.nextFloat() < 0.4f) {
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                    dx + random.nextGaussian() * 0.2,
                    py + random.nextGaussian() * 0.1,
                    dz + random.nextGaussian() * 0.2,
                    random.nextGaussian() * 0.01,
                    0.03,
                    random.nextGaussian() * 0.01);
        }
    }

    // ─── Ray intersection ────────────────────────────────────────────────────

    /**
     * Ray vs AABB (slab method).
     * Returns t >= 0 (entry distance, or exit distance if the origin is inside),
     * -1 if no hit. Pure Java — safe on both client and server.
     */
    private static double rayIntersectAABB(double ox, double oy, double oz,
                                            double dx, double dy, double dz,
                                            float minX, float minY, float minZ,
                                            float maxX, float maxY, float maxZ) {
        double tMin = Double.NEGATIVE_INFINITY;
        double tMax = Double.POSITIVE_INFINITY;

        // X slab
        if (Math.abs(dx) < 1e-9) {
            if (ox < minX || ox > maxX) return -1;
        } else {
            double t1 = (minX - ox) / dx, t2 = (maxX - ox) / dx;
            // Swapping makes t1 always the near plane, so rays pointing in the negative direction
            // work too.
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return -1;
        }

        // Y slab
        if (Math.abs(dy) < 1e-9) {
            if (oy < minY || oy > maxY) return -1;
        } else {
            double t1 = (minY - oy) / dy, t2 = (maxY - oy) / dy;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return -1;
        }

        // Z slab
        if (Math.abs(dz) < 1e-9) {
            if (oz < minZ || oz > maxZ) return -1;
        } else {
            double t1 = (minZ - oz) / dz, t2 = (maxZ - oz) / dz;
            if (t1 > t2) { double tmp = t1; t1 = t2; t2 = tmp; }
            tMin = Math.max(tMin, t1);
            tMax = Math.min(tMax, t2);
            if (tMin > tMax) return -1;
        }

        // A box that lies wholly behind the origin is a miss.
        if (tMax < 0) return -1;
        // If the origin is inside the box, the entry t is negative and the exit distance is
        // returned instead.
        return tMin >= 0 ? tMin : tMax;
    }

    /**
     * Rotates a world-space point into vehicle-local space.
     * angle = -(yaw - 90°)
     */
    private Vec3 worldToLocal(Vec3 world) {
        double dx = world.x - getX();
        // Subtract Y_GROUND_OFFSET so this output lives in local coords
        // with 0 = ground, matching INTERACTION_ZONES' bounds.
        double dy = world.y - getY() - Y_GROUND_OFFSET;
        double dz = world.z - getZ();
        // This uses the same -yaw + 90° rotation as the tip and nozzle conversions, so the zones
        // line up with the model's local axes.
        double a  = Math.toRadians(-getYRot() + 90.0);
        double c  = Math.cos(a), s = Math.sin(a);
        //   x_local =  x_world * c  - z_world * s
        //   z_local =  x_world * s  + z_world * c
        return new Vec3(dx * c - dz * s, dy, dx * s + dz * c);
    }

    /**
     * Find which interaction zone (if any) the player is looking at.
     * Returns null if they're not aiming at any zone within reach (12 blocks).
     */
    @Nullable
    private InteractionZone findHitZone(Player player) {
        Vec3 eyeWorld  = player.getEyePosition(1.0f);
        Vec3 lookWorld = player.getLookAngle();
        // The reach is applied in world space first, so the far point still lies 12 blocks out
        // after the rotation. The rotation keeps lengths unchanged, so len is also 12.
        double reach   = 12.0;
        Vec3 farWorld  = eyeWorld.add(lookWorld.scale(reach));

        Vec3 eyeL  = worldToLocal(eyeWorld);
        Vec3 farL  = worldToLocal(farWorld);
        Vec3 dirL  = farL.subtract(eyeL);
        double len = dirL.length();
        // A zero-length direction cannot be normalized, so the lookup reports no zone.
        if (len < 1e-9) return null;
        dirL = dirL.normalize();

        InteractionZone bestZone = null;
        double bestT = Double.MAX_VALUE;

        // The nearest hit along the ray wins. Where zones overlap, as the LAUNCH_BUTTON and
        // MISSILE_LOAD boxes do between X 6.5 and 6.8, distance decides the winner, not the array
        // order.
        for (ZoneAABB zb : INTERACTION_ZONES) {
            // Skip zones the eye is already inside
            if (eyeL.x >= zb.minX && eyeL.x <= zb.maxX
             && eyeL.y >= zb.minY && eyeL.y <= zb.maxY
             && eyeL.z >= zb.minZ && eyeL.z <= zb.maxZ) {
                continue;
            }
            double t = rayIntersectAABB(
                eyeL.x, eyeL.y, eyeL.z,
                dirL.x, dirL.y, dirL.z,
                zb.minX, zb.minY, zb.minZ,
                zb.maxX, zb.maxY, zb.maxZ);
            // The t <= len check limits hits to the 12-block reach, because dirL is a unit vector.
            if (t >= 0 && t < bestT && t <= len) {
                bestT = t;
                bestZone = zb.zone;
            }
        }
        return bestZone;
    }

    // ─── Interact dispatch ───────────────────────────────────────────────────

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only process the MAIN_HAND event so toggles don't fire twice
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }

        ItemStack heldItem = player.getItemInHand(hand);
        InteractionZone hit = findHitZone(player);

        // 1. Missile loading
        if (hit == InteractionZone.MISSILE_LOAD) {
            // If the item does not load, for example with the wrong item or a missile already
            // loaded, execution falls through. No later branch matches MISSILE_LOAD, so the result
            // is PASS unless the player is sneaking.
            if (heldItem.is(ModItems.SCUD_MISSILE_ITEM.get())
                    && !isMissileLoaded()) {
                if (!level().isClientSide) {
                    setMissileLoaded(true);
                    if (!player.getAbilities().instabuild) {
                        heldItem.shrink(1);
                    }
                    level().playSound(null, blockPosition(),
                            SoundEvents.IRON_GOLEM_REPAIR,
                            SoundSource.BLOCKS, 1.0f, 0.6f);
                }
                // Both sides return success so the client swings the hand. Only the server changes
                // state and consumes the item.
                return InteractionResult.sidedSuccess(level().isClientSide);
            }
            // Don't return early – let other logic handle the interaction if the item didn't load it
        }

        // 1b. Door toggling
        if (hit == InteractionZone.LEFT_DOOR) {
            if (!level().isClientSide) {
                boolean open = !isLeftDoorOpen();
                setLeftDoorOpen(open);
                level().playSound(null, blockPosition(),
                        open ? SoundEvents.IRON_DOOR_OPEN
                             : SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.8f, 1.0f);
            }
            // The toggle runs on the server only. The client learns the new state through synched
            // data and animates it with the door lerp.
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (hit == InteractionZone.RIGHT_DOOR) {
            if (!level().isClientSide) {
                boolean open = !isRightDoorOpen();
                setRightDoorOpen(open);
                level().playSound(null, blockPosition(),
                        open ? SoundEvents.IRON_DOOR_OPEN
                             : SoundEvents.IRON_DOOR_CLOSE,
                        SoundSource.BLOCKS, 0.8f, 1.0f);
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }

        if (hit == InteractionZone.SEAT) {
            // Hit one of the front seat zones → enter vehicle
            return super.interact(player, hand);
        }

        if (hit == InteractionZone.TERMINAL) {
            // Open the terminal GUI (client-only screen)
            if (level().isClientSide) {
                // The screen is opened only on the client, where the Minecraft client class
                // exists.
                openTerminalScreen();
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        if (hit == InteractionZone.LAUNCH_BUTTON) {
            // Press the fire button
            if (!level().isClientSide) {
                // A launcher with no owner set accepts the button from any player.
                if (ownerUUID != null && !ownerUUID.equals(player.getUUID())) {
                    // Player is not the owner — deny
                    player.displayClientMessage(
                        Component.translatable("vehicle.intelligentvillagers.not_owner")
                            .withStyle(ChatFormatting.RED), true);
                    return InteractionResult.FAIL;
                }
                setFireButtonPressed(true);
                // The button is released by the tick countdown after 40 ticks, whether or not a
                // launch began.
                fireButtonResetTimer = 40; // auto-release after 2s (40 ticks)
                level().playSound(null, blockPosition(),
                    SoundEvents.STONE_BUTTON_CLICK_ON,
                    SoundSource.BLOCKS, 1.0f, 0.8f);
                // Auto-trigger launch sequence if ready
                if (isMissileLoaded() && isTargetSet() && getLaunchSequence() == 0) {
                    beginLaunchSequence();
                }
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        // Sneaking while aiming at no zone falls back to the base vehicle interaction.
        if (player.isShiftKeyDown()) {
            return super.interact(player, hand);
        }
        return InteractionResult.PASS;
    }

    // ─── Launch sequence ─────────────────────────────────────────────────────

    public void beginLaunchSequence() {
        // This is the only path that starts state 1. All its checks run on the server, and a
        // failed check leaves the state unchanged without any message.
        if (level().isClientSide) return;
        if (!isMissileLoaded()) return;
        if (!isTargetSet()) return;
        if (!isTargetInRange()) return;
        setStabilizersDeployed(true);
        setLaunchSequence(1); // ERECTING
    }

    /** Abort the launch by switching to the lowering state. */
    public void abortLaunch() {
        if (level().isClientSide) return;
        // Aborting from any state jumps to lowering, which then resets to 0 and retracts the
        // stabilizers. The loaded flag is not cleared, so the missile stays loaded.
        setLaunchSequence(5); // → POST_LAUNCH lowering
    }

    /** Instantly load a missile. */
    public void loadMissile() {
        if (level().isClientSide) return;
        setMissileLoaded(true);
    }

    private void launchMissile() {
        if (level().isClientSide) return;
        if (!(level() instanceof ServerLevel sl)) return;

        Vec3 tip = getMissileTipPosition();
        double angle = Math.toRadians(getLauncherAngle());

        // Launch direction in vehicle-local space:
        // localDirX = -cos(angle)  (-1.0 at 0°, 0.0 at 90°)
        // localDirY =  sin(angle)  (0.0 at 0°, 1.0 at 90°)
        double localDirX = -Math.cos(angle);
        double localDirY = Math.sin(angle);

        // Rotate the horizontal component into world space
        // c = cos(-yaw + 90), s = sin(-yaw + 90)
        double yawRad = Math.toRadians(-getYRot() + 90.0);
        double yawC = Math.cos(yawRad);
        double yawS = Math.sin(yawRad);

        double launchDirX = localDirX * yawC;
        double launchDirY = localDirY;
        // This is the same -yaw + 90° rotation as getMissileTipPosition, applied to a vector with
        // no local Z component.
        double launchDirZ = -localDirX * yawS;

        // Spawn missile at launcher tip position
        ScudMissileEntity missile = new ScudMissileEntity(level(),
            tip.x, tip.y, tip.z);
        missile.setOwner(this);
        missile.setTarget(getTargetX(), getTargetY(), getTargetZ());
        missile.setInitialLaunchDirection(launchDirX, launchDirY, launchDirZ);

        // The missile starts at the tip with speed 0.5 and no spread.
        missile.shoot(launchDirX, launchDirY, launchDirZ, 0.5f, 0f);

        level().addFreshEntity(missile);

        // Heavy smoke blast at the missile nozzle
        Vec3 noz = getMissileNozzlePosition();
        sl.sendParticles(ParticleTypes.EXPLOSION, noz.x, noz.y, noz.z, 3, 0.5, 0.5, 0.5, 0);
        for (int i = 0; i < 30; i++) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                noz.x + random.nextGaussian() * 0.5,
                noz.y + random.nextGaussian() * 0.5,
                noz.z + random.nextGaussian() * 0.5,
                1, 0, -0.1, 0, 0.1);
        }
        for (int i = 0; i < 20; i++) {
            sl.sendParticles(ParticleTypes.FLAME,
                noz.x + random.nextGaussian() * 0.3,
                noz.y + random.nextGaussian() * 0.3,
                noz.z + random.nextGaussian() * 0.3,
                1, 0, -0.2, 0, 0.08);
        }

        // Loud, low-pitched explosion sound
        level().playSound(null, blockPosition(),
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.PLAYERS, 4.0f, 0.4f);
    }

    /**
     * World-space position of the missile tip on the elevated launcher arm.
     */
    public Vec3 getMissileTipPosition() {
        double angle = Math.toRadians(getLauncherAngle());

        // Tip coordinates relative to the arm pivot at 0° elevation
        double px = -9.0, py = 2.64, pz = 0.4;

        // Rotate arm-local coordinates around Z-axis based on elevation angle
        double c = Math.cos(angle);
        double s = Math.sin(angle);

        // At 90°, (-9, 2.64) rotates to (2.64, 9), so the tip sits about 9 blocks above the pivot.
        double x1 = px * c + py * s;
        double y1 = -px * s + py * c;
        double z1 = pz;

        // Arm pivot in vehicle-local coordinates
        double ox = 6.0, oy = 0.5, oz = -0.4;

        double vx = ox + x1;
        double vy = oy + y1;
        double vz = oz + z1;

        // Convert vehicle-local coordinates to world coordinates
        double yaw = Math.toRadians(-getYRot() + 90.0);
        double yc = Math.cos(yaw), ys = Math.sin(yaw);
        double wx = getX() + vx * yc + vz * ys;
        double wy = getY() + Y_GROUND_OFFSET + vy;
        double wz = getZ() - vx * ys + vz * yc;

        return new Vec3(wx, wy, wz);
    }

    /**
     * World-space position of the missile nozzle at the back end of the missile.
     */
    public Vec3 getMissileNozzlePosition() {
        double angle = Math.toRadians(getLauncherAngle());

        // Nozzle relative to pivot: px = -0.9, py = 2.64, pz = 0.4
        double px = -0.9, py = 2.64, pz = 0.4;

        // Rotate arm-local coordinates around Z-axis based on elevation angle
        double c = Math.cos(angle);
        double s = Math.sin(angle);

        // At 90° the nozzle rotates to (2.64, 0.9), near the pivot at the base of the raised
        // missile.
        double x1 = px * c + py * s;
        double y1 = -px * s + py * c;
        double z1 = pz;

        // Arm pivot in vehicle-local coordinates
        double ox = 6.0, oy = 0.5, oz = -0.4;

        double vx = ox + x1;
        double vy = oy + y1;
        double vz = oz + z1;

        // Convert vehicle-local coordinates to world coordinates
        double yaw = Math.toRadians(-getYRot() + 90.0);
        double yc = Math.cos(yaw), ys = Math.sin(yaw);
        double wx = getX() + vx * yc + vz * ys;
        double wy = getY() + Y_GROUND_OFFSET + vy;
        double wz = getZ() - vx * ys + vz * yc;

        return new Vec3(wx, wy, wz);
    }

    // ─── Range check ─────────────────────────────────────────────────────────

    public boolean isTargetInRange() {
        double dx = getTargetX() - getX();
        double dz = getTargetZ() - getZ();
        // Only horizontal distance counts, so the target's height never affects range. The range
        // defaults to 1800 blocks if the config cannot be read.
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);
        int maxRange;
        try { maxRange = IVConfig.SCUD_MAX_RANGE.get(); }
        catch (Exception e) { maxRange = 1800; }
        return horizontalDist <= maxRange;
    }

    // ─── Client screen open ──────────────────────────────────────────────────

    @OnlyIn(Dist.CLIENT)
    private void openTerminalScreen() {
        Minecraft.getInstance()
            .setScreen(new ScudTerminalScreen(this));
    }

    // ─── Synched data accessors ──────────────────────────────────────────────

    public float getLauncherAngle()                 { return entityData.get(DATA_LAUNCHER_ANGLE); }
    public void  setLauncherAngle(float a)          { entityData.set(DATA_LAUNCHER_ANGLE, a); }

    public boolean isMissileLoaded()                { return entityData.get(DATA_MISSILE_LOADED); }
    public void    setMissileLoaded(boolean b)      { entityData.set(DATA_MISSILE_LOADED, b); }

    public int  getTargetX()                        { return entityData.get(DATA_TARGET_X); }
    public void setTargetX(int x)                   { entityData.set(DATA_TARGET_X, x); }

    public int  getTargetY()                        { return entityData.get(DATA_TARGET_Y); }
    public void setTargetY(int y)                   { entityData.set(DATA_TARGET_Y, y); }

    public int  getTargetZ()                        { return entityData.get(DATA_TARGET_Z); }
    public void setTargetZ(int z)                   { entityData.set(DATA_TARGET_Z, z); }

    public boolean isTargetSet()                    { return entityData.get(DATA_TARGET_SET); }
    public void    setTargetSet(boolean b)          { entityData.set(DATA_TARGET_SET, b); }

    public int  getLaunchSequence()                 { return entityData.get(DATA_LAUNCH_SEQUENCE); }
    public void setLaunchSequence(int s)            { entityData.set(DATA_LAUNCH_SEQUENCE, s); }

    public boolean areStabilizersDeployed()         { return entityData.get(DATA_STABILIZERS_DEPLOYED); }
    public void    setStabilizersDeployed(boolean b){ entityData.set(DATA_STABILIZERS_DEPLOYED, b); }

    public boolean isLeftDoorOpen()                 { return entityData.get(DATA_LEFT_DOOR_OPEN); }
    public void    setLeftDoorOpen(boolean b)       { entityData.set(DATA_LEFT_DOOR_OPEN, b); }

    public boolean isRightDoorOpen()                { return entityData.get(DATA_RIGHT_DOOR_OPEN); }
    public void    setRightDoorOpen(boolean b)      { entityData.set(DATA_RIGHT_DOOR_OPEN, b); }

    public boolean isFireButtonPressed()            { return entityData.get(DATA_FIRE_BUTTON_PRESSED); }
    public void    setFireButtonPressed(boolean b)  { entityData.set(DATA_FIRE_BUTTON_PRESSED, b); }

    // ─── Passenger Seating Logic ─────────────────────────────────────────────

    private void positionPassengerOnSeat() {
        if (getPassengers().isEmpty()) return;

        // Driver's seat in vehicle-local coordinates
        float seatLocalX = -7.1f;
        float seatY = 0.5f;
        float seatLocalZ = -1.55f;

        // Convert local coordinates to world axes, rotating with the vehicle yaw
        float yawRad = (float) Math.toRadians(-getYRot() + 90.0);
        float cos = (float) Math.cos(yawRad);
        float sin = (float) Math.sin(yawRad);

        float dx = seatLocalX * cos + seatLocalZ * sin;
        float dz = -seatLocalX * sin + seatLocalZ * cos;

        double px = getX() + dx;
        double py = getY() + Y_GROUND_OFFSET + seatY;
        double pz = getZ() + dz;

        // Every passenger is placed at the same driver-seat point.
        for (Entity passenger : getPassengers()) {
            passenger.setPos(px, py, pz);
        }
    }

    // ─── Visual accessors ────────────────────────────────────────────────────

    public float getWheelRotation()           { return wheelRotation; }
    public float getPrevLauncherAngle()       { return prevLauncherAngle; }
    public float getStabilizerProgress()      { return stabilizerProgress; }
    public float getLeftDoorProgress()        { return leftDoorProgress; }
    public float getRightDoorProgress()       { return rightDoorProgress; }
    public float getFireButtonProgress()      { return fireButtonProgress; }

    /** Partial-tick lerped launcher angle for smooth client rendering. */
    public float getLauncherAngle(float partialTick) {
        // Used by the renderer so the arm moves smoothly between the server's per-tick angle
        // updates.
        return Mth.lerp(partialTick, prevLauncherAngle, getLauncherAngle());
    }

    // ─── NBT ─────────────────────────────────────────────────────────────────

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("LauncherAngle", getLauncherAngle());
        tag.putBoolean("MissileLoaded", isMissileLoaded());
        tag.putInt("TargetX", getTargetX());
        tag.putInt("TargetY", getTargetY());
        tag.putInt("TargetZ", getTargetZ());
        tag.putBoolean("TargetSet", isTargetSet());
        tag.putInt("LaunchSequence", getLaunchSequence());
        tag.putBoolean("StabilizersDeployed", areStabilizersDeployed());
        tag.putBoolean("LeftDoorOpen", isLeftDoorOpen());
        tag.putBoolean("RightDoorOpen", isRightDoorOpen());
        tag.putBoolean("FireButtonPressed", isFireButtonPressed());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("LauncherAngle"))          setLauncherAngle(tag.getFloat("LauncherAngle"));
        if (tag.contains("MissileLoaded"))          setMissileLoaded(tag.getBoolean("MissileLoaded"));
        if (tag.contains("TargetX"))                setTargetX(tag.getInt("TargetX"));
        if (tag.contains("TargetY"))                setTargetY(tag.getInt("TargetY"));
        if (tag.contains("TargetZ"))                setTargetZ(tag.getInt("TargetZ"));
        if (tag.contains("TargetSet"))              setTargetSet(tag.getBoolean("TargetSet"));
        // A saved mid-sequence state resumes on load. The countdown is not saved, so a restored
        // state 2 or 3 continues from a counter of 0.
        if (tag.contains("LaunchSequence"))         setLaunchSequence(tag.getInt("LaunchSequence"));
        if (tag.contains("StabilizersDeployed"))   setStabilizersDeployed(tag.getBoolean("StabilizersDeployed"));
        if (tag.contains("LeftDoorOpen"))           setLeftDoorOpen(tag.getBoolean("LeftDoorOpen"));
        if (tag.contains("RightDoorOpen"))          setRightDoorOpen(tag.getBoolean("RightDoorOpen"));
        if (tag.contains("FireButtonPressed"))      setFireButtonPressed(tag.getBoolean("FireButtonPressed"));
        // launcherAngleTarget is only ever assigned in this class; nothing shown reads it.
        launcherAngleTarget = getLauncherAngle();
    }
}
