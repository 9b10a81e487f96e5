/*
 * Runs an unmanned turret block entity that aims and fires on its own. On the server, serverTick
 * decrements a shared stateTimer and runs a five-state machine: idle sweep, acquiring, firing,
 * switching and reloading. The machine picks a target by a distance, air, vehicle and speed score,
 * turns yaw and pitch toward a lead-predicted point, and spawns four bolts per firing tick while
 * draining ammo. State reaches clients through update tags, sent only on a visible change or every
 * tenth tick. On the client, clientTick eases rotation toward the synced targets and drives barrel
 * spin, muzzle flash and particles, which renderers read through partial-tick getters.
 */
package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.fenravan.iv.world.entity.vehicle.AirVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.level.block.military.BreezeBatteryBlock;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Autonomous anti-air weapon station.
 *
 * <p>The system runs fully on its own — no crew.
 * <ul>
 * <li>Continuously scans for enemy entities using a simple finite-state machine.</li>
 * <li>Server side: target acquisition, finite-state machine, 4-barrel volley fire.</li>
 * <li>Client side: barrel rotation animation, muzzle flash, radar sweep.</li>
 * </ul>
 */
public class BreezeBatteryBlockEntity extends BlockEntity implements WeaponStation {

    private static final String TAG_HP = "HP";
    public static final int MAX_HP = 150;
    /**
     * Starts full and, in this class, is only replaced on load, where it is clamped to MAX_HP.
     */
    private int hp = MAX_HP;

    private static final Logger LOGGER = LoggerFactory.getLogger(BreezeBatteryBlockEntity.class);
    private static final String TAG_YAW = "Yaw";
    private static final String TAG_PITCH = "Pitch";
    private static final String TAG_AMMO = "Ammo";
    private static final String TAG_STATE = "GunState";
    private static final String TAG_ACTIVE = "Active";

    // ── Constants ──────────────────────────────────────────────────────────
    public static final int MAX_RANGE = 160;
    public static final int FIRE_RATE_TICKS = 8;
    /**
     * Both the bolt count per fireAt call and the ammo deducted per call: a full 1550 lasts 388
     * calls, since the 388th drops the last 2 units to 0 and still spawns four bolts.
     */
    public static final int VOLLEY = 4;
    /**
     * Passed as the inaccuracy argument of shoot, so the four bolts of one volley diverge from a
     * shared direction.
     */
    public static final float ARROW_SPREAD = 0.05f;
    /**
     * Used twice in fireAt: as the launch velocity and as the blocks-per-tick divisor for that
     * method's lead time.
     */
    public static final float ARROW_SPEED = 4.2f;
    public static final int ARROW_LIFETIME = 60;
    public static final float DAMAGE_PER_SHOT = 8.0f;
    /**
     * Refilled to this value when RELOADING ends; addAmmo gives 50 per shell, so 31 shells fill an
     * empty station.
     */
    public static final int MAX_AMMO = 1550;

    /**
     * stateTimer is decremented before the state handler runs, so a burst set to 60 in ACQUIRING
     * fires on 59 ticks and the 60th tick leaves FIRING.
     */
    public static final int BURST_DURATION = 60;
    public static final int SWITCH_DELAY = 10;
    public static final int RELOAD_TIME = 60;
    public static final float TRAVERSE_SPEED = 8.0f;
    public static final float ELEVATION_SPEED = 8.0f;
    /**
     * ELEVATION_MIN and ELEVATION_MAX clamp targetPitch, where positive pitch points upward in
     * this class.
     */
    public static final float ELEVATION_MIN = -25f;
    public static final float ELEVATION_MAX = 89f;
    /**
     * Compared with the absolute value of a bearing normalized to [-180, 180], so at 180 every
     * bearing passes.
     */
    public static final float TRAVERSE_LIMIT = 180f;
    /**
     * Degrees added per tick on both server and client: one full radar turn takes 120 ticks.
     */
    public static final float RADAR_SPEED = 3.0f;
    /**
     * Degrees per client tick while firing, a full barrel turn every 6 ticks.
     */
    public static final float BARREL_SPIN_SPEED = 60.0f;

    // ── State machine ──────────────────────────────────────────────────────
    public enum GunState {
        IDLE,
        ACQUIRING,
        FIRING,
        SWITCHING,
        RELOADING
    }

