/*
 * A plain full-cube block with no facing, state, block entity or behaviour beyond the vanilla
 * Block defaults.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Cinema building block.
 */
public class CinemaBlock extends Block {

    public CinemaBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
