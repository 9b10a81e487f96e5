package com.fenravan.iv.registry;
import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.EntityBEWLRItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registration holder for every item of the mod. Entries are created only after ITEMS is attached
 * to the mod event bus, so no holder below may be read with get() before the item registry event
 * has run.
 */
public final class ModItems {
    /**
     * The namespace must equal the mod id. Every item becomes "intelligentvillagers:<name>", so
     * changing it or any name below renames the item and orphans stacks already saved in worlds.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    // Medical supplies
    //
    // Emergency items
    public static final DeferredHolder<Item, Item> BANDAGE = ITEMS.register("bandage",
            () -> new Item(new Item.Properties().stacksTo(64)));          // basic wound dressing
    /**
     * Names must be unique, lowercase and path-safe. Registering the same name twice in one
     * register fails at startup.
     */
    public static final DeferredHolder<Item, Item> ANTISEPTIC = ITEMS.register("antiseptic",
            () -> new Item(new Item.Properties().stacksTo(64)));           // topical disinfectant
    /**
     * stacksTo caps the stack size, and vanilla allows at most 64. The medical items drop in steps
     * (64, 32, 16, 8, 4, 1), with scarcer supplies holding fewer per slot.
     */
    public static final DeferredHolder<Item, Item> PAIN_KILLER = ITEMS.register("pain_killer",
            () -> new Item(new Item.Properties().stacksTo(64)));           // analgesic tablets
    public static final DeferredHolder<Item, Item> ANTIBIOTIC = ITEMS.register("antibiotic",
            () -> new Item(new Item.Properties().stacksTo(32)));
    public static final DeferredHolder<Item, Item> FEVER_MEDICINE = ITEMS.register("fever_medicine",
            () -> new Item(new Item.Properties().stacksTo(32)));
    public static final DeferredHolder<Item, Item> COUGH_SYRUP = ITEMS.register("cough_syrup",
            () -> new Item(new Item.Properties().stacksTo(32)));
    public static final DeferredHolder<Item, Item> VITAMIN_SUPPLEMENT = ITEMS.register("vitamin_supplement",
            () -> new Item(new Item.Properties().stacksTo(32)));
    public static final DeferredHolder<Item, Item> ANTIVIRAL = ITEMS.register("antiviral",
            () -> new Item(new Item.Properties().stacksTo(16)));
    public static final DeferredHolder<Item, Item> SURGICAL_KIT = ITEMS.register("surgical_kit",
            () -> new Item(new Item.Properties().stacksTo(8)));
    public static final DeferredHolder<Item, Item> BLOOD_TRANSFUSION = ITEMS.register("blood_transfusion",
            () -> new Item(new Item.Properties().stacksTo(8)));
    public static final DeferredHolder<Item, Item> EMERGENCY_INJECTION = ITEMS.register("emergency_injection",
            () -> new Item(new Item.Properties().stacksTo(4)));
    /**
     * stacksTo(1) makes this item unstackable, so each cure takes a full inventory slot.
     */
    public static final DeferredHolder<Item, Item> EXPERIMENTAL_CURE = ITEMS.register("experimental_cure",
            () -> new Item(new Item.Properties().stacksTo(1)));
    //
    // Supply crate items
    public static final DeferredHolder<Item, Item> FIRST_AID_KIT = ITEMS.register("first_aid_kit",
            () -> new Item(new Item.Properties().stacksTo(8)));            // standard first aid kit
    /**
     * Supply crate items hold 8 to 16 per stack, except the syringe at 32. Changing a limit does
     * not split oversized stacks that already exist.
     */
    public static final DeferredHolder<Item, Item> STRETCHER_BLANKET = ITEMS.register("stretcher_blanket",
            () -> new Item(new Item.Properties().stacksTo(16)));          // patient transport blanket
    public static final DeferredHolder<Item, Item> OXYGEN_MASK = ITEMS.register("oxygen_mask",
            () -> new Item(new Item.Properties().stacksTo(16)));          // respiratory support mask
    public static final DeferredHolder<Item, Item> SPLINT = ITEMS.register("splint",
            () -> new Item(new Item.Properties().stacksTo(16)));          // bone fracture stabilization
    public static final DeferredHolder<Item, Item> SYRINGE = ITEMS.register("syringe",
            () -> new Item(new Item.Properties().stacksTo(32)));          // injection delivery
    public static final DeferredHolder<Item, Item> IV_BAG = ITEMS.register("iv_bag",
            () -> new Item(new Item.Properties().stacksTo(8)));            // intravenous fluid bag
    //
    // Diagnostic tools
    public static final DeferredHolder<Item, Item> STETHOSCOPE = ITEMS.register("stethoscope",
            () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * Diagnostic tools are single-stack, like the stethoscope above and the thermometer below.
     */
    public static final DeferredHolder<Item, Item> BLOOD_PRESSURE_MONITOR = ITEMS.register("blood_pressure_monitor",
            () -> new Item(new Item.Properties().stacksTo(1)));
    public static final DeferredHolder<Item, Item> THERMOMETER = ITEMS.register("thermometer",
            () -> new Item(new Item.Properties().stacksTo(1)));
    //
    // Treatment materials
    public static final DeferredHolder<Item, Item> SUTURE_KIT = ITEMS.register("suture_kit",
            () -> new Item(new Item.Properties().stacksTo(16)));          // wound repair kit
    public static final DeferredHolder<Item, Item> CAST_MATERIAL = ITEMS.register("cast_material",
            () -> new Item(new Item.Properties().stacksTo(8)));           // fracture immobilization
    /**
     * Only 4 per stack, like the emergency injection.
     */
    public static final DeferredHolder<Item, Item> BAG_VALVE_MASK = ITEMS.register("bag_valve_mask",
            () -> new Item(new Item.Properties().stacksTo(4)));
    //
    // Ambulance vehicle
    public static final DeferredHolder<Item, Item> AMBULANCE_ITEM = ITEMS.register("ambulance",
            () -> new EntityBEWLRItem(ModEntities.AMBULANCE_VEHICLE,
                    new Item.Properties().stacksTo(1), 0.2f));

    /**
     * The spawn egg receives the entity holder itself, not its value, so the entity type is
     * resolved later and may be registered after items. The colours are 0xRRGGBB, a red base with
     * white spots.
     */
    public static final DeferredHolder<Item, SpawnEggItem> PARAMEDIC_EGG = ITEMS.register("paramedic_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.PARAMEDIC, 0xFF0000, 0xFFFFFF, new Item.Properties()));

    /**
     * Same deferred pattern as the paramedic egg, with a dark red base and orange-red spots.
     */
    public static final DeferredHolder<Item, SpawnEggItem> HELL_WARDEN_EGG = ITEMS.register("hell_warden_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.HELL_WARDEN, 0x4A0000, 0xFF4500, new Item.Properties()));

    // Restaurant Blocks (some items render a scaled 3D preview via BlockEntityBEWLRItem)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> RESTAURANT = ITEMS.register("restaurant",
            () -> new BlockEntityBEWLRItem(ModBlocks.RESTAURANT.get(), new Item.Properties(),
                    () -> ModBlockEntities.RESTAURANT.get(), 0.4f));
    /**
     * Block items call ModBlocks...get() inside the supplier, so the block is looked up only when
     * the item is built. NeoForge registers blocks before items, so calling get() outside the
     * lambda, in a static initializer, would fail because the block does not exist yet.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_TABLE_SMALL = ITEMS.register("restaurant_table_small",
            () -> new BlockItem(ModBlocks.RESTAURANT_TABLE_SMALL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_TABLE_MEDIUM = ITEMS.register("restaurant_table_medium",
            () -> new BlockItem(ModBlocks.RESTAURANT_TABLE_MEDIUM.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_TABLE_LARGE = ITEMS.register("restaurant_table_large",
            () -> new BlockItem(ModBlocks.RESTAURANT_TABLE_LARGE.get(), new Item.Properties()));
    /**
     * The block entity type is wrapped in a further supplier because block entity types may still
     * be unregistered when items are built. It is resolved only when the preview is drawn. The
     * trailing float is the preview scale: large multi-block pieces use 0.25, while small tabletop
     * pieces use up to 0.65.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> RESTAURANT_TABLE_LONG = ITEMS.register("restaurant_table_long",
            () -> new BlockEntityBEWLRItem(ModBlocks.RESTAURANT_TABLE_LONG.get(), new Item.Properties(),
                    () -> ModBlockEntities.RESTAURANT_TABLE_LONG.get(), 0.25f));

    // Table Top Decor Blocks
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DINING_PLATE = ITEMS.register("dining_plate",
            () -> new BlockEntityBEWLRItem(ModBlocks.DINING_PLATE.get(), new Item.Properties(),
                    () -> ModBlockEntities.DINING_PLATE.get(), 0.65f));
    /**
     * Same scale as the dining plate (0.65), so the glass and the plate render at a matching size
     * in the inventory.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DINING_GLASS = ITEMS.register("dining_glass",
            () -> new BlockEntityBEWLRItem(ModBlocks.DINING_GLASS.get(), new Item.Properties(),
                    () -> ModBlockEntities.DINING_GLASS.get(), 0.65f));
    /**
     * Scale 0.45 sits between the small plate and glass (0.65) and the big tables (0.25).
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> PLACE_SETTING = ITEMS.register("place_setting",
            () -> new BlockEntityBEWLRItem(ModBlocks.PLACE_SETTING.get(), new Item.Properties(),
                    () -> ModBlockEntities.PLACE_SETTING.get(), 0.45f));
    /**
     * Large table preview, scaled down to 0.25 like the long restaurant table.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DINING_TABLE_4 = ITEMS.register("dining_table_4",
            () -> new BlockEntityBEWLRItem(ModBlocks.DINING_TABLE_4.get(), new Item.Properties(),
                    () -> ModBlockEntities.DINING_TABLE_4.get(), 0.25f));
    /**
     * Plain BlockItem with no custom renderer. The icon comes from the block or item model JSON
     * under this name, and a missing model shows the missing-texture cube.
     */
    public static final DeferredHolder<Item, BlockItem> TABLECLOTH_RED = ITEMS.register("tablecloth_red",
            () -> new BlockItem(ModBlocks.TABLECLOTH_RED.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TABLECLOTH_WHITE = ITEMS.register("tablecloth_white",
            () -> new BlockItem(ModBlocks.TABLECLOTH_WHITE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TABLECLOTH_GREEN = ITEMS.register("tablecloth_green",
            () -> new BlockItem(ModBlocks.TABLECLOTH_GREEN.get(), new Item.Properties()));

    // Seating
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_CHAIR = ITEMS.register("restaurant_chair",
            () -> new BlockItem(ModBlocks.RESTAURANT_CHAIR.get(), new Item.Properties()));
    /**
     * No stacksTo is set on block items here, so the default maximum of 64 applies.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_CHAIR_FANCY = ITEMS.register("restaurant_chair_fancy",
            () -> new BlockItem(ModBlocks.RESTAURANT_CHAIR_FANCY.get(), new Item.Properties()));

    // Bar Blocks
    public static final DeferredHolder<Item, BlockItem> BAR_COUNTER = ITEMS.register("bar_counter",
            () -> new BlockItem(ModBlocks.BAR_COUNTER.get(), new Item.Properties()));
    /**
     * The corner and entrance variants are separate registry entries. Each needs its own block in
     * ModBlocks under the matching field.
     */
    public static final DeferredHolder<Item, BlockItem> BAR_COUNTER_CORNER = ITEMS.register("bar_counter_corner",
            () -> new BlockItem(ModBlocks.BAR_COUNTER_CORNER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BAR_COUNTER_ENTRANCE = ITEMS.register("bar_counter_entrance",
            () -> new BlockItem(ModBlocks.BAR_COUNTER_ENTRANCE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BAR_STOOL = ITEMS.register("bar_stool",
            () -> new BlockItem(ModBlocks.BAR_STOOL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BAR_SHELF = ITEMS.register("bar_shelf",
            () -> new BlockItem(ModBlocks.BAR_SHELF.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINE_BOTTLE_RED = ITEMS.register("wine_bottle_red",
            () -> new BlockItem(ModBlocks.WINE_BOTTLE_RED.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINE_BOTTLE_WHITE = ITEMS.register("wine_bottle_white",
            () -> new BlockItem(ModBlocks.WINE_BOTTLE_WHITE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> OLIVE_OIL_BOTTLE = ITEMS.register("olive_oil_bottle",
            () -> new BlockItem(ModBlocks.OLIVE_OIL_BOTTLE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BALSAMIC_VINEGAR_BOTTLE = ITEMS.register("balsamic_vinegar_bottle",
            () -> new BlockItem(ModBlocks.BALSAMIC_VINEGAR_BOTTLE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINE_GLASS_RED = ITEMS.register("wine_glass_red",
            () -> new BlockItem(ModBlocks.WINE_GLASS_RED.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINE_GLASS_WHITE = ITEMS.register("wine_glass_white",
            () -> new BlockItem(ModBlocks.WINE_GLASS_WHITE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINE_GLASS_EMPTY = ITEMS.register("wine_glass_empty",
            () -> new BlockItem(ModBlocks.WINE_GLASS_EMPTY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WATER_GLASS = ITEMS.register("water_glass",
            () -> new BlockItem(ModBlocks.WATER_GLASS.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINE_BARREL = ITEMS.register("wine_barrel",
            () -> new BlockItem(ModBlocks.WINE_BARREL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> WINE_BARREL_HORIZONTAL = ITEMS.register("wine_barrel_horizontal",
            () -> new BlockItem(ModBlocks.WINE_BARREL_HORIZONTAL.get(), new Item.Properties()));

    // Food Presentation
    public static final DeferredHolder<Item, BlockItem> PLATE_EMPTY = ITEMS.register("plate_empty",
            () -> new BlockItem(ModBlocks.PLATE_EMPTY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PLATE_PASTA = ITEMS.register("plate_pasta",
            () -> new BlockItem(ModBlocks.PLATE_PASTA.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PLATE_PIZZA_SLICE = ITEMS.register("plate_pizza_slice",
            () -> new BlockItem(ModBlocks.PLATE_PIZZA_SLICE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CUTLERY_SET = ITEMS.register("cutlery_set",
            () -> new BlockItem(ModBlocks.CUTLERY_SET.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> NAPKIN_FOLDED = ITEMS.register("napkin_folded",
            () -> new BlockItem(ModBlocks.NAPKIN_FOLDED.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> BREAD_BASKET = ITEMS.register("bread_basket",
            () -> new BlockItem(ModBlocks.BREAD_BASKET.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CANDLE_HOLDER = ITEMS.register("candle_holder",
            () -> new BlockItem(ModBlocks.CANDLE_HOLDER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SALT_PEPPER_SET = ITEMS.register("salt_pepper_set",
            () -> new BlockItem(ModBlocks.SALT_PEPPER_SET.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> PARMESAN_WHEEL = ITEMS.register("parmesan_wheel",
            () -> new BlockItem(ModBlocks.PARMESAN_WHEEL.get(), new Item.Properties()));

    // Kitchen Equipment
    public static final DeferredHolder<Item, BlockItem> KITCHEN_PASS_WINDOW = ITEMS.register("kitchen_pass_window",
            () -> new BlockItem(ModBlocks.KITCHEN_PASS_WINDOW.get(), new Item.Properties()));
    /**
     * Uses the same 3D preview renderer as the other block-entity items. Scale 0.35 keeps the oven
     * inside the slot.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> PIZZA_OVEN = ITEMS.register("pizza_oven",
            () -> new BlockEntityBEWLRItem(ModBlocks.PIZZA_OVEN.get(), new Item.Properties(),
                    () -> ModBlockEntities.PIZZA_OVEN.get(), 0.35f));
    /**
     * Plain block item. Only the oven and cutting board in this group get a 3D preview.
     */
    public static final DeferredHolder<Item, BlockItem> PREPARATION_TABLE = ITEMS.register("preparation_table",
            () -> new BlockItem(ModBlocks.PREPARATION_TABLE.get(), new Item.Properties()));
    /**
     * The cutting board is small, so its preview is scaled up to 0.5, compared with 0.35 for the
     * oven.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CUTTING_BOARD = ITEMS.register("cutting_board",
            () -> new BlockEntityBEWLRItem(ModBlocks.CUTTING_BOARD.get(), new Item.Properties(),
                    () -> ModBlockEntities.CUTTING_BOARD.get(), 0.5f));
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_KITCHEN_COUNTER = ITEMS.register("restaurant_kitchen_counter",
            () -> new BlockItem(ModBlocks.RESTAURANT_KITCHEN_COUNTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> POT_RACK = ITEMS.register("pot_rack",
            () -> new BlockItem(ModBlocks.POT_RACK.get(), new Item.Properties()));

    // Restaurant Infrastructure
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_GATE = ITEMS.register("restaurant_gate",
            () -> new BlockItem(ModBlocks.RESTAURANT_GATE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MENU_BOARD = ITEMS.register("menu_board",
            () -> new BlockItem(ModBlocks.MENU_BOARD.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_CASH_REGISTER = ITEMS.register("restaurant_cash_register",
            () -> new BlockItem(ModBlocks.RESTAURANT_CASH_REGISTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> RECEPTION_PODIUM = ITEMS.register("reception_podium",
            () -> new BlockItem(ModBlocks.RECEPTION_PODIUM.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> FLOWER_VASE = ITEMS.register("flower_vase",
            () -> new BlockItem(ModBlocks.FLOWER_VASE.get(), new Item.Properties()));

    // Restaurant Atmosphere
    public static final DeferredHolder<Item, BlockItem> ITALIAN_FLAG_WALL = ITEMS.register("italian_flag_wall",
            () -> new BlockItem(ModBlocks.ITALIAN_FLAG_WALL.get(), new Item.Properties()));
    /**
     * The black and white floor tiles are two distinct items. Each needs its own model and block.
     */
    public static final DeferredHolder<Item, BlockItem> CHECKERED_FLOOR_BLACK = ITEMS.register("checkered_floor_black",
            () -> new BlockItem(ModBlocks.CHECKERED_FLOOR_BLACK.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CHECKERED_FLOOR_WHITE = ITEMS.register("checkered_floor_white",
            () -> new BlockItem(ModBlocks.CHECKERED_FLOOR_WHITE.get(), new Item.Properties()));

    // Airport Blocks
    public static final DeferredHolder<Item, BlockItem> RUNWAY_EDGE = ITEMS.register("runway_edge",
            () -> new BlockItem(ModBlocks.RUNWAY_EDGE.get(), new Item.Properties()));
    /**
     * Airport block items follow the same pattern. Their blocks must be present in ModBlocks
     * before item registration, or get() inside the supplier fails at startup.
     */
    public static final DeferredHolder<Item, BlockItem> TAXIWAY = ITEMS.register("taxiway",
            () -> new BlockItem(ModBlocks.TAXIWAY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> APRON = ITEMS.register("apron",
            () -> new BlockItem(ModBlocks.APRON.get(), new Item.Properties()));

}
