package com.fenravan.iv.raid;

import com.fenravan.iv.diplomacy.RaidPlanningSystem;
import com.fenravan.iv.registry.SoldierRegistry;
import com.fenravan.iv.soldier.SoldierMovementSystem;
import com.fenravan.iv.world.entity.BaseSoldierEntity;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages raid execution lifecycle from planning to completion.
 * 
 * Orchestrates:
 * 1. Raid initiation
 * 2. Soldier assignment and movement coordination
 * 3. Refugee spawning
 * 4. Raid completion and outcome handling
 * 5. Timeout management
 */
public class RaidExecutionSystem {
    private static final Logger LOGGER = LoggerFactory.getLogger(RaidExecutionSystem.class);
    
    // Active raids: planId -> execution context
    private static final Map<UUID, RaidExecutionContext> activeRaids = new ConcurrentHashMap<>();
    
    /**
     * Raid execution context tracking mission progress.
     */
    public static class RaidExecutionContext {
        public final UUID planId;
        public final RaidPlanningSystem.RaidPlan plan;
        public final ServerPlayer conqueror;
        public final long startTime;
        /**
         * Zero until startRaidTimeout sets it; a context left at 0 would count as timed out on the
         * next check.
         */
        public long timeoutTime;
        
        public RaidExecutionContext(UUID planId, RaidPlanningSystem.RaidPlan plan, 
                                   ServerPlayer conqueror, long startTime) {
            this.planId = planId;
            this.plan = plan;
            this.conqueror = conqueror;
            this.startTime = startTime;
        }
    }
    
    /**
     * Starts execution of a plotted raid.
     * 
     * Orchestrates:
     * 1. Spawning refugees at target settlement
     * 2. Assigning soldiers to movement tasks
     * 3. Setting up the timeout
     * 
     * @param level The server level
     * @param planId The raid plan ID
     * @param conqueror The player executing the raid
     * @return true if execution started successfully
     */
    public static boolean startRaid(ServerLevel level, UUID planId, ServerPlayer conqueror) {
        RaidPlanningSystem.RaidPlan plan = RaidPlanningSystem.getRaidPlan(planId);
        if (plan == null) {
            LOGGER.error("Raid plan {} not found", planId);
            return false;
        }
        
        // Create execution context
        RaidExecutionContext context = new RaidExecutionContext(planId, plan, conqueror, 
            System.currentTimeMillis());
        // A new start under the same plan ID replaces the earlier context.
        activeRaids.put(planId, context);
        
        // Broadcast raid start to all players
        broadcastRaidStart(level, plan, conqueror);
        
        // 1. Spawn refugees using RaidStartRefugeeHandler
        spawnRefugeesForRaid(level, plan, conqueror);
        
        // 2. Assign soldiers to movement tasks
        assignSoldiersToTargets(level, plan, conqueror);
        
        // 3. Set up timeout (10 minutes)
        startRaidTimeout(planId, 600000L);
        
        LOGGER.info("Raid execution started for plan {}", planId);
        return true;
    }
    
    /**
     * Spawns refugees fleeing the target settlement.
     * 
     * Uses RaidStartRefugeeHandler to:
     * - Calculate refugee count based on settlement size and reputation
     * - Spawn refugees around the target settlement
     * - Send them toward the plan's assembly point
     * - Notify conqueror of incoming refugees
     * 
     * @param level The server level
     * @param plan The raid plan details
     * @param conqueror The conquering player
     */
    private static void spawnRefugeesForRaid(ServerLevel level, 
                                            RaidPlanningSystem.RaidPlan plan,
                                            ServerPlayer conqueror) {
        UUID targetCityId = plan.getTargetCityId();
        UUID homeCityId = plan.getHomeCityId();
        BlockPos targetCenter = plan.getTargetSettlementCenter();
        BlockPos assemblyPoint = plan.getAssemblyPoint();
        
        // Missing center or assembly point skips refugees only; soldier assignment and the timeout
        // still proceed.
        if (targetCenter == null || assemblyPoint == null) {
            LOGGER.warn("Cannot spawn refugees - missing settlement centers");
            return;
        }
        
        // Calculate refugee count based on target settlement population and reputation
        int refugeeCount = RaidStartRefugeeHandler.calculateRefugeeCount(
            level, targetCityId, homeCityId, targetCenter);
        
        // Spawn refugees and dispatch them to the assembly point
        RaidStartRefugeeHandler.spawnAndDispatchRefugees(
            level,
            targetCenter,
            assemblyPoint,
            plan,
            refugeeCount,
            conqueror
        );
        
        LOGGER.info("Spawned {} refugees for raid plan {}", refugeeCount, plan.getPlanId());
    }
    
