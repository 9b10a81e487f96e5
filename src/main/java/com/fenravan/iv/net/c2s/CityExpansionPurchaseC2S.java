/*
 * Carries the chunk positions a player wants to buy for city expansion, using a hand-written
 * codec: a 4-byte count followed by each chunk's x and z as 4-byte ints.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;

/**
 * C2S packet for purchasing one or more city expansion chunks.
 * Contains a list of ChunkPos the player wants to buy.
 */
public record CityExpansionPurchaseC2S(List<ChunkPos> chunks) implements CustomPacketPayload {
    public static final Type<CityExpansionPurchaseC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "city_expansion_purchase"));

    // Upper bound on the number of chunks decoded from one packet
    private static final int MAX_CHUNKS_PER_PACKET = 128;

    public static final StreamCodec<ByteBuf, CityExpansionPurchaseC2S> STREAM_CODEC =
            StreamCodec.of(
                    (ByteBuf buf, CityExpansionPurchaseC2S p) -> {
                        // Callers must keep the list at 128 entries or fewer, because this side
                        // writes any size and the decoder rejects a larger count. Three chunks
                        // encode to 4 + 3 × 8 = 28 bytes.
                        buf.writeInt(p.chunks.size());
                        for (ChunkPos cp : p.chunks) {
                            buf.writeInt(cp.x);
                            buf.writeInt(cp.z);
                        }
                    },
                    (ByteBuf buf) -> {
                        int size = buf.readInt();
                        // A negative or over-limit count is rejected before the ArrayList is sized
                        // from it, so a bad count cannot force a large allocation; a count of 0
                        // yields an empty list.
                        if (size < 0 || size > MAX_CHUNKS_PER_PACKET) {
                            throw new DecoderException("CityExpansionPurchaseC2S.count out of range: " + size);
                        }
                        List<ChunkPos> list = new ArrayList<>(size);
                        for (int i = 0; i < size; i++) {
                            // Java evaluates arguments left to right, so the first int read is x
                            // and the second is z, matching the encoder.
                            list.add(new ChunkPos(buf.readInt(), buf.readInt()));
                        }
                        return new CityExpansionPurchaseC2S(list);
                    }
            );

    @Override
    public Type<CityExpansionPurchaseC2S> type() {
        return TYPE;
    }
}
