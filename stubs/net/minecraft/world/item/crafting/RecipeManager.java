// Stand-in for Minecraft's RecipeManager: keeps the recipes it is given; the game itself is not served here.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : recipes) if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        return out;
    }
}
