/*
 * Describes what a server sends a client about a tax office at a block position: a city name, an
 * integer tax rate, a reputation value, a hero point count and whether a town hall is linked, all
 * carried by one composite codec under a fixed payload type.
 */
package com.fenravan.iv.net.s2c.economy;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record TaxOfficeSyncDataS2C(
        BlockPos pos,
        String cityName,
        int taxRate,
        double reputation,
        long heroPoints,
        boolean hasLinkedTownHall
) implements CustomPacketPayload {

    public static final Type<TaxOfficeSyncDataS2C> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "tax_office_sync_data")
    );

    /**
     * composite writes and reads the six fields in the listed order and hands them to the
     * canonical constructor, so reordering a line changes the wire format; VAR_LONG keeps small
     * hero point counts short while reputation always takes eight bytes.
     */
    public static final StreamCodec<ByteBuf, TaxOfficeSyncDataS2C> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TaxOfficeSyncDataS2C::pos,
            ByteBufCodecs.STRING_UTF8, TaxOfficeSyncDataS2C::cityName,
            ByteBufCodecs.INT, TaxOfficeSyncDataS2C::taxRate,
            ByteBufCodecs.DOUBLE, TaxOfficeSyncDataS2C::reputation,
            ByteBufCodecs.VAR_LONG, TaxOfficeSyncDataS2C::heroPoints,
            ByteBufCodecs.BOOL, TaxOfficeSyncDataS2C::hasLinkedTownHall,
            TaxOfficeSyncDataS2C::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
