/*
 * Carries a driver's held movement keys for a vehicle entity, identified by entity id. The codec
 * writes the id as a VarInt and packs the six direction booleans into a single flag byte, one bit
 * each, and decode unpacks the same bits.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Input packet for controlling spawned vehicle entities directly.
 */
public record VehicleEntityInputC2S(
    int entityId,
    boolean forward,
    boolean backward,
    boolean left,
    boolean right,
    boolean up,
    boolean down
) implements CustomPacketPayload {

    public static final Type<VehicleEntityInputC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("iv", "vehicle_entity_input_c2s")
    );

    public static final StreamCodec<FriendlyByteBuf, VehicleEntityInputC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public VehicleEntityInputC2S decode(FriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            // The bits are forward 0x01, backward 0x02, left 0x04, right 0x08, up 0x10 and down
            // 0x20; 0x40 and 0x80 are unused. For example, 0x05 decodes to forward plus left.
            byte flags = buf.readByte();
            boolean forward = (flags & 0x01) != 0;
            boolean backward = (flags & 0x02) != 0;
            boolean left = (flags & 0x04) != 0;
            boolean right = (flags & 0x08) != 0;
            boolean up = (flags & 0x10) != 0;
            boolean down = (flags & 0x20) != 0;
            return new VehicleEntityInputC2S(entityId, forward, backward, left, right, up, down);
        }

        @Override
        public void encode(FriendlyByteBuf buf, VehicleEntityInputC2S packet) {
            buf.writeVarInt(packet.entityId);
            // Opposite keys have separate bits, so forward and backward can both be true at once;
            // the packet does not resolve such conflicts.
            byte flags = 0;
            if (packet.forward) flags |= 0x01;
            if (packet.backward) flags |= 0x02;
            if (packet.left) flags |= 0x04;
            if (packet.right) flags |= 0x08;
            if (packet.up) flags |= 0x10;
            if (packet.down) flags |= 0x20;
            buf.writeByte(flags);
        }
    };

    @Override
    public Type<VehicleEntityInputC2S> type() {
        return TYPE;
    }
}
