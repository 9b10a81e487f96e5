package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Procedural Ghast geometry: a beveled cube body, glowing face features (eyes and a mouth that can
 * open) and hanging tentacles.
 *
 * <p>{@link Params} is the single tuning surface: size, tentacle count/length, mouth state, and where
 * the face is looking.</p>
 */
public final class GhastMesh {
    private GhastMesh() {}

    /** Tuning for one ghast. Immutable; use the with*() copies to change an instance. */
    public record Params(float size, float bevel, int tentacleCount, float tentacleLength, int tentacleSegments,
                         float tentacleRadius, float tentacleCurve, boolean mouthOpen,
                         float lookPitch, float lookYaw, boolean glowing) {

        /** A free-roaming ghast of the given body edge length. */
        public static Params standard(float size) {
            // Every length is a fraction of size, which keeps the proportions fixed; withSize
            // relies on that.
            return new Params(size, size * 0.06f, 9, size * 0.85f, 5, size * 0.055f, size * 0.18f,
                    false, 0.0f, 0.0f, true);
        }

        /** A captive ghast: the face pitched by 58° and yawed by -90°. */
        public static Params captured(float size) {
            return standard(size).looking((float) Math.toRadians(58.0), (float) Math.toRadians(-90.0));
        }

        public Params looking(float pitch, float yaw) {
            return new Params(size, bevel, tentacleCount, tentacleLength, tentacleSegments, tentacleRadius,
                    tentacleCurve, mouthOpen, pitch, yaw, glowing);
        }

        public Params withTentacleLength(float length) {
            return new Params(size, bevel, tentacleCount, length, tentacleSegments, tentacleRadius,
                    tentacleCurve, mouthOpen, lookPitch, lookYaw, glowing);
        }

        public Params withMouthOpen(boolean open) {
            return new Params(size, bevel, tentacleCount, tentacleLength, tentacleSegments, tentacleRadius,
                    tentacleCurve, open, lookPitch, lookYaw, glowing);
        }

        public Params withSize(float newSize) {
            // Ratio to the current size; a size of zero here gives an infinite or NaN factor.
            float k = newSize / size;
            return new Params(newSize, bevel * k, tentacleCount, tentacleLength * k, tentacleSegments,
                    tentacleRadius * k, tentacleCurve * k, mouthOpen, lookPitch, lookYaw, glowing);
        }
    }

    /**
     * Emits a ghast centred at ({@code cx, cy, cz}). {@code body} textures the cube, {@code tentacle}
     * the tubes, {@code glow} the face features placed by {@link Params}.
     */
    public static void build(CachedMeshRenderer.MeshBuilder mb, Params p, float cx, float cy, float cz,
                             TextureAtlasSprite body, TextureAtlasSprite tentacle, TextureAtlasSprite glow) {
        buildBody(mb, p, cx, cy, cz, body);
        buildTentacles(mb, p, cx, cy, cz, tentacle);
        buildFace(mb, p, cx, cy, cz, glow);
    }

    /** Just the body cube. */
    public static void buildBody(CachedMeshRenderer.MeshBuilder mb, Params p, float cx, float cy, float cz,
                                 TextureAtlasSprite body) {
        float h = p.size() * 0.5f;
        mb.boxBeveledSprite(cx - h, cy - h, cz - h, cx + h, cy + h, cz + h,
                p.bevel(), 0.93f, 0.93f, 0.95f, 1f, body);
    }

