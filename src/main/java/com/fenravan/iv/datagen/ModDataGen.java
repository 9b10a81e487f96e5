/*
 * Handles the data-generation event by adding resource providers to the event's generator.
 * Client-side assets (block states, item models and English strings) are added when the event
 * includes client output. Loot tables, recipes, and block and item tags are added when it includes
 * server output. Every provider shares the same pack output and, where it needs them, the registry
 * lookup future and the existing-file helper.
 */
package com.fenravan.iv.datagen;

import com.fenravan.iv.datagen.providers.IVBlockStateProvider;
import com.fenravan.iv.datagen.providers.IVBlockTagsProvider;
import com.fenravan.iv.datagen.providers.IVItemModelProvider;
import com.fenravan.iv.datagen.providers.IVItemTagsProvider;
import com.fenravan.iv.datagen.providers.IVLanguageProvider;
import com.fenravan.iv.datagen.providers.IVLootTableProvider;
import com.fenravan.iv.datagen.providers.IVRecipeProvider;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/**
 * Registers all data providers for resource generation.
 */
public final class ModDataGen {

    /**
     * Holds only the static event handler and is never instantiated.
     */
    private ModDataGen() {}

    @SubscribeEvent
    public static void onGatherData(final GatherDataEvent event) {
        DataGenerator gen = event.getGenerator();
        PackOutput packOutput = gen.getPackOutput();
        CompletableFuture<HolderLookup.Provider> lookup = event.getLookupProvider();
        ExistingFileHelper existingFileHelper = event.getExistingFileHelper();


        // Each of these flags decides whether its group is added at all; the true passed to
        // addProvider lets every added provider run.
        if (event.includeClient()) {
            // IVBlockStateProvider handles block state JSON creation
            gen.addProvider(true, new IVBlockStateProvider(packOutput, existingFileHelper));
            // IVItemModelProvider creates item models
            gen.addProvider(true, new IVItemModelProvider(packOutput, existingFileHelper));
            // Language provider for translations
            gen.addProvider(true, new IVLanguageProvider(packOutput));
        }
        if (event.includeServer()) {
            gen.addProvider(true, new IVLootTableProvider(packOutput, lookup));
            gen.addProvider(true, new IVRecipeProvider(packOutput, lookup));
            gen.addProvider(true, new IVBlockTagsProvider(packOutput, lookup, existingFileHelper));
            // Built with the three-argument constructor, so this provider receives no block tags
            // provider.
            gen.addProvider(true, new IVItemTagsProvider(packOutput, lookup, existingFileHelper));
        }
    }
}
