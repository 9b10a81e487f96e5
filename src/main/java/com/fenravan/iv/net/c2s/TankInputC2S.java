/*
 * Carries a driver's tank input from client to server as a custom payload: the target entity id,
 * the turret yaw and gun pitch targets, and two one-shot actions. The hand-written codec writes a
 * VarInt id and two floats, then packs both booleans into one flag byte, and decode reads them
 * back in that same order.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Player input sent to a tank they're driving.
 *
 * <p>The turret yaw and gun pitch values are TARGETS, not absolute angles.
 */
public record TankInputC2S(int entityId,
                           float turretTargetYaw,
                           float gunTargetPitch,
                           boolean fire,
                           boolean toggleHatch) implements CustomPacketPayload {

    public static final Type<TankInputC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("iv", "tank_input_c2s"));

    public static final StreamCodec<FriendlyByteBuf, TankInputC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public TankInputC2S decode(FriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            float turretYaw = buf.readFloat();
            float gunPitch = buf.readFloat();
            // Bit 1 is fire and bit 2 is toggleHatch, and the other bits are ignored, so a byte of
            // 3 decodes with both set to true.
            byte flags = buf.readByte();
            boolean fire = (flags & 1) != 0;
            boolean toggleHatch = (flags & 2) != 0;
            return new TankInputC2S(entityId, turretYaw, gunPitch, fire, toggleHatch);
        }

        @Override
        public void encode(FriendlyByteBuf buf, TankInputC2S packet) {
            buf.writeVarInt(packet.entityId);
            buf.writeFloat(packet.turretTargetYaw);
            buf.writeFloat(packet.gunTargetPitch);
            // This must mirror decode: the flag byte is written last, after the two floats.
            byte flags = 0;
            if (packet.fire) flags |= 1;
            if (packet.toggleHatch) flags |= 2;
            buf.writeByte(flags);
        }
    };

    @Override public Type<TankInputC2S> type() { return TYPE; }
}
