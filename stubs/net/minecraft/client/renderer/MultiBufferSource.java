// Stand-in for Minecraft's MultiBufferSource: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

/**
 * getBuffer ignores the render type and gives a new block-format builder; endBatch draws nothing,
 * unlike Minecraft.
 */
public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;

        protected BufferSource(ByteBufferBuilder buffer) {
            this.sharedBuffer = buffer;
        }

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return new BufferBuilder(sharedBuffer, VertexFormat.Mode.QUADS, DefaultVertexFormat.BLOCK);
        }

        public void endBatch() {}

        public void endBatch(RenderType renderType) {}
    }
}
