/*
 * Models rotational inertia as a diagonal tensor over the principal axes, using the solid-box
 * formula I = m/12·(a²+b²) for each axis with the other two side lengths. Ix, Iy and Iz are the
 * state. Each is raised to at least 0.001, and a Matrix3d is refreshed after every change, so the
 * per-axis divisions never divide by zero. Acceleration, energy and momentum are all computed axis
 * by axis from the same three values. Spheres and cylinders are built by turning them into
 * equivalent box sizes.
 */
package com.fenravan.iv.world.vehicle.physics;

import org.joml.Matrix3d;
import org.joml.Vector3d;

public class InertiaTensor {
    /**
     * Lower bound for each moment, and also for the mass estimate in recalculate.
     */
    private static final double MIN_INERTIA = 0.001;

    private double ix;
    private double iy;
    private double iz;

    private final Matrix3d matrix;

    public InertiaTensor(double mass) {
        // Default 20×10×10 box. With mass 1 this gives Ix = (100+100)/12 ≈ 16.7 and Iy = Iz =
        // (400+100)/12 ≈ 41.7.
        final double sizeX = 20.0;
        final double sizeY = 10.0;
        final double sizeZ = 10.0;

        ix = (1.0 / 12.0) * mass * (sizeY * sizeY + sizeZ * sizeZ);
        iy = (1.0 / 12.0) * mass * (sizeX * sizeX + sizeZ * sizeZ);
        iz = (1.0 / 12.0) * mass * (sizeX * sizeX + sizeY * sizeY);

        // A zero or negative mass gives moments of zero or below, which are raised to 0.001.
        enforceMinimumInertia();
        matrix = new Matrix3d();
        updateMatrix();
    }

    public InertiaTensor(double mass, double sizeX, double sizeY, double sizeZ) {
        ix = (1.0 / 12.0) * mass * (sizeY * sizeY + sizeZ * sizeZ);
        iy = (1.0 / 12.0) * mass * (sizeX * sizeX + sizeZ * sizeZ);
        iz = (1.0 / 12.0) * mass * (sizeX * sizeX + sizeY * sizeY);

        enforceMinimumInertia();
        matrix = new Matrix3d();
        updateMatrix();
    }

    /**
     * Off-diagonal terms stay zero, so there are no products of inertia.
     */
    protected void updateMatrix() {
        matrix.set(
                ix, 0, 0,
                0, iy, 0,
                0, 0, iz
        );
    }

    public Vector3d solveForAngularAcceleration(Vector3d torque) {
        // Torques shorter than 0.01 (squared length under 1e-4) give zero acceleration.
        if (torque.lengthSquared() < 1e-4) {
            return new Vector3d();
        }

        // For example, torque (10,0,0) with Ix ≈ 16.7 gives about 0.6 around X.
        return new Vector3d(
                torque.x / Math.max(ix, MIN_INERTIA),
                torque.y / Math.max(iy, MIN_INERTIA),
                torque.z / Math.max(iz, MIN_INERTIA)
        );
    }

    public double getRotationalEnergy(Vector3d angularVelocity) {
        // Sums ½·I·ω² over the three axes; for example, Ix ≈ 16.7 and ω = (2,0,0) give about 33.3.
        double energyX = 0.5 * ix * angularVelocity.x * angularVelocity.x;
        double energyY = 0.5 * iy * angularVelocity.y * angularVelocity.y;
        double energyZ = 0.5 * iz * angularVelocity.z * angularVelocity.z;

        return energyX + energyY + energyZ;
    }

    public Vector3d getAngularMomentum(Vector3d angularVelocity) {
        return new Vector3d(
                ix * angularVelocity.x,
                iy * angularVelocity.y,
                iz * angularVelocity.z
        );
    }

    public void recalculate(double mass) {
        // The current mass is inferred from Ix assuming Y and Z sizes of 10, as in the default
        // constructor. Default mass 1 gives Ix ≈ 16.7, an estimate of 1, and recalculate(2) then
        // doubles all three moments.
        double massEstimate = getMassEstimate();

        // Keeps the divisor positive when Ix sits at its floor.
        if (massEstimate < MIN_INERTIA) massEstimate = MIN_INERTIA;

        double scale = mass / massEstimate;
        ix *= scale;
        iy *= scale;
        iz *= scale;

        // Scaling by a zero mass drops every moment to 0.001.
        enforceMinimumInertia();
        updateMatrix();
    }

    private void enforceMinimumInertia() {
        ix = Math.max(ix, MIN_INERTIA);
        iy = Math.max(iy, MIN_INERTIA);
        iz = Math.max(iz, MIN_INERTIA);
    }

    private double getMassEstimate() {
        final double sizeY = 10.0;
        final double sizeZ = 10.0;

        // Inverts Ix = m/12·(Y²+Z²) for m.
        return (12.0 * ix) / (sizeY * sizeY + sizeZ * sizeZ);
    }

    public double getIx() { return ix; }
    public double getIy() { return iy; }
    public double getIz() { return iz; }

    public Matrix3d getMatrix() {
        // Returns a copy, so callers cannot change the internal matrix.
        return new Matrix3d(matrix);
    }

    public double[][] getAsArray() {
        return new double[][] {
                {ix, 0, 0},
                {0, iy, 0},
                {0, 0, iz}
        };
    }

    /**
     * Same division as solveForAngularAcceleration but with no small-input cutoff.
     */
    public Vector3d multiplyByInverseInertia(Vector3d vector) {
        return new Vector3d(
                vector.x / Math.max(ix, MIN_INERTIA),
                vector.y / Math.max(iy, MIN_INERTIA),
                vector.z / Math.max(iz, MIN_INERTIA)
        );
    }

    /**
     * These axes are fixed as Z forward, X right and Y up, and do not depend on the moments.
     */
    public Vector3d getForwardVector() {
        return new Vector3d(0, 0, 1);
    }

    public Vector3d getRightVector() {
        return new Vector3d(1, 0, 0);
    }

    public Vector3d getUpVector() {
        return new Vector3d(0, 1, 0);
    }

    public static InertiaTensor createBoxInertia(double mass, double width, double height, double length) {
        return new InertiaTensor(mass, width, height, length);
    }

    public static InertiaTensor createSphereInertia(double mass, double radius) {
        double momentOfInertia = (2.0 / 5.0) * mass * radius * radius;

        // Picks the cube edge whose box formula equals 2/5·m·r², i.e. s² = 6·(2/5)r², so s ≈
        // 1.55r; mass must be nonzero or this divides by zero.
        double sizeForI = Math.sqrt(6.0 * momentOfInertia / mass);

        return new InertiaTensor(mass, sizeForI, sizeForI, sizeForI);
    }

    public static InertiaTensor createCylinderInertia(double mass, double radius, double height) {
        // Treats the cylinder as its bounding box, 2r by height by 2r, with the height on Y.
        double equiv_2r = 2.0 * radius;
        return new InertiaTensor(mass, equiv_2r, height, equiv_2r);
    }

    @Override
    public String toString() {
        // Moments are shown to one decimal place.
        return String.format("InertiaTensor{Ix=%.1f, Iy=%.1f, Iz=%.1f}", ix, iy, iz);
    }
}
