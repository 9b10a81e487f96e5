/*
 * Defines a tank block, a 14 by 16 by 14 pixel column, that creates a WaterTankBlockEntity and
 * carries WATER_LEVEL from 0 to 4 in its state. This class declares the level and sets its default
 * to 0, but never writes it afterwards, and it installs no ticker.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.WaterTankBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Water tank of the irrigation network; WATER_LEVEL shows the stored water in units.
 */
public class WaterTankBlock extends Block implements EntityBlock {

    /**
     * setValue rejects anything outside 0 to 4, so code that maps a stored amount onto this
     * property must keep it within that range.
     */
    public static final IntegerProperty WATER_LEVEL = IntegerProperty.create("water_level", 0, 4);
    /**
     * One fixed shape is used for every water level, inset one pixel on each horizontal side.
     */
    private static final VoxelShape SHAPE = Block.box(1, 0, 1, 15, 16, 15);

    public WaterTankBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new tank starts at level 0.
        registerDefaultState(stateDefinition.any().setValue(WATER_LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // There is no super call because Block adds no properties of its own.
        builder.add(WATER_LEVEL);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new WaterTankBlockEntity(pos, state);
    }
}
