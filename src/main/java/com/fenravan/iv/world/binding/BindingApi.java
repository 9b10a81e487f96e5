package com.fenravan.iv.world.binding;

import com.fenravan.iv.world.level.block.entity.WarehouseBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Worker-to-warehouse binding shared by transporters and auto sorters. Binding records the
 * warehouse on the worker and makes sure the warehouse lists the worker (capacity permitting);
 * unbinding drops the record. Removing the worker from its old warehouse stays with the caller,
 * which knows whether that chunk is loaded.
 */
public final class BindingApi {
    /** Persistent-data key of the bound warehouse position. */
    public static final String BOUND_WAREHOUSE_KEY = "iv_bound_warehouse";

    private BindingApi() {}

    public static void bindWarehouse(Entity worker, Level level, BlockPos warehousePos) {
        if (worker == null || warehousePos == null) return;
        // The record is written even when the registration below does not happen.
        worker.getPersistentData().putLong(BOUND_WAREHOUSE_KEY, warehousePos.asLong());
        // Registration only happens on the server and never loads the warehouse chunk.
        if (level == null || level.isClientSide || !level.isLoaded(warehousePos)) return;
        // The contains check keeps the worker from being added twice. A sync is sent only when the
        // list changed; with no capacity left, the worker stays bound but unlisted.
        if (level.getBlockEntity(warehousePos) instanceof WarehouseBlockEntity warehouse
                && !warehouse.getWorkerIds().contains(worker.getUUID())
                && warehouse.addWorkerWithCapacityCheck(worker.getUUID())) {
            warehouse.broadcastSync();
        }
    }

    public static void unbindWarehouse(Entity worker) {
        if (worker != null) worker.getPersistentData().remove(BOUND_WAREHOUSE_KEY);
    }
}
