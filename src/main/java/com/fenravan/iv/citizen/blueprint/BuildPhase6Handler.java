/*
 * Drives a one-way stage machine for a building citizen, advanced by one call to tick per game
 * tick. tick runs the current stage's step, then ticks the pathfinder and the structural analyzer,
 * so both advance on every tick until COMPLETE is reached. A single counter, ticksSinceLastCheck,
 * paces the timed stages: each one waits for the counter to reach its interval, runs its check and
 * resets the counter. Callers feed events through registerCitizen, recordBlockPlacement,
 * notifyBlockChange and analyzeStructure, which forward to the rebalancer, pathfinder and
 * analyzer. The report and NBT methods read those three parts back.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/**
 * Integration Handler für Phase 6
 * 
 * Koordiniert alle Phase 6 Komponenten:
 * - Dynamic Task Rebalancing
 * - Pathfinding
 * - Structural Analysis
 */
public class BuildPhase6Handler {
    
    private DynamicTaskRebalancer rebalancer;
    private RealtimePathfinder pathfinder;
    private AdvancedStructuralAnalyzer structuralAnalyzer;
    
    /**
     * Moves forward through the enum order one stage at a time; only deserializeFromNBT can set it
     * to any other value.
     */
    private Phase6Stage currentStage;
    private UUID primaryCitizenId;
    /**
     * The keys are the citizens passed to registerCitizen, and getFullStatusReport hands them to
     * the deadlock check. The primary citizen from the constructor is in here only if it is also
     * passed to registerCitizen.
     */
    private Map<UUID, Long> citizenLastPathUpdate;
    
    private long stageStartTime;
    /**
     * Incremented on every tick, including the INIT tick, and reset only by a timed stage when its
     * check runs.
     */
    private int ticksSinceLastCheck;
    /**
     * Waits between checks, in ticks: performance analysis uses 100, pathfinding 50 and structural
     * validation 100.
     */
    private static final int PERFORMANCE_UPDATE_INTERVAL = 100;
    private static final int PATHFINDING_CHECK_INTERVAL = 50;
    private static final int STRUCTURAL_CHECK_INTERVAL = 100;
    
    /**
     * Set to a fixed milestone at each transition (0.1, 0.25, 0.5, 0.75, then 1.0) and does not
     * grow within a stage.
     */
    private float overallProgress;
    
    /**
     * Phase 6 Stages
     */
    public enum Phase6Stage {
        INIT("Initializing Phase 6"),
        PERFORMANCE_ANALYSIS("Analyzing citizen performance"),
        PATHFINDING("Optimizing pathfinding"),
        STRUCTURAL("Validating structure"),
        DESIGN("Planning interior design"),
        COMPLETE("Phase 6 complete");
        
        public final String description;
        
        Phase6Stage(String description) {
            this.description = description;
        }
    }
    
    /**
     * Registers the primary citizen with the rebalancer immediately; tickInit registers it again
     * on the first tick.
     */
    public BuildPhase6Handler(Level world, UUID primaryCitizenId) {
        this.rebalancer = new DynamicTaskRebalancer();
        this.pathfinder = new RealtimePathfinder(world);
        this.structuralAnalyzer = new AdvancedStructuralAnalyzer(world);
        this.currentStage = Phase6Stage.INIT;
        this.primaryCitizenId = primaryCitizenId;
        this.citizenLastPathUpdate = new ConcurrentHashMap<>();
        this.stageStartTime = System.currentTimeMillis();
        this.ticksSinceLastCheck = 0;
        this.overallProgress = 0.0f;
        
        this.rebalancer.registerCitizen(primaryCitizenId);
    }
    
    /**
     * Main tick for Phase 6
     */
    public boolean tick() {
        // Timeline with a non-zero citizen count and no critical warnings: tick 1 runs INIT
        // (counter 1), tick 100 the performance check, tick 150 the pathfinding step, tick 250 the
        // structural check and tick 251 DESIGN; tick 252 is the first to return true.
        ticksSinceLastCheck++;
        
        switch (currentStage) {
            case INIT:
                tickInit();
                break;
            case PERFORMANCE_ANALYSIS:
                tickPerformanceAnalysis();
                break;
            case PATHFINDING:
                tickPathfinding();
                break;
            case STRUCTURAL:
                tickStructural();
                break;
            case DESIGN:
                tickDesign();
                break;
            case COMPLETE:
                // Returns before the pathfinder and analyzer ticks below, so once the phase is
                // complete this handler no longer advances either of them.
                return true;
        }
        
        // Update pathfinder
        pathfinder.tick();
        
        // Update structural analyzer
        structuralAnalyzer.tick();
        
        return false;
    }
    
