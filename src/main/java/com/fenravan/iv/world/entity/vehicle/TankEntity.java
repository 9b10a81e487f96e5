/*
 * A heavy land vehicle whose turret yaw and gun pitch are synced to clients and stepped each
 * server tick toward target angles. Those targets are set either by aimTurret or by an assigned
 * soldier crew. On the server, tick eases the turret, counts down the reload, then runs crew
 * operation. Crew operation resolves the soldier by UUID, pins it at the hatch, picks a target
 * that is cached for ten ticks, and computes aim angles. It fires a lightning salvo once aligned,
 * reloaded and carrying a storm charge. Wheel, track and hatch animation advance on both sides,
 * and shift-interaction assigns or releases crew or toggles the hatch.
 */
package com.fenravan.iv.world.entity.vehicle;

import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.ModItems;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.LightningSalvoEntity;
import com.fenravan.iv.world.entity.VehicleDebrisEntity;
import com.fenravan.iv.world.level.block.entity.military.WeaponTargetingHelper;
import com.fenravan.iv.world.vehicle.TankGeometry;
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
 * Heavy land vehicle with a rotating turret that fires lightning salvos.
 * Can be crewed by a soldier who aims and fires automatically.
 */
public class TankEntity extends LandVehicleEntity implements HullVehicle {
    private static final Logger LOGGER = LoggerFactory.getLogger(TankEntity.class);

    /**
     * Turret yaw in degrees relative to the hull, not absolute; the absolute heading is getYRot()
     * plus this value, as used by keepCrewInPosition and getFireDirection.
     */
    private static final EntityDataAccessor<Float> DATA_TURRET_YAW = SynchedEntityData.defineId(TankEntity.class,
            EntityDataSerializers.FLOAT);
    /**
     * Gun elevation in degrees; setGunPitch clamps every write to MIN_GUN_PITCH..MAX_GUN_PITCH, so
     * the synced value always stays within -8 to 15.
     */
    private static final EntityDataAccessor<Float> DATA_GUN_PITCH = SynchedEntityData.defineId(TankEntity.class,
            EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Boolean> DATA_HATCH_OPEN = SynchedEntityData.defineId(TankEntity.class,
            EntityDataSerializers.BOOLEAN);
    /**
     * fire sets this to RELOAD_TIME and each server tick lowers it by one, so shots are at least
     * 80 ticks apart.
     */
    private static final EntityDataAccessor<Integer> DATA_RELOAD_TICKS = SynchedEntityData.defineId(TankEntity.class,
            EntityDataSerializers.INT);

    private static final double TANK_SPEED = 0.2;
    private static final float MAX_GUN_PITCH = 15.0F;
    private static final float MIN_GUN_PITCH = -8.0F;
    public static final int RELOAD_TIME = 80;
    /**
     * Maximum yaw change per server tick in degrees; pitch may move 1.5 times this, i.e. 7.5
     * degrees per tick.
     */
    private static final float TURRET_ROTATION_SPEED = 5.0F;
    /**
     * Search radius in blocks for both target paths; the player check compares squared distance
     * against 64*64 = 4096.
     */
    private static final int MAX_TURRET_RANGE = 64;

    /**
     * Kept in 0..360 degrees and advanced only while moving; trackOffset below is kept in 0..1.
     */
    private float wheelRotation = 0.0F;
    private float trackOffset = 0.0F;
    /**
     * Captured after super.tick but before the server steps the turret, so they hold last tick's
     * angles for the partial-tick getters.
     */
    private float prevTurretYaw = 0.0F;
    private float prevGunPitch = 0.0F;
    private float hatchAngle = 0.0F;

    /**
     * Aim targets are neither synced nor saved; readAdditionalSaveData resets them to the loaded
     * angles.
     */
    private float turretTargetYaw = 0f;
    private float gunTargetPitch = 0f;
    /**
     * At most one crew at a time; null means the tank is uncrewed and assignCrewOperator will
     * accept a soldier.
     */
    private UUID crewOperatorUUID;

    /**
     * Last result of findTarget together with the game tick of that search; -1 forces a search on
     * the first call.
     */
    private LivingEntity cachedTarget = null;
    private long cachedTargetTick = -1;

    /**
     * Tank values for max health and the bullet and explosive multipliers are assigned before
     * initVehicleHealth runs.
     */
    public TankEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxHealth = 280.0F;
        this.bulletDamageMultiplier = 0.05F;
        this.explosiveDamageMultiplier = 0.70F;
        this.initVehicleHealth();
    }

