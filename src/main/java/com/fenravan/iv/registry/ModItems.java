package com.fenravan.iv.registry;

import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.CurrencyCheckItem;
import com.fenravan.iv.world.item.DoughItem;
import com.fenravan.iv.world.item.FlourItem;
import com.fenravan.iv.world.item.GrainItem;
import com.fenravan.iv.world.item.SpyMapItem;
import com.fenravan.iv.world.item.StrawItem;
import com.fenravan.iv.world.item.VCurrencyItem;
import com.fenravan.iv.world.item.stock.StockItem;
import com.fenravan.iv.world.item.stock.StockType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers the mod's items: block items, block-entity items, currency, stock items,
 * vehicle parts and grain products.
 */
public final class ModItems {
    /**
     * Holder class for static registry fields only, so it is never instantiated.
     */
    private ModItems() {}

    /**
     * All ids below land in the intelligentvillagers namespace, so each entry's registry id is
     * intelligentvillagers:<name>. Saved worlds and recipes refer to items by that id, so renaming
     * an entry orphans existing stacks. Each supplier runs only when the register fires. Blocks
     * are registered before items, which is why ModBlocks.X.get() inside the lambdas resolves.
     * Calling get() outside a supplier, for example in a static field initializer, would fail
     * because the block would not exist yet.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    public static final DeferredHolder<Item, BlockItem> BARRACKS = ITEMS.register("barracks",
        () -> new BlockItem(ModBlocks.BARRACKS.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> VILLAGERS_HOME = ITEMS.register("villagers_home",
        () -> new BlockItem(ModBlocks.VILLAGERS_HOME.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> WAREHOUSE = ITEMS.register("warehouse",
        () -> new BlockItem(ModBlocks.WAREHOUSE.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> BUILDERS_HUT = ITEMS.register("builders_hut",
        () -> new BlockItem(ModBlocks.BUILDERS_HUT.get(), new Item.Properties()));

    /**
     * The block entity type is handed over as a method reference rather than a resolved value.
     * That keeps the lookup lazy, so it does not need ModBlockEntities to be populated when this
     * supplier runs. Every BlockEntityBEWLRItem entry follows the same pattern: the block and the
     * block entity type must come from the same entry in ModBlocks and ModBlockEntities.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FRIDGE = ITEMS.register("fridge",
        () -> new BlockEntityBEWLRItem(ModBlocks.FRIDGE.get(), new Item.Properties(), ModBlockEntities.FRIDGE::get, 0.45F));

    public static final DeferredHolder<Item, BlockItem> RANCHER = ITEMS.register("rancher",
        () -> new BlockItem(ModBlocks.RANCHER.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FARM = ITEMS.register("farm",
        () -> new BlockEntityBEWLRItem(ModBlocks.FARM.get(), new Item.Properties(), ModBlockEntities.FARM::get, 0.45F));

    public static final DeferredHolder<Item, BlockItem> LUMBERJACK_HUT = ITEMS.register("lumberjack_hut",
        () -> new BlockItem(ModBlocks.LUMBERJACK_HUT.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockItem> MINE = ITEMS.register("mine",
        () -> new BlockItem(ModBlocks.MINE.get(), new Item.Properties()));

    // Processing / Renewable Energy
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WINDMILL = ITEMS.register("windmill",
        () -> new BlockEntityBEWLRItem(ModBlocks.WINDMILL.get(), new Item.Properties(), ModBlockEntities.WINDMILL::get, 0.45F));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GRINDING_STONE = ITEMS.register("grinding_stone",
        () -> new BlockEntityBEWLRItem(ModBlocks.GRINDING_STONE.get(), new Item.Properties(), ModBlockEntities.GRINDING_STONE::get, 0.35F));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SIFTER = ITEMS.register("sifter",
        () -> new BlockEntityBEWLRItem(ModBlocks.SIFTER.get(), new Item.Properties(), ModBlockEntities.SIFTER::get, 0.45F));
    public static final DeferredHolder<Item, BlockItem> MIXER = ITEMS.register("mixer",
        () -> new BlockItem(ModBlocks.MIXER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SOLAR_PANEL = ITEMS.register("solar_panel",
        () -> new BlockItem(ModBlocks.SOLAR_PANEL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> SOLAR_ARRAY = ITEMS.register("solar_array",
        () -> new BlockItem(ModBlocks.SOLAR_ARRAY.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> KINETIC_CONVERTER = ITEMS.register("kinetic_converter",
        () -> new BlockItem(ModBlocks.KINETIC_CONVERTER.get(), new Item.Properties()));

    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CONVEYOR_BELT = ITEMS.register("conveyor_belt",
        () -> new BlockEntityBEWLRItem(ModBlocks.CONVEYOR_BELT.get(), new Item.Properties(), ModBlockEntities.CONVEYOR_BELT::get, 0.45F));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAWMILL = ITEMS.register("sawmill",
        () -> new BlockEntityBEWLRItem(ModBlocks.SAWMILL.get(), new Item.Properties(), ModBlockEntities.SAWMILL::get, 0.35F));
    // Getrennte BEWLR-Items für die Sägewerk-Zustände (halber Stamm, Bretter)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAWMILL_HALF_LOG = ITEMS.register("sawmill_half_log",
        () -> new BlockEntityBEWLRItem(ModBlocks.SAWMILL_HALF_LOG.get(), new Item.Properties(), ModBlockEntities.SAWMILL_HALF_LOG::get, 0.75F));
    /**
     * The half-log and planks variants are registered as separate items with their own block and
     * block entity type, each pairing the matching ModBlocks and ModBlockEntities entry. They also
     * use their own float argument of 0.75, distinct from SAWMILL's 0.35.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAWMILL_PLANKS = ITEMS.register("sawmill_planks",
        () -> new BlockEntityBEWLRItem(ModBlocks.SAWMILL_PLANKS.get(), new Item.Properties(), ModBlockEntities.SAWMILL_PLANKS::get, 0.75F));
    public static final DeferredHolder<Item, BlockItem> ELECTRICAL_CABLE = ITEMS.register("electrical_cable",
        () -> new BlockItem(ModBlocks.ELECTRICAL_CABLE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KINETIC_SHAFT = ITEMS.register("kinetic_shaft",
        () -> new BlockEntityBEWLRItem(ModBlocks.KINETIC_SHAFT.get(), new Item.Properties(), ModBlockEntities.KINETIC_SHAFT::get, 0.45F));
    // Kinetische Erweiterung
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GEARBOX = ITEMS.register("gearbox",
        () -> new BlockEntityBEWLRItem(ModBlocks.GEARBOX.get(), new Item.Properties(), ModBlockEntities.GEARBOX::get, 0.45F));
    /**
     * The rotor uses 0.12F, the smallest float argument in this file. Each BlockEntityBEWLRItem
     * carries its own value rather than a shared constant, so changing one does not affect the
     * others.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WINDMILL_ROTOR = ITEMS.register("windmill_rotor",
        () -> new BlockEntityBEWLRItem(ModBlocks.WINDMILL_ROTOR.get(), new Item.Properties(), ModBlockEntities.WINDMILL_ROTOR::get, 0.12F));
    public static final DeferredHolder<Item, BlockItem> GRAIN_HOPPER = ITEMS.register("grain_hopper",
        () -> new BlockItem(ModBlocks.GRAIN_HOPPER.get(), new Item.Properties()));

    // Infrastruktur / Handel
    public static final DeferredHolder<Item, BlockItem> TOWN_HALL = ITEMS.register("town_hall",
        () -> new BlockItem(ModBlocks.TOWN_HALL.get(), new Item.Properties()));
    // Diplomacy Table als BEWLR-Item
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DIPLOMACY_TABLE = ITEMS.register("diplomacy_table",
        () -> new BlockEntityBEWLRItem(ModBlocks.DIPLOMACY_TABLE.get(), new Item.Properties(), ModBlockEntities.DIPLOMACY_TABLE::get, 0.4F));
    public static final DeferredHolder<Item, BlockItem> TAX_OFFICE = ITEMS.register("tax_office",
        () -> new BlockItem(ModBlocks.TAX_OFFICE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> STOCK_EXCHANGE = ITEMS.register("stock_exchange",
        () -> new BlockItem(ModBlocks.STOCK_EXCHANGE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MARKETPLACE = ITEMS.register("marketplace",
        () -> new BlockItem(ModBlocks.MARKETPLACE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> MARKETPLACE_COLLECTION_BOX = ITEMS.register("marketplace_collection_box",
        () -> new BlockItem(ModBlocks.MARKETPLACE_COLLECTION_BOX.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> CROSSWORLD_PORTAL_ANCHOR = ITEMS.register("crossworld_portal_anchor",
        () -> new BlockItem(ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> HERO_HALL = ITEMS.register("hero_hall",
        () -> new BlockItem(ModBlocks.HERO_HALL.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> HERO_MANSION = ITEMS.register("hero_mansion",
        () -> new BlockItem(ModBlocks.HERO_MANSION.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> TOWN_JOB_BOARD = ITEMS.register("town_job_board",
        () -> new BlockItem(ModBlocks.TOWN_JOB_BOARD.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> ALLIANCE_JOB_BOARD = ITEMS.register("alliance_job_board",
        () -> new BlockItem(ModBlocks.ALLIANCE_JOB_BOARD.get(), new Item.Properties()));
    /**
     * Currency, check and spy-map items take only properties and have no backing block, unlike the
     * block-based entries above.
     */
    public static final DeferredHolder<Item, VCurrencyItem> V_CURRENCY = ITEMS.register("v_currency",
        () -> new VCurrencyItem(new Item.Properties()));
    public static final DeferredHolder<Item, CurrencyCheckItem> CURRENCY_CHECK = ITEMS.register("currency_check",
        () -> new CurrencyCheckItem(new Item.Properties()));


