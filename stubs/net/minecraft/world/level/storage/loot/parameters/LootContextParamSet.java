// Stand-in for Minecraft's LootContextParamSet: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.storage.loot.parameters;

public class LootContextParamSet {
}
