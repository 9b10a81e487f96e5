/*
 * Requests a currency check for an amount, a recipient name and a public flag; the payload itself
 * does not validate the amount or the name.
 */
package com.fenravan.iv.net.c2s;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record CreateCurrencyCheckC2S(long amount, String recipientName, boolean isPublic) implements CustomPacketPayload {
    public static final Type<CreateCurrencyCheckC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "create_currency_check"));

    /**
     * The amount is a var-long, so negative values take ten bytes; the recipient name is capped at
     * 512 characters by the string codec.
     */
    public static final StreamCodec<ByteBuf, CreateCurrencyCheckC2S> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG, CreateCurrencyCheckC2S::amount,
            ByteBufCodecs.stringUtf8(512), CreateCurrencyCheckC2S::recipientName,
            ByteBufCodecs.BOOL, CreateCurrencyCheckC2S::isPublic,
            CreateCurrencyCheckC2S::new
    );

    @Override public Type<CreateCurrencyCheckC2S> type() { return TYPE; }
}
