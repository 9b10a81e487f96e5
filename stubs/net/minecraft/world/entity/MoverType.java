// Stand-in for Minecraft's MoverType: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER;
}
