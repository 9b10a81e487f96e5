// Stand-in for Minecraft's RecipeManager, with a stand-in for the game's recipe data: the plain crafting recipes this mod's rented citizen crafts (planks, sticks, crafting table, bread, shears, hunting gear); the game itself is not served here.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class RecipeManager {
    private final List<RecipeHolder<?>> recipes = new ArrayList<>();

    /**
     * These twelve recipes, written in code, are the only ones here; the game loads every recipe
     * from data packs, so any other recipe is absent.
     */
    public RecipeManager() {
        Ingredient planks = Ingredient.of(Items.OAK_PLANKS, Items.SPRUCE_PLANKS, Items.BIRCH_PLANKS, Items.JUNGLE_PLANKS,
                Items.ACACIA_PLANKS, Items.DARK_OAK_PLANKS, Items.MANGROVE_PLANKS, Items.CHERRY_PLANKS, Items.BAMBOO_PLANKS,
                Items.CRIMSON_PLANKS, Items.WARPED_PLANKS);
        Ingredient iron = Ingredient.of(Items.IRON_INGOT);
        Ingredient stick = Ingredient.of(Items.STICK);
        // Stripped oak wood is not accepted here, though the game's oak planks recipe takes it.
        shapeless("oak_planks", Items.OAK_PLANKS, 4, Ingredient.of(Items.OAK_LOG, Items.OAK_WOOD, Items.STRIPPED_OAK_LOG));
        shaped("stick", Items.STICK, 4, Map.of('#', planks), "#", "#");
        shaped("crafting_table", Items.CRAFTING_TABLE, 1, Map.of('#', planks), "##", "##");
        shaped("bread", Items.BREAD, 1, Map.of('#', Ingredient.of(Items.WHEAT)), "###");
        shaped("shears", Items.SHEARS, 1, Map.of('#', iron), " #", "# ");
        shaped("iron_helmet", Items.IRON_HELMET, 1, Map.of('X', iron), "XXX", "X X");
        shaped("iron_chestplate", Items.IRON_CHESTPLATE, 1, Map.of('X', iron), "X X", "XXX", "XXX");
        shaped("iron_leggings", Items.IRON_LEGGINGS, 1, Map.of('X', iron), "XXX", "X X", "X X");
        shaped("iron_boots", Items.IRON_BOOTS, 1, Map.of('X', iron), "X X", "X X");
        shaped("iron_sword", Items.IRON_SWORD, 1, Map.of('X', iron, '#', stick), "X", "X", "#");
        shaped("bow", Items.BOW, 1, Map.of('#', stick, 'X', Ingredient.of(Items.STRING)), " #X", "# X", " #X");
        shaped("arrow", Items.ARROW, 4, Map.of('X', Ingredient.of(Items.FLINT), '#', stick, 'Y', Ingredient.of(Items.FEATHER)),
                "X", "#", "Y");
    }

    @SuppressWarnings("unchecked")
    public <T extends Recipe<?>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> r : recipes) if (r.value().getType() == type) out.add((RecipeHolder<T>) r);
        return out;
    }

    /** A grid recipe: each row of the pattern is one grid row, a space is an empty cell. */
    private void shaped(String id, Item result, int count, Map<Character, Ingredient> key, String... pattern) {
        int width = pattern[0].length();
        NonNullList<Ingredient> cells = NonNullList.withSize(width * pattern.length, Ingredient.EMPTY);
        for (int row = 0; row < pattern.length; row++) {
            for (int col = 0; col < width; col++) {
                char c = pattern[row].charAt(col);
                if (c != ' ') cells.set(row * width + col, key.get(c));
            }
        }
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new ShapedRecipe(width, pattern.length, cells, new ItemStack(result, count))));
    }

    private void shapeless(String id, Item result, int count, Ingredient... ingredients) {
        recipes.add(new RecipeHolder<>(ResourceLocation.withDefaultNamespace(id),
                new ShapelessRecipe(new ItemStack(result, count), NonNullList.of(Ingredient.EMPTY, ingredients))));
    }
}
