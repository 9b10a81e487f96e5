/*
 * Builds a gate out of a grid of part cells, each a thin upright plate. Only the origin cell
 * carries the gate's block entity, and every other cell reaches it through originOf. Collision and
 * use both go through that shared entity: its open flag empties the collision shape of every cell,
 * and using any cell flips the flag on the server. The same entity is also ticked on both sides.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.level.block.entity.GladiatorGateBlockEntity;

import net.minecraft.core.BlockPos;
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
 * Portcullis of the colosseum arena, three blocks wide and four high. Using any cell raises or
 * lowers it; walkers pass only while it is raised.
 */
public class GladiatorGateBlock extends PartGridBlock {

    public GladiatorGateBlock(BlockBehaviour.Properties properties) {
        // The plate spans the full width and height of the cell but only z 6 to 10, so it is four
        // pixels thick and centred in the cell.
        super(properties, Block.box(0, 0, 6, 16, 16, 10), 3, 4);
    }

    @Nullable
    private GladiatorGateBlockEntity gate(BlockGetter level, BlockState state, BlockPos pos) {
        // Returns null when the origin position holds no gate entity, so every caller must handle
        // a missing gate.
        return level.getBlockEntity(originOf(state, pos)) instanceof GladiatorGateBlockEntity gate ? gate : null;
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        GladiatorGateBlockEntity gate = gate(level, state, pos);
        // A missing entity counts as closed, so the cell keeps its solid plate rather than letting
        // walkers through.
        return gate != null && gate.isOpen() ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        GladiatorGateBlockEntity gate = gate(level, state, pos);
        // The flag is toggled only on the server. The client returns success without touching the
        // flag, which still swings the hand.
        if (!level.isClientSide && gate != null) gate.setOpen(!gate.isOpen());
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the origin cell gets an entity; the other cells return null here and reach it
        // through gate().
        return isOrigin(state) ? new GladiatorGateBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        return (lvl, pos, st, be) -> {
            if (be instanceof GladiatorGateBlockEntity gate) GladiatorGateBlockEntity.tick(lvl, pos, st, gate);
        };
    }
}
