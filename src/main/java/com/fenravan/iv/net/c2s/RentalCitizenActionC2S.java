/*
 * Sends an action name for a citizen entity: the id as a VarInt, then the action as a UTF-8
 * string. The action is free text rather than a fixed code, so whatever handles this payload has
 * to match it against known names itself.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RentalCitizenActionC2S(int citizenEntityId, String action)
        implements CustomPacketPayload {

    public static final Type<RentalCitizenActionC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rental_citizen_action"));

    public static final StreamCodec<ByteBuf, RentalCitizenActionC2S> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT,              RentalCitizenActionC2S::citizenEntityId,
                    ByteBufCodecs.stringUtf8(512),      RentalCitizenActionC2S::action,
                    RentalCitizenActionC2S::new
            );

    @Override
    public Type<RentalCitizenActionC2S> type() { return TYPE; }
}
