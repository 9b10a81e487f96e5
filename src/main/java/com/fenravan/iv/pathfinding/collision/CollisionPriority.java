/*
 * Decides which of two mobs blocking each other should step aside, and whether they belong to the
 * same side. Each mob gets a rank from its kind and current activity, so a soldier with a target
 * beats a worker on an urgent need, who beats an idle worker. Equal ranks fall back to remaining
 * path distance, then to entity id, so a tie can only come from two mobs with the same id.
 * determineYielder turns that comparison into the mob that gives way, and canReuseYielder checks a
 * yielder picked earlier against the current ranks.
 */
package com.fenravan.iv.pathfinding.collision;

import com.fenravan.iv.citizen.CitizenNameRegistry;
import com.fenravan.iv.citizen.needs.VillagerStateManager;
import com.fenravan.iv.pathfinding.SmartNavigatingMob;
import com.fenravan.iv.pathfinding.SmartNavigationManager;
import com.fenravan.iv.pathfinding.UniversalMobNavigationController;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.BaseWorkerEntity;
import com.fenravan.iv.world.entity.RentalCitizenEntity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.PathfinderMob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CollisionPriority {

    private static final Logger LOGGER = LoggerFactory.getLogger(CollisionPriority.class);

    private static final int PRIORITY_PLAYER = 100;
    private static final int PRIORITY_SOLDIER_COMBAT = 50;
    private static final int PRIORITY_NEEDS_URGENT = 30;
    private static final int PRIORITY_SOLDIER = 20;
    private static final int PRIORITY_WORKER = 10;
    private static final int PRIORITY_OTHER = 5;

    /**
     * Threshold on the difference of squared distances, not of block distances.
     */
    private static final double MIN_DISTANCE_DIFF = 3.0;

    private CollisionPriority() {
    }

    /**
     * Returns a positive value when a passes, a negative value when b passes, and zero only when
     * both mobs have the same id.
     */
    public static int comparePriority(PathfinderMob a, PathfinderMob b) {
        int typeA = getTypePriority(a);
        int typeB = getTypePriority(b);

        if (typeA != typeB) {
            LOGGER.debug("[COLLISION] Priority by type: {} (prio={}) vs {} (prio={}) -> {} passes",
                a.getName().getString(), typeA,
                b.getName().getString(), typeB,
                typeA > typeB ? a.getName().getString() : b.getName().getString());
            // The sign alone matters: for example, a soldier in combat (50) against a worker (10)
            // gives 40, so a passes.
            return typeA - typeB;
        }

        double distA = getRemainingDistance(a);
        double distB = getRemainingDistance(b);

        // Squared distances: a at 4 and b at 16 gives 12, which exceeds 3, so the closer mob a
        // passes and the result is 1. With a at 9 and b at 11 the gap is 2, so the id tiebreaker
        // decides.
        double distDiff = distB - distA;

        if (Math.abs(distDiff) > MIN_DISTANCE_DIFF) {
            LOGGER.debug("[COLLISION] Priority by distance: {} (dist={}) vs {} (dist={}) -> {} passes",
                a.getName().getString(), String.format("%.1f", Math.sqrt(distA)),
                b.getName().getString(), String.format("%.1f", Math.sqrt(distB)),
                distDiff > 0 ? a.getName().getString() : b.getName().getString());
            return distDiff > 0 ? 1 : -1;
        }

        LOGGER.debug("[COLLISION] Priority by ID tiebreaker: {} (id={}) vs {} (id={}) -> {} passes",
            a.getName().getString(), a.getId(),
            b.getName().getString(), b.getId(),
            a.getId() < b.getId() ? a.getName().getString() : b.getName().getString());
        // The lower id passes, so the order stays stable between calls when rank and distance are
        // close.
        return Integer.compare(b.getId(), a.getId());
    }

    public static PathfinderMob determineYielder(PathfinderMob a, PathfinderMob b) {
        int comparison = comparePriority(a, b);

        if (comparison > 0) {
            return b;
        } else if (comparison < 0) {
            return a;
        } else {
            // Only reached when both ids are equal, in which case b is returned.
            return a.getId() > b.getId() ? a : b;
        }
    }

    /**
     * A stored yielder stays valid only if it is one of the pair and either the ranks are equal,
     * so either mob may give way, or the current comparison still picks it.
     */
    public static boolean canReuseYielder(PathfinderMob a, PathfinderMob b, PathfinderMob candidate) {
        if (candidate != a && candidate != b) {
            return false;
        }

        int typeA = getTypePriority(a);
        int typeB = getTypePriority(b);

        return typeA == typeB || determineYielder(a, b) == candidate;
    }

    public static boolean areSameTeam(PathfinderMob a, PathfinderMob b) {
        UUID ownerA = getOwnerUUID(a);
        UUID ownerB = getOwnerUUID(b);

        // A null owner on a never counts as a match, even if b is also null.
        if (ownerA != null && ownerA.equals(ownerB)) return true;

        // Shared alliance by entity id is tried only when owners don't match and the registry
        // exists.
        CitizenNameRegistry registry = CitizenNameRegistry.getInstance();
        if (registry != null) {
            UUID allianceA = registry.getAlliance(a.getId());
            UUID allianceB = registry.getAlliance(b.getId());
            if (allianceA != null && allianceA.equals(allianceB)) return true;
        }

        return false;
    }

    private static int getTypePriority(PathfinderMob entity) {

        // A soldier that has a target outranks everyone else that is ranked here.
        if (entity instanceof BaseSoldierEntity soldier) {
            if (soldier.getTarget() != null) {
                return PRIORITY_SOLDIER_COMBAT;
            }
            return PRIORITY_SOLDIER;
        }

        if (entity instanceof BaseWorkerEntity worker) {
            VillagerStateManager sm = worker.getStateManager();
            if (sm != null) {
                VillagerStateManager.VillagerDailyState state = sm.getState();
                // Only these two daily states raise a worker above soldiers without a target.
                if (state == VillagerStateManager.VillagerDailyState.MORNING_HYGIENE
                    || state == VillagerStateManager.VillagerDailyState.TOILET_BREAK) {
                    return PRIORITY_NEEDS_URGENT;
                }
            }
            return PRIORITY_WORKER;
        }

        if (entity instanceof RentalCitizenEntity) {
            return PRIORITY_WORKER;
        }

        return PRIORITY_OTHER;
    }

    // Squared distance to the current navigation target; Double.MAX_VALUE when unknown.
    private static double getRemainingDistance(PathfinderMob entity) {
        if (entity instanceof SmartNavigatingMob smartMob) {
            SmartNavigationManager nav = smartMob.getSmartNavigation();
            if (nav != null && nav.isNavigating()) {
                BlockPos target = nav.getCurrentTarget();
                if (target != null) {
                    return entity.blockPosition().distSqr(target);
                }
            }
        }

        double genericDistance = UniversalMobNavigationController.getRemainingDistanceSq(entity);
        // A negative result counts as unknown, so that mob is treated as farthest away. If both
        // mobs are unknown, their difference is zero and the id tiebreaker decides.
        return genericDistance >= 0 ? genericDistance : Double.MAX_VALUE;
    }

    /**
     * Mobs outside SmartNavigatingMob have no owner, so only an alliance can put them on the same
     * team.
     */
    private static UUID getOwnerUUID(PathfinderMob entity) {
        if (entity instanceof SmartNavigatingMob smartMob) {
            return smartMob.getOwnerUUID();
        }
        return null;
    }
}
