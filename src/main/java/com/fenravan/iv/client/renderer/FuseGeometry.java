package com.fenravan.iv.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * Component geometry for the protection gear: the NH fuse link and its jaws,
 * and the diazed cartridge seated in each fuse-box compartment slot.
 *
 * <p>Callers translate to the part's local origin before calling in.</p>
 */
public final class FuseGeometry {

    private FuseGeometry() {}

    private static final ResourceLocation CERAMIC =
            ResourceLocation.withDefaultNamespace("block/calcite");
    private static final ResourceLocation COPPER =
            ResourceLocation.withDefaultNamespace("block/copper_block");
    private static final ResourceLocation STEEL =
            ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation SOOT =
            ResourceLocation.withDefaultNamespace("block/polished_deepslate");

    private static final int TINT_BLOWN = 0x4A433C;
    private static final int TINT_BLADE = 0xD8C08A;

    // -----------------------------------------------------------------------
    // NH fuse link: a porcelain body with a pinched waist, contact blades at
    // both ends along Y, a handle on the -Z face and an indicator pin.
    // -----------------------------------------------------------------------

    public static void nhFuse(PoseStack ps, VertexConsumer vc, int light,
                              float halfLen, float halfSpread, float halfDepth,
                              int bodyTint, boolean intact) {
        TextureAtlasSprite ceramic = SpriteCache.get(intact ? CERAMIC : SOOT);
        TextureAtlasSprite bright  = SpriteCache.get(COPPER);
        TextureAtlasSprite steel   = SpriteCache.get(STEEL);
        // A blown link ignores the caller's tint and uses the dark blown tint together with the
        // soot texture.
        int tint = intact ? bodyTint : TINT_BLOWN;

        // Porcelain body with a pinched waist and flat ends.
        float bodyLen = halfLen * 0.66f;
        float maxSp   = halfSpread;
        float maxDp   = halfDepth;

        // Build the waist profile: five rounded-rectangle rings lofted end to
        // end, narrowest at the middle.
        {
            // Neck (the narrowest ring).
            float neck = 0.86f;
            // The rings are lofted along Y from -bodyLen to +bodyLen. They narrow to 86% of full
            // size at the middle, so the body has a waist.
            float[][] ringEnds   = roundedRect(maxSp,        maxDp,        -bodyLen);
            float[][] ringMidTop = roundedRect(maxSp * 0.9f, maxDp * 0.9f, -bodyLen * 0.78f);
            float[][] ringMid    = roundedRect(maxSp * neck, maxDp * neck,  0f);
            float[][] ringMidB   = roundedRect(maxSp * 0.9f, maxDp * 0.9f,  bodyLen * 0.78f);
            float[][] ringEndsB  = roundedRect(maxSp,        maxDp,         bodyLen);

            // Only the two outer rings are capped. The cap flag is passed in reverse at each end,
            // which looks like it sets which way the faces point.
            SawmillGeometry.capRing(ps, vc, ceramic, light, tint, ringEnds,  0, -1, 0, false);

            SawmillGeometry.loft(ps, vc, ceramic, light, tint, ringEnds,   ringMidTop, 0.0f, 0.25f);
            SawmillGeometry.loft(ps, vc, ceramic, light, tint, ringMidTop, ringMid,    0.25f, 0.5f);
            SawmillGeometry.loft(ps, vc, ceramic, light, tint, ringMid,    ringMidB,   0.5f, 0.75f);
            SawmillGeometry.loft(ps, vc, ceramic, light, tint, ringMidB,   ringEndsB,  0.75f, 1.0f);

            SawmillGeometry.capRing(ps, vc, ceramic, light, tint, ringEndsB, 0,  1, 0, true);
        }

        // Contact blades at both ends of the body.
        float bladeLen = halfSpread * 0.52f;
        float bladeDepth = halfDepth * 0.22f;
        for (int sgn : new int[]{-1, 1}) {
            // Each blade overlaps the body slightly by starting at 96% of bodyLen, so no crack
            // shows at the joint. Min and max put the corners in order for either sign.
            float z0 = sgn * bodyLen * 0.96f;
            float z1 = sgn * halfLen;
            SawmillGeometry.box(ps, vc, bright, light, TINT_BLADE,
                    -bladeLen, Math.min(z0, z1), -bladeDepth,
                    bladeLen, Math.max(z0, z1), bladeDepth);

            // Two rivet heads on each blade.
            for (int sx : new int[]{-1, 1}) {
                float pinX = sx * bladeLen * 0.52f;
                float pinZ = sgn * (bodyLen + (halfLen - bodyLen) * 0.55f);
                ps.pushPose();
                ps.translate(pinX, pinZ, -bladeDepth);
                SawmillGeometry.cylinderZ(ps, vc, steel, light, 0xFFFFFF,
                        0, 0, 0, -bladeDepth * 0.9f, bladeLen * 0.3f, 8);
                ps.popPose();
            }
        }

        // Handle lugs on the -Z face.
        float lugR = -halfDepth;
        float lugZ = -halfDepth - halfSpread * 0.42f;
        for (int sx : new int[]{-1, 1}) {
            float lx = sx * halfSpread * 0.46f;
            SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                    Math.min(lx, lx + sx * halfSpread * 0.16f), -halfLen * 0.1f, lugZ,
                    Math.max(lx, lx + sx * halfSpread * 0.16f),  halfLen * 0.1f, lugR);
        }
        // Handle bar connecting the lugs.
        SawmillGeometry.box(ps, vc, steel, light, 0xFFFFFF,
                -halfSpread * 0.62f, -halfLen * 0.1f, lugZ,
                 halfSpread * 0.62f,  halfLen * 0.1f, lugZ + halfSpread * 0.14f);

