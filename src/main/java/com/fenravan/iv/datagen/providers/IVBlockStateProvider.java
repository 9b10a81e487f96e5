/*
 * Writes block state and block model JSON under the "intelligentvillagers" namespace. Blocks are
 * fetched by reflection from static fields of the registry class ModBlocks, read with a null
 * receiver, and each DeferredHolder is resolved with get(). The home and warehouse blocks get the
 * default simpleBlock model. The three suspension bridge blocks get named models that set only a
 * particle texture from vanilla textures, and each model is used for every state of its block.
 */
package com.fenravan.iv.datagen.providers;

import net.minecraft.data.PackOutput;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.model.generators.BlockModelBuilder;
import net.neoforged.neoforge.client.model.generators.BlockStateProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;
import net.neoforged.neoforge.registries.DeferredHolder;

/**
 * Generates block states and models for IV blocks.
 */
public class IVBlockStateProvider extends BlockStateProvider {
    public IVBlockStateProvider(PackOutput output, ExistingFileHelper existingFileHelper) {
        super(output, "intelligentvillagers", existingFileHelper);
    }

    @Override
    protected void registerStatesAndModels() {
        try {
            Class<?> cls = Class.forName("com.fenravan.iv.registry.ModBlocks");
            // A missing field throws NoSuchFieldException, and a wrong field type throws at the
            // cast or at get(); both are caught at the end of the method.
            DeferredHolder<Block, ? extends Block> home = (DeferredHolder<Block, ? extends Block>) cls.getField("VILLAGERS_HOME").get(null);
            DeferredHolder<Block, ? extends Block> warehouse = (DeferredHolder<Block, ? extends Block>) cls.getField("WAREHOUSE").get(null);
            simpleBlock(home.get());
            simpleBlock(warehouse.get());

            // Suspension bridge blocks use models that only define a particle texture
            DeferredHolder<Block, ? extends Block> anchor = (DeferredHolder<Block, ? extends Block>) cls.getField("SUSPENSION_BRIDGE_ANCHOR").get(null);
            DeferredHolder<Block, ? extends Block> deck = (DeferredHolder<Block, ? extends Block>) cls.getField("SUSPENSION_BRIDGE_DECK").get(null);
            DeferredHolder<Block, ? extends Block> railBlock = (DeferredHolder<Block, ? extends Block>) cls.getField("SUSPENSION_BRIDGE_RAIL").get(null);

            BlockModelBuilder anchorModel = models()
                    .getBuilder("suspension_bridge_anchor")
                    .texture("particle", mcLoc("block/oak_planks"));

            BlockModelBuilder deckModel = models()
                    .getBuilder("suspension_bridge_deck")
                    .texture("particle", mcLoc("block/oak_planks"));

            BlockModelBuilder railModel = models()
                    .getBuilder("suspension_bridge_rail")
                    .texture("particle", mcLoc("block/chain"));

            // Each call writes a single-variant block state that points every state of the block
            // at the given model.
            simpleBlock(anchor.get(), anchorModel);
            simpleBlock(deck.get(), deckModel);
            simpleBlock(railBlock.get(), railModel);
        } catch (Throwable ignored) {}
    }
}
