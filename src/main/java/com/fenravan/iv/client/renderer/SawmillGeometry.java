package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.joml.Matrix4f;

/**
 * Parametric geometry builders for the sawmill's programmatic models.
 *
 * <p>Conventions: planar UVs are derived from world-space lengths ({@link #TILE} = one
 * texture tile per block). Cylinder UVs follow the circumference for {@code u} and the
 * axis for {@code v} at the same scale. Every quad carries a directional shade factor
 * baked into vertex color.
 */
public final class SawmillGeometry {

    /**
     * Static helpers only; the class holds no state and is never instantiated.
     */
    private SawmillGeometry() {}

    /** One texture tile spans one block. */
    public static final float TILE = 1f;
    public static final int WHITE = 0xFFFFFF;
    private static final int OV = OverlayTexture.NO_OVERLAY;

    /**
     * Directional shade from the face normal: tops brightest, bottoms darkest, sides in
     * between.
     *
     * @return brightness in roughly [0.5, 1.0].
     */
    public static float shade(float nx, float ny, float nz) {
        // Weights are blended by each axis's share of the normal, so a 45-degree normal between +y
        // and +z gives (0.707 + 0.707 * 0.8) / 1.414 = 0.9.
        float ax = Math.abs(nx);
        float az = Math.abs(nz);
        float up = Math.max(0f, ny);
        float down = Math.max(0f, -ny);
        float sum = ax + az + up + down;
        // A zero normal would divide by zero below; it falls back to full brightness instead.
        if (sum < 1e-4f) {
            return 1f;
        }
        // Top 1.0, bottom 0.5, z-facing sides 0.8, x-facing sides 0.6.
        return (up + down * 0.5f + az * 0.8f + ax * 0.6f) / sum;
    }

    // ---------------------------------------------------------------- quads

