// Stand-in for Minecraft's LookControl: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
