/*
 * Sends map chunk keys with matching color values from server to client. The codec writes an int
 * length, then all keys as longs, then all colors as ints, and decode reads both blocks back into
 * new arrays.
 */
package com.fenravan.iv.net.s2c.spy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

// Chunk keys and their map colors, sent as parallel arrays
public record SpyMapDataS2C(
        long[] chunkKeys,
        int[] chunkColors
) implements CustomPacketPayload {

    public static final Type<SpyMapDataS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "spy_map_data")
    );

    public static final StreamCodec<ByteBuf, SpyMapDataS2C> STREAM_CODEC =
            StreamCodec.of(
                    (buf, packet) -> {
                        // Only chunkKeys sets the length, so chunkColors must hold at least that
                        // many entries or encoding throws ArrayIndexOutOfBoundsException.
                        int length = packet.chunkKeys.length;
                        buf.writeInt(length);
                        for (int i = 0; i < length; i++) {
                            buf.writeLong(packet.chunkKeys[i]);
                        }
                        // Colors follow all keys rather than interleaving, so a 2-entry packet is
                        // 4 + 2×8 + 2×4 = 28 bytes.
                        for (int i = 0; i < length; i++) {
                            buf.writeInt(packet.chunkColors[i]);
                        }
                    },
                    buf -> {
                        // The length is read first and sizes both arrays before any element is
                        // read.
                        int length = buf.readInt();
                        long[] keys = new long[length];
                        int[] colors = new int[length];
                        for (int i = 0; i < length; i++) {
                            keys[i] = buf.readLong();
                        }
                        for (int i = 0; i < length; i++) {
                            colors[i] = buf.readInt();
                        }
                        return new SpyMapDataS2C(keys, colors);
                    }
            );

    @Override
    public @NotNull Type<SpyMapDataS2C> type() {
        return TYPE;
    }
}
