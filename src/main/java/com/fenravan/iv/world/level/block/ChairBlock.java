/*
 * Defines a chair block whose outline and collision shape is a seat on four legs, with a backrest
 * on the side opposite its facing. On the server, a right-click spawns a SeatEntity at the chair
 * and mounts the player on it, unless a seat entity already occupies the block's space.
 * getSeatHeight, required by Sittable, supplies the height passed to the seat.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.SeatEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A sittable block. Spawns a {@link SeatEntity} that the player rides while sitting.
 * Right-click to sit.
 */
public class ChairBlock extends Block implements Sittable {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /** Seat shapes — cross-section of chair rotated per facing (chair entrance opens toward FACING). */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Base (shared): seat platform + 4 legs
        VoxelShape seat = Block.box(2, 6, 2, 14, 8, 14);
        VoxelShape legFL = Block.box(2, 0, 2, 4, 6, 4);
        VoxelShape legFR = Block.box(12, 0, 2, 14, 6, 4);
        VoxelShape legBL = Block.box(2, 0, 12, 4, 6, 14);
        VoxelShape legBR = Block.box(12, 0, 12, 14, 6, 14);
        // The legs are 2×2 pixels at each corner of the 12×12 seat and reach from the floor up to
        // its underside at y 6.
        VoxelShape legs = Shapes.or(legFL, legFR, legBL, legBR);

        // Backrest on the side opposite FACING
        VoxelShape backN = Block.box(2, 8, 12, 14, 18, 14);
        // Each backrest is 2 pixels thick and runs from the seat top at y 8 to y 18, two pixels
        // above the block, so the shape reaches into the block overhead. For NORTH it lies at z
        // 12–14, on the south side.
        VoxelShape backS = Block.box(2, 8, 2, 14, 18, 4);
        VoxelShape backE = Block.box(2, 8, 2, 4, 18, 14);
        VoxelShape backW = Block.box(12, 8, 2, 14, 18, 14);

        SHAPES.put(Direction.NORTH, Shapes.or(seat, legs, backN));
        SHAPES.put(Direction.SOUTH, Shapes.or(seat, legs, backS));
        SHAPES.put(Direction.EAST, Shapes.or(seat, legs, backE));
        SHAPES.put(Direction.WEST, Shapes.or(seat, legs, backW));
    }

    public ChairBlock(Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // getOrDefault falls back to the north shape, although the static block fills in all four
        // horizontal facings.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets skylight pass straight through this block instead of being blocked by the chair.
        return true;
    }

    @Override
    public double getSeatHeight() {
        // 0.5 matches the top of the seat platform at y 8/16.
        return 0.5;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide) return InteractionResult.SUCCESS;

        // Only allow one rider per chair — check if a SeatEntity already exists at this pos.
        List<SeatEntity> seats = level.getEntitiesOfClass(SeatEntity.class, new AABB(pos));
        if (!seats.isEmpty()) {
            return InteractionResult.PASS;
        }

        SeatEntity seat = new SeatEntity(level, pos, getSeatHeight());
        // The seat is added to the level before the player mounts it, and CONSUME marks the click
        // as handled.
        level.addFreshEntity(seat);
        player.startRiding(seat);
        return InteractionResult.CONSUME;
    }
}
