/*
 * Pairs the block with a LargeWindTurbineBlockEntity, which is drawn by a block entity renderer
 * instead of a baked model. The shared wind turbine tick runs for it every game tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.LargeWindTurbineBlockEntity;
import com.fenravan.iv.world.level.block.entity.WindTurbineBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Large wind turbine: a stronger wind turbine.
 */
public class LargeWindTurbineBlock extends DecorationBlock implements EntityBlock {

    public LargeWindTurbineBlock(BlockBehaviour.Properties properties) {
        // The box is 12 units wide and deep, from 2 to 14, and a full 16 tall.
        super(properties, Block.box(2, 0, 2, 14, 16, 14));
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // ENTITYBLOCK_ANIMATED skips the baked block model, so nothing is drawn unless a block
        // entity renderer draws it.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new LargeWindTurbineBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            // The test is against WindTurbineBlockEntity rather than the large subtype, so the
            // static tick shared with the smaller turbine handles this entity. No side check is
            // made, so it runs on the client and the server.
            if (be instanceof WindTurbineBlockEntity e) WindTurbineBlockEntity.tick(lvl, pos, st, e);
        };
    }
}
