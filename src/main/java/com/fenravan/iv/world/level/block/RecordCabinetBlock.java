/*
 * Furniture block for storing music discs, with a facing and an open flag that together decide its
 * outline and what a click does. When placed, its front turns toward the player. On a plain
 * right-click, a closed cabinet opens its doors and an open one shows the block entity's menu;
 * sneaking or left-clicking closes it. While it is open, right-clicking with a jukebox-playable
 * item gives a copy of the stack to the block entity and removes one item from the hand. Shapes
 * are built once per facing, and only the server side gets a ticker, which calls the block
 * entity's static tick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.RecordCabinetBlockEntity;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class RecordCabinetBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN;

    /**
     * Precomputed for each horizontal facing. Lookups fall back to the NORTH entry, although
     * FACING only ever takes horizontal values.
     */
    private static final Map<Direction, VoxelShape> SHAPES_CLOSED = new EnumMap<>(Direction.class);
    private static final Map<Direction, VoxelShape> SHAPES_OPEN = new EnumMap<>(Direction.class);

    static {
        // FACING = furniture front. Body offset toward back.
        // NORTH: front is -Z, body z∈[2,15], top z∈[1.5,15.5]
        // SOUTH: front is +Z, body z∈[1,14], top z∈[0.5,14.5]
        // EAST:  front is +X, body x∈[1,14], top x∈[0.5,14.5]
        // WEST:  front is -X, body x∈[2,15], top x∈[1.5,15.5]
        var bodyN = Block.box(1, 0, 2, 15, 13, 15);
        var topN = Block.box(0.5, 13, 1.5, 15.5, 14, 15.5);
        var bodyS = Block.box(1, 0, 1, 15, 13, 14);
        var topS = Block.box(0.5, 13, 0.5, 15.5, 14, 14.5);
        var bodyE = Block.box(1, 0, 1, 14, 13, 15);
        var topE = Block.box(0.5, 13, 0.5, 14.5, 14, 15.5);
        var bodyW = Block.box(2, 0, 1, 15, 13, 15);
        var topW = Block.box(1.5, 13, 0.5, 15.5, 14, 15.5);

        // Each closed shape is the body plus a top slab from y 13 to 14 that overhangs the body by
        // half a pixel on every side, e.g. NORTH body x 1..15 and top x 0.5..15.5.
        SHAPES_CLOSED.put(Direction.NORTH, Shapes.or(bodyN, topN));
        SHAPES_CLOSED.put(Direction.SOUTH, Shapes.or(bodyS, topS));
        SHAPES_CLOSED.put(Direction.EAST, Shapes.or(bodyE, topE));
        SHAPES_CLOSED.put(Direction.WEST, Shapes.or(bodyW, topW));

        // Open door panels lie flat along the front plane, reaching 8px past the side edges.
        // NORTH: left door at x∈[-6,2], right door at x∈[14,22], front at z=2.
        var openDoorLN = Block.box(-6, 0, 1, 2, 13, 2);
        // Each door is 8 px wide and 1 px thick and sits right in front of the body's front face;
        // for SOUTH the body ends at z=14, so the doors fill z 14..15. Only the outline uses these
        // boxes, so the parts outside the block's cube never collide.
        var openDoorRN = Block.box(14, 0, 1, 22, 13, 2);
        var openDoorLS = Block.box(-6, 0, 14, 2, 13, 15);
        var openDoorRS = Block.box(14, 0, 14, 22, 13, 15);
        var openDoorLE = Block.box(14, 0, -6, 15, 13, 2);
        var openDoorRE = Block.box(14, 0, 14, 15, 13, 22);
        var openDoorLW = Block.box(1, 0, -6, 2, 13, 2);
        var openDoorRW = Block.box(1, 0, 14, 2, 13, 22);

        SHAPES_OPEN.put(Direction.NORTH, Shapes.or(bodyN, topN, openDoorLN, openDoorRN));
        SHAPES_OPEN.put(Direction.SOUTH, Shapes.or(bodyS, topS, openDoorLS, openDoorRS));
        SHAPES_OPEN.put(Direction.EAST, Shapes.or(bodyE, topE, openDoorLE, openDoorRE));
        SHAPES_OPEN.put(Direction.WEST, Shapes.or(bodyW, topW, openDoorLW, openDoorRW));
    }

    public RecordCabinetBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(OPEN, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, OPEN);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the opposite of the placer's horizontal look direction: a player looking north gets
        // FACING SOUTH, so the +Z front faces back at them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    // Visual shape — includes open doors protruding past the sides
    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        var facing = state.getValue(FACING);
        var open = state.getValue(OPEN);
        // The OPEN flag picks the table, so the outline widens by 6 px past the block on both
        // sides only while the doors are open.
        return open
                ? SHAPES_OPEN.getOrDefault(facing, SHAPES_OPEN.get(Direction.NORTH))
                : SHAPES_CLOSED.getOrDefault(facing, SHAPES_CLOSED.get(Direction.NORTH));
    }

    // Collision — always just the closed body. Open doors are visual only and never block
    // the player.
    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        var facing = state.getValue(FACING);
        return SHAPES_CLOSED.getOrDefault(facing, SHAPES_CLOSED.get(Direction.NORTH));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The order of checks matters. Sneaking is tested first so a sneaking click never opens
        // the cabinet, then a closed cabinet only opens, and only one that is already open shows
        // the menu.
        var open = state.getValue(OPEN);
        if (player.isShiftKeyDown()) {
            // Shift+empty-click closes
            level.setBlock(pos, state.setValue(OPEN, false), 3);
            // The state is written even when the cabinet is already closed, but the close sound
            // only plays if the doors were open.
            if (open) level.playSound(player, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.5f, 1.0f);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        if (!open) {
            // Flag 3 updates neighbours and sends the change to clients. The player passed to
            // playSound is left out of the server's broadcast because their own client plays the
            // sound.
            level.setBlock(pos, state.setValue(OPEN, true), 3);
            level.playSound(player, pos, SoundEvents.BARREL_OPEN, SoundSource.BLOCKS, 0.5f, 1.0f);
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // The menu is opened only on the server; the client just reports success so the hand
        // swings.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RecordCabinetBlockEntity cabinet) {
            player.openMenu(cabinet, pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Sneaking falls through to the default interaction, which closes the cabinet.
        if (player.isShiftKeyDown()) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // Passing on lets the empty-hand logic in useWithoutItem run, so a closed cabinet opens
        // and a non-disc item brings up the menu.
        if (!state.getValue(OPEN) || !stack.has(DataComponents.JUKEBOX_PLAYABLE)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof RecordCabinetBlockEntity cabinet) {
            // The block entity receives a full copy of the held stack, so its count may be above
            // one; only a single item leaves the hand, and only after a successful insert.
            if (cabinet.insertDisc(stack.copy())) {
                stack.shrink(1);
                level.playSound(player, pos, SoundEvents.BOOK_PUT, SoundSource.BLOCKS, 0.6f, 1.0f);
                return ItemInteractionResult.sidedSuccess(level.isClientSide);
            }
        }
        // Success is returned even when the insert fails and on the client, so a disc held against
        // an open cabinet never falls through to the menu.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void attack(BlockState state, Level level, BlockPos pos, Player player) {
        // Left-clicking an open cabinet closes its doors.
        if (state.getValue(OPEN)) {
            // Only the OPEN flag changes here; left-clicking a closed cabinet does nothing in this
            // method.
            level.setBlock(pos, state.setValue(OPEN, false), 3);
            level.playSound(player, pos, SoundEvents.BARREL_CLOSE, SoundSource.BLOCKS, 0.5f, 1.0f);
        }
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RecordCabinetBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null on the client means the block entity is only ticked on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            // The instanceof test takes the place of checking the requested type, so a block
            // entity of any other class at this position is skipped.
            if (be instanceof RecordCabinetBlockEntity cabinet) {
                RecordCabinetBlockEntity.serverTick(lvl, pos, st, cabinet);
            }
        };
    }
}
