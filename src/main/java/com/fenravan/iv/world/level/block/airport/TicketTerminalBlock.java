/*
 * Ticket terminal block with a full-height 10 by 10 pixel outline centred on the block. It adds no
 * behaviour.
 */
package com.fenravan.iv.world.level.block.airport;

import com.fenravan.iv.world.level.block.DecorationBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * Airport ticket terminal.
 */
public class TicketTerminalBlock extends DecorationBlock {

    public TicketTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(3, 0, 3, 13, 16, 13));
    }
}
