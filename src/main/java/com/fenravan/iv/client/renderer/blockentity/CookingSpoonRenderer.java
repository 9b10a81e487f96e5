/*
 * Draws a small wooden spoon by writing raw vertices. renderSpoon centres it in the block space,
 * scales it, turns it about Y and tilts it about Z, then passes one pose matrix and one cutout
 * no-cull consumer on the block atlas to renderHandle and renderBowl. renderHandle builds an
 * open-bottomed box from renderQuad calls that stretch the whole sprite over each face. renderBowl
 * builds an eight-sided dish whose vertices all sample the sprite's centre, so each bowl face
 * shows one texel tinted by its vertex colour. The push and pop in renderSpoon must stay paired so
 * the caller's pose stack comes back unchanged.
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
 * 烹饪锅勺子渲染器。
 *
 * tiltDeg 为绕 Z 轴倾斜角度（度）。
 */
public class CookingSpoonRenderer {

    /**
     * These names are resolved through SpriteCache and drawn into a buffer bound to
     * InventoryMenu.BLOCK_ATLAS, so they must name textures that live in that atlas.
     */
    private static final ResourceLocation HANDLE_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/dark_oak_planks");
    private static final ResourceLocation BOWL_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/oak_planks");

    // 顶点颜色 [R, G, B, A]
    private static final int[] HANDLE_COLOR = {90, 60, 35, 255};   // 深棕色（木柄）
    /**
     * Used on the -Z and -X faces, while HANDLE_COLOR covers +Z, +X and the top, giving a fixed
     * light and dark side regardless of world lighting.
     */
    private static final int[] HANDLE_DARK = {70, 45, 25, 255};    // 更深棕色（阴影面）
    /**
     * Used for the underside and the outer rim; BOWL_INNER colours only the upward-facing top
     * surface.
     */
    private static final int[] BOWL_COLOR = {160, 130, 90, 255};   // 浅棕色（勺碗底面与外侧）
    private static final int[] BOWL_INNER = {140, 110, 75, 255};   // 内部更暗的棕色

    /**
     * 渲染勺子。
     *
     * @param tiltDeg 绕 Z 轴倾斜角度（度）
     */
    public static void renderSpoon(PoseStack poseStack, MultiBufferSource bufferSource,
            int light, float scale, float tiltDeg, float rotationY) {

        // Every transform below stays on this pushed entry and is discarded by popPose, so no
        // caller sees the translation, scale or rotations.
        poseStack.pushPose();

        // 居中、缩放、旋转
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // Transforms reach vertices in reverse order: tilt, then yaw, then scale, then the move to
        // the block centre. With scale 1 and a 90° tilt, the handle tip (0, 0.29, 0) becomes
        // (-0.29, 0, 0) before the yaw turns it.
        poseStack.scale(scale, scale, scale);
        poseStack.mulPose(Axis.YP.rotationDegrees(rotationY));

        // 绕 Z 轴倾斜
        poseStack.mulPose(Axis.ZP.rotationDegrees(tiltDeg));

        // 方块图集上的实体剪裁缓冲（不剔除背面）
        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Both parts read this single matrix, taken after every transform, so handle and bowl move
        // as one rigid piece; with culling off, quad winding does not hide any face.
        Matrix4f matrix = poseStack.last().pose();

        // Both sprites are looked up again on every call rather than stored in fields.
        TextureAtlasSprite handleSprite = getSprite(HANDLE_TEXTURE);
        TextureAtlasSprite bowlSprite = getSprite(BOWL_TEXTURE);

        // 勺子尺寸参数
        float handleLength = 0.25F;
        // Half sizes, so the handle is 0.016 wide and 0.012 thick before scaling, and 0.25 long.
        float handleHalfW = 0.008F; // 柄宽 (X)
        float handleHalfT = 0.006F; // 柄厚 (Z)
        float bowlRadius = 0.035F;  // 勺碗碗口半径
        float bowlDepth = 0.015F;

        // 渲染木柄（位于勺碗上方）
        renderHandle(matrix, consumer, handleSprite, handleLength, handleHalfW, handleHalfT, light);

        // 渲染勺碗（近圆形，y=0）
        renderBowl(matrix, consumer, bowlSprite, bowlRadius, bowlDepth, light);

        // Must match the pushPose above; an extra or missing pop would shift every later render in
        // the caller.
        poseStack.popPose();
    }

