/*
 * Carries an image-generation request for a villager: the citizen id, source image bytes, a text
 * prompt, and a generation type that the constants at the end map to img2img or text2img.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: Player requests image generation for a villager — optionally sending an
 * image for img2img, or just a text prompt for text2img.
 */
public record ImageGenC2S(int citizenId, byte[] sourceImageData, String prompt, int genType) implements CustomPacketPayload {

    public static final Type<ImageGenC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "image_gen_c2s"));

    private static final int MAX_PROMPT_LEN = 1024;
    private static final int MAX_IMAGE_BYTES = 1024 * 1024; // 1 MB

    /**
     * On decode, byteArray rejects arrays longer than 1 MB and stringUtf8 rejects prompts over
     * 1024 characters, which bounds what a client can make the server allocate.
     */
    public static final StreamCodec<ByteBuf, ImageGenC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ImageGenC2S::citizenId,
            ByteBufCodecs.byteArray(MAX_IMAGE_BYTES), ImageGenC2S::sourceImageData,
            ByteBufCodecs.stringUtf8(MAX_PROMPT_LEN), ImageGenC2S::prompt,
            ByteBufCodecs.VAR_INT, ImageGenC2S::genType,
            ImageGenC2S::new
    );

    @Override
    public Type<ImageGenC2S> type() {
        return TYPE;
    }

    /**
     * genType is a plain int compared against these values, and the codec accepts any number.
     */
    public static final int TYPE_IMG2IMG = 0;
    public static final int TYPE_TEXT2IMG = 1;
}
