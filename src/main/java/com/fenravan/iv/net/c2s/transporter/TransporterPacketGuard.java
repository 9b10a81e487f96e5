/*
 * Provides shared checks that the transporter request handlers run before acting.
 * getNearbyTransporter resolves an entity id to a transporter within reach of the player.
 * getAssignedWarehouse follows the transporter's stored warehouse position to a warehouse block
 * entity and enrolls the transporter as a worker if it is missing. sendRoutes builds the route
 * list and sends it to one player. Handlers call these in that order and stop at the first null.
 */
package com.fenravan.iv.net.c2s.transporter;

import com.fenravan.iv.net.s2c.transporter.TransporterRoutesS2C;
import com.fenravan.iv.world.entity.TransporterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Gemeinsame Distanz- und State-Checks für Transporter-C2S-Anfragen.
 */
public final class TransporterPacketGuard {

    /**
     * Reach in blocks, compared as a square: 8 becomes 64, so a player 9 blocks away (81) is
     * refused, while exactly 8 blocks (64) passes because the test is strictly greater-than.
     */
    private static final int INTERACT_DISTANCE = 8;

    private TransporterPacketGuard() {}

    public static TransporterEntity getNearbyTransporter(ServerPlayer player, int entityId) {
        if (player == null) return null;

        Entity entity = player.serverLevel().getEntity(entityId);
        if (!(entity instanceof TransporterEntity transporter)) return null;

        if (transporter.distanceToSqr(player) > INTERACT_DISTANCE * INTERACT_DISTANCE) {
            player.displayClientMessage(Component.literal("§c[Transporter] Du bist zu weit vom Transporter entfernt."), true);
            return null;
        }

        return transporter;
    }

    public static WarehouseBlockEntity getAssignedWarehouse(ServerPlayer player, TransporterEntity transporter) {
        if (player == null || transporter == null) return null;

        // A transporter without a stored position yields null, as does a position whose block
        // entity is missing or is not a warehouse.
        BlockPos warehousePos = transporter.getAssignedWarehousePos();
        if (warehousePos == null) return null;

        BlockEntity be = player.serverLevel().getBlockEntity(warehousePos);
        if (!(be instanceof WarehouseBlockEntity warehouse)) return null;

        // Transporter als Worker nachtragen, falls er noch fehlt und Platz ist
        if (!warehouse.getWorkerIds().contains(transporter.getUUID())
                && warehouse.addWorkerWithCapacityCheck(transporter.getUUID())) {
            warehouse.broadcastSync();
        }
        return warehouse;
    }

    public static void sendRoutes(ServerPlayer player, TransporterEntity transporter, WarehouseBlockEntity warehouse) {
        if (player == null || transporter == null) return;

        // With no warehouse, the route list is built from the transporter alone via fromCompat.
        TransporterRoutesS2C payload = warehouse != null
                ? TransporterRoutesS2C.fromWarehouse(transporter, warehouse)
                : TransporterRoutesS2C.fromCompat(transporter);

        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }
}
