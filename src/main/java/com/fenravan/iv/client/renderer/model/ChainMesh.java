package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

/**
 * Procedural chain-link geometry: oval links with a configurable roll, and sagging strands between two
 * points. Every link is built from tube segments so it has a real silhouette.
 *
 * <p>Use {@link #strand} for a sagging run of links between two points, or {@link #link} to place
 * each link yourself.</p>
 */
public final class ChainMesh {
    private ChainMesh() {}

    /**
     * One link's proportions. The link is an oval loop: two straight sides of {@code length - width}
     * joined by semicircular ends of radius {@code width/2}, swept as tubes of {@code wireRadius}.
     */
    public record LinkStyle(float length, float width, float wireRadius, int tubeSegments, int curveSegments) {
        /** A typical single chain link. */
        public static LinkStyle standard() {
            // Arguments are length, width, wire radius, tube sides and segments per half-circle
            // end.
            return new LinkStyle(0.18f, 0.10f, 0.020f, 4, 4);
        }

        /** Heavier chain with thicker wire. */
        public static LinkStyle heavy() {
            return new LinkStyle(0.26f, 0.15f, 0.035f, 6, 5);
        }

        /**
         * Scales only the dimensions; segment counts stay the same, so a small link keeps the full
         * vertex count.
         */
        public LinkStyle scaled(float factor) {
            return new LinkStyle(length * factor, width * factor, wireRadius * factor, tubeSegments, curveSegments);
        }
    }

    /**
     * Emits one link centre-positioned at ({@code cx, cy, cz}), oriented along ({@code dx, dy, dz}) and
     * rolled around its own axis by {@code roll} radians.
     */
    public static void link(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite sprite, LinkStyle style,
                            float cx, float cy, float cz, float dx, float dy, float dz, float roll) {
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero direction cannot be normalised, so the link is skipped instead of dividing by
        // zero.
        if (len < 1.0e-5f) return;
        float wx = dx / len;
        float wy = dy / len;
        float wz = dz / len;

        float sx = 0;
        float sy = 0;
        float sz = 0;
        // Picks the world axis least aligned with the direction, so its cross product with the
        // direction stays well conditioned.
        if (Math.abs(wx) <= Math.abs(wy) && Math.abs(wx) <= Math.abs(wz)) {
            sx = 1;
        } else if (Math.abs(wy) <= Math.abs(wz)) {
            sy = 1;
        } else {
            sz = 1;
        }

        // u is perpendicular to w; it is renormalised because the chosen axis is not perpendicular
        // to w.
        float ux = wy * sz - wz * sy;
        float uy = wz * sx - wx * sz;
        float uz = wx * sy - wy * sx;
        float ul = (float) Math.sqrt(ux * ux + uy * uy + uz * uz);
        if (ul < 1.0e-5f) return;
        ux /= ul;
        uy /= ul;
        uz /= ul;

        // v = w × u completes an orthonormal frame with no further normalising, since w and u are
        // unit and perpendicular.
        float vx = wy * uz - wz * uy;
        float vy = wz * ux - wx * uz;
        float vz = wx * uy - wy * ux;

        float cr = (float) Math.cos(roll);
        float sr = (float) Math.sin(roll);
        // Rotates u toward v by the roll angle; this is the axis the link's width lies along.
        float rux = ux * cr + vx * sr;
        float ruy = uy * cr + vy * sr;
        float ruz = uz * cr + vz * sr;

        float halfLength = style.length() * 0.5f;
        float halfWidth = style.width() * 0.5f;
        // Clamped at zero: a link wider than it is long degenerates to two half circles with no
        // straight sides.
        float straight = Math.max(0.0f, halfLength - halfWidth);
        // Minimums keep each end at least two segments and each tube at least a triangle.
        int curve = Math.max(2, style.curveSegments());
        int tube = Math.max(3, style.tubeSegments());

        for (int side = 0; side < 2; side++) {
            float off = side == 0 ? halfWidth : -halfWidth;
            // The two straight sides, offset half a width each way along the rolled axis and
            // running from -straight to +straight along w.
            mb.tubeSprite(cx + rux * off - wx * straight, cy + ruy * off - wy * straight, cz + ruz * off - wz * straight,
                    cx + rux * off + wx * straight, cy + ruy * off + wy * straight, cz + ruz * off + wz * straight,
                    style.wireRadius(), tube, sprite);
        }
        for (int end = 0; end < 2; end++) {
            float base = end == 0 ? straight : -straight;
            float dir = end == 0 ? 1.0f : -1.0f;
            // Each end sweeps 0 to π; dir mirrors the second end so both caps bulge outward from
            // the straight sides.
            for (int i = 0; i < curve; i++) {
                double a1 = Math.PI * i / curve;
                double a2 = Math.PI * (i + 1) / curve;
                float o1 = (float) Math.cos(a1) * halfWidth;
                float l1 = (float) Math.sin(a1) * halfWidth * dir;
                float o2 = (float) Math.cos(a2) * halfWidth;
                float l2 = (float) Math.sin(a2) * halfWidth * dir;
                mb.tubeSprite(cx + rux * o1 + wx * (base + l1), cy + ruy * o1 + wy * (base + l1), cz + ruz * o1 + wz * (base + l1),
                        cx + rux * o2 + wx * (base + l2), cy + ruy * o2 + wy * (base + l2), cz + ruz * o2 + wz * (base + l2),
                        style.wireRadius(), tube, sprite);
            }
        }
    }

    /**
     * Builds a sagging strand of links from ({@code fx,fy,fz}) to ({@code tx,ty,tz}) — a parabolic dip of
     * {@code sag} at the midpoint, alternating link roll between neighbours.
     */
    public static void strand(CachedMeshRenderer.MeshBuilder mb, TextureAtlasSprite sprite, LinkStyle style,
                              float fx, float fy, float fz, float tx, float ty, float tz, float sag) {
        float dx = tx - fx;
        float dy = ty - fy;
        float dz = tz - fz;
        float span = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Coincident endpoints give no direction, so nothing is emitted.
        if (span < 1.0e-4f) return;

        // Inter-link gap so the loops interlock slightly instead of sitting end to end.
        float step = style.length() * 0.55f;
        // Rounded link count, at least one; a 1.0 span with the standard 0.18 length gives step
        // 0.099 and 10 links.
        int count = Math.max(1, Math.round(span / step));

        float px = fx;
        float py = fy;
        float pz = fz;
        for (int i = 0; i < count; i++) {
            // t runs from 1/count to 1, so the last link ends exactly at the target point, sag
            // aside.
            float t = (i + 1f) / count;
            float bx = fx + dx * t;
            float by = fy + dy * t - sagAt(t, sag);
            float bz = fz + dz * t;
            // Each link is centred between consecutive sagged points and aimed along their chord;
            // odd links are rolled 90 degrees so neighbours interlock.
            link(mb, sprite, style, (px + bx) * 0.5f, (py + by) * 0.5f, (pz + bz) * 0.5f,
                    bx - px, by - py, bz - pz, (i % 2 == 0) ? 0.0f : (float) (Math.PI / 2));
            px = bx;
            py = by;
            pz = bz;
        }
    }

    /** Parabolic sag profile: 0 at both ends, {@code sag} at the midpoint. */
    private static float sagAt(float t, float sag) {
        if (sag <= 0.0f) return 0.0f;
        // 4t(1-t) equals 1 at t = 0.5, so the midpoint dips by exactly sag; at t = 0.25 it dips
        // 0.75 × sag.
        return sag * 4.0f * t * (1.0f - t);
    }
}
