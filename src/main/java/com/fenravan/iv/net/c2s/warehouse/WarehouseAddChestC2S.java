/*
 * Adds one chest to a warehouse's chest list at a player's request. The handler, run on the server
 * thread, looks up the warehouse at the sent position and validates the chest against it. It then
 * reports whether the chest was newly added or already present.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client -> Server: Füge eine Kiste zum Lager hinzu.
 */
public record WarehouseAddChestC2S(
        BlockPos warehousePos,
        BlockPos chestPos
) implements CustomPacketPayload {

    public static final Type<WarehouseAddChestC2S> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_add_chest")
    );

    /**
     * The composite codec writes the warehouse position, then the chest position, and rebuilds the
     * record through its constructor in the same order.
     */
    public static final StreamCodec<ByteBuf, WarehouseAddChestC2S> STREAM_CODEC = StreamCodec.composite(
        BlockPos.STREAM_CODEC,
        WarehouseAddChestC2S::warehousePos,
        BlockPos.STREAM_CODEC,
        WarehouseAddChestC2S::chestPos,
        WarehouseAddChestC2S::new
    );

    @Override
    public Type<WarehouseAddChestC2S> type() {
        return TYPE;
    }

    public static void handle(WarehouseAddChestC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player p = ctx.player();
            if (!(p instanceof ServerPlayer sp)) return;

            WarehouseBlockEntity wh = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (wh == null) return;

            if (!WarehousePacketGuard.validateChest(sp, msg.warehousePos(), msg.chestPos())) return;

            // Any false result from addChest is reported as an already-registered chest, so every
            // other reason it returns false shows that same message.
            if (wh.addChest(msg.chestPos())) {
                MessageUtil.sendActionSuccess(sp, "Kiste hinzugefuegt.");
            } else {
                MessageUtil.sendError(sp, "Kiste ist bereits registriert.");
            }
        });
    }
}
