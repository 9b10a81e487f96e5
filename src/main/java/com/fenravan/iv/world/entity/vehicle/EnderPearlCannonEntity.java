package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.EnderChargeEntity;
import com.fenravan.iv.world.entity.VehicleDebrisEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponTargetingHelper;
import com.fenravan.iv.world.vehicle.EnderPearlCannonGeometry;
import com.fenravan.iv.world.vehicle.mesh.HullVehicle;
import com.fenravan.iv.world.vehicle.mesh.VehicleHull;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ender Pearl Cannon -- Siege artillery firing Ender Charge projectiles.
 *
 * Key features:
 * - Rotating turret
 * - Adjustable gun pitch for long-range bombardment
 * - High-arc ballistic trajectory
 * - Custom "Ender Charge" projectile
 * - Long reload time (siege weapon)
 * - Crew-operator system: Soldiers can man the artillery for auto-targeting and firing
 */
public class EnderPearlCannonEntity extends LandVehicleEntity implements HullVehicle, ArtilleryEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnderPearlCannonEntity.class);

    // --- Synched Data Accessors ---
    private static final EntityDataAccessor<Float> DATA_TURRET_YAW =
        SynchedEntityData.defineId(EnderPearlCannonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Float> DATA_GUN_PITCH =
        SynchedEntityData.defineId(EnderPearlCannonEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_HATCH_OPEN =
        SynchedEntityData.defineId(EnderPearlCannonEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Integer> DATA_RELOAD_TICKS =
        SynchedEntityData.defineId(EnderPearlCannonEntity.class, EntityDataSerializers.INT);

    // --- Stats ---
    private static final double ENDER_PEARL_CANNON_SPEED = 0.150;
    private static final float MAX_GUN_PITCH = 70.0f;    // Can aim very high for long range
    private static final float MIN_GUN_PITCH = 5f;
    private static final int RELOAD_TIME = 160;           // 8 seconds between shots
    private static final float TURRET_ROTATION_SPEED = 3.0f;
    private static final float BARREL_LENGTH = 6.5f;

    // --- Turret range ---
    private static final int MAX_TURRET_RANGE = 300;             // 300 blocks max targeting range

    // --- Client-side animation ---
    private float wheelRotation = 0f;
    private float trackOffset = 0f;
    private float prevTurretYaw = 0f;
    private float prevGunPitch = 0f;
    private float hatchAngle = 0f;

    // --- Turret aiming ---
    private float turretTargetYaw = 0f;
    private float gunTargetPitch = 20f;

    // --- Crew operator system (soldier manning the artillery) ---
    private UUID crewOperatorUUID = null;

    // --- Target caching (performance optimization) ---
    private LivingEntity cachedTarget = null;
    private long cachedTargetTick = -1;

    public EnderPearlCannonEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 240f;
        this.bulletDamageMultiplier = 0.08f;
        this.explosiveDamageMultiplier = 0.8f;
        this.initVehicleHealth();
    }

    /** Bullet target size: HEAVY_ARMOR. */
    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.HEAVY_ARMOR;
    }

    // --- Hull-based collision ---

    private static final VehicleHull HULL = EnderPearlCannonGeometry.buildHull();

    @Override public VehicleHull collisionHull() { return HULL; }
    @Override public double hullGroundOffset() { return 0; }
    /**
     * Collision is handled through the hull returned by collisionHull instead of the entity's
     * bounding box.
     */
    @Override public boolean canBeCollidedWith() { return false; }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        // These sizes are given in width, height, length order, as the base class expects.
        return new float[] { 7.5f, 3.6f, 3.2f }; // width, height, length
    }

    public EnderPearlCannonEntity(Level level) {
        this(ModEntities.ENDER_PEARL_CANNON.get(), level);
    }

    // --- Debris ---

    @Override protected int getDebrisVehicleTypeId() { return 1; }

    @Override
    protected void spawnDebris(ServerLevel serverLevel, Vec3 center) {
        // This spawns 8 to 12 pieces. The first two always use debris type 5 and the rest use
        // random types 0–4.
        int debrisCount = 8 + this.random.nextInt(5);
        for (int i = 0; i < debrisCount; i++) {
            int debrisType = i < 2 ? 5 : this.random.nextInt(5);
            double angle = this.random.nextDouble() * Math.PI * 2;
            double upVel = 0.4 + this.random.nextDouble() * 1.0;
            double outVel = 0.5 + this.random.nextDouble() * 1.5;
            Vec3 velocity = new Vec3(Math.cos(angle) * outVel, upVel, Math.sin(angle) * outVel);
            Vec3 spawnPos = center.add(this.random.nextGaussian() * 0.8, this.random.nextDouble() * 0.5, this.random.nextGaussian() * 0.8);
            VehicleDebrisEntity debris = new VehicleDebrisEntity(this.level(), spawnPos, velocity, debrisType, 1);
            serverLevel.addFreshEntity(debris);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TURRET_YAW, 0f);
        // This matches the gunTargetPitch default of 20, so a new cannon doesn't move its gun on
        // its first tick.
        builder.define(DATA_GUN_PITCH, 20f);  // 20deg initial elevation (positive = upward)
        builder.define(DATA_HATCH_OPEN, false);
        builder.define(DATA_RELOAD_TICKS, 0);
    }

    @Override
    protected double getBaseSpeed() {
        return ENDER_PEARL_CANNON_SPEED;
    }

    @Override
    public void tick() {
        super.tick();

        // These are captured after super.tick() and before this tick's turret and pitch steps.
        // getTurretYaw(partialTick) and getGunPitch(partialTick) then interpolate from last tick's
        // value to the new one.
        this.prevTurretYaw = getTurretYaw();
        this.prevGunPitch = getGunPitch();

        // Turret, pitch, reload and crew logic run only on the server. Clients get the results
        // through the synched data fields and only interpolate and animate.
        if (!this.level().isClientSide) {
            // Smooth turret traversal (server-side)
            float currentYaw = getTurretYaw();
            float targetYaw = this.turretTargetYaw;
            float diff = Mth.wrapDegrees(targetYaw - currentYaw);
            // A 0.5° dead zone keeps the turret from jittering around its target. Each tick turns
            // at most 3°, so a 180° swing takes 60 ticks. wrapDegrees makes it turn the short way.
            if (Math.abs(diff) > 0.5f) {
                float step = Mth.clamp(diff, -TURRET_ROTATION_SPEED, TURRET_ROTATION_SPEED);
                setTurretYaw(Mth.wrapDegrees(currentYaw + step));
            }

            // Smooth gun pitch adjustment
            float currentPitch = getGunPitch();
            float pitchDiff = this.gunTargetPitch - currentPitch;
            // Pitch moves up to 4.5° per tick (1.5 × turret speed) with a 0.3° dead zone. It stays
            // within 5–70°.
            if (Math.abs(pitchDiff) > 0.3f) {
                float step = Mth.clamp(pitchDiff, -TURRET_ROTATION_SPEED * 1.5f, TURRET_ROTATION_SPEED * 1.5f);
                setGunPitch(Mth.clamp(currentPitch + step, MIN_GUN_PITCH, MAX_GUN_PITCH));
            }

            // Reload
            int reload = getReloadTicks();
            if (reload > 0) {
                setReloadTicks(reload - 1);
            }

            // Tick crew operator if assigned (auto-targeting and firing)
            tickCrewOperation();
        }

        // Wheel animation (server + client)
        if (Math.abs(currentSpeed) > 0.01) {
            // At the base speed of 0.15, this turns the wheels 3° per tick and advances the track
            // by 0.15 per tick. Both values wrap to stay within one cycle.
            float speedFactor = (float)(Math.abs(currentSpeed) * 20);
            wheelRotation += speedFactor;
            if (wheelRotation >= 360f) wheelRotation -= 360f;
            trackOffset += speedFactor * 0.05f;
            if (trackOffset >= 1.0f) trackOffset -= 1.0f;
        }

        // Hatch animation
        if (isHatchOpen() && hatchAngle < 60f) {
            // The hatch opens at 3° per tick, reaching 60° in 20 ticks. It closes at 4° per tick,
            // taking 15 ticks. This runs on both sides from the synched hatch flag.
            hatchAngle = Math.min(60f, hatchAngle + 3.0f);
        } else if (!isHatchOpen() && hatchAngle > 0f) {
            hatchAngle = Math.max(0f, hatchAngle - 4.0f);
        }

        // Client particles
        if (this.level().isClientSide && Math.abs(currentSpeed) > 0.02) {
            spawnExhaustParticles();
        }
    }

    // --- Crew Operator System ---

    /**
     * Tick crew operator: aim turret at nearest target and fire automatically.
     * Called every server tick.
     */
    private void tickCrewOperation() {
        var crew = findCrewOperator();
        if (crew == null) {
            if (this.crewOperatorUUID != null) {
                // The operator link is dropped as soon as the soldier is missing, dead or more
                // than 10 blocks away. A new operator then has to be assigned by interaction.
                this.crewOperatorUUID = null; // Crew gone (dead or out of range)
            }
            return;
        }

        // Keep crew member at turret position
        keepCrewInPosition(crew);

        // Auto-aim and fire at nearest hostile
        if (this.level() instanceof ServerLevel sl) {
            LivingEntity target = findTarget(sl);
            if (target != null) {
                // Auto-aim turret (Ender Pearl uses muzzle position)
                Vec3 turretPos = getMuzzlePosition();
                Vec3 targetPos = target.getEyePosition();
                Vec3 direction = targetPos.subtract(turretPos).normalize();

                // atan2(−x, z) matches the entity yaw convention used in getFireDirection.
                // Subtracting the hull yaw turns it into a turret-relative angle, which is what
                // turretTargetYaw stores.
                float absoluteYaw = (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
                float relativeYaw = Mth.wrapDegrees(absoluteYaw - this.getYRot());
                this.turretTargetYaw = relativeYaw;

                // Ballistic trajectory calculation
                double horizontalDist = Math.sqrt((targetPos.x - turretPos.x) * (targetPos.x - turretPos.x) +
                                                 (targetPos.z - turretPos.z) * (targetPos.z - turretPos.z));
                float ballisticPitch = calculateBallisticElevation(horizontalDist, targetPos.y - turretPos.y);
                this.gunTargetPitch = Mth.clamp(ballisticPitch, MIN_GUN_PITCH, MAX_GUN_PITCH);

                // Fire if aimed and ready
                float yawDiff = Math.abs(Mth.wrapDegrees(getTurretYaw() - this.turretTargetYaw));
                float pitchDiff = Math.abs(getGunPitch() - this.gunTargetPitch);
                // The cannon fires only within 5° of yaw and 3° of pitch of its aim, when
                // reloaded, and when the crew carries at least one Ender Pearl Charge. The shell
                // is taken before fire() is called.
                if (yawDiff < 5f && pitchDiff < 3f && getReloadTicks() <= 0 && hasArtilleryShells(crew)) {
                    consumeArtilleryShell(crew);
                    fire();
                    LOGGER.debug("EnderPearlCannon crew {} fired at {}", crew.getName().getString(), target.getName().getString());
                }
            }
        }
    }

    /**
     * Calculate ballistic elevation angle for EnderChargeEntity.
     *
     * @param horizontalDist Horizontal distance to target (blocks)
     * @param heightDiff Height difference (target.y - turret.y)
     * @return Required elevation angle in degrees for high-angle ballistic trajectory
     */
    private float calculateBallisticElevation(double horizontalDist, double heightDiff) {
        // These must match the speed passed to enderCharge.shoot (3.5) and the projectile's
        // gravity. If they don't, the computed elevation misses.
        final double v = 3.5;  // Velocity per tick
        final double g = 0.035;  // Gravity (0.035 blocks/tick^2)

        double v2 = v * v;
        double v4 = v2 * v2;
        double gx = g * horizontalDist;
        // The standard launch-angle formula with these values: discriminant = v⁴ − g(g·x² +
        // 2·h·v²). It goes negative when the target is out of reach for muzzle speed v.
        double discriminant = v4 - g * (g * horizontalDist * horizontalDist + 2 * heightDiff * v2);

        if (discriminant < 0) {
            // Target too far for projectile velocity
            // Use maximum possible high-angle elevation
            return MAX_GUN_PITCH;
        }

        double sqrtDisc = Math.sqrt(discriminant);
        // Plus sign selects the HIGH ARC (lobbing) trajectory
        double theta = Math.atan((v2 + sqrtDisc) / gx);
        float degrees = (float) Math.toDegrees(theta);
        return Mth.clamp(degrees, MIN_GUN_PITCH, MAX_GUN_PITCH);
    }

    /**
     * Find the assigned crew operator entity.
     */
    @Nullable
    private BaseSoldierEntity findCrewOperator() {
        if (this.crewOperatorUUID == null || this.level() == null) return null;

        if (this.level() instanceof ServerLevel serverLevel) {
            var soldier = SoldierRegistry.getInstance().getSoldier(serverLevel, this.crewOperatorUUID);
            if (soldier == null || !soldier.isAlive()) return null;

            // Check if crew is within reasonable distance (max 10 blocks)
            if (soldier.distanceToSqr(this.position()) > 100.0) return null;

            return soldier;
        }
        return null;
    }

    /**
     * Keep crew member in position near the turret and in sync with turret rotation.
     */
    private void keepCrewInPosition(BaseSoldierEntity crew) {
        double hullYaw = Math.toRadians(this.getYRot());
        double offsetForward = -0.3;

        // The offset of −0.3 along the hull's facing is the same turret pivot that
        // getMuzzlePosition uses.
        double crewX = this.getX() - Math.sin(hullYaw) * offsetForward;
        double crewY = this.getY() + 3.5; // At turret top
        double crewZ = this.getZ() + Math.cos(hullYaw) * offsetForward;

        // The soldier is re-placed every server tick, and its navigation is stopped. This keeps it
        // seated on the turret instead of walking off.
        crew.setPos(crewX, crewY, crewZ);

        // Face the cannon's direction
        float absoluteYaw = this.getYRot() + getTurretYaw();
        crew.setYRot(absoluteYaw);
        crew.setYHeadRot(absoluteYaw);
        crew.setYBodyRot(absoluteYaw);
        crew.getNavigation().stop();
    }

    /**
     * Find nearest hostile entity within artillery range (uses WeaponTargetingHelper).
     * Priority 1: AI event target
     * Priority 2: Closest hostile player/mob
     * Caches the result for 10 ticks.
     */
    @Nullable
    private LivingEntity findTarget(ServerLevel level) {
        // Use cached target if still valid (< 10 ticks old)
        long gameTick = level.getGameTime();
        // Results are reused for 10 game ticks, and that includes a null result. An empty scan is
        // therefore not repeated every tick. A target that dies inside the window is still
        // returned by the second check below, until the window ends.
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        if (gameTick - cachedTargetTick < 10) {
            return cachedTarget; // Use stale cache (may be null if previous scan found nothing)
        }

        // Cache expired - do full targeting scan
        cachedTargetTick = gameTick;

        // Priority 1: AI event target
        LivingEntity aiEventTarget = this.findAiEventPreferredTarget(level, MAX_TURRET_RANGE);
        if (aiEventTarget != null) {
            cachedTarget = aiEventTarget;
            return cachedTarget;
        }
        // Priority 2: Generic targeting using WeaponTargetingHelper
        BlockPos myBlockPos = this.blockPosition();
        Entity closestEntity = WeaponTargetingHelper.findClosestTargetFromRegistries(level, myBlockPos, MAX_TURRET_RANGE, 10, true);
        cachedTarget = closestEntity instanceof LivingEntity le ? le : null;
        return cachedTarget;
    }

    /**
     * Find the AI-event preferred target (targeted player, else the best nearby candidate).
     */
    @Nullable
    private LivingEntity findAiEventPreferredTarget(ServerLevel level, int range) {
        CompoundTag data = this.getPersistentData();
        if (!data.getBoolean("VRRW_AiEventRaider") || !data.hasUUID("VRRW_AiEventTargetPlayer")) {
            return null;
        }
        long expires = data.getLong("VRRW_AiEventExpires");
        // An expiry of 0 or less means no expiry. Once the game time passes it, the cannon removes
        // itself and this scan finds no target.
        if (expires > 0 && level.getGameTime() > expires) {
            this.discard();
            return null;
        }
        UUID targetUuid = data.getUUID("VRRW_AiEventTargetPlayer");
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(targetUuid);
        if (player == null || !player.level().dimension().equals(this.level().dimension())
            || player.isCreative() || player.isSpectator()
            || player.distanceToSqr(this) > (double)range * range) {
            // This fallback runs when the tagged player is offline, in another dimension, in
            // creative or spectator mode, or beyond range. It picks the best damageable entity in
            // a cube of ±range around the cannon.
            AABB area = new AABB(this.blockPosition()).inflate(range);
            LivingEntity best = null;
            double bestScore = Double.MAX_VALUE;
            for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area,
                    e -> CombatTargetingUtil.canProjectileDamage(this, e))) {
                if (!candidate.isAlive()) continue;
                double score = candidate.distanceToSqr(this);
                // The score is squared distance, so subtracting 10000 is the same as a 100-block
                // head start for players. For example, a player at 110 blocks scores 12100 − 10000
                // = 2100 and beats a mob at 46 blocks, which scores 2116.
                if (candidate instanceof Player) score -= 10000.0;
                if (score < bestScore) { bestScore = score; best = candidate; }
            }
            return best;
        }
        return player;
    }

    /**
     * Check if crew has artillery shells (Ender Pearl Charges) in inventory.
     */
    private boolean hasArtilleryShells(BaseSoldierEntity soldier) {
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.ENDER_PEARL_CHARGE.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Consume 1 artillery shell from crew inventory.
     * @return true if shell was consumed, false if no shells found
     */
    private boolean consumeArtilleryShell(BaseSoldierEntity soldier) {
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.ENDER_PEARL_CHARGE.get()) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Assign a crew operator to the artillery.
     *
     * <p>If the artillery has no current owner, the soldier's owner becomes the artillery's owner.
     * A soldier with a different owner is rejected.
     *
     * @param soldier the soldier entity to assign
     * @return true if assigned successfully
     */
    public boolean assignCrewOperator(BaseSoldierEntity soldier) {
        // Only one operator is allowed. A second assignment fails until releaseCrewOperator is
        // called.
        if (this.crewOperatorUUID != null) return false;

        // Auto-assign artillery owner if not already set
        if (this.getOwnerUUID() == null) {
            this.setOwnerUUID(soldier.getOwnerUUID());
        } else if (!this.getOwnerUUID().equals(soldier.getOwnerUUID())) {
            return false; // Different owner - reject
        }

        this.crewOperatorUUID = soldier.getUUID();
        LOGGER.info("Soldier {} assigned as Ender Pearl Cannon crew at {}", soldier.getName().getString(), this.blockPosition());
        return true;
    }

    /**
     * Release the crew operator.
     */
    public void releaseCrewOperator() {
        // The UUID is cleared even when the soldier can't be found. In that case nobody is
        // teleported.
        if (this.crewOperatorUUID == null) return;

        var crew = findCrewOperator();
        if (crew != null) {
            double yaw = Math.toRadians(this.getYRot());
            Vec3 releasePos = new Vec3(
                this.getX() + Math.cos(yaw) * 4.0,
                this.getY(),
                this.getZ() + Math.sin(yaw) * 4.0
            );
            crew.setPos(releasePos);
        }
        this.crewOperatorUUID = null;
        LOGGER.info("Crew released from EnderPearlCannon at {}", this.blockPosition());
    }

    /**
     * Check if the artillery has an assigned crew operator.
     */
    public boolean hasCrewOperator() {
        return this.crewOperatorUUID != null;
    }

    private void spawnExhaustParticles() {
        double yaw = Math.toRadians(this.getYRot());
        double backX = this.getX() + Math.sin(yaw) * 3.5;
        double backZ = this.getZ() - Math.cos(yaw) * 3.5;
        double exhaustY = this.getY() + 2.0;

        // Smoke appears on about 40% of client ticks while the cannon moves faster than 0.02.
        if (this.random.nextFloat() < 0.4f) {
            this.level().addParticle(ParticleTypes.LARGE_SMOKE,
                backX + this.random.nextGaussian() * 0.2,
                exhaustY + this.random.nextGaussian() * 0.1,
                backZ + this.random.nextGaussian() * 0.2,
                this.random.nextGaussian() * 0.01, 0.03,
                this.random.nextGaussian() * 0.01);
        }
    }

    // --- Turret aiming ---

    /**
     * Set turret target angles (called by AI or player input).
     * @param targetYaw turret Y rotation relative to vehicle
     * @param targetPitch gun elevation (5-70 degrees)
     */
    public void aimTurret(float targetYaw, float targetPitch) {
        this.turretTargetYaw = targetYaw;
        this.gunTargetPitch = Mth.clamp(targetPitch, MIN_GUN_PITCH, MAX_GUN_PITCH);
    }

    // --- Firing ---

    /**
     * Fire the ender pearl cannon! Spawns an EnderChargeEntity projectile.
     */
    public void fire() {
        if (this.level().isClientSide) return;
        // This check guards calls from outside as well as from the crew path, so a cannon still
        // reloading never spawns a charge.
        if (getReloadTicks() > 0) return;

        if (this.level() instanceof ServerLevel serverLevel) {
            // Calculate muzzle position from gun barrel tip
            Vec3 muzzlePos = getMuzzlePosition();

            // Calculate fire direction from turret yaw + gun pitch
            Vec3 fireDir = getFireDirection();

            // Create ender charge projectile
            EnderChargeEntity enderCharge = new EnderChargeEntity(
                this.level(),
                muzzlePos.x, muzzlePos.y, muzzlePos.z
            );

            // Set owner for kill credit (crew operator or player)
            if (crewOperatorUUID != null) {
                var crew = findCrewOperator();
                if (crew != null) {
                    enderCharge.setOwner(crew);
                }
            } else if (getControllingPassenger() instanceof Player p) {
                enderCharge.setOwner(p);
            } else {
                // No owner - use the artillery itself
                enderCharge.setOwner(this);
            }

            // Apply shooting velocity
            enderCharge.shoot(fireDir.x, fireDir.y, fireDir.z, 3.5f, 0.6f);

            this.level().addFreshEntity(enderCharge);

            // Reset reload
            setReloadTicks(RELOAD_TIME);

            // --- Muzzle blast particles ---
            serverLevel.sendParticles(ParticleTypes.PORTAL,
                muzzlePos.x, muzzlePos.y, muzzlePos.z,
                60, 0.8, 0.8, 0.8, 0.8);
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                muzzlePos.x, muzzlePos.y, muzzlePos.z,
                30, 0.5, 0.5, 0.5, 0.4);

            // --- Smoke cloud in front of the muzzle ---
            // Smoke plume following the projectile direction
            for (int i = 0; i < 25; i++) {
                serverLevel.sendParticles(ParticleTypes.SMOKE,
                    muzzlePos.x + fireDir.x * 0.5 + random.nextGaussian() * 0.4,
                    muzzlePos.y + fireDir.y * 0.5 + random.nextGaussian() * 0.4,
                    muzzlePos.z + fireDir.z * 0.5 + random.nextGaussian() * 0.4,
                    1, 0, 0, 0, 0.05);
            }

            // Add some large campfire smoke
            for (int i = 0; i < 8; i++) {
                serverLevel.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    muzzlePos.x + fireDir.x * 1.0 + random.nextGaussian() * 0.5,
                    muzzlePos.y + fireDir.y * 1.0 + random.nextGaussian() * 0.5,
                    muzzlePos.z + fireDir.z * 1.0 + random.nextGaussian() * 0.5,
                    1, 0, 0.05, 0, 0.02);
            }

            // Deep, low-pitched cannon fire sound
            level().playSound(null, this.blockPosition(),
                SoundEvents.GENERIC_EXPLODE.value(), SoundSource.PLAYERS, 5.0F, 0.35F);
        }
    }

    /**
     * Get muzzle (barrel tip) position in world coordinates.
     * Reads current turret yaw and gun pitch from entity data.
     * Calculates barrel tip position following the aiming direction.
     */
    public Vec3 getMuzzlePosition() {
        double hullYaw = Math.toRadians(this.getYRot());
        double turretYaw = Math.toRadians(this.getYRot() + getTurretYaw());  // Dynamic turret angle
        double gunPitch = Math.toRadians(getGunPitch());  // Dynamic gun elevation

        // Turret pivot point in world coordinates (dynamic)
        double turretCenterX = this.getX() - Math.sin(hullYaw) * 0.3;
        double turretCenterY = this.getY() + 3.11;
        double turretCenterZ = this.getZ() + Math.cos(hullYaw) * 0.3;

        // Distance from pivot to barrel tip (pivot + barrel length)
        double pivotOffset = 1.0;  // Slight offset from turret center to pivot
        // 1.0 + 6.5 puts the muzzle 7.5 blocks from the pivot along the barrel. At 20° pitch, that
        // is about 2.57 blocks up and 7.05 blocks horizontal.
        double effectiveLength = pivotOffset + BARREL_LENGTH;

        // Spherical to Cartesian calculation (dynamic end position)
        // Pitch uses standard math convention: Y increases upward
        double cosPitch = Math.cos(gunPitch);
        double sinPitch = Math.sin(gunPitch);
        double sinYaw = Math.sin(turretYaw);
        double cosYaw = Math.cos(turretYaw);

        // Same yaw convention as getFireDirection: −sin for X and +cos for Z. The muzzle therefore
        // lies on the line the charge is shot along.
        double muzzleX = turretCenterX - sinYaw * cosPitch * effectiveLength;
        double muzzleY = turretCenterY + sinPitch * effectiveLength;
        double muzzleZ = turretCenterZ + cosYaw * cosPitch * effectiveLength;

        return new Vec3(muzzleX, muzzleY, muzzleZ);
    }

    /** Get the direction the ender cannon is aiming based on turret yaw + gun pitch. */
    private Vec3 getFireDirection() {
        double turretYaw = Math.toRadians(this.getYRot() + getTurretYaw());
        double gunPitch = Math.toRadians(getGunPitch());

        double cosPitch = Math.cos(gunPitch);
        return new Vec3(
            -Math.sin(turretYaw) * cosPitch,
            Math.sin(gunPitch),
            Math.cos(turretYaw) * cosPitch
        );
    }

    // --- Hatch ---

    public void toggleHatch() {
        setHatchOpen(!isHatchOpen());
    }

    // --- Interaction ---

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // With sneak held, the first priority is releasing the current crew. Otherwise a following
        // soldier is assigned, and only if that fails does the hatch toggle. Without sneak,
        // control goes to the base vehicle interaction.
        if (player.isShiftKeyDown()) {
            if (!this.level().isClientSide) {
                // If crew operator exists, release it
                if (this.crewOperatorUUID != null) {
                    releaseCrewOperator();
                    player.sendSystemMessage(Component.literal("\u00a7aArtillerie-Besatzung abgezogen."));
                    return InteractionResult.sidedSuccess(this.level().isClientSide);
                }
                // Try to assign a following soldier as crew operator
                boolean assigned = tryAssignFollowingSoldier(player);
                if (!assigned) {
                    toggleHatch();
                }
            }
            return InteractionResult.sidedSuccess(this.level().isClientSide);
        }
        return super.interact(player, hand);
    }

    /**
     * Try to find and assign a soldier following the player as crew operator.
     * @return true if a soldier was assigned
     */
    private boolean tryAssignFollowingSoldier(Player player) {
        if (this.level() == null || this.level().isClientSide()) return false;

        if (this.level() instanceof ServerLevel serverLevel) {
            ChunkPos center = new ChunkPos(player.blockPosition());
            // The search covers the player's chunk and its neighbours (radius 1). It then keeps
            // soldiers owned by the player, in follow mode, and within 16 blocks of the player.
            var nearbySoldiers = SoldierRegistry.getInstance().getSoldiersInChunkRadius(serverLevel, center, 1);

            BlockPos myBlockPos = this.blockPosition();

            // Find soldiers owned by player and following
            List<BaseSoldierEntity> followingSoldiers = new ArrayList<>();
            for (var soldier : nearbySoldiers) {
                if (player.getUUID().equals(soldier.getOwnerUUID()) && soldier.isFollowing()) {
                    if (soldier.distanceTo(player) < 16.0) {
                        followingSoldiers.add(soldier);
                    }
                }
            }

            // Assign a random available soldier
            if (!followingSoldiers.isEmpty()) {
                // The soldier is chosen at random. If assignCrewOperator rejects it (crew present
                // or different owner), no other candidate is tried and the method returns false.
                BaseSoldierEntity chosenSoldier = followingSoldiers.get(this.level().getRandom().nextInt(followingSoldiers.size()));
                if (assignCrewOperator(chosenSoldier)) {
                    chosenSoldier.setRally(myBlockPos);
                    player.sendSystemMessage(Component.literal("\u00a7a" + chosenSoldier.getName().getString() + " besetzt die Artillerie!"));
                    return true;
                }
            } else {
                player.sendSystemMessage(Component.literal("\u00a7eKein Soldat folgt dir! Schicke einen Soldaten auf Follow, um die Artillerie zu besetzen."));
            }
        }
        return false;
    }

    // --- Accessors ---

    public float getTurretYaw() {
        return this.entityData.get(DATA_TURRET_YAW);
    }

    public void setTurretYaw(float yaw) {
        this.entityData.set(DATA_TURRET_YAW, yaw);
    }

    public float getGunPitch() {
        return this.entityData.get(DATA_GUN_PITCH);
    }

    public void setGunPitch(float pitch) {
        // Every write is clamped to 5–70°, including values loaded from NBT.
        this.entityData.set(DATA_GUN_PITCH, Mth.clamp(pitch, MIN_GUN_PITCH, MAX_GUN_PITCH));
    }

    public boolean isHatchOpen() {
        return this.entityData.get(DATA_HATCH_OPEN);
    }

    public void setHatchOpen(boolean open) {
        this.entityData.set(DATA_HATCH_OPEN, open);
    }

    public int getReloadTicks() {
        return this.entityData.get(DATA_RELOAD_TICKS);
    }

    public void setReloadTicks(int ticks) {
        this.entityData.set(DATA_RELOAD_TICKS, ticks);
    }

    public float getWheelRotation() {
        return wheelRotation;
    }

    public float getTrackOffset() {
        return trackOffset;
    }

    public float getPrevTurretYaw() {
        return prevTurretYaw;
    }

    public float getPrevGunPitch() {
        return prevGunPitch;
    }

    public float getHatchAngle() {
        return hatchAngle;
    }

    public float getTurretYaw(float partialTick) {
        return Mth.lerp(partialTick, prevTurretYaw, getTurretYaw());
    }

    public float getGunPitch(float partialTick) {
        return Mth.lerp(partialTick, prevGunPitch, getGunPitch());
    }

    // --- NBT ---

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("TurretYaw", getTurretYaw());
        tag.putFloat("GunPitch", getGunPitch());
        tag.putBoolean("HatchOpen", isHatchOpen());
        tag.putInt("ReloadTicks", getReloadTicks());
        if (this.crewOperatorUUID != null) {
            tag.putUUID("CrewOperatorUUID", this.crewOperatorUUID);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("TurretYaw")) setTurretYaw(tag.getFloat("TurretYaw"));
        if (tag.contains("GunPitch")) setGunPitch(tag.getFloat("GunPitch"));
        if (tag.contains("HatchOpen")) setHatchOpen(tag.getBoolean("HatchOpen"));
        if (tag.contains("ReloadTicks")) setReloadTicks(tag.getInt("ReloadTicks"));
        // The aim targets are reset to the loaded angles. Otherwise they would keep their field
        // defaults (0° yaw, 20° pitch), and the turret would swing away after loading.
        this.turretTargetYaw = getTurretYaw();
        this.gunTargetPitch = getGunPitch();
        if (tag.hasUUID("CrewOperatorUUID")) {
            this.crewOperatorUUID = tag.getUUID("CrewOperatorUUID");
        }
    }

}
