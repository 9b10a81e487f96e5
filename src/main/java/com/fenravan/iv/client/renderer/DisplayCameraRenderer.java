/*
 * Draws a security camera's view onto a display wall screen quad, in the pose space the caller
 * supplies. renderCameraViewToDisplay finds the camera block entity and registers its position
 * with SecurityCameraRenderer. It then flushes any batched geometry and draws either the texture
 * SecurityCameraRenderer reports as valid or a drawn placeholder with scan lines, a camera icon
 * and a blinking dot. A static map from position to CameraRenderData holds offscreen 256-square
 * targets, which updateCameraRenderTarget fills with a sky colour and a ground band.
 * updateCameraRender, cleanup and removeCamera act on that map, and the last two also release the
 * matching SecurityCameraRenderer entries.
 */
package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.level.block.entity.CameraBlockEntity;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders camera views onto Display Wall screens.
 * 
 * For Display Wall screens, we draw the camera texture provided by
 * SecurityCameraRenderer onto the screen quad in 3D space, or a placeholder
 * when no texture is available yet.
 */
public class DisplayCameraRenderer {
    
    private static final Logger LOGGER = LoggerFactory.getLogger("IV-CameraRenderer");
    
    // Map of camera positions to their render data
    private static final Map<BlockPos, CameraRenderData> CAMERA_RENDERS = new ConcurrentHashMap<>();
    
    // Resolution of camera render targets
    private static final int RENDER_SIZE = 256;
    
    // Minimum time between renders, in milliseconds
    private static final long RENDER_INTERVAL_MS = 100; // Update 10 times per second
    
    // Debug tracking
    private static boolean hasLoggedOnce = false;
    
    /**
     * Data for a single camera's render output.
     */
    private static class CameraRenderData {
        /**
         * Created lazily by updateCameraRenderTarget at RENDER_SIZE square; null before that and
         * again after cleanup, so the next update builds a new one.
         */
        private RenderTarget renderTarget;
        /**
         * Zero marks the entry as due for a render; updateCameraRender puts it back to zero.
         */
        private long lastRenderTime = 0;
        /**
         * Set true at the end of a completed updateCameraRenderTarget pass, and false when that
         * pass throws or when cleanup runs.
         */
        private boolean valid = false;
        
        /**
         * Both checks must hold, so an entry whose target was freed never reports a usable
         * texture.
         */
        boolean hasValidTexture() {
            return valid && renderTarget != null;
        }
        
        /**
         * Falls back to 0, the OpenGL name that means no texture, when no target exists.
         */
        int getTextureId() {
            return renderTarget != null ? renderTarget.getColorTextureId() : 0;
        }
        
        /**
         * destroyBuffers releases the target's GL objects; nulling the field lets
         * updateCameraRenderTarget create a fresh target on its next call.
         */
        void cleanup() {
            if (renderTarget != null) {
                renderTarget.destroyBuffers();
                renderTarget = null;
            }
            valid = false;
        }
    }
    
    /**
     * Shared matrix that updateCameraRenderTarget resets with identity() before each use, so no
     * earlier transform carries into the ground quad.
     */
    private static final Matrix4f REUSABLE_IDENTITY = new Matrix4f();
    
    // Screen colors
    private static final int COLOR_NO_SIGNAL = 0xFF333333;
    /**
     * ARGB colours; the placeholder reads only the RGB bytes and sets alpha in code, 1.0 for the
     * background and 0.3 for the grid lines.
     */
    private static final int COLOR_SIGNAL_BG = 0xFF1A1A2E;
    private static final int COLOR_SIGNAL_GRID = 0xFF2A2A4E;
    private static final int COLOR_TEXT = 0xFFAAFFAA;
    private static final int COLOR_TEXT_DIM = 0xFF66AA66;
    
