package com.fenravan.iv.world.vehicle.physics;

import com.fenravan.iv.world.level.block.vehicle.BalloonBlock;
import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.adapter.GameToPhysicsAdapter;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunk;
import com.fenravan.iv.world.vehicle.chunk.VehicleChunkManager;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.transform.CoordinateTransformation;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Physics Engine - applies gravity, buoyancy, engine and drag forces
 * to a 6DOF rigid body, with thrust-limited engines and energy tracking
 */
public class VehiclePhysicsEngineV3 {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehiclePhysicsEngineV3.class);
    
    // Physics constants
    private static final double GRAVITY = 9.81;
    private static final Vector3d WORLD_GRAVITY = new Vector3d(0, -GRAVITY, 0);
    private static final double AIR_DENSITY = 1.225; // kg/m³
    private static final double WATER_DENSITY = 1000.0; // kg/m³
    
    // Mass and buoyancy constants
    public static final double MASS_PER_BLOCK = 50.0; // kg per block
    private static final double BUOYANCY_PER_BALLOON = 500.0; // Newtons per balloon block
    
    // Engine force constants (Newtons)
    private static final double CAR_ENGINE_FORCE = 8000.0;
    private static final double SHIP_ENGINE_FORCE = 25000.0;
    private static final double PLANE_ENGINE_FORCE = 15000.0;
    private static final double SUBMARINE_ENGINE_FORCE = 5000.0;
    
    // Torque constants (N·m)
    private static final double CAR_MAX_TORQUE = 15000;
    private static final double SHIP_MAX_TORQUE = 60000;
    private static final double PLANE_MAX_TORQUE = 35000;
    private static final double SUBMARINE_MAX_TORQUE = 8000;
    
    // Core components
    private final VehicleData vehicleData;
    private final VehicleRigidBodyV2 rigidBody;
    private final GameToPhysicsAdapter adapter;
    private final CoordinateTransformation coordTransform;
    
    // Fixed timestep (20 TPS = 0.05s)
    private static final double PHYSICS_TIMESTEP = 0.05;
    private static final int MAX_SUBSTEPS = 1; // Single substep
    private double energyAccumulator = 0.0;  // Fractional energy carried between ticks
    private int lastEnergyConsumed = 0;
    
    // Balloon caching to reduce chunk iteration overhead
    private int cachedBalloonCount = -1;
    private int balloonCacheTick = 0;
    private static final int BALLOON_CACHE_INTERVAL = 20; // Re-count every 20 calls
    
    public VehiclePhysicsEngineV3(VehicleData vehicleData, VehicleTransform transform) {
        this.vehicleData = vehicleData;
        
        // Create inertia tensor based on vehicle size (box inertia)
        InertiaTensor inertia = createInertiaForVehicle(vehicleData);
        double mass = calculateMass(vehicleData);
        
        // Initialize rigid body
        this.rigidBody = new VehicleRigidBodyV2(transform, inertia, mass);
        
        // Initialize adapter (uses its own ForceProcessor pattern)
        this.adapter = new GameToPhysicsAdapter();
        
        // Initialize coordinate transformation
        this.coordTransform = new CoordinateTransformation(transform);
        
        LOGGER.info("Initialized VehiclePhysicsEngineV3 for vehicle type: {}", vehicleData.getType());
    }
    
    /**
     * Main update method - integrates forces and moves vehicle
     */
    public void update(double deltaTime, Vector3d playerInput) {
        update(deltaTime, playerInput, Double.MAX_VALUE);
    }

    public void update(double deltaTime, Vector3d playerInput, double availableThrust) {
        // The sleeping check has an empty body, so a sleeping body is still integrated every call;
        // isSleeping() alone does not stop motion.
        if (rigidBody.isSleeping()) {
        }
        
        // Cache balloon count for buoyancy (reduces chunk iteration overhead)
        int balloonCount = countBalloonBlocks();
        // Example: 3 balloons give 1500 N of lift against 30 blocks weighing 30 * 50 kg * 9.81 =
        // 14715 N, so 13215 N still pulls down.
        double totalBuoyancy = balloonCount * BUOYANCY_PER_BALLOON;
        double gravityMagnitude = rigidBody.getMass() * GRAVITY;
        
        // Check engine type for flying vehicles
        EngineType type = vehicleData.getType();
        // Planes and submarines get no gravity force at all, so a plane with zero thrust does not
        // fall here.
        boolean isAirVehicle = (type == EngineType.PLANE);
        boolean isSubmarine = (type == EngineType.SUBMARINE);
        
        // Skip gravity for plane and submarine - balloons provide lift for cars/ships
        if (!isAirVehicle && !isSubmarine) {
            // If buoyancy exceeds gravity AND we have balloons, vehicle floats without wobbling
            if (totalBuoyancy >= gravityMagnitude && balloonCount > 0) {
                // Use direct velocity reference to avoid allocation
                Vector3d velocity = vehicleData.getTransform().getVelocityDirect();
                // This writes straight into the live velocity vector, so the damping takes effect
                // before this tick's integration and again every tick while buoyancy holds.
                if (velocity != null && Math.abs(velocity.y) > 0.001) {
                    // Dampen vertical velocity to prevent wobbling/jerking
                    velocity.y *= 0.85; // Keep 85% of vertical movement
                    // Example: 0.011 m/s becomes about 0.0094 after the 0.85 factor and is snapped
                    // to zero.
                    if (Math.abs(velocity.y) < 0.01) velocity.y = 0; // Clear small oscillations instantly
                }
                // No vertical force is applied while buoyancy covers gravity
            } else if (balloonCount > 0) {
                // Partial buoyancy - only apply the difference as downward force
                double netDownForce = gravityMagnitude - totalBuoyancy;
                // Only the shortfall is applied, so buoyancy never pushes the vehicle upward on
                // its own; lift beyond gravity comes only from Space input.
                adapter.applyInvariantForce(new Vector3d(0, -netDownForce, 0));
            } else {
                // No balloons - apply full gravity
                adapter.applyInvariantForce(new Vector3d(WORLD_GRAVITY).mul(rigidBody.getMass()));
            }
        }
        
        // Apply engine forces with available thrust limit
        applyEngineForces(playerInput, availableThrust);
        
        // Apply drag and other environmental forces
        applyDrag();
        
        // Fixed timestep integration - simplified
        double timeAccumulator = deltaTime;
        int substeps = 0;
        
        // With MAX_SUBSTEPS at 1, at most one step of up to 0.05 s runs; any larger deltaTime is
        // dropped rather than caught up, and zero or negative deltaTime skips integration
        // entirely.
        while (timeAccumulator > 0.0 && substeps < MAX_SUBSTEPS) {
            double dt = Math.min(PHYSICS_TIMESTEP, timeAccumulator);
            // Forces queued in the adapter above are consumed by this call, so every force must be
            // applied before it.
            rigidBody.update(dt, adapter);
            timeAccumulator -= dt;
            substeps++;
        }
    }
    
    /**
     * Count balloon blocks in vehicle (cached for performance)
     */
    private int countBalloonBlocks() {
        // update() and vertical input both call this, so a tick with vertical input advances the
        // counter twice and refreshes sooner than every 20 ticks.
        balloonCacheTick++;
        
        // Return cached value if still valid
        if (cachedBalloonCount >= 0 && balloonCacheTick < BALLOON_CACHE_INTERVAL) {
            return cachedBalloonCount;
        }
        
        // Re-count balloons
        balloonCacheTick = 0;
        int count = 0;
        try {
            VehicleChunkManager chunkManager = vehicleData.getChunkManager();
            // An empty or missing chunk manager gives zero balloons, which falls through to full
            // gravity.
            if (chunkManager == null || chunkManager.getTotalBlocks() == 0) {
                cachedBalloonCount = 0;
                return 0;
            }
            
            for (VehicleChunk chunk : chunkManager.getAllChunks()) {
                for (BlockState state : chunk.getAllBlockStates().values()) {
                    if (state.getBlock() instanceof BalloonBlock) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            // On an exception the partial count so far is cached and used for the next interval.
            LOGGER.warn("Failed to count balloon blocks: {}", e.getMessage());
        }
        
        cachedBalloonCount = count;
        return count;
    }
    
    /**
     * Apply engine forces without a thrust limit
     */
    private void applyEngineForces(Vector3d playerInput) {
        applyEngineForces(playerInput, Double.MAX_VALUE);
    }
    
    /**
     * Apply engine forces based on player input (WASD controls) with energy limit
     */
    private void applyEngineForces(Vector3d playerInput, double availableThrust) {
        // Any zero-input tick resets the reported energy use to zero, but the fractional
        // accumulator keeps its remainder for later ticks.
        if (playerInput == null || playerInput.length() < 0.01) {
            lastEnergyConsumed = 0;
            LOGGER.debug("No player input, skipping engine forces");
            return; // No input, no forces - vehicle coasts to stop
        }
        
        // Check energy availability first
        if (availableThrust < 0.01) {
            lastEnergyConsumed = 0;
            LOGGER.debug("No thrust available - engine idle");
            return;
        }
        
        EngineType type = vehicleData.getType();
        double force;
        double maxTorque;
        
        // Select force and torque based on engine type
        switch (type) {
            case CAR -> {
                force = CAR_ENGINE_FORCE;
                maxTorque = CAR_MAX_TORQUE;
            }
            case SHIP -> {
                force = SHIP_ENGINE_FORCE;
                maxTorque = SHIP_MAX_TORQUE;
            }
            case PLANE -> {
                force = PLANE_ENGINE_FORCE;
                maxTorque = PLANE_MAX_TORQUE;
            }
            case SUBMARINE -> {
                force = SUBMARINE_ENGINE_FORCE;
                maxTorque = SUBMARINE_MAX_TORQUE;
            }
            default -> {
                force = 10000.0;
                maxTorque = 5000.0;
            }
        }
        
        // Scale forces by available thrust
        // Use tiny epsilon to prevent NaN from 0/0 when thrust requirement is 0
        double thrustRatio = force > 0.01 ? Math.min(1.0, availableThrust / force) : 0.0;
        force *= thrustRatio;
        maxTorque *= thrustRatio;
        
        // Debug logging
        LOGGER.debug("Applying engine forces: type={}, force={}, torque={}, thrustRatio={}", type, force, maxTorque, thrustRatio);
        
        // Get current ship-space forward vector
        Vector3d forward = rigidBody.getTransform().getForwardVector();
        double tickEnergyCost = 0.0;
        
        // === FORWARD/REVERSE MOVEMENT (W/S keys) ===
        if (Math.abs(playerInput.z) > 0.01) {
            // Calculate force application and energy cost
            double forceApplied = Math.abs(playerInput.z * force);
            // Example: full W on a ship, 25000 N, costs 50 units per tick.
            tickEnergyCost += forceApplied / 500.0;  // One energy unit per 500 N
            
            // Transform force from ship-space to world-space for integration
            Vector3d engineForce = new Vector3d(forward).mul(playerInput.z * force);
            // The forward vector is read in world space and then converted again by the adapter;
            // the result depends on what transformShipToWorld does with an already world-space
            // vector.
            adapter.applyRotDependentForce(engineForce);  // Converts to world space internally
            
            LOGGER.debug("Applied forward force: {} N (thrust ratio: {})", forceApplied, thrustRatio);
        }
        
        // === STEERING (A/D keys) ===
        if (Math.abs(playerInput.x) > 0.01) {
            // Calculate torque energy cost
            tickEnergyCost += Math.abs(playerInput.x * maxTorque) / 1000.0;
            
            // Apply yaw torque in ship-space coordinates
            // Transform to world-space using rotation matrix
            Vector3d steeringTorque = new Vector3d(0, playerInput.x * maxTorque, 0);
            adapter.applyRotDependentTorque(steeringTorque);  // Converts to world space internally
        }
        
        // === VERTICAL MOVEMENT (Space/Shift for planes, submarines and balloon vehicles) ===
        if (Math.abs(playerInput.y) > 0.01) {
            int balloonCount = countBalloonBlocks();
            boolean hasBalloons = balloonCount > 0;
            
            if (type == EngineType.PLANE) {
                // Pitch torque in ship-space, transform to world
                tickEnergyCost += Math.abs(playerInput.y * maxTorque * 0.5) / 1000.0;
                // Pitch uses half the plane's torque around the ship-space X axis; planes get no
                // vertical force from this input.
                Vector3d pitchTorque = new Vector3d(playerInput.y * maxTorque * 0.5, 0, 0);
                adapter.applyRotDependentTorque(pitchTorque);
            } else if (type == EngineType.SUBMARINE) {
                // Vertical thrust - direct world Y force
                double verticalForce = playerInput.y * force * 0.6;
                tickEnergyCost += Math.abs(verticalForce) / 500.0;  // Same 500 N per energy unit as other forces
                adapter.applyInvariantForce(new Vector3d(0, verticalForce, 0));
            } else if (hasBalloons) {
                // Balloon vehicles: Space/Shift can lift if engine is strong enough
                double verticalForce = playerInput.y * force * 0.5;
                tickEnergyCost += Math.abs(verticalForce) / 500.0;  // Same 500 N per energy unit
                // Apply as direct world-space force (independent of vehicle orientation)
                adapter.applyInvariantForce(new Vector3d(0, verticalForce, 0));
                LOGGER.debug("Balloon vehicle vertical force: {} N ({} balloons)", verticalForce, balloonCount);
            }
        }
        
        // Store energy consumed (accumulate sub-unit fractions)
        energyAccumulator += tickEnergyCost;
        // Example: 0.4 units per tick reports 0, 0, 1, 0, 1, so fractions are billed over time
        // rather than lost.
        lastEnergyConsumed = (int) energyAccumulator;  // Whole units consumed this tick
        energyAccumulator -= lastEnergyConsumed;  // Carry over remainder
    }
    
    /**
     * Apply drag forces based on velocity and vehicle shape
     */
    private void applyDrag() {
        // This is the velocity before this tick's integration, so drag lags the other forces by
        // one step.
        Vector3d velocity = rigidBody.getTransform().getVelocity();
        if (velocity.length() < 0.001) return;
        
        // Drag force = 0.5 * density * speed² * dragCoeff * area
        double dragCoeff = 0.3;
        double area = 1.0;
        
        // Try to calculate area from chunk manager bounds if available
        if (vehicleData.getChunkManager() != null) {
            BlockPos min = vehicleData.getChunkManager().getMinWorldPos();
            BlockPos max = vehicleData.getChunkManager().getMaxWorldPos();
            if (min != null && max != null) {
                // Rough estimate: width * height of front face
                double width = Math.max(1.0, max.getX() - min.getX() + 1);
                double height = Math.max(1.0, max.getY() - min.getY() + 1);
                // The front face is always taken as X by Y regardless of heading, so a turned
                // vehicle keeps the same drag area.
                area = width * height;
            }
        }
        
        double density = AIR_DENSITY;
        double speedSq = velocity.lengthSquared();
        double dragForce = 0.5 * density * speedSq * dragCoeff * area;
        
        // Drag grows with speed squared; at 50 m/s a 4x3 face gives 0.5*1.225*2500*0.3*12 = 5512.5
        // N.
        Vector3d dragVector = new Vector3d(velocity).normalize().mul(-dragForce);
        adapter.applyInvariantForce(dragVector);
    }
    
    /**
     * Get current vehicle transform
     */
    public VehicleTransform getTransform() {
        return rigidBody.getTransform();
    }
    
    /**
     * Create appropriate inertia tensor for vehicle
     * Uses actual vehicle dimensions from ChunkManager when available
     */
    private InertiaTensor createInertiaForVehicle(VehicleData data) {
        // Calculate mass first
        double mass = calculateMass(data);
        
        // Try to get actual dimensions from chunk manager bounds
        if (data.getChunkManager() != null) {
            BlockPos min = data.getChunkManager().getMinWorldPos();
            BlockPos max = data.getChunkManager().getMaxWorldPos();
            
            if (min != null && max != null) {
                // Calculate actual dimensions (add 1 because bounds are inclusive)
                double width = Math.max(1.0, max.getX() - min.getX() + 1);
                double height = Math.max(1.0, max.getY() - min.getY() + 1);
                double length = Math.max(1.0, max.getZ() - min.getZ() + 1);
                
                LOGGER.debug("Creating inertia from actual dimensions: {}x{}x{}, mass={}", width, height, length, mass);
                return InertiaTensor.createBoxInertia(mass, width, height, length);
            }
        }
        
        // Fallback: assume medium-sized vehicle
        LOGGER.debug("Using fallback inertia dimensions (no ChunkManager available)");
        // The fallback box is 4 wide, 3 high, 6 long in blocks.
        return InertiaTensor.createBoxInertia(mass, 4.0, 3.0, 6.0);
    }
    
    /**
     * Calculate vehicle mass based on block count
     * Each block = 50 kg
     */
    private double calculateMass(VehicleData data) {
        // Mass MUST be at least 1.0 or physics will explode (division by zero/infinity)
        int blockCount = data.getBlockCount();
        // An empty vehicle weighs 1 kg rather than 0, keeping the rigid body's 1/mass finite.
        return Math.max(blockCount * MASS_PER_BLOCK, 1.0);
    }
    
    /**
     * Get the rigid body (for debugging/testing)
     */
    public VehicleRigidBodyV2 getRigidBody() {
        return rigidBody;
    }
    
    /**
     * Get the adapter (for direct force application)
     */
    public GameToPhysicsAdapter getAdapter() {
        return adapter;
    }
    
    /**
     * Get coordinate transformation system
     */
    public CoordinateTransformation getCoordTransform() {
        return coordTransform;
    }
    
    /**
     * Get energy consumed by engine in last tick.
     */
    public int getLastEnergyConsumed() {
        return lastEnergyConsumed;
    }
}
