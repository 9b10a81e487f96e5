/*
 * A two-block door whose OPEN and LOCKED flags live in the block state of each half. On the
 * server, a use toggles OPEN on both halves together. If LOCKED is set, the use only plays a low
 * iron trapdoor sound and fails. The lower half comes from the parent's lowerPos, so a click on
 * either half acts on the same pair. An open door only loses its collision shape; its other shapes
 * are left to the parent.
 */
package com.fenravan.iv.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Two blocks tall barred prison cell door. A locked door does not open by hand; the cell key and
 * the prison services change OPEN and LOCKED on both halves.
 */
public class CellDoorBlock extends TallDecorationBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;
    /**
     * A custom boolean property; the constructor sets both OPEN and LOCKED to false in the default
     * state.
     */
    public static final BooleanProperty LOCKED = BooleanProperty.create("locked");

    public CellDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 7, 16, 16, 9));
        registerDefaultState(defaultBlockState().setValue(OPEN, false).setValue(LOCKED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(OPEN, LOCKED);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Only collision is emptied when the door is open, so entities walk through it while the
        // shape used for targeting stays with the parent.
        return state.getValue(OPEN) ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client reports SUCCESS without touching state; the server writes both halves, and
        // UPDATE_CLIENTS sends the result back to clients.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        if (state.getValue(LOCKED)) {
            level.playSound(null, pos, SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.BLOCKS, 0.6f, 0.6f);
            return InteractionResult.FAIL;
        }
        // The new value comes from the clicked half and is then written to both halves, so two
        // halves that disagree end up equal again.
        boolean open = !state.getValue(OPEN);
        BlockPos lower = lowerPos(state, pos);
        for (BlockPos half : new BlockPos[] {lower, lower.above()}) {
            BlockState s = level.getBlockState(half);
            // The s.is(this) check skips a half that is missing or holds another block, so a
            // broken pair never gets a door state written onto a foreign block.
            if (s.is(this)) level.setBlock(half, s.setValue(OPEN, open), Block.UPDATE_CLIENTS);
        }
        // UPDATE_CLIENTS alone does not notify neighbours, so this single call at the lower half
        // tells the adjacent blocks that the door changed.
        level.updateNeighborsAt(lower, this);
        level.playSound(null, lower, open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                SoundSource.BLOCKS, 0.9f, 0.85f);
        // CONSUME marks the use as handled on the server after both halves and the sound are done.
        return InteractionResult.CONSUME;
    }
}
