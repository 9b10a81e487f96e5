/*
 * Client-to-server payload that sets the display name of one route, addressed by its index in the
 * warehouse's route list. On the main thread the handler checks the player, the warehouse and the
 * index before it writes the trimmed name, then confirms to the sender with a chat message. Unlike
 * the other route edits here, it calls no broadcastSync itself.
 */
package com.fenravan.iv.net.c2s.warehouse;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Aktualisiert den Anzeigenamen einer Route. */
public record WarehouseRenameRouteC2S(BlockPos warehousePos, int routeIndex, String newName) implements CustomPacketPayload {
    public static final Type<WarehouseRenameRouteC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_rename_route"));
    /**
     * The name goes through stringUtf8(128), so a string longer than 128 fails in the codec and
     * never reaches the handler.
     */
    public static final StreamCodec<ByteBuf, WarehouseRenameRouteC2S> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseRenameRouteC2S::warehousePos,
            ByteBufCodecs.VAR_INT, WarehouseRenameRouteC2S::routeIndex,
            ByteBufCodecs.stringUtf8(128), WarehouseRenameRouteC2S::newName,
            WarehouseRenameRouteC2S::new);

    @Override public Type<WarehouseRenameRouteC2S> type() { return TYPE; }

    public static void handle(WarehouseRenameRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            var w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (w == null) return;
            var routes = w.getRoutes();
            // Out-of-range indices, including negative ones, are dropped without any message. With
            // two routes, only 0 and 1 pass.
            if (msg.routeIndex() < 0 || msg.routeIndex() >= routes.size()) return;
            // Surrounding whitespace is stripped, so a name made only of spaces is stored as the
            // empty string.
            String name = msg.newName() == null ? "" : msg.newName().trim();
            w.setRouteName(msg.routeIndex(), name);
            // The false argument sends the message to chat rather than the action bar.
            sp.displayClientMessage(Component.literal("§a[Warehouse] Route umbenannt."), false);
        });
    }
}
