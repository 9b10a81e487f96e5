package com.fenravan.iv.world.vehicle.transform;

import org.joml.Matrix3d;
import org.joml.Matrix3dc;
import org.joml.Matrix4d;
import org.joml.Matrix4dc;
import org.joml.Quaterniond;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * All state is guarded by this monitor; setters ignore null or non-finite input and keep the old
 * value, and getters return copies.
 */
public class VehicleTransform {

    private final Vector3d position = new Vector3d();   // subspace origin in world coordinates
    private final Quaterniond rotation = new Quaterniond();
    private final Vector3d velocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private final Vector3d centerCoord = new Vector3d();  // rotation center in subspace coordinates

    public VehicleTransform(Vector3d position) {
        setPosition(position);
    }

    public VehicleTransform(Vector3d position, Vector3d eulerAngles) {
        this(position);
        setRotationFromEuler(eulerAngles);
    }

    /**
     * Velocity and angular velocity start at zero here.
     */
    public VehicleTransform(Vector3dc position, Quaterniondc rotation, Vector3dc localOrigin) {
        copyFinite(position, this.position);
        this.rotation.set(unitRotation(rotation));
        copyFinite(localOrigin, this.centerCoord);
    }

    public VehicleTransform(VehicleTransform other) {
        // Locks the source so the copied fields come from one consistent state.
        synchronized (other) {
            copyFinite(other.position, this.position);
            this.rotation.set(unitRotation(other.rotation));
            copyFinite(other.velocity, this.velocity);
            copyFinite(other.angularVelocity, this.angularVelocity);
            copyFinite(other.centerCoord, this.centerCoord);
        }
    }

    /**
     * Readers take a snapshot so a multi-step conversion uses one pose even if setters run
     * meanwhile.
     */
    public synchronized VehicleTransform snapshot() {
        return new VehicleTransform(this);
    }

    public synchronized void setState(
            Vector3dc position,
            Quaterniondc rotation,
            Vector3dc velocity,
            Vector3dc angularVelocity) {
        copyFinite(position, this.position);
        this.rotation.set(unitRotation(rotation));
        copyFinite(velocity, this.velocity);
        copyFinite(angularVelocity, this.angularVelocity);
    }

    public synchronized void setPosition(Vector3d position) {
        copyFinite(position, this.position);
    }

    public synchronized void setRotation(Quaterniond rotation) {
        this.rotation.set(unitRotation(rotation));
    }

    public synchronized void setRotationFromEuler(Vector3d eulerAngles) {
        if (finite(eulerAngles)) {
            // Components are pitch/yaw/roll (x/y/z), applied in yaw-pitch-roll order.
            rotation.rotationYXZ(eulerAngles.y, eulerAngles.x, eulerAngles.z).normalize();
        }
    }

    public synchronized void setVelocity(Vector3d velocity) {
        copyFinite(velocity, this.velocity);
    }

    public synchronized void setAngularVelocity(Vector3d angularVelocity) {
        copyFinite(angularVelocity, this.angularVelocity);
    }

    public synchronized void setCenterCoord(Vector3dc centerCoord) {
        copyFinite(centerCoord, this.centerCoord);
    }

    public synchronized void updatePosition(double deltaTime) {
        if (Double.isFinite(deltaTime) && deltaTime > 0.0) {
            // A zero, negative or non-finite step is a no-op. Reads and writes go through copies,
            // so velocity is never changed.
            setPosition(getPosition().fma(deltaTime, getVelocity()));
        }
    }

