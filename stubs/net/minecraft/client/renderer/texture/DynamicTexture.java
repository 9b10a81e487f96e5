// Stand-in for Minecraft's DynamicTexture: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    /**
     * Pixels are ignored here; Minecraft keeps and uploads them.
     */
    public DynamicTexture(NativeImage pixels) {}

    public void upload() {}
}
