/*
 * Server-to-client payload with a block position, two long counters, a hero count and a flag for a
 * linked town hall. The composite codec writes and reads these in declaration order.
 */
package com.fenravan.iv.net.s2c.economy;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HeroHallSyncDataS2C(BlockPos pos, long heroPoints, long vCurrency, int totalHeroes, boolean hasLinkedTownHall) implements CustomPacketPayload {
    public static final Type<HeroHallSyncDataS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hero_hall_sync_data"));
    /**
     * The two longs use variable-length encoding while totalHeroes uses a fixed four-byte int.
     * Decoding depends on exactly this codec sequence.
     */
    public static final StreamCodec<ByteBuf, HeroHallSyncDataS2C> CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, HeroHallSyncDataS2C::pos,
        ByteBufCodecs.VAR_LONG, HeroHallSyncDataS2C::heroPoints,
        ByteBufCodecs.VAR_LONG, HeroHallSyncDataS2C::vCurrency,
        ByteBufCodecs.INT, HeroHallSyncDataS2C::totalHeroes,
        ByteBufCodecs.BOOL, HeroHallSyncDataS2C::hasLinkedTownHall,
        HeroHallSyncDataS2C::new
    );

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
