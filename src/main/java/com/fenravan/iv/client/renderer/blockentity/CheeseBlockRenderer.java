/*
 * Draws a small cheese block or wedge from hand-built geometry. renderCheese builds the requested
 * shape once, at a fixed size, into a CachedMeshRenderer.VertexCapture. It keeps the resulting
 * mesh in a static field and afterwards replays it under the caller's pose stack, scale and light.
 * The shape builders emit faces through renderQuad and renderTriangle, then add darker discs
 * through renderHole and renderHoleSide, always writing four vertices per primitive so that
 * triangles are padded into quads. Cached meshes stay in place across calls until clearCache
 * resets them.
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
 * Renders cheese blocks/wedges using raw vertices.
 * Uses yellow wool texture for the cheese with darker holes.
 */
public class CheeseBlockRenderer {
    
    /**
     * The path is resolved in the default namespace and looked up through SpriteCache; its UVs
     * only line up because renderCheese draws with the block atlas, which this sprite's
     * coordinates index into.
     */
    private static final ResourceLocation CHEESE_TEXTURE = 
        ResourceLocation.withDefaultNamespace("block/yellow_wool");
    
    // Cheese colors - warm yellow
    private static final int[] CHEESE_COLOR = {255, 220, 80, 255};
    /**
     * Every color array is read as red, green, blue, alpha in 0–255 by the vertex writers.
     * CHEESE_DARK goes on the bottom, back and left block faces so the box looks shaded without
     * lighting math, and HOLE_COLOR is darker still for the discs.
     */
    private static final int[] CHEESE_DARK = {230, 190, 50, 255};
    private static final int[] HOLE_COLOR = {200, 160, 40, 255};
    
    // Cached meshes
    private static CachedMeshRenderer.PrecomputedMesh cachedBlock = null;
    /**
     * One mesh per shape, shared by every caller; null means that shape has not been built yet, so
     * the first renderCheese call for it pays the build cost.
     */
    private static CachedMeshRenderer.PrecomputedMesh cachedWedge = null;

    /**
     * Nulling both fields makes the next renderCheese call for each shape rebuild its mesh,
     * fetching the sprite from SpriteCache again at that time.
     */
    public static void clearCache() {
        cachedBlock = null;
        cachedWedge = null;
    }
    
