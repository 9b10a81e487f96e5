/*
 * Handles a client request to remove one route, by list index, from the warehouse that a nearby
 * transporter is assigned to. After resolving the transporter and warehouse through the guard, it
 * bounds-checks the index and removes the route. It then broadcasts the warehouse sync and sends
 * the refreshed route list back to the requesting player.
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

public record TransporterDeleteIndexC2S(int entityId, int index) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TransporterDeleteIndexC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_delete_index"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterDeleteIndexC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.entityId());
                        buf.writeVarInt(v.index());
                    },
                    buf -> new TransporterDeleteIndexC2S(buf.readVarInt(), buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<TransporterDeleteIndexC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterDeleteIndexC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            if (t == null) return;

            WarehouseBlockEntity warehouse = TransporterPacketGuard.getAssignedWarehouse(sp, t);
            // Nothing happens when the transporter has no assigned warehouse or the block at that
            // position is not a warehouse. The lookup may also enroll the transporter as a worker.
            if (warehouse == null) return;

            // Out-of-range indices are dropped silently: with 3 routes only 0, 1 and 2 lead to a
            // removal, while -1 or 3 return without any reply.
            if (msg.index() < 0 || msg.index() >= warehouse.getRoutes().size()) {
                return;
            }

            warehouse.removeRoute(msg.index());
            warehouse.broadcastSync();
            TransporterPacketGuard.sendRoutes(sp, t, warehouse);
        });
    }
}
