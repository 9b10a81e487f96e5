// Stand-in for Minecraft's FlyingMoveControl: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity.ai.control;

public class FlyingMoveControl extends MoveControl {
}
