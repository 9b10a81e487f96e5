/*
 * A two-tall door whose OPEN property is kept equal on both halves, while only the lower half
 * holds the SwingDoorBlockEntity that swings the leaf. Every opening and closing goes through
 * setOpen, which updates both halves, the entity and the sound, and on opening schedules a block
 * tick. The tick, on the lower half only, closes the door once no living entity stands in the
 * two-block doorway, or checks again after 60 ticks. Subclasses name the door type.
 */
package com.fenravan.iv.world.level.block.doors;

import com.fenravan.iv.world.level.block.DecorationBlock;
import com.fenravan.iv.world.level.block.TallDecorationBlock;
import com.fenravan.iv.world.level.block.entity.SwingDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Two blocks tall door whose leaf swings on a {@link SwingDoorBlockEntity}. Players toggle it;
 * citizens open it with {@link #openDoor}, and it closes by itself once the doorway is clear.
 */
public abstract class AbstractSwingDoorBlock extends TallDecorationBlock implements EntityBlock {
    /**
     * Reuses the vanilla OPEN property, so the state matches vanilla doors by name.
     */
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /** Ticks an opened door waits before it checks whether it may close. */
    private static final int AUTO_CLOSE_TICKS = 60;
    /**
     * The closed leaf is three sixteenths thick, from z 13 to 16.
     */
    private static final VoxelShape CLOSED = Block.box(0, 0, 13, 16, 16, 16);
    /** The open leaf stands along the hinge side, by 2D facing value. */
    private static final VoxelShape[] OPEN_SHAPES = new VoxelShape[4];

    static {
        // Fills one shape per horizontal facing, indexed by get2DDataValue (0 to 3), the same
        // index getShape reads.
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            OPEN_SHAPES[dir.get2DDataValue()] = DecorationBlock.rotate(Block.box(0, 0, 0, 3, 16, 16), dir);
        }
    }

    protected AbstractSwingDoorBlock(BlockBehaviour.Properties properties) {
        super(properties, CLOSED);
        // A new door starts closed.
        registerDefaultState(defaultBlockState().setValue(OPEN, false));
    }

    /** Name of the door type, used to pick the model. */
    public abstract String getDoorTypeName();

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // Must be added here, or the default state above and every setValue on OPEN throw.
        builder.add(OPEN);
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Open picks the leaf shape for the facing; closed defers to the parent, which was built
        // from CLOSED.
        return state.getValue(OPEN)
                ? OPEN_SHAPES[state.getValue(FACING).get2DDataValue()]
                : super.getShape(state, level, pos, context);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The leaf is drawn by the block entity renderer so it can swing.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    /** Opens the door (both halves) and lets it close again on its own. */
    public void openDoor(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Returns early when the block is gone or already open, so repeated calls do not replay
        // the sound or schedule another tick.
        if (!state.is(this) || state.getValue(OPEN)) return;
        // Works from either half because setOpen always starts at the lower position.
        setOpen(level, lowerPos(state, pos), true);
    }

    private void setOpen(Level level, BlockPos lower, boolean open) {
        BlockState state = level.getBlockState(lower);
        // Flag 10 is 2 plus 8: send the change to clients and re-render at once, without notifying
        // neighbours.
        level.setBlock(lower, state.setValue(OPEN, open), 10);
        BlockState upper = level.getBlockState(lower.above());
        // The upper half is changed only if it is still this door.
        if (upper.is(this)) level.setBlock(lower.above(), upper.setValue(OPEN, open), 10);
        // Only the lower half has an entity, so the leaf is animated from there.
        if (level.getBlockEntity(lower) instanceof SwingDoorBlockEntity door) door.setOpen(open);
        // A null player means every nearby player hears it, the one who used the door included.
        level.playSound(null, lower, open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                SoundSource.BLOCKS, 1.0f, 1.0f);
        // The check runs on the lower position, where tick acts; with 60 ticks that is three
        // seconds at 20 ticks a second.
        if (open && !level.isClientSide) level.scheduleTick(lower, this, AUTO_CLOSE_TICKS);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The toggle reads OPEN from the clicked half, which matches the other half because
        // setOpen keeps them equal.
        if (!level.isClientSide) setOpen(level, lowerPos(state, pos), !state.getValue(OPEN));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Ticks on the upper half, or on a door someone already closed, do nothing.
        if (state.getValue(HALF) != DoubleBlockHalf.LOWER || !state.getValue(OPEN)) return;
        // Stays open while someone stands in the doorway.
        if (level.getEntitiesOfClass(LivingEntity.class, new AABB(pos).expandTowards(0, 1, 0)).isEmpty()) {
            setOpen(level, pos, false);
        } else {
            // Someone is in the way, so it checks again 60 ticks later rather than closing on
            // them.
            level.scheduleTick(pos, this, AUTO_CLOSE_TICKS);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // The upper half has no entity; the lower one draws the whole leaf.
        return state.getValue(HALF) == DoubleBlockHalf.LOWER ? new SwingDoorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no side check, so the leaf animation ticks on both client and server.
        return (lvl, pos, st, be) -> {
            if (be instanceof SwingDoorBlockEntity door) SwingDoorBlockEntity.tick(lvl, pos, st, door);
        };
    }
}
