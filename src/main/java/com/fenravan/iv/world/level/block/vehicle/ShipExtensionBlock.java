package com.fenravan.iv.world.level.block.vehicle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Schiff-Erweiterung - setzbare Blöcke für Boote und Schiffe.
 */
public class ShipExtensionBlock extends Block {
    /**
     * Plain block; properties come entirely from the caller.
     */
    public ShipExtensionBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
