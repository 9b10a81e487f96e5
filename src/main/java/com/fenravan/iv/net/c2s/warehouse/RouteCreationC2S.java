/*
 * Creates transport routes in a warehouse: for each item id, one route that moves that item from a
 * source chest to a destination chest. The client sends the warehouse, both chest positions and a
 * filter list. The server handler checks the warehouse and chests, registers either chest not yet
 * part of the warehouse, turns both positions into list indices and adds one route per item. A
 * sync is broadcast only if at least one route was added.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RouteCreationC2S(BlockPos warehousePos, BlockPos srcChest, BlockPos dstChest, List<String> itemIds) implements CustomPacketPayload {

    /**
     * Both ends enforce these limits: encode trims the list to 32 entries, decode rejects a larger
     * count, and every id is limited to 128 characters.
     */
    private static final int MAX_ITEM_FILTERS = 32;
    private static final int MAX_ITEM_ID_LENGTH = 128;
    public static final Type<RouteCreationC2S> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "route_creation")
    );

    public static final StreamCodec<ByteBuf, RouteCreationC2S> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RouteCreationC2S decode(ByteBuf buf) {
            BlockPos warehousePos = BlockPos.STREAM_CODEC.decode(buf);
            BlockPos srcChest = BlockPos.STREAM_CODEC.decode(buf);
            BlockPos dstChest = BlockPos.STREAM_CODEC.decode(buf);
            int itemCount = ByteBufCodecs.VAR_INT.decode(buf);
            // A count outside 0..32 throws IllegalArgumentException while decoding; 0 is accepted
            // and yields a message with no items.
            if (itemCount < 0 || itemCount > MAX_ITEM_FILTERS) {
                throw new IllegalArgumentException("Invalid warehouse route filter count: " + itemCount);
            }
            List<String> itemIds = new ArrayList<>();
            for (int i = 0; i < itemCount; i++) {
                itemIds.add(ByteBufCodecs.stringUtf8(MAX_ITEM_ID_LENGTH).decode(buf));
            }
            return new RouteCreationC2S(warehousePos, srcChest, dstChest, itemIds);
        }

        @Override
        public void encode(ByteBuf buf, RouteCreationC2S msg) {
            BlockPos.STREAM_CODEC.encode(buf, msg.warehousePos());
            BlockPos.STREAM_CODEC.encode(buf, msg.srcChest());
            BlockPos.STREAM_CODEC.encode(buf, msg.dstChest());
            // Null and blank ids are dropped before the 32-entry limit is applied, so a list of 40
            // ids with 10 blank ones sends 30, and the count written matches the strings that
            // follow.
            List<String> filteredItemIds = msg.itemIds().stream()
                    .filter(itemId -> itemId != null && !itemId.isBlank())
                    .limit(MAX_ITEM_FILTERS)
                    .toList();
            ByteBufCodecs.VAR_INT.encode(buf, filteredItemIds.size());
            for (String itemId : filteredItemIds) {
                ByteBufCodecs.stringUtf8(MAX_ITEM_ID_LENGTH).encode(buf, itemId);
            }
        }
    };

    @Override
    public Type<RouteCreationC2S> type() {
        return TYPE;
    }

    public static void handle(RouteCreationC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer sp)) return;

            WarehouseBlockEntity wh = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (wh == null) return;

            // Identical source and destination would make a route from a chest to itself, so that
            // case is refused with a message before either chest is validated.
            if (msg.srcChest() == null || msg.dstChest() == null || msg.srcChest().equals(msg.dstChest())) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Quelle und Ziel muessen verschiedene Kisten sein."), true);
                return;
            }
            if (!WarehousePacketGuard.validateChest(sp, msg.warehousePos(), msg.srcChest())) return;
            if (!WarehousePacketGuard.validateChest(sp, msg.warehousePos(), msg.dstChest())) return;

            // A chest already in the list is reused as is; otherwise addChest must report success,
            // or the handler stops with a message.
            if (!wh.getChests().contains(msg.srcChest()) && !wh.addChest(msg.srcChest())) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Quelle konnte nicht registriert werden."), true);
                return;
            }
            if (!wh.getChests().contains(msg.dstChest()) && !wh.addChest(msg.dstChest())) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Ziel konnte nicht registriert werden."), true);
                return;
            }

            // addRoute takes list indices rather than positions, so both chests are looked up in
            // getChests() after any registration above.
            int srcIdx = wh.getChests().indexOf(msg.srcChest());
            int dstIdx = wh.getChests().indexOf(msg.dstChest());

            int added = 0;
            for (String itemId : msg.itemIds()) {
                // Decode does not drop blank ids, so they are skipped here as well.
                if (itemId == null || itemId.isBlank()) continue;
                if (wh.addRoute(srcIdx, dstIdx, itemId)) {
                    added++;
                }
            }
            // added counts only the ids for which addRoute returned true; for example, three ids
            // with one rejected give 2. At 0, nothing is synced and the player gets an error.
            if (added <= 0) {
                sp.displayClientMessage(Component.literal("§c[Warehouse] Keine gueltige Route erstellt."), true);
                return;
            }
            wh.broadcastSync();
            sp.displayClientMessage(Component.literal("§a[Warehouse] Route(n) erstellt: " + added + " Items"), false);
        });
    }
}
