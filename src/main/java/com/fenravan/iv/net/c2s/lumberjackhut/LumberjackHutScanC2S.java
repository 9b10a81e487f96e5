/*
 * Sends a hut block position from client to server as a scan request for the Lumberjack Hut there.
 * No other field travels with it.
 */
package com.fenravan.iv.net.c2s.lumberjackhut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: scan request for the Lumberjack Hut at hutPos.
 */
public record LumberjackHutScanC2S(BlockPos hutPos) implements CustomPacketPayload {

    /**
     * The lumberjackhut_scan id is what separates this payload from the other hut requests, which
     * carry the same single field.
     */
    public static final Type<LumberjackHutScanC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjackhut_scan"));

    /**
     * This codec writes and reads only hutPos, using BlockPos.STREAM_CODEC.
     */
    public static final StreamCodec<ByteBuf, LumberjackHutScanC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, LumberjackHutScanC2S::hutPos,
            LumberjackHutScanC2S::new);

    @Override
    public Type<LumberjackHutScanC2S> type() { return TYPE; }
}
