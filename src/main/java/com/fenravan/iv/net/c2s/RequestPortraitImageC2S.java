/*
 * Requests a portrait image by its hash, sent as a single UTF-8 string.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestPortraitImageC2S(String imageHash) implements CustomPacketPayload {

    public static final Type<RequestPortraitImageC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_portrait_image"));

    /**
     * Public, and it bounds the string on both encode and decode. SelectPortraitImageC2S uses the
     * same 80 cap but keeps only 64 lowercase hex digits, so this limit is looser than any hash
     * that handler accepts.
     */
    public static final int MAX_HASH_LEN = 80;

    public static final StreamCodec<ByteBuf, RequestPortraitImageC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.stringUtf8(MAX_HASH_LEN),
                    RequestPortraitImageC2S::imageHash,
                    RequestPortraitImageC2S::new);

    @Override
    public Type<RequestPortraitImageC2S> type() { return TYPE; }
}
