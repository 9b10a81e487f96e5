/*
 * A falling bomb projectile that moves itself each tick under fixed gravity and drag, detonates at
 * its first block or entity contact, and is discarded unexploded once its lifetime runs out. On
 * the server, detonation runs in a fixed order: vanilla explosions, sounds, a mushroom-cloud
 * packet, random block removal with delayed drops, falloff damage to nearby entities, random
 * surface fires registered with FireRegistry, then particle bursts. The hasExploded flag keeps
 * both hit callbacks from detonating twice. Damage, both radii and the remaining lifetime are
 * written to and read from save data.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.city.FireRegistry;
import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.net.s2c.MushroomCloudS2C;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.DeferredItemSpawner;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Napalm Bomb Entity
 * 
 * A falling bomb that creates a large explosion
 * and spreads napalm fire around the impact point.
 */
public class NapalmBombEntity extends Projectile {
    
    /**
     * Full configured damage; entities receive at most half of it, at the blast center (120 gives
     * 60).
     */
    private float damage;
    private int explosionRadius;
    /**
     * Horizontal radius in blocks of the disc where fire may be placed; independent of
     * explosionRadius.
     */
    private int fireRadius;
    /**
     * Counted down once per tick; at zero the bomb is discarded without exploding. It is saved, so
     * a reloaded bomb keeps its remaining time.
     */
    private int lifetime = 400; // 20 seconds max
    /**
     * Set before the explosion runs so that a later hit callback in the same or a following tick
     * does nothing; it is not saved.
     */
    private boolean hasExploded = false;
    
    // Interpolation
    private float prevYRot = 0.0F;
    /**
     * Both previous rotations are captured at the start of each tick, before the new heading is
     * computed, and exposed through the getters below.
     */
    private float prevXRot = 0.0F;
    
