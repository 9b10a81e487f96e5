/*
 * Carries a rider's cannon input to the server: the target entity id, the target turret yaw and
 * gun pitch, and two one-shot flags. The hand-written codec packs both flags into one byte after
 * the id and the two floats.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record EnderPearlCannonInputC2S(
    int entityId,
    float turretTargetYaw,
    float gunTargetPitch,
    boolean fire,
    boolean toggleHatch
) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<EnderPearlCannonInputC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("iv", "ender_pearl_cannon_input_c2s"));

    public static final StreamCodec<FriendlyByteBuf, EnderPearlCannonInputC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public EnderPearlCannonInputC2S decode(FriendlyByteBuf buf) {
            int entityId = buf.readVarInt();
            float turretYaw = buf.readFloat();
            float gunPitch = buf.readFloat();
            // Bit 0 is fire and bit 1 is hatch toggle, and any other bits are ignored. For
            // example, a byte of 3 decodes with both fire and toggle set, and 2 with toggle only.
            byte flags = buf.readByte();
            boolean fire = (flags & 0x01) != 0;
            boolean toggleHatch = (flags & 0x02) != 0;
            return new EnderPearlCannonInputC2S(entityId, turretYaw, gunPitch, fire, toggleHatch);
        }

        @Override
        public void encode(FriendlyByteBuf buf, EnderPearlCannonInputC2S packet) {
            // Write order here must mirror decode: VarInt id, yaw float, pitch float, then the
            // flag byte.
            buf.writeVarInt(packet.entityId);
            buf.writeFloat(packet.turretTargetYaw);
            buf.writeFloat(packet.gunTargetPitch);
            byte flags = 0;
            if (packet.fire) flags |= 0x01;
            if (packet.toggleHatch) flags |= 0x02;
            buf.writeByte(flags);
        }
    };

    @Override
    public CustomPacketPayload.Type<EnderPearlCannonInputC2S> type() {
        return TYPE;
    }
}
