// Stand-in for Minecraft's HumanoidArm: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
