/*
 * Builds a low-poly corked glass bottle, with optional tinted water inside, and feeds its vertices
 * straight into a translucent entity buffer on the block atlas. renderBottle is the only public
 * entry point. It positions and scales the pose, resolves three sprites through getSprite, and
 * then stacks outer glass, cork, inner glass, water and a neck-rim ring by calling renderDisc,
 * renderCylinder and renderRing at heights it adds up as it goes. The helpers share no state: each
 * gets the same matrix, consumer and segment count, so neighbouring pieces meet at the same
 * angles. Every vertex is sent as part of a four-vertex quad, discs included.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Utility class for rendering a water bottle.
 * The bottle consists of:
 * <ul>
 *     <li>Glass body (transparent glass texture)</li>
 *     <li>Water inside (tinted water texture, partially filled based on level)</li>
 *     <li>Cork lid (wooden texture)</li>
 * </ul>
 */
public class WaterBottleRenderer {

    // Texture locations
    private static final ResourceLocation GLASS_TEXTURE = ResourceLocation.withDefaultNamespace("block/glass");
    /**
     * Drawn with a per-vertex tint from the caller's waterColor, so one texture serves any water
     * colour.
     */
    private static final ResourceLocation WATER_TEXTURE = ResourceLocation.withDefaultNamespace("block/water_still");
    /**
     * Used for all three cork pieces, which get their brown colour from the vertex tint.
     */
    private static final ResourceLocation CORK_TEXTURE = ResourceLocation.withDefaultNamespace("block/oak_planks");

    // Default water tint (blue)
    public static final int WATER_COLOR = 0x3498DB;

