/*
 * Builds and draws two salami models, a whole log and a row of up to five thin slices, from
 * coloured, textured vertices whose UVs come from block-atlas sprites. Each public render method
 * builds its geometry once into a static precomputed mesh by passing a vertex capture through the
 * private shape helpers with an identity pose. It then replays that mesh on every call through the
 * caller's pose stack, moved to the block's horizontal centre and scaled. The slice mesh is also
 * rebuilt when the requested slice count changes, and clearCache drops both meshes so the next
 * call rebuilds them. Fixed random seeds make every rebuild produce the same speck and slice
 * layout.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Dedicated renderer for sliced salami - creates a 3D salami log shape.
 *
 * Shape: Horizontal cylinder (salami log) with circular end caps.
 * Textures: Uses red_wool for meat, red_terracotta for casing.
 */
public class SalamiRenderer {

    // Salami-appropriate textures (cached sprites)
    private static final ResourceLocation SALAMI_SKIN_TEXTURE = ResourceLocation.withDefaultNamespace("block/red_terracotta");
    private static final ResourceLocation SALAMI_MEAT_TEXTURE = ResourceLocation.withDefaultNamespace("block/red_wool");

    // Cached geometry to avoid recomputing vertices every frame
    private static CachedMeshRenderer.PrecomputedMesh cachedWhole;
    /**
     * Null until the first slice render and again after clearCache; it holds the slices with their
     * per-slice offsets and rotations already applied to the vertex positions.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedSlices;
    /**
     * Records the numSlices argument the slice mesh was built for, unclamped, so asking for 7
     * slices after 6 rebuilds a mesh that again holds only five slices; it starts at -1 and
     * clearCache leaves it alone, since a null mesh already forces a rebuild.
     */
    private static int cachedSlicesCount = -1;

    /**
     * Clears cached meshes.
     */
    public static void clearCache() {
        // Sprite UVs are computed during building and stored in the meshes, so dropping the meshes
        // is what lets a later call pick up new atlas coordinates; the next render of each kind
        // rebuilds from scratch.
        cachedWhole = null;
        cachedSlices = null;
    }

    /**
     * Renders a complete salami log (horizontal cylinder).
     * @param poseStack The pose stack for transforms
     * @param bufferSource The buffer source for rendering
     * @param packedLight Light value
     * @param scale Salami size scale
     */
    public static void renderWholeSalami(PoseStack poseStack, MultiBufferSource bufferSource,
                                          int packedLight, float scale) {
        // Translating before scaling puts the model origin at the block's horizontal centre at y =
        // 0, and the scale then acts about that point; the matching popPose leaves the caller's
        // stack as it was.
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.scale(scale, scale, scale);

        // Build geometry once; reuse thereafter
        if (cachedWhole == null) {
            // A fresh stack gives an identity matrix, so the captured vertices sit in the model's
            // own space and the caller's transforms are applied only when the mesh is replayed.
            PoseStack buildPs = new PoseStack();
            CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
            Matrix4f m = buildPs.last().pose();

            float radius = 0.08F;       // Salami log radius
            float length = 0.30F;       // Salami log length
            // With length 0.30 the log runs from x = -0.15 to x = 0.15, centred on the origin, and
            // its axis lies at y = 0, so before scaling it extends 0.08 above and below that line.
            float halfLength = length / 2.0F;

            // Twelve segments step the circle in 30-degree increments for both the casing and the
            // end caps, so the cap rims meet the casing edges at the same points.
            int segments = 12;

            TextureAtlasSprite skinSprite = getSprite(SALAMI_SKIN_TEXTURE);
            TextureAtlasSprite meatSprite = getSprite(SALAMI_MEAT_TEXTURE);

            // RGBA tint multiplied over the casing texture.
            int[] skinColor = {140, 60, 50, 255};

            // Light 0 is written into the captured vertices; the real packedLight is only supplied
            // when the cached mesh is rendered.
            renderHorizontalCylinder(m, cap, skinSprite, radius, -halfLength, halfLength, segments, 0, skinColor);
            // The cap at x = -0.15 faces -X and the one at x = +0.15 faces +X; their distinct
            // fixed seeds give each end its own speck pattern, identical on every rebuild.
            renderSalamiEndCap(m, cap, meatSprite, radius, -halfLength, segments, 0, false, 123);
            renderSalamiEndCap(m, cap, meatSprite, radius, halfLength, segments, 0, true, 456);

            cachedWhole = cap.buildMesh();
        }

        // Use BLOCK_ATLAS to match where sprites came from
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // Replays the stored vertices through the current pose, which at this point includes the
        // block-centre translation and the scale.
        cachedWhole.render(poseStack, consumer, packedLight);

        poseStack.popPose();
    }