    /**
     * Render a camera POV to a Display Wall screen.
     * This draws directly into the current render context (no nested render passes).
     */
    public static void renderCameraViewToDisplay(PoseStack poseStack, MultiBufferSource bufferSource,
                                                  int packedLight, float x, float y, float width, float height,
                                                  BlockPos cameraPos, boolean mirrored) {
        Minecraft mc = Minecraft.getInstance();
        // Without a loaded level there is nothing to look up, so the method returns before
        // registering the camera or drawing anything.
        if (mc.level == null) return;
        
        // Find the camera block entity
        BlockEntity be = mc.level.getBlockEntity(cameraPos);
        // Stays null when the block at cameraPos is missing or is not a CameraBlockEntity; the
        // placeholder then leaves out the blinking dot.
        CameraBlockEntity camera = null;
        if (be instanceof CameraBlockEntity cam) {
            camera = cam;
        }
        
        // Register camera as active
        SecurityCameraRenderer.registerCamera(cameraPos);
        
        // Debug: log camera position once
        if (!hasLoggedOnce) {
            // hasLoggedOnce is static and shared by every camera, so only the first call after
            // class load logs.
            LOGGER.info("Camera registered: {} hasTexture: {}", cameraPos, SecurityCameraRenderer.hasValidTexture(cameraPos));
            hasLoggedOnce = true;
        }
        
        // Flush the buffer source before we draw our quad directly
        if (bufferSource instanceof MultiBufferSource.BufferSource bs) {
            // endBatch draws and empties whatever is already queued, so that geometry is drawn
            // before the immediate quads below rather than after them. Any other MultiBufferSource
            // is left unflushed.
            bs.endBatch();
        }
        
        // Check if we have a real camera texture available
        boolean hasTexture = SecurityCameraRenderer.hasValidTexture(cameraPos);
        
        // The branch depends only on SecurityCameraRenderer's state for this position, not on the
        // local CAMERA_RENDERS map.
        if (hasTexture) {
            // Render the actual camera texture!
            int textureId = SecurityCameraRenderer.getTextureId(cameraPos);
            // The texture path ignores bufferSource and packedLight; the quad shows the texture's
            // own colours.
            renderCameraTexture(poseStack, x, y, width, height, textureId, mirrored);
        } else {
            // Fallback to placeholder
            renderCameraPlaceholder(poseStack, bufferSource, packedLight, x, y, width, height, camera, cameraPos);
        }
    }
    