    public synchronized void updateRotation(double deltaTime) {
        if (!Double.isFinite(deltaTime) || deltaTime <= 0.0) {
            return;
        }
        Vector3d angularVelocity = getAngularVelocity();
        // Nested hypot avoids overflow when squaring large components.
        double speed = Math.hypot(Math.hypot(angularVelocity.x, angularVelocity.y), angularVelocity.z);
        double angle = speed * deltaTime;
        // A zero spin has no axis to divide by, so rotation stays as is.
        if (speed <= 0.0 || !Double.isFinite(angle)) {
            return;
        }
        Vector3d axis = angularVelocity.div(speed);
        Quaterniond spin = new Quaterniond().rotationAxis(angle, axis.x, axis.y, axis.z);
        // The spin is premultiplied, so the axis is taken in world space.
        rotation.set(unitRotation(spin.mul(getRotation())));
    }

    public synchronized Matrix4dc getSubspaceToGlobal() {
        return getTransformationMatrix();
    }

    public synchronized Matrix4dc getGlobalToSubspace() {
        Vector3d subspaceOrigin = getPosition();
        Vector3d centerCoord = new Vector3d(getCenterCoord());
        // This is the inverse of getTransformationMatrix: world minus position, rotated back, plus
        // the center.
        return new Matrix4d()
                .translation(centerCoord)
                .rotate(getRotation().conjugate())
                .translate(-subspaceOrigin.x, -subspaceOrigin.y, -subspaceOrigin.z);
    }

    public synchronized Vector3dc getCenterCoord() {
        return finiteCopy(centerCoord);
    }

    public synchronized Matrix3dc createRotationMatrix() {
        return new Matrix3d().rotation(getRotation());
    }

    public synchronized Quaterniondc getRotationQuaternion() {
        return getRotation();
    }

    public synchronized Vector3d getEulerAngles() {
        Quaterniond q = getRotation();
        Vector3d forward = q.transform(new Vector3d(1, 0, 0));
        Vector3d up = q.transform(new Vector3d(0, 1, 0));
        Vector3d rightDirection = q.transform(new Vector3d(0, 0, 1));

        // Clamped because rounding can push the component just past ±1, where asin gives NaN.
        double pitch = Math.asin(Math.max(-1.0, Math.min(1.0, -rightDirection.y)));
        double yaw;
        double roll;
        // Near gimbal lock yaw and roll are not separable, so all the turn goes into yaw and roll
        // is 0.
        if (Math.hypot(rightDirection.x, rightDirection.z) < 1e-10) {
            yaw = Math.atan2(-forward.z, forward.x);
            roll = 0.0;
        } else {
            yaw = Math.atan2(rightDirection.x, rightDirection.z);
            roll = Math.atan2(forward.y, up.y);
        }
        return new Vector3d(pitch, yaw, roll);
    }

    public synchronized Vector3d transformShipToWorld(Vector3d shipVector) {
        Quaterniond q = getRotation();
        return q.transform(new Vector3d(shipVector));
    }

    public synchronized Vector3d transformWorldToShip(Vector3d worldVector) {
        Quaterniond q = getRotation();
        // For a unit quaternion the conjugate is the inverse; getRotation returns a copy, so
        // conjugating does not alter state.
        return q.conjugate().transform(new Vector3d(worldVector));
    }

    public synchronized Vector3d transformPositionShipToWorld(Vector3d shipPos) {
        Vector3dc centerCoord = getCenterCoord();
        // Ship positions are relative to the center before rotation; a ship point at the center
        // lands exactly on the world position.
        Vector3d relative = new Vector3d(shipPos).sub(centerCoord);
        Vector3d worldPos = getRotation().transform(relative);
        return worldPos.add(getPosition());
    }

    public synchronized Vector3d transformPositionWorldToShip(Vector3d worldPos) {
        Vector3d relative = new Vector3d(worldPos).sub(getPosition());
        Quaterniond qInv = getRotation().conjugate();
        Vector3d shipPos = qInv.transform(relative);
        return shipPos.add(getCenterCoord());
    }

    /**
     * @deprecated Use {@link #transformPositionShipToWorld(Vector3d)}.
     */
    @Deprecated
    public Vector3d positionShipToWorld(Vector3d shipPos) {
        // Locking happens in the called method, so this wrapper needs no synchronized.
        return transformPositionShipToWorld(shipPos);
    }

