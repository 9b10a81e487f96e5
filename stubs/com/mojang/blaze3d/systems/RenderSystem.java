// Stand-in for Minecraft's RenderSystem: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.VertexSorting;
import java.util.function.Supplier;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import org.joml.Matrix4f;

public class RenderSystem {
    private static Matrix4f projectionMatrix = new Matrix4f();

    public static boolean isOnRenderThread() { return true; }

    public static void assertOnRenderThread() {}

    /**
     * Runs the call at once. The game queues calls made off its render thread, but
     * isOnRenderThread always says true here.
     */
    public static void recordRenderCall(Runnable call) {
        call.run();
    }

    public static void enableBlend() {}

    public static void disableBlend() {}

    public static void defaultBlendFunc() {}

    public static void blendFuncSeparate(GlStateManager.SourceFactor sourceFactor, GlStateManager.DestFactor destFactor, GlStateManager.SourceFactor sourceFactorAlpha, GlStateManager.DestFactor destFactorAlpha) {}

    public static void enableDepthTest() {}

    public static void disableDepthTest() {}

    public static void depthMask(boolean flag) {}

    public static void enableCull() {}

    public static void disableCull() {}

    public static void enableScissor(int x, int y, int width, int height) {}

    public static void disableScissor() {}

    public static void viewport(int x, int y, int width, int height) {}

    public static void clearColor(float red, float green, float blue, float alpha) {}

    public static void clear(int mask, boolean checkError) {}

    public static void setShader(Supplier<ShaderInstance> shader) {}

    /**
     * Always null, since setShader stores nothing; the game returns the shader that was set last.
     */
    public static ShaderInstance getShader() { return null; }

    public static void setShaderTexture(int unit, ResourceLocation texture) {}

    public static void setShaderTexture(int unit, int textureId) {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {}

    public static void setProjectionMatrix(Matrix4f matrix, VertexSorting sorting) {
        projectionMatrix = new Matrix4f(matrix);
    }

    public static Matrix4f getProjectionMatrix() { return projectionMatrix; }
}
