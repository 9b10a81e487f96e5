package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import java.util.Random;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * WindMesh — wind motifs as hand-rolled meshes, built from the same
 * connected {@link CachedMeshRenderer.MeshBuilder#tubeSprite} rings
 * as the wasp's chitin.
 */
public final class WindMesh {

    private WindMesh() {}

    /** Which axis a ring's plane is perpendicular to. */
    public enum Axis { X, Y, Z }

    /**
     * Closed vortex ring. The ring lies in the plane perpendicular to
     * {@code axis}, centred at (cx, cy, cz); a radius and thickness wobble
     * keeps the silhouette alive. {@code phase} shifts the wobble pattern
     * around the ring.
     */
    public static void vortexRing(CachedMeshRenderer.MeshBuilder mb, Axis axis,
            float cx, float cy, float cz, float radius, float thickness,
            int segments, float wobble, float phase, TextureAtlasSprite sprite) {
        // At least 8 segments, so very low counts still read as a ring and not a polygon.
        final int segs = Math.max(8, segments);
        float[] rr = new float[segs + 1], tt = new float[segs + 1];
        for (int i = 0; i <= segs; i++) {
            double a = 2 * Math.PI * i / segs + phase;
            // Harmonics 3 and 5 complete whole cycles around the ring, so w stays in [-1, 1] and
            // matches at 0 and 2π for any phase.
            float w = (float) (0.6 * Math.sin(a * 3) + 0.4 * Math.sin(a * 5 + 1.3));
            rr[i] = radius * (1f + w * wobble);
            tt[i] = thickness * (1f + w * wobble * 1.4f);
        }
        // Forces the last sample to equal the first exactly, so float rounding cannot open a gap
        // where the ring closes.
        rr[segs] = rr[0]; tt[segs] = tt[0];       // seamless closure
        for (int i = 0; i < segs; i++) {
            // Positions use the unshifted angle, so phase moves only the wobble pattern and never
            // rotates the ring.
            double a1 = 2 * Math.PI * i / segs, a2 = 2 * Math.PI * (i + 1) / segs;
            float u1 = (float) Math.cos(a1), v1 = (float) Math.sin(a1);
            float u2 = (float) Math.cos(a2), v2 = (float) Math.sin(a2);
            switch (axis) {
                case X -> mb.tubeSprite(cx, cy + u1 * rr[i], cz + v1 * rr[i],
                        cx, cy + u2 * rr[i + 1], cz + v2 * rr[i + 1],
                        tt[i], Math.max(tt[i + 1], 4e-3f), 5, sprite);
                case Y -> mb.tubeSprite(cx + u1 * rr[i], cy, cz + v1 * rr[i],
                        cx + u2 * rr[i + 1], cy, cz + v2 * rr[i + 1],
                        tt[i], Math.max(tt[i + 1], 4e-3f), 5, sprite);
                case Z -> mb.tubeSprite(cx + u1 * rr[i], cy + v1 * rr[i], cz,
                        cx + u2 * rr[i + 1], cy + v2 * rr[i + 1], cz,
                        tt[i], Math.max(tt[i + 1], 4e-3f), 5, sprite);
            }
        }
    }

    /**
     * Spiral tube from (x1, cy, cz) toward (x2, cy, cz): the path winds
     * around the X axis for {@code turns} revolutions of radius
     * {@code radius}, shrinking to {@code taper} times that radius at the
     * far end while the tube itself thins.
     */
    public static void spiral(CachedMeshRenderer.MeshBuilder mb, float x1, float x2,
            float cy, float cz, float radius, float thickness, float turns,
            int segments, float phase, float taper, TextureAtlasSprite sprite) {
        // At least 6 segments. A low segment count with many turns undersamples the helix into a
        // zigzag.
        final int segs = Math.max(6, segments);
        float px = 0, py = 0, pz = 0;
        for (int i = 0; i <= segs; i++) {
            float t = i / (float) segs;
            double a = phase + turns * 2 * Math.PI * t;
            // Radius shrinks linearly from radius at t=0 to radius*taper at t=1. For example,
            // taper=0.5 ends at half radius.
            float r = radius * (1f - (1f - taper) * t);
            float x = x1 + (x2 - x1) * t;
            float y = cy + (float) Math.cos(a) * r;
            float z = cz + (float) Math.sin(a) * r;
            // The first iteration only seeds the previous point, so segs+1 samples produce segs
            // tubes.
            if (i > 0) mb.tubeSprite(px, py, pz, x, y, z,
                    thickness * (1f - 0.7f * (t - 1f / segs)),
                    Math.max(thickness * (1f - 0.7f * t), 3e-3f), 4, sprite);
            px = x; py = y; pz = z;
        }
    }

    /**
     * A bundle of short wisps starting on a ring around (cx, cy, cz) in the
     * YZ plane and streaming toward +X. Each arm curls slightly and tapers
     * to a point; directions derive from {@code seed} so the result is
     * stable across frames.
     */
    public static void wisps(CachedMeshRenderer.MeshBuilder mb, float cx, float cy, float cz,
            float spread, float length, int count, float thickness, long seed,
            TextureAtlasSprite sprite) {
        // A fresh Random seeded identically replays the same sequence, so the mesh stays identical
        // on every rebuild. The draw order below must not change, or the shapes shift.
        Random rng = new Random(seed);
        for (int i = 0; i < count; i++) {
            double a = rng.nextDouble() * 2 * Math.PI;          // roll
            // Start radius lies between 35% and 100% of spread, so no wisp starts at the centre.
            float r = (float) (0.35 + rng.nextDouble() * 0.65) * spread;
            float sy = cy + (float) Math.cos(a) * r;
            float sz = cz + (float) Math.sin(a) * r;
            // each wisp is three tube segments that stream along X and curl
            float px = cx, py = sy, pz = sz;
            final int segs = 3;
            for (int s = 0; s < segs; s++) {
                float t = (s + 1) / (float) segs;
                float qx = cx + length * t;
                // The curl offset grows with t and turns the angle by at most 1.1 radians by the
                // tip.
                float qy = sy + (float) Math.cos(a + t * 1.1) * r * 0.35f * t;
                float qz = sz + (float) Math.sin(a + t * 1.1) * r * 0.35f * t;
                mb.tubeSprite(px, py, pz, qx, qy, qz,
                        thickness * (1f - 0.6f * (s / (float) segs)),
                        Math.max(thickness * (1f - 0.6f * t), 3e-3f), 4, sprite);
                px = qx; py = qy; pz = qz;
            }
        }
    }
}
