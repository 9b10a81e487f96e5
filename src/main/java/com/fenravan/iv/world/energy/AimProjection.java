package com.fenravan.iv.world.energy;

import net.minecraft.world.phys.Vec3;

/**
 * Extends the player's aim ray onto the plane of the machine being aimed
 * at. This class only extends the ray; the caller supplies the plane.
 */
public final class AimProjection {

    private static final double MAX_EXTENSION = 6.0;

    private AimProjection() {}

    /**
     * The point where the ray from the eye through the surface reaches
     * {@code planeZ}, or the surface itself when the ray runs (nearly)
     * parallel to the plane, or the plane lies nearer than the surface or
     * more than {@link #MAX_EXTENSION} times as far.
     */
    public static Vec3 onPlane(Vec3 eye, Vec3 surface, double planeZ) {
        // Only z is used, so the plane is assumed perpendicular to the z axis; x and y follow the
        // ray's slope.
        double dz = surface.z - eye.z;
        if (Math.abs(dz) < 1.0e-6) {
            // Running parallel to the plane; leave the hit as it was.
            return surface;
        }
        // t scales the eye-to-surface vector; t = 1 lands on the surface, so an eye at z 0,
        // surface at z 2 and plane at z 3 give t = 1.5.
        double t = (planeZ - eye.z) / dz;
        // Below 1 the plane sits in front of the surface, and above the cap a shallow ray would
        // land far off the machine.
        if (t < 1.0 || t > MAX_EXTENSION) {
            return surface;
        }
        return eye.add(surface.subtract(eye).scale(t));
    }
}
