/*
 * Joins horizontally adjacent pallet blocks into groups of at most 16. Each member's block entity
 * is told which position is the group's master and how many pallets the group has. The four side
 * flags in the block state only mirror whether each neighbour is a pallet. The grouping itself is
 * recomputed on the server by a breadth-first search whenever a pallet is placed, and for each
 * side neighbour when one is removed. Right-clicking any member opens the master's entity as the
 * menu.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.MinerContainerBlockEntity;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Pallet container for the miner's goods. Side by side pallets join into one store: the sides
 * toward neighbouring pallets are connected, and the lowest position of the group is the master
 * whose block entity holds the goods of all of them.
 */
public class MinerContainerBlock extends Block implements EntityBlock {
    /**
     * Only the four horizontal faces get flags, because pallets join side by side and never
     * through the top or bottom.
     */
    public static final BooleanProperty NORTH = BlockStateProperties.NORTH;
    public static final BooleanProperty SOUTH = BlockStateProperties.SOUTH;
    public static final BooleanProperty EAST = BlockStateProperties.EAST;
    public static final BooleanProperty WEST = BlockStateProperties.WEST;

    /** Largest group of pallets that join into one store. */
    private static final int MAX_PALLETS = 16;
    /**
     * A flat slab 4 units tall that covers the whole footprint.
     */
    private static final VoxelShape SHAPE = Block.box(0, 0, 0, 16, 4, 16);

    public MinerContainerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // All four sides start unconnected until getStateForPlacement checks the neighbours.
        registerDefaultState(stateDefinition.any().setValue(NORTH, false).setValue(SOUTH, false)
                .setValue(EAST, false).setValue(WEST, false));
    }

    /** All pallets joined with the one at pos, itself included. */
    public static Set<BlockPos> getConnectedPallets(BlockGetter level, BlockPos pos) {
        // Breadth-first search over horizontal neighbours, capped at MAX_PALLETS. Example: with 20
        // pallets in a row and pos at one end, only the 16 reached first are returned.
        Set<BlockPos> found = new HashSet<>();
        Queue<BlockPos> queue = new ArrayDeque<>();
        // A non-pallet pos yields an empty set. This is what onRemove gets when it asks about a
        // side that holds no pallet.
        if (!(level.getBlockState(pos).getBlock() instanceof MinerContainerBlock)) return found;
        // immutable() keeps a mutable position passed in by the caller from changing the stored
        // key later.
        found.add(pos.immutable());
        queue.add(pos.immutable());
        // The loop stops as soon as 16 positions are found, even if the queue still holds more.
        while (!queue.isEmpty() && found.size() < MAX_PALLETS) {
            BlockPos current = queue.poll();
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos next = current.relative(dir);
                // The size test is repeated per neighbour so that one position's four neighbours
                // cannot push the set past 16. The contains test keeps any position from being
                // queued twice.
                if (found.size() < MAX_PALLETS && !found.contains(next)
                        && level.getBlockState(next).getBlock() instanceof MinerContainerBlock) {
                    found.add(next);
                    queue.add(next);
                }
            }
        }
        return found;
    }

    /** Tells every pallet of the group at pos its master and the group size. */
    private static void updateGroup(Level level, BlockPos pos) {
        Set<BlockPos> group = getConnectedPallets(level, pos);
        if (group.isEmpty()) return;
        // The master is the member with the smallest x, with ties broken by the smallest z; all
        // members share one y. Example: pallets at (3, 64, 5), (3, 64, 4) and (2, 64, 4) give
        // master (2, 64, 4). With only the first two, x ties and z = 4 wins. get() cannot fail
        // because the empty case returned above.
        BlockPos master = group.stream().min(Comparator.comparingInt((BlockPos p) -> p.getX()).thenComparingInt(p -> p.getZ())).get();
        for (BlockPos pallet : group) {
            // Every member, the master included, receives the same master position and group size.
            // A position whose block entity is not a MinerContainerBlockEntity is skipped.
            if (level.getBlockEntity(pallet) instanceof MinerContainerBlockEntity container) {
                container.updateMultiblock(master, group.size());
            }
        }
    }

    private static BooleanProperty propertyFor(Direction dir) {
        return switch (dir) {
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            // UP and DOWN would also fall to NORTH here, which is why updateShape returns before
            // calling this for vertical directions.
            default -> NORTH;
        };
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(NORTH, SOUTH, EAST, WEST);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // Example: placing a pallet with pallets to its east and west sets EAST and WEST true
            // and leaves NORTH and SOUTH false.
            state = state.setValue(propertyFor(dir),
                    context.getLevel().getBlockState(context.getClickedPos().relative(dir)).getBlock() instanceof MinerContainerBlock);
        }
        return state;
    }

    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Changes above or below leave the state untouched, since pallets never join vertically.
        if (direction.getAxis().isVertical()) return state;
        // Only the changed side's flag is rewritten, read straight from the neighbour's new state.
        // Regrouping is left to onPlace and onRemove of the pallet that was added or removed.
        return state.setValue(propertyFor(direction), neighborState.getBlock() instanceof MinerContainerBlock);
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        // Grouping runs on the server only. It is also skipped when the old state was already this
        // block, as when only a side flag changed.
        if (!level.isClientSide && !oldState.is(this)) updateGroup(level, pos);
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // super.onRemove runs first. Since newState is not a pallet here, the neighbour searches
        // below do not count this position.
        super.onRemove(state, level, pos, newState, movedByPiston);
        // A state change within the same block, such as a flag update, skips regrouping. Example:
        // removing the middle of three pallets in a row along x leaves two single pallets. The
        // west and east searches each find one, and each becomes its own master with size 1.
        if (!level.isClientSide && !state.is(newState.getBlock())) {
            // The pallets left on each side regroup without this one.
            for (Direction dir : Direction.Plane.HORIZONTAL) updateGroup(level, pos.relative(dir));
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Every pallet opens the store of its group's master.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof MinerContainerBlockEntity container
                && level.getBlockEntity(container.getMasterPos()) instanceof MinerContainerBlockEntity master) {
            // Opens the master's entity at the master's position, so every member shows one shared
            // store. If no MinerContainerBlockEntity sits at the master position, nothing opens.
            player.openMenu(master, master.getBlockPos());
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MinerContainerBlockEntity(pos, state);
    }
}
