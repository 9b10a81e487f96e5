/*
 * Contract a block meets to join the irrigation network: its position, kind, fluid handler and
 * water amounts in millibuckets. The defaults connect on every side, emit hydration only for
 * channels, and give a hydration radius of 6 blocks for sprinklers and 4 for every other kind.
 */
package com.fenravan.iv.world.irrigation;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

public interface IrrigationNode {
    BlockPos irrigationPos();

    IrrigationNodeKind irrigationKind();

    IFluidHandler irrigationFluidHandler();

    int waterAmountMb();

    int waterCapacityMb();

    int insertWaterMb(int amountMb, IFluidHandler.FluidAction action);

    int extractWaterMb(int amountMb, IFluidHandler.FluidAction action);

    default boolean permitsConnection(Direction direction) {
        return true;
    }

    default boolean emitsHydration() {
        return irrigationKind() == IrrigationNodeKind.CHANNEL;
    }

    default int hydrationRadius() {
        return irrigationKind() == IrrigationNodeKind.SPRINKLER ? 6 : 4;
    }
}
