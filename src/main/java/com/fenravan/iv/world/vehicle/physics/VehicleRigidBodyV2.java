package com.fenravan.iv.world.vehicle.physics;

import com.fenravan.iv.world.vehicle.adapter.GameToPhysicsAdapter;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vehicle Rigid Body - Proper 6DOF implementation
 * Integrates forces via GameToPhysicsAdapter, not bypassing it
 */
public class VehicleRigidBodyV2 implements GameToPhysicsAdapter.ForceProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(VehicleRigidBodyV2.class);
    
    // Core state
    private final VehicleTransform transform;
    private InertiaTensor inertia;
    private double mass;
    
    // Force accumulation
    private final Vector3d accumulatedForce = new Vector3d();
    private final Vector3d accumulatedTorque = new Vector3d();
    
    // Physics constants
    private static final double LINEAR_DRAG_COEFFICIENT = 0.0001; // Nearly zero for momentum preservation
    private static final double ANGULAR_DRAG_COEFFICIENT = 0.001; // Very low angular drag
    private static final double GRAVITY_MAGNITUDE = 9.81;
    private static final Vector3d WORLD_GRAVITY = new Vector3d(0, -GRAVITY_MAGNITUDE, 0);
    
    // Velocity limits
    private static final double MAX_LINEAR_VELOCITY = 50.0; // 50 m/s max (180 km/h)
    private static final double MAX_ANGULAR_VELOCITY = 10.0; // 10 rad/s max (573 deg/s)
    private static final double LINEAR_SLEEP_THRESHOLD = 0.001;
    private static final double ANGULAR_SLEEP_THRESHOLD = 0.001;
    
    // Sleep state
    private int sleepCounter = 0;
    private static final int SLEEP_FRAME_COUNT = 60; // 3 seconds at 20 TPS
    
    // Safety: Track last known good position for rollback on NaN
    private final Vector3d lastGoodPosition = new Vector3d(0, 64, 0);
    
    public VehicleRigidBodyV2(VehicleTransform transform, InertiaTensor inertia, double mass) {
        this.transform = transform;
        this.inertia = inertia;
        this.mass = mass;
        lastGoodPosition.set(transform.getPosition());
    }

    /** Mass changed with the block count: the box inertia follows the new mass and size. */
    public void setMassAndDimensions(double mass, Vector3d dimensions) {
        this.mass = mass;
        this.inertia = InertiaTensor.createBoxInertia(mass, dimensions.x, dimensions.y, dimensions.z);
    }

    /** A copy no longer than maxLength; a vector with a non-finite component becomes zero. */
    static Vector3d boundedVector(org.joml.Vector3dc vector, double maxLength) {
        Vector3d bounded = new Vector3d(vector);
        if (!Double.isFinite(bounded.x) || !Double.isFinite(bounded.y) || !Double.isFinite(bounded.z)) return bounded.zero();
        double length = bounded.length();
        return length > maxLength ? bounded.mul(maxLength / length) : bounded;
    }
    
    /**
     * Update physics for one timestep
     * Called from VehiclePhysicsEngineV3.update()
     */
    public void update(double deltaTime, GameToPhysicsAdapter adapter) {
        // Clear force accumulators
        accumulatedForce.zero();
        accumulatedTorque.zero();
        
        // Let adapter process all stored forces
        adapter.processForces(this);
        
        // Integrate kinematics
        integrate(deltaTime);
        
        // Update sleep state
        updateSleepState();
    }

    /**
     * Euler integration
     * a = F/m, α = I⁻¹τ
     */
    private void integrate(double deltaTime) {
        Vector3d velocity = transform.getVelocityDirect();
        Vector3d angularVelocity = transform.getAngularVelocityDirect();
        Vector3d position = transform.getPositionDirect();
        
        // 0. DEFENSIVE GUARD: Prevent physics explosions from invalid mass
        if (mass < 1e-3 || !Double.isFinite(mass)) {
            LOGGER.error("Invalid mass: {} — cannot integrate physics! Skipping integration.", mass);
            return;
        }
        
        // 1. Linear Acceleration (Linear Kinematics)
        double invMass = 1.0 / mass;
        velocity.add(
            accumulatedForce.x * invMass * deltaTime,
            accumulatedForce.y * invMass * deltaTime,
            accumulatedForce.z * invMass * deltaTime
        );
        
        // CRITICAL: Check for NaN/Infinity after force integration
        if (!isFiniteVector(velocity)) {
            LOGGER.error("NaN/Infinity detected in velocity after force integration! Resetting to zero. Force was: {}", accumulatedForce);
            velocity.zero();
        }
        
        // 2. Clamp linear velocity to max (Velocity limiter)
        double linearSpeed = velocity.length();
        if (linearSpeed > MAX_LINEAR_VELOCITY) {
            velocity.normalize().mul(MAX_LINEAR_VELOCITY);
            LOGGER.debug("Clamped linear velocity from {} to {} m/s", linearSpeed, MAX_LINEAR_VELOCITY);
        }
        
        // 3. Apply frame-rate independent linear drag
        // 0.995^(deltaTime * 20) approximates 0.995 drag at 20 TPS
        double drag = Math.pow(0.995, deltaTime * 20.0);
        velocity.mul(drag);
        
        // Zero tiny velocities
        if (velocity.lengthSquared() < 0.0001) {
            velocity.zero();
        }
        
        // 4. Update Position
        position.add(
            velocity.x * deltaTime,
            velocity.y * deltaTime,
            velocity.z * deltaTime
        );
        
        // CRITICAL: Check for NaN/Infinity in position
        if (!isFiniteVector(position)) {
            LOGGER.error("NaN/Infinity detected in position! Resetting to last known good position: {}", lastGoodPosition);
            position.set(lastGoodPosition);
            velocity.zero();
        } else if (Math.abs(position.x) < 30_000_000 && Math.abs(position.z) < 30_000_000 && 
                   position.y > -128 && position.y < 1024) {
            // Save as last good position
            lastGoodPosition.set(position);
        }
        
        // Commit position to transform
        transform.setPosition(position);
        
        // 5. Angular Acceleration (Rotational Kinematics)
        if (accumulatedTorque.lengthSquared() > 0.0001) {
            Vector3d angularAccel = inertia.multiplyByInverseInertia(accumulatedTorque);
            
            if (!isFiniteVector(angularAccel)) {
                LOGGER.error("NaN/Infinity in angular acceleration! Torque: {}, Inertia: {}", accumulatedTorque, inertia);
                angularAccel.zero();
            }
            
            angularVelocity.add(
                angularAccel.x * deltaTime,
                angularAccel.y * deltaTime,
                angularAccel.z * deltaTime
            );
        }
        
        if (!isFiniteVector(angularVelocity)) {
            LOGGER.error("NaN/Infinity in angular velocity! Resetting to zero.");
            angularVelocity.zero();
        }
        
        // 6. Clamp angular velocity (Angular velocity limiter)
        double angularSpeed = angularVelocity.length();
        if (angularSpeed > MAX_ANGULAR_VELOCITY) {
            angularVelocity.normalize().mul(MAX_ANGULAR_VELOCITY);
            LOGGER.debug("Clamped angular velocity from {} to {} rad/s", angularSpeed, MAX_ANGULAR_VELOCITY);
        }
        
        // 7. Apply frame-rate independent angular drag
        double angularDrag = Math.pow(0.99, deltaTime * 20.0);
        angularVelocity.mul(angularDrag);
        
        if (angularVelocity.lengthSquared() < 0.0001) {
            angularVelocity.zero();
        }
        
        // 8. Update Orientation via Quaternion Integration
        if (angularVelocity.lengthSquared() > 0.0001) {
            double rotSpeed = angularVelocity.length();
            double angle = rotSpeed * deltaTime;
            // Reached only when the squared speed exceeds 0.0001, so the length is never zero
            // here.
            Vector3d axis = new Vector3d(angularVelocity).normalize();
            
            // Safety check for axis
            if (!isFiniteVector(axis)) {
                LOGGER.warn("Invalid rotation axis from angular velocity, skipping rotation integration");
            } else {
                // Create delta quaternion: q_delta = (sin(θ/2) * axis, cos(θ/2))
                double halfAngle = angle * 0.5;
                double sinHalf = Math.sin(halfAngle);
                
                Quaterniond deltaRot = new Quaterniond(
                    axis.x * sinHalf,
                    axis.y * sinHalf,
                    axis.z * sinHalf,
                    Math.cos(halfAngle)
                );
                
                // q_new = q_delta * q_current (Hamilton product)
                Quaterniond currentRot = transform.getRotation();
                // premul changes currentRot in place, so newRot is the same object as the
                // transform's rotation when getRotation returns it directly.
                Quaterniond newRot = currentRot.premul(deltaRot).normalize();
                
                if (Double.isFinite(newRot.w) && Double.isFinite(newRot.x) && 
                    Double.isFinite(newRot.y) && Double.isFinite(newRot.z)) {
                    transform.setRotation(newRot);
                } else {
                    LOGGER.error("NaN/Infinity in rotation quaternion! Resetting to identity.");
                    // Resetting to identity loses the vehicle's heading but keeps position and
                    // linear velocity.
                    transform.setRotation(new Quaterniond());
                    angularVelocity.zero();
                }
            }
        }
    }

    private static boolean isFiniteVector(Vector3d v) {
        return Double.isFinite(v.x) && Double.isFinite(v.y) && Double.isFinite(v.z);
    }
    
    /**
     * Update sleep state - prevent tiny float accumulation
     */
    private void updateSleepState() {
        double linearSpeed = transform.getVelocity().length();
        double angularSpeed = transform.getAngularVelocity().length();
        
        // Both speeds must stay below 0.001 for 60 consecutive steps, 3 s at 20 TPS, before
        // isSleeping turns true.
        if (linearSpeed < LINEAR_SLEEP_THRESHOLD && angularSpeed < ANGULAR_SLEEP_THRESHOLD) {
            sleepCounter++;
        } else {
            sleepCounter = 0;
        }
    }
    
    /**
     * Check if vehicle is sleeping (frozen)
     */
    public boolean isSleeping() {
        return sleepCounter >= SLEEP_FRAME_COUNT;
    }
    
    /**
     * Wake up sleeping vehicle
     */
    public void wakeUp() {
        sleepCounter = 0;
    }
    
    // ForceProcessor implementation (called by GameToPhysicsAdapter)
    
    @Override
    public void applyInvariantForce(Vector3d force) {
        accumulatedForce.add(force);
    }
    
    @Override
    public void applyInvariantTorque(Vector3d torque) {
        accumulatedTorque.add(torque);
    }
    
    @Override
    public void applyRotDependentForce(Vector3d force) {
        // Transform ship-space force to world-space, then accumulate
        // This ensures continuous motion in world space regardless of vehicle rotation
        Vector3d worldForce = transform.transformShipToWorld(force);
        accumulatedForce.add(worldForce);
    }
    
    @Override
    public void applyRotDependentTorque(Vector3d torque) {
        // Transform ship-space torque to world-space, then accumulate
        Vector3d worldTorque = transform.transformShipToWorld(torque);
        accumulatedTorque.add(worldTorque);
    }
    
    @Override
    public void applyInvariantForceToPos(Vector3d force, Vector3d pos) {
        accumulatedForce.add(force);
        // pos is used as the lever arm as given, so it must already be relative to the centre of
        // mass.
        Vector3d rCrossF = new Vector3d(pos).cross(force);
        accumulatedTorque.add(rCrossF);
    }
    
    @Override
    public void applyRotDepForceToPos(Vector3d force, Vector3d pos) {
        // Rotate ship-space force and lever arm to world space, then accumulate
        applyInvariantForceToPos(transform.transformShipToWorld(force), transform.transformShipToWorld(pos));
    }
    
    /**
     * Get transform
     */
    public VehicleTransform getTransform() {
        return transform;
    }
    
    /**
     * Get accumulated forces (for debugging)
     */
    public Vector3d getAccumulatedForce() {
        return new Vector3d(accumulatedForce);
    }
    
    public Vector3d getAccumulatedTorque() {
        return new Vector3d(accumulatedTorque);
    }
    
    public double getMass() {
        return mass;
    }
    
    public InertiaTensor getInertia() {
        return inertia;
    }
}
