/*
 * Builds a small knife model from hand-placed faces on the block texture atlas. renderKnife sets
 * up the pose, takes one vertex consumer and one matrix, and passes them to the blade, handle and
 * bolster builders. Those builders reduce to renderQuad, renderTriangle and renderRivet, each of
 * which emits four vertices per face. The model runs along X: the blade spans 0 to 0.18, and the
 * handle and bolster lie at negative X. Every part is centred on z = 0 at height y = 0.01. Metal
 * parts sample the iron block sprite and the handle samples dark oak planks, each tinted by an
 * RGBA colour array.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.SpriteCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * 刀身+刀把+护手组成完整刀具，使用方块图集纹理的UV映射
 */
public class KnifeRenderer {

    private static final ResourceLocation BLADE_TEXTURE = ResourceLocation.withDefaultNamespace("block/iron_block");
    private static final ResourceLocation HANDLE_TEXTURE = ResourceLocation.withDefaultNamespace("block/dark_oak_planks");

    /**
     * Per-vertex tint colours as {red, green, blue, alpha} in the 0–255 range; they multiply the
     * sampled texture colour.
     */
    private static final int[] BLADE_COLOR = {200, 200, 210, 255};
    private static final int[] BLADE_EDGE = {180, 180, 190, 255};
    private static final int[] HANDLE_COLOR = {80, 50, 30, 255};
    private static final int[] HANDLE_DARK = {60, 35, 20, 255};
    private static final int[] RIVET_COLOR = {150, 150, 160, 255};

    public static void renderKnife(PoseStack poseStack, MultiBufferSource bufferSource,
                                    int packedLight, float scale, float rotation) {
        // Every transform stays inside this push/pop pair, so the caller's pose is restored on
        // return. Translating before scaling keeps the model's origin at the block's horizontal
        // centre (0.5, 0.5) for any scale.
        poseStack.pushPose();
        poseStack.translate(0.5f, 0.0f, 0.5f);
        poseStack.scale(scale, scale, scale);
        // The Y rotation is applied after the scale, so it spins the model in place about its own
        // origin.
        poseStack.mulPose(Axis.YP.rotationDegrees(rotation));

        // This cutout render type draws without back-face culling, so each face shows from both
        // sides whatever its winding. It consumes vertices in groups of four, which is why every
        // face helper emits exactly four.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // The matrix is read only after all transforms above, so every helper transforms its
        // vertices into the final pose.
        Matrix4f matrix = poseStack.last().pose();

        TextureAtlasSprite bladeSprite = getSprite(BLADE_TEXTURE);
        TextureAtlasSprite handleSprite = getSprite(HANDLE_TEXTURE);

        float bladeLength = 0.18f;
        float bladeWidth = 0.04f;
        float bladeThickness = 0.008f;

        float handleLength = 0.10f;
        float handleWidth = 0.025f;
        float handleThickness = 0.018f;

        renderBlade(matrix, consumer, bladeSprite, bladeLength, bladeWidth, bladeThickness, packedLight);
        renderHandle(matrix, consumer, handleSprite, handleLength, handleWidth, handleThickness, packedLight);
        // The bolster reuses the handle's width and thickness but is drawn slightly larger, so it
        // wraps the joint between blade and handle.
        renderBolster(matrix, consumer, bladeSprite, handleWidth, handleThickness, packedLight);

        poseStack.popPose();
    }

