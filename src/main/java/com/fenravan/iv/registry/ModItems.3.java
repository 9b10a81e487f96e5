package com.fenravan.iv.registry;

import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.FoodBEWLRItem;
import com.fenravan.iv.world.item.FrozenFoodItem;
import com.fenravan.iv.world.item.ToastItem;
import com.fenravan.iv.world.item.TowelItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item registrations that map block, block entity and food entries to their registry holders.
 */
public final class ModItems {

    /**
     * Every ITEMS.register call below only queues a supplier, and no item object exists until this
     * register is attached to the mod event bus and the item registry event fires. Reading any
     * holder's get() before that point fails.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    /**
     * The lambda calls ModBlocks.SHOWER.get() only when the registry runs the supplier, so blocks
     * must already be registered by then. ModBlockEntities.SHOWER::get is passed as a method
     * reference and is therefore not resolved at construction. The trailing float is a per-item
     * value handed to BlockEntityBEWLRItem, where 0.35 here and on DIXI_KLO differs from the 0.45
     * used by the other block-entity items.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SHOWER = ITEMS.register("shower", () -> new BlockEntityBEWLRItem(ModBlocks.SHOWER.get(), new Item.Properties(), ModBlockEntities.SHOWER::get, 0.35f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SINK = ITEMS.register("sink", () -> new BlockEntityBEWLRItem(ModBlocks.SINK.get(), new Item.Properties(), ModBlockEntities.SINK::get, 0.45f));
    /**
     * Plain BlockItem entries are used for blocks whose item form needs no block-entity renderer.
     * Only the entries built with BlockEntityBEWLRItem supply a block-entity type.
     */
    public static final DeferredHolder<Item, BlockItem> BATHROOM_SINK_CABINET = ITEMS.register("bathroom_sink_cabinet", () -> new BlockItem(ModBlocks.BATHROOM_SINK_CABINET.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TOWEL_HOLDER = ITEMS.register("towel_holder", () -> new BlockItem(ModBlocks.TOWEL_HOLDER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TOILET_PAPER_HOLDER = ITEMS.register("toilet_paper_holder", () -> new BlockItem(ModBlocks.TOILET_PAPER_HOLDER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> TOILET = ITEMS.register("toilet", () -> new BlockEntityBEWLRItem(ModBlocks.TOILET.get(), new Item.Properties(), ModBlockEntities.TOILET::get, 0.45f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DIXI_KLO = ITEMS.register("dixi_klo", () -> new BlockEntityBEWLRItem(ModBlocks.DIXI_KLO.get(), new Item.Properties(), ModBlockEntities.DIXI_KLO::get, 0.35f));
    /**
     * Each towel pairs a registry name with the DyeColor of the same name, giving one entry per
     * DyeColor constant for all sixteen. A new colour needs both a new name and a matching
     * DyeColor argument, because nothing here derives one from the other.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_WHITE = ITEMS.register("towel_white", () -> new TowelItem(new Item.Properties(), DyeColor.WHITE));
    public static final DeferredHolder<Item, TowelItem> TOWEL_ORANGE = ITEMS.register("towel_orange", () -> new TowelItem(new Item.Properties(), DyeColor.ORANGE));
    public static final DeferredHolder<Item, TowelItem> TOWEL_MAGENTA = ITEMS.register("towel_magenta", () -> new TowelItem(new Item.Properties(), DyeColor.MAGENTA));
    public static final DeferredHolder<Item, TowelItem> TOWEL_LIGHT_BLUE = ITEMS.register("towel_light_blue", () -> new TowelItem(new Item.Properties(), DyeColor.LIGHT_BLUE));
    public static final DeferredHolder<Item, TowelItem> TOWEL_YELLOW = ITEMS.register("towel_yellow", () -> new TowelItem(new Item.Properties(), DyeColor.YELLOW));
    public static final DeferredHolder<Item, TowelItem> TOWEL_LIME = ITEMS.register("towel_lime", () -> new TowelItem(new Item.Properties(), DyeColor.LIME));
    public static final DeferredHolder<Item, TowelItem> TOWEL_PINK = ITEMS.register("towel_pink", () -> new TowelItem(new Item.Properties(), DyeColor.PINK));
    public static final DeferredHolder<Item, TowelItem> TOWEL_GRAY = ITEMS.register("towel_gray", () -> new TowelItem(new Item.Properties(), DyeColor.GRAY));
    public static final DeferredHolder<Item, TowelItem> TOWEL_LIGHT_GRAY = ITEMS.register("towel_light_gray", () -> new TowelItem(new Item.Properties(), DyeColor.LIGHT_GRAY));
    public static final DeferredHolder<Item, TowelItem> TOWEL_CYAN = ITEMS.register("towel_cyan", () -> new TowelItem(new Item.Properties(), DyeColor.CYAN));
    public static final DeferredHolder<Item, TowelItem> TOWEL_PURPLE = ITEMS.register("towel_purple", () -> new TowelItem(new Item.Properties(), DyeColor.PURPLE));
    public static final DeferredHolder<Item, TowelItem> TOWEL_BLUE = ITEMS.register("towel_blue", () -> new TowelItem(new Item.Properties(), DyeColor.BLUE));
    public static final DeferredHolder<Item, TowelItem> TOWEL_BROWN = ITEMS.register("towel_brown", () -> new TowelItem(new Item.Properties(), DyeColor.BROWN));
    public static final DeferredHolder<Item, TowelItem> TOWEL_GREEN = ITEMS.register("towel_green", () -> new TowelItem(new Item.Properties(), DyeColor.GREEN));
    public static final DeferredHolder<Item, TowelItem> TOWEL_RED = ITEMS.register("towel_red", () -> new TowelItem(new Item.Properties(), DyeColor.RED));
    public static final DeferredHolder<Item, TowelItem> TOWEL_BLACK = ITEMS.register("towel_black", () -> new TowelItem(new Item.Properties(), DyeColor.BLACK));
    /**
     * This roll is a bare Item with default properties, so it has no food, durability or custom
     * rendering.
     */
    public static final DeferredHolder<Item, Item> TOILET_PAPER_ROLL = ITEMS.register("toilet_paper_roll", () -> new Item(new Item.Properties()));

    // Frozen food items
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_WATER_BUCKET = ITEMS.register("frozen_water_bucket", () -> new FrozenFoodItem(new Item.Properties().stacksTo(1), Items.WATER_BUCKET));
    /**
     * The bucket variants are limited to a stack size of 1. The other frozen items keep the
     * default stack size.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_MILK_BUCKET = ITEMS.register("frozen_milk_bucket", () -> new FrozenFoodItem(new Item.Properties().stacksTo(1), Items.MILK_BUCKET));
    /**
     * The second argument is the vanilla item each frozen entry is linked to. For meats and fish
     * it is the cooked form, such as COOKED_BEEF, rather than the raw one.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_BREAD = ITEMS.register("frozen_bread", () -> new FrozenFoodItem(new Item.Properties(), Items.BREAD));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_BEEF = ITEMS.register("frozen_beef", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_BEEF));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_PORKCHOP = ITEMS.register("frozen_porkchop", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_PORKCHOP));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_CHICKEN = ITEMS.register("frozen_chicken", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_CHICKEN));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_COD = ITEMS.register("frozen_cod", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_COD));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_SALMON = ITEMS.register("frozen_salmon", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_SALMON));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_APPLE = ITEMS.register("frozen_apple", () -> new FrozenFoodItem(new Item.Properties(), Items.APPLE));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_CARROT = ITEMS.register("frozen_carrot", () -> new FrozenFoodItem(new Item.Properties(), Items.CARROT));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_POTATO = ITEMS.register("frozen_potato", () -> new FrozenFoodItem(new Item.Properties(), Items.POTATO));
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_BERRIES = ITEMS.register("frozen_berries", () -> new FrozenFoodItem(new Item.Properties(), Items.SWEET_BERRIES));

    // Kitchen furniture items
    public static final DeferredHolder<Item, BlockItem> KITCHEN_COUNTER = ITEMS.register("kitchen_counter", () -> new BlockItem(ModBlocks.KITCHEN_COUNTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> KITCHEN_COUNTER_CORNER = ITEMS.register("kitchen_counter_corner", () -> new BlockItem(ModBlocks.KITCHEN_COUNTER_CORNER.get(), new Item.Properties()));
    /**
     * This entry uses ModBlockEntities.CABINET, whose name does not follow the item name, unlike
     * the other block-entity items here.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KITCHEN_CABINET = ITEMS.register("kitchen_cabinet", () -> new BlockEntityBEWLRItem(ModBlocks.KITCHEN_CABINET.get(), new Item.Properties(), ModBlockEntities.CABINET::get, 0.45f));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> RECORD_CABINET = ITEMS.register("record_cabinet", () -> new BlockEntityBEWLRItem(ModBlocks.RECORD_CABINET.get(), new Item.Properties(), ModBlockEntities.RECORD_CABINET::get, 0.45f));
    /**
     * The toaster is a plain BlockItem, so its item form gets no block-entity renderer even though
     * TOAST is a separate item.
     */
    public static final DeferredHolder<Item, BlockItem> TOASTER = ITEMS.register("toaster", () -> new BlockItem(ModBlocks.TOASTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> STOVE_TOP = ITEMS.register("stove_top", () -> new BlockEntityBEWLRItem(ModBlocks.STOVE_TOP.get(), new Item.Properties(), ModBlockEntities.STOVE_TOP::get, 0.45f));
    public static final DeferredHolder<Item, BlockItem> KITCHEN_SINK = ITEMS.register("kitchen_sink", () -> new BlockItem(ModBlocks.KITCHEN_SINK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CHAIR = ITEMS.register("chair", () -> new BlockItem(ModBlocks.CHAIR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> KITCHEN_TABLE = ITEMS.register("kitchen_table", () -> new BlockItem(ModBlocks.KITCHEN_TABLE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> UNIVERSITY_CHAIR = ITEMS.register("university_chair", () -> new BlockItem(ModBlocks.UNIVERSITY_CHAIR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> LECTURE_PODIUM = ITEMS.register("lecture_podium", () -> new BlockItem(ModBlocks.LECTURE_PODIUM.get(), new Item.Properties()));

    // Toast item
    public static final DeferredHolder<Item, ToastItem> TOAST = ITEMS.register("toast", () -> new ToastItem(new Item.Properties()));

    // Food items
    public static final DeferredHolder<Item, Item> PIZZA_MARGHERITA = ITEMS.register("pizza_margherita",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f).build()),
                    ModItemBEWLR.RenderType3D.PIZZA_MARGHERITA));

    /**
     * Salami gives 9 nutrition at a 0.9 saturation modifier, one more nutrition than margherita
     * and funghi, which both give 8.
     */
    public static final DeferredHolder<Item, Item> PIZZA_SALAMI = ITEMS.register("pizza_salami",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9f).build()),
                    ModItemBEWLR.RenderType3D.PIZZA_SALAMI));

    public static final DeferredHolder<Item, Item> PIZZA_FUNGHI = ITEMS.register("pizza_funghi",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.85f).build()),
                    ModItemBEWLR.RenderType3D.PIZZA_FUNGHI));

    /**
     * Raw pizza and dough get Properties without food(), so they use the custom 3D render but
     * cannot be eaten.
     */
    public static final DeferredHolder<Item, Item> PIZZA_RAW = ITEMS.register("pizza_raw",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.PIZZA_RAW));

    public static final DeferredHolder<Item, Item> PIZZA_DOUGH = ITEMS.register("pizza_dough",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.PIZZA_DOUGH));

    /**
     * Whole salami and the cheese block are not edible, while salami slices are edible with 3
     * nutrition.
     */
    public static final DeferredHolder<Item, Item> SALAMI_WHOLE = ITEMS.register("salami_whole",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.SALAMI_WHOLE));

    /**
     * Only the sliced form has FoodProperties attached.
     */
    public static final DeferredHolder<Item, Item> SALAMI_SLICES = ITEMS.register("salami_slices",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.5f).build()),
                    ModItemBEWLR.RenderType3D.SALAMI_SLICES));

    public static final DeferredHolder<Item, Item> CHEESE_BLOCK = ITEMS.register("cheese_block",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.CHEESE_BLOCK));

    public static final DeferredHolder<Item, Item> CHEESE_GRATED = ITEMS.register("cheese_grated",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.CHEESE_GRATED));

    public static final DeferredHolder<Item, Item> MUSHROOM_SLICED = ITEMS.register("mushroom_sliced",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.MUSHROOM_SLICED));

