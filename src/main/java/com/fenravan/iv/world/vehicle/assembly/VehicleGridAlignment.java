/*
 * Snaps a vehicle's rotation to a whole number of quarter turns about the vertical axis and
 * rotates integer block offsets by that count.
 */
package com.fenravan.iv.world.vehicle.assembly;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

final class VehicleGridAlignment {
    private VehicleGridAlignment() {
    }

    /**
     * Compares with yaws of 0, 90, 180 and 270 degrees through the absolute quaternion dot
     * product; a 90-degree yaw (y = w ≈ 0.7071) gives 1.0 at turn 1. Anything more than 2 degrees
     * from the nearest yaw, tilt included, throws.
     */
    static int quarterTurns(Quaterniondc rotation) {
        Quaterniond unit = new Quaterniond(rotation).normalize();
        int nearest = 0;
        double best = -1.0;
        for (int turn = 0; turn < 4; turn++) {
            double half = turn * Math.PI / 4.0;
            double dot = Math.abs(unit.y() * Math.sin(half) + unit.w() * Math.cos(half));
            if (dot > best) {
                best = dot;
                nearest = turn;
            }
        }
        if (!Double.isFinite(best) || best < Math.cos(Math.toRadians(1.0))) {
            throw new IllegalArgumentException("Stop and align the vehicle upright, facing north/east/south/west before disassembly");
        }
        return nearest;
    }

    /**
     * The turn count is masked to 0–3; turn 1 maps (1,0,0) to (0,0,-1), and y never changes.
     */
    static int[] rotateOffset(int x, int y, int z, int quarterTurns) {
        return switch (quarterTurns & 3) {
            case 1 -> new int[]{z, y, -x};
            case 2 -> new int[]{-x, y, -z};
            case 3 -> new int[]{-z, y, x};
            default -> new int[]{x, y, z};
        };
    }
}
