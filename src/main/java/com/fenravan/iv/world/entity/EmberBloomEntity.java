/*
 * Flies a heavy warhead under its own gravity and drag, moving it by hand each tick and checking
 * the swept path for block or entity hits. The first hit sets a one-shot flag and discards the
 * entity; on the server it also sets off a TNT-interaction explosion, two sounds, a mushroom-cloud
 * packet to nearby players, a random field of fire blocks registered with the fire registry, and
 * bursts of particles. Damage, explosion radius and fire radius are read from config when the
 * entity is built, and are saved and restored along with the remaining lifetime.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.ModEntities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Ember Bloom - Napalm Warhead Projectile
 * Simplified physics - just gravity and drag
 */
public class EmberBloomEntity extends Projectile {
    
    private float damage;
    /**
     * Ticks left before the projectile discards itself without exploding. It drops by one at the
     * start of each tick, so a fresh projectile lasts 400 ticks, and the remaining count survives
     * save and reload.
     */
    private int lifetime = 400;
    /**
     * Guards both hit handlers, so a projectile that reports hits through more than one path still
     * explodes only once.
     */
    private boolean hasExploded = false;
    private int explosionRadius; // Hot explosion radius (configurable)
    private int fireRadius; // Burning area radius (configurable)
    
    // Previous rotation, kept for render interpolation
    private float prevYRot = 0f;
    private float prevXRot = 0f;
    
