/*
 * Sends a formation request for the barracks at a block position to the server; the payload holds
 * only that position. StreamCodec.composite encodes it with the standard BlockPos codec and
 * rebuilds the record through its constructor. The handle method hands each message and its
 * context to a new BarracksFormationC2SHandler.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.net.handler.BarracksFormationC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BarracksFormationC2S(
        BlockPos pos
) implements CustomPacketPayload {

    /**
     * A single-field composite, so the whole wire format is one encoded BlockPos.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BarracksFormationC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, BarracksFormationC2S::pos,
            BarracksFormationC2S::new);

    public static final CustomPacketPayload.Type<BarracksFormationC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_formation"));

    @Override
    public CustomPacketPayload.Type<BarracksFormationC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksFormationC2S msg, final IPayloadContext ctx) {
        new BarracksFormationC2SHandler().handle(msg, ctx);
    }
}
