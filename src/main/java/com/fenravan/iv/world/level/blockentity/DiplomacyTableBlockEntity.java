package com.fenravan.iv.world.level.blockentity;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds no state; it lets the diplomacy table renderer draw the table's map and flags.
 */
public class DiplomacyTableBlockEntity extends BlockEntity {
    public DiplomacyTableBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.DIPLOMACY_TABLE.get(), pos, state);
    }
}
