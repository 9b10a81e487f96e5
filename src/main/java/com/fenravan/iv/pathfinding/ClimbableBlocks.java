package com.fenravan.iv.pathfinding;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The single definition of what counts as climbable for the settlement's own
 * navigation: ladders, vines and scaffolding.
 */
public final class ClimbableBlocks {
    private ClimbableBlocks() {
    }

    /**
     * A null state counts as not climbable rather than raising an error.
     */
    public static boolean isClimbable(BlockState state) {
        if (state == null) {
            return false;
        }
        // Ladders match by class, while vine and scaffolding match only those exact blocks.
        return state.getBlock() instanceof LadderBlock
            || state.is(Blocks.VINE)
            || state.is(Blocks.SCAFFOLDING);
    }
}
