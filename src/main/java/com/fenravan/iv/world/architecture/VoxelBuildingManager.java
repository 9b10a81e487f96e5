/*
 * Tracks at most one build job per player UUID in a static map. Each job fills its voxel set
 * between two corners when it is created. The class also places voxel sets as whole blocks on the
 * server, converts voxel counts into block costs, and checks and deducts those costs against a
 * caller-supplied map of block counts. Preview sets use either the same corner-to-corner fill as
 * jobs or a plane fill.
 */
package com.fenravan.iv.world.architecture;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Verwaltet den Voxel-Bau-Prozess für das Architecture Tool.
 */
public class VoxelBuildingManager {
    
    /**
     * Repräsentiert einen ausstehenden Voxel-Bau-Job
     */
    public static class VoxelBuildJob {
        public final VoxelGridCalculator.VoxelCoord startPos;
        public final VoxelGridCalculator.VoxelCoord endPos;
        public final Block material;
        public final Set<VoxelGridCalculator.VoxelCoord> voxels;
        public final int totalVoxels;
        
        public VoxelBuildJob(VoxelGridCalculator.VoxelCoord startPos,
                            VoxelGridCalculator.VoxelCoord endPos,
                            Block material) {
            this.startPos = startPos;
            this.endPos = endPos;
            this.material = material;
            // The set is computed once here, so totalVoxels stays fixed for the job's lifetime.
            this.voxels = VoxelGridCalculator.fillBetweenVoxels(startPos, endPos);
            this.totalVoxels = voxels.size();
        }
    }
    
    private static final Map<UUID, VoxelBuildJob> ACTIVE_JOBS = new HashMap<>();
    private static final int BLOCKS_PER_TICK = 8;
    
    /**
     * Startet einen neuen Voxel-Bau-Job für einen Spieler
     */
    public static void startBuildJob(UUID playerId, VoxelGridCalculator.VoxelCoord startPos,
                                     VoxelGridCalculator.VoxelCoord endPos, Block material) {
        VoxelBuildJob job = new VoxelBuildJob(startPos, endPos, material);
        // A second call for the same player replaces that player's earlier job.
        ACTIVE_JOBS.put(playerId, job);
    }
    
    /**
     * Gibt es aktive Baujobs?
     */
    public static boolean hasActiveJobs() {
        return !ACTIVE_JOBS.isEmpty();
    }
    
    /**
     * Holt einen aktiven Baujob
     */
    public static VoxelBuildJob getActiveJob(UUID playerId) {
        return ACTIVE_JOBS.get(playerId);
    }
    
    /**
     * Schließt einen Baujob ab
     */
    public static void completeJob(UUID playerId) {
        ACTIVE_JOBS.remove(playerId);
    }
    
    /**
     * Berechnet benötigte Materialien für eine Bau-Operation
     */
    public static int calculateMaterialCost(Set<VoxelGridCalculator.VoxelCoord> voxels) {
        int voxelCount = voxels.size();
        // Jeder Block = 8x8x8 Voxel = 512 Voxel pro Block
        int cubicBlocks = voxelCount / 512;
        // Rounds up: 512 voxels cost 1 block, 513 cost 2, and an empty set costs 0.
        if (voxelCount % 512 != 0) cubicBlocks++; // Rest als Block zählen
        return cubicBlocks;
    }
    
    /**
     * Baut eine Voxel-Struktur in der Welt
     */
    public static void buildVoxelStructure(Level level, Set<VoxelGridCalculator.VoxelCoord> voxels,
                                           Block material) {
        // Only the server changes blocks; on the client this returns at once.
        if (level.isClientSide) return;
        
        // Being a set, it holds each block position at most once, so each block is set at most
        // once.
        Set<BlockPos> blocks = VoxelGridCalculator.voxelsToBlocks(voxels);
        
        for (BlockPos pos : blocks) {
            if (level.isInWorldBounds(pos)) {
                // Flag 3 notifies neighbours and sends the change to clients. Each position gets
                // the material's default state, however many of its voxels were selected, and
                // positions outside the world bounds are skipped.
                level.setBlock(pos, material.defaultBlockState(), 3);
            }
        }
    }
    
    /**
     * Prüft ob Spieler genug Materialien hat (vereinfacht)
     */
    public static boolean hasEnoughMaterial(int requiredBlocks, Map<Block, Integer> inventory) {
        // Counts of all block types are added together, so any mix of blocks can cover the need.
        // An empty map passes only when requiredBlocks is 0 or less.
        return inventory.values().stream()
            .mapToInt(Integer::intValue)
            .sum() >= requiredBlocks;
    }
    
    /**
     * Verbraucht Materialien aus dem Inventar
     */
    public static void consumeMaterial(int amount, Map<Block, Integer> inventory) {
        int remaining = amount;
        // Entries are drained in the map's iteration order until amount is covered. Emptied
        // entries stay in the map with value 0, and if the map holds less than amount, every entry
        // ends at 0 and no error is raised.
        for (Map.Entry<Block, Integer> entry : inventory.entrySet()) {
            if (remaining <= 0) break;
            int consumed = Math.min(remaining, entry.getValue());
            entry.setValue(entry.getValue() - consumed);
            remaining -= consumed;
        }
    }
    
    /**
     * Generiert Vorschau-Voxel für einen Bau-Job (ohne zu platzieren)
     */
    public static Set<VoxelGridCalculator.VoxelCoord> getPreviewVoxels(
            VoxelGridCalculator.VoxelCoord startPos,
            VoxelGridCalculator.VoxelCoord endPos,
            boolean fill3D) {
        // True uses fillBetweenVoxels, the same fill a build job uses; false uses fillPlane.
        if (fill3D) {
            return VoxelGridCalculator.fillBetweenVoxels(startPos, endPos);
        } else {
            return VoxelGridCalculator.fillPlane(startPos, endPos);
        }
    }
    
    /**
     * Gibt die benötigte Materialanzahl für X Voxel zurück
     */
    public static float getMaterialRequirement(int voxelCount) {
        return VoxelGridCalculator.getBlockEquivalent(voxelCount);
    }
}
