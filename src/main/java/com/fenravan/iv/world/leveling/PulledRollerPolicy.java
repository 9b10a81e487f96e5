package com.fenravan.iv.world.leveling;

/**
 * Pure authority and deterministic motion policy for the pulled/towed leveler.
 *
 * The policy accepts only finite coordinates within the world limit and plain
 * kinematic facts; it uses no Minecraft types.
 */
public final class PulledRollerPolicy {
    public static final double FOLLOW_DISTANCE = 2.35;
    public static final double ATTACH_DISTANCE = 4.5;
    public static final double BREAKAWAY_DISTANCE = 9.0;
    public static final double BREAKAWAY_VERTICAL_DISTANCE = 4.0;
    public static final double MAX_HORIZONTAL_STEP = 0.28;
    public static final double MAX_COLLISION_SUBSTEP = 0.08;
    public static final double MAX_LEVELING_SPEED = 0.24;
    public static final double MIN_OWNER_FORWARD_SPEED = 0.018;
    public static final double MIN_FORWARD_ALIGNMENT = 0.35;
    public static final double WORK_SPACING = 0.22;
    public static final double ROLLER_RADIUS = 0.46;

    private static final double SPRING = 0.24;
    private static final double DAMPING = 0.62;
    private static final double FOLLOW_DEADBAND = 0.035;
    private static final double FINITE_WORLD_LIMIT = 3.0000001E7;

    private PulledRollerPolicy() {
    }

    public enum WorkGate {
        READY,
        DETACHED,
        OWNER_INVALID,
        OWNER_NOT_FORWARD,
        NOT_GROUNDED,
        TOO_FAST,
        PATH_UNSAFE,
        BRIDGE_UNAVAILABLE,
        LEVELING_DISABLED
    }

    /** Result of one server tick's horizontal spring/damper step. */
    public record HorizontalStep(double x, double z, int substeps) {
        public static HorizontalStep stopped() {
            return new HorizontalStep(0.0, 0.0, 0);
        }

        public double length() {
            return Math.sqrt(x * x + z * z);
        }
    }

    /**
     * Converts the displacement from a desired tow point into a damped velocity.
     * Any tick can move by at most {@link #MAX_HORIZONTAL_STEP}, split into
     * substeps of at most {@link #MAX_COLLISION_SUBSTEP}.
     */
    public static HorizontalStep followStep(
        double errorX,
        double errorZ,
        double velocityX,
        double velocityZ
    ) {
        if (!finite(errorX) || !finite(errorZ) || !finite(velocityX) || !finite(velocityZ)) {
            return HorizontalStep.stopped();
        }

        // Deadband stops jitter: with error and both velocity components within 0.035 the roller
        // stays still instead of oscillating about the tow point.
        double errorLength = Math.sqrt((errorX * errorX) + (errorZ * errorZ));
        if (
            errorLength <= FOLLOW_DEADBAND
            && Math.abs(velocityX) <= FOLLOW_DEADBAND
            && Math.abs(velocityZ) <= FOLLOW_DEADBAND
        ) {
            return HorizontalStep.stopped();
        }

        // Spring pulls toward the error, damping bleeds speed. Example: error 1.0, velocity 0
        // gives (0 + 0.24) * 0.62 = 0.1488 per tick.
        double nextX = (velocityX + (errorX * SPRING)) * DAMPING;
        double nextZ = (velocityZ + (errorZ * SPRING)) * DAMPING;
        double length = Math.sqrt((nextX * nextX) + (nextZ * nextZ));
        // Near-zero lengths are treated as stopped so the substep count below never comes from a
        // degenerate vector.
        if (!finite(length) || length <= 1.0E-9) {
            return HorizontalStep.stopped();
        }

        // Scaling keeps the direction and caps the magnitude, so a distant target never produces a
        // teleport-sized move.
        if (length > MAX_HORIZONTAL_STEP) {
            double scale = MAX_HORIZONTAL_STEP / length;
            nextX *= scale;
            nextZ *= scale;
            length = MAX_HORIZONTAL_STEP;
        }

        // Example: length 0.28 / 0.08 = 3.5, ceil gives 4 substeps of 0.07; a positive length
        // always yields at least one.
        int substeps = Math.max(1, (int) Math.ceil(length / MAX_COLLISION_SUBSTEP));
        return new HorizontalStep(nextX, nextZ, substeps);
    }

    public static boolean requiresBreakaway(double horizontalDistance, double verticalDistance) {
        // Non-finite or out-of-world distances count as breakaway. Both limits are strict, so
        // exactly 9.0 or 4.0 stays attached.
        return !finite(horizontalDistance)
            || !finite(verticalDistance)
            || horizontalDistance > BREAKAWAY_DISTANCE
            || Math.abs(verticalDistance) > BREAKAWAY_VERTICAL_DISTANCE;
    }

