// Stand-in for Minecraft's LootContextParamSets: only what this mod calls; the game itself is not served here.
package net.minecraft.world.level.storage.loot.parameters;

public final class LootContextParamSets {
    public static final LootContextParamSet BLOCK = new LootContextParamSet();

    private LootContextParamSets() {}
}
