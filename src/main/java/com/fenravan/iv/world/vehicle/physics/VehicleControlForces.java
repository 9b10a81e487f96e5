/*
 * Converts steering, vertical and throttle input into a world-space force, a world-space torque
 * and an energy rate, using fixed per-engine thrust and torque figures limited by a thrust cap,
 * and separately computes a horizontal braking force. Invalid arguments produce zero vectors
 * rather than exceptions.
 */
package com.fenravan.iv.world.vehicle.physics;

import com.fenravan.iv.world.vehicle.EngineType;
import com.fenravan.iv.world.vehicle.transform.VehicleTransform;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Turns control inputs and engine tuning into a world-space force and torque. */
final class VehicleControlForces {
    private record Tuning(double thrust, double steeringTorque) {}
    record Sample(Vector3d worldForce, Vector3d worldTorque, double energyPerSecond) {}
    private VehicleControlForces() {}

    /**
     * Force opposing the horizontal velocity, with an exponential 8/s response
     * over a step of at most 0.05 seconds. Vertical motion is left untouched.
     */
    static Vector3d brakingForce(Vector3dc velocity, double mass, double delta) {
        if (velocity == null || !Double.isFinite(mass) || mass <= 0.0
                || !Double.isFinite(delta) || delta <= 0.0) return new Vector3d();
        Vector3d horizontal = VehicleRigidBodyV2.boundedVector(velocity, 50.0);
        horizontal.y = 0.0;
        if (horizontal.lengthSquared() == 0.0) return new Vector3d();
        // With delta 0.05, opposition is 0.4 and expm1(-0.4) is about -0.33, so the force removes
        // about a third of horizontal velocity over the step; longer steps keep the 0.4 ceiling
        // but divide by the real delta.
        double opposition = 8.0 * Math.min(delta, 0.05);
        double frameRetention = Math.expm1(-opposition);
        return horizontal.mul(mass * frameRetention / delta);
    }

    static Sample evaluate(EngineType type, VehicleTransform pose, Vector3dc input, double thrustCap, boolean hasBalloons) {
        if (!Double.isFinite(thrustCap) || thrustCap <= 0.0 || input == null)
            return new Sample(new Vector3d(), new Vector3d(), 0.0);
        // A null type uses car tuning, and since the branches below compare the raw type, it also
        // behaves like a car there.
        Tuning tuning = switch (type == null ? EngineType.CAR : type) {
            case CAR -> new Tuning(8000, 15000);
            case SHIP -> new Tuning(25000, 60000);
            case PLANE -> new Tuning(15000, 35000);
            case SUBMARINE -> new Tuning(5000, 8000);
        };
        double thrust = Math.min(tuning.thrust, thrustCap);
        // Steering torque shrinks with the thrust cap: a car capped at 4000 gets 15000 × 4000 /
        // 8000 = 7500.
        double steeringBudget = tuning.steeringTorque * thrust / tuning.thrust;
        double steering = axis(input.x()), vertical = axis(input.y()), throttle = axis(input.z());
        // Throttle acts along the vehicle's axis; vertical lift is applied along world Y.
        Vector3d force = pose.transformShipToWorld(new Vector3d(0, 0, -throttle * thrust));
        Vector3d localTorque = new Vector3d(0, steering * steeringBudget, 0);
        // Vertical input pitches a plane at half the steering budget, lifts a submarine at 0.6 of
        // thrust, lifts a balloon-equipped vehicle at 0.5, and otherwise does nothing.
        if (type == EngineType.PLANE) localTorque.x = vertical * steeringBudget * 0.5;
        else if (type == EngineType.SUBMARINE) force.y += vertical * thrust * 0.6;
        else if (hasBalloons) force.y += vertical * thrust * 0.5;
        force = VehicleRigidBodyV2.boundedVector(force, thrust);
        // For example, a car at full throttle and full steering gives 8000 / 25 + 15000 / 50 =
        // 620.
        double power = force.length() / 25.0 + (Math.abs(localTorque.x) + Math.abs(localTorque.y)) / 50.0;
        return new Sample(force, pose.transformShipToWorld(localTorque), power);
    }
    private static double axis(double value) {
        // Inputs within ±0.01 and non-finite values count as zero; the rest are clamped to [-1,
        // 1].
        if (!Double.isFinite(value) || Math.abs(value) <= 0.01) return 0.0;
        return Math.max(-1.0, Math.min(1.0, value));
    }
}
