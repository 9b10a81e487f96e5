/*
 * Client-to-server payload carrying only a hut position, used to ask the server for the state of
 * the builder's hut there.
 */
package com.fenravan.iv.net.c2s.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record BuildersHutRequestSyncC2S(BlockPos hutPos) implements CustomPacketPayload {
    public static final Type<BuildersHutRequestSyncC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "buildershut_request_sync"));
    /**
     * With a single field the encoded form is just the BlockPos, so the payload has no other
     * content to validate.
     */
    public static final StreamCodec<ByteBuf, BuildersHutRequestSyncC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BuildersHutRequestSyncC2S::hutPos, BuildersHutRequestSyncC2S::new);
    @Override public Type<BuildersHutRequestSyncC2S> type() { return TYPE; }
}
