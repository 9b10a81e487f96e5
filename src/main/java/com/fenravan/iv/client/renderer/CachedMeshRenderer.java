/*
 * Caches quad geometry so that renderers build it once and replay it every frame. A MeshBuilder
 * packs vertices into a float array of twelve values each, plus a bit set marking the vertices
 * whose UVs are relative to a sprite. PrecomputedMesh.endBuild copies these into the mesh, and
 * draw transforms each vertex by the current pose and remaps the marked UVs onto whatever sprite
 * is passed. Per-position block meshes, state-keyed parts and the shared cylinder shapes all live
 * in one access-ordered map, guarded by the class lock. VertexCapture is a VertexConsumer that
 * records another renderer's output into a MeshBuilder so it can be replayed the same way.
 */
package com.fenravan.iv.client.renderer;

import java.util.Arrays;
import java.util.BitSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;

/**
 * Geometry built once and replayed every frame. A {@link PrecomputedMesh} holds the vertices;
 * block renderers get one per position (and state key) from {@link #getOrCreate}, entity
 * renderers capture theirs with a {@link VertexCapture}. Everything is emitted as quads; a
 * triangle repeats its last vertex.
 */
public final class CachedMeshRenderer {
    /** Per-position meshes; the oldest are dropped first once the cache is full. */
    private static final int MAX_MESHES = 4096;
    /**
     * Access order (the third argument, true) moves an entry to the young end on every lookup
     * through computeIfAbsent. So once an insert takes the size to 4097, removeEldestEntry drops
     * the least recently fetched mesh. A renderer still holding the dropped mesh can keep drawing
     * it; the next fetch for that key creates a fresh unbuilt mesh, and its needsRebuild makes the
     * caller rebuild it.
     */
    private static final Map<String, PrecomputedMesh> MESHES = new LinkedHashMap<>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, PrecomputedMesh> eldest) {
            return size() > MAX_MESHES;
        }
    };

    private CachedMeshRenderer() {}

    /**
     * Keys join the renderer name and the packed position, as "Ballista@" followed by
     * pos.asLong(), so two renderers at one position are kept apart only by their names. The
     * method is synchronized because the access-ordered map reorders itself even on reads.
     */
    public static synchronized PrecomputedMesh getOrCreate(String renderer, BlockPos pos) {
        return MESHES.computeIfAbsent(renderer + '@' + pos.asLong(), k -> new PrecomputedMesh());
    }

    /**
     * Adds '#' and the state key, such as "#part0", so one block can hold several parts; a mesh
     * returned here for the first time is unbuilt, and the caller fills it.
     */
    public static synchronized PrecomputedMesh getOrCreateWithState(String renderer, BlockPos pos, String state) {
        return MESHES.computeIfAbsent(renderer + '@' + pos.asLong() + '#' + state, k -> new PrecomputedMesh());
    }

    /** Drops every cached mesh, e.g. after a resource reload changed the atlas. */
    public static synchronized void clearAll() {
        // Block renderers fetch their meshes anew each frame, so after this they get fresh unbuilt
        // meshes and rebuild them; meshes kept outside this map, such as one held in a static
        // field, are not reached.
        MESHES.clear();
    }

    /** A Y-axis cylinder of unit texture space, built once per shape and drawn with the given sprite. */
    public static void renderCylinderY_Fast(PoseStack ps, VertexConsumer consumer, TextureAtlasSprite sprite,
                                            float y1, float y2, float x, float z, float radius, int light, int overlay) {
        // The cache key is built from the kind and all five numbers, so each distinct size and
        // position becomes its own entry, sharing the LRU limit with the block meshes.
        shape("cy", y1, y2, x, z, radius).render(ps, consumer, sprite, light, overlay);
    }

    public static void renderCylinderZ_Fast(PoseStack ps, VertexConsumer consumer, TextureAtlasSprite sprite,
                                            float z1, float z2, float x, float y, float radius, int light, int overlay) {
        shape("cz", z1, z2, x, y, radius).render(ps, consumer, sprite, light, overlay);
    }

    /**
     * The mesh is built inside the mapping function while the class lock is held, so a shape is
     * only handed out once it is built. Any kind other than "cy" gives a Z cylinder. With no
     * sprite at build time the UVs stay local, which lets one cached shape be drawn with any
     * sprite.
     */
    private static synchronized PrecomputedMesh shape(String kind, float a1, float a2, float p, float q, float r) {
        return MESHES.computeIfAbsent(kind + a1 + ',' + a2 + ',' + p + ',' + q + ',' + r, k -> {
            PrecomputedMesh mesh = new PrecomputedMesh();
            MeshBuilder b = mesh.beginBuild();
            if (kind.equals("cy")) b.cylinderY(a1, a2, p, q, r); else b.cylinderZ(a1, a2, p, q, r);
            mesh.endBuild();
            return mesh;
        });
    }

    /** Sine and cosine of the shared cylinder segments, index 0..segments inclusive. */
    public static final class CylinderTables {
        /**
         * Twelve segments place the ring corners 30 degrees apart.
         */
        private static final int SEGMENTS = 12;
        private static final float[] SIN = new float[SEGMENTS + 1];
        private static final float[] COS = new float[SEGMENTS + 1];

        static {
            // Entry 12 holds the angle 2π, the same as entry 0, but sin and cos wrap their index
            // with floorMod and so never read it.
            for (int i = 0; i <= SEGMENTS; i++) {
                double a = Math.PI * 2 * i / SEGMENTS;
                SIN[i] = (float) Math.sin(a);
                COS[i] = (float) Math.cos(a);
            }
        }

        private CylinderTables() {}

        public static int getSegmentCount() { return SEGMENTS; }

        /**
         * floorMod wraps any index into 0..11, so sin(12) equals sin(0) and sin(-1) reads entry
         * 11.
         */
        public static float sin(int i) { return SIN[Math.floorMod(i, SEGMENTS)]; }

        public static float cos(int i) { return COS[Math.floorMod(i, SEGMENTS)]; }

        /** Normal of the face between segment i and i + 1. */
        public static float normalSin(int i) { return (float) Math.sin(Math.PI * 2 * (i + 0.5) / SEGMENTS); }

        public static float normalCos(int i) { return (float) Math.cos(Math.PI * 2 * (i + 0.5) / SEGMENTS); }
    }

    /** Vertices stored as x, y, z, u, v, r, g, b, a, nx, ny, nz. */
    private static final int STRIDE = 12;

    public static final class PrecomputedMesh {
        /**
         * After endBuild this holds exactly vertexCount * STRIDE floats, because Arrays.copyOf
         * cuts off the builder's spare capacity.
         */
        private float[] data = new float[0];
        /** Vertices whose UV is in 0..1 of whatever sprite the caller passes at render time. */
        private BitSet localUv = new BitSet();
        private int vertexCount;
        private boolean built;
        /**
         * Compared by needsRebuild(int); the endBuild overload without an argument stores 0.
         */
        private int stateHash;
        /**
         * Non-null only between beginBuild and endBuild; the last built data stays drawable in the
         * meantime.
         */
        private MeshBuilder building;

        public boolean needsRebuild() { return !built; }

        /**
         * A caller that keys a mesh by state passes the same hash to endBuild(int): after
         * endBuild(7), needsRebuild(7) is false and needsRebuild(8) is true.
         */
        public boolean needsRebuild(int stateHash) { return !built || this.stateHash != stateHash; }

        public MeshBuilder beginBuild() {
            // Each call starts a new builder and drops any unfinished one. built is left as it
            // was, so a mesh that was already built keeps reporting no rebuild until this build
            // ends.
            building = new MeshBuilder();
            return building;
        }

        public void endBuild() { endBuild(0); }

        public void endBuild(int stateHash) {
            // If no builder is pending, the old vertices are kept, but the mesh is still marked
            // built with the new hash.
            if (building != null) {
                data = Arrays.copyOf(building.data, building.size * STRIDE);
                // The float data is copied, but the bit set object is taken over as it is.
                localUv = building.localUv;
                vertexCount = building.size;
                building = null;
            }
            this.stateHash = stateHash;
            built = true;
        }

        public int getVertexCount() { return vertexCount; }

        /** Draws with the UVs stored in the mesh. */
        public void render(PoseStack ps, VertexConsumer consumer, int light) {
            // With a null sprite, local-UV vertices keep their raw 0..1 values.
            draw(ps, consumer, null, light, OverlayTexture.NO_OVERLAY);
        }

        /** Draws with sprite-less geometry mapped onto {@code sprite}. */
        public void render(PoseStack ps, VertexConsumer consumer, TextureAtlasSprite sprite, int light, int overlay) {
            draw(ps, consumer, sprite, light, overlay);
        }

        /** Draws a captured entity mesh under the current pose. */
        public void renderEntity(PoseStack ps, VertexConsumer consumer, int light, int overlay) {
            draw(ps, consumer, null, light, overlay);
        }

        private void draw(PoseStack ps, VertexConsumer consumer, TextureAtlasSprite sprite, int light, int overlay) {
            // addVertex with the pose applies its matrix to positions, and setNormal with the pose
            // applies its normal matrix, so the stored data stays in model space.
            PoseStack.Pose pose = ps.last();
            float[] d = data;
            for (int i = 0; i < vertexCount; i++) {
                int o = i * STRIDE;
                float u = d[o + 3], v = d[o + 4];
                // Only vertices marked local are remapped, so getU(0.5) lands in the middle of the
                // sprite's U range. Baked or captured UVs are already final and pass through
                // unchanged.
                if (sprite != null && localUv.get(i)) {
                    u = sprite.getU(u);
                    v = sprite.getV(v);
                }
                // Stored colours already carry the face shading from the build, and light and
                // overlay are the same for every vertex of one draw.
                consumer.addVertex(pose, d[o], d[o + 1], d[o + 2])
                        .setColor(d[o + 5], d[o + 6], d[o + 7], d[o + 8])
                        .setUv(u, v)
                        .setOverlay(overlay)
                        .setLight(light)
                        .setNormal(pose, d[o + 9], d[o + 10], d[o + 11]);
            }
        }
    }

    /** Collects quads into a mesh; coordinates are model units (a block is 1). */
    public static final class MeshBuilder {
        /**
         * Starts with room for 64 vertices, and vertex doubles the array when it is full: a capped
         * 12-segment cylinder adds 144 vertices, growing the array from 64 to 128 to 256.
         */
        private float[] data = new float[STRIDE * 64];
        private final BitSet localUv = new BitSet();
        private int size;

        private void vertex(float x, float y, float z, float u, float v, float r, float g, float b, float a,
                            float nx, float ny, float nz, boolean local) {
            if ((size + 1) * STRIDE > data.length) data = Arrays.copyOf(data, data.length * 2);
            int o = size * STRIDE;
            data[o] = x; data[o + 1] = y; data[o + 2] = z; data[o + 3] = u; data[o + 4] = v;
            data[o + 5] = r; data[o + 6] = g; data[o + 7] = b; data[o + 8] = a;
            data[o + 9] = nx; data[o + 10] = ny; data[o + 11] = nz;
            // Bits stay clear for baked and captured vertices, so draw leaves their UVs alone.
            if (local) localUv.set(size);
            size++;
        }

        /** Directional light as the game shades block faces: top 1, bottom 0.5, Z sides 0.8, X sides 0.6. */
        private static float shade(float nx, float ny, float nz) {
            // Weighting each axis by its squared component over the squared length gives the exact
            // game values on axis normals and blends them on slanted ones: (1, 0, 1) gives (0.6 +
            // 0.8) / 2 = 0.7. A zero normal counts as fully lit.
            float len = nx * nx + ny * ny + nz * nz;
            if (len == 0) return 1f;
            return (nx * nx * 0.6f + ny * ny * (ny > 0 ? 1f : 0.5f) + nz * nz * 0.8f) / len;
        }

        /** One quad; UV corners (0,1) (1,1) (1,0) (0,0), local when sprite is null. */
        private void quad(float[] p, float nx, float ny, float nz, float r, float g, float b, float a,
                          float shadeAmount, TextureAtlasSprite sprite) {
            // shadeAmount blends between unshaded and fully shaded: 0 gives s = 1 and 1 gives the
            // face value, so an X face at amount 1 turns a red of 0.55 into 0.33. Alpha is not
            // scaled.
            float s = 1f - shadeAmount + shadeAmount * shade(nx, ny, nz);
            float[] us = {0, 1, 1, 0};
            float[] vs = {1, 1, 0, 0};
            for (int i = 0; i < 4; i++) {
                // With a sprite, the corner UVs are mapped into the atlas now and stored as final;
                // without one they stay 0..1 and are flagged local.
                float u = sprite == null ? us[i] : sprite.getU(us[i]);
                float v = sprite == null ? vs[i] : sprite.getV(vs[i]);
                vertex(p[i * 3], p[i * 3 + 1], p[i * 3 + 2], u, v, r * s, g * s, b * s, a, nx, ny, nz, sprite == null);
            }
        }

        private void box(float x1, float y1, float z1, float x2, float y2, float z2,
                         float r, float g, float b, float a, float shadeAmount, TextureAtlasSprite sprite) {
            // Each face gets its own four vertices and axis normal, so a box is 24 vertices and
            // every face shows the whole sprite.
            quad(new float[] {x1, y2, z1, x1, y2, z2, x2, y2, z2, x2, y2, z1}, 0, 1, 0, r, g, b, a, shadeAmount, sprite);
            quad(new float[] {x1, y1, z2, x1, y1, z1, x2, y1, z1, x2, y1, z2}, 0, -1, 0, r, g, b, a, shadeAmount, sprite);
            quad(new float[] {x2, y1, z1, x1, y1, z1, x1, y2, z1, x2, y2, z1}, 0, 0, -1, r, g, b, a, shadeAmount, sprite);
            quad(new float[] {x1, y1, z2, x2, y1, z2, x2, y2, z2, x1, y2, z2}, 0, 0, 1, r, g, b, a, shadeAmount, sprite);
            quad(new float[] {x1, y1, z1, x1, y1, z2, x1, y2, z2, x1, y2, z1}, -1, 0, 0, r, g, b, a, shadeAmount, sprite);
            quad(new float[] {x2, y1, z2, x2, y1, z1, x2, y2, z1, x2, y2, z2}, 1, 0, 0, r, g, b, a, shadeAmount, sprite);
        }

        /** Box from corner to corner, coloured and face-shaded, textured by the sprite given at render time. */
        public void boxShaded(float x1, float y1, float z1, float x2, float y2, float z2, float r, float g, float b, float a) {
            box(x1, y1, z1, x2, y2, z2, r, g, b, a, 1f, null);
        }

        /** Box from origin and size, textured with {@code sprite}. */
        public void texturedBox(float x, float y, float z, float w, float h, float d, TextureAtlasSprite sprite) {
            // Takes an origin and a size rather than two corners: texturedBox(0.25, 0, 0.25, 0.5,
            // 1, 0.5, s) covers x from 0.25 to 0.75, like boxSprite with corners at 0.25 and 0.75.
            box(x, y, z, x + w, y + h, z + d, 1, 1, 1, 1, 1f, sprite);
        }

        public void boxSprite(float x1, float y1, float z1, float x2, float y2, float z2, TextureAtlasSprite sprite) {
            box(x1, y1, z1, x2, y2, z2, 1, 1, 1, 1, 1f, sprite);
        }

        public void boxShadedSprite(float x1, float y1, float z1, float x2, float y2, float z2,
                                    float r, float g, float b, float a, TextureAtlasSprite sprite) {
            box(x1, y1, z1, x2, y2, z2, r, g, b, a, 1f, sprite);
        }

        /** Unshaded box from origin and size, for lit-up parts. */
        public void glowBoxSprite(float x, float y, float z, float w, float h, float d,
                                  float r, float g, float b, float a, TextureAtlasSprite sprite) {
            // A shadeAmount of 0 keeps every face at full colour, so no side darkens.
            box(x, y, z, x + w, y + h, z + d, r, g, b, a, 0f, sprite);
        }

        public void boxBeveledSprite(float x1, float y1, float z1, float x2, float y2, float z2, float bevel,
                                     TextureAtlasSprite sprite) {
            boxBeveledSprite(x1, y1, z1, x2, y2, z2, bevel, 1, 1, 1, 1, sprite);
        }

        /** A box whose edges are cut back by {@code bevel}: three overlapping boxes, one per axis. */
        public void boxBeveledSprite(float x1, float y1, float z1, float x2, float y2, float z2, float bevel,
                                     float r, float g, float b, float a, TextureAtlasSprite sprite) {
            // The cut is limited to half the smallest extent so that the inset boxes keep a
            // positive size: a 1 x 0.2 x 1 box with a bevel of 0.3 uses e = 0.1.
            float e = Math.min(bevel, Math.min(x2 - x1, Math.min(y2 - y1, z2 - z1)) * 0.5f);
            // Each box is inset by e on two axes and runs full length on the third. Their union
            // leaves every edge notched by e, and the overlapping inner faces are drawn as well.
            box(x1 + e, y1 + e, z1, x2 - e, y2 - e, z2, r, g, b, a, 1f, sprite);
            box(x1, y1 + e, z1 + e, x2, y2 - e, z2 - e, r, g, b, a, 1f, sprite);
            box(x1 + e, y1, z1 + e, x2 - e, y2, z2 - e, r, g, b, a, 1f, sprite);
        }

        public void quadSprite(float x1, float y1, float z1, float x2, float y2, float z2,
                               float x3, float y3, float z3, float x4, float y4, float z4,
                               float nx, float ny, float nz, float r, float g, float b, float a, TextureAtlasSprite sprite) {
            // At shade amount 0 the given normal is stored for lighting but does not darken the
            // colour.
            quad(new float[] {x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4}, nx, ny, nz, r, g, b, a, 0f, sprite);
        }

        public void quadColored(float x1, float y1, float z1, float x2, float y2, float z2,
                                float x3, float y3, float z3, float x4, float y4, float z4,
                                float nx, float ny, float nz, float r, float g, float b, float a) {
            quad(new float[] {x1, y1, z1, x2, y2, z2, x3, y3, z3, x4, y4, z4}, nx, ny, nz, r, g, b, a, 0f, null);
        }

        public void triangleSprite(float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3,
                                   float nx, float ny, float nz, float r, float g, float b, float a, TextureAtlasSprite sprite) {
            // The repeated third corner closes the quad into a triangle; this copy gets UV (0, 0),
            // while the third corner has (1, 0).
            quad(new float[] {x1, y1, z1, x2, y2, z2, x3, y3, z3, x3, y3, z3}, nx, ny, nz, r, g, b, a, 0f, sprite);
        }

        /**
         * A frustum between two points with end radii r1 and r2, closed by flat caps when
         * {@code caps}; one quad per segment around.
         */
        private void tube(float ax, float ay, float az, float bx, float by, float bz, float r1, float r2, int segs,
                          float r, float g, float b, float a, boolean caps, TextureAtlasSprite sprite) {
            float dx = bx - ax, dy = by - ay, dz = bz - az;
            float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            // An axis of zero length or fewer than three segments adds nothing.
            if (len < 1e-6f || segs < 3) return;
            dx /= len; dy /= len; dz /= len;
            // Two unit vectors perpendicular to the axis span the ring.
            float px, py, pz;
            // p is the cross product of the X or Y unit vector with the axis. X replaces Y when
            // the axis is within about 26 degrees of vertical, where the cross product with Y
            // would be too short to normalise reliably. For cylinderY the axis (0, 1, 0) takes the
            // second branch and gives p = (0, 0, 1).
            if (Math.abs(dy) < 0.9f) { px = dz; py = 0; pz = -dx; } else { px = 0; py = -dz; pz = dy; }
            float pl = (float) Math.sqrt(px * px + py * py + pz * pz);
            px /= pl; py /= pl; pz /= pl;
            // q = axis × p completes the frame, and since both factors are unit length and
            // perpendicular, q is unit length too. In the cylinderY case q = (1, 0, 0), so corner
            // 0 lies toward +Z and the ring turns toward +X.
            float qx = dy * pz - dz * py, qy = dz * px - dx * pz, qz = dx * py - dy * px;
            for (int i = 0; i < segs; i++) {
                double t1 = Math.PI * 2 * i / segs, t2 = Math.PI * 2 * (i + 1) / segs, tm = (t1 + t2) / 2;
                float c1 = (float) Math.cos(t1), s1 = (float) Math.sin(t1);
                float c2 = (float) Math.cos(t2), s2 = (float) Math.sin(t2);
                float ox1 = px * c1 + qx * s1, oy1 = py * c1 + qy * s1, oz1 = pz * c1 + qz * s1;
                float ox2 = px * c2 + qx * s2, oy2 = py * c2 + qy * s2, oz2 = pz * c2 + qz * s2;
                float cm = (float) Math.cos(tm), sm = (float) Math.sin(tm);
                // The side normal points along the segment's middle angle and is shared by its
                // four corners, so each side is flat-shaded.
                float nx = px * cm + qx * sm, ny = py * cm + qy * sm, nz = pz * cm + qz * sm;
                quad(new float[] {ax + ox1 * r1, ay + oy1 * r1, az + oz1 * r1, ax + ox2 * r1, ay + oy2 * r1, az + oz2 * r1,
                        bx + ox2 * r2, by + oy2 * r2, bz + oz2 * r2, bx + ox1 * r2, by + oy1 * r2, bz + oz1 * r2},
                        nx, ny, nz, r, g, b, a, 1f, sprite);
                if (caps) {
                    // Each cap quad has its first two corners at the axis end, so it collapses to
                    // a triangle of a fan, facing the -axis direction at the start and +axis at
                    // the end. With caps a tube holds three quads, or 12 vertices, per segment.
                    quad(new float[] {ax, ay, az, ax, ay, az, ax + ox2 * r1, ay + oy2 * r1, az + oz2 * r1,
                            ax + ox1 * r1, ay + oy1 * r1, az + oz1 * r1}, -dx, -dy, -dz, r, g, b, a, 1f, sprite);
                    quad(new float[] {bx, by, bz, bx, by, bz, bx + ox1 * r2, by + oy1 * r2, bz + oz1 * r2,
                            bx + ox2 * r2, by + oy2 * r2, bz + oz2 * r2}, dx, dy, dz, r, g, b, a, 1f, sprite);
                }
            }
        }

        public void tubeSprite(float x1, float y1, float z1, float x2, float y2, float z2, float r1, float r2,
                               int segments, TextureAtlasSprite sprite) {
            // Separate start and end radii make a frustum, and r2 = 0 closes the tube to a point
            // at the far end.
            tube(x1, y1, z1, x2, y2, z2, r1, r2, segments, 1, 1, 1, 1, false, sprite);
        }

        public void tubeSprite(float x1, float y1, float z1, float x2, float y2, float z2, float radius,
                               int segments, TextureAtlasSprite sprite) {
            tube(x1, y1, z1, x2, y2, z2, radius, radius, segments, 1, 1, 1, 1, false, sprite);
        }

        /**
         * These three use the 12-segment count and no sprite, so their UVs stay local and the
         * renderer's sprite is applied at draw time.
         */
        public void cylinderX(float x1, float x2, float y, float z, float radius) {
            tube(x1, y, z, x2, y, z, radius, radius, CylinderTables.SEGMENTS, 1, 1, 1, 1, true, null);
        }

        public void cylinderY(float y1, float y2, float x, float z, float radius) {
            tube(x, y1, z, x, y2, z, radius, radius, CylinderTables.SEGMENTS, 1, 1, 1, 1, true, null);
        }

        public void cylinderZ(float z1, float z2, float x, float y, float radius) {
            tube(x, y, z1, x, y, z2, radius, radius, CylinderTables.SEGMENTS, 1, 1, 1, 1, true, null);
        }

        public void cylinderZSprite(float z1, float z2, float x, float y, float radius, int segments, TextureAtlasSprite sprite) {
            // Unlike the plain cylinders, this one bakes the sprite in at build time and takes the
            // segment count from the caller.
            tube(x, y, z1, x, y, z2, radius, radius, segments, 1, 1, 1, 1, true, sprite);
        }

        /**
         * UV sphere of {@code lon} x {@code lat} quads; {@code shadeAmount} 0 draws it unshaded
         * (glowing), 1 fully face-shaded.
         */
        public void sphereSprite(float cx, float cy, float cz, float radius, int lon, int lat, float shadeAmount,
                                 float r, float g, float b, float a, TextureAtlasSprite sprite) {
            // Bands run from latitude -90 to +90 degrees; lon = 8 and lat = 4 give 32 quads, or
            // 128 vertices.
            for (int j = 0; j < lat; j++) {
                double p1 = Math.PI * j / lat - Math.PI / 2, p2 = Math.PI * (j + 1) / lat - Math.PI / 2;
                for (int i = 0; i < lon; i++) {
                    double t1 = Math.PI * 2 * i / lon, t2 = Math.PI * 2 * (i + 1) / lon;
                    float[] p = new float[12];
                    // In a band touching a pole, the two corners at that pole coincide and the
                    // quad becomes a triangle.
                    double[][] corners = {{p1, t1}, {p2, t1}, {p2, t2}, {p1, t2}};
                    for (int k = 0; k < 4; k++) {
                        double cp = Math.cos(corners[k][0]);
                        p[k * 3] = cx + radius * (float) (cp * Math.cos(corners[k][1]));
                        p[k * 3 + 1] = cy + radius * (float) Math.sin(corners[k][0]);
                        p[k * 3 + 2] = cz + radius * (float) (cp * Math.sin(corners[k][1]));
                    }
                    double pm = (p1 + p2) / 2, tm = (t1 + t2) / 2;
                    // Each quad gets one normal, taken at the middle of its latitude and longitude
                    // ranges, so the sphere is flat-shaded facet by facet.
                    quad(p, (float) (Math.cos(pm) * Math.cos(tm)), (float) Math.sin(pm), (float) (Math.cos(pm) * Math.sin(tm)),
                            r, g, b, a, shadeAmount, sprite);
                }
            }
        }

        /** Open book lying flat: cover slab with the page block on top. */
        public void book(float x, float y, float z, float w, float h, float d,
                         float coverR, float coverG, float coverB, float pageR, float pageG, float pageB) {
            // c is the cover thickness, 30% of the height, and in is the page inset, 5% of the
            // shorter side: w 0.4, h 0.1 and d 0.3 give c = 0.03 and in = 0.015.
            float c = h * 0.3f, in = Math.min(w, d) * 0.05f;
            boxShaded(x, y, z, x + w, y + c, z + d, coverR, coverG, coverB, 1f);
            boxShaded(x + in, y + c, z + in, x + w - in, y + h, z + d - in, pageR, pageG, pageB, 1f);
            // A cover-coloured strip 2% of the width wide, centred at half the width, stands 5%
            // above the full height.
            boxShaded(x + w * 0.49f, y + c, z + in, x + w * 0.51f, y + h * 1.05f, z + d - in, coverR, coverG, coverB, 1f);
        }

        /** Closed book lying flat: pages between two cover slabs, spine on the -X side. */
        public void closedBook(float x, float y, float z, float w, float h, float d,
                               float coverR, float coverG, float coverB, float pageR, float pageG, float pageB) {
            // Each cover is 15% of the height, so the pages fill the middle 70%; the spine, from x
            // to x + in, spans the full depth.
            float c = h * 0.15f, in = Math.min(w, d) * 0.04f;
            boxShaded(x, y, z, x + w, y + c, z + d, coverR, coverG, coverB, 1f);
            boxShaded(x + in, y + c, z + in, x + w - in, y + h - c, z + d - in, pageR, pageG, pageB, 1f);
            boxShaded(x, y + c, z, x + in, y + h - c, z + d, coverR, coverG, coverB, 1f);
            boxShaded(x, y + h - c, z, x + w, y + h, z + d, coverR, coverG, coverB, 1f);
        }
    }

    /**
     * A vertex consumer that records what a renderer draws (for example with an identity pose
     * stack), so it can be replayed as a {@link PrecomputedMesh}.
     */
    public static final class VertexCapture implements VertexConsumer {
        private final MeshBuilder builder = new MeshBuilder();
        private final float[] current = new float[STRIDE];
        private boolean open;

        /**
         * A vertex is written only when the next addVertex or buildMesh arrives, because its
         * attributes are set by calls that come after addVertex.
         */
        private void flush() {
            if (open) {
                float[] c = current;
                builder.vertex(c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8], c[9], c[10], c[11], false);
                open = false;
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            flush();
            // Unset attributes default to a white colour and a zero UV and normal.
            Arrays.fill(current, 0f);
            current[0] = x; current[1] = y; current[2] = z;
            current[5] = current[6] = current[7] = current[8] = 1f;
            open = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            current[5] = red / 255f; current[6] = green / 255f; current[7] = blue / 255f; current[8] = alpha / 255f;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            current[3] = u; current[4] = v;
            return this;
        }

        /**
         * Overlay and light are ignored here because draw supplies them on each call.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) { return this; }

        @Override
        public VertexConsumer setUv2(int u, int v) { return this; }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            current[9] = nx; current[10] = ny; current[11] = nz;
            return this;
        }

        /** The captured vertices as a built mesh; light and overlay are given when it is drawn. */
        public PrecomputedMesh buildMesh() {
            flush();
            PrecomputedMesh mesh = new PrecomputedMesh();
            // Handing the builder over lets endBuild copy its vertices and bit set by the same
            // path a normal build takes; no captured vertex is marked local.
            mesh.building = builder;
            mesh.endBuild();
            return mesh;
        }
    }
}
