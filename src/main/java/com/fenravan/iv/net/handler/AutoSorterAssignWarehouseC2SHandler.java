/*
 * Server-side handler that assigns an auto-sorter entity to a warehouse block near the player.
 * validate requires a nearby warehouse, a resolvable sorter, and room for the sorter unless it is
 * already one of the warehouse's workers. execute looks up the block entity and the sorter again
 * on its own, records the warehouse on the sorter, adds the sorter to the warehouse, broadcasts
 * the warehouse state and sends the player a sorter sync.
 */
package com.fenravan.iv.net.handler;

import com.fenravan.iv.net.c2s.autosorter.AutoSorterAssignWarehouseC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehousePacketGuard;
import com.fenravan.iv.net.s2c.autosorter.AutoSorterSyncS2C;
import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.util.MessageUtil;
import com.fenravan.iv.util.PacketLogger;
import com.fenravan.iv.world.entity.AutoSorterEntity;
import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.world.entity.Entity;

public class AutoSorterAssignWarehouseC2SHandler extends PacketHandlerBase<AutoSorterAssignWarehouseC2S> {
    /**
     * An explicit sorter id only counts within 8 blocks, compared as squared distance 64.
     */
    private static final int SEARCH_RADIUS = 8;

    @Override
    protected String getHandlerName() {
        return "AutoSorterAssignWarehouseC2S";
    }

    @Override
    protected boolean validate(AutoSorterAssignWarehouseC2S msg) {
        WarehouseBlockEntity warehouse = WarehousePacketGuard.getNearbyWarehouse(this.player, msg.pos());
        if (warehouse == null) return false;

        AutoSorterEntity autoSorter = resolveAutoSorter(msg.sorterId());
        if (autoSorter == null) {
            MessageUtil.sendEntityNotFound(this.player, "AutoSorter");
            return false;
        }

        // Full capacity only blocks a sorter that is not already a worker, so reassigning a sorter
        // that is already listed passes.
        if (!warehouse.canAddWorker() && !warehouse.getWorkerIds().contains(autoSorter.getUUID())) {
            MessageUtil.sendCapacityFull(this.player, "Warehouse", warehouse.getMaxWorkers());
            return false;
        }

        return true;
    }

    @Override
    protected void execute(AutoSorterAssignWarehouseC2S msg) throws Exception {
        // The block entity is read straight from the level here rather than through
        // WarehousePacketGuard.
        if (!(this.level.getBlockEntity(msg.pos()) instanceof WarehouseBlockEntity warehouse)) {
            MessageUtil.sendBlockNotFound(this.player);
            return;
        }

        AutoSorterEntity autoSorter = resolveAutoSorter(msg.sorterId());
        if (autoSorter == null) {
            MessageUtil.sendEntityNotFound(this.player, "AutoSorter");
            return;
        }

        // The sorter records the warehouse position first, then the warehouse adds the sorter
        // under its capacity check and broadcasts its state.
        autoSorter.setAssignedWarehouse(msg.pos());
        warehouse.addWorkerWithCapacityCheck(autoSorter.getUUID());
        warehouse.broadcastSync();

        PacketLogger.logPacketSuccess("AutoSorterAssignWarehouseC2S", this.player,
            "Assigned AutoSorter to warehouse (" + warehouse.getWorkerIds().size() + "/" + warehouse.getMaxWorkers() + ")");

        MessageUtil.sendEntityAssigned(this.player, "AutoSorter", warehouse.getWorkerIds().size(), warehouse.getMaxWorkers());

        // The warehouse position is sent as BlockPos.asLong, with the sorter's new active state.
        this.player.connection.send(new ClientboundCustomPayloadPacket(
            new AutoSorterSyncS2C(autoSorter.getId(), autoSorter.isActive(), msg.pos().asLong())
        ));
    }

    /**
     * A non-negative id must be an AutoSorterEntity strictly within 8 blocks: one 9 blocks away
     * gives 81, which is not below 64, so null. A negative id falls back to the nearest registered
     * sorter.
     */
    private AutoSorterEntity resolveAutoSorter(int sorterId) {
        if (sorterId >= 0) {
            Entity entity = this.level.getEntity(sorterId);
            if (entity instanceof AutoSorterEntity autoSorter
                    && autoSorter.distanceToSqr(this.player) < (double) (SEARCH_RADIUS * SEARCH_RADIUS)) {
                return autoSorter;
            }
            return null;
        }
        return findNearestAutoSorter();
    }

    private AutoSorterEntity findNearestAutoSorter() {
        AutoSorterEntity nearest = null;
        // Starting at squared distance 64 means only sorters closer than 8 blocks qualify; with
        // none, null is returned.
        double nearestDistance = 64.0D;
        for (AutoSorterEntity entity : WorkerRegistry.getInstance().getWorkersByType(this.level, AutoSorterEntity.class)) {
            double distance = entity.distanceToSqr(this.player);
            if (distance < nearestDistance) {
                nearestDistance = distance;
                nearest = entity;
            }
        }
        return nearest;
    }
}
