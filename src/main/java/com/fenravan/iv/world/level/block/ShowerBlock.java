/*
 * Shower block whose state holds a facing and a RUNNING flag. Right-clicking flips the flag, and
 * while it is set the client-side animateTick sprays falling-water particles under the head and
 * now and then a splash one block down. The outline covers the pipe, a handle and a shared head
 * box that reaches 32 px into the block above, while collision is only the pipe. Shapes are
 * precomputed per facing, and no ticker is supplied, so this class never ticks the block entity.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.ShowerBlockEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Wall-mounted shower, two blocks tall: pipe, shower head and handle.
 *
 * Right-click toggles RUNNING. While running, water drips from the head.
 */
public class ShowerBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");

    // Pipe runs y=0 (origin) to y=32 (2 blocks). Shower head at the top.
    // Face = -Z.
    private static final VoxelShape PIPE = Block.box(6, 0, 12, 10, 32, 16);
    /**
     * HEAD is centred in x and z and is the same for every facing; only the pipe and the handle
     * move with FACING.
     */
    private static final VoxelShape HEAD = Block.box(4, 28, 4, 12, 32, 12);
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    /**
     * Each collision entry holds only the pipe, so the head and the handle never block movement.
     */
    private static final Map<Direction, VoxelShape> COLLISION_SHAPES = new EnumMap<>(Direction.class);

    static {
        var shNorth = PIPE;
        // The handle spans y 10..14. For NORTH the pipe starts at z=12 and the handle spans z
        // 9..13, so they overlap by 1 px.
        var hdNorth = Block.box(6, 10, 9, 10, 14, 13);
        SHAPES.put(Direction.NORTH, Shapes.or(shNorth, HEAD, hdNorth));
        // Collision is just the pipe
        COLLISION_SHAPES.put(Direction.NORTH, shNorth);

        // The other facings move the pipe to a different wall: SOUTH puts it against z=0, EAST
        // against x=0 and WEST against x=16, and each handle overlaps its pipe by 1 px.
        var shSouth = Block.box(6, 0, 0, 10, 32, 4);
        var hdSouth = Block.box(6, 10, 3, 10, 14, 7);
        SHAPES.put(Direction.SOUTH, Shapes.or(shSouth, HEAD, hdSouth));
        COLLISION_SHAPES.put(Direction.SOUTH, shSouth);

        var shEast = Block.box(0, 0, 6, 4, 32, 10);
        var hdEast = Block.box(3, 10, 6, 7, 14, 10);
        SHAPES.put(Direction.EAST, Shapes.or(shEast, HEAD, hdEast));
        COLLISION_SHAPES.put(Direction.EAST, shEast);

        var shWest = Block.box(12, 0, 6, 16, 32, 10);
        var hdWest = Block.box(9, 10, 6, 13, 14, 10);
        SHAPES.put(Direction.WEST, Shapes.or(shWest, HEAD, hdWest));
        COLLISION_SHAPES.put(Direction.WEST, shWest);
    }

    public ShowerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(RUNNING, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RUNNING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Looking north gives FACING SOUTH, whose pipe lies on the -Z side, the far side from the
        // player.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The fallback PIPE is the same box as the NORTH collision shape.
        return COLLISION_SHAPES.getOrDefault(state.getValue(FACING), PIPE);
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        var running = state.getValue(RUNNING);
        // Every click toggles the flag. The water sound plays only when the shower turns on, and
        // turning it off is silent.
        level.setBlock(pos, state.setValue(RUNNING, !running), 3);
        if (!running) level.playSound(player, pos, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.5f, 1.0f);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // animateTick runs only on the client and at random intervals, so nothing here changes
        // game state; a shower that is off shows nothing.
        if (!state.getValue(RUNNING)) return;
        var facing = state.getValue(FACING);
        var headX = pos.getX() + 0.5;
        var headY = pos.getY() + 1.375; // drops start just below the shower head
        var headZ = pos.getZ() + 0.5;
        double dx = 0, dz = 0;
        // The arm holds the head 0.1 from the centre toward the wall pipe, so the drops are moved
        // there: for NORTH, whose pipe is on the +Z side, dz is +0.1.
        switch (facing) {
            case NORTH -> dz = 0.1;
            case SOUTH -> dz = -0.1;
            case EAST -> dx = -0.1;
            case WEST -> dx = 0.1;
        }
        for (var i = 0; i < 6; i++) {
            // Each of the 6 drops is spread by up to 0.25 around the shifted head in x and z. With
            // pos y=64, headY is 65.375 and drops appear between 64.075 and 65.375.
            var px = headX + dx + (random.nextDouble() - 0.5) * 0.5;
            var pz = headZ + dz + (random.nextDouble() - 0.5) * 0.5;
            var py = headY - random.nextDouble() * 1.3; // spread drops up to 1.3 blocks below
            level.addParticle(ParticleTypes.FALLING_WATER, px, py, pz, 0.0, -0.04, 0.0);
        }
        // Occasional splash near the floor
        if (random.nextInt(3) == 0) {
            // The splash spreads by up to 0.3, and its height pos.getY() - 0.9 lies 0.1 above the
            // bottom of the block below the shower, e.g. 63.1 for pos y=64.
            var sx = headX + dx + (random.nextDouble() - 0.5) * 0.6;
            var sz = headZ + dz + (random.nextDouble() - 0.5) * 0.6;
            level.addParticle(ParticleTypes.SPLASH, sx, pos.getY() - 0.9, sz, 0.0, 0.05, 0.0);
        }
    }

    /** Lets skylight pass through. */
    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShowerBlockEntity(pos, state);
    }
}
