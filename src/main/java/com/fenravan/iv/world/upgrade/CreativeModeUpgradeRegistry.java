package com.fenravan.iv.world.upgrade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages active creative mode upgrade tasks across all server levels.
 * Registry for tracking ongoing building upgrades.
 */
public class CreativeModeUpgradeRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(CreativeModeUpgradeRegistry.class);
    
    // Map of server level -> list of active tasks
    private static final Map<ServerLevel, List<CreativeModeUpgradeTask>> ACTIVE_TASKS = 
        new ConcurrentHashMap<>();
    
    /**
     * Register a new upgrade task for processing.
     */
    public static void registerTask(ServerLevel level, CreativeModeUpgradeTask task) {
        // The per-level lists are plain ArrayLists, so adding here while tickAllTasks runs on
        // another thread is not coordinated.
        ACTIVE_TASKS.computeIfAbsent(level, k -> new ArrayList<>()).add(task);
    }
    
    /**
     * Tick all active tasks for this level.
     */
    public static void tickAllTasks(ServerLevel level) {
        List<CreativeModeUpgradeTask> tasks = ACTIVE_TASKS.get(level);
        if (tasks == null || tasks.isEmpty()) {
            return;
        }
        
        // Tick each task and remove completed ones
        tasks.removeIf(task -> !task.tick(level));
        
        // Clean up empty level entries
        if (tasks.isEmpty()) {
            // Removing the emptied entry keeps finished levels from holding their ServerLevel key
            // in the map; a task registered between the check and this removal would be lost.
            ACTIVE_TASKS.remove(level);
        }
    }
    
    /**
     * Get number of active tasks for this level.
     */
    public static int getActiveTaskCount(ServerLevel level) {
        List<CreativeModeUpgradeTask> tasks = ACTIVE_TASKS.get(level);
        return tasks == null ? 0 : tasks.size();
    }
    
    /**
     * Get all active tasks for this level (copy to prevent concurrent modification).
     */
    public static List<CreativeModeUpgradeTask> getActiveTasks(ServerLevel level) {
        List<CreativeModeUpgradeTask> tasks = ACTIVE_TASKS.get(level);
        // A copy, so callers can iterate while ticking removes tasks; an unknown level yields an
        // immutable empty list.
        return tasks == null ? Collections.emptyList() : new ArrayList<>(tasks);
    }
    
    /**
     * Clear all active tasks for this level.
     */
    public static void clearLevel(ServerLevel level) {
        // Tasks are dropped without a final tick, so any unfinished work they hold is abandoned.
        ACTIVE_TASKS.remove(level);
    }
    
    /**
     * Diagnostic: Log all active tasks.
     */
    public static void debugLog() {
        ACTIVE_TASKS.forEach((level, tasks) -> {
            // Logged at trace level, so nothing appears unless that level is enabled for this
            // logger.
            LOGGER.trace("[CreativeModeUpgradeRegistry] Level: {} | Active tasks: {}", 
                level.dimension(), tasks.size());
            tasks.forEach(task -> LOGGER.trace("  - {}", task.getStats()));
        });
    }
}
