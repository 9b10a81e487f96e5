/*
 * Runs a stationary four-tube missile launcher entity that fires only while a soldier crew is
 * assigned, alive and within 12 blocks. The server tick finds the crew, has it load missile items
 * from its own inventory one tube at a time, rescans for a target every 10 ticks, slews the turret
 * toward a lead point and fires from the next tube in rotation once aligned, off cooldown and
 * loaded. Turret angles, ammo, loading progress, health and crew presence live in synced entity
 * data, so the client only copies them into the prev fields for render interpolation and draws
 * damage smoke. Damage passes through the unified damage system, and at zero health the battery
 * explodes, throws debris and discards itself.
 */
package com.fenravan.iv.world.entity;

import com.fenravan.iv.config.IVConfig;
import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.vehicle.UnifiedDamageSystem;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponOperatorHelper;
import com.fenravan.iv.world.level.block.entity.military.WeaponStation;
import com.fenravan.iv.world.level.block.entity.military.WeaponTargetingHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sculk battery: an autonomous four-tube launcher (2×2) that needs one soldier as crew.
 *
 * Without crew the battery does nothing. The crew loads one missile item per empty tube
 * (taking the configured load time), and the battery fires only from a tube that is not
 * currently being loaded. If the crew moves more than 12 blocks away it no longer counts
 * as crew.
 */
public class SculkBatteryEntity extends Entity implements WeaponStation {

    private static final Logger LOGGER = LoggerFactory.getLogger(SculkBatteryEntity.class);

