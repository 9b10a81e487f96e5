/*
 * A placed master block spawns a 4-by-7 grid of companion drawbridge blocks in front of it. Each
 * piece stores its column and row offset in its block state, so findMasterPos can get from any
 * piece back to the master. Right-clicking any piece toggles the master's block entity, whose
 * ticker drives an animation. While the bridge lies flat, every piece reads that animation
 * progress to pick its outline and collision shape. restructureToVertical and
 * restructureToHorizontal move the pieces between the flat grid and a wall rising above the hinge
 * row, and breaking any piece removes the rest; the static restructuring flag must surround every
 * bulk move or removal so onRemove does not cascade.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.entity.DrawbridgeBlockEntity;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class DrawbridgeBlock extends Block implements EntityBlock {
    /**
     * Direction the bridge extends from its hinge row; all pieces copy the master's value, and the
     * right and left axes used for column offsets are derived from it.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * True only for the block placed by the player at offset (0,0); findMasterPos returns its own
     * position immediately, and it is the only piece whose onPlace builds the grid.
     */
    public static final BooleanProperty MASTER = BooleanProperty.create("master");
    public static final BooleanProperty OPEN = BooleanProperty.create("open");
    public static final BooleanProperty VERTICAL = BooleanProperty.create("vertical");
    /**
     * These ranges must cover 0..BRIDGE_WIDTH-1 and 0..BRIDGE_DEPTH-1, because
     * placeBridgeStructure writes its loop indices straight into them and setValue throws on an
     * out-of-range value.
     */
    public static final IntegerProperty POS_X = IntegerProperty.create("pos_x", 0, 3);
    public static final IntegerProperty POS_Z = IntegerProperty.create("pos_z", 0, 6);

    /**
     * Boxes are in sixteenths of a block: the floor is a 3-pixel slab on the bottom, and each wall
     * is a 3-pixel slab against one side face.
     */
    private static final VoxelShape SHAPE_FLOOR = Block.box(0, 0, 0, 16, 3, 16);
    private static final VoxelShape SHAPE_EMPTY = Shapes.empty();
    private static final VoxelShape SHAPE_WALL_NORTH = Block.box(0, 0, 0, 16, 16, 3);
    private static final VoxelShape SHAPE_WALL_SOUTH = Block.box(0, 0, 13, 16, 16, 16);
    private static final VoxelShape SHAPE_WALL_EAST = Block.box(13, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_WALL_WEST = Block.box(0, 0, 0, 3, 16, 16);

    /**
     * Grid size walked by every loop here; 4 columns by 7 rows gives 28 positions including the
     * master.
     */
    public static final int BRIDGE_WIDTH = 4;
    public static final int BRIDGE_DEPTH = 7;

    // Flag to prevent cascading removals during restructuring
    private static boolean restructuring = false;

    public DrawbridgeBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // This default state is the base for every companion piece, which overrides all six
        // properties anyway.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MASTER, false)
                .setValue(OPEN, true)
                .setValue(VERTICAL, false)
                .setValue(POS_X, 0)
                .setValue(POS_Z, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MASTER, OPEN, VERTICAL, POS_X, POS_Z);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The player's horizontal look direction becomes FACING, so the bridge extends away from
        // whoever places it.
        Direction facing = context.getHorizontalDirection();
        return this.defaultBlockState()
                .setValue(FACING, facing)
                .setValue(MASTER, true)
                .setValue(OPEN, true)
                .setValue(VERTICAL, false)
                .setValue(POS_X, 0)
                .setValue(POS_Z, 0);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShapeForState(state, level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return getShapeForState(state, level, pos);
    }

    /**
     * Vertical pieces are always a wall slab; flat pieces use the master's progress. For example,
     * at progress 0.6 the hinge row is still a floor and the other rows are empty, and at 0.8 the
     * hinge row becomes a wall.
     */
    private VoxelShape getShapeForState(BlockState state, BlockGetter level, BlockPos pos) {
        boolean vertical = state.getValue(VERTICAL);

        if (vertical) {
            // Vertical wall - all blocks are solid (they've swung up)
            return getWallShapeForFacing(state.getValue(FACING));
        } else {
            // Horizontal bridge - get animation progress from master
            DrawbridgeBlockEntity master = findMasterEntity(level, pos, state);
            // Falls back to a plain floor when the master position does not hold a
            // DrawbridgeBlockEntity, for example while the structure is being torn down.
            if (master == null) return SHAPE_FLOOR;

            // The thresholds below are compared against this value, which is read with an argument
            // of 0.
            float progress = master.getAnimationProgress(0);
            int posZ = state.getValue(POS_Z);

            // For pos_z=0 (hinge row): rotate between floor and wall
            // At progress 0-0.3: horizontal floor
            // At progress 0.3-0.7: transitioning
            // At progress 0.7-1.0: vertical wall
            if (posZ == 0) {
                if (progress < 0.3f) {
                    return SHAPE_FLOOR;
                } else if (progress > 0.7f) {
                    return getWallShapeForFacing(state.getValue(FACING));
                } else {
                    // Mid-rotation - keep the floor shape
                    return SHAPE_FLOOR;
                }
            } else {
                // For pos_z>0: hide as horizontal plate goes down
                // At progress 0-0.5: horizontal plate solid
                // At progress 0.5-1.0: no shape
                if (progress > 0.5f) {
                    return SHAPE_EMPTY;
                } else {
                    return SHAPE_FLOOR;
                }
            }
        }
    }

    private VoxelShape getWallShapeForFacing(Direction facing) {
        // The wall sits against the face opposite FACING; for example, NORTH gives the slab
        // spanning z 13–16 on the south side. FACING only holds horizontal values, so the
        // full-cube default exists only to complete the switch.
        return switch (facing) {
            case NORTH -> SHAPE_WALL_SOUTH;
            case SOUTH -> SHAPE_WALL_NORTH;
            case EAST -> SHAPE_WALL_WEST;
            case WEST -> SHAPE_WALL_EAST;
            default -> Shapes.block();
        };
    }

    @Nullable
    private DrawbridgeBlockEntity findMasterEntity(BlockGetter level, BlockPos pos, BlockState state) {
        // The master is located from this piece's own state offsets, and the result is accepted
        // only if a DrawbridgeBlockEntity is found there.
        BlockPos masterPos = findMasterPos(level, pos, state);
        if (masterPos != null) {
            BlockEntity be = level.getBlockEntity(masterPos);
            if (be instanceof DrawbridgeBlockEntity drawbridge) {
                return drawbridge;
            }
        }
        return null;
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // On the client the click just reports success; the toggle, the sounds and the updates
        // happen only on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof DrawbridgeBlockEntity drawbridge) {
            // Every piece has its own block entity, so the clicked one resolves its master and
            // falls back to itself when none is found.
            DrawbridgeBlockEntity master = drawbridge.findMaster();
            if (master == null) master = drawbridge;
            master.toggle();

            // The sound is chosen after the toggle, so it reflects the new raised or lowered
            // state.
            if (master.isRaised()) {
                level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.8f, 0.6f);
            } else {
                level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.8f, 0.5f);
            }

            // Notify all blocks that state may have changed
            notifyStructure(level, master);

            return InteractionResult.CONSUME;
        }

        return InteractionResult.PASS;
    }

    /**
     * Resends each piece's unchanged state to clients and neighbours. The master's current
     * VERTICAL value decides whether the 28 positions are walked as a flat grid or as a wall, and
     * non-drawbridge positions are skipped.
     */
    private void notifyStructure(Level level, DrawbridgeBlockEntity master) {
        BlockPos masterPos = master.getBlockPos();
        BlockState masterState = master.getBlockState();

        // Ensure masterState is actually a DrawbridgeBlock before accessing its properties
        if (!(masterState.getBlock() instanceof DrawbridgeBlock)) return;

        Direction facing = masterState.getValue(FACING);
        boolean vertical = masterState.getValue(VERTICAL);

        forEachBlockPos(masterPos, facing, vertical, p -> {
            BlockState s = level.getBlockState(p);
            if (s.getBlock() instanceof DrawbridgeBlock) {
                level.sendBlockUpdated(p, s, s, Block.UPDATE_CLIENTS | Block.UPDATE_NEIGHBORS);
            }
        });
    }

    @Override
    public void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);

        // Runs only on the server, only for the master, and only when the previous block was not
        // already a drawbridge. Property changes made by setBlock during restructuring therefore
        // never spawn a second grid.
        if (!level.isClientSide && state.getValue(MASTER) && !oldState.is(state.getBlock())) {
            placeBridgeStructure(level, pos, state);
        }
    }

    /**
     * For FACING NORTH, right is WEST, so piece (x=2, z=3) lands 2 blocks west and 3 north of the
     * master. Cells holding non-replaceable blocks are left alone, leaving gaps that the other
     * loops tolerate by checking the block type.
     */
    private void placeBridgeStructure(Level level, BlockPos masterPos, BlockState masterState) {
        Direction facing = masterState.getValue(FACING);
        Direction right = facing.getCounterClockWise();
        Direction forward = facing;

        for (int x = 0; x < BRIDGE_WIDTH; x++) {
            for (int z = 0; z < BRIDGE_DEPTH; z++) {
                if (x == 0 && z == 0) continue; // Skip master position

                BlockPos blockPos = masterPos.relative(right, x).relative(forward, z);

                // Only place if position is air or replaceable
                BlockState existingState = level.getBlockState(blockPos);
                if (existingState.isAir() || existingState.canBeReplaced()) {
                    BlockState newState = this.defaultBlockState()
                            .setValue(FACING, facing)
                            .setValue(MASTER, false)
                            .setValue(OPEN, true)
                            .setValue(VERTICAL, false)
                            .setValue(POS_X, x)
                            .setValue(POS_Z, z);
                    // Each placed piece has MASTER false, so its own onPlace does not build
                    // another grid.
                    level.setBlock(blockPos, newState, Block.UPDATE_ALL);
                }
            }
        }
    }

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Tears down the structure only when the block is really replaced by a different block,
        // only on the server, and not while a restructure is moving pieces.
        if (!state.is(newState.getBlock()) && !level.isClientSide && !restructuring) {
            removeStructure(level, pos, state);
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    private void removeStructure(Level level, BlockPos brokenPos, BlockState brokenState) {
        // The broken piece's own state is used for lookup, so this works even though the level may
        // no longer hold it at brokenPos.
        BlockPos masterPos = findMasterPos(level, brokenPos, brokenState);
        if (masterPos == null) return;

        // The passed state stands in for the master when the master itself is the broken block,
        // instead of reading whatever the level now holds there.
        BlockState masterState = masterPos.equals(brokenPos) ? brokenState : level.getBlockState(masterPos);
        if (!(masterState.getBlock() instanceof DrawbridgeBlock)) return;

        Direction facing = masterState.getValue(FACING);
        boolean vertical = masterState.getValue(VERTICAL);

        restructuring = true;
        try {
            // Visits all 28 positions, skipping the block already being replaced. Each removeBlock
            // fires onRemove on that piece, which returns early because the flag is set.
            forEachBlockPos(masterPos, facing, vertical, p -> {
                if (!p.equals(brokenPos)) {
                    BlockState s = level.getBlockState(p);
                    if (s.getBlock() instanceof DrawbridgeBlock) {
                        level.removeBlock(p, false);
                    }
                }
            });
        } finally {
            restructuring = false;
        }
    }

    /**
     * Restructure the bridge to vertical position.
     * Moves each horizontal block (x, z) up to the column above the hinge row at height z.
     */
    public void restructureToVertical(Level level, BlockPos masterPos) {
        // For example, piece (x=1, z=4) moves from 1 right and 4 forward of the master to 1 right
        // and 4 up. It keeps POS_X and POS_Z, so findMasterPos's vertical branch, going down posZ,
        // still reaches the master.
        BlockState masterState = level.getBlockState(masterPos);
        if (!(masterState.getBlock() instanceof DrawbridgeBlock)) return;

        Direction facing = masterState.getValue(FACING);
        Direction right = facing.getCounterClockWise();
        Direction forward = facing;

        restructuring = true;
        try {
            // When swinging up to vertical:
            // - Vertical column directly above the hinge: blocks at height 1-6 at (x, 0)
            // Mapping from horizontal (x, z) to vertical (x, y):
            // - x stays the same (horizontal X → vertical X)
            // - z (1-6) → y (1-6) going up

            // First pass: move horizontal blocks to vertical positions
            for (int x = 0; x < BRIDGE_WIDTH; x++) {
                // Rows 1 to 6 are moved; row 0 is the hinge and already occupies its place in the
                // wall.
                for (int z = BRIDGE_DEPTH - 1; z >= 1; z--) {
                    BlockPos horizontalPos = masterPos.relative(right, x).relative(forward, z);
                    BlockPos verticalPos = masterPos.relative(right, x).above(z);

                    BlockState blockState = level.getBlockState(horizontalPos);
                    if (blockState.getBlock() instanceof DrawbridgeBlock) {
                        // Remove from horizontal position
                        level.removeBlock(horizontalPos, false);

                        // Place in vertical position
                        BlockState newState = blockState.setValue(VERTICAL, true);
                        // The copied state keeps FACING, MASTER and both offsets, changing only
                        // VERTICAL.
                        level.setBlock(verticalPos, newState, Block.UPDATE_ALL);
                    }
                }
            }

            // Set hinge row (z=0) to vertical too
            for (int x = 0; x < BRIDGE_WIDTH; x++) {
                // The hinge row is flipped in place; because the block stays the same, both
                // onRemove and onPlace skip their structure logic.
                BlockPos masterVertPos = masterPos.relative(right, x);
                BlockState masterVertState = level.getBlockState(masterVertPos);
                if (masterVertState.getBlock() instanceof DrawbridgeBlock) {
                    level.setBlock(masterVertPos, masterVertState.setValue(VERTICAL, true), Block.UPDATE_ALL);
                }
            }
        } finally {
            restructuring = false;
        }
    }

    /**
     * Restructure the bridge to horizontal position.
     * Reverses the horizontal-to-vertical transformation.
     */
    public void restructureToHorizontal(Level level, BlockPos masterPos) {
        // Reads the master's FACING before any block moves, so every target position is computed
        // from the same axes as the original grid.
        BlockState masterState = level.getBlockState(masterPos);
        if (!(masterState.getBlock() instanceof DrawbridgeBlock)) return;

        Direction facing = masterState.getValue(FACING);
        Direction right = facing.getCounterClockWise();
        Direction forward = facing;

        restructuring = true;
        try {
            // When lowering to horizontal:
            // - Vertical column (x, y=1-6) becomes horizontal at (x, z=1-6)
            // - Reverse of the vertical restructure

            // First pass: move vertical blocks to horizontal positions
            for (int x = 0; x < BRIDGE_WIDTH; x++) {
                for (int z = BRIDGE_DEPTH - 1; z >= 1; z--) {
                    // This is the exact inverse of the vertical mapping: height z above column x
                    // returns to row z along FACING.
                    BlockPos verticalPos = masterPos.relative(right, x).above(z);
                    BlockPos horizontalPos = masterPos.relative(right, x).relative(forward, z);

                    BlockState blockState = level.getBlockState(verticalPos);
                    if (blockState.getBlock() instanceof DrawbridgeBlock) {
                        // Remove from vertical position
                        level.removeBlock(verticalPos, false);

                        // Place in horizontal position
                        BlockState newState = blockState.setValue(VERTICAL, false);
                        level.setBlock(horizontalPos, newState, Block.UPDATE_ALL);
                    }
                }
            }

            // Set hinge row back to horizontal
            for (int x = 0; x < BRIDGE_WIDTH; x++) {
                // The master is included at x=0, so its VERTICAL flag returns to false along with
                // the rest of the hinge row.
                BlockPos masterHorizPos = masterPos.relative(right, x);
                BlockState masterHorizState = level.getBlockState(masterHorizPos);
                if (masterHorizState.getBlock() instanceof DrawbridgeBlock) {
                    level.setBlock(masterHorizPos, masterHorizState.setValue(VERTICAL, false), Block.UPDATE_ALL);
                }
            }
        } finally {
            restructuring = false;
        }
    }

    @Nullable
    public BlockPos findMasterPos(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.getValue(MASTER)) {
            return pos;
        }

        Direction facing = state.getValue(FACING);
        // Clockwise is the inverse of the counter-clockwise right axis used when placing, so
        // stepping posX this way undoes the column offset.
        Direction left = facing.getClockWise();

        int posX = state.getValue(POS_X);
        int posZ = state.getValue(POS_Z);

        boolean vertical = state.getValue(VERTICAL);

        if (vertical) {
            // In vertical mode:
            // posZ still represents the offset from master
            // (x_offset, z_offset) where z_offset=0 is hinge, z_offset=6 is far
            // Go down posZ blocks to get to hinge (master)
            return pos.relative(left, posX).below(posZ);
        } else {
            // In horizontal mode:
            // (x_offset, z_offset) where z_offset=0 is hinge, z_offset=6 is far
            // Subtract posZ along -Facing to get to hinge (master)
            Direction back = facing.getOpposite();
            return pos.relative(left, posX).relative(back, posZ);
        }
    }

    /**
     * Yields all 28 positions, including the master at (0,0), without checking what occupies them;
     * each caller filters by block type itself.
     */
    private void forEachBlockPos(BlockPos masterPos, Direction facing, boolean vertical, Consumer<BlockPos> action) {
        Direction right = facing.getCounterClockWise();
        Direction forward = facing;
        for (int x = 0; x < BRIDGE_WIDTH; x++) {
            for (int z = 0; z < BRIDGE_DEPTH; z++) {
                BlockPos p;
                if (vertical) {
                    // Vertical mode - blocks go up from master
                    // x stays at same position, z (depth) becomes y (height)
                    p = masterPos.relative(right, x).above(z);
                } else {
                    // Horizontal mode - blocks go along the facing direction
                    p = masterPos.relative(right, x).relative(forward, z);
                }
                action.accept(p);
            }
        }
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Every piece, not only the master, gets its own block entity, which is why useWithoutItem
        // first resolves the master.
        return new DrawbridgeBlockEntity(pos, state);
    }

    @Override
    @Nullable
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only the drawbridge block-entity type gets a ticker, which delegates to the static tick
        // with the entity cast to its concrete type.
        if (type == ModBlockEntities.DRAWBRIDGE.get()) {
            return (lvl, pos, st, be) -> DrawbridgeBlockEntity.tick(lvl, pos, st, (DrawbridgeBlockEntity) be);
        }
        return null;
    }
}
