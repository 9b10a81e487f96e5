/*
 * Builds moth anatomy procedurally by emitting tube and quad geometry into a caller-supplied
 * CachedMeshRenderer.MeshBuilder: a wing panel, a furred body segment and a pair of plumed
 * antennae. Each static method stands alone and writes only through the builder it is given, so
 * the methods may be called in any order. The only randomness is in furredSegment, and it is
 * seeded, so the same seed always gives the same hair layout.
 */
package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import java.util.Random;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

/**
 * Reusable procedural meshing for moth anatomy.
 */
public final class MothMesh {

    private MothMesh() {
    }

    /**
     * Swept moth-wing panel with a scalloped trailing edge, a leading-edge vein,
     * radial veins, shaded membrane strips and an optional hairy trailing fringe.
     */
    public static void scallopedWing(CachedMeshRenderer.MeshBuilder mb,
                                     float rootLE, float rootTE, float rootZ,
                                     float tipLE, float tipTE, float tipZ,
                                     float y,
                                     float thickness,
                                     int ribs,
                                     float scallop,
                                     float fringe,
                                     TextureAtlasSprite scale,
                                     TextureAtlasSprite vein,
                                     TextureAtlasSprite hair) {
        // At least three spanwise segments. For example, ribs=2 gives span=3, which means four
        // sample rows; each array holds span+1 entries.
        int span = Math.max(3, ribs);
        float[] lx = new float[span + 1];
        float[] tx = new float[span + 1];
        float[] pz = new float[span + 1];

        for (int i = 0; i <= span; i++) {
            float t = (float) i / span;
            lx[i] = Mth.lerp(t, rootLE, tipLE);
            // sin(3πt) puts three half-waves along the trailing edge, and the sin(πt) envelope
            // makes them zero at the root and the tip, so the ends stay at rootTE and tipTE. At
            // t=0.5 the offset is sin(1.5π)·scallop·1 = -scallop.
            float wave = Mth.sin((float) (t * Math.PI * 3.0)) * scallop * Mth.sin((float) (t * Math.PI));
            tx[i] = Mth.lerp(t, rootTE, tipTE) + wave;
            pz[i] = Mth.lerp(t, rootZ, tipZ);
        }

        for (int i = 0; i < span; i++) {
            // The leading-edge vein tapers from 1.5·thickness. With span=4 the last segment uses
            // 1.5-0.8·0.75 = 0.9·thickness.
            float r = thickness * (1.5f - 0.8f * ((float) i / span));
            mb.tubeSprite(lx[i], y, pz[i], lx[i + 1], y, pz[i + 1], r, r * 0.88f, 6, vein);
        }

        for (int i = 0; i <= span; i++) {
            float t = (float) i / span;
            float th = thickness * (1.0f - 0.55f * t);
            // Each of the span+1 rows gets a radial vein from leading to trailing edge. The vein
            // ends 0.2·th lower, and its thickness falls to 0.45·thickness at the tip.
            mb.tubeSprite(lx[i], y, pz[i], tx[i], y - th * 0.2f, pz[i], th * 0.45f, th * 0.16f, 5, vein);
        }

        for (int i = 0; i < span; i++) {
            float t1 = (float) i / span;
            float t2 = (float) (i + 1) / span;
            int strips = 4;
            for (int s = 0; s < strips; s++) {
                float c1 = (float) s / strips;
                float c2 = (float) (s + 1) / strips;
                // The dip follows sin at the strip's chordwise midpoint, so the middle strips sag
                // most. With 4 strips the midpoints 0.125 and 0.375 give about 0.38 and 0.92 of
                // 0.9·thickness. Each strip is flat, so the membrane is stepped.
                float dip = -thickness * 0.9f * Mth.sin((float) (Math.PI * (c1 + c2) * 0.5));
                // The four corners are chordwise fractions c1 and c2 on row i and row i+1. The
                // order a, b, c, d sets the quad's winding.
                float xa = Mth.lerp(c1, lx[i], tx[i]);
                float xb = Mth.lerp(c2, lx[i], tx[i]);
                float xc = Mth.lerp(c2, lx[i + 1], tx[i + 1]);
                float xd = Mth.lerp(c1, lx[i + 1], tx[i + 1]);
                // Row plus strip parity gives a checkerboard of two brightness levels, tinted
                // toward blue, at alpha 0.94.
                float shade = ((i + s) % 2 == 0) ? 0.72f : 0.58f;
                mb.quadSprite(xa, y + dip, pz[i], xb, y + dip, pz[i],
                        xc, y + dip, pz[i + 1], xd, y + dip, pz[i + 1],
                        0f, 1f, 0f,
                        shade * 0.86f, shade * 0.78f, shade, 0.94f,
                        scale);
            }
        }

        if (fringe > 0f) {
            for (int i = 0; i <= span; i++) {
                float t = (float) i / span;
                // Hair length peaks at mid-span: 0.6·fringe at the root and tip, the full fringe
                // at t=0.5.
                float len = fringe * (0.6f + 0.4f * Mth.sin((float) (t * Math.PI)));
                for (int k = 0; k < 2; k++) {
                    // Two hairs per row, splayed by ±0.25·len in z.
                    float off = (k == 0 ? -1f : 1f) * len * 0.25f;
                    mb.tubeSprite(tx[i], y, pz[i], tx[i] + len, y - len * 0.25f, pz[i] + off,
                            thickness * 0.13f, thickness * 0.03f, 4, hair);
                }
            }
        }
    }

