// Stand-in for Minecraft's ByteBufferBuilder: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    public ByteBufferBuilder(int capacity) {}

    @Override
    public void close() {}

    public class Result implements AutoCloseable {
        @Override
        public void close() {}
    }
}
