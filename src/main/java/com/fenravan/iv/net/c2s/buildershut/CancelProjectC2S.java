/*
 * Client-to-server payload asking to cancel one project of the builder's hut at hutPos, identified
 * by a string id.
 */
package com.fenravan.iv.net.c2s.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CancelProjectC2S(BlockPos hutPos, String projectId) implements CustomPacketPayload {
    public static final Type<CancelProjectC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "cancel_project"));
    /**
     * The position is encoded first, then the project id, which is limited to 512 characters. A
     * longer id makes encoding fail rather than being cut short.
     */
    public static final StreamCodec<ByteBuf, CancelProjectC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, CancelProjectC2S::hutPos,
            ByteBufCodecs.stringUtf8(512), CancelProjectC2S::projectId,
            CancelProjectC2S::new);
    @Override public Type<CancelProjectC2S> type() { return TYPE; }
}
