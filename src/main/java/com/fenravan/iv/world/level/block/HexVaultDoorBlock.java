/*
 * Builds a three-by-three door from nine blocks of this one type, told apart by PART_X, PART_Y and
 * SWUNG. Only the static center carries the block entity that holds the lock, open and animation
 * state. Placement checks the eight cells around the center, then setPlacedBy writes them. Every
 * other method maps the used cell back to the center through getCenterPos. restructureOpen adds
 * swung parts beside the hinge column and restructureClose clears them, while shapes follow the
 * center's animation progress. The static restructuring flag, shared by all doors, stops
 * setPlacedBy and onRemove from cascading while this code writes or clears parts itself.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.entity.HexVaultDoorBlockEntity;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * 3x3 vault door. Placing the center block places the remaining eight parts.
 * Each part is at (px in 0..2 along flat direction, py in 0..2 vertically).
 * The center (1,1) holds the BlockEntity.
 * Opening swings the door using transient "swung" blocks.
 */
public class HexVaultDoorBlock extends Block implements EntityBlock {

    /**
     * Direction the door faces, the opposite of the placer's look; parts spread along its
     * clockwise neighbour, so a north-facing door runs east to west.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * Column index along the clockwise-of-FACING axis: 0 is the hinge column, one block
     * counter-clockwise of the center, and 2 is the far column.
     */
    public static final IntegerProperty PART_X   = IntegerProperty.create("part_x", 0, 2);
    /**
     * Row index: 0 is the row one block below the center and 2 the row one block above.
     */
    public static final IntegerProperty PART_Y   = IntegerProperty.create("part_y", 0, 2);
    /**
     * True for the temporary parts standing out from the hinge column; for them PART_X counts
     * blocks out along FACING (1 or 2) rather than a column.
     */
    public static final BooleanProperty SWUNG    = BooleanProperty.create("swung");

