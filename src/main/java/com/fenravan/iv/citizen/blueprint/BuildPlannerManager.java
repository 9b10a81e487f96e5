/*
 * Keeps one BuildPlanner per worker entity in a static map keyed by the entity's UUID, and drives
 * them all from a single tick call. Callers register a planner, then tickAllPlanners ticks each
 * one and drops it once its phase is IDLE or its tick throws; unregisterPlanner removes one early.
 * Because removal happens on IDLE, a planner must already be in its construction phase when the
 * next tickAllPlanners runs, or it is dropped at once.
 */
package com.fenravan.iv.citizen.blueprint;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.PathfinderMob;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages all active BuildPlanner instances across all worker entities.
 * Centralizes ticking of BuildPlanners.
 */
public class BuildPlannerManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(BuildPlannerManager.class);

    // Registry of all active BuildPlanners
    private static final Map<UUID, BuildPlanner> activePlanners = new HashMap<>();

    /**
     * Register a BuildPlanner for tracking
     */
    public static void registerPlanner(PathfinderMob entity, BuildPlanner planner) {
        if (entity == null || planner == null) {
            LOGGER.warn("Cannot register planner - entity or planner is null");
            return;
        }

        // Keying on the entity UUID means a second registration for the same entity overwrites the
        // first rather than tracking two planners.
        UUID entityId = entity.getUUID();

        if (activePlanners.containsKey(entityId)) {
            LOGGER.warn("Replacing existing planner for entity {}", entityId);
        }

        activePlanners.put(entityId, planner);
        LOGGER.info("\u2705 Registered BuildPlanner for entity {} - Total planners: {}",
            entityId, activePlanners.size());
    }

    /**
     * Tick all active BuildPlanners, removing those that have finished or failed.
     */
    public static void tickAllPlanners() {
        // Entries are removed through this iterator; calling activePlanners.remove inside the loop
        // would make the HashMap iterator fail on its next step.
        Iterator<Map.Entry<UUID, BuildPlanner>> iterator = activePlanners.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<UUID, BuildPlanner> entry = iterator.next();
            UUID entityId = entry.getKey();
            BuildPlanner planner = entry.getValue();

            try {
                // Tick the planner
                planner.tick();

                // Check if planner completed
                if (planner.getCurrentPhase() == BuildPlanner.BuildPlannerPhase.IDLE) {
                    // The IDLE check runs after tick, so a planner that completes during this tick
                    // is dropped in the same pass.
                    LOGGER.info("\u2705 BuildPlanner {} completed - removing from manager", entityId);
                    iterator.remove();
                }

            } catch (Exception e) {
                // An exception from one planner is logged and only that planner removed, so the
                // remaining planners in this pass still tick.
                LOGGER.error("Error ticking BuildPlanner for entity {}", entityId, e);
                // Remove broken planner
                iterator.remove();
            }
        }
    }

    /**
     * Unregister a planner (cleanup)
     */
    public static void unregisterPlanner(UUID entityId) {
        // Unknown or already-removed ids are ignored; only an actual removal is logged.
        if (activePlanners.remove(entityId) != null) {
            LOGGER.info("Unregistered BuildPlanner for entity {} - Remaining: {}",
                entityId, activePlanners.size());
        }
    }

    /**
     * Get count of active planners (for debugging)
     */
    public static int getActiveCount() {
        return activePlanners.size();
    }

    /**
     * Get debug info about all active planners
     */
    public static String getDebugInfo() {
        if (activePlanners.isEmpty()) {
            return "No active build planners";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("Active BuildPlanners:\n");

        for (Map.Entry<UUID, BuildPlanner> entry : activePlanners.entrySet()) {
            BuildPlanner planner = entry.getValue();
            BuildBlueprint blueprint = planner.getCurrentBlueprint();
            String blueprintName = blueprint != null ? blueprint.getName() : "NONE";
            float progress = planner.getProgress();

            // Only the first eight characters of each UUID string are shown, which is the part
            // before its first hyphen.
            sb.append(String.format("  - %s: %s (%.1f%%)\n",
                entry.getKey().toString().substring(0, 8),
                blueprintName,
                progress * 100));
        }

        return sb.toString();
    }
}
