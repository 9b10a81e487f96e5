/*
 * This defines a client-to-server payload whose codec packs the entity id as a VarInt and the
 * turret yaw and gun pitch as floats. Both booleans go into a single trailing flags byte.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Sends artillery turret/gun aim, fire and hatch input from client to server. */
public record ArtilleryInputC2S(int entityId,
                                float turretTargetYaw,
                                float gunTargetPitch,
                                boolean fire,
                                boolean toggleHatch) implements CustomPacketPayload {

    /**
     * Registered under the iv namespace; both sides must use this same id for the payload to be
     * matched to this codec.
     */
    public static final Type<ArtilleryInputC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("iv", "artillery_input_c2s")
    );

    public static final StreamCodec<FriendlyByteBuf, ArtilleryInputC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ArtilleryInputC2S decode(FriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            float turretYaw = buf.readFloat();
            float gunPitch = buf.readFloat();
            // Bit 0x01 is fire and bit 0x02 is toggleHatch, and any other bits are ignored; for
            // example, a byte of 0x03 decodes as both true.
            byte flags = buf.readByte();
            boolean fire = (flags & 0x01) != 0;
            boolean toggleHatch = (flags & 0x02) != 0;
            return new ArtilleryInputC2S(entityId, turretYaw, gunPitch, fire, toggleHatch);
        }

        @Override
        public void encode(FriendlyByteBuf buf, ArtilleryInputC2S packet) {
            buf.writeVarInt(packet.entityId);
            buf.writeFloat(packet.turretTargetYaw);
            buf.writeFloat(packet.gunTargetPitch);
            // Fire alone gives 0x01, hatch alone 0x02, and both give 0x03; decode must read the
            // fields in this same order.
            byte flags = 0;
            if (packet.fire) flags |= 0x01;
            if (packet.toggleHatch) flags |= 0x02;
            buf.writeByte(flags);
        }
    };

    @Override
    public Type<ArtilleryInputC2S> type() {
        return TYPE;
    }
}
