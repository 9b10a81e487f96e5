/*
 * Builds vehicle shapes by writing vertices straight into a VertexConsumer: boxes, cylinders,
 * hulls, arcs, extruded and morphed cross-sections, disks, rings and a layered wheel. It also has
 * two generators for the (y, z) cross-section arrays that the extrusion methods take. Every shape
 * is written in four-vertex groups, and triangles repeat their first vertex to fill the fourth
 * slot. Each render method reads the PoseStack's current pose when called, so callers push their
 * transforms first. The SIN and COS tables are filled once at class load and are the only shared
 * data; the hull, arc, arch and rounded-box methods use exact trigonometry instead.
 */
package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;

public final class VehicleGeometryHelper {
    /**
     * Size of the precomputed angle tables; the table-based sin and cos give evenly spaced angles
     * only when the segment count divides this value, such as 4, 8, 16 or 32.
     */
    private static final int MAX_SEGMENTS = 32;
    /**
     * Overlay coordinate written on every vertex, so no overlay effect is applied to any shape
     * here.
     */
    private static final int OV = OverlayTexture.NO_OVERLAY;

    /**
     * Filled by the static block below; slot i holds the value for the angle 2π·i/32, so slot 8 is
     * a quarter turn and slot 16 is a half turn.
     */
    public static final float[] SIN = new float[MAX_SEGMENTS];
    public static final float[] COS = new float[MAX_SEGMENTS];

    static {
        // Runs once when the class loads, before any method can read the tables.
        for (int i = 0; i < MAX_SEGMENTS; i++) {
            double a = 2.0 * Math.PI / MAX_SEGMENTS * i;
            SIN[i] = (float) Math.sin(a);
            COS[i] = (float) Math.cos(a);
        }
    }

    private VehicleGeometryHelper() {}

    /**
     * Maps step i of a circle split into segments onto a table slot by integer division. With
     * segments 8 and i 3 the slot is 3·32/8 = 12, which is exactly 3π/4. When segments does not
     * divide 32 the division rounds down: segments 12 and i 1 read slot 2, angle π/8, so the steps
     * are not evenly spaced. Above 32, neighbouring steps can land in one slot, and segments 0
     * throws ArithmeticException. The modulo wraps i equal to segments back to slot 0.
     */
    public static float sin(int i, int segments) {
        int idx = (i * MAX_SEGMENTS / segments) % MAX_SEGMENTS;
        return SIN[idx];
    }

    /**
     * Same slot rule as sin, read from the cosine table, so a sin and cos pair with equal
     * arguments always describes one point on the unit circle.
     */
    public static float cos(int i, int segments) {
        int idx = (i * MAX_SEGMENTS / segments) % MAX_SEGMENTS;
        return COS[idx];
    }

    /**
     * Exact sine of step i plus a radian offset, computed with Math.sin rather than the table, so
     * any segment count is evenly spaced; segments 0 turns the step into infinity and the result
     * into NaN.
     */
    public static float sinOffset(int i, int segments, float offsetAngle) {
        double a = 2.0 * Math.PI / segments * i + offsetAngle;
        return (float) Math.sin(a);
    }

    /**
     * Cosine counterpart of sinOffset with the same angle formula, so the two together place point
     * i on a circle rotated by offsetAngle.
     */
    public static float cosOffset(int i, int segments, float offsetAngle) {
        double a = 2.0 * Math.PI / segments * i + offsetAngle;
        return (float) Math.cos(a);
    }

