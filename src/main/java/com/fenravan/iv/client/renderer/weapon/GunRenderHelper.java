/*
 * Supplies static drawing primitives whose geometry is built once and replayed. Every render
 * method hands draw a builder callback plus its own arguments; draw turns the sprite's name and
 * atlas bounds, a shape tag and every argument into a string key, looks it up in a size-capped,
 * access-ordered map, builds the mesh on a miss and replays it with the caller's pose, light and
 * overlay. Tubes, ovals and hemisphere stacks all come from ring, which sets up a frame around the
 * axis; discs place their fan through axisPoint. The map is the only shared state and is used
 * under its own lock.
 */
package com.fenravan.iv.client.renderer.weapon;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.fenravan.iv.client.renderer.weapon.bone.BoneGeometry;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Primitives the gun, rocket and bone renderers are drawn from: boxes, cylinders along an axis
 * (open, capped, tapered), discs, segments between two points and hemispheres, each textured
 * with a block sprite. Every distinct shape is built once into a cached mesh and replayed.
 */
public final class GunRenderHelper {
    public static final ResourceLocation METAL_DARK = ResourceLocation.withDefaultNamespace("block/gray_concrete");
    public static final ResourceLocation METAL_BLACK = ResourceLocation.withDefaultNamespace("block/black_concrete");
    public static final ResourceLocation METAL_GRAY = ResourceLocation.withDefaultNamespace("block/light_gray_concrete");
    public static final ResourceLocation METAL_IRON = ResourceLocation.withDefaultNamespace("block/iron_block");
    public static final ResourceLocation BRASS = ResourceLocation.withDefaultNamespace("block/gold_block");
    public static final ResourceLocation OLIVE = ResourceLocation.withDefaultNamespace("block/green_terracotta");
    public static final ResourceLocation RUBBER = ResourceLocation.withDefaultNamespace("block/black_wool");
    public static final ResourceLocation WOOD_DARK = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    public static final ResourceLocation WOOD_OAK = ResourceLocation.withDefaultNamespace("block/oak_planks");

