/*
 * Decoration block that players sit on. A right-click on the server spawns a SeatEntity at the
 * block, using the height given to the constructor, and mounts the player on it. The same height
 * is reported through Sittable.getSeatHeight.
 */
package com.fenravan.iv.world.level.block;

import com.fenravan.iv.world.entity.SeatEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Decoration seat (bank, office, restaurant and cinema chairs). Right-click to sit, as on a
 * {@link ChairBlock}; the seat height is given per block.
 */
public class SittableDecorationBlock extends DecorationBlock implements Sittable {
    /**
     * Set once per block at construction and handed unchanged to each new SeatEntity.
     */
    private final double seatHeight;

    public SittableDecorationBlock(BlockBehaviour.Properties properties, VoxelShape northShape, double seatHeight) {
        super(properties, northShape);
        this.seatHeight = seatHeight;
    }

    @Override
    public double getSeatHeight() {
        return seatHeight;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The client answers SUCCESS at once without checking occupancy, so only the server
        // decides whether a seat is made.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        // One rider per seat.
        if (!level.getEntitiesOfClass(SeatEntity.class, new AABB(pos)).isEmpty()) {
            // Any SeatEntity overlapping the one-block box new AABB(pos) counts as occupied, and
            // PASS lets the click fall through.
            return InteractionResult.PASS;
        }
        SeatEntity seat = new SeatEntity(level, pos, seatHeight);
        // The seat is added to the level before startRiding so the player is mounted on an entity
        // that already exists in the world.
        level.addFreshEntity(seat);
        player.startRiding(seat);
        // CONSUME on the server once the player is riding the new seat.
        return InteractionResult.CONSUME;
    }
}
