/*
 * Light driven by a scheduled tick loop. Placement schedules the first tick, and each tick works
 * out LIT from the world game time and schedules the next one. Every light reads the same game
 * time, so lights with different SEQUENCE values light up in turn without needing to know about
 * each other.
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Runway approach light. The lights of a row flash one after another: each is LIT during the
 * step of the eight-step cycle that its SEQUENCE names.
 */
public class ApproachLightBlock extends Block {

    public static final BooleanProperty LIT = BlockStateProperties.LIT;
    /**
     * Ranges from 0 to 7, one value for each step of the eight-step cycle. This class never
     * changes it after placement.
     */
    public static final IntegerProperty SEQUENCE = IntegerProperty.create("sequence", 0, 7);
    private static final VoxelShape SHAPE = Block.box(5, 0, 5, 11, 4, 11);

    public ApproachLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(LIT, false).setValue(SEQUENCE, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT, SEQUENCE);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Only a placement over another block starts the loop. A state change of this block, such
        // as the LIT toggle, does not schedule a second loop.
        if (!oldState.is(this)) level.scheduleTick(pos, this, 1);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // One step of the cycle every 4 ticks, so the flash runs down the row in 32 ticks.
        boolean lit = (level.getGameTime() / 4) % 8 == state.getValue(SEQUENCE);
        // The block is written only when LIT changes, which saves an update each tick, and
        // UPDATE_CLIENTS sends the state to clients without neighbour updates. Example: at game
        // time 37, 37 / 4 = 9 and 9 % 8 = 1, so only lights with SEQUENCE 1 are lit.
        if (lit != state.getValue(LIT)) level.setBlock(pos, state.setValue(LIT, lit), Block.UPDATE_CLIENTS);
        // Rescheduling every tick keeps the light in step with the 4-tick steps, at the cost of
        // one scheduled tick per light per game tick.
        level.scheduleTick(pos, this, 1);
    }
}
