/*
 * A small decorative block that creates a CinemaCashRegisterBlockEntity for every state and has no
 * ticker or click handling of its own.
 */
package com.fenravan.iv.world.level.block.cinema;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCashRegisterBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Cash register of the cinema.
 */
public class CinemaCashRegisterBlock extends DecorationBlock implements EntityBlock {

    public CinemaCashRegisterBlock(BlockBehaviour.Properties properties) {
        // A 10 by 10 footprint centred in the cell (3 to 13 on x and z), ten sixteenths tall.
        super(properties, Block.box(3, 0, 3, 13, 10, 13));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CinemaCashRegisterBlockEntity(pos, state);
    }
}
