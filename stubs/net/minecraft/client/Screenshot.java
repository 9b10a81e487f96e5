// Stand-in for Minecraft's Screenshot: only what this mod calls; the game itself is not served here.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static NativeImage takeScreenshot(RenderTarget framebuffer) {
        // A blank image, unlike Minecraft, which copies the framebuffer's pixels.
        return new NativeImage(Math.max(1, framebuffer.width), Math.max(1, framebuffer.height), false);
    }
}
