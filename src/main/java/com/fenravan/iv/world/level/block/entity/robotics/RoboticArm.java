package com.fenravan.iv.world.level.block.entity.robotics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/**
 * Pure-math inverse kinematics and pose smoothing for the robotic arm.
 *
 * <p>No Minecraft level access here – callers pass just what is needed.</p>
 */
public final class RoboticArm {

    /**
     * Static helpers only; the class holds no state and is never instantiated.
     */
    private RoboticArm() {}

    /** Segment lengths of one arm chain and the shoulder joint height above the station block. */
    public record Segments(double upperArm, double lowerArm, double wrist, double gripper,
                           double shoulderHeight) {
        public double totalReach() { return upperArm + lowerArm + wrist + gripper; }

        /** World-space position of the shoulder pivot for a station at {@code stationPos}. */
        public Vec3 shoulder(BlockPos stationPos) {
            // The pivot sits at the horizontal centre of the station block, so offsets in solve
            // must use the same +0.5 centring.
            return new Vec3(stationPos.getX() + 0.5, stationPos.getY() + shoulderHeight,
                    stationPos.getZ() + 0.5);
        }
    }

    /** One frame's joint solution, in degrees. */
    public record Pose(float base, float shoulder, float elbow, float wrist) {}

    /**
     * Solve the joint angles that bring the gripper tip to {@code target}.
     *
     * <p>{@code base} is relative to the station's facing (0 = straight ahead). The remaining
     * joints form a planar 2-link chain: the upper arm, then the lower arm, wrist and gripper
     * treated as one link.</p>
     *
     * <p>If {@code target} is out of reach, the distance is clamped to the reachable range.</p>
     */
    public static Pose solve(Segments seg, Direction facing, BlockPos stationPos, Vec3 target) {
        double facingAngle = facingAngle(facing);

        // These offsets are measured from the shoulder pivot, matching Segments.shoulder; the
        // vertical offset includes shoulderHeight.
        double dx = target.x - (stationPos.getX() + 0.5);
        double dz = target.z - (stationPos.getZ() + 0.5);
        double dy = target.y - (stationPos.getY() + seg.shoulderHeight());

        // Rotate the horizontal offset into the station's local frame.
        double cos = Math.cos(-facingAngle);
        double sin = Math.sin(-facingAngle);
        // Standard 2D rotation by -facingAngle, so a target straight in front of the station ends
        // up on the local +Z axis.
        double localX = dx * cos - dz * sin;
        double localZ = dx * sin + dz * cos;
        // atan2(x, z) gives 0 for a target straight ahead and positive angles toward local +X; the
        // result is wrapped into [-180, 180].
        float base = normalize((float) Math.toDegrees(Math.atan2(localX, localZ)));

        double horizontal = Math.sqrt(localX * localX + localZ * localZ);
        double l1 = seg.upperArm();
        // Everything past the elbow is folded into one rigid link, so the wrist bend has no effect
        // on reach here.
        double l2 = seg.lowerArm() + seg.wrist() + seg.gripper();
        double distance = Math.sqrt(horizontal * horizontal + dy * dy);

        // Keep the distance slightly inside the reachable range.
        double maxReach = l1 + l2 - 0.1;
        // When the two links differ in length, the chain cannot fold closer than their difference.
        // With l1 = 1 and l2 = 1.5, d is kept within [0.6, 2.4].
        double minReach = Math.abs(l1 - l2) + 0.1;
        // Clamping d keeps both law-of-cosines ratios finite and avoids a degenerate d of zero in
        // the shoulder formula.
        double d = Math.max(minReach, Math.min(maxReach, distance));

        // Law of cosines for the angle between the links. The clamp guards acos against rounding
        // just outside [-1, 1].
        double cosElbow = clamp((l1 * l1 + l2 * l2 - d * d) / (2 * l1 * l2), -1.0, 1.0);
        double cosShoulderOffset = clamp((l1 * l1 + d * d - l2 * l2) / (2 * l1 * d), -1.0, 1.0);

        // The angle is measured from vertical, not horizontal: a target straight above gives 0 and
        // a level target gives 90 degrees.
        double elevationAngle = Math.atan2(horizontal, dy);
        double shoulderRad = elevationAngle - Math.acos(cosShoulderOffset);
        // An elbow of 0 means the links are straight; it grows as the arm folds.
        double elbowRad = Math.PI - Math.acos(cosElbow);

        // Joint limits are applied after solving, so a clamped pose may no longer put the tip
        // exactly on the target.
        float shoulder = clampF((float) Math.toDegrees(shoulderRad), -20, 170);
        float elbow = clampF((float) Math.toDegrees(elbowRad), 0, 170);
        // The wrist compensates for the combined shoulder and elbow rotation.
        float wrist = clampF((float) Math.toDegrees(Math.PI - (shoulderRad + elbowRad)), -120, 120);

        // Base is always within [-180, 180]; the other joints are limited to the ranges above.
        return new Pose(base, shoulder, elbow, wrist);
    }

    /** True if {@code target} is within the arm's reach envelope, with a small safety margin. */
    public static boolean inReach(Segments seg, BlockPos stationPos, Vec3 target) {
        Vec3 shoulder = seg.shoulder(stationPos);
        // This margin of 0.2 is larger than the 0.1 used in solve, so anything reported in reach
        // is solved without clamping d at the far end.
        return shoulder.distanceTo(target) <= seg.totalReach() - 0.2;
    }

    /** Rotation (radians) of a facing; south and any other non-listed facing is 0. */
    public static double facingAngle(Direction facing) {
        return switch (facing) {
            case NORTH -> Math.PI;
            case WEST -> Math.PI / 2;
            case EAST -> -Math.PI / 2;
            // UP and DOWN also fall through to 0, the same as SOUTH.
            default -> 0.0;
        };
    }

    /** Wrap an angle into [-180, 180]. */
    public static float normalize(float degrees) {
        while (degrees > 180f) degrees -= 360f;
        while (degrees < -180f) degrees += 360f;
        // The loops handle any multiple of 360. Both -180 and 180 are returned unchanged.
        return degrees;
    }

    /** Step {@code current} toward {@code target} by at most {@code maxStep} degrees, taking the short way around. */
    public static float approach(float current, float target, float maxStep) {
        float delta = normalize(target - current);
        // Snapping exactly to the target avoids overshooting and oscillating around it.
        if (Math.abs(delta) <= maxStep) return target;
        // The step can leave the result outside [-180, 180]; callers that need a wrapped value
        // must normalize it.
        return current + Math.signum(delta) * maxStep;
    }

    private static double clamp(double v, double lo, double hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    private static float clampF(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }
}
