/*
 * Drives an autonomous close-in turret. On the server, each tick spins the radar, runs one step of
 * a five-state machine (idle patrol, slewing onto a target, a timed burst, a pause between
 * targets, a reload wait), then eases the gun angles toward their targets and throttles a block
 * update to clients. Targets are chosen by scoring candidates from WeaponTargetingHelper and
 * checking a block ray. Each firing tick deals direct damage and spends one round. Clients take
 * the synced target angles, firing flag and lead-predicted aim point, then run their own
 * smoothing, particles and a list of visual rounds that the server never reads.
 */
package com.fenravan.iv.world.level.block.entity.military;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.entity.vehicle.AirVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.level.block.military.PhalanxBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Block entity for the Phalanx CIWS turret.
 *
 * The Phalanx is a naval close-in weapon system that auto-targets threats
 * and fires 20mm rounds at very high rate.
 *
 * INVENTORY: Uses internal NBT ammo counter instead of a container.
 * Max 1550 rounds, decrements on fire, saved to NBT.
 *
 * State machine: IDLE → ACQUIRING → FIRING → SWITCHING / RELOADING
 */
public class PhalanxBlockEntity extends BlockEntity implements WeaponStation {
    private static final String TAG_HP = "HP";
    public static final int MAX_HP = 150;
    /**
     * Saved with the other NBT values; loading caps it at MAX_HP.
     */
    private int hp = MAX_HP;

    private static final Logger LOGGER = LoggerFactory.getLogger(PhalanxBlockEntity.class);

    // NBT keys
    private static final String TAG_YAW = "Yaw";
    private static final String TAG_PITCH = "Pitch";
    private static final String TAG_AMMO = "Ammo";
    /**
     * The state is stored as its enum ordinal, so reordering GunState changes how saved turrets
     * load.
     */
    private static final String TAG_STATE = "GunState";
    private static final String TAG_ACTIVE = "Active";

    // Constants
    public static final int MAX_RANGE = 160;
    public static final int FIRE_RATE_TICKS = 1;   // Fires EVERY tick (very high rate)
    public static final float DAMAGE_PER_SHOT = 4.0f;
    public static final int MAX_AMMO = 1550;
    /**
     * serverTick decrements the timer before FIRING checks it, so a 60-tick burst fires at most 59
     * shots. A full 1550-round load covers 26 full bursts plus 16 rounds of a 27th.
     */
    public static final int BURST_DURATION = 60;    // Max ticks of continuous fire (3 seconds)
    public static final int SWITCH_DELAY = 10;      // Ticks to switch targets (small pause)
    public static final int RELOAD_TIME = 60;       // Reload pause after ammo is depleted
    public static final float TRAVERSE_SPEED = 8.0f;   // Very fast traverse
    public static final float ELEVATION_SPEED = 8.0f;  // Very fast elevation
    public static final float ELEVATION_MIN = -25.0f;
    public static final float ELEVATION_MAX = 89.0f;
    /**
     * isWithinTraverseLimit compares this against a bearing normalized to -180..180, so a limit of
     * 180 admits every direction and a smaller one narrows the arc around the facing.
     */
    public static final float TRAVERSE_LIMIT = 180.0f; // Full 360°
    public static final float RADAR_SPEED = 3.0f;       // Radar sweep rotation speed (degrees per tick)
    public static final float BARREL_SPIN_SPEED = 60.0f; // R610 barrel rotation speed (degrees per tick when firing)

    // ── State Machine ───────────────────────────────────────
    public enum GunState {
        IDLE,           // No target — patrol rotation
        ACQUIRING,      // Target found, slewing on
        FIRING,         // Actively shooting
        SWITCHING,      // Quick pause between targets
        RELOADING       // Ammo depleted, reloading
    }

    // Ammo stored in NBT (no Container) — max 1550 rounds
    private GunState gunState = GunState.IDLE;
    /**
     * Counts down by one at the start of every server tick, before the state handler runs. FIRING
     * reads it as remaining burst time, and SWITCHING and RELOADING read it as remaining wait.
     */
    private int stateTimer = 0;
    private int ammo = MAX_AMMO;
    /**
     * Checked at the top of serverTick; toggleActive flips it.
     */
    private boolean active = true;

    // Rotation
    private float yaw = 0.0f;
    private float pitch = 0.0f;
    private float prevYaw = 0.0f;
    private float prevPitch = 0.0f;
    /**
     * Angles the rotation eases toward. Patrol or aim code sets them on the server and sends them
     * to clients, which ease their own yaw toward them.
     */
    private float targetYaw = 0.0f;
    private float targetPitch = 0.0f;
    /**
     * Stays false until the first IDLE tick copies the block's facing into yaw; until then the
     * traverse check admits every target.
     */
    private boolean yawInitialized = false;

    // Radar radome spin (NEXRAD-style slow rotation)
    private float radarRotation = 0.0f;
    private float prevRadarRotation = 0.0f;

    // R610 barrel spin — rotates when firing
    private float barrelRotation = 0.0f;
    private float prevBarrelRotation = 0.0f;

