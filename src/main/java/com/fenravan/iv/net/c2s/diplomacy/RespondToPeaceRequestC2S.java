/*
 * Defines the payload with which a client answers a peace request from another player, giving that
 * player's UUID and whether the request is accepted.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RespondToPeaceRequestC2S(UUID fromPlayer, boolean accept) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RespondToPeaceRequestC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "respond_to_peace_request"));
    /**
     * On the wire the requester's UUID comes first as capped UTF-8 text, then one boolean. Decode
     * reads the fields back in this order, and malformed UUID text fails in UUID.fromString.
     */
    public static final StreamCodec<ByteBuf, RespondToPeaceRequestC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
            RespondToPeaceRequestC2S::fromPlayer,
            ByteBufCodecs.BOOL,
            RespondToPeaceRequestC2S::accept,
            RespondToPeaceRequestC2S::new
    );

    @Override
    public CustomPacketPayload.Type<RespondToPeaceRequestC2S> type() {
        return TYPE;
    }
}
