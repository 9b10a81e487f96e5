// Stand-in for Minecraft's PathfindingContext: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.pathfinder;

import net.minecraft.world.level.BlockGetter;

public class PathfindingContext {
    private final BlockGetter level;

    public PathfindingContext(BlockGetter level) { this.level = level; }

    public BlockGetter level() { return level; }
}
