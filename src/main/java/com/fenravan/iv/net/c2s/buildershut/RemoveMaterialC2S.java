/*
 * Client-to-server payload asking to remove the material entry at a given list position in the
 * builder's hut at hutPos.
 */
package com.fenravan.iv.net.c2s.buildershut;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record RemoveMaterialC2S(BlockPos hutPos, int materialIndex) implements CustomPacketPayload {
    public static final Type<RemoveMaterialC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "remove_material"));
    /**
     * materialIndex is sent as a fixed four-byte int after the position, so it has no range limit
     * on the wire and negative values arrive unchanged.
     */
    public static final StreamCodec<ByteBuf, RemoveMaterialC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, RemoveMaterialC2S::hutPos,
            ByteBufCodecs.INT, RemoveMaterialC2S::materialIndex,
            RemoveMaterialC2S::new);
    @Override public Type<RemoveMaterialC2S> type() { return TYPE; }
}
