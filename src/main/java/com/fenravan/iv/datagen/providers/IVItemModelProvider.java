/*
 * Writes item models for block-backed and bridge items. The home and warehouse items use their
 * block models as parents. The bridge anchor and deck use the vanilla oak planks block model as
 * parent. The rail is a flat generated item textured with the vanilla chain item texture.
 */
package com.fenravan.iv.datagen.providers;

import net.minecraft.data.PackOutput;
import net.neoforged.neoforge.client.model.generators.ItemModelProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

import org.slf4j.LoggerFactory;

/**
 * Generates item models for block-backed items.
 */
public class IVItemModelProvider extends ItemModelProvider {

    public IVItemModelProvider(PackOutput output, ExistingFileHelper existingFileHelper) {
        super(output, "intelligentvillagers", existingFileHelper);
    }

    @Override
    protected void registerModels() {
        // Register block-backed item models via reflection (if available)
        try {
            Class<?> mb = Class.forName("com.fenravan.iv.registry.ModBlocks");
            // These reads only check that both fields exist; if either is missing, the exception
            // skips both models below and is logged at debug level.
            mb.getField("VILLAGERS_HOME").get(null);
            mb.getField("WAREHOUSE").get(null);
            // The parent model must be known to the existing-file helper, otherwise
            // withExistingParent throws and the catch below handles it.
            withExistingParent("villagers_home", modLoc("block/villagers_home"));
            withExistingParent("warehouse", modLoc("block/warehouse"));
        } catch (Throwable t) {
            LoggerFactory.getLogger("IVItemModelProvider").debug("Failed to register block models: {}", t.getMessage());
        }

        // Simple item models for bridge-segment blocks
        withExistingParent("suspension_bridge_anchor", mcLoc("block/oak_planks"));
        withExistingParent("suspension_bridge_deck", mcLoc("block/oak_planks"));
        withExistingParent("suspension_bridge_rail", mcLoc("item/generated"))
                .texture("layer0", mcLoc("item/chain"));

        // Load the item registry class (if available)
        try {
            // Loading the class runs its static initialisers; nothing else is done with it, and a
            // failure is logged at debug level.
            Class.forName("com.fenravan.iv.registry.ModItems");
        } catch (Throwable t) {
            LoggerFactory.getLogger("IVItemModelProvider").debug("Failed to register item models: {}", t.getMessage());
        }
    }
}