        // Indicator pin: short and lit when healthy, pushed out and dark once
        // the link has blown.
        float pinOut = intact ? halfDepth * 0.22f : halfDepth * 0.7f;
        ps.pushPose();
        ps.translate(0, halfLen * 0.4f, -halfDepth);
        SawmillGeometry.cylinderZ(ps, vc, steel, intact ? 0xF000F0 : light,
                intact ? 0xF6EBD2 : 0x2A2520,
                0, 0, 0, -pinOut, halfSpread * 0.17f, 8);
        SawmillGeometry.discZ(ps, vc, steel, intact ? 0xF000F0 : light,
                intact ? 0xF6EBD2 : 0x2A2520,
                0, 0, -pinOut, 0, halfSpread * 0.17f, 8, -1);
        ps.popPose();
    }

    /** Rounded-rectangle ring (the silhouette of a porcelain NH body). */
    private static float[][] roundedRect(float hw, float hd, float z) {
        // The corner radius is 34% of the smaller half-extent, so it never exceeds either side.
        float r = Math.min(hw, hd) * 0.34f;
        float ix = hw - r;
        float iz = hd - r;
        // Three points per corner means four corners give a ring of 12 points. Every ring must
        // have the same count, because loft pairs the points of two rings.
        int seg = 3;
        float[][] ring = new float[seg * 4][3];
        int n = 0;
        for (int c = 0; c < 4; c++) {
            float px = (c == 0 || c == 3) ? 1 : -1;
            float py = (c == 0 || c == 1) ? 1 : -1;
            for (int k = 0; k < seg; k++) {
                // Sweeps from 0 to 90 degrees across the three points of a corner: 0, 45 and 90
                // degrees.
                double a = Math.PI * 0.5 * k / (seg - 1);
                float ax = px * (ix + r * (float) Math.cos(a));
                float bz = py * (iz + r * (float) Math.sin(a));
                // Mirrored corners run the arc the other way round.
                if (px * py < 0) {
                    ax = px * (ix + r * (float) Math.sin(a));
                    bz = py * (iz + r * (float) Math.cos(a));
                }
                ring[n][0] = ax; ring[n][1] = z; ring[n][2] = bz; n++;
            }
        }
        return ring;
    }

    // -----------------------------------------------------------------------
    // Fuse jaws: at each end a pair of steel plates that clamp the link's
    // blade, standing on a base block.
    // -----------------------------------------------------------------------

    public static void nhJaws(PoseStack ps, VertexConsumer vc, int light,
                              float halfLen, float halfSpread, float halfDepth) {
        TextureAtlasSprite steel   = SpriteCache.get(STEEL);

        float jawHalfWidth = halfSpread * 0.66f;
        float jawHalfDepth = halfDepth * 0.42f;

        for (int sign : new int[]{-1, 1}) {
            // The jaw plates reach from 62% to 104% of halfLen, which overlaps the blade ends. The
            // base block continues outward from 104%.
            float z0 = sign * halfLen * 1.04f;
            float z1 = sign * halfLen * 0.62f;
            // One plate per side — the gap is the link's slot.
            for (int sx : new int[]{-1, 1}) {
                // Each plate begins 42% of the way out from the centre, leaving a gap between the
                // two plates where the blade sits.
                float d0 = sx * jawHalfDepth * 0.42f;
                float d1 = sx * jawHalfDepth;
                SawmillGeometry.box(ps, vc, steel, light, 0x8A9098,
                        -jawHalfWidth, Math.min(z1, z0), Math.min(d0, d1),
                         jawHalfWidth, Math.max(z1, z0), Math.max(d0, d1));
            }
            // Base block.
            float hz0 = sign * halfLen * 1.04f;
            float hz1 = sign * halfLen * 1.22f;
            SawmillGeometry.box(ps, vc, steel, light, 0x4A4E54,
                    -halfSpread, Math.min(hz0, hz1), -jawHalfDepth * 1.3f,
                     halfSpread, Math.max(hz0, hz1),  jawHalfDepth * 1.3f);
        }
    }

    // -----------------------------------------------------------------------
    // Diazed fuse: the cartridge seated in a fuse-box slot, hanging along -Z.
    // A blown one is drawn sooty and dark.
    // -----------------------------------------------------------------------

    /**
     * @param length full cartridge length along {@code -Z}
     */
    public static void diazedFuse(PoseStack ps, VertexConsumer vc, int light,
                                  float length, float radius, int bodyTint,
                                  boolean intact, int segments) {
        TextureAtlasSprite ceramic = SpriteCache.get(intact ? CERAMIC : SOOT);
        TextureAtlasSprite brass   = SpriteCache.get(COPPER);
        TextureAtlasSprite steel   = SpriteCache.get(STEEL);
        int tint = intact ? bodyTint : TINT_BLOWN;

        // Brass head cap.
        SawmillGeometry.cylinderZ(ps, vc, brass, light, intact ? 0xC8A24E : 0x6B5A3A,
                0, 0, 0, -length * 0.20f, radius * 0.74f, segments);

        // Ceramic barrel.
        SawmillGeometry.coneZ(ps, vc, ceramic, light, tint,
                0, 0, -length * 0.20f,
                -length * 0.70f, radius, radius * 0.80f, segments);

        // Lower conducting section + ferrule.
        SawmillGeometry.cylinderZ(ps, vc, steel, light, intact ? 0x9AA0A8 : 0x4B4640,
                0, 0, -length * 0.70f, -length, radius * 0.86f, segments);

        // Contact ribs around the ferrule.
        for (int i = 0; i < segments; i++) {
            // Places one rib on each segment angle, evenly spaced around the ferrule.
            double a = Math.PI * 2.0 * i / segments;
            float cx = (float) Math.cos(a) * radius * 0.86f;
            float cy = (float) Math.sin(a) * radius * 0.86f;
            SawmillGeometry.box(ps, vc, steel, light, intact ? 0xB2B8C0 : 0x56514B,
                    cx - radius * 0.06f, cy - radius * 0.06f, -length,
                    cx + radius * 0.06f, cy + radius * 0.06f, -length * 0.72f);
        }

        // Ferrule plate and the indicator dot, which stands proud and dark once
        // the fuse has blown.
        SawmillGeometry.discZ(ps, vc, steel, light, intact ? 0x9AA0A8 : 0x4B4640,
                0, 0, -length, 0, radius * 0.86f, segments, -1);
        // An intact fuse keeps the dot just 0.004 in front of the plate to avoid depth fighting. A
        // blown one stands proud by 30% of the radius.
        float dotZ = intact ? -length - 0.004f : -length - radius * 0.30f;
        SawmillGeometry.discZ(ps, vc, ceramic,
                intact ? 0xF000F0 : light,
                intact ? tint : 0x2A2520,
                0, 0, dotZ, 0, radius * 0.42f, segments, -1);
    }

    /**
     * Translate to a spot measured from the +X edge ({@code across}), tilt
     * about X if asked, then run {@code body}.
     */
    public static void placeUpright(PoseStack ps, Runnable body,
                                    float across, float y, float z,
                                    float tiltDegrees) {
        ps.pushPose();
        // across is measured from the +X edge, so 0 places the part at x = 1.
        ps.translate(1.0f - across, y, z);
        if (tiltDegrees != 0f) ps.mulPose(Axis.XP.rotationDegrees(tiltDegrees));
        body.run();
        ps.popPose();
    }
}
