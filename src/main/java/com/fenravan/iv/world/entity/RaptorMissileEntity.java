/*
 * Flies a guided projectile at constant speed, adding no gravity, that steers toward a tracked
 * entity or a stored fallback position and explodes on contact. Each tick counts down its
 * lifetime, keeps its current chunk forced on the server, blends its direction toward the target,
 * tests for hits along its path and inside its box, then moves and turns to face its velocity.
 * cleanupChunks releases the forced chunk on hit, expiry or removal. Target fields and turn mode
 * are saved with the entity, but lastForcedChunk is not, so a loaded missile forces its current
 * chunk anew.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * RaptorMissileEntity - Auto-guided missile
 * Tracks locked targets with smooth turning
 */
public class RaptorMissileEntity extends Projectile {
    
    /**
     * damage goes only to the struck entity; explosionRadius is the power given to the level
     * explosion, which deals its own area damage. Both change only through loaded save data.
     */
    private float damage = 60.0f;
    private int explosionRadius = 3;
    /**
     * Decremented before the check, so a new missile is discarded on its 300th tick, after at most
     * 299 moves of 2.5 blocks, about 747 blocks.
     */
    private int lifetime = 300; // 15 seconds at 20 TPS
    /**
     * Set by the first hit, so a second onHitEntity or onHitBlock call before removal takes effect
     * neither damages nor explodes again.
     */
    private boolean hasHit = false;
    
    // Smooth rotation tracking for client rendering
    private float prevYRot = 0;
    private float prevXRot = 0;
    
    // Target tracking
    private int targetEntityId = -1;
    /**
     * targetX/Y/Z are read only while this is true, so their unset values never act as a target.
     */
    private boolean hasTargetPos = false;
    private double targetX, targetY, targetZ;
    private boolean highTurnRate = false;
    
    // Constants
    private static final float MISSILE_SPEED = 2.5f;
    /**
     * Fraction of the gap between the current and the target direction closed each tick;
     * SIDEWINDER_TURN_RATE replaces it when highTurnRate is set.
     */
    private static final float TURN_RATE = 0.15f; // Normal turn rate
    private static final float SIDEWINDER_TURN_RATE = 0.25f; // High turn rate
    
    // Chunk loading tracker
    private ChunkPos lastForcedChunk = null;
    