    /**
     * @deprecated Use {@link #transformPositionWorldToShip(Vector3d)}.
     */
    @Deprecated
    public Vector3d positionWorldToShip(Vector3d worldPos) {
        return transformPositionWorldToShip(worldPos);
    }

    public synchronized Matrix4d getRotationMatrix() {
        return new Matrix4d().rotation(getRotation());
    }

    public synchronized Matrix4d getTransformationMatrix() {
        Vector3d centerCoord = new Vector3d(getCenterCoord());
        return new Matrix4d()
                .translation(getPosition())
                .rotate(getRotation())
                .translate(-centerCoord.x, -centerCoord.y, -centerCoord.z);
    }

    public synchronized Vector3d getPosition() {
        return finiteCopy(position);
    }

    public synchronized Quaterniond getRotation() {
        return unitRotation(rotation);
    }

    public synchronized Vector3d getVelocity() {
        return finiteCopy(velocity);
    }

    public synchronized Vector3d getAngularVelocity() {
        return finiteCopy(angularVelocity);
    }

    /**
     * Reads bypass the internal monitor. Prefer {@link #getPosition()}
     * unless this reference is guarded by the same monitor.
     */
    public Vector3d getPositionDirect() {
        // Returns live state; writes through it skip the finite checks.
        return position;
    }

    /**
     * Reads bypass the internal monitor and expose mutable JOML state.
     */
    public Quaterniond getRotationDirect() {
        return rotation;
    }

    /**
     * Reads bypass the internal monitor. Prefer {@link #getVelocity()}
     * unless this reference is guarded by the same monitor.
     */
    public Vector3d getVelocityDirect() {
        return velocity;
    }

    /**
     * Reads bypass the internal monitor. Prefer
     * {@link #getAngularVelocity()} unless this reference is guarded
     * by the same monitor.
     */
    public Vector3d getAngularVelocityDirect() {
        return angularVelocity;
    }

    /**
     * These lock through transformShipToWorld, so the methods themselves need no synchronized.
     */
    public Vector3d getForwardVector() {
        return transformShipToWorld(new Vector3d(0, 0, -1));
    }
    public Vector3d getUpVector() {
        return transformShipToWorld(new Vector3d(0, 1, 0));
    }
    public Vector3d getRightVector() {
        return transformShipToWorld(new Vector3d(1, 0, 0));
    }

    private static boolean finite(Vector3dc vector) {
        return vector != null
                && Double.isFinite(vector.x())
                && Double.isFinite(vector.y())
                && Double.isFinite(vector.z());
    }

    private static void copyFinite(Vector3dc source, Vector3d target) {
        if (finite(source)) {
            target.set(source);
        }
    }

    private static Vector3d finiteCopy(Vector3dc source) {
        return finite(source) ? new Vector3d(source) : new Vector3d();
    }

    // Rescales by the largest component before normalizing; null, zero or
    // non-finite input falls back to the identity rotation.
    private static Quaterniond unitRotation(Quaterniondc source) {
        if (source == null) {
            return new Quaterniond();
        }
        double maxAbs = Math.max(
                Math.max(Math.abs(source.x()), Math.abs(source.y())),
                Math.max(Math.abs(source.z()), Math.abs(source.w())));
        // Dividing by the largest component first keeps normalize from overflowing or underflowing
        // on huge or tiny values.
        if (!Double.isFinite(maxAbs) || maxAbs == 0.0) {
            return new Quaterniond();
        }
        return new Quaterniond(
                source.x() / maxAbs,
                source.y() / maxAbs,
                source.z() / maxAbs,
                source.w() / maxAbs).normalize();
    }

    @Override
    public synchronized String toString() {
        return "VehicleTransform{" +
                "position=" + getPosition() +
                ", rotation=" + getRotation() +
                ", velocity=" + getVelocity() +
                ", localOrigin=" + getCenterCoord() +
                '}';
    }
}
