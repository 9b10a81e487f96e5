/*
 * Helpers for moving water between inventories and irrigation blocks. Target lookup is delegated
 * to the graph manager, and handler lookup to NeoForge's block fluid-handler capability.
 * tryTransferOneWaterBucket picks a water-bucket slot and a slot for the empty bucket. It then
 * hands IrrigationBucketTransferPolicy.executeExact a port that fills or drains the target with
 * water, plus a commit action that is the only code here that changes the inventory.
 */
package com.fenravan.iv.world.irrigation;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public final class IrrigationSupplyAccess {
    private IrrigationSupplyAccess() {
    }

    /**
     * A null level or origin gives an empty result; maxDistance is passed on unchecked.
     */
    public static Optional<BlockPos> nextSupplyTarget(ServerLevel level, BlockPos origin, int maxDistance) {
        if (level == null || origin == null) {
            return Optional.empty();
        }
        return IrrigationGraphManager.nextSupplyTarget(level, origin, maxDistance);
    }

    /**
     * Returns null for null inputs, or whatever the capability lookup returns for that side; a
     * null direction is passed to the lookup as is.
     */
    @Nullable
    public static IFluidHandler fluidHandler(Level level, BlockPos pos, @Nullable Direction direction) {
        if (level == null || pos == null) {
            return null;
        }
        return level.getCapability(Capabilities.FluidHandler.BLOCK, pos, direction);
    }

    public static boolean tryTransferOneWaterBucket(IFluidHandler target, Container inventory) {
        if (target == null || inventory == null) {
            return false;
        }

        // Uses the first slot holding a water bucket, whatever its stack size.
        int waterSlot = -1;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(Items.WATER_BUCKET)) {
                waterSlot = slot;
                break;
            }
        }
        if (waterSlot < 0) {
            return false;
        }

        ItemStack waterBuckets = inventory.getItem(waterSlot);
        // A lone water bucket can be swapped in place for the empty bucket, but a larger stack
        // needs another slot: the first empty one, or the first bucket stack with room. Example:
        // three water buckets in slot 0, another item in slot 1 and an empty slot 2 put the empty
        // bucket in slot 2 and leave two water buckets in slot 0.
        int bucketDestination = waterBuckets.getCount() == 1 ? waterSlot : -1;
        if (bucketDestination < 0) {
            for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
                ItemStack candidate = inventory.getItem(slot);
                // && binds tighter than ||, so a slot qualifies if it is empty or holds a bucket
                // stack below its maximum size.
                if (candidate.isEmpty() || candidate.is(Items.BUCKET)
                        && candidate.getCount() < candidate.getMaxStackSize()) {
                    bucketDestination = slot;
                    break;
                }
            }
        }
        // With no place for the empty bucket, nothing is attempted and the inventory is left
        // untouched.
        if (bucketDestination < 0) {
            return false;
        }

        // Effectively final copies, so the commit lambda can capture the chosen slots.
        int committedWaterSlot = waterSlot;
        int committedBucketDestination = bucketDestination;
        return IrrigationBucketTransferPolicy.executeExact(
                IrrigationLimits.BUCKET_MB,
                new IrrigationBucketTransferPolicy.WaterPort() {
                    @Override
                    public int fill(int amountMb, boolean simulate) {
                        return target.fill(
                                new FluidStack(Fluids.WATER, amountMb),
                                simulate
                                        ? IFluidHandler.FluidAction.SIMULATE
                                        : IFluidHandler.FluidAction.EXECUTE);
                    }

                    @Override
                    public int rollback(int amountMb) {
                        // Reports the amount actually drained, which may be less than requested.
                        return target.drain(
                                new FluidStack(Fluids.WATER, amountMb),
                                IFluidHandler.FluidAction.EXECUTE).getAmount();
                    }
                },
                () -> {
                    // Re-reads the stack size at commit time. A single bucket is replaced in its
                    // own slot; otherwise the stack shrinks by one and the empty bucket goes into
                    // the chosen destination.
                    if (waterBuckets.getCount() == 1) {
                        inventory.setItem(committedWaterSlot, new ItemStack(Items.BUCKET));
                    } else {
                        waterBuckets.shrink(1);
                        ItemStack destination = inventory.getItem(committedBucketDestination);
                        if (destination.isEmpty()) {
                            inventory.setItem(
                                    committedBucketDestination,
                                    new ItemStack(Items.BUCKET));
                        } else {
                            destination.grow(1);
                        }
                    }
                    // Marks the container as changed so its new contents are saved.
                    inventory.setChanged();
                });
    }
}
