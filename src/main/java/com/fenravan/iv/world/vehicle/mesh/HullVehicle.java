package com.fenravan.iv.world.vehicle.mesh;

/**
 * Vehicle entity contract for a faceted-mesh hull.
 */
public interface HullVehicle {

    /** Mesh collision hull for the vehicle's current state. */
    VehicleHull collisionHull();

    /** Vertical offset from the entity's Y position to the hull's ground level. */
    default double hullGroundOffset() {
        return 0.0;
    }

    /** Heading in radians for an entity yaw in degrees. */
    static double headingRadians(float yRot) {
        // Maps Minecraft yaw degrees to a math-style heading: yaw 0 gives π/2, and yaw 90 gives 0.
        return Math.toRadians(-yRot + 90.0);
    }
}