    /**
     * Renders a complete water bottle.
     *
     * @param poseStack The pose stack
     * @param bufferSource The buffer source
     * @param light Light level
     * @param waterLevel Water level: 0 = empty, 1-4 = increasing water levels
     * @param waterColor RGB tint for the water
     * @param scale Size scale multiplier (1.0 = normal size)
     */
    public static void renderBottle(PoseStack poseStack, MultiBufferSource bufferSource,
                                    int light, int waterLevel, int waterColor, float scale) {
        // Paired with the popPose at the end so the centring translate and the scale do not leak
        // into the caller's pose stack.
        poseStack.pushPose();
        // Translating before scaling keeps the bottle's axis at the block centre (0.5, 0.5 in X/Z)
        // for any scale, with its base resting on y = 0.
        poseStack.translate(0.5F, 0.0F, 0.5F); // Center the bottle
        poseStack.scale(scale, scale, scale);

        // One translucent consumer takes every part, so all three sprites must come from the block
        // atlas; vertex alphas below 255 give the see-through glass and water.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        // Read after the translate and scale, so every coordinate the helpers pass is in unscaled
        // bottle units and gets both transforms; with scale 0.5, a radius of 0.12 ends up 0.06 of
        // a block.
        Matrix4f matrix = poseStack.last().pose();

        // Bottle dimensions (in blocks)
        float bottomRadius = 0.12F;   // Bottom of bottle
        // Equal to the bottom radius, so the body between them is a straight cylinder rather than
        // a taper.
        float middleRadius = 0.12F;   // Middle body
        float neckRadius = 0.04F;     // Neck (narrower)
        float bottleHeight = 0.35F;   // Height of bottle body
        // The sections stack upward: base 0.02 plus body 0.35 plus shoulder 0.05 puts the neck
        // bottom at 0.42, the neck top at 0.54 and the cork top at 0.57, all before scaling.
        float neckHeight = 0.12F;     // Height of neck
        float shoulderHeight = 0.05F; // Height of shoulder transition
        float baseHeight = 0.02F;     // Base height
        // 0.04 × 1.2 = 0.048, so the cork overhangs the neck wall by 0.008 all round.
        float corkWidth = neckRadius * 1.2F;
        float corkHeight = 0.03F;
        // Only sets how far the inner surfaces sit inside the outer ones.
        float glassThickness = 0.01F;

        // Passed to every helper, so all rings split at the same 30° steps and adjoining sections
        // share vertex positions.
        int segments = 12; // Low-poly

        // Get sprites
        TextureAtlasSprite glassSprite = getSprite(GLASS_TEXTURE);
        TextureAtlasSprite waterSprite = getSprite(WATER_TEXTURE);
        TextureAtlasSprite corkSprite = getSprite(CORK_TEXTURE);

        // Glass color (white for texture, alpha for transparency effect)
        int glassAlpha = 160; // Semi-transparent for glass effect

        // === Draw outer glass bottle ===

        // Bottom disc (Y=0, facing down)
        renderDisc(matrix, consumer, glassSprite, 0.0F, bottomRadius, segments,
                light, false, 255, 255, 255, 200);

        // Base band
        renderCylinder(matrix, consumer, glassSprite,
                bottomRadius, bottomRadius,
                0.0F, baseHeight,
                segments, light, true, 255, 255, 255, glassAlpha);

        // Bottom to middle cylinder
        renderCylinder(matrix, consumer, glassSprite,
                bottomRadius, middleRadius,
                baseHeight, baseHeight + bottleHeight,
                segments, light, true, 255, 255, 255, glassAlpha);

        // Shoulder (middle to neck transition)
        renderCylinder(matrix, consumer, glassSprite,
                middleRadius, neckRadius,
                baseHeight + bottleHeight, baseHeight + bottleHeight + shoulderHeight,
                segments, light, true, 255, 255, 255, glassAlpha);

        // Neck cylinder
        float neckBottomY = baseHeight + bottleHeight + shoulderHeight;
        // The neck top is at 0.42 + 0.12 = 0.54; the cork discs and the rim ring sit at or above
        // this height.
        float neckTopY = neckBottomY + neckHeight;
        // A straight cylinder, because both radii are neckRadius.
        renderCylinder(matrix, consumer, glassSprite,
                neckRadius, neckRadius,
                neckBottomY, neckTopY,
                segments, light, true, 255, 255, 255, glassAlpha);

        // Cork lid
        renderDisc(matrix, consumer, corkSprite, neckTopY, corkWidth, segments,
                light, true, 180, 140, 100, 255); // Brownish tint for cork

        // Cork sides
        renderCylinder(matrix, consumer, corkSprite,
                corkWidth, corkWidth,
                neckTopY, neckTopY + corkHeight,
                segments, light, true, 180, 140, 100, 255);

        // Cork top disc
        renderDisc(matrix, consumer, corkSprite, neckTopY + corkHeight, corkWidth, segments,
                light, true, 200, 160, 120, 255);

        // === Draw inner glass (for thickness effect) ===
        float innerMargin = glassThickness;
        // 0.12 - 0.01 = 0.11 for both body radii.
        float innerBottomR = bottomRadius - innerMargin;
        float innerMiddleR = middleRadius - innerMargin;
        // The neck is inset by only half the margin: 0.04 - 0.005 = 0.035.
        float innerNeckR = neckRadius - innerMargin * 0.5F;

        // Inner surfaces (slightly smaller, opposite normals)
        renderCylinder(matrix, consumer, glassSprite,
                innerBottomR, innerBottomR,
                baseHeight, baseHeight + bottleHeight,
                segments, light, false, 255, 255, 255, glassAlpha);

        // Tapers from 0.11 to 0.035 across the shoulder. Passing outside = false makes
        // renderCylinder reverse the winding and point the normals toward the axis, so the front
        // of these walls faces inward.
        renderCylinder(matrix, consumer, glassSprite,
                innerMiddleR, innerNeckR,
                baseHeight + bottleHeight, baseHeight + bottleHeight + shoulderHeight,
                segments, light, false, 255, 255, 255, glassAlpha);

        // Spans the same heights as the outer neck; the ring drawn last closes the 0.005 gap
        // between the two at the top.
        renderCylinder(matrix, consumer, glassSprite,
                innerNeckR, innerNeckR,
                neckBottomY, neckTopY,
                segments, light, false, 255, 255, 255, glassAlpha);

        // === Draw water inside ===
        if (waterLevel > 0) {
            // 0.35 × 0.9 = 0.315, so even level 4 ends below the top of the straight body at 0.37.
            float maxWaterHeight = bottleHeight * 0.9F; // Water fills most of the body
            // Float division: level 2 gives 0.5 and level 4 gives 1.0. Nothing clamps the level,
            // so a value above 4 puts the surface proportionally higher.
            float waterFillRatio = waterLevel / 4.0F;
            // For level 2 the surface is at 0.02 + 0.5 × 0.315 = 0.1775.
            float waterSurfaceY = baseHeight + (waterFillRatio * maxWaterHeight);

            // Water fills from bottom up to waterSurfaceY
            float waterRadius = innerBottomR - 0.005F; // Slightly smaller than glass

            // Unpacks the low three bytes as red, green and blue, so WATER_COLOR 0x3498DB gives
            // 52, 152 and 219; any bits above bit 23 are dropped.
            int r = (waterColor >> 16) & 0xFF;
            int g = (waterColor >> 8) & 0xFF;
            int b = waterColor & 0xFF;
            // A fixed water opacity; the alpha never comes from waterColor.
            int a = 200;

            // Water bottom disc
            renderDisc(matrix, consumer, waterSprite, baseHeight + 0.005F,
                    waterRadius, segments, light, true,
                    r, g, b, a);

            // Water sides cylinder
            renderCylinder(matrix, consumer, waterSprite,
                    waterRadius, waterRadius,
                    baseHeight + 0.005F, waterSurfaceY,
                    segments, light, true,
                    r, g, b, a);

            // Water top surface
            renderDisc(matrix, consumer, waterSprite, waterSurfaceY,
                    waterRadius, segments, light, true,
                    r, g, b, a);
        }

        // Ring between inner and outer neck wall at the neck top
        renderRing(matrix, consumer, glassSprite,
                innerNeckR, neckRadius, neckTopY,
                segments, light, 255, 255, 255, glassAlpha);

        // Restores the caller's pose, undoing the translate and scale from the start.
        poseStack.popPose();
    }

