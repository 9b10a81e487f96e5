// Stand-in for Minecraft's LootTable: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.storage.loot;

public class LootTable {
}
