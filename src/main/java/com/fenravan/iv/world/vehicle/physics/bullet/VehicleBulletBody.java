package com.fenravan.iv.world.vehicle.physics.bullet;

import com.jme3.bullet.PhysicsSpace;
import com.jme3.bullet.collision.shapes.CollisionShape;
import com.jme3.bullet.objects.PhysicsRigidBody;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector3f;
import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.data.VehicleObjectServer;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a vehicle's physics body in Bullet Physics.
 *
 * <p>This class wraps a PhysicsRigidBody and provides synchronization
 * between the physics simulation and the vehicle system.
 *
 * <p><b>Features:</b>
 * <ul>
 *   <li>Sync between vehicle transform and physics body</li>
 *   <li>Force/torque application</li>
 *   <li>Configurable damping and friction</li>
 *   <li>Mass calculation based on block structure</li>
 * </ul>
 */
public class VehicleBulletBody {
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-VehicleBulletBody");

    // Physics constants
    private static final float DEFAULT_MASS = 1000.0f; // 1000 kg base mass
    /**
     * Mass stays at the 1000 kg base until a vehicle has more than 20 blocks; 30 blocks give 1500
     * kg.
     */
    private static final float MASS_PER_BLOCK = 50.0f; // 50 kg per block
    private static final float LINEAR_DAMPING = 0.7f; // Air resistance (slow down over time)
    private static final float ANGULAR_DAMPING = 0.8f; // Rotational resistance
    private static final float FRICTION = 0.8f; // Ground friction
    private static final float RESTITUTION = 0.1f; // Bounciness (low for vehicles)

    private final VehicleObjectServer vehicle;
    private final PhysicsRigidBody rigidBody;
    private final PhysicsSpace physicsSpace;
    /**
     * Guards every force and velocity setter, so calls after removal are ignored rather than
     * reaching a body outside any space.
     */
    private boolean inSpace = false;
    /**
     * Never read or written in the code shown.
     */
    private boolean dirty = false;

    // Reusable vectors to reduce allocations
    private final Vector3f tempPosition = new Vector3f();
    private final Quaternion tempRotation = new Quaternion();
    private final Vector3f tempVelocity = new Vector3f();
    private final Vector3f tempAngularVelocity = new Vector3f();

    /**
     * Creates a new vehicle physics body.
     *
     * @param vehicle The vehicle this body represents
     * @param shape The collision shape
     * @param space The physics space to add the body to
     */
    public VehicleBulletBody(VehicleObjectServer vehicle, CollisionShape shape, PhysicsSpace space) {
        this.vehicle = vehicle;
        this.physicsSpace = space;

        // Calculate mass based on vehicle size
        float mass = calculateMass();

        // Create rigid body
        this.rigidBody = new PhysicsRigidBody(shape, mass);

        // Configure physics properties
        rigidBody.setLinearDamping(LINEAR_DAMPING);
        rigidBody.setAngularDamping(ANGULAR_DAMPING);
        rigidBody.setFriction(FRICTION);
        rigidBody.setRestitution(RESTITUTION);

        // Sync initial position from vehicle
        syncFromVehicle();

        // Add to physics space
        space.addCollisionObject(rigidBody);
        inSpace = true;

        LOGGER.debug("Created VehicleBulletBody for {} (mass: {} kg)", vehicle.getData().getId(), mass);
    }

    /**
     * Calculates vehicle mass based on block count.
     */
    private float calculateMass() {
        VehicleData data = vehicle.getData();
        if (data.getBlockStructure() != null && !data.getBlockStructure().isEmpty()) {
            int blockCount = data.getBlockStructure().size();
            // Block count includes any air entries in the structure.
            return Math.max(DEFAULT_MASS, blockCount * MASS_PER_BLOCK);
        }
        return DEFAULT_MASS;
    }