    /**
     * Draws four layers as separate immediate draws: the background, the scan lines, the camera
     * icon and, on blink, a red dot. Each layer sits a little further along z (+0.001, +0.002,
     * +0.003) so it draws in front of the one before instead of z-fighting with it.
     */
    private static void renderCameraPlaceholder(PoseStack poseStack, MultiBufferSource bufferSource,
                                               int packedLight, float x, float y, float width, float height,
                                               CameraBlockEntity camera, BlockPos cameraPos) {
        Minecraft.getInstance();
        
        poseStack.pushPose();
        
        // Depth test and depth writes stay on so the screen is hidden by and hides world geometry
        // correctly; blending is needed for the grid lines drawn at alpha 0.3.
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.setShader(GameRenderer::getPositionColorShader);
        
        Matrix4f matrix = poseStack.last().pose();
        float z = 0.126f;
        
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        
        // Dark background
        int bgColor = COLOR_SIGNAL_BG;
        // Channel bytes are shifted out and scaled to 0..1; for 0xFF1A1A2E, r = 0x1A/255 ≈ 0.10, g
        // ≈ 0.10 and b = 0x2E/255 ≈ 0.18.
        float r = ((bgColor >> 16) & 0xFF) / 255f;
        float g = ((bgColor >> 8) & 0xFF) / 255f;
        float b = (bgColor & 0xFF) / 255f;
        
        // The corners go around the rectangle from (x, y) to (x + width, y + height) in order, as
        // QUADS mode needs.
        builder.addVertex(matrix, x, y, z).setColor(r, g, b, 1.0f);
        builder.addVertex(matrix, x + width, y, z).setColor(r, g, b, 1.0f);
        builder.addVertex(matrix, x + width, y + height, z).setColor(r, g, b, 1.0f);
        builder.addVertex(matrix, x, y + height, z).setColor(r, g, b, 1.0f);
        
        BufferUploader.drawWithShader(builder.buildOrThrow());
        
        builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        // A 0.01-tall line starts every 0.05 units, so a height of 1.0 gets about 20 lines. The
        // last line may reach up to 0.01 past y + height.
        float lineSpacing = 0.05f;
        int gridColor = COLOR_SIGNAL_GRID;
        r = ((gridColor >> 16) & 0xFF) / 255f;
        g = ((gridColor >> 8) & 0xFF) / 255f;
        b = (gridColor & 0xFF) / 255f;
        
        // With a height of zero or less the loop adds no vertices, and buildOrThrow throws on an
        // empty buffer; the try below keeps the remaining layers drawing in that case.
        for (float ly = y; ly < y + height; ly += lineSpacing) {
            float lineHeight = 0.01f;
            builder.addVertex(matrix, x, ly, z + 0.001f).setColor(r, g, b, 0.3f);
            builder.addVertex(matrix, x + width, ly, z + 0.001f).setColor(r, g, b, 0.3f);
            builder.addVertex(matrix, x + width, ly + lineHeight, z + 0.001f).setColor(r, g, b, 0.3f);
            builder.addVertex(matrix, x, ly + lineHeight, z + 0.001f).setColor(r, g, b, 0.3f);
        }
        
        try {
            BufferUploader.drawWithShader(builder.buildOrThrow());
        } catch (Exception e) {
        }
        
        // The icon is 30% of the shorter side, centred, then shifted -0.1 in y; for width 2 and
        // height 1 this gives iconSize 0.3, iconX = x + 0.85 and iconY = y + 0.25.
        float iconSize = Math.min(width, height) * 0.3f;
        float iconX = x + (width - iconSize) / 2;
        float iconY = y + (height - iconSize) / 2 - 0.1f;
        
        builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
        float camR = 0.4f, camG = 0.8f, camB = 0.4f;
        
        // The body is 60% by 40% of the icon square and centred inside it.
        float bodyW = iconSize * 0.6f;
        float bodyH = iconSize * 0.4f;
        float bodyX = iconX + (iconSize - bodyW) / 2;
        float bodyY = iconY + (iconSize - bodyH) / 2;
        
        builder.addVertex(matrix, bodyX, bodyY, z + 0.002f).setColor(camR, camG, camB, 1.0f);
        builder.addVertex(matrix, bodyX + bodyW, bodyY, z + 0.002f).setColor(camR, camG, camB, 1.0f);
        builder.addVertex(matrix, bodyX + bodyW, bodyY + bodyH, z + 0.002f).setColor(camR, camG, camB, 1.0f);
        builder.addVertex(matrix, bodyX, bodyY + bodyH, z + 0.002f).setColor(camR, camG, camB, 1.0f);
        
        // The lens is a trapezoid on the body's right edge, lensR wide, flaring by 0.3·lensR above
        // and below, in 80% of the body colour.
        float lensR = iconSize * 0.15f;
        float lensX = bodyX + bodyW;
        float lensY = bodyY + bodyH * 0.3f;
        
        builder.addVertex(matrix, lensX, lensY, z + 0.002f).setColor(camR * 0.8f, camG * 0.8f, camB * 0.8f, 1.0f);
        builder.addVertex(matrix, lensX + lensR, lensY - lensR * 0.3f, z + 0.002f).setColor(camR * 0.8f, camG * 0.8f, camB * 0.8f, 1.0f);
        builder.addVertex(matrix, lensX + lensR, lensY + bodyH * 0.4f + lensR * 0.3f, z + 0.002f).setColor(camR * 0.8f, camG * 0.8f, camB * 0.8f, 1.0f);
        builder.addVertex(matrix, lensX, lensY + bodyH * 0.4f, z + 0.002f).setColor(camR * 0.8f, camG * 0.8f, camB * 0.8f, 1.0f);
        
        BufferUploader.drawWithShader(builder.buildOrThrow());
        
        long time = System.currentTimeMillis();
        // Toggles every 500 ms; for example, at 1200 ms 1200/500 = 2, which is even, so the dot
        // shows.
        boolean blink = (time / 500) % 2 == 0;
        
        if (camera != null && blink) {
            builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
            float dotSize = 0.03f;
            // The dot is inset 0.02 from the right edge and from the y edge.
            float dotX = x + width - dotSize - 0.02f;
            float dotY = y + 0.02f;
            
            builder.addVertex(matrix, dotX, dotY, z + 0.003f).setColor(1.0f, 0.2f, 0.2f, 1.0f);
            builder.addVertex(matrix, dotX + dotSize, dotY, z + 0.003f).setColor(1.0f, 0.2f, 0.2f, 1.0f);
            builder.addVertex(matrix, dotX + dotSize, dotY + dotSize, z + 0.003f).setColor(1.0f, 0.2f, 0.2f, 1.0f);
            builder.addVertex(matrix, dotX, dotY + dotSize, z + 0.003f).setColor(1.0f, 0.2f, 0.2f, 1.0f);
            
            BufferUploader.drawWithShader(builder.buildOrThrow());
        }
        
        // Only blending is turned back off; the depth test and depth mask stay enabled.
        RenderSystem.disableBlend();
        poseStack.popPose();
    }
    
