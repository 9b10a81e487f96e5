/*
 * Defines a toilet block whose state tracks an open lid, waste inside and a running flush, and
 * which creates a ToiletBlockEntity at its position. A player's use either toggles the lid or,
 * when sneaking, starts a flush that empties the waste and schedules a block tick; tick then
 * clears FLUSHING once that delay has passed. All state changes happen on the server and reach
 * clients through setBlock with flag 3.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.ToiletBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * Toilet. Citizens lift the lid, use it and flush; FLUSHING is cleared by a scheduled block tick.
 * Players lift and lower the lid, and flush it while sneaking.
 */
public class ToiletBlock extends DecorationBlock implements EntityBlock {

    public static final BooleanProperty LID_OPEN = BooleanProperty.create("lid_open");
    public static final BooleanProperty HAS_WASTE = BooleanProperty.create("has_waste");
    /**
     * Set when a flush starts and cleared only by tick, so it stays true for the whole scheduled
     * delay.
     */
    public static final BooleanProperty FLUSHING = BooleanProperty.create("flushing");

    public ToiletBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(3, 0, 1, 13, 14, 16));
        // A newly placed toilet starts with the lid closed, no waste and no flush. Each property
        // added in createBlockStateDefinition needs a default value here.
        registerDefaultState(defaultBlockState().setValue(LID_OPEN, false).setValue(HAS_WASTE, false).setValue(FLUSHING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Adds the three toilet properties after the ones the superclass registers, so every state
        // carries both sets.
        builder.add(LID_OPEN, HAS_WASTE, FLUSHING);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (!level.isClientSide) {
            if (player.isShiftKeyDown()) {
                // A flush works with the lid open or shut. It clears HAS_WASTE at once; only
                // FLUSHING waits for the tick.
                level.setBlock(pos, state.setValue(FLUSHING, true).setValue(HAS_WASTE, false), 3);
                level.playSound(null, pos, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 1.0f, 0.8f);
                // Waits 40 game ticks, two seconds at the normal 20 ticks per second, before tick
                // resets FLUSHING.
                level.scheduleTick(pos, this, 40);
            } else {
                level.setBlock(pos, state.cycle(LID_OPEN), 3);
            }
        }
        // Returns SUCCESS on the client so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ends a flush started by a player or a citizen.
        if (state.getValue(FLUSHING)) level.setBlock(pos, state.setValue(FLUSHING, false), 3);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ToiletBlockEntity(pos, state);
    }
}
