/*
 * Holds mass, center of mass and inertia tensor as one immutable record swapped through a volatile
 * field, so a reader sees a consistent triple without locking. Setters are synchronized and
 * rebuild the record from the latest one, replacing one property at a time. Inputs are validated
 * and copied before publication, and getters hand out copies, so the stored vectors and matrices
 * are never exposed. The inverse tensor falls back to zero whenever it would be singular or
 * non-finite.
 */
package com.fenravan.iv.world.vehicle.physics;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Inertia properties published as immutable snapshots.
 */
public final class VehicleInertiaData {

    private record Properties(double mass, Vector3d center, Matrix3d tensor) {}
    private volatile Properties properties;

    public VehicleInertiaData() {
        // Zero mass and a zero tensor make the inverse zero, so torque produces no angular
        // acceleration until real values are set.
        this.properties = new Properties(0.0, new Vector3d(), new Matrix3d().zero());
    }

    public VehicleInertiaData(double mass, Vector3dc centerOfMass) {
        validateMass(mass);
        // Mass / 6 on the diagonal equals the moment of a unit cube, mass × (1 + 1) / 12.
        Properties computed = new Properties(mass, checkedCenter(centerOfMass), new Matrix3d().scaling(mass / 6.0));
        this.properties = computed;
    }

    public double getGameTickMass() { return properties.mass; }
    public Vector3dc getGameTickCenterOfMass() { return new Vector3d(properties.center); }
    public Matrix3dc getGameMoITensor() { return new Matrix3d(properties.tensor); }

    public synchronized void setGameTickMass(double mass) {
        // Synchronization keeps two setters from reading the same old record and losing each
        // other's change.
        validateMass(mass); Properties old = properties;
        properties = new Properties(mass, old.center, old.tensor);
    }

    public synchronized void setGameTickCenterOfMass(Vector3dc centerOfMass) {
        Properties old = properties;
        properties = new Properties(old.mass, checkedCenter(centerOfMass), old.tensor);
    }

    public synchronized void setGameMoITensor(Matrix3dc tensor) {
        Matrix3d copy = new Matrix3d(tensor);
        if (!copy.isFinite()) throw new IllegalArgumentException("Inertia tensor must be finite");
        Properties old = properties;
        properties = new Properties(old.mass, old.center, copy);
    }

    public synchronized void calculateFromBounds(int blockCount, double blockMass, Vector3dc center,
            int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
        if (blockCount < 0 || minX > maxX || minY > maxY || minZ > maxZ) throw new IllegalArgumentException("Invalid mass envelope");
        validateMass(blockMass);
        double mass = blockCount * blockMass; validateMass(mass);
        // Bounds are inclusive block indices, so minX 0 and maxX 2 give a width of 3; converting
        // to double first prevents int overflow on extreme ranges.
        double x = (double) maxX - minX + 1, y = (double) maxY - minY + 1, z = (double) maxZ - minZ + 1;
        Matrix3d tensor = new Matrix3d().zero();
        // Solid box moments: 10 blocks of mass 1 spanning 3 × 1 × 2 give m00 = 10 × (1 + 4) / 12 ≈
        // 4.17.
        tensor.m00(mass * (y * y + z * z) / 12.0);
        tensor.m11(mass * (x * x + z * z) / 12.0);
        tensor.m22(mass * (x * x + y * y) / 12.0);
        properties = new Properties(mass, checkedCenter(center), tensor);
    }

    /**
     * Returns a regular inverse or an empty tensor for singular configurations.
     */
    public Matrix3d getInverseMoITensor() {
        Properties snapshot = properties;
        double determinant = snapshot.tensor.determinant();
        // Zero mass, a non-finite determinant or one at or below 1e-12 is treated as singular.
        if (snapshot.mass == 0.0 || !Double.isFinite(determinant) || determinant <= 1.0e-12)
            return new Matrix3d().zero();
        Matrix3d inverse = new Matrix3d(snapshot.tensor).invert();
        // Inversion can still overflow for tiny but accepted determinants, hence the second
        // finiteness check.
        return inverse.isFinite() ? inverse : new Matrix3d().zero();
    }

    public Vector3d calculateAngularAcceleration(Vector3dc localTorque) {
        return getInverseMoITensor().transform(new Vector3d(localTorque));
    }

    private static void validateMass(double mass) {
        if (!Double.isFinite(mass) || mass < 0.0) throw new IllegalArgumentException("Mass must be finite and nonnegative");
    }
    private static Vector3d checkedCenter(Vector3dc center) {
        Vector3d copy = new Vector3d(center);
        if (!copy.isFinite()) throw new IllegalArgumentException("Mass center must be finite");
        return copy;
    }

    @Override
    public String toString() {
        Properties snapshot = properties;
        return "VehicleInertiaData[mass=" + snapshot.mass
                + ", center=" + snapshot.center + "]";
    }
}