    // Firing effects
    private boolean isFiring = false;
    private int muzzleFlashTicks = 0;

    // Patrol scanning
    private float patrolAngle = 0.0f;

    // Target tracking
    private Entity currentTarget = null;
    /**
     * Lead-predicted aim point from calculateAimDirection. It is sent to clients and decides where
     * visual rounds fly and impact.
     */
    private Vec3 targetPosition = null;

    // Performance: cache target to reduce scan frequency
    private Entity cachedTarget = null;
    /**
     * Game tick of the last full scan in findTarget; -1 lets the next call scan.
     */
    private long cachedTargetTick = -1;

    // Sync throttling
    private float lastSyncedYaw = Float.NaN;
    /**
     * NaN makes the first server tick sync, because the isNaN check catches it where the
     * 0.5-degree comparisons against NaN are false.
     */
    private float lastSyncedPitch = Float.NaN;
    private boolean lastSyncedFiring = false;
    /**
     * Ticks since the last sync; once it reaches 10 a sync goes out even if nothing changed.
     */
    private int syncCounter = 0;

    /**
     * Client-only visual round. Each tick it moves by its direction times SPEED, and once age
     * times SPEED reaches maxDist it spawns impact particles at the stored impact point, not where
     * it ended up.
     */
    public static class ClientBullet {
        public double x, y, z;
        public final double dx, dy, dz;
        public static final float SPEED = 8.0f;
        public int age;
        public final double maxDist;
        public final double impactX, impactY, impactZ;
        public final boolean isTracer;

