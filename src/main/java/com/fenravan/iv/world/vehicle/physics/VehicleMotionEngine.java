package com.fenravan.iv.world.vehicle.physics;

import com.fenravan.iv.world.vehicle.data.VehicleData;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import org.joml.Vector3d;

/**
 * The motion engine a server vehicle drives its rigid body with: the V3 physics engine, its brake
 * force, and the block-count mass rule that assembly and block edits share with it.
 */
public class VehicleMotionEngine extends VehiclePhysicsEngineV3 {
    public VehicleMotionEngine(VehicleData vehicleData, VehicleTransform transform) {
        super(vehicleData, transform);
    }

    /** One step; with the brake on, a force against the horizontal motion is applied with the others. */
    public void update(double deltaTime, Vector3d playerInput, double availableThrust, boolean brake) {
        if (brake) getAdapter().applyInvariantForce(VehicleControlForces.brakingForce(getTransform().getVelocity(), getRigidBody().getMass(), deltaTime));
        update(deltaTime, playerInput, availableThrust);
    }

    /** 50 kg per block, at least 1 kg so the rigid body's inverse mass stays finite. */
    public static double massForBlockCount(int blockCount) {
        return Math.max(blockCount * MASS_PER_BLOCK, 1.0);
    }
}
