// Stand-in for Minecraft's WalkTarget: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.memory;

public class WalkTarget {
}