    /**
     * Stage 1: Initialize Phase 6
     */
    private void tickInit() {
        // Register primary citizen for tracking
        if (primaryCitizenId != null) {
            rebalancer.registerCitizen(primaryCitizenId);
        }
        
        // Clear caches
        pathfinder.cache.clear();
        // Discards whatever the pathfinder and analyzer cached before the phase started.
        structuralAnalyzer.clear();
        
        currentStage = Phase6Stage.PERFORMANCE_ANALYSIS;
        stageStartTime = System.currentTimeMillis();
        overallProgress = 0.1f;
    }
    
    /**
     * Stage 2: Analyze performance
     */
    private void tickPerformanceAnalysis() {
        // tickInit does not reset the counter, so the first check lands on the 100th tick overall,
        // not 100 ticks after INIT.
        if (ticksSinceLastCheck < PERFORMANCE_UPDATE_INTERVAL) {
            return;
        }
        
        // The rebalancer is ticked whether or not the stage advances; while the citizen count is
        // zero, this stage repeats every 100 ticks.
        rebalancer.tick();
        ticksSinceLastCheck = 0;
        
        // Advance once at least one citizen is registered
        if (rebalancer.getCitizenCount() > 0) {
            currentStage = Phase6Stage.PATHFINDING;
            stageStartTime = System.currentTimeMillis();
            overallProgress = 0.25f;
        }
    }
    
    /**
     * Stage 3: Pathfinding stage
     */
    private void tickPathfinding() {
        if (ticksSinceLastCheck < PATHFINDING_CHECK_INTERVAL) {
            return;
        }
        
        ticksSinceLastCheck = 0;
        
        // Run one rebalancer tick per registered citizen
        for (int i = 0; i < rebalancer.getCitizenCount(); i++) {
            // Runs one rebalancer tick per registered citizen, so three citizens give three ticks
            // within this game tick. The stage never consults the pathfinder and advances after
            // its 50-tick wait regardless.
            rebalancer.tick();
        }
        
        currentStage = Phase6Stage.STRUCTURAL;
        stageStartTime = System.currentTimeMillis();
        overallProgress = 0.5f;
    }
    
    /**
     * Stage 4: Validate structure
     */
    private void tickStructural() {
        if (ticksSinceLastCheck < STRUCTURAL_CHECK_INTERVAL) {
            return;
        }
        
        ticksSinceLastCheck = 0;
        // On a check tick the analyzer is ticked here and again at the end of tick(), giving it
        // two ticks in that game tick.
        structuralAnalyzer.tick();
        
        // Check for critical warnings
        var criticalWarnings = structuralAnalyzer.getCriticalWarnings();
        // Any critical warning keeps the phase in this stage, re-checking every 100 ticks until
        // the list is empty; there is no time limit.
        if (criticalWarnings.size() == 0) {
            currentStage = Phase6Stage.DESIGN;
            stageStartTime = System.currentTimeMillis();
            overallProgress = 0.75f;
        }
    }
    
    /**
     * Stage 5: Interior design
     */
    private void tickDesign() {
        // No design planning; marks the phase as complete
        currentStage = Phase6Stage.COMPLETE;
        stageStartTime = System.currentTimeMillis();
        overallProgress = 1.0f;
    }
    
    /**
     * Registers a new citizen for tracking
     */
    public void registerCitizen(UUID citizenId) {
        rebalancer.registerCitizen(citizenId);
        // The 0L value is just a starting entry; the key is what adds the citizen to the deadlock
        // check.
        citizenLastPathUpdate.put(citizenId, 0L);
    }
    
    /**
     * Unregisters a citizen
     */
    public void unregisterCitizen(UUID citizenId) {
        // Removes the citizen from the rebalancer, the pathfinder and the deadlock list, so later
        // status reports no longer include it.
        rebalancer.unregisterCitizen(citizenId);
        pathfinder.removeEntity(citizenId);
        citizenLastPathUpdate.remove(citizenId);
    }
    
    /**
     * Records a block placement
     */
    public void recordBlockPlacement(UUID citizenId, String blockType, long timeMs) {
        rebalancer.recordBlockPlacement(citizenId, blockType, timeMs);
    }
    
    /**
     * Notifies the pathfinder of a block change
     */
    public void notifyBlockChange(BlockPos pos) {
        pathfinder.notifyBlockChange(pos);
    }
    
    /**
     * Performs structural analysis on placed block
     */
    public void analyzeStructure(BlockPos pos) {
        structuralAnalyzer.analyzeBlock(pos);
    }
    
