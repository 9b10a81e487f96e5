/*
 * Targets one chunk for a war declaration by chunk X and Z, both encoded as fixed four-byte INTs
 * in that order. Its layout matches ConquerChunkC2S, but the distinct declare_war_on_chunk type id
 * keeps the two apart.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record DeclareWarOnChunkC2S(int chunkX, int chunkZ) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<DeclareWarOnChunkC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "declare_war_on_chunk"));
    public static final StreamCodec<ByteBuf, DeclareWarOnChunkC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.INT, DeclareWarOnChunkC2S::chunkX, ByteBufCodecs.INT, DeclareWarOnChunkC2S::chunkZ, DeclareWarOnChunkC2S::new);

    public CustomPacketPayload.Type<DeclareWarOnChunkC2S> type() {
        return TYPE;
    }
}
