/*
 * Pure timing math that turns tick counts into animation values for a tailoring workshop, holding
 * no state between calls. Inputs are first reduced to a 0..1 fraction by clamp or progress, or to
 * a repeating 0..1 phase by unit. That fraction is then eased with smooth or window. The loom,
 * sewing-machine and leather-seam functions combine these pieces, so changing unit, window or
 * driveTime changes every motion built on them.
 */
package com.fenravan.iv.world.entity.tailor;

/** Deterministic, allocation-free workshop timing. */
public final class TailorWorkshopMotion {
    public static final int PREPARING_TICKS = 48;
    public static final int FINISHING_TICKS = 48;
    public static final int INSPECTING_TICKS = 36;
    public static final int PACKING_TICKS = 44;
    public static final int CLEANING_TICKS = 36;
    public static final int WEAVE_CYCLE_TICKS = 32;

    private TailorWorkshopMotion() {}

    public static float clamp(float value) {
        // NaN and infinities become 0 rather than an endpoint, so a bad input freezes motion at
        // its start; for example clamp(1.5) is 1 and clamp(-0.2) is 0.
        return Float.isFinite(value) ? Math.max(0F, Math.min(1F, value)) : 0F;
    }

    public static float progress(long now, long start, float partialTick, int duration) {
        // Long minus long plus float is computed in float; for example now 110, start 100,
        // partialTick 0.5 and duration 48 give 10.5 / 48 ≈ 0.219. A start in the future clamps to
        // 0, and a non-positive duration returns 0 before any division.
        return duration <= 0 ? 0F : clamp(((now - start) + clamp(partialTick)) / duration);
    }

    public static float smooth(float value) {
        float p = clamp(value);
        // Smoothstep 3p² − 2p³, which has zero slope at both ends; 0.5 maps to 0.5 and 0.25 maps
        // to 0.15625.
        return p * p * (3F - 2F * p);
    }

    public static float cycle(float elapsed, int period) {
        return period <= 0 || !Float.isFinite(elapsed)
                ? 0F : (float) Math.sin((elapsed % period) * (2D * Math.PI / period));
    }

    /** Stable, bounded traverse oscillator for an open-frame loom. */
    public static float shuttle(float elapsed) {
        return cycle(elapsed, WEAVE_CYCLE_TICKS) * 0.90F;
    }

    /** Stable, visibly faster needle beat for hand-sewing actions. */
    public static float needle(float elapsed) {
        // Shifts the 8-tick sine from −1..1 into 0..1.
        return (cycle(elapsed, 8) + 1F) * 0.5F;
    }

    /** Maps completed work to 0..maximum visible stitches without exceeding its endpoints. */
    public static int stitches(float progress, int maximum) {
        // For example, progress 0.5 with maximum 7 gives floor(3.5) = 3. A negative maximum counts
        // as 0.
        return (int) Math.floor(clamp(progress) * Math.max(0, maximum));
    }

    /** Within 16 blocks. */
    public static boolean closeDetail(double distanceSquared) {
        // Comparing squared distances avoids a square root; 16 × 16 = 256.
        return distanceSquared <= 256D;
    }

    public static float unit(float elapsed, float period) {
        if (!Float.isFinite(elapsed) || !Float.isFinite(period) || period <= 0F) return 0F;
        float r = elapsed % period;
        // Unlike cycle, this wraps negative remainders into [0, 1); for example elapsed −3 with
        // period 8 gives r = −3, then 5, then 0.625.
        return (r < 0F ? r + period : r) / period;
    }

    public static float window(float value, float start, float end) {
        // Before start the clamp holds the value at 0, and after end it holds it at 1, with an
        // eased ramp in between. An empty or inverted range returns 0.
        return end <= start ? 0F : smooth((value - start) / (end - start));
    }

    public static float weaveShuttle(float elapsed) {
        // The shuttle moves only during phase 0.14..0.55 of each 32-tick cycle and rests at an
        // edge otherwise. The 64-tick phase flips its direction on every second cycle, so it runs
        // −0.9→0.9, then 0.9→−0.9. For example, elapsed 16 gives u = 0.5, traverse ≈ 0.959 and a
        // result of about 0.83.
        float u = unit(elapsed, WEAVE_CYCLE_TICKS);
        float traverse = window(u, 0.14F, 0.55F);
        boolean reverse = unit(elapsed, WEAVE_CYCLE_TICKS * 2F) >= 0.5F;
        return (reverse ? 1F - 2F * traverse : -1F + 2F * traverse) * 0.90F;
    }

    /** Small alternating heddle drop; leaves the shuttle near the comb during beat. */
    public static float weaveShed(float elapsed) {
        float u = unit(elapsed, WEAVE_CYCLE_TICKS);
        // The lift rises during phase 0..0.14 and falls during 0.60..0.74. Its sign uses the same
        // 64-tick test as weaveShuttle, so the shed alternates in step with the shuttle's
        // direction.
        float lift = window(u, 0.00F, 0.14F) * (1F - window(u, 0.60F, 0.74F));
        return lift * (unit(elapsed, WEAVE_CYCLE_TICKS * 2F) >= 0.5F ? -1F : 1F);
    }

