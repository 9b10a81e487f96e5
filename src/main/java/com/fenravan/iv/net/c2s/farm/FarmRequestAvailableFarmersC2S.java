/*
 * Sends one farm block position to the server as a payload with its own id and a codec that
 * carries only that position.
 */
package com.fenravan.iv.net.c2s.farm;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client → Server: asks for the farmers that can be assigned to the farm at farmPos.
 */
public record FarmRequestAvailableFarmersC2S(BlockPos farmPos) implements CustomPacketPayload {

    /**
     * The path must differ from the other farm payloads, because the id is what tells apart
     * packets that share the same single-position byte layout.
     */
    public static final Type<FarmRequestAvailableFarmersC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "farm_request_available_farmers"));

    public static final StreamCodec<ByteBuf, FarmRequestAvailableFarmersC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, FarmRequestAvailableFarmersC2S::farmPos,
            FarmRequestAvailableFarmersC2S::new);

    @Override
    public Type<FarmRequestAvailableFarmersC2S> type() { return TYPE; }
}
