/*
 * Encodes the rental-extension request as two VarInts, the worker entity's id followed by the
 * number of extra days.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: Player requests that a worker's current rental contract be extended by
 * the given number of in-game days.
 */
public record ExtendRentalC2S(int citizenEntityId, int extraDays) implements CustomPacketPayload {

    public static final Type<ExtendRentalC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "extend_rental"));

    /**
     * composite writes fields in the listed order and passes them to the canonical constructor in
     * that order, so swapping the two lines would swap id and days on the wire. The codec does not
     * reject negative day counts.
     */
    public static final StreamCodec<ByteBuf, ExtendRentalC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ExtendRentalC2S::citizenEntityId,
                    ByteBufCodecs.VAR_INT, ExtendRentalC2S::extraDays,
                    ExtendRentalC2S::new);

    @Override
    public Type<ExtendRentalC2S> type() {
        return TYPE;
    }
}
