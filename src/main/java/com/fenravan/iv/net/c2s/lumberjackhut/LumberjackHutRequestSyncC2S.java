/*
 * Carries a hut block position from client to server as a request to sync the Lumberjack Hut
 * there. The record holds data only, and the position is written and read with the vanilla
 * BlockPos codec.
 */
package com.fenravan.iv.net.c2s.lumberjackhut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: sync request for the Lumberjack Hut at hutPos.
 */
public record LumberjackHutRequestSyncC2S(BlockPos hutPos) implements CustomPacketPayload {

    /**
     * The namespace and path form the id that routes this payload, so it must differ from every
     * other registered payload id.
     */
    public static final Type<LumberjackHutRequestSyncC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjackhut_request_sync"));

    /**
     * This single-field composite encodes hutPos and rebuilds the record through its canonical
     * constructor.
     */
    public static final StreamCodec<ByteBuf, LumberjackHutRequestSyncC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, LumberjackHutRequestSyncC2S::hutPos,
            LumberjackHutRequestSyncC2S::new);

    @Override
    public Type<LumberjackHutRequestSyncC2S> type() { return TYPE; }
}
