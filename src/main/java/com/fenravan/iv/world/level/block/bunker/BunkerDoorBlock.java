/*
 * A door spread over a two-by-three grid of cells by PartGridBlock, where only the origin cell
 * holds a BunkerDoorBlockEntity and other cells reach it through originOf. The block forwards
 * clicks to that entity, reads its open flag to decide collision, and ticks it; the door's moving
 * state lives in the entity.
 */
package com.fenravan.iv.world.level.block.bunker;

import com.fenravan.iv.world.level.block.PartGridBlock;
import com.fenravan.iv.world.level.block.entity.bunker.BunkerDoorBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Armoured bunker door, two blocks wide and three high. Using any cell turns the wheel of the
 * door, which unlocks and swings open, or closes and locks; it lets walkers through only while
 * open.
 */
public class BunkerDoorBlock extends PartGridBlock {

    public BunkerDoorBlock(BlockBehaviour.Properties properties) {
        // A full-face slab four sixteenths thick, from z 6 to 10, centred in the cell; 2 and 3 are
        // the grid's width and height in cells.
        super(properties, Block.box(0, 0, 6, 16, 16, 10), 2, 3);
    }

    @Override
    protected Direction partRight(Direction facing) {
        // The grid's rightward axis is the facing turned counter-clockwise, so for a door facing
        // north it points west.
        return facing.getCounterClockWise();
    }

    @Nullable
    private BunkerDoorBlockEntity door(BlockGetter level, BlockState state, BlockPos pos) {
        // Every cell resolves to the origin's entity; null when that entity is absent or of
        // another type.
        return level.getBlockEntity(originOf(state, pos)) instanceof BunkerDoorBlockEntity door ? door : null;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        BunkerDoorBlockEntity door = door(level, state, pos);
        // An open door has no collision at all; with no entity found the cell stays solid.
        return door != null && door.isOpen() ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        BunkerDoorBlockEntity door = door(level, state, pos);
        // Only the server starts the interaction; the client still reports success so the hand
        // swings.
        if (!level.isClientSide && door != null) door.startInteraction();
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Non-origin cells get no entity, which is why door() always goes through originOf.
        return isOrigin(state) ? new BunkerDoorBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // There is no side check, so bunkerTick runs for the origin entity on both client and
        // server.
        return (lvl, pos, st, be) -> {
            if (be instanceof BunkerDoorBlockEntity door) BunkerDoorBlockEntity.bunkerTick(lvl, pos, st, door);
        };
    }
}
