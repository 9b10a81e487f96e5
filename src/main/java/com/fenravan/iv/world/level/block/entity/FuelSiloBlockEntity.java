package com.fenravan.iv.world.level.block.entity;

import com.fenravan.iv.registry.ModBlockEntities;
import com.fenravan.iv.world.level.block.FuelSiloBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Large tank variant sharing the FuelTankBlockEntity fluid contract, with a
 * capacity of 160,000 and a larger render shell.
 */
public class FuelSiloBlockEntity extends FuelTankBlockEntity {

    /**
     * 80 times the 2000 of a plain FuelTankBlockEntity.
     */
    private static final int CAPACITY = 160_000;

    public FuelSiloBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.FUEL_SILO.get(), pos, state, CAPACITY);
    }

    @Override
    public float getShellHeight() {
        return 3.78f;
    }

    @Override
    public float getShellRadius() {
        return 0.93f;
    }

    /**
     * The render center is shifted half a block toward FACING's
     * counterclockwise side and half a block toward its back, derived from
     * FACING rather than world axes.
     */
    @Override
    public Vec3 getRenderCenter() {
        Direction facing = getBlockState().hasProperty(FuelSiloBlock.FACING)
                ? getBlockState().getValue(FuelSiloBlock.FACING) : Direction.NORTH;
        Direction right = facing.getCounterClockWise();
        Direction back = facing.getOpposite();
        // Each axis moves half a block per step of right plus back; e.g. facing NORTH, right is
        // WEST and back is SOUTH, giving (0.0, 0, 1.0).
        return new Vec3(0.5 + 0.5 * (right.getStepX() + back.getStepX()),
                0.0,
                0.5 + 0.5 * (right.getStepZ() + back.getStepZ()));
    }
}
