/*
 * Handles a client request to enable or disable one warehouse route by its index. The handler
 * resolves the nearby transporter, then its assigned warehouse, both through
 * TransporterPacketGuard, and returns silently if either is missing or the index is out of range.
 * The change is then broadcast and the updated route list is sent to the player.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Enable/disable an indexed route for a transporter.
 * Toggles the route at the given index in the assigned WarehouseBlockEntity's routes list.
 */
public record TransporterToggleIndexC2S(int entityId, int index) implements CustomPacketPayload {

    public static final Type<TransporterToggleIndexC2S> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_toggle_index"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterToggleIndexC2S> STREAM_CODEC =
            StreamCodec.of((buf, v) -> {
                buf.writeVarInt(v.entityId());
                buf.writeVarInt(v.index());
            }, buf -> new TransporterToggleIndexC2S(buf.readVarInt(), buf.readVarInt()));

    @Override
    public Type<TransporterToggleIndexC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterToggleIndexC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            if (t == null) return;
            WarehouseBlockEntity wh = TransporterPacketGuard.getAssignedWarehouse(sp, t);
            if (wh == null) return;
            // Bounds check before get: with 3 routes, indexes 0 to 2 pass, and 3 or -1 are
            // ignored.
            if (msg.index() < 0 || msg.index() >= wh.getRoutes().size()) return;
            RouteManager.Route r = wh.getRoutes().get(msg.index());
            // The new state is the negation of the route's current enabled flag, so the client
            // never supplies the value itself.
            wh.toggleRoute(msg.index(), !r.enabled);
            // Broadcasts the warehouse state first, then sends the refreshed route list to the
            // requesting player through the guard.
            wh.broadcastSync();
            TransporterPacketGuard.sendRoutes(sp, t, wh);
        });
    }
}
