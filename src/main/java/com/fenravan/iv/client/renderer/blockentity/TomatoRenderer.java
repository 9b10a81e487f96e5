/*
 * Draws a small tomato model from vertex-colored quads built from block sprites. renderTomato
 * centers the model on the block's X/Z and applies the uniform scale. It then fetches one buffer,
 * and the body, stem and calyx helpers fill it in turn with four vertices per quad. The body is a
 * flattened latitude/longitude sphere centered on the pose origin, and the stem and calyx are
 * placed from its top height, so all three parts share one frame. The pose is pushed before any
 * transform and popped at the end, so the caller's PoseStack is left as it was.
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
 * Has only static members and constants; nothing is kept between calls.
 */
public class TomatoRenderer {
    // Block sprites used as base textures, tinted by vertex colors
    private static final ResourceLocation RED_TERRACOTTA =
            ResourceLocation.withDefaultNamespace("block/red_terracotta");
    /**
     * Used by both the stem and the calyx; the stem stretches the whole sprite over each side,
     * while the calyx samples only its center.
     */
    private static final ResourceLocation GREEN_WOOL =
            ResourceLocation.withDefaultNamespace("block/green_wool");
    private static final ResourceLocation DARK_OAK_PLANKS =
            ResourceLocation.withDefaultNamespace("block/dark_oak_planks");

    // Vertex color tints (RGBA)
    private static final int[] TOMATO_RED = {220, 50, 40, 255};
    /**
     * Used for the upper third of the body's bands (j < vSegs / 3), giving a lighter cap.
     */
    private static final int[] TOMATO_HIGHLIGHT = {255, 80, 60, 255};
    /**
     * Used at the stem top and the inner corners of each calyx leaf; the alpha entry is never
     * read, since 255 is passed directly.
     */
    private static final int[] STEM_GREEN = {60, 120, 40, 255};
    /**
     * Used at the stem base and the calyx leaf tips.
     */
    private static final int[] STEM_DARK = {40, 80, 30, 255};

    public static void renderTomato(PoseStack poseStack, MultiBufferSource bufferSource,
                                     int packedLight, float scale) {
        poseStack.pushPose();
        // Y stays at the origin, and the sphere is centered on it, so the body reaches as far
        // below this point as above it.
        poseStack.translate(0.5f, 0f, 0.5f);
        // The scale is applied after the translate, so it scales about this point and shrinks
        // every part offset; for example, scale 2 gives a body radius of 0.16.
        poseStack.scale(scale, scale, scale);

        Matrix4f matrix = poseStack.last().pose();
        TextureAtlasSprite redSprite = getSprite(RED_TERRACOTTA);
        TextureAtlasSprite greenSprite = getSprite(GREEN_WOOL);

        // Body, stem and calyx all go into the same buffer
        VertexConsumer bodyBuffer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        float bodyRadius = 0.08f;
        // This must equal the sphere's top pole, radius * yScale. It repeats the 0.85 passed
        // below, so changing one without the other moves the stem and calyx off the body: 0.08 *
        // 0.85 = 0.068.
        float bodyHeight = bodyRadius * 0.85f;

        // 16 longitude by 12 latitude segments gives 192 quads.
        renderTomatoBody(matrix, bodyBuffer, redSprite, bodyRadius, 0.85f, 16, 12, packedLight);
        renderStem(matrix, bodyBuffer, greenSprite, bodyHeight, packedLight);
        renderCalyx(matrix, bodyBuffer, greenSprite, bodyHeight, packedLight);

        poseStack.popPose();
    }

