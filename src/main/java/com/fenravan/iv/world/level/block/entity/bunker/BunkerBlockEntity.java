/*
 * Block entity with no state or behaviour of its own, bound to the registered bunker type.
 */
package com.fenravan.iv.world.level.block.entity.bunker;

import com.fenravan.iv.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class BunkerBlockEntity extends BlockEntity {
    public BunkerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BUNKER.get(), pos, state);
    }
}
