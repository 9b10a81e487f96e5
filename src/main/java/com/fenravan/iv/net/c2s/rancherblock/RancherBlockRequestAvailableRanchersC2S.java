/*
 * Client-to-server request that carries only a ranch block position and asks for the ranchers
 * available to hire there. Its id is "intelligentvillagers:rancher_request_available_ranchers".
 * The record defines no handler; the reply, if any, is produced outside it.
 */
package com.fenravan.iv.net.c2s.rancherblock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: Request available ranchers for hiring at a ranch block.
 */
public record RancherBlockRequestAvailableRanchersC2S(BlockPos ranchPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RancherBlockRequestAvailableRanchersC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_request_available_ranchers"));

    /**
     * A single BlockPos field. The constructor reference rebuilds the record from the decoded
     * position.
     */
    public static final StreamCodec<ByteBuf, RancherBlockRequestAvailableRanchersC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RancherBlockRequestAvailableRanchersC2S::ranchPos,
                    RancherBlockRequestAvailableRanchersC2S::new);

    @Override
    public Type<RancherBlockRequestAvailableRanchersC2S> type() {
        return TYPE;
    }
}
