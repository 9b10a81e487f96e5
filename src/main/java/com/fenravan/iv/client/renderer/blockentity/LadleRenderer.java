/*
 * Builds a small ladle mesh in code and writes it into one entity-cutout buffer on the block
 * atlas: a faceted vertical handle with a flat top, a bowl with outer shell, inner shell and rim
 * ring, and optionally a sauce disc. renderLadle pushes a pose, moves to the block centre and
 * scales, then hands the same pose matrix and vertex consumer to each helper, and pops the pose
 * once they finish. Every face is written as four vertices, the quad layout this render type uses,
 * and triangular slices repeat their last vertex to fill the fourth slot. Texture coordinates come
 * from atlas sprites fetched through SpriteCache, and per-vertex colors tint them.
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

public class LadleRenderer {

    /**
     * Sprite paths inside the block atlas; they must name textures stitched into
     * InventoryMenu.BLOCK_ATLAS, because the buffer below is bound to that atlas.
     */
    private static final ResourceLocation DARK_OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation OAK_PLANKS = ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation RED_TERRACOTTA = ResourceLocation.withDefaultNamespace("block/red_terracotta");

    /**
     * RGBA tints in the 0 to 255 range given to setColor. The handle sides read all four entries,
     * while the cap, bowl and sauce code read only the first three and pass a fixed alpha of 255.
     */
    private static final int[] HANDLE_COLOR = {90, 60, 35, 255};
    private static final int[] HANDLE_LIGHT = {120, 85, 50, 255};
    private static final int[] BOWL_COLOR = {160, 130, 90, 255};
    private static final int[] BOWL_INNER = {140, 110, 75, 255};
    private static final int[] SAUCE_COLOR = {180, 50, 30, 255};

    /**
     * Must be called with a pose stack that the caller pops back to its own level; the push and
     * pop here are balanced. The translate runs before the scale, so the ladle's axis sits at the
     * block centre (x = z = 0.5) with its lowest point at y = 0. All sizes below are then
     * multiplied by scale: with scale 2 the bowl radius 0.04 becomes 0.08 block units.
     */
    public static void renderLadle(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float scale, boolean hasSauce) {
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.scale(scale, scale, scale);

        // The no-cull variant draws both sides of every quad, so the open bowl and the thin rim
        // stay visible from below as well as from above.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Captured once after the scale, so every vertex the helpers write is moved by the same
        // translate-and-scale.
        Matrix4f matrix = poseStack.last().pose();

        TextureAtlasSprite woodSprite = getSprite(DARK_OAK_PLANKS);
        TextureAtlasSprite bowlSprite = getSprite(OAK_PLANKS);
        TextureAtlasSprite sauceSprite = getSprite(RED_TERRACOTTA);

        // Sizes in unscaled units. The bowl's rim is at bowlY + bowlDepth = 0.03, and the handle
        // runs from 0.06 to 0.26, so it starts 0.03 above the rim.
        float handleRadius = 0.012f;
        float handleLength = 0.20f;
        float handleStartY = 0.06f;
        float bowlRadius = 0.04f;
        float bowlDepth = 0.03f;
        float bowlY = 0.0f;

        renderHandle(matrix, consumer, woodSprite, handleRadius, handleStartY, handleLength, 6, packedLight);
        renderBowl(matrix, consumer, bowlSprite, bowlRadius, bowlDepth, bowlY, 12, packedLight);

        if (hasSauce) {
            // The sauce is a 0.034-wide disc whose centre sits 40 percent of the bowl depth above
            // the bowl's lowest point, here 0.012.
            renderSauce(matrix, consumer, sauceSprite, bowlRadius * 0.85f, bowlY + bowlDepth * 0.4f, 10, packedLight);
        }

        poseStack.popPose();
    }

    /**
     * Writes segments side faces, then a cap of the same count on the top end. For each side face,
     * u covers only that face's share of the sprite, so the texture wraps once around the handle:
     * with segments = 6 and i = 2, u runs from u0 + (u1 - u0) * 2/6 to u0 + (u1 - u0) * 3/6.
     */
    private static void renderHandle(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                     float radius, float bottomY, float height, int segments, int light) {
        float topY = bottomY + height;
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (2 * Math.PI * i / segments);
            float angle2 = (float) (2 * Math.PI * (i + 1) / segments);
            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            float x1 = cos1 * radius;
            float z1 = sin1 * radius;
            float x2 = cos2 * radius;
            float z2 = sin2 * radius;

            // Alternating tints make neighbouring faces differ. With an odd segment count, the
            // last face and the first face both use HANDLE_COLOR.
            int[] color = (i % 2 == 0) ? HANDLE_COLOR : HANDLE_LIGHT;

            float uSeg = u0 + (u1 - u0) * i / segments;
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;

            // Corners go bottom-left, bottom-right, top-right, top-left around the face. Each
            // normal points outward along its own edge's angle, so light blends across face edges
            // instead of changing at each face.
            consumer.addVertex(matrix, x1, bottomY, z1)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(uSeg, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(cos1, 0f, sin1);

            consumer.addVertex(matrix, x2, bottomY, z2)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(uSegNext, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(cos2, 0f, sin2);

            consumer.addVertex(matrix, x2, topY, z2)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(uSegNext, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(cos2, 0f, sin2);

            consumer.addVertex(matrix, x1, topY, z1)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(uSeg, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(cos1, 0f, sin1);
        }

        // Top cap: each slice is a triangle emitted as a quad with its last vertex repeated
        float uCenter = (u0 + u1) / 2f;
        // The cap's centre vertex samples the middle of the sprite, and its two edge vertices
        // sample the sprite's top corners.
        float vCenter = (v0 + v1) / 2f;
        // The angles are worked out exactly as in the side loop, so the cap's outer edge meets the
        // top edge of the sides with no gap.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (2 * Math.PI * i / segments);
            float angle2 = (float) (2 * Math.PI * (i + 1) / segments);
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            // The lighter tint at the centre and the darker tint at the edge give the flat top a
            // slight gradient.
            consumer.addVertex(matrix, 0f, topY, 0f)
                .setColor(HANDLE_LIGHT[0], HANDLE_LIGHT[1], HANDLE_LIGHT[2], 255)
                .setUv(uCenter, vCenter)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, x1, topY, z1)
                .setColor(HANDLE_COLOR[0], HANDLE_COLOR[1], HANDLE_COLOR[2], 255)
                .setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, x2, topY, z2)
                .setColor(HANDLE_COLOR[0], HANDLE_COLOR[1], HANDLE_COLOR[2], 255)
                .setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            // Repeats the previous vertex, so this quad collapses into the triangle centre, x1,
            // x2.
            consumer.addVertex(matrix, x2, topY, z2)
                .setColor(HANDLE_COLOR[0], HANDLE_COLOR[1], HANDLE_COLOR[2], 255)
                .setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);
        }
    }

    /**
     * Builds the bowl as rings stacked by phi from 0 to pi/2. Each ring's radius is cos(phi) *
     * radius, and each ring sits sin(phi) * depth below the rim. With radius 0.04 and depth 0.03,
     * phi = 0 gives the rim at y = 0.03 with r = 0.04, and phi = pi/2 gives y = 0 with r near 0,
     * so the profile is a squashed quarter ellipse that closes to a point at the bottom.
     */
    private static void renderBowl(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                    float radius, float depth, float baseY, int segments, int light) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Six rings make each step pi/12 in phi.
        int rings = 6;
        for (int j = 0; j < rings; j++) {
            float phi1 = (float) (Math.PI / 2 * j / rings);
            float phi2 = (float) (Math.PI / 2 * (j + 1) / rings);
            float y1 = baseY + depth - (float) Math.sin(phi1) * depth;
            float y2 = baseY + depth - (float) Math.sin(phi2) * depth;
            float r1 = (float) Math.cos(phi1) * radius;
            float r2 = (float) Math.cos(phi2) * radius;

            for (int i = 0; i < segments; i++) {
                float theta1 = (float) (2 * Math.PI * i / segments);
                float theta2 = (float) (2 * Math.PI * (i + 1) / segments);
                float cos1 = (float) Math.cos(theta1);
                float sin1 = (float) Math.sin(theta1);
                float cos2 = (float) Math.cos(theta2);
                float sin2 = (float) Math.sin(theta2);

                // Corners 1 and 2 lie on the upper ring (r1), and corners 3 and 4 on the lower
                // ring (r2), at the same pair of angles.
                float ox1 = cos1 * r1, oz1 = sin1 * r1;
                float ox2 = cos2 * r1, oz2 = sin2 * r1;
                float ox3 = cos2 * r2, oz3 = sin2 * r2;
                float ox4 = cos1 * r2, oz4 = sin1 * r2;

                // Each outer face maps the whole sprite from u0..u1 and v0..v1, rather than a
                // share of it as on the handle.
                consumer.addVertex(matrix, ox1, y1, oz1)
                    .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                    .setUv(u0, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos1, 0.5f, sin1);

                consumer.addVertex(matrix, ox2, y1, oz2)
                    .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                    .setUv(u1, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos2, 0.5f, sin2);

                consumer.addVertex(matrix, ox3, y2, oz3)
                    .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos2, 0.5f, sin2);

                consumer.addVertex(matrix, ox4, y2, oz4)
                    .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                    .setUv(u0, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos1, 0.5f, sin1);

                // The inner shell is moved in by 0.006, both in radius and in depth. Its rim
                // therefore lines up with innerRadius at phi = 0, and its lowest point is 0.006
                // above the outer one. The rim ring below uses its own literal 0.006, so both
                // values must change together.
                float wallThickness = 0.006f;
                float ir1 = r1 - wallThickness;
                float ir2 = r2 - wallThickness;
                // Skips faces where the inner radius would be zero or less. With the defaults,
                // only the last ring (j = 5) fails this check: r2 there is about 0, so ir2 is
                // about -0.006. Ring j = 4 still passes, with ir2 = 0.0104 - 0.006 = 0.0044.
                if (ir1 > 0 && ir2 > 0) {
                    float ix1 = cos1 * ir1, iz1 = sin1 * ir1;
                    float ix2 = cos2 * ir1, iz2 = sin2 * ir1;
                    float ix3 = cos2 * ir2, iz3 = sin2 * ir2;
                    float ix4 = cos1 * ir2, iz4 = sin1 * ir2;
                    float iy1 = baseY + depth - (float) Math.sin(phi1) * (depth - wallThickness);
                    float iy2 = baseY + depth - (float) Math.sin(phi2) * (depth - wallThickness);

                    // Corners go in the order 1, 4, 3, 2, the reverse of the outer shell, and the
                    // normals are negated, so this face points into the bowl.
                    consumer.addVertex(matrix, ix1, iy1, iz1)
                        .setColor(BOWL_INNER[0], BOWL_INNER[1], BOWL_INNER[2], 255)
                        .setUv(u0, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(-cos1, -0.5f, -sin1);

                    consumer.addVertex(matrix, ix4, iy2, iz4)
                        .setColor(BOWL_INNER[0], BOWL_INNER[1], BOWL_INNER[2], 255)
                        .setUv(u0, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(-cos1, -0.5f, -sin1);

                    consumer.addVertex(matrix, ix3, iy2, iz3)
                        .setColor(BOWL_INNER[0], BOWL_INNER[1], BOWL_INNER[2], 255)
                        .setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(-cos2, -0.5f, -sin2);

                    consumer.addVertex(matrix, ix2, iy1, iz2)
                        .setColor(BOWL_INNER[0], BOWL_INNER[1], BOWL_INNER[2], 255)
                        .setUv(u1, v0)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(-cos2, -0.5f, -sin2);
                }
            }
        }

        // A flat ring at rim height joins the outer edge (0.04) to the inner shell's top edge
        // (0.034). Without it, the gap between the two shells would be open along the lip.
        float rimY = baseY + depth;
        float innerRadius = radius - 0.006f;
        for (int i = 0; i < segments; i++) {
            float theta1 = (float) (2 * Math.PI * i / segments);
            float theta2 = (float) (2 * Math.PI * (i + 1) / segments);
            float cos1 = (float) Math.cos(theta1);
            float sin1 = (float) Math.sin(theta1);
            float cos2 = (float) Math.cos(theta2);
            float sin2 = (float) Math.sin(theta2);

            float ox1 = cos1 * radius, oz1 = sin1 * radius;
            float ox2 = cos2 * radius, oz2 = sin2 * radius;
            float ix1 = cos1 * innerRadius, iz1 = sin1 * innerRadius;
            float ix2 = cos2 * innerRadius, iz2 = sin2 * innerRadius;

            consumer.addVertex(matrix, ix1, rimY, iz1)
                .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                .setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, ox1, rimY, oz1)
                .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                .setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, ox2, rimY, oz2)
                .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                .setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, ix2, rimY, iz2)
                .setColor(BOWL_COLOR[0], BOWL_COLOR[1], BOWL_COLOR[2], 255)
                .setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);
        }
    }

    /**
     * Builds the sauce as a shallow cone made of triangle slices. The centre is at y and the outer
     * edge 0.005 higher, so the surface curves up slightly at the sides. With the values
     * renderLadle passes, the centre sits at 0.012 and the edge at 0.017.
     */
    private static void renderSauce(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                     float radius, float y, int segments, int light) {
        float uCenter = (sprite.getU0() + sprite.getU1()) / 2f;
        float vCenter = (sprite.getV0() + sprite.getV1()) / 2f;
        // Each slice is a triangle emitted as a quad with its last vertex repeated
        for (int i = 0; i < segments; i++) {
            // As on the handle cap, the slice edges come from evenly spaced angles, so with
            // segments = 10 each slice spans 36 degrees.
            float angle1 = (float) (2 * Math.PI * i / segments);
            float angle2 = (float) (2 * Math.PI * (i + 1) / segments);
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            // This small lift is what tilts the slices. Every normal still points straight up, so
            // lighting treats the surface as flat.
            float edgeY = y + 0.005f;

            consumer.addVertex(matrix, 0f, y, 0f)
                .setColor(SAUCE_COLOR[0], SAUCE_COLOR[1], SAUCE_COLOR[2], 255)
                .setUv(uCenter, vCenter)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, x1, edgeY, z1)
                .setColor(SAUCE_COLOR[0], SAUCE_COLOR[1], SAUCE_COLOR[2], 255)
                .setUv(sprite.getU0(), sprite.getV0())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, x2, edgeY, z2)
                .setColor(SAUCE_COLOR[0], SAUCE_COLOR[1], SAUCE_COLOR[2], 255)
                .setUv(sprite.getU1(), sprite.getV0())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);

            consumer.addVertex(matrix, x2, edgeY, z2)
                .setColor(SAUCE_COLOR[0], SAUCE_COLOR[1], SAUCE_COLOR[2], 255)
                .setUv(sprite.getU1(), sprite.getV0())
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0f, 1f, 0f);
        }
    }

    /**
     * Every sprite lookup goes through SpriteCache, so how sprites are resolved is decided there.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
