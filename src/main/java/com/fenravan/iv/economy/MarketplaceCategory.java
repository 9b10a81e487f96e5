/*
 * Fixed set of marketplace filter categories, each pairing a German display label with a lowercase
 * id. fromItemId places an item into one category by substring tests on its id.
 */
package com.fenravan.iv.economy;

/**
 * Marketplace categories with display names
 */
public enum MarketplaceCategory {
    ALL("Alle", "all"),
    BLOCKS("Blöcke", "blocks"),
    ITEMS("Items", "items"),
    TOOLS("Werkzeuge", "tools"),
    WEAPONS("Waffen", "weapons"),
    ARMOR("Rüstung", "armor"),
    FOOD("Nahrung", "food"),
    RESOURCES("Ressourcen", "resources"),
    MISC("Sonstiges", "misc");

    private final String displayName;
    private final String id;

    MarketplaceCategory(String displayName, String id) {
        this.displayName = displayName;
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getId() {
        return id;
    }

    /**
     * Tests run in order and the first match wins, so an id that fits several groups takes the
     * earlier one: "diamond_pickaxe" is TOOLS, not RESOURCES, and "gold_block" is RESOURCES, not
     * BLOCKS. Matching is case-sensitive, anything unmatched becomes ITEMS, and ALL and MISC are
     * never returned.
     */
    public static MarketplaceCategory fromItemId(String itemId) {
        // Determine category based on item ID patterns
        if (itemId.contains("bread") || itemId.contains("apple") || itemId.contains("carrot") ||
            itemId.contains("potato") || itemId.contains("beef") || itemId.contains("pork") ||
            itemId.contains("chicken") || itemId.contains("fish") || itemId.contains("cookie")) {
            return FOOD;
        }
        if (itemId.contains("pickaxe") || itemId.contains("axe") || itemId.contains("shovel") ||
            itemId.contains("hoe") || itemId.contains("shears")) {
            return TOOLS;
        }
        if (itemId.contains("sword") || itemId.contains("bow") || itemId.contains("crossbow") ||
            itemId.contains("trident") || itemId.contains("arrow")) {
            return WEAPONS;
        }
        if (itemId.contains("helmet") || itemId.contains("chestplate") || itemId.contains("leggings") ||
            itemId.contains("boots") || itemId.contains("shield")) {
            return ARMOR;
        }
        if (itemId.contains("diamond") || itemId.contains("emerald") || itemId.contains("gold") ||
            itemId.contains("iron") || itemId.contains("coal") || itemId.contains("redstone") ||
            itemId.contains("lapis") || itemId.contains("quartz")) {
            return RESOURCES;
        }
        // The "stone" test would also match "redstone", but those ids are already caught by the
        // resources check above; "oak_log" and "cobblestone" land here.
        if (itemId.contains("_block") || itemId.contains("stone") || itemId.contains("wood") ||
            itemId.contains("planks") || itemId.contains("log") || itemId.contains("glass") ||
            itemId.contains("brick") || itemId.contains("concrete")) {
            return BLOCKS;
        }
        return ITEMS;
    }
}
