/*
 * Resolves a farmland position, stepping one block down unless the stored position is already
 * farmland, and gives incomplete work zero cooldown, else the normal cooldown clamped at zero.
 */
package com.fenravan.iv.world.entity.cart;

import net.minecraft.core.BlockPos;

final class CartWateringRetryPolicy {
    private CartWateringRetryPolicy() {
    }

    static BlockPos farmlandPosition(BlockPos source, boolean persistedFarmlandPosition) {
        if (source == null) {
            throw new IllegalArgumentException("source");
        }
        return persistedFarmlandPosition ? source : source.below();
    }

    static int cooldownAfter(boolean completed, int normalCooldown) {
        return completed ? Math.max(0, normalCooldown) : 0;
    }
}