    /**
     * Syncs position and rotation from vehicle to physics body.
     *
     * <p>This is called on initialization to set the starting state.
     */
    public void syncFromVehicle() {
        VehicleTransform transform = vehicle.getData().getTransform();

        // Get position from transform
        Vector3d pos = transform.getPosition();
        Quaterniond rot = transform.getRotation();

        // Set physics body state
        tempPosition.set((float) pos.x, (float) pos.y, (float) pos.z);
        rigidBody.setPhysicsLocation(tempPosition);

        // jME's Quaternion.set takes x, y, z, w in the same order as JOML's fields.
        tempRotation.set((float) rot.x, (float) rot.y, (float) rot.z, (float) rot.w);
        rigidBody.setPhysicsRotation(tempRotation);

        // Set velocities if available
        Vector3d linVel = transform.getVelocity();
        Vector3d angVel = transform.getAngularVelocity();

        // Null velocities leave the rigid body's own velocity untouched.
        if (linVel != null) {
            tempVelocity.set((float) linVel.x, (float) linVel.y, (float) linVel.z);
            rigidBody.setLinearVelocity(tempVelocity);
        }

        if (angVel != null) {
            tempAngularVelocity.set((float) angVel.x, (float) angVel.y, (float) angVel.z);
            rigidBody.setAngularVelocity(tempAngularVelocity);
        }
    }

    // Debug logging state - shared by all bodies, logs at most once per interval
    private static long lastSyncLogTime = 0;
    private static final long SYNC_LOG_INTERVAL_MS = 5000; // Log every 5 seconds

    /**
     * Syncs position and rotation from physics body to vehicle.
     *
     * <p>This is called after each physics step to update the vehicle's state.
     */
    public void syncToVehicle() {
        // A removed body stops writing to its vehicle, so the vehicle keeps its last physics pose.
        if (!inSpace) {
            return;
        }

        VehicleTransform transform = vehicle.getData().getTransform();

        // Get position and rotation from physics body
        rigidBody.getPhysicsLocation(tempPosition);

        // DEBUG: Log position sync periodically (not every tick to avoid spam)
        long now = System.currentTimeMillis();
        if (now - lastSyncLogTime > SYNC_LOG_INTERVAL_MS) {
            lastSyncLogTime = now;
            Vector3dc centerCoord = transform.getCenterCoord();
            LOGGER.info("[BULLET SYNC] Physics pos=({},{},{}), centerCoord=({},{},{})",
                String.format("%.2f", tempPosition.x), String.format("%.2f", tempPosition.y), String.format("%.2f", tempPosition.z),
                String.format("%.2f", centerCoord.x()), String.format("%.2f", centerCoord.y()), String.format("%.2f", centerCoord.z()));
            LOGGER.info("[BULLET SYNC] position - centerCoord = ({},{},{})",
                String.format("%.2f", tempPosition.x - centerCoord.x()),
                String.format("%.2f", tempPosition.y - centerCoord.y()),
                String.format("%.2f", tempPosition.z - centerCoord.z()));
        }

        // Fresh JOML objects are handed to the transform, since the temp vectors are reused on the
        // next call.
        transform.setPosition(new Vector3d(tempPosition.x, tempPosition.y, tempPosition.z));

        rigidBody.getPhysicsRotation(tempRotation);
        transform.setRotation(new Quaterniond(
            tempRotation.getX(),
            tempRotation.getY(),
            tempRotation.getZ(),
            tempRotation.getW()
        ));

        // Get velocities
        rigidBody.getLinearVelocity(tempVelocity);
        transform.setVelocity(new Vector3d(tempVelocity.x, tempVelocity.y, tempVelocity.z));

        rigidBody.getAngularVelocity(tempAngularVelocity);
        transform.setAngularVelocity(new Vector3d(tempAngularVelocity.x, tempAngularVelocity.y, tempAngularVelocity.z));
    }

    /**
     * Applies a force to the vehicle.
     *
     * @param force The force vector in Newtons
     */
    public void applyForce(Vector3f force) {
        if (inSpace) {
            rigidBody.applyCentralForce(force);
        }
    }

    /**
     * Applies a force at a position relative to the center of mass.
     *
     * <p>This creates both linear and rotational acceleration.
     *
     * @param force The force vector in Newtons
     * @param position The application point relative to the center of mass
     */
    public void applyForce(Vector3f force, Vector3f position) {
        if (inSpace) {
            rigidBody.applyForce(force, position);
        }
    }

    /**
     * Applies a torque (rotational force) to the vehicle.
     *
     * @param torque The torque vector in Newton-meters
     */
    public void applyTorque(Vector3f torque) {
        if (inSpace) {
            rigidBody.applyTorque(torque);
        }
    }

