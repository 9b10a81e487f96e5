package com.fenravan.iv.client.renderer.weapon.bone;

import java.util.ArrayList;
import java.util.List;

/**
 * Builders for a bow's bent limbs and the string.
 * <p>
 * A limb is not drawn as a straight taper: between its anchors it follows a
 * smooth brace arc offset by the chosen {@code bend} along Z, and its width
 * eases with a smoothstep curve (depth linearly) from the root size to the tip
 * size. Every piece is a lofted {@link BoneGeometry.TaperedOvalSegment} chain.
 * </p>
 */
public final class BowGeometry {

    /** Segments per limb — enough to keep the brace curve smooth. */
    public static final int DEFAULT_LIMB_SEGMENTS = 7;

    private BowGeometry() {}

    // ── The brace routing curve ────────────────────────────────────────────────

    /**
     * Sideways brace offset of the limb at parameter {@code t} (0 = mount, 1 = tip).
     * <p>Zero at both ends and outside them, peaking at 1 a little before the middle.</p>
     *
     * @param t limb parameter, 0 = mount, 1 = tip
     */
    public static float braceProfile(float t) {
        // Returning zero outside the open range (0, 1) keeps both limb ends exactly on their
        // anchors.
        if (t <= 0.0F || t >= 1.0F) return 0.0F;
        // sin(pi * t^0.85): an arc whose peak is shifted slightly toward the mount.
        return (float) Math.sin(Math.PI * Math.pow(t, 0.85));
    }

    // ── Limb builders ──────────────────────────────────────────────────────────

    /**
     * A single bent limb, mount to tip.
     *
     * @param mountX/Y/Z the limb's anchor
     * @param tipX/Y/Z   the limb's free tip
     * @param bend       peak brace offset, added along Z
     * @param rootWidth/rootDepth section size at the mount
     * @param tipWidth/tipDepth   section size at the tip
     * @param segments   number of segments, at least 2
     * @param inner      texture for segments up to t = 0.62
     * @param outer      texture for segments past t = 0.62
     */
    public static List<BoneGeometry> limb(
            float mountX, float mountY, float mountZ,
            float tipX, float tipY, float tipZ,
            float bend,
            float rootWidth, float rootDepth,
            float tipWidth, float tipDepth,
            int segments, TextureRef inner, TextureRef outer) {
        // The segment count is clamped to at least 2. For example, segments = 7 gives t = 1/7,
        // 2/7, and so on up to 1, which produces 7 segments.
        int n = Math.max(2, segments);
        List<BoneGeometry> parts = new ArrayList<>(n);
        float px = mountX, py = mountY, pz = mountZ;
        float pw = rootWidth, pd = rootDepth;
        for (int i = 1; i <= n; i++) {
            // The loop starts at i = 1 because the start of each segment is the end of the
            // previous one, beginning at the mount.
            float t = (float) i / n;
            float nx = mountX + (tipX - mountX) * t;
            float ny = mountY + (tipY - mountY) * t;
            // With bend 0.1 at t = 0.5, sin(pi * 0.5^0.85) is about 0.98, which adds roughly 0.098
            // along Z.
            float nz = mountZ + (tipZ - mountZ) * t + bend * braceProfile(t);
            // Smoothstep width ease from root to tip; depth changes linearly.
            float ease = t * t * (3.0F - 2.0F * t);
            float nw = rootWidth + (tipWidth  - rootWidth) * ease;
            float nd = rootDepth + (tipDepth - rootDepth) * t;
            // The texture switches to outer only for t > 0.62. With 7 segments that means segments
            // 5, 6 and 7 (t = 0.714 and above) use outer.
            parts.add(new BoneGeometry.TaperedOvalSegment(px, py, pz, nx, ny, nz, pw, pd, nw, nd,
                    t > 0.62F ? outer : inner));
            // Carrying the end values forward makes the segments share their endpoints, so the
            // chain has no gaps.
            px = nx; py = ny; pz = nz; pw = nw; pd = nd;
        }
        return parts;
    }

