/*
 * Flashing light run by scheduled ticks. Placement starts the loop. Each tick sets LIT from the
 * game time, then schedules the next tick for the start of the next 20-tick block. All beacons
 * read the shared game time, so they flash together.
 */
package com.fenravan.iv.world.level.block.airport;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Rotating airport beacon; it flashes, LIT for one second in every two.
 */
public class BeaconLightBlock extends Block {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 8, 11);

    public BeaconLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // The loop starts only when a different block is replaced, so the LIT toggle does not
        // start a second loop.
        if (!oldState.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Lit during even 20-tick blocks: game times 0 to 19 are lit, 20 to 39 dark, and 40 to 59
        // lit again.
        boolean lit = (level.getGameTime() / 20) % 2 == 0;
        if (lit != state.getValue(LIT)) level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
        // The delay puts the next tick on the next multiple of 20. At game time 45 it is 20 - 5 =
        // 15, so the tick falls at 60. At an exact multiple of 20 the delay is the full 20.
        level.scheduleTick(pos, this, 20 - (int) (level.getGameTime() % 20));
    }
}
