/*
 * Record describing one dish: names in two languages, ingredients consumed, resulting stack,
 * cooking time, gold price and required chef level. Its category enum carries its own German and
 * English labels, and getDisplayName chooses between the two dish names.
 */
package com.fenravan.iv.restaurant;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record RestaurantMenuItem(
    String id,
    String germanName,
    String englishName,
    List<ItemStack> ingredients,
    ItemStack result,
    int cookingTimeTicks,
    int priceGold,
    int chefLevelRequired,
    MenuCategory category
) {
    public enum MenuCategory {
        APPETIZER("Vorspeise", "Appetizer"),
        MAIN_COURSE("Hauptgericht", "Main Course"),
        SIDE_DISH("Beilage", "Side Dish"),
        DESSERT("Nachspeise", "Dessert"),
        DRINK("Getränk", "Drink"),
        SPECIAL("Tagesgericht", "Daily Special");

        public final String germanName;
        public final String englishName;

        MenuCategory(String de, String en) {
            germanName = de;
            englishName = en;
        }
    }

    public String getDisplayName(boolean german) {
        return german ? germanName : englishName;
    }

    /**
     * Integer division by 20 ticks per second truncates, so 250 ticks gives 12 seconds and
     * anything under 20 gives 0.
     */
    public int getCookingTimeSeconds() {
        return cookingTimeTicks / 20;
    }
}