    /**
     * Renders salami slices - thin disc slices arranged in a stack/fan.
     * @param poseStack The pose stack for transforms
     * @param bufferSource The buffer source for rendering
     * @param packedLight Light value
     * @param numSlices Number of slices to display
     * @param scale Overall scale
     */
    public static void renderSalamiSlices(PoseStack poseStack, MultiBufferSource bufferSource,
                                           int packedLight, int numSlices, float scale) {
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.0F, 0.5F);
        poseStack.scale(scale, scale, scale);

        if (cachedSlices == null || cachedSlicesCount != numSlices) {
            PoseStack buildPs = new PoseStack();
            CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();

            float sliceRadius = 0.06F;     // Radius of each slice
            float sliceThickness = 0.015F; // Very thin slices

            int segments = 10;

            TextureAtlasSprite meatSprite = getSprite(SALAMI_MEAT_TEXTURE);
            TextureAtlasSprite skinSprite = getSprite(SALAMI_SKIN_TEXTURE);

            // Seeded so every rebuild lays the slices out identically; each slice draws exactly
            // two floats, so slice i gets the same jitter no matter how many slices are requested.
            Random rand = new Random(789);
            float startX = -0.10F;

            // The mesh is rebuilt whenever numSlices differs from the count it was last built
            // with. At most 5 slices are built, and zero or a negative count gives an
            // empty mesh that still gets cached.
            for (int i = 0; i < Math.min(numSlices, 5); i++) {
                // Slices step 0.045 along X from -0.10, so five slices sit at x = -0.10, -0.055,
                // -0.01, 0.035 and 0.08, and each is raised 0.002 above the previous one, from
                // 0.005 up to 0.013.
                float xPos = startX + i * 0.045F;
                float yPos = 0.005F + i * 0.002F;
                // Z jitter falls in [-0.01, 0.01) and the yaw in [-7.5, 7.5) degrees.
                float zPos = (rand.nextFloat() * 0.02F) - 0.01F;
                float rotation = (rand.nextFloat() * 15.0F) - 7.5F;

                // Pushing and popping for each slice keeps one slice's translation and rotation
                // from piling onto the next.
                buildPs.pushPose();
                buildPs.translate(xPos, yPos, zPos);
                buildPs.mulPose(Axis.YP.rotationDegrees(rotation));

                Matrix4f sliceMatrix = buildPs.last().pose();
                // Slice i passes seed i * 100, so slice 1 uses seeds 100, 101 and 102 for its
                // bottom face, top face and specks.
                renderSingleSlice(sliceMatrix, cap, meatSprite, skinSprite, sliceRadius, sliceThickness, segments, 0, i * 100);

                buildPs.popPose();
            }

            cachedSlices = cap.buildMesh();
            cachedSlicesCount = numSlices;
        }

        // Use BLOCK_ATLAS to match where sprites came from
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        cachedSlices.render(poseStack, consumer, packedLight);

