/*
 * Client-to-server payload that turns a weapon's AAA mode on or off, naming the weapon by block
 * position and entity id; the codec writes the position, a VarInt id, then one boolean.
 */
package com.fenravan.iv.net.c2s;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Switches a weapon's AAA aiming mode on or off.
 */
public record WeaponModeC2S(BlockPos weaponPos, int weaponEntityId, boolean aaaActive)
        implements CustomPacketPayload {

    /**
     * Uses the iv namespace, the same as WeaponAimC2S.
     */
    public static final Type<WeaponModeC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("iv", "weapon_mode_c2s"));

    public static final StreamCodec<FriendlyByteBuf, WeaponModeC2S> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public WeaponModeC2S decode(FriendlyByteBuf buf) {
                    // Java evaluates the constructor arguments left to right, so the reads happen
                    // in position, id, boolean order, matching encode.
                    return new WeaponModeC2S(buf.readBlockPos(), buf.readVarInt(), buf.readBoolean());
                }

                @Override
                public void encode(FriendlyByteBuf buf, WeaponModeC2S p) {
                    buf.writeBlockPos(p.weaponPos);
                    buf.writeVarInt(p.weaponEntityId);
                    buf.writeBoolean(p.aaaActive);
                }
            };

    @Override
    public Type<WeaponModeC2S> type() {
        return TYPE;
    }
}
