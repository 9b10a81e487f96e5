/*
 * Block entity bound to the WANTED_BOARD registry type; it holds no state of its own and adds
 * nothing beyond the base block entity.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class WantedBoardBlockEntity extends BlockEntity {
    public WantedBoardBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.WANTED_BOARD.get(), pos, state);
    }
}
