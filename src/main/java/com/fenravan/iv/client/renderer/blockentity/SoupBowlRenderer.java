/*
 * Draws a small bowl, optionally filled with a tinted soup surface, from circular geometry split
 * into 16 angular segments. renderBowl centres and scales the pose, builds the empty-bowl mesh
 * once into a static field, and builds one soup mesh per SoupType into a static map. Each mesh is
 * built by feeding the geometry helpers an identity matrix and a VertexCapture, and is replayed on
 * later frames through the caller's pose stack and light. Every helper writes four vertices per
 * segment into any VertexConsumer. clearCache empties both caches, so the next renderBowl call
 * rebuilds them.
 */
package com.fenravan.iv.client.renderer.blockentity;

import com.fenravan.iv.client.renderer.CachedMeshRenderer;
import com.fenravan.iv.client.renderer.SpriteCache;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.EnumMap;
import java.util.Map;
import java.util.Random;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.joml.Matrix4f;

/**
 * Bowl renderer with custom vertex geometry.
 * Cached meshes for the bowl and for each soup type.
 */
public class SoupBowlRenderer {
    
    /**
     * The bowl vertex colour {245, 240, 230, 255} tints this texture; its UVs are fetched through
     * SpriteCache when the bowl mesh is first built.
     */
    private static final ResourceLocation BOWL_TEXTURE = 
        ResourceLocation.withDefaultNamespace("block/white_terracotta");
    
    // Texture shared by all soup types, tinted per type
    private static final ResourceLocation SOUP_TEXTURE = 
        ResourceLocation.withDefaultNamespace("block/water_still");
    
    // Cached bowl geometry (color-tinted)
    private static CachedMeshRenderer.PrecomputedMesh cachedBowl = null;
    
    // Soup types with colors
    public enum SoupType {
        /**
         * Each colour is a packed 0xRRGGBB value with no alpha byte; renderBowl and
         * renderSoupDetails unpack it with shifts and masks.
         */
        MUSHROOM(0x8B4513, "Mushroom"),
        BEETROOT(0xDC143C, "Beetroot"),
        TOMATO(0xCC3300, "Tomato"),
        RABBIT(0xD2691E, "Rabbit Stew"),
        PUMPKIN(0xFF8C00, "Pumpkin"),
        VEGETABLE(0x228B22, "Vegetable"),
        SUSPICIOUS(0x9932CC, "Suspicious Stew");
        
        /**
         * Packed RGB, for example 0xCC3300 for TOMATO, which unpacks to r=204, g=51, b=0.
         */
        public final int color;
        /**
         * Display text only; nothing in this class reads it.
         */
        public final String name;
        
        /**
         * The ordinal order of these constants matters, because renderSoupDetails seeds its random
         * layout from the ordinal, so reordering them changes every soup's surface pattern.
         */
        SoupType(int color, String name) {
            this.color = color;
            this.name = name;
        }
    }
    
    // Cached soup versions
    private static final Map<SoupType, CachedMeshRenderer.PrecomputedMesh> cachedSoups = new EnumMap<>(SoupType.class);
    
    /**
     * Clear the mesh caches
     */
    public static void clearCache() {
        // Sprite UVs are baked into the cached meshes at build time, so the meshes keep the old
        // coordinates until this runs. Clearing both caches makes the next renderBowl call rebuild
        // the bowl and each soup type it is asked for.
        cachedBowl = null;
        cachedSoups.clear();
    }
    
    /**
     * Render bowl with soup
     * 
     * @param poseStack The pose stack for transformations
     * @param bufferSource The buffer source to render into
     * @param packedLight Packed light value
     * @param soupType Type of soup (null = empty bowl)
     * @param hasSoup Whether soup is present
     * @param scale Scale factor for the bowl
     */
    public static void renderBowl(PoseStack poseStack, MultiBufferSource bufferSource,
                                  int packedLight, SoupType soupType, boolean hasSoup, float scale) {
        // Every transform below is undone by the popPose at the end, so the caller's stack comes
        // back unchanged.
        poseStack.pushPose();
        
        // Center and scale
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // The translate comes before the scale, so the bowl is centred on the block's middle (0.5,
        // 0.5) in x and z and then scaled about that point. For example, scale 2 makes the rim
        // radius 0.36 of a block.
        poseStack.scale(scale, scale, scale);
        
        // The no-cull render type draws faces whichever way they are wound, so the inside walls
        // and the underside stay visible from any angle.
        VertexConsumer consumer = bufferSource.getBuffer(
            RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS));
        
