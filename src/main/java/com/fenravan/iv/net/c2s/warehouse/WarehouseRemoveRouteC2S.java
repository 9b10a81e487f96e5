/*
 * Client-to-server payload that deletes the final entry of a warehouse's route list. The handler
 * runs on the main thread through enqueueWork and resolves the warehouse with
 * WarehousePacketGuard. It then removes the highest-index route and calls broadcastSync so the
 * shortened list is pushed out.
 */
package com.fenravan.iv.net.c2s.warehouse;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Entfernt die letzte Route. */
public record WarehouseRemoveRouteC2S(BlockPos warehousePos) implements CustomPacketPayload {
    public static final Type<WarehouseRemoveRouteC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_remove_route"));
    public static final StreamCodec<ByteBuf, WarehouseRemoveRouteC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseRemoveRouteC2S::warehousePos, WarehouseRemoveRouteC2S::new);

    @Override public Type<WarehouseRemoveRouteC2S> type() { return TYPE; }

    public static void handle(WarehouseRemoveRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            var w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (w == null) return;
            var routes = w.getRoutes();
            if (!routes.isEmpty()) {
                // Index size-1 is the last route, so with three routes index 2 is removed. The
                // isEmpty check above keeps this from running with -1; an empty list changes
                // nothing and triggers no sync.
                w.removeRoute(routes.size() - 1);
                w.broadcastSync();
            }
        });
    }
}
