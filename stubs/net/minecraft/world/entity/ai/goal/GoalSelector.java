// Stand-in for Minecraft's GoalSelector: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