    /**
     * Writes one opaque white quad whose corners take the sprite's corners in the order (u0,v1),
     * (u1,v1), (u1,v0), (u0,v0), stretching the whole sprite once over the face. The caller's
     * corner order therefore sets the texture orientation as well as the winding. The given normal
     * is copied unchanged to all four vertices and is not normalised here.
     */
    public static void addQuad(VertexConsumer vc, Matrix4f m,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            TextureAtlasSprite s, int light,
            float nx, float ny, float nz) {
        // Sprite bounds in atlas space; the quad maps to exactly this sub-rectangle of the atlas.
        float u0 = s.getU0(), u1 = s.getU1();
        float v0 = s.getV0(), v1 = s.getV1();
        // White vertex colour leaves the sprite's texels unchanged.
        vc.addVertex(m, x1, y1, z1).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x4, y4, z4).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Writes a quad tinted by the given RGBA, with all four vertices sampling the sprite's centre
     * point instead of spanning it. The face therefore shows one texel of the sprite multiplied by
     * the colour rather than the sprite's image.
     */
    public static void addColorQuad(VertexConsumer vc, Matrix4f m,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            float x4, float y4, float z4,
            int r, int g, int b, int a,
            TextureAtlasSprite s, int light,
            float nx, float ny, float nz) {
        // Midpoint of the sprite's u range; for u0 0.25 and u1 0.5 this is 0.375, well away from
        // the sprite's edges.
        float u = (s.getU0() + s.getU1()) / 2f;
        float v = (s.getV0() + s.getV1()) / 2f;
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x4, y4, z4).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Writes a triangle as four vertices, repeating the first corner last, so it fits the same
     * four-per-primitive stream as the quads; the repeated corner collapses one edge to zero
     * length. UVs form a triangle over the sprite, with the apex at top centre (uM, v0) and the
     * base across the bottom corners.
     */
    public static void addTri(VertexConsumer vc, Matrix4f m,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            TextureAtlasSprite s, int light,
            float nx, float ny, float nz) {
        float u0 = s.getU0(), u1 = s.getU1();
        float v0 = s.getV0(), v1 = s.getV1();
        // Horizontal centre of the sprite, used for the apex.
        float uM = (u0 + u1) / 2f;
        vc.addVertex(m, x1, y1, z1).setColor(255, 255, 255, 255).setUv(uM, v0).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x3, y3, z3).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        // Exact copy of the first vertex, UV included, so the collapsed fourth corner adds no
        // area.
        vc.addVertex(m, x1, y1, z1).setColor(255, 255, 255, 255).setUv(uM, v0).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Tinted triangle built like addTri: every vertex samples the sprite centre as in
     * addColorQuad, and the first vertex is repeated to fill the fourth slot.
     */
    public static void addColorTri(VertexConsumer vc, Matrix4f m,
            float x1, float y1, float z1,
            float x2, float y2, float z2,
            float x3, float y3, float z3,
            int r, int g, int b, int a,
            TextureAtlasSprite s, int light,
            float nx, float ny, float nz) {
        float u = (s.getU0() + s.getU1()) / 2f;
        float v = (s.getV0() + s.getV1()) / 2f;
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x3, y3, z3).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
        vc.addVertex(m, x1, y1, z1).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Draws an axis-aligned box from corner (x, y, z) spanning w, h and d, as six textured quads
     * with axis normals, each face stretching the full sprite. Faces are written in the order -Z,
     * +Z, +Y, -Y, -X, +X. Negative sizes put x2, y2 or z2 below the start corner while every
     * normal stays as written.
     */
    public static void renderBox(PoseStack ps, VertexConsumer vc,
            float x, float y, float z,
            float w, float h, float d,
            TextureAtlasSprite s, int light) {
        // Pose matrix at call time; the caller's transforms must already be on the stack.
        Matrix4f m = ps.last().pose();
        float u0 = s.getU0(), u1 = s.getU1();
        float v0 = s.getV0(), v1 = s.getV1();
        float x2 = x + w, y2 = y + h, z2 = z + d;

        // Each group of four lines is one face. On the four vertical faces the lower y edge takes
        // v1 and the upper edge v0, so the sprite stands upright.
        vc.addVertex(m, x, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(0, 0, -1);
        vc.addVertex(m, x, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(0, 0, -1);

        vc.addVertex(m, x, y, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(0, 0, 1);

        // Top and bottom faces map z to v, with the bottom listing its corners in the reverse turn
        // from the top.
        vc.addVertex(m, x, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x, y2, z2).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(0, 1, 0);

        vc.addVertex(m, x, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x, y, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(0, -1, 0);

        vc.addVertex(m, x, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y, z2).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(-1, 0, 0);

        vc.addVertex(m, x2, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y, z2).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z2).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(1, 0, 0);
    }

    /**
     * Same six faces and vertex order as renderBox, but tinted with the given RGBA and lit at a
     * fixed full-brightness value, so the box looks equally bright whatever the surrounding light.
     * Every vertex uses one fixed UV point instead of a sprite's bounds.
     */
    public static void renderGlowBox(PoseStack ps, VertexConsumer vc,
            float x, float y, float z,
            float w, float h, float d,
            int r, int g, int b, int a, int light) {
        Matrix4f m = ps.last().pose();
        float x2 = x + w, y2 = y + h, z2 = z + d;
        // Packed light value with 0xF0 in both the block-light and sky-light halves, the highest
        // level of each.
        int fullBright = 0xF000F0;
        // A single coordinate near the texture origin, shared by all 24 vertices, so the texture
        // contributes one texel.
        float u = 0.001f, v = 0.001f;

        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);
        vc.addVertex(m, x, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);

        vc.addVertex(m, x, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);

        vc.addVertex(m, x, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);

        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);
        vc.addVertex(m, x, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);

        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);

        vc.addVertex(m, x2, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
    }

    /**
     * Overload that samples the centre of the given sprite instead of a fixed coordinate, so the
     * glow colour multiplies one known texel of the atlas. Geometry, face order and full-bright
     * lighting match the other overload.
     */
    public static void renderGlowBox(PoseStack ps, VertexConsumer vc,
            float x, float y, float z,
            float w, float h, float d,
            int r, int g, int b, int a, int light,
            TextureAtlasSprite sprite) {
        Matrix4f m = ps.last().pose();
        float x2 = x + w, y2 = y + h, z2 = z + d;
        int fullBright = 0xF000F0;
        float u = (sprite.getU0() + sprite.getU1()) / 2f;
        float v = (sprite.getV0() + sprite.getV1()) / 2f;

        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);
        vc.addVertex(m, x, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, -1);

        vc.addVertex(m, x, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 0, 1);

        vc.addVertex(m, x, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, 1, 0);

        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);
        vc.addVertex(m, x, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);
        vc.addVertex(m, x2, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(0, -1, 0);

        vc.addVertex(m, x, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);
        vc.addVertex(m, x, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(-1, 0, 0);

        vc.addVertex(m, x2, y, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z2).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
        vc.addVertex(m, x2, y2, z).setColor(r, g, b, a).setUv(u, v).setOverlay(OV).setLight(fullBright).setNormal(1, 0, 0);
    }

    /**
     * Draws the open side wall of a cylinder lying along X, from x = 0 back to x = -length, as one
     * quad per segment. Radius is measured in the YZ plane, with y from cosine and z from sine.
     * Rim positions come from the table-based cos and sin, so the cross-section is a regular
     * polygon only when segments divides 32.
     */
    public static void renderCylinderX(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float length,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            // Wraps the last segment back to point 0 so the wall closes; with segments 1 both ends
            // are point 0 and the single quad has zero width.
            int next = (i + 1) % segments;
            float y1 = radius * cos(i, segments), z1 = radius * sin(i, segments);
            float y2 = radius * cos(next, segments), z2 = radius * sin(next, segments);

            // Face normal is the average of its two rim directions, pointing at the segment's
            // mid-angle. With segments 4 and i 0 it averages (1, 0) and (0, 1) to (0.5, 0.5),
            // length about 0.707, normalised to about (0.707, 0.707).
            float ny = (cos(i, segments) + cos(next, segments)) / 2f;
            float nz = (sin(i, segments) + sin(next, segments)) / 2f;
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            // The average vanishes when the two rim points are opposite, as with segments 2; the
            // normal then stays (0, 0, 0) instead of being divided by zero.
            if (len > 0) { ny /= len; nz /= len; }

            // Corners run along the near rim edge and back along the far one, so the sprite's u
            // follows the rim and its v runs along the axis.
            addQuad(vc, m,
                0, y1, z1,
                0, y2, z2,
                -length, y2, z2,
                -length, y1, z1,
                s, light, 0, ny, nz);
        }
    }

