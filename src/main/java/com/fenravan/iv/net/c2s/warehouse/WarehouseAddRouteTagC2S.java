/*
 * Adds a route keyed by an item tag that the player types, instead of a held item, between the
 * warehouse's selected source and destination chests. The tag travels as UTF-8 text capped at 128
 * characters by the codec. The handler trims it and refuses an empty result before calling
 * addRoute.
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

public record WarehouseAddRouteTagC2S(BlockPos warehousePos, String tag) implements CustomPacketPayload {
    public static final Type<WarehouseAddRouteTagC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_add_route_tag"));
    /**
     * composite writes the position first and then the string, and decoding reads them in the same
     * order, so client and server must agree on this field order.
     */
    public static final StreamCodec<ByteBuf, WarehouseAddRouteTagC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseAddRouteTagC2S::warehousePos,
            ByteBufCodecs.stringUtf8(128), WarehouseAddRouteTagC2S::tag,
            WarehouseAddRouteTagC2S::new);

    @Override
    public Type<WarehouseAddRouteTagC2S> type() {
        return TYPE;
    }

    public static void handle(WarehouseAddRouteTagC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (warehouse == null) return;
            // A null tag is treated as empty, and trimming turns a whitespace-only entry such as "
            // " into empty, so the next check rejects both.
            String tag = msg.tag() == null ? "" : msg.tag().trim();
            if (tag.isEmpty()) {
                MessageUtil.sendError(sp, "Route braucht ein Item-Tag.");
                return;
            }
            // The handler passes the trimmed text straight to addRoute as the route key.
            if (warehouse.addRoute(warehouse.getSelSrc(), warehouse.getSelDst(), tag)) {
                MessageUtil.sendActionSuccess(sp, "Tag-Route hinzugefuegt.");
            } else {
                MessageUtil.sendError(sp, "Route braucht zwei verschiedene registrierte Kisten.");
            }
        });
    }
}
