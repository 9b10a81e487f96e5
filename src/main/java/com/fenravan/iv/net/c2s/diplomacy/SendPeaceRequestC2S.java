/*
 * Defines the payload proposing peace terms to one player: a one-time payment, a daily payment and
 * a duration in days, with its routing id and codec.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SendPeaceRequestC2S(UUID targetPlayer, long oneTimePayment, long dailyPayment, int durationDays) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SendPeaceRequestC2S> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "send_peace_request"));
    /**
     * Fields are written in record order: the target UUID as capped text, both payments as
     * variable-length longs, then the duration as a fixed four-byte int. The codec itself accepts
     * zero or negative values, so no bounds on payments or duration apply at this layer.
     */
    public static final StreamCodec<ByteBuf, SendPeaceRequestC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(512).map(UUID::fromString, UUID::toString),
            SendPeaceRequestC2S::targetPlayer,
            ByteBufCodecs.VAR_LONG,
            SendPeaceRequestC2S::oneTimePayment,
            ByteBufCodecs.VAR_LONG,
            SendPeaceRequestC2S::dailyPayment,
            ByteBufCodecs.INT,
            SendPeaceRequestC2S::durationDays,
            SendPeaceRequestC2S::new
    );

    @Override
    public CustomPacketPayload.Type<SendPeaceRequestC2S> type() {
        return TYPE;
    }
}
