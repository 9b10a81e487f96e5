// Stand-in for Minecraft's WalkNodeEvaluator (no path search is made here): only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {
    @Override
    public int getNeighbors(Node[] outputArray, Node node) { return 0; }

    @Override
    public PathType getPathType(PathfindingContext context, int x, int y, int z) {
        BlockState state = context.level().getBlockState(new BlockPos(x, y, z));
        // Only OPEN or BLOCKED are returned.
        return state.getCollisionShape(context.level(), new BlockPos(x, y, z)).isEmpty() ? PathType.OPEN : PathType.BLOCKED;
    }
}
