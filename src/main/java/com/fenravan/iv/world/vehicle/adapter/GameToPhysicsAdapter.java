package com.fenravan.iv.world.vehicle.adapter;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.joml.Vector3d;

/**
 * Adapts game forces and torques to the physics system.
 * Thread-safe queue of forces/torques to be processed by the physics engine.
 */
public class GameToPhysicsAdapter {
    
    /**
     * Callback interface for processing forces in the physics engine.
     */
    public interface ForceProcessor {
        /**
         * Implementations receive vectors the adapter already owns, and nothing reads them after
         * the call returns.
         */
        void applyInvariantForce(Vector3d force);
        void applyInvariantTorque(Vector3d torque);
        void applyRotDependentForce(Vector3d force);
        void applyRotDependentTorque(Vector3d torque);
        void applyInvariantForceToPos(Vector3d force, Vector3d localPos);
        void applyRotDepForceToPos(Vector3d force, Vector3d localPos);
    }
    
    // Thread-safe queues for forces from game side
    private final ConcurrentLinkedQueue<Vector3d> invariantForces = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Vector3d> invariantTorques = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Vector3d> rotDependentForces = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<Vector3d> rotDependentTorques = new ConcurrentLinkedQueue<>();
    
    // Force applications at positions
    private final ConcurrentLinkedQueue<ForceAtPosition> invariantPosForces = new ConcurrentLinkedQueue<>();
    private final ConcurrentLinkedQueue<ForceAtPosition> rotDepPosForces = new ConcurrentLinkedQueue<>();
    
    public GameToPhysicsAdapter() {
    }
    
    /**
     * Apply a rotation-invariant force (like gravity).
     * This force ignores ship rotation, always acting in world space.
     */
    public void applyInvariantForce(Vector3d force) {
        // Queues a copy, so a caller may reuse or mutate its vector after the call without
        // changing what the physics side later receives.
        invariantForces.add(new Vector3d(force));
    }
    
    /**
     * Apply a rotation-invariant torque.
     * This torque ignores ship rotation, always acting in world space.
     */
    public void applyInvariantTorque(Vector3d torque) {
        invariantTorques.add(new Vector3d(torque));
    }
    
    /**
     * Apply a rotation-dependent force.
     * This force acts in ship-local coordinates.
     */
    public void applyRotDependentForce(Vector3d force) {
        rotDependentForces.add(new Vector3d(force));
    }
    
    /**
     * Apply a rotation-dependent torque.
     * This torque acts in ship-local coordinates.
     */
    public void applyRotDependentTorque(Vector3d torque) {
        rotDependentTorques.add(new Vector3d(torque));
    }
    
    /**
     * Apply force at a specific position in world space.
     */
    public void applyInvariantForceToPos(Vector3d force, Vector3d posInWorld) {
        // ForceAtPosition copies both vectors, so the caller keeps ownership of its arguments.
        invariantPosForces.add(new ForceAtPosition(force, posInWorld));
    }
    
    /**
     * Apply force at a specific position in ship-local space.
     */
    public void applyRotDepForceToPos(Vector3d force, Vector3d posInShip) {
        rotDepPosForces.add(new ForceAtPosition(force, posInShip));
    }
    
    /**
     * Process all queued forces/torques.
     * @param forceProcessor Callback to apply forces in the physics engine
     */
    public void processForces(ForceProcessor forceProcessor) {
        // Process invariant forces (world space)
        Vector3d force;
        // Each queue is drained with poll until empty, so items added by another thread during the
        // drain are applied in this pass or the next, never lost or applied twice.
        while ((force = invariantForces.poll()) != null) {
            forceProcessor.applyInvariantForce(force);
        }
        
        // Process invariant torques (world space)
        Vector3d torque;
        while ((torque = invariantTorques.poll()) != null) {
            forceProcessor.applyInvariantTorque(torque);
        }
        
        // Process forces at positions (world space)
        ForceAtPosition posForce;
        // Fixed order per pass: all world-space items (forces, torques, positioned forces) before
        // any ship-space item; within one queue, items keep their insertion order.
        while ((posForce = invariantPosForces.poll()) != null) {
            forceProcessor.applyInvariantForceToPos(posForce.force, posForce.position);
        }
        
        // Process rotation-dependent forces (ship space)
        while ((force = rotDependentForces.poll()) != null) {
            forceProcessor.applyRotDependentForce(force);
        }
        
        while ((torque = rotDependentTorques.poll()) != null) {
            forceProcessor.applyRotDependentTorque(torque);
        }
        
        // Process forces at positions (ship space)
        while ((posForce = rotDepPosForces.poll()) != null) {
            forceProcessor.applyRotDepForceToPos(posForce.force, posForce.position);
        }
    }
    
    /**
     * Helper class for forces at specific positions.
     */
    public static class ForceAtPosition {
        public final Vector3d force;
        public final Vector3d position;
        
        /**
         * Defensive copies make the instance independent of the caller's vectors; the fields are
         * final, but the vectors they hold stay mutable.
         */
        public ForceAtPosition(Vector3d force, Vector3d position) {
            this.force = new Vector3d(force);
            this.position = new Vector3d(position);
        }
    }
}