    /**
     * Used by the entity type factory. Each config value is read on its own, and if reading it
     * throws, only that value falls back, to 120 damage, radius 12 or fire radius 48.
     */
    public EmberBloomEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
        try {
            this.damage = IVConfig.EMBER_BLOOM_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 120.0f; // Fallback
        }
        try {
            this.explosionRadius = IVConfig.EMBER_BLOOM_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 12; // Fallback
        }
        try {
            this.fireRadius = IVConfig.EMBER_BLOOM_FIRE_RADIUS.get();
        } catch (Exception e) {
            this.fireRadius = 48; // Fallback
        }
    }
    
    /**
     * Looks up the registered entity type itself and applies the same config-or-fallback values as
     * the factory constructor.
     */
    public EmberBloomEntity(Level level) {
        super(ModEntities.EMBER_BLOOM.get(), level);
        try {
            this.damage = IVConfig.EMBER_BLOOM_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 120.0f; // Fallback
        }
        try {
            this.explosionRadius = IVConfig.EMBER_BLOOM_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 12; // Fallback
        }
        try {
            this.fireRadius = IVConfig.EMBER_BLOOM_FIRE_RADIUS.get();
        } catch (Exception e) {
            this.fireRadius = 48; // Fallback
        }
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data needed
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // Lifetime is checked before any physics, so an expired projectile vanishes with no
        // explosion.
        this.lifetime--;
        if (this.lifetime <= 0) {
            this.discard();
            return;
        }
        
        // Update rotation tracking
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();
        
        // Apply simple physics: gravity and drag
        Vec3 vel = this.getDeltaMovement();
        // Gravity is added before drag, and this updated velocity is both what the hit check
        // sweeps along and what moves the entity. Starting from (1, 0, 0), one tick gives (0.99,
        // -0.044775, 0), and the fall speed settles near -8.955 per tick, where the 0.045 pull
        // equals the 0.5% drag loss.
        vel = vel.add(0, -0.045, 0); // Gravity
        vel = new Vec3(vel.x * 0.99, vel.y * 0.995, vel.z * 0.99); // Drag
        this.setDeltaMovement(vel);
        
        // Check for collisions using both methods
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        
        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            // An explosion discards the entity, so stop here rather than moving a removed
            // projectile.
            if (this.isRemoved()) return;
        }
        
        // Only when the sweep finds nothing is ProjectileHitHelper asked for an entity hit, and a
        // non-null result goes straight to onHitEntity.
        if (hitResult.getType() == HitResult.Type.MISS) {
            EntityHitResult entityHitResult = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (entityHitResult != null) {
                this.onHitEntity(entityHitResult);
                if (this.isRemoved()) return;
            }
        }
        
        // Update position
        double newX = this.getX() + vel.x;
        double newY = this.getY() + vel.y;
        double newZ = this.getZ() + vel.z;
        this.setPos(newX, newY, newZ);
        
        // Update rotation based on velocity
        double hDist = vel.horizontalDistance();
        // Rotation is left alone while motion is nearly vertical, since yaw from a near-zero
        // horizontal vector would swing at random. Yaw is atan2(x, z), so motion along +z gives 0
        // degrees and along +x gives 90; pitch is positive while climbing.
        if (hDist > 0.001) {
            this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
            this.setXRot((float) Math.toDegrees(Math.atan2(vel.y, hDist)));
        }
        
        // Smoke trail behind missile
        if (this.level().isClientSide()) {
            // Client only: one smoke puff a tenth of a velocity step behind the new position.
            this.level().addParticle(
                net.minecraft.core.particles.ParticleTypes.SMOKE,
                this.getX() - vel.x * 0.1,
                this.getY() - vel.y * 0.1,
                this.getZ() - vel.z * 0.1,
                0, 0.02, 0
            );
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Direct hit on entity - explode immediately
        if (this.hasExploded) {
            return;
        }
        // Set before exploding, so a later hit in the same tick or through the other handler is
        // ignored. The discard runs on both sides, while the explosion itself happens only on the
        // server.
        this.hasExploded = true;
        createNapalmExplosion();
        this.discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        // Missiles explode on block impact
        if (this.hasExploded) {
            return;
        }
        
        this.hasExploded = true;
        createNapalmExplosion();
        this.discard();
    }
    
    private void createNapalmExplosion() {
        // On the client nothing happens here, and world changes, sounds and packets are left to
        // the server; the caller still discards the client copy.
        if (this.level().isClientSide()) {
            return;
        }
        
        Vec3 pos = this.position();
        // Block position of the impact, used as the centre of the fire spread.
        net.minecraft.core.BlockPos impactPos = net.minecraft.core.BlockPos.containing(pos);
        
        // TNT-style explosion sized by the configured explosion radius
        this.level().explode(this, pos.x, pos.y, pos.z, explosionRadius, Level.ExplosionInteraction.TNT);
        
        // Massive, long-range sound
        this.level().playSound(null, pos.x, pos.y, pos.z, 
            net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
            net.minecraft.sounds.SoundSource.BLOCKS, 10.0F, 0.3F);
        
        // Two layered explosion sounds in different categories, with volume above 1 for a long
        // hearing range and a low pitch for a deeper boom.
        this.level().playSound(null, pos.x, pos.y, pos.z, 
            net.minecraft.sounds.SoundEvents.GENERIC_EXPLODE.value(),
            net.minecraft.sounds.SoundSource.HOSTILE, 8.0F, 0.5F);
        
        if (this.level() instanceof ServerLevel serverLevel) {
            // Mushroom cloud - MASSIVE packet radius
            float cloudScale = 1.5f + explosionRadius / 20.0f;
            // Cloud scale grows with the explosion radius: radius 12 gives 1.5 + 0.6 = 2.1, and
            // radius 20 gives 2.5. The packet goes to every player within 500 blocks, and the null
            // argument leaves no player out.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersNear(
                serverLevel, null,
                pos.x, pos.y, pos.z,
                500.0, // Visible from 500 blocks away
                new com.fenravan.iv.net.s2c.MushroomCloudS2C(
                    pos.x, pos.y, pos.z, cloudScale
                )
            );
            
            // Napalm fire spread across the fire radius
            this.spreadNapalmFire(impactPos, serverLevel);
            
            // Explosion particles - BIG
            this.spawnNapalmParticles(pos, serverLevel);
        }
    }
    
    /**
     * Walks every column in the square around the impact but keeps only those inside the circle of
     * fireRadius. Each kept column gets a distance-weighted roll, and a fire block is placed on
     * its surface when the ground is neither air nor liquid and has air above.
     */
    private void spreadNapalmFire(net.minecraft.core.BlockPos center, ServerLevel serverLevel) {
        com.fenravan.iv.city.FireRegistry fireRegistry = 
            com.fenravan.iv.city.FireRegistry.get(serverLevel);
        // Server tick at the moment of impact, stored with every fire this explosion registers.
        long currentTick = serverLevel.getServer().getTickCount();
        
        // Spawn fire across the whole fire radius
        for (int x = -fireRadius; x <= fireRadius; x++) {
            for (int z = -fireRadius; z <= fireRadius; z++) {
                // Circular distance
                double dist2D = Math.sqrt(x * x + z * z);
                if (dist2D > fireRadius) continue;
                
                // Probability based on distance from center (more fire closer to center)
                // BUT still MASSIVE coverage across the entire zone
                float prob = (float)(1.0 - (dist2D / fireRadius));
                prob = prob * prob; // Square it for more centralized fire
                prob = Math.max(prob, 0.05f); // But at least 5% everywhere in the zone
                
                // nextFloat is in [0, 1), so a probability of 1 always passes.
                if (this.random.nextFloat() > prob) continue;
                
                // Find ground level
                net.minecraft.core.BlockPos col = new net.minecraft.core.BlockPos(
                    center.getX() + x, center.getY(), center.getZ() + z);
                // MOTION_BLOCKING gives the first column position above the blocking ground, so
                // the ground block itself is the one below it.
                net.minecraft.core.BlockPos surface = serverLevel.getHeightmapPos(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, col).below();
                // Fire goes in the first position above the ground block, which is the heightmap
                // position itself.
                net.minecraft.core.BlockPos firePos = surface.above();
                
                // Place fire on solid, non-liquid ground with air above
                if (!serverLevel.getBlockState(surface).isAir() && 
                    !serverLevel.getBlockState(surface).liquid() &&
                    serverLevel.getBlockState(firePos).isAir()) {
                    
                    // Flag 3 both updates neighbours and sends the change to clients.
                    serverLevel.setBlock(firePos, net.minecraft.world.level.block.Blocks.FIRE.defaultBlockState(), 3);
                    
                    // Register with FireRegistry
                    if (fireRegistry != null) {
                        // Skipped when the registry lookup returned null; the fire block is still
                        // placed.
                        fireRegistry.registerFire(firePos, currentTick);
                    }
                }
            }
        }
    }
    
    /**
     * All bursts are sent from the server so nearby clients see the same effect. Smoke, flames and
     * lava spread with visualRadius, capped at 10, so bigger explosions do not scatter them wider;
     * the flash, column and edge bursts use fixed spreads.
     */
    private void spawnNapalmParticles(Vec3 pos, ServerLevel serverLevel) {
        // MASSIVE explosion particles - dynamic based on radius!
        double visualRadius = Math.min(explosionRadius, 10); // Cap at 10 for visuals
        
        // Initial explosion flash
        for (int i = 0; i < 5; i++) {
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER,
                pos.x + this.random.nextGaussian() * 3,
                pos.y + this.random.nextDouble() * 3,
                pos.z + this.random.nextGaussian() * 3,
                1, 0, 0, 0, 0
            );
        }
        
        // Massive smoke cloud
        for (int i = 0; i < 50; i++) {
            double ox = this.random.nextGaussian() * visualRadius * 0.5;
            double oz = this.random.nextGaussian() * visualRadius * 0.5;
            double oy = this.random.nextDouble() * 5;
            // Each call spawns 3 particles spread 2 to 3 blocks around the jittered point at speed
            // 0.06, so 50 calls give 150 smoke particles.
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.LARGE_SMOKE,
                pos.x + ox, pos.y + oy, pos.z + oz,
                3, 2, 3, 2, 0.06
            );
        }
        
        // Fire particles everywhere
        for (int i = 0; i < 30; i++) {
            double ox = this.random.nextGaussian() * visualRadius * 0.4;
            double oy = this.random.nextGaussian() * 3;
            double oz = this.random.nextGaussian() * visualRadius * 0.4;
            // The absolute vertical offset keeps flames at or above the impact height.
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.FLAME,
                pos.x + ox, pos.y + Math.abs(oy), pos.z + oz,
                2, 1, 1, 1, 0.08
            );
        }
        
        // Lava drips
        for (int i = 0; i < 20; i++) {
            double ox = this.random.nextGaussian() * visualRadius * 0.5;
            double oz = this.random.nextGaussian() * visualRadius * 0.5;
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.LAVA,
                pos.x + ox, pos.y + 0.5, pos.z + oz,
                2, 1, 0.3, 1, 0
            );
        }
        
        // Mushroom cloud column
        for (int i = 0; i < 15; i++) {
            double ox = this.random.nextGaussian() * 2;
            double oz = this.random.nextGaussian() * 2;
            double oy = this.random.nextDouble() * 20;
            // The column reaches up to 20 blocks with a vertical spread of 4, whatever the
            // explosion radius.
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                pos.x + ox, pos.y + oy, pos.z + oz,
                2, 0.5, 4, 0.5, 0.03
            );
        }
        
        // Explosion particles at edges
        for (int i = 0; i < 10; i++) {
            serverLevel.sendParticles(
                net.minecraft.core.particles.ParticleTypes.EXPLOSION,
                pos.x + this.random.nextGaussian() * 5,
                pos.y + this.random.nextDouble() * 4,
                pos.z + this.random.nextGaussian() * 5,
                1, 0, 0, 0, 0
            );
        }
    }
    
    /**
     * Returns true for the fifteen listed blocks, compared by block identity, and false for every
     * other block.
     */
    private boolean isIndestructibleBlock(BlockState state) {
        if (state.getBlock() == Blocks.OBSIDIAN) return true;
        if (state.getBlock() == Blocks.CRYING_OBSIDIAN) return true;
        if (state.getBlock() == Blocks.BEDROCK) return true;
        if (state.getBlock() == Blocks.END_PORTAL_FRAME) return true;
        if (state.getBlock() == Blocks.END_PORTAL) return true;
        if (state.getBlock() == Blocks.END_GATEWAY) return true;
        if (state.getBlock() == Blocks.REINFORCED_DEEPSLATE) return true;
        if (state.getBlock() == Blocks.ANCIENT_DEBRIS) return true;
        if (state.getBlock() == Blocks.RESPAWN_ANCHOR) return true;
        if (state.getBlock() == Blocks.BARRIER) return true;
        if (state.getBlock() == Blocks.STRUCTURE_BLOCK) return true;
        if (state.getBlock() == Blocks.JIGSAW) return true;
        if (state.getBlock() == Blocks.COMMAND_BLOCK) return true;
        if (state.getBlock() == Blocks.CHAIN_COMMAND_BLOCK) return true;
        if (state.getBlock() == Blocks.REPEATING_COMMAND_BLOCK) return true;
        return false;
    }
    
    @Override
    protected boolean canHitEntity(Entity entity) {
        // The owner is excluded on top of the base Projectile rules, so a launcher is not struck
        // by its own warhead.
        return entity != this.getOwner() && super.canHitEntity(entity);
    }
    
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The value is a squared distance, and 65536 is 256 squared, so the projectile stays
        // rendered up to 256 blocks away.
        return distance < 65536;
    }
    
    @Override
    protected void readAdditionalSaveData(CompoundTag nbt) {
        super.readAdditionalSaveData(nbt);
        // Each key is read only if present, so a missing key keeps the config value set in the
        // constructor.
        if (nbt.contains("Damage")) this.damage = nbt.getFloat("Damage");
        if (nbt.contains("Lifetime")) this.lifetime = nbt.getInt("Lifetime");
        if (nbt.contains("ExplosionRadius")) this.explosionRadius = nbt.getInt("ExplosionRadius");
        if (nbt.contains("FireRadius")) this.fireRadius = nbt.getInt("FireRadius");
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag nbt) {
        super.addAdditionalSaveData(nbt);
        // These keys must match those read above; rotation history and the explosion flag are not
        // saved.
        nbt.putFloat("Damage", this.damage);
        nbt.putInt("Lifetime", this.lifetime);
        nbt.putInt("ExplosionRadius", this.explosionRadius);
        nbt.putInt("FireRadius", this.fireRadius);
    }
    
    // Getters for render interpolation
    public float getPrevYRot() { return this.prevYRot; }
    public float getPrevXRot() { return this.prevXRot; }
}
