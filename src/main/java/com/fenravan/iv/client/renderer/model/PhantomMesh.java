package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

/**
 * Procedural meshing for phantoms: skeletal fliers with stretched membrane
 * wings, built through {@link CachedMeshRenderer}'s sprite path like
 * {@link MothMesh}.
 */
public final class PhantomMesh {

    private PhantomMesh() {
    }

    /**
     * Radius of a surface of revolution at normalised distance {@code t} along
     * its axis.
     */
    public interface Profile {
        /**
         * t runs from 0 at the start of the axis to 1 at its end.
         */
        float radiusAt(float t);
    }

    /**
     * Membrane wing: a bone spar, radial bone rays, a trailing-edge bone and a
     * skin panel between rays that sags by {@code sag} across its width, in the
     * horizontal plane at height {@code y}.
     */
    public static void membraneWing(CachedMeshRenderer.MeshBuilder mb,
                                    float rootLE, float rootTE, float rootZ,
                                    float tipLE, float tipTE, float tipZ,
                                    float y,
                                    float rootThick, float tipThick,
                                    int ribs,
                                    float sag,
                                    TextureAtlasSprite bone,
                                    TextureAtlasSprite skin) {
        // At least two rows, so there is always a panel of skin even for ribs below two.
        int span = Math.max(2, ribs);
        // leading-edge spar
        mb.tubeSprite(rootLE, y, rootZ, tipLE, y, tipZ, rootThick * 0.9f, tipThick * 1.1f, 8, bone);

        // radial rays from leading to trailing edge
        float[] rx = new float[span + 1]; // trailing edge per row
        float[] rz = new float[span + 1];
        float[] rr = new float[span + 1]; // row thickness
        for (int i = 0; i <= span; i++) {
            float t = (float) i / span;
            float le = Mth.lerp(t, rootLE, tipLE);
            float te = Mth.lerp(t, rootTE, tipTE);
            float z = Mth.lerp(t, rootZ, tipZ);
            float th = Mth.lerp(t, rootThick, tipThick);
            // Rays drop by 0.35 of the row thickness toward the trailing edge; the trailing bone
            // uses the same drop to join their ends.
            mb.tubeSprite(le, y, z, te, y - th * 0.35f, z, th * 0.55f, th * 0.22f, 6, bone);
            rx[i] = te;
            rz[i] = z;
            rr[i] = th;
        }
        // trailing edge joining the ray ends
        for (int i = 0; i < span; i++) {
            mb.tubeSprite(rx[i], y - rr[i] * 0.35f, rz[i], rx[i + 1], y - rr[i + 1] * 0.35f, rz[i + 1],
                    rr[i] * 0.2f, rr[i + 1] * 0.18f, 5, bone);
        }
        // sagging skin between consecutive rays
        for (int i = 0; i < span; i++) {
            float t1 = (float) i / span;
            float t2 = (float) (i + 1) / span;
            float le1 = Mth.lerp(t1, rootLE, tipLE), te1 = Mth.lerp(t1, rootTE, tipTE);
            float le2 = Mth.lerp(t2, rootLE, tipLE), te2 = Mth.lerp(t2, rootTE, tipTE);
            float z1 = Mth.lerp(t1, rootZ, tipZ), z2 = Mth.lerp(t2, rootZ, tipZ);
            int strips = 3; // strips across the row width
            for (int s = 0; s < strips; s++) {
                float c1 = (float) s / strips;
                float c2 = (float) (s + 1) / strips;
                // Half-sine sag across the chord: the middle of three strips dips the full sag,
                // the edge strips about 0.87 of it.
                float dip = -sag * Mth.sin((float) (Math.PI * (c1 + c2) * 0.5));
                float xa = Mth.lerp(c1, le1, te1);
                float xb = Mth.lerp(c2, le1, te1);
                float xc = Mth.lerp(c2, le2, te2);
                float xd = Mth.lerp(c1, le2, te2);
                mb.quadSprite(xa, y + dip, z1, xb, y + dip, z1, xc, y + dip, z2, xd, y + dip, z2,
                        0f, 1f, 0f, 0.62f, 0.64f, 0.72f, 0.72f, skin);
            }
        }
    }

