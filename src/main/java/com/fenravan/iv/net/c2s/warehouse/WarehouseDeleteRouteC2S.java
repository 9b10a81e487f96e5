/*
 * Deletes one route of a warehouse by its list index, after the shared distance and block-entity
 * checks. It then broadcasts the new warehouse state and confirms the deletion to the sender. The
 * index is checked against getRoutes() as it stands when the server handles the packet.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseDeleteRouteC2S(BlockPos warehousePos, int routeIndex) implements CustomPacketPayload {
    public static final Type<WarehouseDeleteRouteC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_delete_route"));
    public static final StreamCodec<ByteBuf, WarehouseDeleteRouteC2S> STREAM_CODEC =
        StreamCodec.composite(BlockPos.STREAM_CODEC, WarehouseDeleteRouteC2S::warehousePos, ByteBufCodecs.VAR_INT, WarehouseDeleteRouteC2S::routeIndex, WarehouseDeleteRouteC2S::new);

    @Override public Type<WarehouseDeleteRouteC2S> type() { return TYPE; }

    public static void handle(WarehouseDeleteRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (warehouse == null) return;
            List<RouteManager.Route> routes = warehouse.getRoutes();
            // Out-of-range indices, negatives included, end the handler without a message; with
            // two routes only 0 and 1 pass.
            if (msg.routeIndex() < 0 || msg.routeIndex() >= routes.size()) return;
            warehouse.removeRoute(msg.routeIndex());
            // The sync follows the removal, so it carries the route list without the deleted
            // entry.
            warehouse.broadcastSync();
            sp.displayClientMessage(Component.literal("§a[Warehouse] Route geloescht."), false);
        });
    }
}