    private GunState gunState = GunState.IDLE;
    /**
     * Counts down by one per server tick before the state handler runs; FIRING, SWITCHING and
     * RELOADING set it on entry and leave when it reaches 0.
     */
    private int stateTimer = 0;
    private int ammo = MAX_AMMO;
    /**
     * When false, serverTick returns at once: no radar, targeting or sync happens until
     * toggleActive turns it back on.
     */
    private boolean active = true;

    // ── Rotation state (synced to client) ──────────────────────────────────
    private float yaw = 0f, pitch = 0f, prevYaw = 0f, prevPitch = 0f;
    /**
     * The aim goal, set by the idle sweep or by calculateAimDirection and sent to clients so they
     * can ease toward it.
     */
    private float targetYaw = 0f, targetPitch = 0f;
    /**
     * Not saved, so after a load the first IDLE tick replaces the loaded yaw with the block
     * facing; until then isWithinTraverseLimit accepts every position.
     */
    private boolean yawInitialized = false;
    private float radarRotation = 0f, prevRadarRotation = 0f;
    private float barrelRotation = 0f, prevBarrelRotation = 0f;
    /**
     * Drives client barrel spin, flash and particles; cleared by every state except FIRING.
     */
    private boolean isFiring = false;
    private int muzzleFlashTicks = 0;

    /**
     * Grows 0.5 per idle tick, giving the sine sweep a period of 720 ticks.
     */
    private float patrolAngle = 0f;

    // ── Targeting ──────────────────────────────────────────────────────────
    private Entity currentTarget = null;
    /**
     * The lead-predicted aim point; on the client it only gates particle spawning.
     */
    private Vec3 targetPosition = null;

    // ── Server-side target cache (avoid recomputing every tick) ─────────────
    private Entity cachedTarget = null;
    /**
     * A scan records the game time here; SWITCHING resets it to -1 along with cachedTarget so the
     * next findTarget scans again.
     */
    private long cachedTargetTick = -1;

    // ── Sync throttling — only send data packets when state meaningfully changes ──
    private float lastSyncedYaw = Float.NaN;
    private float lastSyncedPitch = Float.NaN;
    private boolean lastSyncedFiring = false;
    private int syncCounter = 0;

    private int bulletCounter = 0;

    // ── Muzzle offset (pivot at base Y 1.02, Z 0.52) ──
    // BOW_Y 0.395: Y-distance from pivot to barrel body centre.
    // TIP_Z 2.33: length from pivot axis to muzzle tip along the barrel axis.
    private static final double PIVOT_Y = 1.02;
    private static final double PIVOT_Z = 0.52;
    private static final double BOW_Y   = 0.395;
    private static final double TIP_Z   = 2.33;

