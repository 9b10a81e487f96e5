// Stand-in for NeoForge's QuadBakingVertexConsumer: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.model.pipeline;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class QuadBakingVertexConsumer implements VertexConsumer {
    private static final int STRIDE = 8;

    private final int[] vertices = new int[4 * STRIDE];
    private int vertexIndex = -1;
    private int tintIndex = -1;
    private Direction direction = Direction.DOWN;
    private TextureAtlasSprite sprite;
    private boolean shade;

    private int base(int offset) {
        return Math.max(0, Math.min(vertexIndex, 3)) * STRIDE + offset;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        vertexIndex++;
        vertices[base(0)] = Float.floatToRawIntBits(x);
        vertices[base(1)] = Float.floatToRawIntBits(y);
        vertices[base(2)] = Float.floatToRawIntBits(z);
        return this;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        vertices[base(3)] = (alpha & 0xFF) << 24 | (blue & 0xFF) << 16 | (green & 0xFF) << 8 | (red & 0xFF);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        vertices[base(4)] = Float.floatToRawIntBits(u);
        vertices[base(5)] = Float.floatToRawIntBits(v);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        vertices[base(6)] = (u & 0xFFFF) | (v & 0xFFFF) << 16;
        return this;
    }

    @Override
    public VertexConsumer setNormal(float normalX, float normalY, float normalZ) {
        vertices[base(7)] = ((int) (normalX * 127.0F) & 0xFF) | ((int) (normalY * 127.0F) & 0xFF) << 8
                | ((int) (normalZ * 127.0F) & 0xFF) << 16;
        return this;
    }

    public void setTintIndex(int tintIndex) {
        this.tintIndex = tintIndex;
    }

    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    public void setSprite(TextureAtlasSprite sprite) {
        this.sprite = sprite;
    }

    public void setShade(boolean shade) {
        this.shade = shade;
    }

    public BakedQuad bakeQuad() {
        BakedQuad quad = new BakedQuad(vertices.clone(), tintIndex, direction, sprite, shade);
        vertexIndex = -1;
        return quad;
    }
}
