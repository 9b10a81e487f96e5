/*
 * Names the player the sender wants to declare war on. The UUID is written as its string form,
 * capped at 512 characters, and parsed back with UUID.fromString, so malformed text makes decoding
 * fail with IllegalArgumentException.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeclareWarC2S(UUID targetPlayer) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeclareWarC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "declare_war"));
    public static final StreamCodec<ByteBuf, DeclareWarC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString), DeclareWarC2S::targetPlayer, DeclareWarC2S::new);

    public CustomPacketPayload.Type<DeclareWarC2S> type() {
        return TYPE;
    }
}