    private static void renderBlade(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                     float length, float width, float thickness, int light) {
        float halfT = thickness / 2;
        float y = 0.01f;
        // Splits the blade into a straight box and a pointed tip. With length 0.18, the box runs
        // from x 0 to 0.126 and the tip from 0.126 to 0.18.
        float mainLength = length * 0.7f;

        renderQuad(matrix, consumer, sprite,
            0, y + halfT, -width/2, mainLength, y + halfT, -width/2,
            mainLength, y + halfT, width/2, 0, y + halfT, width/2,
            0, 1, 0, BLADE_COLOR, light);

        renderQuad(matrix, consumer, sprite,
            0, y - halfT, width/2, mainLength, y - halfT, width/2,
            mainLength, y - halfT, -width/2, 0, y - halfT, -width/2,
            0, -1, 0, BLADE_EDGE, light);

        renderQuad(matrix, consumer, sprite,
            0, y - halfT, -width/2, mainLength, y - halfT, -width/2,
            mainLength, y + halfT, -width/2, 0, y + halfT, -width/2,
            0, 0, -1, BLADE_COLOR, light);

        // On the +Z side the bottom edge rises toward the tip, from y - halfT at x = 0 to y -
        // 0.3·halfT at mainLength. With halfT 0.004 that is 0.006 to 0.0088, which gives a tapered
        // edge.
        renderQuad(matrix, consumer, sprite,
            mainLength, y - halfT * 0.3f, width/2, 0, y - halfT, width/2,
            0, y + halfT, width/2, mainLength, y + halfT * 0.3f, width/2,
            0, 0, 1, BLADE_EDGE, light);

        float tipLength = length - mainLength;
        // Each tip face meets a single apex at (length, ·, 0). The apex is lowered slightly on top
        // (0.5·halfT) and raised on the bottom (0.3·halfT), so the tip thins toward the point.
        renderTriangle(matrix, consumer, sprite,
            mainLength, y + halfT, -width/2, length, y + halfT * 0.5f, 0,
            mainLength, y + halfT, width/2, 0, 1, 0, BLADE_COLOR, light);

        renderTriangle(matrix, consumer, sprite,
            mainLength, y - halfT, width/2, length, y - halfT * 0.3f, 0,
            mainLength, y - halfT, -width/2, 0, -1, 0, BLADE_EDGE, light);

        renderTriangle(matrix, consumer, sprite,
            mainLength, y - halfT, -width/2, length, y - halfT * 0.3f, 0,
            mainLength, y + halfT, -width/2, 0, 0, -1, BLADE_COLOR, light);

        renderTriangle(matrix, consumer, sprite,
            mainLength, y + halfT, width/2, length, y + halfT * 0.5f, 0,
            mainLength, y - halfT * 0.3f, width/2, 0, 0, 1, BLADE_EDGE, light);

        // Back face of the blade at x = 0. The +X end needs no cap because the tip triangles close
        // it.
        renderQuad(matrix, consumer, sprite,
            0, y - halfT, -width/2, 0, y + halfT, -width/2,
            0, y + halfT, width/2, 0, y - halfT, width/2,
            -1, 0, 0, BLADE_COLOR, light);
    }

    private static void renderHandle(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                      float length, float width, float thickness, int light) {
        float halfW = width / 2;
        float halfT = thickness / 2;
        float y = 0.01f;
        // The handle ends at x = -0.01, so with length 0.10 it spans x -0.11 to -0.01 and never
        // touches the blade's x = 0 face.
        float startX = -0.01f;

        renderQuad(matrix, consumer, sprite,
            startX - length, y + halfT, -halfW, startX, y + halfT, -halfW,
            startX, y + halfT, halfW, startX - length, y + halfT, halfW,
            0, 1, 0, HANDLE_COLOR, light);

        renderQuad(matrix, consumer, sprite,
            startX - length, y - halfT, halfW, startX, y - halfT, halfW,
            startX, y - halfT, -halfW, startX - length, y - halfT, -halfW,
            0, -1, 0, HANDLE_DARK, light);

        renderQuad(matrix, consumer, sprite,
            startX - length, y - halfT, halfW, startX - length, y + halfT, halfW,
            startX, y + halfT, halfW, startX, y - halfT, halfW,
            0, 0, 1, HANDLE_COLOR, light);

        renderQuad(matrix, consumer, sprite,
            startX, y - halfT, -halfW, startX, y + halfT, -halfW,
            startX - length, y + halfT, -halfW, startX - length, y - halfT, -halfW,
            0, 0, -1, HANDLE_DARK, light);

        renderQuad(matrix, consumer, sprite,
            startX - length, y - halfT, -halfW, startX - length, y + halfT, -halfW,
            startX - length, y + halfT, halfW, startX - length, y - halfT, halfW,
            -1, 0, 0, HANDLE_COLOR, light);

        float rivetRadius = 0.004f;
        // Lifted 0.001 above the handle's top face (0.01 + 0.009 + 0.001 = 0.02), so the rivet
        // discs do not share a plane with it.
        float rivetY = y + halfT + 0.001f;
        // Rivets sit a quarter and three quarters along the handle: x = -0.035 and x = -0.085 for
        // the default sizes.
        renderRivet(matrix, consumer, sprite, startX - length * 0.25f, rivetY, 0, rivetRadius, light);
        renderRivet(matrix, consumer, sprite, startX - length * 0.75f, rivetY, 0, rivetRadius, light);
    }

