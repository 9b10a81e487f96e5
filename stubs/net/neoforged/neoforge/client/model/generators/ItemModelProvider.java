// Stand-in for NeoForge's ItemModelProvider: only what this mod calls; the game itself is not served here.
package net.neoforged.neoforge.client.model.generators;

import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

public abstract class ItemModelProvider implements DataProvider {
    private final String modid;

    public ItemModelProvider(PackOutput output, String modid, ExistingFileHelper existingFileHelper) {
        this.modid = modid;
    }

    protected abstract void registerModels();

    /**
     * This stub returns a fresh builder that records nothing, while NeoForge's version registers a
     * model file with that parent.
     */
    public ItemModelBuilder withExistingParent(String name, ResourceLocation parent) {
        return new ItemModelBuilder();
    }

    public ResourceLocation modLoc(String name) {
        return ResourceLocation.fromNamespaceAndPath(modid, name);
    }

    public ResourceLocation mcLoc(String name) {
        return ResourceLocation.withDefaultNamespace(name);
    }

    @Override
    public String getName() {
        return "Item Models: " + modid;
    }
}
