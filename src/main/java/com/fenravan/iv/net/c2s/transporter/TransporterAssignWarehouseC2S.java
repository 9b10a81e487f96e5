/*
 * Handles a client request to link a transporter entity to the warehouse block entity at a given
 * position. The handler runs on the server thread and resolves both ends through the nearby-lookup
 * guards. It enforces a 128-block reach between transporter and warehouse and checks the
 * warehouse's worker capacity, then records the link on both sides. Afterwards it broadcasts a
 * warehouse sync, sends the transporter sync and route list to the requesting player, and shows an
 * action-bar status line.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.net.c2s.warehouse.WarehousePacketGuard;
import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record TransporterAssignWarehouseC2S(int entityId, BlockPos warehousePos) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<TransporterAssignWarehouseC2S> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("intelligentvillagers", "transporter_assign_warehouse"));

    /**
     * The entity id is written as a VarInt before the block position, and the reader must consume
     * them in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TransporterAssignWarehouseC2S> STREAM_CODEC =
            StreamCodec.of(
                    (buf, v) -> {
                        buf.writeVarInt(v.entityId());
                        buf.writeBlockPos(v.warehousePos());
                    },
                    buf -> new TransporterAssignWarehouseC2S(buf.readVarInt(), buf.readBlockPos())
            );

    @Override
    public CustomPacketPayload.Type<TransporterAssignWarehouseC2S> type() {
        return TYPE;
    }

    public static void handle(TransporterAssignWarehouseC2S msg, IPayloadContext ctx) {
        // Work is queued so that the entity and block-entity lookups happen on the server thread
        // rather than the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer sp)) return;

            TransporterEntity t = TransporterPacketGuard.getNearbyTransporter(sp, msg.entityId());
            if (t == null) return;

            WarehouseBlockEntity wh = WarehousePacketGuard.getNearbyWarehouse(sp, msg.warehousePos());
            if (wh == null) return;

            // This is a strict distance test between block positions: a transporter 127 blocks
            // away passes, while one 128 or more blocks away is refused.
            if (!t.blockPosition().closerThan(msg.warehousePos(), 128.0)) {
                sp.displayClientMessage(Component.literal("[IV] Transporter ist zu weit vom Warehouse entfernt (max. 128 Blöcke)."), true);
                return;
            }

            // ✅ Capacity-Check: Warehouse darf nicht voller sein als sein Upgrade-Level erlaubt
            if (!wh.canAddWorker() && !wh.getWorkerIds().contains(t.getUUID())) {
                sp.displayClientMessage(Component.literal("[IV] Warehouse voll! Kapazität: " + wh.getMaxWorkers() + " (Level " + wh.getUpgradeLevel() + ")"), true);
                return;
            }

            t.assignWarehouse(msg.warehousePos());

            // ✅ Mit Capacity-Check hinzufügen
            wh.addWorkerWithCapacityCheck(t.getUUID());

            wh.broadcastSync();

            TransporterSyncS2C.send(t, sp);
            TransporterPacketGuard.sendRoutes(sp, t, wh);

            // ✅ Feedback mit aktuellem Status
            sp.displayClientMessage(Component.literal("[IV] Transporter verknüpft. (" + wh.getWorkerIds().size() + "/" + wh.getMaxWorkers() + ")"), true);
        });
    }
}