    // ── Synced data ─────────────────────────────────────────
    private static final EntityDataAccessor<Boolean> DATA_ACTIVE            = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Counts down by one each server tick; firing is allowed only at 0, and a shot resets it to
     * the configured cooldown (80 when the config read throws).
     */
    private static final EntityDataAccessor<Integer> DATA_COOLDOWN          = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.INT);
    /**
     * Missiles ready to fire; also the index of the first empty tube, because loading fills tubes
     * in order 0..3 and the setter clamps it at 0.
     */
    private static final EntityDataAccessor<Integer> DATA_AMMO_COUNT        = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float>   DATA_TURRET_YAW        = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float>   DATA_GUN_PITCH         = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Tube index 0..3 that fires next; the setter reduces any value modulo TUBE_COUNT.
     */
    private static final EntityDataAccessor<Integer> DATA_NEXT_TUBE         = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float>   DATA_HEALTH            = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Integer> DATA_DAMAGE_STATE      = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.INT);
    /**
     * Tube currently being loaded, or -1 when idle; firing is blocked only while this equals the
     * next tube.
     */
    private static final EntityDataAccessor<Integer> DATA_LOADING_TUBE_INDEX = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.INT);
    /**
     * Loading progress from 0 to 1, clamped by its setter; reaching 1 completes the load.
     */
    private static final EntityDataAccessor<Float>   DATA_LOADING_PROGRESS   = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.FLOAT);
    /**
     * Synced crew flag, set from findCrewOperator every server tick for client-side use.
     */
    private static final EntityDataAccessor<Boolean> DATA_HAS_CREW           = SynchedEntityData.defineId(SculkBatteryEntity.class, EntityDataSerializers.BOOLEAN);

    // ── Constants (launcher geometry) ──
    public static final int   TUBE_COUNT        = 4;
    /**
     * Stacked heights above the entity position: ground offset 0.30 + trailer 0.35 + pedestal 0.55
     * place the turret pivot 1.20 blocks up.
     */
    public static final float TRAILER_HEIGHT    = 0.35F;
    public static final float PEDESTAL_H        = 0.55F;
    public static final float LAUNCHER_LENGTH   = 3.6F;
    public static final float LAUNCHER_WIDTH    = 1.4F;
    public static final float LAUNCHER_HEIGHT   = 1.4F;
    public static final float Y_GROUND_OFFSET   = 0.30F;
    /**
     * Fixed launcher elevation in degrees; aimTurret always drives the gun pitch to this value
     * rather than computing a ballistic pitch.
     */
    public static final float BASE_ELEVATION    = 38.0F;

    /**
     * Ticks between target scans; scanForTargets also checks game time against the cached tick.
     */
    private static final int   SCAN_INTERVAL    = 10;
    /**
     * Maximum turret yaw change per tick in degrees.
     */
    private static final float TURRET_SLEW_SPEED = 2.5F;
    /**
     * Shots are allowed only when the turret yaw is within this many degrees of the lead yaw.
     */
    private static final float YAW_ALIGN_TOL     = 4.0F;

    /**
     * Health ceiling; updateDamageState divides by it to choose one of the four damage states
     * below.
     */
    private static final float MAX_HEALTH              = 200.0F;
    /**
     * Ticks after a successful hit during which hurt ignores all further damage.
     */
    private static final int   INVULNERABILITY_DURATION = 10;

    private static final int DAMAGE_STATE_PRISTINE = 0;
    private static final int DAMAGE_STATE_LIGHT    = 1;
    private static final int DAMAGE_STATE_HEAVY    = 2;
    private static final int DAMAGE_STATE_CRITICAL = 3;

    // ── State ───────────────────────────────────────────────
    private UUID ownerUUID;
    /**
     * UUID of the assigned crew soldier; it stays set while the soldier is away or unloaded, and
     * is cleared only on release or once the registry reports that soldier dead.
     */
    private UUID crewOperatorUUID;
    /**
     * Guards the one-time registration in tick and the matching unregister in remove.
     */
    private boolean registeredInMilitaryRegistry = false;
    private int invulnerabilityTicks = 0;
    /**
     * Last chosen target, reused between scans; null when nothing valid was found.
     */
    private LivingEntity cachedTarget = null;
    private long cachedTargetTick = -1;

    // Client-side render lerp
    public float prevTurretYaw        = 0;
    /**
     * Starts at the base elevation so the first interpolated frame doesn't swing up from zero.
     */
    public float prevGunPitch         = BASE_ELEVATION;
    public float prevLoadingProgress  = 0;

    /**
     * The unchecked cast lets the registry's generic entity type be passed to Entity's
     * constructor.
     */
    public SculkBatteryEntity(EntityType<?> type, Level level) { super((EntityType<? extends SculkBatteryEntity>) type, level); }
    public SculkBatteryEntity(Level level) { this(ModEntities.SCULK_BATTERY.get(), level); }

    /**
     * Defaults: active, empty, no crew, idle loader (tube -1), full health and base elevation;
     * readAdditionalSaveData overwrites the saved ones.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(DATA_ACTIVE, true);
        builder.define(DATA_COOLDOWN, 0);
        builder.define(DATA_AMMO_COUNT, 0);             // starts empty
        builder.define(DATA_TURRET_YAW, 0f);
        builder.define(DATA_GUN_PITCH, BASE_ELEVATION);
        builder.define(DATA_NEXT_TUBE, 0);
        builder.define(DATA_HEALTH, MAX_HEALTH);
        builder.define(DATA_DAMAGE_STATE, 0);
        builder.define(DATA_LOADING_TUBE_INDEX, -1);
        builder.define(DATA_LOADING_PROGRESS, 0f);
        builder.define(DATA_HAS_CREW, false);
    }

    // ════════════════════════════════════════════════════════
    // TICK
    // ════════════════════════════════════════════════════════
    @Override public void tick() {
        // Client side only copies the current synced values into the prev fields before new ones
        // arrive, and draws damage particles; all logic below runs on the server.
        super.tick();
        if (level().isClientSide()) {
            prevTurretYaw       = getTurretYaw();
            prevGunPitch        = getGunPitch();
            prevLoadingProgress = getLoadingProgress();
            spawnDamageParticles();
            return;
        }

        if (invulnerabilityTicks > 0) invulnerabilityTicks--;

        if (!registeredInMilitaryRegistry) {
            MilitaryEntityRegistry.getInstance().register(this);
            registeredInMilitaryRegistry = true;
        }

        // Cooldown keeps counting down even without crew or while inactive.
        if (getCooldown() > 0) setCooldown(getCooldown() - 1);

        // Without a crew in range the loader is reset, so a half-loaded tube starts again from
        // zero once the crew returns.
        BaseSoldierEntity crew = findCrewOperator();
        setHasCrew(crew != null);
        if (crew == null) {
            if (getLoadingTubeIndex() >= 0) { setLoadingTubeIndex(-1); setLoadingProgress(0f); }
            // Clear the UUID only once the crew is known to be dead, so a new crew can be assigned
            if (crewOperatorUUID != null && level() instanceof ServerLevel sl) {
                BaseSoldierEntity known = SoldierRegistry.getInstance().getSoldier(sl, crewOperatorUUID);
                if (known != null && !known.isAlive()) crewOperatorUUID = null;
            }
            return;
        }
        // An inactive battery still tracks its crew above but neither loads, scans nor fires.
        if (!isActive()) return;

        tickCrewLoading(crew);

        if (tickCount % SCAN_INTERVAL == 0) scanForTargets();

        // Aiming happens every tick the target lives; the shot also needs cooldown 0, ammo, the
        // next tube not being the one in loading, and yaw within tolerance.
        if (cachedTarget != null && cachedTarget.isAlive()) {
            aimTurret(cachedTarget);

            float desYaw    = computeDesiredYaw(cachedTarget);
            if (getCooldown() == 0 && getAmmoCount() > 0
                    && getLoadingTubeIndex() != getNextTube()
                    && isAligned(desYaw)) {
                fireFromTube(getNextTube(), cachedTarget);
            }
        }
    }

    // ════════════════════════════════════════════════════════
    // TARGETING
    // ════════════════════════════════════════════════════════
    private void scanForTargets() {
        // The target is accepted only if it is a vehicle, soldier or pilot, not a ghast fireball,
        // damageable by the crew (or by the battery when no crew is found) and inside the radius;
        // anything else leaves cachedTarget null.
        if (!(level() instanceof ServerLevel level)) return;
        long gameTick = level.getGameTime();
        // Skips a rescan when the live cached target was picked less than SCAN_INTERVAL game ticks
        // ago.
        if (gameTick - cachedTargetTick < SCAN_INTERVAL && cachedTarget != null && cachedTarget.isAlive()) return;
        cachedTargetTick = gameTick;

        int radius;
        // Falls back to a 332-block radius if reading the config throws.
        try { radius = IVConfig.SCULK_RADIUS.get(); } catch (Exception e) { radius = 332; }

        Entity t = WeaponTargetingHelper.findClosestTargetFromRegistries(
            level, blockPosition(), radius, 20, true);
        // Ghast fireballs are never targeted
        if (t instanceof GhastFireballEntity) t = null;

        // Only vehicles, soldiers and pilots are valid targets
        if (t != null && !(t instanceof VehicleEntity)
                     && !(t instanceof BaseSoldierEntity)
                     && !(t instanceof PilotEntity)) t = null;

        if (t != null) {
            BaseSoldierEntity crew = findCrewOperator();
            Entity attacker = crew != null ? crew : this;
            if (!CombatTargetingUtil.canProjectileDamage(attacker, t)) t = null;
        }
        // Squared comparison; with radius 332 a target 340 blocks away fails because 115600 >
        // 110224.
        if (t != null && position().distanceToSqr(t.position()) > (double) radius * radius) t = null;
        // A valid non-living entity, such as a vehicle that is not a LivingEntity, still ends up
        // as no target because only LivingEntity is cached.
        cachedTarget = t instanceof LivingEntity le ? le : null;
    }

    // ════════════════════════════════════════════════════════
    // GEOMETRY — world-space tube anchors
    // ════════════════════════════════════════════════════════
    private Vec3 getTurretCenterWorld() {
        // Pivot point used as the origin for lead aiming: entity position raised by 1.20 blocks.
        return new Vec3(getX(),
            getY() + Y_GROUND_OFFSET + TRAILER_HEIGHT + PEDESTAL_H, getZ());
    }

    /** Turret-relative yaw towards the target, leading it by the missile's flight time. */
    private float computeDesiredYaw(LivingEntity target) {
        // Time to impact is distance divided by missile speed in blocks per tick; e.g. 60 blocks
        // at speed 6 gives 10 ticks, so a target moving 0.2 blocks per tick is led by 2 blocks.
        Vec3 aimFrom = getTurretCenterWorld();
        Vec3 aimTo = target.getEyePosition();
        double missileSpeed;
        try { missileSpeed = (double) IVConfig.SCULK_MISSILE_SPEED.get(); } catch (Exception e) { missileSpeed = 6.0; }
        double dist = aimTo.distanceTo(aimFrom);
        // The 0.01 floor keeps a zero or negative speed from dividing by zero or reversing the
        // lead.
        double tti = dist / Math.max(missileSpeed, 0.01);
        Vec3 lead = target.position().add(target.getDeltaMovement().scale(tti));
        Vec3 dir = lead.subtract(aimFrom).normalize();
        // Uses the usual yaw convention in which yaw θ faces (-sin θ, cos θ); subtracting the body
        // yaw makes the result relative to the battery.
        float absoluteYaw = (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
        return Mth.wrapDegrees(absoluteYaw - this.getYRot());
    }

    /**
     * Turns the turret at most 2.5 degrees per tick along the shorter way; e.g. from 170 toward
     * -170 the wrapped delta is +20, so the next yaw is 172.5 rather than swinging back through 0.
     */
    private void aimTurret(LivingEntity target) {
        float desYaw   = computeDesiredYaw(target);
        float desPitch = BASE_ELEVATION;

        float curYaw   = getTurretYaw();
        float yawDelta = Mth.wrapDegrees(desYaw - curYaw);
        float newYaw   = Mth.wrapDegrees(curYaw + Mth.clamp(yawDelta, -TURRET_SLEW_SPEED, TURRET_SLEW_SPEED));
        setTurretYaw(newYaw);
        // Only writes pitch when it differs, avoiding a synced-data update every tick.
        if (Math.abs(getGunPitch() - desPitch) > 0.01F) setGunPitch(desPitch);
    }

    /**
     * Wrapping makes 359 and 1 degrees count as 2 apart, which is aligned.
     */
    private boolean isAligned(float desiredYaw) {
        float yawDiff = Math.abs(Mth.wrapDegrees(getTurretYaw() - desiredYaw));
        return yawDiff < YAW_ALIGN_TOL;
    }

    // ════════════════════════════════════════════════════════
    // FIRE
    // ════════════════════════════════════════════════════════
    private void fireFromTube(int tubeIdx, LivingEntity target) {
        // The launch direction comes from the tube's base-to-tip axis, so missiles leave along the
        // current turret yaw and 38-degree elevation, not straight at the target; the lance
        // receives the target id to steer itself.
        if (!(level() instanceof ServerLevel serverLevel)) return;

        Vec3 tipPos   = getTubeWorldPosition(tubeIdx, true);
        Vec3 basePos  = getTubeWorldPosition(tubeIdx, false);
        Vec3 fireDir  = tipPos.subtract(basePos).normalize();

        double missileSpeed;
        try { missileSpeed = (double) IVConfig.SCULK_MISSILE_SPEED.get(); } catch (Exception e) { missileSpeed = 6.0; }

        SculkLanceEntity m = new SculkLanceEntity(ModEntities.SCULK_LANCE.get(), level());
        m.setPos(tipPos.x, tipPos.y, tipPos.z);

        BaseSoldierEntity crew = findCrewOperator();
        // Owner falls back to the battery itself when no crew is in range.
        m.setOwner(crew != null ? (Entity) crew : (Entity) this);
        m.setTargetEntity(target.getId());
        m.setLauncherId(this.getId());

        m.setDeltaMovement(fireDir.scale(missileSpeed));
        m.setYRot((float) Math.toDegrees(Math.atan2(fireDir.x, fireDir.z)));
        m.setXRot((float) Math.toDegrees(Math.atan2(fireDir.y, fireDir.horizontalDistance())));
        level().addFreshEntity(m);

        // Consumes one round and advances the tube; e.g. firing tube 3 makes tube 0 next.
        setAmmoCount(getAmmoCount() - 1);
        setNextTube((tubeIdx + 1) % TUBE_COUNT);

        int cd;
        // Falls back to an 80-tick cooldown if the config read throws.
        try { cd = IVConfig.SCULK_COOLDOWN.get(); } catch (Exception e) { cd = 80; }
        setCooldown(cd);

        level().playSound(null, tipPos.x, tipPos.y, tipPos.z,
            SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.BLOCKS, 5.0F, 0.7F);

        Vec3 plume = tipPos.add(fireDir.scale(0.3));
        serverLevel.sendParticles(ParticleTypes.FLAME,         plume.x, plume.y, plume.z, 25, 0.15, 0.15, 0.15, 0.1);
        serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, plume.x, plume.y, plume.z, 20, 0.30, 0.30, 0.30, 0.03);
        serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,   plume.x, plume.y, plume.z, 15, 0.5, 0.5, 0.5, 0.05);
    }

    /**
     * Tubes form a 2×2 grid: even indices sit at x -0.30, odd at +0.30; indices 0 and 1 sit low (y
     * -0.30), 2 and 3 high; tip or base lies 1.8 blocks forward or back along the launcher.
     */
    public Vec3 getTubeWorldPosition(int tubeIdx, boolean tip) {
        float sx = (tubeIdx % 2 == 0) ? -0.30F : 0.30F;
        float sy = (tubeIdx / 2 == 0) ? -0.30F : 0.30F;
        float alongZ = tip ? (LAUNCHER_LENGTH / 2f) : (-LAUNCHER_LENGTH / 2f);

        double lx = sx, ly = sy + (LAUNCHER_HEIGHT / 2.0);
        double lz = alongZ;

        double pR = Math.toRadians(getGunPitch());
        double cosP = Math.cos(pR), sinP = Math.sin(pR);
        // Pitch rotation about the local X axis; for tube 0's tip at 38° (ly 0.4, lz 1.8) this
        // gives py ≈ 1.42 and pz ≈ 1.17, and the base-to-tip vector rises at exactly the gun
        // pitch.
        double py = ly * cosP + lz * sinP;
        double pz = -ly * sinP + lz * cosP;
        double px = lx;

        // Launcher pivots on top of the pedestal
        py += PEDESTAL_H;

        // Yaw rotation uses turret yaw plus body yaw; local forward (0, 0, 1) maps to (-sin θ, cos
        // θ), matching the convention in computeDesiredYaw.
        double yR = Math.toRadians(getTurretYaw() + this.getYRot());
        double cosY = Math.cos(yR), sinY = Math.sin(yR);
        double wx = px * cosY - pz * sinY;
        double wz = px * sinY + pz * cosY;
        double wy = py + TRAILER_HEIGHT;

        // Adds the ground offset last; the trailer and pedestal heights were already added above.
        return new Vec3(getX() + wx, getY() + Y_GROUND_OFFSET + wy, getZ() + wz);
    }

    // ════════════════════════════════════════════════════════
    // CREW LOADING CYCLE — the crew loads the first empty tube; the missile item is
    // consumed and ammo added once progress reaches 1.0.
    // ════════════════════════════════════════════════════════
    private void tickCrewLoading(BaseSoldierEntity crew) {
        // Config reads fall back to 60 load ticks and a 4-round capacity if they throw.
        int loadTicks;
        try { loadTicks = IVConfig.SCULK_LOAD_TICKS.get(); } catch (Exception e) { loadTicks = 60; }
        int maxAmmo;
        try { maxAmmo = IVConfig.SCULK_MAX_AMMO.get(); } catch (Exception e) { maxAmmo = 4; }

        int idx = getLoadingTubeIndex();
        // Starts a new load only when below capacity, the crew carries a missile item and a tube
        // is free; the chosen tube equals the ammo count, since tubes fill in order.
        if (idx < 0) {
            if (getAmmoCount() >= maxAmmo) return;
            if (!hasPatriotMissileItem(crew)) return;
            int firstEmpty = getAmmoCount();
            if (firstEmpty >= TUBE_COUNT) return;
            setLoadingTubeIndex(firstEmpty);
            setLoadingProgress(0f);
            level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.IRON_GOLEM_REPAIR, SoundSource.BLOCKS, 1.0F, 1.0F);
            idx = firstEmpty;
        }

        // Crew is held in place beside the target tube while loading.
        Vec3 anchor = computeLoadingAnchor(idx);
        float anchorYaw = computeLoadingAnchorYaw(idx);
        keepCrewInPosition(crew, anchor, anchorYaw);

        // Swing the crew's arm every 8 ticks — communicates "working".
        if (tickCount % 8 == 0) crew.swing(InteractionHand.MAIN_HAND, true);

        // Each tick adds 1/loadTicks, so 60 load ticks complete in about 60 ticks; with 0 load
        // ticks the step is infinite and min caps it at 1, completing at once.
        float newProgress = Math.min(1.0F, getLoadingProgress() + (1.0F / loadTicks));
        setLoadingProgress(newProgress);

        // The missile item is taken only at completion, so a crew that loses its missile mid-load
        // finishes without gaining ammo.
        if (newProgress >= 1.0F) {
            if (consumePatriotMissileItem(crew)) {
                setAmmoCount(getAmmoCount() + 1);
            }
            setLoadingTubeIndex(-1);
            setLoadingProgress(0f);
            level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.8F, 1.2F);
        }
    }

    /**
     * World-space pad position where the crew stands to hand-feed a missile into this tube.
     */
    public Vec3 computeLoadingAnchor(int tubeIdx) {
        // Stand point 1.8 blocks to the battery's side with a 0.30-block stagger per tube: local z
        // is -0.5 for tube 0 up to 0.4 for tube 3, rotated by the body yaw.
        double yR = Math.toRadians(this.getYRot());
        double localX = 1.8;
        double localZ = -0.5 + tubeIdx * 0.30;
        double cosY = Math.cos(yR), sinY = Math.sin(yR);
        double wx = localX * cosY + localZ * sinY;
        double wz = -localX * sinY + localZ * cosY;
        return new Vec3(getX() + wx, getY(), getZ() + wz);
    }

    /** Crew faces perpendicular to the battery's heading during loading. */
    public float computeLoadingAnchorYaw(int tubeIdx) {
        // Depends only on the body yaw, so every tube uses the same facing.
        return Mth.wrapDegrees(this.getYRot() - 90f);
    }

    /** Locks soldier in place facing the given yaw. */
    private void keepCrewInPosition(BaseSoldierEntity crew, Vec3 anchor, float faceYaw) {
        // Called every loading tick, pinning the soldier on the anchor point.
        crew.setPos(anchor.x, anchor.y, anchor.z);
        crew.setYRot(faceYaw);
        crew.setYHeadRot(faceYaw);
        crew.setYBodyRot(faceYaw);
        // Stop any pathfinding walk impulse.
        crew.getNavigation().stop();
    }

    /**
     * Scans every inventory slot for the configured missile item; consumePatriotMissileItem uses
     * the same search order and shrinks the first matching stack by one.
     */
    private boolean hasPatriotMissileItem(BaseSoldierEntity soldier) {
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.SCULK_MISSILE_ITEM.get()) {
                return true;
            }
        }
        return false;
    }

    private boolean consumePatriotMissileItem(BaseSoldierEntity soldier) {
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.SCULK_MISSILE_ITEM.get()) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    // ════════════════════════════════════════════════════════
    // OPERATOR API
    // ════════════════════════════════════════════════════════
    public boolean assignCrewOperator(BaseSoldierEntity soldier) {
        // Returns false while any crew UUID is set; the first crew assigned fixes ownerUUID, and
        // later crews must share that owner.
        if (crewOperatorUUID != null) return false;
        if (ownerUUID == null) { ownerUUID = soldier.getOwnerUUID(); }
        else if (!ownerUUID.equals(soldier.getOwnerUUID())) return false;

        crewOperatorUUID = soldier.getUUID();
        LOGGER.info("Soldier {} assigned as Sculk crew at {}", soldier.getName().getString(), blockPosition());
        return true;
    }

    /**
     * Moves a crew in range 4 blocks along (cos yaw, sin yaw) so it is no longer standing on the
     * loading pad, then clears the UUID and any load in progress.
     */
    public void releaseCrewOperator() {
        if (crewOperatorUUID == null) return;
        BaseSoldierEntity crew = findCrewOperator();
        if (crew != null) {
            double yaw = Math.toRadians(this.getYRot());
            Vec3 releasePos = new Vec3(getX() + Math.cos(yaw) * 4.0, getY(), getZ() + Math.sin(yaw) * 4.0);
            crew.setPos(releasePos);
        }
        crewOperatorUUID = null;
        if (getLoadingTubeIndex() >= 0) { setLoadingTubeIndex(-1); setLoadingProgress(0f); }
        LOGGER.info("Crew released from Sculk at {}", blockPosition());
    }

    public boolean hasCrewOperator() { return crewOperatorUUID != null; }

    /**
     * Returns the crew only when the registry finds it alive within 12 blocks (144 is 12 squared);
     * otherwise null, without touching the stored UUID.
     */
    @Nullable
    private BaseSoldierEntity findCrewOperator() {
        if (crewOperatorUUID == null || level() == null) return null;
        if (!(level() instanceof ServerLevel serverLevel)) return null;
        BaseSoldierEntity soldier = SoldierRegistry.getInstance().getSoldier(serverLevel, crewOperatorUUID);
        if (soldier != null && soldier.isAlive()) {
            if (soldier.distanceToSqr(this.position()) > 144.0) return null;
            return soldier;
        }
        return null;
    }

    /**
     * Candidates are soldiers in the player's chunk and the eight chunks around it, owned by the
     * player, in follow mode and under 16 blocks away; one is picked at random and given a rally
     * point at the battery.
     */
    private boolean tryAssignFollowingSoldier(Player player) {
        if (level() == null || level().isClientSide()) return false;
        if (!(level() instanceof ServerLevel serverLevel)) return false;
        ChunkPos center = new ChunkPos(player.blockPosition());
        List<BaseSoldierEntity> followingSoldiers = new ArrayList<>();
        for (BaseSoldierEntity soldier : SoldierRegistry.getInstance().getSoldiersInChunkRadius(serverLevel, center, 1)) {
            if (player.getUUID().equals(soldier.getOwnerUUID()) && soldier.isFollowing() && soldier.distanceTo(player) < 16.0) {
                followingSoldiers.add(soldier);
            }
        }
        if (!followingSoldiers.isEmpty()) {
            BaseSoldierEntity chosenSoldier = followingSoldiers.get(level().getRandom().nextInt(followingSoldiers.size()));
            if (assignCrewOperator(chosenSoldier)) {
                chosenSoldier.setRally(blockPosition());
                // The two player messages are literal strings with § color codes.
                player.sendSystemMessage(Component.literal("§a" + chosenSoldier.getName().getString() + " bemannt die Sculk!"));
                return true;
            }
        } else {
            player.sendSystemMessage(Component.literal(
                "§eKein Soldat folgt dir! Schicke einen Soldaten auf Follow, um die Sculk zu besetzen."));
        }
        return false;
    }

    /**
     * Only the main hand is handled; the server delegates to WeaponOperatorHelper while the client
     * reports success so the hand swing plays.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (!level().isClientSide()) {
            return WeaponOperatorHelper.handleUse(player, hand, this, "Sculk-Batterie");
        }
        return InteractionResult.SUCCESS;
    }

    // ════════════════════════════════════════════════════════
    // DAMAGE — a destroyed battery explodes and damages everything around it.
    // ════════════════════════════════════════════════════════
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Rejects hits during invulnerability, non-positive raw damage and damage that the unified
        // system reduces to zero; each accepted hit starts a 10-tick invulnerability window.
        if (isRemoved() || level().isClientSide) return false;
        if (invulnerabilityTicks > 0) return false;
        if (amount <= 0) return false;

        float effective = UnifiedDamageSystem.calculateDamage(
            source, amount, UnifiedDamageSystem.TargetSize.STATIONARY_DEFENSE);
        if (effective <= 0) return false;

        float cur = getPatriotHealth();
        float newHealth = Math.max(0, cur - effective);
        setPatriotHealth(newHealth);
        updateDamageState();
        invulnerabilityTicks = INVULNERABILITY_DURATION;

        if (newHealth <= 0) destroyPatriot();
        return true;
    }

    /**
     * Thresholds use strict greater-than: at 150 of 200 health (0.75) the state is already LIGHT,
     * and at 50 (0.25) it is CRITICAL.
     */
    private void updateDamageState() {
        float pct = getPatriotHealth() / MAX_HEALTH;
        int newState;
        if (pct > 0.75F)      newState = DAMAGE_STATE_PRISTINE;
        else if (pct > 0.50F) newState = DAMAGE_STATE_LIGHT;
        else if (pct > 0.25F) newState = DAMAGE_STATE_HEAVY;
        else                  newState = DAMAGE_STATE_CRITICAL;
        entityData.set(DATA_DAMAGE_STATE, newState);
    }

    /**
     * Effects accumulate per state: light adds smoke, heavy also adds large smoke and critical
     * also adds flame, each rolled independently per client tick.
     */
    private void spawnDamageParticles() {
        int state = getDamageState();
        if (state == DAMAGE_STATE_PRISTINE) return;
        Vec3 center = this.position().add(0, 1.5, 0);
        if (state >= DAMAGE_STATE_LIGHT && random.nextFloat() < 0.3F) {
            level().addParticle(ParticleTypes.SMOKE,
                center.x + random.nextGaussian() * 0.8,
                center.y,
                center.z + random.nextGaussian() * 0.8,
                0, 0.05, 0);
        }
        if (state >= DAMAGE_STATE_HEAVY && random.nextFloat() < 0.6F) {
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                center.x + random.nextGaussian() * 0.8,
                center.y,
                center.z + random.nextGaussian() * 0.8,
                0, 0.08, 0);
        }
        if (state >= DAMAGE_STATE_CRITICAL && random.nextFloat() < 0.4F) {
            level().addParticle(ParticleTypes.FLAME,
                center.x + random.nextGaussian() * 0.5,
                center.y + 0.5,
                center.z + random.nextGaussian() * 0.5,
                0, 0.02, 0);
        }
    }

    /**
     * Visual effects, sound and debris come first, then a TNT-style explosion of power 4 with no
     * source entity hurts the crew and nearby entities before the battery is discarded.
     */
    private void destroyPatriot() {
        if (level().isClientSide || isRemoved()) return;
        ServerLevel serverLevel = (ServerLevel) level();
        Vec3 center = this.position().add(0, 1.8, 0);

        for (int i = 0; i < 4; i++) {
            serverLevel.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                center.x + random.nextGaussian() * 2.5,
                center.y + random.nextDouble() * 2.0,
                center.z + random.nextGaussian() * 2.5, 1, 0, 0, 0, 0);
        }
        for (int i = 0; i < 100; i++) {
            serverLevel.sendParticles(ParticleTypes.LARGE_SMOKE,
                center.x + random.nextGaussian() * 5.0,
                center.y + random.nextGaussian() * 4.0,
                center.z + random.nextGaussian() * 5.0, 2, 1.0, 1.5, 1.0, 0.06);
        }
        for (int i = 0; i < 50; i++) {
            serverLevel.sendParticles(ParticleTypes.FLAME,
                center.x + random.nextGaussian() * 4.0,
                center.y + random.nextGaussian() * 3.0,
                center.z + random.nextGaussian() * 4.0, 2, 0.5, 0.5, 0.5, 0.1);
        }
        for (int i = 0; i < 30; i++) {
            serverLevel.sendParticles(ParticleTypes.CAMPFIRE_SIGNAL_SMOKE,
                center.x + random.nextGaussian() * 2.0,
                center.y + random.nextDouble() * 5.0,
                center.z + random.nextGaussian() * 2.0, 2, 0.5, 3.0, 0.5, 0.04);
        }

        level().playSound(null, this.blockPosition(),
            SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 7.0F, 0.5F);

        spawnDebris(serverLevel, center);

        // Explosion damages the crew and nearby entities.
        level().explode(null, center.x, center.y, center.z, 4.0F,
            Level.ExplosionInteraction.TNT);
        this.discard();
    }

    private void spawnDebris(ServerLevel serverLevel, Vec3 center) {
        // Spawns 6 to 10 pieces; their debris type cycles 0, 3, 5, 4 by index.
        int debrisCount = 6 + random.nextInt(5);
        for (int i = 0; i < debrisCount; i++) {
            int debrisType;
            switch (i % 4) {
                case 0: debrisType = 0; break;
                case 1: debrisType = 3; break;
                case 2: debrisType = 5; break;
                default: debrisType = 4; break;
            }
            double angle  = random.nextDouble() * Math.PI * 2;
            double upVel  = 0.5 + random.nextDouble() * 1.2;
            double outVel = 0.6 + random.nextDouble() * 1.5;
            Vec3 velocity = new Vec3(
                Math.cos(angle) * outVel,
                upVel,
                Math.sin(angle) * outVel
            );
            Vec3 spawnPos = center.add(
                random.nextGaussian() * 1.0,
                random.nextDouble() * 1.0,
                random.nextGaussian() * 1.0
            );
            VehicleDebrisEntity debris = new VehicleDebrisEntity(
                this.level(), spawnPos, velocity, debrisType, 0);
            serverLevel.addFreshEntity(debris);
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Unregisters only for removals that destroy the entity; other removal reasons leave the
        // registry entry alone.
        if (reason.shouldDestroy() && registeredInMilitaryRegistry) {
            MilitaryEntityRegistry.getInstance().unregister(this);
            registeredInMilitaryRegistry = false;
        }
        super.remove(reason);
    }

    // ════════════════════════════════════════════════════════
    // NBT
    // ════════════════════════════════════════════════════════
    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Active and AmmoCount are read without presence checks, so missing keys load as false and
        // 0; loading tube and progress are not saved, so a load in progress restarts from idle.
        setActive(tag.getBoolean("Active"));
        setAmmoCount(tag.getInt("AmmoCount"));
        setCooldown(tag.getInt("Cooldown"));
        if (tag.contains("NextTube"))  setNextTube(tag.getInt("NextTube"));
        if (tag.contains("TurretYaw")) setTurretYaw(tag.getFloat("TurretYaw"));
        if (tag.contains("GunPitch"))  setGunPitch(tag.getFloat("GunPitch"));
        // Damage state is recomputed from the loaded health because it is not stored itself.
        if (tag.contains("Health"))    { setPatriotHealth(tag.getFloat("Health")); updateDamageState(); }
        if (tag.hasUUID("OwnerUUID"))  ownerUUID        = tag.getUUID("OwnerUUID");
        if (tag.hasUUID("CrewOperatorUUID")) crewOperatorUUID = tag.getUUID("CrewOperatorUUID");
    }

    /**
     * Writes the same keys readAdditionalSaveData reads; owner and crew UUIDs are omitted when
     * null.
     */
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("Active",    isActive());
        tag.putInt("AmmoCount",     getAmmoCount());
        tag.putInt("Cooldown",      getCooldown());
        tag.putInt("NextTube",      getNextTube());
        tag.putFloat("TurretYaw",   getTurretYaw());
        tag.putFloat("GunPitch",    getGunPitch());
        tag.putFloat("Health",      getPatriotHealth());
        if (ownerUUID      != null) tag.putUUID("OwnerUUID",       ownerUUID);
        if (crewOperatorUUID != null) tag.putUUID("CrewOperatorUUID", crewOperatorUUID);
    }

    @Override public boolean isPickable() { return true; }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isNoGravity() { return false; }
    @Override protected boolean canAddPassenger(Entity passenger) { return false; }

    // ─── Accessors ──────────────────────────────────────────
    @Override
    public boolean isActive()                { return entityData.get(DATA_ACTIVE); }
    /**
     * Setters below clamp: ammo at 0 or above, next tube modulo 4, health at MAX_HEALTH or below,
     * loading progress into 0..1.
     */
    public void setActive(boolean v)         { entityData.set(DATA_ACTIVE, v); }
    public int getCooldown()                 { return entityData.get(DATA_COOLDOWN); }
    public void setCooldown(int v)           { entityData.set(DATA_COOLDOWN, v); }
    public int getAmmoCount()                { return entityData.get(DATA_AMMO_COUNT); }
    public void setAmmoCount(int v)          { entityData.set(DATA_AMMO_COUNT, Math.max(0, v)); }
    public float getTurretYaw()              { return entityData.get(DATA_TURRET_YAW); }
    public void setTurretYaw(float v)        { entityData.set(DATA_TURRET_YAW, v); }
    public float getGunPitch()               { return entityData.get(DATA_GUN_PITCH); }
    public void setGunPitch(float v)         { entityData.set(DATA_GUN_PITCH, v); }
    public int getNextTube()                 { return entityData.get(DATA_NEXT_TUBE); }
    public void setNextTube(int v)           { entityData.set(DATA_NEXT_TUBE, v % TUBE_COUNT); }
    public float getPatriotHealth()          { return entityData.get(DATA_HEALTH); }
    public void setPatriotHealth(float v)    { entityData.set(DATA_HEALTH, Math.min(v, MAX_HEALTH)); }
    public int getDamageState()              { return entityData.get(DATA_DAMAGE_STATE); }
    public int getLoadingTubeIndex()         { return entityData.get(DATA_LOADING_TUBE_INDEX); }
    public void setLoadingTubeIndex(int v)   { entityData.set(DATA_LOADING_TUBE_INDEX, v); }
    public float getLoadingProgress()        { return entityData.get(DATA_LOADING_PROGRESS); }
    public void setLoadingProgress(float v)  { entityData.set(DATA_LOADING_PROGRESS, Mth.clamp(v, 0f, 1f)); }
    public boolean getHasCrew()              { return entityData.get(DATA_HAS_CREW); }
    public void setHasCrew(boolean v)        { entityData.set(DATA_HAS_CREW, v); }
    public void setOwnerUUID(UUID uuid)      { this.ownerUUID = uuid; }
    public UUID getOwnerUUID()               { return ownerUUID; }

    // ════════════════════════════════════════════════════════
    // WeaponStation interface
    // ════════════════════════════════════════════════════════
    @Override public int getAmmo()        { return getAmmoCount(); }
    /**
     * Capacity comes from config, with 4 if the read throws; addAmmo clamps the sum into
     * 0..capacity, so adding 3 to 3 rounds with capacity 4 leaves 4.
     */
    @Override public int getMaxAmmo()     { try { return IVConfig.SCULK_MAX_AMMO.get(); } catch (Exception e) { return 4; } }
    @Override public void addAmmo(int n)  { setAmmoCount(Math.max(0, Math.min(getMaxAmmo(), getAmmoCount() + n))); }
    @Override public Item getAmmoItem()   { return ModItems.SCULK_MISSILE_ITEM.get(); }
    @Override public int getHP()          { return (int) getPatriotHealth(); }
    @Override public int getMaxHP()       { return (int) MAX_HEALTH; }
    /**
     * Reports one operator whenever a crew UUID is stored, even if that soldier is currently out
     * of range.
     */
    @Override public int getOperatorCount() { return hasCrewOperator() ? 1 : 0; }
    @Override public int getMaxOperators()  { return 1; }
    @Override public int getWeaponTypeId()  { return 6; }
    @Override public boolean isAutonomous() { return true; }
    @Override public boolean canBePlayerControlled() { return false; }
    @Override public boolean isAAAModeActive() { return false; }
    /**
     * Empty because isAAAModeActive always reports false for this station.
     */
    @Override public void setAAAModeActive(boolean on) {}
    @Override public Entity getStationEntity() { return this; }
    @Override public boolean tryAssignFollowingSoldier(Player player, String weaponName) { return tryAssignFollowingSoldier(player); }
    @Override public void releaseOperator() { if (hasCrewOperator()) releaseCrewOperator(); }
    /**
     * Flips the synced active flag and returns the new state.
     */
    @Override public boolean toggleActive() { setActive(!isActive()); return isActive(); }
}
