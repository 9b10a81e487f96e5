/*
 * Client-to-server message holding a ranch block position, with the id
 * "intelligentvillagers:rancher_block_scan". That id differs from the entity-scan payload's
 * "rancher_scan", so the two channels stay distinct. No handler is defined here.
 */
package com.fenravan.iv.net.c2s.rancherblock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: Player wants to trigger a scan for a ranch block.
 */
public record RancherBlockScanC2S(BlockPos ranchPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<RancherBlockScanC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancher_block_scan"));

    /**
     * A one-field codec. The position is the message's only content.
     */
    public static final StreamCodec<ByteBuf, RancherBlockScanC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, RancherBlockScanC2S::ranchPos,
                    RancherBlockScanC2S::new);

    @Override
    public Type<RancherBlockScanC2S> type() {
        return TYPE;
    }
}
