/*
 * Adds the home and warehouse blocks to the vanilla pickaxe-mineable block tag. Both blocks are
 * read by reflection from ModBlocks' static holder fields. Each entry is added as optional by its
 * registry key, so the tag still loads if that id is absent. Any failure is logged at debug level,
 * and the tag then gets neither block.
 */
package com.fenravan.iv.datagen.providers;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.TagsProvider;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.slf4j.LoggerFactory;

/**
 * Block tags provider - adds the pickaxe mining tag to IV blocks.
 */
public class IVBlockTagsProvider extends TagsProvider<Block> {
    public IVBlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup, ExistingFileHelper existingFileHelper) {
        super(output, Registries.BLOCK, lookup, "intelligentvillagers", existingFileHelper);
    }

    @Override
    protected void addTags(HolderLookup.Provider provider) {
        try {
            Class<?> cls = Class.forName("com.fenravan.iv.registry.ModBlocks");
            // Static field, so get(null) reads it without an instance; get() on the holder then
            // resolves the registered block.
            Block home = ((DeferredHolder<?, ? extends Block>) cls.getField("VILLAGERS_HOME").get(null)).get();
            Block warehouse = ((DeferredHolder<?, ? extends Block>) cls.getField("WAREHOUSE").get(null)).get();
            tag(BlockTags.MINEABLE_WITH_PICKAXE)
                    .addOptional(BuiltInRegistries.BLOCK.getKey(home))
                    .addOptional(BuiltInRegistries.BLOCK.getKey(warehouse));
        } catch (Throwable e) { LoggerFactory.getLogger("IVBlockTagsProvider").debug("Failed to add block tags: {}", e.getMessage()); }
    }
}
