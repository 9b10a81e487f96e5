package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

/**
 * WaspMesh — round, tapered wasp limbs built from CONNECTED rings of
 * {@link CachedMeshRenderer.MeshBuilder#tubeSprite}.
 */
public final class WaspMesh {

    private WaspMesh() {}

    /**
     * A wing blade laid flat on the XZ plane, rooted at the origin and reaching
     * +X. Leading and trailing edges run root to tip, chordwise veins join them,
     * and membrane panels fill the gaps between the edges.
     */
    public static void wing(CachedMeshRenderer.MeshBuilder mb, float length, float maxChord, int veins,
                            float thickness, TextureAtlasSprite frame, TextureAtlasSprite membrane) {
        final int segs = 10;
        float[] lx = new float[segs + 1], lz = new float[segs + 1];
        float[] tx = new float[segs + 1], tz = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            // Chord is zero at both root and tip: at t=0 sin(0)=0 and at t=1 sin(PI)=0, so the
            // blade pinches to a point at each end. The 0.55 exponent pulls the widest chord
            // toward the root, near t=0.28 instead of 0.5.
            float chord = maxChord * Mth.sin((float) (Math.PI * Math.pow(t, 0.55)));
            // The chord splits 26% ahead of the X axis and 74% behind it, so the leading edge
            // stays close to the spar line.
            lx[i] = length * t;              lz[i] = -chord * 0.26f;  // leading edge
            tx[i] = length * t;              tz[i] = chord * 0.74f;   // trailing edge
        }
        for (int i = 0; i < segs; i++) {
            float r = thickness * (1.7f - 0.9f * (i / (float) segs)); // thickest at the root
            mb.tubeSprite(lx[i], 0, lz[i], lx[i + 1], 0, lz[i + 1], r, r * 0.85f, 4, frame);
            mb.tubeSprite(tx[i], 0, tz[i], tx[i + 1], 0, tz[i + 1], thickness * 0.65f, thickness * 0.55f, 4, frame);
        }
        for (int v = 1; v <= veins; v++) {                    // chordwise veins
            // With segs=10 and veins=3 the indices are round(2.5)=3, 5 and round(7.5)=8, spacing
            // veins evenly between root and tip. If veins reaches 10 or more, two veins can round
            // to the same index and overlap.
            int i = Math.round(segs * v / (float) (veins + 1));
            mb.tubeSprite(lx[i], 0, lz[i], tx[i], 0, tz[i], thickness * 0.42f, 4, frame);
        }
        for (int i = 0; i < segs; i++) {                      // membrane panels
            float z1 = Math.min(lz[i], tz[i]), z2 = Math.max(lz[i], tz[i]);
            // Skips panels where the chord is almost zero, which happens only at the root column,
            // since each panel is sized from its root-side index.
            if (z2 - z1 < 0.02f) continue;
            // Each panel is a flat box spanning the chord at its root-side column, so it overhangs
            // or falls short of the curved edges by the change in chord across one step.
            mb.boxShadedSprite(lx[i], -thickness * 0.1f, z1, lx[i + 1], thickness * 0.1f, z2,
                    0.88f, 0.92f, 0.96f, 0.45f, membrane);
        }
    }

    /** One fat chitin limb segment as a rounded tube from (x1, cy, cz) to (x2, cy, cz). */
    public static void segment(CachedMeshRenderer.MeshBuilder mb, float x1, float x2, float cy,
                               float cz, float r1, float r2, TextureAtlasSprite chitin) {
        // The joint bulb overlaps the last 12% of the tube, so both must use the same radial count
        // to keep their rings aligned.
        mb.tubeSprite(x1, cy, cz, x2, cy, cz, r1, r2, 14, chitin);
        // punchy joint bulb at the distal end
        mb.tubeSprite(x2 - (x2 - x1) * 0.12f, cy, cz, x2, cy, cz, r2 * 1.14f, r2 * 1.02f, 14, chitin);
    }

    /** A full ring of amber belly bands around a tube, for that wasp abdomen stripe. */
    public static void bands(CachedMeshRenderer.MeshBuilder mb, float x1, float x2, float cy,
                             float cz, float r1, float r2, int count, float width,
                             TextureAtlasSprite amber) {
        for (int i = 0; i < count; i++) {
            // Bands sit at the middle of equal slices, so for count=2 they fall at t=0.25 and 0.75
            // and never at either end. A count of zero draws nothing.
            float t = (i + 0.5f) / count;
            float x = Mth.lerp(t, x1, x2), r = Mth.lerp(t, r1, r2);
            float w = width * (1f - 0.35f * t);
            // Radius 1.04 times the body radius keeps the band just outside the tube it wraps, so
            // it does not z-fight with the body surface.
            mb.tubeSprite(x - w * 0.5f, cy, cz, x + w * 0.5f, cy, cz, r * 1.04f, r * 1.04f, 14, amber);
        }
    }

    /** Stinger: a long tapering cone flanked by a forked pair of palps. */
    public static void sting(CachedMeshRenderer.MeshBuilder mb, float x, float cy, float cz,
                             float length, float baseRadius, TextureAtlasSprite chitin,
                             TextureAtlasSprite tip) {
        final int segs = 4;
        float px = x, pr = baseRadius;
        for (int s = 0; s < segs; s++) {
            float t = (s + 1) / (float) segs;
            float qx = x + length * t, qr = baseRadius * (1f - 0.93f * t);
            // The radius falls to 7% of the base at the tip. The 0.004 floor stops the last ring
            // from collapsing, but pr carries the unclamped qr forward, so the floor applies only
            // at each segment's far end.
            mb.tubeSprite(px, cy, cz, qx, cy, cz, pr, Math.max(qr, 0.004f), 8,
                    s == segs - 1 ? tip : chitin);
            px = qx; pr = qr;
        }
        for (int side = 0; side < 2; side++) {                      // forked palps
            float off = (side == 0 ? -1 : 1) * baseRadius * 0.5f;
            // Palps start half a base radius above and below the axis and converge to 22% of that
            // offset, so they angle inward along 70% of the sting.
            mb.tubeSprite(x, cy + off, cz, x + length * 0.7f, cy + off * 0.22f, cz,
                    baseRadius * 0.26f, baseRadius * 0.05f, 5, chitin);
        }
    }

    /** Pincers — two mandibles curving toward -X from (x, cy, cz). */
    public static void mandibles(CachedMeshRenderer.MeshBuilder mb, float x, float cy, float cz,
                                 float length, float thickness, float gape, TextureAtlasSprite chitin,
                                 TextureAtlasSprite tip) {
        for (int side = 0; side < 2; side++) {
            float dir = side == 0 ? -1 : 1;
            // With gape=0 the mid joint still sits 0.18*length out from the centre. With gape=1 it
            // sits 0.73*length out.
            float spread = (0.18f + 0.55f * gape) * length;         // gape widens the pincer
            float ax = x, ay = cy, az = cz + dir * thickness * 1.2f;
            float bx = x - length * 0.6f, by = cy - length * 0.1f, bz = cz + dir * spread;
            // Named cyy and czz so they do not shadow the cy and cz parameters they are derived
            // from.
            float cx = x - length, cyy = cy - length * 0.16f, czz = cz + dir * spread * 0.45f;
            mb.tubeSprite(ax, ay, az, bx, by, bz, thickness, thickness * 0.7f, 6, chitin);
            mb.tubeSprite(bx, by, bz, cx, cyy, czz, thickness * 0.7f, thickness * 0.22f, 6, tip);
        }
    }

    /** Antennae — two elegant whips arcing up, back, and out from the head. */
    public static void antennae(CachedMeshRenderer.MeshBuilder mb, float x, float cy, float cz,
                                float length, float thickness, float sweep, TextureAtlasSprite chitin) {
        for (int side = 0; side < 2; side++) {
            float dir = side == 0 ? -1 : 1;
            float px = x, py = cy, pz = cz + dir * thickness * 2.0f;
            final int segs = 5;
            for (int s = 0; s < segs; s++) {
                float t = (s + 1) / (float) segs;
                float qx = x - length * t;                          // trail back
                // Height peaks near t=0.44 and ends at -0.04*length, so the tip droops slightly
                // below the root.
                float qy = cy + length * (0.30f * t - 0.34f * t * t); // arc up then droop
                float qz = cz + dir * (thickness * 2.0f + sweep * t * t); // sweep out
                // The start radius uses the previous step's t so consecutive segments share a
                // radius at the joint. The 0.003 floor keeps the tip ring from collapsing.
                mb.tubeSprite(px, py, pz, qx, qy, qz, thickness * (1f - 0.6f * (s / (float) segs)),
                        Math.max(thickness * (1f - 0.6f * t), 0.003f), 5, chitin);
                px = qx; py = qy; pz = qz;
            }
        }
    }
}