    /**
     * Renders a horizontal disc (circle facing up or down).
     */
    private static void renderDisc(Matrix4f matrix, VertexConsumer consumer,
                                   TextureAtlasSprite sprite, float y, float radius,
                                   int segments, int light, boolean faceUp,
                                   int r, int g, int b, int a) {
        // The disc centre samples the middle of the sprite, so the texture is stretched across the
        // whole disc with the rim touching the sprite's edges.
        float centerU = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2.0F;
        // The normal points straight up or down and is the same for every vertex of the disc.
        float normalY = faceUp ? 1.0F : -1.0F;

        // Fans one triangle per segment around the local centre (0, y, 0).
        for (int i = 0; i < segments; i++) {
            // With 12 segments, segment 0 spans 0 to π/6 radians; the last segment ends at 2π,
            // which closes the circle.
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);

            // Points advance from +X toward +Z as the angle grows.
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            // x1 / radius lies in -1..1 and is mapped to 0..1 across the sprite, so a rim point at
            // angle 0 gets u = U1 and the sprite's middle v. The radius must be non-zero because
            // it is divided here.
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5F + x1 / radius * 0.5F);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5F + z1 / radius * 0.5F);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5F + x2 / radius * 0.5F);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5F + z2 / radius * 0.5F);

            // The vertex order decides which side is the front: centre, p1, p2 for upward discs,
            // and centre, p2, p1 for downward ones.
            if (faceUp) {
                // Triangle from center
                consumer.addVertex(matrix, 0.0F, y, 0.0F)
                        .setColor(r, g, b, a)
                        .setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(r, g, b, a)
                        .setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(r, g, b, a)
                        .setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
                // Repeats the third vertex so the four-vertex quad that entity render types expect
                // collapses into the intended triangle.
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(r, g, b, a)
                        .setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
            } else {
                // Facing down - reverse winding
                consumer.addVertex(matrix, 0.0F, y, 0.0F)
                        .setColor(r, g, b, a)
                        .setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
                // Swapping p2 and p1 flips the winding, so the front of a downward disc faces
                // down.
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(r, g, b, a)
                        .setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(r, g, b, a)
                        .setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
                // Duplicates the previous vertex, again collapsing the quad into a triangle.
                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(r, g, b, a)
                        .setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normalY, 0.0F);
            }
        }
    }

    /**
     * Renders a vertical cylinder connecting two circles at different radii.
     * Used for bottle body sections and transitions.
     */
    private static void renderCylinder(Matrix4f matrix, VertexConsumer consumer,
                                       TextureAtlasSprite sprite, float bottomRadius, float topRadius,
                                       float bottomY, float topY, int segments,
                                       int light, boolean outside, int r, int g, int b, int a) {
        // The sprite's full width wraps once around the circumference, and its full height covers
        // the section however tall the section is.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Normal direction: outside = 1.0, inside = -1.0
        float normalMultiplier = outside ? 1.0F : -1.0F;

        // One quad per segment joins the bottom ring to the top ring at the same two angles.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            // Bottom and top ring vertices
            float x1b = cos1 * bottomRadius;
            float z1b = sin1 * bottomRadius;
            float x2b = cos2 * bottomRadius;
            float z2b = sin2 * bottomRadius;

            // The top ring uses the same angles as the bottom, so with different radii each quad
            // becomes a trapezoid and the section becomes a cone slice, such as the shoulder.
            float x1t = cos1 * topRadius;
            float z1t = sin1 * topRadius;
            float x2t = cos2 * topRadius;
            float z2t = sin2 * topRadius;

            // With 12 segments, segment 3 covers u from a quarter to a third of the sprite's
            // width; (u1 - u0) is a float, so no integer division happens.
            float uSeg = u0 + (u1 - u0) * i / segments;
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;

            // The outside order is bottom1, bottom2, top2, top1; the inside branch lists the same
            // corners as bottom1, top1, top2, bottom2, so the other side is the front.
            if (outside) {
                // Bottom vertices take v1 and top vertices v0, which puts the sprite's top edge at
                // the top of the section. The normal stays horizontal, (cos, 0, sin), even on a
                // taper, and normalMultiplier flips it inward for inner walls.
                consumer.addVertex(matrix, x1b, bottomY, z1b)
                        .setColor(r, g, b, a)
                        .setUv(uSeg, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos1 * normalMultiplier, 0.0F, sin1 * normalMultiplier);
                consumer.addVertex(matrix, x2b, bottomY, z2b)
                        .setColor(r, g, b, a)
                        .setUv(uSegNext, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos2 * normalMultiplier, 0.0F, sin2 * normalMultiplier);
                consumer.addVertex(matrix, x2t, topY, z2t)
                        .setColor(r, g, b, a)
                        .setUv(uSegNext, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos2 * normalMultiplier, 0.0F, sin2 * normalMultiplier);
                consumer.addVertex(matrix, x1t, topY, z1t)
                        .setColor(r, g, b, a)
                        .setUv(uSeg, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos1 * normalMultiplier, 0.0F, sin1 * normalMultiplier);
            } else {
                // Facing inside - reverse winding
                consumer.addVertex(matrix, x1b, bottomY, z1b)
                        .setColor(r, g, b, a)
                        .setUv(uSeg, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos1 * normalMultiplier, 0.0F, sin1 * normalMultiplier);
                // The same four corners as the outside quad, in reverse order, with normals
                // pointing toward the axis.
                consumer.addVertex(matrix, x1t, topY, z1t)
                        .setColor(r, g, b, a)
                        .setUv(uSeg, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos1 * normalMultiplier, 0.0F, sin1 * normalMultiplier);
                consumer.addVertex(matrix, x2t, topY, z2t)
                        .setColor(r, g, b, a)
                        .setUv(uSegNext, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos2 * normalMultiplier, 0.0F, sin2 * normalMultiplier);
                consumer.addVertex(matrix, x2b, bottomY, z2b)
                        .setColor(r, g, b, a)
                        .setUv(uSegNext, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos2 * normalMultiplier, 0.0F, sin2 * normalMultiplier);
            }
        }
    }

    /**
     * Renders a horizontal ring (annulus - donut shape) connecting inner and outer radii.
     * Used to close the neck opening.
     */
    private static void renderRing(Matrix4f matrix, VertexConsumer consumer,
                                   TextureAtlasSprite sprite, float innerRadius, float outerRadius,
                                   float y, int segments, int light, int r, int g, int b, int a) {
        // Unlike renderCylinder, each segment quad maps the whole sprite rather than a slice of
        // it.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // One flat quad per segment joins the inner and outer circles at two angles.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            // Inner and outer radius vertices
            float x1i = cos1 * innerRadius;
            float z1i = sin1 * innerRadius;
            float x2i = cos2 * innerRadius;
            float z2i = sin2 * innerRadius;

            // With the arguments renderBottle passes, the radii are 0.035 and 0.04, so each quad
            // is a strip 0.005 wide that caps the neck wall.
            float x1o = cos1 * outerRadius;
            float z1o = sin1 * outerRadius;
            float x2o = cos2 * outerRadius;
            float z2o = sin2 * outerRadius;

            // Quad
            consumer.addVertex(matrix, x1i, y, z1i)
                    .setColor(r, g, b, a)
                    .setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);
            // Winding and normal are fixed and face up; this helper has no downward variant.
            consumer.addVertex(matrix, x1o, y, z1o)
                    .setColor(r, g, b, a)
                    .setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);
            consumer.addVertex(matrix, x2o, y, z2o)
                    .setColor(r, g, b, a)
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);
            // Inner-1, outer-1, outer-2, inner-2 closes the quad; u follows the angle and v
            // follows the radius.
            consumer.addVertex(matrix, x2i, y, z2i)
                    .setColor(r, g, b, a)
                    .setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);
        }
    }

    /**
     * Get texture sprite from cache.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        // Every sprite lookup in this class goes through SpriteCache, keyed by the texture's
        // ResourceLocation.
        return SpriteCache.get(location);
    }
}
