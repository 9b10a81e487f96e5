package com.fenravan.iv.world.entity.inv;

import net.minecraft.world.Container;

/**
 * Public inventory contract for IV worker entities.
 */
public interface IHasIVInventory {
    /** Access this worker's internal inventory as a {@link Container}. */
    Container ivGetContainer();
}
