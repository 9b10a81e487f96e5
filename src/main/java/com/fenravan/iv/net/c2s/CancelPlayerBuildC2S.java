/*
 * Client-to-server payload that names the player build project to cancel by its UUID; it holds
 * only the payload type and its codec.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: player cancels a player build project.
 */
public record CancelPlayerBuildC2S(UUID projectId) implements CustomPacketPayload {
    public static final Type<CancelPlayerBuildC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cancel_player_build"));

    /**
     * The UUID is written through the standard UUID codec as its two 64-bit halves, sixteen bytes
     * in all.
     */
    public static final StreamCodec<ByteBuf, CancelPlayerBuildC2S> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, CancelPlayerBuildC2S::projectId,
            CancelPlayerBuildC2S::new);

    @Override public Type<CancelPlayerBuildC2S> type() { return TYPE; }
}
