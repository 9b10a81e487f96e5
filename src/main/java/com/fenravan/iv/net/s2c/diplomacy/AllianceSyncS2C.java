/*
 * Server-to-client payload whose only content is one NBT compound. What the tag's keys mean is
 * left wholly to the code that builds it and the code that reads it.
 */
package com.fenravan.iv.net.s2c.diplomacy;

import com.fenravan.iv.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record AllianceSyncS2C(CompoundTag data) implements CustomPacketPayload {
    public static final Type<AllianceSyncS2C> TYPE =
        new Type<>(Constants.rl("alliance_sync"));

    /**
     * Encoding and decoding delegate wholly to the compound-tag codec.
     */
    public static final StreamCodec<ByteBuf, AllianceSyncS2C> CODEC =
        StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, AllianceSyncS2C::data, AllianceSyncS2C::new);

    @Override
    public Type<AllianceSyncS2C> type() { return TYPE; }
}
