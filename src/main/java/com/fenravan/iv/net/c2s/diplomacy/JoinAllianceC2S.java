/*
 * Defines the client-to-server payload asking to join one alliance, identified only by its UUID,
 * together with the type id and codec the network layer uses to route and serialize it.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: spieler beantragt Beitritt zu einer Allianz.
 */
public record JoinAllianceC2S(UUID allianceId) implements CustomPacketPayload {

    public static final Type<JoinAllianceC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "join_alliance"));

    /**
     * The UUID travels in its text form through the general string Codec. When decoding, text that
     * is not a valid UUID makes UUID.fromString throw.
     */
    public static final StreamCodec<ByteBuf, JoinAllianceC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.fromCodec(Codec.STRING.xmap(UUID::fromString, UUID::toString)), JoinAllianceC2S::allianceId,
            JoinAllianceC2S::new);

    @Override
    public Type<JoinAllianceC2S> type() {
        return TYPE;
    }
}
