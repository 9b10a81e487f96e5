// Vertex sink of the client stand-in: takes every vertex and draws nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

final class NoOpVertexConsumer implements VertexConsumer {
    static final NoOpVertexConsumer INSTANCE = new NoOpVertexConsumer();

    @Override
    public VertexConsumer addVertex(float x, float y, float z) { return this; }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }

    @Override
    public VertexConsumer setUv(float u, float v) { return this; }

    @Override
    public VertexConsumer setUv1(int u, int v) { return this; }

    @Override
    public VertexConsumer setUv2(int u, int v) { return this; }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) { return this; }
}