    public static final DeferredHolder<Item, SpyMapItem> SPY_MAP = ITEMS.register("spy_map",
        () -> new SpyMapItem(new Item.Properties()));

    // Stock-Items
    // RESOURCE-Stocks
    public static final DeferredHolder<Item, StockItem> GOLD_STOCK   = ITEMS.register("gold_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "gold_stock"));
    /**
     * In every stock entry the string argument repeats the registry name exactly. When renaming a
     * stock, change both together so the two names do not diverge.
     */
    public static final DeferredHolder<Item, StockItem> DIAMOND_STOCK  = ITEMS.register("diamond_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "diamond_stock"));
    public static final DeferredHolder<Item, StockItem> IRON_STOCK     = ITEMS.register("iron_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "iron_stock"));
    public static final DeferredHolder<Item, StockItem> EMERALD_STOCK  = ITEMS.register("emerald_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "emerald_stock"));
    public static final DeferredHolder<Item, StockItem> REDSTONE_STOCK = ITEMS.register("redstone_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "redstone_stock"));
    public static final DeferredHolder<Item, StockItem> LAPIS_STOCK    = ITEMS.register("lapis_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "lapis_stock"));
    public static final DeferredHolder<Item, StockItem> COAL_STOCK     = ITEMS.register("coal_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "coal_stock"));
    public static final DeferredHolder<Item, StockItem> NETHERITE_STOCK = ITEMS.register("netherite_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "netherite_stock"));
    public static final DeferredHolder<Item, StockItem> QUARTZ_STOCK   = ITEMS.register("quartz_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "quartz_stock"));
    public static final DeferredHolder<Item, StockItem> COPPER_STOCK   = ITEMS.register("copper_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "copper_stock"));
    // FICTIONAL-Stocks
    public static final DeferredHolder<Item, StockItem> ENDER_STOCK    = ITEMS.register("ender_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "ender_stock"));
    /**
     * Entries from here on pass StockType.FICTIONAL instead of RESOURCE, and otherwise follow the
     * same pattern as the resource stocks.
     */
    public static final DeferredHolder<Item, StockItem> NETHER_STOCK   = ITEMS.register("nether_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "nether_stock"));
    public static final DeferredHolder<Item, StockItem> OVERWORLD_STOCK = ITEMS.register("overworld_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "overworld_stock"));
    public static final DeferredHolder<Item, StockItem> OCEAN_STOCK    = ITEMS.register("ocean_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "ocean_stock"));
    public static final DeferredHolder<Item, StockItem> VILLAGE_STOCK  = ITEMS.register("village_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "village_stock"));
    public static final DeferredHolder<Item, StockItem> PILLAGER_STOCK = ITEMS.register("pillager_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "pillager_stock"));
    public static final DeferredHolder<Item, StockItem> DESERT_STOCK   = ITEMS.register("desert_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "desert_stock"));
    public static final DeferredHolder<Item, StockItem> JUNGLE_STOCK   = ITEMS.register("jungle_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "jungle_stock"));
    public static final DeferredHolder<Item, StockItem> SNOW_STOCK     = ITEMS.register("snow_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "snow_stock"));
    public static final DeferredHolder<Item, StockItem> MUSHROOM_STOCK = ITEMS.register("mushroom_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "mushroom_stock"));
    public static final DeferredHolder<Item, StockItem> CAVE_STOCK     = ITEMS.register("cave_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "cave_stock"));
    public static final DeferredHolder<Item, StockItem> MOUNTAIN_STOCK = ITEMS.register("mountain_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "mountain_stock"));

    // Vehikel
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> DRIVER_SEAT = ITEMS.register("driver_seat",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.DRIVER_SEAT.get(), new Item.Properties()));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> STEERING_WHEEL = ITEMS.register("steering_wheel",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.STEERING_WHEEL.get(), new Item.Properties()));

    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> CAR_ENGINE = ITEMS.register("car_engine",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.CAR_ENGINE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SHIP_ENGINE = ITEMS.register("ship_engine",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.SHIP_ENGINE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> PLANE_ENGINE = ITEMS.register("plane_engine",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.PLANE_ENGINE.get(), new Item.Properties()));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SUBMARINE_EXTENSION = ITEMS.register("submarine_extension",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.SUBMARINE_EXTENSION.get(), new Item.Properties()));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> LANDING_RUNWAY = ITEMS.register("landing_runway",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.LANDING_RUNWAY.get(), new Item.Properties()));

    // Vehikel-Erweiterungen
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SHIP_EXTENSION = ITEMS.register("ship_extension",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.SHIP_EXTENSION.get(), new Item.Properties()));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> PLANE_EXTENSION = ITEMS.register("plane_extension",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.PLANE_EXTENSION.get(), new Item.Properties()));
    // Ballon
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> BALLOON = ITEMS.register("balloon",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.BALLOON.get(), new Item.Properties()));
    public static final DeferredHolder<Item, BlockItem> HEBEBUEHNE = ITEMS.register("hebebuehne",
        () -> new BlockItem(ModBlocks.HEBEBUEHNE.get(), new Item.Properties()));
    // Defense Ministry (Militärzentrale)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DEFENSE_MINISTRY = ITEMS.register("defense_ministry",
        () -> new BlockEntityBEWLRItem(ModBlocks.DEFENSE_MINISTRY.get(), new Item.Properties(), ModBlockEntities.DEFENSE_MINISTRY::get, 0.3F));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SPY_CENTER =
        ITEMS.register("spy_center", () -> new net.minecraft.world.item.BlockItem(ModBlocks.SPY_CENTER.get(), new Item.Properties()));
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> BANK_VAULT =
        ITEMS.register("bank_vault", () -> new net.minecraft.world.item.BlockItem(ModBlocks.BANK_VAULT.get(), new Item.Properties()));


    // Getreide-Verarbeitung
    public static final DeferredHolder<Item, FlourItem> FLOUR = ITEMS.register("flour",
        () -> new FlourItem(new Item.Properties()));
    /**
     * The grain-processing items below are plain items built from default properties and are not
     * tied to any block.
     */
    public static final DeferredHolder<Item, GrainItem> GRAIN = ITEMS.register("grain",
        () -> new GrainItem(new Item.Properties()));
    public static final DeferredHolder<Item, StrawItem> STRAW = ITEMS.register("straw",
        () -> new StrawItem(new Item.Properties()));
    public static final DeferredHolder<Item, DoughItem> DOUGH = ITEMS.register("dough",
        () -> new DoughItem(new Item.Properties()));



}
