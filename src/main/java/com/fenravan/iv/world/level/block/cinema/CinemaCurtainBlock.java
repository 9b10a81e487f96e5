/*
 * A curtain spread over a three-by-three grid by PartGridBlock, where only the origin cell holds a
 * CinemaCurtainBlockEntity. Every cell asks that entity whether it is open to decide collision,
 * and the entity is ticked on the server, where its serverTick drives the opening.
 */
package com.fenravan.iv.world.level.block.cinema;

import com.fenravan.iv.world.level.block.PartGridBlock;
import com.fenravan.iv.world.level.block.entity.cinema.CinemaCurtainBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Cinema curtain, three by three blocks, in front of the theatre. It opens by itself for
 * visitors holding a ticket and lets them through only while open.
 */
public class CinemaCurtainBlock extends PartGridBlock {

    public CinemaCurtainBlock(BlockBehaviour.Properties properties) {
        // A full-face sheet two sixteenths thick, from z 7 to 9, centred in the cell; 3 and 3 are
        // the grid size in cells.
        super(properties, Block.box(0, 0, 7, 16, 16, 9), 3, 3);
    }

    @Override
    public VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Checks the origin's entity, so all nine cells open and close together; a missing entity
        // leaves the cell solid.
        return level.getBlockEntity(originOf(state, pos)) instanceof CinemaCurtainBlockEntity curtain && curtain.isOpen()
                ? Shapes.empty() : super.getCollisionShape(state, level, pos, context);
    }

    @Nullable
    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Only the origin gets an entity; the other eight cells read it through originOf.
        return isOrigin(state) ? new CinemaCurtainBlockEntity(pos, state) : null;
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No client ticker, so opening is decided only on the server.
        if (level.isClientSide) return null;
        return (lvl, pos, st, be) -> {
            if (be instanceof CinemaCurtainBlockEntity curtain) curtain.serverTick(lvl, pos, st);
        };
    }
}
