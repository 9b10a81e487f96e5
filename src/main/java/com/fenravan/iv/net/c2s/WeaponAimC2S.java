/*
 * Reports the aim of a vehicle weapon that a player is steering, identifying the weapon both by
 * block position and by entity id. The codec writes the position, a VarInt id, and the target yaw
 * and pitch as floats, then packs firing and aaaMode into one flag byte; decode reads them in the
 * same sequence.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Aim update from a player steering a vehicle weapon: target yaw/pitch,
 * whether it is {@link #firing()}, and whether AAA mode is on.
 */
public record WeaponAimC2S(
        BlockPos weaponPos,
        int weaponEntityId,
        float targetYaw,
        float targetPitch,
        boolean firing,
        boolean aaaMode) implements CustomPacketPayload {

    public static final Type<WeaponAimC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("iv", "weapon_aim_c2s"));

    public static final StreamCodec<FriendlyByteBuf, WeaponAimC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public WeaponAimC2S decode(FriendlyByteBuf buf) {
                    BlockPos pos = buf.readBlockPos();
                    int entityId = buf.readVarInt();
                    float yaw = buf.readFloat();
                    float pitch = buf.readFloat();
                    // Bit 1 means firing and bit 2 means aaaMode, matching the encoder, so a byte
                    // of 2 decodes as not firing with AAA mode on.
                    byte flags = buf.readByte();
                    boolean firing = (flags & 1) != 0;
                    boolean aaa = (flags & 2) != 0;
                    return new WeaponAimC2S(pos, entityId, yaw, pitch, firing, aaa);
                }

                @Override
                public void encode(FriendlyByteBuf buf, WeaponAimC2S p) {
                    // The order here must match decode: position, id, yaw, pitch, then flags.
                    buf.writeBlockPos(p.weaponPos);
                    buf.writeVarInt(p.weaponEntityId);
                    buf.writeFloat(p.targetYaw);
                    buf.writeFloat(p.targetPitch);
                    byte flags = 0;
                    if (p.firing) flags |= 1;
                    if (p.aaaMode) flags |= 2;
                    buf.writeByte(flags);
                }
            };

    @Override
    public Type<WeaponAimC2S> type() {
        return TYPE;
    }
}