    /**
     * Closed parts are a 6-pixel slab through the middle of the cell along the axis the door runs:
     * z 5..11 when facing north or south, x 5..11 when facing east or west.
     */
    private static final VoxelShape SHAPE_CLOSED_NS    = Block.box(0, 0, 5, 16, 16, 11);
    private static final VoxelShape SHAPE_CLOSED_EW    = Block.box(5, 0, 0, 11, 16, 16);
    /**
     * Swung slabs are 5 pixels thick against one side of the cell and span it fully along FACING,
     * so a line of them forms the open panel; the hinge column reuses them once fully open.
     */
    private static final VoxelShape SHAPE_SWUNG_NORTH  = Block.box(0, 0, 0, 5, 16, 16);
    private static final VoxelShape SHAPE_SWUNG_SOUTH  = Block.box(11, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_SWUNG_EAST   = Block.box(0, 0, 0, 16, 16, 5);
    private static final VoxelShape SHAPE_SWUNG_WEST   = Block.box(0, 0, 11, 16, 16, 16);

    /**
     * The default state is the center of a closed north-facing door, the only variant that gets a
     * block entity.
     */
    public HexVaultDoorBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART_X, 1)
                .setValue(PART_Y, 1)
                .setValue(SWUNG, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART_X, PART_Y, SWUNG);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // flat is derived the same way setPlacedBy derives it from FACING (opposite of the look,
        // turned clockwise), so the cells checked here are exactly the cells written there.
        Direction flat = ctx.getHorizontalDirection().getOpposite().getClockWise();
        for (int px = 0; px < 3; px++) {
            for (int py = 0; py < 3; py++) {
                if (px == 1 && py == 1) continue;
                // Example: looking south gives FACING north and flat east, so px=0, py=0 is one
                // block west of the clicked cell and one block below it.
                BlockPos partPos = ctx.getClickedPos().relative(flat, px - 1).above(py - 1);
                BlockState there = ctx.getLevel().getBlockState(partPos);
                // The bottom row may sink into the floor the door is placed on, but never takes a
                // block holding contents or one that cannot be broken; the rows above take only
                // replaceable cells.
                if (there.hasBlockEntity() || there.getDestroySpeed(ctx.getLevel(), partPos) < 0
                        || (py > 0 && !there.canBeReplaced())) return null;
            }
        }
        // Any failed cell above returns null, which cancels placement; reaching here means all
        // eight passed and the placed block becomes the center part.
        return defaultBlockState()
                .setValue(FACING, ctx.getHorizontalDirection().getOpposite())
                .setValue(PART_X, 1).setValue(PART_Y, 1).setValue(SWUNG, false);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        // Skipped on the client and while restructuring is set.
        if (level.isClientSide || restructuring) return;
        Direction facing = state.getValue(FACING);
        Direction flat   = facing.getClockWise();
        for (int px = 0; px < 3; px++) {
            for (int py = 0; py < 3; py++) {
                if (px == 1 && py == 1) continue;
                BlockPos partPos = pos.relative(flat, px - 1).above(py - 1);
                // Each part copies the center's FACING, so any cell can later recompute the same
                // center and hinge from its own state alone.
                BlockState partState = state.setValue(PART_X, px).setValue(PART_Y, py).setValue(SWUNG, false);
                // The bottom row overwrites whatever stood there, including floor blocks that
                // getStateForPlacement let through.
                level.setBlock(partPos, partState, Block.UPDATE_ALL);
            }
        }
    }

    @Override
    public BlockState updateShape(BlockState state, Direction dir, BlockState neighborState,
                                  LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        // Neighbor changes leave every part as it is, so a part stays put even when the block
        // beside or under it is removed.
        return state;
    }

    /**
     * Static, so one flag covers every door in every level; each bulk write or clear sets it and
     * resets it in finally, so an exception cannot leave cascades switched off.
     */
    private static boolean restructuring = false;

    @Override
    public void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // Only a change to a different block counts as removal; a state-only change on the same
        // block skips everything, including super.
        if (!state.is(newState.getBlock())) {
            // The setBlock calls below fire onRemove on each cleared part; the flag makes those
            // nested calls skip this branch, so teardown runs once, from the part actually
            // removed.
            if (!level.isClientSide && !restructuring) {
                // Find the center pos, not just break what we accidentally hit
                BlockPos centerPos = getCenterPos(pos, state);
                Direction facing = state.getValue(FACING);
                Direction flat = facing.getClockWise();

                restructuring = true;
                try {
                    // Destroy all static parts
                    for (int px = 0; px < 3; px++) {
                        for (int py = 0; py < 3; py++) {
                            BlockPos partPos = centerPos.relative(flat, px - 1).above(py - 1);
                            // pos is skipped because it is already being replaced, and cells that
                            // no longer hold a door block are left alone so unrelated blocks are
                            // not erased.
                            if (!partPos.equals(pos) && level.getBlockState(partPos).getBlock() instanceof HexVaultDoorBlock) {
                                level.setBlock(partPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                            }
                        }
                    }
                    // Destroy all swung parts
                    removeSwungBlocks(level, centerPos, facing);
                } finally {
                    restructuring = false;
                }
            }
            // super runs for every real removal, nested ones included, so any block entity at pos
            // goes with its block.
            super.onRemove(state, level, pos, newState, moved);
        }
    }

    /**
     * Works from the part's own state, not the world. Static example: center (0,64,0) facing
     * north, part px=0 py=2 at (-1,65,0) moves east 1 and down 1 to (0,64,0). Swung example: same
     * door, px=2 py=1 at (-1,64,-2) steps south 2 to (-1,64,0), then east 1 to (0,64,0).
     */
    private BlockPos getCenterPos(BlockPos pos, BlockState state) {
        int px = state.getValue(PART_X);
        int py = state.getValue(PART_Y);
        Direction facing = state.getValue(FACING);
        Direction flat = facing.getClockWise();
        boolean swung = state.getValue(SWUNG);
        
        // Hinge is generally px=0 in static mode.
        // If we "hit" any part of the door, find the hinge position for this layer
        if (swung) {
            // pos is swung position, hinge is pos - facing*px
            BlockPos hinge = pos.relative(facing.getOpposite(), px);
            // Center is hinge + flat + up
            return hinge.relative(flat, 1).above(1 - py);
        } else {
            // pos is static position, center is pos + flat, + up
            return pos.relative(flat, 1 - px).above(1 - py);
        }
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        // Outline and collision both come from computeShape, so what a player can target matches
        // what blocks them.
        return computeShape(state, level, pos);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return computeShape(state, level, pos);
    }

    /**
     * Swung parts keep their slab whatever the animation. Static parts ask the center's block
     * entity and keep the closed slab when it is absent or progress is below 1.0, so collision
     * stays closed until the swing completes.
     */
    private VoxelShape computeShape(BlockState state, BlockGetter level, BlockPos pos) {
        Direction facing = state.getValue(FACING);
        boolean swung = state.getValue(SWUNG);
        if (swung) {
            return getSwungShape(facing);
        }
        BlockPos centerPos = getCenterPos(pos, state);

        BlockEntity be = level.getBlockEntity(centerPos);
        if (be instanceof HexVaultDoorBlockEntity hexDoor) {
            float anim = hexDoor.getRawAnimationProgress();
            boolean fullyOpen = anim >= 1.0f;
            if (fullyOpen) {
                int px = state.getValue(PART_X);
                // The hinge column takes the swung shape.
                if (px == 0) return getSwungShape(facing);
                // Las demás partes se hacen transparentes
                return Shapes.empty();
            }
        }
        return (facing == Direction.NORTH || facing == Direction.SOUTH) ? SHAPE_CLOSED_NS : SHAPE_CLOSED_EW;
    }

    /**
     * Any direction other than south, east or west falls to the north slab.
     */
    private VoxelShape getSwungShape(Direction facing) {
        switch (facing) {
            case SOUTH:
                return SHAPE_SWUNG_SOUTH;
            case EAST:
                return SHAPE_SWUNG_EAST;
            case WEST:
                return SHAPE_SWUNG_WEST;
            case NORTH:
            default:
                return SHAPE_SWUNG_NORTH;
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // All logic runs on the server; the client only reports success.
        if (!level.isClientSide) {
            // Clicks on any part, static or swung, resolve to the center because only it has the
            // block entity; if none is found the click changes nothing but still succeeds.
            BlockPos centerPos = getCenterPos(pos, state);
            BlockEntity be = level.getBlockEntity(centerPos);
            if (be instanceof HexVaultDoorBlockEntity hexDoor) {
                if (hexDoor.isLocked()) {
                    player.sendSystemMessage(Component.translatable("message.intelligentvillagers.vault.locked_msg").withStyle(ChatFormatting.RED));
                    // The locked cue is the closing sound at half volume and low pitch, played at
                    // the clicked cell with no excluded player.
                    level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 0.5f, 0.5f);
                } else {
                    boolean nowOpen = !hexDoor.isOpen();
                    // Only the open flag is flipped here; this method places and removes no
                    // blocks.
                    hexDoor.setOpen(nowOpen);
                    if (nowOpen) {
                        level.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 0.6f);
                    } else {
                        level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.6f);
                    }
                }
            }
        }
        // sidedSuccess gives SUCCESS on the client, which swings the arm, and CONSUME on the
        // server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Callers pass the center and the door's FACING. Swung parts go out along FACING from the
     * hinge column, rows 0..2, one or two blocks deep: center (0,64,0) facing north gives hinge
     * (-1,63,0) and cells from (-1,63,-1) to (-1,65,-2). Occupied, non-replaceable cells are
     * skipped, so a blocked door opens with gaps instead of failing.
     */
    public void restructureOpen(Level level, BlockPos centerPos, Direction facing) {
        Direction flat = facing.getClockWise();
        BlockPos hinge = centerPos.relative(flat, -1).below();
        restructuring = true;
        try {
            for (int px = 1; px <= 2; px++) {
                for (int py = 0; py < 3; py++) {
                    BlockPos hingeAtY = hinge.above(py);
                    BlockPos swungPos = hingeAtY.relative(facing, px);
                    BlockState existing = level.getBlockState(swungPos);
                    if (existing.isAir() || existing.canBeReplaced()) {
                        BlockState swungState = defaultBlockState()
                                .setValue(FACING, facing)
                                .setValue(PART_X, px)
                                .setValue(PART_Y, py)
                                .setValue(SWUNG, true);
                        level.setBlock(swungPos, swungState, Block.UPDATE_ALL);
                    }
                }
            }
        } finally {
            restructuring = false;
        }
    }

    /**
     * Closing only clears swung parts; the static parts stay in place while the door is open.
     */
    public void restructureClose(Level level, BlockPos centerPos, Direction facing) {
        removeSwungBlocks(level, centerPos, facing);
    }

    /**
     * Clears only cells that still hold a swung door part, so blocks that kept a part from being
     * placed, or replaced one since, survive. The flag stops each cleared part's onRemove from
     * tearing down the whole door.
     */
    private void removeSwungBlocks(Level level, BlockPos centerPos, Direction facing) {
        Direction flat  = facing.getClockWise();
        BlockPos hinge  = centerPos.relative(flat, -1).below();
        restructuring = true;
        try {
            for (int px = 1; px <= 2; px++) {
                for (int py = 0; py < 3; py++) {
                    BlockPos hingeAtY = hinge.above(py);
                    BlockPos swungPos = hingeAtY.relative(facing, px);
                    BlockState bs = level.getBlockState(swungPos);
                    if (bs.getBlock() instanceof HexVaultDoorBlock && bs.getValue(SWUNG)) {
                        level.setBlock(swungPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                    }
                }
            }
        } finally {
            restructuring = false;
        }
    }

    /**
     * Accepts any part's position; it reads that cell's state to find the center and returns
     * quietly if the cell is not a door part or the center has no block entity. The sound plays
     * only after a block entity was found, at twice the pitch used when a click opens the door.
     */
    public void unlock(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof HexVaultDoorBlock)) return;
        BlockPos centerPos = getCenterPos(pos, state);
        BlockEntity be = level.getBlockEntity(centerPos);
        if (be instanceof HexVaultDoorBlockEntity hexDoor) {
            hexDoor.unlock();
            level.playSound(null, pos, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.0f, 1.2f);
        }
    }

    /**
     * Mirrors unlock but plays the closing sound at the normal close pitch; the method itself
     * places and removes no blocks.
     */
    public void lock(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof HexVaultDoorBlock)) return;
        BlockPos centerPos = getCenterPos(pos, state);
        BlockEntity be = level.getBlockEntity(centerPos);
        if (be instanceof HexVaultDoorBlockEntity hexDoor) {
            hexDoor.lock();
            level.playSound(null, pos, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.0f, 0.6f);
        }
    }

    // Only the BER (center static block) renders. Other parts invisible.
    @Override
    public RenderShape getRenderShape(BlockState state) {
        return (!state.getValue(SWUNG)
                && state.getValue(PART_X) == 1
                && state.getValue(PART_Y) == 1)
                ? RenderShape.ENTITYBLOCK_ANIMATED
                : RenderShape.INVISIBLE;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the static center gets a block entity; every other part returns null and reaches it
        // through getCenterPos.
        if (!state.getValue(SWUNG)
                && state.getValue(PART_X) == 1
                && state.getValue(PART_Y) == 1) {
            return new HexVaultDoorBlockEntity(pos, state);
        }
        return null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Ticks only the center, and only when the requested type is the registered vault door
        // type, which makes the cast in the lambda hold.
        if (state.getValue(SWUNG) 
                || state.getValue(PART_X) != 1 
                || state.getValue(PART_Y) != 1) return null;
        return type == ModBlockEntities.HEX_VAULT_DOOR.get()
                ? (lvl, pos, st, be) -> HexVaultDoorBlockEntity.tick(lvl, pos, st, (HexVaultDoorBlockEntity) be)
                : null;
    }
}
