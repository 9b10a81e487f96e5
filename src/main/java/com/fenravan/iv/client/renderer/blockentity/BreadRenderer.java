/*
 * Builds a small procedural bread-loaf mesh once and draws it from a cached mesh on every later
 * call. renderBread lazily runs four geometry helpers into a CachedMeshRenderer.VertexCapture: a
 * downward-facing oval disc, a widening oval wall, a half-ellipsoid dome and flat score quads.
 * Their vertices are stored in the static cachedMesh and reused until clearCache sets it back to
 * null. The helpers work in model-local units under an identity matrix. Block placement and scale
 * come from the caller's PoseStack only when the cached mesh is drawn, so one cached mesh serves
 * every scale and position.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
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
 * Рендерер булочки (Bread) — процедурная модель без GeckoLib.
 * 
 * Меш строится один раз, кэшируется в static поле и затем
 * выводится через CachedMeshRenderer.
 */
public class BreadRenderer {

    // ===== Настройка текстур и материалов =====
    private static final ResourceLocation CRUST_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/oak_planks");
    private static final ResourceLocation CRUMB_TEXTURE =
            ResourceLocation.withDefaultNamespace("block/sand");

    // ===== Кэш для оптимизации =====
    private static CachedMeshRenderer.PrecomputedMesh cachedMesh = null;

    /**
     * Очистить кэш (вызывать при перезагрузке ресурсов).
     */
    public static void clearCache() {
        // After this, the next renderBread call rebuilds the mesh and looks up the sprite again,
        // so sprite UVs captured before the reset are not reused.
        cachedMesh = null;
    }

    /**
     * Основной метод рендеринга булочки.
     * 
     * МОДЕЛЬ:
     * - Овальное основание
     * - Боковая стенка, расширяющаяся кверху
     * - Верхушка = выпуклая дуга (полуэллипсоид)
     * - Надрезы на верхушке
     */
    public static void renderBread(
        PoseStack poseStack,
        MultiBufferSource bufferSource,
        int packedLight,
        float scale) {

        // Paired with popPose at the end so the translate and scale below do not leak into the
        // caller's later rendering.
        poseStack.pushPose();

        // Позиция и размер (центрировано)
        poseStack.translate(0.5F, 0.0F, 0.5F); // центр блока
        // Scaling the pose instead of the geometry keeps the cached mesh independent of scale;
        // with scale 2 the 0.40 loaf length draws as 0.80 of a block.
        poseStack.scale(scale, scale, scale);

        // The mesh is built only when the cache is empty: on the first call, or on the first call
        // after clearCache.
        if (cachedMesh == null) {

            // [ Шаг 1: Создаём PoseStack для построения меша ]
            PoseStack buildPs = new PoseStack();
            // The capture is passed to every helper as their VertexConsumer, so all four shapes
            // land in one mesh in the order they are emitted.
            CachedMeshRenderer.VertexCapture cap =
                    new CachedMeshRenderer.VertexCapture();
            // A fresh PoseStack starts with an identity pose, so captured coordinates stay
            // model-local; the block-centre translate and the scale above apply only at draw time.
            Matrix4f matrix = buildPs.last().pose();

            // [ Шаг 2: Параметры булочки ]
            float length = 0.40F;      // длина вдоль X (как эллипс)
            float width = 0.18F;       // ширина вдоль Z
            float height = 0.12F;      // высота дуги
            // flatHeight is both the wall's top Y and the dome's base Y, and the wall's top radii
            // (length, width) equal the dome's equator radii, so the two meet at y = 0.03.
            // Changing one side without the other would open a gap. height is passed to the dome
            // as its absolute top Y, so the apex is at 0.12 and the dome itself is 0.09 tall.
            float flatHeight = 0.03F;  // высота плоского основания

            // [ Шаг 3: Получаем спрайт (для маппинга текстур) ]
            TextureAtlasSprite crustSprite = getSprite(CRUST_TEXTURE);

            // [ Шаг 4: Основание (плоский эллипс) ]
            int[] crustColor = {180, 130, 70, 255}; // R, G, B, A
            // As written, crustColor tints the base disc and the side wall, while bottomColor
            // tints the dome.
            int[] bottomColor = {160, 110, 55, 255};
            // The base sits at y = 0 with radii 0.36 × 0.162 and faceUp false, so it faces
            // downward. Every helper here receives light 0; packedLight reaches only the cached
            // mesh's render call.
            renderOvalDisc(matrix, cap, crustSprite, 0.0F, length * 0.9F, 
                          width * 0.9F, 12, 0, false, crustColor);

            // [ Шаг 5: Боковая стенка (цилиндр-образный) ]
            renderOvalCylinder(matrix, cap, crustSprite,
                              length * 0.9F, width * 0.9F,  // низ
                              length, width,                 // верх (расширяется)
                              0.0F, flatHeight, 16, 0, crustColor);

            // [ Шаг 6: Верхняя крышка (дуга) ]
            renderBreadDome(matrix, cap, crustSprite,
                           length, width, flatHeight, height, 16, 6, 0, bottomColor);

            // [ Шаг 7: Дополнительные надрезы ]
            renderScoreMarks(matrix, cap, crustSprite,
                            length * 0.6F, flatHeight + height * 0.8F, 3, 0);

            // [ Шаг 8: Сборка меша в кэш ]
            cachedMesh = cap.buildMesh();
        }

        // [ Шаг 9: Рендерим кэш ]
        VertexConsumer consumer = bufferSource.getBuffer(
                net.minecraft.client.renderer.RenderType.entityCutoutNoCull(
                        InventoryMenu.BLOCK_ATLAS));
        // The consumer comes from the block atlas, the same atlas the sprite UVs were taken from.
        // The current poseStack (block centre, then scale) and packedLight are handed to the
        // cached mesh here.
        cachedMesh.render(poseStack, consumer, packedLight);

        // Restores the pose pushed at the start of the method.
        poseStack.popPose();
    }

