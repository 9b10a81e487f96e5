/*
 * Carries one chunk of a portrait image upload from client to server. Decode reads the upload id,
 * the index and total, then the chunk bytes through BOUNDED_CHUNK, then the final flag. It throws
 * a DecoderException for any value outside the limits declared here before it allocates chunk
 * data. With at most 4 chunks of 512 KB, one upload id carries at most 2 MB.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Chunked upload of a custom portrait image. The client splits the image
 * into pieces so each fits one custom-payload packet; the chunks belonging
 * together share the same {@link #uploadId}. Capped at 2 MB total.
 */
public record UploadPortraitImageC2S(
        String uploadId,
        int chunkIndex,
        int totalChunks,
        byte[] chunkData,
        boolean isFinal)
        implements CustomPacketPayload {

    public static final Type<UploadPortraitImageC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "upload_portrait_image"));

    public static final int MAX_UPLOAD_ID_LEN = 40;
    public static final int MAX_TOTAL_CHUNKS = 4; // 4 × 512 KB = 2 MB cap

    /**
     * Upper bound on the byte length of a single chunk, checked in BOUNDED_CHUNK before the array
     * is allocated.
     */
    public static final int MAX_CHUNK_BYTES = 512 * 1024;

    /**
     * Writes an int length prefix followed by the raw bytes. Decode checks the prefix first, so an
     * out-of-range length such as 600000 (above 524288) throws instead of allocating an array.
     */
    private static final StreamCodec<ByteBuf, byte[]> BOUNDED_CHUNK = new StreamCodec<>() {
        @Override
        public byte[] decode(ByteBuf buf) {
            int len = buf.readInt();
            if (len < 0 || len > MAX_CHUNK_BYTES) {
                throw new io.netty.handler.codec.DecoderException(
                        "UploadPortraitImageC2S chunk out of bounds: " + len);
            }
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

    public static final StreamCodec<ByteBuf, UploadPortraitImageC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public UploadPortraitImageC2S decode(ByteBuf buf) {
            // The string codec itself accepts up to 512 characters; the tighter 40-character limit
            // is checked right after decoding.
            String uploadId = ByteBufCodecs.stringUtf8(512).decode(buf);
            if (uploadId == null || uploadId.length() > MAX_UPLOAD_ID_LEN) {
                throw new io.netty.handler.codec.DecoderException("uploadId out of bounds");
            }
            int chunkIndex = buf.readInt();
            int totalChunks = buf.readInt();
            // Indices run from 0 to totalChunks-1. For example, idx=4 with total=4 fails the last
            // test, and total=5 fails the MAX_TOTAL_CHUNKS cap.
            if (chunkIndex < 0 || totalChunks < 1
                    || totalChunks > MAX_TOTAL_CHUNKS || chunkIndex >= totalChunks) {
                throw new io.netty.handler.codec.DecoderException(
                        "chunk index/total out of bounds: idx=" + chunkIndex + " total=" + totalChunks);
            }
            byte[] chunkData = BOUNDED_CHUNK.decode(buf);
            boolean isFinal = buf.readBoolean();
            return new UploadPortraitImageC2S(uploadId, chunkIndex, totalChunks, chunkData, isFinal);
        }

        @Override
        public void encode(ByteBuf buf, UploadPortraitImageC2S pkt) {
            // Encode checks none of these limits, so an out-of-bounds packet is only rejected when
            // the receiving side decodes it.
            ByteBufCodecs.stringUtf8(512).encode(buf, pkt.uploadId);
            buf.writeInt(pkt.chunkIndex);
            buf.writeInt(pkt.totalChunks);
            BOUNDED_CHUNK.encode(buf, pkt.chunkData);
            buf.writeBoolean(pkt.isFinal);
        }
    };

    @Override
    public Type<UploadPortraitImageC2S> type() {
        return TYPE;
    }
}
