/*
 * Block entity for a sauce bottle that reports its tint color from the block state's COLOR
 * property.
 */
package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.SauceBottleBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class SauceBottleBlockEntity extends BlockEntity {
    public SauceBottleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SAUCE_BOTTLE.get(), pos, state);
    }

    public int getBottleColor() {
        BlockState state = getBlockState();
        // The check skips getValue when the current state does not carry the COLOR property.
        if (state.hasProperty(SauceBottleBlock.COLOR)) {
            return state.getValue(SauceBottleBlock.COLOR).getColor();
        }
        return 0xCC2222; // Default red
    }
}
