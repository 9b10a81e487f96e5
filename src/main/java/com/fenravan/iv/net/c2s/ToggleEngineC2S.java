/*
 * Client-to-server payload that carries only a block position; the composite codec serializes it
 * with the standard BlockPos codec and rebuilds the record through its constructor.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client → Server: toggles the running state of the engine at the given position. */
public record ToggleEngineC2S(BlockPos pos) implements CustomPacketPayload {
    /**
     * Registered under the intelligentvillagers namespace, unlike the iv-namespaced payloads such
     * as TankInputC2S.
     */
    public static final Type<ToggleEngineC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "toggle_engine"));

    public static final StreamCodec<ByteBuf, ToggleEngineC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ToggleEngineC2S::pos,
                    ToggleEngineC2S::new
            );

    @Override
    public Type<ToggleEngineC2S> type() {
        return TYPE;
    }
}
