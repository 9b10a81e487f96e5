/*
 * A gravity-bound artillery projectile. Each tick it counts down its lifetime, checks for hits
 * along its motion vector and then inside its own box, then moves and turns to face its velocity.
 * An entity hit deals direct damage, and knockback for living targets, before the shared explosion
 * routine runs; a block hit goes straight to that routine. On the server, the explosion plays
 * sound, sends particles, damages nearby targets with a falloff and carves a random crater through
 * WarBlockPolicy, then discards the shell. intercepted() is a second way to end, with a smaller
 * burst and no damage or block changes, and hasExploded lets only one of the two ways run.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.damage.WarBlockPolicy;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * 迫击炮弹实体
 * 大型爆炸、高伤害、高速弹道
 */
public class ArtilleryShellEntity extends Projectile {

    /** Tracks the number of active ArtilleryShell entities (server-side) */
    private static final AtomicInteger activeCount = new AtomicInteger(0);

    /**
     * Counts server-side shells that have been built and not yet removed; client copies never
     * change it.
     */
    public static int getActiveCount() {
        return activeCount.get();
    }

    /**
     * Full damage for a direct hit; splash damage in damageNearbyEntities starts at half of this.
     */
    private float damage = 60.0F;
    /**
     * Goes down by one each tick and is saved to NBT; 600 ticks is 30 seconds at 20 ticks per
     * second, and reaching zero discards the shell without an explosion.
     */
    private int lifetime = 600; // 30秒
    /**
     * Set by both createExplosion and intercepted, so a shell ends only once even if several hits
     * reach it in the same tick.
     */
    private boolean hasExploded = false;
    private boolean intercepted = false;

    // 爆炸参数
    private static final int EXPLOSION_RADIUS = 5;
    /**
     * Blocks at or above 1.5 hardness can be cut at most 2 blocks below impact, softer ones 4; the
     * vertical scan also starts 2 blocks above impact.
     */
    private static final int CRATER_DEPTH_STONE = 2;
    private static final int CRATER_DEPTH_DIRT = 4;
    private static final float STONE_HARDNESS_THRESHOLD = 1.5F;

    // 运动状态
    private boolean countedAsActive = false;
    /**
     * Rotation from before this tick's update, read through getPrevYRot and getPrevXRot.
     */
    private float prevYRot = 0;
    private float prevXRot = 0;

