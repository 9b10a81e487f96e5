/*
 * Carries one slice of a portrait image identified by a hash, so an image travels as up to four
 * chunks that the receiver joins by index. The hand-written codecs check every count before
 * allocating. The hash is capped at 80 characters, the index must lie inside the total, and each
 * slice is at most 512 KiB, so a whole image is at most 4 × 524,288 = 2,097,152 bytes.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PortraitImageChunkS2C(
        String imageHash,
        int chunkIndex,
        int totalChunks,
        byte[] chunkData
) implements CustomPacketPayload {

    public static final int MAX_CHUNK_BYTES = 512 * 1024;
    public static final int MAX_TOTAL_CHUNKS = 4;
    public static final int MAX_HASH_LEN = 80;

    public static final Type<PortraitImageChunkS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "portrait_image_chunk"));

    private static final StreamCodec<ByteBuf, byte[]> BOUNDED_CHUNK = new StreamCodec<>() {
        @Override
        public byte[] decode(ByteBuf buf) {
            int len = buf.readInt();
            // A negative or oversized length is refused before the array is allocated, so a bad
            // length field cannot force a huge allocation.
            if (len < 0 || len > MAX_CHUNK_BYTES) throw new DecoderException("PortraitImageChunkS2C chunk out of bounds: " + len);
            byte[] out = new byte[len];
            buf.readBytes(out);
            return out;
        }

        @Override
        public void encode(ByteBuf buf, byte[] arr) {
            buf.writeInt(arr.length);
            buf.writeBytes(arr);
        }
    };

    public static final StreamCodec<ByteBuf, PortraitImageChunkS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PortraitImageChunkS2C decode(ByteBuf buf) {
            String imageHash = ByteBufCodecs.stringUtf8(MAX_HASH_LEN).decode(buf);
            int chunkIndex = buf.readInt();
            int totalChunks = buf.readInt();
            // Checked before the slice is read. For example, idx=3 total=4 passes, while idx=4
            // total=4 or total=0 throws.
            if (chunkIndex < 0 || totalChunks < 1 || totalChunks > MAX_TOTAL_CHUNKS || chunkIndex >= totalChunks)
                throw new DecoderException("chunk index/total out of bounds: idx=" + chunkIndex + " total=" + totalChunks);
            byte[] chunkData = BOUNDED_CHUNK.decode(buf);
            return new PortraitImageChunkS2C(imageHash, chunkIndex, totalChunks, chunkData);
        }

        @Override
        public void encode(ByteBuf buf, PortraitImageChunkS2C pkt) {
            // Encode mirrors decode field by field without repeating the range checks, so
            // out-of-range values are caught only when the other side decodes them.
            ByteBufCodecs.stringUtf8(MAX_HASH_LEN).encode(buf, pkt.imageHash);
            buf.writeInt(pkt.chunkIndex);
            buf.writeInt(pkt.totalChunks);
            BOUNDED_CHUNK.encode(buf, pkt.chunkData);
        }
    };

    @Override
    public Type<PortraitImageChunkS2C> type() {
        return TYPE;
    }
}
