/*
 * Defines a client-to-server payload that carries only a bank block position under the hire_banker
 * type id. It holds no handling logic and only defines the type and codec.
 */
package com.fenravan.iv.net.c2s.bank;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record HireBankerC2S(BlockPos bankPos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<HireBankerC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "hire_banker"));

    /**
     * The codec reads and writes the single position field and rebuilds the record from it.
     */
    public static final StreamCodec<FriendlyByteBuf, HireBankerC2S> STREAM_CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, HireBankerC2S::bankPos,
                    HireBankerC2S::new
            );

    @Override public Type<HireBankerC2S> type() { return TYPE; }
}
