/*
 * Adds the mod to the recipe data generator, but buildRecipes passes nothing to its output, so the
 * run writes no recipe JSON.
 */
package com.fenravan.iv.datagen.providers;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;

/**
 * Recipe provider; currently registers no recipes.
 */
public class IVRecipeProvider extends RecipeProvider {
    public IVRecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup) {
        super(output, lookup);
    }

    @Override
    protected void buildRecipes(RecipeOutput output) {
    }
}
