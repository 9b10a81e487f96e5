package com.fenravan.iv.world.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * Registry for managing active building upgrade tasks in survival mode.
 * Tracks ongoing upgrades and their progress.
 */
public class BuildingUpgradeRegistry {

    // Global registry keyed by building position, shared across all levels
    private static final Map<String, BuildingUpgradeTask> globalActiveTasks = new ConcurrentHashMap<>();

    /**
     * Register a new building upgrade task globally.
     */
    public static void registerTask(ServerLevel level, BuildingUpgradeTask task) {
        // Keys hold only coordinates, so the same position in two dimensions maps to one entry and
        // the later registration wins; the level argument is unused.
        String key = taskKey(task.buildingPos);
        globalActiveTasks.put(key, task);
    }

    /**
     * Get a task by building position.
     */
    public static BuildingUpgradeTask getTask(ServerLevel level, BlockPos buildingPos) {
        return globalActiveTasks.get(taskKey(buildingPos));
    }

    /**
     * Mark a task as completed and remove from registry.
     */
    public static void completeTask(ServerLevel level, BlockPos buildingPos) {
        globalActiveTasks.remove(taskKey(buildingPos));
    }

    /**
     * Get all active tasks globally.
     */
    public static Collection<BuildingUpgradeTask> getAllTasks(ServerLevel level) {
        // A snapshot copy, so callers may iterate while other threads add or complete tasks.
        return new ArrayList<>(globalActiveTasks.values());
    }

    /**
     * Update the progress counters of a building upgrade task.
     */
    public static void updateTaskProgress(ServerLevel level, BlockPos buildingPos, 
                                         int blocksProcessed, int totalBlocks) {
        BuildingUpgradeTask task = getTask(level, buildingPos);
        if (task != null) {
            // These writes are plain field stores outside any lock, so another thread reading the
            // task may see them partly applied.
            task.blocksProcessed = blocksProcessed;
            task.totalBlocksToProcess = totalBlocks;
            task.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Helper to create a consistent task key from a BlockPos.
     */
    private static String taskKey(BlockPos pos) {
        // Example: position (10, -5, 200) gives the key "10,-5,200".
        return pos.getX() + "," + pos.getY() + "," + pos.getZ();
    }
}
