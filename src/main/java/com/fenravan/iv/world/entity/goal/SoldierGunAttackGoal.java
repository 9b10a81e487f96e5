/*
 * Drives a gun-carrying soldier's ranged combat against either its living target or an enemy
 * vehicle. canUse and canContinueToUse require a non-passive soldier, some live target and a
 * GunItem in the main hand. Each tick then picks one effective target, paths toward it until it is
 * inside a per-gun range and has been visible for 5 ticks, strafes while holding there, and fires
 * when the cooldown, sight, reload and ammo checks pass. The vehicle target is shared state: a
 * player-commanded vehicle sets it, and a scan every 20 ticks refreshes it; start and stop reset
 * the counters.
 */
package com.fenravan.iv.world.entity.goal;

import com.fenravan.iv.pathfinding.NavigationCommandRouter;
import com.fenravan.iv.registry.MilitaryEntityRegistry;
import com.fenravan.iv.util.CombatTargetingUtil;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BulletEntity;
import com.fenravan.iv.world.entity.StarShotEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;
import com.fenravan.iv.world.item.weapon.GunDataHelper;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoldierGunAttackGoal extends Goal {
    private static final Logger LOGGER = LoggerFactory.getLogger(SoldierGunAttackGoal.class);

    private final BaseSoldierEntity soldier;
    private final double speedModifier;
    /**
     * Kept squared so it compares directly with distanceToSqr; an attackRadius of 20 gives 400.
     */
    private final float attackRadiusSq;
    /**
     * Ticks left before the next shot; set to the gun's fireRateTicks after each shot and lowered
     * by one on each tick that does not fire.
     */
    private int fireCooldown = 0;
    /**
     * Consecutive ticks with line of sight, reset to 0 the moment sight is lost; holding position
     * needs at least 5.
     */
    private int seeTime = 0;
    private boolean strafingRight = false;
    private boolean strafingBackwards = false;
    /**
     * -1 means the soldier is moving toward the target rather than holding; while holding it
     * counts up and is reset to 0 every 20 ticks.
     */
    private int strafingTime = -1;

    // Vehicle targeting
    private Entity vehicleTarget = null;
    /**
     * Used by both canUse and tick; the post-decrement test runs a scan once it reaches 0 or
     * below, then rearms it to 20.
     */
    private int vehicleScanCooldown = 0;

    public SoldierGunAttackGoal(BaseSoldierEntity soldier, double speedModifier, float attackRadius) {
        this.soldier = soldier;
        this.speedModifier = speedModifier;
        this.attackRadiusSq = attackRadius * attackRadius;
        // Claims MOVE and LOOK so the goal selector will not run another goal using those controls
        // at the same time.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Don't attack if passive behavior
        if (this.soldier.getBehavior() == BaseSoldierEntity.SoldierBehavior.PASSIVE) {
            return false;
        }

        // Allow vehicle-only engagement (no living target required).
        // If a vehicle is explicitly commanded by the player, prefer it immediately.
        LivingEntity target = this.soldier.getTarget();
        boolean hasLivingTarget = target != null && target.isAlive();
        Entity commandedVehicle = this.soldier.getCommandedVehicleTarget();
        // A commanded vehicle replaces any stored vehicle before the validity check, so an order
        // takes effect on the next canUse.
        if (commandedVehicle != null) {
            this.vehicleTarget = commandedVehicle;
        }
        boolean hasVehicleTarget = this.hasValidVehicleTarget();

        // Periodically scan for nearby enemy vehicles even without explicit command
        if (!hasLivingTarget && !hasVehicleTarget) {
            // In canUse the scan cooldown only counts down while the soldier has neither target.
            if (this.vehicleScanCooldown-- <= 0) {
                this.vehicleScanCooldown = 20; // rescan every second at most
                this.scanForEnemyVehicles();
                hasVehicleTarget = this.hasValidVehicleTarget();
            }
        }

        if (!hasLivingTarget && !hasVehicleTarget) {
            return false;
        }

        // Must have a gun
        ItemStack mainHand = this.soldier.getMainHandItem();
        return mainHand.getItem() instanceof GunItem;
    }

    @Override
    public boolean canContinueToUse() {
        // Don't continue if passive
        if (this.soldier.getBehavior() == BaseSoldierEntity.SoldierBehavior.PASSIVE) {
            return false;
        }

        LivingEntity target = this.soldier.getTarget();
        boolean hasLivingTarget = target != null && target.isAlive();
        // No rescan here; tick's periodic scan keeps vehicleTarget current while the goal runs.
        boolean hasVehicleTarget = this.hasValidVehicleTarget();
        if (!hasLivingTarget && !hasVehicleTarget) {
            return false;
        }

        ItemStack mainHand = this.soldier.getMainHandItem();
        return mainHand.getItem() instanceof GunItem;
    }

    @Override
    public void start() {
        super.start();
        // A zero cooldown lets the first shot go out as soon as sight and ammo allow.
        this.fireCooldown = 0;
        this.seeTime = 0;
    }

    @Override
    public void stop() {
        super.stop();
        NavigationCommandRouter.stop(this.soldier);
        this.seeTime = 0;
        this.fireCooldown = 0;
        // Dropping the vehicle means the next canUse must get one again from a command or a scan.
        this.vehicleTarget = null;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Ticking every game tick keeps the cooldown, sight and strafe counters in real ticks.
        return true;
    }

    @Override
    public void tick() {
        // Periodic vehicle rescan
        if (this.vehicleScanCooldown-- <= 0) {
            this.vehicleScanCooldown = 20;
            this.scanForEnemyVehicles();
        }

        // Determine effective target — star throwers prefer vehicles
        Entity effectiveTarget = null;
        boolean targetIsVehicle = false;
        ItemStack mainHand = this.soldier.getMainHandItem();
        GunType currentGunType = null;
        if (mainHand.getItem() instanceof GunItem gun) {
            currentGunType = gun.getGunType();
        }

        // Clear stale vehicle target
        if (this.vehicleTarget != null && !this.hasValidVehicleTarget()) {
            // A vehicle that died or can no longer take projectile damage is dropped before target
            // choice.
            this.vehicleTarget = null;
        }

        // Priority: a star thrower takes a live vehicle first; otherwise a live living target
        // wins, and a vehicle is the fallback.
        if (this.vehicleTarget != null && this.vehicleTarget.isAlive() && currentGunType == GunType.STAR_THROWER) {
            // Star throwers always target vehicles
            effectiveTarget = this.vehicleTarget;
            targetIsVehicle = true;
        } else if (this.soldier.getTarget() != null && this.soldier.getTarget().isAlive()) {
            effectiveTarget = this.soldier.getTarget();
        } else if (this.vehicleTarget != null && this.vehicleTarget.isAlive()) {
            effectiveTarget = this.vehicleTarget;
            targetIsVehicle = true;
        } else {
            // With no live target the tick neither moves nor fires.
            return;
        }

        float preferredRangeSq = this.preferredAttackRadiusSq(currentGunType, targetIsVehicle);
        double distSq = this.soldier.distanceToSqr(effectiveTarget);
        boolean canSee = this.soldier.getSensing().hasLineOfSight(effectiveTarget);

        // Track visibility
        if (canSee) {
            this.seeTime++;
        } else {
            this.seeTime = 0;
        }

        // Hold position once in range and the target has been visible for a while
        if (distSq <= preferredRangeSq && this.seeTime >= 5) {
            // In range - stop moving and strafe
            this.soldier.getNavigation().stop();
            this.strafingTime++;
        } else {
            NavigationCommandRouter.moveToEntity(this.soldier, effectiveTarget, this.speedModifier);
            this.strafingTime = -1;
        }

        // Occasionally flip strafing direction
        if (this.strafingTime >= 20) {
            // After every 20 held ticks each strafe direction flips independently with a 30%
            // chance.
            if (this.soldier.getRandom().nextFloat() < 0.3F) {
                this.strafingRight = !this.strafingRight;
            }
            if (this.soldier.getRandom().nextFloat() < 0.3F) {
                this.strafingBackwards = !this.strafingBackwards;
            }
            this.strafingTime = 0;
        }

        if (this.strafingTime > -1) {
            // These bands are on squared distances: with a rifle's 900, forward strafing is forced
            // beyond 675 (about 26 blocks) and backward strafing below 225 (15 blocks).
            if (distSq > preferredRangeSq * 0.75) {
                this.strafingBackwards = false;
            } else if (distSq < preferredRangeSq * 0.25) {
                this.strafingBackwards = true;
            }
            // Forward component is -0.5 when backing off and 0.5 otherwise; sideways is 0.5 for
            // right and -0.5 for left.
            this.soldier.getMoveControl().strafe(
                this.strafingBackwards ? -0.5F : 0.5F,
                this.strafingRight ? 0.5F : -0.5F
            );
            // Living targets use lookAt; vehicles are aimed at a point level with their eye
            // height.
            if (effectiveTarget instanceof LivingEntity le) {
                this.soldier.lookAt(le, 30.0F, 30.0F);
            } else {
                this.soldier.getLookControl().setLookAt(
                    effectiveTarget.getX(), effectiveTarget.getEyeY(), effectiveTarget.getZ(), 30.0F, 30.0F);
            }
        } else {
            // Look at target
            this.soldier.getLookControl().setLookAt(
                effectiveTarget.getX(), effectiveTarget.getEyeY(), effectiveTarget.getZ(), 30.0F, 30.0F);
        }

        // Fire rate control
        if (this.fireCooldown > 0) {
            this.fireCooldown--;
            return;
        }

        // Must see target to fire
        if (!canSee) {
            return;
        }

        // Do not fire while reloading
        if (this.soldier.isGunReloading()) {
            return;
        }

        // Get gun and fire
        if (mainHand.getItem() instanceof GunItem gun) {
            GunType gunType = gun.getGunType();

            // Check ammo
            int ammo = GunDataHelper.getAmmoCount(mainHand);
            // Under the ammo override an empty magazine is refilled to magSize before the shot, so
            // the soldier never stops for ammo.
            if (ammo <= 0 && this.soldier.hasAiEventAmmoOverride()) {
                GunDataHelper.setAmmoCount(mainHand, gunType.magSize);
                ammo = gunType.magSize;
            }
            if (ammo <= 0) {
                return;
            }

            // Fire at target
            this.fireAtTarget(effectiveTarget, mainHand, gun, gunType);

            // Set fire rate cooldown
            this.fireCooldown = gunType.fireRateTicks;

            // Ammo override keeps the magazine full
            if (this.soldier.hasAiEventAmmoOverride()) {
                GunDataHelper.setAmmoCount(mainHand, gunType.magSize);
            } else {
                GunDataHelper.setAmmoCount(mainHand, ammo - 1);
            }
        }
    }

    /**
     * How close to get before standing still and shooting, per gun type, capped by {@link #attackRadiusSq}.
     */
    private float preferredAttackRadiusSq(GunType gunType, boolean targetIsVehicle) {
        // A null gun type falls back to the whole attack radius.
        if (gunType == null) {
            return this.attackRadiusSq;
        }
        float blocks = switch (gunType) {
            case SHOTGUN -> 8.0F;
            case PISTOL -> 13.0F;
            case BLAZE_CROSSBOW -> 20.0F;
            case RIFLE -> 30.0F;
            case STAR_THROWER -> targetIsVehicle ? 30.0F : 18.0F;
        };
        float sq = blocks * blocks;
        // The smaller of the two wins: a rifle wants 30 blocks (900), but with an attackRadius of
        // 16 the result is 256.
        return Math.min(this.attackRadiusSq, sq);
    }

    private boolean hasValidVehicleTarget() {
        // A vehicle counts only while alive and while CombatTargetingUtil allows the soldier's
        // projectiles to damage it.
        return this.vehicleTarget != null
                && this.vehicleTarget.isAlive()
                && CombatTargetingUtil.canProjectileDamage(this.soldier, this.vehicleTarget);
    }

    private void scanForEnemyVehicles() {
        if (!(this.soldier.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        // A commanded vehicle takes priority over anything the scan could find.
        Entity commandedVehicle = this.soldier.getCommandedVehicleTarget();
        if (commandedVehicle != null) {
            this.vehicleTarget = commandedVehicle;
            return;
        }

        // 900 is 30 squared, compared against distanceToSqr.
        double scanRadiusSq = 900.0; // 30 blocks
        int chunkRadius = 2;
        BlockPos soldierPos = this.soldier.blockPosition();

        Entity closest = null;
        double closestDist = Double.MAX_VALUE;

        for (Entity v : MilitaryEntityRegistry.getInstance()
                .getEntitiesInChunkRadius(serverLevel, new ChunkPos(soldierPos), chunkRadius)) {
            // Only live VehicleEntity instances among the registry's entities are candidates.
            if (!(v instanceof VehicleEntity) || !v.isAlive()) continue;
            double dist = this.soldier.distanceToSqr(v);
            if (dist > scanRadiusSq || !CombatTargetingUtil.canProjectileDamage(this.soldier, v)) continue;
            if (dist < closestDist) {
                closestDist = dist;
                closest = v;
            }
        }

        // If nothing qualifies this stores null, so an empty scan also clears an earlier vehicle
        // target.
        this.vehicleTarget = closest;
    }

    private void fireAtTarget(Entity target, ItemStack weapon, GunItem gun, GunType gunType) {
        if (!(this.soldier.level() instanceof ServerLevel serverLevel)) return;

        // Mark that we fired for animation
        this.soldier.markGunFired();

        // Calculate aim position with lead for moving targets
        Vec3 eyePos = this.soldier.getEyePosition();
        Vec3 targetPos = target.getEyePosition();
        Vec3 look = targetPos.subtract(eyePos).normalize();

        // Simple lead prediction for moving targets
        double dist = eyePos.distanceTo(targetPos);
        double bulletSpeed = 100.0; // blocks per second
        // Time of flight in seconds at an assumed 100 blocks per second; multiplying by 20 turns
        // it into ticks to scale the per-tick delta movement. At 50 blocks that is 0.5 s, so the
        // aim leads by 10 ticks of the target's motion.
        double travelTime = dist / bulletSpeed;
        Vec3 velocity = target.getDeltaMovement();
        Vec3 predictedPos = targetPos.add(velocity.scale(travelTime * 20));
        look = predictedPos.subtract(eyePos).normalize();

        if (gunType == GunType.STAR_THROWER) {
            // Fire a star shot entity
            var star = new StarShotEntity(
                this.soldier.level(), this.soldier, gunType.damage);
            // Star shots fly at 3.4, slower than the bullet speeds used below.
            star.shoot(look.x, look.y, look.z, 3.4F, gunType.spread);
            this.soldier.level().addFreshEntity(star);

            // Backblast smoke behind the shooter
            Vec3 backDir = look.scale(-1.0);
            // Smoke is placed 1.5 blocks behind along the horizontal look direction and 1 block
            // above the feet, drifting further backward.
            Vec3 backPos = this.soldier.position().add(backDir.x * 1.5, 1.0, backDir.z * 1.5);
            for (int p = 0; p < 10; p++) {
                serverLevel.sendParticles(
                    ParticleTypes.CAMPFIRE_COSY_SMOKE,
                    backPos.x + this.soldier.getRandom().nextGaussian() * 0.5,
                    backPos.y + this.soldier.getRandom().nextGaussian() * 0.3,
                    backPos.z + this.soldier.getRandom().nextGaussian() * 0.5,
                    1, backDir.x * 0.3, 0.1, backDir.z * 0.3, 0.05);
            }
        } else {
            if (gunType == GunType.SHOTGUN) {
                // Eight pellets at half damage each and 0.1 extra spread; all eight landing deal
                // four times the gun's listed damage.
                for (int i = 0; i < 8; i++) {
                    BulletEntity pellet = new BulletEntity(this.soldier.level(), this.soldier, gunType.damage * 0.5F);
                    pellet.shoot(look.x, look.y, look.z, 4.5F, gunType.spread + 0.1F);
                    this.soldier.level().addFreshEntity(pellet);
                }
            } else if (gunType == GunType.RIFLE) {
                BulletEntity bullet = new BulletEntity(this.soldier.level(), this.soldier, gunType.damage);
                // Rifles shoot at 6.0; every other bullet gun, including pistol and blaze
                // crossbow, uses 5.0 below.
                bullet.shoot(look.x, look.y, look.z, 6.0F, gunType.spread);
                this.soldier.level().addFreshEntity(bullet);
            } else {
                BulletEntity bullet = new BulletEntity(this.soldier.level(), this.soldier, gunType.damage);
                bullet.shoot(look.x, look.y, look.z, 5.0F, gunType.spread);
                this.soldier.level().addFreshEntity(bullet);
            }
        }

        // Pitch varies per gun for variety: shotgun deep, rifle mid, pistol high
        float pitch = switch (gunType) {
            case SHOTGUN -> 0.3F;
            case PISTOL -> 0.8F;
            case BLAZE_CROSSBOW -> 0.4F;
            case RIFLE -> 0.35F;
            case STAR_THROWER -> 0.25F;
        };

        // Play shooting sound
        float volume = switch (gunType) {
            case SHOTGUN -> 2.0F;
            case PISTOL -> 1.0F;
            case BLAZE_CROSSBOW -> 1.5F;
            case RIFLE -> 2.0F;
            case STAR_THROWER -> 3.0F;
        };
        // A null player sends the sound to every nearby listener, including the shooter's side.
        this.soldier.level().playSound(
            null,
            this.soldier.blockPosition(),
            gunType == GunType.STAR_THROWER ?
                SoundEvents.FIREWORK_ROCKET_LAUNCH :
                gunType == GunType.SHOTGUN ?
                    SoundEvents.FIREWORK_ROCKET_LARGE_BLAST :
                    SoundEvents.FIREWORK_ROCKET_BLAST,
            SoundSource.NEUTRAL,
            volume,
            pitch
        );

        // Add muzzle flash particles
        Vec3 muzzlePos = eyePos.add(look.scale(1.0));
        // Star throwers get no flash here, since their backblast smoke was already sent.
        if (gunType != GunType.STAR_THROWER) {
            serverLevel.sendParticles(
                ParticleTypes.FLAME,
                muzzlePos.x, muzzlePos.y, muzzlePos.z,
                2, look.x * 0.1, look.y * 0.1, look.z * 0.1, 0.02
            );
            serverLevel.sendParticles(
                ParticleTypes.SMOKE,
                muzzlePos.x, muzzlePos.y, muzzlePos.z,
                1, look.x * 0.05, look.y * 0.05, look.z * 0.05, 0.01
            );
        }
    }
}