        // Bowl parameters
        float outerRadiusBottom = 0.1f;
        // All sizes are in block units before scaling. The outer wall flares from radius 0.1 at
        // y=0 to 0.18 at the rim height 0.1. The inner wall flares from 0.08 to 0.16.
        float outerRadiusTop = 0.18f;
        float innerRadiusBottom = 0.08f;
        float innerRadiusTop = 0.16f;
        float bowlHeight = 0.1f;
        // Used as the height of the inner floor, not as a radial offset. The inside wall and the
        // inside bottom both start at y=0.02, leaving a 0.02-thick base.
        float wallThickness = 0.02f;
        // Each circle becomes 16 wedges of 22.5 degrees. These parameters only take effect when a
        // mesh is built, so changing them needs clearCache before they show up.
        int segments = 16;
        
        // Build and cache the empty bowl mesh
        if (cachedBowl == null) {
            // A fresh PoseStack gives an identity matrix, so the captured vertices are stored in
            // the bowl's local space. The live pose is supplied only at replay time.
            PoseStack buildPs = new PoseStack();
            // Every helper below writes into this capture instead of a real buffer. The light
            // argument 0 passed to each helper is what gets recorded; the packedLight given to
            // renderBowl is handed to the mesh only at render time.
            CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
            Matrix4f matrix = buildPs.last().pose();
            
            TextureAtlasSprite bowlSprite = getSprite(BOWL_TEXTURE);
            // RGBA in the 0 to 255 range, passed unchanged to setColor on every bowl vertex.
            int[] bowlColor = {245, 240, 230, 255};
            
            // Outside bottom
            renderDisc(matrix, cap, bowlSprite, 0, outerRadiusBottom, segments, 0, false, bowlColor);
            
            // Outside wall
            renderTaperedCylinder(matrix, cap, bowlSprite, outerRadiusBottom, outerRadiusTop,
                0, bowlHeight, segments, 0, true, bowlColor);
            
            // Top rim
            renderRing(matrix, cap, bowlSprite, innerRadiusTop, outerRadiusTop,
                bowlHeight, segments, 0, bowlColor);
            
            // Inside wall
            renderTaperedCylinder(matrix, cap, bowlSprite, innerRadiusBottom, innerRadiusTop,
                wallThickness, bowlHeight, segments, 0, false, bowlColor);
            
            // Inside bottom
            renderDisc(matrix, cap, bowlSprite, wallThickness, innerRadiusBottom,
                segments, 0, true, bowlColor);
            
            // Setting the field here means later calls skip the whole build block until clearCache
            // resets it to null.
            cachedBowl = cap.buildMesh();
        }
        
        // The cached mesh is drawn every call through the current pose and packedLight, whether or
        // not soup follows.
        cachedBowl.render(poseStack, consumer, packedLight);
        
        // Render soup if present
        if (hasSoup && soupType != null) {
            // Soup is drawn only when both hasSoup is true and a type is given. A null type with
            // hasSoup true draws just the empty bowl.
            CachedMeshRenderer.PrecomputedMesh soupMesh = cachedSoups.get(soupType);
            if (soupMesh == null) {
                // Like the bowl, each soup mesh is built once per type in identity space and
                // stored in the EnumMap.
                PoseStack buildPs = new PoseStack();
                CachedMeshRenderer.VertexCapture cap = new CachedMeshRenderer.VertexCapture();
                Matrix4f matrix = buildPs.last().pose();
                
                // Soup level just below rim
                TextureAtlasSprite soupSprite = getSprite(SOUP_TEXTURE);
                // With the defaults, the soup sits at y = 0.1 - 0.02 = 0.08, which is above the
                // inner floor at 0.02. Its radius is 0.16 - 0.01 = 0.15.
                float soupLevel = bowlHeight - 0.02f;
                float soupRadius = innerRadiusTop - 0.01f;
                
                // Extract RGB from color int
                int r = (soupType.color >> 16) & 0xFF;
                // For PUMPKIN (0xFF8C00) these give r=255, g=140, b=0.
                int g = (soupType.color >> 8) & 0xFF;
                int b = soupType.color & 0xFF;
                
                // The surface is a face-up disc at alpha 230 that uses the shared water texture,
                // tinted with the type's colour.
                renderColoredDisc(matrix, cap, soupSprite, soupLevel, soupRadius,
                    segments, 0, true, r, g, b, 230);
                
                // Add some texture details
                renderSoupDetails(matrix, cap, soupSprite, soupLevel, soupRadius, 0, soupType);
                
                // The detail squares were written into the same capture, so they become part of
                // this one cached mesh.
                soupMesh = cap.buildMesh();
                cachedSoups.put(soupType, soupMesh);
            }
            
            // Drawn after the bowl into the same consumer, using the caller's current pose and
            // light.
            soupMesh.render(poseStack, consumer, packedLight);
        }
        
