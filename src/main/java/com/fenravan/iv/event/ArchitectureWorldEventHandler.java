/*
 * Places the blocks of queued voxel build jobs a few at a time on each server tick. dispatchTick
 * walks the players of the overworld, asks VoxelBuildingManager for each one's active job, lets
 * processBuildJob consume up to BLOCKS_PER_TICK voxels from that job's list, and completes the job
 * once the list is empty. A job whose player is not in the overworld is not advanced.
 */
package com.fenravan.iv.event;

import com.fenravan.iv.world.architecture.VoxelBuildingManager;
import com.fenravan.iv.world.architecture.VoxelGridCalculator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Iterator;

/**
 * Event Handler for Architecture World - Placing voxel blocks over time.
 */
public class ArchitectureWorldEventHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ArchitectureWorldEventHandler.class);
    private static final int BLOCKS_PER_TICK = 8;

    public static void dispatchTick(ServerTickEvent.Post event) {
        if (event.getServer() == null) return;
        if (!VoxelBuildingManager.hasActiveJobs()) return;

        ServerLevel level = event.getServer().overworld();
        if (level == null) return;

        for (Player player : level.players()) {
            VoxelBuildingManager.VoxelBuildJob job = VoxelBuildingManager.getActiveJob(player.getUUID());
            if (job != null) {
                processBuildJob(level, job, BLOCKS_PER_TICK);
                if (job.voxels.isEmpty()) VoxelBuildingManager.completeJob(player.getUUID());
            }
        }
    }

    private static void processBuildJob(ServerLevel level, VoxelBuildingManager.VoxelBuildJob job, int blocksPerTick) {
        int blockCount = 0;
        for (Iterator<VoxelGridCalculator.VoxelCoord> it = job.voxels.iterator(); it.hasNext(); ) {
            VoxelGridCalculator.VoxelCoord voxel = it.next();
            // Voxels are taken from the start of job.voxels, and this loop removes each one it
            // handles.
            if (blockCount >= blocksPerTick) break;

            try {
                BlockPos pos = voxel.getBlockPos();
                // Voxels outside world bounds, and voxels whose placement throws, are removed
                // without counting against the budget. With a budget of 8 and 3 out-of-bounds
                // voxels at the front, one call removes 11 entries: the 12th is fetched and the
                // loop breaks before removing it.
                if (level.isInWorldBounds(pos)) {
                    // Flag 3 updates neighbours and sends the change to clients.
                    level.setBlock(pos, job.material.defaultBlockState(), 3);
                    blockCount++;
                }
            } catch (Exception e) {
                LOGGER.warn("[ArchitectureBuild] Failed to place voxel block: {}", e.getMessage());
            }
            it.remove();
        }
    }
}
