/*
 * Carries what the client needs to open the country seller screen: a first-time flag, a chunk
 * limit and a total price.
 */
package com.fenravan.iv.net.s2c;

import com.fenravan.iv.Constants;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: opens the country seller screen.
 */
public record OpenCountrySellerScreenS2C(
    boolean isFirstTime,
    int maxChunks,
    long totalPrice
) implements CustomPacketPayload {

    public static final Type<OpenCountrySellerScreenS2C> TYPE =
        new Type<>(Constants.rl("open_country_seller_screen"));

    /**
     * maxChunks always takes four bytes as a plain int, while totalPrice uses a var-long whose
     * length grows with its size; for example, a price under 128 takes one byte.
     */
    public static final StreamCodec<ByteBuf, OpenCountrySellerScreenS2C> CODEC =
        StreamCodec.composite(
            ByteBufCodecs.BOOL,     OpenCountrySellerScreenS2C::isFirstTime,
            ByteBufCodecs.INT,      OpenCountrySellerScreenS2C::maxChunks,
            ByteBufCodecs.VAR_LONG, OpenCountrySellerScreenS2C::totalPrice,
            OpenCountrySellerScreenS2C::new
        );

    @Override
    public Type<OpenCountrySellerScreenS2C> type() {
        return TYPE;
    }
}
