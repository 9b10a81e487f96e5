/*
 * Defines the client-to-server payload for vehicle control, which carries only the id of the
 * target entity.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * C2S Packet für Fahrzeugsteuerung
 */
public record DrillVehicleControlC2S(
    int entityId
) implements CustomPacketPayload {
    
    public static final CustomPacketPayload.Type<DrillVehicleControlC2S> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "drill_vehicle_control"));
    
    /**
     * The codec delegates to read and write, which must keep the same field order. The entity id
     * is a single VarInt, so a small id such as 42 takes one byte.
     */
    public static final StreamCodec<FriendlyByteBuf, DrillVehicleControlC2S> STREAM_CODEC = StreamCodec.of(
        (buffer, packet) -> {
            write(buffer, packet);
        },
        (buffer) -> read(buffer)
    );
    
    private static DrillVehicleControlC2S read(FriendlyByteBuf buffer) {
        return new DrillVehicleControlC2S(
            buffer.readVarInt()
        );
    }
    
    private static void write(FriendlyByteBuf buffer, DrillVehicleControlC2S packet) {
        buffer.writeVarInt(packet.entityId());
    }
    
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
