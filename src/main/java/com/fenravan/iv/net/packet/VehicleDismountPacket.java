/*
 * Defines a custom network payload that names one vehicle by UUID to request a dismount, along
 * with the codec that turns it into bytes and back.
 */
package com.fenravan.iv.net.packet;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Requests a dismount from the vehicle with the given id.
 */
public record VehicleDismountPacket(UUID vehicleId) implements CustomPacketPayload {
    /**
     * The namespace and path form the channel id; the sending and receiving sides must register
     * the same id for this payload to be routed to its codec.
     */
    public static final Type<VehicleDismountPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vehicle_dismount"));

    public static final StreamCodec<FriendlyByteBuf, VehicleDismountPacket> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public VehicleDismountPacket decode(FriendlyByteBuf buf) {
                UUID vehicleId = buf.readUUID();
                return new VehicleDismountPacket(vehicleId);
            }

            @Override
            public void encode(FriendlyByteBuf buf, VehicleDismountPacket packet) {
                buf.writeUUID(packet.vehicleId);
            }
        };

    @Override
    public Type<VehicleDismountPacket> type() {
        return TYPE;
    }
}
