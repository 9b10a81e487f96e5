package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Cluster Bomb Entity - A bomb that splits into submunitions at altitude.
 *
 * Flow:
 * 1. Spawned with gravity and falling physics
 * 2. After falling below splitAltitude (40 blocks default), splits into many submunitions
 * 3. Submunitions spread out and land on target area
 * 4. If it hits something before splitting, explodes in large area instead
 */
public class ClusterBombEntity extends Projectile {
    // Synced split state
    private static final EntityDataAccessor<Boolean> DATA_HAS_SPLIT =
        SynchedEntityData.defineId(ClusterBombEntity.class, EntityDataSerializers.BOOLEAN);

    private int submunitionCount;
    private int splitAltitude;
    private float fallbackDamage = 80.0f;
    private int fallbackRadius = 8;  // Large explosion radius
    private int lifetime = 400;  // 20 seconds max
    private boolean hasExploded = false;

    // Render interpolation
    private float prevYRot = 0;
    private float prevXRot = 0;

    public ClusterBombEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
        // Read config (may not be loaded yet, use defaults)
        try {
            this.submunitionCount = IVConfig.CLUSTER_SUBMUNITION_COUNT.get();
        } catch (Exception e) {
            this.submunitionCount = 100; // Default
        }
        try {
            this.splitAltitude = IVConfig.CLUSTER_SPLIT_ALTITUDE.get();
        } catch (Exception e) {
            this.splitAltitude = 40; // Default
        }
    }

    public ClusterBombEntity(Level level) {
        super(ModEntities.CLUSTER_BOMB.get(), level);
        // Read config (may not be loaded yet, use defaults)
        try {
            this.submunitionCount = IVConfig.CLUSTER_SUBMUNITION_COUNT.get();
        } catch (Exception e) {
            this.submunitionCount = 100; // Default
        }
        try {
            this.splitAltitude = IVConfig.CLUSTER_SPLIT_ALTITUDE.get();
        } catch (Exception e) {
            this.splitAltitude = 40; // Default
        }
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_HAS_SPLIT, false);
    }

    @Override
    public void tick() {
        super.tick();

        lifetime--;
        if (lifetime <= 0) {
            discard();
            return;
        }

        // If already split, just keep falling
        if (entityData.get(DATA_HAS_SPLIT)) {
            // Split bombs fall with stronger gravity (0.06) than intact ones (0.045) and keep
            // drifting until the ground or lifetime ends them.
            Vec3 vel = this.getDeltaMovement();
            vel = vel.add(0, -0.06, 0);
            vel = new Vec3(vel.x * 0.98, vel.y * 0.995, vel.z * 0.98);
            this.setDeltaMovement(vel);
            this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);

            // Check for ground collision
            HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
            if (hitResult.getType() == HitResult.Type.BLOCK) {
                // After splitting, hitting the ground just discards (no additional explosion)
                this.discard();
            }
            return;
        }

        // Store previous rotation before updating
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();

        // Apply gravity
        Vec3 vel = this.getDeltaMovement();
        vel = vel.add(0, -0.045, 0);
        vel = new Vec3(vel.x * 0.99, vel.y * 0.995, vel.z * 0.99);
        this.setDeltaMovement(vel);

        // Check if we should split (based on actual distance to ground, not Y position)
        if (!level().isClientSide()) {
            double groundDist = getDistanceToGround();
            // Splitting needs the ground to be more than 5 blocks below, so a bomb released near
            // the ground hits and takes the fallback explosion instead of splitting.
            if (groundDist <= splitAltitude && groundDist > 5) {
                // Split into submunitions!
                splitIntoSubmunitions();
                // Returns before moving or collision checks, so a bomb that splits this tick
                // cannot also explode this tick.
                return;
            }
        }

        // Normal flight collision check
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            if (isRemoved()) return;
        }

        if (hitResult.getType() == HitResult.Type.MISS) {
            // Catches an entity the bomb already overlaps, which a ray along the move vector would
            // miss.
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                onHitEntity(insideHit);
                if (isRemoved()) return;
            }
        }

        // Update position
        double newX = this.getX() + vel.x;
        double newY = this.getY() + vel.y;
        double newZ = this.getZ() + vel.z;
        this.setPos(newX, newY, newZ);

        // Update rotation based on velocity for proper visual orientation
        double hDist = vel.horizontalDistance();
        if (hDist > 0.001) {
            this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            this.setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        // Smoke trail
        if (level().isClientSide()) {
            level().addParticle(ParticleTypes.SMOKE,
                this.getX() - vel.x * 0.1,
                this.getY() - vel.y * 0.1,
                this.getZ() - vel.z * 0.1,
                0, 0.02, 0);
        }
    }

    /**
     * Get the actual distance from this entity to the ground below.
     * Returns the full searched depth if no non-air block is found.
     */
    private double getDistanceToGround() {
        int startY = blockPosition().getY();

        // Check up to 80 blocks below
        int maxCheck = Math.max(startY - 80, level().getMinBuildHeight());

        for (int y = startY - 1; y >= maxCheck; y--) {
            if (!level().getBlockState(blockPosition().atY(y)).isAir()) {
                // Example: standing at y=100 with solid ground at y=60 returns 40, which triggers
                // a split at the default altitude.
                return startY - y; // Distance to ground
            }
        }

        // No ground found - return searched depth
        return startY - maxCheck;
    }

    private void splitIntoSubmunitions() {
        if (level().isClientSide()) return;

        Vec3 pos = this.position();
        Vec3 parentVel = this.getDeltaMovement();

        // Split effect sounds - casing break + dispersal
        // Cluster munition deployment - shell opening
        level().playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4.0f, 0.6f);
        // Dispersal mechanism deploying
        level().playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 3.0f, 1.5f);

        // Spawn particles for the split visual
        if (level() instanceof ServerLevel serverLevel) {
            // Dense smoke cloud on split
            for (int i = 0; i < 15; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.x + random.nextGaussian() * 2.0,
                    pos.y + random.nextGaussian() * 1.5,
                    pos.z + random.nextGaussian() * 2.0,
                    2, 0.5, 0.5, 0.5, 0.04);
            }
            // Center burst
            for (int i = 0; i < 8; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                    pos.x + random.nextGaussian() * 1.0,
                    pos.y + random.nextGaussian() * 1.0,
                    pos.z + random.nextGaussian() * 1.0,
                    1, 0.2, 0.2, 0.2, 0.06);
            }
        }

        // Spawn submunitions in a spread pattern
        for (int i = 0; i < submunitionCount; i++) {
            ClusterSubmunitionEntity sub = new ClusterSubmunitionEntity(level());
            sub.setPos(pos.x, pos.y, pos.z);
            sub.setOwner(getOwner());

            // Random spread direction (downward cone)
            double azimuth = random.nextDouble() * Math.PI * 2;
            // Elevation: -10 to -82 degrees (mostly down with slight spread)
            double elevation = -Math.toRadians(10 + random.nextDouble() * 72);
            double speed = 0.3 + random.nextDouble() * 0.7;

            double vx = Math.cos(elevation) * Math.sin(azimuth) * speed;
            double vy = Math.sin(elevation) * speed;
            double vz = Math.cos(elevation) * Math.cos(azimuth) * speed;

            // Add half of parent's velocity
            vx += parentVel.x * 0.5;
            vy += parentVel.y * 0.5;
            vz += parentVel.z * 0.5;

            sub.setDeltaMovement(vx, vy, vz);
            level().addFreshEntity(sub);
        }

        // Set after spawning; the synced flag also tells the client to switch to the post-split
        // fall and stops the fallback explosion later.
        entityData.set(DATA_HAS_SPLIT, true);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // hasExploded guards against both hit handlers firing on one tick, and the split check
        // ensures a bomb that has already split never explodes again.
        if (!hasExploded && !entityData.get(DATA_HAS_SPLIT)) {
            hasExploded = true;
            createFallbackExplosion();
            this.discard();
        }
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (!hasExploded && !entityData.get(DATA_HAS_SPLIT)) {
            hasExploded = true;
            createFallbackExplosion();
            this.discard();
        }
    }

    private void createFallbackExplosion() {
        if (level().isClientSide()) return;

        Vec3 pos = this.position();

        // Large explosion
        level().explode(this, pos.x, pos.y, pos.z, fallbackRadius, Level.ExplosionInteraction.TNT);

        level().playSound(null, pos.x, pos.y, pos.z,
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 8.0f, 0.5f);

        // Massive explosion particles
        if (level() instanceof ServerLevel serverLevel) {
            // Huge smoke cloud
            for (int i = 0; i < 25; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                    pos.x + random.nextGaussian() * 5.0,
                    pos.y + random.nextGaussian() * 3.0,
                    pos.z + random.nextGaussian() * 5.0,
                    2, 0.5, 1.0, 0.5, 0.04);
            }
            // Fire burst
            for (int i = 0; i < 15; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME,
                    pos.x + random.nextGaussian() * 3.0,
                    pos.y + random.nextGaussian() * 2.0,
                    pos.z + random.nextGaussian() * 3.0,
                    2, 0.3, 0.3, 0.3, 0.06);
            }
        }
    }

    public boolean hasSplit() {
        return entityData.get(DATA_HAS_SPLIT);
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Excluding the owner stops a bomb from detonating on whoever launched it.
        return entity != getOwner() && super.canHitEntity(entity);
    }

    // Render distance and interpolation accessors
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Compares squared distance with 256 squared, so the bomb renders out to 256 blocks.
        return distance < 256.0 * 256.0;
    }

    public float getPrevYRot() {
        return prevYRot;
    }

    public float getPrevXRot() {
        return prevXRot;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each field is read only when present, so older saves keep the config or default values.
        if (tag.contains("SubmunitionCount")) {
            this.submunitionCount = tag.getInt("SubmunitionCount");
        }
        if (tag.contains("SplitAltitude")) {
            this.splitAltitude = tag.getInt("SplitAltitude");
        }
        if (tag.contains("Lifetime")) {
            this.lifetime = tag.getInt("Lifetime");
        }
        if (tag.contains("HasSplit")) {
            this.entityData.set(DATA_HAS_SPLIT, tag.getBoolean("HasSplit"));
        }
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("SubmunitionCount", this.submunitionCount);
        tag.putInt("SplitAltitude", this.splitAltitude);
        tag.putInt("Lifetime", this.lifetime);
        tag.putBoolean("HasSplit", entityData.get(DATA_HAS_SPLIT));
    }
}
