/*
 * Decides whether an entity far from players may skip normal ticking, and supplies the reduced
 * tick and needs-decay helpers for one that does. shouldHibernate admits only the VERY_FAR
 * navigation tier and rejects projectiles, the dome defense, and vehicles or siege weapons
 * outright. It then applies separate soldier and worker checks that reject any entity with a
 * target, active movement, a ride or ongoing collision resolution, and it refuses every other
 * entity type. The hibernate tick, decay gate and needs multiplier are static helpers with no
 * shared state.
 */
package com.fenravan.iv.performance;

import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.pathfinding.NavigationLOD;
import com.fenravan.iv.pathfinding.collision.EntityCollisionSystem;
import com.fenravan.iv.world.entity.BallistaBoltEntity;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.BatteringRamEntity;
import com.fenravan.iv.world.entity.CatapultBoulderEntity;
import com.fenravan.iv.world.entity.CatapultEntity;
import com.fenravan.iv.world.entity.CitizenEntity;
import com.fenravan.iv.world.entity.GhastFireballEntity;
import com.fenravan.iv.world.entity.InterceptorEntity;
import com.fenravan.iv.world.entity.LaserBeamEntity;
import com.fenravan.iv.world.entity.MiningTrainEntity;
import com.fenravan.iv.world.entity.StarDomeEntity;
import com.fenravan.iv.world.entity.VenomCapsuleEntity;
import com.fenravan.iv.world.entity.WaspStingEntity;
import com.fenravan.iv.world.entity.cart.CartEntity;
import com.fenravan.iv.world.entity.vehicle.AirVehicleEntity;
import com.fenravan.iv.world.entity.vehicle.TankEntity;
import com.fenravan.iv.world.entity.vehicle.VehicleEntity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PathfinderMob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityHibernationSystem {

    private static final Logger LOGGER = LoggerFactory.getLogger(EntityHibernationSystem.class);

    private EntityHibernationSystem() {}

    public static boolean shouldHibernate(Entity entity, NavigationLOD.LODTier tier) {
        if (tier != NavigationLOD.LODTier.VERY_FAR) return false;
        if (isProjectile(entity)) return false;
        if (isDefenseSystem(entity)) return false;
        if (isVehicleOrSiegeWeapon(entity)) return false;

        // A null entity fails every instanceof check above and lands in the case null branch; the
        // soldier pattern is tested before the worker pattern.
        return switch (entity) {
            case BaseSoldierEntity soldier -> canHibernateSoldier(soldier);
            case BaseWorkerEntity worker -> canHibernateWorker(worker);
            case null, default -> false;
        };
    }

    private static boolean isProjectile(Entity entity) {
        return entity instanceof GhastFireballEntity
                || entity instanceof InterceptorEntity
                || entity instanceof VenomCapsuleEntity
                || entity instanceof WaspStingEntity
                || entity instanceof BallistaBoltEntity
                || entity instanceof CatapultBoulderEntity
                || entity instanceof LaserBeamEntity;
    }

    private static boolean isDefenseSystem(Entity entity) {
        return entity instanceof StarDomeEntity;
    }

    private static boolean isVehicleOrSiegeWeapon(Entity entity) {
        return entity instanceof VehicleEntity
                || entity instanceof TankEntity
                || entity instanceof AirVehicleEntity
                || entity instanceof CatapultEntity
                || entity instanceof BatteringRamEntity
                || entity instanceof MiningTrainEntity
                || entity instanceof CartEntity;
    }

    private static boolean canHibernateSoldier(BaseSoldierEntity soldier) {
        if (soldier.getTarget() != null) return false;
        if (soldier.isFollowing()) return false;
        if (soldier.getRallyPos() != null) return false;
        if (soldier.isUnderCommand()) return false;
        if (soldier.isPatrolling()) return false;
        if (soldier.isUsingSmartNavigation()) return false;
        if (soldier.getNavigation().isInProgress()) return false;
        if (soldier.isPassenger() || soldier.getVehicle() != null) return false;

        var collisionSystem = EntityCollisionSystem.getInstance();
        // A soldier that the collision system is still separating stays awake even when every
        // other check passes.
        if (collisionSystem.isEntityInCollisionResolution(soldier.getId())) return false;

        return true;
    }

    private static boolean canHibernateWorker(BaseWorkerEntity worker) {
        if (worker.getTarget() != null) return false;
        if (worker.isFleeingAtNight()) return false;
        if (worker.isLyingSick()) return false;
        // These flags are read by key, and CompoundTag.getBoolean yields false for an absent key,
        // so a worker without them is not blocked here.
        if (worker.getPersistentData().getBoolean("iv_in_hospital")) return false;
        if (worker.getPersistentData().getBoolean("iv_being_transported")) return false;

        if (worker.getNavigation().isInProgress()) return false;
        if (worker.hasActiveSmartNavigation()) return false;
        if (worker.hasActiveLadderNavigation()) return false;
        if (worker.isPassenger() || worker.getVehicle() != null) return false;

        var collisionSystem = EntityCollisionSystem.getInstance();
        if (collisionSystem.isEntityInCollisionResolution(worker.getId())) return false;

        if (worker.isWorkingTool() || worker.isSleepingIV()) return false;

        // A paused worker that passed the checks above may hibernate whatever its type, job or
        // daily state; only unpaused workers go on to the citizen-only checks.
        if (worker.isPaused()) return true;

        // Unpaused workers that are not CitizenEntity are never hibernated.
        if (!(worker instanceof CitizenEntity citizen)) return false;

        if (citizen.getIsFollowing()) return false;
        if (citizen.isReserved()) return false;
        if (citizen.getPersistentData().contains("iv_workplace_pos")) return false;
        if (citizen.getJobBlockPosition() != null || citizen.getAnchor() != null) return false;

        String job = citizen.getCitizenJob();
        // Counts as unemployed when the job is null or blank, or equals "Citizen" or "Unemployed"
        // ignoring case; for example "citizen" qualifies and "Farmer" does not.
        boolean isUnemployed = job == null || job.isBlank() || job.equalsIgnoreCase("Citizen") || job.equalsIgnoreCase("Unemployed");
        if (!isUnemployed) return false;

        VillagerStateManager.VillagerDailyState state = citizen.getStateManager().getState();
        // An unemployed, unassigned citizen must also be in the IDLE daily state; any other state
        // keeps it ticking normally.
        if (state != VillagerStateManager.VillagerDailyState.IDLE) return false;

        return true;
    }

    /**
     * Calls baseTick, then halts any in-progress path and clears horizontal velocity while keeping
     * the vertical part, so a hibernating mob holds its horizontal position but can still fall.
     */
    public static void performHibernateTick(PathfinderMob entity) {
        entity.baseTick();
        if (entity.getNavigation().isInProgress()) {
            entity.getNavigation().stop();
        }
        entity.setDeltaMovement(0, entity.getDeltaMovement().y, 0);
    }

    /**
     * Uses the same staggering as EntityTickThrottler: an entity with id 30 gets true at ticks 70,
     * 170 and 270, so entities spread their decay over different ticks.
     */
    public static boolean shouldDecayNeeds(int tickCount, int entityId) {
        return (tickCount + entityId) % 100 == 0;
    }

    /**
     * Equals the 100-tick interval of shouldDecayNeeds, so one decay step scaled by 100 every 100
     * ticks adds up to the same as one unscaled step per tick.
     */
    public static float getHibernationNeedsMultiplier() {
        return 100.0F;
    }
}
