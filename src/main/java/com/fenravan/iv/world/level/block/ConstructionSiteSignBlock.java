/*
 * Marks a construction site with a block that has a horizontal facing and a block entity holding
 * the site id. The facing's axis picks one of two outline shapes. Any use of the block, with or
 * without an item in hand, goes through toggle, which on the server passes the player, position
 * and site id to the ConstructionSiteManager. Replacing the sign with a different block calls the
 * manager's signRemoved. A sign whose block entity has no site id is ignored in both cases.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.citizen.construction.ConstructionSiteManager;
import com.fenravan.iv.world.level.block.entity.ConstructionSiteSignBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The sign that marks a construction site. Using it toggles its site through
 * the {@link ConstructionSiteManager}; removing it notifies the manager.
 */
public final class ConstructionSiteSignBlock extends Block implements EntityBlock {

    /**
     * Only the axis matters for the shape, so north and south share NS, and east and west share
     * EW.
     */
    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;

    /** Pointing north/south: a board above two posts. */
    private static final VoxelShape NS = Shapes.or(
            Block.box(1, 7, 6.5, 15, 16, 9.5),
            Block.box(3, 0, 7, 5, 8, 9),
            Block.box(11, 0, 7, 13, 8, 9));
    /** Pointing east/west: the sign turned through ninety degrees. */
    private static final VoxelShape EW = Shapes.or(
            Block.box(6.5, 7, 1, 9.5, 16, 15),
            Block.box(7, 0, 3, 9, 8, 5),
            Block.box(7, 0, 11, 9, 8, 13));

    public ConstructionSiteSignBlock(BlockBehaviour.Properties props) {
        super(props);
        // A freshly registered sign faces north until placement sets otherwise.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // EAST and WEST lie on the X axis, so they get the turned shape; NORTH and SOUTH get NS.
        return state.getValue(FACING).getAxis() == Direction.Axis.X ? EW : NS;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ConstructionSiteSignBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        toggle(level, pos, player);
        // SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // The held item is irrelevant: the sign toggles just as for an empty hand, and reporting
        // success keeps the item's own use from running.
        toggle(level, pos, player);
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    private static void toggle(Level level, BlockPos pos, Player player) {
        // The client side does nothing; only a server level with a server player reaches the
        // manager.
        if (!(level instanceof ServerLevel sl) || !(player instanceof ServerPlayer sp)) return;
        if (!(level.getBlockEntity(pos) instanceof ConstructionSiteSignBlockEntity sign)) return;
        // A sign not yet bound to a site has nothing to toggle.
        if (sign.getSiteId() == null) return;
        ConstructionSiteManager.get(sl).toggle(sl, sp, pos, sign.getSiteId());
    }

    /** Tells the site manager when the sign is broken or replaced by another block. */
    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // A change to the same block, such as a new facing, is not a removal. This runs before
        // super.onRemove, which drops the block entity, so the site id can still be read here.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl
                && level.getBlockEntity(pos) instanceof ConstructionSiteSignBlockEntity sign
                && sign.getSiteId() != null) {
            ConstructionSiteManager.get(sl).signRemoved(sign.getSiteId(), pos);
        }
        super.onRemove(state, level, pos, newState, moved);
    }
}
