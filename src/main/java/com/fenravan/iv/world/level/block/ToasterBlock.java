/*
 * Toaster block that holds up to two loaves, toasts them through scheduled ticks and then drops
 * toast items. Using it with bread adds a loaf, and using it otherwise starts toasting. tick then
 * advances TOAST_PROGRESS every 40 game ticks until the toast pops out. animateTick reads the same
 * state to draw smoke and flame on the client.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.ModItems;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class ToasterBlock extends Block {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /**
     * BREAD_COUNT runs from 0 to 2 loaves, and TOAST_PROGRESS from 0 to 3 while TOASTING is true.
     */
    public static final IntegerProperty BREAD_COUNT = IntegerProperty.create("bread_count", 0, 2);
    public static final BooleanProperty TOASTING = BooleanProperty.create("toasting");
    public static final IntegerProperty TOAST_PROGRESS = IntegerProperty.create("toast_progress", 0, 3);

    /**
     * The outline for each facing is built once in the static block, measured in sixteenths of a
     * block. North and south share a 10×8 body footprint, east and west use the rotated 8×10 one,
     * and the lever box moves to a different side for each facing.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        VoxelShape bodyNS = Block.box(3, 0, 4, 13, 8, 12);
        VoxelShape bodyEW = Block.box(4, 0, 3, 12, 8, 13);
        VoxelShape slotsNS = Block.box(4, 8, 5, 12, 9, 11);
        VoxelShape slotsEW = Block.box(5, 8, 4, 11, 9, 12);
        VoxelShape leverN = Block.box(12, 2, 6, 14, 5, 10);
        VoxelShape leverS = Block.box(2, 2, 6, 4, 5, 10);
        VoxelShape leverE = Block.box(6, 2, 12, 10, 5, 14);
        VoxelShape leverW = Block.box(6, 2, 2, 10, 5, 4);

        SHAPES.put(Direction.NORTH, Shapes.or(bodyNS, slotsNS, leverN));
        SHAPES.put(Direction.SOUTH, Shapes.or(bodyNS, slotsNS, leverS));
        SHAPES.put(Direction.EAST, Shapes.or(bodyEW, slotsEW, leverE));
        SHAPES.put(Direction.WEST, Shapes.or(bodyEW, slotsEW, leverW));
    }

    public ToasterBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(BREAD_COUNT, 0)
                .setValue(TOASTING, false)
                .setValue(TOAST_PROGRESS, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BREAD_COUNT, TOASTING, TOAST_PROGRESS);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The toaster faces back toward the player who places it.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any facing missing from SHAPES falls back to the north outline.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        int breadCount = state.getValue(BREAD_COUNT);
        boolean isToasting = state.getValue(TOASTING);

        // While toasting, all input is ignored, so bread cannot be added and a cycle cannot be
        // restarted partway.
        if (isToasting) return InteractionResult.PASS;

        ItemStack heldItem = player.getMainHandItem();

        // Bread in the main hand adds one loaf, up to two, and creative players keep their bread.
        // With two loaves, holding bread falls through and starts toasting instead.
        if (heldItem.is(Items.BREAD) && breadCount < 2) {
            if (!level.isClientSide) {
                level.setBlock(pos, state.setValue(BREAD_COUNT, breadCount + 1), Block.UPDATE_ALL);
                if (!player.isCreative()) heldItem.shrink(1);
                level.playSound(null, pos, SoundEvents.WOOL_PLACE, SoundSource.BLOCKS, 0.5f, 1.2f);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Any other use with at least one loaf starts a cycle at progress 0 and schedules the
        // first tick 40 game ticks later. State changes only on the server, while both sides
        // report success.
        if (breadCount > 0 && !isToasting) {
            if (!level.isClientSide) {
                level.setBlock(pos, state.setValue(TOASTING, true).setValue(TOAST_PROGRESS, 0), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS, 0.5f, 0.8f);
                level.scheduleTick(pos, this, 40);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        return InteractionResult.PASS;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // A tick that arrives while not toasting is ignored.
        if (!state.getValue(TOASTING)) return;

        int progress = state.getValue(TOAST_PROGRESS);
        int breadCount = state.getValue(BREAD_COUNT);

        // Each tick below 3 adds one step and reschedules. Starting from 0, it takes four ticks,
        // 160 game ticks in all, to reach the else branch.
        if (progress < 3) {
            level.setBlock(pos, state.setValue(TOAST_PROGRESS, progress + 1), Block.UPDATE_ALL);
            level.scheduleTick(pos, this, 40);
        } else {
            // The block is reset to empty before the items spawn. breadCount was read from the old
            // state, so two loaves still give two toast items.
            level.setBlock(pos, state.setValue(TOASTING, false).setValue(TOAST_PROGRESS, 0).setValue(BREAD_COUNT, 0), Block.UPDATE_ALL);
            level.playSound(null, pos, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.BLOCKS, 0.8f, 1.5f);

            for (int i = 0; i < breadCount; i++) {
                ItemStack toast = new ItemStack(ModItems.TOAST.get());
                // Each drop lands within 0.15 of the block centre, 0.8 up, and gets a small upward
                // push.
                double offsetX = 0.5 + (random.nextDouble() - 0.5) * 0.3;
                double offsetZ = 0.5 + (random.nextDouble() - 0.5) * 0.3;
                ItemEntity entity = new ItemEntity(level,
                    pos.getX() + offsetX, pos.getY() + 0.8, pos.getZ() + offsetZ, toast);
                entity.setDeltaMovement(0, 0.2, 0);
                level.addFreshEntity(entity);
            }
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(TOASTING)) {
            int progress = state.getValue(TOAST_PROGRESS);

            // Smoke chance rises with progress: 1 in 3 at 0, 1 in 2 at 1, and every call at 2 or
            // 3.
            if (random.nextInt(3 - Math.min(progress, 2)) == 0) {
                double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
                double y = pos.getY() + 0.6;
                double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
                level.addParticle(ParticleTypes.SMOKE, x, y, z, 0, 0.03, 0);
            }

            // From progress 2 onward, half of calls also add a flame.
            if (progress >= 2 && random.nextInt(2) == 0) {
                double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.2;
                double y = pos.getY() + 0.5;
                double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.2;
                level.addParticle(ParticleTypes.FLAME, x, y, z, 0, 0.01, 0);
            }
        }
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) { return true; }
}
