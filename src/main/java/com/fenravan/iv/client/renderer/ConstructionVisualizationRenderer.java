package com.fenravan.iv.client.renderer;

import com.fenravan.iv.world.entity.BuilderEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

/**
 * Static helpers for the construction marker, progress label, particles and block outline. All
 * state is static, so every marker shares one rotation and one text cache.
 */
public class ConstructionVisualizationRenderer {
    // Path to the wrench texture
    private static final ResourceLocation WRENCH_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "textures/entity/construction_wrench.png");
    
    // State for rotation animation
    private static float globalRotation = 0.0f;
    /**
     * The step is per call, not per tick or per second, so spin speed follows frame rate and how
     * many markers are drawn. Two markers in one frame each advance it by 2 degrees.
     */
    private static final float ROTATION_SPEED = 2.0f; // degrees per call
    private static final float PARTICLE_SPAWN_RATE = 0.3f; // chance to spawn particle per call

    // Cached text layout, recomputed only when progress% or upgrade level changes
    private static int cachedProgressInt = -1;
    /**
     * These three are refreshed together in renderProgressText; cachedProgressInt starts at -1 so
     * the first call always builds the text.
     */
    private static String cachedUpgradeLevel = "";
    private static String cachedText = "";
    private static int cachedTextWidth = -1;

    // Shared dust particle options (red)
    private static final net.minecraft.core.particles.DustParticleOptions CONSTRUCTION_DUST =
            new net.minecraft.core.particles.DustParticleOptions(
                    new org.joml.Vector3f(1.0f, 0.0f, 0.0f), 1.0f);
    
    /**
     * Renders a spinning cube construction marker above a target block position
     * @param x X coordinate of target
     * @param y Y coordinate of target
     * @param z Z coordinate of target
     * @param scale Scale of the cube
     * @param progress Current progress (0.0 to 1.0)
     * @param upgradeLevel Current upgrade level name
     * @param poseStack PoseStack for transformations
     * @param bufferSource Buffer source for rendering
     * @param packedLight Light level
     * @param partialTick Partial tick (unused)
     */
    public static void renderConstructionMarker(
            double x, double y, double z,
            float scale, float progress, String upgradeLevel,
            PoseStack poseStack, MultiBufferSource bufferSource,
            int packedLight, float partialTick) {
        
        // Advance rotation by a fixed step per call
        globalRotation += ROTATION_SPEED;
        // A single subtraction is enough because each call adds only 2 degrees, keeping the angle
        // in [0, 360).
        if (globalRotation >= 360.0f) {
            globalRotation -= 360.0f;
        }
        
        poseStack.pushPose();
        
        // Translate to position
        poseStack.translate(x + 0.5, y + 1.0, z + 0.5); // Float 1 block above
        
        // Apply rotation
        poseStack.mulPose(Axis.YP.rotationDegrees(globalRotation));
        
        // Scale the cube
        poseStack.scale(scale, scale, scale);
        
        // Render a cube with colored faces
        renderTexturedCube(poseStack, bufferSource, packedLight);
        
        poseStack.popPose();
        
        // Render progress text
        if (upgradeLevel != null && !upgradeLevel.isEmpty()) {
            // The label sits 0.3 above the target, below the cube at +1.0. Null or empty level
            // names draw no text.
            renderProgressText(x + 0.5, y + 0.3, z + 0.5, upgradeLevel, progress,
                    poseStack, bufferSource, packedLight);
        }
    }
    
    /**
     * Renders a simple cube with colored faces
     */
    private static void renderTexturedCube(PoseStack poseStack,
                                          MultiBufferSource bufferSource,
                                          int packedLight) {
        // Vertices here carry position, color, a fixed UV, light and normal; no overlay is set.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        Matrix4f matrix = poseStack.last().pose();
        
        // Cube dimensions
        float size = 0.5f;
        
        // Base color (RGBA)
        float r, g, b, a;
        r = 1.0f;
        g = 0.8f;
        b = 0.2f;
        a = 1.0f;
        
        // Front face
        addColoredQuad(consumer, matrix, 
            -size, -size, size,
            size, -size, size,
            size, size, size,
            -size, size, size,
            r, g, b, a, packedLight);
        
        // Back face
        addColoredQuad(consumer, matrix,
            size, -size, -size,
            -size, -size, -size,
            -size, size, -size,
            size, size, -size,
            r * 0.8f, g * 0.8f, b * 0.8f, a, packedLight);
        
        // Top face
        addColoredQuad(consumer, matrix,
            -size, size, size,
            size, size, size,
            size, size, -size,
            -size, size, -size,
            r * 0.9f, g * 0.9f, b * 0.9f, a, packedLight);
        
        // Bottom face
        addColoredQuad(consumer, matrix,
            -size, -size, -size,
            size, -size, -size,
            size, -size, size,
            -size, -size, size,
            r * 0.7f, g * 0.7f, b * 0.7f, a, packedLight);
        
        // Left face
        addColoredQuad(consumer, matrix,
            -size, -size, -size,
            -size, -size, size,
            -size, size, size,
            -size, size, -size,
            r * 0.85f, g * 0.85f, b * 0.85f, a, packedLight);
        
        // Right face
        addColoredQuad(consumer, matrix,
            size, -size, size,
            size, -size, -size,
            size, size, -size,
            size, size, size,
            r * 0.75f, g * 0.75f, b * 0.75f, a, packedLight);
    }
    
    /**
     * Helper method to add a colored quad with light level
     */
    private static void addColoredQuad(VertexConsumer consumer, Matrix4f matrix,
                                       float x1, float y1, float z1,
                                       float x2, float y2, float z2,
                                       float x3, float y3, float z3,
                                       float x4, float y4, float z4,
                                       float r, float g, float b, float a,
                                       int packedLight) {
        // Add each vertex with color and light
        consumer.addVertex(matrix, x1, y1, z1).setColor(r, g, b, a).setUv(0.0f, 0.0f).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);
        consumer.addVertex(matrix, x2, y2, z2).setColor(r, g, b, a).setUv(0.0f, 0.0f).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);
        consumer.addVertex(matrix, x3, y3, z3).setColor(r, g, b, a).setUv(0.0f, 0.0f).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);
        consumer.addVertex(matrix, x4, y4, z4).setColor(r, g, b, a).setUv(0.0f, 0.0f).setLight(packedLight).setNormal(0.0f, 1.0f, 0.0f);
    }
    
    /**
     * Renders the progress text near the construction marker
     */
    private static void renderProgressText(double x, double y, double z,
                                          String upgradeLevel, float progress,
                                          PoseStack poseStack,
                                          MultiBufferSource bufferSource,
                                          int packedLight) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        
        // Make text face the camera
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        
        // Scale down the text
        float scale = 0.01f;
        // Negating X and Y flips the text right way up, since font glyphs are laid out with Y
        // down. 0.01 makes one font pixel a hundredth of a block.
        poseStack.scale(-scale, -scale, scale);
        
        // Only rebuild text + measure width when progress%/upgrade level changes
        int progressInt = (int) (progress * 100);
        // The cache holds one entry, so several markers with different text rebuild it on every
        // call as they alternate.
        if (progressInt != cachedProgressInt || !upgradeLevel.equals(cachedUpgradeLevel)) {
            cachedProgressInt = progressInt;
            cachedUpgradeLevel = upgradeLevel;
            cachedText = upgradeLevel + " | " + progressInt + "%";
            cachedTextWidth = mc.font.width(cachedText);
        }
        String text = cachedText;
        int width = cachedTextWidth;
        
        // Render the text
        mc.font.drawInBatch(
                net.minecraft.network.chat.Component.literal(text),
                -width / 2, 0, 0xFFDEAD1F, true,
                poseStack.last().pose(),
                bufferSource,
                net.minecraft.client.gui.Font.DisplayMode.NORMAL,
                0, packedLight);
        
        poseStack.popPose();
    }
    
    /**
     * Renders a simple construction effect for builders
     */
    public static void renderBuilderWorkingIndicator(BuilderEntity builder, PoseStack poseStack,
                                                     MultiBufferSource bufferSource, int packedLight) {
        // No task name means the builder is idle: no marker and no particles.
        if (builder.getCurrentTaskName() != null && !builder.getCurrentTaskName().isEmpty()) {
            // Render a small spinning cube above the builder
            renderConstructionMarker(
                    builder.getX(),
                    builder.getY() + builder.getBbHeight(),
                    builder.getZ(),
                    0.3f, // Smaller size
                    builder.getCurrentTaskProgress(),
                    builder.getCurrentTaskName(),
                    poseStack, bufferSource, packedLight, 1.0f
            );
            
            // Spawn particles around the builder (client-side only)
            spawnConstructionParticles(builder.getX(), builder.getY(), builder.getZ(), builder.getCurrentTaskProgress());
        }
    }
    
    /**
     * Spawns construction particles around a position (client-side visual effect)
     */
    public static void spawnConstructionParticles(double x, double y, double z, float progress) {
        // Chance per call is about 30%, so the particle rate follows frame rate.
        if (Math.random() <= PARTICLE_SPAWN_RATE) {
            net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
            if (mc.level != null) {
                // Spawn particles in a small area around the position
                double particleX = x + (Math.random() - 0.5) * 1.0;
                double particleY = y + Math.random() * 0.5;
                double particleZ = z + (Math.random() - 0.5) * 1.0;
                
                // Small velocity for particles
                double velocityX = (Math.random() - 0.5) * 0.1;
                double velocityY = Math.random() * 0.1;
                double velocityZ = (Math.random() - 0.5) * 0.1;
                
                // Spawn construction particles (red dust)
                mc.level.addParticle(CONSTRUCTION_DUST,
                    particleX, particleY, particleZ, velocityX, velocityY, velocityZ);
                
                // Past half progress, sometimes also spawn happy villager particles
                if (progress > 0.5f && Math.random() < 0.5) {
                    mc.level.addParticle(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                        particleX, particleY, particleZ, velocityX * 0.5, velocityY * 0.5, velocityZ * 0.5);
                }
            }
        }
    }
    
    /**
     * Renders a wireframe cube outline around a target block
     */
    public static void renderBlockHighlight(double x, double y, double z,
                                           PoseStack poseStack,
                                           MultiBufferSource bufferSource,
                                           float progress) {
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        
        // Pulsing glow intensity, scaled by progress
        float glowIntensity = (float) Math.sin(System.currentTimeMillis() * 0.01) * 0.5f + 0.5f;
        glowIntensity *= progress; // Fade in with progress
        
        // RenderType.LINES takes vertices in pairs, one line segment per pair, hence each corner
        // repeated below.
        VertexConsumer buffer = bufferSource.getBuffer(RenderType.LINES);
        Matrix4f matrix = poseStack.last().pose();
        
        // Lines forming a cube outline
        float size = 0.5f;
        int color = (int)(255 * glowIntensity) << 24 | 0x00FF00; // Green with alpha
        
        // Top face edges
        buffer.addVertex(matrix, -size, size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, size, size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, size, size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, 1.0f);
        buffer.addVertex(matrix, size, size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, 1.0f);
        buffer.addVertex(matrix, size, size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), -1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, -size, size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), -1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, -size, size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, -1.0f);
        buffer.addVertex(matrix, -size, size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, -1.0f);
        
        // Vertical edges
        buffer.addVertex(matrix, -size, -size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        buffer.addVertex(matrix, -size, size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        buffer.addVertex(matrix, size, -size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        buffer.addVertex(matrix, size, size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        buffer.addVertex(matrix, size, -size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        buffer.addVertex(matrix, size, size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        buffer.addVertex(matrix, -size, -size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        buffer.addVertex(matrix, -size, size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 1.0f, 0.0f);
        
        // Bottom face edges
        buffer.addVertex(matrix, -size, -size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, size, -size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, size, -size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, 1.0f);
        buffer.addVertex(matrix, size, -size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, 1.0f);
        buffer.addVertex(matrix, size, -size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), -1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, -size, -size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), -1.0f, 0.0f, 0.0f);
        buffer.addVertex(matrix, -size, -size, size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, -1.0f);
        buffer.addVertex(matrix, -size, -size, -size).setColor(0, 255, 0, (int)(glowIntensity * 200)).setNormal(poseStack.last(), 0.0f, 0.0f, -1.0f);
        
        poseStack.popPose();
    }
}
