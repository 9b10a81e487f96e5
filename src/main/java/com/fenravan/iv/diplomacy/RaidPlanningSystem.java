/*
 * Keeps raid plans in a static concurrent map keyed by a random plan id, and creates a plan only
 * when spy reconnaissance for the target city exists. Callers build a plan by assigning soldiers
 * to chest positions taken from that recon data and by attaching siege equipment. Assignments move
 * a plan from PLANNING to READY, and removing the last one moves it back. executeRaidPlan requires
 * READY, marks the plan EXECUTING, which stamps its start time, and hands the plan id to
 * RaidExecutionSystem.startRaid, returning its result. Completion only changes status, while
 * cancelling removes the plan.
 */
package com.fenravan.iv.diplomacy;

import com.fenravan.iv.raid.RaidExecutionSystem;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages raid planning including soldier assignments and siege equipment
 */
public class RaidPlanningSystem {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RaidPlanningSystem.class);
    
    // Active raid plans (planId -> RaidPlan)
    private static final Map<UUID, RaidPlan> raidPlans = new ConcurrentHashMap<>();
    
    /**
     * Create a new raid plan
     */
    @Nullable
    public static UUID createRaidPlan(UUID homeCityId, UUID targetCityId, BlockPos assemblyPoint, BlockPos targetSettlementCenter) {
        // The id is drawn before the recon check, so a failed call just discards it and nothing is
        // stored.
        UUID planId = UUID.randomUUID();
        
        // Get recon data for target
        SpySystem.ReconnaissanceData reconData = SpySystem.getReconnaissanceData(targetCityId);
        // Recon is looked up by target city alone, not by home city; a null here makes the method
        // return null, so callers must null-check the returned id.
        if (reconData == null) {
            LOGGER.warn("Cannot create raid plan - no reconnaissance data for city {}", targetCityId);
            return null;
        }
        
        // The plan holds on to this recon object, and later chest validation and unassigned-chest
        // lists read its chestLocations.
        RaidPlan plan = new RaidPlan(planId, homeCityId, targetCityId, assemblyPoint, targetSettlementCenter, reconData);
        raidPlans.put(planId, plan);
        
        LOGGER.info("Created raid plan {} for city {} targeting city {} at {}", 
            planId, homeCityId, targetCityId, targetSettlementCenter);
        
        return planId;
    }
    
    /**
     * Get a raid plan by ID
     */
    @Nullable
    public static RaidPlan getRaidPlan(UUID planId) {
        return raidPlans.get(planId);
    }
    
    /**
     * Assign a soldier to target a specific chest
     */
    public static boolean assignSoldierToChest(UUID planId, String soldierName, BlockPos chestPos) {
        RaidPlan plan = raidPlans.get(planId);
        if (plan == null) {
            LOGGER.warn("Cannot assign soldier - raid plan {} not found", planId);
            return false;
        }
        
        // False here means the chest position is not among the recon chest locations; a missing
        // plan is the other false case above.
        return plan.assignSoldierToChest(soldierName, chestPos);
    }
    
    /**
     * Remove soldier assignment
     */
    public static void removeSoldierAssignment(UUID planId, String soldierName) {
        // Unknown plan ids are ignored silently, unlike assignSoldierToChest, which logs and
        // returns false.
        RaidPlan plan = raidPlans.get(planId);
        if (plan != null) {
            plan.removeSoldierAssignment(soldierName);
        }
    }
    
    /**
     * Assign siege equipment to the raid
     */
    public static void assignSiegeEquipment(UUID planId, UUID equipmentId, String equipmentType) {
        // Unknown plan ids are ignored silently, and the equipment type string is stored as given.
        RaidPlan plan = raidPlans.get(planId);
        if (plan != null) {
            plan.addSiegeEquipment(equipmentId, equipmentType);
        }
    }
    
    /**
     * Execute the raid plan (convert plan to active raid)
     */
    public static boolean executeRaidPlan(UUID planId, ServerLevel level, ServerPlayer conqueror) {
        RaidPlan plan = raidPlans.get(planId);
        if (plan == null) {
            LOGGER.warn("Cannot execute raid plan {} - not found", planId);
            return false;
        }
        
        // isReadyToExecute needs READY status and at least one assignment, so plans never assigned
        // or already EXECUTING, COMPLETED or FAILED are rejected, which also blocks a second
        // execute call on the same plan.
        if (!plan.isReadyToExecute()) {
            LOGGER.warn("Cannot execute raid plan {} - not ready", planId);
            return false;
        }
        
        // Update plan status
        plan.setStatus(RaidPlan.RaidStatus.EXECUTING);
        
        // Start raid with soldier movements
        LOGGER.info("Executing raid plan {} with soldier movements", planId);
        // The status is already EXECUTING at this point, so a false result from startRaid leaves
        // the plan EXECUTING and any retry through this method is rejected as not ready.
        return RaidExecutionSystem.startRaid(level, planId, conqueror);
    }
    
    /**
     * Mark raid plan as completed
     */
    public static void completeRaidPlan(UUID planId) {
        // Completion only sets the status; the plan stays in the map, so getRaidPlan still returns
        // it with its counters, and only cancelRaidPlan removes entries.
        RaidPlan plan = raidPlans.get(planId);
        if (plan != null) {
            plan.setStatus(RaidPlan.RaidStatus.COMPLETED);
            LOGGER.info("Raid plan {} completed", planId);
        }
    }
    
    /**
     * Cancel and remove a raid plan
     */
    public static void cancelRaidPlan(UUID planId) {
        // Removal works at any status, including EXECUTING, and this method makes no call to
        // RaidExecutionSystem.
        RaidPlan plan = raidPlans.remove(planId);
        if (plan != null) {
            LOGGER.info("Raid plan {} cancelled", planId);
        }
    }
    
    /**
     * Raid plan data
     */
    public static class RaidPlan {
        private final UUID planId;
        private final UUID homeCityId;
        private final UUID targetCityId;
        private final BlockPos assemblyPoint;
        private final BlockPos targetSettlementCenter;
        private final SpySystem.ReconnaissanceData reconData;
        
        // Soldier assignments (soldierName -> targetChestPos)
        private final Map<String, BlockPos> soldierAssignments;
        
        // Siege equipment (equipmentId -> type)
        private final Map<UUID, String> siegeEquipment;
        
        // Raid status
        private RaidStatus status;
        /**
         * Stays 0 until setStatus(EXECUTING) stamps wall-clock milliseconds from
         * System.currentTimeMillis, not game ticks.
         */
        private long startTime;
        /**
         * These counters only grow through the increment methods; nothing in this class resets
         * them.
         */
        private int chestsLooted;
        private int blocksDestroyed;
        
        /**
         * READY is entered and left automatically by updateReadyStatus, while EXECUTING, COMPLETED
         * and FAILED are reached only through setStatus.
         */
        public enum RaidStatus {
            PLANNING,   // Still being planned
            READY,      // Ready to execute
            EXECUTING,  // Raid is in progress
            COMPLETED,  // Raid finished
            FAILED      // Raid failed
        }
        
        /**
         * Every plan starts in PLANNING with empty maps; reconData is dereferenced later without
         * null checks, so it must be non-null, which createRaidPlan ensures.
         */
        public RaidPlan(UUID planId, UUID homeCityId, UUID targetCityId, BlockPos assemblyPoint, 
                        BlockPos targetSettlementCenter, SpySystem.ReconnaissanceData reconData) {
            this.planId = planId;
            this.homeCityId = homeCityId;
            this.targetCityId = targetCityId;
            this.assemblyPoint = assemblyPoint;
            this.targetSettlementCenter = targetSettlementCenter;
            this.reconData = reconData;
            this.soldierAssignments = new HashMap<>();
            this.siegeEquipment = new HashMap<>();
            this.status = RaidStatus.PLANNING;
            this.startTime = 0;
            this.chestsLooted = 0;
            this.blocksDestroyed = 0;
        }
        
        /**
         * Each soldier name maps to one chest, but several soldiers may share the same chest;
         * chestPos must be equal to an entry of the recon chest locations.
         */
        public boolean assignSoldierToChest(String soldierName, BlockPos chestPos) {
            // Verify chest is in recon data
            if (!reconData.chestLocations.contains(chestPos)) {
                LOGGER.warn("Chest at {} not found in reconnaissance data", chestPos);
                return false;
            }
            
            // Log reassignment; the new target replaces the old one
            if (soldierAssignments.containsKey(soldierName)) {
                LOGGER.debug("Soldier {} reassigned from {} to {}", soldierName, 
                    soldierAssignments.get(soldierName), chestPos);
            }
            
            // put overwrites any earlier target, so a reassignment needs no prior removal.
            soldierAssignments.put(soldierName, chestPos);
            
            // Update status
            updateReadyStatus();
            
            return true;
        }
        
        /**
         * Removing an unassigned name is harmless; status only drops back to PLANNING when the map
         * becomes empty while READY.
         */
        public void removeSoldierAssignment(String soldierName) {
            soldierAssignments.remove(soldierName);
            updateReadyStatus();
        }
        
        public Map<String, BlockPos> getSoldierAssignments() {
            // Returns a copy, so callers cannot change assignments without going through the
            // methods that update status.
            return new HashMap<>(soldierAssignments);
        }
        
        public BlockPos getSoldierTarget(String soldierName) {
            return soldierAssignments.get(soldierName);
        }
        
        public void addSiegeEquipment(UUID equipmentId, String equipmentType) {
            // The same id overwrites its type, and equipment never affects readiness.
            siegeEquipment.put(equipmentId, equipmentType);
            LOGGER.info("Added {} to raid plan {}", equipmentType, planId);
        }
        
        public void removeSiegeEquipment(UUID equipmentId) {
            siegeEquipment.remove(equipmentId);
        }
        
        public Map<UUID, String> getSiegeEquipment() {
            return new HashMap<>(siegeEquipment);
        }
        
        /**
         * Only switches between PLANNING and READY; in any other status assignment changes leave
         * it alone. For example, assigning one soldier in PLANNING gives READY, and removing that
         * soldier gives PLANNING again.
         */
        private void updateReadyStatus() {
            // Plan is ready if at least one soldier is assigned
            if (status == RaidStatus.PLANNING && !soldierAssignments.isEmpty()) {
                status = RaidStatus.READY;
            } else if (status == RaidStatus.READY && soldierAssignments.isEmpty()) {
                status = RaidStatus.PLANNING;
            }
        }
        
        public boolean isReadyToExecute() {
            // The emptiness check still matters when READY was set directly through setStatus with
            // no soldiers assigned.
            return status == RaidStatus.READY && !soldierAssignments.isEmpty();
        }
        
        /**
         * Bypasses the transition rules, so any status can follow any other; setting EXECUTING
         * again restamps startTime.
         */
        public void setStatus(RaidStatus status) {
            this.status = status;
            if (status == RaidStatus.EXECUTING) {
                this.startTime = System.currentTimeMillis();
            }
        }
        
        public void incrementChestsLooted() {
            this.chestsLooted++;
        }
        
        public void incrementBlocksDestroyed() {
            this.blocksDestroyed++;
        }
        
        // Getters
        public UUID getPlanId() { return planId; }
        public UUID getHomeCityId() { return homeCityId; }
        public UUID getTargetCityId() { return targetCityId; }
        public BlockPos getAssemblyPoint() { return assemblyPoint; }
        public BlockPos getTargetSettlementCenter() { return targetSettlementCenter; }
        public SpySystem.ReconnaissanceData getReconData() { return reconData; }
        public RaidStatus getStatus() { return status; }
        public long getStartTime() { return startTime; }
        public int getChestsLooted() { return chestsLooted; }
        public int getBlocksDestroyed() { return blocksDestroyed; }
        public int getAssignedSoldierCount() { return soldierAssignments.size(); }
        public int getTotalChestTargets() { return reconData.chestLocations.size(); }
        
        /**
         * Get number of chests with assigned soldiers
         */
        public int getAssignedChestCount() {
            // Counts distinct chests: three soldiers on two chests give an assigned soldier count
            // of 3 but a chest count of 2.
            return new HashSet<>(soldierAssignments.values()).size();
        }
        
        /**
         * Get list of unassigned chest locations
         */
        public List<BlockPos> getUnassignedChests() {
            // For example, recon chests A, B and C with two soldiers both on A yield B and C, in
            // chestLocations iteration order, as an unmodifiable list.
            Set<BlockPos> assigned = new HashSet<>(soldierAssignments.values());
            return reconData.chestLocations.stream()
                .filter(pos -> !assigned.contains(pos))
                .toList();
        }
    }
}
