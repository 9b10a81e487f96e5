package com.fenravan.iv.world.vehicle.physics.bullet;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.BoxCollisionShape;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.collision.shapes.CompoundCollisionShape;
import com.jme3.math.Vector3f;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-side Bullet Physics world for a single dimension.
 *
 * <p>This class wraps the Bullet PhysicsSpace and manages all vehicle rigid bodies
 * for a specific dimension. It handles physics simulation stepping
 * and synchronization with the vehicle system.
 *
 * <p><b>Architecture:</b>
 * <ul>
 *   <li>One PhysicsSpace per dimension (overworld, nether, etc.)</li>
 *   <li>Fixed timestep: 1/60 second (60 Hz physics)</li>
 *   <li>Sub-stepping enabled (max 3 sub-steps per frame)</li>
 *   <li>Broadphase: DBVT (Dynamic Bounding Volume Tree)</li>
 * </ul>
 */
public class BulletPhysicsWorld {
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-BulletPhysics");

    // Physics configuration
    private static final float PHYSICS_TIMESTEP = 1.0f / 60.0f; // 60 Hz fixed timestep
    /**
     * With the 1/60 s step, at most 3 substeps cover 0.05 s; a larger delta drops the time past 3
     * substeps.
     */
    private static final int MAX_SUBSTEPS = 3; // Max physics steps per frame
    /**
     * One shared vector is passed to the space at creation; it must not be changed in place.
     */
    private static final Vector3f GRAVITY = new Vector3f(0, -9.81f, 0); // Standard gravity

    // Physics world components
    private final PhysicsSpace physicsSpace;
    private final ResourceKey<Level> dimension;
    private final Map<UUID, VehicleBulletBody> vehicleBodies = new ConcurrentHashMap<>();

    // State
    private boolean initialized = false;
    private long lastStepTime = 0;
    private int stepCount = 0;

    /**
     * Creates a new Bullet Physics world for the given dimension.
     *
     * @param dimension The dimension this physics world represents
     */
    public BulletPhysicsWorld(ResourceKey<Level> dimension) {
        this.dimension = dimension;

        // Create physics space with DBVT broadphase
        physicsSpace = new PhysicsSpace(PhysicsSpace.BroadphaseType.DBVT);

        // Set downward gravity
        physicsSpace.setGravity(GRAVITY);

        // Configure accuracy (time step)
        physicsSpace.setAccuracy(PHYSICS_TIMESTEP);

        // Set once the space is configured; cleanup clears it, after which step does nothing.
        initialized = true;
        LOGGER.info("BulletPhysicsWorld created for dimension: {}", dimension.location());
    }

    /**
     * Steps the physics simulation forward by one frame.
     *
     * <p>This should be called once per server tick with the tick duration.
     *
     * @param deltaTime Time since last step (typically 1/20 second for Minecraft ticks)
     */
    public void step(float deltaTime) {
        // An empty world is not stepped at all, so resting bodies do not advance between vehicle
        // additions.
        if (!initialized || vehicleBodies.isEmpty()) {
            return;
        }

        try {
            // Step physics with sub-stepping enabled
            physicsSpace.update(deltaTime, MAX_SUBSTEPS);

            stepCount++;

            // Sync physics state back to vehicle objects
            syncPhysicsToVehicles();

            // Only every 100th successful step logs, about once per 5 s at 20 ticks per second.
            if (stepCount % 100 == 0) { // Log every 100 steps
                LOGGER.debug("Physics step {}: {} vehicles active", stepCount, vehicleBodies.size());
            }
        } catch (Exception e) {
            LOGGER.error("Physics step failed: {}", e.getMessage(), e);
        }
    }

