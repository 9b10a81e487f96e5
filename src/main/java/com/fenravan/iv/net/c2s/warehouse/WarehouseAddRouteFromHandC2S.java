/*
 * Adds a transport route for the item held in the sender's main hand, running between the source
 * and destination chests currently selected on the warehouse. The packet carries only the
 * warehouse position. The item and both chests come from server-side state, so the selection must
 * already exist when this packet is handled.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseAddRouteFromHandC2S(BlockPos pos) implements CustomPacketPayload {
    public static final Type<WarehouseAddRouteFromHandC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_add_route_from_hand"));
    public static final StreamCodec<RegistryFriendlyByteBuf, WarehouseAddRouteFromHandC2S> STREAM_CODEC =
        StreamCodec.of((buf, v) -> buf.writeBlockPos(v.pos()), buf -> new WarehouseAddRouteFromHandC2S(buf.readBlockPos()));

    @Override public Type<WarehouseAddRouteFromHandC2S> type() { return TYPE; }

    public static void handle(WarehouseAddRouteFromHandC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            WarehouseBlockEntity w = WarehousePacketGuard.getNearbyWarehouse(sp, msg.pos());
            if (w == null) return;
            ItemStack st = sp.getMainHandItem();
            // An empty hand is rejected with an error before the registry lookup.
            if (st.isEmpty()) { MessageUtil.sendError(sp, "Halte ein Item in der Hand."); return; }
            // The route key is the item's registry id in text form, such as minecraft:iron_ingot.
            String key = BuiltInRegistries.ITEM.getKey(st.getItem()).toString();
            // Every false from addRoute produces the same message about needing two different
            // registered chests, whatever the cause inside addRoute.
            if (w.addRoute(w.getSelSrc(), w.getSelDst(), key)) MessageUtil.sendActionSuccess(sp, "Route hinzugefuegt."); else MessageUtil.sendError(sp, "Route braucht zwei verschiedene registrierte Kisten.");
        });
    }
}
