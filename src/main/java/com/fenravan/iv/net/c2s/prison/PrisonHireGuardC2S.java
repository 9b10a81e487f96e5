/*
 * Defines the client-to-server payload asking for a guard at the prison at the given position. The
 * payload is only that position, serialised with BlockPos's own stream codec.
 */
package com.fenravan.iv.net.c2s.prison;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S Payload: Asks the server to hire a guard for the prison.
 */
public record PrisonHireGuardC2S(BlockPos prisonPos) implements CustomPacketPayload {
    public static final Type<PrisonHireGuardC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "prison_hire_guard"));
    
    public static final StreamCodec<ByteBuf, PrisonHireGuardC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PrisonHireGuardC2S decode(ByteBuf buf) {
            return new PrisonHireGuardC2S(BlockPos.STREAM_CODEC.decode(buf));
        }

        @Override
        public void encode(ByteBuf buf, PrisonHireGuardC2S msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.prisonPos());
        }
    };

    public Type<PrisonHireGuardC2S> type() { return TYPE; }
}
