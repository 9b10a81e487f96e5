/*
 * Holds a price in V for each vanilla Minecraft item and computes stack values from it.
 * registerPrices takes a config builder: it walks the item registry and defines one long entry per
 * vanilla item under the item_prices section, seeded from getDefaultPrices or 100. getPrice then
 * prefers that config entry, looked up by the item's registry path, and falls back to the
 * in-memory itemPrices map and then to 100. calculateValue multiplies the result by the stack
 * size. All state is static and shared by every caller.
 */
package com.fenravan.iv.config;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Zentraler Config für alle Item-zu-V Preise.
 * Jedes Minecraft Item hat einen editierbaren Preis.
 */
public class ItemPriceConfig {

    /**
     * Seeded with each registered vanilla item's default price and changed by setPrice. getPrice
     * reads it only when no config entry exists for the item's path.
     */
    private static final Map<Item, Long> itemPrices = new HashMap<>();
    /**
     * Keyed by registry path without namespace, so "diamond" rather than "minecraft:diamond". It
     * is filled only by registerPrices, so before that runs, getPrice always uses the fallback
     * map.
     */
    private static final Map<String, ModConfigSpec.ConfigValue<Long>> configValues = new HashMap<>();

    /**
     * Registriert alle Config-Werte für Item-Preise.
     */
    public static void registerPrices(ModConfigSpec.Builder builder) {
        // Every entry defined below lands in the item_prices section. The pop() after the loop
        // closes it, and the push and pop must stay paired or later sections of the same builder
        // would nest inside it.
        builder.comment("Item-zu-V Preise - Editierbar für alle Minecraft Items")
                .push("item_prices");

        // Standard-Preise für häufige Items
        Map<Item, Long> defaultPrices = getDefaultPrices();

        // Alle registrierten Items durchgehen und Config-Werte erzeugen
        for (Item item : BuiltInRegistries.ITEM) {
            ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(item);
            
            // Items aus anderen Mods überspringen
            if (itemId != null && !itemId.getNamespace().equals("minecraft")) {
                continue;
            }

            String itemName = itemId != null ? itemId.getPath() : "unknown";
            // Items absent from the defaults map get 100. For example, DIRT gets 10, while an
            // unlisted item such as a stick gets 100.
            long defaultPrice = defaultPrices.getOrDefault(item, 100L);

            // The comment must be set right before defineInRange(), because the builder attaches a
            // pending comment to the next value defined.
            ModConfigSpec.ConfigValue<Long> configValue = builder
                    .comment("Preis für " + itemName + " in V")
                    .defineInRange(itemName, defaultPrice, Long.MIN_VALUE, Long.MAX_VALUE);

            // The handle is stored so getPrice reads the live config value, which follows the
            // loaded config file rather than the default passed here.
            configValues.put(itemName, configValue);
            itemPrices.put(item, defaultPrice);
        }

        builder.pop();
    }

    /**
     * Holt den Preis für ein Item aus der Config.
     * Wenn nicht konfiguriert, Standard 100V.
     */
    public static long getPrice(Item item) {
        Item lookupItem = item;
        
        // Lookup goes by path only, so an item from another namespace whose path matches a vanilla
        // item returns that vanilla item's configured price.
        ResourceLocation itemId = BuiltInRegistries.ITEM.getKey(lookupItem);
        if (itemId != null) {
            String itemName = itemId.getPath();
            ModConfigSpec.ConfigValue<Long> configValue = configValues.get(itemName);
            if (configValue != null) {
                // The config value wins over itemPrices, so a price set through setPrice has no
                // effect for any item that has a config entry.
                return configValue.get();
            }
        }

        // Fallback auf interne Mappings
        return itemPrices.getOrDefault(lookupItem, 100L);
    }

    /**
     * Setzt einen Preis für ein Item in den internen Mappings.
     */
    public static void setPrice(Item item, long price) {
        // Changes only the in-memory map; nothing is written to the config file.
        itemPrices.put(item, price);
    }