    /**
     * Adds a vehicle to this physics world.
     *
     * @param vehicle The vehicle to add
     * @return The VehicleBulletBody for the vehicle, or null if it could not be created
     */
    public VehicleBulletBody addVehicle(VehicleObjectServer vehicle) {
        UUID vehicleId = vehicle.getData().getId();

        // A duplicate id returns the existing body instead of making a second rigid body in the
        // same space.
        if (vehicleBodies.containsKey(vehicleId)) {
            LOGGER.warn("Vehicle {} already in physics world", vehicleId);
            return vehicleBodies.get(vehicleId);
        }

        try {
            // Create collision shape from vehicle block structure
            CollisionShape shape = createCollisionShapeForVehicle(vehicle);

            // Create vehicle body
            VehicleBulletBody body = new VehicleBulletBody(vehicle, shape, physicsSpace);
            // The constructor has already added the body to the space before it goes in the map;
            // an exception before here leaves nothing mapped.
            vehicleBodies.put(vehicleId, body);

            LOGGER.info("Added vehicle {} to physics world (mass: {} kg)", vehicleId, body.getRigidBody().getMass());
            return body;
        } catch (Exception e) {
            LOGGER.error("Failed to add vehicle {} to physics: {}", vehicleId, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Removes a vehicle from this physics world.
     *
     * @param vehicleId The UUID of the vehicle to remove
     */
    public void removeVehicle(UUID vehicleId) {
        VehicleBulletBody body = vehicleBodies.remove(vehicleId);
        if (body != null) {
            body.removeFromSpace();
            LOGGER.info("Removed vehicle {} from physics world", vehicleId);
        }
    }

    /**
     * Gets the physics body for a vehicle.
     *
     * @param vehicleId The vehicle UUID
     * @return The VehicleBulletBody, or null if not found
     */
    public VehicleBulletBody getVehicleBody(UUID vehicleId) {
        return vehicleBodies.get(vehicleId);
    }

    /**
     * Creates a collision shape from a vehicle's block structure.
     *
     * <p>This uses a single box covering the bounding box of the vehicle's blocks.
     *
     * @param vehicle The vehicle to create a shape for
     * @return A CollisionShape representing the vehicle
     */
    private CollisionShape createCollisionShapeForVehicle(VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        Map<BlockPos, BlockState> blocks = data.getBlockStructure();

        // Half-extents 2, 1, 4 give a 4 x 2 x 8 block box when the vehicle has no blocks.
        if (blocks == null || blocks.isEmpty()) {
            LOGGER.warn("Vehicle has no blocks, using default box shape");
            // Fallback: Use a simple box shape
            return new BoxCollisionShape(new Vector3f(2, 1, 4)); // Typical vehicle size
        }

        // Find bounding box of vehicle
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;

        for (BlockPos pos : blocks.keySet()) {
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            minZ = Math.min(minZ, pos.getZ());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
            maxZ = Math.max(maxZ, pos.getZ());
        }

        // Calculate half-extents (in blocks)
        float sizeX = (maxX - minX + 1) / 2.0f;
        float sizeY = (maxY - minY + 1) / 2.0f;
        float sizeZ = (maxZ - minZ + 1) / 2.0f;

        // Clamp to reasonable sizes
        sizeX = Math.max(sizeX, 0.5f);
        sizeY = Math.max(sizeY, 0.5f);
        sizeZ = Math.max(sizeZ, 0.5f);

        // Use a simple box shape
        return new BoxCollisionShape(new Vector3f(sizeX, sizeY, sizeZ));
    }

    /**
     * Creates a detailed compound collision shape from vehicle blocks.
     *
     * <p>This is a more accurate but slower method that creates a collision shape
     * for each block. Use this for detailed collision but be aware of performance impact.
     *
     * @param vehicle The vehicle to create a shape for
     * @return A CompoundCollisionShape with individual block boxes
     */
    private CollisionShape createDetailedCollisionShape(VehicleObjectServer vehicle) {
        VehicleData data = vehicle.getData();
        Map<BlockPos, BlockState> blocks = data.getBlockStructure();

        // One box shape instance is shared by every child, so all children are unit cubes.
        CompoundCollisionShape compound = new CompoundCollisionShape();

        // Calculate vehicle center of mass (approximate)
        Vector3f centerOfMass = calculateCenterOfMass(blocks);

        // Add each block as a child shape
        BoxCollisionShape blockShape = new BoxCollisionShape(new Vector3f(0.5f, 0.5f, 0.5f));

        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            BlockState state = entry.getValue();

            // Skip air blocks
            if (state.isAir()) {
                // Air blocks add no child box but still count toward the center of mass below.
                continue;
            }

            // Local position relative to center of mass
            Vector3f localPos = new Vector3f(
                pos.getX() + 0.5f - centerOfMass.x,
                pos.getY() + 0.5f - centerOfMass.y,
                pos.getZ() + 0.5f - centerOfMass.z
            );

            // Add child shape
            compound.addChildShape(blockShape, localPos);
        }

        return compound;
    }

    /**
     * Calculates the approximate center of mass for a vehicle.
     *
     * @param blocks The vehicle's block structure
     * @return The center of mass position
     */
    private Vector3f calculateCenterOfMass(Map<BlockPos, BlockState> blocks) {
        float sumX = 0, sumY = 0, sumZ = 0;
        int count = 0;

        // Every block counts equally; blocks at x=0 and x=2 give a center of (0.5+2.5)/2 = 1.5.
        for (BlockPos pos : blocks.keySet()) {
            sumX += pos.getX() + 0.5f;
            sumY += pos.getY() + 0.5f;
            sumZ += pos.getZ() + 0.5f;
            count++;
        }

        // An empty map would otherwise divide by zero and give NaN.
        if (count == 0) {
            return new Vector3f(0, 0, 0);
        }

        return new Vector3f(sumX / count, sumY / count, sumZ / count);
    }

    /**
     * Syncs physics state back to all vehicle objects.
     *
     * <p>This should be called after each physics step to update vehicle positions.
     */
    private void syncPhysicsToVehicles() {
        for (VehicleBulletBody body : vehicleBodies.values()) {
            body.syncToVehicle();
        }
    }

    /**
     * Applies a force to a vehicle in the physics world.
     *
     * @param vehicleId The vehicle UUID
     * @param force The force vector (in Newtons)
     */
    public void applyForce(UUID vehicleId, Vector3d force) {
        VehicleBulletBody body = vehicleBodies.get(vehicleId);
        if (body != null) {
            // Doubles narrow to float, so very large coordinates or forces lose precision.
            body.applyForce(new Vector3f((float) force.x, (float) force.y, (float) force.z));
        }
    }

    /**
     * Applies a torque to a vehicle in the physics world.
     *
     * @param vehicleId The vehicle UUID
     * @param torque The torque vector (in Newton-meters)
     */
    public void applyTorque(UUID vehicleId, Vector3d torque) {
        VehicleBulletBody body = vehicleBodies.get(vehicleId);
        if (body != null) {
            body.applyTorque(new Vector3f((float) torque.x, (float) torque.y, (float) torque.z));
        }
    }

    /**
     * Applies an impulse to a vehicle in the physics world.
     *
     * @param vehicleId The vehicle UUID
     * @param impulse The impulse vector (in Newton-seconds)
     */
    public void applyImpulse(UUID vehicleId, Vector3d impulse) {
        VehicleBulletBody body = vehicleBodies.get(vehicleId);
        if (body != null) {
            body.applyImpulse(new Vector3f((float) impulse.x, (float) impulse.y, (float) impulse.z));
        }
    }

    /**
     * Gets the number of vehicles in this physics world.
     */
    public int getVehicleCount() {
        return vehicleBodies.size();
    }

    /**
     * Removes all vehicle bodies and marks this world as no longer initialized.
     */
    public void cleanup() {
        LOGGER.info("Cleaning up BulletPhysicsWorld for {}", dimension.location());

        // Remove all vehicle bodies
        for (VehicleBulletBody body : vehicleBodies.values()) {
            body.removeFromSpace();
        }
        vehicleBodies.clear();

        // Clearing the flag makes any later step a no-op; the space itself stays allocated.
        initialized = false;
    }

    /**
     * Checks if this physics world is initialized.
     */
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Gets the dimension this physics world represents.
     */
    public ResourceKey<Level> getDimension() {
        return dimension;
    }
}
