/*
 * Assigns a transporter entity, named by UUID, to one of the warehouse's routes. After the
 * warehouse distance check, the handler validates the route index and finds the entity in the
 * player's level. It then requires the entity to be within 128 blocks of the warehouse and
 * registers it as a worker unless it is one already. Finally it binds the transporter to the
 * warehouse, assigns the route, broadcasts the warehouse state and syncs the transporter to the
 * sender.
 */
package com.fenravan.iv.net.c2s.warehouse;

import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;
import com.fenravan.iv.world.level.block.entity.warehouse.RouteManager;
import com.mojang.serialization.Codec;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record WarehouseAssignWorkerC2S(BlockPos warehousePos, int routeIndex, UUID workerUUID) implements CustomPacketPayload {
    public static final Type<WarehouseAssignWorkerC2S> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "warehouse_assign_worker"));
    public static final StreamCodec<ByteBuf, WarehouseAssignWorkerC2S> STREAM_CODEC =
        StreamCodec.composite(
            BlockPos.STREAM_CODEC, WarehouseAssignWorkerC2S::warehousePos,
            ByteBufCodecs.VAR_INT, WarehouseAssignWorkerC2S::routeIndex,
            ByteBufCodecs.fromCodec(Codec.STRING.xmap(UUID::fromString, UUID::toString)), WarehouseAssignWorkerC2S::workerUUID,
            WarehouseAssignWorkerC2S::new);

    @Override public Type<WarehouseAssignWorkerC2S> type() { return TYPE; }

    public static void handle(WarehouseAssignWorkerC2S msg, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;
            WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (warehouse == null) return;
            List<RouteManager.Route> routes = warehouse.getRoutes();
            // The index must lie in 0..size-1: with three routes, 3 or -1 ends the handler without
            // a message.
            if (msg.routeIndex() < 0 || msg.routeIndex() >= routes.size()) return;
            // getEntity searches only the player's current server level; if no TransporterEntity
            // with this UUID is found there, the handler does nothing.
            Entity entity = sp.serverLevel().getEntity(msg.workerUUID());
            if (entity instanceof TransporterEntity transporter) {
                // closerThan is a strict check against 128 blocks, measured between the
                // transporter's block position and the warehouse position.
                if (!transporter.blockPosition().closerThan(msg.warehousePos(), 128.0)) {
                    sp.displayClientMessage(Component.literal("§c[Warehouse] Transporter ist zu weit vom Warehouse entfernt."), true);
                    return;
                }
                // A full warehouse still accepts a transporter that is already one of its workers,
                // so moving that transporter to another route needs no free slot.
                if (!warehouse.canAddWorker() && !warehouse.getWorkerIds().contains(transporter.getUUID())) {
                    sp.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.worker_capacity_full"), true);
                    return;
                }

                boolean alreadyAssigned = warehouse.getWorkerIds().contains(transporter.getUUID());
                // Short-circuiting means addWorkerWithCapacityCheck runs here only for a new
                // worker, and a false from it is reported as full capacity.
                boolean registered = alreadyAssigned || warehouse.addWorkerWithCapacityCheck(transporter.getUUID());
                if (!registered) {
                    sp.displayClientMessage(Component.translatable("screen.intelligentvillagers.warehouse.worker_capacity_full"), true);
                    return;
                }

                // The transporter is bound to this warehouse position before the route is assigned
                // below.
                transporter.assignWarehouse(msg.warehousePos());
                if (alreadyAssigned) {
                    warehouse.addWorkerWithCapacityCheck(transporter.getUUID());
                }
                warehouse.assignRouteToTransporter(transporter.getUUID(), msg.routeIndex());
                warehouse.broadcastSync();
                // broadcastSync above covers the warehouse state, while the transporter's own
                // state is sent only to the requesting player.
                TransporterSyncS2C.send(transporter, sp);
                sp.displayClientMessage(Component.literal("§a[Warehouse] Transporter zugewiesen."), false);
            }
        });
    }
}