    @Override
    public UnifiedDamageSystem.TargetSize getTargetSize() {
        return UnifiedDamageSystem.TargetSize.HEAVY_ARMOR;
    }

    /**
     * Built once and shared by every tank instance, so it must not be mutated per entity.
     */
    private static final VehicleHull HULL =
            TankGeometry.buildHull();

    @Override public VehicleHull collisionHull() { return HULL; }
    @Override public double hullGroundOffset()   { return 0.0; }
    @Override public boolean canBeCollidedWith() { return false; }

    @Override
    protected float[] getSpawnedVehicleDimensions() {
        return new float[] { 6.5F, 3.4F, 2.5F };
    }

    public TankEntity(Level level) {
        this(ModEntities.TANK.get(), level);
    }

    @Override
    protected int getDebrisVehicleTypeId() {
        // The same id 1 is passed as the last argument to each VehicleDebrisEntity in spawnDebris.
        return 1;
    }

    @Override
    protected void spawnDebris(ServerLevel serverLevel, Vec3 center) {
        // Spawns 8 to 12 pieces (8 plus 0..4). The first two use type 5, the rest a random type
        // 0..4. Each flies out in a random horizontal direction at 0.5..2.0 with upward speed
        // 0.4..1.4.
        int debrisCount = 8 + random.nextInt(5);
        for (int i = 0; i < debrisCount; i++) {
            int debrisType = i < 2 ? 5 : random.nextInt(5); // Turret first
            double angle = random.nextDouble() * Math.PI * 2.0;
            double upVel = 0.4 + random.nextDouble() * 1.0;
            double outVel = 0.5 + random.nextDouble() * 1.5;
            Vec3 velocity = new Vec3(Math.cos(angle) * outVel, upVel, Math.sin(angle) * outVel);
            Vec3 spawnPos = center.add(random.nextGaussian() * 0.8, random.nextDouble() * 0.5, random.nextGaussian() * 0.8);
            VehicleDebrisEntity debris = new VehicleDebrisEntity(this.level(), spawnPos, velocity, debrisType, 1);
            serverLevel.addFreshEntity(debris);
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_TURRET_YAW, 0.0F);
        builder.define(DATA_GUN_PITCH, 0.0F);
        builder.define(DATA_HATCH_OPEN, false);
        builder.define(DATA_RELOAD_TICKS, 0);
    }

    @Override
    protected double getBaseSpeed() {
        return TANK_SPEED;
    }