    public RaptorMissileEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
    }
    
    /**
     * Sets no owner, velocity or target, so the caller supplies them; without a target the missile
     * keeps whatever velocity it was given.
     */
    public RaptorMissileEntity(Level level) {
        super(ModEntities.RAPTOR_MISSILE.get(), level);
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data needed
    }
    
    /**
     * Set target entity to track
     */
    public void setTargetEntityId(int entityId) {
        // -1 means no entity target. The ID is looked up on every server tick, and while it
        // resolves to nothing or to a dead entity, the fixed position is used instead if one is
        // set.
        this.targetEntityId = entityId;
    }
    
    /**
     * Set target position for ground targets
     */
    public void setTargetPosition(double x, double y, double z) {
        this.hasTargetPos = true;
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }
    
    /**
     * Set high turn rate for sidewinder mode
     */
    public void setHighTurnRate(boolean high) {
        this.highTurnRate = high;
    }
    
    @Override
    public void tick() {
        super.tick();
        
        lifetime--;
        
        // Expiry removes the missile without exploding. cleanupChunks runs first, so the later
        // call from remove finds nothing left to release.
        if (lifetime <= 0) {
            cleanupChunks();
            discard();
            return;
        }
        
        // Store previous rotation for smooth rendering
        prevYRot = getYRot();
        prevXRot = getXRot();
        
        // Keep chunks loaded; a missile loaded from disk takes up the chunk it was saved in
        if (!level().isClientSide()) {
            // Runs before steering, so a missile just loaded from disk, whose lastForcedChunk is
            // null, forces its chunk on its first tick.
            updateChunkLoading();
        }
        
        // Target tracking logic (server-side only)
        if (!level().isClientSide()) {
            Vec3 targetPos = null;
            
            // Try to get target entity position
            if (targetEntityId != -1) {
                Entity target = level().getEntity(targetEntityId);
                if (target != null && target.isAlive()) {
                    // Aims at mid-height: a 1.8-tall entity standing at y 64 gives an aim point at
                    // y 64.9.
                    targetPos = target.position().add(0, target.getBbHeight() / 2.0f, 0);
                }
            }
            
            // Fall back to fixed position
            if (targetPos == null && hasTargetPos) {
                // Offsets to the block centre, so a stored (10, 64, -3) is aimed at (10.5, 64.5,
                // -2.5).
                targetPos = new Vec3(targetX + 0.5, targetY + 0.5, targetZ + 0.5);
            }
            
            // Apply homing if we have a target
            if (targetPos != null) {
                Vec3 currentVel = getDeltaMovement();
                Vec3 toTarget = targetPos.subtract(position()).normalize();
                Vec3 currentDir = currentVel.normalize();
                
                // Example: heading (1, 0, 0), target direction (0, 0, 1) and rate 0.15 blend to
                // (0.85, 0, 0.15). Normalised and scaled to 2.5, that is about (2.46, 0, 0.43), a
                // turn of roughly 10 degrees this tick.
                float turnRate = highTurnRate ? SIDEWINDER_TURN_RATE : TURN_RATE;
                
                // Lerp toward target direction
                double newDx = currentDir.x + (toTarget.x - currentDir.x) * turnRate;
                double newDy = currentDir.y + (toTarget.y - currentDir.y) * turnRate;
                double newDz = currentDir.z + (toTarget.z - currentDir.z) * turnRate;
                
                // Normalize and maintain speed
                Vec3 newDir = new Vec3(newDx, newDy, newDz).normalize();
                // Speed is reset to MISSILE_SPEED on every homing tick, so only the direction
                // changes.
                setDeltaMovement(newDir.scale(MISSILE_SPEED));
            }
        }
        
        // The swept test uses the velocity just set by homing, so it covers exactly the move made
        // below.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            if (this.isRemoved()) return;
        }
        
        // Because this runs only after a miss, a single tick takes at most one of the two hit
        // paths.
        if (hitResult.getType() == HitResult.Type.MISS) {
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                this.onHitEntity(insideHit);
                if (this.isRemoved()) return;
            }
        }
        
        Vec3 vel = getDeltaMovement();
        // A hit that removes the missile has already returned above, so it explodes where this
        // tick began, not where the move would end.
        setPos(getX() + vel.x, getY() + vel.y, getZ() + vel.z);
        // The chunk just entered is forced at once, so the missile keeps ticking there and is
        // saved in the chunk it holds
        if (!level().isClientSide()) updateChunkLoading();
        
        // Update rotation to face velocity direction
        double hDist = vel.horizontalDistance();
        // Skipped on a near-vertical path, where yaw is undefined; the last yaw and pitch stay in
        // place.
        if (hDist > 0.001) {
            setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            // Pitch is positive while climbing: velocity (0, 1, 1) gives 45 degrees.
            setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }
        
        // Trail particles
        if (level().isClientSide()) {
            Vec3 pos = position();
            // Flame and smoke spawn a little behind the missile along its velocity; the smoke gets
            // small random jitter and drifts opposite to travel.
            level().addParticle(ParticleTypes.FLAME, pos.x - vel.x * 0.05, pos.y - vel.y * 0.05, pos.z - vel.z * 0.05, 0, 0, 0);
            level().addParticle(ParticleTypes.SMOKE, pos.x - vel.x * 0.1 + random.nextGaussian() * 0.02, pos.y - vel.y * 0.1 + random.nextGaussian() * 0.02, pos.z - vel.z * 0.1 + random.nextGaussian() * 0.02, -vel.x * 0.01, -vel.y * 0.01, -vel.z * 0.01);
        }
    }
    
    @Override
    protected void onHitEntity(EntityHitResult result) {
        if (hasHit) return;
        hasHit = true;
        
        Entity target = result.getEntity();
        // The struck entity takes the full damage as explosion damage credited to the owner, and
        // the blast below then adds its own area damage.
        target.hurt(level().damageSources().explosion(this, getOwner()), damage);
        createMissileExplosion();
        cleanupChunks();
        discard();
    }
    
    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasHit) return;
        hasHit = true;
        createMissileExplosion();
        cleanupChunks();
        discard();
    }
    
    private void createMissileExplosion() {
        if (level().isClientSide()) return;
        
        Vec3 pos = position();
        // The TNT interaction mode lets this blast break blocks, on top of its entity damage.
        level().explode(this, pos.x, pos.y, pos.z, explosionRadius, Level.ExplosionInteraction.TNT);
        
        level().playSound(null, pos.x, pos.y, pos.z, SoundEvents.GENERIC_EXPLODE.value(), 
            SoundSource.BLOCKS, 6.0f, 0.5f);
        
        if (level() instanceof ServerLevel serverLevel) {
            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE, 
                    pos.x + random.nextGaussian() * 3.0, 
                    pos.y + random.nextGaussian() * 2.0, 
                    pos.z + random.nextGaussian() * 3.0, 
                    2, 0.3, 0.5, 0.3, 0.04);
            }
            for (int i = 0; i < 10; i++) {
                serverLevel.sendParticles(ParticleTypes.FLAME, 
                    pos.x + random.nextGaussian() * 2.0, 
                    pos.y + random.nextGaussian() * 1.5, 
                    pos.z + random.nextGaussian() * 2.0, 
                    2, 0.2, 0.2, 0.2, 0.06);
            }
        }
    }
    
    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only the owner is excluded here. When there is no owner, the comparison is against null
        // and excludes nothing.
        return entity != this.getOwner() && super.canHitEntity(entity);
    }
    
    private void updateChunkLoading() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        
        // Example: moving from chunk (3, 5) into (4, 5) unforces (3, 5) and forces (4, 5); later
        // ticks spent inside (4, 5) make no calls.
        ChunkPos currentChunk = new ChunkPos(BlockPos.containing(position()));
        if (lastForcedChunk != null && !lastForcedChunk.equals(currentChunk)) {
            serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
        }
        // equals(null) is false, so the first call, made while nothing is forced yet, forces the
        // current chunk.
        if (!currentChunk.equals(lastForcedChunk)) {
            serverLevel.setChunkForced(currentChunk.x, currentChunk.z, true);
            lastForcedChunk = currentChunk;
        }
    }
    
    @Override
    public void remove(Entity.RemovalReason reason) {
        // Removals made through remove release the forced chunk here, whatever the reason.
        cleanupChunks();
        super.remove(reason);
    }
    
    private void cleanupChunks() {
        if (!(level() instanceof ServerLevel serverLevel)) return;
        if (lastForcedChunk != null) {
            serverLevel.setChunkForced(lastForcedChunk.x, lastForcedChunk.z, false);
            lastForcedChunk = null;
        }
    }
    
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        return distance < 512.0 * 512.0;
    }
    
    public float getPrevYRot() { return prevYRot; }
    public float getPrevXRot() { return prevXRot; }
    
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Each key is read only if present, so an absent key keeps the field's default.
        if (tag.contains("Damage")) damage = tag.getFloat("Damage");
        if (tag.contains("Lifetime")) lifetime = tag.getInt("Lifetime");
        if (tag.contains("ExplosionRadius")) explosionRadius = tag.getInt("ExplosionRadius");
        if (tag.contains("TargetEntityId")) targetEntityId = tag.getInt("TargetEntityId");
        if (tag.contains("HasTargetPos")) hasTargetPos = tag.getBoolean("HasTargetPos");
        if (tag.contains("TargetX")) targetX = tag.getDouble("TargetX");
        if (tag.contains("TargetY")) targetY = tag.getDouble("TargetY");
        if (tag.contains("TargetZ")) targetZ = tag.getDouble("TargetZ");
        if (tag.contains("HighTurnRate")) highTurnRate = tag.getBoolean("HighTurnRate");
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // lastForcedChunk is not written; updateChunkLoading rebuilds it after loading.
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("ExplosionRadius", explosionRadius);
        tag.putInt("TargetEntityId", targetEntityId);
        tag.putBoolean("HasTargetPos", hasTargetPos);
        tag.putDouble("TargetX", targetX);
        tag.putDouble("TargetY", targetY);
        tag.putDouble("TargetZ", targetZ);
        tag.putBoolean("HighTurnRate", highTurnRate);
    }
}