    /**
     * Wraps the whole sprite once around the squashed sphere, so each quad takes a 1/hSegs by
     * 1/vSegs slice of the sprite's UV range.
     */
    private static void renderTomatoBody(Matrix4f matrix, VertexConsumer consumer,
                                          TextureAtlasSprite sprite, float radius, float yScale,
                                          int hSegs, int vSegs, int light) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        for (int j = 0; j < vSegs; j++) {
            // theta runs from 0 at the top pole to PI at the bottom, so y = cos(theta) falls while
            // the ring radius sin(theta) peaks at the equator; j = 0 is the topmost band.
            float theta1 = (float) (j * Math.PI / vSegs);
            float theta2 = (float) ((j + 1) * Math.PI / vSegs);

            float y1 = (float) Math.cos(theta1) * radius * yScale;
            float y2 = (float) Math.cos(theta2) * radius * yScale;
            float r1 = (float) Math.sin(theta1) * radius;
            float r2 = (float) Math.sin(theta2) * radius;

            // This is integer division: with 12 bands, 12 / 3 = 4, so bands 0 to 3 get the
            // highlight. With fewer than 3 bands the limit is 0 and no band is highlighted.
            int[] color = (j < vSegs / 3) ? TOMATO_HIGHLIGHT : TOMATO_RED;

            for (int i = 0; i < hSegs; i++) {
                // The last segment's phi2 is 2*PI, which lands on the same point as phi1 = 0 and
                // closes the ring.
                float phi1 = (float) (i * 2 * Math.PI / hSegs);
                float phi2 = (float) ((i + 1) * 2 * Math.PI / hSegs);

                float cosP1 = (float) Math.cos(phi1), sinP1 = (float) Math.sin(phi1);
                float cosP2 = (float) Math.cos(phi2), sinP2 = (float) Math.sin(phi2);

                // Four corners of this quad on the sphere
                float x00 = cosP1 * r1, z00 = sinP1 * r1;
                float x10 = cosP2 * r1, z10 = sinP2 * r1;
                float x11 = cosP2 * r2, z11 = sinP2 * r2;
                float x01 = cosP1 * r2, z01 = sinP1 * r2;

                // UV quad
                float su1 = u0 + (u1 - u0) * i / hSegs;
                float su2 = u0 + (u1 - u0) * (i + 1) / hSegs;
                float sv1 = v0 + (v1 - v0) * j / vSegs;
                float sv2 = v0 + (v1 - v0) * (j + 1) / vSegs;

                // Normals: Y component comes from theta; XZ from longitude phi.
                float nY1 = (float) Math.cos(theta1);   // top ring Y-normal
                float nY2 = (float) Math.cos(theta2);   // bottom ring Y-normal

                // Corners go top-left, top-right, bottom-right, bottom-left, the same order the
                // stem uses.
                consumer.addVertex(matrix, x00, y1, z00).setColor(color[0], color[1], color[2], color[3])
                    .setUv(su1, sv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cosP1, nY1, sinP1);
                consumer.addVertex(matrix, x10, y1, z10).setColor(color[0], color[1], color[2], color[3])
                    .setUv(su2, sv1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cosP2, nY1, sinP2);
                consumer.addVertex(matrix, x11, y2, z11).setColor(color[0], color[1], color[2], color[3])
                    .setUv(su2, sv2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cosP2, nY2, sinP2);
                consumer.addVertex(matrix, x01, y2, z01).setColor(color[0], color[1], color[2], color[3])
                    .setUv(su1, sv2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(cosP1, nY2, sinP1);
            }
        }
    }