    /**
     * Both limbs of a bow — the limb as given plus its mirror across X
     * (mount and tip X negated, same bend), in one list.
     */
    public static List<BoneGeometry> limbPair(
            float mountX, float mountY, float mountZ,
            float tipX, float tipY, float tipZ,
            float bend,
            float rootWidth, float rootDepth,
            float tipWidth, float tipDepth,
            int segments, TextureRef inner, TextureRef outer) {
        List<BoneGeometry> parts = new ArrayList<>(limb(
                mountX, mountY, mountZ, tipX, tipY, tipZ, bend,
                rootWidth, rootDepth, tipWidth, tipDepth, segments, inner, outer));
        // Only the X coordinates are negated for the mirrored limb. Z and bend stay the same, so
        // both limbs bow toward the same side.
        parts.addAll(limb(
                -mountX, mountY, mountZ, -tipX, tipY, tipZ, bend,
                rootWidth, rootDepth, tipWidth, tipDepth, segments, inner, outer));
        return parts;
    }

    /**
     * A thin strip following a limb's bent path, lifted off it along Z by {@code lift}.
     * <p>The lift is full at the mount and eases to 55% at the tip.</p>
     *
     * @param lift    Z offset at the mount
     * @param texture single texture for the whole strip
     */
    public static List<BoneGeometry> backStrip(
            float mountX, float mountY, float mountZ,
            float tipX, float tipY, float tipZ,
            float bend,
            float rootWidth, float tipWidth,
            float lift,
            int segments, TextureRef texture) {
        int n = Math.max(2, segments);
        List<BoneGeometry> parts = new ArrayList<>(n);
        // The first segment starts at the full lift, which matches the lift term at t = 0.
        float px = mountX, py = mountY, pz = mountZ + lift, pw = rootWidth;
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            float nx = mountX + (tipX - mountX) * t;
            float ny = mountY + (tipY - mountY) * t;
            // The lift term is lift * (1 - 0.45 t). For example, a lift of 0.01 gives 0.01 at the
            // mount and 0.0055 at the tip.
            float nz = mountZ + (tipZ - mountZ) * t + bend * braceProfile(t) + lift * (1.0F - 0.45F * t);
            float ease = t * t * (3.0F - 2.0F * t);
            float nw = rootWidth + (tipWidth - rootWidth) * ease;
            // Very flat depth — it's a wrap ribbon, not a spar.
            parts.add(new BoneGeometry.TaperedOvalSegment(px, py, pz, nx, ny, nz, pw, 0.0022F, nw, 0.0016F, texture));
            px = nx; py = ny; pz = nz; pw = nw;
        }
        return parts;
    }

    // ── Cord ──────────────────────────────────────────────────────────────────

    /**
     * One half of the string: a span of constant radius from the nock point to the
     * other end point.
     */
    public static BoneGeometry stringHalf(
            float nockX, float nockY, float nockZ,
            float nutX, float nutY, float nutZ,
            float radius, TextureRef texture) {
        return new BoneGeometry.TaperedSegment(
                nockX, nockY, nockZ, nutX, nutY, nutZ, radius, radius, texture);
    }

    /**
     * Angle, in degrees, of a string half swung by {@code travel} over a lever of
     * {@code halfSpan}; zero when the lever is (nearly) zero.
     *
     * @param halfSpan half the resting string span
     * @param travel   sideways displacement of the pull point
     */
    public static float stringSwingDegrees(float halfSpan, float travel) {
        // The cutoff keeps a zero or tiny lever from producing a near-90-degree swing.
        if (halfSpan <= 1.0e-5F) return 0.0F;
        // atan2(travel, halfSpan) keeps the sign of travel. For example, travel 0.1 over halfSpan
        // 0.5 gives about 11.3 degrees.
        return (float) Math.toDegrees(Math.atan2(travel, halfSpan));
    }
}
