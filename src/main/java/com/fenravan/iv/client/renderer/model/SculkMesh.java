package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import java.util.Random;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

/**
 * Reusable procedural meshing for the sculk family, in the same sprite
 * pipeline as {@link MothMesh}. Seeded {@link Random} keeps the geometry
 * deterministic across rebuilds, and {@link Params} lets callers scale the
 * whole design coherently.
 */
public final class SculkMesh {

    private SculkMesh() {
    }

    /** Tunable spore design. {@link #scaled} keeps the proportions intact. */
    public record Params(float size, float girth, int segments,
                         int tendrilCount, float tendrilLength, int tendrilSegments,
                         float curl, float lumpiness) {

        public static Params spore(float size) {
            // Girth, tendril length and curl are fixed fractions of size, so one number sets a
            // whole spore.
            return new Params(size, size * 0.16f, 7, 5, size * 0.42f, 4, size * 0.10f, 0.7f);
        }

        /** Scale every length uniformly. */
        public Params scaled(float f) {
            return new Params(size * f, girth * f, segments, tendrilCount,
                    tendrilLength * f, tendrilSegments, curl * f, lumpiness);
        }
    }

    /**
     * The pod: an elongated, tapered, lumpy body of stacked tube segments along
     * {@code +x}, with the rear segments and the end cap using {@code bone} and
     * random surface warts using {@code crust}.
     */
    public static void pod(CachedMeshRenderer.MeshBuilder mb, Params p,
                           float cx, float cy, float cz,
                           TextureAtlasSprite crust, TextureAtlasSprite bone) {
        int segs = Math.max(3, p.segments());
        // A fixed seed makes every pod's lumps and warts the same for equal params.
        Random rng = new Random(376858L);

        // Taper profile: swells to full girth at t=0.33, then narrows toward the rear.
        float prevX = cx;
        // The nose starts at 0.28 of girth, matching profile at t=0.
        float prevR = p.girth() * 0.28f;
        for (int i = 1; i <= segs; i++) {
            float t = (float) i / segs;
            float x = cx + p.size() * t;
            float r = profile(t) * p.girth();
            // Lumpiness scales a Gaussian jitter of about 5 percent per unit; zero lumpiness gives
            // the pure profile.
            r *= 1.0f + (float) rng.nextGaussian() * 0.05f * p.lumpiness();
            // Segments past t = 0.82 use the bone sprite, e.g. only the last two of seven.
            mb.tubeSprite(prevX, cy, cz, x, cy, cz, prevR, r, 10, t > 0.82f ? bone : crust);
            prevX = x;
            prevR = r;
        }
        // blunt cap on the rear
        mb.sphereSprite(cx + p.size(), cy, cz, prevR * 1.05f, 10, 6,
                0.70f, 0.86f, 0.88f, 0.80f, 1f, bone);

        // surface warts, placed between t=0.18 and t=0.68
        int lumps = Math.round(10 * p.lumpiness());
        for (int i = 0; i < lumps; i++) {
            float t = 0.18f + rng.nextFloat() * 0.50f;
            double a = rng.nextDouble() * Math.PI * 2.0;
            float r = profile(t) * p.girth();
            float lr = p.girth() * (0.16f + rng.nextFloat() * 0.16f);
            mb.sphereSprite(cx + p.size() * t,
                    cy + (float) Math.cos(a) * r, cz + (float) Math.sin(a) * r,
                    lr, 6, 4, 0.80f, 0.42f, 0.62f, 0.60f, 1f, crust);
        }
    }

    /** 0.28 at the nose, full at t=0.33, 0.42 at the rear. */
    private static float profile(float t) {
        // Piecewise linear: t=0.165 gives 0.64, t=1 gives 0.42.
        if (t < 0.33f) {
            return Mth.lerp(t / 0.33f, 0.28f, 1f);
        }
        return Mth.lerp((t - 0.33f) / 0.67f, 1f, 0.42f);
    }

