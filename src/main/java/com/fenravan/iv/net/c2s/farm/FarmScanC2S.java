/*
 * Packs one farm block position into a client-to-server payload with its own id and a single-field
 * codec.
 */
package com.fenravan.iv.net.c2s.farm;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: scan request for the farm at farmPos.
 */
public record FarmScanC2S(BlockPos farmPos) implements CustomPacketPayload {

    public static final Type<FarmScanC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_scan"));

    /**
     * Encodes farmPos with the block position codec and decodes it through the canonical
     * constructor. No other data travels with the request.
     */
    public static final StreamCodec<ByteBuf, FarmScanC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, FarmScanC2S::farmPos,
            FarmScanC2S::new);

    @Override
    public Type<FarmScanC2S> type() { return TYPE; }
}
