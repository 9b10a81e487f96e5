/*
 * Defines the sprinkler block: a small post-shaped block with one boolean state property that
 * starts false. Each placed position gets its own IrrigationSprinklerBlockEntity. Nothing in this
 * class ever changes ACTIVE after the default state is set.
 */
package com.fenravan.iv.world.irrigation.block;

import com.fenravan.iv.world.irrigation.block.entity.IrrigationSprinklerBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Sprinkler head of the irrigation network; ACTIVE mirrors whether its block entity is
 * currently watering the fields around it.
 */
public class IrrigationSprinklerBlock extends Block implements EntityBlock {
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    /**
     * The box is in sixteenths of a block. It is a 6×6 post, 10 high, centred on x and z (5..11),
     * and getShape returns it for every state.
     */
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 10, 11);

    public IrrigationSprinklerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Placed sprinklers start inactive. This call has to follow super, because only then does
        // stateDefinition, built from createBlockStateDefinition, already contain ACTIVE.
        registerDefaultState(stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // Without this line ACTIVE is unknown to the state definition, and setValue(ACTIVE, false)
        // in the constructor would fail.
        builder.add(ACTIVE);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new IrrigationSprinklerBlockEntity(pos, state);
    }
}
