/*
 * Flies a homing explosive projectile that, on the server, steers each tick toward a chosen
 * entity, force-loads the chunk it occupies and detonates on the first valid entity or block it
 * meets. tick drives everything in order: lifetime countdown, chunk forcing, homing, a swept hit
 * test followed by an overlap test, then manual movement and rotation. Both hit handlers share the
 * hasHit latch, call createPatriotExplosion for radius damage and effects, then release the forced
 * chunk through cleanupChunks before discarding. The remove override also calls cleanupChunks, so
 * removals outside the lance's own code release the chunk too.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class SculkLanceEntity extends Projectile {
    /**
     * Direct-hit damage; the splash in damageNearbyEntities deals at most half of this, so 50
     * gives up to 25 at the blast centre.
     */
    private float damage = 50.0f;
    /**
     * Remaining ticks before self-destruct, counted down once per tick, so 400 is 20 seconds at
     * the normal 20 ticks per second.
     */
    private int lifetime = 400;
    /**
     * Runtime entity id to home on; -1 means no homing, and the lance keeps flying along its
     * current delta movement.
     */
    private int targetEntityId = -1;
    private int launcherEntityId = -1; // Don't damage the launcher
    /**
     * Latch that makes the first hit win: once set, later onHitEntity or onHitBlock calls do
     * nothing.
     */
    private boolean hasHit = false;
    /**
     * Facing from before this tick's rotation update, kept alongside the current one so both old
     * and new values are available for rendering.
     */
    private float prevYRot = 0.0f;
    private float prevXRot = 0.0f;
    /**
     * Chunk this lance currently holds force-loaded, or null when it holds none; compared on each
     * update so at most one chunk is forced at a time.
     */
    private net.minecraft.world.level.ChunkPos lastForcedChunk = null;

    public SculkLanceEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
    }

    public SculkLanceEntity(Level level) {
        super(ModEntities.SCULK_LANCE.get(), level);
    }

    /**
     * Registers no extra synced fields; homing, hits and chunk forcing only read state on the side
     * that sets it.
     */
    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    public void setTargetEntity(int entityId) {
        this.targetEntityId = entityId;
    }

    public void setLauncherId(int entityId) {
        this.launcherEntityId = entityId;
    }

    @Override
    public void tick() {
        super.tick();
        // Counted down before anything else, so on the tick lifetime reaches 0 the lance releases
        // its chunk and vanishes without moving or hitting.
        lifetime--;
        if (lifetime <= 0) {
            cleanupChunks();
            discard();
            return;
        }

        // Update chunk loading every tick
        if (!level().isClientSide()) {
            // Forcing before homing keeps the current chunk loaded even before the lance moves,
            // e.g. on its first tick after spawn or reload when lastForcedChunk is still null.
            updateMissileChunkLoading();
        }

        // Server-side homing logic
        if (!level().isClientSide() && targetEntityId != -1) {
            // Looked up by runtime id every tick; if the target is gone or dead the lance keeps
            // its last velocity instead of stopping.
            net.minecraft.world.entity.Entity targetEntity = level().getEntity(targetEntityId);
            if (targetEntity != null && targetEntity.isAlive()) {
                // Aims at the target's vertical middle: a 2-block-tall entity is aimed 1 block
                // above its feet.
                Vec3 toTarget = targetEntity.position().add(0, targetEntity.getBbHeight() * 0.5, 0)
                        .subtract(position());
                Vec3 direction = toTarget.normalize();
                double speed;
                // Falls back to 6 blocks per tick if reading the config value throws.
                try {
                    speed = IVConfig.SCULK_MISSILE_SPEED.get();
                } catch (Exception e) {
                    speed = 6.0;
                }
                // Velocity is replaced, not blended, so the lance turns fully toward the target
                // every tick; at speed 6 a target 30 blocks ahead is reached in about 5 ticks.
                setDeltaMovement(direction.scale(speed));

                // Update rotation
                double horiz = direction.horizontalDistance();
                // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal length): heading
                // straight along +X gives yaw 90 and pitch 0, heading 45 degrees upward gives
                // pitch 45.
                setYRot((float) (Math.atan2(direction.x, direction.z) * (180.0 / Math.PI)));
                setXRot((float) (Math.atan2(direction.y, horiz) * (180.0 / Math.PI)));
            }
        }

        // Hit detection
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // Swept test along this tick's velocity against blocks and against entities accepted by
        // canHitEntity; onHit dispatches to onHitEntity or onHitBlock.
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            if (isRemoved())
                return;
        }

        // Continuous Entity Collision (AABB-based - catches entities even when missile
        // passes inside their model)
        if (hitResult.getType() == HitResult.Type.MISS) {
            // Runs only when the sweep missed, catching an entity whose bounding box already
            // contains the lance.
            net.minecraft.world.phys.EntityHitResult entityHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (entityHit != null) {
                onHitEntity(entityHit);
                if (isRemoved())
                    return;
            }
        }

        // Move and rotate to face velocity
        prevYRot = getYRot();
        prevXRot = getXRot();

        Vec3 movement = getDeltaMovement();
        double x = getX() + movement.x;
        double y = getY() + movement.y;
        double z = getZ() + movement.z;
        // Position is set directly rather than through move(), so there is no block collision or
        // drag here; blocks are met only through the hit test above.
        setPos(x, y, z);
        // Force the chunk just entered so the lance keeps ticking there next tick
        if (!level().isClientSide()) {
            updateMissileChunkLoading();
        }

        // Update rotation based on movement
        double horiz = movement.horizontalDistance();
        // Purely vertical movement (horizontal length 0.001 or less) keeps the previous rotation,
        // since yaw has no meaning when x and z are both zero.
        if (horiz > 0.001) {
            setYRot((float) (Math.atan2(movement.x, movement.z) * (180.0 / Math.PI)));
            setXRot((float) (Math.atan2(movement.y, horiz) * (180.0 / Math.PI)));
        }

        // Client-side trail particles (Sculk-themed)
        spawnTrailParticle();
    }

    /**
     * Called on both sides by tick but returns at once on the server. Particles are placed behind
     * the lance by a fraction of its per-tick velocity plus Gaussian jitter, so at speed 6 the
     * soul appears about 0.3 blocks back.
     */
    private void spawnTrailParticle() {
        if (!level().isClientSide())
            return;
        Vec3 pos = position();
        Vec3 velocity = getDeltaMovement();

        // Sculk soul trail (blue glow)
        level().addParticle(ParticleTypes.SCULK_SOUL,
                pos.x - velocity.x * 0.05 + random.nextGaussian() * 0.05,
                pos.y - velocity.y * 0.05 + random.nextGaussian() * 0.05,
                pos.z - velocity.z * 0.05 + random.nextGaussian() * 0.05,
                -velocity.x * 0.005, -velocity.y * 0.005, -velocity.z * 0.005);

        // Extra Sculk Charge Pop particles
        if (random.nextFloat() < 0.6f) {
            // Spawned on about 60% of client ticks, a little closer behind (0.03 of velocity) and
            // more scattered than the soul.
            level().addParticle(ParticleTypes.SCULK_CHARGE_POP,
                    pos.x - velocity.x * 0.03 + random.nextGaussian() * 0.08,
                    pos.y - velocity.y * 0.03 + random.nextGaussian() * 0.08,
                    pos.z - velocity.z * 0.03 + random.nextGaussian() * 0.08,
                    0, 0, 0);
        }

        // Occasional warped spore for contrast
        if (random.nextFloat() < 0.2f) {
            // About one tick in five, furthest back (0.1 of velocity, 0.6 blocks at speed 6) and
            // with the widest spread.
            level().addParticle(ParticleTypes.WARPED_SPORE,
                    pos.x - velocity.x * 0.1 + random.nextGaussian() * 0.14,
                    pos.y - velocity.y * 0.1 + random.nextGaussian() * 0.14,
                    pos.z - velocity.z * 0.1 + random.nextGaussian() * 0.14,
                    0, 0, 0);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // The latch is set before the damage check, so even a hit that fails canProjectileDamage
        // uses up the lance.
        if (hasHit)
            return;
        hasHit = true;

        net.minecraft.world.entity.Entity target = result.getEntity();
        // A disallowed target removes the lance quietly, with no explosion and no splash damage.
        if (!CombatTargetingUtil.canProjectileDamage(getOwner(), target)) {
            cleanupChunks();
            discard();
            return;
        }

        // Apply full damage directly
        if (target instanceof VehicleEntity vehicle) {
            // Vehicles are checked first; both branches deal the full damage as explosion damage
            // attributed to the owner, and entities of neither kind only face the splash below.
            vehicle.hurt(damageSources().explosion(this, getOwner()), damage);
        } else if (target instanceof LivingEntity living) {
            // Players and pilots count as LivingEntity - apply normal damage
            living.hurt(damageSources().explosion(this, getOwner()), damage);
        }

        // Trigger Patriot-style explosion
        createPatriotExplosion();
        // Releases the forced chunk before discard; remove calls cleanupChunks again, which then
        // does nothing because lastForcedChunk is already null.
        cleanupChunks();
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Block impacts share the latch and detonate the same way but deal no direct damage; only
        // the splash hurts nearby entities.
        if (hasHit)
            return;
        hasHit = true;

        // Trigger Patriot-style explosion
        createPatriotExplosion();
        cleanupChunks();
        discard();
    }

    /**
     * Creates a Patriot missile-style explosion effect
     * with heavy sounds and particles
     */
    private void createPatriotExplosion() {
        // Server only: damage and sounds happen here, and particles reach clients through
        // sendParticles rather than addParticle.
        if (level().isClientSide())
            return;

        // The blast centre is the lance's position at impact, after the hit test and before this
        // tick's move.
        Vec3 pos = position();

        // Damage nearby entities in radius
        damageNearbyEntities(pos);

        // Heavy explosion sounds
        level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.SCULK_SHRIEKER_SHRIEK, SoundSource.BLOCKS, 5.0f, 0.8f);
        level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.SCULK_CATALYST_BLOOM, SoundSource.BLOCKS, 4.0f, 0.6f);

        // Server-side particle explosion
        if (level() instanceof ServerLevel serverLevel) {
            // Huge explosion emitters
            for (int i = 0; i < 2; i++) {
                // The four loops make 2, 60, 30 and 20 sendParticles calls, each placed with its
                // own Gaussian scatter around the centre, so the effect spans several blocks.
                serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                        pos.x + random.nextGaussian() * 1.5,
                        pos.y + random.nextGaussian() * 1.5,
                        pos.z + random.nextGaussian() * 1.5,
                        1, 0, 0, 0, 0);
            }

            // Widespread Sculk Charge Pop
            for (int i = 0; i < 60; i++) {
                serverLevel.sendParticles(ParticleTypes.SCULK_CHARGE_POP,
                        pos.x + random.nextGaussian() * 5.0,
                        pos.y + random.nextGaussian() * 3.0,
                        pos.z + random.nextGaussian() * 5.0,
                        2, 1.0, 1.0, 1.0, 0.06);
            }

            // Icy Sculk Souls for aftermath
            for (int i = 0; i < 30; i++) {
                serverLevel.sendParticles(ParticleTypes.SCULK_SOUL,
                        pos.x + random.nextGaussian() * 2.5,
                        pos.y + random.nextGaussian() * 3.0,
                        pos.z + random.nextGaussian() * 2.5,
                        2, 0.5, 2.0, 0.5, 0.04);
            }

            // More warped spore for weird contrast
            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(ParticleTypes.WARPED_SPORE,
                        pos.x + random.nextGaussian() * 3.5,
                        pos.y + random.nextGaussian() * 3.0,
                        pos.z + random.nextGaussian() * 3.5,
                        2, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    /** Damage nearby entities based on half our damage and distance dropoff */
    private void damageNearbyEntities(Vec3 center) {
        // Entities are gathered from the lance's box grown by 4 blocks, which also admits corners
        // farther than 4 blocks; the distance check below trims those to a sphere.
        double radius = 4.0;
        // Candidates must be alive, damageable by the owner and one of the listed kinds; passing
        // this excludes the lance itself.
        java.util.List<net.minecraft.world.entity.Entity> entities = level().getEntities(this,
                getBoundingBox().inflate(radius),
                entity -> (entity instanceof VehicleEntity || entity instanceof LivingEntity
                        || entity instanceof StarDomeEntity
                        || entity instanceof SculkBatteryEntity)
                        && entity.isAlive() && CombatTargetingUtil.canProjectileDamage(getOwner(), entity));

        for (net.minecraft.world.entity.Entity entity : entities) {
            double distance = entity.position().distanceTo(center);
            if (distance > radius) {
                continue;
            }
            // Linear falloff from half damage at the centre to 0 at the radius: with damage 50, an
            // entity 1 block away takes 0.75 × 25 = 18.75 and one 3 blocks away takes 6.25.
            float splashDamage = (float) ((1.0 - (distance / radius)) * (damage * 0.5f));
            // Catches the exact-radius case, where the formula gives 0.
            if (splashDamage <= 0.0f) {
                continue;
            }

            entity.hurt(damageSources().explosion(this, getOwner()), splashDamage);
            Vec3 knockback = entity.position().subtract(center);
            // Skips knockback for an entity exactly on the centre, where the offset has no
            // direction to normalize.
            if (knockback.lengthSqr() > 1.0E-6) {
                Vec3 push = knockback.normalize().scale(1.2);
                // Adds a horizontal push of 1.2 away from the blast plus a fixed 0.35 upward to
                // the entity's current velocity; the vertical part of the direction is dropped.
                entity.setDeltaMovement(entity.getDeltaMovement().add(push.x, 0.35, push.z));
            }
        }
    }

    @Override
    protected boolean canHitEntity(net.minecraft.world.entity.Entity entity) {
        // Shared filter for both the swept and the overlap hit tests; the cheap checks run first.
        if (entity == null || !entity.isAlive())
            return false;
        if (entity.getId() == launcherEntityId)
            return false;

        // Don't hit other missiles/projectiles
        if (entity instanceof GhastFireballEntity || entity instanceof SculkLanceEntity
                || entity instanceof InterceptorEntity) {
            return false;
        }

        // Only targeted entities should trigger direct Sculk Lance collision.
        boolean validType = entity instanceof VehicleEntity
                || entity instanceof BaseSoldierEntity
                || entity instanceof PilotEntity
                || entity instanceof StarDomeEntity
                || entity instanceof SculkBatteryEntity;
        // Only these kinds trigger a direct hit; a player or mob that is neither soldier nor pilot
        // is flown through, though the splash can still reach it as a LivingEntity.
        return validType && CombatTargetingUtil.canProjectileDamage(getOwner(), entity);
    }

    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so the lance is drawn up to 1000 blocks away.
        return distance < 1000000;
    }

    // Getters for smooth rendering
    public float getPrevYRot() {
        return prevYRot;
    }

    public float getPrevXRot() {
        return prevXRot;
    }

    /** Force loads the chunk the missile is currently in */
    private void updateMissileChunkLoading() {
        // Server only; clients never force chunks.
        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            net.minecraft.world.level.ChunkPos currentChunk = new net.minecraft.world.level.ChunkPos(
                    net.minecraft.core.BlockPos.containing(position()));

            // Only update if we've moved to a new chunk
            if (lastForcedChunk != null && !lastForcedChunk.equals(currentChunk)) {
                // Un-force the old chunk
                serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
            }

            // Also true on the first call, when lastForcedChunk is null, so a fresh or reloaded
            // lance forces its chunk at once; on a chunk change the old one was already un-forced
            // above.
            if (!currentChunk.equals(lastForcedChunk)) {
                // Force the new chunk
                serverLevel.setChunkForced(currentChunk.x, currentChunk.z, true);
                lastForcedChunk = currentChunk;
            }
        }
    }

    @Override
    public void remove(net.minecraft.world.entity.Entity.RemovalReason reason) {
        // Releases the chunk for every removal that goes through remove, not only the lance's own
        // discard calls.
        cleanupChunks();
        super.remove(reason);
    }

    /** Clean up forced chunk when missile is removed */
    private void cleanupChunks() {
        if (level() instanceof net.minecraft.server.level.ServerLevel serverLevel) {
            if (lastForcedChunk != null) {
                serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
                lastForcedChunk = null;
            }
        }
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Restores the fields written by addAdditionalSaveData under the same keys; prevYRot and
        // prevXRot are not stored and start at 0.
        this.damage = tag.getFloat("Damage");
        this.lifetime = tag.getInt("Lifetime");
        this.targetEntityId = tag.getInt("TargetEntityId");
        this.launcherEntityId = tag.getInt("LauncherEntityId");
        // lastForcedChunk is not saved. A lance reloaded from disk forces its chunk again on its
        // next tick.
        this.hasHit = tag.getBoolean("HasHit");
    }

    @Override
    protected void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("TargetEntityId", targetEntityId);
        tag.putInt("LauncherEntityId", launcherEntityId);
        tag.putBoolean("HasHit", hasHit);
    }
}
