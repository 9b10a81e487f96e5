/*
 * Defines a lecture podium block with a horizontal facing and a per-facing outline shape. On a
 * right-click, server side only, it takes every ScholarEntity that the worker registry returns for
 * that level and gives its podium position to each one whose squared distance to the block centre
 * is within 20 blocks. It then reports the number assigned to the clicking player. Each click
 * repeats the assignment for everyone currently in range.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.registry.WorkerRegistry;
import com.fenravan.iv.world.entity.ScholarEntity;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * LecturePodium - Pult für Vorlesungen.
 * Ein Rechtsklick registriert das Podium bei allen Studenten und
 * Professoren im Umkreis von 20 Blöcken.
 */
public class LecturePodiumBlock extends Block {
    /**
     * Reuses the vanilla horizontal facing, so SHAPES covers every value it can hold.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    /**
     * Filled once in the static block; only the book rest differs between facings.
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        // Basis
        VoxelShape base = Block.box(2, 0, 2, 14, 2, 14);
        // Pult-Korpus
        VoxelShape pillar = Block.box(4, 2, 4, 12, 12, 12);
        // Pult-Oberseite
        VoxelShape top = Block.box(1, 12, 1, 15, 14, 15);
        // Buch-Ablage
        VoxelShape bookRestN = Block.box(2, 14, 2, 14, 16, 10);
        // Each book rest is a 12-by-8-pixel strip on top of the desk. NORTH covers z 2 to 10, the
        // north half, and each other facing covers the matching half.
        VoxelShape bookRestS = Block.box(2, 14, 6, 14, 16, 14);
        VoxelShape bookRestE = Block.box(6, 14, 2, 14, 16, 14);
        VoxelShape bookRestW = Block.box(2, 14, 2, 10, 16, 14);

        // Base, pillar and desk top are shared by all four facings.
        SHAPES.put(Direction.NORTH, Shapes.or(base, pillar, top, bookRestN));
        SHAPES.put(Direction.SOUTH, Shapes.or(base, pillar, top, bookRestS));
        SHAPES.put(Direction.EAST, Shapes.or(base, pillar, top, bookRestE));
        SHAPES.put(Direction.WEST, Shapes.or(base, pillar, top, bookRestW));
    }

    public LecturePodiumBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.registerDefaultState(this.stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Faces the block opposite the player's look direction.
        return this.defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    public VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The NORTH fallback is never reached with a horizontal FACING and acts only as a guard.
        return SHAPES.getOrDefault(state.getValue(FACING), SHAPES.get(Direction.NORTH));
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hitResult) {
        // The client does nothing and only returns the result; registration happens once, on the
        // server. The squared radius of 400 avoids a square root per entity.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            // Suche alle Studenten/Professoren in der Nähe
            double radiusSq = 20 * 20; // 20 Blöcke
            int count = 0;

            for (ScholarEntity scholar : WorkerRegistry.getInstance().getWorkersByType(serverLevel,
                    ScholarEntity.class)) {
                // Measured from the block centre. Example: podium at (0, 64, 0), centre (0.5,
                // 64.5, 0.5); a scholar at (20.5, 64.5, 0.5) is at a squared distance of 400 and
                // is still included.
                if (scholar.distanceToSqr(Vec3.atCenterOf(pos)) <= radiusSq) {
                    scholar.setPodiumPos(pos);
                    count++;
                }
            }

            // The message is sent even when the count is 0; the leading §a is the chat colour code
            // for green.
            player.sendSystemMessage(Component.literal("§aPodium registriert für " + count + " Studenten/Professoren"));
        }

        // Reports success on both sides whatever the count, so the click is always consumed.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        // Lets skylight pass through the podium without dimming.
        return true;
    }
}
