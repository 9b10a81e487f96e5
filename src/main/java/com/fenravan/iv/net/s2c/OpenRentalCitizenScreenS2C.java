/*
 * Asks the client to open the rental citizen screen for one villager, identified only by its
 * entity id.
 */
package com.fenravan.iv.net.s2c;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record OpenRentalCitizenScreenS2C(int villagerEntityId) implements CustomPacketPayload {

    public static final Type<OpenRentalCitizenScreenS2C> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "open_rental_citizen_screen"));

    /**
     * A single VarInt. Small ids such as 42 take one byte, while negative ids take the full five.
     */
    public static final StreamCodec<ByteBuf, OpenRentalCitizenScreenS2C> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            OpenRentalCitizenScreenS2C::villagerEntityId,
            OpenRentalCitizenScreenS2C::new
    );

    @Override
    public Type<OpenRentalCitizenScreenS2C> type() {
        return TYPE;
    }
}
