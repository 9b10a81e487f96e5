// Stand-in for Minecraft's WalkTarget: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.memory;

import net.minecraft.core.BlockPos;

public class WalkTarget {
    private final BlockPos target;
    private final float speedModifier;
    private final int closeEnoughDist;

    public WalkTarget(BlockPos target, float speedModifier, int closeEnoughDist) {
        this.target = target;
        this.speedModifier = speedModifier;
        this.closeEnoughDist = closeEnoughDist;
    }

    /**
     * Gives the BlockPos; Minecraft's gives a PositionTracker.
     */
    public BlockPos getTarget() { return target; }
    public float getSpeedModifier() { return speedModifier; }
}
