/*
 * Carries an airport's state from server to client: its block position, balance, level, a list of
 * airbus ids and a list of status strings. The codec writes the fields in record order, and the
 * reader consumes them in that same order. Each list gets its own length prefix, and nothing
 * checks that the two lists have the same size.
 */
package com.fenravan.iv.net.s2c.airport;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record AirportSyncS2C(BlockPos pos, long balance, int airportLevel, List<Integer> airbusIds, List<String> airbusStatuses) implements CustomPacketPayload {
    public static final Type<AirportSyncS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "airport_sync"));
    /**
     * VAR_LONG and VAR_INT use variable-length encoding, so small non-negative values take fewer
     * bytes. Negative values still round-trip but take the full maximum width.
     */
    public static final StreamCodec<ByteBuf, AirportSyncS2C> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC, AirportSyncS2C::pos,
        ByteBufCodecs.VAR_LONG, AirportSyncS2C::balance,
        ByteBufCodecs.VAR_INT, AirportSyncS2C::airportLevel,
        ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), AirportSyncS2C::airbusIds,
        ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), AirportSyncS2C::airbusStatuses,
        AirportSyncS2C::new
    );
    @Override public Type<AirportSyncS2C> type() { return TYPE; }
}
