/*
 * Item tag provider for the "intelligentvillagers" namespace whose addTags writes no entries. It
 * can hold a reference to a block tag provider, which is null when the three-argument constructor
 * is used. Any exception inside addTags is logged at debug level and not rethrown.
 */
package com.fenravan.iv.datagen.providers;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.TagsProvider;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

import org.slf4j.LoggerFactory;

/**
 * Item tags provider; currently adds no tags.
 */
public class IVItemTagsProvider extends TagsProvider<Item> {
    /**
     * May be null; the three-argument constructor always passes null here.
     */
    private final TagsProvider<Block> blockTagsProvider;

    public IVItemTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup, ExistingFileHelper existingFileHelper, TagsProvider<Block> blockTagsProvider) {
        super(output, Registries.ITEM, lookup, "intelligentvillagers", existingFileHelper);
        this.blockTagsProvider = blockTagsProvider;
    }

    public IVItemTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup, ExistingFileHelper existingFileHelper) {
        // Chains to the full constructor with no block tag provider.
        this(output, lookup, existingFileHelper, null);
    }

    @Override
    protected void addTags(HolderLookup.Provider provider) {
        try {
            if (blockTagsProvider != null) {
                // no-op
            }
        } catch (Throwable e) { LoggerFactory.getLogger("IVItemTagsProvider").debug("Failed to add item tags: {}", e.getMessage()); }
    }
}