    /**
     * Applies an impulse to the vehicle.
     *
     * <p>Impulses cause instant velocity changes.
     *
     * @param impulse The impulse vector in Newton-seconds
     */
    public void applyImpulse(Vector3f impulse) {
        if (inSpace) {
            rigidBody.applyCentralImpulse(impulse);
        }
    }

    /**
     * Applies an impulse at a position relative to the center of mass.
     *
     * @param impulse The impulse vector
     * @param position The application point relative to the center of mass
     */
    public void applyImpulse(Vector3f impulse, Vector3f position) {
        if (inSpace) {
            rigidBody.applyImpulse(impulse, position);
        }
    }

    /**
     * Applies a torque impulse (rotational velocity change).
     *
     * @param torqueImpulse The torque impulse
     */
    public void applyTorqueImpulse(Vector3f torqueImpulse) {
        if (inSpace) {
            rigidBody.applyTorqueImpulse(torqueImpulse);
        }
    }

    /**
     * Sets the linear velocity directly.
     *
     * @param velocity The new velocity in m/s
     */
    public void setLinearVelocity(Vector3f velocity) {
        if (inSpace) {
            rigidBody.setLinearVelocity(velocity);
        }
    }

    /**
     * Sets the angular velocity directly.
     *
     * @param velocity The new angular velocity
     */
    public void setAngularVelocity(Vector3f velocity) {
        if (inSpace) {
            rigidBody.setAngularVelocity(velocity);
        }
    }

    /**
     * Gets the current linear velocity.
     *
     * @return The velocity in m/s
     */
    public Vector3f getLinearVelocity() {
        rigidBody.getLinearVelocity(tempVelocity);
        // Returns a copy so callers cannot mutate the reused temp vector.
        return new Vector3f(tempVelocity);
    }

    /**
     * Gets the current angular velocity.
     *
     * @return The angular velocity
     */
    public Vector3f getAngularVelocity() {
        rigidBody.getAngularVelocity(tempAngularVelocity);
        return new Vector3f(tempAngularVelocity);
    }

    /**
     * Gets the current physics body position.
     *
     * @return The position
     */
    public Vector3f getPosition() {
        rigidBody.getPhysicsLocation(tempPosition);
        return new Vector3f(tempPosition);
    }

    /**
     * Gets the current physics body rotation.
     *
     * @return The rotation quaternion
     */
    public Quaternion getRotation() {
        rigidBody.getPhysicsRotation(tempRotation);
        return new Quaternion(tempRotation);
    }

    /**
     * Updates the mass of this body.
     */
    public void setMass(float mass) {
        rigidBody.setMass(mass);
    }

    /**
     * Gets the current mass.
     */
    public float getMass() {
        return rigidBody.getMass();
    }

    /**
     * Enables or disables gravity for this body.
     */
    public void setGravityEnabled(boolean enabled) {
        if (enabled) {
            // Same value as the world gravity; the world's own setting is not consulted.
            rigidBody.setGravity(new Vector3f(0, -9.81f, 0));
        } else {
            rigidBody.setGravity(new Vector3f(0, 0, 0));
        }
    }

    /**
     * Sets whether this body is kinematic (not affected by forces).
     */
    public void setKinematic(boolean kinematic) {
        rigidBody.setKinematic(kinematic);
    }

    /**
     * Activates the body (wakes it from sleeping).
     */
    public void activate() {
        rigidBody.activate();
    }

    /**
     * Checks if the body is active (not sleeping).
     */
    public boolean isActive() {
        return rigidBody.isActive();
    }

    /**
     * Removes this body from the physics space.
     */
    public void removeFromSpace() {
        if (inSpace && physicsSpace != null) {
            // Cleared after removal, so a second call does nothing and the body cannot be removed
            // twice.
            physicsSpace.removeCollisionObject(rigidBody);
            inSpace = false;
        }
    }

    /**
     * Gets the underlying PhysicsRigidBody.
     */
    public PhysicsRigidBody getRigidBody() {
        return rigidBody;
    }

    /**
     * Gets the vehicle this body represents.
     */
    public VehicleObjectServer getVehicle() {
        return vehicle;
    }

    /**
     * Checks if this body is currently in a physics space.
     */
    public boolean isInSpace() {
        return inSpace;
    }
}
