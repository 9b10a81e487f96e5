package com.fenravan.iv.world.level.block.airport;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Taxiway surface between the runway and the apron.
 */
public class TaxiwayBlock extends Block {

    /**
     * Plain full block; all behaviour comes from the properties passed in.
     */
    public TaxiwayBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
