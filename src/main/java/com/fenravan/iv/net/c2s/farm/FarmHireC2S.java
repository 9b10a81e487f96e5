/*
 * Sends a farm block position and a farmer name from client to server as one custom payload. The
 * codec writes the position first and the name second, and decoding reads them in that same order
 * to rebuild the record.
 */
package com.fenravan.iv.net.c2s.farm;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: assigns the farmer chosen by name to the farm at farmPos.
 */
public record FarmHireC2S(BlockPos farmPos, String farmerName) implements CustomPacketPayload {

    public static final Type<FarmHireC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_hire"));

    /**
     * The order of the pairs fixes the byte layout: position, then a length-prefixed UTF-8 name,
     * both fed to the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, FarmHireC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, FarmHireC2S::farmPos,
            ByteBufCodecs.STRING_UTF8, FarmHireC2S::farmerName,
            FarmHireC2S::new);

    @Override
    public Type<FarmHireC2S> type() { return TYPE; }
}
