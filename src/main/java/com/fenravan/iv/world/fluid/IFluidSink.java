/*
 * Fluid receiver: takes a kind, amount and simulate flag, and reports accepted kinds.
 */
package com.fenravan.iv.world.fluid;

public interface IFluidSink {
    int receiveFluid(FluidKind kind, int amount, boolean simulate);
    boolean acceptsFluid(FluidKind kind);
}
