package com.fenravan.iv.client.renderer.model;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.Mth;

/**
 * Reusable procedural meshing for bladed stars: a hub disc with swept,
 * tapered blades built from tube struts through {@link CachedMeshRenderer}.
 */
public final class StarMesh {

    private StarMesh() {
    }

    /**
     * Blade-star parameters. {@link #scaled(float)} keeps the ratios intact and
     * {@link #withBlades(int)} swaps the blade count.
     *
     * @param bladeCount angular copies around the axle
     * @param hubRadius  radius of the hub disc
     * @param reach      blade tip radius
     * @param thickness  hub half-height and base for the blade thickness
     * @param sweep      how many radians each blade curls back toward its tip
     * @param segments   strut segments along each blade
     */
    public record Params(int bladeCount, float hubRadius, float reach, float thickness, float sweep, int segments) {
        /** small, compact proportions */
        public static Params interceptor() {
            return new Params(5, 0.16f, 0.46f, 0.035f, 0.55f, 3);
        }

        /** Uniform scale of all lengths; blade count, sweep and segments stay. */
        public Params scaled(float f) {
            return new Params(bladeCount, hubRadius * f, reach * f, thickness * f, sweep, segments);
        }

        /** Same ratios, different blade count. */
        public Params withBlades(int bladeCount) {
            return new Params(bladeCount, hubRadius, reach, thickness, sweep, segments);
        }
    }

    /**
     * A full blade-star: hub disc plus {@code bladeCount} blades, each a chain
     * of tapered struts curled back by {@code sweep}. The last segment of each
     * blade carries {@code tip}; the rest carries {@code steel}.
     */
    public static void build(CachedMeshRenderer.MeshBuilder mb, Params p,
                             float cx, float cy, float cz,
                             TextureAtlasSprite steel, TextureAtlasSprite tip) {
        // No blades, or a tip not beyond the hub, draws nothing, not even the hub.
        if (p.bladeCount() < 1 || p.reach() <= p.hubRadius()) {
            return;
        }
        // hub disc
        mb.tubeSprite(cx, cy - p.thickness(), cz, cx, cy + p.thickness(), cz,
                p.hubRadius(), 12, steel);
        // Blades start 1.6x the hub half-height thick and taper to a quarter of that at the tip.
        float root = p.thickness() * 1.6f;

        // At least one segment per blade even for a zero or negative segment count.
        int segments = Math.max(1, p.segments());
        for (int i = 0; i < p.bladeCount(); i++) {
            double base = Math.PI * 2.0 * i / p.bladeCount();
            for (int s = 0; s < segments; s++) {
                float t1 = (float) s / segments;
                float t2 = (float) (s + 1) / segments;
                // each segment turns further by its share of the sweep
                double a1 = base + p.sweep() * t1;
                double a2 = base + p.sweep() * t2;
                float d1 = Mth.lerp(t1, p.hubRadius(), p.reach());
                float d2 = Mth.lerp(t2, p.hubRadius(), p.reach());
                mb.tubeSprite(
                        cx + (float) Math.cos(a1) * d1, cy, cz + (float) Math.sin(a1) * d1,
                        cx + (float) Math.cos(a2) * d2, cy, cz + (float) Math.sin(a2) * d2,
                        root * (1f - 0.75f * t1), Math.max(root * (1f - 0.75f * t2), 0.006f),
                        5, s == segments - 1 ? tip : steel);
            }
        }
    }

    /**
     * Glow layer: a tinted sphere over the hub and a ring of struts at the blade
     * tip radius.
     */
    public static void buildGlow(CachedMeshRenderer.MeshBuilder mb, Params p,
                                 float cx, float cy, float cz,
                                 float r, float g, float b, TextureAtlasSprite glow) {
        mb.sphereSprite(cx, cy, cz, p.hubRadius() * 1.15f, 10, 7, 0.0f, r, g, b, 1f, glow);
        int seg = 16;
        for (int i = 0; i < seg; i++) {
            double a1 = i * Math.PI * 2.0 / seg;
            double a2 = (i + 1) * Math.PI * 2.0 / seg;
            // The ring runs at reach, through the blade tips only when sweep leaves them there in
            // angle; radius is fixed per blade tip.
            mb.tubeSprite(cx + (float) Math.cos(a1) * p.reach(), cy, cz + (float) Math.sin(a1) * p.reach(),
                    cx + (float) Math.cos(a2) * p.reach(), cy, cz + (float) Math.sin(a2) * p.reach(),
                    p.thickness() * 0.5f, 4, glow);
        }
    }
}
