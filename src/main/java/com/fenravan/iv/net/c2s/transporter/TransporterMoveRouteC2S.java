/*
 * Handles a client request to shift a route one place in the route list of the warehouse assigned
 * to a nearby transporter. Only the sign of dir is used to compute the target slot. Both the
 * source index and that target must lie inside the list before moveRoute is called, and the
 * updated route list is then sent back to the requesting player.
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

public record TransporterMoveRouteC2S(int entityId, int index, int dir) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TransporterMoveRouteC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_move_route"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterMoveRouteC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.entityId());
                        buf.writeVarInt(v.index());
                        buf.writeVarInt(v.dir());
                    },
                    buf -> new TransporterMoveRouteC2S(buf.readVarInt(), buf.readVarInt(), buf.readVarInt())
            );

    @Override
    public CustomPacketPayload.Type<TransporterMoveRouteC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterMoveRouteC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            if (t == null) return;

            WarehouseBlockEntity warehouse = TransporterPacketGuard.getAssignedWarehouse(sp, t);
            if (warehouse == null) return;

            // For example, index 2 with dir 5 gives to = 3, so the move is allowed with 4 routes
            // and refused with 3. A dir of 0 gives to = index, which passes whenever the index
            // itself is valid.
            int to = msg.index() + Integer.signum(msg.dir());
            if (msg.index() < 0 || msg.index() >= warehouse.getRoutes().size()
                    || to < 0 || to >= warehouse.getRoutes().size()) {
                return;
            }

            warehouse.moveRoute(msg.index(), msg.dir());
            // The reply carries the route list after the move, so the client shows the new order.
            TransporterPacketGuard.sendRoutes(sp, t, warehouse);
        });
    }
}
