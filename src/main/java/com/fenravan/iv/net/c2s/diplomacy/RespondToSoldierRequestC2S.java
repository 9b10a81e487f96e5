/*
 * Defines the payload answering one soldier request, identified by its request UUID rather than by
 * a player, with an accept flag, a routing id and a codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RespondToSoldierRequestC2S(UUID requestId, boolean accept) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RespondToSoldierRequestC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "respond_to_soldier_request"));
    /**
     * The request id goes through the general string Codec adapted to the byte buffer, unlike the
     * length-capped stringUtf8 several sibling payloads use. The boolean follows it, and
     * UUID.fromString rejects malformed text on decode.
     */
    public static final StreamCodec<ByteBuf, RespondToSoldierRequestC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.fromCodec(Codec.STRING.xmap(UUID::fromString, UUID::toString)),
            RespondToSoldierRequestC2S::requestId,
            ByteBufCodecs.BOOL,
            RespondToSoldierRequestC2S::accept,
            RespondToSoldierRequestC2S::new
    );

    @Override
    public CustomPacketPayload.Type<RespondToSoldierRequestC2S> type() {
        return TYPE;
    }
}
