// Stand-in for Minecraft's SlotAccess: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

public interface SlotAccess {
}
