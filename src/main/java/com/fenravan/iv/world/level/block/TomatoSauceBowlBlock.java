/*
 * Defines a low bowl block, 10 by 6 by 10 pixels, that owns a TomatoSauceBowlBlockEntity and
 * drives it every server tick. getTicker installs nothing on the client. On the server it calls
 * serverTick on the bowl's entity, so all of the entity's tick logic runs server-side only.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.TomatoSauceBowlBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Bowl in which tomatoes are mashed into sauce.
 */
public class TomatoSauceBowlBlock extends DecorationBlock implements EntityBlock {

    public TomatoSauceBowlBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(3, 0, 3, 13, 6, 13));
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TomatoSauceBowlBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // The type check skips any other entity found at this position, so the ticker does
            // nothing instead of failing on a cast.
            if (be instanceof TomatoSauceBowlBlockEntity e) e.serverTick();
        };
    }
}
