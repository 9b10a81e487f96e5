package com.fenravan.iv.world.vehicle.chunk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manager for all vehicle chunks in an assembly.
 * 
 * Tracks the BlockState for each block so they can be recreated
 * in the sync entity for proper rendering.
 */
public class VehicleChunkManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleChunkManager.class);
    
    /** All chunks in the vehicle */
    private final Map<ChunkPos, VehicleChunk> chunks;
    
    /** ✅ INCREMENTAL: Vehicle center (incrementally updated) */
    private Vector3d vehicleCenter;
    
    /** ✅ INCREMENTAL: Bounding box (incrementally updated) */
    private BlockPos minWorldPos;
    private BlockPos maxWorldPos;
    
    /** Total block count (incrementally tracked) */
    private int totalBlocks;

    /**
     * Monotonic counter bumped whenever the block set or any block's state
     * changes, and when the manager is cleared.
     */
    private long geometryRevision;

    /**
     * Mark an existing block's geometry as changed.
     * @param pos the block whose geometry just changed; ignored if it is not
     *            part of the vehicle
     */
    public void touchBlock(BlockPos pos) {
        if (containsBlock(pos)) {
            geometryChanged(pos);
        }
    }

    public long getGeometryRevision() {
        return geometryRevision;
    }

    /** Per-section (16x16x16) revisions, keyed by {@link SectionPos#asLong}. */
    private final Map<Long, Long> sectionRevisions = new HashMap<>();

    /**
     * Per-section block index: lets a section's cells be enumerated without
     * scanning the whole vehicle. Updated on every chunk mutation.
     * Sections with zero blocks are absent from this map.
     */
    private final Map<Long, Set<BlockPos>> sectionBlocks = new HashMap<>();

    // The one chunk factory: every chunk mutation must dirty the per-section
    // index.
    private VehicleChunk newChunk(ChunkPos pos) {
        // Chunks built here route every mutation to geometryChanged; chunks built with the public
        // constructor would bypass the section index.
        return new VehicleChunk(pos, this::geometryChanged);
    }

    private void geometryChanged(BlockPos pos) {
        long key = SectionPos.asLong(pos);
        // Relies on the chunk having already applied the change, so membership reflects the new
        // state.
        if (containsBlock(pos)) {
            sectionBlocks.computeIfAbsent(key, k -> new HashSet<>()).add(pos.immutable());
        } else {
            Set<BlockPos> cells = sectionBlocks.get(key);
            // A section key leaves the index only when its last cell goes, keeping the rule that
            // empty sections are absent.
            if (cells != null && cells.remove(pos) && cells.isEmpty()) {
                sectionBlocks.remove(key);
            }
        }
        // Bumped before use so every dirtied section gets a value above any earlier one and above
        // the default 0.
        geometryRevision++;
        sectionRevisions.put(key, geometryRevision);
        // Sections bordering the changed cell are dirtied as well.
        for (Direction d : Direction.values()) {
            long nb = SectionPos.asLong(pos.relative(d));
            if (nb != key) sectionRevisions.put(nb, geometryRevision);
        }
        // Notify the broadphase of the topology change.
        com.fenravan.iv.world.vehicle.physics.VehicleBodyBroadphase
                .geometryChanged(this);
    }
    
    
    /**
     * Constructor for VehicleChunkManager.
     */
    public VehicleChunkManager() {
        this.chunks = new HashMap<>();
        this.vehicleCenter = new Vector3d(0, 0, 0);
        this.minWorldPos = BlockPos.ZERO;
        this.maxWorldPos = BlockPos.ZERO;
        this.totalBlocks = 0;
    }
    
    /**
     * Add a block to the appropriate chunk.
     * Creates the chunk if it doesn't exist.
     */
    public boolean addBlock(BlockPos blockPos) {
        ChunkPos chunkPos = new ChunkPos(blockPos);
        
        // Get or create the chunk
        VehicleChunk chunk = chunks.computeIfAbsent(chunkPos, this::newChunk);
        
        // Add block to chunk
        boolean added = chunk.addBlock(blockPos);
        
        // Duplicate adds return false and leave counts, bounds and center unchanged.
        if (added) {
            totalBlocks++;

            // ✅ INCREMENTAL UPDATE 1: Update bounding box incrementally
            updateBoundingBox(blockPos);

            // ✅ INCREMENTAL UPDATE 2: Update center incrementally
            updateVehicleCenterIncremental(blockPos);

            // Notify the broadphase of the new geometry
            com.fenravan.iv.world.vehicle.physics.VehicleBodyBroadphase
                    .geometryChanged(this);

            LOGGER.debug("Added block {} to chunk {} (total blocks: {})",
                blockPos, chunkPos, totalBlocks);
        }
        
        return added;
    }
    
    /**
     * Add a block with its BlockState to the appropriate chunk.
     * Stores the actual block state so we can recreate it in the sync entity.
     * 
     * @param blockPos World position of the block
     * @param state The BlockState to remember (e.g., grass_block, oak_log, etc.)
     * @return true if block was added, false otherwise
     */
    public boolean addBlock(BlockPos blockPos, BlockState state) {
        ChunkPos chunkPos = new ChunkPos(blockPos);
        
        // Get or create the chunk
        VehicleChunk chunk = chunks.computeIfAbsent(chunkPos, this::newChunk);
        
        // Add block with state to chunk
        boolean added = chunk.addBlock(blockPos, state);
        
        if (added) {
            totalBlocks++;

            // ✅ INCREMENTAL UPDATE 1: Update bounding box incrementally
            updateBoundingBox(blockPos);

            // ✅ INCREMENTAL UPDATE 2: Update center incrementally
            updateVehicleCenterIncremental(blockPos);

            // Notify the broadphase of the new geometry
            com.fenravan.iv.world.vehicle.physics.VehicleBodyBroadphase
                    .geometryChanged(this);

            LOGGER.debug("Added block {} with state {} to chunk {} (total blocks: {})", 
                blockPos, state, chunkPos, totalBlocks);
        }
        
        return added;
    }
    
    /**
     * Add multiple blocks at once.
     */
    public void addBlocks(Collection<BlockPos> blockPositions) {
        for (BlockPos pos : blockPositions) {
            addBlock(pos);
        }
        
        // ✅ FULL RECALC: When bulk adding, recalculate center once at the end
        recalculateVehicleCenter();
    }
    
    /**
     * Remove a block from its chunk.
     */
    public boolean removeBlock(BlockPos blockPos) {
        ChunkPos chunkPos = new ChunkPos(blockPos);
        VehicleChunk chunk = chunks.get(chunkPos);
        
        if (chunk == null) {
            return false;
        }
        
        boolean removed = chunk.removeBlock(blockPos);
        
        if (removed) {
            totalBlocks--;

            // ✅ EMPTY CHECK: If no blocks left, reset to defaults
            if (totalBlocks == 0) {
                vehicleCenter.set(0, 0, 0);
            } else {
                // ✅ INCREMENTAL: Adjust center for removed block
                // newCenter = (oldCenter * (n+1) - removedPos) / n
                vehicleCenter.set(
                    (vehicleCenter.x * (totalBlocks + 1) - blockPos.getX() - 0.5) / totalBlocks,
                    (vehicleCenter.y * (totalBlocks + 1) - blockPos.getY() - 0.5) / totalBlocks,
                    (vehicleCenter.z * (totalBlocks + 1) - blockPos.getZ() - 0.5) / totalBlocks
                );
            }

            // Remove chunk if empty
            if (chunk.isEmpty()) {
                chunks.remove(chunkPos);
                LOGGER.debug("Removed empty chunk {}", chunkPos);
            }
            
            // Recalculate bounding box when blocks are removed, since the
            // removed block may have been on the boundary
            recalculateBoundingBox();
        }
        
        return removed;
    }
    
    /**
     * Check if the manager contains a specific block.
     */
    public boolean containsBlock(BlockPos blockPos) {
        ChunkPos chunkPos = new ChunkPos(blockPos);
        VehicleChunk chunk = chunks.get(chunkPos);
        return chunk != null && chunk.containsBlock(blockPos);
    }
    
    /**
     * Get the BlockState at a specific position.
     * Returns null if the block is not part of the vehicle.
     */
    public BlockState getBlockState(BlockPos blockPos) {
        ChunkPos chunkPos = new ChunkPos(blockPos);
        VehicleChunk chunk = chunks.get(chunkPos);
        if (chunk == null) {
            return null;
        }
        return chunk.getBlockState(blockPos);
    }
    
    /**
     * Get a chunk by its position.
     */
    public VehicleChunk getChunk(ChunkPos chunkPos) {
        return chunks.get(chunkPos);
    }
    
    /**
     * Get all chunks (immutable view).
     */
    public Collection<VehicleChunk> getAllChunks() {
        return Collections.unmodifiableCollection(chunks.values());
    }
    
    /**
     * Get all blocks in all chunks.
     */
    public Set<BlockPos> getAllBlocks() {
        Set<BlockPos> allBlocks = new HashSet<>();
        
        // Defensive copy of the chunk list before iterating
        List<VehicleChunk> chunksCopy = new ArrayList<>(chunks.values());
        
        for (VehicleChunk chunk : chunksCopy) {
            allBlocks.addAll(chunk.getBlocks());
        }
        
        return allBlocks;
    }
    
    /**
     * An immutable copy of one section's non-air block states.
     */
    public Map<BlockPos, BlockState> snapshotSection(long key) {
        Map<BlockPos, BlockState> result = new HashMap<>();
        // Cells listed in the index but holding no state or an air state are left out of the
        // snapshot.
        for (BlockPos p : sectionBlocks.getOrDefault(key, Set.of())) {
            BlockState s = getBlockState(p);
            if (s != null && !s.isAir()) result.put(p, s);
        }
        return Map.copyOf(result);
    }

    public long getSectionRevision(long key) {
        // Sections never dirtied report 0, which every real revision exceeds because the counter
        // is bumped before being stored.
        return sectionRevisions.getOrDefault(key, 0L);
    }

    public Set<Long> getSectionKeys() {
        return Set.copyOf(sectionBlocks.keySet());
    }

    /**
     * Get all block states across all chunks.
     * Returns a map of BlockPos -> BlockState for all tracked blocks.
     */
    public Map<BlockPos, BlockState> getAllBlockStates() {
        Map<BlockPos, BlockState> result = new HashMap<>();
        // Defensive copy of the chunk list before iterating
        List<VehicleChunk> chunksCopy = new ArrayList<>(chunks.values());
        for (VehicleChunk chunk : chunksCopy) {
            result.putAll(chunk.getAllBlockStates());
        }
        return result;
    }
    
    /**
     * ✅ INCREMENTAL: Update bounding box when a block is added.
     */
    private void updateBoundingBox(BlockPos blockPos) {
        // Relies on totalBlocks being incremented before this call so the first block seeds the
        // box instead of merging with BlockPos.ZERO.
        if (totalBlocks == 1) {
            // First block - initialize bounding box
            minWorldPos = blockPos.immutable();
            maxWorldPos = blockPos.immutable();
        } else {
            // Expand bounding box to include new block
            minWorldPos = new BlockPos(
                Math.min(minWorldPos.getX(), blockPos.getX()),
                Math.min(minWorldPos.getY(), blockPos.getY()),
                Math.min(minWorldPos.getZ(), blockPos.getZ())
            );
            
            maxWorldPos = new BlockPos(
                Math.max(maxWorldPos.getX(), blockPos.getX()),
                Math.max(maxWorldPos.getY(), blockPos.getY()),
                Math.max(maxWorldPos.getZ(), blockPos.getZ())
            );
        }
    }
    
    /**
     * Recalculate bounding box from all remaining blocks.
     * Called after block removal to ensure accuracy.
     */
    private void recalculateBoundingBox() {
        if (totalBlocks == 0) {
            minWorldPos = BlockPos.ZERO;
            maxWorldPos = BlockPos.ZERO;
            return;
        }
        
        boolean first = true;
        
        // Defensive copy of the chunk list before iterating
        List<VehicleChunk> chunksToBound = new ArrayList<>(chunks.values());
        for (VehicleChunk chunk : chunksToBound) {
            for (BlockPos blockPos : chunk.getBlocks()) {
                // The first block seeds the box; the rest expand it, since totalBlocks here is
                // never 1 unless only one block is left.
                if (first) {
                    minWorldPos = blockPos.immutable();
                    maxWorldPos = blockPos.immutable();
                    first = false;
                } else {
                    updateBoundingBox(blockPos);
                }
            }
        }
    }
    
    /**
     * ✅ INCREMENTAL: Update vehicle center when a block is added.
     * Uses incremental formula to avoid iterating all blocks.
     * 
     * Formula: newCenter = (oldCenter * n + newBlockPos) / (n + 1)
     * Where centers are in block center coordinates (block origin + 0.5)
     */
    private void updateVehicleCenterIncremental(BlockPos blockPos) {
        if (totalBlocks <= 0) {
            return; // Safety check
        }
        
        // Calculate new block's center position
        double blockCenterX = blockPos.getX() + 0.5;
        double blockCenterY = blockPos.getY() + 0.5;
        double blockCenterZ = blockPos.getZ() + 0.5;
        
        if (totalBlocks == 1) {
            // First block - set center to this position
            vehicleCenter.set(blockCenterX, blockCenterY, blockCenterZ);
        } else {
            // Incremental average: newAverage = oldAverage + (newValue - oldAverage) / count
            vehicleCenter.x += (blockCenterX - vehicleCenter.x) / totalBlocks;
            vehicleCenter.y += (blockCenterY - vehicleCenter.y) / totalBlocks;
            vehicleCenter.z += (blockCenterZ - vehicleCenter.z) / totalBlocks;
        }
    }
    
    /**
     * ✅ FULL RECALC: Recalculate vehicle center from all blocks.
     * Used after bulk adds and when finalizing.
     */
    private void recalculateVehicleCenter() {
        if (totalBlocks == 0) {
            vehicleCenter.set(0, 0, 0);
            return;
        }
        
        double sumX = 0;
        double sumY = 0;
        double sumZ = 0;
        
        // Defensive copy of the chunk list before iterating
        List<VehicleChunk> chunksToCenter = new ArrayList<>(chunks.values());
        for (VehicleChunk chunk : chunksToCenter) {
            for (BlockPos blockPos : chunk.getBlocks()) {
                sumX += blockPos.getX() + 0.5;
                sumY += blockPos.getY() + 0.5;
                sumZ += blockPos.getZ() + 0.5;
            }
        }
        
        vehicleCenter.set(
            sumX / totalBlocks,
            sumY / totalBlocks,
            sumZ / totalBlocks
        );
        
        LOGGER.debug("Recalculated vehicle center: {}", vehicleCenter);
    }
    
    /**
     * Finalize vehicle construction.
     * ✅ FULL RECALC: Recalculate center and bounds one final time for accuracy.
     */
    public void finalizeBlocks() {
        // ✅ Final full recalculation for verification
        recalculateVehicleCenter();
        recalculateBoundingBox();

        // Notify the broadphase of the finalized geometry
        com.fenravan.iv.world.vehicle.physics.VehicleBodyBroadphase
                .geometryChanged(this);
        
        LOGGER.info("✅ Finalized vehicle with {} blocks, center: {}", totalBlocks, vehicleCenter);
    }
    
    /**
     * Get the total number of blocks.
     */
    public int getTotalBlocks() {
        return totalBlocks;
    }
    
    /**
     * Get the number of chunks.
     */
    public int getChunkCount() {
        return chunks.size();
    }
    
    /**
     * ✅ Get the vehicle center (incrementally tracked, instant access).
     */
    public Vector3d getVehicleCenter() {
        return new Vector3d(vehicleCenter);
    }
    
    public BlockPos getMinWorldPos() {
        return minWorldPos;
    }
    
    public BlockPos getMaxWorldPos() {
        return maxWorldPos;
    }
    
    /**
     * Offsets from the center to the lower block corner; null when empty.
     */
    public Vector3d getBoundsMin() {
        if (totalBlocks == 0) {
            return null;
        }
        return new Vector3d(
            minWorldPos.getX() - vehicleCenter.x,
            minWorldPos.getY() - vehicleCenter.y,
            minWorldPos.getZ() - vehicleCenter.z
        );
    }
    
    public Vector3d getBoundsMax() {
        if (totalBlocks == 0) {
            return null;
        }
        // Adds 1 so the box covers the far face of the max block, e.g. max x 4 with center 2.5
        // gives 2.5.
        return new Vector3d(
            maxWorldPos.getX() + 1 - vehicleCenter.x,
            maxWorldPos.getY() + 1 - vehicleCenter.y,
            maxWorldPos.getZ() + 1 - vehicleCenter.z
        );
    }

    public record BoundingBox(double minX, double minY, double minZ,
                            double maxX, double maxY, double maxZ) {}

    public BoundingBox getBoundingBox() {
        if (totalBlocks == 0) {
            return null;
        }
        return new BoundingBox(
            minWorldPos.getX(),
            minWorldPos.getY(),
            minWorldPos.getZ(),
            maxWorldPos.getX(),
            maxWorldPos.getY(),
            maxWorldPos.getZ()
        );
    }

    /**
     * Inclusive block counts, e.g. x 2..4 gives 3; an empty manager reports 1 x 1 x 1 from the
     * zero bounds.
     */
    public Vector3d getDimensions() {
        return new Vector3d(
            maxWorldPos.getX() - minWorldPos.getX() + 1,
            maxWorldPos.getY() - minWorldPos.getY() + 1,
            maxWorldPos.getZ() - minWorldPos.getZ() + 1
        );
    }
    
    /**
     * Clear all chunks.
     */
    public void clear() {
        // Bumped, not reset, so any revision recorded before the clear differs from the new one.
        geometryRevision++;
        sectionRevisions.clear();
        sectionBlocks.clear();
        chunks.clear();
        totalBlocks = 0;
        vehicleCenter.set(0, 0, 0);
        minWorldPos = BlockPos.ZERO;
        maxWorldPos = BlockPos.ZERO;
        LOGGER.info("Cleared all chunks");
    }
    
    /**
     * Log debug information.
     */
    public void logStatistics() {
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
        LOGGER.info("VEHICLE CHUNK STATISTICS:");
        LOGGER.info("  Total Chunks: {}", chunks.size());
        LOGGER.info("  Total Blocks: {}", totalBlocks);
        LOGGER.info("  Vehicle Center: {}", vehicleCenter);
        LOGGER.info("  Bounding Box: {} to {}", minWorldPos, maxWorldPos);
        LOGGER.info("  Dimensions: {}", getDimensions());
        LOGGER.info("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550");
    }
    
    @Override
    public String toString() {
        return String.format("VehicleChunkManager{chunks=%d, blocks=%d, center=%s}",
            chunks.size(), totalBlocks, vehicleCenter);
    }
}
