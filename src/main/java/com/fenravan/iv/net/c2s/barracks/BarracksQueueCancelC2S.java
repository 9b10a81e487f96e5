/*
 * Asks the server to cancel one entry in the queue of the barracks at a block position, with the
 * entry chosen by its index. The custom codec writes the position and then the index as a VarInt,
 * and reads them back in the same order. The handle method passes each decoded message to a new
 * BarracksQueueCancelC2SHandler.
 */
package com.fenravan.iv.net.c2s.barracks;

import com.fenravan.iv.net.handler.BarracksQueueCancelC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record BarracksQueueCancelC2S(BlockPos pos, int index) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<BarracksQueueCancelC2S> TYPE =
        new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "barracks_queue_cancel"));

    public static final StreamCodec<net.minecraft.network.RegistryFriendlyByteBuf, BarracksQueueCancelC2S> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public BarracksQueueCancelC2S decode(net.minecraft.network.RegistryFriendlyByteBuf buf) {
                // The decoded index is whatever int the client sent, including negatives, and is
                // not range-checked here.
                return new BarracksQueueCancelC2S(buf.readBlockPos(), buf.readVarInt());
            }
            @Override
            public void encode(net.minecraft.network.RegistryFriendlyByteBuf buf, BarracksQueueCancelC2S value) {
                buf.writeBlockPos(value.pos());
                // A VarInt takes one byte for 0 to 127 and up to five otherwise, so index 3 costs
                // one byte while a negative index takes five.
                buf.writeVarInt(value.index());
            }
        };

    @Override
    public CustomPacketPayload.Type<BarracksQueueCancelC2S> type() {
        return TYPE;
    }

    public static void handle(final BarracksQueueCancelC2S msg, final IPayloadContext ctx) {
        new BarracksQueueCancelC2SHandler().handle(msg, ctx);
    }
}
