/*
 * Defines a thin, horizontally facing blinds block that joins with side-by-side neighbours of the
 * same facing into a row, and flags the leftmost member of that row as master. Placement and
 * neighbour updates keep the connection, master and pane-mount flags in the block state up to
 * date. The shape then depends on the facing and on whether a pane-type block sits behind. A
 * right-click finds the row's master block entity, closes it or cycles its state, and then sends
 * block updates along the row. The width and master lookups walk at most 16 blocks to each side.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.entity.BlindsBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

public class BlindsBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * True for the leftmost block of a row, meaning no same-facing blinds on its left; clicks on
     * any member of the row are applied to the master's block entity.
     */
    public static final BooleanProperty MASTER = BooleanProperty.create("master");
    public static final BooleanProperty CONNECTED_LEFT = BooleanProperty.create("connected_left");
    public static final BooleanProperty CONNECTED_RIGHT = BooleanProperty.create("connected_right");
    /**
     * Set when the block behind (opposite FACING) is an IronBarsBlock, which makes getShape use
     * the pane-mounted slabs instead.
     */
    public static final BooleanProperty ON_PANE = BooleanProperty.create("on_pane");

    // Shape for full-block BlindsBlock facing each direction
    private static final VoxelShape SHAPE_N_BLOCK = Block.box(0, 0, 14, 16, 16, 16);
    /**
     * Each full-block shape is a 2-pixel slab flush with the face opposite FACING, so it rests
     * against the block behind; NORTH uses z 14–16, the south edge.
     */
    private static final VoxelShape SHAPE_S_BLOCK = Block.box(0, 0, 0, 16, 16, 2);
    private static final VoxelShape SHAPE_W_BLOCK = Block.box(14, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_E_BLOCK = Block.box(0, 0, 0, 2, 16, 16);

    // Shape when mounted on a glass pane
    private static final VoxelShape SHAPE_N_PANE = Block.box(0, 0, 6, 16, 16, 8);
    /**
     * Pane shapes pull the same 2-pixel slab in from the back face toward the middle; NORTH moves
     * from z 14–16 to z 6–8.
     */
    private static final VoxelShape SHAPE_S_PANE = Block.box(0, 0, 8, 16, 16, 10);
    private static final VoxelShape SHAPE_W_PANE = Block.box(6, 0, 0, 8, 16, 16);
    private static final VoxelShape SHAPE_E_PANE = Block.box(8, 0, 0, 10, 16, 16);

    public BlindsBlock(Properties properties) {
        super(properties);
        // The defaults describe a lone block facing north; getStateForPlacement overwrites every
        // property when the block is placed.
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(MASTER, true)
                .setValue(CONNECTED_LEFT, false)
                .setValue(CONNECTED_RIGHT, false)
                .setValue(ON_PANE, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, MASTER, CONNECTED_LEFT, CONNECTED_RIGHT, ON_PANE);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The facing is opposite the placer's look direction, so the blinds face the player: a
        // player looking south places a block facing NORTH.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();

        // Check for connected blinds to left/right
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        // Left and right are relative to the facing: for NORTH, left is WEST and right is EAST.
        // Only neighbours with the same facing count, so blinds on a perpendicular wall never join
        // this row.
        boolean connectedLeft = isBlindsWithFacing(level, pos.relative(left), facing);
        boolean connectedRight = isBlindsWithFacing(level, pos.relative(right), facing);
        boolean isMaster = !connectedLeft; // Only master if leftmost (no connection on left)

        // Check for glass pane behind
        BlockPos behindPos = pos.relative(facing.getOpposite());
        // Behind is the side opposite the facing, which is the same side the full-block shape
        // hugs.
        boolean onPane = isGlassPane(level.getBlockState(behindPos));

        return defaultBlockState()
                .setValue(FACING, facing)
                .setValue(MASTER, isMaster)
                .setValue(CONNECTED_LEFT, connectedLeft)
                .setValue(CONNECTED_RIGHT, connectedRight)
                .setValue(ON_PANE, onPane);
    }

    private boolean isGlassPane(BlockState state) {
        return state.getBlock() instanceof IronBarsBlock; // Covers iron bars and glass panes
    }

    private boolean isBlindsWithFacing(Level level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        // FACING is read only after the instanceof check, because other blocks need not have that
        // property.
        return state.getBlock() instanceof BlindsBlock && state.getValue(FACING) == facing;
    }

    /**
     * Called when the neighbour in the given direction changes, and the returned state replaces
     * this one. Only the flags tied to that side are recomputed, so a change above or below
     * returns the state unchanged.
     */
    @Override
    public BlockState updateShape(BlockState state, Direction direction, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();

        // Update ON_PANE if the behind-block changed
        if (direction == facing.getOpposite()) {
            boolean onPane = isGlassPane(neighborState);
            state = state.setValue(ON_PANE, onPane);
        }

        // Both sides are re-read from the level rather than taken from neighborState alone, so a
        // change on either side refreshes all three row flags. Losing the left neighbour turns
        // this block into a master.
        if (direction == left || direction == right) {
            // Update connections — check if left/right neighbor is still blinds with same facing
            boolean connectedLeft = isBlinds(level, pos.relative(left), facing);
            boolean connectedRight = isBlinds(level, pos.relative(right), facing);
            boolean isMaster = !connectedLeft;
            state = state
                    .setValue(CONNECTED_LEFT, connectedLeft)
                    .setValue(CONNECTED_RIGHT, connectedRight)
                    .setValue(MASTER, isMaster);
        }
        return state;
    }

    /**
     * Same test as isBlindsWithFacing, but it takes a BlockGetter, so it accepts the LevelAccessor
     * from updateShape and the getters passed to the width and master helpers.
     */
    private boolean isBlinds(BlockGetter level, BlockPos pos, Direction facing) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof BlindsBlock && state.getValue(FACING) == facing;
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        Direction facing = state.getValue(FACING);
        boolean onPane = state.getValue(ON_PANE);

        if (onPane) {
            // Mounted on a glass pane
            return switch (facing) {
                case NORTH -> SHAPE_N_PANE;
                case SOUTH -> SHAPE_S_PANE;
                case WEST  -> SHAPE_W_PANE;
                case EAST  -> SHAPE_E_PANE;
                // A switch over Direction needs a default arm, but FACING holds only horizontal
                // values, so UP and DOWN never reach it.
                default -> SHAPE_N_PANE;
            };
        }

        // Full mode
        return switch (facing) {
            case NORTH -> SHAPE_N_BLOCK;
            case SOUTH -> SHAPE_S_BLOCK;
            case WEST  -> SHAPE_W_BLOCK;
            case EAST  -> SHAPE_E_BLOCK;
            default -> SHAPE_N_BLOCK;
        };
    }

    // ── BlockEntity / Interaction ────────────────────────────────

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Keeps the block out of the baked-model path of the chunk mesh; what gets drawn comes
        // from the block entity side.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                            BlockHitResult hit) {
        // The client only reports success. The server changes the block entity and plays the
        // sound, and the null player means every nearby player hears it.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        BlockEntity be = level.getBlockEntity(pos);
        if (!(be instanceof BlindsBlockEntity blinds)) return InteractionResult.PASS;

        // Any block in a row forwards the action to the master's entity; when no master is found,
        // the clicked block acts on its own.
        BlindsBlockEntity master = blinds.findMaster();
        if (master == null) master = blinds;

        if (player.isShiftKeyDown()) {
            // Shift+Rechtsklick = Schließen
            master.close();
            level.playSound(null, pos, SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                    SoundSource.BLOCKS, 0.5F, 1.2F);
        } else {
            // Rechtsklick = Zustand zyklisch durchschalten
            master.cycleState();
            // The pitch rises with the master's open progress after cycling: a progress of 0.5
            // gives 1.0 + 0.5 × 0.5 = 1.25.
            level.playSound(null, pos, SoundEvents.WOODEN_TRAPDOOR_OPEN,
                    SoundSource.BLOCKS, 0.5F, 1.0F + master.getOpenProgress() * 0.5F);
        }

        // Sync all connected blocks
        propagateUpdate(level, pos, state);

        return InteractionResult.CONSUME;
    }

    /**
     * Sends a block update with flag 3 for each same-facing blinds to the left and right of pos,
     * stopping at the first gap or after 16 blocks per side. The old and new states passed are
     * identical, so clients are only told to refresh. The clicked position itself is not sent.
     */
    private void propagateUpdate(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();

        // Walk left and right (up to 16 blocks each) to find connected blocks
        BlockPos current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            if (!isBlinds(level, current, facing)) break;
            level.sendBlockUpdated(current, level.getBlockState(current), level.getBlockState(current), 3);
        }
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(right);
            if (!isBlinds(level, current, facing)) break;
            level.sendBlockUpdated(current, level.getBlockState(current), level.getBlockState(current), 3);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BlindsBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                  BlockEntityType<T> type) {
        // A ticker is returned only for the blinds entity type, which is what makes the cast to
        // BlindsBlockEntity hold. There is no side check, so tick runs on both client and server.
        if (type == ModBlockEntities.BLINDS.get()) {
            return (lvl, pos, st, be) -> BlindsBlockEntity.tick(lvl, pos, st, (BlindsBlockEntity) be);
        }
        return null;
    }

    // ── Multi-block helpers ──────────────────────────────────────

    /**
     * Returns the total width of the connected chain this BlindsBlock belongs to.
     * Walks up to 16 blocks to each side, counting blinds with the same facing.
     */
    public int getConnectedWidth(BlockGetter level, BlockPos pos, BlockState state) {
        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        Direction right = facing.getClockWise();
        // Counting starts at this block. With two blinds to the left and one to the right the
        // result is 4, and the largest possible result is 1 + 16 + 16 = 33.
        int width = 1;

        BlockPos current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            if (!isBlinds(level, current, facing)) break;
            width++;
        }
        current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(right);
            if (!isBlinds(level, current, facing)) break;
            width++;
        }
        return width;
    }

    /**
     * Finds the master position by walking left from any block.
     */
    @Nullable
    public BlockPos findMasterPos(BlockGetter level, BlockPos pos, BlockState state) {
        // A master needs no walk. Otherwise the walk returns the first BlindsBlock flagged MASTER
        // to the left; a non-blinds block, or 16 steps without finding a master, yields null.
        if (state.getValue(MASTER)) return pos;

        Direction facing = state.getValue(FACING);
        Direction left = facing.getCounterClockWise();
        BlockPos current = pos;
        for (int i = 0; i < 16; i++) {
            current = current.relative(left);
            BlockState s = level.getBlockState(current);
            if (!(s.getBlock() instanceof BlindsBlock)) return null;
            if (s.getValue(MASTER)) return current;
        }
        return null;
    }
}