    /**
     * Tendrils streaming toward {@code -x}, spread evenly around the axis and
     * each twisted and curled outward by a seeded random amount.
     */
    public static void tendrils(CachedMeshRenderer.MeshBuilder mb, Params p,
                                float cx, float cy, float cz, long seed,
                                TextureAtlasSprite sprite) {
        // At least one tendril and two segments per tendril, whatever the params say.
        int count = Math.max(1, p.tendrilCount());
        int segs = Math.max(2, p.tendrilSegments());
        Random rng = new Random(seed);
        for (int i = 0; i < count; i++) {
            double base = Math.PI * 2.0 * i / count;
            // Twist is a random turn of up to ±0.6 radians, reached fully at the tendril tip.
            float twist = (float) (rng.nextDouble() - 0.5) * 1.2f;
            float px = cx, py = cy, pz = cz;
            for (int s = 0; s < segs; s++) {
                float t2 = (float) (s + 1) / segs;
                // Outward spread grows with t², reaching three times curl at the tip.
                float spread = p.curl() * t2 * t2 * 3.0f;
                double a = base + twist * t2;
                float qx = cx - p.tendrilLength() * t2;
                float qy = cy + (float) Math.cos(a) * spread;
                float qz = cz + (float) Math.sin(a) * spread;
                float r1 = p.girth() * 0.16f * (1f - 0.7f * ((float) s / segs));
                float r2 = p.girth() * 0.16f * (1f - 0.7f * t2);
                // The tip radius has a 0.004 floor so the tube never collapses.
                mb.tubeSprite(px, py, pz, qx, qy, qz, r1, Math.max(r2, 0.004f), 5, sprite);
                px = qx;
                py = qy;
                pz = qz;
            }
        }
    }

    /** Axis for {@link #veinRing}. */
    public enum Axis {
        X, Y, Z
    }

    /**
     * A closed, irregular ring perpendicular to {@code axis}, drawn as a polygon
     * of tube struts with seeded per-vertex radius jitter.
     */
    public static void veinRing(CachedMeshRenderer.MeshBuilder mb, Axis axis,
                                float cx, float cy, float cz,
                                float radius, float thickness,
                                int segments, long seed,
                                TextureAtlasSprite sprite) {
        // At least six struts so the ring still reads as a ring.
        int segs = Math.max(6, segments);
        Random rng = new Random(seed);
        float[] rr = new float[segs + 1];
        // Only the first segs radii are random; the extra slot copies the first so the last strut
        // ends where the first begins.
        for (int i = 0; i < segs; i++) {
            rr[i] = radius * (1f + (float) rng.nextGaussian() * 0.07f);
        }
        rr[segs] = rr[0]; // close the polygon
        for (int i = 0; i < segs; i++) {
            double a1 = Math.PI * i * 2.0 / segs;
            double a2 = Math.PI * (i + 1) * 2.0 / segs;
            float u1 = (float) Math.cos(a1) * rr[i];
            float v1 = (float) Math.sin(a1) * rr[i];
            float u2 = (float) Math.cos(a2) * rr[i + 1];
            float v2 = (float) Math.sin(a2) * rr[i + 1];
            // map (u, v) onto the two axes perpendicular to the ring axis
            switch (axis) {
                case X -> mb.tubeSprite(cx, cy + u1, cz + v1, cx, cy + u2, cz + v2, thickness, 4, sprite);
                case Y -> mb.tubeSprite(cx + u1, cy, cz + v1, cx + u2, cy, cz + v2, thickness, 4, sprite);
                case Z -> mb.tubeSprite(cx + u1, cy + v1, cz, cx + u2, cy + v2, cz, thickness, 4, sprite);
            }
        }
    }

    /**
     * Scatter of small spherical lumps over the faces of an axis-aligned box,
     * each sized around {@code scale}.
     */
    public static void crust(CachedMeshRenderer.MeshBuilder mb,
                             float x1, float y1, float z1,
                             float x2, float y2, float z2,
                             int lumps, float scale, long seed,
                             TextureAtlasSprite sprite) {
        Random rng = new Random(seed);
        for (int i = 0; i < lumps; i++) {
            // a point on a random face of the box
            int face = rng.nextInt(6);
            float fx = Mth.lerp(rng.nextFloat(), x1, x2);
            float fy = Mth.lerp(rng.nextFloat(), y1, y2);
            float fz = Mth.lerp(rng.nextFloat(), z1, z2);
            switch (face) {
                case 0 -> fx = x1;
                case 1 -> fx = x2;
                case 2 -> fy = y1;
                case 3 -> fy = y2;
                case 4 -> fz = z1;
                default -> fz = z2;
            }
            // Lump radius is 0.55 to 1.35 times scale.
            float r = scale * (0.55f + rng.nextFloat() * 0.8f);
            mb.sphereSprite(fx, fy, fz, r, 6, 4,
                    0.85f, 0.38f + rng.nextFloat() * 0.08f, 0.58f, 0.56f, 1f, sprite);
        }
    }
}
