/*
 * Defines the payload a client sends to ask for the lumberjacks that can be hired at a hut,
 * identified only by its position. The record supplies the type id and codec, and it has no handle
 * method of its own.
 */
package com.fenravan.iv.net.c2s.lumberjack;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Client-to-Server packet to request list of available lumberjacks to hire from a hut.
 */
public record LumberjackHutRequestAvailableLumberjacksC2S(BlockPos hutPos) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<LumberjackHutRequestAvailableLumberjacksC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "lumberjack_request_available_lumberjacks"));

    /**
     * Only the hut position goes on the wire; the decoded record is rebuilt from that single
     * field.
     */
    public static final StreamCodec<ByteBuf, LumberjackHutRequestAvailableLumberjacksC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, LumberjackHutRequestAvailableLumberjacksC2S::hutPos,
            LumberjackHutRequestAvailableLumberjacksC2S::new
    );

    @Override
    public CustomPacketPayload.Type<LumberjackHutRequestAvailableLumberjacksC2S> type() {
        return TYPE;
    }
}