    /**
     * Draws a fixed sky-and-ground image, not the scene from the camera. It switches the
     * framebuffer and viewport to the 256-square target, then switches back to the main target and
     * the full window viewport. If the target cannot be created, it returns with the field still
     * null, so a later call tries again.
     */
    private static void updateCameraRenderTarget(CameraRenderData data, CameraBlockEntity camera, Minecraft mc) {
        if (data.renderTarget == null) {
            try {
                data.renderTarget = new TextureTarget(RENDER_SIZE, RENDER_SIZE, true, Minecraft.ON_OSX);
                data.renderTarget.setClearColor(0.1f, 0.1f, 0.15f, 1.0f);
            } catch (Exception e) {
                return; // Can't create render target
            }
        }
        
        // Simple render - just clear to a sky colour and draw the ground
        try {
            RenderTarget mainTarget = mc.getMainRenderTarget();
            
            // bindWrite(true) makes the offscreen target the draw destination; the explicit
            // viewport then matches its 256-pixel size.
            data.renderTarget.clear(Minecraft.ON_OSX);
            data.renderTarget.bindWrite(true);
            
            RenderSystem.viewport(0, 0, RENDER_SIZE, RENDER_SIZE);
            
            Level level = mc.level;
            if (level != null) {
                level.getTimeOfDay(1.0f);
                // Sky colour moves linearly with skyDarkness: 0 gives (0.4, 0.6, 0.9) and 1 gives
                // (0.7, 0.8, 0.7).
                float skyDarkness = level.getSkyDarken();
                
                float skyR = 0.4f + skyDarkness * 0.3f;
                float skyG = 0.6f + skyDarkness * 0.2f;
                float skyB = 0.9f - skyDarkness * 0.2f;
                RenderSystem.clearColor(skyR, skyG, skyB, 1.0f);
                // This clear replaces the dark colour set at creation, so that colour only remains
                // when there is no level.
                RenderSystem.clear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
                
                // Simple ground plane
                RenderSystem.setShader(GameRenderer::getPositionColorShader);
                Matrix4f mat = REUSABLE_IDENTITY.identity();
                
                BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                // The ground band runs from y = 153.6 (0.6 × 256) to 256 in target units and
                // darkens toward the far edge.
                float groundY = RENDER_SIZE * 0.6f;
                builder.addVertex(mat, 0, groundY, 0).setColor(0.3f, 0.5f, 0.2f, 1.0f);
                builder.addVertex(mat, RENDER_SIZE, groundY, 0).setColor(0.3f, 0.5f, 0.2f, 1.0f);
                builder.addVertex(mat, RENDER_SIZE, RENDER_SIZE, 0).setColor(0.2f, 0.3f, 0.1f, 1.0f);
                builder.addVertex(mat, 0, RENDER_SIZE, 0).setColor(0.2f, 0.3f, 0.1f, 1.0f);
                BufferUploader.drawWithShader(builder.buildOrThrow());
            }
            
            // Set even when the level is null, in which case the target holds only the creation
            // clear colour.
            data.valid = true;
            
            // Puts the main framebuffer and window-sized viewport back; without this, later
            // drawing would keep going into the 256-square target.
            mainTarget.bindWrite(true);
            RenderSystem.viewport(0, 0, mc.getWindow().getWidth(), mc.getWindow().getHeight());
            
        } catch (Exception e) {
            data.valid = false;
        }
    }
    
    /**
     * Binds textureId to unit 0 and draws it with the position-texture shader, so the quad carries
     * no per-vertex colour or lighting.
     */
    private static void renderCameraTexture(PoseStack poseStack, float x, float y, float width, float height,
                                           int textureId, boolean mirrored) {
        RenderSystem.setShaderTexture(0, textureId);
        RenderSystem.setShader(GameRenderer::getPositionTexShader);
        RenderSystem.enableDepthTest();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        
        Matrix4f matrix = poseStack.last().pose();
        float z = 0.126f;
        
        BufferBuilder builder = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
        
        // Mirroring swaps the u ends to flip the image horizontally; v runs from 0 at y to 1 at y
        // + height in both cases.
        float u0 = mirrored ? 1 : 0;
        float u1 = mirrored ? 0 : 1;
        
        builder.addVertex(matrix, x, y, z).setUv(u0, 0);
        builder.addVertex(matrix, x + width, y, z).setUv(u1, 0);
        builder.addVertex(matrix, x + width, y + height, z).setUv(u1, 1);
        builder.addVertex(matrix, x, y + height, z).setUv(u0, 1);
        
        BufferUploader.drawWithShader(builder.buildOrThrow());
        RenderSystem.disableBlend();
    }
    
    /**
     * Force an immediate re-render of a camera.
     */
    public static void updateCameraRender(BlockPos cameraPos, float yaw, float pitch) {
        // Zeroing the timestamp marks the entry as due; positions with no entry are ignored.
        CameraRenderData data = CAMERA_RENDERS.get(cameraPos);
        if (data != null) {
            data.lastRenderTime = 0;
        }
    }
    
    public static void cleanup() {
        // Frees every target's GL buffers before the map is emptied, since clear() alone would
        // drop the references without releasing them.
        for (CameraRenderData data : CAMERA_RENDERS.values()) {
            data.cleanup();
        }
        CAMERA_RENDERS.clear();
        // Also clear the security camera textures
        SecurityCameraRenderer.cleanup();
    }
    
    public static void removeCamera(BlockPos cameraPos) {
        // SecurityCameraRenderer is told to drop the position even when no local entry existed.
        CameraRenderData data = CAMERA_RENDERS.remove(cameraPos);
        if (data != null) {
            data.cleanup();
        }
        SecurityCameraRenderer.unregisterCamera(cameraPos);
    }
}
