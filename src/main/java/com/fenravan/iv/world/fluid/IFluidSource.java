/*
 * Fluid provider: extracts a kind and amount with a simulate flag, and reports provided kinds.
 */
package com.fenravan.iv.world.fluid;

public interface IFluidSource {
    int extractFluid(FluidKind kind, int amount, boolean simulate);
    boolean providesFluid(FluidKind kind);
}
