package com.fenravan.iv.world.vehicle.render;

import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders the block structure of a vehicle.
 *
 * <p>This renderer includes Level of Detail (LOD) management to optimize
 * performance based on camera distance to the vehicle.
 */
public class VehicleStructureRenderer {
    /**
     * Shared by all renderer instances; messages carry the vehicle name to tell them apart.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleStructureRenderer.class);

    private final VehicleObjectClient vehicle;
    private boolean isInitialized;

    // LOD system integration
    private final VehicleLODManager lodManager;
    private LODLevel currentLOD = LODLevel.HIGH;
    private double lastDistance = 0.0;

    /**
     * Starts uninitialized with its own LOD manager; currentLOD begins at HIGH, so rendering
     * before the first updateLOD draws full detail.
     */
    public VehicleStructureRenderer(VehicleObjectClient vehicle) {
        this.vehicle = vehicle;
        this.isInitialized = false;
        this.lodManager = new VehicleLODManager();
    }

    /**
     * Creates a VehicleStructureRenderer with a shared LOD manager.
     * Falls back to a new LOD manager if none is given.
     */
    public VehicleStructureRenderer(VehicleObjectClient vehicle, VehicleLODManager lodManager) {
        this.vehicle = vehicle;
        this.isInitialized = false;
        // A null manager is replaced here, so lodManager is never null in updateLOD or
        // getWorldBlocksForRendering.
        this.lodManager = lodManager != null ? lodManager : new VehicleLODManager();
    }

    /**
     * Initialize the renderer.
     */
    public void initialize() {
        // Any exception is logged and swallowed; isInitialized then stays false, so callers can
        // tell setup did not complete.
        try {
            VehicleData data = vehicle.getData();
            LOGGER.info("Initializing renderer for vehicle: {}", data != null ? data.getName() : null);

            // Verify we have a block structure
            if (data == null || data.getBlockStructure().isEmpty()) {
                // No structure - nothing to report
            } else {
                LOGGER.info("Vehicle ready with {} blocks", data.getBlockStructure().size());
            }

            this.isInitialized = true;
        } catch (Exception e) {
            LOGGER.error("Error initializing vehicle renderer", e);
        }
    }

    /**
     * Updates the LOD level based on camera distance to the vehicle.
     */
    public void updateLOD(Vector3d cameraPos) {
        // Missing camera or vehicle data leaves the previous LOD level and lastDistance untouched.
        if (cameraPos == null || vehicle == null || vehicle.getData() == null) {
            return;
        }

        try {
            Vector3d vehiclePos = vehicle.getData().getShipWorldPosition();
            LODLevel newLOD = lodManager.calculateLODLevel(cameraPos, vehiclePos);

            // Log when LOD level changes for debugging
            if (newLOD != currentLOD) {
                // lastDistance is only refreshed when the level changes, so it holds the distance
                // at the last transition, not the current distance.
                lastDistance = cameraPos.distance(vehiclePos);
                currentLOD = newLOD;
                LOGGER.debug("Vehicle {} LOD changed to: {} (distance: {}m)",
                        vehicle.getData().getName(), currentLOD, String.format("%.1f", lastDistance));
            }

        } catch (Exception e) {
            LOGGER.error("Error updating LOD level", e);
            // Default to high quality on error
            currentLOD = LODLevel.HIGH;
        }
    }

    /**
     * Get all block positions and their states for rendering.
     * Returns blocks in world coordinates.
     * Applies LOD-based culling to reduce rendered block count for distant vehicles.
     */
    public Map<BlockPos, BlockState> getWorldBlocksForRendering() {
        // A fresh empty map is returned when there is no data or no blocks, so callers may modify
        // the result.
        VehicleData data = vehicle.getData();
        if (data == null || data.getBlockStructure().isEmpty()) {
            return new HashMap<>();
        }

        Map<BlockPos, BlockState> worldBlocks = new HashMap<>();
        Map<BlockPos, BlockState> relativeBlocks = data.getBlockStructure();

        // Get ship position
        Vector3d vehiclePos = data.getShipWorldPosition();
        Quaterniond shipRotation = new Quaterniond();

        // Convert relative positions to world positions
        for (Map.Entry<BlockPos, BlockState> entry : relativeBlocks.entrySet()) {
            BlockPos relativePos = entry.getKey();
            BlockState blockState = entry.getValue();

            // Calculate world position using proper floor rounding
            int worldX = (int) Math.floor(vehiclePos.x + relativePos.getX());
            int worldY = (int) Math.floor(vehiclePos.y + relativePos.getY());
            int worldZ = (int) Math.floor(vehiclePos.z + relativePos.getZ());

            BlockPos worldPos = new BlockPos(worldX, worldY, worldZ);
            // Two relative blocks that floor to the same world position collide; the one visited
            // later in map iteration wins.
            worldBlocks.put(worldPos, blockState);
        }

        // Apply LOD-based culling BEFORE returning blocks for rendering
        UUID vehicleId = data.getId();
        // Culling runs on world coordinates and is keyed by vehicle id, so the manager sees the
        // same positions that will be drawn.
        Map<BlockPos, BlockState> culledBlocks = lodManager.getCulledBlocks(worldBlocks, currentLOD, vehicleId);

        return culledBlocks;
    }

    /**
     * Resets the renderer.
     */
    public void reset() {
        this.isInitialized = false;
        VehicleData data = vehicle.getData();
        LOGGER.info("Reset renderer for vehicle: {}", data != null ? data.getName() : null);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    public VehicleObjectClient getVehicle() {
        return vehicle;
    }

    /**
     * Get total block count.
     */
    public int getTotalBlockCount() {
        // Counts the full structure, not the LOD-culled set.
        VehicleData data = vehicle.getData();
        return data != null ? data.getBlockStructure().size() : 0;
    }

    /**
     * Gets the current LOD level for this vehicle.
     */
    public LODLevel getCurrentLOD() {
        return currentLOD;
    }

    /**
     * Gets the LOD manager for this renderer.
     */
    public VehicleLODManager getLODManager() {
        return lodManager;
    }

    /**
     * Gets the distance to the camera recorded at the last LOD change.
     */
    public double getLastDistance() {
        return lastDistance;
    }
}