    /**
     * Builds a six-sided tube of side quads only, with radius 0.012 and height 0.025. It starts
     * 0.01 below the body top so its base sits inside the body; with tomatoTop 0.068 it spans y
     * 0.058 to 0.083.
     */
    private static void renderStem(Matrix4f matrix, VertexConsumer consumer,
                                   TextureAtlasSprite sprite, float tomatoTop, int light) {
        float stemRadius = 0.012f;
        float stemHeight = 0.025f;
        float stemY = tomatoTop - 0.01f;
        int segments = 6;
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        for (int i = 0; i < segments; i++) {
            float a = (float) (i * 2 * Math.PI / segments);
            float a2 = (float) ((i + 1) * 2 * Math.PI / segments);
            float ca = (float) Math.cos(a), sa = (float) Math.sin(a);
            float ca2 = (float) Math.cos(a2), sa2 = (float) Math.sin(a2);

            float x0 = ca * stemRadius, z0 = sa * stemRadius;
            float x1 = ca2 * stemRadius, z1 = sa2 * stemRadius;

            // Dark at the base, green at the top
            consumer.addVertex(matrix, x0, stemY, z0).setColor(STEM_DARK[0], STEM_DARK[1], STEM_DARK[2], 255)
                .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ca, 0, sa);
            consumer.addVertex(matrix, x1, stemY, z1).setColor(STEM_DARK[0], STEM_DARK[1], STEM_DARK[2], 255)
                .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ca2, 0, sa2);
            // The top edge uses v0 and the base uses v1, so the whole sprite is stretched over
            // each side. Normals point radially outward with no Y part.
            consumer.addVertex(matrix, x1, stemY + stemHeight, z1).setColor(STEM_GREEN[0], STEM_GREEN[1], STEM_GREEN[2], 255)
                .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ca2, 0, sa2);
            consumer.addVertex(matrix, x0, stemY + stemHeight, z0).setColor(STEM_GREEN[0], STEM_GREEN[1], STEM_GREEN[2], 255)
                .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ca, 0, sa);
        }
    }

    /**
     * Draws five leaves. Each is two triangles sent as quads by repeating a vertex, spreading from
     * the center at the body top to a tip 0.03 out and 0.005 higher.
     */
    private static void renderCalyx(Matrix4f matrix, VertexConsumer consumer,
                                    TextureAtlasSprite sprite, float tomatoTop, int light) {
        int leaves = 5;
        float leafLen = 0.03f;
        float leafWidth = 0.015f;
        // The calyx starts at the body top, above the stem base, and each leaf tip rises
        // 0.005 above that.
        float baseY = tomatoTop;
        // Every calyx vertex samples the sprite center, so each leaf shows that texel's color
        // times the vertex tint.
        float uc = (sprite.getU0() + sprite.getU1()) / 2f;
        float vc = (sprite.getV0() + sprite.getV1()) / 2f;

        for (int i = 0; i < leaves; i++) {
            // Leaves are 72 degrees apart, offset by PI/10 = 18 degrees, giving 18, 90, 162, 234
            // and 306 degrees.
            float angle = (float) (i * 2 * Math.PI / leaves + Math.PI / 10);
            float ca = (float) Math.cos(angle), sa = (float) Math.sin(angle);
            float lx = ca * leafLen, lz = sa * leafLen, ly = baseY + 0.005f;

            // Leaf normals face up (+Y)
            float px = (float) Math.cos(angle + Math.PI / 2) * leafWidth * 0.5f;
            float pz = (float) Math.sin(angle + Math.PI / 2) * leafWidth * 0.5f;

            // The first triangle is center, +side, tip, with the tip repeated as the fourth
            // vertex; the render type does no culling, so either winding shows.
            consumer.addVertex(matrix, 0, baseY, 0).setColor(STEM_GREEN[0], STEM_GREEN[1], STEM_GREEN[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, px, baseY, pz).setColor(STEM_GREEN[0], STEM_GREEN[1], STEM_GREEN[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, lx, ly, lz).setColor(STEM_DARK[0], STEM_DARK[1], STEM_DARK[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, lx, ly, lz).setColor(STEM_DARK[0], STEM_DARK[1], STEM_DARK[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);

            // The second triangle covers the other half of the leaf: center, tip, -side, with
            // -side repeated.
            consumer.addVertex(matrix, 0, baseY, 0).setColor(STEM_GREEN[0], STEM_GREEN[1], STEM_GREEN[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, lx, ly, lz).setColor(STEM_DARK[0], STEM_DARK[1], STEM_DARK[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, -px, baseY, -pz).setColor(STEM_GREEN[0], STEM_GREEN[1], STEM_GREEN[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, -px, baseY, -pz).setColor(STEM_GREEN[0], STEM_GREEN[1], STEM_GREEN[2], 255)
                .setUv(uc, vc).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        }
    }

    /**
     * Both sprites in renderTomato are fetched through this single lookup.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
