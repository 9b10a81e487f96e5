// Stand-in for Minecraft's LootTableSubProvider: only what this mod calls; the game itself is not served here.
package net.minecraft.data.loot;

public interface LootTableSubProvider {
}