    @Override
    public void tick() {
        // super.tick runs first, so the base vehicle's movement for this tick is done before
        // turret and animation state change.
        super.tick();
        prevTurretYaw = getTurretYaw();
        prevGunPitch = getGunPitch();

        if (!this.level().isClientSide) {
            // Turret rotation
            float currentYaw = getTurretYaw();
            float targetYaw = turretTargetYaw;
            // wrapDegrees yields the shortest signed turn. For example, current 170 and target
            // -170 give a diff of 20 instead of -340, so the turret crosses the seam at 5 degrees
            // per tick. Differences of 0.5 or less are left untouched.
            float diff = Mth.wrapDegrees(targetYaw - currentYaw);
            if (Math.abs(diff) > 0.5F) {
                float step = Mth.clamp(diff, -TURRET_ROTATION_SPEED, TURRET_ROTATION_SPEED);
                setTurretYaw(Mth.wrapDegrees(currentYaw + step));
            }

            float currentPitch = getGunPitch();
            // Pitch is not wrapped because its range is only -8..15. Each step is capped at 7.5
            // and the result is clamped again.
            float pitchDiff = gunTargetPitch - currentPitch;
            if (Math.abs(pitchDiff) > 0.3F) {
                float step = Mth.clamp(pitchDiff, -TURRET_ROTATION_SPEED * 1.5f, TURRET_ROTATION_SPEED * 1.5f);
                setGunPitch(Mth.clamp(currentPitch + step, MIN_GUN_PITCH, MAX_GUN_PITCH));
            }

            // Reload countdown
            int reload = getReloadTicks();
            // Stops at zero and never goes negative; fire and the crew check both treat zero as
            // ready.
            if (reload > 0) {
                setReloadTicks(reload - 1);
            }

            // Crew operation
            tickCrewOperation();
        }

        // Wheel rotation
        if (Math.abs(currentSpeed) > 0.01) {
            float speedFactor = (float) (Math.abs(currentSpeed) * 20.0);
            wheelRotation += speedFactor;
            if (wheelRotation >= 360.0F)
                wheelRotation -= 360.0F;
            trackOffset += speedFactor * 0.05F;
            if (trackOffset >= 1.0F)
                trackOffset -= 1.0F;
        }

        // Hatch animation
        if (isHatchOpen() && hatchAngle < 60.0F) {
            hatchAngle = Math.min(60.0F, hatchAngle + 3.0F);
        } else if (!isHatchOpen() && hatchAngle > 0.0F) {
            hatchAngle = Math.max(0.0F, hatchAngle - 4.0F);
        }

        // Exhaust particles
        if (this.level().isClientSide && Math.abs(currentSpeed) > 0.02) {
            spawnExhaustParticles();
        }
    }

    /**
     * Called each server tick to manage crew operation:
     * - If no crew assigned, do nothing
     * - Keep crew in operator position
     * - Find targets and aim turret
     * - Auto-fire when targeting solution held
     */
    private void tickCrewOperation() {
        // findCrewOperator returns null for an unknown, dead or more-than-8-blocks-away soldier.
        // Clearing the UUID then frees the tank for a new assignment.
        BaseSoldierEntity crewMember = findCrewOperator();
        if (crewMember == null) {
            if (crewOperatorUUID != null) {
                crewOperatorUUID = null;
            }
            return;
        }

        // Keep crew in position
        keepCrewInPosition(crewMember);

        if (this.level() instanceof ServerLevel serverLevel) {
            // Simple auto-targeting for crew
            LivingEntity target = findTarget(serverLevel);
            if (target != null) {
                // Aim turret at target
                Vec3 turretPos = getMuzzlePosition();
                Vec3 targetPos = target.getEyePosition();
                // The aim vector runs from the fixed muzzle point to the target's eye height.
                Vec3 direction = targetPos.subtract(turretPos).normalize();

                // Turret yaw: relative to vehicle body, in Minecraft degrees
                float absoluteYaw =
                        (float) Math.toDegrees(Math.atan2(-direction.x, direction.z));
                float relativeYaw = Mth.wrapDegrees(absoluteYaw - getYRot());
                turretTargetYaw = relativeYaw;

                // Gun pitch: straight-line elevation to the target
                double horizontalDist = Math.sqrt(direction.x * direction.x + direction.z * direction.z);
                float aimPitch = (float) Math.toDegrees(Math.atan2(direction.y, horizontalDist));
                gunTargetPitch = Mth.clamp(aimPitch, MIN_GUN_PITCH, MAX_GUN_PITCH);

                // Auto-fire if aimed and reloaded and has ammo
                float yawDiff = Math.abs(Mth.wrapDegrees(getTurretYaw() - turretTargetYaw));
                float pitchDiff = Math.abs(getGunPitch() - gunTargetPitch);
                if (yawDiff < 5.0f && pitchDiff < 3.0f && getReloadTicks() <= 0
                        && hasATShells(crewMember)) {
                    consumeATShell(crewMember);
                    fire();
                    LOGGER.debug("Tank crew {} fired at {}", crewMember.getName().getString(),
                            target.getName().getString());
                }
            }
        }
    }

