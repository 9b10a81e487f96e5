/*
 * Defines the payload asking to pay a tribute amount to one player, with its routing id and a
 * codec that writes the fields in record order.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PayTributeC2S(UUID targetPlayer, long amount) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<PayTributeC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "pay_tribute"));
    /**
     * On the wire the target UUID comes first as capped text, then the amount as a variable-length
     * long, so small amounts take few bytes. Decode reads them back in the same order, and nothing
     * here limits the amount's sign or size.
     */
    public static final StreamCodec<ByteBuf, PayTributeC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
            PayTributeC2S::targetPlayer,
            ByteBufCodecs.VAR_LONG,
            PayTributeC2S::amount,
            PayTributeC2S::new
    );

    @Override
    public CustomPacketPayload.Type<PayTributeC2S> type() {
        return TYPE;
    }
}
