/*
 * Keeps a fixed catalogue of restaurant dishes keyed by id, filled once by the static initialiser,
 * and answers read-only queries against it. Every query walks the map's values, so results come
 * back in registration order. A separate list of four ids drives a daily special that rotates with
 * the world's day count, and the spoken announcement is built from that special. The other lookups
 * filter by category, by a chef-level threshold, or by a case-insensitive substring search over
 * names and id.
 */
package com.fenravan.iv.restaurant;

import com.fenravan.iv.registry.ModItems;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class RestaurantMenu {

    /**
     * LinkedHashMap keeps insertion order, which fixes the order of getAllItems and of every
     * filtered list built from it.
     */
    private static final Map<String, RestaurantMenuItem> ITEMS = new LinkedHashMap<>();
    /**
     * The order of these ids sets which dish is served on which day, and each id must be a key of
     * ITEMS or the special lookup yields null.
     */
    private static final List<String> DAILY_SPECIALS = new ArrayList<>();

    static {
        // The arguments after the names are, in order: ingredients consumed, stack produced,
        // cooking time in ticks, price in gold, minimum chef level and category. Here 3 wheat
        // become 3 bread in 60 ticks (3 seconds) for 5 gold at level 1.
        register(new RestaurantMenuItem("bread_basket", "Brotkorb", "Bread Basket",
            List.of(new ItemStack(Items.WHEAT, 3)),
            new ItemStack(Items.BREAD, 3), 60, 5, 1,
            RestaurantMenuItem.MenuCategory.APPETIZER));

        register(new RestaurantMenuItem("bruschetta", "Bruschetta", "Bruschetta",
            List.of(new ItemStack(Items.BREAD), new ItemStack(Items.BEETROOT)),
            new ItemStack(Items.BREAD), 80, 8, 1,
            RestaurantMenuItem.MenuCategory.APPETIZER));

        // Mod items are resolved through get() once, during static initialisation, when
        // RestaurantMenu is first used, not on each lookup.
        register(new RestaurantMenuItem("soup", "Tomatensuppe", "Tomato Soup",
            List.of(new ItemStack((ItemLike) ModItems.TOMATO.get(), 3), new ItemStack(Items.BOWL)),
            new ItemStack((ItemLike) ModItems.SOUP_TOMATO.get()), 120, 10, 1,
            RestaurantMenuItem.MenuCategory.APPETIZER));

        register(new RestaurantMenuItem("pasta", "Spaghetti Bolognese", "Spaghetti Bolognese",
            List.of(new ItemStack(Items.WHEAT, 2), new ItemStack(Items.BEEF)),
            new ItemStack(Items.COOKED_BEEF), 200, 25, 1,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("pizza_margherita", "Pizza Margherita", "Pizza Margherita",
            List.of(new ItemStack(Items.WHEAT, 2), new ItemStack((ItemLike) ModItems.TOMATO.get(), 3), new ItemStack((ItemLike) ModItems.CHEESE_BLOCK.get())),
            new ItemStack((ItemLike) ModItems.PIZZA_MARGHERITA.get()), 240, 20, 2,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("pizza_salami", "Pizza Salami", "Pepperoni Pizza",
            List.of(new ItemStack(Items.WHEAT, 2), new ItemStack((ItemLike) ModItems.TOMATO.get(), 3), new ItemStack((ItemLike) ModItems.CHEESE_BLOCK.get()), new ItemStack((ItemLike) ModItems.SALAMI_WHOLE.get())),
            new ItemStack((ItemLike) ModItems.PIZZA_SALAMI.get()), 260, 24, 2,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("pizza_funghi", "Pizza Funghi", "Mushroom Pizza",
            List.of(new ItemStack(Items.WHEAT, 2), new ItemStack((ItemLike) ModItems.TOMATO.get(), 3), new ItemStack((ItemLike) ModItems.CHEESE_BLOCK.get()), new ItemStack(Items.BROWN_MUSHROOM, 2)),
            new ItemStack((ItemLike) ModItems.PIZZA_FUNGHI.get()), 250, 22, 2,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("steak", "Rindersteak", "Beef Steak",
            List.of(new ItemStack((ItemLike) ModItems.RAW_BEEF.get()), new ItemStack(Items.POTATO)),
            new ItemStack(Items.COOKED_BEEF), 180, 35, 2,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("pork_chop", "Schweinekotelett", "Pork Chop",
            List.of(new ItemStack(Items.PORKCHOP), new ItemStack(Items.CARROT)),
            new ItemStack(Items.COOKED_PORKCHOP), 160, 28, 2,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("chicken_schnitzel", "Hähnchenschnitzel", "Chicken Schnitzel",
            List.of(new ItemStack((ItemLike) ModItems.RAW_CHICKEN.get()), new ItemStack(Items.WHEAT)),
            new ItemStack(Items.COOKED_CHICKEN), 140, 22, 1,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("fish_fillet", "Fischfilet", "Fish Fillet",
            List.of(new ItemStack((ItemLike) ModItems.RAW_COD.get())),
            new ItemStack(Items.COOKED_COD), 100, 18, 1,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("salmon_gourmet", "Lachs mit Zitronenbutter", "Salmon with Lemon Butter",
            List.of(new ItemStack((ItemLike) ModItems.RAW_SALMON.get()), new ItemStack(Items.HONEY_BOTTLE)),
            new ItemStack(Items.COOKED_SALMON), 200, 45, 5,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("rabbit_stew_gourmet", "Hasenpfeffer", "Gourmet Rabbit Stew",
            List.of(new ItemStack(Items.RABBIT), new ItemStack(Items.CARROT), new ItemStack(Items.POTATO), new ItemStack(Items.BROWN_MUSHROOM, 2)),
            new ItemStack((ItemLike) ModItems.SOUP_RABBIT.get()), 300, 55, 5,
            RestaurantMenuItem.MenuCategory.MAIN_COURSE));

        register(new RestaurantMenuItem("apple_pie", "Apfelkuchen", "Apple Pie",
            List.of(new ItemStack(Items.APPLE, 2), new ItemStack(Items.WHEAT), new ItemStack(Items.SUGAR)),
            new ItemStack(Items.PUMPKIN_PIE), 180, 15, 2,
            RestaurantMenuItem.MenuCategory.DESSERT));

        register(new RestaurantMenuItem("cookie_plate", "Keksteller", "Cookie Plate",
            List.of(new ItemStack(Items.WHEAT), new ItemStack(Items.COCOA_BEANS)),
            new ItemStack(Items.COOKIE, 4), 60, 8, 1,
            RestaurantMenuItem.MenuCategory.DESSERT));

        register(new RestaurantMenuItem("golden_apple_dessert", "Goldener Apfel Dessert", "Golden Apple Dessert",
            List.of(new ItemStack(Items.GOLDEN_APPLE)),
            new ItemStack(Items.GOLDEN_APPLE), 100, 100, 5,
            RestaurantMenuItem.MenuCategory.DESSERT));

        register(new RestaurantMenuItem("roasted_carrots", "Geröstete Karotten", "Roasted Carrots",
            List.of(new ItemStack(Items.CARROT, 3)),
            new ItemStack(Items.CARROT), 80, 8, 1,
            RestaurantMenuItem.MenuCategory.SIDE_DISH));

        register(new RestaurantMenuItem("baked_potato", "Gebackene Kartoffel", "Baked Potato",
            List.of(new ItemStack(Items.POTATO)),
            new ItemStack(Items.BAKED_POTATO), 100, 6, 1,
            RestaurantMenuItem.MenuCategory.SIDE_DISH));

        // Registered after the side dishes but tagged APPETIZER, so getItemsByCategory groups it
        // with the other appetizers while getAllItems lists it in this later position.
        register(new RestaurantMenuItem("garden_salad", "Gartensalat", "Garden Salad",
            List.of(new ItemStack(Items.CARROT), new ItemStack((ItemLike) ModItems.TOMATO.get()), new ItemStack(Items.BEETROOT)),
            new ItemStack(Items.BEETROOT_SOUP), 60, 12, 1,
            RestaurantMenuItem.MenuCategory.APPETIZER));

        register(new RestaurantMenuItem("fresh_apple", "Frischer Apfel", "Fresh Apple",
            List.of(new ItemStack(Items.APPLE)),
            new ItemStack(Items.APPLE), 20, 5, 1,
            RestaurantMenuItem.MenuCategory.DESSERT));

        register(new RestaurantMenuItem("berry_bowl", "Beerenschale", "Berry Bowl",
            List.of(new ItemStack(Items.SWEET_BERRIES, 6)),
            new ItemStack(Items.SWEET_BERRIES), 40, 10, 1,
            RestaurantMenuItem.MenuCategory.DESSERT));

        register(new RestaurantMenuItem("melon_slice", "Melonenscheibe", "Melon Slice",
            List.of(new ItemStack(Items.MELON_SLICE, 3)),
            new ItemStack(Items.MELON_SLICE), 30, 7, 1,
            RestaurantMenuItem.MenuCategory.DESSERT));

        register(new RestaurantMenuItem("honey_toast", "Honigtoast", "Honey Toast",
            List.of(new ItemStack(Items.BREAD), new ItemStack(Items.HONEY_BOTTLE)),
            new ItemStack(Items.BREAD), 60, 12, 1,
            RestaurantMenuItem.MenuCategory.DESSERT));

        // An empty ingredient list means water consumes nothing.
        register(new RestaurantMenuItem("water", "Mineralwasser", "Mineral Water",
            List.of(),
            new ItemStack(Items.POTION), 20, 3, 1,
            RestaurantMenuItem.MenuCategory.DRINK));

        register(new RestaurantMenuItem("milk", "Frische Milch", "Fresh Milk",
            List.of(new ItemStack(Items.MILK_BUCKET)),
            new ItemStack(Items.MILK_BUCKET), 20, 5, 1,
            RestaurantMenuItem.MenuCategory.DRINK));

        register(new RestaurantMenuItem("apple_juice", "Apfelsaft", "Apple Juice",
            List.of(new ItemStack(Items.APPLE, 2)),
            new ItemStack(Items.POTION), 40, 6, 1,
            RestaurantMenuItem.MenuCategory.DRINK));

        register(new RestaurantMenuItem("wine_red", "Rotwein", "Red Wine",
            List.of(new ItemStack(Items.SWEET_BERRIES, 4)),
            new ItemStack(Items.POTION), 20, 15, 1,
            RestaurantMenuItem.MenuCategory.DRINK));

        register(new RestaurantMenuItem("wine_white", "Weißwein", "White Wine",
            List.of(new ItemStack(Items.GLOW_BERRIES, 4)),
            new ItemStack(Items.POTION), 20, 15, 1,
            RestaurantMenuItem.MenuCategory.DRINK));

        register(new RestaurantMenuItem("beer", "Bier vom Fass", "Draft Beer",
            List.of(new ItemStack(Items.WHEAT, 2)),
            new ItemStack(Items.POTION), 20, 8, 1,
            RestaurantMenuItem.MenuCategory.DRINK));

        // Four specials with one step per 24000-tick day, so the cycle repeats every four days.
        DAILY_SPECIALS.addAll(List.of("pasta", "steak", "pizza_margherita", "salmon_gourmet"));
    }

    /**
     * Keyed by the record's id; a later item with the same id replaces the earlier one but keeps
     * its original position in the map.
     */
    private static void register(RestaurantMenuItem item) {
        ITEMS.put(item.id(), item);
    }

    /**
     * Returns null for an id that was never registered.
     */
    public static RestaurantMenuItem getItem(String id) {
        return ITEMS.get(id);
    }

    /**
     * Returns the map's values view in registration order (29 items), not a copy.
     */
    public static Collection<RestaurantMenuItem> getAllItems() {
        return ITEMS.values();
    }

    /**
     * For example, APPETIZER gives bread_basket, bruschetta, soup and garden_salad. SPECIAL
     * matches no registered item, so it returns an empty list. Stream.toList produces an
     * unmodifiable list.
     */
    public static List<RestaurantMenuItem> getItemsByCategory(RestaurantMenuItem.MenuCategory category) {
        return ITEMS.values().stream().filter(i -> i.category() == category).toList();
    }

    /**
     * The level is an inclusive maximum: 0 returns nothing, 1 gives the 20 level-1 items, 2 adds 6
     * more for 26, and 5 or above returns all 29.
     */
    public static List<RestaurantMenuItem> getItemsForChefLevel(int level) {
        return ITEMS.values().stream().filter(i -> i.chefLevelRequired() <= level).toList();
    }

    /**
     * Integer division by 24000, the ticks in a Minecraft day, turns world time into a whole day
     * count, and the modulo picks a slot. For example, 50000 gives day 2, index 2,
     * pizza_margherita. A negative dayTime gives a negative index, and List.get throws.
     */
    public static RestaurantMenuItem getDailySpecial(long dayTime) {
        int dayIndex = (int) ((dayTime / 24000) % DAILY_SPECIALS.size());
        return ITEMS.get(DAILY_SPECIALS.get(dayIndex));
    }

    /**
     * Case-insensitive substring match on both names. The id is matched as stored, which works
     * because every registered id is lower case. An empty query matches every item, and a null
     * query throws on toLowerCase.
     */
    public static List<RestaurantMenuItem> findByKeywords(String query) {
        String lowerQuery = query.toLowerCase();
        return ITEMS.values().stream()
            .filter(item ->
                item.germanName().toLowerCase().contains(lowerQuery) ||
                item.englishName().toLowerCase().contains(lowerQuery) ||
                item.id().contains(lowerQuery))
            .toList();
    }

    /**
     * Fills a fixed German sentence with the special's German name and price; on day index 2 it
     * names Pizza Margherita for 20 Gold. The closing remark about pizza, pasta, steaks and fish
     * is constant text, not derived from the menu.
     */
    public static String getMenuAnnouncement(long dayTime) {
        var special = getDailySpecial(dayTime);
        return "Unser Tagesgericht heute ist " + special.germanName() + " für nur " + special.priceGold() + " Gold. Wir haben auch Pizza, Pasta, Steaks und frische Fischgerichte.";
    }
}