    /**
     * Tomato sauce is a plain Item with no FoodBEWLRItem render type, unlike the other pizza
     * ingredients.
     */
    public static final DeferredHolder<Item, Item> TOMATO_SAUCE = ITEMS.register("tomato_sauce",
            () -> new Item(new Item.Properties()));

    // Soup items
    public static final DeferredHolder<Item, Item> SOUP_MUSHROOM = ITEMS.register("soup_mushroom",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_MUSHROOM));

    /**
     * Each soup is built with .stacksTo(1) after food(), so the food settings and the stack limit
     * of 1 sit on the same Properties object.
     */
    public static final DeferredHolder<Item, Item> SOUP_BEETROOT = ITEMS.register("soup_beetroot",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_BEETROOT));

    public static final DeferredHolder<Item, Item> SOUP_TOMATO = ITEMS.register("soup_tomato",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_TOMATO));

    /**
     * Rabbit soup is the most filling soup here, at 10 nutrition with a 0.8 saturation modifier.
     */
    public static final DeferredHolder<Item, Item> SOUP_RABBIT = ITEMS.register("soup_rabbit",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.8f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_RABBIT));

    public static final DeferredHolder<Item, Item> SOUP_VEGETABLE = ITEMS.register("soup_vegetable",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.7f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_VEGETABLE));

    /**
     * Pumpkin soup uses a 0.6 saturation modifier, against 0.7 for the other 6-nutrition soups.
     */
    public static final DeferredHolder<Item, Item> SOUP_PUMPKIN = ITEMS.register("soup_pumpkin",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.6f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_PUMPKIN));

    // Raw meat items
    public static final DeferredHolder<Item, Item> RAW_BEEF = ITEMS.register("raw_beef",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.3f).build()),
                    ModItemBEWLR.RenderType3D.RAW_BEEF));

    /**
     * The raw meats differ only in nutrition and saturation. Beef gives 3 nutrition, while chicken
     * and mutton give 2, all three at a 0.3 modifier.
     */
    public static final DeferredHolder<Item, Item> RAW_CHICKEN = ITEMS.register("raw_chicken",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build()),
                    ModItemBEWLR.RenderType3D.RAW_CHICKEN));

    public static final DeferredHolder<Item, Item> RAW_MUTTON = ITEMS.register("raw_mutton",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build()),
                    ModItemBEWLR.RenderType3D.RAW_MUTTON));

    /**
     * Raw fish is set lower still, at a 0.1 saturation modifier.
     */
    public static final DeferredHolder<Item, Item> RAW_COD = ITEMS.register("raw_cod",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1f).build()),
                    ModItemBEWLR.RenderType3D.RAW_COD));

    public static final DeferredHolder<Item, Item> RAW_SALMON = ITEMS.register("raw_salmon",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1f).build()),
                    ModItemBEWLR.RenderType3D.RAW_SALMON));

    /**
     * The bread loaf gives 5 nutrition with a 0.6 saturation modifier.
     */
    public static final DeferredHolder<Item, Item> BREAD_LOAF = ITEMS.register("bread_loaf",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(5).saturationModifier(0.6f).build()),
                    ModItemBEWLR.RenderType3D.BREAD_LOAF));

    // Water bottle item
    public static final DeferredHolder<Item, Item> WATER_BOTTLE_ITEM = ITEMS.register("water_bottle_item",
            () -> new FoodBEWLRItem(new Item.Properties().stacksTo(16),
                    ModItemBEWLR.RenderType3D.WATER_BOTTLE));

    // Kitchen tools
    public static final DeferredHolder<Item, Item> KITCHEN_KNIFE = ITEMS.register("kitchen_knife",
            () -> new FoodBEWLRItem(new Item.Properties().durability(250), ModItemBEWLR.RenderType3D.KITCHEN_KNIFE));

    /**
     * Setting durability makes these items damageable. The knife takes 250 uses and the rolling
     * pin takes 100. Both are still FoodBEWLRItem instances for rendering only, since neither has
     * food() set.
     */
    public static final DeferredHolder<Item, Item> ROLLING_PIN = ITEMS.register("rolling_pin",
            () -> new FoodBEWLRItem(new Item.Properties().durability(100), ModItemBEWLR.RenderType3D.ROLLING_PIN));

}
