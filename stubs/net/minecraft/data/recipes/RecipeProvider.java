// Stand-in for Minecraft's RecipeProvider: only what this mod calls; the game itself is not served here.
package net.minecraft.data.recipes;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public class RecipeProvider implements DataProvider {
    protected final PackOutput output;
    protected final CompletableFuture<HolderLookup.Provider> registries;

    public RecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        this.output = output;
        this.registries = registries;
    }

    /**
     * Never called here, while Minecraft's run calls it.
     */
    protected void buildRecipes(RecipeOutput output) {}

    @Override
    public String getName() { return "Recipes"; }
}
