/*
 * Implements a kitchen sink block whose state combines a horizontal facing, a running-faucet flag
 * and a basin water level from 0 to 3. Clicking the raised faucet part of the model toggles
 * RUNNING. Switching it on plays a sound and schedules a block tick 20 game ticks later. Each
 * tick, while RUNNING is still true, raises the water level by one up to 3 and schedules the next
 * tick, so the chain ends at the first tick after the faucet is turned off. While running,
 * animateTick draws drip and splash particles at the faucet, and the outline shape is chosen per
 * facing.
 */
package com.fenravan.iv.world.level.block;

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
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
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
 * Kuechenspuele.
 * 
 * WICHTIG: Dieser Block ist ein EIGENER Block, NICHT Cauldron-basiert!
 * 
 * Funktionen:
 * - Wasserhahn per Klick umschaltbar
 * - Laeuft Wasser (visuell)
 * - Becken fuellt sich bei laufendem Wasser (Stufe 0 bis 3)
 */
public class KitchenSinkBlock extends Block
{
    /**
     * Reuses the vanilla horizontal facing property, so only NORTH, SOUTH, EAST and WEST occur,
     * which is what the shape map and the faucet switches rely on.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public static final BooleanProperty RUNNING = BooleanProperty.create("running");
    /**
     * The range 0 to 3 is the cap that tick enforces before incrementing.
     */
    public static final IntegerProperty WATER_LEVEL = IntegerProperty.create("water_level", 0, 3);

