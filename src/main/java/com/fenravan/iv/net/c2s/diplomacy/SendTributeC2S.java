/*
 * Defines the payload that sends a tribute amount with an accompanying text message to one player,
 * with its routing id and codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SendTributeC2S(UUID targetPlayer, long amount, String message) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SendTributeC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "send_tribute"));
    /**
     * The target UUID and the message each pass through stringUtf8(512), so a message longer than
     * 512 characters cannot be encoded. The amount sits between them as a variable-length long.
     */
    public static final StreamCodec<ByteBuf, SendTributeC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
            SendTributeC2S::targetPlayer,
            ByteBufCodecs.VAR_LONG,
            SendTributeC2S::amount,
            ByteBufCodecs.stringUtf8(512),
            SendTributeC2S::message,
            SendTributeC2S::new
    );

    @Override
    public CustomPacketPayload.Type<SendTributeC2S> type() {
        return TYPE;
    }
}
