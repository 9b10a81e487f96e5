/*
 * Tells the client whether the entity with entityId is dancing and which danceId it uses, written
 * as a VarInt, a boolean and a VarInt in record order.
 */
package com.fenravan.iv.net.s2c.music;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CitizenDanceS2C(int entityId, boolean dancing, int danceId) implements CustomPacketPayload {
    public static final Type<CitizenDanceS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "citizen_dance_s2c"));

    /**
     * composite writes the pairs top to bottom and hands the decoded values to the constructor in
     * that same order.
     */
    public static final StreamCodec<ByteBuf, CitizenDanceS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CitizenDanceS2C::entityId,
            ByteBufCodecs.BOOL, CitizenDanceS2C::dancing,
            ByteBufCodecs.VAR_INT, CitizenDanceS2C::danceId,
            CitizenDanceS2C::new
    );

    @Override
    public Type<CitizenDanceS2C> type() {
        return TYPE;
    }
}
