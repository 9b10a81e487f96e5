// Stand-in for Minecraft's LootTableProvider: only what this mod calls; the game itself is not served here.
package net.minecraft.data.loot;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSet;

/**
 * Only stores its arguments and generates nothing, unlike Minecraft, whose provider runs each
 * sub-provider and writes the loot tables.
 */
public class LootTableProvider implements DataProvider {
    protected final PackOutput output;
    protected final Set<ResourceKey<LootTable>> requiredTables;
    protected final List<SubProviderEntry> subProviders;
    protected final CompletableFuture<HolderLookup.Provider> registries;

    public LootTableProvider(PackOutput output, Set<ResourceKey<LootTable>> requiredTables, List<SubProviderEntry> subProviders,
                             CompletableFuture<HolderLookup.Provider> registries) {
        this.output = output;
        this.requiredTables = requiredTables;
        this.subProviders = subProviders;
        this.registries = registries;
    }

    @Override
    public String getName() { return "Loot Tables"; }

    public record SubProviderEntry(Function<HolderLookup.Provider, LootTableSubProvider> provider, LootContextParamSet paramSet) {
    }
}
