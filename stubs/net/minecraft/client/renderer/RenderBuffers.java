// Stand-in for Minecraft's RenderBuffers: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = MultiBufferSource.immediate(new ByteBufferBuilder(256));

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
}
