package com.fenravan.iv.client.farming;

/**
 * Client-only visible-geometry math for the furrow presentation surface, which is raised symmetrically
 * above the crop trough. Samples are fractional top heights, positions are block-local coordinates.
 */
public final class FarmFurrowMath {
    /** The vanilla top and therefore the furrow trough, in normalised block units. */
    public static final double VANILLA_FARMLAND_TOP = 0.9375D;

    /** 2^-9 lift above the base top to avoid z-fighting. */
    public static final double Z_FIGHT_EPSILON = 1.0D / 512.0D;

    /**
     * Extra height the profile adds at the edges; with the trough at 0.9375 plus epsilon, the full
     * shoulder reaches about 0.986, still below a full block.
     */
    public static final double SHOULDER_HEIGHT = 3.0D / 64.0D;

    /** Upper bound for how far a sample may raise the base top above vanilla farmland. */
    public static final double MAX_SURFACE_RAISE = 0.0150D;

    private FarmFurrowMath() {
    }

    /** Sanitise and clamp a visible sample so impossible ObjAnim heights cannot enter the mesh. */
    public static double visibleBaseTop(float sample) {
        // NaN, infinities (the no-batch sentinel) and non-positive samples all fall back to the
        // vanilla top rather than being clamped.
        if (!Float.isFinite(sample) || sample <= 0.0F) return VANILLA_FARMLAND_TOP;
        // Samples below vanilla are lifted to 0.9375; higher ones stop at 0.9525, e.g. 1.5 gives
        // 0.9525.
        return clamp(sample, VANILLA_FARMLAND_TOP, VANILLA_FARMLAND_TOP + MAX_SURFACE_RAISE);
    }

    /**
     * Blend {@code SurfaceNet}'s two transverse edge samples across the domain. The crop centre
     * keeps {@code 0.9375}; each edge reaches its own sample.
     */
    public static double blendedBaseTop(
            float negativeCrossAxisSample, float positiveCrossAxisSample, double localCross) {
        // Only the sign picks the edge, and the weight grows linearly from 0 at the centre to 1 at
        // either edge.
        double cross = clamp(localCross, -0.5D, 0.5D);
        float edge = cross < 0.0D ? negativeCrossAxisSample : positiveCrossAxisSample;
        double edgeTop = visibleBaseTop(edge);
        double edgeWeight = Math.abs(cross) * 2.0D;
        // Example: edge sample 0.95 at cross -0.25 gives weight 0.5 and 0.9375 + 0.0125 * 0.5 =
        // 0.94375.
        return VANILLA_FARMLAND_TOP + (edgeTop - VANILLA_FARMLAND_TOP) * edgeWeight;
    }

    /** Smooth centred furrow profile. {@code crossFraction} is expected in [-0.5, 0.5]. */
    public static double surfaceY(double baseTop, double crossFraction) {
        // Values outside [-0.5, 0.5] saturate to the full shoulder instead of overshooting.
        double edge = clamp(Math.abs(crossFraction) * 2.0D, 0.0D, 1.0D);
        // The flat trough covers the middle 22% of each half-width; the shoulder is fully raised
        // beyond 92%.
        double shoulder = smoothstep(0.22D, 0.92D, edge) * SHOULDER_HEIGHT;
        // The upper cap keeps even absurd base tops strictly below the next block's bottom face.
        return Math.min(
                1.0D - Z_FIGHT_EPSILON,
                Math.max(VANILLA_FARMLAND_TOP, baseTop) + Z_FIGHT_EPSILON + shoulder);
    }

    /** Surface height at the geometrically centred crop position. */
    public static double cropAnchorY(double baseTop) {
        return surfaceY(baseTop, 0.0D);
    }

    private static double smoothstep(double edge0, double edge1, double x) {
        // A degenerate or inverted range acts as a hard step at edge1; the negation also catches
        // NaN bounds.
        if (!(edge1 > edge0)) return x >= edge1 ? 1.0D : 0.0D;
        double u = clamp((x - edge0) / (edge1 - edge0), 0.0D, 1.0D);
        return u * u * (3.0D - 2.0D * u);
    }

    private static double clamp(double value, double min, double maxInclusive) {
        return Math.max(min, Math.min(maxInclusive, value));
    }
}
