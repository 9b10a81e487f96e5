/*
 * Carries a block position and a sorter index from client to server. The codec serializes both
 * fields, and handle passes each decoded message to a fresh AutoSorterAssignWarehouseC2SHandler.
 */
package com.fenravan.iv.net.c2s.autosorter;

import com.fenravan.iv.net.handler.AutoSorterAssignWarehouseC2SHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client assigns a warehouse destination for a specific sorter index.
 * The single-argument constructor uses sorter index -1.
 */
public record AutoSorterAssignWarehouseC2S(BlockPos pos, int sorterId) implements CustomPacketPayload {

    public static final Type<AutoSorterAssignWarehouseC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "autosorter_assign_warehouse"));

    /**
     * Position is written first, then the index as a VarInt. The reader must consume them in that
     * same order, or the index would be read from position bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoSorterAssignWarehouseC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> {
                buf.writeBlockPos(p.pos());
                buf.writeVarInt(p.sorterId());
            }, (buf) -> new AutoSorterAssignWarehouseC2S(buf.readBlockPos(), buf.readVarInt()));

    /**
     * With no sorter chosen the index is -1, which the VarInt still encodes, only in more bytes
     * than a small positive index would take.
     */
    public AutoSorterAssignWarehouseC2S(BlockPos pos) { this(pos, -1); }

    @Override public Type<AutoSorterAssignWarehouseC2S> type() { return TYPE; }

    /**
     * A new handler object is made per message, so no handler state carries over between packets.
     */
    public static void handle(AutoSorterAssignWarehouseC2S msg, IPayloadContext ctx) {
        new AutoSorterAssignWarehouseC2SHandler().handle(msg, ctx);
    }
}
