/*
 * Client-to-server message with a single rancher block position, registered as
 * "intelligentvillagers:rancherblock_upgrade". It carries no cost or target level, only the
 * position, and defines no handler.
 */
package com.fenravan.iv.net.c2s.rancherblock;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: attempt to upgrade the ranch block.
 */
public record RancherBlockUpgradeC2S(BlockPos rancherPos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<RancherBlockUpgradeC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "rancherblock_upgrade"));

    /**
     * Encodes only the BlockPos with the standard position codec.
     */
    public static final StreamCodec<ByteBuf, RancherBlockUpgradeC2S> STREAM_CODEC =
            StreamCodec.composite(BlockPos.STREAM_CODEC, RancherBlockUpgradeC2S::rancherPos, RancherBlockUpgradeC2S::new);

    @Override
    public Type<RancherBlockUpgradeC2S> type() {
        return TYPE;
    }
}