    /**
     * Standard-Preise für häufig verwendete Items.
     */
    private static Map<Item, Long> getDefaultPrices() {
        // A new map is built on each call and read once by registerPrices. Every item not put here
        // gets 100 there.
        Map<Item, Long> prices = new HashMap<>();

        // === ROHSTOFFE ===
        prices.put(Items.DIRT, 10L);
        prices.put(Items.COBBLESTONE, 20L);
        prices.put(Items.STONE, 30L);
        prices.put(Items.SAND, 15L);
        prices.put(Items.GRAVEL, 15L);
        prices.put(Items.CLAY, 25L);
        
        // === HOLZ ===
        prices.put(Items.OAK_LOG, 50L);
        prices.put(Items.SPRUCE_LOG, 50L);
        prices.put(Items.BIRCH_LOG, 50L);
        prices.put(Items.JUNGLE_LOG, 50L);
        prices.put(Items.ACACIA_LOG, 50L);
        prices.put(Items.DARK_OAK_LOG, 50L);
        prices.put(Items.OAK_PLANKS, 15L);

        // === ERZE & MINERALIEN ===
        prices.put(Items.COAL, 100L);
        prices.put(Items.RAW_IRON, 500L);
        prices.put(Items.RAW_COPPER, 300L);
        prices.put(Items.RAW_GOLD, 1000L);
        prices.put(Items.REDSTONE, 200L);
        prices.put(Items.REDSTONE_BLOCK, 1800L);
        prices.put(Items.GUNPOWDER, 420L);
        prices.put(Items.LAPIS_LAZULI, 300L);
        prices.put(Items.DIAMOND, 5000L);
        prices.put(Items.EMERALD, 10000L);

        // === MATERIALIEN ===
        prices.put(Items.IRON_INGOT, 800L);
        prices.put(Items.COPPER_INGOT, 500L);
        prices.put(Items.GOLD_INGOT, 1500L);
        prices.put(Items.NETHERITE_INGOT, 50000L);

        // === FOOD ===
        prices.put(Items.WHEAT, 20L);
        prices.put(Items.BREAD, 50L);
        prices.put(Items.APPLE, 30L);
        prices.put(Items.GOLDEN_APPLE, 5000L);
        prices.put(Items.COOKED_BEEF, 100L);
        prices.put(Items.COOKED_PORKCHOP, 100L);
        prices.put(Items.COOKED_CHICKEN, 80L);

        // === TOOLS/WEAPONS ===
        prices.put(Items.IRON_PICKAXE, 2500L);
        prices.put(Items.IRON_AXE, 2500L);
        prices.put(Items.IRON_SHOVEL, 2000L);
        prices.put(Items.IRON_SWORD, 2000L);
        prices.put(Items.IRON_HOE, 2000L);
        prices.put(Items.DIAMOND_PICKAXE, 15000L);
        prices.put(Items.DIAMOND_AXE, 15000L);
        prices.put(Items.DIAMOND_SHOVEL, 12000L);
        prices.put(Items.DIAMOND_SWORD, 12000L);

        // === ARMOR ===
        prices.put(Items.IRON_HELMET, 2000L);
        prices.put(Items.IRON_CHESTPLATE, 3200L);
        prices.put(Items.IRON_LEGGINGS, 2800L);
        prices.put(Items.IRON_BOOTS, 1600L);
        prices.put(Items.DIAMOND_HELMET, 12000L);
        prices.put(Items.DIAMOND_CHESTPLATE, 20000L);
        prices.put(Items.DIAMOND_LEGGINGS, 16000L);
        prices.put(Items.DIAMOND_BOOTS, 10000L);

        // === SPECIAL ITEMS ===
        prices.put(Items.ENDER_PEARL, 1000L);
        prices.put(Items.BLAZE_ROD, 800L);
        prices.put(Items.BLAZE_POWDER, 900L);
        prices.put(Items.FIRE_CHARGE, 2500L);
        prices.put(Items.FIREWORK_ROCKET, 900L);
        prices.put(Items.GHAST_TEAR, 1500L);
        prices.put(Items.NETHER_STAR, 100000L);
        prices.put(Items.DRAGON_EGG, 1000000L);

        // === BLOCKS ===
        prices.put(Items.GLASS, 50L);
        prices.put(Items.OBSIDIAN, 500L);
        prices.put(Items.TNT, 2600L);
        prices.put(Items.GLOWSTONE, 200L);
        prices.put(Items.BOOKSHELF, 300L);
        prices.put(Items.CHEST, 200L);
        prices.put(Items.PISTON, 400L);
        prices.put(Items.STICKY_PISTON, 500L);
        prices.put(Items.REPEATER, 300L);
        prices.put(Items.COMPARATOR, 400L);
        prices.put(Items.HOPPER, 2000L);
        prices.put(Items.DROPPER, 300L);
        prices.put(Items.DISPENSER, 300L);

        // === UTILITIES ===
        prices.put(Items.BREWING_STAND, 1000L);
        prices.put(Items.CAULDRON, 800L);
        prices.put(Items.POTION, 500L);
        prices.put(Items.ENCHANTING_TABLE, 5000L);
        prices.put(Items.ANVIL, 3000L);
        prices.put(Items.EXPERIENCE_BOTTLE, 1000L);

        // === MISC ===
        prices.put(Items.WHEAT_SEEDS, 5L);
        prices.put(Items.CARROT, 10L);
        prices.put(Items.POTATO, 10L);
        prices.put(Items.BEETROOT_SEEDS, 5L);
        prices.put(Items.MELON_SEEDS, 20L);
        prices.put(Items.PUMPKIN_SEEDS, 20L);

        // === DYES & OTHER ===
        prices.put(Items.WHITE_WOOL, 50L);
        prices.put(Items.BLACK_DYE, 20L);
        prices.put(Items.RED_DYE, 20L);
        prices.put(Items.BLUE_DYE, 20L);

        // === MOUNT ITEMS ===
        prices.put(Items.SADDLE, 1000L);
        prices.put(Items.NAME_TAG, 500L);
        prices.put(Items.LEAD, 200L);

        // === WEITERE ===
        prices.put(Items.COMPASS, 400L);
        prices.put(Items.CLOCK, 400L);
        prices.put(Items.MAP, 300L);

        return prices;
    }

    /**
     * Berechnet den V-Wert eines ItemStacks (Preis pro Item mal Anzahl).
     */
    public static long calculateValue(ItemStack stack) {
        // An empty stack is worth 0 without any price lookup.
        if (stack.isEmpty()) {
            return 0L;
        }

        long pricePerItem = getPrice(stack.getItem());
        // Worked example: a stack of 64 diamonds at the default 5000 gives 320000.
        return pricePerItem * stack.getCount();
    }
}
