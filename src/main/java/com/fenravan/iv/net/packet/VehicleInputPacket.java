/*
 * Packs one frame of a rider's vehicle controls into a custom payload keyed by vehicle UUID, with
 * a hand-written codec for the wire bytes. The encode and decode methods walk the fields in the
 * same fixed order: the UUID, three floats, three booleans and one modifier byte. Changing either
 * method therefore means changing the other in exactly the same way. The hasAnyInput method lets a
 * receiver tell an idle frame apart from one that carries controls.
 */
package com.fenravan.iv.net.packet;

import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Carries the control input of a player riding a vehicle: the input axes,
 * the engineStart / brake / handbrake flags and a modifier byte.
 */
public record VehicleInputPacket(
    UUID vehicleId,
    float throttle,
    float steering,
    float vertical,
    boolean engineStart,
    boolean brake,
    boolean handbrake,
    byte inputModifier
) implements CustomPacketPayload {
    private static final Logger LOGGER =
        LoggerFactory.getLogger(VehicleInputPacket.class);

    public static final Type<VehicleInputPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "vehicle_input"));

    public static final StreamCodec<FriendlyByteBuf, VehicleInputPacket> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public VehicleInputPacket decode(FriendlyByteBuf buf) {
                // The read order must mirror encode below; any mismatch would shift every later
                // field, for example reading part of a float's bytes as the booleans.
                UUID vehicleId = buf.readUUID();
                float throttle = buf.readFloat();
                float steering = buf.readFloat();
                float vertical = buf.readFloat();
                boolean engineStart = buf.readBoolean();
                boolean brake = buf.readBoolean();
                boolean handbrake = buf.readBoolean();
                byte inputModifier = buf.readByte();
                return new VehicleInputPacket(vehicleId, throttle, steering, vertical,
                    engineStart, brake, handbrake, inputModifier);
            }

            @Override
            public void encode(FriendlyByteBuf buf, VehicleInputPacket packet) {
                buf.writeUUID(packet.vehicleId);
                buf.writeFloat(packet.throttle);
                buf.writeFloat(packet.steering);
                buf.writeFloat(packet.vertical);
                buf.writeBoolean(packet.engineStart);
                buf.writeBoolean(packet.brake);
                buf.writeBoolean(packet.handbrake);
                // Only one byte goes on the wire, and decode reads it back as a signed byte.
                buf.writeByte(packet.inputModifier);
            }
        };

    @Override
    public Type<VehicleInputPacket> type() {
        return TYPE;
    }

    /** True if this packet contains any control input. */
    public boolean hasAnyInput() {
        // Comparisons against zero are exact, so a tiny throttle such as 0.001f counts as input.
        // The inputModifier is not checked, so a packet carrying only a modifier returns false.
        return throttle != 0 || steering != 0 || vertical != 0
            || brake || engineStart || handbrake;
    }
}
