/*
 * Carries a villager's entity id and a number of rental days from client to server, both as
 * VarInts in that order. The codec checks no ranges, so zero or negative day counts arrive exactly
 * as sent, and any limits must be enforced where the payload is handled.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RentCitizenC2S(int villagerEntityId, int rentalDays)
        implements CustomPacketPayload {

    public static final Type<RentCitizenC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rent_citizen"));

    public static final StreamCodec<ByteBuf, RentCitizenC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, RentCitizenC2S::villagerEntityId,
                    ByteBufCodecs.VAR_INT, RentCitizenC2S::rentalDays,
                    RentCitizenC2S::new
            );

    @Override
    public Type<RentCitizenC2S> type() {
        return TYPE;
    }
}
