/*
 * Generates block loot tables so that five blocks from ModBlocks each drop themselves when broken.
 * LootTableProvider runs one sub-provider, BlockLoot, with the block loot context. The empty
 * required-table set means no table is demanded by id.
 */
package com.fenravan.iv.datagen.providers;

import com.fenravan.iv.registry.ModBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.data.loot.LootTableProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;

/**
 * Block loot provider: generates self-drops for the IV blocks listed in ModBlocks.
 */
public class IVLootTableProvider extends LootTableProvider {

    public IVLootTableProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup) {
        super(output, Set.of(), List.of(
                new SubProviderEntry(p -> new BlockLoot(p), LootContextParamSets.BLOCK)
        ), lookup);
    }

    /**
     * Passes an empty explosion-resistant set and the default feature flags to the vanilla block
     * loot base.
     */
    public static class BlockLoot extends BlockLootSubProvider {
        public BlockLoot(HolderLookup.Provider lookup) {
            super(Set.of(), FeatureFlags.DEFAULT_FLAGS, lookup);
        }

        @Override
        protected void generate() {
            // Drop blocks when broken (1-block drops)
            try {
                // ModBlocks is referenced directly here; if one get() throws, the drops after it
                // are skipped.
                dropSelf(ModBlocks.VILLAGERS_HOME.get());
                dropSelf(ModBlocks.WAREHOUSE.get());
                dropSelf(ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get());
                dropSelf(ModBlocks.SUSPENSION_BRIDGE_DECK.get());
                dropSelf(ModBlocks.SUSPENSION_BRIDGE_RAIL.get());
            } catch (Exception ignored) {
                // Safe guard: if any accessor fails at generation time, skip gracefully
            }
        }

        @Override
        protected Iterable<Block> getKnownBlocks() {
            // The base class checks that each block listed here has a generated table and that no
            // table exists for an unlisted block, so this list and generate() must name the same
            // blocks.
            List<Block> blocks = new ArrayList<>();
            try {
                blocks.add(ModBlocks.VILLAGERS_HOME.get());
                blocks.add(ModBlocks.WAREHOUSE.get());
                blocks.add(ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get());
                blocks.add(ModBlocks.SUSPENSION_BRIDGE_DECK.get());
                blocks.add(ModBlocks.SUSPENSION_BRIDGE_RAIL.get());
            } catch (Exception ignored) {}
            return blocks;
        }
    }
}
