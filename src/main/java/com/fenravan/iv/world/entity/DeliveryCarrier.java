package com.fenravan.iv.world.entity;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * Common contract for units that can carry and deliver cargo.
 */
public interface DeliveryCarrier {

    /** True when the carrier is idle and available for a new delivery task. */
    boolean isIdleForDelivery();

    /** True if the carrier can hold all given cargo stacks. */
    boolean canCarryAll(List<ItemStack> cargo);

    /** Adds the given cargo to the carrier. */
    boolean addCargo(List<ItemStack> cargo);

    /** Assigns a cargo delivery to the given position. */
    void assignCargoDelivery(BlockPos terminalPos);

    /** If cargo has been delivered, clear internal delivery state. */
    void clearDeliveryIfEmpty();

    /** Binds this carrier to an owner. */
    void setCarrierOwner(UUID ownerUuid);

    /** World block position. */
    BlockPos blockPosition();
}