    public ArtilleryShellEntity(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
        this.noPhysics = false;
        // Only server instances are counted, and countedAsActive lets remove decrement exactly
        // once for each shell that was counted.
        if (!level.isClientSide()) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    /**
     * Uses the registered shell type and places the shell at the given point; it is counted the
     * same way as the other constructor.
     */
    public ArtilleryShellEntity(Level level, double x, double y, double z) {
        super(ModEntities.ARTILLERY_SHELL.get(), level);
        this.setPos(x, y, z);
        if (!level.isClientSide()) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // The flag is cleared before super.remove, so a second remove call cannot decrement the
        // counter again.
        if (countedAsActive) {
            activeCount.decrementAndGet();
            countedAsActive = false;
        }
        super.remove(reason);
    }

    /**
     * No fields are synced; damage, lifetime and the interception flag live on the server and
     * travel only through NBT.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // 不需要同步数据
    }

    public void setDamage(float damage) {
        this.damage = damage;
    }

    public float getDamage() {
        return damage;
    }

    /**
     * 发射炮弹
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // The direction is normalized so that velocity alone sets speed; scatter is added after
        // that, so the final speed can differ slightly from velocity.
        Vec3 direction = new Vec3(x, y, z).normalize();

        // 添加随机偏差
        if (inaccuracy > 0) {
            // Each axis gets Gaussian noise with standard deviation 0.0075 × inaccuracy, so
            // inaccuracy 2 gives 0.015 per axis.
            direction = direction.add(
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy,
                random.nextGaussian() * 0.0075 * inaccuracy
            );
        }

        setDeltaMovement(direction.scale(velocity));

        double horizontalDist = direction.horizontalDistance();
        // Yaw comes from atan2(x, z) and pitch from atan2(y, horizontal); a direction of (0, 1, 1)
        // gives yaw 0° and pitch +45°.
        setYRot((float) Math.toDegrees(Math.atan2(direction.x, direction.z)));
        setXRot((float) Math.toDegrees(Math.atan2(direction.y, horizontalDist)));

        // The old and current rotations are set equal at launch, in both the vanilla fields and
        // this class's fields.
        this.yRotO = getYRot();
        this.xRotO = getXRot();
        this.prevYRot = getYRot();
        this.prevXRot = getXRot();
    }

    @Override
    public void tick() {
        super.tick();

        lifetime--;
        if (lifetime <= 0) {
            discard();
            return;
        }

        // 优先检测移动路径上的方块和实体交互
        HitResult hitResult = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        // onHit sends the hit to onHitEntity or onHitBlock; both normally discard the shell, and
        // the return then skips movement for a shell that is gone.
        if (hitResult.getType() != HitResult.Type.MISS) {
            onHit(hitResult);
            if (isRemoved()) {
                return;
            }
        }

        // 若未命中方块/实体，再检测 AABB 内的实体。
        if (hitResult.getType() == HitResult.Type.MISS) {
            // 检查当前 AABB 内的实体（未在移动向量上，但已在 AABB 内）
            var hitBox = ProjectileHitHelper.checkInsideEntityAABB(this, this::canHitEntity);
            // This catches targets that already overlap the shell, which the move-vector trace did
            // not report; null means no such target.
            if (hitBox != null) {
                onHitEntity(hitBox);
                if (isRemoved()) {
                    return;
                }
            }
        }

        // Position moves by the velocity from before gravity and drag, so this tick's changes only
        // take effect next tick; vy 0 becomes (0 − 0.035) × 0.998 ≈ −0.0349.
        Vec3 velocity = getDeltaMovement();
        this.prevYRot = getYRot();
        this.prevXRot = getXRot();

        double newX = getX() + velocity.x;
        double newY = getY() + velocity.y;
        double newZ = getZ() + velocity.z;

        // 重力
        velocity = velocity.add(0, -0.035, 0);
        // 空气阻力
        velocity = velocity.scale(0.998);

        setDeltaMovement(velocity);
        setPos(newX, newY, newZ);

        // The nose follows the velocity after gravity, so it tips further down as the shell falls.
        double horizontalDist = velocity.horizontalDistance();
        setYRot((float) Math.toDegrees(Math.atan2(velocity.x, velocity.z)));
        setXRot((float) Math.toDegrees(Math.atan2(velocity.y, horizontalDist)));

        // 粒子尾迹
        spawnTrailParticles();

        // 啸叫声
        if (velocity.y < -0.5 && level().isClientSide && tickCount % 5 == 0) {
            // The whistle plays only on the client, only while falling faster than 0.5 blocks per
            // tick, and only every fifth tick; its pitch grows with fall speed, so vy −1.5 gives
            // 1.2 + 0.3 = 1.5.
            float pitch = 1.2f + (float) (Math.abs(velocity.y) * 0.2);
            level().playLocalSound(
                getX(), getY(), getZ(),
                SoundEvents.FIREWORK_ROCKET_LAUNCH,
                SoundSource.NEUTRAL,
                0.4f, pitch, false
            );
        }
    }

    /**
     * 生成飞行尾迹粒子
     */
    private void spawnTrailParticles() {
        // The trail is drawn only on the client.
        if (!level().isClientSide()) return;

        Vec3 pos = position();
        Vec3 vel = getDeltaMovement();

        // 尾迹烟雾
        for (int i = 0; i < 2; i++) {
            // Two puffs a tick are placed a quarter of a tick's travel behind the shell with
            // slight jitter, and they drift backward at 5% of the velocity.
            double offsetX = -vel.x * 0.25 + random.nextGaussian() * 0.04;
            double offsetY = -vel.y * 0.25 + random.nextGaussian() * 0.04;
            double offsetZ = -vel.z * 0.25 + random.nextGaussian() * 0.04;

            level().addParticle(
                ParticleTypes.CAMPFIRE_COSY_SMOKE,
                pos.x + offsetX, pos.y + offsetY, pos.z + offsetZ,
                -vel.x * 0.05, -vel.y * 0.05, -vel.z * 0.05
            );
        }

        // 偶尔的尾焰
        if (random.nextFloat() < 0.15f) {
            // A flame is added on about 15% of ticks, a little behind the shell.
            level().addParticle(
                ParticleTypes.FLAME,
                pos.x - vel.x * 0.15, pos.y - vel.y * 0.15, pos.z - vel.z * 0.15,
                0, 0, 0
            );
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();

        // A target the owner may not damage makes the shell vanish with no damage and no
        // explosion.
        if (!CombatTargetingUtil.canProjectileDamage(getOwner(), target)) {
            discard();
            return;
        }

        if (target instanceof LivingEntity livingTarget) {
            // Living targets get a horizontal push of 2.5 along the flight line plus a fixed 0.6
            // upward; vehicles and the dome take damage only, and any other entity type takes no
            // direct damage.
            livingTarget.hurt(damageSources().thrown(this, getOwner()), damage);
            Vec3 knockback = getDeltaMovement().normalize().scale(2.5);
            livingTarget.setDeltaMovement(
                livingTarget.getDeltaMovement().add(knockback.x, 0.6, knockback.z)
            );
        } else if (target instanceof VehicleEntity vehicle) {
            vehicle.hurt(damageSources().thrown(this, getOwner()), damage);
        } else if (target instanceof StarDomeEntity ironDome) {
            // 穹顶可以被直接击中
            ironDome.hurt(damageSources().thrown(this, getOwner()), damage);
        }

        // The explosion still follows, so a struck target within range can also take splash
        // damage.
        createExplosion();
    }

    @Override
    protected void onHitBlock(BlockHitResult result) {
        createExplosion();
    }

    /**
     * 创建大型爆炸效果
     */
    private void createExplosion() {
        // A repeat call after the first explosion or an interception returns here, without calling
        // discard.
        if (hasExploded) return;
        hasExploded = true;

        // A client copy just disappears; sound, particles, damage and the crater all happen on the
        // server.
        if (level().isClientSide) {
            discard();
            return;
        }

        Vec3 pos = position();
        // BlockPos.containing floors the position, and the crater is centered on that block.
        BlockPos impactPos = BlockPos.containing(pos);

        // 主爆炸音效
        level().playSound(null,
            impactPos.getX(), impactPos.getY(), impactPos.getZ(),
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.BLOCKS,
            5.0f, 0.5f
        );

        // The particle bursts are only visual; entities are damaged before terrain is removed.
        if (level() instanceof ServerLevel serverLevel) {
            // ===== 主爆炸视觉效果 =====
            // 核心爆炸
            for (int i = 0; i < 2; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.EXPLOSION_EMITTER,
                    pos.x + (random.nextGaussian() * 1.0),
                    pos.y + (random.nextDouble() * 0.8),
                    pos.z + (random.nextGaussian() * 1.0),
                    1, 0, 0, 0, 0
                );
            }

            // 浓烟爆发
            for (int i = 0; i < 50; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.LARGE_SMOKE,
                    pos.x + (random.nextGaussian() * 4.0),
                    pos.y + Math.abs(random.nextGaussian() * 3.0),
                    pos.z + (random.nextGaussian() * 4.0),
                    2, 0.8, 0.8, 0.8, 0.04
                );
            }

            // 火焰扩散
            for (int i = 0; i < 25; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.FLAME,
                    pos.x + (random.nextGaussian() * 2.5),
                    pos.y + Math.abs(random.nextGaussian() * 1.5),
                    pos.z + (random.nextGaussian() * 2.5),
                    2, 0.4, 0.4, 0.4, 0.06
                );
            }

            // 烟雾柱
            for (int i = 0; i < 15; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    pos.x + (random.nextGaussian() * 1.5),
                    pos.y + (random.nextDouble() * 4.0),
                    pos.z + (random.nextGaussian() * 1.5),
                    2, 0.4, 1.5, 0.4, 0.03
                );
            }

