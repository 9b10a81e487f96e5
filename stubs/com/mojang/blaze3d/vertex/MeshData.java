// Stand-in for Minecraft's MeshData: only what this mod calls; the game itself is not served here.
package com.mojang.blaze3d.vertex;

public class MeshData implements AutoCloseable {
    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        return new SortState();
    }

    @Override
    public void close() {}

    public static class SortState {
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder buffer, VertexSorting sorting) {
            return null;
        }
    }
}
