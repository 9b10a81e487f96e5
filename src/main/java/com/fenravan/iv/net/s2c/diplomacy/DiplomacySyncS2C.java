/*
 * Server-to-client payload whose only content is one NBT compound. The structure of the tag is set
 * by whoever builds and reads it, not by this record.
 */
package com.fenravan.iv.net.s2c.diplomacy;

import com.fenravan.iv.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record DiplomacySyncS2C(CompoundTag data) implements CustomPacketPayload {
    public static final Type<DiplomacySyncS2C> TYPE =
        new Type<>(Constants.rl("diplomacy_sync"));

    /**
     * Encoding and decoding delegate wholly to the compound-tag codec.
     */
    public static final StreamCodec<ByteBuf, DiplomacySyncS2C> CODEC =
        StreamCodec.composite(ByteBufCodecs.COMPOUND_TAG, DiplomacySyncS2C::data, DiplomacySyncS2C::new);

    @Override
    public Type<DiplomacySyncS2C> type() { return TYPE; }
}