            // 信号烟
            serverLevel.sendParticles(
                ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                pos.x, pos.y + 0.5, pos.z,
                10, 1.2, 0.3, 1.2, 0.03
            );

            // 伤害附近实体
            damageNearbyEntities(pos);

            // 爆炸坑效果
            destroyBlocks(impactPos);
        }

        // The shell is discarded even when the level is not a ServerLevel.
        discard();
    }

    /**
     * 被拦截爆炸
     */
    public void intercepted() {
        // A shell that has already exploded or been intercepted ignores further calls.
        if (hasExploded || this.intercepted) {
            return;
        }

        // Setting hasExploded as well means a later hit cannot also run createExplosion, so an
        // interception never damages entities or blocks.
        this.intercepted = true;
        hasExploded = true;

        if (level().isClientSide) {
            discard();
            return;
        }

        Vec3 pos = position();
        level().playSound(null,
            pos.x, pos.y, pos.z,
            SoundEvents.GENERIC_EXPLODE.value(),
            SoundSource.BLOCKS,
            3.0f, 1.2f
        );

        if (level() instanceof ServerLevel serverLevel) {
            // 拦截爆炸效果（较小）
            serverLevel.sendParticles(
                ParticleTypes.EXPLOSION_EMITTER,
                pos.x, pos.y, pos.z,
                1, 0.0, 0.0, 0.0, 0.0
            );

            for (int i = 0; i < 20; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.LARGE_SMOKE,
                    pos.x + random.nextGaussian() * 1.5,
                    pos.y + random.nextGaussian() * 1.5,
                    pos.z + random.nextGaussian() * 1.5,
                    1, 0.0, 0.05, 0.0, 0.02
                );
            }

            for (int i = 0; i < 10; i++) {
                serverLevel.sendParticles(
                    ParticleTypes.FLAME,
                    pos.x + random.nextGaussian() * 0.5,
                    pos.y + random.nextGaussian() * 0.5,
                    pos.z + random.nextGaussian() * 0.5,
                    1, 0.0, 0.0, 0.0, 0.05
                );
            }
        }

        discard();
    }

    /**
     * Tells whether the shell ended by interception; the flag is also saved to NBT.
     */
    public boolean isIntercepted() {
        return this.intercepted;
    }

    /**
     * 伤害附近实体
     */
    private void damageNearbyEntities(Vec3 center) {
        // Entities are first collected from the box grown by 6 blocks in every direction, then
        // kept only if they are within a 6-block sphere of the center; the filter applies the same
        // type and owner rules as canHitEntity.
        double radius = 6.0;
        List<Entity> entities = level().getEntities(
            this,
            getBoundingBox().inflate(radius),
            e -> (e instanceof LivingEntity || e instanceof VehicleEntity || e instanceof StarDomeEntity)
                && e.isAlive()
                    && e != getOwner()
                    && CombatTargetingUtil.canProjectileDamage(getOwner(), e)
        );

        for (Entity entity : entities) {
            double distance = entity.position().distanceTo(center);
            if (distance <= radius) {
                // Damage falls linearly from half of damage at the center to zero at the edge;
                // with damage 60, a target 3 blocks away takes (1 − 0.5) × 30 = 15.
                float explosionDamage = (float) ((1.0 - distance / radius) * (damage * 0.5f));
                entity.hurt(damageSources().explosion(this, getOwner()), explosionDamage);

                if (entity instanceof LivingEntity) {
                    // Living targets are pushed away from the center with a horizontal strength of
                    // 2, plus 0.5 upward.
                    Vec3 knockback = entity.position().subtract(center).normalize().scale(2.0);
                    entity.setDeltaMovement(
                        entity.getDeltaMovement().add(knockback.x, 0.5, knockback.z)
                    );
                }
            }
        }
    }

    /**
     * 破坏地形
     */
    private void destroyBlocks(BlockPos center) {
        // Scans a disc of radius 5 in x and z, and in each column checks y from +2 down to −4
        // relative to impact.
        for (int x = -EXPLOSION_RADIUS; x <= EXPLOSION_RADIUS; x++) {
            for (int z = -EXPLOSION_RADIUS; z <= EXPLOSION_RADIUS; z++) {
                double horizontalDist = Math.sqrt(x * x + z * z);
                if (horizontalDist > EXPLOSION_RADIUS) continue;

                // The factor shrinks from 1 at the center to 1 − 5/6 ≈ 0.17 at the rim, which
                // makes a bowl; dirt 3 blocks out may go ceil(4 × 0.5) = 2 deep.
                double depthFactor = 1.0 - (horizontalDist / (EXPLOSION_RADIUS + 1));

                for (int y = CRATER_DEPTH_STONE; y >= -CRATER_DEPTH_DIRT; y--) {
                    BlockPos pos = center.offset(x, y, z);
                    BlockState state = level().getBlockState(pos);

                    if (state.isAir() || isIndestructibleBlock(state)) continue;

                    float hardness = state.getDestroySpeed(level(), pos);
                    // Negative hardness marks blocks that cannot be broken.
                    if (hardness < 0) continue;

                    // Depth counts blocks below impact; blocks above it clamp to 0, so they always
                    // pass the depth check.
                    int depth = center.getY() - pos.getY();
                    if (depth < 0) depth = 0;

                    int maxDepthForBlock = hardness >= STONE_HARDNESS_THRESHOLD ?
                        CRATER_DEPTH_STONE : CRATER_DEPTH_DIRT;
                    int effectiveMaxDepth = (int) Math.ceil(maxDepthForBlock * depthFactor);

                    if (depth > effectiveMaxDepth) continue;

                    float distanceFactor = (float) (1.0 - (horizontalDist / (EXPLOSION_RADIUS + 2)));
                    float depthPenalty = (float) depth / (maxDepthForBlock + 1);
                    float hardnessPenalty = hardness / 10.0f;
                    // Example: dirt (hardness 0.5) 3 blocks out and 1 deep gives (1 − 3/7) × (1 −
                    // 1/5) × (1 − 0.05) ≈ 0.43; hardness of 10 or more gives a chance of zero or
                    // less.
                    float destructionChance = distanceFactor * (1.0f - depthPenalty) * (1.0f - hardnessPenalty);

                    // The core, under 2 blocks out and at most 1 deep, is always cleared whatever
                    // its hardness, though only if it got past the indestructible and depth
                    // checks.
                    if (horizontalDist < 2 && depth <= 1) {
                        destructionChance = 1.0f;
                    }

                    if (y > 0) {
                        // Blocks above impact get 1.5 times the chance, capped at 1, so 0.43
                        // becomes about 0.65.
                        destructionChance = Math.min(1.0f, destructionChance * 1.5f);
                    }

                    if (random.nextFloat() < destructionChance) {
                        // About 15% of removed blocks drop items; the removal is passed to
                        // WarBlockPolicy.tryDestroy along with the shooter's combat owner id.
                        boolean dropItems = random.nextFloat() < 0.15f;
                        if (level() instanceof ServerLevel serverLevel) {
                            UUID shooter = CombatTargetingUtil.getCombatOwner(getOwner());
                            WarBlockPolicy.tryDestroy(shooter, pos, serverLevel, dropItems, this);
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查方块是否为不可摧毁方块
     */
    private boolean isIndestructibleBlock(BlockState state) {
        // 炮弹爆炸无法破坏的方块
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

        // Any other block moves on to the hardness and depth checks in destroyBlocks.
        return false;
    }

    @Override
    protected boolean canHitEntity(Entity entity) {
        // Only live living entities, vehicles and the dome can be hit; other projectiles and the
        // owner are ignored.
        if (entity == getOwner()) return false;
        if (!entity.isAlive()) return false;
        if (entity instanceof Projectile) return false;
        if (!(entity instanceof LivingEntity) && !(entity instanceof VehicleEntity) && !(entity instanceof StarDomeEntity)) {
            return false;
        }
        if (!CombatTargetingUtil.canProjectileDamage(getOwner(), entity)) return false;
        return super.canHitEntity(entity);
    }

    /**
     * 获取移动状态
     */
    public boolean isMovingFast() {
        // True when the shell moves faster than 1 block per tick.
        return getDeltaMovement().length() > 1.0;
    }

    public float getPrevYRot() {
        return prevYRot;
    }

    public float getPrevXRot() {
        return prevXRot;
    }

    /**
     * Custom render-distance check: 400 block radius (400² = 160000).
     */
    @Override
    public boolean shouldRenderAtSqrDistance(double distance) {
        // The argument is a squared distance, so 160000 is 400².
        return distance < 160000.0; // 400 blocks
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0 or false, so a tag without Lifetime makes the shell expire on its
        // first tick.
        this.damage = tag.getFloat("Damage");
        this.lifetime = tag.getInt("Lifetime");
        this.intercepted = tag.getBoolean("Intercepted");
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("Damage", this.damage);
        tag.putInt("Lifetime", this.lifetime);
        tag.putBoolean("Intercepted", this.intercepted);
    }
}