    /**
     * Emit one quad with corners p1..p4; the UV rectangle is given as fractions of the sprite.
     *
     * @param fu0 left u fraction (corners 1 and 4)
     * @param fv0 top v fraction (corners 3 and 4)
     * @param fu1 right u fraction (corners 2 and 3)
     * @param fv1 bottom v fraction (corners 1 and 2)
     */
    public static void quad(VertexConsumer vc, Matrix4f m, TextureAtlasSprite s,
            int light, int tint,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float fu0, float fv0, float fu1, float fv1,
            float nx, float ny, float nz) {
        float du = s.getU1() - s.getU0();
        float dv = s.getV1() - s.getV0();
        float u0 = s.getU0() + du * fu0;
        float u1 = s.getU0() + du * fu1;
        float v0 = s.getV0() + dv * fv0;
        float v1 = s.getV0() + dv * fv1;
        float sh = shade(nx, ny, nz);
        // Each tint channel is scaled by the shade and truncated; with tint 0xFFFFFF and shade
        // 0.8, each channel becomes 204.
        int r = (int) (((tint >> 16) & 0xFF) * sh);
        int g = (int) (((tint >> 8) & 0xFF) * sh);
        int b = (int) ((tint & 0xFF) * sh);

        // Corners 1 and 2 take the bottom v (fv1) and corners 3 and 4 the top v (fv0), so the
        // texture stands upright when p1 to p2 runs along the bottom edge.
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, 255).setUv(u0, v1)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, 255).setUv(u1, v1)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, 255).setUv(u1, v0)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x4, y4, z4).setColor(r, g, b, 255).setUv(u0, v0)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * One triangle emitted as a degenerate quad (first vertex repeated), with its own UV per
     * vertex.
     */
    public static void tri(VertexConsumer vc, Matrix4f m, TextureAtlasSprite s,
            int light, int tint,
            float x1, float y1, float z1, float fu1, float fv1,
            float x2, float y2, float z2, float fu2, float fv2,
            float x3, float y3, float z3, float fu3, float fv3,
            float nx, float ny, float nz) {
        float du = s.getU1() - s.getU0();
        float dv = s.getV1() - s.getV0();
        float sh = shade(nx, ny, nz);
        int r = (int) (((tint >> 16) & 0xFF) * sh);
        int g = (int) (((tint >> 8) & 0xFF) * sh);
        int b = (int) ((tint & 0xFF) * sh);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, 255)
            .setUv(s.getU0() + du * fu1, s.getV0() + dv * fv1)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, 255)
            .setUv(s.getU0() + du * fu2, s.getV0() + dv * fv2)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, 255)
            .setUv(s.getU0() + du * fu3, s.getV0() + dv * fv3)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        // The first vertex is repeated to fill the fourth slot, since the consumer takes quads;
        // the duplicate collapses the last edge to zero area.
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, 255)
            .setUv(s.getU0() + du * fu1, s.getV0() + dv * fv1)
            .setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
    }

    // ---------------------------------------------------------------- planes

    /**
     * Subdivide a planar face into a grid of quads so each cell re-tiles the texture.
     *
     * <p>The face is the parallelogram {origin, origin+uAxis, origin+vAxis, origin+uAxis+vAxis};
     * u and v follow the axes. The grid pitch tracks {@link #TILE} so texel density stays
     * near 1:1. Degenerate faces emit nothing.
     */
    public static void face(VertexConsumer vc, Matrix4f m, TextureAtlasSprite s,
            int light, int tint,
            float ox, float oy, float oz,
            float ux, float uy, float uz,
            float vx, float vy, float vz,
            float nx, float ny, float nz) {
        float lenU = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        float lenV = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
        if (lenU < 1e-5f || lenV < 1e-5f) {
            return;
        }
        // The small epsilon stops float error from adding an extra cell; a length of 2.00001 still
        // gives 2 cells, while 2.5 gives 3.
        int nu = Math.max(1, (int) Math.ceil(lenU / TILE - 1e-4f));
        int nv = Math.max(1, (int) Math.ceil(lenV / TILE - 1e-4f));
        // Per-cell UV extents; a single cell of one block maps the full {0,0,1,1} tile.
        float spanU = Math.min(1f, lenU / nu / TILE);
        float spanV = Math.min(1f, lenV / nv / TILE);
        for (int i = 0; i < nu; i++) {
            float s0 = (float) i / nu;
            float s1 = (float) (i + 1) / nu;
            for (int j = 0; j < nv; j++) {
                float t0 = (float) j / nv;
                float t1 = (float) (j + 1) / nv;
                float ax = ox + ux * s0 + vx * t0;
                float ay = oy + uy * s0 + vy * t0;
                float az = oz + uz * s0 + vz * t0;
                float bx = ox + ux * s1 + vx * t0;
                float by = oy + uy * s1 + vy * t0;
                float bz = oz + uz * s1 + vz * t0;
                float cx = ox + ux * s1 + vx * t1;
                float cy = oy + uy * s1 + vy * t1;
                float cz = oz + uz * s1 + vz * t1;
                float dx = ox + ux * s0 + vx * t1;
                float dy = oy + uy * s0 + vy * t1;
                float dz = oz + uz * s0 + vz * t1;
                // The v rectangle is 1 - spanV to 1, so a short cell keeps the bottom strip of the
                // sprite and all cells line up on their lower edges.
                quad(vc, m, s, light, tint, ax, ay, az, bx, by, bz, cx, cy, cz, dx, dy, dz,
                    0f, 1f - spanV, spanU, 1f, nx, ny, nz);
            }
        }
    }

    /**
     * An axis-aligned box from {@code (x0, y0, z0)} to {@code (x1, y1, z1)}, each face
     * subdivided by {@link #face}.
     */
    public static void box(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float x0, float y0, float z0, float x1, float y1, float z1) {
        // Only the current pose matrix is read; the stack is neither pushed nor popped here.
        Matrix4f m = ps.last().pose();
        float w = x1 - x0;
        float h = y1 - y0;
        float d = z1 - z0;
        // On the side faces u runs horizontally and v follows y; on top and bottom u and v
        // lie in the horizontal plane.
        // north (-z)
        face(vc, m, s, light, tint, x1, y0, z0, -w, 0, 0, 0, h, 0,  0, 0, -1);
        // south (+z)
        face(vc, m, s, light, tint, x0, y0, z1, w, 0, 0,  0, h, 0,  0, 0, 1);
        // west (-x)
        face(vc, m, s, light, tint, x0, y0, z0, 0, 0, d,  0, h, 0,  -1, 0, 0);
        // east (+x)
        face(vc, m, s, light, tint, x1, y0, z1, 0, 0, -d, 0, h, 0,  1, 0, 0);
        // up (+y)
        face(vc, m, s, light, tint, x0, y1, z0, 0, 0, d,  w, 0, 0,  0, 1, 0);
        // down (-y)
        face(vc, m, s, light, tint, x0, y0, z0, w, 0, 0,  0, 0, d,  0, -1, 0);
    }

    // ------------------------------------------------------------ primitives

    /**
     * A tubular skin along the Z axis between {@code z0} and {@code z1}, centered on
     * {@code (cx, cy)}.
     *
     * @param segments side count; higher = rounder
     */
    public static void cylinderZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float cx, float cy, float z0, float z1,
            float radius, int segments) {
        Matrix4f m = ps.last().pose();
        float length = z1 - z0;
        // u follows the circumference and v follows the axis at the same scale, so the
        // texture keeps a square aspect.
        float circumference = (float) (2 * Math.PI * radius);
        // spanU is the arc length of one segment in tiles, capped at one tile; radius 0.3 with 16
        // segments gives 1.885 / 16, about 0.118.
        float spanU = Math.min(1f, circumference / segments / TILE);
        // Subdivide the axis so the texture re-tiles per block of length.
        int nv = Math.max(1, (int) Math.ceil(Math.abs(length) / TILE - 1e-4f));
        float spanV = Math.min(1f, Math.abs(length) / nv / TILE);
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            // facet normal (averaged across the two ring endpoints)
            float nx = (c1 + c2) * 0.5f;
            float ny = (s1 + s2) * 0.5f;
            float nl = (float) Math.sqrt(nx * nx + ny * ny);
            if (nl > 1e-5f) {
                nx /= nl;
                ny /= nl;
            }
            float x1 = cx + c1 * radius, y1 = cy + s1 * radius;
            float x2 = cx + c2 * radius, y2 = cy + s2 * radius;
            for (int j = 0; j < nv; j++) {
                float za = z0 + length * j / nv;
                float zb = z0 + length * (j + 1) / nv;
                quad(vc, m, s, light, tint, x1, y1, za, x2, y2, za, x2, y2, zb, x1, y1, zb,
                    0f, 1f - spanV, spanU, 1f, nx, ny, 0f);
            }
        }
    }

    /**
     * A tubular skin along Z from radius {@code r0} at {@code z0} to {@code r1} at
     * {@code z1} — a frustum (a cylinder when {@code r0 == r1}).
     */
    public static void coneZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float cx, float cy, float z0, float z1,
            float r0, float r1, int segments) {
        Matrix4f m = ps.last().pose();
        float length = z1 - z0;
        // Mean radius for the u (circumference) scale.
        float circumference = (float) (Math.PI * (r0 + r1));
        float spanU = Math.min(1f, circumference / segments / TILE);
        // Side normal tilts with the taper: (r0 - r1) / length is the outward slope.
        float slope = Math.abs(length) < 1e-5f ? 0f : (r0 - r1) / length;
        float nzRaw = slope;
        // The radial part is scaled by 1 / sqrt(1 + slope squared) so that the tilted normal stays
        // unit length; a slope of 1 gives 0.707 for both parts.
        float scale = (float) (1 / Math.sqrt(1 + nzRaw * nzRaw));
        // Subdivide the length (same scheme as cylinderZ).
        int nv = Math.max(1, (int) Math.ceil(Math.abs(length) / TILE - 1e-4f));
        float spanV = Math.min(1f, Math.abs(length) / nv / TILE);
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            float nx = (c1 + c2) * 0.5f;
            float ny = (s1 + s2) * 0.5f;
            float nl = (float) Math.sqrt(nx * nx + ny * ny);
            if (nl > 1e-5f) {
                nx /= nl;
                ny /= nl;
            }
            nx *= scale;
            ny *= scale;
            float nz = nzRaw * scale;
            for (int j = 0; j < nv; j++) {
                float ta = (float) j / nv, tb = (float) (j + 1) / nv;
                float za = z0 + length * ta, zb = z0 + length * tb;
                // The radius is interpolated with each axial step, so each row of quads follows
                // the taper instead of a single end radius.
                float ra = r0 + (r1 - r0) * ta, rb = r0 + (r1 - r0) * tb;
                quad(vc, m, s, light, tint, cx + c1 * ra, cy + s1 * ra, za,
                    cx + c2 * ra, cy + s2 * ra, za,
                    cx + c2 * rb, cy + s2 * rb, zb,
                    cx + c1 * rb, cy + s1 * rb, zb,
                    0f, 1f - spanV, spanU, 1f, nx, ny, nz);
            }
        }
    }

    /**
     * One band spanning two aligned rings {@code a[i]}→{@code b[i]}, one quad per ring edge.
     * Rings of different size or fewer than three points emit nothing; degenerate cells are
     * skipped. The {@code v} range maps between {@code vFrom} and {@code vTo} of the sprite.
     */
    public static void loft(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float[][] a, float[][] b, float vFrom, float vTo) {
        // Both rings must have the same point count, since a[i] is paired with b[i]; fewer than
        // three points cannot close a loop.
        if (a.length != b.length || a.length < 3) {
            return;
        }
        Matrix4f m = ps.last().pose();
        int n = a.length;
        for (int i = 0; i < n; i++) {
            // The modulo wraps the last edge back to point 0, closing the band.
            int j = (i + 1) % n;
            float ax = a[i][0], ay = a[i][1], az = a[i][2];
            float bx = a[j][0], by = a[j][1], bz = a[j][2];
            float cxp = b[j][0], cyp = b[j][1], czp = b[j][2];
            float dx = b[i][0], dy = b[i][1], dz = b[i][2];
            // Cell normal from the cross product of the ring edge and the band edge.
            float ex = bx - ax, ey = by - ay, ez = bz - az;
            float fx = dx - ax, fy = dy - ay, fz = dz - az;
            float nx = ey * fz - ez * fy;
            float ny = ez * fx - ex * fz;
            float nz = ex * fy - ey * fx;
            float nl = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Coincident or collinear corners give no usable normal; that cell is dropped instead
            // of drawing with a NaN normal.
            if (nl < 1e-6f) {
                continue;
            }
            nx /= nl;
            ny /= nl;
            nz /= nl;
            // u runs once around the ring over the whole sprite, so each cell gets a 1/n slice of
            // it.
            float u0f = (float) i / n, u1f = (float) (i + 1) / n;
            quad(vc, m, s, light, tint, ax, ay, az, bx, by, bz, cxp, cyp, czp, dx, dy, dz,
                u0f, vFrom, u1f, vTo, nx, ny, nz);
        }
    }

    /**
     * Cap a closed planar profile ring. The ring is fanned from its centroid; {@code reverse}
     * flips the winding for the rear cap.
     */
    public static void capRing(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float[][] ring, float nx, float ny, float nz,
            boolean reverse) {
        if (ring.length < 3) {
            return;
        }
        Matrix4f m = ps.last().pose();
        // Fan from the centroid: one triangle per ring edge, each with its own UVs.
        float cx = 0, cy = 0, cz = 0;
        for (float[] p : ring) {
            cx += p[0];
            cy += p[1];
            cz += p[2];
        }
        cx /= ring.length;
        cy /= ring.length;
        cz /= ring.length;
        for (int i = 0; i < ring.length; i++) {
            int j = (i + 1) % ring.length;
            // Swapping a and b reverses the winding of every triangle for the rear-facing cap.
            float[] a = reverse ? ring[j] : ring[i];
            float[] b = reverse ? ring[i] : ring[j];
            tri(vc, m, s, light, tint, cx, cy, cz, 0.5f, 0.5f,
                a[0], a[1], a[2], 0.5f + 0.5f * i / ring.length, 0f,
                b[0], b[1], b[2], 0.5f + 0.5f * j / ring.length, 1f, nx, ny, nz);
        }
    }

    /**
     * An annulus disc at {@code z} from {@code innerRadius} to {@code outerRadius}.
     * {@code normalZ >= 0} maps the winding to face +z, otherwise -z.
     */
    public static void discZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s,
            int light, int tint, float cx, float cy, float z, float innerRadius,
            float outerRadius, int segments, float normalZ) {
        Matrix4f m = ps.last().pose();
        // Only the sign of normalZ is used; both branches swap the ring order so that the winding
        // matches the chosen side.
        float nz = normalZ >= 0 ? 1f : -1f;
        for (int i = 0; i < segments; i++) {
            double a1 = 2 * Math.PI * i / segments;
            double a2 = 2 * Math.PI * (i + 1) / segments;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            float ox1 = c1 * outerRadius, oy1 = s1 * outerRadius;
            float ox2 = c2 * outerRadius, oy2 = s2 * outerRadius;
            float ix1 = c1 * innerRadius, iy1 = s1 * innerRadius;
            float ix2 = c2 * innerRadius, iy2 = s2 * innerRadius;
            if (nz > 0f) {
                tri(vc, m, s, light, tint,
                    cx + ox1, cy + oy1, z, planar(ox1), planar(oy1),
                    cx + ox2, cy + oy2, z, planar(ox2), planar(oy2),
                    cx + ix2, cy + iy2, z, planar(ix2), planar(iy2), 0f, 0f, nz);
                tri(vc, m, s, light, tint,
                    cx + ox1, cy + oy1, z, planar(ox1), planar(oy1),
                    cx + ix2, cy + iy2, z, planar(ix2), planar(iy2),
                    cx + ix1, cy + iy1, z, planar(ix1), planar(iy1), 0f, 0f, nz);
            } else {
                tri(vc, m, s, light, tint,
                    cx + ox2, cy + oy2, z, planar(ox2), planar(oy2),
                    cx + ox1, cy + oy1, z, planar(ox1), planar(oy1),
                    cx + ix1, cy + iy1, z, planar(ix1), planar(iy1), 0f, 0f, nz);
                tri(vc, m, s, light, tint,
                    cx + ox2, cy + oy2, z, planar(ox2), planar(oy2),
                    cx + ix1, cy + iy1, z, planar(ix1), planar(iy1),
                    cx + ix2, cy + iy2, z, planar(ix2), planar(iy2), 0f, 0f, nz);
            }
        }
    }

    /** World offset from the center converted to a clamped 0..1 planar UV. */
    private static float planar(float worldOffset) {
        // An offset of 0.5 blocks reaches the sprite edge; larger offsets are clamped, so discs
        // with a radius above 0.5 smear the edge texels.
        float u = 0.5f + worldOffset / TILE;
        return u < 0f ? 0f : (u > 1f ? 1f : u);
    }

    // ------------------------------------------------------------- composites

    /**
     * A full round log: bark tube plus an endgrain disc at each end.
     */
    public static void logZ(PoseStack ps, VertexConsumer vc, int light, int tint,
            TextureAtlasSprite bark, TextureAtlasSprite endGrain,
            float cx, float cy, float z0, float z1, float radius, int segments) {
        cylinderZ(ps, vc, bark, light, tint, cx, cy, z0, z1, radius, segments);
        // Inner radius 0 turns each annulus sector into a wedge that meets at the center.
        discZ(ps, vc, endGrain, light, tint, cx, cy, z0, 0f, radius, segments, -1f);
        discZ(ps, vc, endGrain, light, tint, cx, cy, z1, 0f, radius, segments, 1f);
    }

    /**
     * A horizontal axial half of a round log: a bark barrel (the lower half, flat face
     * pointing +y), a sawn plane along the cut, and two half-disc endgrain caps.
     */
    public static void halfLogZ(PoseStack ps, VertexConsumer vc, int light, int tint,
            TextureAtlasSprite bark, TextureAtlasSprite endGrain, TextureAtlasSprite sawn,
            float cx, float cy, float z0, float z1, float radius, int segments) {
        Matrix4f m = ps.last().pose();
        float length = z1 - z0;
        // At least two arc segments are kept, so the barrel never folds to a single flat quad; 16
        // segments give 8.
        int half = Math.max(2, segments / 2);
        float arc = (float) (Math.PI * radius);
        float spanU = Math.min(1f, arc / half / TILE);
        int nv = Math.max(1, (int) Math.ceil(Math.abs(length) / TILE - 1e-4f));
        float spanV = Math.min(1f, Math.abs(length) / nv / TILE);
        // curved barrel: angles 0..180 degrees swept through the -y side (flat face up)
        for (int i = 0; i < half; i++) {
            double a1 = Math.PI * i / half;
            double a2 = Math.PI * (i + 1) / half;
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float c2 = (float) Math.cos(a2), s2 = (float) Math.sin(a2);
            float nx = (c1 + c2) * 0.5f;
            // The sine is negated so the sweep runs through -y, leaving the flat cut facing +y.
            float ny = -(s1 + s2) * 0.5f;
            float nl = (float) Math.sqrt(nx * nx + ny * ny);
            if (nl > 1e-5f) {
                nx /= nl;
                ny /= nl;
            }
            float x1 = cx + c1 * radius, y1 = cy - s1 * radius;
            float x2 = cx + c2 * radius, y2 = cy - s2 * radius;
            for (int j = 0; j < nv; j++) {
                float za = z0 + length * j / nv;
                float zb = z0 + length * (j + 1) / nv;
                quad(vc, m, bark, light, tint, x2, y2, za, x1, y1, za, x1, y1, zb, x2, y2, zb,
                    0f, 1f - spanV, spanU, 1f, nx, ny, 0f);
            }
        }
        // the sawn horizontal plane through the axis
        face(vc, m, sawn, light, tint, cx - radius, cy, z0, 0, 0, length, radius * 2, 0, 0, 0, 1, 0);
        // end caps: fan tris from the center in endgrain
        for (int i = 0; i < half; i++) {
            double a1 = Math.PI * i / half;
            double a2 = Math.PI * (i + 1) / half;
            float x1 = (float) Math.cos(a1) * radius, y1 = -(float) Math.sin(a1) * radius;
            float x2 = (float) Math.cos(a2) * radius, y2 = -(float) Math.sin(a2) * radius;
            // The vertex order is reversed between the two caps so that the z0 cap faces -z and
            // the z1 cap faces +z.
            tri(vc, m, endGrain, light, tint, cx, cy, z0, planar(0), planar(0),
                cx + x1, cy + y1, z0, planar(x1), planar(y1),
                cx + x2, cy + y2, z0, planar(x2), planar(y2), 0f, 0f, -1f);
            tri(vc, m, endGrain, light, tint, cx, cy, z1, planar(0), planar(0),
                cx + x2, cy + y2, z1, planar(x2), planar(y2),
                cx + x1, cy + y1, z1, planar(x1), planar(y1), 0f, 0f, 1f);
        }
    }
}
