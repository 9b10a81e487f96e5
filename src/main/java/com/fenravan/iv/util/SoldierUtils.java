package com.fenravan.iv.util;

import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.world.entity.BaseSoldierEntity;
import com.fenravan.iv.world.entity.SoldierArcherEntity;
import com.fenravan.iv.world.entity.SoldierCrossbowEntity;
import com.fenravan.iv.world.entity.SoldierMeleeEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Utility class for soldier operations.
 *
 * Provides reusable soldier counting and teleportation logic.
 *
 * NOTE: Uses SoldierRegistry for soldier lookups instead of
 * iterating all entities.
 */
public class SoldierUtils {

    /**
     * Get all soldiers within radius of a position, optionally filtered by owner.
     * When an owner is specified, the registry filters by owner and radius.
     *
     * @param level ServerLevel to search in
     * @param center Center position
     * @param radius Search radius in blocks
     * @param ownerUUID Optional owner filter (null = all soldiers)
     * @return List of matching soldiers
     */
    private static List<BaseSoldierEntity> getAllSoldiersInRadius(ServerLevel level, BlockPos center, double radius, UUID ownerUUID) {
        // With an owner, the registry applies both owner and radius filters; the null branch below
        // scans every soldier in the level.
        if (ownerUUID != null) {
            // Owner-filtered query via the registry
            return SoldierRegistry.getInstance().getSoldiersByOwnerInRadius(level, ownerUUID, center, radius);
        } else {
            // Non-owner query: filter all registered soldiers in the level by distance
            List<BaseSoldierEntity> result = new ArrayList<>();
            // Comparing squared distances avoids a square root per soldier; a radius of 10 gives a
            // limit of 100.
            double radiusSq = radius * radius;
            for (BaseSoldierEntity soldier : SoldierRegistry.getInstance().getAllSoldiers(level)) {
                // Distance is measured from the soldier's block position, not its exact
                // coordinates, so a soldier partly inside the sphere counts by the block it stands
                // in.
                if (soldier.blockPosition().distSqr(center) <= radiusSq) {
                    result.add(soldier);
                }
            }
            // A fresh list is returned, so callers may iterate it while teleporting without
            // touching the registry's own collection.
            return result;
        }
    }

