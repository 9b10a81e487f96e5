package com.fenravan.iv.world.energy;

import com.fenravan.iv.world.level.block.multiblock.AbstractMultiBlock;
import com.fenravan.iv.world.level.block.multiblock.MultiBlockLayout;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * The two terminal positions of a cabinet: beside its master on one side
 * and beside its last cell on the other.
 *
 * The positions are derived from the block state. On a multiblock they
 * hang off {@link AbstractMultiBlock#masterPos}, so any cell of the
 * cabinet gives the same answer.
 */
public final class CabinetTerminals {

    private CabinetTerminals() {}

    public record Terminals(BlockPos input, BlockPos output) {
        /**
         * Either end counts; the grid treats both terminals alike for connection.
         */
        public boolean contains(BlockPos pos) {
            return input.equals(pos) || output.equals(pos);
        }
    }

    /** The terminals of whichever cabinet owns {@code pos}, or null without a facing. */
    @Nullable
    public static Terminals of(BlockGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Blocks without a facing have no left or right, so no terminal positions can be derived.
        if (!state.hasProperty(AbstractMultiBlock.FACING)) {
            return null;
        }
        Direction facing = state.getValue(AbstractMultiBlock.FACING);
        // Clockwise of facing is the input side and counter-clockwise the output side, measured
        // from the block's facing.
        Direction left = facing.getClockWise();
        Direction right = facing.getCounterClockWise();

        if (state.getBlock() instanceof AbstractMultiBlock multi) {
            MultiBlockLayout layout = multi.getLayout();
            // Anchoring on the master makes every cell report the same pair of terminals.
            BlockPos master = multi.masterPos(state, pos);
            // Last cell of the bottom row, resolved through the layout.
            BlockPos rightmost = layout.cellOf(master, facing,
                    layout.index(layout.width() - 1, 0, 0));
            // The input sits beside the master and the output beside the last bottom-row cell, so
            // a wide cabinet's terminals lie at its two ends.
            return new Terminals(master.relative(left), rightmost.relative(right));
        }
        // A single-block cabinet has its terminals directly beside it.
        return new Terminals(pos.relative(left), pos.relative(right));
    }

    /** Whether {@code neighbour} touches a cabinet through one of its terminals. */
    public static boolean isTerminal(BlockGetter level, BlockPos pos, BlockPos neighbour) {
        Terminals terminals = of(level, pos);
        return terminals != null && terminals.contains(neighbour);
    }

    /** Whether {@code pos} is a cabinet, whichever cell of it this is. */
    public static boolean hasTerminals(BlockGetter level, BlockPos pos) {
        // A cable carries neither interface, so this also keeps cables
        // from being merged into the cabinet they run to.
        BlockEntity be = AbstractMultiBlock.resolveEntity(level, pos);
        // Storage and protection entities count as cabinets; providers and consumers keep normal
        // six-face wiring.
        return be instanceof IElectricalProtection || be instanceof IElectricalStorage;
    }
}