        poseStack.popPose();
    }

    /**
     * Renders a single thin disc slice - top, bottom, and edge.
     */
    private static void renderSingleSlice(Matrix4f matrix, VertexConsumer consumer,
                                           TextureAtlasSprite meatSprite, TextureAtlasSprite skinSprite,
                                           float radius, float thickness, int segments, int light, int seed) {
        // Colors
        int[] meatColor = {180, 80, 70, 255};
        // The rim uses this darker casing tint while both faces use the meat tint; the specks go
        // at thickness + 0.001 = 0.016, just above the top face at 0.015 so they are not coplanar
        // with it, and within radius * 0.8 = 0.048 of the centre.
        int[] skinColor = {140, 60, 50, 255};

        // Bottom face
        renderSalamiDisc(matrix, consumer, meatSprite, 0.0F, radius, segments, light, false, meatColor, seed);
        // Top face
        renderSalamiDisc(matrix, consumer, meatSprite, thickness, radius, segments, light, true, meatColor, seed + 1);
        // Edge
        renderSliceEdge(matrix, consumer, skinSprite, radius, 0.0F, thickness, segments, light, skinColor);
        // Fat specks
        renderFatSpecks(matrix, consumer, meatSprite, thickness + 0.001F, radius * 0.8F, light, seed + 2);
    }

    /**
     * Renders a horizontal cylinder (salami log) along the X axis.
     */
    private static void renderHorizontalCylinder(Matrix4f matrix, VertexConsumer consumer,
                                                  TextureAtlasSprite sprite, float radius,
                                                  float x1, float x2, int segments, int light, int[] color) {
        // The full sprite width wraps once around the circumference, and the full sprite height
        // runs along the log.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        for (int i = 0; i < segments; i++) {
            // Segment i spans angles 2*pi*i/segments to 2*pi*(i+1)/segments; with 12 segments that
            // is 30 degrees each, and the last one ends at 2*pi so the circle closes.
            float angle1 = (float) (2 * Math.PI * i / segments);
            float angle2 = (float) (2 * Math.PI * (i + 1) / segments);

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            // The circle lies in the Y-Z plane because the log's axis is X; angle 0 is the top
            // point, with y = radius and z = 0.
            float y1 = cos1 * radius;
            float z1 = sin1 * radius;
            float y2 = cos2 * radius;
            float z2 = sin2 * radius;

            // U advances one segment-width per step; for segment 3 of 12 it runs from a quarter to
            // a third of the way across the sprite.
            float uSeg = u0 + (u1 - u0) * i / segments;
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;

            // Side face quad (facing outward)
            consumer.addVertex(matrix, x1, y1, z1).setColor(color[0], color[1], color[2], color[3]).setUv(uSeg, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, cos1, sin1);
            // The normal (0, cos, sin) is the unit radial direction at each edge, so shading
            // changes smoothly around the log; the first two vertices run along x at angle1 and
            // the last two return at angle2.
            consumer.addVertex(matrix, x2, y1, z1).setColor(color[0], color[1], color[2], color[3]).setUv(uSeg, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, cos1, sin1);
            consumer.addVertex(matrix, x2, y2, z2).setColor(color[0], color[1], color[2], color[3]).setUv(uSegNext, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, cos2, sin2);
            consumer.addVertex(matrix, x1, y2, z2).setColor(color[0], color[1], color[2], color[3]).setUv(uSegNext, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, cos2, sin2);
        }
    }

    /**
     * Renders a circular end cap for the salami log.
     * Uses a fan of triangles from center to edge for solid appearance.
     */
    private static void renderSalamiEndCap(Matrix4f matrix, VertexConsumer consumer,
                                            TextureAtlasSprite sprite, float radius,
                                            float x, int segments, int light, boolean facingPositive, int seed) {
        // The fan's centre vertex samples the middle of the sprite, consistent with the rim
        // mapping below, where the radius spans half the sprite.
        float centerU = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2.0F;
        float normalX = facingPositive ? 1.0F : -1.0F;

        int[] meatColor = {180, 80, 70, 255};

        // Render from center outward (fan) - SOLID face
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (2 * Math.PI * i / segments);
            float angle2 = (float) (2 * Math.PI * (i + 1) / segments);

            float y1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float y2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            // Each rim point maps linearly into the sprite: y/radius equals cos(angle), so u = U0
            // + (U1 - U0) * (0.5 + 0.5 cos), which gives U1 at angle 0 and U0 at 180 degrees; v
            // follows sin in the same way.
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + y1 / radius * 0.5f);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + y2 / radius * 0.5f);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z2 / radius * 0.5f);

            // Each triangle is written as a four-vertex quad whose last vertex repeats the third,
            // so it draws as a triangle in a quad-based buffer; the two branches list the rim
            // points in opposite orders to match their opposite normals.
            if (facingPositive) {
                // center -> pt1 -> pt2
                consumer.addVertex(matrix, x, 0, 0).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x, y1, z1).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x, y2, z2).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x, y2, z2).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
            } else {
                // Reversed winding for the negative-facing cap
                consumer.addVertex(matrix, x, 0, 0).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x, y2, z2).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x, y1, z1).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x, y1, z1).setColor(meatColor[0], meatColor[1], meatColor[2], meatColor[3]).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
            }
        }

        // Randomized fat specks
        Random rand = new Random(seed);
        // nextInt(3) returns 0 to 2, so each cap gets 4 to 6 specks.
        int numSpecks = 4 + rand.nextInt(3);
        // Specks sit 0.002 outside the cap along its normal, so they are not coplanar with the cap
        // surface.
        float speckOffset = facingPositive ? 0.002F : -0.002F;

        for (int i = 0; i < numSpecks; i++) {
            float angle = rand.nextFloat() * (float)(2 * Math.PI);
            // Centres fall within 0.7 of the radius, which is 0.056 for the log, and sizes run
            // from 0.008 to 0.016, so the farthest speck corner, at 0.056 + 0.016 = 0.072, stays
            // inside the 0.08 cap.
            float dist = rand.nextFloat() * radius * 0.7F;
            float speckY = (float) Math.cos(angle) * dist;
            float speckZ = (float) Math.sin(angle) * dist;
            float speckSize = 0.008F + rand.nextFloat() * 0.008F;

            // Four segments make each speck a diamond whose corners lie speckSize from its centre
            // along plus and minus Y and Z.
            int speckSegments = 4;
            for (int j = 0; j < speckSegments; j++) {
                float a1 = (float)(j * 2 * Math.PI / speckSegments);
                float a2 = (float)((j + 1) * 2 * Math.PI / speckSegments);

                float sy1 = speckY + (float) Math.cos(a1) * speckSize;
                float sz1 = speckZ + (float) Math.sin(a1) * speckSize;
                float sy2 = speckY + (float) Math.cos(a2) * speckSize;
                float sz2 = speckZ + (float) Math.sin(a2) * speckSize;

                // Small white/cream fan, slightly offset from the cap
                consumer.addVertex(matrix, x + speckOffset, speckY, speckZ).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                // Every speck vertex samples the sprite centre, so the speck shows that texel
                // tinted by the near-white vertex colour, and it is written as the same
                // repeated-vertex quad as the cap fan.
                consumer.addVertex(matrix, x + speckOffset, sy1, sz1).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x + speckOffset, sy2, sz2).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
                consumer.addVertex(matrix, x + speckOffset, sy2, sz2).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(normalX, 0, 0);
            }
        }
    }

    /**
     * Renders a horizontal disc (top or bottom of slice).
     */
    private static void renderSalamiDisc(Matrix4f matrix, VertexConsumer consumer,
                                          TextureAtlasSprite sprite, float y, float radius,
                                          int segments, int light, boolean faceUp, int[] color, int seed) {
        float centerU = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2.0F;
        // The disc lies in the plane at height y, with normal +Y for the top face and -Y for the
        // bottom.
        float normal = faceUp ? 1.0F : -1.0F;

        // Central fan
        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(2 * Math.PI * i / segments);
            float angle2 = (float)(2 * Math.PI * (i + 1) / segments);

            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;

            // Same radial mapping as the end caps, but taken from x and z because this disc lies
            // in the X-Z plane.
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x1 / radius * 0.5f);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x2 / radius * 0.5f);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z2 / radius * 0.5f);

            // SOLID disc; winding reversed for the downward face
            if (faceUp) {
                // As with the caps, the fourth vertex repeats the third so each quad collapses to
                // one fan triangle.
                consumer.addVertex(matrix, 0, y, 0).setColor(color[0], color[1], color[2], color[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(color[0], color[1], color[2], color[3]).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(color[0], color[1], color[2], color[3]).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(color[0], color[1], color[2], color[3]).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            } else {
                // Reversed for bottom face
                consumer.addVertex(matrix, 0, y, 0).setColor(color[0], color[1], color[2], color[3]).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2).setColor(color[0], color[1], color[2], color[3]).setUv(u2, v2).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(color[0], color[1], color[2], color[3]).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1).setColor(color[0], color[1], color[2], color[3]).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, normal, 0);
            }
        }
    }

    /**
     * Renders the edge/rim of a salami slice with proper texturing.
     */
    private static void renderSliceEdge(Matrix4f matrix, VertexConsumer consumer,
                                         TextureAtlasSprite sprite, float radius,
                                         float bottomY, float topY, int segments, int light, int[] color) {
        // As on the log casing, U wraps around the circumference; V runs from v1 at the bottom
        // edge to v0 at the top, so the sprite stands upright on the rim.
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();

        for (int i = 0; i < segments; i++) {
            float angle1 = (float)(2 * Math.PI * i / segments);
            float angle2 = (float)(2 * Math.PI * (i + 1) / segments);

            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);

            float x1 = cos1 * radius;
            float z1 = sin1 * radius;
            float x2 = cos2 * radius;
            float z2 = sin2 * radius;

            float uSeg = u0 + (u1 - u0) * i / segments;
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;

            // Outward-facing quad
            consumer.addVertex(matrix, x1, bottomY, z1).setColor(color[0], color[1], color[2], color[3]).setUv(uSeg, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
            // Vertices go bottom pt1, bottom pt2, top pt2, top pt1, and each carries the radial
            // normal of its own angle in the X-Z plane.
            consumer.addVertex(matrix, x2, bottomY, z2).setColor(color[0], color[1], color[2], color[3]).setUv(uSegNext, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x2, topY, z2).setColor(color[0], color[1], color[2], color[3]).setUv(uSegNext, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos2, 0, sin2);
            consumer.addVertex(matrix, x1, topY, z1).setColor(color[0], color[1], color[2], color[3]).setUv(uSeg, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(cos1, 0, sin1);
        }
    }

    /**
     * Renders randomized fat specks on a slice surface.
     */
    private static void renderFatSpecks(Matrix4f matrix, VertexConsumer consumer,
                                         TextureAtlasSprite sprite, float y, float maxRadius,
                                         int light, int seed) {
        // A fresh Random for each call with the given seed makes the speck pattern for that seed
        // identical every time the mesh is built.
        Random rand = new Random(seed);
        float centerU = (sprite.getU0() + sprite.getU1()) / 2.0F;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2.0F;

        int numSpecks = 3 + rand.nextInt(3); // 3-5 specks

        for (int i = 0; i < numSpecks; i++) {
            float angle = rand.nextFloat() * (float)(2 * Math.PI);
            // Speck centres fall within maxRadius, which is 0.048 on a slice, and sizes run from
            // 0.005 to 0.01 from centre to corner, so the farthest corner is at most 0.058, inside
            // the 0.06 slice.
            float dist = rand.nextFloat() * maxRadius;
            float speckX = (float) Math.cos(angle) * dist;
            float speckZ = (float) Math.sin(angle) * dist;
            float speckSize = 0.005F + rand.nextFloat() * 0.005F;

            int speckSegments = 4;
            for (int j = 0; j < speckSegments; j++) {
                float a1 = (float)(j * 2 * Math.PI / speckSegments);
                float a2 = (float)((j + 1) * 2 * Math.PI / speckSegments);

                float sx1 = speckX + (float) Math.cos(a1) * speckSize;
                float sz1 = speckZ + (float) Math.sin(a1) * speckSize;
                float sx2 = speckX + (float) Math.cos(a2) * speckSize;
                float sz2 = speckZ + (float) Math.sin(a2) * speckSize;

                // Small white/cream fan facing Y+
                consumer.addVertex(matrix, speckX, y, speckZ).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
                // All vertices share the same y and a +Y normal and sample the sprite centre like
                // the cap specks, with the fourth vertex repeating the third.
                consumer.addVertex(matrix, sx1, y, sz1).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(matrix, sx2, y, sz2).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
                consumer.addVertex(matrix, sx2, y, sz2).setColor(250, 250, 245, 255).setUv(centerU, centerV).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(0, 1, 0);
            }
        }
    }

    /**
     * Gets the atlas sprite for a given texture location.
     * Delegates to SpriteCache.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        // The returned sprite's UV bounds are read only while a mesh is being built, so later
        // atlas changes reach the meshes only after clearCache.
        return SpriteCache.get(location);
    }
}
