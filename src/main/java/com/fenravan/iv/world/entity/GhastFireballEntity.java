/*
 * Flies a ballistic fireball toward a stored target point and blows it up on contact, or after a
 * short mid-air countdown once it is intercepted. setTarget must run before shoot, which plans a
 * velocity that lands the shot on that point under the per-tick gravity tickThrow applies. Each
 * tick then applies gravity, ray-casts against blocks and fluids, moves, and on the server keeps
 * its own chunk and the target's chunk ticketed. On impact, a server-side primary explosion must
 * be confirmed through markPrimaryExplosionDetonated before the mushroom-cloud packet, area damage
 * and deferred crater follow. A static counter tracks how many server-side instances exist.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.net.s2c.MushroomCloudS2C;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.world.damage.WarBlockPolicy;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public class GhastFireballEntity extends Projectile {

    /**
     * Shared by every instance; only server-side constructors increment it, and remove decrements
     * it once, with countedAsActive stopping a second decrement if remove runs again.
     */
    private static final AtomicInteger activeCount = new AtomicInteger(0);
    private boolean countedAsActive = false;

    public static int getActiveCount() { return activeCount.get(); }
    private float damage;
    /**
     * Ticks left before the entity is discarded without exploding; 72000 ticks is one hour at 20
     * ticks per second.
     */
    private int lifetime = 72000;
    private int explosionRadius;
    private boolean hasExploded = false;

    /**
     * Server-synced count of ticks remaining before a defended missile detonates
     * in mid-air. 0 means "still flying normally".
     */
    private static final int SPLIT_DURATION = 12;
    private static final EntityDataAccessor<Integer> DATA_SPLIT_TICKS =
            SynchedEntityData.defineId(GhastFireballEntity.class,
                    EntityDataSerializers.INT);

    private double targetX;
    private double targetY;
    private double targetZ;

    /**
     * Every assignment in this class sets 2, including shoot and loading, so getFlightPhase
     * reports 2.
     */
    private int flightPhase = 2;

    private float prevYRot = 0;
    private float prevXRot = 0;

    private boolean intercepted = false;
    /**
     * setOwner fills this from WarBlockPolicy.resolveAttacker, and it is handed to the crater
     * queue and saved; a null resolution keeps the previous value.
     */
    private UUID attackerUUID;

    // Set through markPrimaryExplosionDetonated during the primary blast;
    // while it stays false no crater is queued.
    private transient boolean primaryExplosionDetonated;

    private double launchDirX;
    private double launchDirY;
    private double launchDirZ;
    private int launchAge = 0;

    private static final int ACCELERATION_TICKS = 60;
    private static final int CRUISE_HEIGHT = 200;

    private static final float ASCEND_SPEED = 2.0f;
    private static final float CRUISE_SPEED = 3.0f;
    private static final float TERMINAL_SPEED = 4.0f;
    /**
     * Its magnitude equals FALL_PER_TICK, so the arc planned in shoot and dropOverTicks matches
     * the per-tick gravity that tickThrow applies.
     */
    private static final double GRAVITY = -0.06;

    private static final double FALL_PER_TICK = 0.06;
    /**
     * In shoot the apex height is reach times this, held between MIN_APEX and MAX_APEX and then
     * raised to at least MIN_APEX above the target; a 100-block reach on level ground gives 55
     * blocks.
     */
    private static final double APEX_PER_REACH = 0.55;
    private static final double MIN_APEX = 40.0;
    private static final double MAX_APEX = 160.0;

    /**
     * Cap on downward speed, in blocks per tick, applied by tickThrow.
     */
    private static final double MAX_TERMINAL_SPEED = 5.0;

    private static final double DESCENT_ARC_BLEND = 0.02;

    /**
     * Chunks that currently hold this entity's tickets; the held flags say whether a removal is
     * still owed, and cleanupChunks resets all four fields.
     */
    private ChunkPos lastForcedChunk = null;
    private ChunkPos targetForcedChunk = null;
    private boolean currentFlightTicketHeld = false;
    private boolean targetFlightTicketHeld = false;
    /**
     * Integer.MIN_VALUE marks that no refresh has happened yet and is tested on its own, since
     * subtracting it from a non-negative tick count would overflow.
     */
    private int lastFlightTicketRefreshTick = Integer.MIN_VALUE;

    /**
     * The last argument is the ticket timeout in ticks, so a ticket not re-added within 100 ticks
     * expires; updateChunkLoading re-adds both every TICKET_REFRESH_TICKS, which is 20.
     */
    private static final TicketType<UUID> CURRENT_FLIGHT_TICKET =
            TicketType.create("iv_ghast_flight_current", Comparator.naturalOrder(), 100);
    private static final TicketType<UUID> TARGET_FLIGHT_TICKET =
            TicketType.create("iv_ghast_flight_target", Comparator.naturalOrder(), 100);

    private static final int TICKET_REFRESH_TICKS = 20;
    private static final int TICKET_TIMEOUT_TICKS = 100;

    /**
     * Config values are read with fallbacks of 200 damage and radius 20 if reading throws; values
     * loaded from a save later replace them. Only server-side instances are counted.
     */
    public GhastFireballEntity(EntityType<? extends Projectile> entityType, Level level) {
        super(entityType, level);
        this.noPhysics = false;
        try {
            this.damage = IVConfig.GHAST_FIREBALL_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 200.0f;
        }
        try {
            this.explosionRadius = IVConfig.GHAST_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 20;
        }
        if (!level.isClientSide) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    /**
     * Uses the same defaults and counting as the other constructor, with the entity type taken
     * from ModEntities and a starting position.
     */
    public GhastFireballEntity(Level level, double x, double y, double z) {
        super(ModEntities.GHAST_FIREBALL.get(), level);
        this.setPos(x, y, z);
        try {
            this.damage = IVConfig.GHAST_FIREBALL_DAMAGE.get();
        } catch (Exception e) {
            this.damage = 200.0f;
        }
        try {
            this.explosionRadius = IVConfig.GHAST_EXPLOSION_RADIUS.get();
        } catch (Exception e) {
            this.explosionRadius = 20;
        }
        if (!level.isClientSide) {
            activeCount.incrementAndGet();
            countedAsActive = true;
        }
    }

    /**
     * Besides storing the owner, remembers the attacker id resolved by WarBlockPolicy; a null
     * result leaves the earlier id in place.
     */
    @Override
    public void setOwner(Entity owner) {
        super.setOwner(owner);
        final UUID resolved = WarBlockPolicy.resolveAttacker(owner);
        if (resolved != null) {
            attackerUUID = resolved;
        }
    }

    /**
     * Releases chunk tickets and decrements the active count before the entity is removed; both
     * steps can run more than once without undoing anything twice.
     */
    @Override
    public void remove(RemovalReason reason) {
        cleanupChunks();
        if (countedAsActive) {
            activeCount.decrementAndGet();
            countedAsActive = false;
        }
        super.remove(reason);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_SPLIT_TICKS, 0);
    }

    /**
     * Synced countdown until this missile detonates in mid-air.
     */
    public int getSplitTicks() {
        return this.entityData.get(DATA_SPLIT_TICKS);
    }

    /** Length of the mid-air detonation sequence, in server ticks. */
    public static int splitDuration() { return SPLIT_DURATION; }

    /**
     * Total downward drop the missile has accumulated after {@code ticks}
     * ticks of gravity: FALL_PER_TICK times the sum 1+2+...+ticks.
     */
    public static double dropOverTicks(double ticks) {
        // Because tickThrow adds gravity before each move, the height change after n ticks is n
        // times the starting vertical speed minus this sum; for 10 ticks the sum is 0.06 * 10 * 11
        // / 2 = 3.3 blocks.
        return FALL_PER_TICK * ticks * (ticks + 1) / 2.0;
    }

    /**
     * Must be called before shoot, which reads these fields; updateChunkLoading also keeps the
     * chunk containing this point ticketed.
     */
    public void setTarget(double x, double y, double z) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    /**
     * Records the initial launch direction.
     */
    public void setInitialLaunchDirection(double x, double y, double z) {
        this.launchDirX = x;
        this.launchDirY = y;
        this.launchDirZ = z;
    }

    /**
     * Ignores the given direction and speed; the velocity is a ballistic arc
     * computed from the missile's own position to the target.
     */
    @Override
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        // Example with the target 100 blocks away horizontally at the same height: apex is max(55,
        // 40) = 55, ascent and fall each take about 42.8 ticks, so flightTicks is 86, horizontal
        // speed is 100/86 ≈ 1.16 per tick, and verticalSpeed is dropOverTicks(86)/86 = 2.61.
        double totalDx = this.targetX - this.getX();
        final double totalDy = this.targetY - this.getY();
        double totalDz = this.targetZ - this.getZ();
        final double reach = Math.sqrt(totalDx * totalDx + totalDz * totalDz);
        final double apex = Math.max(Math.min(MAX_APEX, Math.max(MIN_APEX, reach * APEX_PER_REACH)),
                totalDy + MIN_APEX);
        final double ascent = Math.sqrt(2 * FALL_PER_TICK * apex);
        final double ascentTicks = ascent / FALL_PER_TICK;
        final double fallTicks = Math.sqrt(2 * Math.max(0.1, apex - totalDy) / FALL_PER_TICK);
        final long flightTicks = Math.max(1L, Math.round(ascentTicks + fallTicks));
        // Chosen so that flightTicks times this speed, minus dropOverTicks(flightTicks), equals
        // totalDy, which puts the shot at the target height after exactly flightTicks ticks.
        final double verticalSpeed = (totalDy + dropOverTicks(flightTicks)) / flightTicks;

        // Jitter is added after the vertical speed is fixed, so only the horizontal landing point
        // moves; with inaccuracy 1 and reach 100, each axis shifts by up to 2.5 blocks.
        if (inaccuracy > 0.0f) {
            totalDx += (this.random.nextDouble() - 0.5) * inaccuracy * reach * 0.05;
            totalDz += (this.random.nextDouble() - 0.5) * inaccuracy * reach * 0.05;
        }

        this.setDeltaMovement(totalDx / flightTicks, verticalSpeed, totalDz / flightTicks);
        this.flightPhase = 2;

        final Vec3 vel = this.getDeltaMovement();
        // Yaw and pitch come from the new velocity, and the old and previous rotation fields are
        // set to match so the first frame does not interpolate from zero.
        this.setYRot((float) Math.toDegrees(Math.atan2(vel.x, vel.z)));
        this.setXRot((float) -Math.toDegrees(Math.atan2(vel.y, Math.sqrt(vel.x * vel.x + vel.z * vel.z))));

        this.yRotO = this.getYRot();
        this.xRotO = this.getXRot();
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();
    }

    @Override
    public void tick() {
        // An entity that has already exploded, including one loaded with HasExploded set, is
        // discarded on the server at the start of its next tick.
        if (!this.level().isClientSide && this.hasExploded) {
            this.cleanupChunks();
            this.discard();
            return;
        }

        super.tick();

        this.lifetime--;
        if (this.lifetime <= 0) {
            this.cleanupChunks();
            this.discard();
            return;
        }

        // The rotation as it stood before this tick's update is kept in the prev fields and the
        // old-rotation fields, and is exposed through getPrevYRot and getPrevXRot.
        this.prevYRot = this.getYRot();
        this.prevXRot = this.getXRot();

        this.yRotO = this.prevYRot;
        this.xRotO = this.prevXRot;

        // Resolve a confirmed mid-air intercept before projectile motion so the
        // first death frame does not run the flame burst forward an extra block.
        if (this.getSplitTicks() > 0) {
            // Only the server counts down: speed shrinks by 0.72 each tick with no gravity or
            // collision, so after the full 12 ticks it is about 2% of the speed at intercept, and
            // reaching 0 detonates.
            if (!this.level().isClientSide) {
                final int left = this.getSplitTicks() - 1;
                this.entityData.set(DATA_SPLIT_TICKS, left);
                this.setDeltaMovement(this.getDeltaMovement().scale(0.72));
                this.setPos(this.getX() + this.getDeltaMovement().x,
                        this.getY() + this.getDeltaMovement().y,
                        this.getZ() + this.getDeltaMovement().z);
                if (left <= 0) this.detonateAfterSplit();
            }
            // The early return skips gravity, the ray cast and the chunk-ticket update for the
            // whole countdown.
            this.spawnSplitParticles();
            return;
        }

        // Gravity is applied first so the ray cast below covers exactly the segment the entity
        // moves this tick.
        this.tickThrow();

        final Vec3 currentPos = this.position();
        final Vec3 nextPos = currentPos.add(this.getDeltaMovement());
        // The ray stops at block colliders and at any fluid; entities are not tested by this cast.
        HitResult hitResult = this.level().clip(new ClipContext(
                currentPos, nextPos,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY,
                this));

        if (hitResult.getType() != HitResult.Type.MISS) {
            this.onHit(hitResult);
            // onHit leads to createExplosion, which discards the entity; returning here avoids
            // moving a removed entity.
            if (this.isRemoved()) return;
        }

        final Vec3 vel = this.getDeltaMovement();
        this.setPos(this.getX() + vel.x, this.getY() + vel.y, this.getZ() + vel.z);

        final double hDist = vel.horizontalDistance();

        // Orientation is updated only above 0.01 blocks per tick (squared length 1.0E-4), so a
        // nearly still missile keeps its last facing.
        if (vel.lengthSqr() > 1.0E-4) {
            this.setXRot((float) Math.toDegrees(Math.atan2(-vel.y, hDist)));
            float targetYaw = (float) Math.toDegrees(Math.atan2(vel.x, vel.z));
            this.setYRot(targetYaw);
        }

        this.spawnTrailParticles();

        if (!this.level().isClientSide) {
            this.updateChunkLoading();
        }
    }

    /**
     * Adds one tick of gravity and clamps the fall; for example, a vertical speed of 2.61 becomes
     * 2.55, and anything below -5.0 is held at -5.0.
     */
    private void tickThrow() {
        final Vec3 vel = this.getDeltaMovement();
        final double newVelY = vel.y + GRAVITY;
        Vec3 newVel = new Vec3(vel.x, newVelY, vel.z);
        if (newVel.y < -MAX_TERMINAL_SPEED) {
            newVel = new Vec3(newVel.x, -MAX_TERMINAL_SPEED, newVel.z);
        }
        this.setDeltaMovement(newVel);
    }

    /**
     * Runs on the client only: flames scatter around the body, while lava and smoke come from a
     * point 1.2 blocks behind along the velocity and drift backward; at speeds up to 0.01 that
     * point is the centre.
     */
    private void spawnTrailParticles() {
        if (!this.level().isClientSide()) return;
        final Vec3 vel = this.getDeltaMovement();
        final double speed = vel.length();

        final Vec3 tailOffset = speed > 0.01 ? vel.normalize().scale(-1.2) : Vec3.ZERO;
        final double tailX = this.getX() + tailOffset.x;
        final double tailY = this.getY() + tailOffset.y;
        final double tailZ = this.getZ() + tailOffset.z;

        for (int i = 0; i < 3; i++) {
            this.level().addParticle(ParticleTypes.FLAME,
                    this.getX() + this.random.nextGaussian() * 0.22,
                    this.getY() + this.random.nextGaussian() * 0.22,
                    this.getZ() + this.random.nextGaussian() * 0.22,
                    -vel.x * 0.02, -vel.y * 0.02, -vel.z * 0.02);
        }

        for (int i = 0; i < 4; i++) {
            this.level().addParticle(ParticleTypes.LAVA,
                    tailX + this.random.nextGaussian() * 0.14,
                    tailY + this.random.nextGaussian() * 0.14,
                    tailZ + this.random.nextGaussian() * 0.14,
                    -vel.x * 0.04, -vel.y * 0.04, -vel.z * 0.04);
        }

        for (int i = 0; i < 4; i++) {
            this.level().addParticle(ParticleTypes.LARGE_SMOKE,
                    tailX + this.random.nextGaussian() * 0.16,
                    tailY + this.random.nextGaussian() * 0.16,
                    tailZ + this.random.nextGaussian() * 0.16,
                    -vel.x * 0.04, -vel.y * 0.04, -vel.z * 0.04);
        }
    }

    /**
     * Entity hits and block hits both lead to the same explosion.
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
     * hasExploded makes this run at most once per entity; the client only discards, while the
     * server runs the blast and its effects.
     */
    private void createExplosion() {
        if (this.hasExploded) return;
        this.hasExploded = true;

        if (this.level().isClientSide) {
            this.discard();
            return;
        }

        Vec3 pos = this.position();
        // Cleared just before the blast, so only a markPrimaryExplosionDetonated call made during
        // this explode call lets the effects below run.
        this.primaryExplosionDetonated = false;
        this.level().explode(this, pos.x, pos.y, pos.z, 6.0f, Level.ExplosionInteraction.TNT);

        // Without a confirmed primary blast there is no mushroom cloud,
        // area damage or crater.
        if (!this.primaryExplosionDetonated) {
            this.cleanupChunks();
            this.discard();
            return;
        }

        if (this.level() instanceof ServerLevel serverLevel) {
            // Sent to players within 500 blocks; the cloud scale is 1 + radius / 20, so radius 20
            // gives 2.0.
            PacketDistributor.sendToPlayersNear(serverLevel, null,
                    pos.x, pos.y, pos.z, 500.0,
                    new MushroomCloudS2C(pos.x, pos.y, pos.z, 1.0f + this.explosionRadius / 20.0f));

            this.damageNearbyEntities(pos);

            // Defer block destruction to the queue
            GhastCraterQueue.get(serverLevel)
                    .enqueue(serverLevel, BlockPos.containing(pos),
                            this.explosionRadius, this.attackerUUID);
        }

        this.cleanupChunks();
        this.discard();
    }

    public void markPrimaryExplosionDetonated() {
        this.primaryExplosionDetonated = true;
    }

    /**
     * Runs once per entity and never after an explosion; the server sets the synced countdown,
     * which drives the countdown branch in tick and the burst particles on clients.
     */
    public void intercepted() {
        if (this.hasExploded || this.intercepted) return;
        this.intercepted = true;
        // Only the server starts the detonation sequence and its effects.
        if (this.level().isClientSide) return;
        this.entityData.set(DATA_SPLIT_TICKS, SPLIT_DURATION);

        Vec3 pos = this.position();
        this.level().playSound(null, pos.x, pos.y, pos.z,
                SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 4.0f, 0.5f);

        if (this.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.FLASH,
                    pos.x, pos.y, pos.z, 1, 0, 0, 0, 0);
        }
    }

    /**
     * Detonates at power 5 with no confirmation check, so an intercepted missile gives no mushroom
     * cloud, area damage or crater.
     */
    private void detonateAfterSplit() {
        if (this.hasExploded) return;
        this.hasExploded = true;

        Vec3 pos = this.position();
        this.level().explode(this, pos.x, pos.y, pos.z, 5.0f, Level.ExplosionInteraction.TNT);

        this.cleanupChunks();
        this.discard();
    }

    private void spawnSplitParticles() {
        if (!this.level().isClientSide()) return;

        final int left = this.getSplitTicks();
        // Burst spreads wider as the countdown runs out.
        final float spread = 0.4f + (SPLIT_DURATION - left) * 0.09f;
        // With 12 ticks left the spread is 0.4; with 1 tick left it is 0.4 + 11 * 0.09 = 1.39.
        for (int i = 0; i < 8; i++) {
            this.level().addParticle(ParticleTypes.FLAME,
                    this.getX() + this.random.nextGaussian() * spread,
                    this.getY() + this.random.nextGaussian() * spread,
                    this.getZ() + this.random.nextGaussian() * spread,
                    this.random.nextGaussian() * 0.08, this.random.nextGaussian() * 0.08,
                    this.random.nextGaussian() * 0.08);
        }
        for (int i = 0; i < 4; i++) {
            this.level().addParticle(ParticleTypes.LARGE_SMOKE,
                    this.getX() + this.random.nextGaussian() * spread,
                    this.getY() + this.random.nextGaussian() * spread,
                    this.getZ() + this.random.nextGaussian() * spread,
                    0.0, 0.02, 0.0);
        }
    }

    /**
     * Candidates come from a box grown by radius + 1 around the entity, and only those within that
     * distance of the centre are hurt, the owner excluded. Damage falls linearly from half the
     * fireball damage: with damage 200 and radius 20, an entity 10.5 blocks away takes (1 -
     * 10.5/21) * 100 = 50.
     */
    private void damageNearbyEntities(Vec3 center) {
        final double radius = this.explosionRadius + 1;
        final List<Entity> entities = this.level().getEntities(this,
                this.getBoundingBox().inflate(radius),
                e -> e.isAlive() && e != this.getOwner());

        for (Entity entity : entities) {
            final double distance = entity.position().distanceTo(center);
            if (distance <= radius) {
                final float explosionDamage = (float) ((1.0 - distance / radius) * (this.damage * 0.5f));
                entity.hurt(this.damageSources().explosion(this, this.getOwner()), explosionDamage);
            }
        }
    }

    /**
     * The current chunk gets a radius-1 ticket with forced ticking, and the target chunk a
     * radius-0 ticket without it. The new ticket is added before the old one is removed, so the
     * area is never left unticketed when the chunk changes.
     */
    private void updateChunkLoading() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        final int tick = serverLevel.getServer().getTickCount();
        final ChunkPos currentChunk = new ChunkPos(BlockPos.containing(this.position()));
        if (!this.currentFlightTicketHeld || !currentChunk.equals(this.lastForcedChunk)) {
            serverLevel.getChunkSource().addRegionTicket(
                    CURRENT_FLIGHT_TICKET, currentChunk, 1, this.getUUID(), true);
            if (this.currentFlightTicketHeld && this.lastForcedChunk != null) {
                serverLevel.getChunkSource().removeRegionTicket(
                        CURRENT_FLIGHT_TICKET, this.lastForcedChunk, 1, this.getUUID(), true);
            }
            this.currentFlightTicketHeld = true;
            this.lastForcedChunk = currentChunk;
        }

        final ChunkPos targetChunk = new ChunkPos(
                BlockPos.containing(this.targetX, this.targetY, this.targetZ));
        if (!this.targetFlightTicketHeld || !targetChunk.equals(this.targetForcedChunk)) {
            serverLevel.getChunkSource().addRegionTicket(
                    TARGET_FLIGHT_TICKET, targetChunk, 0, this.getUUID(), false);
            if (this.targetFlightTicketHeld && this.targetForcedChunk != null) {
                serverLevel.getChunkSource().removeRegionTicket(
                        TARGET_FLIGHT_TICKET, this.targetForcedChunk, 0, this.getUUID(), false);
            }
            this.targetFlightTicketHeld = true;
            this.targetForcedChunk = targetChunk;
        }

        // Periodically re-add both the current and target tickets so they
        // stay alive for the whole flight.
        if (this.lastFlightTicketRefreshTick == Integer.MIN_VALUE
                || tick - this.lastFlightTicketRefreshTick >= TICKET_REFRESH_TICKS) {
            serverLevel.getChunkSource().addRegionTicket(
                    CURRENT_FLIGHT_TICKET, currentChunk, 1, this.getUUID(), true);
            serverLevel.getChunkSource().addRegionTicket(
                    TARGET_FLIGHT_TICKET, targetChunk, 0, this.getUUID(), false);
            this.lastFlightTicketRefreshTick = tick;
        }
    }

    /**
     * Removes only tickets that are actually held and then clears the state, so a second call, as
     * when tick and then remove both run it, removes nothing.
     */
    private void cleanupChunks() {
        if (!(this.level() instanceof ServerLevel serverLevel)) return;

        if (this.currentFlightTicketHeld && this.lastForcedChunk != null) {
            serverLevel.getChunkSource().removeRegionTicket(
                    CURRENT_FLIGHT_TICKET, this.lastForcedChunk, 1, this.getUUID(), true);
        }
        if (this.targetFlightTicketHeld && this.targetForcedChunk != null) {
            serverLevel.getChunkSource().removeRegionTicket(
                    TARGET_FLIGHT_TICKET, this.targetForcedChunk, 0, this.getUUID(), false);
        }
        this.currentFlightTicketHeld = false;
        this.targetFlightTicketHeld = false;
        this.lastForcedChunk = null;
        this.targetForcedChunk = null;
    }

    public float getPrevYRot() { return prevYRot; }
    public float getPrevXRot() { return prevXRot; }
    public int getFlightPhase() { return flightPhase; }
    public double getTargetX() { return targetX; }
    public double getTargetY() { return targetY; }
    public double getTargetZ() { return targetZ; }
    public boolean isIntercepted() { return intercepted; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys leave the constructor values in place; saved damage and radius replace the
        // config defaults, with the radius passed through GhastCraterPlan.clampRadius, and
        // flightPhase is reset to 2 whatever was saved.
        if (tag.contains("TargetX")) this.targetX = tag.getDouble("TargetX");
        if (tag.contains("TargetY")) this.targetY = tag.getDouble("TargetY");
        if (tag.contains("TargetZ")) this.targetZ = tag.getDouble("TargetZ");
        this.flightPhase = 2;
        if (tag.contains("LaunchAge")) this.launchAge = tag.getInt("LaunchAge");
        if (tag.contains("Lifetime")) this.lifetime = Math.max(1, tag.getInt("Lifetime"));
        if (tag.contains("Damage")) this.damage = tag.getFloat("Damage");
        if (tag.contains("ExplosionRadius")) this.explosionRadius = GhastCraterPlan.clampRadius(tag.getInt("ExplosionRadius"));
        this.intercepted = tag.getBoolean("Intercepted");
        this.hasExploded = tag.getBoolean("HasExploded");
        this.attackerUUID = tag.hasUUID("Attacker") ? tag.getUUID("Attacker") : null;
        // A stored countdown is clamped to 0..12; when none is stored, an intercepted missile that
        // has not exploded restarts the full 12-tick countdown.
        final int splitTicks = tag.contains("SplitTicks")
                ? Mth.clamp(tag.getInt("SplitTicks"), 0, SPLIT_DURATION)
                : (this.intercepted && !this.hasExploded ? SPLIT_DURATION : 0);
        this.entityData.set(DATA_SPLIT_TICKS, splitTicks);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        // Writes every field that readAdditionalSaveData reads back, plus FlightPhase, which
        // loading ignores.
        super.addAdditionalSaveData(tag);
        tag.putDouble("TargetX", this.targetX);
        tag.putDouble("TargetY", this.targetY);
        tag.putDouble("TargetZ", this.targetZ);
        tag.putInt("FlightPhase", this.flightPhase);
        tag.putInt("LaunchAge", this.launchAge);
        tag.putInt("Lifetime", this.lifetime);
        tag.putFloat("Damage", this.damage);
        tag.putInt("ExplosionRadius", this.explosionRadius);
        tag.putBoolean("Intercepted", this.intercepted);
        tag.putBoolean("HasExploded", this.hasExploded);
        if (this.attackerUUID != null) tag.putUUID("Attacker", this.attackerUUID);
        tag.putInt("SplitTicks", this.getSplitTicks());
    }
}
