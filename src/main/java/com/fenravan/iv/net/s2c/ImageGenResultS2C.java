/*
 * Returns the outcome of an image generation request to the client: the raw image bytes, the
 * prompt, a success flag and an error message. A custom length-prefixed codec handles the bytes,
 * and stock UTF-8 codecs handle the strings. A composite codec chains them in the declared order.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: result of an image generation request.
 *
 * The image data is limited to 512 KB when decoded.
 */
public record ImageGenResultS2C(
    byte[] imageData,
    String prompt,
    boolean success,
    String errorMessage
) implements CustomPacketPayload {

    public static final Type<ImageGenResultS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "image_gen_result_s2c")
    );

    /**
     * 512 * 1024 = 524288 bytes; decode rejects any larger length prefix before it allocates the
     * array.
     */
    private static final int MAX_IMAGE_BYTES = 512 * 1024;
    private static final int MAX_PROMPT_LEN  = 1000;
    private static final int MAX_ERROR_LEN   = 500;

    private static final StreamCodec<ByteBuf, byte[]> BOUNDED_IMAGE = new StreamCodec<>() {
        @Override
        public byte[] decode(ByteBuf buf) {
            // A four-byte signed length comes before the data; a negative value from a corrupt
            // stream is rejected along with oversized ones.
            int len = buf.readInt();
            if (len < 0 || len > MAX_IMAGE_BYTES) {
                throw new DecoderException("ImageGenResult image too large: " + len);
            }
            byte[] out = new byte[len];
            buf.readBytes(out);
            return out;
        }

        @Override
        public void encode(ByteBuf buf, byte[] arr) {
            // Encode writes any length, and only decode enforces MAX_IMAGE_BYTES, so the sender
            // has to keep arrays within that limit for the client to accept them.
            buf.writeInt(arr.length);
            buf.writeBytes(arr);
        }
    };

    public static final StreamCodec<ByteBuf, ImageGenResultS2C> STREAM_CODEC = StreamCodec.composite(
        BOUNDED_IMAGE,                               ImageGenResultS2C::imageData,
        ByteBufCodecs.stringUtf8(MAX_PROMPT_LEN),    ImageGenResultS2C::prompt,
        ByteBufCodecs.BOOL,                          ImageGenResultS2C::success,
        ByteBufCodecs.stringUtf8(MAX_ERROR_LEN),     ImageGenResultS2C::errorMessage,
        ImageGenResultS2C::new
    );

    @Override public Type<ImageGenResultS2C> type() { return TYPE; }
}
