// Stand-in for Minecraft's MoveControl: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.control;

public class MoveControl {
}
