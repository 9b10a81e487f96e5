/*
 * Client-to-server payload that names a steering wheel by its X, Y and Z block coordinates,
 * encoded as three fixed-width ints.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Sent from client to server to disassemble a vehicle back into blocks
 */
public record VehicleDisassembleC2S(
    int steeringWheelX,
    int steeringWheelY,
    int steeringWheelZ
) implements CustomPacketPayload {

    public static final Type<VehicleDisassembleC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vehicle_disassemble")
    );

    /**
     * StreamCodec.of takes the encoder first and the decoder second. Java evaluates the decoder's
     * readInt arguments left to right, so they map to X, Y and Z in the order they were written.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VehicleDisassembleC2S> STREAM_CODEC = StreamCodec.of(
        (buf, packet) -> {
            buf.writeInt(packet.steeringWheelX);
            buf.writeInt(packet.steeringWheelY);
            buf.writeInt(packet.steeringWheelZ);
        },
        buf -> new VehicleDisassembleC2S(
            buf.readInt(),
            buf.readInt(),
            buf.readInt()
        )
    );

    @Override
    public Type<VehicleDisassembleC2S> type() {
        return TYPE;
    }
}
