package com.fenravan.iv.world.earthmoving;

/** Pure vehicle-space geometry. */
public final class EarthmovingGeometry {
    private EarthmovingGeometry() {}

    public record Horizontal(double x, double z) {}

    /** Minecraft yaw 0 is +Z, 90 is -X. Vehicle forward is the south unit vector at yaw 0. */
    public static Horizontal forward(float yawDegrees) {
        // Example: yaw 90 gives (-sin 90°, cos 90°) = (-1, 0), i.e. -X.
        double radians = Math.toRadians(yawDegrees);
        return new Horizontal(-Math.sin(radians), Math.cos(radians));
    }

    /**
     * Offset along the yaw forward vector; at yaw 180 forward is (0, -1), so (12, -4) at distance
     * 3.2 gives (12, -7.2).
     */
    public static Horizontal footprintCenter(double vehicleX, double vehicleZ,
                                             float yawDegrees, double forwardDistance) {
        Horizontal forward = forward(yawDegrees);
        return new Horizontal(vehicleX + forward.x * forwardDistance,
                vehicleZ + forward.z * forwardDistance);
    }
}
