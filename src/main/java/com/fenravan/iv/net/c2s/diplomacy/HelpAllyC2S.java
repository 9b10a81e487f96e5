/*
 * Names the allied player the sender wants to help. The UUID crosses the wire as its text form,
 * capped at 512 characters, and is rebuilt with UUID.fromString on the receiving side.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HelpAllyC2S(UUID allyPlayer) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<HelpAllyC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "help_ally"));
    public static final StreamCodec<ByteBuf, HelpAllyC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString), HelpAllyC2S::allyPlayer, HelpAllyC2S::new);

    public CustomPacketPayload.Type<HelpAllyC2S> type() {
        return TYPE;
    }
}
