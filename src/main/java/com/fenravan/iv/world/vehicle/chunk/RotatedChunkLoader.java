package com.fenravan.iv.world.vehicle.chunk;

import com.fenravan.iv.world.vehicle.data.VehicleClaim;
import com.fenravan.iv.world.vehicle.exception.VehicleChunkException;
import com.fenravan.iv.world.vehicle.exception.VehicleException;
import com.fenravan.iv.world.vehicle.transform.CoordinateTransformation;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads chunks inside a moving/rotating claim OBB (Oriented Bounding Box).
 * 
 * <p>As the vehicle moves and rotates, this system calculates which chunks
 * fall within the rotated claim bounds and loads them.</p>
 * 
 * <p><b>Process:</b></p>
 * <ol>
 *   <li>Get vehicle transform (position/rotation)</li>
 *   <li>Calculate rotated bounds of claim (rotate the 512³ cube)</li>
 *   <li>Find axis-aligned bounds containing the rotated claim</li>
 *   <li>Load all chunks in those bounds that lie inside the claim</li>
 *   <li>Unload chunks that are no longer in bounds</li>
 * </ol>
 */
public class RotatedChunkLoader {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(RotatedChunkLoader.class);
    
    // Chunk loading state
    private final Set<Long> loadedChunks;      // Currently loaded chunk keys
    private final VehicleTransform transform;    // Vehicle position/rotation source
    private final VehicleClaim claim;            // Vehicle's OBB region
    private final ServerLevel serverLevel;      // Chunk loading interface
    
    private double lastMinX, lastMaxX, lastMinZ, lastMaxZ;
    
    private static final int CHUNK_LOAD_RADIUS = 32;
    
    /**
     * Creates a new rotated chunk loader.
     * 
     * @param transform Vehicle position/rotation
     * @param claim Vehicle claim with OBB region
     * @param serverLevel Chunk loading interface
     */
    public RotatedChunkLoader(VehicleTransform transform, VehicleClaim claim, 
                             ServerLevel serverLevel) {
        this.transform = transform;
        this.claim = claim;
        this.serverLevel = serverLevel;
        this.loadedChunks = new HashSet<>();
    }
    
    // =================== PUBLIC API ===================
    
    /**
     * Updates chunk loading based on current vehicle position and rotation.
     */
    public void update() {
        // 1. Calculate rotated bounds using VehicleTransform
        AABB rotatedBounds = calculateRotatedAABB();
        
        // 2. Find chunks in bounds and load them
        int minChunkX = floorDivChunk((int)Math.floor(rotatedBounds.minX));
        // Floor and ceil widen the range outward, so a bound partly inside a chunk still includes
        // that chunk; the loops below include both ends. Example: maxX 33.2 becomes 34, and
        // (34+15)>>4 = 3.
        int maxChunkX = ceilDivChunk((int)Math.ceil(rotatedBounds.maxX));
        int minChunkZ = floorDivChunk((int)Math.floor(rotatedBounds.minZ));
        int maxChunkZ = ceilDivChunk((int)Math.ceil(rotatedBounds.maxZ));
        
        // 3. Load chunks within calculated bounds
        Set<Long> shouldBeLoaded = new HashSet<>();
        for (int chunkX = minChunkX; chunkX <= maxChunkX; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= maxChunkZ; chunkZ++) {
                // Check if chunk is inside claim bounds
                if (claim.containsChunk(chunkX, chunkZ)) {
                    // Chunk is within claim - should be loaded
                    long chunkKey = VehicleClaim.getChunkKey(chunkX, chunkZ);
                    shouldBeLoaded.add(chunkKey);
                }
            }
        }
        
        // 5. Unload chunks no longer in bounds
        Set<Long> toUnload = new HashSet<>(loadedChunks);
        // Chunks are unloaded before new ones are loaded; unloadChunk removes from loadedChunks,
        // which is why the diffs are built on copies.
        toUnload.removeAll(shouldBeLoaded);
        for (long chunkKey : toUnload) {
            unloadChunk(chunkKey);
        }
        
        // 6. Load chunks that should be loaded
        Set<Long> toLoad = new HashSet<>(shouldBeLoaded);
        // Only chunks not already tracked are requested, so a chunk kept across updates is
        // requested only once.
        toLoad.removeAll(loadedChunks);
        for (long chunkKey : toLoad) {
            loadChunk(chunkKey);
        }
        
