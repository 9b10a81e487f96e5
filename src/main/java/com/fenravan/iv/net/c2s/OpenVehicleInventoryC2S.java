/*
 * Asks the server to open a vehicle's inventory, identifying the vehicle only by its entity id.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenVehicleInventoryC2S(int entityId) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<OpenVehicleInventoryC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("iv", "open_vehicle_inventory_c2s"));

    /**
     * The hand-written codec reads and writes the id as a single VarInt. decode and encode must
     * stay symmetric, since nothing else is in the payload.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenVehicleInventoryC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public OpenVehicleInventoryC2S decode(FriendlyByteBuf buf) {
            return new OpenVehicleInventoryC2S(buf.readVarInt());
        }

        @Override
        public void encode(FriendlyByteBuf buf, OpenVehicleInventoryC2S packet) {
            buf.writeVarInt(packet.entityId);
        }
    };

    @Override
    public CustomPacketPayload.Type<OpenVehicleInventoryC2S> type() {
        return TYPE;
    }
}
