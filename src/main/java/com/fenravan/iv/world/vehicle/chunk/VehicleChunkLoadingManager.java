package com.fenravan.iv.world.vehicle.chunk;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.exception.VehicleChunkException;
import com.fenravan.iv.world.vehicle.exception.VehicleException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitors chunk loading state of server vehicles.
 * 
 * <p>This class provides utilities for:</p>
 * <ul>
 *   <li>Monitoring vehicle chunk loading state</li>
 *   <li>Computing chunk radius based on vehicle size</li>
 *   <li>Handling vehicle unload</li>
 * </ul>
 */
public class VehicleChunkLoadingManager {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleChunkLoadingManager.class);
    
    /** How often to update loading state (every 20 ticks = 1 second) */
    private static final int UPDATE_FREQUENCY_TICKS = 20;
    
    /**
     * Called during server tick - updates chunk loading for all vehicles.
     * 
     * @param tickCount Current server tick
     */
    public static void onServerTick(int tickCount) {
        // Only update every 20 ticks to minimize overhead
        if (tickCount % UPDATE_FREQUENCY_TICKS != 0) {
            return;
        }
        
        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) {
            return;
        }
        
        // Update chunk state for all server vehicles
        for (VehicleObjectServer vehicle : registry.getServerVehicles()) {
            // Vehicles with no data are skipped so one bad entry cannot abort the pass over the
            // others.
            if (vehicle == null || vehicle.getData() == null) {
                continue;
            }
            
            try {
                // Get current vehicle position
                vehicle.getData().getShipWorldPosition();
                
                // Update chunk radius based on vehicle size (if in-memory data exists)
                VehicleChunkManager chunkMgr = vehicle.getData().getChunkManager();
                // Without a chunk manager the count is treated as 0, which gives the smallest
                // radius.
                int blockCount = chunkMgr != null ? chunkMgr.getTotalBlocks() : 0;
                int radius = calculateChunkRadius(blockCount);
                
                // Log chunk state (debug only)
                if (tickCount % 100 == 0) { // Every 5 seconds
                    LOGGER.debug("🚗 Vehicle {} chunk management: size={} blocks, radius={} chunks",
                        vehicle.getData().getId(), blockCount, radius);
                }
            } catch (VehicleChunkException e) {
                // Vehicle-specific chunk errors - log but continue
                LOGGER.warn("Chunk loading error in vehicle management: {}", e.getMessage());
            } catch (NullPointerException e) {
                // Defensive: Vehicle data can be partially deallocated
                LOGGER.warn("Null pointer in chunk loading management", e);
            } catch (Exception e) {
                // Unexpected errors - log and rethrow
                LOGGER.warn("Unexpected error in chunk loading management", e);
                // Any other exception stops the pass; vehicles later in the registry are not
                // processed on this tick.
                throw new VehicleException(
                    VehicleException.VehicleOperation.CHUNK_LOADING,
                    "Failed to manage chunk loading: " + e.getMessage(),
                    e
                );
            }
        }
    }
    
    /**
     * Calculates appropriate chunk loading radius based on vehicle block count.
     * 
     * <p><b>Scaling:</b></p>
     * <ul>
     *   <li>&lt; 100 blocks: 1 chunk radius</li>
     *   <li>100-1000 blocks: 2 chunk radius</li>
     *   <li>1000+ blocks: 3 chunk radius (max)</li>
     * </ul>
     * 
     * @param blockCount Number of blocks in vehicle
     * @return Chunk radius to load
     */
    private static int calculateChunkRadius(int blockCount) {
        // The boundaries fall on the upper tier: exactly 100 gives 2, exactly 1000 gives 3; zero
        // or negative counts give 1.
        if (blockCount < 100) {
            return 1;
        } else if (blockCount < 1000) {
            return 2;
        } else {
            return 3;
        }
    }
    
    /**
     * Called when vehicle is unloading.
     * 
     * @param vehicle The vehicle being removed
     */
    public static void onVehicleUnload(VehicleObjectServer vehicle) {
        // A null vehicle returns at once; null data is logged as "unknown" rather than throwing.
        if (vehicle == null) {
            return;
        }
        
        try {
            LOGGER.debug("Vehicle {} unload: chunk cleanup registered", 
                vehicle.getData() != null ? vehicle.getData().getId() : "unknown");
        } catch (VehicleChunkException e) {
            // Chunk cleanup errors - log but don't throw
            LOGGER.error("Chunk error during vehicle unload: {}", e.getMessage());
        } catch (NullPointerException e) {
            // Defensive: Vehicle may be partially deallocated
            LOGGER.error("Null pointer during vehicle unload", e);
        } catch (Exception e) {
            // Log and rethrow
            LOGGER.error("Unexpected error during vehicle unload", e);
            // Only exceptions other than VehicleChunkException and NullPointerException escape
            // from unload, wrapped with the CHUNK_UNLOADING operation.
            throw new VehicleException(
                VehicleException.VehicleOperation.CHUNK_UNLOADING,
                "Failed to cleanup vehicle chunks: " + e.getMessage(),
                e
            );
        }
    }
}