    /** True when the movement is fast enough and mostly aligned with the unit forward direction. */
    public static boolean isForwardMotion(
        double movementX,
        double movementZ,
        double forwardX,
        double forwardZ
    ) {
        // Forward must be unit length within 1e-6, otherwise the dot product would not be a
        // cosine.
        if (!finite(movementX) || !finite(movementZ) || !unitDirection(forwardX, forwardZ)) {
            return false;
        }

        double speed = Math.sqrt((movementX * movementX) + (movementZ * movementZ));
        if (speed < MIN_OWNER_FORWARD_SPEED) {
            return false;
        }

        // Dot product over speed is the cosine of the angle to the unit forward; 0.35 accepts
        // roughly 69.5 degrees either side.
        double alignment = ((movementX * forwardX) + (movementZ * forwardZ)) / speed;
        return alignment >= MIN_FORWARD_ALIGNMENT;
    }

    public static WorkGate authorizeWork(
        boolean attached,
        boolean ownerAliveAndSameLevel,
        boolean ownerMovingForward,
        boolean grounded,
        double horizontalSpeed,
        boolean pathSafe,
        boolean bridgeAvailable,
        boolean levelingEnabled
    ) {
        // Checks run in a fixed order and the first failure is reported, so a detached roller
        // reports DETACHED even if every other check fails too.
        if (!attached) return WorkGate.DETACHED;
        if (!ownerAliveAndSameLevel) return WorkGate.OWNER_INVALID;
        if (!ownerMovingForward) return WorkGate.OWNER_NOT_FORWARD;
        if (!grounded) return WorkGate.NOT_GROUNDED;
        if (!finite(horizontalSpeed) || horizontalSpeed > MAX_LEVELING_SPEED) {
            return WorkGate.TOO_FAST;
        }
        if (!pathSafe) return WorkGate.PATH_UNSAFE;
        if (!bridgeAvailable) return WorkGate.BRIDGE_UNAVAILABLE;
        if (!levelingEnabled) return WorkGate.LEVELING_DISABLED;
        return WorkGate.READY;
    }

    /** Advances the procedural roll from traveled center-line arc length. */
    public static float advanceRollAngle(float previousDegrees, double traveledDistance) {
        // Idle, backward or invalid travel never rotates the roller; a non-finite previous angle
        // resets to 0.
        if (!Float.isFinite(previousDegrees) || !finite(traveledDistance) || traveledDistance <= 0.0) {
            return Float.isFinite(previousDegrees) ? wrapDegrees(previousDegrees) : 0.0F;
        }

        // Arc length over radius gives radians. Example: one circumference, 2π·0.46, is 360
        // degrees and wraps back to the start.
        double delta = Math.toDegrees(traveledDistance / ROLLER_RADIUS);
        return wrapDegrees((float) (previousDegrees + delta));
    }

    /** True only when the owner has carried the roller far enough for a new work footprint. */
    public static boolean readyForWork(double accumulatedDistance) {
        return finite(accumulatedDistance) && accumulatedDistance >= WORK_SPACING;
    }

    /** Checks that cut minus filled mass equals the cargo delta, rejecting negative or overflowing values. */
    public static boolean massConserved(long cutMass, long filledMass, long cargoDelta) {
        // Negative masses are rejected before subtracting; overflow of cut minus fill is reported
        // as not conserved rather than wrapping.
        if (cutMass < 0L || filledMass < 0L) {
            return false;
        }

        try {
            return Math.subtractExact(cutMass, filledMass) == cargoDelta;
        } catch (ArithmeticException overflow) {
            return false;
        }
    }

    /**
     * Caps the accumulated arc length at four work spacings; invalid or negative
     * input resets it to zero.
     */
    public static double boundedAccumulatedDistance(double current, double addition) {
        if (!finite(current) || current < 0.0 || !finite(addition) || addition < 0.0) {
            return 0.0;
        }
        // Capping at 0.88 keeps a backlog from triggering many footprints in a row after a long
        // tick.
        return Math.min(WORK_SPACING * 4.0, current + addition);
    }

    private static boolean unitDirection(double x, double z) {
        if (!finite(x) || !finite(z)) return false;
        double squared = (x * x) + (z * z);
        return Math.abs(squared - 1.0) <= 1.0E-6;
    }

    private static boolean finite(double value) {
        // Values beyond about 3e7, the world limit used here, count as invalid alongside NaN and
        // infinity.
        return Double.isFinite(value) && Math.abs(value) <= FINITE_WORLD_LIMIT;
    }

    private static float wrapDegrees(float value) {
        // Java % keeps the sign of the dividend, so both corrections are needed to land in [-180,
        // 180).
        float wrapped = value % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
