/*
 * Defines the client-to-server payload that names a player to admit into the prison at a given
 * position. It holds only the type id and a hand-written codec for the wire format.
 */
package com.fenravan.iv.net.c2s.prison;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S Payload: Prison position and the name of the player to admit.
 */
public record PrisonAdmitPlayerC2S(BlockPos prisonPos, String playerName) implements CustomPacketPayload {
    public static final Type<PrisonAdmitPlayerC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "prison_admit_player"));
    
    public static final StreamCodec<ByteBuf, PrisonAdmitPlayerC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PrisonAdmitPlayerC2S decode(ByteBuf buf) {
            // decode must read in the same order that encode writes: the block position first,
            // then the name, capped at 512 characters.
            BlockPos pos = BlockPos.STREAM_CODEC.decode(buf);
            String name = ByteBufCodecs.stringUtf8(512).decode(buf);
            return new PrisonAdmitPlayerC2S(pos, name);
        }

        @Override
        public void encode(ByteBuf buf, PrisonAdmitPlayerC2S msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.prisonPos());
            ByteBufCodecs.stringUtf8(512).encode(buf, msg.playerName());
        }
    };

    public Type<PrisonAdmitPlayerC2S> type() { return TYPE; }
}
