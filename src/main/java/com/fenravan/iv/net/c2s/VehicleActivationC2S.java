/*
 * Client-to-server payload carrying the block coordinates of a steering wheel as three separate
 * ints, which getters expose. The codec writes X, Y and Z as fixed four-byte ints and reads them
 * back in the same order into the constructor, so the body is always twelve bytes.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public class VehicleActivationC2S implements CustomPacketPayload {

    public static final Type<VehicleActivationC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("iv", "vehicle_activation_c2s"));

    /**
     * The coordinates travel as three raw ints rather than a BlockPos, and the read order must
     * stay X, Y, Z to match the constructor's parameters.
     */
    public static final StreamCodec<FriendlyByteBuf, VehicleActivationC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public VehicleActivationC2S decode(FriendlyByteBuf buf) {
            int steeringWheelX = buf.readInt();
            int steeringWheelY = buf.readInt();
            int steeringWheelZ = buf.readInt();
            return new VehicleActivationC2S(steeringWheelX, steeringWheelY, steeringWheelZ);
        }

        @Override
        public void encode(FriendlyByteBuf buf, VehicleActivationC2S packet) {
            buf.writeInt(packet.steeringWheelX);
            buf.writeInt(packet.steeringWheelY);
            buf.writeInt(packet.steeringWheelZ);
        }
    };

    /**
     * Final fields set only in the constructor; the nested codec reads them directly instead of
     * going through the getters.
     */
    private final int steeringWheelX;
    private final int steeringWheelY;
    private final int steeringWheelZ;

    public VehicleActivationC2S(int steeringWheelX, int steeringWheelY, int steeringWheelZ) {
        this.steeringWheelX = steeringWheelX;
        this.steeringWheelY = steeringWheelY;
        this.steeringWheelZ = steeringWheelZ;
    }

    public int getSteeringWheelX() {
        return steeringWheelX;
    }

    public int getSteeringWheelY() {
        return steeringWheelY;
    }

    public int getSteeringWheelZ() {
        return steeringWheelZ;
    }

    @Override
    public Type<VehicleActivationC2S> type() {
        return TYPE;
    }
}
