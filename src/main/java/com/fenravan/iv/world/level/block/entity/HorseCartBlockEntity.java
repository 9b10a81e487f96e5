/*
 * Shared base for the horse cart block entities; each subclass passes in its own registered type,
 * so this one class serves several types. It stores no data.
 */
package com.fenravan.iv.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class HorseCartBlockEntity extends BlockEntity {

    public HorseCartBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}
