/*
 * Carries a client's request to buy a unit at the barracks at a block position, sent as that
 * position plus a unit string of at most 64 characters. The custom codec writes the position and
 * then the string, and reads them back in the same order. On arrival, the static handle method
 * passes the message and its context to a newly created BarracksBuyC2SHandler.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.net.handler.BarracksBuyC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client -> Server: buy a unit at the barracks. */
public record BarracksBuyC2S(BlockPos pos, String unit) implements CustomPacketPayload {
    public static final Type<BarracksBuyC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_buy"));
    /**
     * Bounds the unit string in both directions: writeUtf fails when sending a longer string, and
     * readUtf fails when decoding one longer than this.
     */
    private static final int MAX_UNIT_LEN = 64;

    public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, BarracksBuyC2S> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public BarracksBuyC2S decode(net.minecraft.network.RegistryFriendlyByteBuf buf) {
                // The reads must follow the same order as the writes in encode, or the position
                // bytes would be read as string data.
                return new BarracksBuyC2S(buf.readBlockPos(), buf.readUtf(MAX_UNIT_LEN));
            }
            @Override
            public void encode(net.minecraft.network.RegistryFriendlyByteBuf buf, BarracksBuyC2S value) {
                buf.writeBlockPos(value.pos());
                buf.writeUtf(value.unit(), MAX_UNIT_LEN);
            }
        };

    @Override
    public Type<BarracksBuyC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksBuyC2S msg, final IPayloadContext ctx) {
        new BarracksBuyC2SHandler().handle(msg, ctx);
    }
}
