/*
 * Plain block with no behaviour of its own; its properties are supplied by whoever constructs it.
 */
package com.fenravan.iv.world.level.block.vehicle;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * U-Boot-Erweiterung - setzbare Blöcke für U-Boote.
 */
public class SubmarineExtensionBlock extends Block {
    public SubmarineExtensionBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
