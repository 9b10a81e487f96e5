package com.fenravan.iv.world.vehicle.transform;

import java.util.Objects;

import org.joml.Vector3d;
import org.joml.Vector3i;

public final class CoordinateTransformation {
    private final VehicleTransform transform;

    public CoordinateTransformation(VehicleTransform transform) {
        this.transform = Objects.requireNonNull(transform);
    }

    public Vector3d shipDirectionToWorld(Vector3d shipDirection) {
        return transform.snapshot().transformShipToWorld(new Vector3d(shipDirection));
    }

    public Vector3d worldDirectionToShip(Vector3d worldDirection) {
        return transform.snapshot().transformWorldToShip(new Vector3d(worldDirection));
    }

    public Vector3d shipPositionToWorld(Vector3d localPosition) {
        return transform.snapshot().transformPositionShipToWorld(new Vector3d(localPosition));
    }

    public Vector3d worldPositionToShip(Vector3d worldPosition) {
        return transform.snapshot().transformPositionWorldToShip(new Vector3d(worldPosition));
    }

    public Vector3i shipBlockToWorld(Vector3i localBlockPos) {
        // Block coordinates are mapped as points at their center, then floored, so a rotated
        // block lands in its own cell.
        return floor(shipPositionToWorld(new Vector3d(
                localBlockPos.x + 0.5,
                localBlockPos.y + 0.5,
                localBlockPos.z + 0.5)));
    }

    public Vector3i worldBlockToShip(Vector3i worldBlockPos) {
        return floor(worldPositionToShip(new Vector3d(
                worldBlockPos.x + 0.5,
                worldBlockPos.y + 0.5,
                worldBlockPos.z + 0.5)));
    }

    public Vector3d shipVelocityToWorld(Vector3d localVelocity) {
        // Velocities rotate like directions and take no translation.
        return shipDirectionToWorld(localVelocity);
    }

    public Vector3d worldVelocityToShip(Vector3d worldVelocity) {
        return worldDirectionToShip(worldVelocity);
    }

    public static int blockToChunk(int coord) {
        // floorDiv keeps negatives in the right chunk: -1 maps to chunk -1, not 0.
        return Math.floorDiv(coord, 16);
    }

    public static int chunkToBlockOrigin(int chunkCoord) {
        return chunkCoord * 16;
    }

    public double getChunkRadiusForClaimSize(int size) {
        // Size times sqrt(2) is the diagonal, in chunks; e.g. 32 gives about 2.83. Negative sizes
        // count as 0.
        return ((Math.max(0, size) * Math.sqrt(2)) / 16.0);
    }

    public double squaredDistance(Vector3d pos1, Vector3d pos2) {
        return pos1.distanceSquared(pos2);
    }

    public double distanceToRotatedBox(Vector3d point, Vector3d halfExtents) {
        VehicleTransform snapshot = transform.snapshot();
        // The point is taken into ship space and made relative to the rotation center, so the box
        // is centered there and axis-aligned in ship space.
        Vector3d localPoint = snapshot.transformPositionWorldToShip(new Vector3d(point))
                .sub(snapshot.getCenterCoord());
        // Negative half extents count as 0; a point inside the box gets distance 0 on each axis.
        double dx = Math.max(0, Math.abs(localPoint.x) - Math.max(0, halfExtents.x));
        double dy = Math.max(0, Math.abs(localPoint.y) - Math.max(0, halfExtents.y));
        double dz = Math.max(0, Math.abs(localPoint.z) - Math.max(0, halfExtents.z));
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public Vector3d transformGravity(double gravityAccel) {
        return worldDirectionToShip(new Vector3d(0, gravityAccel, 0));
    }

    public Vector3d getNormalForce(double mass) {
        return shipDirectionToWorld(new Vector3d(0, mass, 0));
    }

    public Vector3d transformPlayerInput(double forward, double strafe, double vertical) {
        // Forward is -Z and strafe is +X in ship space, matching getForwardVector and
        // getRightVector.
        return shipDirectionToWorld(new Vector3d(strafe, vertical, -forward));
    }

    public Vector3d calculateCentrifugalForce(Vector3d position, double mass) {
        VehicleTransform snapshot = transform.snapshot();
        // The angular velocity is converted into ship space so it matches the local position.
        Vector3d angularVelShip = snapshot.transformWorldToShip(new Vector3d(snapshot.getAngularVelocity()));
        Vector3d r = new Vector3d(position).sub(snapshot.getCenterCoord());
        Vector3d cross = new Vector3d(angularVelShip).cross(r);
        Vector3d fugal = new Vector3d(angularVelShip).cross(cross);
        // Result is -m ω × (ω × r), with r measured from the rotation center.
        return fugal.mul(-mass);
    }

    public Vector3d calculateCoriolisForce(Vector3d velocity, double mass) {
        VehicleTransform snapshot = transform.snapshot();
        // Same frame rule as centrifugal force: coordinates and rates live in ship space.
        Vector3d angularVelShip = snapshot.transformWorldToShip(new Vector3d(snapshot.getAngularVelocity()));
        // ω is a fresh copy from the snapshot, so crossing it in place leaves the transform
        // untouched. Result is -2m ω × v.
        Vector3d cross = angularVelShip.cross(new Vector3d(velocity));
        return cross.mul(-2.0 * mass);
    }

    private static Vector3i floor(Vector3d vector) {
        return new Vector3i(
                (int) Math.floor(vector.x),
                (int) Math.floor(vector.y),
                (int) Math.floor(vector.z));
    }

    public VehicleTransform getTransform() {
        return transform;
    }

    @Override
    public String toString() {
        return "CoordinateTransformation[" + transform.snapshot() + "]";
    }
}
