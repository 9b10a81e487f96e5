package com.fenravan.iv.world.energy;

import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Marker fuer Bloecke, die ihre elektrisch verbundenen Positionen melden.
 */
public interface IElectricalLinked {
    /**
     * Positions this block is electrically joined to.
     */
    List<net.minecraft.core.BlockPos> getElectricalLinks();
}
