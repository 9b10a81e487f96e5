// Stand-in for Minecraft's RenderTarget: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int viewWidth;
    public int viewHeight;

    public RenderTarget(boolean useDepth) {}

    public void resize(int width, int height, boolean clearError) {
        this.width = width;
        this.height = height;
        this.viewWidth = width;
        this.viewHeight = height;
    }

    public void bindWrite(boolean setViewport) {}

    public void clear(boolean clearError) {}

    public void setClearColor(float red, float green, float blue, float alpha) {}

    /**
     * Always 0, unlike Minecraft's GL texture id.
     */
    public int getColorTextureId() { return 0; }

    public void destroyBuffers() {}
}
