package com.fenravan.iv.world.vehicle.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Represents the part of a vehicle that lies in one 16x16 world chunk column.
 */
public class VehicleChunk {
    
    /** The chunk position in world coordinates */
    private final ChunkPos chunkPos;

    /** Mutations must be reflected in the owning manager's section indices. */
    private final Consumer<BlockPos> onChange;
    
    /** Set of all blocks in this chunk */
    private final Set<BlockPos> vehicleBlocks;
    private final Map<BlockPos, BlockState> blockStates;

    /** Bounding box of actual blocks in this chunk (in chunk-local coordinates) */
    private Vector3i minLocalPos;
    private Vector3i maxLocalPos;

    /** Whether this chunk is part of an active vehicle */
    private boolean active;

    public VehicleChunk(ChunkPos chunkPos) {
        this(chunkPos, pos -> {});
    }

    /**
     * Package-private so the manager can install a callback; the public constructor uses a no-op
     * one.
     */
    VehicleChunk(ChunkPos chunkPos, Consumer<BlockPos> onChange) {
        this.onChange = onChange;
        this.chunkPos = chunkPos;
        this.vehicleBlocks = new HashSet<>();
        this.blockStates = new HashMap<>();
        // Min starts at MAX_VALUE and max at MIN_VALUE so the first block sets both; until then
        // getLocalCenter averages these extremes.
        this.minLocalPos = new Vector3i(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        this.maxLocalPos = new Vector3i(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        this.active = true;
    }
    
    /**
     * Add a block to this chunk.
     */
    public boolean addBlock(BlockPos blockPos) {
        // Verify the block is in this chunk
        if (!isBlockInChunk(blockPos)) {
            throw new IllegalArgumentException("Block " + blockPos + " is not in chunk " + chunkPos);
        }
        
        // Stored immutable so a mutable position reused by the caller cannot alter the set's keys
        // later.
        boolean added = vehicleBlocks.add(blockPos.immutable());
        
        if (added) {
            updateBoundingBox(blockPos);
            // Fired only after the position is in the set, so the callback's containsBlock check
            // sees the new block.
            onChange.accept(blockPos);
        }
        
        return added;
    }

    /**
     * Add a block with its BlockState to this chunk.
     */
    public boolean addBlock(BlockPos blockPos, BlockState state) {
        if (!isBlockInChunk(blockPos)) {
            throw new IllegalArgumentException("Block " + blockPos + " is not in chunk " + chunkPos);
        }

        BlockPos immutablePos = blockPos.immutable();
        boolean added = vehicleBlocks.add(immutablePos);
        // The state is written even when the position was already present, so a second add
        // replaces the stored state but still returns false.
        BlockState previous = blockStates.put(immutablePos, state);

        if (added) {
            updateBoundingBox(blockPos);
        }
        // Record ONLY real mutations: re-adding an unchanged cell must not
        // count as a geometry change.
        if (added || previous != state) {
            // Compared by reference, so putting the same state instance again fires no change,
            // while a distinct but equal instance still does.
            onChange.accept(immutablePos);
        }

        return added;
    }
    
    /**
     * Remove a block from this chunk.
     */
    public boolean removeBlock(BlockPos blockPos) {
        boolean removed = vehicleBlocks.remove(blockPos);
        
        if (removed) {
            // The bounding box is left untouched when the last block goes, so an empty chunk keeps
            // its old extent until a block is added again.
            blockStates.remove(blockPos);
            // Recalculate bounding box if we removed a block
            if (!vehicleBlocks.isEmpty()) {
                recalculateBoundingBox();
            }
            // Fired after the block is gone, so the manager's containsBlock sees the removal and
            // drops the cell from its section index.
            onChange.accept(blockPos);
        }
        
        return removed;
    }
    
    /**
     * Check if this chunk contains a specific block.
     */
    public boolean containsBlock(BlockPos blockPos) {
        return vehicleBlocks.contains(blockPos);
    }
    
    /**
     * Get all blocks in this chunk (immutable view).
     */
    public Set<BlockPos> getBlocks() {
        return Collections.unmodifiableSet(vehicleBlocks);
    }
    
    /**
     * Get the number of blocks in this chunk.
     */
    public int getBlockCount() {
        return vehicleBlocks.size();
    }
    
    /**
     * Check if this chunk is empty (no vehicle blocks).
     */
    public boolean isEmpty() {
        return vehicleBlocks.isEmpty();
    }

    public BlockState getBlockState(BlockPos pos) {
        return blockStates.get(pos);
    }

    public Map<BlockPos, BlockState> getAllBlockStates() {
        return Collections.unmodifiableMap(blockStates);
    }

    /**
     * Check whether a world position lies in this chunk column.
     */
    private boolean isBlockInChunk(BlockPos blockPos) {
        // Arithmetic shift floors negative coordinates, e.g. x = -1 gives chunk -1, not 0.
        int chunkX = blockPos.getX() >> 4;
        int chunkZ = blockPos.getZ() >> 4;
        return chunkX == chunkPos.x && chunkZ == chunkPos.z;
    }
    
    /**
     * Convert a world position to chunk-local coordinates.
     */
    public Vector3i worldToChunkLocal(BlockPos worldPos) {
        // The mask keeps the low four bits for negatives too, e.g. x = -1 gives local 15.
        int localX = worldPos.getX() & 15; // Equivalent to & 0xF
        int localY = worldPos.getY(); // Y is in full vertical range
        int localZ = worldPos.getZ() & 15;
        return new Vector3i(localX, localY, localZ);
    }
    
    /**
     * Convert chunk-local coordinates to world position.
     */
    public BlockPos chunkLocalToWorld(Vector3i localPos) {
        // E.g. chunk x = -1 and local 15 give -16 + 15 = -1, undoing worldToChunkLocal.
        int worldX = (chunkPos.x << 4) + localPos.x; // Chunk X * 16 + local X
        int worldY = localPos.y;
        int worldZ = (chunkPos.z << 4) + localPos.z; // Chunk Z * 16 + local Z
        return new BlockPos(worldX, worldY, worldZ);
    }
    
    /**
     * Update the bounding box to include a new block.
     */
    private void updateBoundingBox(BlockPos blockPos) {
        Vector3i localPos = worldToChunkLocal(blockPos);
        minLocalPos.x = Math.min(minLocalPos.x, localPos.x);
        minLocalPos.y = Math.min(minLocalPos.y, localPos.y);
        minLocalPos.z = Math.min(minLocalPos.z, localPos.z);
        
        maxLocalPos.x = Math.max(maxLocalPos.x, localPos.x);
        maxLocalPos.y = Math.max(maxLocalPos.y, localPos.y);
        maxLocalPos.z = Math.max(maxLocalPos.z, localPos.z);
    }
    
    /**
     * Recalculate bounding box from all blocks.
     */
    private void recalculateBoundingBox() {
        minLocalPos.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
        maxLocalPos.set(Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);
        
        for (BlockPos blockPos : vehicleBlocks) {
            updateBoundingBox(blockPos);
        }
    }
    
    /**
     * Get the minimum local position in this chunk.
     * Returns a copy to prevent external mutation.
     */
    public Vector3i getMinLocalPos() {
        return new Vector3i(minLocalPos);
    }
    
    /**
     * Get the maximum local position in this chunk.
     * Returns a copy to prevent external mutation.
     */
    public Vector3i getMaxLocalPos() {
        return new Vector3i(maxLocalPos);
    }
    
    /**
     * Get the center of the bounding box in local coordinates.
     */
    public Vector3d getLocalCenter() {
        return new Vector3d(
            (minLocalPos.x + maxLocalPos.x) / 2.0,
            (minLocalPos.y + maxLocalPos.y) / 2.0,
            (minLocalPos.z + maxLocalPos.z) / 2.0
        );
    }
    
    /**
     * Get the chunk position.
     */
    public ChunkPos getChunkPos() {
        return chunkPos;
    }
    
    /**
     * Check if this chunk is active.
     */
    public boolean isActive() {
        return active;
    }
    
    /**
     * Set whether this chunk is active.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
    
    /**
     * Get the world center of this chunk (approximate).
     */
    public Vector3d getWorldCenter() {
        // Floors the box midpoint to a block, then returns that block's center, e.g. local x 3..8
        // gives 5.5, block 5, so 5.5 in local terms.
        Vector3d localCenter = getLocalCenter();
        BlockPos worldPos = chunkLocalToWorld(new Vector3i(
            (int) Math.floor(localCenter.x),
            (int) Math.floor(localCenter.y),
            (int) Math.floor(localCenter.z)
        ));
        return new Vector3d(
            worldPos.getX() + 0.5,
            worldPos.getY() + 0.5,
            worldPos.getZ() + 0.5
        );
    }
    
    @Override
    public String toString() {
        return String.format("VehicleChunk{pos=%s, blocks=%d, active=%s}", 
            chunkPos, vehicleBlocks.size(), active);
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VehicleChunk that = (VehicleChunk) o;
        // Identity is the chunk position alone; two chunks with different blocks at the same
        // position are equal.
        return Objects.equals(chunkPos, that.chunkPos);
    }
    
    @Override
    public int hashCode() {
        return Objects.hash(chunkPos);
    }
}
