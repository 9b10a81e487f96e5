// Stand-in for Minecraft's TextureTarget: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.pipeline;

public class TextureTarget extends RenderTarget {
    public TextureTarget(int width, int height, boolean useDepth, boolean clearError) {
        super(useDepth);
        this.resize(width, height, clearError);
    }
}
