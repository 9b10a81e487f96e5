package com.fenravan.iv.raid;

import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles refugee acceptance or denial at settlements.
 */
public class RefugeeAcceptanceSystem {
    /**
     * Refugee state lives only in entity persistent data: the presence of "refugee_fleeing_to"
     * marks a pending refugee, and accept clears it while deny discards the entity.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(RefugeeAcceptanceSystem.class);

    /**
     * Finds refugees at the target settlement.
     * Searches for CitizenEntity nearby that have refugee_fleeing_to data indicating they're moving to this location.
     */
    public static List<CitizenEntity> findRefugeesAt(ServerLevel level, BlockPos settlementCenter) {
        List<CitizenEntity> refugees = new ArrayList<>();
        int searchRadius = 32;
        // Squared so it can be compared with distSqr without a square root; 32 gives 1024.
        double radiusSq = searchRadius * searchRadius;

        // Get all citizen entities in world (filtered by radius and refugee data)
        for (CitizenEntity entity : WorkerRegistry.getInstance().getWorkersByType(level, CitizenEntity.class)) {
            // Distance filter
            if (entity.blockPosition().distSqr(settlementCenter) > radiusSq) {
                continue;
            }

            // Check if entity is a refugee (has refugee_fleeing_to data)
            if (entity.getPersistentData().contains("refugee_fleeing_to")) {
                refugees.add(entity);
            }
        }

        // Empty when none qualify; the order follows the registry's iteration, which the command
        // handler relies on for name matching.
        return refugees;
    }

    /**
     * Accepts a refugee into the settlement.
     * Removes refugee-specific data.
     */
    public static void acceptRefugee(CitizenEntity refugee, BlockPos acceptorSettlementCenter, ServerLevel level) {
        // Extract origin city id
        UUID originCityId = null;
        // A UUID is stored as two longs, most significant bits first; any other length leaves the
        // origin null instead of throwing.
        if (refugee.getPersistentData().contains("refugee_from_city")) {
            long[] uuidData = refugee.getPersistentData().getLongArray("refugee_from_city");
            if (uuidData.length == 2) {
                originCityId = new UUID(uuidData[0], uuidData[1]);
            }
        }

        // Remove refugee marker data
        refugee.getPersistentData().remove("refugee_fleeing_to");
        // All four keys are removed so that isPending and the movement goal's canUse both turn
        // false after acceptance.
        refugee.getPersistentData().remove("refugee_from_city");
        refugee.getPersistentData().remove("refugee_target");
        refugee.getPersistentData().remove("refugee_spawn_time");

        LOGGER.info("Refugee {} accepted into settlement at {}",
            refugee.getName().getString(), acceptorSettlementCenter);

        // Boost reputation of accepting city
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        // The reputation system may be absent for this level, in which case acceptance still
        // clears the refugee data but changes no score.
        if (reputationSystem != null) {
            // Acceptance adds 10 to the settlement keyed by the acceptor's position, which callers
            // pass as the player's block position.
            reputationSystem.modifyReputation(acceptorSettlementCenter, 10.0);
            double newReputation = reputationSystem.getReputation(acceptorSettlementCenter);
            LOGGER.info("Accepting refugee improved settlement reputation to {}",
                String.format("%.2f", newReputation));
        }
    }

    /**
     * Denies a refugee entry.
     * Removes the refugee entity from the world.
     */
    public static void denyRefugee(CitizenEntity refugee, BlockPos acceptorSettlementCenter, ServerLevel level) {
        // Extract origin city id
        UUID originCityId = null;
        if (refugee.getPersistentData().contains("refugee_from_city")) {
            long[] uuidData = refugee.getPersistentData().getLongArray("refugee_from_city");
            if (uuidData.length == 2) {
                originCityId = new UUID(uuidData[0], uuidData[1]);
            }
        }

        // Despawn the refugee
        refugee.remove(Entity.RemovalReason.DISCARDED);

        // The name is read after the entity is discarded; this works only because getName does not
        // depend on the entity still being in the world.
        LOGGER.info("Refugee {} denied entry at {}",
            refugee.getName().getString(), acceptorSettlementCenter);

        // Reduce reputation of rejecting city
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        if (reputationSystem != null) {
            // Denial costs 15, more than the 10 gained by accepting, so one accept and one deny
            // net -5.
            reputationSystem.modifyReputation(acceptorSettlementCenter, -15.0);
            double newReputation = reputationSystem.getReputation(acceptorSettlementCenter);
            LOGGER.info("Denying refugee reduced settlement reputation to {}",
                String.format("%.2f", newReputation));
        }
    }

    /**
     * Sends a notification to the player about refugees arriving at their settlement.
     */
    public static void notifyRefugeesArrived(ServerPlayer player, int refugeeCount) {
        // A null player is ignored so callers can pass a player lookup that found no one.
        if (player == null) {
            return;
        }

        player.displayClientMessage(
            Component.translatable(
                "refugee.arrived_notification",
                refugeeCount
            ),
            false
        );
    }

    /**
     * Checks if a refugee is in the "pending acceptance" state.
     */
    public static boolean isPending(CitizenEntity refugee) {
        // Shares the same marker key as findRefugeesAt and RefugeeMovementGoal.isRefugee; renaming
        // it must change all three.
        return refugee.getPersistentData().contains("refugee_fleeing_to");
    }
}
