/*
 * Contract for a positioned source of electrical watts that can be inactive.
 */
package com.fenravan.iv.world.energy;

import net.minecraft.core.BlockPos;

public interface IElectricalProvider {

    int getWattOutput();

    BlockPos getProviderPosition();

    boolean isActive();
}
