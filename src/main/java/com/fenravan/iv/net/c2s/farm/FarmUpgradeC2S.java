/*
 * Carries one farm block position from client to server, tagged with a payload id and encoded by a
 * single-field codec.
 */
package com.fenravan.iv.net.c2s.farm;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: upgrade request for the farm at farmPos.
 */
public record FarmUpgradeC2S(BlockPos farmPos) implements CustomPacketPayload {

    /**
     * This namespace and path must match on client and server for the packet to be recognised.
     */
    public static final Type<FarmUpgradeC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_upgrade"));

    public static final StreamCodec<ByteBuf, FarmUpgradeC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, FarmUpgradeC2S::farmPos,
            FarmUpgradeC2S::new);

    @Override
    public Type<FarmUpgradeC2S> type() { return TYPE; }
}