    /**
     * 渲染木柄（长方体）：起点在勺碗上方，沿 +Y 方向延伸。
     */
    private static void renderHandle(Matrix4f matrix, VertexConsumer consumer,
            TextureAtlasSprite sprite, float length, float halfW, float halfT, int light) {
        // The handle runs from 0.04 to 0.29. The bowl's highest vertices sit at 0.002, leaving a
        // 0.038 gap. No -Y face is emitted, so the lower end is open.
        float y1 = 0.04F;          // 柄起点
        float y2 = y1 + length;    // 柄终点

        // 正面 (+Z)
        renderQuad(matrix, consumer, sprite,
                -halfW, y1, halfT, halfW, y1, halfT, halfW, y2, halfT, -halfW, y2, halfT,
                0, 0, 1, HANDLE_COLOR, light);
        // 背面 (-Z)
        renderQuad(matrix, consumer, sprite,
                halfW, y1, -halfT, -halfW, y1, -halfT, -halfW, y2, -halfT, halfW, y2, -halfT,
                0, 0, -1, HANDLE_DARK, light);
        // 左面 (-X)
        renderQuad(matrix, consumer, sprite,
                -halfW, y1, -halfT, -halfW, y1, halfT, -halfW, y2, halfT, -halfW, y2, -halfT,
                -1, 0, 0, HANDLE_DARK, light);
        // 右面 (+X)
        renderQuad(matrix, consumer, sprite,
                halfW, y1, halfT, halfW, y1, -halfT, halfW, y2, -halfT, halfW, y2, halfT,
                1, 0, 0, HANDLE_COLOR, light);
        // 顶面 (+Y)
        renderQuad(matrix, consumer, sprite,
                -halfW, y2, -halfT, -halfW, y2, halfT, halfW, y2, halfT, halfW, y2, -halfT,
                0, 1, 0, HANDLE_COLOR, light);
    }

    /**
     * 渲染勺碗：近圆形扁平盘，y 为上沿顶面，y - depth 为底部。
     * 圆形用 8 边形环逼近，顶面有内外圈。
     */
    private static void renderBowl(Matrix4f matrix, VertexConsumer consumer,
            TextureAtlasSprite sprite, float radius, float depth, int light) {
        // Spoon-local origin: the yaw and tilt in renderSpoon pivot around this rim plane at the
        // bowl's centre.
        float y = 0.0F; // 上沿顶面
        // With the default radius of 0.035, the inner ring is 0.00875 from the centre.
        float innerRadius = radius * 0.25F; // 内圈半径（汤底）
        // Each segment spans 45°, and the loop emits five quads per segment, 40 in all.
        int segments = 8; // 圆形边数

        // Every bowl vertex uses this one UV, so the texture is never stretched across the dish.
        float centerU = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2.0F;

        for (int i = 0; i < segments; i++) {
            // Angles come from i directly rather than by adding a step each time, so segment 7
            // ends at 2π and meets segment 0's start, closing the ring.
            float a1 = (float)(i * 2 * Math.PI / segments);
            float a2 = (float)((i + 1) * 2 * Math.PI / segments);

            // For i = 0, the outer edge runs from (0.035, 0) to about (0.0247, 0.0247).
            float ox1 = (float)Math.cos(a1) * radius;
            float oz1 = (float)Math.sin(a1) * radius;
            float ox2 = (float)Math.cos(a2) * radius;
            float oz2 = (float)Math.sin(a2) * radius;

            // Same angles at a quarter of the radius, so inner and outer corners lie on the same
            // spoke.
            float ix1 = (float)Math.cos(a1) * innerRadius;
            float iz1 = (float)Math.sin(a1) * innerRadius;
            float ix2 = (float)Math.cos(a2) * innerRadius;
            float iz2 = (float)Math.sin(a2) * innerRadius;

            // 底面扇形（从内圈到外圈，法线朝下）
            consumer.addVertex(matrix, ix1, y - depth, iz1).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(matrix, ix2, y - depth, iz2).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            // The outer edge sits at -0.0045 (depth × 0.3) while the inner ring is at -0.015, so
            // the underside slopes upward toward the rim. The outer side quads start at this
            // height, so the two surfaces share an edge.
            consumer.addVertex(matrix, ox2, y - depth * 0.3F, oz2).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(matrix, ox1, y - depth * 0.3F, oz1).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            // 底面中心（从圆心到内圈）
            consumer.addVertex(matrix, 0.0F, y - depth, 0.0F).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            // The buffer takes four vertices per face, so repeating the centre collapses this quad
            // into a triangle from the centre to the inner ring.
            consumer.addVertex(matrix, 0.0F, y - depth, 0.0F).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(matrix, ix2, y - depth, iz2).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);
            consumer.addVertex(matrix, ix1, y - depth, iz1).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, -1, 0);

