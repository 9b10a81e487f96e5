/*
 * Sends a world position and a scale factor from server to client for a mushroom cloud effect; the
 * composite codec writes x, y and z as doubles, then scale as a float.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Server → client: mushroom cloud at the given position and scale.
 */
public record MushroomCloudS2C(double x, double y, double z, float scale) implements CustomPacketPayload {
    public static final Type<MushroomCloudS2C> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "mushroom_cloud_s2c")
    );

    /**
     * The wire size is fixed at 28 bytes: three 8-byte doubles plus one 4-byte float, in record
     * order.
     */
    public static final StreamCodec<ByteBuf, MushroomCloudS2C> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.DOUBLE, MushroomCloudS2C::x,
        ByteBufCodecs.DOUBLE, MushroomCloudS2C::y,
        ByteBufCodecs.DOUBLE, MushroomCloudS2C::z,
        ByteBufCodecs.FLOAT,  MushroomCloudS2C::scale,
        MushroomCloudS2C::new
    );

    @Override public Type<MushroomCloudS2C> type() { return TYPE; }
}
