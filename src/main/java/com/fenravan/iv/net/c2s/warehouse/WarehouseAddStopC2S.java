/*
 * Carries a warehouse position and a route index from client to server. The server handler adds
 * the warehouse's currently selected destination chest to that route's stops and then broadcasts
 * the new state. Encoding and decoding go through the stream codec, and the handler's work runs
 * via enqueueWork.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → Server: add the selected destination chest as a stop to a route. routeIndex identifies the route. */
public record WarehouseAddStopC2S(BlockPos warehousePos, int routeIndex) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<WarehouseAddStopC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_add_stop"));

    /**
     * Wire order is the block position followed by the int route index, and both sides must decode
     * in this same order.
     */
    public static final StreamCodec<ByteBuf, WarehouseAddStopC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseAddStopC2S::warehousePos,
            ByteBufCodecs.INT, WarehouseAddStopC2S::routeIndex,
            WarehouseAddStopC2S::new);

    @Override public CustomPacketPayload.Type<WarehouseAddStopC2S> type() { return TYPE; }

    public static void handle(WarehouseAddStopC2S msg, IPayloadContext ctx) {
        // The block entity is read and changed inside the queued task rather than directly in the
        // network handler.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            // Ignores packets from players who fail the reach check for the warehouse position.
            if (!sp.canInteractWithBlock(msg.warehousePos(), 4.0)) return;
            var be = sp.serverLevel().getBlockEntity(msg.warehousePos());
            if (!(be instanceof WarehouseBlockEntity wh)) return;

            var routes = wh.getRoutes();
            // The index comes from the client, so it is bounds-checked; with 3 routes, index 3 is
            // rejected.
            if (msg.routeIndex() < 0 || msg.routeIndex() >= routes.size()) {
                MessageUtil.sendError(sp, "Route nicht gefunden.");
                return;
            }
            var route = routes.get(msg.routeIndex());
            // The chest to add comes from the warehouse's own selection, not from the packet.
            int dstChestIdx = wh.getSelDst();
            var chests = wh.getChests();
            if (dstChestIdx < 0 || dstChestIdx >= chests.size()) {
                MessageUtil.sendError(sp, "Zielkiste nicht ausgewählt.");
                return;
            }
            // A chest already on the route is not added twice, but the sync and success message
            // are still sent.
            if (!route.stops.contains(dstChestIdx)) {
                route.stops.add(dstChestIdx);
            }
            wh.broadcastSync();
            MessageUtil.sendActionSuccess(sp, "Stoppunkt hinzugefügt.");
        });
    }
}
