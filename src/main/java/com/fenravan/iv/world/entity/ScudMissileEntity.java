/*
 * Simulates a missile projectile that climbs straight up, turns toward a stored target at
 * altitude, then falls on a gravity arc and explodes where it strikes. Each tick runs the handler
 * chosen by flightPhase, sweeps a block-and-fluid ray along the resulting velocity to find an
 * impact, moves the entity by hand, and on the server keeps chunks around the missile and its
 * target force-loaded. On the server, an impact runs a vanilla explosion, a mushroom-cloud packet,
 * radial entity damage and a spherical block wipe; intercepted() ends the flight with a smaller
 * blast instead. setTarget should be called before cruise begins, because the target fields start
 * at zero and cruise steers toward them every tick.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.net.s2c.MushroomCloudS2C;
import com.fenravan.iv.registry.ModEntities;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class ScudMissileEntity extends Projectile {
    /**
     * Shared by every instance and thread. Only server-side constructors increment it, and each
     * counted instance decrements it exactly once in remove.
     */
    private static final AtomicInteger activeCount = new AtomicInteger(
            0);
    /**
     * Guards the decrement so that repeated remove calls, or client copies that were never
     * counted, leave activeCount unchanged.
     */
    private boolean countedAsActive = false;

    public static int getActiveCount() {
        return activeCount.get();
    }

    /**
     * Ticks left before the missile is discarded without exploding. At the standard 20 ticks per
     * second, 72000 ticks is one hour. It is not written to save data, so a loaded missile starts
     * again from this value.
     */
    private int lifetime = 72000;
    private float damage;
    /**
     * Radius in blocks. It sets the block-wipe sphere, the entity-damage radius (plus one) and the
     * mushroom-cloud scale.
     */
    private int explosionRadius;
    /**
     * Latch that makes createExplosion and intercepted() run their effects at most once, even if
     * several hits arrive in the same tick.
     */
    private boolean hasExploded = false;

    // Dynamic Targeting
    private double targetX, targetY, targetZ;

    // Flight Phases: 0=Ascent, 1=Cruise, 2=Terminal
    private int flightPhase = 0;
    /**
     * Rotation at the start of the current tick. tick copies it into yRotO/xRotO, and the getters
     * below expose it.
     */
    private float prevYRot = 0f;
    private float prevXRot = 0f;

    private boolean intercepted = false;

    // Launch direction for initial ascent
    private double launchDirX, launchDirY, launchDirZ;
    /**
     * Reused per phase. In ascent it drives the speed ramp. It is reset to 0 on entering cruise
     * and then counts cruise ticks up to the switch at 41.
     */
    private int launchAge = 0;

    // Constants for trajectory
    private static final int ACCELERATION_TICKS = 60; // Ramp-up time for speed
    /**
     * Absolute world Y at which ascent ends, not a height above the launch point.
     */
    private static final int CRUISE_HEIGHT = 200;
    private static final float ASCEND_SPEED = 2.0f;
    /**
     * Taken as the horizontal speed, in blocks per tick, when cruise estimates time to target and
     * pitch.
     */
    private static final float CRUISE_SPEED = 3.0f;
    private static final float TERMINAL_SPEED = 4.0f;

    // Physics constants
    private static final double GRAVITY = -0.06; // Gravity for projectile
    /**
     * Upper limit on the length of the whole velocity vector during descent, in blocks per tick.
     */
    private static final double MAX_TERMINAL_SPEED = 5.0;

    private static final double DESCENT_ARC_BLEND = 0.02; // Currently unused

    // Chunk loading
    private ChunkPos lastForcedChunk = null;
    /**
     * Only the single chunk holding the target is forced, unlike the 3x3 area kept around the
     * missile.
     */
    private ChunkPos targetForcedChunk = null;

    public ScudMissileEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
        // Both constructors fall back to fixed values when reading the config throws, so a missile
        // can still be built in that case.
        try {
            this.damage = IVConfig.SCUD_MISSILE_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 200.0f;
        }
        try {
            this.explosionRadius = IVConfig.SCUD_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 20;
        }
        // Client copies are not counted, so getActiveCount reflects server entities only.
        if (!level.isClientSide()) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    /**
     * Uses the registered entity type and places the missile at the given coordinates. Config
     * reads and counting work the same as in the other constructor.
     */
    public ScudMissileEntity(Level level, double x, double y, double z) {
        super(ModEntities.SCUD_MISSILE.get(), level);
        this.setPos(x, y, z);
        try {
            this.damage = IVConfig.SCUD_MISSILE_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 200.0f;
        }
        try {
            this.explosionRadius = IVConfig.SCUD_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 20;
        }
        if (!level.isClientSide()) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    /**
     * discard also ends up here, so every removal path releases forced chunks and balances the
     * counter before the entity is removed.
     */
    @Override
    public void remove(Entity.RemovalReason reason) {
        if (countedAsActive) {
            activeCount.decrementAndGet();
            countedAsActive = false;
        }
        cleanupChunks();
        super.remove(reason);
    }

    /**
     * No synced data is defined. Clients run tick on their own copy and work out phase and
     * rotation locally.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    /**
     * Read on every cruise tick and on every server chunk-loading pass.
     */
    public void setTarget(double x, double y, double z) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    public void setInitialLaunchDirection(double x, double y, double z) {
        this.launchDirX = x;
        this.launchDirY = y;
        this.launchDirZ = z;
    }

    /**
     * Velocity becomes the normalized direction times velocity, and yaw comes from atan2(x, z);
     * for example, direction (1,0,0) gives yaw 90. Pitch is forced to -90 (nose up). While
     * flightPhase is still 0, tickAscend overwrites this velocity on the next tick.
     */
    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 direction = new Vec3(x, y, z).normalize();
        this.setDeltaMovement(direction.scale(velocity));
        this.setYRot((float) (Math.toDegrees(Math.atan2(direction.x, direction.z))));
        this.setXRot(-90f);
        // Old rotations are set equal to the new ones so the first rendered frame does not
        // interpolate from zero.
        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();
    }

    @Override
    public void tick() {
        super.tick();
        lifetime--;
        // Expiry discards the missile without exploding.
        if (lifetime <= 0) {
            cleanupChunks();
            discard();
            return;
        }

        // Save previous rotations for interpolation
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();
        // yRotO/xRotO take the rotation from before the phase handler runs, so interpolation spans
        // this tick's turn.
        this.yRotO = this.prevYRot;
        this.xRotO = this.prevXRot;

        // Phase-based Logic
        switch (flightPhase) {
            case 0 -> tickAscend();
            case 1 -> tickCruise();
            case 2 -> tickDescend();
        }

        // Detect collision along this tick's movement
        Vec3 currentPos = this.position();
        Vec3 nextPos = currentPos.add(this.getDeltaMovement());
        // The ray tests block colliders and any fluid, so striking water counts as an impact.
        // Entities are not tested by this ray.
        HitResult hitResult = this.level().clip(
                new ClipContext(currentPos, nextPos, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.ANY, this));
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            // onHit may have discarded the missile; returning stops a removed entity from moving
            // or spawning particles.
            if (isRemoved())
                return;
        }

        // Move position
        Vec3 vel = this.getDeltaMovement();
        // The position is set directly with no collision resolution. On impact the missile has not
        // moved this tick, so the blast is centred at the pre-step position, up to 5 blocks short
        // of the hit in descent.
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);

        // Orientation Logic
        if (flightPhase == 2) {
            double hDist = vel.horizontalDistance();
            // Skips vectors shorter than 0.01 so a near-zero velocity does not snap the rotation.
            if (vel.lengthSqr() > 0.0001) {
                // Point the nose down based on velocity
                this.setXRot((float) Math.toDegrees(Math.atan2(-vel.y, hDist)));
                // Ensure yaw aligns with horizontal velocity
                float targetYaw = (float) Math.toDegrees(Math.atan2(vel.x, vel.z));
                this.setYRot(targetYaw);
            }
        }

        spawnTrailParticles();

        if (!level().isClientSide) {
            updateChunkLoading();
        }
    }

    /**
     * Speed is lerped from 0.5 to 2.0 over 60 ticks; at launchAge 30, t=0.5 gives 1.25 blocks per
     * tick. The check uses the Y before this tick's move, so a missile spawned at or above 200
     * switches to cruise after one tick.
     */
    private void tickAscend() {
        // Go straight up with acceleration
        launchAge++;
        float speed = Mth.lerp(Math.min(1.0f, (float) launchAge / ACCELERATION_TICKS), 0.5f, ASCEND_SPEED);
        this.setDeltaMovement(0, speed, 0);
        this.setXRot(-90f);
        if (this.getY() >= CRUISE_HEIGHT) {
            flightPhase = 1;
            launchAge = 0;
        }
    }

    /**
     * Cruise never sets a forward velocity. It turns the nose (at most 6 degrees of yaw and 4 of
     * pitch per tick) while scaling leftover velocity by 0.8. Starting from ascent's 2.0 upward,
     * this adds about 8 more blocks of climb in total before the switch.
     */
    private void tickCruise() {
        launchAge++;
        // Turn towards the target
        double dx = targetX - this.getX();
        double dz = targetZ - this.getZ();
        float targetYaw = (float) (Math.toDegrees(Math.atan2(dx, dz)));
        // approachDegrees moves at most 6 degrees along the shorter arc, so a turn of 180 takes 30
        // ticks.
        this.setYRot(Mth.approachDegrees(this.getYRot(), targetYaw, 6.0F));

        // Prediction-based Diving:
        // Aim for a trajectory that reaches the target height at the target
        double dy = targetY - this.getY();
        double hDist = Math.sqrt(dx * dx + dz * dz);

        // Simple projectile calculation to find the necessary velocity to hit target
        // y=targetY
        // This ensures we are on the "downhill" side of the parabola when we reach it
        double T = hDist / CRUISE_SPEED; // Estimated time to horizontal impact
        if (T < 1.0)
            T = 1.0;
        // Ideal velY at horizontal impact (d = y0 + vel*t + 0.5*g*t^2)
        // vel = (dy - 0.5 * g * t^2) / t
        double g = -GRAVITY;
        // With g=0.06 this reduces to (dy + 0.03*T*T)/T. For dy=-200 and T=200 it gives
        // (-200+1200)/200 = 5.0 upward; falling for 200 ticks under descent gravity then gives
        // 5*200 - 0.03*40000 = -200, which matches dy.
        double reqVelY = (dy - (-0.5 * g * T * T)) / T;

        // Tilt pitch based on the required velocity vector
        float targetPitch = (float) Math.toDegrees(Math.atan2(-reqVelY, CRUISE_SPEED));
        this.setXRot(Mth.approachDegrees(this.getXRot(), targetPitch, 4.0F));

        // Bleed off momentum
        this.setDeltaMovement(this.getDeltaMovement().scale(0.8));

        // Switch to terminal descent after a short cruise
        if (launchAge > 40) {
            // Aim exactly at the target with the predicted velocity
            double velX = dx / T;
            double velZ = dz / T;
            this.setDeltaMovement(velX, reqVelY, velZ);
            flightPhase = 2;
        }
    }

    /**
     * Gravity only changes Y; horizontal velocity is kept unless the cap applies. Capping scales
     * the whole vector, so (3,-4.5,0) becomes (3,-4.56,0) with length about 5.46, and is then
     * scaled to about (2.75,-4.18,0).
     */
    private void tickDescend() {
        // Terminal Descent: Gravity Drop
        Vec3 vel = this.getDeltaMovement();
        double newVelY = vel.y + GRAVITY;
        Vec3 newVel = new Vec3(vel.x, newVelY, vel.z);

        // Horizontal Momentum Preservation
        // We specifically DO NOT apply target-seeking logic here to maintain the
        // trajectory
        // If we were navigating during cruise, we will now "drop" into the target area

        // Cap velocity
        if (newVel.length() > MAX_TERMINAL_SPEED) {
            newVel = newVel.normalize().scale(MAX_TERMINAL_SPEED);
        }
        this.setDeltaMovement(newVel);
    }

    /**
     * Runs on the client only. The nozzle sits 4 blocks behind the missile along its velocity, or
     * at its centre below speed 0.01.
     */
    private void spawnTrailParticles() {
        if (!this.level().isClientSide())
            return;
        Vec3 vel = this.getDeltaMovement();
        double speed = vel.length();

        // Dynamic nozzle: offset from the back of the missile based on its 3D velocity
        // vector
        Vec3 nozzleOffset = speed > 0.01 ? vel.normalize().scale(-4.0) : Vec3.ZERO;
        double nx = this.getX() + nozzleOffset.x;
        double ny = this.getY() + nozzleOffset.y;
        double nz = this.getZ() + nozzleOffset.z;

        // Each phase uses its own particle type, count (5/3/4) and spread. Particles drift
        // backward at a small fraction of the missile's velocity.
        switch (flightPhase) {
            case 0 -> {
                for (int i = 0; i < 5; i++) {
                    this.level().addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                            nx + this.random.nextGaussian() * 0.08,
                            ny + this.random.nextGaussian() * 0.08,
                            nz + this.random.nextGaussian() * 0.08,
                            -vel.x * 0.05, -vel.y * 0.05, -vel.z * 0.05);
                }
            }
            case 1 -> {
                for (int i = 0; i < 3; i++) {
                    this.level().addParticle(ParticleTypes.SMOKE,
                            nx + this.random.nextGaussian() * 0.06,
                            ny + this.random.nextGaussian() * 0.06,
                            nz + this.random.nextGaussian() * 0.06,
                            -vel.x * 0.03, -vel.y * 0.03, -vel.z * 0.03);
                }
            }
            case 2 -> {
                for (int i = 0; i < 4; i++) {
                    this.level().addParticle(ParticleTypes.LARGE_SMOKE,
                            nx + this.random.nextGaussian() * 0.1,
                            ny + this.random.nextGaussian() * 0.1,
                            nz + this.random.nextGaussian() * 0.1,
                            -vel.x * 0.04, -vel.y * 0.04, -vel.z * 0.04);
                }
            }
        }
    }

    /**
     * Entity and block hits both lead to the same explosion path.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        createExplosion();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        createExplosion();
    }

    /**
     * A client copy only discards itself. On the server, order matters: the vanilla power-6
     * TNT-style blast runs first, then the cloud packet, then custom entity damage and the block
     * sphere, and finally chunk release and discard.
     */
    private void createExplosion() {
        if (hasExploded)
            return;
        hasExploded = true;

        if (level().isClientSide) {
            discard();
            return;
        }
        Vec3 pos = this.position();
        level().explode(this, pos.x, pos.y, pos.z, 6.0f, Level.ExplosionInteraction.TNT);

        if (level() instanceof ServerLevel serverLevel) {
            // A null excluded player means every player within 500 blocks gets the packet. The
            // cloud scale is 1 + r/20, so r=20 gives 2.0.
            PacketDistributor.sendToPlayersNear(
                    serverLevel, null, pos.x, pos.y, pos.z, 500,
                    new MushroomCloudS2C(pos.x, pos.y, pos.z,
                            1.0f + explosionRadius / 20.0f));
            damageNearbyEntities(pos);
            destroyBlocks(BlockPos.containing(pos));
        }
        cleanupChunks();
        discard();
    }

    // Destroys this missile in the sky
    public void intercepted() {
        if (hasExploded || intercepted)
            return;
        intercepted = true;
        hasExploded = true;
        if (level().isClientSide) {
            discard();
            return;
        }
        Vec3 pos = this.position();
        // Small explosion to signify the intercept
        level().explode(this, pos.x, pos.y, pos.z, 5.0f, Level.ExplosionInteraction.TNT);
        cleanupChunks();
        discard();
    }

    /**
     * The query box is the missile's bounding box inflated by r+1. Entities are then filtered by
     * the distance from their position to the centre. Damage falls off linearly from half of
     * damage at the centre; with damage 200 and r=20 (radius 21), an entity 10.5 blocks away takes
     * (1-0.5)*100 = 50. The missile and its owner are skipped.
     */
    private void damageNearbyEntities(Vec3 center) {
        double radius = explosionRadius + 1;
        List<Entity> entities = level().getEntities(this, getBoundingBox().inflate(radius),
                e -> e.isAlive() && e != getOwner());
        for (Entity entity : entities) {
            double distance = entity.position().distanceTo(center);
            if (distance <= radius) {
                float explosionDamage = (float) ((1.0 - distance / radius) * (damage * 0.5f));
                entity.hurt(damageSources().explosion(this, getOwner()), explosionDamage);
            }
        }
    }

    /**
     * Scans a cube of (2r+1)^3 positions (68921 when r=20) and keeps those whose squared distance
     * is at most r². Air and blocks with negative destroy speed (unbreakable) are skipped, and
     * nothing drops.
     */
    private void destroyBlocks(BlockPos center) {
        ServerLevel serverLevel = (ServerLevel) level();
        for (int x = -explosionRadius; x <= explosionRadius; x++) {
            for (int y = -explosionRadius; y <= explosionRadius; y++) {
                for (int z = -explosionRadius; z <= explosionRadius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    if (pos.distSqr(center) <= explosionRadius * explosionRadius) {
                        BlockState state = level().getBlockState(pos);
                        if (!state.isAir() && state.getDestroySpeed(level(), pos) >= 0) {
                            level().destroyBlock(pos, false); // false = no drops
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs every tick and forces the 3x3 chunks around the missile. When the missile crosses into
     * a new chunk, the old 3x3 is unforced first, so overlapping chunks are briefly unforced and
     * then forced again in the same call.
     */
    private void updateChunkLoading() {
        if (level() instanceof ServerLevel serverLevel) {
            ChunkPos currentChunk = new ChunkPos(BlockPos.containing(this.position()));
            if (lastForcedChunk != null && !lastForcedChunk.equals(currentChunk)) {
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        serverLevel.setChunkForced(lastForcedChunk.x + dx, lastForcedChunk.z + dz, false);
            }
            for (int dx = -1; dx <= 1; dx++)
                for (int dz = -1; dz <= 1; dz++)
                    serverLevel.setChunkForced(currentChunk.x + dx, currentChunk.z + dz, true);
            lastForcedChunk = currentChunk;

            // The target chunk is tracked separately, so retargeting through setTarget moves its
            // forced chunk on the next pass.
            ChunkPos targetChunk = new ChunkPos(BlockPos.containing(targetX, targetY, targetZ));
            if (targetForcedChunk != null && !targetForcedChunk.equals(targetChunk)) {
                serverLevel.setChunkForced(targetForcedChunk.x, targetForcedChunk.z, false);
            }
            serverLevel.setChunkForced(targetChunk.x, targetChunk.z, true);
            targetForcedChunk = targetChunk;
        }
    }

    /**
     * Releases the 3x3 around the last missile chunk and the target chunk. It does nothing on the
     * client or when neither was ever forced.
     */
    private void cleanupChunks() {
        if (level() instanceof ServerLevel serverLevel) {
            if (lastForcedChunk != null) {
                for (int dx = -1; dx <= 1; dx++)
                    for (int dz = -1; dz <= 1; dz++)
                        serverLevel.setChunkForced(lastForcedChunk.x + dx, lastForcedChunk.z + dz, false);
            }
            if (targetForcedChunk != null) {
                serverLevel.setChunkForced(targetForcedChunk.x, targetForcedChunk.z, false);
            }
        }
    }

    public float getPrevYRot() {
        return prevYRot;
    }

    public float getPrevXRot() {
        return prevXRot;
    }

    public int getFlightPhase() {
        return flightPhase;
    }

    public double getTargetX() {
        return targetX;
    }

    public double getTargetY() {
        return targetY;
    }

    public double getTargetZ() {
        return targetZ;
    }

    public boolean isIntercepted() {
        return intercepted;
    }

    /**
     * Keys must match addAdditionalSaveData. A loaded missile resumes in its saved phase and
     * launchAge, while chunk tracking starts from null and begins again on the next server tick.
     */
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        this.targetX = tag.getDouble("TargetX");
        this.targetY = tag.getDouble("TargetY");
        this.targetZ = tag.getDouble("TargetZ");
        this.flightPhase = tag.getInt("FlightPhase");
        this.launchAge = tag.getInt("LaunchAge");
        this.damage = tag.getFloat("Damage");
        this.explosionRadius = tag.getInt("ExplosionRadius");
        this.intercepted = tag.getBoolean("Intercepted");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("TargetX", this.targetX);
        tag.putDouble("TargetY", this.targetY);
        tag.putDouble("TargetZ", this.targetZ);
        tag.putInt("FlightPhase", this.flightPhase);
        tag.putInt("LaunchAge", this.launchAge);
        tag.putFloat("Damage", this.damage);
        tag.putInt("ExplosionRadius", this.explosionRadius);
        tag.putBoolean("Intercepted", this.intercepted);
    }
}
