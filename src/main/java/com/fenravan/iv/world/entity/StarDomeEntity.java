/*
 * Runs an autonomous defense station that, while active on the server, scans for incoming fireball
 * projectiles and fires interceptors at a predicted meeting point. It also fires laser beams at
 * nearby mortar shells on a separate, faster cooldown, and, when no fireballs are in flight, fires
 * an interceptor at the best-scored enemy vehicle. Ammo, both cooldowns, health, damage state, the
 * next launch-port index and the radar angle live in synced entity data, so clients can read them
 * for rendering. Incoming damage passes through hurt, which scales it, opens an invulnerability
 * window and updates the damage state; at zero health the station explodes and discards itself.
 * The station registers in the military registry on its first server tick and unregisters when
 * removed for a destroying reason.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.entity.vehicle.UnifiedDamageSystem;
import com.fenravan.iv.world.level.block.entity.military.WeaponOperatorHelper;
import com.fenravan.iv.world.level.block.entity.military.WeaponStation;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Star Dome — an autonomous defense station.
 *
 * Tracks incoming {@link GhastFireballEntity} projectiles and launches
 * {@link InterceptorEntity} interceptors at them, shoots down nearby
 * {@link MortarGrenadeEntity} shells with a laser beam, and engages enemy
 * vehicles when no projectiles are in flight.
 */
public class StarDomeEntity extends Entity implements WeaponStation {