    private static void renderBolster(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                       float width, float thickness, int light) {
        float bolsterLength = 0.015f;
        // Grows the handle cross-section: half-width 0.0125 becomes 0.0155 and half-thickness
        // 0.009 becomes 0.011, so the bolster stands proud of the handle.
        float halfW = width / 2 + 0.003f;
        float halfT = thickness / 2 + 0.002f;
        float y = 0.01f;

        // Only the top, bottom and two side faces are emitted; the bolster has no end faces.
        renderQuad(matrix, consumer, sprite,
            -bolsterLength, y + halfT, -halfW, 0, y + halfT, -halfW,
            0, y + halfT, halfW, -bolsterLength, y + halfT, halfW,
            0, 1, 0, BLADE_COLOR, light);

        renderQuad(matrix, consumer, sprite,
            -bolsterLength, y - halfT, halfW, 0, y - halfT, halfW,
            0, y - halfT, -halfW, -bolsterLength, y - halfT, -halfW,
            0, -1, 0, BLADE_EDGE, light);

        renderQuad(matrix, consumer, sprite,
            -bolsterLength, y - halfT, halfW, -bolsterLength, y + halfT, halfW,
            0, y + halfT, halfW, 0, y - halfT, halfW,
            0, 0, 1, BLADE_COLOR, light);

        renderQuad(matrix, consumer, sprite,
            0, y - halfT, -halfW, 0, y + halfT, -halfW,
            -bolsterLength, y + halfT, -halfW, -bolsterLength, y - halfT, -halfW,
            0, 0, -1, BLADE_COLOR, light);
    }

    private static void renderRivet(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                     float x, float y, float z, float radius, int light) {
        // All rivet vertices share the sprite's centre UV, so the disc shows one texel colour
        // tinted by RIVET_COLOR rather than a stretched texture.
        float centerU = (sprite.getU0() + sprite.getU1()) * 0.5f;
        float centerV = (sprite.getV0() + sprite.getV1()) * 0.5f;
        int segments = 6;
        // Approximates a circle as a 6-slice fan. Each slice spans 60 degrees, from angle i·π/3 to
        // (i+1)·π/3, around the centre (x, z).
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);
            float x1 = x + (float) Math.cos(angle1) * radius;
            float z1 = z + (float) Math.sin(angle1) * radius;
            float x2 = x + (float) Math.cos(angle2) * radius;
            float z2 = z + (float) Math.sin(angle2) * radius;

            consumer.addVertex(matrix, x, y, z).setColor(RIVET_COLOR[0], RIVET_COLOR[1], RIVET_COLOR[2], RIVET_COLOR[3])
                .setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x1, y, z1).setColor(RIVET_COLOR[0], RIVET_COLOR[1], RIVET_COLOR[2], RIVET_COLOR[3])
                .setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, x2, y, z2).setColor(RIVET_COLOR[0], RIVET_COLOR[1], RIVET_COLOR[2], RIVET_COLOR[3])
                .setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            // The second vertex is repeated so each triangular slice fills the four-vertex slot
            // the quad-based render type expects.
            consumer.addVertex(matrix, x2, y, z2).setColor(RIVET_COLOR[0], RIVET_COLOR[1], RIVET_COLOR[2], RIVET_COLOR[3])
                .setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
        }
    }

    /**
     * Stretches the whole sprite over the face whatever its size. The four corners map to (u0,v1),
     * (u1,v1), (u1,v0) and (u0,v0) in the order given. The one normal passed in is used for all
     * four vertices.
     */
    private static void renderQuad(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                    float x1, float y1, float z1, float x2, float y2, float z2,
                                    float x3, float y3, float z3, float x4, float y4, float z4,
                                    float nx, float ny, float nz, int[] color, int light) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();

        consumer.addVertex(matrix, x1, y1, z1).setColor(color[0], color[1], color[2], color[3])
            .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2).setColor(color[0], color[1], color[2], color[3])
            .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3).setColor(color[0], color[1], color[2], color[3])
            .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x4, y4, z4).setColor(color[0], color[1], color[2], color[3])
            .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * The first and third corners take the bottom UV corners and the apex takes the top-centre of
     * the sprite. The third vertex is sent twice, forming a degenerate quad that draws as a
     * triangle.
     */
    private static void renderTriangle(Matrix4f matrix, VertexConsumer consumer, TextureAtlasSprite sprite,
                                        float x1, float y1, float z1, float x2, float y2, float z2,
                                        float x3, float y3, float z3, float nx, float ny, float nz,
                                        int[] color, int light) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        float uMid = (u0 + u1) * 0.5f;

        consumer.addVertex(matrix, x1, y1, z1).setColor(color[0], color[1], color[2], color[3])
            .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2).setColor(color[0], color[1], color[2], color[3])
            .setUv(uMid, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3).setColor(color[0], color[1], color[2], color[3])
            .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3).setColor(color[0], color[1], color[2], color[3])
            .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Resolves an atlas location to its sprite through SpriteCache; the location names a texture
     * in the block atlas that the render type binds.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