    /**
     * Gets current performance metrics
     */
    public String getPerformanceStats() {
        return rebalancer.getPerformanceStats();
    }
    
    /**
     * Gets structural warnings
     */
    public String getStructuralWarnings() {
        return structuralAnalyzer.getWarningsString();
    }
    
    /**
     * Gets current status message
     */
    public String getStatusString() {
        return currentStage.description;
    }
    
    /**
     * Gets current stage
     */
    public Phase6Stage getCurrentStage() {
        return currentStage;
    }
    
    /**
     * Gets overall progress
     */
    public float getProgress() {
        return overallProgress;
    }
    
    /**
     * Estimates completion time for remaining blocks
     */
    public long getEstimatedCompletionTimeMs(int remainingBlocks) {
        return rebalancer.estimateCompletionTimeMs(remainingBlocks);
    }
    
    /**
     * Gets recommended next batch size
     */
    public int getRecommendedBlockCount(UUID citizenId, int totalRemaining) {
        return rebalancer.getRecommendedBlockCount(citizenId, totalRemaining);
    }
    
    /**
     * Gets rebalancer for inspection
     */
    public DynamicTaskRebalancer getRebalancer() {
        return rebalancer;
    }
    
    /**
     * Gets pathfinder for inspection
     */
    public RealtimePathfinder getPathfinder() {
        return pathfinder;
    }
    
    /**
     * Gets structural analyzer
     */
    public AdvancedStructuralAnalyzer getStructuralAnalyzer() {
        return structuralAnalyzer;
    }
    
    /**
     * Gets comprehensive status report
     */
    public String getFullStatusReport() {
        StringBuilder sb = new StringBuilder();
        sb.append("=== Phase 6 Status ===\n");
        sb.append("Stage: ").append(currentStage.description).append("\n");
        // Progress is held as a fraction from 0 to 1, so 0.25 prints as "25.0%".
        sb.append("Progress: ").append(String.format("%.1f%%", overallProgress * 100.0f)).append("\n");
        sb.append("Active Citizens: ").append(rebalancer.getCitizenCount()).append("\n");
        sb.append("\n");
        sb.append("--- Performance Metrics ---\n");
        sb.append(rebalancer.getPerformanceStats()).append("\n");
        sb.append("--- Structural Status ---\n");
        sb.append(structuralAnalyzer.getWarningsString()).append("\n");
        sb.append("--- Active Deadlocks ---\n");
        // Copies the registered ids into a new list; the report only says whether detectDeadlock
        // returned something non-null, not which citizens are involved.
        sb.append(pathfinder.detectDeadlock(new ArrayList<>(citizenLastPathUpdate.keySet())) != null ? "⚠️ DEADLOCK DETECTED" : "✅ No deadlocks").append("\n");
        return sb.toString();
    }
    
    /**
     * Serializes Phase 6 state
     */
    public CompoundTag serializeToNBT() {
        CompoundTag tag = new CompoundTag();
        // Only the stage, the progress and the rebalancer state are written. The tick counter,
        // pathfinder, analyzer and registered-id map are not, so a restored handler keeps whatever
        // values those already hold.
        tag.putString("stage", currentStage.name());
        tag.putFloat("progress", overallProgress);
        tag.put("rebalancer", rebalancer.serializeToNBT());
        return tag;
    }
    
    /**
     * Deserializes Phase 6 state
     */
    public void deserializeFromNBT(CompoundTag tag) {
        if (tag.contains("stage")) {
            // valueOf throws IllegalArgumentException if the stored name matches no Phase6Stage
            // constant.
            currentStage = Phase6Stage.valueOf(tag.getString("stage"));
        }
        if (tag.contains("progress")) {
            overallProgress = tag.getFloat("progress");
        }
        if (tag.contains("rebalancer")) {
            rebalancer.deserializeFromNBT(tag.getCompound("rebalancer"));
        }
    }
    
    /**
     * Performance metrics for citizen specialization
     */
    public static class PerformanceMetrics {
        /**
         * Holds a citizen's measured rate, bottleneck flag and specializations; the set is stored
         * by reference, exactly as passed in.
         */
        public final UUID citizenId;
        public final double blocksPerSecond;
        public final boolean isBottleneck;
        public final Set<String> specializations;
        
        PerformanceMetrics(UUID citizenId, double blocksPerSecond, boolean isBottleneck, Set<String> specializations) {
            this.citizenId = citizenId;
            this.blocksPerSecond = blocksPerSecond;
            this.isBottleneck = isBottleneck;
            this.specializations = specializations;
        }
    }
}
