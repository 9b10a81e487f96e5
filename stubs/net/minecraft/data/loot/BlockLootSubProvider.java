// Stand-in for Minecraft's BlockLootSubProvider: only what this mod calls; the game itself is not served here.
package net.minecraft.data.loot;

import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public abstract class BlockLootSubProvider implements LootTableSubProvider {
    protected final Set<Item> explosionResistant;
    protected final FeatureFlagSet enabledFeatures;
    protected final HolderLookup.Provider registries;
    protected final Set<Block> selfDropping = new LinkedHashSet<>();

    protected BlockLootSubProvider(Set<Item> explosionResistant, FeatureFlagSet enabledFeatures, HolderLookup.Provider registries) {
        this.explosionResistant = explosionResistant;
        this.enabledFeatures = enabledFeatures;
        this.registries = registries;
    }

    protected abstract void generate();

    protected Iterable<Block> getKnownBlocks() { return selfDropping; }

    /**
     * This only records the block here, while Minecraft's dropSelf also builds and stores a
     * single-item loot table for it.
     */
    public void dropSelf(Block block) { selfDropping.add(block); }
}
