package com.fenravan.iv.citizen.blueprint;

import com.fenravan.iv.world.entity.CitizenEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Phase 5: Multi-Citizen Coordination.
 *
 * Runs the following stages in turn:
 * - Initialization (structure validation, pathfinding cache reset)
 * - Multi-citizen coordination
 * - Pathfinding analysis
 * - Structural validation
 * - Finalization
 */
public class BuildPhase5Handler {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPhase5Handler.class);

    private final CitizenEntity primaryCitizen;
    private final ServerLevel level;
    private final BuildPlanner planner;
    private final BuildBlueprint blueprint;

    private MultiCitizenCoordinator coordinator;
    private RealtimePathfinder pathfinder;
    private StructuralValidator validator;

    private BuildPhase5Stage currentStage;
    private int stageTicksElapsed;
    private boolean isPhase5Active;

    private static final int COORDINATION_CHECK_INTERVAL = 40; // Check citizen coordination
    private static final int STRUCTURAL_VALIDATION_INTERVAL = 200; // Validate every 10 seconds

    /**
     * Create a new Phase 5 handler for a primary citizen.
     *
     * @param citizen the primary citizen executing build
     * @param level the ServerLevel
     * @param planner the build planner managing construction
     * @param blueprint the blueprint being built
     */
    public BuildPhase5Handler(CitizenEntity citizen, ServerLevel level, BuildPlanner planner, BuildBlueprint blueprint) {
        this.primaryCitizen = citizen;
        this.level = level;
        this.planner = planner;
        this.blueprint = blueprint;

        // Initialize coordination systems
        this.coordinator = new MultiCitizenCoordinator(blueprint, level);
        this.pathfinder = new RealtimePathfinder(level);
        this.validator = new StructuralValidator(level, blueprint);

        this.currentStage = BuildPhase5Stage.INIT;
        this.stageTicksElapsed = 0;
        this.isPhase5Active = false;
    }

    /**
     * Main tick method - called each game tick during Phase 5.
     *
     * @return true if Phase 5 is complete, false otherwise
     */
    public boolean tick() {
        // The first tick registers the primary citizen and starts coordination, so construction
        // needs no world access.
        if (!isPhase5Active) {
            startPhase5();
        }

        // Incremented before the stage runs. The first coordination tick after INIT therefore sees
        // 1, and the first check happens at 40, not at once.
        stageTicksElapsed++;

        switch (currentStage) {
            // Flow: INIT goes to COORDINATION, then to VALIDATION when the build is complete. Then
            // DECORATION, then COMPLETE. Nothing in the shown flow sets PATHFINDING.
            case INIT:
                return handleInitStage();

            case COORDINATION:
                return handleCoordinationStage();

            case PATHFINDING:
                return handlePathfindingStage();

            case VALIDATION:
                return handleValidationStage();

            case DECORATION:
                return handleDecorationStage();

            case COMPLETE:
                return true;

            default:
                return false;
        }
    }

    /**
     * Starts Phase 5 processing.
     */
    private void startPhase5() {
        isPhase5Active = true;
        LOGGER.info("Phase 5 initialization started");

        // Register primary citizen with coordinator
        coordinator.registerCitizen(primaryCitizen);
        coordinator.startCoordination();
    }

    /**
     * Stage 0: Initialization.
     */
    private boolean handleInitStage() {
        LOGGER.info("Phase 5: Initialization");

        // Validate structure integrity
        validator.validateStructure();

        // Clear pathfinding cache for fresh analysis
        pathfinder.clearCache();

        currentStage = BuildPhase5Stage.COORDINATION;
        stageTicksElapsed = 0;

        return false;
    }

    /**
     * Stage 1: Multi-Citizen Coordination.
     * Resolves conflicts and assigns blocks to the primary citizen.
     */
    private boolean handleCoordinationStage() {
        // Assigns at most one block per 40 ticks, about every 2 seconds at 20 ticks per second.
        if (stageTicksElapsed % COORDINATION_CHECK_INTERVAL == 0) {
            // Detect and resolve conflicts
            coordinator.resolveConflicts();

            // Assign next block to primary citizen
            BuildBlockEntry nextBlock = coordinator.assignNextBlock(primaryCitizen);
            if (nextBlock != null) {
                LOGGER.debug("Assigned block to citizen at {}", nextBlock.getPosition());
            }
        }

        // Check if coordination complete
        if (coordinator.isConstructionComplete()) {
            currentStage = BuildPhase5Stage.VALIDATION;
            stageTicksElapsed = 0;
            return false;
        }

        return false;
    }

    /**
     * Stage 2: Pathfinding Analysis.
     * Checks terrain difficulty and searches a path toward the next build position.
     */
    private boolean handlePathfindingStage() {
        LOGGER.info("Phase 5: Advanced Pathfinding Analysis");

        BlockPos currentPos = primaryCitizen.blockPosition();
        BlockPos nextTarget = getNextBuildPosition();

        if (nextTarget != null) {
            // Analyze terrain difficulty
            double terrainDiff = pathfinder.getTerrainDifficulty(currentPos, nextTarget);
            LOGGER.debug("Terrain difficulty from {} to {}: {}", currentPos, nextTarget, terrainDiff);

            // Find path
            pathfinder.findPath(currentPos, nextTarget, 256);
        }

        currentStage = BuildPhase5Stage.VALIDATION;
        stageTicksElapsed = 0;

        return false;
    }

    /**
     * Stage 3: Structural Validation.
     * Ensures integrity and checks for issues.
     */
    private boolean handleValidationStage() {
        // The stage advances on its first tick, where stageTicksElapsed is 1. The check counts
        // from 1, so validation runs on that tick.
        if ((stageTicksElapsed - 1) % STRUCTURAL_VALIDATION_INTERVAL == 0) {
            boolean isStable = validator.validateStructure();
            if (!isStable) {
                String warnings = validator.getWarningsString();
                LOGGER.warn("Structural issues detected:\n{}", warnings);
            }
        }

        currentStage = BuildPhase5Stage.DECORATION;
        stageTicksElapsed = 0;

        return false;
    }

    /**
     * Stage 4: Finalization.
     * Marks Phase 5 as complete.
     */
    private boolean handleDecorationStage() {
        // Returns true on this tick, and COMPLETE keeps returning true after that, so callers can
        // keep ticking safely.
        currentStage = BuildPhase5Stage.COMPLETE;
        return true;
    }

    /**
     * Get next position to build.
     */
    private BlockPos getNextBuildPosition() {
        List<BuildBlockEntry> blocks = blueprint.getBlocksInExecutionOrder();
        // Returns the head of execution order, or null when the blueprint lists no blocks.
        if (!blocks.isEmpty()) {
            return blocks.get(0).getPosition();
        }
        return null;
    }

    /**
     * Get Phase 5 progress fraction.
     */
    public float getProgress() {
        return coordinator.getCoordinationProgress();
    }

    /**
     * Get status string for display.
     */
    public String getStatusString() {
        // The switch covers every enum constant, so no default is needed. A new stage must be
        // added here or this will not compile.
        return switch (currentStage) {
            case INIT -> "§3Initializing Phase 5...";
            case COORDINATION -> String.format("§6Coordinating: %.1f%% complete", getProgress() * 100);
            case PATHFINDING -> "§bOptimizing pathfinding...";
            case VALIDATION -> "§dValidating structure...";
            case DECORATION -> "§aAdding decorations...";
            case COMPLETE -> "§2Phase 5 Complete!";
        };
    }

    /**
     * Register another citizen for coordination.
     */
    public void registerCitizen(CitizenEntity citizen) {
        coordinator.registerCitizen(citizen);
    }

    /**
     * Get coordinator for external access.
     */
    public MultiCitizenCoordinator getCoordinator() {
        return coordinator;
    }

    /**
     * Get pathfinder for external access.
     */
    public RealtimePathfinder getPathfinder() {
        return pathfinder;
    }

    /**
     * Get validator for external access.
     */
    public StructuralValidator getValidator() {
        return validator;
    }

    /**
     * Get current stage.
     */
    public BuildPhase5Stage getCurrentStage() {
        return currentStage;
    }

    /**
     * Phase 5 stage enumeration.
     */
    public enum BuildPhase5Stage {
        INIT,
        COORDINATION,
        PATHFINDING,
        VALIDATION,
        DECORATION,
        COMPLETE
    }
}