    /** Just the hanging tentacles, from a square of roots under the belly. */
    public static void buildTentacles(CachedMeshRenderer.MeshBuilder mb, Params p, float cx, float cy, float cz,
                                      TextureAtlasSprite tentacle) {
        int count = Math.max(1, p.tentacleCount());
        // Tentacle roots lie on a square grid; 9 tentacles give a 3 by 3 grid. When count is not a
        // perfect square the grid is filled row by row and then cut off at count.
        int perSide = Math.max(1, (int) Math.round(Math.sqrt(count)));

        float h = p.size() * 0.5f;
        float spread = p.size() * 0.62f;
        float bottom = cy - h + p.bevel() * 0.5f;
        int segments = Math.max(2, p.tentacleSegments());

        int placed = 0;
        for (int ix = 0; ix < perSide && placed < count; ix++) {
            for (int iz = 0; iz < perSide && placed < count; iz++, placed++) {
                // fx and fz run from -0.5 to 0.5, so the roots span the full spread; a single
                // tentacle sits at the centre.
                float fx = perSide == 1 ? 0f : (float) ix / (perSide - 1) - 0.5f;
                float fz = perSide == 1 ? 0f : (float) iz / (perSide - 1) - 0.5f;
                float rootX = cx + fx * spread;
                float rootZ = cz + fz * spread;
                // Outer tentacles are a touch shorter.
                float edge = Math.max(Math.abs(fx), Math.abs(fz)) * 2f; // 0 center .. 1 rim
                // Rim tentacles are 22% shorter; with standard parameters that is about 0.66 of
                // size against 0.85 at the centre.
                float length = p.tentacleLength() * (1f - 0.22f * edge);

                float px = rootX;
                float py = bottom;
                float pz = rootZ;
                for (int s = 0; s < segments; s++) {
                    float t1 = (float) s / segments;
                    float t2 = (float) (s + 1) / segments;
                    // Quadratic drift outward so the tip fans away from the column.
                    float drift2 = p.tentacleCurve() * t2 * t2;
                    float qx = rootX + fx * drift2 * 2f;
                    float qy = bottom - length * t2;
                    float qz = rootZ + fz * drift2 * 2f;
                    // Radius tapers linearly to 20% at the tip; the end radius is floored at 0.004
                    // so the tip never collapses to zero.
                    float r1 = p.tentacleRadius() * (1f - 0.8f * t1);
                    float r2 = p.tentacleRadius() * (1f - 0.8f * t2);
                    mb.tubeSprite(px, py, pz, qx, qy, qz, r1, Math.max(r2, 0.004f), 6, tentacle);
                    px = qx;
                    py = qy;
                    pz = qz;
                }
            }
        }
    }

    /** Just the face features (eyes + mouth), turned toward the configured look direction. */
    public static void buildFace(CachedMeshRenderer.MeshBuilder mb, Params p, float cx, float cy, float cz,
                                 TextureAtlasSprite glow) {
        float s = p.size();
        // Pushed 0.002 past the front face so the features do not z-fight with the body.
        float front = -s * 0.5f - 0.002f;
        float eyeW = s * 0.16f;
        float eyeH = s * 0.13f;
        float spacing = s * 0.19f;
        float eyeY = s * 0.10f;
        float mouthW = s * 0.30f;
        float mouthH = p.mouthOpen() ? s * 0.30f : s * 0.07f;
        // An open mouth is taller, so it is shifted further down.
        float mouthY = -s * 0.14f - (p.mouthOpen() ? mouthH * 0.35f : 0f);
        // The open mouth and the eyes use a brighter orange and the closed state a dim red; all
        // three features share one colour.
        float r = p.mouthOpen() ? 1.0f : 0.55f;
        float g = p.mouthOpen() ? 0.55f : 0.12f;
        float b = p.mouthOpen() ? 0.15f : 0.10f;
        float a = p.glowing() ? 1.0f : 0.85f;

        placeFeature(mb, p, cx, cy, cz, -spacing - eyeW * 0.5f, eyeY, front, eyeW, eyeH, r, g, b, a, glow);
        placeFeature(mb, p, cx, cy, cz, spacing - eyeW * 0.5f, eyeY, front, eyeW, eyeH, r, g, b, a, glow);
        placeFeature(mb, p, cx, cy, cz, -mouthW * 0.5f, mouthY, front, mouthW, mouthH, r, g, b, a, glow);
    }

    /** Places one face feature on the -Z (front) face, rotated by {@link Params#lookPitch} and {@link Params#lookYaw}. */
    private static void placeFeature(CachedMeshRenderer.MeshBuilder mb, Params p, float cx, float cy, float cz,
                                     float lx, float ly, float lz, float w, float h,
                                     float r, float g, float b, float a, TextureAtlasSprite glow) {
        float depth = p.size() * 0.03f;
        // Pitch first, then yaw.
        float cosP = (float) Math.cos(p.lookPitch());
        float sinP = (float) Math.sin(p.lookPitch());
        // Rotation about X by pitch, then about Y by yaw applied to the pitched point; swapping
        // the order gives a different placement.
        float y1 = ly * cosP - lz * sinP;
        float z1 = ly * sinP + lz * cosP;
        float cosY = (float) Math.cos(p.lookYaw());
        float sinY = (float) Math.sin(p.lookYaw());
        float x2 = lx * cosY + z1 * sinY;
        float z2 = -lx * sinY + z1 * cosY;
        // The box is pulled a further depth toward -Z so it sits outside the face rather than
        // buried in it.
        mb.glowBoxSprite(cx + x2, cy + y1, cz + z2 - depth, w, h, depth, r, g, b, a, glow);
    }
}
