/*
 * Carries one integer identifying an AutoSorter from client to server, encoded as a single VarInt.
 * Each decoded message is routed to a new AutoSorterRequestSyncC2SHandler, and what gets synced is
 * decided there.
 */
package com.fenravan.iv.net.c2s.autosorter;

import com.fenravan.iv.net.handler.AutoSorterRequestSyncC2SHandler;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client requests a sync from server for an AutoSorter. */
public record AutoSorterRequestSyncC2S(int id) implements CustomPacketPayload {

    public static final Type<AutoSorterRequestSyncC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "autosorter_request_sync"));

    /**
     * The id is the only field, so encode and decode are matching VarInt calls. The codec accepts
     * negative ids without any range check.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AutoSorterRequestSyncC2S> STREAM_CODEC =
            StreamCodec.of((buf, p) -> buf.writeVarInt(p.id()), (buf) -> new AutoSorterRequestSyncC2S(buf.readVarInt()));

    @Override public Type<AutoSorterRequestSyncC2S> type() { return TYPE; }

    public static void handle(AutoSorterRequestSyncC2S msg, IPayloadContext ctx) {
        new AutoSorterRequestSyncC2SHandler().handle(msg, ctx);
    }
}
