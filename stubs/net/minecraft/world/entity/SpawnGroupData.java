// Stand-in for Minecraft's SpawnGroupData: only what this mod calls; the game itself is not served here.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