    // ── Synced data ──────────────────────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Interceptor cooldown in ticks. It counts down by one per active server tick, and both
     * interceptor paths refuse to fire while it is above zero.
     */
    private static final EntityDataAccessor<Integer> DATA_COOLDOWN =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.INT);
    /**
     * Interceptor ammo, defaulting to 20. Each interceptor launch subtracts one; laser shots cost
     * nothing.
     */
    private static final EntityDataAccessor<Integer> DATA_AMMO_COUNT =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.INT);
    /**
     * Radar dish angle in degrees. It grows by 2 per tick with no wrap, and clients interpolate
     * between prevRadarRotation and this value.
     */
    private static final EntityDataAccessor<Float> DATA_RADAR_ROTATION =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Ring index of the launch port used by the next interceptor. setNextTube keeps it within 0 to
     * 19.
     */
    private static final EntityDataAccessor<Integer> DATA_NEXT_TUBE =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.INT);
    /**
     * Current health. The setter caps it at MAX_HEALTH, and hurt keeps it from going below 0.
     */
    private static final EntityDataAccessor<Float> DATA_HEALTH =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.FLOAT);
    
    /**
     * One of the DAMAGE_STATE_* values, derived from health by updateDamageState. Clients read it
     * to choose damage particles.
     */
    private static final EntityDataAccessor<Integer> DATA_DAMAGE_STATE =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.INT);

    /**
     * Laser cooldown, kept apart from the interceptor cooldown so mortar defense does not wait on
     * interceptor launches, and the reverse.
     */
    private static final EntityDataAccessor<Integer> DATA_LASER_COOLDOWN =
        SynchedEntityData.defineId(StarDomeEntity.class, EntityDataSerializers.INT);

    /**
     * Plain field, not synced to clients. It is written to NBT only when non-null.
     */
    private UUID ownerUUID;
    
    // ── Military registry tracking ───────────────────────────────────────────
    private boolean registeredInMilitaryRegistry = false;
    /**
     * Chunk the station stood in when it joined the military registry.
     */
    private net.minecraft.world.level.ChunkPos lastTrackedChunkMilitary = null;

    // ── Scanning ─────────────────────────────────────────────────────────────
    private static final int SCAN_INTERVAL = 10;   // look for targets every 10 ticks
    /**
     * The laser scan runs twice as often as the fireball scan. Because the laser cooldown is 10
     * ticks, at most one beam fires per 10 ticks.
     */
    private static final int LASER_SCAN_INTERVAL = 5; // check for mortars every 5 ticks
    /**
     * Half-width of a cube-shaped scan box, with no extra distance check. A shell offset by (32,
     * 32, 32) still qualifies even though it is about 55 blocks away.
     */
    private static final int LASER_DEFENSE_RADIUS = 32;

    // ── Health System ────────────────────────────────────────────────────────
    private static final float MAX_HEALTH = 200.0f;

    // Damage multipliers
    private static final float BULLET_DAMAGE_MULTIPLIER = 0.2f;   // Bullets do 80% reduced damage
    private static final float EXPLOSIVE_DAMAGE_MULTIPLIER = 0.8f; // Explosives do 20% reduced damage

    // Invulnerability window on hit (prevents instant destruction from burst fire)
    private static final int INVULNERABILITY_DURATION = 10; // 0.5 seconds of invincibility after being hit

    // Damage state enum for incremental visual updates
    private static final int DAMAGE_STATE_PRISTINE = 0;    // 75-100% health
    /**
     * Thresholds are exclusive at the top. Health of exactly 150 of 200 (75%) already counts as
     * LIGHT.
     */
    private static final int DAMAGE_STATE_LIGHT = 1;       // 50-75% health
    private static final int DAMAGE_STATE_HEAVY = 2;       // 25-50% health
    private static final int DAMAGE_STATE_CRITICAL = 3;    // 0-25% health

    /**
     * Written only on the client, just before the radar angle advances, so the renderer has last
     * tick's angle to interpolate from.
     */
    public float prevRadarRotation = 0.0f;
    /**
     * Counter held in memory only. hurt sets it to INVULNERABILITY_DURATION after each accepted
     * hit, and the server tick counts it down.
     */
    private int invulnerabilityTicks = 0; // Tracks invulnerability frames

    /**
     * Constructor used by the entity type factory.
     */
    public StarDomeEntity(EntityType<?> type, Level level) { super(type, level); }
    /**
     * Convenience constructor that looks up the registered Star Dome type.
     */
    public StarDomeEntity(Level level) { this(ModEntities.STAR_DOME.get(), level); }

    /**
     * Defaults for a freshly spawned station: active, 20 interceptors, full health, PRISTINE
     * state, no cooldowns, port 0.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
        builder.define(DATA_ACTIVE, true);
        builder.define(DATA_COOLDOWN, 0);
        builder.define(DATA_AMMO_COUNT, 20);
        builder.define(DATA_RADAR_ROTATION, 0.0f);
        builder.define(DATA_NEXT_TUBE, 0);
        builder.define(DATA_HEALTH, MAX_HEALTH);
        builder.define(DATA_DAMAGE_STATE, DAMAGE_STATE_PRISTINE);
        builder.define(DATA_LASER_COOLDOWN, 0);
    }

    // ── Tick ─────────────────────────────────────────────────────────────────

    @Override
    public void tick() {
        // Base entity ticking runs first, so tickCount has advanced before the modulo checks below
        // use it.
        super.tick();

        // Server-only housekeeping. Invulnerability counts down even while the station is
        // inactive.
        if (!level().isClientSide()) {
            // Decrement invulnerability ticks for damage rules
            if (invulnerabilityTicks > 0) {
                invulnerabilityTicks--;
            }
            
            // Register in MilitaryEntityRegistry for chunk-based tracking
            if (!registeredInMilitaryRegistry) {
                // Registration waits for the first server tick. The flag makes it happen once and
                // tells remove() whether an unregister is needed.
                com.fenravan.iv.registry.MilitaryEntityRegistry.getInstance().register(this);
                registeredInMilitaryRegistry = true;
                lastTrackedChunkMilitary = new net.minecraft.world.level.ChunkPos(blockPosition());
            }
        } else {
            // Clients only draw smoke and fire chosen from the synced damage state.
            spawnDamageParticles();
        }

        if (!level().isClientSide()) {
            // While the station is inactive, both cooldowns freeze as well, because they only
            // count down inside this branch.
            if (isActive()) {
                // Tick down cooldown
                if (getCooldown() > 0) setCooldown(getCooldown() - 1);
                if (getLaserCooldown() > 0) setLaserCooldown(getLaserCooldown() - 1);

                // Order matters on ticks divisible by 20, where all three scans can run. The
                // fireball scan goes first; if it fires, the cooldown it sets blocks the vehicle
                // scan's cooldown check in the same tick.
                if (tickCount % SCAN_INTERVAL == 0) {
                    scanForMissiles();
                }

                if (tickCount % LASER_SCAN_INTERVAL == 0) {
                    scanForMortarShells();
                }

                // Every 20 ticks (1 second), scan for enemy vehicles if Dome is idle and has ammo
                if (tickCount % 20 == 0 && getCooldown() <= 0 && getAmmoCount() > 0) {
                    // The vehicle scan also checks for live fireballs itself, so vehicles are
                    // engaged only when none are flying.
                    scanForEnemyVehicles();
                }

                // Spin the radar dish
                setRadarRotation(getRadarRotation() + 2.0f);
            }
        } else {
            // Client-side: smooth radar rotation interpolation
            prevRadarRotation = getRadarRotation();
            // The client advances its own copy of the angle each tick, so the dish keeps turning
            // between server updates.
            if (isActive()) setRadarRotation(getRadarRotation() + 2.0f);
        }
    }

    /**
     * Scan for incoming GhastFireballEntity projectiles within detection radius.
     */
    private void scanForMissiles() {
        // Cheap static counter check that skips the entity box query when no fireballs exist
        // anywhere.
        if (GhastFireballEntity.getActiveCount() == 0) return; // 0 bullets flying — skip
        if (getCooldown() > 0) return;
        if (getAmmoCount() <= 0) return;           // Out of ammo

        // If reading the config throws for any reason, the radius falls back to 100.
        int radius;
        try {
            radius = IVConfig.STAR_DOME_RADIUS.get();
        } catch (Exception e) { radius = 100; }

        // Vertical reach is uneven: 100 blocks below and 300 above, against the configured radius
        // horizontally. No spherical distance filter follows, so corners of the box count.
        AABB scanBox = new AABB(
            getX() - radius, getY() - 100, getZ() - radius,
            getX() + radius, getY() + 300, getZ() + radius
        );

        // Fireballs already marked as intercepted are excluded, so each one draws at most one
        // engagement from this scan.
        List<GhastFireballEntity> threats = level().getEntitiesOfClass(
            GhastFireballEntity.class, scanBox,
            candidate -> candidate.isAlive() && !candidate.isIntercepted()
        );

        // Find the closest threat
        GhastFireballEntity nearest = null;
        // Picks the nearest fireball by squared distance. On a tie, the first one in list order
        // wins.
        double nearestDistSq = Double.MAX_VALUE;
        Vec3 myPos = position();

        for (GhastFireballEntity threat : threats) {
            double distSq = threat.position().distanceToSqr(myPos);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = threat;
            }
        }

        if (nearest != null) {
            // Fires at most one interceptor per scan; the cooldown set in engageTarget spaces out
            // later shots.
            engageTarget(nearest);
        }
    }

    /**
     * Scan for incoming MortarGrenadeEntity projectiles within laser range.
     */
    private void scanForMortarShells() {
        // Same early-exit idea as the fireball scan, using the mortar counter.
        if (MortarGrenadeEntity.getActiveCount() == 0) return; // 0 shells flying — skip
        if (getLaserCooldown() > 0) return;

        // A 64-block cube centered on the station.
        AABB scanBox = new AABB(
            getX() - LASER_DEFENSE_RADIUS, getY() - LASER_DEFENSE_RADIUS, getZ() - LASER_DEFENSE_RADIUS,
            getX() + LASER_DEFENSE_RADIUS, getY() + LASER_DEFENSE_RADIUS, getZ() + LASER_DEFENSE_RADIUS
        );

        List<MortarGrenadeEntity> threats = level().getEntitiesOfClass(
            MortarGrenadeEntity.class, scanBox, 
            candidate -> candidate.isAlive() && !candidate.isIntercepted()
        );

        MortarGrenadeEntity nearest = null;
        double nearestDistSq = Double.MAX_VALUE;
        Vec3 myPos = position();

        for (MortarGrenadeEntity threat : threats) {
            double distSq = threat.position().distanceToSqr(myPos);
            if (distSq < nearestDistSq) {
                nearestDistSq = distSq;
                nearest = threat;
            }
        }

        if (nearest != null) {
            // Only the nearest live, not-yet-intercepted shell is engaged per scan.
            engageMortarTarget(nearest);
        }
    }

    /**
     * Engage a mortar shell and shoot it down with a beam.
     */
    private void engageMortarTarget(MortarGrenadeEntity target) {
        // Redundant with the tick's server check, but keeps the method from spawning beams on a
        // client if called there.
        if (level().isClientSide()) return;

        // Beams start 4.5 blocks above the base, rather than from a launch port.
        Vec3 launchPos = new Vec3(getX(), getY() + 4.5, getZ());
        
        // Launch Beam
        LaserBeamEntity laser = 
            new LaserBeamEntity(com.fenravan.iv.registry.ModEntities.LASER_BEAM.get(), level());
        laser.setPos(launchPos.x, launchPos.y, launchPos.z);
        laser.setOwner(this);
        laser.setTargetMortar(target.getId());
        laser.setStartPosition(launchPos);

        // The beam aims at the shell's current position with no lead, moving 12 blocks per tick.
        // Homing relies on the target id set above.
        Vec3 direction = target.position().subtract(launchPos).normalize();
        double speed = 12.0D; 
        laser.setDeltaMovement(direction.scale(speed));
        double horizontalDist = direction.horizontalDistance();
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length). For direction (0,
        // 0.6, 0.8), yaw is 0° and pitch is atan2(0.6, 0.8) ≈ 36.87°.
        laser.setYRot((float)Math.toDegrees(Math.atan2(direction.x, direction.z)));
        laser.setXRot((float)Math.toDegrees(Math.atan2(direction.y, horizontalDist)));

        level().addFreshEntity(laser);
        // 10-tick laser cooldown. Combined with the 5-tick scan, the next shot can come 10 ticks
        // later.
        setLaserCooldown(10); // Quick shooter

        level().playSound(null, getX(), getY() + 4.5, getZ(),
            net.minecraft.sounds.SoundEvents.BEACON_ACTIVATE,
            net.minecraft.sounds.SoundSource.BLOCKS, 2.0F, 2.0F);

        // Particles are broadcast only when the level is a ServerLevel.
        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.ELECTRIC_SPARK,
                launchPos.x, launchPos.y, launchPos.z, 10, 0.2, 0.2, 0.2, 0.1);
            serverLevel.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD,
                launchPos.x, launchPos.y, launchPos.z, 5, 0.1, 0.1, 0.1, 0.05);
        }
    }

    /**
     * Periodic scan for all nearby enemy military vehicles.
     */
    private void scanForEnemyVehicles() {
        // Don't attack vehicles if we have missiles/bullets incoming
        if (GhastFireballEntity.getActiveCount() > 0) return;
        
        // Uses the same config radius and fallback of 100 as the fireball scan.
        int radius;
        try { radius = IVConfig.STAR_DOME_RADIUS.get(); } catch (Exception e) { radius = 100; }
        
        net.minecraft.world.level.ChunkPos centerChunk = new net.minecraft.world.level.ChunkPos(blockPosition());
        // Chunk search radius from the block radius: 100 >> 4 = 6, plus 1 gives 7 chunks. The
        // extra chunk covers a station sitting off-center in its chunk; maxRangeSq (10000 for 100)
        // then trims exactly.
        int chunkRadius = (radius >> 4) + 1;
        double maxRangeSq = (double) radius * radius;
        
        // Find the best target by score
        com.fenravan.iv.world.entity.vehicle.VehicleEntity bestTarget = null;
        // Every score is positive, so any vehicle that passes the filters beats this starting
        // value.
        double bestScore = -1.0;
        
        Vec3 myPos = position();
        net.minecraft.core.BlockPos myBlockPos = blockPosition();
        
        // The ServerLevel cast holds because this scan is only reached from the server branch of
        // tick.
        for (net.minecraft.world.entity.Entity entity : com.fenravan.iv.registry.MilitaryEntityRegistry.getInstance().getEntitiesInChunkRadius((net.minecraft.server.level.ServerLevel)level(), centerChunk, chunkRadius)) {
            if (entity instanceof com.fenravan.iv.world.entity.vehicle.VehicleEntity v) {
                double distSq = v.position().distanceToSqr(myPos);
                if (distSq > maxRangeSq) continue;
                // Whether a vehicle may be attacked from this block position is decided entirely
                // by the targeting helper.
                if (!com.fenravan.iv.world.level.block.entity.military.WeaponTargetingHelper.isValidTarget(level(), myBlockPos, v)) continue;
                
                // Score = proximity + air bonus + speed bonus
                double score = 1_000_000.0 / Math.max(distSq, 1.0);
                // Proximity score is 1,000,000 over squared distance, floored at 1 to avoid
                // division by zero. At 10 blocks it is 10000; at 50 blocks it is 400, so at range
                // the 500 air bonus outweighs proximity.
                if (v instanceof com.fenravan.iv.world.entity.vehicle.AirVehicleEntity) {
                    score += 500.0; // Prioritize Air
                }
                // Speed bonus uses squared velocity. A vehicle moving 0.5 blocks per tick adds
                // 0.25 × 10000 = 2500, which dominates anything but very close targets.
                score += v.getDeltaMovement().lengthSqr() * 10000.0; // Prioritize speed
                
                if (score > bestScore) {
                    bestScore = score;
                    bestTarget = v;
                }
            }
        }
        
        if (bestTarget != null) {
            // One interceptor per scan at most, and it shares ammo and cooldown with fireball
            // defense.
            engageVehicleTarget(bestTarget);
        }
    }

    /**
     * Engage an enemy vehicle by launching an interceptor at it.
     */
    private void engageVehicleTarget(com.fenravan.iv.world.entity.vehicle.VehicleEntity target) {
        if (level().isClientSide()) return;

        // Takes the current port, then advances the ring so consecutive launches come from
        // neighbouring ports.
        int tubeIdx = getNextTube();
        Vec3 launchPos = getTubeWorldPosition(tubeIdx);
        setNextTube(tubeIdx + 1);

        InterceptorEntity interceptor = new InterceptorEntity(ModEntities.INTERCEPTOR.get(), level());
        interceptor.setPos(launchPos.x, launchPos.y, launchPos.z);
        interceptor.setOwner(this);
        // The vehicle's entity id goes through the same setter used for missile targets.
        interceptor.setTargetMissile(target.getId());

        // Leads by 10 ticks of current velocity. A vehicle moving 0.5 blocks per tick along x is
        // aimed at 5 blocks ahead.
        Vec3 targetPos = target.position().add(target.getDeltaMovement().scale(10)); // Lead the target slightly
        Vec3 direction = targetPos.subtract(launchPos).normalize();
        double speed;
        // If reading the config throws, the speed falls back to 4.5 blocks per tick.
        try { speed = IVConfig.STAR_DOME_INTERCEPT_SPEED.get(); } catch (Exception e) { speed = 4.5; }
        interceptor.setDeltaMovement(direction.scale(speed));
        double horizontalDist = direction.horizontalDistance();
        interceptor.setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
        interceptor.setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontalDist)));

        level().addFreshEntity(interceptor);

        // Set cooldown & ammo
        setAmmoCount(getAmmoCount() - 1);
        // Interceptor cooldown comes from the config, falling back to 40 ticks.
        int cooldown;
        try { cooldown = IVConfig.STAR_DOME_COOLDOWN.get(); } catch (Exception e) { cooldown = 40; }
        setCooldown(cooldown);

        // Visual and sound FX
        level().playSound(null, getX(), getY(), getZ(),
            SoundEvents.FIREWORK_ROCKET_LAUNCH,
            SoundSource.BLOCKS, 3.0F, 0.8F);

        // Launch flash and smoke appear at the port actually used, not at the entity origin.
        if (level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.FLAME,
                launchPos.x, launchPos.y, launchPos.z, 8, 0.1, 0.1, 0.1, 0.05);
            serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                launchPos.x, launchPos.y, launchPos.z, 5, 0.2, 0.2, 0.2, 0.02);
        }
    }

    /**
     * Calculate an intercept trajectory that compensates for gravity.
     */
    private Vec3 calculateInterceptPoint(GhastFireballEntity missile) {
        // Assumes straight-line motion at the fireball's current velocity, plus the fireball's own
        // gravity drop.
        Vec3 missilePos = missile.position();
        Vec3 missileVel = missile.getDeltaMovement();
        // Uses the port that the next launch will use. engageTarget calls this before advancing
        // the port, so aim origin and launch point match.
        Vec3 launchPos = getTubeWorldPosition(getNextTube()); // Approximate for calculation

        double interceptSpeed;
        // Falls back to 8.0 if reading the config throws.
        try { interceptSpeed = IVConfig.STAR_DOME_INTERCEPT_SPEED.get(); } catch (Exception e) { interceptSpeed = 8.0; }

        // Iterative refinement: predict where the missile will be after the
        // interceptor's travel time (in ticks) and re-aim at that point.
        Vec3 interceptPoint = missilePos;
        // Runs a fixed 10 refinement passes with no convergence test. Example: at 90 blocks and
        // speed 4.5, travel is 20 ticks, so a fireball moving (1, 0, 0) is aimed for 20 blocks
        // further along x, lowered by dropOverTicks(20); the next pass re-measures from that
        // point.
        for (int i = 0; i < 10; i++) {
            double distance = launchPos.distanceTo(interceptPoint);
            double travelTime = distance / interceptSpeed;

            // Calculate future missile position with gravity drop
            double drop = GhastFireballEntity.dropOverTicks(travelTime);
            interceptPoint = missilePos.add(missileVel.x * travelTime, missileVel.y * travelTime - drop, missileVel.z * travelTime);
        }

        // Returns the last refined point. For a slow-moving target this converges quickly;
        // otherwise the ten passes cap the work.
        return interceptPoint;
    }

    // ── Launch Tube System ───────────────────────────────────────────────────
    //
    // 20 launch ports arranged in a ring; the firing sequence cycles through
    // them in order. Ports are tilted upward at 40° and rotated with the
    // entity's yaw.

    /**
     * World position of the given launch port (index taken modulo 20).
     */
    public Vec3 getTubeWorldPosition(int tubeIndex) {
        // Fixed launcher geometry in blocks and degrees, local to this calculation.
        final float LAUNCHER_DEPTH = 3.0f;
        final float LAUNCHER_TILT = 40.0f;
        final float PORT_RADIUS = 0.62f;
        
        // Position of this port on the ring
        double angle = 2 * Math.PI * (tubeIndex % 20) / 20.0;
        // Ring radius is (0.62 − 0.46) × 0.8 = 0.128 blocks. Port 5 sits at angle π/2, giving offY
        // 0 and offZ 0.128.
        float pRadius = (PORT_RADIUS - 0.46f) * 0.8f;
        float offY = (float) Math.cos(angle) * pRadius;
        float offZ = (float) Math.sin(angle) * pRadius;
        // Tilt the port offset by the launcher elevation
        float rX = LAUNCHER_DEPTH / 2.0f + 0.16f;
        // rX is 1.5 + 0.16 = 1.66 along the launcher axis. The tilt rotates (rX, offY) by 40°: for
        // port 0, rotX ≈ 1.66·0.766 − 0.128·0.643 ≈ 1.189 and rotY ≈ 1.067 + 0.098 ≈ 1.165.
        double elRad = Math.toRadians(LAUNCHER_TILT);
        double cosEl = Math.cos(elRad), sinEl = Math.sin(elRad);
        double rotX = rX * cosEl - offY * sinEl, rotY = rX * sinEl + offY * cosEl, rotZ = offZ;
        // Shift by the launcher pivot
        float pivX = 0.5f, pivY = 0.49f;
        // After the pivot shift, port 0 sits at local (1.689, 1.655, 0). At yaw 0 that is 1.689
        // blocks out along x and 1.15 + 1.655 ≈ 2.805 blocks above the base.
        rotX += pivX; rotY += pivY;
        // The entity's yaw turns the whole launcher about the vertical axis, so the ports follow
        // the station's facing.
        double yawR = Math.toRadians(getYRot());
        double cosY = Math.cos(yawR), sinY = Math.sin(yawR);
        // Correct yaw rotation: rX,rZ rotate around Y, so: x' = rX*cos - rZ*sin, z' = rX*sin + rZ*cos
        double worldX = getX() + rotX * cosY - rotZ * sinY; double worldY = getY() + 1.15 + rotY; double worldZ = getZ() + rotX * sinY + rotZ * cosY;
        // The height offset does not depend on yaw, since the rotation only mixes x and z.
        return new Vec3(worldX, worldY, worldZ);
    }

    /**
     * Reads the synced index. Callers pass it to getTubeWorldPosition and then advance it by one.
     */
    public int getNextTube() {
        return entityData.get(DATA_NEXT_TUBE);
    }

    public void setNextTube(int tube) {
        // Wraps the index, so 19 + 1 is stored as 0.
        entityData.set(DATA_NEXT_TUBE, tube % 20);
    }

    /**
     * Fire an interceptor at the target missile.
     */
    private void engageTarget(GhastFireballEntity target) {
        // Fireball engagement starts here. Only the server spawns interceptors.
        if (level().isClientSide()) return;

        // Must run before setNextTube below, so the intercept math and the launch use the same
        // port.
        Vec3 interceptPoint = calculateInterceptPoint(target);

        int tubeIdx = getNextTube();
        Vec3 launchPos = getTubeWorldPosition(tubeIdx);
        setNextTube(tubeIdx + 1);

        InterceptorEntity interceptor = new InterceptorEntity(ModEntities.INTERCEPTOR.get(), level());
        interceptor.setPos(launchPos.x, launchPos.y, launchPos.z);
        interceptor.setOwner(this);
        interceptor.setTargetMissile(target.getId());

        // Aims at the predicted intercept point rather than at the fireball's current position.
        Vec3 direction = interceptPoint.subtract(launchPos).normalize();
        double speed;
        // Falls back to 4.5 blocks per tick if reading the config throws.
        try { speed = IVConfig.STAR_DOME_INTERCEPT_SPEED.get(); } catch (Exception e) { speed = 4.5; }
        interceptor.setDeltaMovement(direction.scale(speed));
        double horizontalDist = direction.horizontalDistance();
        interceptor.setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
        interceptor.setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontalDist)));

        level().addFreshEntity(interceptor);

        // The tick checks ammo is above zero before this scan runs, so one launch takes it at most
        // to zero.
        setAmmoCount(getAmmoCount() - 1);
        // Set cooldown (attack speed)
        int cooldown;
        // Same cooldown source and 40-tick fallback as the vehicle path.
        try { cooldown = IVConfig.STAR_DOME_COOLDOWN.get(); } catch (Exception e) { cooldown = 40; }
        setCooldown(cooldown);

        // Visual and sound FX
        level().playSound(null, getX(), getY(), getZ(),
            SoundEvents.FIREWORK_ROCKET_LAUNCH,
            SoundSource.BLOCKS, 3.0F, 0.8F);

        // Launch flash particles
        if (level() instanceof ServerLevel serverLevel) {
            // Same launch flash and smoke as the vehicle path, at the port used.
            serverLevel.sendParticles(ParticleTypes.FLAME,
                launchPos.x, launchPos.y, launchPos.z, 8, 0.1, 0.1, 0.1, 0.05);
            serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                launchPos.x, launchPos.y, launchPos.z, 5, 0.2, 0.2, 0.2, 0.02);
        }
    }

    // ── Damage & Destruction ─────────────────────────────────────────────────

    /**
     * Handle damage from various sources, scaled by {@link UnifiedDamageSystem}.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Clients never apply damage; they see health changes through synced data.
        if (isRemoved() || level().isClientSide) {
            return false;
        }

        // Check invulnerability frames (prevents instant destruction)
        if (invulnerabilityTicks > 0) {
            // Any hit inside the window is dropped whole, so health can fall at most once per 10
            // ticks.
            return false; // Immune while in invulnerability window
        }

        // Ignore non-positive damage
        if (amount <= 0.0F) {
            // Zero or negative amounts change nothing and do not start the invulnerability window.
            return false;
        }

        // The raw amount is scaled for this target class. If the scaled result is zero or less,
        // the hit is ignored.
        float effectiveDamage = calculateEffectiveDamage(source, amount);
        
        // Don't process damage if it results in 0 or less
        if (effectiveDamage <= 0) {
            return false;
        }

        // Apply damage
        float currentHealth = getIronDomeHealth();
        // Floors at 0. Example: 30 health minus 45 effective damage stores 0 and triggers
        // destruction.
        float newHealth = Math.max(0.0F, currentHealth - effectiveDamage);
        setIronDomeHealth(newHealth);

        // State must be recomputed after every health change, because clients pick particles from
        // it.
        updateDamageState();

        // Trigger invulnerability frames
        invulnerabilityTicks = INVULNERABILITY_DURATION;

        // Check if destroyed
        if (newHealth <= 0.0F) {
            // The invulnerability counter has already been set, but destroyIronDome discards the
            // entity within this same call.
            destroyIronDome(source);
        }

        // True only when health actually dropped.
        return true;
    }

    /**
     * Calculate effective damage for a stationary defense target.
     * @return Effective damage amount
     */
    private float calculateEffectiveDamage(DamageSource source, float amount) {
        // The STATIONARY_DEFENSE size class tells the shared damage system how to scale each
        // source against this station.
        return UnifiedDamageSystem.calculateDamage(source, amount, UnifiedDamageSystem.TargetSize.STATIONARY_DEFENSE);
    }

    /**
     * Recompute the damage state from the current health.
     */
    private void updateDamageState() {
        // Example: 150 / 200 = 0.75 is not above 0.75, so the state becomes LIGHT. 50 / 200 = 0.25
        // gives CRITICAL.
        float healthPercent = getIronDomeHealth() / MAX_HEALTH;
        int newState;

        if (healthPercent > 0.75f) {
            newState = DAMAGE_STATE_PRISTINE;
        } else if (healthPercent > 0.50f) {
            newState = DAMAGE_STATE_LIGHT;
        } else if (healthPercent > 0.25f) {
            newState = DAMAGE_STATE_HEAVY;
        } else {
            newState = DAMAGE_STATE_CRITICAL;
        }

        // Synced, so clients switch particle effects on the next data update.
        entityData.set(DATA_DAMAGE_STATE, newState);
    }

    /**
     * Spawn damage particles based on damage state.
     */
    private void spawnDamageParticles() {
        // Runs each client tick with per-effect random chances.
        int state = getDamageState();

        // A PRISTINE station draws nothing.
        if (state == DAMAGE_STATE_PRISTINE) return; // No particles when pristine

        // Emission centers 2 blocks above the entity origin.
        Vec3 center = this.position().add(0, 2.0, 0); // Slightly above dome center

        // Light smoke (50-75% health)
        if (state >= DAMAGE_STATE_LIGHT && random.nextFloat() < 0.3f) {
            // The checks are cumulative, so a CRITICAL station still emits light and heavy smoke
            // in addition to flames. Light smoke has a 30% chance per tick.
            level().addParticle(ParticleTypes.SMOKE,
                    center.x + random.nextGaussian() * 0.8,
                    center.y,
                    center.z + random.nextGaussian() * 0.8,
                    0, 0.05, 0);
        }

        // Heavy smoke (25-50% health)
        if (state >= DAMAGE_STATE_HEAVY && random.nextFloat() < 0.6f) {
            // Large smoke has a 60% chance per tick, at HEAVY or worse.
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                    center.x + random.nextGaussian() * 0.8,
                    center.y,
                    center.z + random.nextGaussian() * 0.8,
                    0, 0.08, 0);
        }

        // Critical damage - add flames (0-25% health)
        if (state >= DAMAGE_STATE_CRITICAL) {
            // Flames have a 40% chance per tick, only at CRITICAL.
            if (random.nextFloat() < 0.4f) {
                level().addParticle(ParticleTypes.FLAME,
                        center.x + random.nextGaussian() * 0.5,
                        center.y + 0.5,
                        center.z + random.nextGaussian() * 0.5,
                        0, 0.02, 0);
            }

            // Occasional smoke puff
            if (random.nextFloat() < 0.2f) {
                // An extra campfire puff has a 20% chance per tick.
                level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                        center.x + random.nextGaussian() * 0.6,
                        center.y + 0.3,
                        center.z + random.nextGaussian() * 0.6,
                        0, 0.05, 0);
            }
        }
    }

    /**
     * IronDome destruction explosion effect.
     */
    private void destroyIronDome(DamageSource source) {
        // Guards against running the destruction effects twice for an entity that is already
        // removed.
        if (level().isClientSide || isRemoved()) return;

        // Destruction explosion - BIG server particles
        ServerLevel serverLevel = (ServerLevel) level();
        // Effects center 2.5 blocks above the base.
        Vec3 center = this.position().add(0, 2.5, 0);

        // Big explosion burst
        for (int i = 0; i < 5; i++) {
            // Five explosion emitters scattered around the center.
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                    center.x + random.nextGaussian() * 3, center.y + random.nextDouble() * 2.5,
                    center.z + random.nextGaussian() * 3, 1, 0, 0, 0, 0);
        }

        // Large smoke cloud
        for (int i = 0; i < 120; i++) {
            // 120 send calls of 2 particles each, for the smoke cloud.
            serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    center.x + random.nextGaussian() * 5, center.y + random.nextGaussian() * 4,
                    center.z + random.nextGaussian() * 5, 2, 1.0, 1.5, 1.0, 0.06);
        }
        // Fire burst
        for (int i = 0; i < 60; i++) {
            // 60 send calls of 2 flame particles each.
            serverLevel.sendParticles(ParticleTypes.FLAME,
                    center.x + random.nextGaussian() * 4, center.y + random.nextGaussian() * 3,
                    center.z + random.nextGaussian() * 4, 2, 0.5, 0.5, 0.5, 0.1);
        }

        // Additional campfire smoke for dramatic effect
        for (int i = 0; i < 40; i++) {
            // 40 send calls of 2 signal-smoke particles each, rising up to 6 blocks.
            serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                    center.x + random.nextGaussian() * 2, center.y + random.nextDouble() * 6,
                    center.z + random.nextGaussian() * 2, 2, 0.5, 3.0, 0.5, 0.04);
        }

        // Explosion sound - LOUD
        level().playSound(null, blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(),
                SoundSource.BLOCKS, 7.0f, 0.5f);

        // Spawn debris pieces flying away
        spawnDebris(serverLevel, center);

        // Explode
        level().explode(null, center.x, center.y, center.z, 4.0f,
                Level.ExplosionInteraction.TNT);

        // The TNT-style explosion of power 4, with no source entity, has already run before the
        // station removes itself.
        this.discard();
    }

    /**
     * Spawn visual debris entities in the air when the system is destroyed.
     */
    private void spawnDebris(ServerLevel serverLevel, Vec3 center) {
        // Spawns 8 to 12 pieces, since nextInt(5) yields 0 to 4.
        int debrisCount = 8 + random.nextInt(5);
        for (int i = 0; i < debrisCount; i++) {
            int debrisKind;
            // Kinds cycle through four fixed values by index, so every kind appears once 8 pieces
            // are reached.
            switch (i % 4) {
                case 0 -> debrisKind = 0;
                case 1 -> debrisKind = 3;
                case 2 -> debrisKind = 5;
                default -> debrisKind = 4;
            }
            int debrisType = debrisKind;

            // Each piece flies in a random horizontal direction at 0.6 to 2.1 outward speed and
            // 0.5 to 1.7 upward speed.
            double angle = random.nextDouble() * Math.PI * 2;
            double upVel = 0.5 + random.nextDouble() * 1.2;
            double outVel = 0.6 + random.nextDouble() * 1.5;

            Vec3 velocity = new Vec3(
                Math.cos(angle) * outVel,
                upVel,
                Math.sin(angle) * outVel
            );

            // Spawn points scatter around the center with Gaussian x and z offsets and 0 to 1
            // block up.
            Vec3 spawnPos = center.add(
                random.nextGaussian() * 1.0,
                random.nextDouble() * 1.0,
                random.nextGaussian() * 1.0
            );

            // The last constructor argument is passed as 0 for every piece.
            VehicleDebrisEntity debris = new VehicleDebrisEntity(level(), spawnPos, velocity, debrisType, 0);
            serverLevel.addFreshEntity(debris);
        }
    }

    // ── Health Getters/Setters ────────────────────────────────────────────

    public float getIronDomeHealth() { return entityData.get(DATA_HEALTH); }
    
    /**
     * Only caps the top; hurt is what keeps health from going negative.
     */
    public void setIronDomeHealth(float health) { 
        entityData.set(DATA_HEALTH, Math.min(health, MAX_HEALTH));
    }

    /**
     * Synced damage state, one of the DAMAGE_STATE_* values.
     */
    public int getDamageState() { return entityData.get(DATA_DAMAGE_STATE); }

    /**
     * Owner id stored as given; null means no owner is written to NBT.
     */
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; }
    public UUID getOwnerUUID() { return ownerUUID; }

    @Override
    public void remove(RemovalReason reason) {
        // Only removal reasons that destroy the entity unregister it; other reasons leave the
        // registry entry and flag unchanged.
        if (reason.shouldDestroy() && registeredInMilitaryRegistry) {
            com.fenravan.iv.registry.MilitaryEntityRegistry.getInstance().unregister(this);
            registeredInMilitaryRegistry = false;
        }
        super.remove(reason);
    }

    /**
     * Off-hand uses pass, so each click is handled once.
     */
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level().isClientSide()) {
            // The operator helper decides the server-side outcome.
            return WeaponOperatorHelper.handleUse(player, hand, this, "Star Dome");
        }
        // The client reports success for the main hand without acting.
        return InteractionResult.SUCCESS;
    }

    // ── Accessors ────────────────────────────────────────────────────────────

    /** Whether the Dome is scanning for threats. */
    @Override
    public boolean isActive() { return entityData.get(DATA_ACTIVE); }
    /**
     * Turning the station off stops scans, cooldown countdown and radar spin.
     */
    public void setActive(boolean active) { entityData.set(DATA_ACTIVE, active); }

    public int getCooldown() { return entityData.get(DATA_COOLDOWN); }
    /**
     * Stored as given, with no clamping.
     */
    public void setCooldown(int cooldown) { entityData.set(DATA_COOLDOWN, cooldown); }

    public int getAmmoCount() { return entityData.get(DATA_AMMO_COUNT); }
    /**
     * Stored as given; addAmmo is the clamped path.
     */
    public void setAmmoCount(int ammo) { entityData.set(DATA_AMMO_COUNT, ammo); }

    /** Radar rotation angle in degrees (for rendering the spinning dish). */
    public float getRadarRotation() { return entityData.get(DATA_RADAR_ROTATION); }
    /**
     * Written on both sides: the server tick and the client's local prediction.
     */
    public void setRadarRotation(float rotation) { entityData.set(DATA_RADAR_ROTATION, rotation); }

    public int getLaserCooldown() { return entityData.get(DATA_LASER_COOLDOWN); }
    /**
     * Stored as given, like the interceptor cooldown.
     */
    public void setLaserCooldown(int cooldown) { entityData.set(DATA_LASER_COOLDOWN, cooldown); }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Missing keys read as false or 0, so a tag without "Active" loads an inactive station
        // with no ammo.
        setActive(tag.getBoolean("Active"));
        setAmmoCount(tag.getInt("AmmoCount"));
        setCooldown(tag.getInt("Cooldown"));
        // Goes through the wrapping setter, so a stored index outside 0 to 19 is reduced modulo
        // 20.
        if (tag.contains("NextTube")) setNextTube(tag.getInt("NextTube"));
        // Damage state is not saved, so it is rebuilt from the loaded health. A tag without health
        // keeps the full-health default.
        if (tag.contains("Health")) {
            setIronDomeHealth(tag.getFloat("Health"));
            updateDamageState();
        }
        if (tag.contains("LaserCooldown")) setLaserCooldown(tag.getInt("LaserCooldown"));
        // Only a stored UUID replaces the current owner.
        if (tag.hasUUID("OwnerUUID")) ownerUUID = tag.getUUID("OwnerUUID");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Writes the same keys that readAdditionalSaveData reads back.
        tag.putBoolean("Active", isActive());
        tag.putInt("AmmoCount", getAmmoCount());
        tag.putInt("Cooldown", getCooldown());
        // The damage state is left out of the save, since it can be derived from health.
        tag.putInt("NextTube", getNextTube());
        tag.putFloat("Health", getIronDomeHealth());
        tag.putInt("LaserCooldown", getLaserCooldown());
        // A null owner writes no key, and on load the field stays null.
        if (ownerUUID != null) tag.putUUID("OwnerUUID", ownerUUID);
    }

    /**
     * Pickable, so players can target it to interact and attack. It cannot be pushed, and gravity
     * applies.
     */
    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isNoGravity() { return false; }

    // ── WeaponStation Implementation ─────────────────────────────────────────

    @Override
    public int getAmmo() { return getAmmoCount(); }

    @Override
    public int getMaxAmmo() {
        // Falls back to 20 if reading the config throws.
        try { return IVConfig.STAR_DOME_MAX_AMMO.get(); } catch (Exception e) { return 20; }
    }

    @Override
    public void addAmmo(int n) {
        // Clamps to the range 0 to max. With 18 ammo, n = 5 and a max of 20, the result is 20;
        // with 3 ammo and n = −5, it is 0.
        setAmmoCount(Math.max(0, Math.min(getMaxAmmo(), getAmmoCount() + n)));
    }

    @Override
    public net.minecraft.world.item.Item getAmmoItem() {
        return com.fenravan.iv.registry.ModItems.STAR_DOME_STARS_ITEM.get();
    }

    @Override
    public int getHP() {
        // The cast truncates, so 99.6 health reports as 99.
        return (int) getIronDomeHealth();
    }

    @Override
    public int getMaxHP() {
        return (int) MAX_HEALTH;
    }

    @Override
    public int getOperatorCount() {
        // Reports no operator slots; the station runs without crew.
        return 0;
    }

    @Override
    public int getMaxOperators() {
        return 0;
    }

    @Override
    public int getWeaponTypeId() {
        return 5; // Star Dome
    }

    @Override
    public boolean isAutonomous() {
        return true;
    }

    @Override
    public boolean canBePlayerControlled() {
        return false; // Manual control disabled
    }

    @Override
    public boolean isAAAModeActive() {
        return false; // Not applicable for this autonomous system
    }

    /**
     * No-op, since the mode is reported off regardless.
     */
    @Override
    public void setAAAModeActive(boolean active) {}

    @Override
    public Entity getStationEntity() {
        // The station is its own entity.
        return this;
    }

    @Override
    public boolean tryAssignFollowingSoldier(Player player, String weaponName) {
        // Never accepts an assigned soldier.
        return false;
    }

    /**
     * No-op, since there is no operator to release.
     */
    @Override
    public void releaseOperator() {}

    @Override
    public boolean toggleActive() {
        // Flips the synced flag and returns the new value.
        setActive(!isActive());
        return isActive();
    }
}
