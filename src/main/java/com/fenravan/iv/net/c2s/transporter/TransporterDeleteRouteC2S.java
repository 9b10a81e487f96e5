/*
 * Handles a client request that removes the route at a given index from the warehouse linked to a
 * nearby transporter. The request carries an entity id and a list index. The handler resolves
 * transporter and warehouse, rejects indices outside the current route list, removes the route,
 * broadcasts the warehouse sync and replies with the updated routes.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterDeleteRouteC2S(int entityId, int index) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TransporterDeleteRouteC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_delete_route"));

    /**
     * Both fields are written as VarInts, entity id first, and the reader rebuilds the record in
     * that order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterDeleteRouteC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.entityId());
                        buf.writeVarInt(v.index());
                    },
                    buf -> new TransporterDeleteRouteC2S(buf.readVarInt(), buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<TransporterDeleteRouteC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterDeleteRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            if (t == null) return;

            WarehouseBlockEntity warehouse = TransporterPacketGuard.getAssignedWarehouse(sp, t);
            if (warehouse == null) return;

            // An empty route list rejects every index, since a size of 0 leaves no index
            // satisfying 0 <= index < 0.
            if (msg.index() < 0 || msg.index() >= warehouse.getRoutes().size()) {
                return;
            }

            warehouse.removeRoute(msg.index());
            warehouse.broadcastSync();

            // The route list is sent after the removal, so the indices the client holds match the
            // shortened list.
            TransporterPacketGuard.sendRoutes(sp, t, warehouse);
        });
    }
}
