/*
 * Names a chunk the player wants to conquer by its chunk X and Z coordinates, each sent as a fixed
 * four-byte INT. The values pass through unchanged, and no conversion from block coordinates is
 * done here.
 */
package com.fenravan.iv.net.c2s.diplomacy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ConquerChunkC2S(int chunkX, int chunkZ) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<ConquerChunkC2S> TYPE = new CustomPacketPayload.Type(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "conquer_chunk"));
    public static final StreamCodec<ByteBuf, ConquerChunkC2S> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.INT, ConquerChunkC2S::chunkX, ByteBufCodecs.INT, ConquerChunkC2S::chunkZ, ConquerChunkC2S::new);

    public CustomPacketPayload.Type<ConquerChunkC2S> type() {
        return TYPE;
    }
}