    /**
     * Side wall from renderCylinderX plus two flat triangle fans centred on the axis that close
     * the ends: one at x = 0 with normal +X and one at x = -length with normal -X.
     */
    public static void renderCylinderXCapped(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float length,
            TextureAtlasSprite s, int light) {
        renderCylinderX(ps, vc, segments, radius, length, s, light);

        // Reads the pose again; renderCylinderX used the same matrix, since neither method pushes
        // or pops the stack.
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = radius * cos(i, segments), z1 = radius * sin(i, segments);
            float y2 = radius * cos(next, segments), z2 = radius * sin(next, segments);
            addTri(vc, m, 0, 0, 0, 0, y1, z1, 0, y2, z2, s, light, 1, 0, 0);
        }
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = radius * cos(i, segments), z1 = radius * sin(i, segments);
            float y2 = radius * cos(next, segments), z2 = radius * sin(next, segments);
            // The far cap lists each segment's rim points in the opposite order from the near cap,
            // so the two fans wind in opposite directions to match their opposite normals.
            addTri(vc, m, -length, 0, 0, -length, y2, z2, -length, y1, z1, s, light, -1, 0, 0);
        }
    }

    /**
     * Upright cylinder wall on the XZ plane from y = 0 up to y = height, with x from cosine and z
     * from sine. Normals, the zero-average guard and the wrap-around follow the same rules as
     * renderCylinderX.
     */
    public static void renderCylinderY(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float height,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), z1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), z2 = radius * sin(next, segments);

            float nx = (cos(i, segments) + cos(next, segments)) / 2f;
            float nz = (sin(i, segments) + sin(next, segments)) / 2f;
            float len = (float) Math.sqrt(nx * nx + nz * nz);
            if (len > 0) { nx /= len; nz /= len; }

            addQuad(vc, m,
                x1, 0, z1,
                x2, 0, z2,
                x2, height, z2,
                x1, height, z1,
                s, light, nx, 0, nz);
        }
    }

    /**
     * Adds a bottom fan at y = 0 facing -Y and a top fan at y = height facing +Y. The bottom lists
     * rim points next-then-current and the top current-then-next, so they wind oppositely.
     */
    public static void renderCylinderYCapped(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float height,
            TextureAtlasSprite s, int light) {
        renderCylinderY(ps, vc, segments, radius, height, s, light);

        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), z1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), z2 = radius * sin(next, segments);
            addTri(vc, m, 0, 0, 0, x2, 0, z2, x1, 0, z1, s, light, 0, -1, 0);
        }
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), z1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), z2 = radius * sin(next, segments);
            addTri(vc, m, 0, height, 0, x1, height, z1, x2, height, z2, s, light, 0, 1, 0);
        }
    }

    /**
     * Cylinder wall along +Z, from z = 0 to z = length, whereas the X variant extends toward
     * negative x; x comes from cosine and y from sine.
     */
    public static void renderCylinderZ(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float length,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), y1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), y2 = radius * sin(next, segments);

            float nx = (cos(i, segments) + cos(next, segments)) / 2f;
            float ny = (sin(i, segments) + sin(next, segments)) / 2f;
            float len = (float) Math.sqrt(nx * nx + ny * ny);
            if (len > 0) { nx /= len; ny /= len; }

            addQuad(vc, m,
                x1, y1, 0,
                x2, y2, 0,
                x2, y2, length,
                x1, y1, length,
                s, light, nx, ny, 0);
        }
    }

    /**
     * Caps at z = 0 facing -Z and at z = length facing +Z, with opposite point orders as in the
     * other capped cylinders.
     */
    public static void renderCylinderZCapped(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float length,
            TextureAtlasSprite s, int light) {
        renderCylinderZ(ps, vc, segments, radius, length, s, light);

        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), y1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), y2 = radius * sin(next, segments);
            addTri(vc, m, 0, 0, 0, x1, y1, 0, x2, y2, 0, s, light, 0, 0, -1);
        }
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), y1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), y2 = radius * sin(next, segments);
            addTri(vc, m, 0, 0, length, x2, y2, length, x1, y1, length, s, light, 0, 0, 1);
        }
    }

    /**
     * Like renderCylinderX, but the rim at x = 0 has radius r1 and the rim at x = -length has
     * radius r2, giving a cone frustum; r2 of 0 brings the far end to a point. The normal lies in
     * the YZ plane at the mid-angle, and the slope of the side does not tilt it.
     */
    public static void renderTaperedCylinderX(PoseStack ps, VertexConsumer vc,
            int segments, float r1, float r2, float length,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            // Unit-circle values are read once per segment and scaled by each radius separately
            // below.
            float c1 = cos(i, segments), s1 = sin(i, segments);
            float c2 = cos(next, segments), s2 = sin(next, segments);

            float ny = (c1 + c2) / 2f;
            float nz = (s1 + s2) / 2f;
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            if (len > 0) { ny /= len; nz /= len; }

            addQuad(vc, m,
                0, r1 * c1, r1 * s1,
                0, r1 * c2, r1 * s2,
                -length, r2 * c2, r2 * s2,
                -length, r2 * c1, r2 * s1,
                s, light, 0, ny, nz);
        }
    }

    /**
     * The near cap fans out at radius r1 at x = 0 and the far cap at r2 at x = -length, so each
     * cap matches its own rim; with r2 of 0 the far fan has zero area.
     */
    public static void renderTaperedCylinderXCapped(PoseStack ps, VertexConsumer vc,
            int segments, float r1, float r2, float length,
            TextureAtlasSprite s, int light) {
        renderTaperedCylinderX(ps, vc, segments, r1, r2, length, s, light);

        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = r1 * cos(i, segments), z1 = r1 * sin(i, segments);
            float y2 = r1 * cos(next, segments), z2 = r1 * sin(next, segments);
            addTri(vc, m, 0, 0, 0, 0, y1, z1, 0, y2, z2, s, light, 1, 0, 0);
        }
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = r2 * cos(i, segments), z1 = r2 * sin(i, segments);
            float y2 = r2 * cos(next, segments), z2 = r2 * sin(next, segments);
            addTri(vc, m, -length, 0, 0, -length, y2, z2, -length, y1, z1, s, light, -1, 0, 0);
        }
    }

    /**
     * Open shell along X from startX to endX, its circle measured from +Z toward +Y (y from sine,
     * z from cosine) and turned by angleOffset radians. Exact sinOffset and cosOffset space any
     * segment count evenly. Unlike renderCylinderX, both ends are given as absolute x positions.
     */
    public static void renderHullX(PoseStack ps, VertexConsumer vc,
            int segments, float startX, float endX, float radius,
            float angleOffset, TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = sinOffset(i, segments, angleOffset) * radius;
            float z1 = cosOffset(i, segments, angleOffset) * radius;
            float y2 = sinOffset(next, segments, angleOffset) * radius;
            float z2 = cosOffset(next, segments, angleOffset) * radius;

            // Mid-angle normal as in the cylinder methods; sinOffset and cosOffset are called
            // again here and return the same values used for the positions.
            float ny = (sinOffset(i, segments, angleOffset) + sinOffset(next, segments, angleOffset)) / 2f;
            float nz = (cosOffset(i, segments, angleOffset) + cosOffset(next, segments, angleOffset)) / 2f;
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            if (len > 0) { ny /= len; nz /= len; }

            // Corners go along the axis first, then around the circle, so u runs along X and v
            // around the hull, the reverse of renderCylinderX's texture orientation.
            addQuad(vc, m,
                startX, y1, z1,
                endX, y1, z1,
                endX, y2, z2,
                startX, y2, z2,
                s, light, 0, ny, nz);
        }
    }

    /**
     * Adds fans on both ends, centred on the axis at y = z = 0: at startX facing -X with points in
     * next-then-current order, and at endX facing +X in current-then-next order.
     */
    public static void renderHullXCapped(PoseStack ps, VertexConsumer vc,
            int segments, float startX, float endX, float radius,
            float angleOffset, TextureAtlasSprite s, int light) {
        renderHullX(ps, vc, segments, startX, endX, radius, angleOffset, s, light);

        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float y1 = sinOffset(i, segments, angleOffset) * radius;
            float z1 = cosOffset(i, segments, angleOffset) * radius;
            float y2 = sinOffset(next, segments, angleOffset) * radius;
            float z2 = cosOffset(next, segments, angleOffset) * radius;
            addTri(vc, m, startX, 0, 0, startX, y2, z2, startX, y1, z1, s, light, -1, 0, 0);
            addTri(vc, m, endX, 0, 0, endX, y1, z1, endX, y2, z2, s, light, 1, 0, 0);
        }
    }

    /**
     * Tapered shell from startX to startX + length whose radius changes from r1 to r2, with the
     * same angle convention and offset as renderHullX. nxBias becomes the x component of every
     * side normal. It is added beside the unit YZ direction, and the combined vector is not
     * normalised again.
     */
    public static void renderTaperedHullX(PoseStack ps, VertexConsumer vc,
            int segments, float startX, float r1, float r2, float length,
            float angleOffset, float nxBias, TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float c1 = cosOffset(i, segments, angleOffset), s1 = sinOffset(i, segments, angleOffset);
            float c2 = cosOffset(next, segments, angleOffset), s2 = sinOffset(next, segments, angleOffset);

            float ny = (s1 + s2) / 2f;
            float nz = (c1 + c2) / 2f;
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            if (len > 0) { ny /= len; nz /= len; }

            addQuad(vc, m,
                startX, s1 * r1, c1 * r1,
                startX + length, s1 * r2, c1 * r2,
                startX + length, s2 * r2, c2 * r2,
                startX, s2 * r1, c2 * r1,
                s, light, nxBias, ny, nz);
        }
        // Closes the narrow end only when r2 is less than half of r1: r1 1 and r2 0.4 draw the
        // cap, while r2 0.6 leaves the end open. This method never draws a cap at startX.
        if (r2 < r1 * 0.5f) {
            for (int i = 0; i < segments; i++) {
                int next = (i + 1) % segments;
                float y1 = sinOffset(i, segments, angleOffset) * r2;
                float z1 = cosOffset(i, segments, angleOffset) * r2;
                float y2 = sinOffset(next, segments, angleOffset) * r2;
                float z2 = cosOffset(next, segments, angleOffset) * r2;
                // The cap normal takes only the sign of nxBias: a positive bias faces it toward
                // +X, and zero or a negative bias toward -X.
                float nxDir = nxBias > 0 ? 1f : -1f;
                addTri(vc, m, startX + length, 0, 0, startX + length, y1, z1, startX + length, y2, z2, s, light, nxDir, 0, 0);
            }
        }
    }

    /**
     * Sweeps a closed polygon of (y, z) points along X from startX to endX, one quad per edge,
     * including the closing edge from the last point back to the first. A null array throws on its
     * length, and an empty array draws nothing.
     */
    public static void renderExtrudedProfile(PoseStack ps, VertexConsumer vc,
            float[][] profile, float startX, float endX,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        int n = profile.length;
        for (int i = 0; i < n; i++) {
            int next = (i + 1) % n;
            float y1 = profile[i][0], z1 = profile[i][1];
            float y2 = profile[next][0], z2 = profile[next][1];

            // Turning the edge direction (dy, dz) a quarter gives the face normal (dz, -dy); an
            // edge from (0, 0) to (1, 0) gives (0, -1). Which side counts as outward depends on
            // the direction the points run around the shape. A zero-length edge, from a repeated
            // point, leaves the normal at zero.
            float dy = y2 - y1, dz = z2 - z1;
            float nx = 0f;
            float ny = dz, nz = -dy;
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            if (len > 0) { ny /= len; nz /= len; }

            addQuad(vc, m,
                startX, y1, z1,
                endX, y1, z1,
                endX, y2, z2,
                startX, y2, z2,
                s, light, nx, ny, nz);
        }
    }

    /**
     * Extrusion plus two end caps, each a triangle fan from the average of the points. The fan
     * covers the polygon correctly when every point can be seen from that average, as in a convex
     * profile. The start cap faces -X and the end cap +X.
     */
    public static void renderExtrudedProfileCapped(PoseStack ps, VertexConsumer vc,
            float[][] profile, float startX, float endX,
            TextureAtlasSprite s, int light) {
        renderExtrudedProfile(ps, vc, profile, startX, endX, s, light);

        Matrix4f m = ps.last().pose();
        int n = profile.length;
        // Plain average of the vertices, not the area centroid; an empty profile gives 0/0 here,
        // but the fan loop then runs zero times.
        float cy = 0, cz = 0;
        for (float[] p : profile) { cy += p[0]; cz += p[1]; }
        cy /= n;
        cz /= n;
        for (int i = 0; i < n; i++) {
            int next = (i + 1) % n;
            // Start cap uses next-then-current order and end cap current-then-next, so the two
            // caps wind oppositely to match their normals.
            addTri(vc, m, startX, cy, cz, startX, profile[next][0], profile[next][1], startX, profile[i][0], profile[i][1], s, light, -1, 0, 0);
            addTri(vc, m, endX, cy, cz, endX, profile[i][0], profile[i][1], endX, profile[next][0], profile[next][1], s, light, 1, 0, 0);
        }
    }

    /**
     * Lofts from cross-section profileA at startX to profileB at endX, so the shape changes along
     * its length. Both profiles are read at the larger of their two point counts, and each quad
     * joins samples i and i+1 of A to the same samples of B.
     */
    public static void renderMorphedExtrusion(PoseStack ps, VertexConsumer vc,
            float[][] profileA, float[][] profileB,
            float startX, float endX,
            TextureAtlasSprite s, int light) {
        // Rejects null, short or non-finite profiles before reading the pose, returning with
        // nothing written.
        if (!isUsableProfile(profileA) || !isUsableProfile(profileB)) return;

        Matrix4f m = ps.last().pose();
        // Common sample count: profiles of 4 and 6 points are both read as 6 samples, so the
        // shorter one gains points interpolated along its edges.
        int n = Math.max(profileA.length, profileB.length);
        for (int i = 0; i < n; i++) {
            int next = (i + 1) % n;
            float ay1 = sampleClosedProfile(profileA, i, n, 0),
                az1 = sampleClosedProfile(profileA, i, n, 1),
                ay2 = sampleClosedProfile(profileA, next, n, 0),
                az2 = sampleClosedProfile(profileA, next, n, 1),
                by1 = sampleClosedProfile(profileB, i, n, 0),
                bz1 = sampleClosedProfile(profileB, i, n, 1),
                by2 = sampleClosedProfile(profileB, next, n, 0),
                bz2 = sampleClosedProfile(profileB, next, n, 1);

            // Edge direction averaged between the two profiles, then turned a quarter into (dz,
            // -dy) as in renderExtrudedProfile; this gives one flat normal for a face that may
            // twist between its ends.
            float dy = ((ay2 - ay1) + (by2 - by1)) / 2f;
            float dz = ((az2 - az1) + (bz2 - bz1)) / 2f;
            float nx = 0f;
            float ny = dz;
            float nz = -dy;
            float len = (float) Math.sqrt(ny * ny + nz * nz);
            // The small threshold leaves a near-degenerate edge with its tiny unnormalised normal
            // rather than dividing by an almost-zero length.
            if (len > 0.0001f) { ny /= len; nz /= len; }

            // Near corners come from A and far corners from B at the same sample index, so the two
            // profiles must start at matching points and run around in the same direction for the
            // skin not to twist.
            addQuad(vc, m,
                startX, ay1, az1,
                endX, by1, bz1,
                endX, by2, bz2,
                startX, ay2, az2,
                s, light, nx, ny, nz);
        }
    }

    /**
     * Checks both profiles before anything is drawn, so a bad profile produces neither skin nor
     * caps. The start cap fans profileA's original points and the end cap profileB's, not the
     * resampled ones.
     */
    public static void renderMorphedExtrusionCapped(PoseStack ps, VertexConsumer vc,
            float[][] profileA, float[][] profileB,
            float startX, float endX,
            TextureAtlasSprite s, int light) {
        if (!isUsableProfile(profileA) || !isUsableProfile(profileB)) return;

        renderMorphedExtrusion(ps, vc, profileA, profileB, startX, endX, s, light);
        Matrix4f m = ps.last().pose();

        // Vertex average of profileA, the centre of the start-cap fan.
        float cyA = 0f, czA = 0f;
        for (float[] point : profileA) {
            cyA += point[0];
            czA += point[1];
        }
        cyA /= profileA.length;
        czA /= profileA.length;
        for (int i = 0; i < profileA.length; i++) {
            int next = (i + 1) % profileA.length;
            addTri(vc, m,
                startX, cyA, czA,
                startX, profileA[next][0], profileA[next][1],
                startX, profileA[i][0], profileA[i][1],
                s, light, -1, 0, 0);
        }

        // Vertex average of profileB, the centre of the end cap; the two caps can have different
        // point counts.
        float cyB = 0f, czB = 0f;
        for (float[] point : profileB) {
            cyB += point[0];
            czB += point[1];
        }
        cyB /= profileB.length;
        czB /= profileB.length;
        // End cap walks current-then-next, opposite to the start cap, matching its +X normal.
        for (int i = 0; i < profileB.length; i++) {
            int next = (i + 1) % profileB.length;
            addTri(vc, m,
                endX, cyB, czB,
                endX, profileB[i][0], profileB[i][1],
                endX, profileB[next][0], profileB[next][1],
                s, light, 1, 0, 0);
        }
    }

    /**
     * Accepts a profile only if it is non-null and has at least three points, each non-null with
     * at least two finite coordinates. NaN or infinite values would otherwise spread into every
     * derived normal and centroid.
     */
    private static boolean isUsableProfile(float[][] profile) {
        if (profile == null || profile.length < 3) return false;
        for (float[] point : profile) {
            if (point == null || point.length < 2) return false;
            if (!Float.isFinite(point[0]) || !Float.isFinite(point[1])) return false;
        }
        return true;
    }

    /**
     * Reads one coordinate (0 for y, 1 for z) of a sample on the closed profile by linear
     * interpolation between neighbouring points, wrapping after the last. Positions step by
     * profile.length / sampleCount points: 4 points read as 6 samples sit at 0, 0.67, 1.33, 2,
     * 2.67 and 3.33, so points 1 and 3 fall between samples. When sampleCount equals the length
     * every position is whole and the points come back unchanged.
     */
    private static float sampleClosedProfile(float[][] profile, int sampleIndex, int sampleCount, int component) {
        float position = sampleIndex * (float) profile.length / sampleCount;
        int index = Mth.floor(position) % profile.length;
        int next = (index + 1) % profile.length;
        // The fractional part is the blend weight: position 3.33 lands a third of the way from
        // point 3 to point 0, because next wraps past the last point.
        float alpha = position - Mth.floor(position);
        return Mth.lerp(alpha, profile[index][component], profile[next][component]);
    }

    /**
     * Curved strip over a half circle in the XY plane, angles 0 to π, so it runs from +x over +y
     * to -x, extruded along Z from 0 to depth. It uses exact trigonometry, and each normal is the
     * negated mid-angle direction, pointing toward the circle's centre.
     */
    public static void renderWheelArch(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float depth,
            TextureAtlasSprite s, int light,
            float normalZ) {
        Matrix4f m = ps.last().pose();
        for (int i = 0; i < segments; i++) {
            // Angles step by π/segments; segments 4 gives quarter-π steps, and the last segment
            // ends exactly at π.
            float a1 = (float) (Math.PI * i / segments);
            float a2 = (float) (Math.PI * (i + 1) / segments);

            float x1 = (float) (radius * Math.cos(a1));
            float y1 = (float) (radius * Math.sin(a1));
            float x2 = (float) (radius * Math.cos(a2));
            float y2 = (float) (radius * Math.sin(a2));

            addQuad(vc, m,
                x1, y1, 0,
                x2, y2, 0,
                x2, y2, depth,
                x1, y1, depth,
                s, light, -(float) Math.cos((a1 + a2) / 2f), -(float) Math.sin((a1 + a2) / 2f), 0);
        }
    }

    /**
     * Box whose four vertical edges are rounded with quarter-circle strips of cornerSegments quads
     * each. The top and bottom are plain rectangles over the whole w by d footprint. The four flat
     * sides are shortened by the radius at each end, and each corner arc joins the ends of two
     * neighbouring sides.
     */
    public static void renderRoundedBox(PoseStack ps, VertexConsumer vc,
            int cornerSegments, float x, float y, float z,
            float w, float h, float d, float cornerRadius,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        float u0 = s.getU0(), u1 = s.getU1();
        float v0 = s.getV0(), v1 = s.getV1();

        // Caps the radius at half the smaller horizontal size so opposite arcs cannot overlap: w
        // 1, d 0.6 and cornerRadius 0.5 give 0.3, which leaves the two short sides zero wide.
        // Height does not limit it.
        float cr = Math.min(cornerRadius, Math.min(w, d) / 2f);

        // Top and bottom are written inline with full-sprite UVs; the bottom lists its corners in
        // the reverse turn from the top.
        vc.addVertex(m, x, y + h, z).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x + w, y + h, z).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x + w, y + h, z + d).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(0, 1, 0);
        vc.addVertex(m, x, y + h, z + d).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(0, 1, 0);

        vc.addVertex(m, x, y, z).setColor(255, 255, 255, 255).setUv(u0, v1).setOverlay(OV).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x, y, z + d).setColor(255, 255, 255, 255).setUv(u0, v0).setOverlay(OV).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x + w, y, z + d).setColor(255, 255, 255, 255).setUv(u1, v0).setOverlay(OV).setLight(light).setNormal(0, -1, 0);
        vc.addVertex(m, x + w, y, z).setColor(255, 255, 255, 255).setUv(u1, v1).setOverlay(OV).setLight(light).setNormal(0, -1, 0);

        // Flat sides run between the arc end points, inset by cr from each box corner along the
        // side.
        addQuad(vc, m, x + cr, y, z, x + w - cr, y, z, x + w - cr, y + h, z, x + cr, y + h, z, s, light, 0, 0, -1);
        addQuad(vc, m, x + w - cr, y, z + d, x + cr, y, z + d, x + cr, y + h, z + d, x + w - cr, y + h, z + d, s, light, 0, 0, 1);
        addQuad(vc, m, x, y, z + d - cr, x, y, z + cr, x, y + h, z + cr, x, y + h, z + d - cr, s, light, -1, 0, 0);
        addQuad(vc, m, x + w, y, z + cr, x + w, y, z + d - cr, x + w, y + h, z + d - cr, x + w, y + h, z + cr, s, light, 1, 0, 0);

        // Each row holds an arc centre (x, z) followed by start and end angles measured from +X
        // toward +Z (x from cosine, z from sine). The first row, centred near the (x, z) corner,
        // sweeps π to 1.5π and bulges toward -x and -z.
        float[][] corners = {
            {x + cr, z + cr, (float) Math.PI, (float) (Math.PI * 1.5)},
            {x + w - cr, z + cr, (float) (Math.PI * 1.5), (float) (Math.PI * 2)},
            {x + w - cr, z + d - cr, 0, (float) (Math.PI * 0.5)},
            {x + cr, z + d - cr, (float) (Math.PI * 0.5), (float) Math.PI}
        };

        for (float[] corner : corners) {
            float cx = corner[0], cz = corner[1];
            float startAngle = corner[2], endAngle = corner[3];

            for (int i = 0; i < cornerSegments; i++) {
                // Even subdivision of the corner's quarter turn; cornerSegments 0 runs no
                // iterations and leaves the corners open.
                float a1 = startAngle + (endAngle - startAngle) * i / cornerSegments;
                float a2 = startAngle + (endAngle - startAngle) * (i + 1) / cornerSegments;

                float dx1 = (float) Math.cos(a1) * cr;
                float dz1 = (float) Math.sin(a1) * cr;
                float dx2 = (float) Math.cos(a2) * cr;
                float dz2 = (float) Math.sin(a2) * cr;

                // Mid-angle direction is already unit length, so no normalising step is needed.
                float nx = (float) Math.cos((a1 + a2) / 2f);
                float nz = (float) Math.sin((a1 + a2) / 2f);

                addQuad(vc, m, cx + dx1, y, cz + dz1, cx + dx2, y, cz + dz2, cx + dx2, y + h, cz + dz2, cx + dx1, y + h, cz + dz1, s, light, nx, 0, nz);
            }
        }
    }

    /**
     * Partial hull along X between startX and endX, covering startAngle to endAngle in radians
     * with the renderHullX convention (y from sine, z from cosine). If endAngle is below
     * startAngle the arc is walked backwards, which reverses the turn of each quad's corners.
     */
    public static void renderArcX(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float startAngle, float endAngle,
            float startX, float endX,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();
        float angleSpan = endAngle - startAngle;

        for (int i = 0; i < segments; i++) {
            // Example: start 0, end π and segments 4 give steps of π/4, running from the +Z side
            // over +Y to the -Z side.
            float a1 = startAngle + angleSpan * i / segments;
            float a2 = startAngle + angleSpan * (i + 1) / segments;

            float y1 = (float) Math.sin(a1) * radius;
            float z1 = (float) Math.cos(a1) * radius;
            float y2 = (float) Math.sin(a2) * radius;
            float z2 = (float) Math.cos(a2) * radius;

            // Unit normal at the segment's mid-angle, pointing away from the axis.
            float ny = (float) Math.sin((a1 + a2) / 2f);
            float nz = (float) Math.cos((a1 + a2) / 2f);

            addQuad(vc, m,
                startX, y1, z1,
                endX, y1, z1,
                endX, y2, z2,
                startX, y2, z2,
                s, light, 0, ny, nz);
        }
    }

    /**
     * Flat filled circle in the XY plane at depth z, written as a fan of triangles from the
     * centre. It uses table-based points, so they are evenly spaced only when segments divides 32.
     */
    public static void renderDisk(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float z,
            TextureAtlasSprite s, int light,
            float normalZ) {
        Matrix4f m = ps.last().pose();

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), y1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), y2 = radius * sin(next, segments);

            // A positive normalZ uses current-then-next order and anything else next-then-current,
            // so the winding flips with the normal's sign. normalZ is written as given, so the
            // normal is unit length only when it is 1 or -1.
            if (normalZ > 0) {
                addTri(vc, m, 0, 0, z, x1, y1, z, x2, y2, z, s, light, 0, 0, normalZ);
            } else {
                addTri(vc, m, 0, 0, z, x2, y2, z, x1, y1, z, s, light, 0, 0, normalZ);
            }
        }
    }

    /**
     * Flat annulus in the plane x = 0 between innerRadius and outerRadius, one quad per segment,
     * with y from cosine and z from sine. An inner radius of 0 makes a full disc whose inner
     * corners all meet at the centre.
     */
    public static void renderDiscX(PoseStack ps, VertexConsumer vc,
            int segments, float outerRadius, float innerRadius,
            TextureAtlasSprite s, int light, boolean facingPositiveX) {
        Matrix4f m = ps.last().pose();
        float nx = facingPositiveX ? 1f : -1f;

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float c1 = cos(i, segments), s1 = sin(i, segments);
            float c2 = cos(next, segments), s2 = sin(next, segments);

            float oy1 = outerRadius * c1, oz1 = outerRadius * s1;
            float oy2 = outerRadius * c2, oz2 = outerRadius * s2;
            float iy1 = innerRadius * c1, iz1 = innerRadius * s1;
            float iy2 = innerRadius * c2, iz2 = innerRadius * s2;

            // facingPositiveX picks both the ±X normal and the vertex order, reversing the order
            // so the winding turns with the normal.
            if (facingPositiveX) {
                addQuad(vc, m, 0, oy1, oz1, 0, oy2, oz2, 0, iy2, iz2, 0, iy1, iz1, s, light, nx, 0, 0);
            } else {
                addQuad(vc, m, 0, oy2, oz2, 0, oy1, oz1, 0, iy1, iz1, 0, iy2, iz2, s, light, nx, 0, 0);
            }
        }
    }

    /**
     * Thick tube along X from x = 0 to x = -length, four quads per segment: an outer wall facing
     * outward, an inner wall facing the axis, and flat annulus quads closing the front at x = 0
     * (+X) and the back at x = -length (-X).
     */
    public static void renderRing3DX(PoseStack ps, VertexConsumer vc,
            int segments, float innerRadius, float outerRadius, float length,
            TextureAtlasSprite s, int light) {
        Matrix4f m = ps.last().pose();

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float c1 = cos(i, segments), s1 = sin(i, segments);
            float c2 = cos(next, segments), s2 = sin(next, segments);

            float oy1 = outerRadius * c1, oz1 = outerRadius * s1;
            float oy2 = outerRadius * c2, oz2 = outerRadius * s2;
            float iy1 = innerRadius * c1, iz1 = innerRadius * s1;
            float iy2 = innerRadius * c2, iz2 = innerRadius * s2;

            // Mid-angle wall normal with the same zero-average guard as the cylinders; the inner
            // wall uses its negation.
            float ny = (c1 + c2) / 2f;
            float nz = (s1 + s2) / 2f;
            float nLen = (float) Math.sqrt(ny * ny + nz * nz);
            if (nLen > 0) { ny /= nLen; nz /= nLen; }

            addQuad(vc, m, 0, oy1, oz1, 0, oy2, oz2, -length, oy2, oz2, -length, oy1, oz1, s, light, 0, ny, nz);

            // Inner wall lists its corners in the opposite turn from the outer wall and negates
            // the normal, so it faces the bore.
            addQuad(vc, m, 0, iy2, iz2, 0, iy1, iz1, -length, iy1, iz1, -length, iy2, iz2, s, light, 0, -ny, -nz);

            // Front and back faces list outer and inner corners in opposite turns, matching their
            // +X and -X normals.
            addQuad(vc, m, 0, oy1, oz1, 0, iy1, iz1, 0, iy2, iz2, 0, oy2, oz2, s, light, 1, 0, 0);
            addQuad(vc, m, -length, oy2, oz2, -length, iy2, iz2, -length, iy1, iz1, -length, oy1, oz1, s, light, -1, 0, 0);
        }
    }

    /**
     * Flat annulus in the XY plane at depth z, the Z-facing counterpart of renderDiscX; normalZ
     * chooses the winding the same way as in renderDisk.
     */
    public static void renderRing(PoseStack ps, VertexConsumer vc,
            int segments, float innerRadius, float outerRadius, float z,
            TextureAtlasSprite s, int light,
            float normalZ) {
        Matrix4f m = ps.last().pose();

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float c1 = cos(i, segments), s1 = sin(i, segments);
            float c2 = cos(next, segments), s2 = sin(next, segments);

            float ox1 = outerRadius * c1, oy1 = outerRadius * s1;
            float ox2 = outerRadius * c2, oy2 = outerRadius * s2;
            float ix1 = innerRadius * c1, iy1 = innerRadius * s1;
            float ix2 = innerRadius * c2, iy2 = innerRadius * s2;

            if (normalZ > 0) {
                addQuad(vc, m, ox1, oy1, z, ox2, oy2, z, ix2, iy2, z, ix1, iy1, z, s, light, 0, 0, normalZ);
            } else {
                addQuad(vc, m, ox2, oy2, z, ox1, oy1, z, ix1, iy1, z, ix2, iy2, z, s, light, 0, 0, normalZ);
            }
        }
    }

    /**
     * Wheel centred on the origin with its axle along Z. It draws a dark tread band from z =
     * -width to width, a slightly lighter sidewall ring, a light grey hub disc and five lighter
     * spokes, all flat-coloured from sprite centres. leftSide picks which Z side carries the
     * sidewall, hub and spokes, and the sign of their normals.
     */
    public static void renderDetailedWheel(PoseStack ps, VertexConsumer vc,
            int segments, float radius, float width,
            TextureAtlasSprite tireSprite, TextureAtlasSprite rimSprite,
            int light, boolean leftSide) {
        Matrix4f m = ps.last().pose();
        float nzOuter = leftSide ? -1f : 1f;

        // Sidewall sits 0.02 beyond the tread's edge and the hub 0.03, so the hub and spokes lie
        // 0.01 in front of the sidewall rather than in its plane. With width 0.2 on the right
        // side, the sidewall is at z 0.22 and the hub at 0.23.
        float sideZ = leftSide ? (-width - 0.02f) : (width + 0.02f);
        float hubZ = leftSide ? (-width - 0.03f) : (width + 0.03f);

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float x1 = radius * cos(i, segments), y1 = radius * sin(i, segments);
            float x2 = radius * cos(next, segments), y2 = radius * sin(next, segments);

            float nx = (cos(i, segments) + cos(next, segments)) / 2f;
            float ny = (sin(i, segments) + sin(next, segments)) / 2f;
            float len = (float) Math.sqrt(nx * nx + ny * ny);
            if (len > 0) { nx /= len; ny /= len; }

            // Tread band spans -width to width, so the tire is 2·width thick; colour 25 grey at
            // full alpha, with a radial normal from the mid-angle.
            addColorQuad(vc, m,
                x1, y1, -width, x2, y2, -width, x2, y2, width, x1, y1, width,
                25, 25, 25, 255, tireSprite, light, nx, ny, 0);
        }

        // Sidewall inner edge at 55% of the radius; the hub below covers only the inner 35%.
        float innerR = radius * 0.55f;

        for (int i = 0; i < segments; i++) {
            int next = (i + 1) % segments;
            float ox1 = radius * cos(i, segments), oy1 = radius * sin(i, segments);
            float ox2 = radius * cos(next, segments), oy2 = radius * sin(next, segments);
            float ix1 = innerR * cos(i, segments), iy1 = innerR * sin(i, segments);
            float ix2 = innerR * cos(next, segments), iy2 = innerR * sin(next, segments);

            // Sidewall annulus from innerR out to the full radius, colour 35, with normal nzOuter
            // on the chosen side.
            addColorQuad(vc, m,
                ox1, oy1, sideZ, ox2, oy2, sideZ, ix2, iy2, sideZ, ix1, iy1, sideZ,
                35, 35, 35, 255, tireSprite, light, 0, 0, nzOuter);
        }

        float hubR = radius * 0.35f;
        // Hub uses half the wheel's segments but at least 8: segments 32 gives 16, segments 12
        // gives 8.
        int hubSegs = Math.max(8, segments / 2);
        for (int i = 0; i < hubSegs; i++) {
            int next = (i + 1) % hubSegs;
            float x1 = hubR * cos(i, hubSegs), y1 = hubR * sin(i, hubSegs);
            float x2 = hubR * cos(next, hubSegs), y2 = hubR * sin(next, hubSegs);
            // Hub drawn as a fan of tinted triangles from the centre at hubZ.
            addColorTri(vc, m, 0, 0, hubZ, x1, y1, hubZ, x2, y2, hubZ,
                190, 190, 190, 255, rimSprite, light, 0, 0, nzOuter);
        }

        // Five spokes at 72-degree spacing, each a flat bar 2·spokeW wide running from the hub
        // centre out to half the radius, placed with Math.cos and Math.sin directly rather than
        // the tables.
        int spokes = 5;
        float spokeW = 0.035f;
        float spokeLen = radius * 0.50f;
        for (int i = 0; i < spokes; i++) {
            double a = 2.0 * Math.PI / spokes * i;
            float dx = (float)Math.cos(a), dy = (float)Math.sin(a);
            // (px, py) is the spoke direction turned a quarter and scaled to half-width. For spoke
            // 0 the direction (1, 0) gives (0, 0.035), so the bar runs along +X between y 0.035
            // and -0.035.
            float px = -dy * spokeW, py = dx * spokeW;
            addColorQuad(vc, m,
                px, py, hubZ, dx * spokeLen + px, dy * spokeLen + py, hubZ,
                dx * spokeLen - px, dy * spokeLen - py, hubZ, -px, -py, hubZ,
                210, 210, 210, 255, rimSprite, light, 0, 0, nzOuter);
        }
    }

    /**
     * Builds a closed car cross-section as (height y, lateral z) points. It starts at the +z sill,
     * climbs through beltline, shoulder and roof-start points, crosses the roof in an arc to -z,
     * and mirrors the side back down; the closing edge runs along the underside. Heights are
     * groundClearance plus fractions of bodyHeight, and widths are fractions of half of bodyWidth,
     * widened by shoulderBulge.
     */
    public static float[][] generateCarProfile(float bodyWidth, float bodyHeight,
            float groundClearance, int roofArcSegments, float shoulderBulge) {
        // Example with bodyWidth 2, bodyHeight 1 and groundClearance 0.3: halfW 1, beltline 0.85,
        // shoulder 1.0, roof start 1.15, roof peak 1.3.
        float halfW = bodyWidth / 2f;
        float sillHeight = groundClearance;
        float beltlineHeight = sillHeight + bodyHeight * 0.55f;
        float shoulderHeight = sillHeight + bodyHeight * 0.70f;
        float roofStartHeight = sillHeight + bodyHeight * 0.85f;
        float roofPeakHeight = sillHeight + bodyHeight;

        // Six side points on each side plus roofArcSegments + 1 arc points, since the arc includes
        // both its ends: roofArcSegments 4 gives 17 points.
        int totalPoints = 6 + (roofArcSegments + 1) + 6;
        float[][] profile = new float[totalPoints][2];
        int idx = 0;

        // The sill corner is cut at 45 degrees: the first point is pulled in 0.05 from halfW and
        // the next raised 0.05.
        profile[idx++] = new float[]{sillHeight, halfW - 0.05f};
        profile[idx++] = new float[]{sillHeight + 0.05f, halfW};
        // The beltline sticks out furthest, by shoulderBulge, and the shoulder half as far; the
        // side then tucks in to 92% and then 82% of halfW toward the roof.
        profile[idx++] = new float[]{beltlineHeight, halfW + shoulderBulge};
        profile[idx++] = new float[]{shoulderHeight, halfW + shoulderBulge * 0.5f};
        profile[idx++] = new float[]{roofStartHeight, halfW * 0.92f};
        profile[idx++] = new float[]{roofPeakHeight - 0.02f, halfW * 0.82f};

        // Roof arc for t from 0 to 1: z moves linearly from 0.8·halfW to -0.8·halfW while y rises
        // by at most 0.02 at the middle. With halfW 1 and peak 1.3, t 0.5 gives (1.32, 0), and
        // both ends sit at the peak height, just above the points beside them at peak minus 0.02.
        for (int i = 0; i <= roofArcSegments; i++) {
            float t = (float) i / roofArcSegments;
            float angle = (float) (Math.PI * t);
            float roofY = roofPeakHeight + 0.02f * (float) Math.sin(angle);
            float roofZ = halfW * 0.8f * (1f - 2f * t);
            profile[idx++] = new float[]{roofY, roofZ};
        }

        // Mirror of the +z side points in reverse order with z negated, bringing the loop back
        // down to the -z sill.
        profile[idx++] = new float[]{roofPeakHeight - 0.02f, -halfW * 0.82f};
        profile[idx++] = new float[]{roofStartHeight, -halfW * 0.92f};
        profile[idx++] = new float[]{shoulderHeight, -halfW - shoulderBulge * 0.5f};
        profile[idx++] = new float[]{beltlineHeight, -halfW - shoulderBulge};
        profile[idx++] = new float[]{sillHeight + 0.05f, -halfW};
        profile[idx++] = new float[]{sillHeight, -halfW + 0.05f};

        if (idx < totalPoints) {
            float[][] trimmed = new float[idx][2];
            System.arraycopy(profile, 0, trimmed, 0, idx);
            return trimmed;
        }
        return profile;
    }

    /**
     * Returns a new profile with each point scaled about the vertex average of the input, height
     * by heightScale and width by widthScale. The result has as many points as the input, so when
     * paired with it in renderMorphedExtrusion every sample lands on a whole point and
     * corresponding points join directly.
     */
    public static float[][] generateNarrowProfile(float[][] fullProfile,
            float widthScale, float heightScale) {
        float[][] narrow = new float[fullProfile.length][2];
        // Plain average of the points; an empty input gives 0/0 here, but the loop below then
        // writes nothing and an empty array is returned.
        float cy = 0, cz = 0;
        for (float[] p : fullProfile) {
            cy += p[0];
            cz += p[1];
        }
        cy /= fullProfile.length;
        cz /= fullProfile.length;

        // Example: centroid (1, 0) and point (1.3, 0.8) with heightScale 0.9 and widthScale 0.8
        // give (1.27, 0.64).
        for (int i = 0; i < fullProfile.length; i++) {
            narrow[i][0] = cy + (fullProfile[i][0] - cy) * heightScale;
            narrow[i][1] = cz + (fullProfile[i][1] - cz) * widthScale;
        }
        return narrow;
    }
}
