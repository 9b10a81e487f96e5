// Stand-in for Minecraft's Tesselator: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private static final Tesselator INSTANCE = new Tesselator();
    private final ByteBufferBuilder buffer = new ByteBufferBuilder(256);

    public static Tesselator getInstance() { return INSTANCE; }

    public BufferBuilder begin(VertexFormat.Mode mode, VertexFormat format) {
        return new BufferBuilder(buffer, mode, format);
    }
}
