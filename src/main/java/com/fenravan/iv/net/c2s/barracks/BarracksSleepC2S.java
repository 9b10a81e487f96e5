/*
 * Sends a sleep request for the barracks at a block position to the server. The payload is only
 * that position, encoded with the standard BlockPos codec through StreamCodec.composite. The
 * handle method forwards each message and its context to a newly created BarracksSleepC2SHandler.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.net.handler.BarracksSleepC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BarracksSleepC2S(
        BlockPos pos
) implements CustomPacketPayload {

    /**
     * A single-field composite, so the wire format is exactly one encoded BlockPos.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksSleepC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BarracksSleepC2S::pos,
            BarracksSleepC2S::new);

    public static final CustomPacketPayload.Type<BarracksSleepC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_sleep"));

    @Override
    public CustomPacketPayload.Type<BarracksSleepC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksSleepC2S msg, final IPayloadContext ctx) {
        new BarracksSleepC2SHandler().handle(msg, ctx);
    }
}
