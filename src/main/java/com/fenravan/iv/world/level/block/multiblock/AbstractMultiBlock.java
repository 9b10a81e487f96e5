package com.fenravan.iv.world.level.block.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Shared base for multiblock controller blocks that form one logical station
 * over a WxDxH grid of ordinary block cells.
 *
 * Each cell carries the FACING of the master cell and its own {@link #PART};
 * the master (part 0) cell owns the BlockEntity, and block entity lookups on
 * a sibling resolve to the master's.
 */
public abstract class AbstractMultiBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /** The cell's part within its multiblock layout: 0 is the master. */
    public static final IntegerProperty PART = IntegerProperty.create("part", 0, 15);

    private final MultiBlockLayout layout;
    private final VoxelShape cellShape;

    protected AbstractMultiBlock(BlockBehaviour.Properties properties, MultiBlockLayout layout, VoxelShape cellShape) {
        super(properties);
        this.layout = layout;
        this.cellShape = cellShape;
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, 0));
    }

    public MultiBlockLayout getLayout() {
        return layout;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction facing = context.getHorizontalDirection().getOpposite();
        BlockPos origin = context.getClickedPos();
        // Starts at 1 because index 0 is the clicked cell, which the placement context already
        // allows.
        for (int i = 1; i < layout.size(); i++) {
            // Every other cell of the layout must be replaceable, otherwise placement is refused.
            if (!context.getLevel().getBlockState(layout.cellOf(origin, facing, i)).canBeReplaced()) {
                // Null refuses the placement, so no part of the station is placed.
                return null;
            }
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, 0);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Only the master spreads cells; sibling cells set below do not repeat this, and the
        // client gets them from the server.
        if (level.isClientSide || state.getValue(PART) != 0) {
            return;
        }
        Direction facing = state.getValue(FACING);
        for (int i = 1; i < layout.size(); i++) {
            BlockPos cell = layout.cellOf(pos, facing, i);
            // Flag 3 sends the change to clients and updates neighbours. Siblings take the
            // master's FACING, which masterOf needs to find the master again.
            level.setBlock(cell, state.setValue(PART, i), 3);
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // A state change on the same block, such as a rotation, keeps the station; only replacing
        // the block tears it down.
        if (!state.is(newState.getBlock()) && !level.isClientSide) {
            removeSiblings(level, pos, state);
        }
        super.onRemove(state, level, pos, newState, isMoving);
    }

    private void removeSiblings(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        BlockPos master = layout.masterOf(pos, facing, state.getValue(PART));
        for (int i = 0; i < layout.size(); i++) {
            BlockPos cell = layout.cellOf(master, facing, i);
            if (cell.equals(pos)) {
                continue;
            }
            BlockState cellState = level.getBlockState(cell);
            // Only clear sibling cells still belonging to this station, never strangers' blocks.
            if (cellState.getBlock() == this && cellState.getValue(FACING) == facing) {
                // UPDATE_KNOWN_SHAPE without UPDATE_NEIGHBORS keeps removal of each sibling from
                // reaching the others through neighbour updates.
                level.setBlock(cell, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
            }
        }
    }

    /** Resolves the master cell of the station containing {@code pos}. */
    public BlockPos masterPos(BlockState state, BlockPos pos) {
        return layout.masterOf(pos, state.getValue(FACING), state.getValue(PART));
    }

    /** The master's BlockEntity for the station containing {@code pos}, or null before it exists. */
    @Nullable
    public BlockEntity masterEntity(BlockGetter level, BlockState state, BlockPos pos) {
        // Siblings have no BlockEntity of their own; this looks one up at the master's position.
        return level.getBlockEntity(masterPos(state, pos));
    }

    /** Routes a cell position to the owning BlockEntity, following multiblock masters. */
    @Nullable
    public static BlockEntity resolveEntity(BlockGetter level, BlockPos pos) {
        // Uses the block entity at pos first, so a master or non-multiblock cell returns its own.
        BlockEntity be = level.getBlockEntity(pos);
        if (be != null) {
            return be;
        }
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof AbstractMultiBlock multi) {
            return multi.masterEntity(level, state, pos);
        }
        return null;
    }

    /** Routes a cell position to the master cell of its station, or null when the cell is not part of a multiblock. */
    @Nullable
    public static BlockPos resolveMaster(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.getBlock() instanceof AbstractMultiBlock multi) {
            return multi.masterPos(state, pos);
        }
        return null;
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only part 0 gets a BlockEntity; siblings return null by design.
        return state.getValue(PART) == 0 ? createMasterEntity(pos, state) : null;
    }

    /** Creates the master cell's BlockEntity. */
    @Nullable
    protected abstract BlockEntity createMasterEntity(BlockPos pos, BlockState state);

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return cellShape;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Cells draw nothing themselves; any visuals come from elsewhere.
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    public BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is done as the rotation that matches it for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }
}
