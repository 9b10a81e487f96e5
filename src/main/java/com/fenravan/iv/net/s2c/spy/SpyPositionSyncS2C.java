/*
 * Sends each spy's UUID, horizontal position and phase from server to client as parallel arrays
 * indexed by spy. The codec writes the count, then one record per spy with UUID halves, x, z and
 * phase interleaved, and decode rebuilds the arrays from that layout; create and empty are
 * factories, with empty giving a zero-count packet.
 */
package com.fenravan.iv.net.s2c.spy;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.NotNull;

/**
 * Syncs spy positions to the client.
 * Uses parallel arrays, one entry per spy.
 */
public record SpyPositionSyncS2C(
        int count,
        long[] spyUUIDsMsb,    // Most significant bits of UUID
        long[] spyUUIDsLsb,    // Least significant bits of UUID
        double[] xPositions,
        double[] zPositions,
        int[] phases
) implements CustomPacketPayload {

    public static final Type<SpyPositionSyncS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "spy_position_sync")
    );

    public static final StreamCodec<ByteBuf, SpyPositionSyncS2C> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public void encode(ByteBuf buf, SpyPositionSyncS2C packet) {
                    buf.writeInt(packet.count);
                    // The loop goes by count rather than array lengths, so every array must hold
                    // at least count entries, and entries beyond count are not sent.
                    for (int i = 0; i < packet.count; i++) {
                        // Each spy takes 8 + 8 + 8 + 8 + 4 = 36 bytes, so two spies make 4 + 72 =
                        // 76 bytes.
                        buf.writeLong(packet.spyUUIDsMsb[i]);
                        buf.writeLong(packet.spyUUIDsLsb[i]);
                        buf.writeDouble(packet.xPositions[i]);
                        buf.writeDouble(packet.zPositions[i]);
                        buf.writeInt(packet.phases[i]);
                    }
                }

                @Override
                public SpyPositionSyncS2C decode(ByteBuf buf) {
                    // Decoded arrays are sized exactly to count, so on the receiver every array
                    // length equals count.
                    int count = buf.readInt();
                    long[] msb = new long[count];
                    long[] lsb = new long[count];
                    double[] x = new double[count];
                    double[] z = new double[count];
                    int[] phases = new int[count];

                    for (int i = 0; i < count; i++) {
                        msb[i] = buf.readLong();
                        lsb[i] = buf.readLong();
                        x[i] = buf.readDouble();
                        z[i] = buf.readDouble();
                        phases[i] = buf.readInt();
                    }
                    return new SpyPositionSyncS2C(count, msb, lsb, x, z, phases);
                }
            };

    @Override
    public @NotNull Type<SpyPositionSyncS2C> type() {
        return TYPE;
    }

    /**
     * Passes straight through to the canonical constructor and performs no length checks against
     * count.
     */
    public static SpyPositionSyncS2C create(
            int count,
            long[] spyUUIDsMsb,
            long[] spyUUIDsLsb,
            double[] xPositions,
            double[] zPositions,
            int[] phases
    ) {
        return new SpyPositionSyncS2C(count, spyUUIDsMsb, spyUUIDsLsb, xPositions, zPositions, phases);
    }

    /**
     * Returns a zero-count packet whose arrays are all empty, which encodes to a single int 0.
     */
    public static SpyPositionSyncS2C empty() {
        return new SpyPositionSyncS2C(
                0,
                new long[0],
                new long[0],
                new double[0],
                new double[0],
                new int[0]
        );
    }
}
