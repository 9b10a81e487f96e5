/*
 * A four-burner stove top that faces its placer and keeps each burner's on or off flag in its
 * block state. A click on the upper part of the block picks a burner by quadrant and flips its
 * flag. Lit flags drive light level and flame particles. Steam depends instead on the block
 * entity's per-burner cooking state, which the server advances through
 * StoveTopBlockEntity.serverTick.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.StoveTopBlockEntity;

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
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Stove top with four burners.
 * Clicking a quadrant of the top surface toggles the burner there.
 */
public class StoveTopBlock extends Block implements EntityBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** Front-left burner lit. */
    public static final BooleanProperty BURNER_1 = BooleanProperty.create("burner_1");
    /** Front-right burner lit. */
    public static final BooleanProperty BURNER_2 = BooleanProperty.create("burner_2");
    /** Back-left burner lit. */
    public static final BooleanProperty BURNER_3 = BooleanProperty.create("burner_3");
    /** Back-right burner lit. */
    public static final BooleanProperty BURNER_4 = BooleanProperty.create("burner_4");

    /**
     * Filled once in the static block for the four horizontal directions only; getShape falls back
     * to the north shape for any other key.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Cabinet body
        VoxelShape cabinetN = Block.box(0, 2, 2, 16, 14, 16);
        // Each variant mirrors the north cabinet so the 2-pixel recess stays on the facing side,
        // e.g. south spans z 0 to 14 and leaves the gap at z 14 to 16.
        VoxelShape cabinetS = Block.box(0, 2, 0, 16, 14, 14);
        VoxelShape cabinetE = Block.box(0, 2, 0, 14, 14, 16);
        VoxelShape cabinetW = Block.box(2, 2, 0, 16, 14, 16);

        // Kick plate
        VoxelShape kickplateN = Block.box(0, 0, 4, 16, 2, 16);
        // The kick plate is recessed 4 pixels on the same side, deeper than the cabinet's 2, which
        // leaves a toe space under the front.
        VoxelShape kickplateS = Block.box(0, 0, 0, 16, 2, 12);
        VoxelShape kickplateE = Block.box(0, 0, 0, 12, 2, 16);
        VoxelShape kickplateW = Block.box(4, 0, 0, 16, 2, 16);

        // Cooktop surface
        VoxelShape top = Block.box(0, 14, 0, 16, 16, 16);

        // Each facing shape is the union of its cabinet and kick plate plus the shared top slab.
        SHAPES.put(Direction.NORTH, Shapes.or(cabinetN, kickplateN, top));
        SHAPES.put(Direction.SOUTH, Shapes.or(cabinetS, kickplateS, top));
        SHAPES.put(Direction.EAST,  Shapes.or(cabinetE, kickplateE, top));
        SHAPES.put(Direction.WEST,  Shapes.or(cabinetW, kickplateW, top));
    }

    public StoveTopBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A new stove faces north with every burner off until placement or clicks change it.
        this.registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(BURNER_1, false)
                .setValue(BURNER_2, false)
                .setValue(BURNER_3, false)
                .setValue(BURNER_4, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, BURNER_1, BURNER_2, BURNER_3, BURNER_4);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Facing is the opposite of the placer's look direction, so the front points back at them;
        // a player looking east gets a west-facing stove.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // FACING only holds horizontal values, so the north fallback guards against a missing map
        // entry rather than a normal case.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                             Player player, BlockHitResult hit) {
        // The top of the stove surface is at y = 1.0 in local coordinates.
        // Only treat clicks on the top face as burner interactions.
        double localX = hit.getLocation().x - pos.getX();
        double localZ = hit.getLocation().z - pos.getZ();
        double localY = hit.getLocation().y - pos.getY();

        // Any hit at 0.9 or higher counts as a top-face click, including side hits in the top
        // tenth; lower hits return PASS so other interaction handling can run.
        if (localY < 0.9) return InteractionResult.PASS; // side face click — pass through

        // Four burner zones based on quadrant (center = x=0.5, z=0.5):
        //   BURNER_1 = front-left      (x < 0.5, z < 0.5)
        //   BURNER_2 = front-right     (x >= 0.5, z < 0.5)
        //   BURNER_3 = back-left       (x < 0.5, z >= 0.5)
        //   BURNER_4 = back-right      (x >= 0.5, z >= 0.5)
        boolean left  = localX < 0.5;
        // Quadrants use world x and z, not FACING, so "front" always means the lower-z half; a hit
        // at x 0.8, z 0.2 gives left false, front true and selects BURNER_2.
        boolean front = localZ < 0.5;
        BooleanProperty burner = left
                ? (front ? BURNER_1 : BURNER_3)
                : (front ? BURNER_2 : BURNER_4);

        // Only the chosen burner flips; UPDATE_ALL notifies neighbours and sends the new state to
        // clients, which also refreshes light since getLightEmission reads these flags.
        boolean newState = !state.getValue(burner);
        level.setBlock(pos, state.setValue(burner, newState), Block.UPDATE_ALL);
        // The sound follows the new state: ignition when lighting, extinguish when turning off.
        level.playSound(player, pos, newState ? SoundEvents.FLINTANDSTEEL_USE : SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.5F, 1.0F);
        // Returns SUCCESS on the client and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * Runs on the client each display tick; every lit burner has a 1-in-3 chance per call to spawn
     * flames at its quadrant centre.
     */
    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // Four burner positions in local (block) coordinates
        if (state.getValue(BURNER_1) && random.nextInt(3) == 0)
            spawnBurnerParticles(level, pos, 0.25, 0.25, random);
        if (state.getValue(BURNER_2) && random.nextInt(3) == 0)
            spawnBurnerParticles(level, pos, 0.75, 0.25, random);
        if (state.getValue(BURNER_3) && random.nextInt(3) == 0)
            spawnBurnerParticles(level, pos, 0.25, 0.75, random);
        if (state.getValue(BURNER_4) && random.nextInt(3) == 0)
            spawnBurnerParticles(level, pos, 0.75, 0.75, random);

        // Steam from cooking items on each spot
        if (level.getBlockEntity(pos) instanceof StoveTopBlockEntity stove) {
            // Index i maps to the same layout as BURNER_1 to BURNER_4: 0 is (0.25, 0.25), 1 is
            // (0.75, 0.25), 2 is (0.25, 0.75), 3 is (0.75, 0.75).
            for (int i = 0; i < 4; i++) {
                StoveTopBlockEntity.BurnerState b = stove.getBurnerState(i);
                // Steam depends on the block entity's cooking state, not the burner flag, so a
                // finished item on an unlit burner still steams.
                if (b.isCooking() || b.isDone()) {
                    double bx = (i % 2 == 0) ? 0.25 : 0.75;  // even index = left, odd = right
                    double bz = (i < 2) ? 0.25 : 0.75;       // first two = front, last two = back
                    // Each steaming spot has a 1-in-2 chance per call, rising from half a block
                    // above the top with up to 0.075 jitter on x and z.
                    if (random.nextInt(2) == 0)
                        level.addParticle(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                                pos.getX() + bx + (random.nextDouble() - 0.5) * 0.15,
                                pos.getY() + 1.5,
                                pos.getZ() + bz + (random.nextDouble() - 0.5) * 0.15,
                                0, 0.04, 0);
                }
            }
        }
    }

    /**
     * Jitters the flame up to 0.1 either way around the burner centre at the top surface, with a
     * 1-in-4 chance of smoke 0.1 higher.
     */
    private void spawnBurnerParticles(Level level, BlockPos pos, double xOffset, double zOffset, RandomSource random) {
        double x = pos.getX() + xOffset + (random.nextDouble() - 0.5) * 0.2;
        double y = pos.getY() + 1.0;
        double z = pos.getZ() + zOffset + (random.nextDouble() - 0.5) * 0.2;
        level.addParticle(ParticleTypes.FLAME, x, y, z, 0.0, 0.02, 0.0);
        if (random.nextInt(4) == 0)
            level.addParticle(ParticleTypes.SMOKE, x, y + 0.1, z, 0.0, 0.03, 0.0);
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // Light is 3 per lit burner: 0, 3, 6, 9 or 12 for zero to four burners, staying inside the
        // 0 to 15 light range.
        int lit = 0;
        if (state.getValue(BURNER_1)) lit++;
        if (state.getValue(BURNER_2)) lit++;
        if (state.getValue(BURNER_3)) lit++;
        if (state.getValue(BURNER_4)) lit++;
        return lit * 3;
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Sky light passes straight down through the stove.
        return true;
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each stove gets its own block entity, which holds the per-burner cooking state read in
        // animateTick.
        return new StoveTopBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state,
                                                                    BlockEntityType<T> type) {
        // Only the server ticks; the client gets no ticker, and the instanceof check narrows the
        // generic block entity before delegating.
        return level.isClientSide ? null :
                (lvl, pos, st, be) -> {
                    if (be instanceof StoveTopBlockEntity stove)
                        StoveTopBlockEntity.serverTick(lvl, pos, st, stove);
                };
    }

    @Override
    public RenderShape getRenderShape(BlockState state) {
        // Draws the stove with its block model.
        return RenderShape.MODEL;
    }
}