    public BreezeBatteryBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BREEZE_BATTERY.get(), pos, state);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Server Tick — Finite State Machine + Targeting + Firing
    // ═══════════════════════════════════════════════════════════════════════

    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // Client ticks and inactive stations stop here; the finally below pairs the probe end with
        // its start even if the tick throws.
        if (level.isClientSide() || !active) return;
        long probe = WeaponLoadProbe.start();
        try {
            serverTickMeasured(level, pos, state);
        } finally {
            WeaponLoadProbe.end("breeze_battery.tick", probe);
        }
    }

    /**
     * Order matters: the timer drops before the handler reads it, rotation moves after the handler
     * sets new targets, and sync runs last so the packet carries final values.
     */
    private void serverTickMeasured(Level level, BlockPos pos, BlockState state) {
        // Radar sweep always runs
        radarRotation += RADAR_SPEED;
        // A single subtraction is enough to wrap because the step is only 3 degrees.
        if (radarRotation >= 360f) radarRotation -= 360f;

        // Update state timer
        if (stateTimer > 0) stateTimer--;

        // FSM
        switch (gunState) {
            case IDLE -> tickIdle(level, pos, state);
            case ACQUIRING -> tickAcquiring(level);
            case FIRING -> tickFiring(level);
            case SWITCHING -> tickSwitching(level);
            case RELOADING -> tickReloading();
        }

        // Update rotation
        updateRotation();

        // Sync to client — throttled: on change or at least every 10 ticks
        syncCounter++;
        // Example: last synced yaw 10.0, now 10.4, so no send; at 10.6 it sends. A change in the
        // firing flag, or 10 ticks without a send, also forces one.
        boolean firingChanged = isFiring != lastSyncedFiring;
        boolean rotChanged = Math.abs(yaw - lastSyncedYaw) > 0.5f
                || Math.abs(pitch - lastSyncedPitch) > 0.5f;
        if (firingChanged || rotChanged || Float.isNaN(lastSyncedYaw) || syncCounter >= 10) {
            lastSyncedYaw = yaw;
            lastSyncedPitch = pitch;
            lastSyncedFiring = isFiring;
            syncCounter = 0;
            syncToClient();
        }
    }

    private void tickIdle(Level level, BlockPos pos, BlockState state) {
        isFiring = false;
        patrolAngle += 0.5f;

        // Initialize yaw on first tick from block facing
        if (!yawInitialized) {
            // Seeds yaw from the block facing, so a freshly placed station starts pointing the way
            // it was placed.
            Direction facing = state.getValue(BreezeBatteryBlock.FACING);
            yaw = facing.toYRot();
            prevYaw = yaw;
            yawInitialized = true;
        }

        // Aim at current yaw + oscillating sweep
        targetYaw = yaw + (float) Math.sin(Math.toRadians(patrolAngle)) * 30f;
        targetPitch = 5f;

        // Look for targets
        Entity target = findTarget((ServerLevel) level);
        if (target != null) {
            currentTarget = target;
            gunState = GunState.ACQUIRING;
        }
    }

    private void tickAcquiring(Level level) {
        isFiring = false;
        // Re-checked each tick, so a target that dies or stops qualifying sends the gun back to
        // IDLE.
        if (currentTarget == null || !currentTarget.isAlive() || !isValidTarget(currentTarget)) {
            currentTarget = null;
            gunState = GunState.IDLE;
            return;
        }

        // Aim at target
        calculateAimDirection(currentTarget);

        // Check if roughly on target
        float yawError = Math.abs(normalizeAngle(targetYaw - yaw));
        // This compares the yaw left by the previous tick's updateRotation, since rotation runs
        // after the handler; at 0.2 per tick a 90° error falls below 3° after about 16 ticks if
        // the target holds still.
        float pitchError = Math.abs(targetPitch - pitch);
        if (yawError < 3f && pitchError < 3f) {
            gunState = GunState.FIRING;
            stateTimer = BURST_DURATION;
        }
    }

    private void tickFiring(Level level) {
        // Checks run in priority order: a lost target leads to SWITCHING, then empty ammo to
        // RELOADING, then an expired burst to SWITCHING.
        if (currentTarget == null || !currentTarget.isAlive() || !isValidTarget(currentTarget)) {
            isFiring = false;
            currentTarget = null;
            gunState = GunState.SWITCHING;
            stateTimer = SWITCH_DELAY;
            return;
        }

        if (ammo <= 0) {
            isFiring = false;
            gunState = GunState.RELOADING;
            stateTimer = RELOAD_TIME;
            return;
        }

        if (stateTimer <= 0) {
            isFiring = false;
            gunState = GunState.SWITCHING;
            stateTimer = SWITCH_DELAY;
            return;
        }

        // Continuous tracking while firing
        calculateAimDirection(currentTarget);
        // Set even when line of sight is blocked, so clients spin and smoke while no bolts leave.
        isFiring = true;
        muzzleFlashTicks = 2;

        // Fire every tick
        if (level instanceof ServerLevel serverLevel) {
            Vec3 gunPos = getGunPosition();
            // The sight check is repeated every firing tick, so a target that ducks behind blocks
            // is held but not shot.
            if (hasLineOfSight(serverLevel, gunPos, currentTarget)) {
                fireAt(currentTarget, serverLevel);
            }
        }
    }

    private void tickSwitching(Level level) {
        isFiring = false;
        if (stateTimer <= 0) {
            // Clear current target and find next
            currentTarget = null;
            // Clearing the cache stops findTarget from returning the old target inside its 10-tick
            // window.
            cachedTarget = null;
            cachedTargetTick = -1;
            Entity target = findTarget((ServerLevel) level);
            if (target != null) {
                currentTarget = target;
                gunState = GunState.ACQUIRING;
            } else {
                gunState = GunState.IDLE;
            }
        }
    }

    private void tickReloading() {
        isFiring = false;
        // Goes back to IDLE rather than ACQUIRING, so the target is found again through the normal
        // idle scan.
        if (stateTimer <= 0) {
            ammo = MAX_AMMO;
            gunState = GunState.IDLE;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Client Tick — Smooth interpolation + barrel spin
    // ═══════════════════════════════════════════════════════════════════════

    public void clientTick() {
        // Smooth rotation interpolation
        prevYaw = yaw;
        prevPitch = pitch;
        prevRadarRotation = radarRotation;
        prevBarrelRotation = barrelRotation;

        // The client uses a gentler 0.15 factor toward the synced targets; handleUpdateTag never
        // reads yaw or pitch, so the client's angles come only from this easing.
        yaw = lerpAngle(yaw, targetYaw, 0.15f);
        pitch = lerpAngle(pitch, targetPitch, 0.15f);

        // Radar spin
        radarRotation += RADAR_SPEED;
        if (radarRotation >= 360f) radarRotation -= 360f;

        // Barrel spin: full speed while firing; glide-stop on idle
        if (isFiring) {
            barrelRotation += BARREL_SPIN_SPEED;
            if (barrelRotation >= 360f) barrelRotation -= 360f;
        } else if (barrelRotation % 360f > 1.0f) {
            barrelRotation += Math.max(1.0f, 18.0f);
            if (barrelRotation >= 360f) barrelRotation -= 360f;
        }

        // Muzzle flash countdown
        if (isFiring) {
            // Held at 3 while firing, then counted down, so the flash lasts three client ticks
            // after firing stops.
            muzzleFlashTicks = 3;
        } else if (muzzleFlashTicks > 0) {
            muzzleFlashTicks--;
        }

        // Firing particles — muzzle smoke only while firing
        if (isFiring && level != null && targetPosition != null) {
            spawnFiringParticles();
        }
    }

    /** Spawns firing particles at the gun position while firing. */
    private void spawnFiringParticles() {
        if (level == null) return;
        // ThreadLocalRandom is a java.util.Random, so it fits the Random variable and needs no
        // field.
        Random rng = ThreadLocalRandom.current();
        double gunX = worldPosition.getX() + 0.5;
        double gunY = worldPosition.getY() + 1.5;
        double gunZ = worldPosition.getZ() + 0.5;
        // Per tick the chances are 1 in 3 for smoke, 1 in 2 for flame and 1 in 4 for campfire
        // smoke, all around the gun centre rather than the muzzle.
        if (rng.nextInt(3) == 0) {
            level.addParticle(ParticleTypes.SMOKE,
                gunX + rng.nextGaussian() * 0.1, gunY + rng.nextGaussian() * 0.1, gunZ + rng.nextGaussian() * 0.1,
                rng.nextGaussian() * 0.02, 0.05, rng.nextGaussian() * 0.02);
        }
        if (rng.nextInt(2) == 0) {
            level.addParticle(ParticleTypes.FLAME,
                gunX + rng.nextGaussian() * 0.05, gunY + rng.nextGaussian() * 0.05, gunZ + rng.nextGaussian() * 0.05,
                0, 0, 0);
        }
        if (rng.nextInt(4) == 0) {
            level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                gunX + rng.nextGaussian() * 0.15, gunY + 0.2, gunZ + rng.nextGaussian() * 0.15,
                0, 0.04, 0);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Targeting
    // ═══════════════════════════════════════════════════════════════════════

    @Nullable
    private Entity findTarget(ServerLevel level) {
        long probe = WeaponLoadProbe.start();
        try {
            return findTargetMeasured(level);
        } finally {
            WeaponLoadProbe.end("breeze_battery.findTarget", probe);
        }
    }

    private Entity findTargetMeasured(ServerLevel level) {
        long gameTick = level.getGameTime();
        // Cache target for 10 ticks to avoid expensive list scans every tick
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        // Within the cache window a missing or dead cached target is still returned
        if (gameTick - cachedTargetTick < 10) {
            return cachedTarget;
        }
        cachedTargetTick = gameTick;

        Vec3 gunPos = getGunPosition();
        Entity best = null;
        double bestScore = -1;

        // Distance for scoring is measured from getGunPosition, not from the block corner passed
        // to the helper.
        for (Entity e : WeaponTargetingHelper.getAllCandidatesFromRegistries(level, worldPosition, MAX_RANGE, 2, true)) {
            double distSq = e.position().distanceToSqr(gunPos);
            if (!isWithinTraverseLimit(e.position())) continue;

            // Example: 20 blocks away gives 1,000,000 / 400 = 2500; a target moving 1 block per
            // tick adds 2500 more, and being airborne adds 200. At 5 blocks the distance term
            // alone is 40,000, so nearness dominates. The max caps it at 1,000,000 inside one
            // block.
            double score = 1_000_000.0 / Math.max(distSq, 1.0);
            if (isAirTarget(e)) score += 200;
            if (isVehicleTarget(e)) score += 100;
            double speedSq = e.getDeltaMovement().lengthSqr();
            score += speedSq * 2500.0;

            if (score > bestScore) {
                // The raycast only runs for candidates that would beat the current best, which
                // saves clips on weaker ones.
                if (hasLineOfSight(level, gunPos, e)) {
                    bestScore = score;
                    best = e;
                }
            }
        }

        // A null result is cached too, so an empty sky is not scanned again for 10 ticks.
        cachedTarget = best;
        return best;
    }

    private boolean isValidTarget(Entity entity) {
        long probe = WeaponLoadProbe.start();
        try {
            return WeaponTargetingHelper.isValidTarget(level, worldPosition, entity);
        } finally {
            WeaponLoadProbe.end("breeze_battery.isValidTarget", probe);
        }
    }

    private boolean isAirTarget(Entity entity) {
        if (entity instanceof AirVehicleEntity) return true;
        // Any entity in the air more than 5 blocks above the block's Y counts as an air target,
        // whether or not it is a vehicle.
        if (!entity.onGround() && entity.position().y > worldPosition.getY() + 5) return true;
        return false;
    }

    private boolean isVehicleTarget(Entity entity) {
        return entity instanceof VehicleEntity;
    }

    private boolean isWithinTraverseLimit(Vec3 targetPos) {
        if (!yawInitialized) return true;
        Direction facing = getBlockState().getValue(BreezeBatteryBlock.FACING);
        float facingYaw = facing.toYRot();
        Vec3 gunPos = getGunPosition();
        double dx = targetPos.x - gunPos.x;
        double dz = targetPos.z - gunPos.z;
        // atan2(-dx, dz) follows the Minecraft yaw convention used by toYRot: +Z gives 0 and -X
        // gives 90, so both angles can be subtracted directly.
        float angleToTarget = (float) Math.toDegrees(Math.atan2(-dx, dz));
        float relativeAngle = normalizeAngle(angleToTarget - facingYaw);
        return Math.abs(relativeAngle) <= TRAVERSE_LIMIT;
    }

    private boolean hasLineOfSight(ServerLevel level, Vec3 from, Entity target) {
        Vec3 to;
        if (target instanceof LivingEntity living) {
            to = living.getEyePosition();
        } else {
            // Entities without eyes are sighted at half their bounding-box height.
            to = target.position().add(0, target.getBbHeight() / 2.0, 0);
        }
        // Only collision shapes block the ray and fluids are ignored, so targets underwater or
        // behind glass panes with collision count as hidden only by solid shapes.
        BlockHitResult result = level.clip(new ClipContext(
            from, to,
            ClipContext.Block.COLLIDER,
            ClipContext.Fluid.NONE,
            CollisionContext.empty()
        ));
        // A hit on the block that contains the end point also counts as visible, so a target
        // standing in a partial block is not rejected.
        return result.getType() == HitResult.Type.MISS
            || result.getBlockPos().equals(BlockPos.containing(to));
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Aiming
    // ═══════════════════════════════════════════════════════════════════════

    private void calculateAimDirection(Entity target) {
        Vec3 gunPos = getGunPosition();
        Vec3 targetPos;
        if (target instanceof LivingEntity living) {
            targetPos = living.getEyePosition();
        } else {
            targetPos = target.position().add(0, target.getBbHeight() / 2.0, 0);
        }

        // Lead prediction
        double dx2 = targetPos.x - gunPos.x;
        double dy2 = targetPos.y - gunPos.y;
        double dz2 = targetPos.z - gunPos.z;
        double distSq = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;
        double dist = Math.sqrt(distSq);
        double bulletSpeed = 100.0;
        double travelTime = dist / bulletSpeed;

        Vec3 velocity = target.getDeltaMovement();
        Vec3 predictedPos = targetPos.add(velocity.scale(travelTime * 20.0));
        this.targetPosition = predictedPos;

        // Use horizontal distance for pitch
        double dx = predictedPos.x - gunPos.x;
        double dy = predictedPos.y - gunPos.y;
        double dz = predictedPos.z - gunPos.z;
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        this.targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // Positive pitch is upward here, matching getMuzzlePosition; the clamp keeps the aim
        // within ELEVATION_MIN and ELEVATION_MAX.
        this.targetPitch = (float) Math.toDegrees(Math.atan2(dy, horizontalDist));
        this.targetPitch = Math.max(ELEVATION_MIN, Math.min(ELEVATION_MAX, this.targetPitch));
    }

    /**
     * Centre of the four muzzles: the pivot offset rotated by the current pitch,
     * then projected along the current yaw.
     */
    public Vec3 getMuzzlePosition() {
        double pitchRadians = Math.toRadians(pitch);
        double cos = Math.cos(pitchRadians);
        double sin = Math.sin(pitchRadians);

        // Rotates the barrel offset about the pivot: at pitch 0, localY = 1.415 and localZ = 2.85;
        // at pitch 90, localY = 3.35 and localZ = 0.125.
        double localY = PIVOT_Y + BOW_Y * cos + TIP_Z * sin;
        double localZ = PIVOT_Z - BOW_Y * sin + TIP_Z * cos;

        double yawRadians = Math.toRadians(yaw);
        // Unit forward vector for this yaw: yaw 0 points to +Z and yaw 90 to -X.
        double fx = -Math.sin(yawRadians);
        double fz = Math.cos(yawRadians);
        return new Vec3(
            worldPosition.getX() + 0.5 + fx * localZ,
            worldPosition.getY() + localY,
            worldPosition.getZ() + 0.5 + fz * localZ);
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Firing
    // ═══════════════════════════════════════════════════════════════════════

    private void fireAt(Entity target, ServerLevel level) {
        if (ammo <= 0) return;

        // 4-barrel volley: one ammo unit per barrel per tick
        ammo = Math.max(0, ammo - VOLLEY);

        Vec3 muzzle = getMuzzlePosition();

        // Compute base aim and predict target movement for lead
        Vec3 aim = target.position()
            .add(0, target.getBbHeight() * 0.5, 0)
            .subtract(muzzle);
        // Stops before normalize when the target sits on the muzzle, since a zero vector has no
        // direction.
        if (aim.lengthSqr() < 1e-6) return;
        // Lead here is in ticks: 42 blocks / 4.2 = 10 ticks of velocity are added.
        double travel = aim.length() / ARROW_SPEED;
        Vec3 predicted = target.position()
            .add(0, target.getBbHeight() * 0.5, 0)
            .add(target.getDeltaMovement().scale(travel));
        Vec3 dir = predicted.subtract(muzzle).normalize();

        // Spawn 4 bolts with slight spread
        for (int i = 0; i < VOLLEY; i++) {
            // All four bolts start at the same point with the same direction; only the shoot
            // inaccuracy separates them.
            BallistaBoltEntity arrow = new BallistaBoltEntity(level,
                muzzle.x, muzzle.y, muzzle.z);
            arrow.setDamage(DAMAGE_PER_SHOT);
            arrow.setLifetime(ARROW_LIFETIME);
            arrow.setFlat(true);
            arrow.shoot(dir.x, dir.y, dir.z, ARROW_SPEED, ARROW_SPREAD);
            level.addFreshEntity(arrow);
        }

        // Firing sounds
        long tick = level.getGameTime();
        // Layered cadence on game time: every 2nd, 4th and 8th tick, so tick 8 plays all three
        // sounds. A null player means no one is left out of hearing them.
        if (tick % 2 == 0)
            level.playSound(null, worldPosition, SoundEvents.BREEZE_SHOOT, SoundSource.BLOCKS, 2.0f, 1.3f + level.random.nextFloat() * 0.2f);
        if (tick % 4 == 0)
            level.playSound(null, worldPosition, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 0.6f, 0.4f + level.random.nextFloat() * 0.1f);
        if (tick % 8 == 0)
            level.playSound(null, worldPosition, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 0.8f, 1.2f + level.random.nextFloat() * 0.3f);

    }

    // ═══════════════════════════════════════════════════════════════════════
    // Rotation
    // ═══════════════════════════════════════════════════════════════════════

    private void updateRotation() {
        // Runs every server tick in every state; results are not wrapped, so yaw may leave [-180,
        // 180], and every comparison normalizes the difference.
        prevYaw = yaw;
        prevPitch = pitch;

        yaw = lerpAngle(yaw, targetYaw, 0.2f);
        pitch = lerpAngle(pitch, targetPitch, 0.2f);
    }

    /**
     * Takes the short way round: current 170 and target -170 give -340, corrected to +20, so 0.2
     * moves yaw to 174 instead of spinning back through 0.
     */
    private float lerpAngle(float current, float target, float factor) {
        float diff = target - current;
        while (diff > 180f) diff -= 360f;
        while (diff < -180f) diff += 360f;
        return current + diff * factor;
    }

    /**
     * Brings any angle into [-180, 180] by whole turns; the loops handle values several turns out.
     */
    private float normalizeAngle(float angle) {
        while (angle > 180f) angle -= 360f;
        while (angle < -180f) angle += 360f;
        return angle;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // Public Accessors
    // ═══════════════════════════════════════════════════════════════════════

    public Vec3 getGunPosition() {
        // A fixed point 1.5 above the block centre, used for range scoring, sight checks and aim,
        // while bolts spawn from getMuzzlePosition.
        return new Vec3(worldPosition.getX() + 0.5, worldPosition.getY() + 1.5, worldPosition.getZ() + 0.5);
    }

    public void onPlayerInteract(Player player) {
        // A sync follows the helper call so any change it makes reaches clients at once.
        WeaponOperatorHelper.handleUse(player, InteractionHand.MAIN_HAND, this, "Breeze BREEZE");
        syncToClient();
    }

    /**
     * The partial-tick getters blend prev and current values linearly; they depend on the prev
     * fields being set at the start of each tick.
     */
    public float getYaw(float partialTick) { return prevYaw + (yaw - prevYaw) * partialTick; }
    public float getPitch(float partialTick) { return prevPitch + (pitch - prevPitch) * partialTick; }
    public float getRadarRotation(float partialTick) { return prevRadarRotation + (radarRotation - prevRadarRotation) * partialTick; }
    public float getBarrelRotation(float partialTick) { return prevBarrelRotation + (barrelRotation - prevBarrelRotation) * partialTick; }
    public boolean isFiring() { return isFiring; }
    public boolean showMuzzleFlash() { return muzzleFlashTicks > 0; }
    @Override public int getAmmo() { return ammo; }
    public GunState getGunState() { return gunState; }
    @Override public boolean isActive() { return active; }

    @Nullable
    public Entity getCurrentTarget() { return currentTarget; }

    @Nullable
    public Vec3 getTargetPosition() { return targetPosition; }

    // ═══════════════════════════════════════════════════════════════════════
    // NBT Persistence
    // ═══════════════════════════════════════════════════════════════════════

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Saves only durable state; aim targets, flash, spin and targetPosition go in the update
        // tag instead.
        super.saveAdditional(tag, registries);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putInt(TAG_AMMO, ammo);
        tag.putInt(TAG_STATE, gunState.ordinal());
        tag.putBoolean(TAG_ACTIVE, active);
        tag.putInt(TAG_HP, hp);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        yaw = tag.getFloat(TAG_YAW);
        pitch = tag.getFloat(TAG_PITCH);
        ammo = tag.getInt(TAG_AMMO);
        // A save without HP keeps the full default; a stored value above MAX_HP is capped.
        if (tag.contains(TAG_HP)) hp = Math.min(MAX_HP, tag.getInt(TAG_HP));
        int stateOrd = tag.getInt(TAG_STATE);
        // An unknown ordinal is ignored, leaving the current state in place.
        if (stateOrd >= 0 && stateOrd < GunState.values().length) {
            gunState = GunState.values()[stateOrd];
        }
        // A missing key reads as false, so data without Active loads the station switched off.
        active = tag.getBoolean(TAG_ACTIVE);
        // Aim target falls back to the current rotation when absent
        if (tag.contains("TargetYaw")) {
            targetYaw = tag.getFloat("TargetYaw");
            targetPitch = tag.getFloat("TargetPitch");
        } else {
            targetYaw = yaw;
            targetPitch = pitch;
        }
        if (tag.contains("Firing")) isFiring = tag.getBoolean("Firing");
        if (tag.contains("MuzzleFlash")) muzzleFlashTicks = tag.getInt("MuzzleFlash");
        if (tag.contains("RadarRot")) radarRotation = tag.getFloat("RadarRot");
        if (tag.contains("BarrelRot")) barrelRotation = tag.getFloat("BarrelRot");
        if (tag.contains("TargetX")) {
            this.targetPosition = new Vec3(
                tag.getDouble("TargetX"),
                tag.getDouble("TargetY"),
                tag.getDouble("TargetZ"));
        } else {
            this.targetPosition = null;
        }
        // Matching prev to the current angle stops the first rendered frame from interpolating
        // from stale angles.
        prevYaw = yaw;
        prevPitch = pitch;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // A superset of the saved data, adding the aim targets and visual state the client
        // renderer needs.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat(TAG_YAW, yaw);
        tag.putFloat(TAG_PITCH, pitch);
        tag.putFloat("TargetYaw", targetYaw);
        tag.putFloat("TargetPitch", targetPitch);
        tag.putFloat("RadarRot", radarRotation);
        tag.putFloat("BarrelRot", barrelRotation);
        tag.putBoolean("Firing", isFiring);
        tag.putInt("MuzzleFlash", muzzleFlashTicks);
        tag.putInt(TAG_AMMO, ammo);
        tag.putInt(TAG_STATE, gunState.ordinal());
        tag.putBoolean(TAG_ACTIVE, active);
        if (targetPosition != null) {
            tag.putDouble("TargetX", targetPosition.x);
            tag.putDouble("TargetY", targetPosition.y);
            tag.putDouble("TargetZ", targetPosition.z);
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Reads the aim targets but not yaw or pitch, and does not call super; missing keys read
        // as 0 or false.
        targetYaw = tag.getFloat("TargetYaw");
        targetPitch = tag.getFloat("TargetPitch");
        radarRotation = tag.getFloat("RadarRot");
        barrelRotation = tag.getFloat("BarrelRot");
        isFiring = tag.getBoolean("Firing");
        muzzleFlashTicks = tag.getInt("MuzzleFlash");
        ammo = tag.getInt(TAG_AMMO);
        int stateOrd = tag.getInt(TAG_STATE);
        if (stateOrd >= 0 && stateOrd < GunState.values().length) {
            gunState = GunState.values()[stateOrd];
        }
        active = tag.getBoolean(TAG_ACTIVE);
        if (tag.contains("TargetX")) {
            this.targetPosition = new Vec3(
                tag.getDouble("TargetX"),
                tag.getDouble("TargetY"),
                tag.getDouble("TargetZ"));
        } else {
            this.targetPosition = null;
        }
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    private void syncToClient() {
        if (level != null && !level.isClientSide()) {
            // setChanged marks the chunk for saving; the block update then sends the entity's
            // update packet to clients.
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    @Override
    public int getMaxAmmo() {
        return MAX_AMMO;
    }

    @Override
    public void addAmmo(int shells) {
        int perShell = 50;
        // Example: 1500 plus 2 shells is 1600, capped at 1550; a negative count can lower ammo but
        // never below 0.
        ammo = Math.max(0, Math.min(MAX_AMMO, ammo + shells * perShell));
        syncToClient();
    }

    @Override
    public Item getAmmoItem() {
        return ModItems.BREEZE_QUIVER.get();
    }

    @Override public int getHP() { return hp; }
    @Override public int getMaxHP() { return MAX_HP; }
    /**
     * Crew counts are fixed at zero because the station has no operators.
     */
    @Override public int getOperatorCount() { return 0; }
    @Override public int getMaxOperators() { return 0; }

    // ── WeaponStation ─────────────────────────────────────────────────────

    @Override public int  getWeaponTypeId()      { return 4; }
    @Override public boolean isAutonomous()       { return true; }
    @Override public boolean canBePlayerControlled() { return false; }
    @Override public boolean isAAAModeActive()    { return false; }
    @Override public void    setAAAModeActive(boolean on) {}
    @Override public BlockPos getStationBlockPos() { return worldPosition; }
    @Override public boolean tryAssignFollowingSoldier(Player player, String weaponName) { return false; }
    @Override public void releaseOperator() {}

    @Override
    public boolean toggleActive() {
        // Turning it off forces IDLE and clears firing but keeps currentTarget; the explicit sync
        // matters because serverTick sends nothing while inactive.
        active = !active;
        if (!active) { isFiring = false; gunState = GunState.IDLE; }
        syncToClient();
        return active;
    }

}
