// Stand-in for Minecraft's MultiBufferSource: only what this mod calls; the game itself is not served here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    static BufferSource immediate(ByteBufferBuilder buffer) {
        return new BufferSource(buffer);
    }

    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        protected BufferSource(ByteBufferBuilder buffer) {}

        @Override
        public VertexConsumer getBuffer(RenderType renderType) {
            return NoOpVertexConsumer.INSTANCE;
        }

        public void endBatch() {}

        public void endBatch(RenderType renderType) {}
    }
}
