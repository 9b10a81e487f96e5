/*
 * Tells the server whether the citizen with the given network entity id should follow the player;
 * the boolean carries the requested state itself.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CitizenFollowToggleC2S(int citizenEntityId, boolean following) implements CustomPacketPayload {

    public static final Type<CitizenFollowToggleC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "citizen_follow_toggle"));

    /**
     * On the wire this is a var-int id followed by one byte for the flag.
     */
    public static final StreamCodec<ByteBuf, CitizenFollowToggleC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CitizenFollowToggleC2S::citizenEntityId,
            ByteBufCodecs.BOOL, CitizenFollowToggleC2S::following,
            CitizenFollowToggleC2S::new
    );

    @Override public Type<CitizenFollowToggleC2S> type() { return TYPE; }
}
