// Stand-in for Minecraft's TargetingConditions: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.targeting;

public class TargetingConditions {
}
