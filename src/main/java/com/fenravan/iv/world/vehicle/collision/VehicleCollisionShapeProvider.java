package com.fenravan.iv.world.vehicle.collision;

import com.fenravan.iv.world.vehicle.VehicleRegistry;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectClient;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;
import com.fenravan.iv.world.vehicle.world.ClientVehicleWorld;
import com.fenravan.iv.world.vehicle.world.ServerVehicleWorld;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides VoxelShape collision boxes for vehicle blocks.
 * Uses actual block collision shapes with rotation applied via quaternion transforms.
 */
public class VehicleCollisionShapeProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleCollisionShapeProvider.class);

    /**
     * Shared by all callers and written without synchronization, so client and server threads can
     * each reset it; at worst a debug line is skipped or doubled.
     */
    private static long lastLogTime = 0;
    private static final long LOG_INTERVAL_MS = 5000; // Log every 5 seconds to avoid spam

    /**
     * Generates collision shapes for all vehicles in the given region.
     *
     * @param level The world level (client or server)
     * @param entity The entity requesting collision info (used for logging)
     * @param searchBox The AABB region to search for vehicles
     * @return List of VoxelShapes representing vehicle collision geometry
     */
    public static List<VoxelShape> getVehicleCollisionShapes(Level level, Entity entity, AABB searchBox) {
        // Always returns a fresh, mutable list, empty when no registry, world or vehicle applies,
        // so callers never need a null check.
        List<VoxelShape> shapes = new ArrayList<>();

        VehicleRegistry registry = VehicleRegistry.getInstance();
        if (registry == null) {
            return shapes;
        }

        // Expand search box slightly to catch vehicles near entity
        AABB expandedBox = searchBox.inflate(1.0);

        // Get vehicles based on side (client or server)
        if (level.isClientSide()) {
            // Client-side: get client vehicle world
            ClientVehicleWorld clientWorld = registry.getClientWorld(level.dimension());
            if (clientWorld != null) {
                // Only vehicles whose data exists and reports loaded contribute shapes; the rest
                // are skipped silently rather than treated as solid.
                for (VehicleObjectClient vehicle : clientWorld.getAllVehicles()) {
                    VehicleData data = vehicle.getData();
                    if (data != null && data.isLoaded()) {
                        collectVehicleShapes(data, expandedBox, shapes, level);
                    }
                }
            }
        } else {
            // Server-side: get server vehicle world
            ServerVehicleWorld serverWorld = registry.getServerWorld(level.dimension());
            if (serverWorld != null) {
                for (VehicleObjectServer vehicle : serverWorld.getAllVehicles()) {
                    VehicleData data = vehicle.getData();
                    if (data != null && data.isLoaded()) {
                        collectVehicleShapes(data, expandedBox, shapes, level);
                    }
                }
            }
        }

        // Throttling is global, not per entity, so at most one debug line per five seconds covers
        // every caller on both sides.
        if (!shapes.isEmpty() && shouldLog()) {
            LOGGER.debug("Generated {} collision shapes for entity {} in box {}",
                shapes.size(), entity.getName().getString(), searchBox);
        }

        return shapes;
    }

    /**
     * Collects collision shapes from a single vehicle.
     * Applies proper rotation using Quaternion transforms.
     *
     * @param data The vehicle data with loaded chunk manager
     * @param searchBox The region to search in (expanded)
     * @param shapes List to add collision shapes to
     * @param level The world level to access block shapes
     */
    private static void collectVehicleShapes(VehicleData data, AABB searchBox, List<VoxelShape> shapes, Level level) {
        // Get the chunk manager from vehicle data
        if (data.getChunkManager() == null) {
            // A vehicle with no chunk manager, no blocks or no transform adds nothing, leaving the
            // shared list untouched.
            return;
        }

        // Get all block states with their local coordinates
        Map<BlockPos, BlockState> allBlocks = data.getChunkManager().getAllBlockStates();
        if (allBlocks.isEmpty()) {
            return;
        }

        // Get vehicle transform (position + rotation)
        VehicleTransform transform = data.getTransform();
        if (transform == null) {
            return;
        }

        // Get vehicle center for offset calculations
        Vector3d vehicleCenter = data.getChunkManager().getVehicleCenter();
        if (vehicleCenter == null) {
            // Falling back to the origin makes block offsets equal raw local coordinates, so a
            // block at local 2,0,0 sits about 2.5 units from the vehicle position.
            vehicleCenter = new Vector3d(0, 0, 0);
        }

        // Iterate through each block and create its collision shape
        Vector3d vehiclePos = transform.getPosition();
        Quaterniond vehicleRot = transform.getRotation();

        // One box is produced per block with a collision shape, so shape count grows with vehicle
        // size even when most boxes miss the search region.
        for (Map.Entry<BlockPos, BlockState> entry : allBlocks.entrySet()) {
            BlockPos blockPos = entry.getKey();
            BlockState state = entry.getValue();

            // Skip air blocks and blocks without a collision shape
            if (state.isAir() || state.getCollisionShape(level, blockPos).isEmpty()) {
                continue;
            }

            // Block center relative to vehicle center
            double offsetX = blockPos.getX() + 0.5 - vehicleCenter.x;
            double offsetY = blockPos.getY() + 0.5 - vehicleCenter.y;
            double offsetZ = blockPos.getZ() + 0.5 - vehicleCenter.z;

            // Apply rotation to offset
            Vector3d rotatedOffset = new Vector3d(offsetX, offsetY, offsetZ);
            vehicleRot.transform(rotatedOffset);

            // Final world position is the vehicle position + rotated offset
            double worldX = vehiclePos.x + rotatedOffset.x;
            double worldY = vehiclePos.y + rotatedOffset.y;
            double worldZ = vehiclePos.z + rotatedOffset.z;

            // Create AABB for this block at rotated position
            AABB blockAABB = createRotatedBlockAABB(blockPos, state, vehicleCenter, vehiclePos, vehicleRot, level);

            // Only add if it intersects search region
            if (blockAABB.intersects(searchBox)) {
                // Each box becomes a separate full-cuboid shape, so a partial block such as a slab
                // is reduced to its bounding box before rotation.
                VoxelShape shape = Shapes.create(blockAABB);
                shapes.add(shape);
            }
        }
    }

    /**
     * Creates a rotated AABB for a block in the vehicle.
     * The AABB is calculated in local vehicle space, then rotated to world space.
     *
     * @param blockPos The block position in local space
     * @param state The block state
     * @param vehicleCenter The center of the vehicle
     * @param vehiclePos The vehicle position in world space
     * @param vehicleRot The vehicle rotation
     * @param level The world to access block shapes
     * @return A rotated AABB in world space
     */
    private static AABB createRotatedBlockAABB(BlockPos blockPos, BlockState state,
                                               Vector3d vehicleCenter, Vector3d vehiclePos, Quaterniond vehicleRot,
                                               Level level) {
        // Get the block's collision shape
        VoxelShape originalShape = state.getCollisionShape(level, blockPos);

        // For a block without a collision shape this returns a 0.01-wide box at the unrotated
        // block center; collectVehicleShapes skips such blocks, so it is never added.
        if (originalShape.isEmpty()) {
            // Fallback to a small shape if no collision defined (offset is not rotated)
            return AABB.ofSize(
                new Vec3(vehiclePos.x + (blockPos.getX() + 0.5 - vehicleCenter.x),
                        vehiclePos.y + (blockPos.getY() + 0.5 - vehicleCenter.y),
                        vehiclePos.z + (blockPos.getZ() + 0.5 - vehicleCenter.z)),
                0.01, 0.01, 0.01
            );
        }

        // Get bounds of the shape in local block space
        AABB localBounds = originalShape.bounds();

        // For rotated shapes, we need to rotate all 8 corners of the AABB
        // and then create a new AABB that contains all of them
        double[][] localCorners = {
            {localBounds.minX, localBounds.minY, localBounds.minZ},
            {localBounds.maxX, localBounds.minY, localBounds.minZ},
            {localBounds.minX, localBounds.maxY, localBounds.minZ},
            {localBounds.maxX, localBounds.maxY, localBounds.minZ},
            {localBounds.minX, localBounds.minY, localBounds.maxZ},
            {localBounds.maxX, localBounds.minY, localBounds.maxZ},
            {localBounds.minX, localBounds.maxY, localBounds.maxZ},
            {localBounds.maxX, localBounds.maxY, localBounds.maxZ}
        };

        // Find bounds of all rotated corners
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;

        for (double[] corner : localCorners) {
            // Position corner in ship-local space
            double shipX = (blockPos.getX() + corner[0]) - vehicleCenter.x;
            double shipY = (blockPos.getY() + corner[1]) - vehicleCenter.y;
            double shipZ = (blockPos.getZ() + corner[2]) - vehicleCenter.z;

            // Apply rotation
            Vector3d rotated = new Vector3d(shipX, shipY, shipZ);
            // Rotating about the vehicle center and then enclosing the corners makes the box grow
            // under rotation: a unit cube turned 45 degrees about Y spans about 1.414 in X and Z.
            vehicleRot.transform(rotated);

            // Position in world space
            double worldX = vehiclePos.x + rotated.x;
            double worldY = vehiclePos.y + rotated.y;
            double worldZ = vehiclePos.z + rotated.z;

            // Update bounds
            minX = Math.min(minX, worldX);
            minY = Math.min(minY, worldY);
            minZ = Math.min(minZ, worldZ);
            maxX = Math.max(maxX, worldX);
            maxY = Math.max(maxY, worldY);
            maxZ = Math.max(maxZ, worldZ);
        }

        // Create the rotated AABB
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * Limits logging frequency to avoid spam.
     */
    private static boolean shouldLog() {
        long now = System.currentTimeMillis();
        // The first call always passes because lastLogTime starts at 0.
        if (now - lastLogTime >= LOG_INTERVAL_MS) {
            lastLogTime = now;
            return true;
        }
        return false;
    }
}
