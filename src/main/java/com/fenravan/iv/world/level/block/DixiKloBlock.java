package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.DixiKloBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Portable toilet (Dixi-Klo) set up at the mine. The door faces FACING; a miner stands in front,
 * opens the door and sits inside while OCCUPIED. Players can open and close the door.
 */
public class DixiKloBlock extends DecorationBlock implements EntityBlock {
    public static final BooleanProperty OCCUPIED = BooleanProperty.create("occupied");
    public static final BooleanProperty DOOR_OPEN = BooleanProperty.create("door_open");

    public DixiKloBlock(BlockBehaviour.Properties properties) {
        super(properties, Block.box(0, 0, 0, 16, 16, 16));
        // Builds on the parent's default state so FACING keeps its default. A cabin is placed
        // empty and with the door shut.
        registerDefaultState(defaultBlockState().setValue(OCCUPIED, false).setValue(DOOR_OPEN, false));
    }

    /** Where the occupant sits: the middle of the cabin, moved a little toward its back wall. */
    public static Vec3 getSeatPosition(BlockPos pos, BlockState state) {
        Direction back = state.getValue(FACING).getOpposite();
        // The seat is 0.2 toward the back wall and 0.4 above the floor. Facing north, the back is
        // south, so the seat is at (x+0.5, y+0.4, z+0.7).
        return new Vec3(pos.getX() + 0.5 + back.getStepX() * 0.2, pos.getY() + 0.4, pos.getZ() + 0.5 + back.getStepZ() * 0.2);
    }

    /** The block in front of the door, where a visitor waits. */
    public static BlockPos getFrontStandPosition(BlockPos pos, BlockState state) {
        return pos.relative(state.getValue(FACING));
    }

    /** Opens or closes the door: the state for pathing and the block entity for the swing. */
    public static void setDoorOpen(Level level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        // Returns quietly when the block is gone or replaced, so callers need not check first.
        if (!(state.getBlock() instanceof DixiKloBlock)) return;
        if (state.getValue(DOOR_OPEN) != open) {
            // Flag 3 notifies neighbours and sends the change to clients. The sound, with a null
            // player, reaches everyone nearby and plays only on a real change.
            level.setBlock(pos, state.setValue(DOOR_OPEN, open), 3);
            level.playSound(null, pos, open ? SoundEvents.WOODEN_DOOR_OPEN : SoundEvents.WOODEN_DOOR_CLOSE,
                    SoundSource.BLOCKS, 0.8f, 1.0f);
        }
        // The block entity is told every time, even when the state already matched, so its swing
        // stays in step with the state.
        if (level.getBlockEntity(pos) instanceof DixiKloBlockEntity toilet) toilet.setDoorOpen(open);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // The parent runs first so FACING is defined alongside OCCUPIED and DOOR_OPEN.
        super.createBlockStateDefinition(builder);
        builder.add(OCCUPIED, DOOR_OPEN);
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // The block model is not drawn; the block entity renderer draws the cabin and its door.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // An occupied cabin stays shut.
        if (!level.isClientSide && !state.getValue(OCCUPIED)) setDoorOpen(level, pos, !state.getValue(DOOR_OPEN));
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new DixiKloBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returned on both sides, so the toilet ticks on client and server.
        return (lvl, pos, st, be) -> {
            if (be instanceof DixiKloBlockEntity toilet) DixiKloBlockEntity.tick(lvl, pos, st, toilet);
        };
    }
}
