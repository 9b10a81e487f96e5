/*
 * Sends a batch of entity positions on the horizontal plane, each as x, z and an int type code
 * held in three parallel arrays with an explicit count. Encode writes the count, then each
 * entity's x, z and type interleaved. Decode checks the count against the bytes left before it
 * allocates the arrays.
 */
package com.fenravan.iv.net.s2c.map;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CityEntityPositionSyncS2C(int count, double[] xPositions, double[] zPositions, int[] entityTypes) implements CustomPacketPayload {
    public static final Type<CityEntityPositionSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "city_entity_position_sync"));
    public static final StreamCodec<ByteBuf, CityEntityPositionSyncS2C> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public void encode(ByteBuf buf, CityEntityPositionSyncS2C packet) {
            // Only the first count entries of each array are written, so every array must hold at
            // least count elements.
            buf.writeInt(packet.count);
            for (int i = 0; i < packet.count; i++) {
                buf.writeDouble(packet.xPositions[i]);
                buf.writeDouble(packet.zPositions[i]);
                buf.writeInt(packet.entityTypes[i]);
            }
        }

        @Override
        public CityEntityPositionSyncS2C decode(ByteBuf buf) {
            int count = buf.readInt();
            // Each entity takes 8 + 8 + 4 = 20 bytes, so a count above readableBytes / 20 cannot
            // be filled. With 100 bytes left, any count above 5 is rejected before allocation, as
            // is any negative count.
            if (count < 0 || count > buf.readableBytes() / (Double.BYTES * 2 + Integer.BYTES)) {
                throw new DecoderException("Invalid entity count: " + count);
            }
            double[] x = new double[count];
            double[] z = new double[count];
            int[] types = new int[count];
            for (int i = 0; i < count; i++) {
                x[i] = buf.readDouble();
                z[i] = buf.readDouble();
                types[i] = buf.readInt();
            }
            return new CityEntityPositionSyncS2C(count, x, z, types);
        }
    };

    @Override
    public Type<CityEntityPositionSyncS2C> type() {
        return TYPE;
    }

    /**
     * A payload built here encodes to just its four-byte zero count.
     */
    public static CityEntityPositionSyncS2C empty() {
        return new CityEntityPositionSyncS2C(0, new double[0], new double[0], new int[0]);
    }
}
