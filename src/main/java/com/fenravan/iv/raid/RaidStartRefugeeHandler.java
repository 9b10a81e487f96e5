package com.fenravan.iv.raid;

import com.fenravan.iv.diplomacy.RaidPlanningSystem;
import com.fenravan.iv.economy.CityReputationSystem;
import com.fenravan.iv.raid.exception.RaidException;
import com.fenravan.iv.registry.ModEntities;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Refugee spawning system that integrates with raid execution.
 * 
 * Calculates refugee counts based on settlement reputation and cruelty factor,
 * spawns refugees around the settlement, and dispatches them to the attacker's destination point.
 */
public class RaidStartRefugeeHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaidStartRefugeeHandler.class);
    
    /**
     * Calculate refugee count from a settlement based on reputation and attacker cruelty.
     * 
     * Formula:
     * - Base refugees = settlement_population * (20% to 40%)
     * - Reputation modifier = 0.8 if reputation > 50, else (1.0 + (50-reputation)/100 * 0.5)
     * - Cruelty modifier = based on attacker reputation (fixed at 50, giving 1.0)
     * - Final count = base * reputation_modifier * cruelty_modifier, at least 1 but never above population
     * 
     * @param level The server level
     * @param targetCityId The target city
     * @param attackerCityId The attacker city
     * @param targetSettlementCenter Settlement center position
     * @return Calculated refugee count
     */
    public static int calculateRefugeeCount(ServerLevel level, UUID targetCityId, UUID attackerCityId, BlockPos targetSettlementCenter) {
        CityReputationSystem reputationSystem = CityReputationSystem.get(level);
        
        // Get target city reputation
        double targetReputation = reputationSystem.getReputation(targetSettlementCenter);
        
        // Attacker reputation is not tracked; use a fixed default
        double attackerReputation = 50.0;
        
        // Count existing citizens in settlement
        int settlementPopulation = countCitizensInSettlement(level, targetSettlementCenter);
        
        // Base refugee count: 20-40% of population
        int baseFleeCount = (int) (settlementPopulation * (0.2 + Math.random() * 0.2));
        
        // Reputation modifier: low reputation = higher flee rate
        double reputationModifier;
        if (targetReputation > 50) {
            reputationModifier = 0.8; // 20% fewer refugees in high reputation cities (loyal)
        } else {
            // Reputation 0 gives 1.25 and 50 gives 1.0; a negative value pushes it above 1.25.
            reputationModifier = 1.0 + ((50 - targetReputation) / 100.0) * 0.5; // Higher for lower reputation
        }
        
        // Cruelty modifier based on attacker reputation (lower reputation = more cruel)
        double crueltyModifier = 1.0;
        // With the attacker fixed at 50, no branch matches and the cruelty modifier stays 1.0.
        if (attackerReputation < 30) {
            crueltyModifier = 1.3; // 30% more refugees if attacker is hostile
        } else if (attackerReputation < 50) {
            crueltyModifier = 1.15; // 15% more refugees if attacker is neutral-low
        } else if (attackerReputation > 70) {
            crueltyModifier = 0.9; // 10% fewer refugees if attacker is friendly
        }
        
        // Calculate final count
        int refugeeCount = Math.max(1, (int) (baseFleeCount * reputationModifier * crueltyModifier));
        
        // Never more refugees than citizens
        refugeeCount = Math.min(refugeeCount, settlementPopulation);
        
        LOGGER.info("Refugee calculation: Base={}, Reputation modifier={}, Cruelty modifier={}, Final={}",
            baseFleeCount, String.format("%.2f", reputationModifier),
            String.format("%.2f", crueltyModifier), refugeeCount);
        
        return refugeeCount;
    }
    
    /**
     * Spawn refugees around the settlement and dispatch them to the attacker's town hall.
     * 
     * Flow:
     * 1. Find spawn locations within 32 blocks of the settlement center
     * 2. Create CitizenEntity for each refugee
     * 3. Set refugee destination to attacker's town hall
     * 4. Notify player of incoming refugees
     * 
     * @param level The server level
     * @param targetSettlementCenter Settlement being attacked
     * @param attackerTownHallCenter Attacker's town hall (refugee destination)
     * @param raid The raid plan
     * @param refugeeCount Number of refugees to spawn
     * @param conqueror The conquering player to notify
     */
    public static void spawnAndDispatchRefugees(
            ServerLevel level,
            BlockPos targetSettlementCenter,
            BlockPos attackerTownHallCenter,
            RaidPlanningSystem.RaidPlan raid,
            int refugeeCount,
            ServerPlayer conqueror) {
        
        if (refugeeCount <= 0) {
            LOGGER.info("No refugees spawned - count was {}", refugeeCount);
            return;
        }
        
        // Find spawn locations around the settlement
        List<BlockPos> spawnLocations = findSpawnLocations(level, targetSettlementCenter, refugeeCount);
        
        int spawned = 0;
        for (BlockPos spawnPos: spawnLocations) {
            // The location finder can return fewer spots than requested, so fewer refugees may
            // spawn than counted.
            if (spawned >= refugeeCount) break;
            
            try {
                // Create refugee entity
                CitizenEntity refugee = new CitizenEntity(ModEntities.CITIZEN.get(), level);
                refugee.setPos(spawnPos.getX() + 0.5, spawnPos.getY() + 1, spawnPos.getZ() + 0.5);
                
                // Mark as refugee
                refugee.getPersistentData().putUUID("refugee_from_city", raid.getTargetCityId());
                refugee.getPersistentData().putUUID("refugee_fleeing_to", raid.getHomeCityId());
                refugee.getPersistentData().putLong("refugee_spawn_time", level.getGameTime());
                
                // Name the refugee
                refugee.setCustomName(Component.literal("Refugee_" + UUID.randomUUID().toString().substring(0, 8)));
                
                // Store destination (attacker's town hall)
                refugee.getPersistentData().putIntArray("refugee_target", 
                    new int[]{attackerTownHallCenter.getX(), attackerTownHallCenter.getY(), attackerTownHallCenter.getZ()});
                
                // Spawn entity
                level.addFreshEntity(refugee);
                spawned++;
                
                LOGGER.debug("Spawned refugee at {}", spawnPos);
                
            } catch (NullPointerException e) {
                LOGGER.error("🔴 Null pointer spawning refugee (raid: {}): {}", raid.getPlanId(), e.getMessage());
                throw new RaidException(
                    RaidException.RaidOperation.REFUGEE_SPAWNING,
                    raid.getPlanId().toString(),
                    "Null reference in refugee entity creation",
                    e);
                    
            } catch (Exception e) {
                LOGGER.error("🔴 Error spawning refugee (raid: {}): {}", raid.getPlanId(), e.getMessage(), e);
                throw new RaidException(
                    RaidException.RaidOperation.REFUGEE_SPAWNING,
                    raid.getPlanId().toString(),
                    "Refugee entity spawning failed",
                    e);
            }
        }
        
        // Notify conqueror of incoming refugees
        if (conqueror != null && !conqueror.isRemoved()) {
            // Reports the number actually spawned, which can be below refugeeCount.
            String message = String.format("§6[RAID] %d refugees are fleeing to your settlement!", spawned);
            conqueror.displayClientMessage(Component.literal(message), false);
        }
        
        LOGGER.info("Spawned {} refugees from raid", spawned);
    }
    
    /**
     * Find spawn locations around the settlement center.
     * 
     * Strategy:
     * - Pick random positions within 32 blocks of the center
     * - Avoid spawns closer than 4 blocks to each other
     * - Requires two air blocks above solid ground
     * 
     * @param level The server level
     * @param center Settlement center
     * @param count Number of spawn locations needed
     * @return List of spawn positions
     */
    private static List<BlockPos> findSpawnLocations(ServerLevel level, BlockPos center, int count) {
        List<BlockPos> locations = new ArrayList<>();
        int radius = 32; // Spawn within 32 blocks of center
        int attempts = 0;
        // Allows 15 tries per refugee, e.g. 10 refugees get at most 150 random candidates.
        int maxAttempts = count * 15;
        
        while (locations.size() < count && attempts < maxAttempts) {
            // Random offset around settlement
            int randX = level.random.nextInt(radius * 2 + 1) - radius;
            int randZ = level.random.nextInt(radius * 2 + 1) - radius;
            
            // The search starts at the center's height, so ground above that level is never found.
            BlockPos candidate = center.offset(randX, 0, randZ);
            
            // Find ground level
            while (candidate.getY() > level.getMinBuildHeight() && !level.getBlockState(candidate).isSolid()) {
                candidate = candidate.below();
            }
            BlockPos aboveGround = candidate.above();
            
            // Validate spawn location
            if (isValidSpawnLocation(level, aboveGround)) {
                // Check not too close to other spawns
                boolean tooClose = locations.stream()
                    .anyMatch(pos -> pos.closerThan(aboveGround, 4.0));
                
                if (!tooClose) {
                    locations.add(aboveGround);
                }
            }
            
            attempts++;
        }
        
        return locations;
    }
    
    /**
     * Validate that a position can support a refugee spawn.
     * 
     * @param level The server level
     * @param pos Position to check
     * @return true if valid
     */
    private static boolean isValidSpawnLocation(ServerLevel level, BlockPos pos) {
        // Check Y is reasonable
        if (pos.getY() < level.getMinBuildHeight() || pos.getY() > level.getMaxBuildHeight()) {
            return false;
        }
        
        // Check for air at position
        if (!level.getBlockState(pos).isAir()) {
            return false;
        }
        
        // Check for space above
        if (!level.getBlockState(pos.above()).isAir()) {
            return false;
        }
        
        // Check ground is solid
        if (!level.getBlockState(pos.below()).isSolid()) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Count citizens within 64 blocks of the settlement center.
     * 
     * @param level The server level
     * @param center Settlement center
     * @return Approximate citizen count
     */
    private static int countCitizensInSettlement(ServerLevel level, BlockPos center) {
        int count = 0;
        // Compared squared to avoid a square root; distSqr is measured in 3D, so height difference
        // counts too.
        double radiusSq = 64.0 * 64.0;
        
        for (CitizenEntity citizen : WorkerRegistry.getInstance()
                .getWorkersByType(level, CitizenEntity.class)) {
            if (!citizen.isRemoved()) {
                double distSq = citizen.blockPosition().distSqr(center);
                if (distSq <= radiusSq) {
                    count++;
                }
            }
        }
        
        return count;
    }
}