    /**
     * Built once in the static block, with one precomputed shape per horizontal facing.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Unterschrank
        VoxelShape cabinetN = Block.box(0, 2, 2, 16, 14, 16);
        // Each cabinet leaves a 2-pixel recess on the facing side; for example, NORTH spans z 2 to
        // 16, leaving z 0 to 2 open.
        VoxelShape cabinetS = Block.box(0, 2, 0, 16, 14, 14);
        VoxelShape cabinetE = Block.box(0, 2, 0, 14, 14, 16);
        VoxelShape cabinetW = Block.box(2, 2, 0, 16, 14, 16);

        // Sockel
        VoxelShape kickplateN = Block.box(0, 0, 4, 16, 2, 16);
        // The kickplate is recessed 4 pixels on the same side, so it sits further back than the
        // cabinet front.
        VoxelShape kickplateS = Block.box(0, 0, 0, 16, 2, 12);
        VoxelShape kickplateE = Block.box(0, 0, 0, 12, 2, 16);
        VoxelShape kickplateW = Block.box(4, 0, 0, 16, 2, 16);

        // Becken (oben eingelassen)
        VoxelShape basinN = Block.box(3, 11, 4, 13, 16, 12);
        // The basin is centred on both axes, so NORTH and SOUTH share one box and EAST and WEST
        // share the rotated one.
        VoxelShape basinS = Block.box(3, 11, 4, 13, 16, 12);
        VoxelShape basinE = Block.box(4, 11, 3, 12, 16, 13);
        VoxelShape basinW = Block.box(4, 11, 3, 12, 16, 13);

        // Wasserhahn
        VoxelShape faucetN = Block.box(6, 16, 10, 10, 19, 12);
        // Faucets rise to 19 pixels, above the block top at 16, and sit toward the back;
        // useWithoutItem's faucet test relies on that height.
        VoxelShape faucetS = Block.box(6, 16, 4, 10, 19, 6);
        VoxelShape faucetE = Block.box(4, 16, 6, 6, 19, 10);
        VoxelShape faucetW = Block.box(10, 16, 6, 12, 19, 10);

        // Kombinieren
        SHAPES.put(Direction.NORTH, Shapes.or(cabinetN, kickplateN, basinN, faucetN));
        SHAPES.put(Direction.SOUTH, Shapes.or(cabinetS, kickplateS, basinS, faucetS));
        SHAPES.put(Direction.EAST, Shapes.or(cabinetE, kickplateE, basinE, faucetE));
        SHAPES.put(Direction.WEST, Shapes.or(cabinetW, kickplateW, basinW, faucetW));
    }

    public KitchenSinkBlock(BlockBehaviour.Properties properties) {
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
        // Faces the block opposite the player's look direction, so the front with the recesses
        // points at the player.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Each value FACING can hold has a key, so the NORTH fallback is only a guard.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    public InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // These are block-local hit coordinates; y can exceed 1.0 because the faucet reaches
        // 19/16, about 1.19.
        double hitY = hit.getLocation().y - pos.getY();
        double hitX = hit.getLocation().x - pos.getX();
        double hitZ = hit.getLocation().z - pos.getZ();

        Direction facing = state.getValue(FACING);
        // A hit counts as the faucet only above the block top and in the back 30%. For NORTH, a
        // hit at (0.5, 1.1, 0.72) toggles, but a click on the basin top at y exactly 1.0 fails the
        // strict check and passes.
        boolean hitFaucet = switch (facing) {
            case NORTH -> hitY > 1.0 && hitZ > 0.7;
            case SOUTH -> hitY > 1.0 && hitZ < 0.3;
            case EAST -> hitY > 1.0 && hitX < 0.3;
            case WEST -> hitY > 1.0 && hitX > 0.7;
            default -> false;
        };

        if (hitFaucet)
        {
            // Wasserhahn umschalten
            boolean currentlyRunning = state.getValue(RUNNING);
            // Flag 3 notifies neighbours and sends the new state to clients.
            level.setBlock(pos, state.setValue(RUNNING, !currentlyRunning), 3);

            // Only switching on schedules a tick; switching off needs none, because tick stops
            // rescheduling once RUNNING is false.
            if (!currentlyRunning) {
                // Starten
                level.playSound(player, pos, SoundEvents.WATER_AMBIENT,
                               SoundSource.BLOCKS, 0.5f, 1.2f);

                // Wasser fuellen nach kurzer Zeit
                level.scheduleTick(pos, this, 20);
            }

            // Returns SUCCESS on the client and CONSUME on the server, so the click is not passed
            // on.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }

        // Clicks outside the faucet zone fall through to other handling.
        return InteractionResult.PASS;
    }

    @Override
    public void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The state passed in is the current one, so a faucet that was switched off before this
        // tick ends the loop here.
        if (state.getValue(RUNNING))
        {
            // Wasser fuellen
            int waterLevel = state.getValue(WATER_LEVEL);
            // Example: at level 2 this tick sets 3; at 3 nothing changes, but the tick keeps
            // rescheduling every 20 ticks for as long as the faucet runs.
            if (waterLevel < 3) {
                level.setBlock(pos, state.setValue(WATER_LEVEL, waterLevel + 1), 3);
            }

            // Weiterlaufen
            level.scheduleTick(pos, this, 20);
        }
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (state.getValue(RUNNING))
        {
            // The particle origin is the block centre raised 1.1 blocks and moved 0.2 toward the
            // faucet. For NORTH, z becomes 0.7, inside the faucet span of 0.625 to 0.75. The
            // splash falls 0.3 lower with a random offset of up to ±0.15 on x and z.
            Direction facing = state.getValue(FACING);
            double x = pos.getX() + 0.5;
            double y = pos.getY() + 1.1;
            double z = pos.getZ() + 0.5;

            // Position des Wasserhahns
            switch (facing) {
                case NORTH -> z += 0.2;
                case SOUTH -> z -= 0.2;
                case EAST -> x -= 0.2;
                case WEST -> x += 0.2;
            }

            // Wasser-Partikel (tropfendes Wasser)
            level.addParticle(ParticleTypes.DRIPPING_WATER,
                x, y, z, 0, -0.1, 0);

            // Plaetschern im Becken
            level.addParticle(ParticleTypes.SPLASH,
                x + (random.nextDouble() - 0.5) * 0.3,
                y - 0.3,
                z + (random.nextDouble() - 0.5) * 0.3,
                0, 0, 0);
        }
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets skylight pass through without dimming, because the model is not a full cube.
        return true;
    }
}
