package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.SinkBlockEntity;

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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Sink block with a faucet.
 * Activate the faucet to start water flow, which fills the basin over time.
 * Click the basin to drain it.
 */
public class SinkBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");
    /**
     * Water level runs 0 to 3. Each scheduled tick raises it one step, and draining sets it back
     * to 0.
     */
    public static final IntegerProperty WATER_LEVEL = IntegerProperty.create("water_level", 0, 3);

    // Basin part of the shape (bottom center)
    private static final VoxelShape BASIN = Block.box(2, 8, 2, 14, 12, 14);

    // Pedestal part (leg going down)
    private static final VoxelShape PEDESTAL = Block.box(5, 0, 5, 11, 8, 11);

    // Full shape per facing, including the faucet
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // North-facing shape (faucet on north side)
        VoxelShape faucetBaseN = Block.box(6, 12, 12, 10, 14, 15);
        // The other facings reuse these north boxes, reflected or rotated. For south, z becomes 16
        // - z, so a base at z 12..15 becomes 1..4 and a spout at 8..13 becomes 3..8.
        VoxelShape faucetSpoutN = Block.box(7, 14, 8, 9, 16, 13);
        SHAPES.put(Direction.NORTH, Shapes.or(BASIN, PEDESTAL, faucetBaseN, faucetSpoutN));

        // South-facing
        VoxelShape faucetBaseS = Block.box(6, 12, 1, 10, 14, 4);
        VoxelShape faucetSpoutS = Block.box(7, 14, 3, 9, 16, 8);
        SHAPES.put(Direction.SOUTH, Shapes.or(BASIN, PEDESTAL, faucetBaseS, faucetSpoutS));

        // East-facing
        VoxelShape faucetBaseE = Block.box(1, 12, 6, 4, 14, 10);
        VoxelShape faucetSpoutE = Block.box(3, 14, 7, 8, 16, 9);
        SHAPES.put(Direction.EAST, Shapes.or(BASIN, PEDESTAL, faucetBaseE, faucetSpoutE));

        // West-facing
        VoxelShape faucetBaseW = Block.box(12, 12, 6, 15, 14, 10);
        VoxelShape faucetSpoutW = Block.box(8, 14, 7, 13, 16, 9);
        SHAPES.put(Direction.WEST, Shapes.or(BASIN, PEDESTAL, faucetBaseW, faucetSpoutW));
    }

    public SinkBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(RUNNING, false)
                .setValue(WATER_LEVEL, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, RUNNING, WATER_LEVEL);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING only holds horizontal values, so the north fallback is just a guard for a
        // direction missing from SHAPES.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                             BlockHitResult hit) {
        // Hit position relative to the block
        double hitY = hit.getLocation().y - pos.getY();
        double hitX = hit.getLocation().x - pos.getX();
        double hitZ = hit.getLocation().z - pos.getZ();

        // The faucet sits above the basin at the back, opposite the side the block faces
        Direction facing = state.getValue(FACING);
        // The faucet zone is above 0.75 of the block height and within the outer 0.3 on the back
        // side. This matches the faucet boxes, which sit at the high end of the axis for north and
        // west.
        boolean hitFaucet = hitY > 0.75 && switch (facing) {
            case NORTH -> hitZ > 0.7;
            case SOUTH -> hitZ < 0.3;
            case EAST  -> hitX < 0.3;
            case WEST  -> hitX > 0.7;
            default    -> false;
        };

        if (hitFaucet) {
            boolean running = state.getValue(RUNNING);
            // Flag 3 updates neighbours and syncs clients, so animateTick on clients sees the new
            // RUNNING value.
            level.setBlock(pos, state.setValue(RUNNING, !running), 3); // UPDATE_ALL: sync clients
            if (!running) {
                level.playSound(player, pos, SoundEvents.WATER_AMBIENT, SoundSource.BLOCKS, 0.5F, 1.2F);
                // The first fill happens 20 ticks after the faucet is turned on, and tick() then
                // repeats every 40. Levels 1, 2 and 3 arrive at 20, 60 and 100 ticks.
                level.scheduleTick(pos, this, 20);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        } else if (hitY <= 0.75 && hitY > 0.5) {
            // Basin area: drain the water and stop the faucet
            int waterLevel = state.getValue(WATER_LEVEL);
            // Clicks between 0.5 and 0.75 high, including the basin top at exactly 0.75, hit the
            // basin. With an empty basin nothing changes, so a running
            // faucet keeps running, yet the click still counts as success.
            if (waterLevel > 0) {
                level.setBlock(pos, state.setValue(WATER_LEVEL, 0).setValue(RUNNING, false), 3);
                level.playSound(player, pos, SoundEvents.BUCKET_EMPTY, SoundSource.BLOCKS, 0.5F, 1.0F);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        return InteractionResult.PASS;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Once RUNNING is false, no new tick is scheduled, so the fill loop stops and the current
        // level stays.
        if (state.getValue(RUNNING)) {
            int currentLevel = state.getValue(WATER_LEVEL);
            // At level 3 the faucet keeps running and keeps rescheduling, but the level does not
            // rise further.
            if (currentLevel < 3) {
                level.setBlock(pos, state.setValue(WATER_LEVEL, currentLevel + 1), 3);
            }
            // Continue running
            level.scheduleTick(pos, this, 40);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(RUNNING)) {
            Direction facing = state.getValue(FACING);
            double faucetX = pos.getX() + 0.5;
            double faucetY = pos.getY() + 0.9;
            double faucetZ = pos.getZ() + 0.5;

            // Adjust position based on facing
            switch (facing) {
                // The drip point shifts 0.15 from the centre along the facing axis. The other axis
                // stays at 0.5.
                case NORTH -> faucetZ = pos.getZ() + 0.35;
                case SOUTH -> faucetZ = pos.getZ() + 0.65;
                case EAST -> faucetX = pos.getX() + 0.65;
                case WEST -> faucetX = pos.getX() + 0.35;
            }

            // Falling water from faucet
            for (int i = 0; i < 3; i++) {
                double dropY = faucetY - random.nextDouble() * 0.35;
                level.addParticle(ParticleTypes.FALLING_WATER,
                        faucetX, dropY, faucetZ,
                        0.0, -0.04, 0.0);
            }

            // Splash in basin
            double basinX = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.5;
            double basinY = pos.getY() + 0.55;
            double basinZ = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.5;

            if (random.nextInt(2) == 0) {
                level.addParticle(ParticleTypes.SPLASH,
                        basinX, basinY, basinZ,
                        0.0, 0.02, 0.0);
            }

            // Water surface bubbles
            int waterLevel = state.getValue(WATER_LEVEL);
            if (waterLevel > 0) {
                // The surface rises 0.05 per level, so level 3 puts bubbles at y + 0.65.
                double waterY = pos.getY() + 0.5 + waterLevel * 0.05;
                if (random.nextInt(4) == 0) {
                    level.addParticle(ParticleTypes.BUBBLE,
                            pos.getX() + 0.3 + random.nextDouble() * 0.4,
                            waterY,
                            pos.getZ() + 0.3 + random.nextDouble() * 0.4,
                            0.0, 0.01, 0.0);
                }
            }
        }
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Light from the sky passes through, so the block does not darken the space below it.
        return true;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SinkBlockEntity(pos, state);
    }
}