    /**
     * Render a cheese block or wedge.
     * 
     * @param poseStack Current pose stack
     * @param bufferSource Buffer source
     * @param packedLight Level lighting
     * @param scale Scale for size variation
     * @param isWedge If true, render as triangular wedge instead of block
     */
    public static void renderCheese(PoseStack poseStack, MultiBufferSource bufferSource, 
                                     int packedLight, float scale, boolean isWedge) {
        // The push/pop pair keeps the translate and scale below from leaking into the caller's
        // pose stack.
        poseStack.pushPose();
        
        // Center and scale
        poseStack.translate(0.5f, 0.0f, 0.5f);
        // The mesh origin sits at the center of its base, so translating by (0.5, 0, 0.5) puts it
        // in the middle of the block floor. Scaling after the translation keeps that anchor fixed:
        // scale 2 doubles the cheese around the block center instead of shifting it sideways.
        poseStack.scale(scale, scale, scale);

        CachedMeshRenderer.PrecomputedMesh mesh =
            isWedge ? cachedWedge : cachedBlock;
        // Building uses a fresh identity PoseStack, so the captured vertices are in model space
        // and the per-call pose is only applied later by mesh.render.
        if (mesh == null) {
            // Build mesh
            PoseStack buildPs = new PoseStack();
            CachedMeshRenderer.VertexCapture cap =
                new CachedMeshRenderer.VertexCapture();
            Matrix4f matrix = buildPs.last().pose();
            TextureAtlasSprite sprite = getSprite(CHEESE_TEXTURE);

            // The dimensions are fixed, so size variation comes solely from the scale argument and
            // one cached mesh serves every size; for example, scale 1.5 draws a block 0.375 wide.
            float width = 0.25f;
            float height = 0.12f;
            float depth = 0.18f;

            if (isWedge) {
                // The trailing 0 is the light value the builders write into each captured vertex;
                // the caller's packedLight is handed to mesh.render separately.
                renderCheeseWedge(matrix, cap, sprite,
                                  width, height, depth,
                                  0);
                cachedWedge = cap.buildMesh();
                mesh = cachedWedge;
            } else {
                renderCheeseBlock(matrix, cap, sprite,
                                  width, height, depth,
                                  0);
                cachedBlock = cap.buildMesh();
                mesh = cachedBlock;
            }
        }

        // Render from cache
        VertexConsumer consumer = bufferSource.getBuffer(
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        // entityCutoutNoCull turns off back-face culling, so the corner order chosen in the
        // builders does not decide which faces stay visible.
        mesh.render(poseStack, consumer, packedLight);
        
        poseStack.popPose();
    }
    
    /**
     * Render a rectangular cheese block.
     */
    private static void renderCheeseBlock(Matrix4f matrix, VertexConsumer consumer,
                                           TextureAtlasSprite sprite,
                                           float width, float height, float depth,
                                           int light) {
        // Halving centers the box on x and z, while y runs from 0 up to height. With the default
        // sizes, x spans ±0.125, z spans ±0.09 and y spans 0 to 0.12.
        float hw = width / 2f;
        float hd = depth / 2f;
        
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        
        // Bottom
        renderQuad(matrix, consumer, sprite,
            -hw, 0, -hd, hw, 0, -hd, hw, 0, hd, -hw, 0, hd,
            0, -1, 0, CHEESE_DARK, light);
        
        // Top
        renderQuad(matrix, consumer, sprite,
            -hw, height, hd, hw, height, hd, hw, height, -hd, -hw, height, -hd,
            0, 1, 0, CHEESE_COLOR, light);
        
        // Front
        renderQuad(matrix, consumer, sprite,
            -hw, 0, hd, hw, 0, hd, hw, height, hd, -hw, height, hd,
            0, 0, 1, CHEESE_COLOR, light);
        
        // Back
        renderQuad(matrix, consumer, sprite,
            hw, 0, -hd, -hw, 0, -hd, -hw, height, -hd, hw, height, -hd,
            0, 0, -1, CHEESE_DARK, light);
        
        // Left
        renderQuad(matrix, consumer, sprite,
            -hw, 0, -hd, -hw, 0, hd, -hw, height, hd, -hw, height, -hd,
            -1, 0, 0, CHEESE_DARK, light);
        
        // Right
        renderQuad(matrix, consumer, sprite,
            hw, 0, hd, hw, 0, -hd, hw, height, -hd, hw, height, hd,
            1, 0, 0, CHEESE_COLOR, light);
        
        // Draw some holes on the front and right faces
        renderCheeseHoles(matrix, consumer, sprite, width, height, depth, light);
    }
    
    /**
     * Render a triangular wedge of cheese.
     */
    private static void renderCheeseWedge(Matrix4f matrix, VertexConsumer consumer,
                                           TextureAtlasSprite sprite,
                                           float width, float height, float depth,
                                           int light) {
        // The wedge's back edge spans the full width at z = -hd and its point sits at the front
        // center (0, 0, hd). The sloped front face rises from that point to the top back edge, and
        // its normal (0, 0.7, 0.7) is close to unit length (0.7² × 2 = 0.98).
        float hw = width / 2f;
        float hd = depth / 2f;
        
        // Bottom (triangle)
        renderTriangle(matrix, consumer, sprite,
            -hw, 0, -hd, hw, 0, -hd, 0, 0, hd,
            0, -1, 0, CHEESE_DARK, light);
        
        // Front face (triangle facing player)
        renderTriangle(matrix, consumer, sprite,
            0, 0, hd, hw, height, -hd, -hw, height, -hd,
            0, 0.7f, 0.7f, CHEESE_COLOR, light);  // Angled toward viewer
        
        // Back face (square)
        renderQuad(matrix, consumer, sprite,
            hw, 0, -hd, -hw, 0, -hd, -hw, height, -hd, hw, height, -hd,
            0, 0, -1, CHEESE_COLOR, light);
        
        // Left triangle
        renderTriangle(matrix, consumer, sprite,
            -hw, 0, -hd, 0, 0, hd, -hw, height, -hd,
            -1, 0, 0, CHEESE_DARK, light);
        
        // Right triangle
        renderTriangle(matrix, consumer, sprite,
            0, 0, hd, hw, 0, -hd, hw, height, -hd,
            1, 0, 0, CHEESE_DARK, light);
        
        // Add holes
        renderWedgeHoles(matrix, consumer, sprite, width, height, depth, light);
    }
    
    /**
     * Render holes in the cheese block - darker areas.
     */
    private static void renderCheeseHoles(Matrix4f matrix, VertexConsumer consumer,
                                           TextureAtlasSprite sprite,
                                           float width, float height, float depth,
                                           int light) {
        // Hole positions (on front face)
        float hd = depth / 2f;
        // Lifting the discs 0.001 out of the face plane keeps them in front of the face; with
        // depth 0.18 the front holes sit at z = 0.091.
        float offset = 0.001f;  // Slight offset to prevent z-fighting
        
        // Fixed hole positions
        float[][] holes = {
            {-0.06f, 0.04f, 0.015f},  // x, y, radius
            {0.04f, 0.08f, 0.012f},
            {0.08f, 0.03f, 0.010f},
            {-0.02f, 0.09f, 0.008f}
        };
        
        // Each entry is x, y, radius on the front face, drawn with 8 segments, that is 45° slices.
        for (float[] hole : holes) {
            renderHole(matrix, consumer, sprite, 
                hole[0], hole[1], hd + offset, hole[2], 8, light);
        }
        
        // Some holes on side faces
        float hw = width / 2f;
        // For these entries, element 0 is passed as the z coordinate and element 1 as y, because
        // renderHoleSide takes x, then cy, then cz. hw + offset places the discs at x = 0.126, and
        // faceDirection 1 gives them a +x normal.
        float[][] sideHoles = {
            {0.05f, 0.06f, 0.010f},
            {-0.04f, 0.03f, 0.012f}
        };
        
        for (float[] hole : sideHoles) {
            renderHoleSide(matrix, consumer, sprite,
                hw + offset, hole[1], hole[0], hole[2], 8, light, 1);  // Right side
        }
    }
    
    /**
     * Render holes on wedge face.
     */
    private static void renderWedgeHoles(Matrix4f matrix, VertexConsumer consumer,
                                          TextureAtlasSprite sprite,
                                          float width, float height, float depth,
                                          int light) {
        // Each entry supplies x, y and radius. renderHoleSide sweeps its disc in the y–z plane at
        // that x, centered on z = -hd - offset (-0.091 with the default depth), with a -x normal.
        float hd = depth / 2f;
        float offset = 0.001f;
        
        float[][] holes = {
            {-0.05f, 0.05f, 0.012f},
            {0.06f, 0.08f, 0.010f},
            {0.02f, 0.03f, 0.015f}
        };
        
        for (float[] hole : holes) {
            renderHoleSide(matrix, consumer, sprite,
                hole[0], hole[1], -hd - offset, hole[2], 8, light, -1);  // Back face
        }
    }
    
    /**
     * Render a circular hole (in front/back face).
     */
    private static void renderHole(Matrix4f matrix, VertexConsumer consumer,
                                    TextureAtlasSprite sprite,
                                    float cx, float cy, float z,
                                    float radius, int segments, int light) {
        // Every vertex uses the sprite's center UV, so the whole disc samples one spot of the
        // texture and its look comes mostly from HOLE_COLOR.
        float u = (sprite.getU0() + sprite.getU1()) / 2f;
        float v = (sprite.getV0() + sprite.getV1()) / 2f;
        
        // This is a fan around the center. With 8 segments, a1 steps 0, π/4 … 7π/4, and the last
        // a2 reaches 2π, which closes the circle.
        for (int i = 0; i < segments; i++) {
            float a1 = (float)(i * 2 * Math.PI / segments);
            float a2 = (float)((i + 1) * 2 * Math.PI / segments);
            
            float x1 = cx + (float)Math.cos(a1) * radius;
            float y1 = cy + (float)Math.sin(a1) * radius;
            float x2 = cx + (float)Math.cos(a2) * radius;
            float y2 = cy + (float)Math.sin(a2) * radius;
            
            // Each slice writes the center, two rim points and then the last rim point again. This
            // degenerate quad renders as a triangle while keeping the four-vertex grouping that
            // the quad-based entity render type expects. The normal stays +z whichever face the
            // disc sits on.
            consumer.addVertex(matrix, cx, cy, z)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 0, 1);
            consumer.addVertex(matrix, x1, y1, z)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 0, 1);
            consumer.addVertex(matrix, x2, y2, z)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 0, 1);
            consumer.addVertex(matrix, x2, y2, z)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 0, 1);
        }
    }
    
    /**
     * Render a hole on the side faces.
     */
    private static void renderHoleSide(Matrix4f matrix, VertexConsumer consumer,
                                        TextureAtlasSprite sprite,
                                        float x, float cy, float cz,
                                        float radius, int segments, int light,
                                        int faceDirection) {
        // This is the same single center-UV sampling as renderHole.
        float u = (sprite.getU0() + sprite.getU1()) / 2f;
        float v = (sprite.getV0() + sprite.getV1()) / 2f;
        
        for (int i = 0; i < segments; i++) {
            float a1 = (float)(i * 2 * Math.PI / segments);
            float a2 = (float)((i + 1) * 2 * Math.PI / segments);
            
            // cos drives y and sin drives z, so the disc lies in the y–z plane at the constant x.
            // Its normal's x sign comes from faceDirection, which the callers pass as 1 or -1.
            float y1 = cy + (float)Math.cos(a1) * radius;
            float z1 = cz + (float)Math.sin(a1) * radius;
            float y2 = cy + (float)Math.cos(a2) * radius;
            float z2 = cz + (float)Math.sin(a2) * radius;
            
            // As in renderHole, the fourth vertex repeats the third so that each slice fills one
            // quad slot as a triangle.
            consumer.addVertex(matrix, x, cy, cz)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(faceDirection, 0, 0);
            consumer.addVertex(matrix, x, y1, z1)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(faceDirection, 0, 0);
            consumer.addVertex(matrix, x, y2, z2)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(faceDirection, 0, 0);
            consumer.addVertex(matrix, x, y2, z2)
                .setColor(HOLE_COLOR[0], HOLE_COLOR[1], HOLE_COLOR[2], HOLE_COLOR[3])
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(faceDirection, 0, 0);
        }
    }
    
    /**
     * Render a quad (4 vertices).
     */
    private static void renderQuad(Matrix4f matrix, VertexConsumer consumer,
                                    TextureAtlasSprite sprite,
                                    float x1, float y1, float z1,
                                    float x2, float y2, float z2,
                                    float x3, float y3, float z3,
                                    float x4, float y4, float z4,
                                    float nx, float ny, float nz,
                                    int[] color, int light) {
        // Corners 1 to 4 get (u0,v1), (u1,v1), (u1,v0), (u0,v0), which stretches the whole sprite
        // across the face. The side-face callers list the two bottom corners first, so the
        // sprite's top edge lands on the face's top edge.
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        
        consumer.addVertex(matrix, x1, y1, z1)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x4, y4, z4)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
    }
    
    /**
     * Render a triangle (3 vertices padded to quad).
     */
    private static void renderTriangle(Matrix4f matrix, VertexConsumer consumer,
                                        TextureAtlasSprite sprite,
                                        float x1, float y1, float z1,
                                        float x2, float y2, float z2,
                                        float x3, float y3, float z3,
                                        float nx, float ny, float nz,
                                        int[] color, int light) {
        float u0 = sprite.getU0(), u1 = sprite.getU1();
        float v0 = sprite.getV0(), v1 = sprite.getV1();
        // um is the horizontal middle of the sprite. The third corner uses it on the top edge, so
        // the triangle shows a triangular slice of the texture instead of a skewed square.
        float um = (u0 + u1) / 2f;
        
        consumer.addVertex(matrix, x1, y1, z1)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x2, y2, z2)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
        consumer.addVertex(matrix, x3, y3, z3)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(um, v0).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
        // Repeating the third vertex turns the triangle into a degenerate quad, so it fits the
        // same four-vertex stream as renderQuad.
        consumer.addVertex(matrix, x3, y3, z3)
            .setColor(color[0], color[1], color[2], color[3])
            .setUv(um, v0).setOverlay(OverlayTexture.NO_OVERLAY)
            .setLight(light).setNormal(nx, ny, nz);
    }
    
    /**
     * Sprite lookup goes through SpriteCache rather than the atlas directly.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
