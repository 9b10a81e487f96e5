/*
 * Computes where the camera should sit on each call, from one of four modes: passing the given
 * position through, circling a center point, easing toward a target, or holding a fixed point.
 * Callers switch modes with startOrbit, smoothPanTo, setFixedPosition or resetToNormal, then call
 * calculateCameraPosition each frame. Orbit and pan advance their own state on every call. A
 * finished pan drops back to NORMAL by itself.
 */
package com.fenravan.iv.client.camera;

import net.minecraft.world.phys.Vec3;

public class CameraController {
    public enum CameraMode {
        NORMAL, ORBIT, SMOOTH_PAN, FIXED

    }

    private CameraMode currentMode = CameraMode.NORMAL;
    /**
     * Shared by FIXED and SMOOTH_PAN; it is not cleared when a pan finishes or the mode resets.
     */
    private Vec3 targetPosition;
    private Vec3 orbitCenter;
    private double orbitRadius = 5.0;
    private double orbitAngle = 0.0;
    private double orbitAngleSpeed = 2.0;
    private float transitionProgress = 0.0f;
    /**
     * Pan length in the same units as partialTick, e.g. 20 with partialTick 1.0 finishes in 20
     * calls.
     */
    private float transitionDuration = 20.0f;
    private float easeInOutFactor = 0.5f;
    private boolean enableCollisionDetection = true;
    private double collisionDistance = 0.1;
    private static final double FRICTION = 0.95;
    private static final double MAX_ORBIT_RADIUS = 20.0;
    private static final double MIN_ORBIT_RADIUS = 1.0;

    public Vec3 calculateCameraPosition(Vec3 currentPos, float partialTick) {
        switch (currentMode) {
            case NORMAL:
                return currentPos;
            case ORBIT:
                return calculateOrbitPosition(partialTick);
            case SMOOTH_PAN:
                return calculateSmoothPanPosition(currentPos, partialTick);
            case FIXED:
                // FIXED falls back to the caller's position until a target has been set.
                return targetPosition != null ? targetPosition : currentPos;
            default:
                return currentPos;
        }
    }

    private Vec3 calculateOrbitPosition(float partialTick) {
        // With no center set, the orbit yields the world origin rather than the caller's position.
        if (orbitCenter == null) {
            return new Vec3(0, 0, 0);
        }

        // Degrees advance by speed times partialTick per call, e.g. speed 2.0 and partialTick 0.5
        // add 1 degree.
        orbitAngle += orbitAngleSpeed * partialTick;
        if (orbitAngle >= 360.0) {
            orbitAngle -= 360.0;
        }

        double radians = Math.toRadians(orbitAngle);
        double x = orbitCenter.x + Math.cos(radians) * orbitRadius;
        // Height sits half the radius above the center, e.g. 2.5 units for radius 5.
        double y = orbitCenter.y + orbitRadius * 0.5;
        double z = orbitCenter.z + Math.sin(radians) * orbitRadius;

        return new Vec3(x, y, z);
    }

    private Vec3 calculateSmoothPanPosition(Vec3 currentPos, float partialTick) {
        if (targetPosition == null) {
            return currentPos;
        }

        // A positive partialTick over a duration of 0 gives infinity, which the cap turns into an
        // immediate finish.
        transitionProgress = Math.min(transitionProgress + partialTick / transitionDuration, 1.0f);

        float easeProgress = easeInOut(transitionProgress);
        // Interpolates from the position passed in on this call, not from a stored start, so each
        // frame closes a growing fraction of the remaining gap.
        Vec3 newPos = currentPos.lerp(targetPosition, easeProgress);

        // At progress 1 the eased value is 1, so this last call returns the target exactly before
        // the mode reverts.
        if (transitionProgress >= 1.0f) {
            currentMode = CameraMode.NORMAL;
            transitionProgress = 0.0f;
        }

        return newPos;
    }

    public void startOrbit(Vec3 center, double radius, double angleSpeed) {
        this.currentMode = CameraMode.ORBIT;
        this.orbitCenter = center;
        // Radius is clamped to [1, 20], e.g. 30 becomes 20 and 0.5 becomes 1; angle 0 starts on
        // the +X side of the center.
        this.orbitRadius = Math.max(MIN_ORBIT_RADIUS, Math.min(MAX_ORBIT_RADIUS, radius));
        this.orbitAngleSpeed = angleSpeed;
        this.orbitAngle = 0.0;
    }

    public void smoothPanTo(Vec3 target, float duration) {
        this.currentMode = CameraMode.SMOOTH_PAN;
        this.targetPosition = target;
        this.transitionDuration = duration;
        this.transitionProgress = 0.0f;
    }

    public void setFixedPosition(Vec3 position) {
        this.currentMode = CameraMode.FIXED;
        this.targetPosition = position;
    }

    public void resetToNormal() {
        this.currentMode = CameraMode.NORMAL;
        this.transitionProgress = 0.0f;
    }

    private double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }

    /**
     * Cubic ease-in-out: 0 maps to 0, 0.5 to 0.5, 1 to 1, e.g. 0.25 gives 0.0625 and 0.75 gives
     * 0.9375.
     */
    private float easeInOut(float t) {
        if (t < 0.5f) {
            return 4 * t * t * t;
        } else {
            return 1 - (float) Math.pow(-2 * t + 2, 3) / 2;
        }
    }

    public void adjustOrbitRadius(double delta) {
        if (currentMode == CameraMode.ORBIT) {
            orbitRadius = Math.max(MIN_ORBIT_RADIUS, Math.min(MAX_ORBIT_RADIUS, orbitRadius + delta));
        }
    }

    public void adjustOrbitAngle(double delta) {
        if (currentMode == CameraMode.ORBIT) {
            orbitAngle += delta;
            // One correction each way keeps the angle in [0, 360) for any delta smaller than 360
            // in size, e.g. 10 plus -30 gives -20, then 340.
            if (orbitAngle < 0) {
                orbitAngle += 360.0;
            }
            if (orbitAngle >= 360.0) {
                orbitAngle -= 360.0;
            }
        }
    }

    public CameraMode getCurrentMode() {
        return currentMode;
    }

    public boolean isOrbiting() {
        return currentMode == CameraMode.ORBIT;
    }

    public boolean isPanning() {
        return currentMode == CameraMode.SMOOTH_PAN;
    }

    public void setCollisionDetection(boolean enabled) {
        this.enableCollisionDetection = enabled;
    }

    public double getOrbitAngle() {
        return orbitAngle;
    }

    public double getOrbitRadius() {
        return orbitRadius;
    }

    public float getTransitionProgress() {
        return transitionProgress;
    }
}
