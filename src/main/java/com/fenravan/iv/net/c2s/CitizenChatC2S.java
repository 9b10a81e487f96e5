/*
 * Carries a chat message typed by the player to the citizen with the given network entity id; it
 * defines only the payload's type and codec.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CitizenChatC2S(int citizenId, String message) implements CustomPacketPayload {

    public static final Type<CitizenChatC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "citizen_chat_c2s"));

    /**
     * Messages longer than 2048 characters fail the string codec, on encode as well as decode.
     */
    private static final int MAX_MESSAGE_LEN = 2048;

    public static final StreamCodec<ByteBuf, CitizenChatC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CitizenChatC2S::citizenId,
            ByteBufCodecs.stringUtf8(MAX_MESSAGE_LEN), CitizenChatC2S::message,
            CitizenChatC2S::new
    );

    @Override public Type<CitizenChatC2S> type() { return TYPE; }
}