        public ClientBullet(double x, double y, double z, double dx, double dy, double dz, double maxDist, double impactX, double impactY, double impactZ, boolean isTracer) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.dx = dx;
            this.dy = dy;
            this.dz = dz;
            this.maxDist = maxDist;
            this.impactX = impactX;
            this.impactY = impactY;
            this.impactZ = impactZ;
            this.isTracer = isTracer;
            this.age = 0;
        }
    }

    /**
     * Client-side rounds: spawnClientBullets fills the list, tickClientBullets advances and prunes
     * it, and the renderer reads it through getActiveBullets.
     */
    private final List<ClientBullet> activeBullets = new ArrayList<>(64);
    /**
     * Counts across ticks, so every fifth round spawned overall, not per tick, is a tracer.
     */
    private int bulletCounter = 0;

    public PhalanxBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BREEZE_BATTERY.get(), pos, state);
    }

    // ── Server Tick ─────────────────────────────────────────
    public void serverTick(Level level, BlockPos pos, BlockState state) {
        // Runs only on the server and only while active, so a deactivated turret freezes its
        // state, angles and radar.
        if (level.isClientSide() || !active) return;

        // ── Radar always spins slowly (part of the Phalanx structure) ──
        radarRotation += RADAR_SPEED;
        // One subtraction is enough to stay within 0..360 because each step adds only 3 degrees.
        if (radarRotation >= 360) radarRotation -= 360;

        // Decrement any active timer
        if (stateTimer > 0) stateTimer--;

        // A handler may change gunState, but the new state's handler first runs on the next tick.
        switch (gunState) {
            case IDLE -> tickIdle(level, pos, state);
            case ACQUIRING -> tickAcquiring(level);
            case FIRING -> tickFiring(level);
            case SWITCHING -> tickSwitching(level);
            case RELOADING -> tickReloading();
        }

        // Smooth rotation toward target angles
        updateRotation();

        // Sync only when something meaningful changed (throttled)
        syncCounter++;
        boolean firingChanged = isFiring != lastSyncedFiring;
        // Half a degree of movement since the last sync triggers a resend; smaller drifts wait for
        // the 10-tick fallback.
        boolean rotChanged = Math.abs(yaw - lastSyncedYaw) > 0.5f
                || Math.abs(pitch - lastSyncedPitch) > 0.5f;
        // Example: with the yaw steady and no firing change, a sync still goes out every 10 ticks,
        // carrying ammo, state and radar angle.
        if (firingChanged || rotChanged || Float.isNaN(lastSyncedYaw)
                || syncCounter >= 10) {
            lastSyncedYaw = yaw;
            lastSyncedPitch = pitch;
            lastSyncedFiring = isFiring;
            syncCounter = 0;
            // Sends the full update tag, so each sync also carries the radar angle, aim point and
            // ammo.
            syncToClient();
        }
    }

    // ── State: IDLE — slow patrol rotation ──────────────────
    private void tickIdle(Level level, BlockPos pos, BlockState state) {
        isFiring = false;

        // Patrol: sweep back and forth
        patrolAngle += 0.5f;
        // On the first idle tick the yaw snaps to the block's facing, and prevYaw is set to match
        // so no interpolation sweep appears.
        if (!yawInitialized) {
            Direction facing = state.getValue(PhalanxBlock.FACING);
            yaw = facing.toYRot();
            prevYaw = yaw;
            yawInitialized = true;
        }
        // The offset is added to the current yaw each tick. patrolAngle climbs 0.5 degrees per
        // tick, so the sine completes a cycle every 720 ticks and the offset peaks at plus or
        // minus 30 degrees.
        targetYaw = yaw + (float) Math.sin(Math.toRadians(patrolAngle)) * 30.0f;
        targetPitch = 5.0f;

        // Look for targets
        Entity target = findTarget((ServerLevel) level);
        // findTarget may return its cached pick from the last ten ticks instead of scanning again.
        if (target != null) {
            currentTarget = target;
            gunState = GunState.ACQUIRING;
        }
    }

    // ── State: ACQUIRING — slew to track target ─────────────
    private void tickAcquiring(Level level) {
        isFiring = false;

        // A missing, dead or no longer valid target returns the turret to IDLE with no switch
        // delay.
        if (currentTarget == null || !currentTarget.isAlive() || !isValidTarget(currentTarget)) {
            currentTarget = null;
            gunState = GunState.IDLE;
            return;
        }

        calculateAimDirection(currentTarget);

        // Check if gun is aimed close enough
        float yawError = Math.abs(normalizeAngle(targetYaw - yaw));
        float pitchError = Math.abs(targetPitch - pitch);
        // Firing starts only when both errors are under 3 degrees. Example: a 20-degree yaw error
        // shrinks by 20% per tick (16, 12.8, 10.24, ...) and drops below 3 after nine ticks.
        if (yawError < 3.0f && pitchError < 3.0f) {
            gunState = GunState.FIRING;
            // Arms the burst timer, which later FIRING ticks check.
            stateTimer = BURST_DURATION;
        }
    }

    // ── State: FIRING — continuous burst ────────────────────
    private void tickFiring(Level level) {
        // Checks run in order: lost target, then empty magazine, then burst timeout. A lost target
        // goes to SWITCHING, so a new one is sought after the pause.
        if (currentTarget == null || !currentTarget.isAlive() || !isValidTarget(currentTarget)) {
            isFiring = false;
            currentTarget = null;
            gunState = GunState.SWITCHING;
            stateTimer = SWITCH_DELAY;
            return;
        }

        // An empty magazine goes to RELOADING even while the target is valid; currentTarget stays
        // set until IDLE's next find replaces it.
        if (ammo <= 0) {
            isFiring = false;
            gunState = GunState.RELOADING;
            stateTimer = RELOAD_TIME;
            return;
        }

        // Burst over: SWITCHING later clears the target and rescans, so the next burst may go to a
        // different target or the same one.
        if (stateTimer <= 0) {
            isFiring = false;
            gunState = GunState.SWITCHING;
            stateTimer = SWITCH_DELAY;
            return;
        }

        // Aim is recomputed every firing tick, so the lead follows the target's current velocity.
        calculateAimDirection(currentTarget);
        isFiring = true;
        muzzleFlashTicks = 2; // Brief muzzle flash per shot

        if (level instanceof ServerLevel serverLevel) {
            Vec3 gunPos = getGunPosition();
            // With the ray blocked the firing flag stays on but no damage is dealt and no round is
            // spent.
            if (hasLineOfSight(serverLevel, gunPos, currentTarget)) {
                fireAt(currentTarget, serverLevel);
            }
        }
    }

    // ── State: SWITCHING — brief pause before new target ────
    private void tickSwitching(Level level) {
        isFiring = false;
        // Timer is decremented in serverTick — wait for it to run out
        if (stateTimer <= 0) {
            // Clear target cache
            currentTarget = null;
            // Wiping the cache makes findTarget scan at once instead of returning the target just
            // dropped.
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

    // ── State: RELOADING — depleted, wait then reload ───────
    private void tickReloading() {
        isFiring = false;
        // Once RELOAD_TIME has run out, the magazine refills to MAX_AMMO and the turret returns to
        // IDLE to search again.
        if (stateTimer <= 0) {
            ammo = MAX_AMMO;
            gunState = GunState.IDLE;
        }
    }

    // ── Client Tick ─────────────────────────────────────────
    public void clientTick() {
        // Smooth rotation interpolation (client-side visual smoothing)
        prevYaw = yaw;
        // Previous values are stored before advancing, so the partial-tick getters blend the last
        // two client ticks.
        prevPitch = pitch;
        prevRadarRotation = radarRotation;
        prevBarrelRotation = barrelRotation;
        // Clients ease toward the synced target angles at 15% per tick while the server uses 20%.
        // Client yaw is therefore its own approximation; update tags do not overwrite it.
        yaw = lerpAngle(yaw, targetYaw, 0.15f);
        pitch = lerpAngle(pitch, targetPitch, 0.15f);

        // ── Radar always spins ──
        radarRotation += RADAR_SPEED;
        // Each received update tag replaces this with the server's radar angle.
        if (radarRotation >= 360) radarRotation -= 360;

        // ── R610 barrel rotation — spins when firing ──
        if (isFiring) {
            // Barrels spin up fast
            barrelRotation += BARREL_SPIN_SPEED;
            if (barrelRotation >= 360) barrelRotation -= 360;
        } else if (barrelRotation % 360 > 1) {
            // Spin down quickly
            barrelRotation += Math.max(1, BARREL_SPIN_SPEED * 0.3f);
            if (barrelRotation >= 360) barrelRotation -= 360;
        }

        // The flash is held at 3 while firing and counts down afterwards, so it lingers about 3
        // ticks after the firing flag clears.
        if (isFiring) {
            muzzleFlashTicks = 3;
        } else if (muzzleFlashTicks > 0) {
            muzzleFlashTicks--;
        }

        // ── Client-side firing particles ──
        if (isFiring && level != null && targetPosition != null) {
            // Particles and visual rounds need both the firing flag and a synced aim point;
            // without an aim point nothing spawns.
            spawnFiringParticles();
            spawnClientBullets();
        }

        // Existing rounds keep moving and impacting after firing stops.
        tickClientBullets();
    }

    private void spawnFiringParticles() {
        if (level == null) return;
        // Each firing tick rolls independently: smoke 1 in 3, flame 1 in 2, cosy smoke 1 in 4.
        var rng = java.util.concurrent.ThreadLocalRandom.current();

        double gunX = worldPosition.getX() + 0.5;
        double gunY = worldPosition.getY() + 1.5; // Top of turret
        double gunZ = worldPosition.getZ() + 0.5;

        // 20mm rapid fire: heavy smoke + brief flame bursts
        if (rng.nextInt(3) == 0) {
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.SMOKE,
                    gunX + rng.nextGaussian() * 0.1,
                    gunY + rng.nextGaussian() * 0.1,
                    gunZ + rng.nextGaussian() * 0.1,
                    rng.nextGaussian() * 0.02, 0.05,
                    rng.nextGaussian() * 0.02
            );
        }
        if (rng.nextInt(2) == 0) {
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.FLAME,
                    gunX + rng.nextGaussian() * 0.05,
                    gunY + rng.nextGaussian() * 0.05,
                    gunZ + rng.nextGaussian() * 0.05,
                    0, 0, 0
            );
        }
        // Gunsmoke cluster every few ticks
        if (rng.nextInt(4) == 0) {
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    gunX + rng.nextGaussian() * 0.15,
                    gunY + 0.2,
                    gunZ + rng.nextGaussian() * 0.15,
                    0, 0.04, 0
            );
        }
    }

    public List<ClientBullet> getActiveBullets() {
        // Returns the live list, so callers see rounds being added and removed as ticks run.
        return activeBullets;
    }

    private void spawnClientBullets() {
        if (level == null || targetPosition == null) return;

        // The negated angles set the muzzle offset. Example: yaw 0 and pitch 0 put the muzzle at
        // (0.5, 1.02, 3.52) from the block's corner.
        float yawRad = (float) Math.toRadians(-yaw);
        float pitchRad = (float) Math.toRadians(-pitch);

        float muzzleDist = 3.02f; // Muzzle distance from the turret pivot
        float gunH = 1.02f; // Muzzle height above the block base

        float cosPitch = (float) Math.cos(pitchRad);
        float sinPitch = (float) Math.sin(pitchRad);

        float fwdZ = muzzleDist * cosPitch;
        float fwdY = muzzleDist * sinPitch;

        double mx = 0.5 + fwdZ * Math.sin(yawRad);
        double my = gunH + fwdY;
        double mz = 0.5 + fwdZ * Math.cos(yawRad);

        // The direction from muzzle to aim point is computed in block-local coordinates by
        // subtracting the block origin from the world aim point.
        double tx = targetPosition.x - worldPosition.getX() - mx;
        double ty = targetPosition.y - worldPosition.getY() - my;
        double tz = targetPosition.z - worldPosition.getZ() - mz;
        double dist = Math.sqrt(tx * tx + ty * ty + tz * tz);

        // An aim point within a block of the muzzle spawns nothing, which also avoids dividing by
        // a near-zero length.
        if (dist < 1.0) return;

        double ndx = tx / dist;
        double ndy = ty / dist;
        double ndz = tz / dist;

        double impX = targetPosition.x;
        double impY = targetPosition.y;
        double impZ = targetPosition.z;

        var rng = java.util.concurrent.ThreadLocalRandom.current();
        int bulletsPerTick = 10;

        // Spread bullets along the trajectory to fill the gaps between ticks
        double spacing = ClientBullet.SPEED / bulletsPerTick;
        // Ten rounds per tick, spaced SPEED/10 = 0.8 blocks apart along the line, together cover
        // the 8 blocks a round travels per tick.
        for (int i = 0; i < bulletsPerTick; i++) {
            double offset = i * spacing;
            double sx = mx + ndx * offset;
            double sy = my + ndy * offset;
            double sz = mz + ndz * offset;

            // Small Gaussian jitter on each component; the vector is not renormalized, so
            // per-round speed varies slightly.
            double sdx = ndx + rng.nextGaussian() * 0.003;
            double sdy = ndy + rng.nextGaussian() * 0.003;
            double sdz = ndz + rng.nextGaussian() * 0.003;

            boolean tracer = bulletCounter % 5 == 0; // Every fifth bullet is a tracer
            // Each round's travel budget shrinks by its head start. Example: dist 20 and offset
            // 2.4 leave 17.6, so it impacts on its third tick (3 x 8 = 24 >= 17.6). Skipped rounds
            // do not advance bulletCounter.
            double bulletMaxDist = dist - offset;
            if (bulletMaxDist < 0.5) continue; // Skip bullet if it's already basically at impact

            activeBullets.add(new ClientBullet(sx, sy, sz, sdx, sdy, sdz, bulletMaxDist, impX, impY, impZ,
                    tracer));
            bulletCounter++;
        }
    }

    private void tickClientBullets() {
        if (level == null) return;

        // An explicit iterator lets impacted rounds be removed during the pass.
        java.util.Iterator<ClientBullet> it = activeBullets.iterator();
        while (it.hasNext()) {
            ClientBullet b = it.next();
            b.x += b.dx * ClientBullet.SPEED;
            b.y += b.dy * ClientBullet.SPEED;
            b.z += b.dz * ClientBullet.SPEED;
            b.age++;

            // Check if bullet reached its target distance
            double traveled = b.age * ClientBullet.SPEED;
            // Travel is measured from age alone, not from position, so jitter does not change when
            // a round impacts.
            if (traveled >= b.maxDist) {
                // Impact — spawn enhanced impact particles
                spawnImpactParticles(b);
                it.remove();
            }
        }

        // Above 300 rounds, the oldest ones at the front of the list are dropped without impact
        // particles.
        if (activeBullets.size() > 300) {
            int excess = activeBullets.size() - 300;
            activeBullets.subList(0, excess).clear();
        }
    }

    private void spawnImpactParticles(ClientBullet b) {
        if (level == null) return;

        // Particles appear at the aim point captured at spawn, not at the round's final position.
        double wx = b.impactX;
        double wy = b.impactY;
        double wz = b.impactZ;

        var rng = java.util.concurrent.ThreadLocalRandom.current();

        // 20mm impact: heavy smoke cloud + fire
        for (int i = 0; i < 2 + rng.nextInt(2); i++) {
            // The loop bound 2 + nextInt(2) is re-rolled on each check, so this gives two or three
            // puffs.
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    wx + rng.nextGaussian() * 0.2,
                    wy + rng.nextGaussian() * 0.2,
                    wz + rng.nextGaussian() * 0.2,
                    rng.nextGaussian() * 0.01, 0.03,
                    rng.nextGaussian() * 0.01
            );
        }

        // Big impact explosion puff
        level.addParticle(
                net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                wx, wy, wz,
                rng.nextGaussian() * 0.03, 0.02,
                rng.nextGaussian() * 0.03
        );

        // Occasional fire spark
        if (rng.nextInt(3) == 0) {
            // Lava spark with a 1-in-3 chance per impact.
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.LAVA,
                    wx, wy, wz,
                    0, 0, 0
            );
        }

        // Tracer impact — brighter flash
        if (b.isTracer) {
            level.addParticle(
                    net.minecraft.core.particles.ParticleTypes.FLAME,
                    wx, wy + 0.1, wz,
                    0, 0.02, 0
            );
        }
    }

    // ── Target Acquisition ──────────────────────────────────

    @Nullable
    private Entity findTarget(ServerLevel level) {
        // Within 10 ticks of the last scan, both checks return the cached pick, so a full scan
        // runs at most once every 10 game ticks.
        long gameTick = level.getGameTime();
        // Throttled scan: only every 10 ticks
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        if (gameTick - cachedTargetTick < 10) {
            return cachedTarget;
        }

        cachedTargetTick = gameTick;
        Vec3 gunPos = getGunPosition();
        Entity best = null;
        double bestScore = -1.0;

        // Candidates come from WeaponTargetingHelper within MAX_RANGE of this block.
        for (Entity entity : WeaponTargetingHelper.getAllCandidatesFromRegistries(
                level, worldPosition, MAX_RANGE, 2, true)) {
            double distSq = entity.position().distanceToSqr(gunPos);
            if (!isWithinTraverseLimit(entity.position())) continue;

            // Example: a target 10 blocks away scores 1,000,000/100 = 10,000; airborne adds 200, a
            // vehicle adds 100, and moving 2 blocks per tick adds 4 x 2500 = 10,000. Distances
            // under one block are clamped so the score stays finite.
            double score = 1_000_000.0 / Math.max(distSq, 1.0);
            if (isAirTarget(entity)) score += 200.0;
            if (isVehicleTarget(entity)) score += 100.0;

            // Priority: Fast-moving threats (missiles, rockets)
            double speedSq = entity.getDeltaMovement().lengthSqr();
            score += speedSq * 2500.0;

            // The ray check runs only for candidates that would beat the current best, which
            // limits clip calls.
            if (score > bestScore && hasLineOfSight(level, gunPos, entity)) {
                bestScore = score;
                best = entity;
            }
        }

        cachedTarget = best;
        return best;
    }

    private boolean isValidTarget(Entity entity) {
        // Validity is decided entirely by the shared targeting helper.
        return WeaponTargetingHelper.isValidTarget(level, worldPosition, entity);
    }

    private boolean isAirTarget(Entity entity) {
        // Counts as air if it is an AirVehicleEntity, or if it is off the ground more than 5
        // blocks above this block's Y.
        if (entity instanceof AirVehicleEntity) return true;
        // AA missiles / flying entities — check high altitude
        if (!entity.onGround() && entity.position().y > worldPosition.getY() + 5) return true;
        return false;
    }

    private boolean isVehicleTarget(Entity entity) {
        return entity instanceof VehicleEntity;
    }

    private boolean isWithinTraverseLimit(Vec3 targetPos) {
        if (!yawInitialized) return true;

        Direction facing = getBlockState().getValue(PhalanxBlock.FACING);
        float facingYaw = facing.toYRot();

        Vec3 gunPos = getGunPosition();
        double dx = targetPos.x - gunPos.x;
        double dz = targetPos.z - gunPos.z;
        // A bearing of 0 faces +Z and 90 faces -X, matching Direction.toYRot and the yaw from
        // calculateAimDirection.
        float angleToTarget = (float) Math.toDegrees(Math.atan2(-dx, dz));

        float relativeAngle = normalizeAngle(angleToTarget - facingYaw);
        return Math.abs(relativeAngle) <= TRAVERSE_LIMIT;
    }

    private boolean hasLineOfSight(ServerLevel level, Vec3 from, Entity target) {
        Vec3 to;
        // Living targets are sighted at the eyes; others at the middle of their bounding box.
        if (target instanceof LivingEntity living) {
            to = living.getEyePosition();
        } else {
            to = target.position().add(0, target.getBbHeight() / 2.0f, 0);
        }

        // The ray stops at block collision shapes and ignores fluids; entities never block it.
        var result = level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
                net.minecraft.world.phys.shapes.CollisionContext.empty()));

        // Also passes when the first block hit is the one containing the sighting point, such as a
        // target standing in a partial block.
        return result.getType() == HitResult.Type.MISS ||
                result.getBlockPos().equals(BlockPos.containing(to));
    }

    private void calculateAimDirection(Entity target) {
        Vec3 gunPos = getGunPosition();
        Vec3 targetPos;

        if (target instanceof LivingEntity living) {
            targetPos = living.getEyePosition();
        } else {
            targetPos = target.position().add(0, target.getBbHeight() / 2.0f, 0);
        }

        // ── Lead Prediction ──
        double distToTarget = targetPos.distanceTo(gunPos);
        // Lead example: at 50 blocks the time is 50/100 = 0.5 s, so velocity in blocks per tick is
        // scaled by 10 ticks, and a target moving 1 block per tick is led by 10 blocks.
        double projectileVel = 100.0; // Phalanx R610 muzzle velocity
        double timeToHit = distToTarget / projectileVel;
        
        // Predict target position based on current velocity
        net.minecraft.world.phys.Vec3 targetVel = target.getDeltaMovement();
        targetPos = targetPos.add(targetVel.scale(timeToHit * 20.0)); // 20 ticks per second
        
        // Stored after lead is applied, so clients send visual rounds to the predicted point.
        targetPosition = targetPos; // Update targetPosition for rendering (bullets)

        // Re-calculate with predicted position
        double dx = targetPos.x - gunPos.x;
        double dy = targetPos.y - gunPos.y;
        double dz = targetPos.z - gunPos.z;
        double horizontalDist = Math.sqrt(dx * dx + dz * dz);

        // Same convention as Direction.toYRot, so it compares directly with the block's facing and
        // current yaw.
        targetYaw = (float) Math.toDegrees(Math.atan2(-dx, dz));
        targetPitch = (float) Math.toDegrees(Math.atan2(dy, horizontalDist));
        // Pitch is clamped to the elevation range before the gun eases toward it.
        targetPitch = Math.max(ELEVATION_MIN, Math.min(ELEVATION_MAX, targetPitch));
    }

    private void fireAt(Entity target, ServerLevel level) {
        // Each call spends exactly one round, and damage lands instantly with no projectile
        // travel.
        if (ammo <= 0) return;
        ammo--;

        // Generic damage source for every hit
        var source = level.damageSources().generic();
        if (target instanceof LivingEntity living) {
            living.hurt(source, DAMAGE_PER_SHOT);
        } else {
            target.hurt(source, DAMAGE_PER_SHOT);
        }

        // Rapid fire sound — machine gun
        long tick = level.getGameTime();
        // Sounds are layered by game tick: one every 2 ticks, one every 4 and one every 8, so a
        // tick divisible by 8 plays all three.
        if (tick % 2 == 0) {
            level.playSound(null, worldPosition, SoundEvents.CROSSBOW_SHOOT, SoundSource.BLOCKS, 2.0f, 1.9f + level.random.nextFloat() * 0.15f);
        }
        if (tick % 4 == 0) {
            level.playSound(null, worldPosition, SoundEvents.BLAZE_SHOOT, SoundSource.BLOCKS, 0.6f, 0.4f + level.random.nextFloat() * 0.1f);
        }
        if (tick % 8 == 0) {
            level.playSound(null, worldPosition, SoundEvents.CHAIN_STEP, SoundSource.BLOCKS, 0.8f, 1.2f + level.random.nextFloat() * 0.3f);
        }
    }

    private void updateRotation() {
        // Eases 20% of the remaining shortest-path difference each tick, keeping the old values
        // for interpolation.
        prevYaw = yaw;
        prevPitch = pitch;
        yaw = lerpAngle(yaw, targetYaw, 0.2f);
        pitch = lerpAngle(pitch, targetPitch, 0.2f);
    }

    private float lerpAngle(float current, float target, float factor) {
        // Wraps the difference to -180..180 so the turn takes the short way. Example: from 170
        // toward -170, the raw diff -340 becomes 20, and factor 0.2 gives 174. The result is not
        // wrapped, so angles can pass 180.
        float diff = target - current;
        while (diff > 180) diff -= 360;
        while (diff < -180) diff += 360;
        return current + diff * factor;
    }

    private float normalizeAngle(float angle) {
        while (angle > 180) angle -= 360;
        while (angle < -180) angle += 360;
        // Loops instead of stepping once, so angles several turns away also land in -180..180.
        return angle;
    }

    public Vec3 getGunPosition() {
        // Origin for targeting distance, traverse bearing, lead and line-of-sight rays; the same
        // point spawnFiringParticles uses.
        return new Vec3(
                worldPosition.getX() + 0.5,
                worldPosition.getY() + 1.5,  // Top of turret (gun sits on top)
                worldPosition.getZ() + 0.5
        );
    }

    // ── Player Interaction (Operator System) ────────

    public void onPlayerInteract(Player player) {
        // Delegate player use to the shared operator helper
        WeaponOperatorHelper.handleUse(player, InteractionHand.MAIN_HAND, this, "Phalanx CIWS");
            // Pushes the station's state to clients after the helper has handled the use.
            syncToClient();
    }

    // ── Getters ─────────────────────────────────────────────

    public float getYaw(float partialTick) {
        // Linear blend: a partialTick of 0 gives the previous tick's value and 1 the current one.
        return prevYaw + (yaw - prevYaw) * partialTick;
    }

    public float getPitch(float partialTick) {
        return prevPitch + (pitch - prevPitch) * partialTick;
    }

    /** Radar radome rotation — always spins, interpolated for smooth rendering. */
    public float getRadarRotation(float partialTick) {
        return prevRadarRotation + (radarRotation - prevRadarRotation) * partialTick;
    }

    /** R610 barrel rotation — spins when firing, interpolated for smooth rendering. */
    public float getBarrelRotation(float partialTick) {
        return prevBarrelRotation + (barrelRotation - prevBarrelRotation) * partialTick;
    }

    public boolean isFiring() {
        return isFiring;
    }

    public boolean showMuzzleFlash() {
        return muzzleFlashTicks > 0;
    }

    @Override
    public int getAmmo() {
        return ammo;
    }

    public GunState getGunState() {
        return gunState;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Nullable
    public Entity getCurrentTarget() {
        return currentTarget;
    }

    @Nullable
    public Vec3 getTargetPosition() {
        return targetPosition;
    }

    // ── NBT Save/Load ───────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Persists only gameplay state. The target, timers and visual angles start fresh, so a
        // turret saved in RELOADING refills on its first tick after load.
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

        // The TargetYaw, Firing and related keys below are written by getUpdateTag, not by
        // saveAdditional. For a world save they are absent, so targets default to the saved angles
        // and the aim point to null.
        yaw = tag.getFloat(TAG_YAW);
        pitch = tag.getFloat(TAG_PITCH);
        // An absent key reads as 0, which means an empty magazine.
        ammo = tag.getInt(TAG_AMMO);
        // HP is read only when present and is capped at MAX_HP.
        if (tag.contains(TAG_HP)) hp = Math.min(MAX_HP, tag.getInt(TAG_HP));

        int stateOrd = tag.getInt(TAG_STATE);
        // An out-of-range ordinal keeps the current state instead of throwing.
        if (stateOrd >= 0 && stateOrd < GunState.values().length) {
            gunState = GunState.values()[stateOrd];
        }
        // An absent key reads as false, so the turret loads inactive.
        active = tag.getBoolean(TAG_ACTIVE);

        // Sync to client fields
        if (tag.contains("TargetYaw")) {
            this.targetYaw = tag.getFloat("TargetYaw");
            this.targetPitch = tag.getFloat("TargetPitch");
        } else {
            this.targetYaw = this.yaw;
            this.targetPitch = this.pitch;
        }
        if (tag.contains("Firing")) this.isFiring = tag.getBoolean("Firing");
        if (tag.contains("MuzzleFlash")) this.muzzleFlashTicks = tag.getInt("MuzzleFlash");
        if (tag.contains("RadarRot")) this.radarRotation = tag.getFloat("RadarRot");
        if (tag.contains("BarrelRot")) this.barrelRotation = tag.getFloat("BarrelRot");
        if (tag.contains("TargetX")) {
            this.targetPosition = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
        } else {
            this.targetPosition = null;
        }
        // Previous angles match the current ones, so the first frame does not blend from stale
        // values.
        this.prevYaw = this.yaw;
        this.prevPitch = this.pitch;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The literal keys match the TAG_ constants, so loadAdditional can read this tag too. The
        // aim point is written only when set, and readers treat its absence as cleared.
        CompoundTag tag = super.getUpdateTag(registries);
        tag.putFloat("Yaw", yaw);
        tag.putFloat("Pitch", pitch);
        tag.putFloat("TargetYaw", targetYaw);
        tag.putFloat("TargetPitch", targetPitch);
        tag.putFloat("RadarRot", radarRotation);
        tag.putFloat("BarrelRot", barrelRotation);
        tag.putBoolean("Firing", isFiring);
        tag.putInt("MuzzleFlash", muzzleFlashTicks);
        tag.putInt("Ammo", ammo);
        tag.putInt("GunState", gunState.ordinal());
        tag.putBoolean("Active", active);
        if (targetPosition != null) {
            tag.putDouble("TargetX", targetPosition.x);
            tag.putDouble("TargetY", targetPosition.y);
            tag.putDouble("TargetZ", targetPosition.z);
        }
        return tag;
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Applies synced fields directly, without super and without touching yaw or pitch, so
        // client yaw eases toward the new targets instead of jumping.
        this.targetYaw = tag.getFloat("TargetYaw");
        this.targetPitch = tag.getFloat("TargetPitch");
        this.radarRotation = tag.getFloat("RadarRot");
        this.barrelRotation = tag.getFloat("BarrelRot");
        this.isFiring = tag.getBoolean("Firing");
        this.muzzleFlashTicks = tag.getInt("MuzzleFlash");
        this.ammo = tag.getInt("Ammo");
        int stateOrd = tag.getInt("GunState");
        if (stateOrd >= 0 && stateOrd < GunState.values().length) {
            this.gunState = GunState.values()[stateOrd];
        }
        this.active = tag.getBoolean("Active");
        if (tag.contains("TargetX")) {
            this.targetPosition = new Vec3(tag.getDouble("TargetX"), tag.getDouble("TargetY"), tag.getDouble("TargetZ"));
        } else {
            this.targetPosition = null;
        }
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet contents from getUpdateTag.
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    private void syncToClient() {
        // Does nothing on the client or before a level is attached.
        if (level != null && !level.isClientSide()) {
            setChanged();
            // Flag 3 notifies neighbours and sends the update to clients; old and new state are
            // the same because only block entity data changed.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
        }
    }

    // ── WeaponStation Interface ──────────────────────────────────

    @Override
    public int getMaxAmmo() {
        return MAX_AMMO;
    }

    @Override
    public void addAmmo(int n) {
        // Each unit counts as 50 rounds. Example: n = 4 at 1400 gives 1600, clamped to 1550; a
        // negative n can remove rounds down to 0.
        int perShell = 50;
        this.ammo = Math.max(0, Math.min(MAX_AMMO, this.ammo + n * perShell));
        syncToClient();
    }

    @Override
    public net.minecraft.world.item.Item getAmmoItem() {
        return com.fenravan.iv.registry.ModItems.BREEZE_QUIVER.get();
    }

    // ── Health ──────────────────────────────────────────────────

    @Override
    public int getHP() { return hp; }

    @Override
    public int getMaxHP() { return MAX_HP; }

    /**
     * No operator slots, matching the no-op operator methods below.
     */
    @Override
    public int getMaxOperators() { return 0; } // Fully autonomous

    @Override
    public boolean tryAssignFollowingSoldier(net.minecraft.world.entity.player.Player player, String weaponName) {
        return false; // Not applicable — no operators
    }

    @Override
    public void releaseOperator() {
        // No player operator to release
    }

    @Override
    public int getWeaponTypeId() { return 4; }

    @Override
    public boolean toggleActive() {
        this.active = !this.active;
        // Turning off forces IDLE and clears the firing flag but keeps ammo and currentTarget;
        // serverTick then does nothing until the turret is switched back on.
        if (!this.active) {
            this.isFiring = false;
            this.gunState = GunState.IDLE;
        }
        syncToClient();
        return this.active;
    }

    @Override
    public BlockPos getStationBlockPos() { return worldPosition; }

    @Override
    public boolean isAutonomous() { return true; }

    @Override
    public boolean canBePlayerControlled() { return false; }

    @Override
    public int getOperatorCount() { return 0; }

    @Override
    public boolean isAAAModeActive() { return false; }

    @Override
    public void setAAAModeActive(boolean on) {
        // No AAA mode toggle
    }
}
