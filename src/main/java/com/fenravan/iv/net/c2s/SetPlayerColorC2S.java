/*
 * Sends a colour value from the client to the server as a single VarInt. The int passes through
 * unchanged, so 0xFF0000 arrives as 16711680, and any range handling belongs to the receiver.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record SetPlayerColorC2S(int color) implements CustomPacketPayload {

    public static final Type<SetPlayerColorC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "set_player_color"));

    public static final StreamCodec<ByteBuf, SetPlayerColorC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, SetPlayerColorC2S::color,
            SetPlayerColorC2S::new
    );

    @Override
    public Type<SetPlayerColorC2S> type() {
        return TYPE;
    }
}