            // 内侧顶面（汤底，法线朝上）
            consumer.addVertex(matrix, ix2, y + 0.001F, iz2).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            // The inner ring is lifted 0.001 and the outer ring 0.002 above the rim plane, so the
            // top is nearly flat with a slight rise toward the edge.
            consumer.addVertex(matrix, ix1, y + 0.001F, iz1).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ox1, y + 0.002F, oz1).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ox2, y + 0.002F, oz2).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            // 顶面中心（从圆心到内圈）
            consumer.addVertex(matrix, 0.0F, y + 0.001F, 0.0F).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            // Repeats the centre vertex, as on the underside, to make a triangle from the centre
            // to the inner ring.
            consumer.addVertex(matrix, 0.0F, y + 0.001F, 0.0F).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ix1, y + 0.001F, iz1).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            consumer.addVertex(matrix, ix2, y + 0.001F, iz2).setColor(BOWL_INNER[0],BOWL_INNER[1],BOWL_INNER[2],BOWL_INNER[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);

            // 外侧边（从上沿到底）
            consumer.addVertex(matrix, ox1, y + 0.002F, oz1).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ox1, 0, oz1);
            // Each normal is taken from its corner's XZ position, so it points outward from the
            // bowl's axis. Neighbouring segments share the direction at a shared corner, which
            // smooths shading across the eight sides.
            consumer.addVertex(matrix, ox2, y + 0.002F, oz2).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ox2, 0, oz2);
            consumer.addVertex(matrix, ox2, y - depth * 0.3F, oz2).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ox2, 0, oz2);
            consumer.addVertex(matrix, ox1, y - depth * 0.3F, oz1).setColor(BOWL_COLOR[0],BOWL_COLOR[1],BOWL_COLOR[2],BOWL_COLOR[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(ox1, 0, oz1);
        }
    }

    /**
     * 渲染一个四边形面。
     */
    private static void renderQuad(Matrix4f matrix, VertexConsumer consumer,
            TextureAtlasSprite sprite,
            float x1, float y1, float z1, float x2, float y2, float z2,
            float x3, float y3, float z3, float x4, float y4, float z4,
            float nx, float ny, float nz, int[] color, int light) {
        // Every face gets the full sprite bounds, whatever its size, so small faces show the whole
        // texture shrunk down.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        // The first two vertices take v1 and the last two take v0. renderHandle passes the y1 edge
        // first on each side face, so the sprite's bottom row lands at the handle's lower end.
        consumer.addVertex(matrix, x1, y1, z1).setColor(color[0],color[1],color[2],color[3]).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2).setColor(color[0],color[1],color[2],color[3]).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3).setColor(color[0],color[1],color[2],color[3]).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x4, y4, z4).setColor(color[0],color[1],color[2],color[3]).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(nx, ny, nz);
    }

    /**
     * Delegates to SpriteCache with no fallback of its own, so whatever that cache returns is used
     * directly for UV bounds.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
