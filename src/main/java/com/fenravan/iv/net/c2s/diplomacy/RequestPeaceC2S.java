/*
 * Defines the payload naming one target player by UUID for a peace request, with its routing id
 * and codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RequestPeaceC2S(UUID targetPlayer) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RequestPeaceC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "request_peace"));
    /**
     * The target UUID travels as a UTF-8 string of at most 512 characters. Decoding fails in
     * UUID.fromString if the text is not a valid UUID.
     */
    public static final StreamCodec<ByteBuf, RequestPeaceC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
            RequestPeaceC2S::targetPlayer,
            RequestPeaceC2S::new
    );

    @Override
    public CustomPacketPayload.Type<RequestPeaceC2S> type() {
        return TYPE;
    }
}