    /**
     * Tapered torso segment along {@code x} with randomly scattered fur hairs.
     */
    public static void furredSegment(CachedMeshRenderer.MeshBuilder mb,
                                     float x1, float x2, float cy, float cz,
                                     float r1, float r2, int hairs,
                                     long seed,
                                     TextureAtlasSprite hide,
                                     TextureAtlasSprite fur) {
        mb.tubeSprite(x1, cy, cz, x2, cy, cz, r1, r2, 14, hide);
        // The draw order matters: t, then the angle, then the length. Reordering these calls
        // changes every hair for a given seed.
        Random rng = new Random(seed);
        for (int i = 0; i < hairs; i++) {
            float t = rng.nextFloat();
            double a = rng.nextDouble() * Math.PI * 2.0;
            // The hair root sits on the tapered tube's surface. (uy, uz) is a unit direction in
            // the y-z plane.
            float r = Mth.lerp(t, r1, r2);
            float px = Mth.lerp(t, x1, x2);
            float uy = (float) Math.cos(a);
            float uz = (float) Math.sin(a);
            float len = r * (0.28f + rng.nextFloat() * 0.34f);
            // The tip leans 0.55·len toward +x and reaches len further out radially. len is 0.28
            // to 0.62 of the local radius.
            mb.tubeSprite(px, cy + uy * r, cz + uz * r,
                    px + len * 0.55f, cy + uy * (r + len), cz + uz * (r + len),
                    r * 0.05f, r * 0.012f, 4, fur);
        }
    }

    /**
     * Plumose antennae. Each side curls outward and carries small barbs.
     */
    public static void plumeAntennae(CachedMeshRenderer.MeshBuilder mb,
                                     float x, float cy, float cz,
                                     float length, float thickness,
                                     float spread, int barbs,
                                     TextureAtlasSprite chitin) {
        // Side 0 builds the -z antenna and side 1 the +z antenna.
        for (int side = 0; side < 2; side++) {
            float dir = side == 0 ? -1f : 1f;
            float px = x;
            float py = cy;
            float pz = cz + dir * thickness * 2.0f;
            int segs = 5;
            // The six joint points are kept so the barbs can be placed by interpolating along the
            // chain.
            float[] sx = new float[segs + 1];
            float[] sy = new float[segs + 1];
            float[] sz = new float[segs + 1];
            sx[0] = px;
            sy[0] = py;
            sz[0] = pz;
            for (int s = 0; s < segs; s++) {
                float t = (float) (s + 1) / segs;
                float qx = x - length * t;
                // The height arc 0.26t-0.28t² rises to a peak near t≈0.46 and ends at -0.02·length
                // at the tip.
                float qy = cy + length * (0.26f * t - 0.28f * t * t);
                float qz = cz + dir * (thickness * 2.0f + spread * t * t);
                // The start radius tapers by segment index and the end radius by t. The end radius
                // is floored at 0.004 so the tip never collapses.
                mb.tubeSprite(px, py, pz, qx, qy, qz,
                        thickness * (1f - 0.5f * ((float) s / segs)),
                        Math.max(thickness * (1f - 0.5f * t), 0.004f),
                        5, chitin);
                px = qx;
                py = qy;
                pz = qz;
                sx[s + 1] = qx;
                sy[s + 1] = qy;
                sz[s + 1] = qz;
            }
            for (int b = 1; b <= barbs; b++) {
                // Barbs sit at b/(barbs+1), so none lands on the base or tip. For barbs=3, the
                // first has t=0.25, f=1.25, segment i=1 and g=0.25. The min keeps i+1 inside the
                // arrays.
                float t = (float) b / (barbs + 1);
                float f = t * segs;
                int i = Math.min((int) f, segs - 1);
                float g = f - i;
                float bx = Mth.lerp(g, sx[i], sx[i + 1]);
                float by = Mth.lerp(g, sy[i], sy[i + 1]);
                float bz = Mth.lerp(g, sz[i], sz[i + 1]);
                float bl = length * 0.16f * (1f - 0.55f * t);
                for (int k = 0; k < 2; k++) {
                    // Each point gets one barb up and one down, both swept back toward -x and
                    // outward on this side.
                    float up = k == 0 ? 1f : -1f;
                    mb.tubeSprite(bx, by, bz,
                            bx - bl * 0.35f, by + up * bl, bz + dir * bl * 0.3f,
                            thickness * 0.3f, thickness * 0.06f,
                            4, chitin);
                }
            }
        }
    }
}