    /**
     * Each config value is read in its own try block, so a failure reading one falls back only for
     * that field and the others still come from config.
     */
    public NapalmBombEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false; // Physics ON
        // Read damage from config with fallback
        try {
            this.damage = IVConfig.NAPALM_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 120.0F; // Fallback default
        }
        // Read explosion radius from config with fallback
        try {
            this.explosionRadius = IVConfig.NAPALM_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 12; // Fallback default
        }
        // Read fire radius from config with fallback
        try {
            this.fireRadius = IVConfig.NAPALM_FIRE_RADIUS.get();
        } catch (Exception e) {
            this.fireRadius = 48; // Fallback default
        }
    }
    
    /**
     * Uses the registered bomb type; unlike the other constructor it leaves noPhysics at whatever
     * the superclass sets.
     */
    public NapalmBombEntity(Level level) {
        super(ModEntities.NAPALM_BOMB.get(), level);
        try {
            this.damage = IVConfig.NAPALM_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 120.0F;
        }
        try {
            this.explosionRadius = IVConfig.NAPALM_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 12;
        }
        try {
            this.fireRadius = IVConfig.NAPALM_FIRE_RADIUS.get();
        } catch (Exception e) {
            this.fireRadius = 48;
        }
    }
    
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // No synced data needed
    }
    
    @Override
    public void tick() {
        super.tick();
        
        // Lifetime check
        lifetime--;
        // Checked before any movement or hit test, so the tick that reaches zero neither moves nor
        // detonates.
        if (lifetime <= 0) {
            discard();
            return;
        }
        
        // Save previous rotation for smooth interpolation
        prevYRot = getYRot();
        prevXRot = getXRot();
        
        // Apply gravity manually (bomb should fall)
        Vec3 vel = getDeltaMovement();
        // Gravity is added before drag. From rest, one tick gives vy = -0.045 × 0.995 ≈ -0.0448;
        // horizontal speed loses 1% per tick and vertical 0.5%.
        vel = vel.add(0, -0.045, 0); // Gravity
        vel = new Vec3(vel.x * 0.99, vel.y * 0.995, vel.z * 0.99); // Air drag
        setDeltaMovement(vel);
        
        // The hit test sweeps along this tick's velocity from the current position, before the
        // bomb is moved, so contact is found before it passes through a block.
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            // onHit may discard the bomb; returning stops it from moving or spawning particles
            // after detonation.
            if (isRemoved()) return;
        }
        
        // Check if inside entity AABB
        if (hitResult.getType() == HitResult.Type.MISS) {
            // Only used when the sweep missed: catches an entity the bomb already overlaps, and a
            // non-null result is handled as an entity hit.
            EntityHitResult insideHit = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            if (insideHit != null) {
                onHitEntity(insideHit);
                if (isRemoved()) return;
            }
        }
        
        // Apply velocity every tick
        double newX = getX() + vel.x;
        double newY = getY() + vel.y;
        double newZ = getZ() + vel.z;
        setPos(newX, newY, newZ);
        
        double hDist = vel.horizontalDistance();
        // Heading is only updated when there is real horizontal motion, so a near-vertical drop
        // keeps its last yaw instead of an atan2 of almost zero values. Pitch is atan2(vy,
        // horizontal), negative while falling.
        if (hDist > 0.001) {
            setYRot((float)Math.toDegrees(Math.atan2(vel.x, vel.z)));
            setXRot((float)Math.toDegrees(Math.atan2(vel.y, hDist)));
        }

        
        // Trail particles
        if (level().isClientSide()) {
            // Client-only smoke placed a tenth of a velocity step behind the bomb, giving a trail
            // along its path.
            level().addParticle(ParticleTypes.SMOKE,
                getX() - vel.x * 0.1,
                getY() - vel.y * 0.1,
                getZ() - vel.z * 0.1,
                0, 0.02, 0);
        }
    }
    
    @Override
    protected void onHitEntity(EntityHitResult result) {
        // Same single-detonation guard as onHitBlock; the flag is shared, so only the first
        // contact of either kind counts.
        if (hasExploded) return;
        hasExploded = true;

        // Create napalm explosion
        createNapalmExplosion();

        // Remove the bomb
        discard();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        if (hasExploded) return;
        hasExploded = true;

        // Create napalm explosion
        createNapalmExplosion();

        // Remove the bomb
        discard();
    }
    
    private void createNapalmExplosion() {
        // On the client this returns at once, but the caller has already set hasExploded and still
        // discards the bomb.
        if (level().isClientSide()) return;
        
        Vec3 pos = position();
        BlockPos impactPos = BlockPos.containing(pos);
        
        // === USE VANILLA MINECRAFT EXPLOSION ===
        // Main explosion plus four smaller ones around it
        float mainPower = 6.0F;
        // One power-6 blast with the bomb as source, then four power-4 blasts with no source, 4
        // blocks out along ±x and ±z and 1 block higher.
        level().explode(this, pos.x, pos.y, pos.z, mainPower, Level.ExplosionInteraction.TNT);
        level().explode(null, pos.x + 4.0, pos.y + 1.0, pos.z, 4.0F, Level.ExplosionInteraction.TNT);
        level().explode(null, pos.x - 4.0, pos.y + 1.0, pos.z, 4.0F, Level.ExplosionInteraction.TNT);
        level().explode(null, pos.x, pos.y + 1.0, pos.z + 4.0, 4.0F, Level.ExplosionInteraction.TNT);
        level().explode(null, pos.x, pos.y + 1.0, pos.z - 4.0, 4.0F, Level.ExplosionInteraction.TNT);
        
        // === SOUNDS ===
        // Explosion sound
        level().playSound(null, pos.x, pos.y, pos.z, 
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 10.0F, 0.3F);
        
        // A second, louder-pitched copy of the explosion sound on another sound source layered
        // over the first.
        level().playSound(null, pos.x, pos.y, pos.z, 
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 8.0F, 0.5F);
        
        // === MUSHROOM CLOUD EFFECT (Client-side) ===
        if (level() instanceof ServerLevel serverLevel) {
            // Mushroom cloud scale grows with the explosion radius
            float cloudScale = 1.5F + (explosionRadius / 20.0F);
            
            // Send mushroom cloud to all clients nearby (500 block radius)
            PacketDistributor.sendToPlayersNear(
                serverLevel, null, pos.x, pos.y, pos.z, 500.0,
                new MushroomCloudS2C(pos.x, pos.y, pos.z, cloudScale));
            
            // Blocks are removed before fire is spread, so the heightmap used for fire placement
            // already reflects the crater. Cloud scale example: explosionRadius 12 gives 1.5 +
            // 12/20 = 2.1.
            destroyBlocks(impactPos, serverLevel);
            
            damageNearbyEntities(pos);
            
            // === SPREAD NAPALM FIRE ===
            spreadNapalmFire(impactPos, serverLevel);
            
            // Extra particles on server side as well
            spawnNapalmParticles(pos, serverLevel);
        }
    }
    
    /**
     * Destroy blocks based on radius
     * Destruction chance decreases with distance AND block hardness
     * Harder blocks are harder to destroy, especially at distance
     * Drops are deferred to prevent duplication
     */
    private void destroyBlocks(BlockPos center, ServerLevel serverLevel) {
        // Scans a cube of side 2r+1 and keeps only offsets inside the sphere; r = 12 means 15,625
        // positions checked.
        int radius = explosionRadius;

        // Duplication prevention: defer drops 60 ticks (3 seconds)
        long currentTick = serverLevel.getServer().getTickCount();
        // Drops are not spawned now but queued to appear 60 server ticks later.
        long spawnAfter = currentTick + 60L;
        DeferredItemSpawner spawner = DeferredItemSpawner.getInstance();

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius; y <= radius; y++) {
                for (int z = -radius; z <= radius; z++) {
                    BlockPos pos = center.offset(x, y, z);
                    double distance = Math.sqrt(x * x + y * y + z * z);

                    if (distance <= radius) {
                        BlockState state = level().getBlockState(pos);

                        // Air is skipped outright, and blocks in the fixed list are never removed
                        // whatever their hardness.
                        if (!state.isAir() && !isIndestructibleBlock(state)) {
                            // Get block hardness (stone ~1.5, obsidian ~50, bedrock ~-1)
                            float hardness = state.getDestroySpeed(level(), pos);

                            // Skip indestructible (negative hardness like bedrock)
                            if (hardness < 0) continue;

                            // Calculate destruction chance based on distance AND hardness
                            // Distance factor: 1.0 at center, 0.0 at edge
                            float distanceFactor = 1.0F - (float)(distance / (radius + 1));

                            // Hardness factor: lower hardness = easier to destroy
                            // stone (1.5) -> ~0.87, obsidian (50) -> ~0.17
                            float hardnessFactor = 1.0F / (1.0F + hardness * 0.1F);

                            // Combined: both distance AND hardness affect chance
                            // Far + hard blocks = very unlikely
                            // Close + soft blocks = very likely
                            float destructionChance = distanceFactor * hardnessFactor;

                            // Center always destroyed unless very hard
                            if (distance < 1 && hardness < 30.0F) {
                                // Only the impact block itself has distance below 1, since every
                                // other offset is at least 1 away; it is removed for certain if
                                // hardness is under 30.
                                destructionChance = 1.0F;
                            }

                            // Drops are computed from the block state and block entity before
                            // destroyBlock runs with drops off, then each stack is queued for
                            // delayed spawning.
                            if (random.nextFloat() < destructionChance) {
                                // Duplication prevention: get drops BEFORE destroying
                                List<ItemStack> drops = Block.getDrops(
                                    state, serverLevel, pos, level().getBlockEntity(pos));

                                // Destroy without auto-drop
                                level().destroyBlock(pos, false);

                                // Queue deferred spawn
                                for (ItemStack stack : drops) {
                                    spawner.queue(serverLevel, pos, stack, spawnAfter);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Damage entities in napalm radius
     */
    private void damageNearbyEntities(Vec3 center) {
        // Entity reach is twice the block radius (24 for radius 12). The query box grows the
        // bomb's bounding box, and the spherical check below measures from the impact position.
        double radius = explosionRadius * 2;
        List<Entity> entities = level().getEntities(this,
            getBoundingBox().inflate(radius),
            e -> (e instanceof LivingEntity || e instanceof VehicleEntity || e instanceof StarDomeEntity)
                && e.isAlive()
                && e != getOwner());
        
        for (Entity entity : entities) {
            double distance = entity.position().distanceTo(center);
            // Linear falloff: with damage 120 and radius 24, an entity 12 away takes (1 − 0.5) ×
            // 60 = 30.
            if (distance <= radius) {
                // Damage falls off linearly with distance
                float explosionDamage = (float)((1.0 - distance / radius) * (damage * 0.5F));
                // Bomb is the direct source, owner the attacker
                entity.hurt(damageSources().explosion(this, getOwner()), explosionDamage);
                
                // Knockback
                if (entity instanceof LivingEntity) {
                    // Only living entities are pushed: 3 blocks per tick horizontally away from
                    // the impact plus a fixed 0.6 upward, added to their current motion.
                    Vec3 knockback = entity.position().subtract(center).normalize().scale(3.0);
                    entity.setDeltaMovement(entity.getDeltaMovement().add(knockback.x, 0.6, knockback.z));
                }
            }
        }
    }
    
    /**
     * Spread napalm fire around the impact point
     */
    private void spreadNapalmFire(BlockPos center, ServerLevel serverLevel) {
        // The registry may be null; fires are still placed then, just not registered.
        FireRegistry fireRegistry = FireRegistry.get(serverLevel);
        long currentTick = serverLevel.getServer().getTickCount();
        
        // Scans a square of columns and keeps those inside the disc; fireRadius 48 gives 97 × 97
        // columns.
        for (int x = -fireRadius; x <= fireRadius; x++) {
            for (int z = -fireRadius; z <= fireRadius; z++) {
                double dist2D = Math.sqrt(x * x + z * z);
                if (dist2D > fireRadius) continue;
                
                // Quadratic falloff for more concentrated fires
                float prob = (float)(1.0 - (dist2D / fireRadius));
                // Squaring concentrates fire: at half the radius the chance is 0.25, and at 40 of
                // 48 it is about 0.028, which the floor below raises to 0.05.
                prob = prob * prob; // Quadratic - more fire near center
                prob = Math.max(prob, 0.05F); // Minimum 5%
                
                // A column is skipped when the roll exceeds the chance, so lower prob means fewer
                // fires.
                if (random.nextFloat() > prob) continue;
                
                // Single probe for surface
                BlockPos col = new BlockPos(center.getX() + x, center.getY(), center.getZ() + z);
                // The heightmap lookup depends only on x and z; one block below its result is the
                // top motion-blocking block, and firePos is the space above that.
                BlockPos surface = serverLevel.getHeightmapPos(
                    Heightmap.Types.MOTION_BLOCKING, col).below();
                BlockPos firePos = surface.above();
                
                // Quick validation
                if (serverLevel.getBlockState(surface).isAir() || 
                    serverLevel.getBlockState(surface).liquid()) continue;
                // Fire only goes on a solid, non-liquid top block with air above it, so existing
                // blocks are never replaced.
                if (!serverLevel.getBlockState(firePos).isAir()) continue;
                
                // Flag 3 both notifies neighbours and sends the change to clients; each placed
                // fire is registered with the current server tick.
                serverLevel.setBlock(firePos, Blocks.FIRE.defaultBlockState(), 3);
                if (fireRegistry != null) fireRegistry.registerFire(firePos, currentTick);
            }
        }
    }
    
    /**
     * Spawn napalm explosion particles
     */
    private void spawnNapalmParticles(Vec3 pos, ServerLevel serverLevel) {
        int radius = explosionRadius;
        // Spread of the ground-level particle groups stops growing past 10 even for larger
        // explosion radii.
        double visualRadius = Math.min(radius, 10); // Cap visual size for performance
        
        // Core explosion - brief initial flash
        for (int i = 0; i < 5; i++) {
            // Each sendParticles call takes a position, a count, per-axis spread and a speed;
            // these flashes use count 1 with no spread.
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                pos.x + random.nextGaussian() * 3,
                pos.y + random.nextDouble() * 3,
                pos.z + random.nextGaussian() * 3,
                1, 0, 0, 0, 0);
        }
        
        // Smoke cloud
        for (int i = 0; i < 50; i++) {
            double ox = random.nextGaussian() * visualRadius * 0.5;
            double oz = random.nextGaussian() * visualRadius * 0.5;
            double oy = random.nextDouble() * 5.0;
            serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                pos.x + ox, pos.y + oy, pos.z + oz,
                3, 2.0, 3.0, 2.0, 0.06);
        }
        
        // Fire particles
        for (int i = 0; i < 30; i++) {
            double ox = random.nextGaussian() * visualRadius * 0.4;
            double oy = random.nextGaussian() * 3.0;
            double oz = random.nextGaussian() * visualRadius * 0.4;
            // The absolute vertical offset keeps every flame at or above the impact height.
            serverLevel.sendParticles(ParticleTypes.FLAME,
                pos.x + ox, pos.y + Math.abs(oy), pos.z + oz,
                2, 1.0, 1.0, 1.0, 0.08);
        }
        
        // Molten lava
        for (int i = 0; i < 20; i++) {
            double ox = random.nextGaussian() * visualRadius * 0.5;
            double oz = random.nextGaussian() * visualRadius * 0.5;
            serverLevel.sendParticles(ParticleTypes.LAVA,
                pos.x + ox, pos.y + 0.5, pos.z + oz,
                2, 1.0, 0.3, 1.0, 0);
        }
        
        // Mushroom cloud stem
        for (int i = 0; i < 15; i++) {
            double ox = random.nextGaussian() * 2;
            double oz = random.nextGaussian() * 2;
            double oy = random.nextDouble() * 20;
            serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                pos.x + ox, pos.y + oy, pos.z + oz,
                2, 0.5, 4.0, 0.5, 0.03);
        }
        
        // Explosion burst
        for (int i = 0; i < 10; i++) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION,
                pos.x + random.nextGaussian() * 5,
                pos.y + random.nextDouble() * 4,
                pos.z + random.nextGaussian() * 5,
                1, 0, 0, 0, 0);
        }
    }
    
    /**
     * Check if block is indestructible
     */
    private boolean isIndestructibleBlock(BlockState state) {
        // Obsidian - cannot destroy with explosions
        if (state.getBlock() == Blocks.OBSIDIAN) return true;
        // Checked before hardness, so these blocks are excluded even where their hardness would
        // pass the roll.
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
        // The owner can never be hit, so a bomb released from inside or near its owner does not
        // detonate on it.
        return entity != getOwner() && super.canHitEntity(entity);
    }
    
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // Render beyond vanilla limits (256 blocks)
        return distance < 65536.0;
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
        // Each key is read only if present, so an older or partial tag keeps the values set in the
        // constructor.
        if (tag.contains("Damage")) damage = tag.getFloat("Damage");
        if (tag.contains("Lifetime")) lifetime = tag.getInt("Lifetime");
        if (tag.contains("ExplosionRadius")) explosionRadius = tag.getInt("ExplosionRadius");
        if (tag.contains("FireRadius")) fireRadius = tag.getInt("FireRadius");
    }
    
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Rotation and hasExploded are not saved; a reloaded bomb starts with a cleared explosion
        // flag.
        tag.putFloat("Damage", damage);
        tag.putInt("Lifetime", lifetime);
        tag.putInt("ExplosionRadius", explosionRadius);
        tag.putInt("FireRadius", fireRadius);
    }
}
