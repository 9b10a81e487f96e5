package com.fenravan.iv.util;

import net.minecraft.world.Container;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Centralized definition of what counts as a storage block entity. */
public final class StorageChecks {
    private StorageChecks() {}

    /** Returns true for any block entity that is a Container. */
    public static boolean isStorage(BlockEntity be) {
        // Any block entity implementing Container counts, so a new container type becomes storage
        // with no change here.
        return be instanceof Container; // Chests, barrels, shulker boxes, hoppers, etc.
    }
}