    // ========================================
    // ===== Вспомогательные функции ============
    // ========================================

    /**
     * Рендеринг плоского ОВАЛА (диск).
     * Используется для основания.
     */
    private static void renderOvalDisc(
        Matrix4f matrix,
        VertexConsumer consumer,
        TextureAtlasSprite sprite,
        float y,
        float radiusX,
        float radiusZ,
        int segments,
        int light,
        boolean faceUp,
        int[] color) {

        // UV мапинг: используем центр спрайта
        float centerU = (sprite.getU0() + sprite.getU1()) / 2.0F;
        // The fan's centre vertex samples the middle of the sprite, which matches the per-rim
        // formula below evaluated at x = z = 0.
        float centerV = (sprite.getV0() + sprite.getV1()) / 2.0F;
        // The normal is straight up or straight down depending on faceUp, shared by every vertex
        // of the disc.
        float normal = faceUp ? 1.0F : -1.0F;

        // Each iteration emits one wedge of the fan; with 12 segments each wedge spans 30 degrees,
        // and the last one ends at 2π, closing the ring.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);

            // Две точки на окружности
            float x1 = (float) Math.cos(angle1) * radiusX;
            float z1 = (float) Math.sin(angle1) * radiusZ;
            float x2 = (float) Math.cos(angle2) * radiusX;
            float z2 = (float) Math.sin(angle2) * radiusZ;

            // UV по координатам относительно центра
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5F + x1 / radiusX * 0.5F);
            // x / radiusX is just the cosine, so the rim maps to the sprite's inscribed ellipse;
            // at angle 0, u = U1 and v is mid-height. A zero radius would make this divide by
            // zero.
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5F + z1 / radiusZ * 0.5F);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5F + x2 / radiusX * 0.5F);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5F + z2 / radiusZ * 0.5F);

            // Вершины треугольника
            if (faceUp) {
                // The vertex order is centre, rim1, rim2, and the fourth vertex repeats rim2, so
                // each four-vertex group holds one triangle.
                consumer.addVertex(matrix, 0.0F, y, 0.0F)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);

                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);

                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);

                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);
            } else {
                // Обратный порядок вершин для нижней грани
                consumer.addVertex(matrix, 0.0F, y, 0.0F)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(centerU, centerV)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);

                // The order becomes centre, rim2, rim1, with rim1 repeated, reversing the winding
                // for the downward-facing side.
                consumer.addVertex(matrix, x2, y, z2)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(u2, v2)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);

                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);

                consumer.addVertex(matrix, x1, y, z1)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(u1, v1)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(0.0F, normal, 0.0F);
            }
        }
    }

    /**
     * Цилиндр с разными радиусами верха/низа (боковая стенка).
     * Используется для плавного расширения булки от основания к верху.
     */
    private static void renderOvalCylinder(
        Matrix4f matrix,
        VertexConsumer consumer,
        TextureAtlasSprite sprite,
        float bottomRadiusX,
        float bottomRadiusZ,
        float topRadiusX,
        float topRadiusZ,
        float bottomY,
        float topY,
        int segments,
        int light,
        int[] color) {

        // The sprite's full U range wraps once around the wall, with V running from v1 at the
        // bottom edge to v0 at the top edge.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // Segments use the same angle split as the disc, so with 16 segments each side quad spans
        // 22.5 degrees.
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);

            // Направления на окружности
            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            // Низ
            float bx1 = cos1 * bottomRadiusX;
            // The bottom ring is an ellipse with the bottom radii, 0.36 × 0.162 for the loaf.
            float bz1 = sin1 * bottomRadiusZ;
            float bx2 = cos2 * bottomRadiusX;
            float bz2 = sin2 * bottomRadiusZ;

            // Верх (расширен)
            float tx1 = cos1 * topRadiusX;
            // The top ring uses the same angles with the larger top radii, 0.40 × 0.18, so each
            // quad leans outward going up.
            float tz1 = sin1 * topRadiusZ;
            float tx2 = cos2 * topRadiusX;
            float tz2 = sin2 * topRadiusZ;

            // Нормали вдоль радиуса
            float nx1 = cos1 / bottomRadiusX;
            // Dividing cos and sin by the radii gives the ellipse's outward gradient, which is
            // then normalised. At angle 0 this yields (1, 0) and at 90 degrees (0, 1). Only the
            // bottom radii are used, and the normal has no Y part.
            float nz1 = sin1 / bottomRadiusZ;
            float len1 = (float) Math.sqrt(nx1 * nx1 + nz1 * nz1);
            nx1 /= len1;
            nz1 /= len1;

            float nx2 = cos2 / bottomRadiusX;
            float nz2 = sin2 / bottomRadiusZ;
            float len2 = (float) Math.sqrt(nx2 * nx2 + nz2 * nz2);
            nx2 /= len2;
            nz2 /= len2;

            // UV по углу
            float uSeg = u0 + (u1 - u0) * i / segments;
            // Segment i covers the fraction i/segments to (i+1)/segments of the sprite width; for
            // i = 15 of 16 that is 15/16 to 1.
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;

            // Боковой четырёхугольник
            consumer.addVertex(matrix, bx1, bottomY, bz1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSeg, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx1, 0.0F, nz1);

            // The quad runs bottom1, bottom2, top2, top1, a consistent winding around each side
            // face.
            consumer.addVertex(matrix, bx2, bottomY, bz2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSegNext, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx2, 0.0F, nz2);

            consumer.addVertex(matrix, tx2, topY, tz2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSegNext, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx2, 0.0F, nz2);

            consumer.addVertex(matrix, tx1, topY, tz1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSeg, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(nx1, 0.0F, nz1);
        }
    }

    /**
     * Верхняя дуга (полу-эллипсоид).
     * Генерируется кольцами четырёхугольников от основания к вершине.
     */
    private static void renderBreadDome(
        Matrix4f matrix,
        VertexConsumer consumer,
        TextureAtlasSprite sprite,
        float radiusX,
        float radiusZ,
        float baseY,
        float topY,
        int hSegments,  // горизонтальных сегментов
        int vSegments,  // вертикальных сегментов
        int light,
        int[] color) {

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        // For the loaf, baseY 0.03 and topY 0.12 give a dome height of 0.09.
        float domeHeight = topY - baseY;

        // Рендерим дугу слоями от нижних до верхних
        for (int j = 0; j < vSegments; j++) {
            // Полярный угол: от 0 (экватор) до π/2 (полюс)
            float phi1 = (float) (j * Math.PI / 2 / vSegments);
            // Six rings split 0 to π/2 into 15-degree steps; ring j spans j·15 to (j+1)·15
            // degrees.
            float phi2 = (float) ((j + 1) * Math.PI / 2 / vSegments);

            // Высоты на этих уровнях
            float y1 = baseY + (float) Math.sin(phi1) * domeHeight;
            // Height follows the sine of the ring angle, so the rings crowd together near the
            // apex: the first ring rises about 0.023 and the last about 0.003.
            float y2 = baseY + (float) Math.sin(phi2) * domeHeight;

            // Радиус уменьшается к полюсу
            float r1Factor = (float) Math.cos(phi1);
            // The radius scale is the cosine, so it is 1 at the equator, where it matches the
            // wall's top ring, and 0 at the apex.
            float r2Factor = (float) Math.cos(phi2);

            // Each ring is split into hSegments quads around the vertical axis, with the same
            // angles as the wall so the seams line up.
            for (int i = 0; i < hSegments; i++) {
                float theta1 = (float) (i * 2 * Math.PI / hSegments);
                float theta2 = (float) ((i + 1) * 2 * Math.PI / hSegments);

                // Углы
                float cos1 = (float) Math.cos(theta1);
                float sin1 = (float) Math.sin(theta1);
                float cos2 = (float) Math.cos(theta2);
                float sin2 = (float) Math.sin(theta2);

                // 4 точки четырёхугольника
                float x1a = cos1 * radiusX * r1Factor;
                // The "a" and "b" corners are the two ends of the segment's arc; suffix 1 is the
                // lower ring and suffix 2 the upper ring.
                float z1a = sin1 * radiusZ * r1Factor;
                float x1b = cos2 * radiusX * r1Factor;
                float z1b = sin2 * radiusZ * r1Factor;
                float x2a = cos1 * radiusX * r2Factor;
                float z2a = sin1 * radiusZ * r2Factor;
                float x2b = cos2 * radiusX * r2Factor;
                float z2b = sin2 * radiusZ * r2Factor;

                // Нормаль к дуге
                float ny = (float) Math.sin((phi1 + phi2) / 2.0F);
                // The normal uses the spherical direction at the ring's middle angle and ignores
                // the X/Z radii, so every vertex of one ring shares the same ny.
                float nr = (float) Math.cos((phi1 + phi2) / 2.0F);

                // UV
                float uSeg = u0 + (u1 - u0) * i / hSegments;
                float uSegNext = u0 + (u1 - u0) * (i + 1) / hSegments;
                // V advances one row per ring, so the sprite's full height spans the dome from the
                // equator up to the apex.
                float vRow = v0 + (v1 - v0) * j / vSegments;
                float vRowNext = v0 + (v1 - v0) * (j + 1) / vSegments;

                // Четырёхугольник
                consumer.addVertex(matrix, x1a, y1, z1a)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(uSeg, vRow)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos1 * nr, ny, sin1 * nr);

                consumer.addVertex(matrix, x1b, y1, z1b)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(uSegNext, vRow)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos2 * nr, ny, sin2 * nr);

                // In the top ring r2Factor is cos(π/2) ≈ 0, so x2b and x2a both fall at the apex
                // and these quads narrow into triangles meeting at (0, 0.12, 0).
                consumer.addVertex(matrix, x2b, y2, z2b)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(uSegNext, vRowNext)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos2 * nr, ny, sin2 * nr);

                consumer.addVertex(matrix, x2a, y2, z2a)
                        .setColor(color[0], color[1], color[2], color[3])
                        .setUv(uSeg, vRowNext)
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(light)
                        .setNormal(cos1 * nr, ny, sin1 * nr);
            }
        }
    }

    /**
     * Надрезы (тёмные наклонные полоски на верхушке).
     */
    private static void renderScoreMarks(
        Matrix4f matrix,
        VertexConsumer consumer,
        TextureAtlasSprite sprite,
        float length,
        float y,
        int numMarks,
        int light) {

        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        float midU = (u0 + u1) / 2.0F;
        // Every score-mark vertex samples the sprite's centre point, so the marks show one texel
        // tinted by scoreColor rather than a stretched texture.
        float midV = (v0 + v1) / 2.0F;

        // Тёмно-коричневый цвет
        int[] scoreColor = {120, 80, 40, 255};
        // Marks are 0.08 long in X and 0.03 wide in Z, centred on z = 0.
        float markWidth = 0.015F;
        float markLength = 0.08F;
        // For the loaf, length is 0.24 and there are 3 marks, so the spacing is 0.06. With
        // numMarks 0 the loop emits nothing.
        float spacing = length / (numMarks + 1);

        for (int i = 0; i < numMarks; i++) {
            // The centres fall at -0.12 + 0.06·(i+1), that is -0.06, 0 and 0.06, so each 0.08-long
            // mark reaches past its neighbour's centre by 0.02.
            float xPos = -length / 2.0F + spacing * (i + 1);
            float x1 = xPos - markLength / 2;
            float x2 = xPos + markLength / 2;
            float z1 = -markWidth;
            float z2 = markWidth;
            // The x2 edge is raised by tilt, so each mark slopes upward toward +X. For the loaf, y
            // = 0.03 + 0.12·0.8 = 0.126 and the high edge sits at 0.146.
            float tilt = 0.02F;

            // Простой четырёхугольник для надреза
            consumer.addVertex(matrix, x1, y, z1)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], scoreColor[3])
                    .setUv(midU, midV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);

            // The corners go x1/z1, x2/z1, x2/z2, x1/z2, forming one quad with an upward normal.
            consumer.addVertex(matrix, x2, y + tilt, z1)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], scoreColor[3])
                    .setUv(midU, midV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);

            consumer.addVertex(matrix, x2, y + tilt, z2)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], scoreColor[3])
                    .setUv(midU, midV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);

            consumer.addVertex(matrix, x1, y, z2)
                    .setColor(scoreColor[0], scoreColor[1], scoreColor[2], scoreColor[3])
                    .setUv(midU, midV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0.0F, 1.0F, 0.0F);
        }
    }

    // ========================================
    // ===== Вспомогательные утилиты ===========
    // ========================================

    /**
     * Получить спрайт из кэша.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation texture) {
        // Sprite lookup is delegated to SpriteCache. It is called only while the mesh is being
        // built, so a changed sprite takes effect only after clearCache.
        return com.fenravan.iv.client.renderer.SpriteCache.get(texture);
    }
}
