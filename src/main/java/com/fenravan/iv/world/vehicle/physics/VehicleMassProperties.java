/*
 * Models a vehicle as a solid box, clamping raw mass and dimensions into fixed ranges and deriving
 * diagonal moments, frontal area, and per-axis angular momentum and acceleration from them.
 * Non-finite inputs fall back to the minimum of 1.0.
 */
package com.fenravan.iv.world.vehicle.physics;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Immutable rigid-inertia snapshot with defensive mathematical bounds. */
public final class VehicleMassProperties {
    private final double mass;
    private final double width, height, length;
    private final Vector3d moments;

    public VehicleMassProperties(double rawMass, Vector3dc rawDimensions) {
        mass = bounded(rawMass, 1.0, 1.0e12);
        width = bounded(rawDimensions == null ? 1.0 : rawDimensions.x(), 1.0, 60_000_000.0);
        height = bounded(rawDimensions == null ? 1.0 : rawDimensions.y(), 1.0, 60_000_000.0);
        length = bounded(rawDimensions == null ? 1.0 : rawDimensions.z(), 1.0, 60_000_000.0);
        // For example, mass 12 with sides 1 × 2 × 3 gives moments (13, 10, 5).
        moments = new Vector3d(height * height + length * length,
                width * width + length * length,
                width * width + height * height).mul(mass / 12.0);
    }

    public double mass() { return mass; }
    public Vector3d dimensions() { return new Vector3d(width, height, length); }
    public Vector3d moments() { return new Vector3d(moments); }
    public double frontalArea() { return width * height; }
    public Vector3d angularMomentum(Vector3dc angularVelocity) { return new Vector3d(angularVelocity).mul(moments); }
    /**
     * Mass and every side are at least 1, so each moment is at least 1/6 and this division never
     * divides by zero.
     */
    public Vector3d angularAcceleration(Vector3dc torque) { return new Vector3d(torque).div(moments); }

    private static double bounded(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) return minimum;
        return Math.max(minimum, Math.min(maximum, value));
    }
}