    /** One distinct comb beat after the shuttle clears its right edge. */
    public static float weaveBeat(float elapsed) {
        float u = unit(elapsed, WEAVE_CYCLE_TICKS);
        // The comb rises during 0.68..0.82 and falls during 0.84..1.0, which is after the
        // shuttle's traverse has ended at 0.55.
        return window(u, 0.68F, 0.82F) * (1F - window(u, 0.84F, 1.00F));
    }

    /** Ease from stillness to the machine's normal drive without reversing motion. */
    public static float driveTime(float elapsed) {
        if (!Float.isFinite(elapsed) || elapsed <= 0F) return 0F;
        float ramp = 8F;
        if (elapsed >= ramp) return elapsed - ramp * 0.5F;
        // Over the first 8 ticks, drive time is 8(u³ − u⁴/2). Its rate is 3u² − 2u³, which never
        // goes negative and reaches 1 at u = 1. At u = 1 it equals 4 = elapsed − 4, so it joins
        // the linear branch with no jump in value or speed.
        float u = elapsed / ramp;
        return ramp * ((u * u * u) - 0.5F * u * u * u * u);
    }

    public static float machineAngle(float elapsed) {
        // Eight units of drive time make one full revolution.
        return unit(driveTime(elapsed), 8F) * 360F;
    }

    public static float machineNeedle(float elapsed) {
        // The needle is at 1 when the angle is 0° and at 0 when it is 180°.
        return 0.5F + 0.5F * (float) Math.cos(Math.toRadians(machineAngle(elapsed)));
    }

    /** Quantized feed dog with a precise pause while the needle passes. */
    public static float machineFeed(float elapsed, float progress) {
        float u = unit(driveTime(elapsed), 8F);
        float turns = driveTime(elapsed) / 8F;
        // Completed counts whole turns plus an eased step during phase 0.71..0.96, so the feed
        // advances once per turn and rests the rest of the time. It saturates after 19 turns at an
        // offset of 0.08, and finished work pins it at 0.08.
        float completed = (float) Math.floor(turns) + window(u, 0.71F, 0.96F);
        return clamp(progress) >= 1F ? 0.08F : clamp(completed / 19F) * 0.08F;
    }

    public static float leatherLift(float elapsed) {
        float u = unit(elapsed, 12F);
        // In a 12-tick cycle the lift rises over 0.10..0.62 and drops over 0.62..0.75. Both
        // branches equal 1 at 0.62, so there is no jump.
        return u < 0.62F ? window(u, 0.10F, 0.62F)
                : 1F - window(u, 0.62F, 0.75F);
    }

    /** Item-specific seam track over clamped progress. */
    public static float leatherSeamX(String name, float progress) {
        float p = clamp(progress);
        // A null name is mapped to "", which takes the default track.
        return switch (name == null ? "" : name) {
            case "leather_helmet", "item_frame" -> -0.070F + p * 0.140F;
            case "leather_chestplate", "leather_horse_armor" -> -0.063F + p * 0.126F;
            // Leggings move in X only during 0.42..0.58, while Z holds still, giving a crossing
            // step between the two Z sweeps.
            case "leather_leggings" -> -0.033F + 0.066F * window(p, 0.42F, 0.58F);
            case "leather_boots" -> -0.090F;
            case "saddle" -> -0.080F + p * 0.160F;
            case "book" -> -0.103F + p * 0.206F;
            default -> -0.120F + p * 0.240F;
        };
    }

    public static float leatherSeamZ(String name, float progress) {
        float p = clamp(progress);
        return switch (name == null ? "" : name) {
            case "leather_helmet" -> 0.040F;
            case "leather_chestplate", "leather_horse_armor" -> 0.091F;
            // Z falls from 0.095 to −0.075 by 0.42, holds there until 0.58, then climbs back to
            // 0.095; both halves give −0.075 at 0.5.
            case "leather_leggings" -> p < 0.5F
                    ? 0.095F - 0.170F * window(p, 0.00F, 0.42F)
                    : -0.075F + 0.170F * window(p, 0.58F, 1.00F);
            case "leather_boots" -> -0.064F + p * 0.154F;
            case "saddle" -> 0.070F;
            case "book" -> 0.071F;
            default -> 0.065F;
        };
    }

    public static float leatherSeamHeight(String name) {
        // Calling equals on the literal handles a null name.
        return "saddle".equals(name) || "item_frame".equals(name) ? 0.0085F : 0.0075F;
    }

    public static float stitchPull(float elapsed) {
        float u = unit(elapsed, 8F);
        return window(u, 0.10F, 0.52F) * (1F - window(u, 0.70F, 1F));
    }

    public static float drawerOpen(float elapsed, float progress) {
        // The drawer eases open over the first 7 ticks and closes as progress goes from 0.65 to
        // 0.98.
        return smooth(elapsed / 7F) * (1F - window(progress, 0.65F, 0.98F));
    }

    public static int remainingScraps(float progress, int count) {
        // For example, progress 0.5 with count 7 leaves 7 − 3 = 4 scraps.
        return Math.max(0, count - stitches(progress, count));
    }
}