    /**
     * Count melee soldiers within radius.
     *
     * @param level ServerLevel to search in
     * @param center Center position
     * @param radius Search radius in blocks
     * @param ownerUUID Optional owner filter (null = all soldiers)
     * @return Number of melee soldiers found
     */
    public static int countMeleeSoldiers(ServerLevel level, BlockPos center, double radius, UUID ownerUUID) {
        int count = 0;
        for (BaseSoldierEntity s : getAllSoldiersInRadius(level, center, radius, ownerUUID)) {
            // The owner check repeats the registry's filter, so the count stays owner-correct even
            // if the registry query returns extra soldiers; a null owner counts every melee
            // soldier in range.
            if (s instanceof SoldierMeleeEntity && (ownerUUID == null || ownerUUID.equals(s.getOwnerUUID()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Count archer soldiers within radius.
     *
     * @param level ServerLevel to search in
     * @param center Center position
     * @param radius Search radius in blocks
     * @param ownerUUID Optional owner filter (null = all soldiers)
     * @return Number of archer soldiers found
     */
    public static int countArcherSoldiers(ServerLevel level, BlockPos center, double radius, UUID ownerUUID) {
        int count = 0;
        for (BaseSoldierEntity s : getAllSoldiersInRadius(level, center, radius, ownerUUID)) {
            // Same owner rule as the melee count: a null owner matches all archers, otherwise the
            // owner UUID must match exactly.
            if (s instanceof SoldierArcherEntity && (ownerUUID == null || ownerUUID.equals(s.getOwnerUUID()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Count crossbow soldiers within radius.
     *
     * @param level ServerLevel to search in
     * @param center Center position
     * @param radius Search radius in blocks
     * @param ownerUUID Optional owner filter (null = all soldiers)
     * @return Number of crossbow soldiers found
     */
    public static int countCrossbowSoldiers(ServerLevel level, BlockPos center, double radius, UUID ownerUUID) {
        int count = 0;
        for (BaseSoldierEntity s : getAllSoldiersInRadius(level, center, radius, ownerUUID)) {
            // Same owner rule as the melee count, applied to crossbow soldiers.
            if (s instanceof SoldierCrossbowEntity && (ownerUUID == null || ownerUUID.equals(s.getOwnerUUID()))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Teleport melee soldiers near current position to target.
     *
     * @param level ServerLevel to search in
     * @param center Center position to search from
     * @param radius Search radius in blocks
     * @param ownerUUID Optional owner filter (null = all soldiers)
     * @param targetPos Destination position
     * @param count Maximum number to teleport
     * @return Number actually teleported
     */
    public static int teleportMeleeSoldiers(ServerLevel level, BlockPos center, double radius, UUID ownerUUID, BlockPos targetPos, int count) {
        int teleported = 0;
        for (BaseSoldierEntity s : getAllSoldiersInRadius(level, center, radius, ownerUUID)) {
            // Checked before the type test, so a count of zero or below teleports nobody and
            // returns 0.
            if (teleported >= count) break;
            if (s instanceof SoldierMeleeEntity && (ownerUUID == null || ownerUUID.equals(s.getOwnerUUID()))) {
                // Adding 0.5 on X and Z places the soldier at the centre of the target block; Y
                // stays at the block's floor.
                s.teleportTo(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
                // The rally point is set to the target so the soldier stays there after arriving;
                // the order of selection follows the list from the lookup.
                s.setRally(targetPos);
                teleported++;
            }
        }
        return teleported;
    }

    /**
     * Teleport archer soldiers near current position to target.
     *
     * @param level ServerLevel to search in
     * @param center Center position to search from
     * @param radius Search radius in blocks
     * @param ownerUUID Optional owner filter (null = all soldiers)
     * @param targetPos Destination position
     * @param count Maximum number to teleport
     * @return Number actually teleported
     */
    public static int teleportArcherSoldiers(ServerLevel level, BlockPos center, double radius, UUID ownerUUID, BlockPos targetPos, int count) {
        int teleported = 0;
        for (BaseSoldierEntity s : getAllSoldiersInRadius(level, center, radius, ownerUUID)) {
            // Stops once the cap is reached; soldiers later in the list stay where they are.
            if (teleported >= count) break;
            if (s instanceof SoldierArcherEntity && (ownerUUID == null || ownerUUID.equals(s.getOwnerUUID()))) {
                // Centred on the block, as with melee soldiers, and rallied to the same position.
                s.teleportTo(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
                s.setRally(targetPos);
                teleported++;
            }
        }
        return teleported;
    }

    /**
     * Teleport crossbow soldiers near current position to target.
     *
     * @param level ServerLevel to search in
     * @param center Center position to search from
     * @param radius Search radius in blocks
     * @param ownerUUID Optional owner filter (null = all soldiers)
     * @param targetPos Destination position
     * @param count Maximum number to teleport
     * @return Number actually teleported
     */
    public static int teleportCrossbowSoldiers(ServerLevel level, BlockPos center, double radius, UUID ownerUUID, BlockPos targetPos, int count) {
        int teleported = 0;
        for (BaseSoldierEntity s : getAllSoldiersInRadius(level, center, radius, ownerUUID)) {
            // A count of zero or below teleports nobody.
            if (teleported >= count) break;
            if (s instanceof SoldierCrossbowEntity && (ownerUUID == null || ownerUUID.equals(s.getOwnerUUID()))) {
                // Centred on the block, as with the other soldier types, and rallied to the
                // target.
                s.teleportTo(targetPos.getX() + 0.5, targetPos.getY(), targetPos.getZ() + 0.5);
                s.setRally(targetPos);
                teleported++;
            }
        }
        return teleported;
    }
}
