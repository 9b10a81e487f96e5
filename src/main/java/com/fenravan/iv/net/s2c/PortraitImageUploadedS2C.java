/*
 * Reports the outcome of a portrait upload to the client: which upload it answers, the resulting
 * image hash, whether it succeeded, and an error text.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PortraitImageUploadedS2C(
        String uploadId,
        String imageHash,
        boolean success,
        String error
) implements CustomPacketPayload {

    public static final int MAX_HASH_LEN = 80;
    public static final int MAX_UPLOAD_ID_LEN = 40;
    public static final int MAX_ERROR_LEN = 64;

    public static final Type<PortraitImageUploadedS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "portrait_image_uploaded"));

    /**
     * Each string has its own cap: 40 characters for the upload id, 80 for the hash and 64 for the
     * error. All four fields are always written, so hash and error are on the wire whether or not
     * success is true.
     */
    public static final StreamCodec<ByteBuf, PortraitImageUploadedS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(MAX_UPLOAD_ID_LEN),
            PortraitImageUploadedS2C::uploadId,
            ByteBufCodecs.stringUtf8(MAX_HASH_LEN),
            PortraitImageUploadedS2C::imageHash,
            ByteBufCodecs.BOOL,
            PortraitImageUploadedS2C::success,
            ByteBufCodecs.stringUtf8(MAX_ERROR_LEN),
            PortraitImageUploadedS2C::error,
            PortraitImageUploadedS2C::new
    );

    @Override
    public Type<PortraitImageUploadedS2C> type() {
        return TYPE;
    }
}
