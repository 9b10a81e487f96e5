/*
 * Carries one farm block position from client to server, encoded by the block position codec and
 * tagged with its own payload id.
 */
package com.fenravan.iv.net.c2s.farm;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: sync request for the farm at farmPos.
 */
public record FarmRequestSyncC2S(BlockPos farmPos) implements CustomPacketPayload {

    public static final Type<FarmRequestSyncC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_request_sync"));

    public static final StreamCodec<ByteBuf, FarmRequestSyncC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, FarmRequestSyncC2S::farmPos,
            FarmRequestSyncC2S::new);

    /**
     * Returning the shared constant lets any instance be mapped back to its id, and from there to
     * the codec, when it is sent.
     */
    @Override
    public Type<FarmRequestSyncC2S> type() { return TYPE; }
}
