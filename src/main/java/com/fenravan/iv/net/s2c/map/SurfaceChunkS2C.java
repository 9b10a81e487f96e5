/*
 * Sends surface data for one chunk: a long key plus one material byte and one int height per
 * column. The layout has a fixed size of 8 + 256 + 256 * 4 = 1288 bytes, so no lengths are
 * written.
 */
package com.fenravan.iv.net.s2c.map;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SurfaceChunkS2C(long chunkKey, byte[] material, int[] height) implements CustomPacketPayload {
    /**
     * One entry per column of a 16 by 16 chunk, so both arrays are indexed 0 to 255.
     */
    public static final int COLUMNS = 16 * 16;
    public static final Type<SurfaceChunkS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "surface_chunk"));
    public static final StreamCodec<ByteBuf, SurfaceChunkS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, SurfaceChunkS2C packet) {
            buf.writeLong(packet.chunkKey);
            // Exactly COLUMNS bytes and COLUMNS ints are written, so both arrays must hold at
            // least 256 elements.
            buf.writeBytes(packet.material, 0, COLUMNS);
            for (int i = 0; i < COLUMNS; i++) buf.writeInt(packet.height[i]);
        }

        @Override
        public SurfaceChunkS2C decode(ByteBuf buf) {
            long key = buf.readLong();
            byte[] material = new byte[COLUMNS];
            buf.readBytes(material, 0, COLUMNS);
            int[] height = new int[COLUMNS];
            for (int i = 0; i < COLUMNS; i++) height[i] = buf.readInt();
            return new SurfaceChunkS2C(key, material, height);
        }
    };

    @Override
    public Type<SurfaceChunkS2C> type() {
        return TYPE;
    }
}