    /**
     * Assigns soldiers to their target chests via SoldierMovementSystem.
     * 
     * Soldiers not owned by the conqueror are skipped.
     * 
     * @param level The server level
     * @param plan The raid plan
     * @param conqueror The player owning the soldiers
     */
    private static void assignSoldiersToTargets(ServerLevel level,
                                               RaidPlanningSystem.RaidPlan plan,
                                               ServerPlayer conqueror) {
        SoldierMovementSystem movementSystem = SoldierMovementSystem.getInstance(level);
        
        // For each assignment in the plan, ensure movement system has it
        Map<String, BlockPos> assignments = plan.getSoldierAssignments();
        
        // Keys are soldier names, so every soldier is looked up by name rather than UUID.
        for (var assignment: assignments.entrySet()) {
            String soldierName = assignment.getKey();
            BlockPos targetChest = assignment.getValue();
            
            // Find soldier by name in level
            LivingEntity soldier = findSoldierByName(level, soldierName);
            if (soldier == null) {
                LOGGER.warn("Soldier {} not found for raid", soldierName);
                continue;
            }
            
            // Verify ownership (soldiers must belong to the conqueror)
            if (soldier instanceof BaseSoldierEntity) {
                BaseSoldierEntity baseSoldier = (BaseSoldierEntity) soldier;
                if (!conqueror.getUUID().equals(baseSoldier.getOwnerUUID())) {
                    LOGGER.warn("Soldier {} is not owned by {}, skipping raid assignment", soldierName, conqueror.getUUID());
                    continue;
                }
            }
            
            // Assign to movement system
            var taskId = movementSystem.assignSoldierToTarget(
                soldier.getUUID(), targetChest, plan.getPlanId());
            
            // A null task ID is ignored without a warning.
            if (taskId != null) {
                LOGGER.info("Assigned soldier {} to chest at {}", soldierName, targetChest);
            }
        }
    }
    
    /**
     * Finds a soldier entity by name in the level.
     * 
     * @param level The server level
     * @param soldierName The soldier name to find
     * @return The soldier LivingEntity or null
     */
    @Nullable
    private static LivingEntity findSoldierByName(ServerLevel level, String soldierName) {
        // Name lookup via SoldierRegistry
        return SoldierRegistry.getInstance()
            .getSoldierByName(level, soldierName);
    }
    
    /**
     * Sets the timeout for the raid.
     * 
     * If raid doesn't complete within timeout period, it's marked as failed.
     * 
     * @param planId The raid plan ID
     * @param timeoutMs Timeout in milliseconds
     */
    private static void startRaidTimeout(UUID planId, long timeoutMs) {
        RaidExecutionContext context = activeRaids.get(planId);
        if (context != null) {
            context.timeoutTime = System.currentTimeMillis() + timeoutMs;
        }
    }
    
    /**
     * Checks if raids have timed out and marks them as failed if so.
     * 
     * @param level The server level
     */
    public static void checkRaidTimeouts(ServerLevel level) {
        long now = System.currentTimeMillis();
        
        for (Map.Entry<UUID, RaidExecutionContext> entry : activeRaids.entrySet()) {
            RaidExecutionContext context = entry.getValue();
            
            // Compares wall-clock time, so a raid expires exactly when now passes start plus the
            // timeout.
            if (now > context.timeoutTime) {
                LOGGER.info("Raid {} timed out", entry.getKey());
                
                // Handle failure
                RaidCompletionHandler.onRaidFailed(
                    level,
                    entry.getKey(),
                    context.plan,
                    context.conqueror
                );
                
                // Remove from active raids
                activeRaids.remove(entry.getKey());
            }
        }
    }
    
    /**
     * Completes an active raid and hands it to the completion handler.
     * 
     * @param level The server level
     * @param planId The completed raid plan ID
     */
    public static void completeRaid(ServerLevel level, UUID planId) {
        // Completing an unknown or already timed-out plan only logs a warning, so a raid cannot
        // complete twice.
        RaidExecutionContext context = activeRaids.get(planId);
        if (context == null) {
            LOGGER.warn("Raid context not found for plan {}", planId);
            return;
        }
        
        // Notify completion handler
        RaidCompletionHandler.onRaidComplete(level, planId, context.plan, context.conqueror);
        
        // Remove from active raids
        activeRaids.remove(planId);
    }
    
    /**
     * Broadcasts a raid start to all server players.
     * 
     * @param level The server level
     * @param plan The raid plan
     * @param conqueror The player starting the raid
     */
    private static void broadcastRaidStart(ServerLevel level, 
                                          RaidPlanningSystem.RaidPlan plan,
                                          ServerPlayer conqueror) {
        String message = String.format(
            "§c[RAID STARTED] §f%s §cis attacking a settlement!",
            conqueror.getName().getString()
        );
        
        if (level.getServer() != null && level.getServer().getPlayerList() != null) {
            for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
                player.displayClientMessage(Component.literal(message), false);
            }
        }
    }
    
    /**
     * Gets the execution context for a raid.
     * 
     * @param planId The raid plan ID
     * @return The execution context or null if not found
     */
    @Nullable
    public static RaidExecutionContext getRaidContext(UUID planId) {
        return activeRaids.get(planId);
    }
}