    /**
     * Skeletal rib hull along {@code x} (spine with vertebrae, rib arcs and
     * skin between ribs), using {@code profile} for the silhouette.
     */
    public static void ribcage(CachedMeshRenderer.MeshBuilder mb,
                               float x1, float x2, float cy, float cz,
                               int vertebrae,
                               Profile profile,
                               float sag,
                               TextureAtlasSprite bone,
                               TextureAtlasSprite skin) {
        // At least three vertebrae so there is at least one rib arc and one skin band.
        int n = Math.max(3, vertebrae);
        // longitudinal spine
        float px = x1, pr = profile.radiusAt(0f);
        for (int i = 1; i <= n; i++) {
            float t = (float) i / n;
            float x = Mth.lerp(t, x1, x2);
            float r = profile.radiusAt(t);
            mb.tubeSprite(px, cy + pr * 0.55f, cz, x, cy + r * 0.55f, cz,
                    Math.max(pr * 0.16f, 0.02f), Math.max(r * 0.16f, 0.02f), 8, bone);
            mb.sphereSprite(x, cy + r * 0.55f, cz, Math.max(r * 0.21f, 0.03f), 7, 5, 0.85f, 0.74f, 0.72f, 0.66f, 1f, bone);
            px = x;
            pr = r;
        }
        // half-circle rib arcs hanging from the spine on both sides
        for (int i = 1; i < n; i++) {
            float t = (float) i / n;
            float x = Mth.lerp(t, x1, x2);
            float r = profile.radiusAt(t);
            int seg = 10;
            for (int k = 0; k < seg; k++) {
                // Angles span 0 to π only, so each side draws a quarter ellipse and the two sides
                // together form the half arc below the spine.
                double a1 = Math.PI * k / seg;
                double a2 = Math.PI * (k + 1) / seg;
                for (int side = 0; side < 2; side++) {
                    float sgn = side == 0 ? 1f : -1f;
                    // The vertical drop is stretched by 1.1 so the hull is slightly taller than
                    // wide.
                    mb.tubeSprite(x, cy + r * 0.55f - (float) Math.sin(a1) * r * 1.1f, cz + sgn * (float) Math.cos(a1) * r,
                            x, cy + r * 0.55f - (float) Math.sin(a2) * r * 1.1f, cz + sgn * (float) Math.cos(a2) * r,
                            Math.max(r * 0.075f, 0.015f), 5, bone);
                }
            }
        }
        // skin bands between neighbouring ribs, shrunk inward by sag
        for (int i = 1; i < n - 1; i++) {
            float t1 = (float) i / n;
            float t2 = (float) (i + 1) / n;
            float xa = Mth.lerp(t1, x1, x2), xb = Mth.lerp(t2, x1, x2);
            float ra = profile.radiusAt(t1), rb = profile.radiusAt(t2);
            int seg = 8;
            for (int k = 0; k < seg; k++) {
                double a1 = 2.0 * Math.PI * k / seg;
                double a2 = 2.0 * Math.PI * (k + 1) / seg;
                // Sag shrinks both band edges by the same factor, so a sag of 0.1 draws the skin
                // at 90 percent of the rib radius.
                float da = 1f - sag;
                float db = 1f - sag;
                // The normal points outward at the middle of each band facet.
                float nx = 0f, ny = -(float) Math.sin((a1 + a2) * 0.5), nz = (float) Math.cos((a1 + a2) * 0.5);
                mb.quadSprite(
                        xa, cy + ra * 0.55f - (float) Math.sin(a1) * ra * 1.1f * da, cz + (float) Math.cos(a1) * ra * da,
                        xa, cy + ra * 0.55f - (float) Math.sin(a2) * ra * 1.1f * da, cz + (float) Math.cos(a2) * ra * da,
                        xb, cy + rb * 0.55f - (float) Math.sin(a2) * rb * 1.1f * db, cz + (float) Math.cos(a2) * rb * db,
                        xb, cy + rb * 0.55f - (float) Math.sin(a1) * rb * 1.1f * db, cz + (float) Math.cos(a1) * rb * db,
                        nx, ny, nz, 0.56f, 0.58f, 0.66f, 0.85f, skin);
            }
        }
    }

    /**
     * Eye: a dark socket sphere with a smaller glowing core offset toward
     * {@code -x}.
     */
    public static void eye(CachedMeshRenderer.MeshBuilder mb, float x, float y, float z,
                           float radius, TextureAtlasSprite socket, TextureAtlasSprite glow) {
        // socket
        mb.sphereSprite(x, y, z, radius * 1.3f, 9, 6, 0.9f, 0.16f, 0.16f, 0.2f, 1f, socket);
        // glowing core
        mb.sphereSprite(x - radius * 0.35f, y, z, radius, 10, 7, 0.0f, 0.55f, 0.85f, 1f, 1f, glow);
    }
}
