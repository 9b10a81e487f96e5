/*
 * Flat solar panel block with a 6-pixel-high shape. It creates a SolarPanelBlockEntity on
 * placement and calls that entity's tick method every game tick on both client and server. It has
 * no click handling or menu.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.SolarPanelBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Solar panel: produces electricity in daylight.
 */
public class SolarPanelBlock extends Block implements EntityBlock {

    /**
     * Six sixteenths of a block high over the full footprint, returned for every state, so outline
     * and default collision match.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 6, 16);

    public SolarPanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SolarPanelBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Never null, so the client ticks as well; the instanceof guard drops any block entity of
        // another class.
        return (lvl, pos, st, be) -> {
            if (be instanceof SolarPanelBlockEntity e) e.tick();
        };
    }
}