    /**
     * Sides of every tube and disc; hemispheres use half as many stacks.
     */
    private static final int SEGMENTS = 12;
    private static final int MAX_SHAPES = 2048;
    /**
     * With access order on, each lookup moves its entry to the young end, so when a put takes the
     * map past 2048 entries the least recently drawn shape is dropped, and it is rebuilt if asked
     * for again.
     */
    private static final Map<String, CachedMeshRenderer.PrecomputedMesh> SHAPES = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CachedMeshRenderer.PrecomputedMesh> eldest) {
            return size() > MAX_SHAPES;
        }
    };

    private GunRenderHelper() {}

    public static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }

    /** Draws the shape cached under its arguments and sprite, building it on first use. */
    private static void draw(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite, int light, int overlay,
                             Consumer<CachedMeshRenderer.MeshBuilder> build, Object... key) {
        // A null sprite keys as "-", and the key then gets no atlas bounds.
        StringBuilder k = new StringBuilder(sprite == null ? "-" : String.valueOf(sprite.contents().name()));
        // The atlas bounds are part of the key, so a sprite with the same name at a new place in
        // the atlas builds a new mesh instead of replaying old UVs.
        if (sprite != null) k.append('@').append(sprite.getU0()).append(',').append(sprite.getV0()).append(',').append(sprite.getU1()).append(',').append(sprite.getV1());
        // Parts are joined with '|' in argument order after the shape tag, so a box key reads
        // name@u0,v0,u1,v1|box|x1|y1|z1|x2|y2|z2; any difference in a value gives a separate mesh.
        for (Object part : key) k.append('|').append(part);
        CachedMeshRenderer.PrecomputedMesh mesh;
        // LinkedHashMap is not thread-safe, and in access order even a lookup reorders it, so the
        // lookup, the build on a miss and any eviction all happen under this lock.
        synchronized (SHAPES) {
            mesh = SHAPES.computeIfAbsent(k.toString(), s -> {
                CachedMeshRenderer.PrecomputedMesh m = new CachedMeshRenderer.PrecomputedMesh();
                build.accept(m.beginBuild());
                m.endBuild();
                return m;
            });
        }
        // Replay happens outside the lock and uses the pose given now, so one cached mesh serves
        // every place it is drawn.
        mesh.renderEntity(ps, vc, light, overlay);
    }

    public static void renderBox(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite,
                                 float x1, float y1, float z1, float x2, float y2, float z2, int light, int overlay) {
        draw(ps, vc, sprite, light, overlay, b -> b.boxSprite(x1, y1, z1, x2, y2, z2, sprite), "box", x1, y1, z1, x2, y2, z2);
    }

    /** Box tinted by an RGB colour of 0..255 per channel. */
    public static void renderColoredBox(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite,
                                        float x1, float y1, float z1, float x2, float y2, float z2,
                                        int light, int overlay, int r, int g, int b) {
        // Channels are scaled to 0..1 for the builder: (255, 128, 0) becomes (1.0, about 0.502,
        // 0.0) with alpha 1, while the key keeps the integers.
        draw(ps, vc, sprite, light, overlay, m -> m.boxShadedSprite(x1, y1, z1, x2, y2, z2, r / 255f, g / 255f, b / 255f, 1f, sprite),
                "cbox", x1, y1, z1, x2, y2, z2, r, g, b);
    }

    public static void renderBeveledBox(PoseStack ps, VertexConsumer vc, TextureAtlasSprite sprite,
                                        float x1, float y1, float z1, float x2, float y2, float z2, float bevel,
                                        int light, int overlay) {
        draw(ps, vc, sprite, light, overlay, b -> b.boxBeveledSprite(x1, y1, z1, x2, y2, z2, bevel, sprite),
                "bbox", x1, y1, z1, x2, y2, z2, bevel);
    }

    // ── Cylinders along an axis: from a1 to a2, centred on (c1, c2) of the other two axes ──

    public static void renderCylinderX(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x1, float x2, float cy, float cz, float r, int light, int overlay) {
        // Each axis cylinder is a segment with both ends on the same line through the centre pair;
        // these three are open at the ends and have one radius.
        segment(ps, vc, s, x1, cy, cz, x2, cy, cz, r, r, false, light, overlay);
    }

    public static void renderCylinderY(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float y1, float y2, float cx, float cz, float r, int light, int overlay) {
        segment(ps, vc, s, cx, y1, cz, cx, y2, cz, r, r, false, light, overlay);
    }

    public static void renderCylinderZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float z1, float z2, float cx, float cy, float r, int light, int overlay) {
        segment(ps, vc, s, cx, cy, z1, cx, cy, z2, r, r, false, light, overlay);
    }

    public static void renderCappedCylinderX(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x1, float x2, float cy, float cz, float r, int light, int overlay) {
        // The capped variants differ only by closing both ends.
        segment(ps, vc, s, x1, cy, cz, x2, cy, cz, r, r, true, light, overlay);
    }

    public static void renderCappedCylinderY(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float y1, float y2, float cx, float cz, float r, int light, int overlay) {
        segment(ps, vc, s, cx, y1, cz, cx, y2, cz, r, r, true, light, overlay);
    }

    public static void renderCappedCylinderZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float z1, float z2, float cx, float cy, float r, int light, int overlay) {
        segment(ps, vc, s, cx, cy, z1, cx, cy, z2, r, r, true, light, overlay);
    }

    public static void renderTaperedCylinderX(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x1, float x2, float cy, float cz, float r1, float r2, int light, int overlay) {
        // Tapered variants take r1 at the first coordinate and r2 at the second.
        segment(ps, vc, s, x1, cy, cz, x2, cy, cz, r1, r2, false, light, overlay);
    }

    public static void renderTaperedCylinderY(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float y1, float y2, float cx, float cz, float r1, float r2, int light, int overlay) {
        segment(ps, vc, s, cx, y1, cz, cx, y2, cz, r1, r2, false, light, overlay);
    }

    public static void renderTaperedCylinderZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float z1, float z2, float cx, float cy, float r1, float r2, int light, int overlay) {
        segment(ps, vc, s, cx, cy, z1, cx, cy, z2, r1, r2, false, light, overlay);
    }

    public static void renderCappedTaperedCylinderX(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x1, float x2, float cy, float cz, float r1, float r2, int light, int overlay) {
        segment(ps, vc, s, x1, cy, cz, x2, cy, cz, r1, r2, true, light, overlay);
    }

    public static void renderCappedTaperedCylinderY(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float y1, float y2, float cx, float cz, float r1, float r2, int light, int overlay) {
        segment(ps, vc, s, cx, y1, cz, cx, y2, cz, r1, r2, true, light, overlay);
    }

    public static void renderCappedTaperedCylinderZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float z1, float z2, float cx, float cy, float r1, float r2, int light, int overlay) {
        segment(ps, vc, s, cx, cy, z1, cx, cy, z2, r1, r2, true, light, overlay);
    }

    /** A tube between two points, radius r1 at the first and r2 at the second. */
    public static void renderTaperedSegment(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x1, float y1, float z1,
                                            float x2, float y2, float z2, float r1, float r2, int light, int overlay) {
        segment(ps, vc, s, x1, y1, z1, x2, y2, z2, r1, r2, false, light, overlay);
    }

    private static void segment(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x1, float y1, float z1,
                                float x2, float y2, float z2, float r1, float r2, boolean caps, int light, int overlay) {
        // Each radius is passed twice for a round section. The key ignores which public method
        // called, so renderCylinderZ(a, b, cx, cy, r) and renderTaperedSegment(cx, cy, a, cx, cy,
        // b, r, r) share one mesh.
        draw(ps, vc, s, light, overlay, b -> ring(b, s, x1, y1, z1, x2, y2, z2, r1, r1, r2, r2, caps),
                "seg", x1, y1, z1, x2, y2, z2, r1, r2, caps);
    }

    /** A tube of elliptical section: width along X (or the horizontal side) and depth across it. */
    public static void renderTaperedOvalSegment(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x1, float y1, float z1,
                                                float x2, float y2, float z2, float w1, float d1, float w2, float d2,
                                                int light, int overlay) {
        // Widths and depths are halved into the radii that ring expects, and the ends are always
        // closed.
        draw(ps, vc, s, light, overlay, b -> ring(b, s, x1, y1, z1, x2, y2, z2, w1 / 2, d1 / 2, w2 / 2, d2 / 2, true),
                "oval", x1, y1, z1, x2, y2, z2, w1, d1, w2, d2);
    }

    /** A flat disc across the axis; {@code negative} makes it face the axis' negative direction. */
    public static void renderDiscX(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float x, float cy, float cz, float r, boolean negative, int light, int overlay) {
        // Axis codes: 0 for X, 1 for Y, 2 for Z.
        disc(ps, vc, s, 0, x, cy, cz, r, negative, light, overlay);
    }

    public static void renderDiscY(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float y, float cx, float cz, float r, boolean negative, int light, int overlay) {
        disc(ps, vc, s, 1, y, cx, cz, r, negative, light, overlay);
    }

    public static void renderDiscZ(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float z, float cx, float cy, float r, boolean negative, int light, int overlay) {
        disc(ps, vc, s, 2, z, cx, cy, r, negative, light, overlay);
    }

    private static void disc(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, int axis, float at, float c1, float c2,
                             float r, boolean negative, int light, int overlay) {
        draw(ps, vc, s, light, overlay, b -> {
            float n = negative ? -1 : 1;
            // A fan of SEGMENTS triangles from the centre p0 to two neighbouring rim points.
            for (int i = 0; i < SEGMENTS; i++) {
                double a1 = Math.PI * 2 * i / SEGMENTS, a2 = Math.PI * 2 * (i + 1) / SEGMENTS;
                // Winding flips with the facing, so the disc is seen from its front side; on the Y
                // axis the (x, z) angle turns the other way round.
                boolean reverse = negative ^ (axis == 1);
                // Swapping the two rim angles reverses the triangle's winding; for example, a Y
                // disc with negative false is reversed, and so is a Z disc with negative true.
                double first = reverse ? a2 : a1, second = reverse ? a1 : a2;
                float[] p0 = axisPoint(axis, at, c1, c2), p1 = axisPoint(axis, at, c1 + r * (float) Math.cos(first), c2 + r * (float) Math.sin(first));
                float[] p2 = axisPoint(axis, at, c1 + r * (float) Math.cos(second), c2 + r * (float) Math.sin(second));
                // The normal is a unit vector on the disc's axis, for example (0, 0, -1) for axis
                // 2 with negative set.
                float[] nn = axisPoint(axis, n, 0, 0);
                b.triangleSprite(p0[0], p0[1], p0[2], p1[0], p1[1], p1[2], p2[0], p2[1], p2[2], nn[0], nn[1], nn[2], 1, 1, 1, 1, s);
            }
        }, "disc", axis, at, c1, c2, r, negative);
    }

    /** A point with {@code along} on the axis and (c1, c2) on the other two axes in x, y, z order. */
    private static float[] axisPoint(int axis, float along, float c1, float c2) {
        // Any axis code other than 0 or 1 is treated as Z.
        return switch (axis) {
            case 0 -> new float[] {along, c1, c2};
            case 1 -> new float[] {c1, along, c2};
            default -> new float[] {c1, c2, along};
        };
    }

    /** Half a sphere bulging towards {@code dir}. */
    public static void renderHemisphere(PoseStack ps, VertexConsumer vc, TextureAtlasSprite s, float cx, float cy, float cz, float r,
                                        BoneGeometry.Direction dir, int light, int overlay) {
        draw(ps, vc, s, light, overlay, b -> {
            // The direction is read from the enum constant's name: a name starting with POS gives
            // +1 and any other gives -1, and its last letter chooses the axis. A name ending in
            // none of X, Y or Z leaves the step zero, so each ring call gets a zero-length axis
            // and draws nothing.
            int sign = dir.name().startsWith("POS") ? 1 : -1;
            float dx = dir.name().endsWith("X") ? sign : 0, dy = dir.name().endsWith("Y") ? sign : 0, dz = dir.name().endsWith("Z") ? sign : 0;
            // Six stacks at even heights from the centre plane to the pole.
            int rings = SEGMENTS / 2;
            for (int j = 0; j < rings; j++) {
                float h1 = r * j / rings, h2 = r * (j + 1) / rings;
                // Each stack edge is the sphere's circle at that height, sqrt(r² - h²): with r 0.6
                // and h 0.3 it is about 0.52. Math.max(0, ...) keeps rounding at h = r from giving
                // a negative root.
                float rad1 = (float) Math.sqrt(Math.max(0, r * r - h1 * h1)), rad2 = (float) Math.sqrt(Math.max(0, r * r - h2 * h2));
                // The last stack ends at the pole, where the radius is held at 1e-4 rather than 0;
                // stacks are uncapped, so the flat face at the centre plane is left open.
                ring(b, s, cx + dx * h1, cy + dy * h1, cz + dz * h1, cx + dx * h2, cy + dy * h2, cz + dz * h2,
                        rad1, rad1, Math.max(rad2, 1e-4f), Math.max(rad2, 1e-4f), false);
            }
        }, "hemi", cx, cy, cz, r, dir);
    }

    /**
     * A ring of quads from point a to point b with elliptical sections (ra1, rb1 at a; ra2, rb2
     * at b), optionally closed at both ends.
     */
    private static void ring(CachedMeshRenderer.MeshBuilder b, TextureAtlasSprite s, float ax, float ay, float az,
                             float bx, float by, float bz, float ra1, float rb1, float ra2, float rb2, boolean caps) {
        float dx = bx - ax, dy = by - ay, dz = bz - az;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length axis has no direction, so nothing is added.
        if (len < 1e-6f) return;
        dx /= len; dy /= len; dz /= len;
        // u runs horizontally across the axis where it can, v completes the frame.
        float ux, uy, uz;
        // (dz, 0, -dx) is horizontal and perpendicular to the axis, but it shrinks towards zero as
        // the axis nears vertical, so from |dy| 0.9 up +X is used instead; a tube along +Z gets u
        // = +X.
        if (Math.abs(dy) < 0.9f) { ux = dz; uy = 0; uz = -dx; } else { ux = 1; uy = 0; uz = 0; }
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ul; uy /= ul; uz /= ul;
        // v is the axis crossed with u; for the +Z tube that gives v = +Y, so ra runs along X and
        // rb along Y.
        float vx = dy * uz - dz * uy, vy = dz * ux - dx * uz, vz = dx * uy - dy * ux;
        // There are SEGMENTS + 1 rim points, the last at 2π repeating the first, so the loop below
        // can read i + 1 without wrapping.
        float[][] rimA = new float[SEGMENTS + 1][], rimB = new float[SEGMENTS + 1][];
        for (int i = 0; i <= SEGMENTS; i++) {
            double t = Math.PI * 2 * i / SEGMENTS;
            float c = (float) Math.cos(t), sn = (float) Math.sin(t);
            rimA[i] = new float[] {ax + (ux * c * ra1 + vx * sn * rb1), ay + (uy * c * ra1 + vy * sn * rb1), az + (uz * c * ra1 + vz * sn * rb1)};
            rimB[i] = new float[] {bx + (ux * c * ra2 + vx * sn * rb2), by + (uy * c * ra2 + vy * sn * rb2), bz + (uz * c * ra2 + vz * sn * rb2)};
        }
        for (int i = 0; i < SEGMENTS; i++) {
            // Each face takes the outward direction at its mid-angle as a flat normal; neither the
            // taper nor the elliptical scale is folded into it.
            double tm = Math.PI * 2 * (i + 0.5) / SEGMENTS;
            float c = (float) Math.cos(tm), sn = (float) Math.sin(tm);
            float nx = ux * c + vx * sn, ny = uy * c + vy * sn, nz = uz * c + vz * sn;
            float[] a0 = rimA[i], a1 = rimA[i + 1], b0 = rimB[i], b1 = rimB[i + 1];
            b.quadSprite(a0[0], a0[1], a0[2], a1[0], a1[1], a1[2], b1[0], b1[1], b1[2], b0[0], b0[1], b0[2], nx, ny, nz, 1, 1, 1, 1, s);
            if (caps) {
                // Caps are fans from each end's centre: end A has normal -axis and end B +axis,
                // with their rim points in opposite order.
                b.triangleSprite(ax, ay, az, a1[0], a1[1], a1[2], a0[0], a0[1], a0[2], -dx, -dy, -dz, 1, 1, 1, 1, s);
                b.triangleSprite(bx, by, bz, b0[0], b0[1], b0[2], b1[0], b1[1], b1[2], dx, dy, dz, 1, 1, 1, 1, s);
            }
        }
    }
}