        // Without this pop, the translate and scale would leak into whatever the caller draws
        // next.
        poseStack.popPose();
    }
    
    /**
     * Render some details on the soup surface (pieces, etc)
     */
    private static void renderSoupDetails(Matrix4f matrix, VertexConsumer consumer,
                                         TextureAtlasSprite sprite, float y, float radius, int light,
                                         SoupType type) {
        // A fixed seed per type makes every rebuild produce the same layout. MUSHROOM, with
        // ordinal 0, gets seed 0, and BEETROOT gets seed 1000.
        Random rand = new Random(type.ordinal() * 1000);
        
        // Highlight color: base color lightened
        int baseR = (type.color >> 16) & 0xFF;
        int baseG = (type.color >> 8) & 0xFF;
        int baseB = type.color & 0xFF;
        // Each channel is raised by 40 and clamped at 255. TOMATO (204, 51, 0) becomes (244, 91,
        // 40), and PUMPKIN's red stays at 255.
        int highlightR = Math.min(255, baseR + 40);
        int highlightG = Math.min(255, baseG + 40);
        int highlightB = Math.min(255, baseB + 40);
        
        // nextInt(4) returns 0 to 3, so each soup gets between 5 and 8 squares.
        int numBits = 5 + rand.nextInt(4);
        for (int i = 0; i < numBits; i++) {
            float angle = rand.nextFloat() * (float)Math.PI * 2;
            // The centre distance is limited to 70% of the radius, which is 0.105 for radius 0.15.
            // The largest half-size is 0.025, whose corner lies about 0.035 out diagonally, so
            // every square stays within 0.14 of the middle, inside the disc.
            float dist = rand.nextFloat() * radius * 0.7f;
            float x = (float)Math.cos(angle) * dist;
            float z = (float)Math.sin(angle) * dist;
            // The half-size ranges from 0.01 to 0.025, so each square is 0.02 to 0.05 across.
            float size = 0.01f + rand.nextFloat() * 0.015f;
            
            float u0 = sprite.getU0();
            float u1 = sprite.getU1();
            float v0 = sprite.getV0();
            float v1 = sprite.getV1();
            // All four corners use the sprite's centre UV, so each square samples a single spot of
            // the texture and shows as a flat patch of the highlight colour.
            float halfU = (u0 + u1) / 2;
            float halfV = (v0 + v1) / 2;
            
            // Small polygon (4 points)
            consumer.addVertex(matrix, x - size, y + 0.002f, z - size)
                    .setColor(highlightR, highlightG, highlightB, 255)
                    .setUv(halfU, halfV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, 1, 0);
            // Corners go (-,-), (+,-), (+,+), (-,+) around the centre. The 0.002 lift keeps each
            // square from sharing the soup plane, so they do not z-fight.
            consumer.addVertex(matrix, x + size, y + 0.002f, z - size)
                    .setColor(highlightR, highlightG, highlightB, 255)
                    .setUv(halfU, halfV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, x + size, y + 0.002f, z + size)
                    .setColor(highlightR, highlightG, highlightB, 255)
                    .setUv(halfU, halfV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, 1, 0);
            consumer.addVertex(matrix, x - size, y + 0.002f, z + size)
                    .setColor(highlightR, highlightG, highlightB, 255)
                    .setUv(halfU, halfV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, 1, 0);
        }
    }
    
    /**
     * Emits a flat disc as a fan of wedges at height y, centred on the origin. Each wedge is
     * written as four vertices with the last one repeated, so a quad-based consumer draws a
     * degenerate quad that shows as a triangle. A radius of 0 divides by zero in the UV step.
     */
    private static void renderDisc(Matrix4f matrix, VertexConsumer consumer, 
                                   TextureAtlasSprite sprite, float y, float radius, 
                                   int segments, int light, boolean faceUp, int[] color) {
        // The centre vertex samples the middle of the sprite.
        float centerU = (sprite.getU0() + sprite.getU1()) / 2;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2;
        
        float normal = faceUp ? 1 : -1;
        
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);
            
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;
            
            // The texture is projected straight down. x/radius runs from -1 to 1 and is remapped
            // to 0 to 1 across the sprite. For example, at angle 0, x1 equals the radius, so u1 is
            // U1 and v1 is the vertical centre.
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x1 / radius * 0.5f);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x2 / radius * 0.5f);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z2 / radius * 0.5f);
            
            // Face-up runs centre, p1, p2. Face-down swaps p1 and p2 to reverse the winding, and
            // the normal flips to match.
            if (faceUp) {
                consumer.addVertex(matrix, 0, y, 0)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
            } else {
                consumer.addVertex(matrix, 0, y, 0)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
            }
        }
    }
    
    /**
     * Same wedge fan and planar UV mapping as renderDisc, but takes the colour as four separate
     * ints instead of an array; renderBowl uses it for the soup surface.
     */
    private static void renderColoredDisc(Matrix4f matrix, VertexConsumer consumer, 
                                          TextureAtlasSprite sprite, float y, float radius, 
                                          int segments, int light, boolean faceUp, 
                                          int r, int g, int b, int a) {
        float centerU = (sprite.getU0() + sprite.getU1()) / 2;
        float centerV = (sprite.getV0() + sprite.getV1()) / 2;
        
        // Only the normal and the vertex order depend on faceUp; the positions and UVs are the
        // same either way.
        float normal = faceUp ? 1 : -1;
        
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);
            
            float x1 = (float) Math.cos(angle1) * radius;
            float z1 = (float) Math.sin(angle1) * radius;
            float x2 = (float) Math.cos(angle2) * radius;
            float z2 = (float) Math.sin(angle2) * radius;
            
            float u1 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x1 / radius * 0.5f);
            float v1 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z1 / radius * 0.5f);
            float u2 = sprite.getU0() + (sprite.getU1() - sprite.getU0()) * (0.5f + x2 / radius * 0.5f);
            float v2 = sprite.getV0() + (sprite.getV1() - sprite.getV0()) * (0.5f + z2 / radius * 0.5f);
            
            // As in renderDisc, the repeated p2 (or p1) fills the fourth vertex slot for each
            // wedge.
            if (faceUp) {
                consumer.addVertex(matrix, 0, y, 0)
                    .setColor(r, g, b, a)
                    .setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                    .setColor(r, g, b, a)
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                    .setColor(r, g, b, a)
                    .setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                    .setColor(r, g, b, a)
                    .setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
            } else {
                consumer.addVertex(matrix, 0, y, 0)
                    .setColor(r, g, b, a)
                    .setUv(centerU, centerV)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x2, y, z2)
                    .setColor(r, g, b, a)
                    .setUv(u2, v2)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                    .setColor(r, g, b, a)
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
                consumer.addVertex(matrix, x1, y, z1)
                    .setColor(r, g, b, a)
                    .setUv(u1, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(0, normal, 0);
            }
        }
    }
    
    /**
     * Builds a cone-frustum wall, one quad per segment, from bottomRadius at bottomY to topRadius
     * at topY. The normals are purely horizontal and radial, ignoring the slope of the taper.
     */
    private static void renderTaperedCylinder(Matrix4f matrix, VertexConsumer consumer,
                                              TextureAtlasSprite sprite, float bottomRadius, float topRadius,
                                              float bottomY, float topY, int segments, int light,
                                              boolean outside, int[] color) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        // Outward normals for the outer wall, inward for the inner wall.
        float normalDir = outside ? 1 : -1;
        
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);
            
            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);
            
            float bx1 = cos1 * bottomRadius;
            float bz1 = sin1 * bottomRadius;
            float bx2 = cos2 * bottomRadius;
            float bz2 = sin2 * bottomRadius;
            
            float tx1 = cos1 * topRadius;
            float tz1 = sin1 * topRadius;
            float tx2 = cos2 * topRadius;
            float tz2 = sin2 * topRadius;
            
            // The sprite's width is wrapped once around the whole circumference. With 16 segments,
            // segment 4 spans 4/16 to 5/16 of the way across. The bottom edge uses v1 and the top
            // edge uses v0.
            float uSeg = u0 + (u1 - u0) * i / segments;
            float uSegNext = u0 + (u1 - u0) * (i + 1) / segments;
            
            // The outside order is b1, b2, t2, t1. The inside order b1, t1, t2, b2 reverses the
            // winding, so each side winds consistently with its flipped normal.
            if (outside) {
                consumer.addVertex(matrix, bx1, bottomY, bz1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSeg, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                consumer.addVertex(matrix, bx2, bottomY, bz2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSegNext, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                consumer.addVertex(matrix, tx2, topY, tz2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSegNext, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                consumer.addVertex(matrix, tx1, topY, tz1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSeg, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos1 * normalDir, 0, sin1 * normalDir);
            } else {
                consumer.addVertex(matrix, bx1, bottomY, bz1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSeg, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                consumer.addVertex(matrix, tx1, topY, tz1)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSeg, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos1 * normalDir, 0, sin1 * normalDir);
                consumer.addVertex(matrix, tx2, topY, tz2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSegNext, v0)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos2 * normalDir, 0, sin2 * normalDir);
                consumer.addVertex(matrix, bx2, bottomY, bz2)
                    .setColor(color[0], color[1], color[2], color[3])
                    .setUv(uSegNext, v1)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(cos2 * normalDir, 0, sin2 * normalDir);
            }
        }
    }
    
    /**
     * Builds a flat, upward-facing annulus between the two radii at height y. renderBowl uses it
     * to close the gap between the inner and outer walls at the rim.
     */
    private static void renderRing(Matrix4f matrix, VertexConsumer consumer,
                                   TextureAtlasSprite sprite, float innerRadius, float outerRadius,
                                   float y, int segments, int light, int[] color) {
        float u0 = sprite.getU0();
        float u1 = sprite.getU1();
        float v0 = sprite.getV0();
        float v1 = sprite.getV1();
        
        for (int i = 0; i < segments; i++) {
            float angle1 = (float) (i * 2 * Math.PI / segments);
            float angle2 = (float) ((i + 1) * 2 * Math.PI / segments);
            
            float cos1 = (float) Math.cos(angle1);
            float sin1 = (float) Math.sin(angle1);
            float cos2 = (float) Math.cos(angle2);
            float sin2 = (float) Math.sin(angle2);
            
            float ix1 = cos1 * innerRadius;
            float iz1 = sin1 * innerRadius;
            float ix2 = cos2 * innerRadius;
            float iz2 = sin2 * innerRadius;
            
            float ox1 = cos1 * outerRadius;
            float oz1 = sin1 * outerRadius;
            float ox2 = cos2 * outerRadius;
            float oz2 = sin2 * outerRadius;
            
            // Render top ring
            consumer.addVertex(matrix, ix1, y, iz1)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(u0, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 1, 0);
            consumer.addVertex(matrix, ox1, y, oz1)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(u0, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 1, 0);
            consumer.addVertex(matrix, ox2, y, oz2)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(u1, v1)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 1, 0);
            consumer.addVertex(matrix, ix2, y, iz2)
                .setColor(color[0], color[1], color[2], color[3])
                .setUv(u1, v0)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(0, 1, 0);
        }
    }
    
    /**
     * All sprite lookups go through SpriteCache, and they run only while a mesh is being built.
     */
    private static TextureAtlasSprite getSprite(ResourceLocation location) {
        return SpriteCache.get(location);
    }
}
