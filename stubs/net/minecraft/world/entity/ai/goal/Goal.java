// Stand-in for Minecraft's Goal: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.goal;

public abstract class Goal {
    public boolean canUse() { return false; }
}