    @Nullable
    private BaseSoldierEntity findCrewOperator() {
        // 64.0 is a squared distance, so the crew must stay within 8 blocks of the tank.
        if (crewOperatorUUID == null || this.level() == null)
            return null;
        if (this.level() instanceof ServerLevel serverLevel) {
            BaseSoldierEntity soldier = SoldierRegistry.getInstance().getSoldier(serverLevel, crewOperatorUUID);
            if (soldier == null || !soldier.isAlive())
                return null;
            if (soldier.distanceToSqr(this.position()) > 64.0)
                return null;
            return soldier;
        }
        return null;
    }

    private void keepCrewInPosition(BaseSoldierEntity crew) {
        // Puts the soldier 0.3 blocks behind the hull centre along the hull heading and 2.3 above
        // it. The soldier faces the absolute turret heading, and its navigation is stopped each
        // tick.
        double hullYaw = Math.toRadians(this.getYRot());
        double offsetForward = -0.3;
        double crewX = this.getX() - Math.sin(hullYaw) * offsetForward;
        double crewY = this.getY() + 2.3; // At hatch level
        double crewZ = this.getZ() + Math.cos(hullYaw) * offsetForward;
        crew.setPos(crewX, crewY, crewZ);
        float absoluteYaw = this.getYRot() + getTurretYaw();
        crew.setYRot(absoluteYaw);
        crew.setYHeadRot(absoluteYaw);
        crew.setYBodyRot(absoluteYaw);
        crew.getNavigation().stop();
    }

    @Nullable
    private LivingEntity findTarget(ServerLevel level) {
        // Within 10 ticks of the last search, the cached value is returned as it is, whether it is
        // a live, dead or null target. After that the search reruns and restamps cachedTargetTick.
        long gameTick = level.getGameTime();
        if (gameTick - cachedTargetTick < 10 && cachedTarget != null && cachedTarget.isAlive()) {
            return cachedTarget;
        }
        if (gameTick - cachedTargetTick < 10) {
            return cachedTarget;
        }
        cachedTargetTick = gameTick;
        // AI-event targeting takes priority. Otherwise the nearest entity from the registry helper
        // is used, and non-living results become null.
        LivingEntity aiEventTarget = findAiEventPreferredTarget(level, MAX_TURRET_RANGE);
        if (aiEventTarget != null) {
            cachedTarget = aiEventTarget;
            return cachedTarget;
        }
        BlockPos myBlockPos = blockPosition();
        Entity closestEntity = WeaponTargetingHelper.findClosestTargetFromRegistries(
            level, myBlockPos, MAX_TURRET_RANGE,
            5, true);
        cachedTarget = closestEntity instanceof LivingEntity le ? le : null;
        return cachedTarget;
    }

