/*
 * Client-to-server request, identified by "intelligentvillagers:rancherblock_request_sync", that
 * carries only a rancher block position. It is a data carrier with no handler, and it adds nothing
 * beyond the position.
 */
package com.fenravan.iv.net.c2s.rancherblock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: request a state sync for this rancher block.
 */
public record RancherBlockRequestSyncC2S(BlockPos rancherPos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RancherBlockRequestSyncC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancherblock_request_sync"));

    /**
     * Encodes and decodes just the BlockPos, using the vanilla position codec.
     */
    public static final StreamCodec<ByteBuf, RancherBlockRequestSyncC2S> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, RancherBlockRequestSyncC2S::rancherPos, RancherBlockRequestSyncC2S::new);

    @Override
    public Type<RancherBlockRequestSyncC2S> type() {
        return TYPE;
    }
}
