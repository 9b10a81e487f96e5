/*
 * Carries the UUID of the player being invited to the sender's alliance.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record InviteToAllianceC2S(UUID invitedPlayerUUID) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<InviteToAllianceC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "invite_to_alliance"));
    /**
     * Unlike the other UUID fields in these packets, this one goes through ByteBufCodecs.fromCodec
     * with a string Codec. That writes it as an NBT tag instead of a 512-character-capped UTF-8
     * string, so its bytes on the wire differ.
     */
    public static final StreamCodec<ByteBuf, InviteToAllianceC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.fromCodec(Codec.STRING.xmap(UUID::fromString, UUID::toString)), InviteToAllianceC2S::invitedPlayerUUID, InviteToAllianceC2S::new);

    public CustomPacketPayload.Type<InviteToAllianceC2S> type() {
        return TYPE;
    }
}