    @Nullable
    private LivingEntity findAiEventPreferredTarget(ServerLevel level, int range) {
        // Applies only when the persistent flag is true and a target player UUID is stored;
        // otherwise the general search in findTarget runs.
        CompoundTag data = this.getPersistentData();
        if (!data.getBoolean("VRRW_AiEventRaider") || !data.hasUUID("VRRW_AiEventTargetPlayer")) {
            return null;
        }

        long expires = data.getLong("VRRW_AiEventExpires");
        // An expiry of 0 means none. Once the game time passes a positive expiry the tank discards
        // itself and no target is returned.
        if (expires > 0L && level.getGameTime() > expires) {
            this.discard();
            return null;
        }

        UUID targetUuid = data.getUUID("VRRW_AiEventTargetPlayer");
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(targetUuid);
        // The stored player wins outright when online, in the same dimension, not in creative or
        // spectator mode, and within 64 blocks.
        if (player != null
                && player.level().dimension().equals(this.level().dimension())
                && !player.isCreative()
                && !player.isSpectator()
                && player.distanceToSqr(this) <= (double) range * range) {
            return player;
        }

        // Fallback over a box around the tank's block, scored by squared distance minus 10000 for
        // players. A player 30 blocks away scores -9100 and beats a mob 5 blocks away that scores
        // 25.
        AABB area = new AABB(this.blockPosition()).inflate(range);
        LivingEntity best = null;
        double bestScore = Double.MAX_VALUE;
        for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> CombatTargetingUtil.canProjectileDamage(this, e))) {
            if (!candidate.isAlive()) continue;
            double score = candidate.distanceToSqr(this);
            if (candidate instanceof Player) {
                score -= 10000.0;
            }
            if (score < bestScore) {
                bestScore = score;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Scans every inventory slot and reports true at the first non-empty storm charge stack.
     */
    private boolean hasATShells(BaseSoldierEntity soldier) {
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.STORM_CHARGE.get()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shrinks the first matching stack by one. tickCrewOperation calls it only after hasATShells
     * succeeds.
     */
    private boolean consumeATShell(BaseSoldierEntity soldier) {
        for (int i = 0; i < soldier.getInventory().getContainerSize(); i++) {
            ItemStack stack = soldier.getInventory().getItem(i);
            if (!stack.isEmpty() && stack.getItem() == ModItems.STORM_CHARGE.get()) {
                stack.shrink(1);
                return true;
            }
        }
        return false;
    }

    /**
     * Refuses when a crew is already set. An unowned tank takes the soldier's owner. An owned tank
     * accepts only a soldier whose owner UUID equals its own, so a soldier with no owner is
     * refused.
     */
    public boolean assignCrewOperator(BaseSoldierEntity soldier) {
        if (crewOperatorUUID != null)
            return false;
        if (getOwnerUUID() == null) {
            setOwnerUUID(soldier.getOwnerUUID());
        } else if (!getOwnerUUID().equals(soldier.getOwnerUUID())) {
            return false;
        }
        crewOperatorUUID = soldier.getUUID();
        LOGGER.info("Soldier {} assigned as Tank crew at {}", soldier.getName().getString(), blockPosition());
        return true;
    }

    /**
     * The soldier is moved 3 blocks sideways, since (cos, sin) of the yaw is perpendicular to the
     * forward vector. The UUID is cleared even when the soldier cannot be resolved.
     */
    public void releaseCrewOperator() {
        if (crewOperatorUUID == null)
            return;
        BaseSoldierEntity crew = findCrewOperator();
        if (crew != null) {
            // Eject crew to the side of the tank
            double yaw = Math.toRadians(getYRot());
            Vec3 releasePos = new Vec3(
                    getX() + Math.cos(yaw) * 3.0,
                    getY(),
                    getZ() + Math.sin(yaw) * 3.0);
            crew.setPos(releasePos);
        }
        crewOperatorUUID = null;
        LOGGER.info("Crew released from Tank at {}", blockPosition());
    }

    public boolean hasCrewOperator() {
        return crewOperatorUUID != null;
    }

    /**
     * The point is 3 blocks behind the hull centre and 1.8 up. Smoke appears there on about 40
     * percent of ticks.
     */
    private void spawnExhaustParticles() {
        double yaw = Math.toRadians(getYRot());
        double backX = getX() + Math.sin(yaw) * 3.0;
        double backZ = getZ() - Math.cos(yaw) * 3.0;
        double exhaustY = getY() + 1.8;
        if (random.nextFloat() < 0.4F) {
            level().addParticle(ParticleTypes.LARGE_SMOKE,
                    backX + random.nextGaussian() * 0.2, exhaustY + random.nextGaussian() * 0.1, backZ + random.nextGaussian() * 0.2,
                    random.nextGaussian() * 0.01, 0.03, random.nextGaussian() * 0.01);
        }
    }

    /**
     * Yaw is turret-relative and is not clamped, because tick wraps it. Pitch is clamped to -8..15
     * here.
     */
    public void aimTurret(float targetYaw, float targetPitch) {
        turretTargetYaw = targetYaw;
        gunTargetPitch = Mth.clamp(targetPitch, MIN_GUN_PITCH, MAX_GUN_PITCH);
    }

    /**
     * Server only and a no-op while reloading. No ammo check happens here; only the crew path
     * checks and consumes storm charges.
     */
    public void fire() {
        if (this.level().isClientSide)
            return;
        if (getReloadTicks() > 0)
            return;

        // Fire a lightning salvo from the muzzle along the gun direction.
        if (this.level() instanceof ServerLevel serverLevel) {
            Vec3 muzzlePos = getMuzzlePosition();
            Vec3 fireDir = getFireDirection();
            LightningSalvoEntity salvo = new LightningSalvoEntity(
                    this.level(), muzzlePos.x, muzzlePos.y, muzzlePos.z);
            // Attribute the shot to the crew, otherwise to the controlling player,
            // otherwise to the tank itself.
            if (crewOperatorUUID != null) {
                BaseSoldierEntity crew = findCrewOperator();
                if (crew != null) salvo.setOwner(crew);
            } else if (getControllingPassenger() instanceof Player p) {
                salvo.setOwner(p);
            } else {
                salvo.setOwner(this);
            }
            // Launched at speed 6 with zero inaccuracy, then reload restarts at 80 ticks.
            salvo.shoot(fireDir.x, fireDir.y, fireDir.z, 6.0F, 0.0F);
            this.level().addFreshEntity(salvo);
            setReloadTicks(RELOAD_TIME);

            // Muzzle flash — electric burst and energy glow.
            serverLevel.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                    muzzlePos.x, muzzlePos.y, muzzlePos.z, 40, 0.4, 0.4, 0.4, 0.6);
            serverLevel.sendParticles(ParticleTypes.END_ROD,
                    muzzlePos.x, muzzlePos.y, muzzlePos.z, 15, 0.3, 0.3, 0.3, 0.1);
            this.level().playSound(null, this.blockPosition(),
                    SoundEvents.LIGHTNING_BOLT_IMPACT, SoundSource.PLAYERS, 3.5F, 1.2F);
        }
    }

    /**
     * Returns a point 0.3 blocks forward of centre along the hull and 2.1 + 3.46 = 5.56 blocks up.
     */
    public Vec3 getMuzzlePosition() {
        double hullYaw = Math.toRadians(this.getYRot());
        // Fixed point above the turret centre; turret yaw and gun pitch are not applied.
        double tipAboveGunAxis = 3.46;
        double turretCenterX = this.getX() - Math.sin(hullYaw) * 0.3;
        double turretCenterY = this.getY() + 2.1;
        double turretCenterZ = this.getZ() + Math.cos(hullYaw) * 0.3;
        return new Vec3(turretCenterX, turretCenterY + tipAboveGunAxis, turretCenterZ);
    }

    /**
     * Returns a unit vector for the absolute heading, hull yaw plus turret yaw. Yaw 0 and pitch 0
     * give (0, 0, 1); pitch 15 raises y to about 0.259.
     */
    private Vec3 getFireDirection() {
        double turretYaw = Math.toRadians(this.getYRot() + getTurretYaw());
        double gunPitch = Math.toRadians(getGunPitch());
        double cosPitch = Math.cos(gunPitch);
        return new Vec3(
                -Math.sin(turretYaw) * cosPitch,
                Math.sin(gunPitch),
                Math.cos(turretYaw) * cosPitch);
    }

    public void toggleHatch() {
        setHatchOpen(!isHatchOpen());
    }

    /**
     * Shift-use on the server releases an existing crew, or else tries to assign one, falling back
     * to toggling the hatch. Both sides report success; without shift, the base vehicle handles
     * the interaction.
     */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (player.isShiftKeyDown()) {
            if (!this.level().isClientSide) {
                if (crewOperatorUUID != null) {
                    releaseCrewOperator();
                    player.sendSystemMessage(Component.literal("§aPanzer-Besatzung abgezogen."));
                    return InteractionResult.sidedSuccess(this.level().isClientSide);
                }
                // Try to assign a FOLLOWING soldier as crew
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
     * Find a soldier owned by the player in FOLLOW mode near them and assign as
     * crew.
     * 
     * @return true if a soldier was assigned, false if no suitable soldier found or
     *         assignment failed.
     */
    private boolean tryAssignFollowingSoldier(Player player) {
        // Looks for soldiers within one chunk of the player's chunk that the player owns, that are
        // following, and that stand under 16 blocks away. One is picked at random.
        if (this.level() == null || this.level().isClientSide()) return false;
        if (this.level() instanceof ServerLevel serverLevel) {
            // Search nearby soldiers owned by player
            var center = new ChunkPos(player.blockPosition());
            List<BaseSoldierEntity> followingSoldiers = new ArrayList<>();
            for (var soldier : SoldierRegistry.getInstance().getSoldiersInChunkRadius(serverLevel, center, 1)) {
                if (player.getUUID().equals(soldier.getOwnerUUID()) && soldier.isFollowing()
                        && soldier.distanceTo(player) < 16.0) {
                    followingSoldiers.add(soldier);
                }
            }
            if (!followingSoldiers.isEmpty()) {
                BaseSoldierEntity chosenSoldier = followingSoldiers.get(level().getRandom().nextInt(followingSoldiers.size()));
                // On success the soldier's rally point is set to the tank. If assignCrewOperator
                // refuses, no message is sent and the caller toggles the hatch.
                if (assignCrewOperator(chosenSoldier)) {
                    chosenSoldier.setRally(this.blockPosition());
                    player.sendSystemMessage(
                            Component.literal("§a" + chosenSoldier.getName().getString() + " besetzt den Panzer!"));
                    return true;
                }
            } else {
                player.sendSystemMessage(Component
                        .literal("§eKein Soldat folgt dir! Schicke einen Soldaten auf Follow, um den Panzer zu besetzen."));
            }
        }
        return false;
    }

    public float getTurretYaw() {
        return entityData.get(DATA_TURRET_YAW);
    }

    public void setTurretYaw(float yaw) {
        entityData.set(DATA_TURRET_YAW, yaw);
    }

    public float getGunPitch() {
        return entityData.get(DATA_GUN_PITCH);
    }

    /**
     * The clamp also applies to loaded values, since readAdditionalSaveData goes through this
     * setter.
     */
    public void setGunPitch(float pitch) {
        entityData.set(DATA_GUN_PITCH, Mth.clamp(pitch, MIN_GUN_PITCH, MAX_GUN_PITCH));
    }

    public boolean isHatchOpen() {
        return entityData.get(DATA_HATCH_OPEN);
    }

    public void setHatchOpen(boolean open) {
        entityData.set(DATA_HATCH_OPEN, open);
    }

    public int getReloadTicks() {
        return entityData.get(DATA_RELOAD_TICKS);
    }

    /**
     * Not clamped; tick only decrements positive values, so a negative value loaded from saved
     * data stays until fire sets 80.
     */
    public void setReloadTicks(int ticks) {
        entityData.set(DATA_RELOAD_TICKS, ticks);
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

    /**
     * partialTick 0 gives last tick's angle and 1 the current one. For example, prev 10, current
     * 15 and 0.4 give 12.
     */
    public float getTurretYaw(float partialTick) {
        return Mth.lerp(partialTick, prevTurretYaw, getTurretYaw());
    }

    public float getGunPitch(float partialTick) {
        return Mth.lerp(partialTick, prevGunPitch, getGunPitch());
    }

    /**
     * Only the current angles, hatch, reload and crew UUID are written; the aim targets and target
     * cache are rebuilt at runtime.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putFloat("TurretYaw", getTurretYaw());
        tag.putFloat("GunPitch", getGunPitch());
        tag.putBoolean("HatchOpen", isHatchOpen());
        tag.putInt("ReloadTicks", getReloadTicks());
        if (crewOperatorUUID != null) {
            tag.putUUID("CrewOperatorUUID", crewOperatorUUID);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("TurretYaw"))
            setTurretYaw(tag.getFloat("TurretYaw"));
        if (tag.contains("GunPitch"))
            setGunPitch(tag.getFloat("GunPitch"));
        if (tag.contains("HatchOpen"))
            setHatchOpen(tag.getBoolean("HatchOpen"));
        if (tag.contains("ReloadTicks"))
            setReloadTicks(tag.getInt("ReloadTicks"));
        // Without this, the targets would stay at their default 0 and the turret would swing back
        // to the hull front after loading.
        turretTargetYaw = getTurretYaw();
        gunTargetPitch = getGunPitch();
        if (tag.hasUUID("CrewOperatorUUID")) {
            crewOperatorUUID = tag.getUUID("CrewOperatorUUID");
        }
    }
}
