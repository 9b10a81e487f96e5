// Stand-in for Minecraft's Ingredient: only what this mod calls; the game itself is not served here.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.function.Predicate;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(new ItemStack[0]);
    private final ItemStack[] items;

    private Ingredient(ItemStack[] items) { this.items = items; }

    public static Ingredient of(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemStack::new).toArray(ItemStack[]::new));
    }

    public ItemStack[] getItems() { return items; }
    public boolean isEmpty() { return items.length == 0; }

    @Override
    public boolean test(ItemStack stack) {
        // An empty ingredient matches nothing here, while in the game it matches the empty stack.
        for (ItemStack s : items) if (stack != null && stack.is(s.getItem())) return true;
        return false;
    }
}