        // 7. Update loaded chunks set (in-place, no allocation)
        loadedChunks.clear();
        loadedChunks.addAll(shouldBeLoaded);
    }
    
    /**
     * Calculates axis-aligned bounding box of the rotated claim.
     * 
     * <p><b>OBB Rotation Process:</b></p>
     * <ol>
     *   <li>Define claim corners in ship space: a cube from (-256, -256, -256) to (256, 256, 256)</li>
     *   <li>Transform each corner from ship space to world space</li>
     *   <li>Find min/max of all transformed corners to get AABB</li>
     * </ol>
     * 
     * @return New AABB with rotated corners
     */
    private AABB calculateRotatedAABB() {
        // Create coordinate transformation helper
        CoordinateTransformation coordTrans = new CoordinateTransformation(transform);
        
        // Use 256-block radius for OBB chunk loading (covers 512³ region)
        int claimRadius = 256;
        
        // All eight corners are needed: under rotation any corner can be the extreme on an axis.
        // An unrotated ship at origin gives a box of -256 to 256 on each axis.
        Vector3d[] shipCorners = {
            new Vector3d(-claimRadius, -claimRadius, -claimRadius),
            new Vector3d(claimRadius, -claimRadius, -claimRadius),
            new Vector3d(-claimRadius, claimRadius, -claimRadius),
            new Vector3d(claimRadius, claimRadius, -claimRadius),
            new Vector3d(-claimRadius, -claimRadius, claimRadius),
            new Vector3d(claimRadius, -claimRadius, claimRadius),
            new Vector3d(-claimRadius, claimRadius, claimRadius),
            new Vector3d(claimRadius, claimRadius, claimRadius)
        };
        
        // Transform corners to world space
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        double minZ = Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        
        for (Vector3d shipCorner : shipCorners) {
            // Transform from ship space to world space using our coordinate transformation
            Vector3d worldCorner = coordTrans.shipPositionToWorld(shipCorner);
            
            // Accumulate min/max for AABB
            minX = Math.min(minX, worldCorner.x);
            maxX = Math.max(maxX, worldCorner.x);
            minY = Math.min(minY, worldCorner.y);
            maxY = Math.max(maxY, worldCorner.y);
            minZ = Math.min(minZ, worldCorner.z);
            maxZ = Math.max(maxZ, worldCorner.z);
        }
        
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }
    
    /**
     * Loads a chunk at the specified coordinates.
     * 
     * <p>This method forces chunk loading through Minecraft's standard chunk loading system.</p>
     * 
     * @param chunkKey Packed chunk coordinate (use VehicleClaim.getChunkKey() to calculate)
     */
    private void loadChunk(long chunkKey) {
        // Extract chunk coordinates from key
        int chunkX = (int)(chunkKey >> 32);
        // Reverses the key packing used here: X from the high 32 bits, Z from the low 32; the int
        // cast keeps the sign of a negative Z.
        int chunkZ = (int)(chunkKey & 0xFFFFFFFF);
        
        try {
            // Force chunk to stay loaded, then get it from server
            // This triggers Minecraft's chunk loading system
            serverLevel.setChunkForced(chunkX, chunkZ, true);
            serverLevel.getChunk(chunkX, chunkZ);
            
        } catch (VehicleChunkException e) {
            // Vehicle-specific chunk loading errors
            LOGGER.warn("Chunk loading error for ({}, {}): {}", 
                chunkX, chunkZ, e.getMessage());
        } catch (NullPointerException e) {
            LOGGER.error("Null pointer when loading chunk ({}, {})", 
                chunkX, chunkZ, e);
            throw new VehicleException(
                VehicleException.VehicleOperation.CHUNK_LOADING,
                String.format("Null pointer loading chunk (%d, %d)", chunkX, chunkZ),
                e
            );
        } catch (Exception e) {
            // Generic chunk loading errors
            LOGGER.error("Unexpected error loading chunk ({}, {}): {}", 
                chunkX, chunkZ, e.getMessage());
            throw new VehicleException(
                VehicleException.VehicleOperation.CHUNK_LOADING,
                String.format("Unexpected error loading chunk (%d, %d)", chunkX, chunkZ),
                e
            );
        }
    }
    
    /**
     * Unloads a chunk at the specified coordinates.
     * 
     * <p>This method removes the chunk from tracking. Minecraft's chunk system will
     * automatically unload it if no other systems are referencing it.</p>
     * 
     * @param chunkKey Packed chunk coordinate
     */
    private void unloadChunk(long chunkKey) {
        // Remove from tracking set
        loadedChunks.remove(chunkKey);
        
        // Release the forced state; Minecraft's chunk system will handle actual unloading
        int chunkX = (int)(chunkKey >> 32);
        int chunkZ = (int)(chunkKey & 0xFFFFFFFF);
        serverLevel.setChunkForced(chunkX, chunkZ, false);
    }
    
    /**
     * Floor division for chunk coordinates.
     * Handles negative coordinates correctly.
     * 
     * @param blockPos World coordinate
     * @return Chunk coordinate
     */
    private int floorDivChunk(int blockPos) {
        // The arithmetic shift rounds toward negative infinity, so -1 maps to chunk -1, not 0 as
        // with integer division by 16.
        return blockPos >> 4; // Arithmetic shift: floor(blockPos / 16)
    }
    
    /**
     * Ceiling division for chunk coordinates.
     * 
     * @param blockPos World coordinate
     * @return Chunk coordinate (rounded up)
     */
    private int ceilDivChunk(int blockPos) {
        // Example: 16 gives 31>>4 = 1, and 17 gives 32>>4 = 2; negative inputs round up too, since
        // the shift floors.
        return (blockPos + 15) >> 4; // +15 ensures we round up
    }
    
    // =================== QUERY API ===================
    
    /**
     * Checks if a chunk is currently loaded by this vehicle.
     * 
     * @param chunkX Chunk X coordinate
     * @param chunkZ Chunk Z coordinate
     * @return true if chunk is loaded
     */
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        long chunkKey = VehicleClaim.getChunkKey(chunkX, chunkZ);
        return loadedChunks.contains(chunkKey);
    }
    
    /**
     * Gets all currently loaded chunks.
     * 
     * @return Copy of loaded chunks set
     */
    public Set<Long> getLoadedChunks() {
        // Returns a copy, so callers cannot change the tracking state.
        return new HashSet<>(loadedChunks);
    }
    
    /**
     * Clears all loaded chunks (cleanup on vehicle removal).
     */
    public void cleanup() {
        // Unload all chunks (iterate a copy, unloadChunk modifies the set)
        for (long chunkKey : new HashSet<>(loadedChunks)) {
            unloadChunk(chunkKey);
        }
        loadedChunks.clear();
    }
    
    // =================== HELPER CLASSES ===================
    
    /**
     * Axis-Aligned Bounding Box for chunk loading region calculation.
     */
    public static class AABB {
        public final double minX, minY, minZ;
        public final double maxX, maxY, maxZ;
        
        public AABB(double minX, double minY, double minZ, 
                   double maxX, double maxY, double maxZ) {
            this.minX = minX;
            this.minY = minY;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxY = maxY;
            this.maxZ = maxZ;
        }
        
        /**
         * Gets the width (X axis).
         */
        public double getWidth() {
            return maxX - minX;
        }
        
        /**
         * Gets the height (Y axis).
         */
        public double getHeight() {
            return maxY - minY;
        }
        
        /**
         * Gets the depth (Z axis).
         */
        public double getDepth() {
            return maxZ - minZ;
        }
        
        @Override
        public String toString() {
            return String.format("AABB[%.1f,%.1f,%.1f -> %.1f,%.1f,%.1f]",
                minX, minY, minZ, maxX, maxY, maxZ);
        }
    }
    
    // =================== GETTERS ===================
    
    /**
     * Gets the server level used by this chunk loader.
     */
    public ServerLevel getServerLevel() {
        return serverLevel;
    }
    
    /**
     * Gets the vehicle transform.
     */
    public VehicleTransform getTransform() {
        return transform;
    }
    
    /**
     * Gets the vehicle claim.
     */
    public VehicleClaim getClaim() {
        return claim;
    }
    
    /**
     * Gets the number of loaded chunks.
     */
    public int getLoadedChunkCount() {
        return loadedChunks.size();
    }
    
    @Override
    public String toString() {
        return String.format("RotatedChunkLoader{chunks=%d, pos=(%.1f,%.1f,%.1f)}",
            loadedChunks.size(),
            transform.getPosition().x,
            transform.getPosition().y,
            transform.getPosition().z
        );
    }
}
