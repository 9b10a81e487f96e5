/*
 * Carries a blueprint id and a block anchor from client to server to start a player build. It
 * defines only the payload's identity and wire format, and holds no handling logic.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S: player activates a blueprint build at the given anchor.
 */
public record ActivatePlayerBuildC2S(String blueprintId, BlockPos anchor) implements CustomPacketPayload {
    public static final Type<ActivatePlayerBuildC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "activate_player_build"));

    /**
     * Wire order is blueprint id, then anchor. The id decodes only up to 64 characters, and a
     * longer string fails the codec.
     */
    public static final StreamCodec<ByteBuf, ActivatePlayerBuildC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), ActivatePlayerBuildC2S::blueprintId,
            BlockPos.STREAM_CODEC, ActivatePlayerBuildC2S::anchor,
            ActivatePlayerBuildC2S::new);

    @Override public Type<ActivatePlayerBuildC2S> type() { return TYPE; }
}
