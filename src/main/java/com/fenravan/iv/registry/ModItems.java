/*
 * Declares the mod's items against one NeoForge DeferredRegister: each public static final field
 * calls ITEMS.register with a lowercase ID and a supplier, and keeps the returned DeferredHolder
 * for other code to read. The suppliers do not run while the class initialises; they run when the
 * item registry event fires, which is why they may call get() on ModBlocks, ModBlockEntities and
 * ModEntities holders. Most entries wrap a block in a plain BlockItem. The rest pick a specialised
 * item class, stack size, durability, food values, lore or preview settings. A few private int
 * constants near the end hold spawn-egg colours shared by several eggs.
 */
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
import com.fenravan.iv.world.item.BlueprintItem;
import com.fenravan.iv.world.item.EntityBEWLRItem;
import com.fenravan.iv.world.item.FachwerkHouseBlueprintItem;
import com.fenravan.iv.world.item.StructurePlacerItem;
import net.minecraft.world.item.SpawnEggItem;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import com.fenravan.iv.client.renderer.ModItemBEWLR;
import com.fenravan.iv.world.item.FoodBEWLRItem;
import com.fenravan.iv.world.item.FrozenFoodItem;
import com.fenravan.iv.world.item.ToastItem;
import com.fenravan.iv.world.item.TowelItem;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.Items;
import com.fenravan.iv.world.item.BridgeBoltItem;
import com.fenravan.iv.world.item.RobberMaskItem;
import java.util.List;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.ItemLore;
import com.fenravan.iv.world.item.BatonItem;
import com.fenravan.iv.world.item.CellKeyItem;
import com.fenravan.iv.world.item.FireExtinguisherItem;
import com.fenravan.iv.world.item.FireHoseItem;
import com.fenravan.iv.world.item.HandcuffsItem;
import com.fenravan.iv.world.item.KeyRingItem;
import com.fenravan.iv.world.item.MunitionItem;
import com.fenravan.iv.world.item.PulledLevelingRollerItem;
import com.fenravan.iv.world.item.TaserItem;
import com.fenravan.iv.world.item.TaxiAirbusSpawnItem;
import com.fenravan.iv.world.item.BatteryCellItem;
import com.fenravan.iv.world.item.CinemaTicketItem;
import com.fenravan.iv.world.item.CrudeOilBucketItem;
import com.fenravan.iv.world.item.FuseItem;
import com.fenravan.iv.Constants;
import com.fenravan.iv.world.item.BankCardItem;
import com.fenravan.iv.world.item.C4Item;
import com.fenravan.iv.world.item.DetonatorItem;
import com.fenravan.iv.world.item.MoneyBagItem;
import com.fenravan.iv.world.item.weapon.BreezeQuiverItem;
import com.fenravan.iv.world.item.weapon.EmplacementBoltItem;
import com.fenravan.iv.world.item.weapon.GunItem;
import com.fenravan.iv.world.item.weapon.GunType;
import com.fenravan.iv.world.item.weapon.MagazineItem;
import com.fenravan.iv.world.item.weapon.MortarRemoteItem;
import com.fenravan.iv.world.item.weapon.MortarShellItem;
import com.fenravan.iv.world.item.weapon.ScopeItem;
import com.fenravan.iv.world.item.weapon.ShotgunShellItem;
import net.minecraft.resources.ResourceKey;

/**
 * Registers the mod's items: block items, block-entity items, currency, stock items,
 * vehicle parts and grain products.
 */
public final class ModItems {
    /**
     * Private constructor so the class cannot be instantiated; every member is a static holder or
     * constant and is reached through the class name.
     */
    private ModItems() {}

    /**
     * This field must stay above every other static field. Static initialisers run in text order,
     * so each register call below reads ITEMS and would meet a null reference if ITEMS were
     * declared later. The second argument is the namespace, so "barracks" becomes
     * intelligentvillagers:barracks. DeferredRegister rejects a second registration under the same
     * name by throwing, so a new entry needs an ID used nowhere else in this class.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    /**
     * This is the plain BlockItem pattern most entries follow. The lambda calls
     * ModBlocks.BARRACKS.get() only when the item registry fires, which comes after blocks are
     * registered, so the block holder is bound by then. Moving that get() call outside the lambda
     * would run it at class load, before any block exists, and fail. A fresh Item.Properties with
     * no settings gives the vanilla default stack size of 64.
     */
    public static final DeferredHolder<Item, BlockItem> BARRACKS = ITEMS.register("barracks",
        () -> new BlockItem(ModBlocks.BARRACKS.get(), new Item.Properties()));

    /**
     * Same shape as barracks. The registry ID "villagers_home" is the string saved in worlds and
     * used by models and recipes, while the Java field name is only a compile-time handle, so
     * renaming the field is harmless but renaming the ID is not.
     */
    public static final DeferredHolder<Item, BlockItem> VILLAGERS_HOME = ITEMS.register("villagers_home",
        () -> new BlockItem(ModBlocks.VILLAGERS_HOME.get(), new Item.Properties()));

    /**
     * Plain block item. Each lambda builds its own new Item.Properties, so no properties object is
     * shared between entries and a change to one entry's settings stays local to that entry.
     */
    public static final DeferredHolder<Item, BlockItem> WAREHOUSE = ITEMS.register("warehouse",
        () -> new BlockItem(ModBlocks.WAREHOUSE.get(), new Item.Properties()));

    /**
     * Plain block item for builders_hut. Its placer counterpart, builders_hut_placer, is
     * registered further down as a separate item and is not linked to this one.
     */
    public static final DeferredHolder<Item, BlockItem> BUILDERS_HUT = ITEMS.register("builders_hut",
        () -> new BlockItem(ModBlocks.BUILDERS_HUT.get(), new Item.Properties()));

    /**
     * BlockEntityBEWLRItem pattern. Besides the block and properties it takes a supplier for the
     * matching block-entity type, here the method reference ModBlockEntities.FRIDGE::get, and a
     * trailing float. The method reference wraps the holder without calling get(), so this lambda
     * never reads the block-entity type itself; the type is fetched only when the item invokes the
     * supplier. The float is chosen per entry, 0.45 here.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FRIDGE = ITEMS.register("fridge",
        () -> new BlockEntityBEWLRItem(ModBlocks.FRIDGE.get(), new Item.Properties(), ModBlockEntities.FRIDGE::get, 0.45F));

    /**
     * Plain BlockItem, unlike the neighbouring fridge and farm entries, so no block-entity
     * supplier or float is passed for rancher.
     */
    public static final DeferredHolder<Item, BlockItem> RANCHER = ITEMS.register("rancher",
        () -> new BlockItem(ModBlocks.RANCHER.get(), new Item.Properties()));

    /**
     * Same argument layout as the fridge: block, fresh properties, block-entity supplier from
     * ModBlockEntities.FARM, and the same 0.45 float.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FARM = ITEMS.register("farm",
        () -> new BlockEntityBEWLRItem(ModBlocks.FARM.get(), new Item.Properties(), ModBlockEntities.FARM::get, 0.45F));

    /**
     * Plain block item; the matching placer further down is registered as lumberjack_hut_placer
     * but calls a builder named buildLoggingHut.
     */
    public static final DeferredHolder<Item, BlockItem> LUMBERJACK_HUT = ITEMS.register("lumberjack_hut",
        () -> new BlockItem(ModBlocks.LUMBERJACK_HUT.get(), new Item.Properties()));

    /**
     * Plain block item for mine. The mining train, wagon and miner unload entries below are
     * separate items with their own holders.
     */
    public static final DeferredHolder<Item, BlockItem> MINE = ITEMS.register("mine",
        () -> new BlockItem(ModBlocks.MINE.get(), new Item.Properties()));

    // Processing / Renewable Energy
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WINDMILL = ITEMS.register("windmill",
        () -> new BlockEntityBEWLRItem(ModBlocks.WINDMILL.get(), new Item.Properties(), ModBlockEntities.WINDMILL::get, 0.45F));
    /**
     * Grinding stone uses 0.35 as its trailing float, against 0.45 for the windmill above and the
     * sifter below. Each BlockEntityBEWLRItem carries its own value, so changing one entry leaves
     * the others as they are.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GRINDING_STONE = ITEMS.register("grinding_stone",
        () -> new BlockEntityBEWLRItem(ModBlocks.GRINDING_STONE.get(), new Item.Properties(), ModBlockEntities.GRINDING_STONE::get, 0.35F));
    /**
     * Sifter takes its block-entity type from ModBlockEntities.SIFTER via method reference, with
     * the float set to 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SIFTER = ITEMS.register("sifter",
        () -> new BlockEntityBEWLRItem(ModBlocks.SIFTER.get(), new Item.Properties(), ModBlockEntities.SIFTER::get, 0.45F));
    /**
     * Mixer is a plain BlockItem even though it sits among the BEWLR processing machines; its
     * placer, mixer_placer, calls buildMixerWorkshop.
     */
    public static final DeferredHolder<Item, BlockItem> MIXER = ITEMS.register("mixer",
        () -> new BlockItem(ModBlocks.MIXER.get(), new Item.Properties()));
    /**
     * Plain block item for solar_panel. The later placer of the same stem calls
     * buildSolarPanelArray, a different builder from the one the solar_array placer uses.
     */
    public static final DeferredHolder<Item, BlockItem> SOLAR_PANEL = ITEMS.register("solar_panel",
        () -> new BlockItem(ModBlocks.SOLAR_PANEL.get(), new Item.Properties()));
    /**
     * Plain block item for solar_array; it is a separate ID and block from solar_panel, though
     * both names contain solar.
     */
    public static final DeferredHolder<Item, BlockItem> SOLAR_ARRAY = ITEMS.register("solar_array",
        () -> new BlockItem(ModBlocks.SOLAR_ARRAY.get(), new Item.Properties()));
    /**
     * Plain block item; the kinetic shaft and gearbox below use the BEWLR form instead.
     */
    public static final DeferredHolder<Item, BlockItem> KINETIC_CONVERTER = ITEMS.register("kinetic_converter",
        () -> new BlockItem(ModBlocks.KINETIC_CONVERTER.get(), new Item.Properties()));

    /**
     * Conveyor belt with its own block-entity type and a float of 0.45, the same value the fridge
     * and farm use.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CONVEYOR_BELT = ITEMS.register("conveyor_belt",
        () -> new BlockEntityBEWLRItem(ModBlocks.CONVEYOR_BELT.get(), new Item.Properties(), ModBlockEntities.CONVEYOR_BELT::get, 0.45F));
    /**
     * Main sawmill item with a float of 0.35. The half_log and planks entries that follow each
     * have their own block and block-entity type, so they are distinct items, not states of this
     * one.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAWMILL = ITEMS.register("sawmill",
        () -> new BlockEntityBEWLRItem(ModBlocks.SAWMILL.get(), new Item.Properties(), ModBlockEntities.SAWMILL::get, 0.35F));
    // Getrennte BEWLR-Items für die Sägewerk-Zustände (halber Stamm, Bretter)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAWMILL_HALF_LOG = ITEMS.register("sawmill_half_log",
        () -> new BlockEntityBEWLRItem(ModBlocks.SAWMILL_HALF_LOG.get(), new Item.Properties(), ModBlockEntities.SAWMILL_HALF_LOG::get, 0.75F));
    /**
     * Planks variant of the sawmill with its own block and block-entity type. Its float of 0.75
     * matches the half_log variant and is a little over twice the 0.35 of the main sawmill entry.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAWMILL_PLANKS = ITEMS.register("sawmill_planks",
        () -> new BlockEntityBEWLRItem(ModBlocks.SAWMILL_PLANKS.get(), new Item.Properties(), ModBlockEntities.SAWMILL_PLANKS::get, 0.75F));
    /**
     * Plain block item for electrical_cable; no block-entity supplier is passed.
     */
    public static final DeferredHolder<Item, BlockItem> ELECTRICAL_CABLE = ITEMS.register("electrical_cable",
        () -> new BlockItem(ModBlocks.ELECTRICAL_CABLE.get(), new Item.Properties()));
    /**
     * Kinetic shaft registered with its own ModBlockEntities.KINETIC_SHAFT type and a float of
     * 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KINETIC_SHAFT = ITEMS.register("kinetic_shaft",
        () -> new BlockEntityBEWLRItem(ModBlocks.KINETIC_SHAFT.get(), new Item.Properties(), ModBlockEntities.KINETIC_SHAFT::get, 0.45F));
    // Kinetische Erweiterung
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GEARBOX = ITEMS.register("gearbox",
        () -> new BlockEntityBEWLRItem(ModBlocks.GEARBOX.get(), new Item.Properties(), ModBlockEntities.GEARBOX::get, 0.45F));
    /**
     * Windmill rotor takes 0.12 as its float, about a quarter of the 0.45 the windmill entry uses,
     * and is registered under its own ID separate from the windmill.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WINDMILL_ROTOR = ITEMS.register("windmill_rotor",
        () -> new BlockEntityBEWLRItem(ModBlocks.WINDMILL_ROTOR.get(), new Item.Properties(), ModBlockEntities.WINDMILL_ROTOR::get, 0.12F));
    /**
     * Plain block item for grain_hopper, placed in the kinetic group but without a block-entity
     * supplier.
     */
    public static final DeferredHolder<Item, BlockItem> GRAIN_HOPPER = ITEMS.register("grain_hopper",
        () -> new BlockItem(ModBlocks.GRAIN_HOPPER.get(), new Item.Properties()));

    // Infrastruktur / Handel
    public static final DeferredHolder<Item, BlockItem> TOWN_HALL = ITEMS.register("town_hall",
        () -> new BlockItem(ModBlocks.TOWN_HALL.get(), new Item.Properties()));
    // Diplomacy Table als BEWLR-Item
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DIPLOMACY_TABLE = ITEMS.register("diplomacy_table",
        () -> new BlockEntityBEWLRItem(ModBlocks.DIPLOMACY_TABLE.get(), new Item.Properties(), ModBlockEntities.DIPLOMACY_TABLE::get, 0.4F));
    /**
     * Plain block item; tax_office_placer further down is the matching structure placer and calls
     * buildTaxOffice.
     */
    public static final DeferredHolder<Item, BlockItem> TAX_OFFICE = ITEMS.register("tax_office",
        () -> new BlockItem(ModBlocks.TAX_OFFICE.get(), new Item.Properties()));
    /**
     * Plain block item for stock_exchange. The stock items registered below are separate StockItem
     * instances and do not reference this block.
     */
    public static final DeferredHolder<Item, BlockItem> STOCK_EXCHANGE = ITEMS.register("stock_exchange",
        () -> new BlockItem(ModBlocks.STOCK_EXCHANGE.get(), new Item.Properties()));
    /**
     * Plain block item for marketplace; the collection box that follows is a separate block with
     * its own ID.
     */
    public static final DeferredHolder<Item, BlockItem> MARKETPLACE = ITEMS.register("marketplace",
        () -> new BlockItem(ModBlocks.MARKETPLACE.get(), new Item.Properties()));
    /**
     * Plain block item whose ID, marketplace_collection_box, follows the
     * lowercase-with-underscores form every ID here uses, which resource locations require.
     */
    public static final DeferredHolder<Item, BlockItem> MARKETPLACE_COLLECTION_BOX = ITEMS.register("marketplace_collection_box",
        () -> new BlockItem(ModBlocks.MARKETPLACE_COLLECTION_BOX.get(), new Item.Properties()));
    /**
     * Plain block item for crossworld_portal_anchor, created with default properties.
     */
    public static final DeferredHolder<Item, BlockItem> CROSSWORLD_PORTAL_ANCHOR = ITEMS.register("crossworld_portal_anchor",
        () -> new BlockItem(ModBlocks.CROSSWORLD_PORTAL_ANCHOR.get(), new Item.Properties()));
    /**
     * Plain block item; hero_hall_placer below calls buildHeroHall.
     */
    public static final DeferredHolder<Item, BlockItem> HERO_HALL = ITEMS.register("hero_hall",
        () -> new BlockItem(ModBlocks.HERO_HALL.get(), new Item.Properties()));
    /**
     * Plain block item; hero_mansion_placer below calls buildHeroMansion.
     */
    public static final DeferredHolder<Item, BlockItem> HERO_MANSION = ITEMS.register("hero_mansion",
        () -> new BlockItem(ModBlocks.HERO_MANSION.get(), new Item.Properties()));
    /**
     * Plain block item for town_job_board; alliance_job_board below is a separate block.
     */
    public static final DeferredHolder<Item, BlockItem> TOWN_JOB_BOARD = ITEMS.register("town_job_board",
        () -> new BlockItem(ModBlocks.TOWN_JOB_BOARD.get(), new Item.Properties()));
    /**
     * Plain block item for alliance_job_board, taking ModBlocks.ALLIANCE_JOB_BOARD when the
     * registry fires.
     */
    public static final DeferredHolder<Item, BlockItem> ALLIANCE_JOB_BOARD = ITEMS.register("alliance_job_board",
        () -> new BlockItem(ModBlocks.ALLIANCE_JOB_BOARD.get(), new Item.Properties()));
    /**
     * VCurrencyItem gets only default properties, so any stack size or behaviour beyond vanilla
     * defaults comes from VCurrencyItem itself, since nothing here sets it.
     */
    public static final DeferredHolder<Item, VCurrencyItem> V_CURRENCY = ITEMS.register("v_currency",
        () -> new VCurrencyItem(new Item.Properties()));
    /**
     * CurrencyCheckItem, like the currency item above, is constructed with an empty
     * Item.Properties.
     */
    public static final DeferredHolder<Item, CurrencyCheckItem> CURRENCY_CHECK = ITEMS.register("currency_check",
        () -> new CurrencyCheckItem(new Item.Properties()));


    /**
     * SpyMapItem with default properties; the spy_center block item and spy_spawn_egg are separate
     * registrations.
     */
    public static final DeferredHolder<Item, SpyMapItem> SPY_MAP = ITEMS.register("spy_map",
        () -> new SpyMapItem(new Item.Properties()));

    // Stock-Items
    // RESOURCE-Stocks
    public static final DeferredHolder<Item, StockItem> GOLD_STOCK   = ITEMS.register("gold_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "gold_stock"));
    /**
     * StockItem takes properties, a StockType and a string that repeats the registry ID. Nothing
     * derives one from the other: renaming "diamond_stock" in register without changing the third
     * argument would leave the two strings different, so both must be edited together.
     */
    public static final DeferredHolder<Item, StockItem> DIAMOND_STOCK  = ITEMS.register("diamond_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "diamond_stock"));
    /**
     * RESOURCE stock, ID and third argument both "iron_stock". The RESOURCE block has ten entries,
     * gold through copper.
     */
    public static final DeferredHolder<Item, StockItem> IRON_STOCK     = ITEMS.register("iron_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "iron_stock"));
    /**
     * RESOURCE stock with the string "emerald_stock" passed twice, once as the registry ID and
     * once to StockItem.
     */
    public static final DeferredHolder<Item, StockItem> EMERALD_STOCK  = ITEMS.register("emerald_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "emerald_stock"));
    /**
     * RESOURCE stock for redstone; the spacing before StockType is alignment only and does not
     * affect the call.
     */
    public static final DeferredHolder<Item, StockItem> REDSTONE_STOCK = ITEMS.register("redstone_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "redstone_stock"));
    /**
     * RESOURCE stock; the field is LAPIS_STOCK and both strings read "lapis_stock".
     */
    public static final DeferredHolder<Item, StockItem> LAPIS_STOCK    = ITEMS.register("lapis_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "lapis_stock"));
    /**
     * RESOURCE stock for coal, created like the others with a fresh Item.Properties.
     */
    public static final DeferredHolder<Item, StockItem> COAL_STOCK     = ITEMS.register("coal_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "coal_stock"));
    /**
     * RESOURCE stock for netherite; the string passed to StockItem matches its registry ID.
     */
    public static final DeferredHolder<Item, StockItem> NETHERITE_STOCK = ITEMS.register("netherite_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "netherite_stock"));
    /**
     * RESOURCE stock for quartz, ninth of the ten RESOURCE entries.
     */
    public static final DeferredHolder<Item, StockItem> QUARTZ_STOCK   = ITEMS.register("quartz_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "quartz_stock"));
    /**
     * Last RESOURCE stock. The entries after the comment switch to StockType.FICTIONAL.
     */
    public static final DeferredHolder<Item, StockItem> COPPER_STOCK   = ITEMS.register("copper_stock",
        () -> new StockItem(new Item.Properties(), StockType.RESOURCE,   "copper_stock"));
    // FICTIONAL-Stocks
    public static final DeferredHolder<Item, StockItem> ENDER_STOCK    = ITEMS.register("ender_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "ender_stock"));
    /**
     * FICTIONAL stock. The FICTIONAL group holds twelve entries, ender through mountain, and
     * follows the same three-argument form as the RESOURCE group.
     */
    public static final DeferredHolder<Item, StockItem> NETHER_STOCK   = ITEMS.register("nether_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "nether_stock"));
    /**
     * FICTIONAL stock "overworld_stock", its string again matching the registry ID.
     */
    public static final DeferredHolder<Item, StockItem> OVERWORLD_STOCK = ITEMS.register("overworld_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "overworld_stock"));
    /**
     * FICTIONAL stock for ocean, created with default properties.
     */
    public static final DeferredHolder<Item, StockItem> OCEAN_STOCK    = ITEMS.register("ocean_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "ocean_stock"));
    /**
     * FICTIONAL stock for village; the ID and the StockItem string are kept identical by hand.
     */
    public static final DeferredHolder<Item, StockItem> VILLAGE_STOCK  = ITEMS.register("village_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "village_stock"));
    /**
     * FICTIONAL stock; note pillager_stock is a stock item, not connected to any entity
     * registration in this class.
     */
    public static final DeferredHolder<Item, StockItem> PILLAGER_STOCK = ITEMS.register("pillager_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "pillager_stock"));
    /**
     * FICTIONAL stock for desert.
     */
    public static final DeferredHolder<Item, StockItem> DESERT_STOCK   = ITEMS.register("desert_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "desert_stock"));
    /**
     * FICTIONAL stock for jungle.
     */
    public static final DeferredHolder<Item, StockItem> JUNGLE_STOCK   = ITEMS.register("jungle_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "jungle_stock"));
    /**
     * FICTIONAL stock for snow.
     */
    public static final DeferredHolder<Item, StockItem> SNOW_STOCK     = ITEMS.register("snow_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "snow_stock"));
    /**
     * FICTIONAL stock for mushroom, separate from the mushroom soup and sliced mushroom food items
     * below.
     */
    public static final DeferredHolder<Item, StockItem> MUSHROOM_STOCK = ITEMS.register("mushroom_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "mushroom_stock"));
    /**
     * FICTIONAL stock for cave.
     */
    public static final DeferredHolder<Item, StockItem> CAVE_STOCK     = ITEMS.register("cave_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "cave_stock"));
    /**
     * Last FICTIONAL stock. Adding a stock means one more holder here with a new unique ID and the
     * matching StockType.
     */
    public static final DeferredHolder<Item, StockItem> MOUNTAIN_STOCK = ITEMS.register("mountain_stock",
        () -> new StockItem(new Item.Properties(), StockType.FICTIONAL, "mountain_stock"));

    // Vehikel
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> DRIVER_SEAT = ITEMS.register("driver_seat",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.DRIVER_SEAT.get(), new Item.Properties()));
    /**
     * Written with the fully qualified net.minecraft.world.item.BlockItem, which is the same class
     * as the imported BlockItem; both spellings compile to the same type and behave identically.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> STEERING_WHEEL = ITEMS.register("steering_wheel",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.STEERING_WHEEL.get(), new Item.Properties()));

    /**
     * Plain block item for car_engine; ship_engine and plane_engine below are separate blocks with
     * their own IDs.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> CAR_ENGINE = ITEMS.register("car_engine",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.CAR_ENGINE.get(), new Item.Properties()));
    /**
     * Plain block item for ship_engine, paired by name with ship_extension further down.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SHIP_ENGINE = ITEMS.register("ship_engine",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.SHIP_ENGINE.get(), new Item.Properties()));
    /**
     * Plain block item for plane_engine, paired by name with plane_extension further down.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> PLANE_ENGINE = ITEMS.register("plane_engine",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.PLANE_ENGINE.get(), new Item.Properties()));
    /**
     * Plain block item for submarine_extension. The submarine_vehicle entity item later is a
     * separate registration.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SUBMARINE_EXTENSION = ITEMS.register("submarine_extension",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.SUBMARINE_EXTENSION.get(), new Item.Properties()));
    /**
     * Plain block item for landing_runway; the airport runway_edge, taxiway and apron blocks below
     * are separate IDs.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> LANDING_RUNWAY = ITEMS.register("landing_runway",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.LANDING_RUNWAY.get(), new Item.Properties()));

    // Vehikel-Erweiterungen
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SHIP_EXTENSION = ITEMS.register("ship_extension",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.SHIP_EXTENSION.get(), new Item.Properties()));
    /**
     * Plain block item for plane_extension, fully qualified BlockItem like the rest of this
     * vehicle group.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> PLANE_EXTENSION = ITEMS.register("plane_extension",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.PLANE_EXTENSION.get(), new Item.Properties()));
    // Ballon
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> BALLOON = ITEMS.register("balloon",
        () -> new net.minecraft.world.item.BlockItem(ModBlocks.BALLOON.get(), new Item.Properties()));
    /**
     * Plain block item; the field name and ID are kept as "hebebuehne" exactly, and the ID is what
     * other data refers to.
     */
    public static final DeferredHolder<Item, BlockItem> HEBEBUEHNE = ITEMS.register("hebebuehne",
        () -> new BlockItem(ModBlocks.HEBEBUEHNE.get(), new Item.Properties()));
    // Defense Ministry (Militärzentrale)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DEFENSE_MINISTRY = ITEMS.register("defense_ministry",
        () -> new BlockEntityBEWLRItem(ModBlocks.DEFENSE_MINISTRY.get(), new Item.Properties(), ModBlockEntities.DEFENSE_MINISTRY::get, 0.3F));
    /**
     * Same BlockItem pattern with the register call wrapped onto a second line; the layout does
     * not change what is registered.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> SPY_CENTER =
        ITEMS.register("spy_center", () -> new net.minecraft.world.item.BlockItem(ModBlocks.SPY_CENTER.get(), new Item.Properties()));
    /**
     * Plain block item for bank_vault, separate from vault_door, hex_vault_door and bank_safe
     * registered later.
     */
    public static final DeferredHolder<Item, net.minecraft.world.item.BlockItem> BANK_VAULT =
        ITEMS.register("bank_vault", () -> new net.minecraft.world.item.BlockItem(ModBlocks.BANK_VAULT.get(), new Item.Properties()));


    // Getreide-Verarbeitung
    public static final DeferredHolder<Item, FlourItem> FLOUR = ITEMS.register("flour",
        () -> new FlourItem(new Item.Properties()));
    /**
     * GrainItem with default properties. Flour, grain, straw and dough each use their own item
     * class in this group rather than a plain Item.
     */
    public static final DeferredHolder<Item, GrainItem> GRAIN = ITEMS.register("grain",
        () -> new GrainItem(new Item.Properties()));
    /**
     * StrawItem, constructed with only an empty Item.Properties.
     */
    public static final DeferredHolder<Item, StrawItem> STRAW = ITEMS.register("straw",
        () -> new StrawItem(new Item.Properties()));
    /**
     * DoughItem; the pizza_dough food item below is a different registration with a BEWLR render
     * type.
     */
    public static final DeferredHolder<Item, DoughItem> DOUGH = ITEMS.register("dough",
        () -> new DoughItem(new Item.Properties()));

    // --- Blueprint Items ---

    public static final DeferredHolder<Item, BlueprintItem> BLUEPRINT = ITEMS.register("blueprint",
            () -> new BlueprintItem(new Item.Properties()));

    /**
     * FachwerkHouseBlueprintItem is its own class, separate from the generic BlueprintItem above,
     * so each has an independent holder and ID.
     */
    public static final DeferredHolder<Item, FachwerkHouseBlueprintItem> FACHWERK_HOUSE_BLUEPRINT = ITEMS.register("fachwerk_house_blueprint",
            () -> new FachwerkHouseBlueprintItem(new Item.Properties()));

    // --- Structure Placers ---

    public static final DeferredHolder<Item, StructurePlacerItem> HOUSE_PLACER = ITEMS.register("house_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildVillagersHome));

    /**
     * StructurePlacerItem takes properties plus a method reference naming which build method to
     * run, here StructurePlacerItem::buildBarracks. Placer entries differ only in ID and that
     * reference, so a new placer needs a build method in StructurePlacerItem with the same shape
     * as the others.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> BARRACKS_PLACER = ITEMS.register("barracks_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildBarracks));

    /**
     * Placer for the warehouse, passing buildWarehouse.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> WAREHOUSE_PLACER = ITEMS.register("warehouse_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildWarehouse));

    /**
     * Placer for the farm, passing buildFarm.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> FARM_PLACER = ITEMS.register("farm_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildFarm));

    /**
     * The ID says lumberjack_hut but the reference is buildLoggingHut, so searching
     * StructurePlacerItem for "lumberjack" will not find the builder this item runs.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> LUMBERJACK_HUT_PLACER = ITEMS.register("lumberjack_hut_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildLoggingHut));

    /**
     * Placer for the mine, passing buildMine.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> MINE_PLACER = ITEMS.register("mine_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMine));

    /**
     * Placer for the windmill, passing buildWindmill.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> WINDMILL_PLACER = ITEMS.register("windmill_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildWindmill));

    /**
     * Placer for the sawmill, passing buildSawmill.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> SAWMILL_PLACER = ITEMS.register("sawmill_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildSawmill));

    /**
     * Placer for the town hall, passing buildTownHall.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> TOWN_HALL_PLACER = ITEMS.register("town_hall_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildTownHall));

    /**
     * Placer for the builders hut, passing buildBuildersHut.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> BUILDERS_HUT_PLACER = ITEMS.register("builders_hut_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildBuildersHut));

    /**
     * The ID is rancher_farm_placer while the block item above is just "rancher"; the builder is
     * buildRancherFarm.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> RANCHER_FARM_PLACER = ITEMS.register("rancher_farm_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildRancherFarm));

    /**
     * Grinding stone placer runs buildGrindingStoneWorkshop, not a builder named after the
     * grinding stone alone.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> GRINDING_STONE_PLACER = ITEMS.register("grinding_stone_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildGrindingStoneWorkshop));

    /**
     * Mixer placer runs buildMixerWorkshop.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> MIXER_PLACER = ITEMS.register("mixer_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMixerWorkshop));

    /**
     * Fridge room placer runs buildFridgeRoom.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> FRIDGE_ROOM_PLACER = ITEMS.register("fridge_room_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildFridgeRoom));

    /**
     * solar_panel_placer runs buildSolarPanelArray while solar_array_placer runs buildSolarArray;
     * the two builders are different methods despite the similar names.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> SOLAR_PANEL_PLACER = ITEMS.register("solar_panel_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildSolarPanelArray));

    /**
     * Solar array placer, referencing buildSolarArray.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> SOLAR_ARRAY_PLACER = ITEMS.register("solar_array_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildSolarArray));

    /**
     * Placer for water purification, referencing buildWaterPurification.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> WATER_PURIFICATION_PLACER = ITEMS.register("water_purification_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildWaterPurification));

    /**
     * Airport placer; military_airport_placer below uses a different builder,
     * buildMilitaryAirport.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> AIRPORT_PLACER = ITEMS.register("airport_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildAirport));

    /**
     * Military airport placer, referencing buildMilitaryAirport.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> MILITARY_AIRPORT_PLACER = ITEMS.register("military_airport_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMilitaryAirport));

    /**
     * Tax office placer, referencing buildTaxOffice.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> TAX_OFFICE_PLACER = ITEMS.register("tax_office_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildTaxOffice));

    /**
     * Stock exchange placer, referencing buildStockExchange.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> STOCK_EXCHANGE_PLACER = ITEMS.register("stock_exchange_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildStockExchange));

    /**
     * Marketplace placer, referencing buildMarketplace.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> MARKETPLACE_PLACER = ITEMS.register("marketplace_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMarketplace));

    /**
     * Hero hall placer, referencing buildHeroHall.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> HERO_HALL_PLACER = ITEMS.register("hero_hall_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildHeroHall));

    /**
     * Hero mansion placer, the last in this first run of placers; more placers follow under the
     * Buildings heading using fully qualified names.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> HERO_MANSION_PLACER = ITEMS.register("hero_mansion_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildHeroMansion));

    // --- Spawn Eggs ---

    public static final DeferredHolder<Item, SpawnEggItem> LUMBERJACK_EGG = ITEMS.register("lumberjack_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.LUMBERJACK, 0x8B4513, 0xD2691E, new Item.Properties()));

    /**
     * DeferredSpawnEggItem takes the entity holder itself, a supplier, then a background and a
     * highlight colour as 0xRRGGBB ints, then properties. Passing the holder lets the egg resolve
     * the entity type after entities exist. Here 0x696969 splits into red, green and blue of 105
     * each.
     */
    public static final DeferredHolder<Item, SpawnEggItem> MINER_EGG = ITEMS.register("miner_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.MINER, 0x696969, 0xA9A9A9, new Item.Properties()));

    /**
     * Farmer egg colours: 0x228B22 splits into red 34, green 139, blue 34, and 0x90EE90 into 144,
     * 238, 144.
     */
    public static final DeferredHolder<Item, SpawnEggItem> FARMER_EGG = ITEMS.register("farmer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.FARMER, 0x228B22, 0x90EE90, new Item.Properties()));

    /**
     * Rancher egg. Its background 0xD2691E is the same value the lumberjack egg uses as highlight.
     */
    public static final DeferredHolder<Item, SpawnEggItem> RANCHER_EGG = ITEMS.register("rancher_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.RANCHER, 0xD2691E, 0xF4A460, new Item.Properties()));

    /**
     * Transporter egg, colours 0x4169E1 and 0x87CEEB; the second is also the highlight of
     * water_purifier_spawn_egg.
     */
    public static final DeferredHolder<Item, SpawnEggItem> TRANSPORTER_EGG = ITEMS.register("transporter_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.TRANSPORTER, 0x4169E1, 0x87CEEB, new Item.Properties()));

    /**
     * Builder egg, background 0xCD853F and highlight 0xDEB887.
     */
    public static final DeferredHolder<Item, SpawnEggItem> BUILDER_EGG = ITEMS.register("builder_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BUILDER, 0xCD853F, 0xDEB887, new Item.Properties()));

    /**
     * Autosorter egg built from ModEntities.AUTOSORTER.
     */
    public static final DeferredHolder<Item, SpawnEggItem> AUTOSORTER_EGG = ITEMS.register("autosorter_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.AUTOSORTER, 0x9370DB, 0xBA55D3, new Item.Properties()));

    /**
     * Citizen egg with background 0xFFD700, the same value used elsewhere as quest hero background
     * and banker background.
     */
    public static final DeferredHolder<Item, SpawnEggItem> CITIZEN_EGG = ITEMS.register("citizen_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CITIZEN, 0xFFD700, 0xFFA500, new Item.Properties()));

    /**
     * Pirate egg; 0x2C1810 splits into red 44, green 24, blue 16.
     */
    public static final DeferredHolder<Item, SpawnEggItem> PIRATE_EGG = ITEMS.register("pirate_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.PIRATE, 0x2C1810, 0x8B0000, new Item.Properties()));

    /**
     * Soldier melee egg, both colours light greys (0xC0C0C0 and 0xE0E0E0).
     */
    public static final DeferredHolder<Item, SpawnEggItem> SOLDIER_MELEE_EGG = ITEMS.register("soldier_melee_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SOLDIER_MELEE, 0xC0C0C0, 0xE0E0E0, new Item.Properties()));

    /**
     * Soldier archer egg, colours 0x4A7A4A and 0x78A878.
     */
    public static final DeferredHolder<Item, SpawnEggItem> SOLDIER_ARCHER_EGG = ITEMS.register("soldier_archer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SOLDIER_ARCHER, 0x4A7A4A, 0x78A878, new Item.Properties()));

    /**
     * Soldier crossbow egg, colours 0x606090 and 0x9090B8.
     */
    public static final DeferredHolder<Item, SpawnEggItem> SOLDIER_CROSSBOW_EGG = ITEMS.register("soldier_crossbow_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SOLDIER_CROSSBOW, 0x606090, 0x9090B8, new Item.Properties()));

    /**
     * Country seller egg built from ModEntities.COUNTRY_SELLER.
     */
    public static final DeferredHolder<Item, SpawnEggItem> COUNTRY_SELLER_EGG = ITEMS.register("country_seller_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.COUNTRY_SELLER, 0x8B4513, 0xFFD700, new Item.Properties()));

    /**
     * Artist egg, background 0xE07A3A and highlight 0x7A2A1A.
     */
    public static final DeferredHolder<Item, SpawnEggItem> ARTIST_EGG = ITEMS.register("artist_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.ARTIST, 0xE07A3A, 0x7A2A1A, new Item.Properties()));

    /**
     * Combat hero egg; 0xFF0000 is red 255 with green and blue at 0, and the highlight 0x8B0000
     * keeps only red at 139.
     */
    public static final DeferredHolder<Item, SpawnEggItem> COMBAT_HERO_EGG = ITEMS.register("combat_hero_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.COMBAT_HERO, 0xFF0000, 0x8B0000, new Item.Properties()));

    /**
     * Support hero egg; 0x00FF00 keeps only green at 255.
     */
    public static final DeferredHolder<Item, SpawnEggItem> SUPPORT_HERO_EGG = ITEMS.register("support_hero_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SUPPORT_HERO, 0x00FF00, 0x006400, new Item.Properties()));

    /**
     * Quest hero egg, colours 0xFFD700 and 0xFF8C00.
     */
    public static final DeferredHolder<Item, SpawnEggItem> QUEST_HERO_EGG = ITEMS.register("quest_hero_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.QUEST_HERO, 0xFFD700, 0xFF8C00, new Item.Properties()));

    /**
     * Postman egg, background 0x1E90FF and highlight 0xFFD700.
     */
    public static final DeferredHolder<Item, SpawnEggItem> POSTMAN_EGG = ITEMS.register("postman_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.POSTMAN, 0x1E90FF, 0xFFD700, new Item.Properties()));

    /**
     * Rental citizen egg, background 0x32CD32 and highlight 0x228B22; the latter is also the
     * farmer egg's background.
     */
    public static final DeferredHolder<Item, SpawnEggItem> RENTAL_CITIZEN_EGG = ITEMS.register("rental_citizen_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.RENTAL_CITIZEN, 0x32CD32, 0x228B22, new Item.Properties()));

    /**
     * Police officer egg, colours 0x1E3A5F and 0xC0C0C0.
     */
    public static final DeferredHolder<Item, SpawnEggItem> POLICE_OFFICER_EGG = ITEMS.register("police_officer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.POLICE_OFFICER, 0x1E3A5F, 0xC0C0C0, new Item.Properties()));

    /**
     * Firefighter egg, colours 0xFF4500 and 0xFFD700.
     */
    public static final DeferredHolder<Item, SpawnEggItem> FIREFIGHTER_EGG = ITEMS.register("firefighter_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.FIREFIGHTER, 0xFF4500, 0xFFD700, new Item.Properties()));

    /**
     * Judge egg, colours 0x1C1C1C and 0xC9A227.
     */
    public static final DeferredHolder<Item, SpawnEggItem> JUDGE_EGG = ITEMS.register("judge_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.JUDGE, 0x1C1C1C, 0xC9A227, new Item.Properties()));

    /**
     * Lawyer egg, colours 0x2F4F4F and 0x8B4513.
     */
    public static final DeferredHolder<Item, SpawnEggItem> LAWYER_EGG = ITEMS.register("lawyer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.LAWYER, 0x2F4F4F, 0x8B4513, new Item.Properties()));

    /**
     * Prosecutor egg; 0xFFFFFF sets all three channels to 255.
     */
    public static final DeferredHolder<Item, SpawnEggItem> PROSECUTOR_EGG = ITEMS.register("prosecutor_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.PROSECUTOR, 0x4A0000, 0xFFFFFF, new Item.Properties()));

    /**
     * Jury egg uses exactly the miner egg's pair 0x696969 and 0xA9A9A9, so the two eggs share
     * colours and are told apart by ID and name, not by tint.
     */
    public static final DeferredHolder<Item, SpawnEggItem> JURY_EGG = ITEMS.register("jury_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.JURY, 0x696969, 0xA9A9A9, new Item.Properties()));

    /**
     * Registered with a _spawn_egg ID but built as an EntityBEWLRItem, not a DeferredSpawnEggItem,
     * so no egg colours apply. The holder is typed DeferredHolder<Item, Item>, so get() returns a
     * plain Item and callers must cast to reach EntityBEWLRItem members.
     */
    public static final DeferredHolder<Item, Item> CATAPULT_EGG = ITEMS.register("catapult_spawn_egg",
            () -> new EntityBEWLRItem(ModEntities.CATAPULT, new Item.Properties(), 0.25f));
    /**
     * Battering ram follows the catapult: EntityBEWLRItem with the entity holder, default
     * properties and 0.25.
     */
    public static final DeferredHolder<Item, Item> BATTERING_RAM_EGG = ITEMS.register("battering_ram_spawn_egg",
            () -> new EntityBEWLRItem(ModEntities.BATTERING_RAM, new Item.Properties(), 0.25f));

    /**
     * Stone golem goes back to DeferredSpawnEggItem, with grey background 0x808080 (128 per
     * channel) and darker 0x505050 (80 per channel).
     */
    public static final DeferredHolder<Item, SpawnEggItem> STONE_GOLEM_EGG = ITEMS.register("stone_golem_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.STONE_GOLEM, 0x808080, 0x505050, new Item.Properties()));

    // --- Mining Train Items ---

    public static final DeferredHolder<Item, Item> MINING_TRAIN_ITEM = ITEMS.register("mining_train",
            () -> new EntityBEWLRItem(ModEntities.MINING_TRAIN,
                    new Item.Properties().stacksTo(1), 0.3f));

    /**
     * Train wagon stacks to 16 while the mining train above is capped at 1; both pass 0.3 as the
     * EntityBEWLRItem float.
     */
    public static final DeferredHolder<Item, Item> TRAIN_WAGON_ITEM = ITEMS.register("train_wagon",
            () -> new EntityBEWLRItem(ModEntities.TRAIN_WAGON,
                    new Item.Properties().stacksTo(16), 0.3f));

    // --- Miner Unload Station Item / Container / Stop ---

    public static final DeferredHolder<Item, BlockEntityBEWLRItem> MINER_UNLOAD = ITEMS.register("miner_unload",
            () -> new BlockEntityBEWLRItem(ModBlocks.MINER_UNLOAD.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.MINER_UNLOAD.get(), 0.45f));

    /**
     * Plain block item for the miner stop, between the two BEWLR miner entries.
     */
    public static final DeferredHolder<Item, BlockItem> MINER_STOP = ITEMS.register("miner_stop",
            () -> new BlockItem(ModBlocks.MINER_STOP.get(), new Item.Properties()));

    /**
     * Miner container supplies its block-entity type through an explicit lambda rather than a
     * method reference, and passes 0.35 as its float.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> MINER_CONTAINER = ITEMS.register("miner_container",
            () -> new BlockEntityBEWLRItem(ModBlocks.MINER_CONTAINER.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.MINER_CONTAINER.get(), 0.35f));

    // --- Primitive Machine Items ---
    // Unload Stations
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> PRIMITIVE_UNLOAD_CRANE = ITEMS.register("primitive_unload_crane",
            () -> new BlockEntityBEWLRItem(ModBlocks.PRIMITIVE_UNLOAD_CRANE.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.PRIMITIVE_UNLOAD_CRANE.get(), 0.16f));

    // Horse Carts and Transport Carts
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HORSE_CART_PLOW = ITEMS.register("horse_cart_plow",
            () -> new BlockEntityBEWLRItem(ModBlocks.HORSE_CART_PLOW.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.HORSE_CART_PLOW.get(), 0.25f));

    /**
     * Harvest cart uses the same form and float, 0.25, as the plow, seeder and water carts.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HORSE_CART_HARVEST = ITEMS.register("horse_cart_harvest",
            () -> new BlockEntityBEWLRItem(ModBlocks.HORSE_CART_HARVEST.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.HORSE_CART_HARVEST.get(), 0.25f));

    /**
     * Seeder cart, float 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HORSE_CART_SEEDER = ITEMS.register("horse_cart_seeder",
            () -> new BlockEntityBEWLRItem(ModBlocks.HORSE_CART_SEEDER.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.HORSE_CART_SEEDER.get(), 0.25f));

    /**
     * Water cart, float 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HORSE_CART_WATER = ITEMS.register("horse_cart_water",
            () -> new BlockEntityBEWLRItem(ModBlocks.HORSE_CART_WATER.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.HORSE_CART_WATER.get(), 0.25f));

    /**
     * Large transport cart, float 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> LARGE_TRANSPORT_CART = ITEMS.register("large_transport_cart",
            () -> new BlockEntityBEWLRItem(ModBlocks.LARGE_TRANSPORT_CART.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.LARGE_TRANSPORT_CART.get(), 0.25f));

    /**
     * Small transport cart is the only cart here with 0.30 instead of 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SMALL_TRANSPORT_CART = ITEMS.register("small_transport_cart",
            () -> new BlockEntityBEWLRItem(ModBlocks.SMALL_TRANSPORT_CART.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.SMALL_TRANSPORT_CART.get(), 0.30f));

    // Robotic Unload Stations
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> ROBOTIC_UNLOAD_STATION = ITEMS.register("robotic_unload_station",
            () -> new BlockEntityBEWLRItem(ModBlocks.ROBOTIC_UNLOAD_STATION.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.ROBOTIC_UNLOAD_STATION.get(), 0.16f));

    /**
     * Small unload station takes 0.42, well above the 0.16 used by the robotic unload station and
     * the primitive crane.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SMALL_UNLOAD_STATION = ITEMS.register("small_unload_station",
            () -> new BlockEntityBEWLRItem(ModBlocks.SMALL_UNLOAD_STATION.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.SMALL_UNLOAD_STATION.get(), 0.42f));

    /**
     * One-line form of the BEWLR pattern for the shower, float 0.35, via
     * ModBlockEntities.SHOWER::get.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SHOWER = ITEMS.register("shower", () -> new BlockEntityBEWLRItem(ModBlocks.SHOWER.get(), new Item.Properties(), ModBlockEntities.SHOWER::get, 0.35f));
    /**
     * Sink with float 0.45; kitchen_sink and scrub_sink further down are separate plain block
     * items.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SINK = ITEMS.register("sink", () -> new BlockEntityBEWLRItem(ModBlocks.SINK.get(), new Item.Properties(), ModBlockEntities.SINK::get, 0.45f));
    /**
     * Plain block item for the bathroom sink cabinet, separate from the BEWLR sink above.
     */
    public static final DeferredHolder<Item, BlockItem> BATHROOM_SINK_CABINET = ITEMS.register("bathroom_sink_cabinet", () -> new BlockItem(ModBlocks.BATHROOM_SINK_CABINET.get(), new Item.Properties()));
    /**
     * Plain block item; the towels registered below are separate TowelItem instances.
     */
    public static final DeferredHolder<Item, BlockItem> TOWEL_HOLDER = ITEMS.register("towel_holder", () -> new BlockItem(ModBlocks.TOWEL_HOLDER.get(), new Item.Properties()));
    /**
     * Plain block item; toilet_paper_roll below is a separate plain Item.
     */
    public static final DeferredHolder<Item, BlockItem> TOILET_PAPER_HOLDER = ITEMS.register("toilet_paper_holder", () -> new BlockItem(ModBlocks.TOILET_PAPER_HOLDER.get(), new Item.Properties()));
    /**
     * Toilet with float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> TOILET = ITEMS.register("toilet", () -> new BlockEntityBEWLRItem(ModBlocks.TOILET.get(), new Item.Properties(), ModBlockEntities.TOILET::get, 0.45f));
    /**
     * Dixi klo with float 0.35; the ID string is kept exactly as "dixi_klo".
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DIXI_KLO = ITEMS.register("dixi_klo", () -> new BlockEntityBEWLRItem(ModBlocks.DIXI_KLO.get(), new Item.Properties(), ModBlockEntities.DIXI_KLO::get, 0.35f));
    /**
     * TowelItem takes a DyeColor. The sixteen towel entries cover each vanilla DyeColor constant
     * once, in the enum's own order, and every ID is "towel_" plus the constant lowercased, so
     * LIGHT_BLUE becomes towel_light_blue.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_WHITE = ITEMS.register("towel_white", () -> new TowelItem(new Item.Properties(), DyeColor.WHITE));
    /**
     * Orange towel, DyeColor.ORANGE.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_ORANGE = ITEMS.register("towel_orange", () -> new TowelItem(new Item.Properties(), DyeColor.ORANGE));
    /**
     * Magenta towel, DyeColor.MAGENTA.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_MAGENTA = ITEMS.register("towel_magenta", () -> new TowelItem(new Item.Properties(), DyeColor.MAGENTA));
    /**
     * Light blue towel, DyeColor.LIGHT_BLUE.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_LIGHT_BLUE = ITEMS.register("towel_light_blue", () -> new TowelItem(new Item.Properties(), DyeColor.LIGHT_BLUE));
    /**
     * Yellow towel, DyeColor.YELLOW.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_YELLOW = ITEMS.register("towel_yellow", () -> new TowelItem(new Item.Properties(), DyeColor.YELLOW));
    /**
     * Lime towel, DyeColor.LIME.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_LIME = ITEMS.register("towel_lime", () -> new TowelItem(new Item.Properties(), DyeColor.LIME));
    /**
     * Pink towel, DyeColor.PINK.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_PINK = ITEMS.register("towel_pink", () -> new TowelItem(new Item.Properties(), DyeColor.PINK));
    /**
     * Gray towel, DyeColor.GRAY.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_GRAY = ITEMS.register("towel_gray", () -> new TowelItem(new Item.Properties(), DyeColor.GRAY));
    /**
     * Light gray towel, DyeColor.LIGHT_GRAY.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_LIGHT_GRAY = ITEMS.register("towel_light_gray", () -> new TowelItem(new Item.Properties(), DyeColor.LIGHT_GRAY));
    /**
     * Cyan towel, DyeColor.CYAN.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_CYAN = ITEMS.register("towel_cyan", () -> new TowelItem(new Item.Properties(), DyeColor.CYAN));
    /**
     * Purple towel, DyeColor.PURPLE.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_PURPLE = ITEMS.register("towel_purple", () -> new TowelItem(new Item.Properties(), DyeColor.PURPLE));
    /**
     * Blue towel, DyeColor.BLUE.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_BLUE = ITEMS.register("towel_blue", () -> new TowelItem(new Item.Properties(), DyeColor.BLUE));
    /**
     * Brown towel, DyeColor.BROWN.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_BROWN = ITEMS.register("towel_brown", () -> new TowelItem(new Item.Properties(), DyeColor.BROWN));
    /**
     * Green towel, DyeColor.GREEN.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_GREEN = ITEMS.register("towel_green", () -> new TowelItem(new Item.Properties(), DyeColor.GREEN));
    /**
     * Red towel, DyeColor.RED.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_RED = ITEMS.register("towel_red", () -> new TowelItem(new Item.Properties(), DyeColor.RED));
    /**
     * Black towel, DyeColor.BLACK, the last of the sixteen.
     */
    public static final DeferredHolder<Item, TowelItem> TOWEL_BLACK = ITEMS.register("towel_black", () -> new TowelItem(new Item.Properties(), DyeColor.BLACK));
    /**
     * A bare vanilla Item with default properties, so the toilet paper roll has no behaviour
     * beyond stacking to 64.
     */
    public static final DeferredHolder<Item, Item> TOILET_PAPER_ROLL = ITEMS.register("toilet_paper_roll", () -> new Item(new Item.Properties()));

    // Frozen food items
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_WATER_BUCKET = ITEMS.register("frozen_water_bucket", () -> new FrozenFoodItem(new Item.Properties().stacksTo(1), Items.WATER_BUCKET));
    /**
     * Frozen milk bucket is limited to one per stack like the frozen water bucket, matching
     * vanilla buckets, which also stack to 1; the second argument names the vanilla item this
     * frozen item pairs with.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_MILK_BUCKET = ITEMS.register("frozen_milk_bucket", () -> new FrozenFoodItem(new Item.Properties().stacksTo(1), Items.MILK_BUCKET));
    /**
     * Frozen bread keeps the default stack of 64 and pairs with vanilla Items.BREAD, not with the
     * mod's bread_loaf registered further down.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_BREAD = ITEMS.register("frozen_bread", () -> new FrozenFoodItem(new Item.Properties(), Items.BREAD));
    /**
     * Frozen beef pairs with COOKED_BEEF; all four frozen meats pair with the cooked vanilla item,
     * not the raw one.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_BEEF = ITEMS.register("frozen_beef", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_BEEF));
    /**
     * Frozen porkchop pairs with COOKED_PORKCHOP.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_PORKCHOP = ITEMS.register("frozen_porkchop", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_PORKCHOP));
    /**
     * Frozen chicken pairs with COOKED_CHICKEN.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_CHICKEN = ITEMS.register("frozen_chicken", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_CHICKEN));
    /**
     * Frozen cod pairs with COOKED_COD.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_COD = ITEMS.register("frozen_cod", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_COD));
    /**
     * Frozen salmon pairs with COOKED_SALMON.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_SALMON = ITEMS.register("frozen_salmon", () -> new FrozenFoodItem(new Item.Properties(), Items.COOKED_SALMON));
    /**
     * Frozen apple pairs with vanilla APPLE; fruit and vegetables pair with their plain vanilla
     * item since there is no cooked form.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_APPLE = ITEMS.register("frozen_apple", () -> new FrozenFoodItem(new Item.Properties(), Items.APPLE));
    /**
     * Frozen carrot pairs with CARROT.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_CARROT = ITEMS.register("frozen_carrot", () -> new FrozenFoodItem(new Item.Properties(), Items.CARROT));
    /**
     * Frozen potato pairs with POTATO rather than BAKED_POTATO.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_POTATO = ITEMS.register("frozen_potato", () -> new FrozenFoodItem(new Item.Properties(), Items.POTATO));
    /**
     * The ID says berries while the paired vanilla item is SWEET_BERRIES.
     */
    public static final DeferredHolder<Item, FrozenFoodItem> FROZEN_BERRIES = ITEMS.register("frozen_berries", () -> new FrozenFoodItem(new Item.Properties(), Items.SWEET_BERRIES));

    // Kitchen furniture items
    public static final DeferredHolder<Item, BlockItem> KITCHEN_COUNTER = ITEMS.register("kitchen_counter", () -> new BlockItem(ModBlocks.KITCHEN_COUNTER.get(), new Item.Properties()));
    /**
     * Plain block item for the corner piece; the straight kitchen_counter above is a separate
     * block.
     */
    public static final DeferredHolder<Item, BlockItem> KITCHEN_COUNTER_CORNER = ITEMS.register("kitchen_counter_corner", () -> new BlockItem(ModBlocks.KITCHEN_COUNTER_CORNER.get(), new Item.Properties()));
    /**
     * Kitchen cabinet takes its block-entity type from ModBlockEntities.CABINET, whose name
     * differs from the block's KITCHEN_CABINET, so a search for KITCHEN_CABINET in
     * ModBlockEntities will not find it.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KITCHEN_CABINET = ITEMS.register("kitchen_cabinet", () -> new BlockEntityBEWLRItem(ModBlocks.KITCHEN_CABINET.get(), new Item.Properties(), ModBlockEntities.CABINET::get, 0.45f));
    /**
     * Record cabinet has its own block-entity type RECORD_CABINET and float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> RECORD_CABINET = ITEMS.register("record_cabinet", () -> new BlockEntityBEWLRItem(ModBlocks.RECORD_CABINET.get(), new Item.Properties(), ModBlockEntities.RECORD_CABINET::get, 0.45f));
    /**
     * Plain block item for the toaster; the toast food item below is separate.
     */
    public static final DeferredHolder<Item, BlockItem> TOASTER = ITEMS.register("toaster", () -> new BlockItem(ModBlocks.TOASTER.get(), new Item.Properties()));
    /**
     * Stove top with its own block-entity type and float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> STOVE_TOP = ITEMS.register("stove_top", () -> new BlockEntityBEWLRItem(ModBlocks.STOVE_TOP.get(), new Item.Properties(), ModBlockEntities.STOVE_TOP::get, 0.45f));
    /**
     * Plain block item for kitchen_sink, distinct from the BEWLR sink registered above.
     */
    public static final DeferredHolder<Item, BlockItem> KITCHEN_SINK = ITEMS.register("kitchen_sink", () -> new BlockItem(ModBlocks.KITCHEN_SINK.get(), new Item.Properties()));
    /**
     * Plain block item registered as "chair"; restaurant, bank, office and university chairs are
     * separate IDs.
     */
    public static final DeferredHolder<Item, BlockItem> CHAIR = ITEMS.register("chair", () -> new BlockItem(ModBlocks.CHAIR.get(), new Item.Properties()));
    /**
     * Plain block item for kitchen_table; dining_table_4 further down is a separate BEWLR item.
     */
    public static final DeferredHolder<Item, BlockItem> KITCHEN_TABLE = ITEMS.register("kitchen_table", () -> new BlockItem(ModBlocks.KITCHEN_TABLE.get(), new Item.Properties()));
    /**
     * Plain block item for the university chair.
     */
    public static final DeferredHolder<Item, BlockItem> UNIVERSITY_CHAIR = ITEMS.register("university_chair", () -> new BlockItem(ModBlocks.UNIVERSITY_CHAIR.get(), new Item.Properties()));
    /**
     * Plain block item for the lecture podium.
     */
    public static final DeferredHolder<Item, BlockItem> LECTURE_PODIUM = ITEMS.register("lecture_podium", () -> new BlockItem(ModBlocks.LECTURE_PODIUM.get(), new Item.Properties()));

    // Toast item
    public static final DeferredHolder<Item, ToastItem> TOAST = ITEMS.register("toast", () -> new ToastItem(new Item.Properties()));

    // Food items
    public static final DeferredHolder<Item, Item> PIZZA_MARGHERITA = ITEMS.register("pizza_margherita",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.8f).build()),
                    ModItemBEWLR.RenderType3D.PIZZA_MARGHERITA));

    /**
     * Vanilla food saturation is nutrition times modifier times two. For this pizza that is 9 ×
     * 0.9 × 2 = 16.2; the margherita above gives 8 × 0.8 × 2 = 12.8. FoodBEWLRItem also takes the
     * RenderType3D constant it is drawn with.
     */
    public static final DeferredHolder<Item, Item> PIZZA_SALAMI = ITEMS.register("pizza_salami",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(9).saturationModifier(0.9f).build()),
                    ModItemBEWLR.RenderType3D.PIZZA_SALAMI));

    /**
     * Funghi pizza: 8 × 0.85 × 2 = 13.6 saturation, between margherita and salami.
     */
    public static final DeferredHolder<Item, Item> PIZZA_FUNGHI = ITEMS.register("pizza_funghi",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(8).saturationModifier(0.85f).build()),
                    ModItemBEWLR.RenderType3D.PIZZA_FUNGHI));

    /**
     * Raw pizza gets no food component, unlike the three finished pizzas, and keeps the default
     * stack of 64.
     */
    public static final DeferredHolder<Item, Item> PIZZA_RAW = ITEMS.register("pizza_raw",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.PIZZA_RAW));

    /**
     * Pizza dough, like raw pizza, gets no food component; it is distinct from the DoughItem
     * registered as "dough".
     */
    public static final DeferredHolder<Item, Item> PIZZA_DOUGH = ITEMS.register("pizza_dough",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.PIZZA_DOUGH));

    /**
     * Whole salami has no food component, while the slices below do.
     */
    public static final DeferredHolder<Item, Item> SALAMI_WHOLE = ITEMS.register("salami_whole",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.SALAMI_WHOLE));

    /**
     * Salami slices: 3 nutrition × 0.5 × 2 = 3.0 saturation.
     */
    public static final DeferredHolder<Item, Item> SALAMI_SLICES = ITEMS.register("salami_slices",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(3).saturationModifier(0.5f).build()),
                    ModItemBEWLR.RenderType3D.SALAMI_SLICES));

    /**
     * Cheese block with no food component, drawn with RenderType3D.CHEESE_BLOCK.
     */
    public static final DeferredHolder<Item, Item> CHEESE_BLOCK = ITEMS.register("cheese_block",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.CHEESE_BLOCK));

    /**
     * Grated cheese, also without a food component.
     */
    public static final DeferredHolder<Item, Item> CHEESE_GRATED = ITEMS.register("cheese_grated",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.CHEESE_GRATED));

    /**
     * Sliced mushroom without a food component.
     */
    public static final DeferredHolder<Item, Item> MUSHROOM_SLICED = ITEMS.register("mushroom_sliced",
            () -> new FoodBEWLRItem(new Item.Properties(), ModItemBEWLR.RenderType3D.MUSHROOM_SLICED));

    /**
     * Tomato sauce is a plain Item rather than FoodBEWLRItem, so it has no RenderType3D;
     * tomato_sauce_bowl further down is a separate BEWLR block item.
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
     * Each soup stacks to 1. Beetroot soup: 6 × 0.7 × 2 = 8.4 saturation, the same as mushroom and
     * tomato.
     */
    public static final DeferredHolder<Item, Item> SOUP_BEETROOT = ITEMS.register("soup_beetroot",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_BEETROOT));

    /**
     * Tomato soup: 6 × 0.7 × 2 = 8.4 saturation, stack of 1.
     */
    public static final DeferredHolder<Item, Item> SOUP_TOMATO = ITEMS.register("soup_tomato",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(6).saturationModifier(0.7f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_TOMATO));

    /**
     * Rabbit soup has the highest numbers among the soups: 10 × 0.8 × 2 = 16.0 saturation.
     */
    public static final DeferredHolder<Item, Item> SOUP_RABBIT = ITEMS.register("soup_rabbit",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(10).saturationModifier(0.8f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_RABBIT));

    /**
     * Vegetable soup: 7 × 0.7 × 2 = 9.8 saturation.
     */
    public static final DeferredHolder<Item, Item> SOUP_VEGETABLE = ITEMS.register("soup_vegetable",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(7).saturationModifier(0.7f).build())
                    .stacksTo(1),
                    ModItemBEWLR.RenderType3D.SOUP_VEGETABLE));

    /**
     * Pumpkin soup: 6 × 0.6 × 2 = 7.2 saturation, the lowest of the soups.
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
     * Raw chicken: 2 × 0.3 × 2 = 1.2 saturation; raw beef above gives 3 × 0.3 × 2 = 1.8. These IDs
     * live in this mod's namespace, so they do not clash with vanilla's raw meat items.
     */
    public static final DeferredHolder<Item, Item> RAW_CHICKEN = ITEMS.register("raw_chicken",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build()),
                    ModItemBEWLR.RenderType3D.RAW_CHICKEN));

    /**
     * Raw mutton, same numbers as raw chicken: 1.2 saturation.
     */
    public static final DeferredHolder<Item, Item> RAW_MUTTON = ITEMS.register("raw_mutton",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build()),
                    ModItemBEWLR.RenderType3D.RAW_MUTTON));

    /**
     * Raw cod: 2 × 0.1 × 2 = 0.4 saturation.
     */
    public static final DeferredHolder<Item, Item> RAW_COD = ITEMS.register("raw_cod",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1f).build()),
                    ModItemBEWLR.RenderType3D.RAW_COD));

    /**
     * Raw salmon, same numbers as raw cod: 0.4 saturation.
     */
    public static final DeferredHolder<Item, Item> RAW_SALMON = ITEMS.register("raw_salmon",
            () -> new FoodBEWLRItem(new Item.Properties()
                    .food(new FoodProperties.Builder().nutrition(2).saturationModifier(0.1f).build()),
                    ModItemBEWLR.RenderType3D.RAW_SALMON));

    /**
     * Bread loaf: 5 × 0.6 × 2 = 6.0 saturation; it is this mod's own item, separate from the
     * vanilla bread the frozen_bread entry pairs with.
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
     * Item.Properties.durability sets a maximum damage and also forces the stack size to 1, so the
     * rolling pin (100) and kitchen knife (250) never stack.
     */
    public static final DeferredHolder<Item, Item> ROLLING_PIN = ITEMS.register("rolling_pin",
            () -> new FoodBEWLRItem(new Item.Properties().durability(100), ModItemBEWLR.RenderType3D.ROLLING_PIN));

    /**
     * Fully qualified DeferredHolder and ModItemBEWLR are the same types as the imports; the
     * serving tray has no food component and stacks to 1.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> SERVING_TRAY = ITEMS.register("serving_tray",
            () -> new FoodBEWLRItem(new Item.Properties().stacksTo(1),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.SERVING_TRAY));
    /**
     * Tomato: 2 × 0.3 × 2 = 1.2 saturation; the FoodProperties.Builder here is the same class as
     * the imported one, written out in full.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> TOMATO = ITEMS.register("tomato",
            () -> new FoodBEWLRItem(new Item.Properties().food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build()),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.TOMATO));
    /**
     * Masher with durability 150, which like the other tools also caps its stack at 1.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> MASHER = ITEMS.register("masher",
            () -> new FoodBEWLRItem(new Item.Properties().durability(150),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.MASHER));
    /**
     * Ladle with durability 200, single stack.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> LADLE = ITEMS.register("ladle",
            () -> new FoodBEWLRItem(new Item.Properties().durability(200),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.LADLE));
    /**
     * Sauce-filled ladle stacks to 1 through stacksTo, with no durability, so unlike the empty
     * ladle it takes no damage.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> LADLE_WITH_SAUCE = ITEMS.register("ladle_with_sauce",
            () -> new FoodBEWLRItem(new Item.Properties().stacksTo(1),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.LADLE_WITH_SAUCE));
    /**
     * Registered as "chest_minecart" under this mod's namespace, so it sits beside vanilla's
     * minecraft:chest_minecart rather than replacing it; the holder is typed to
     * ModChestMinecartItem, so get() needs no cast.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.ModChestMinecartItem> CHEST_MINECART = ITEMS.register("chest_minecart",
            () -> new com.fenravan.iv.world.item.ModChestMinecartItem(new Item.Properties().stacksTo(1)));
    
    // Building block items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_CLAY_TILE = ITEMS.register("roof_clay_tile",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_CLAY_TILE.get(), new Item.Properties()));
    /**
     * Slate roof block item; each roof variant below is its own block and ID.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_SLATE = ITEMS.register("roof_slate",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_SLATE.get(), new Item.Properties()));
    /**
     * Dark slate roof, separate from the plain slate roof above.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_DARK_SLATE = ITEMS.register("roof_dark_slate",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_DARK_SLATE.get(), new Item.Properties()));
    /**
     * Thatch roof block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_THATCH = ITEMS.register("roof_thatch",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_THATCH.get(), new Item.Properties()));
    /**
     * Wooden shingle roof block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_WOODEN_SHINGLE = ITEMS.register("roof_wooden_shingle",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_WOODEN_SHINGLE.get(), new Item.Properties()));
    /**
     * Metal roof block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_METAL = ITEMS.register("roof_metal",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_METAL.get(), new Item.Properties()));
    /**
     * Terracotta roof block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_TERRACOTTA = ITEMS.register("roof_terracotta",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_TERRACOTTA.get(), new Item.Properties()));
    /**
     * Copper roof block item, the last of eight roof variants.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_COPPER = ITEMS.register("roof_copper",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_COPPER.get(), new Item.Properties()));
    
    // Buildings
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> RESEARCH_CENTER = ITEMS.register("research_center",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.RESEARCH_CENTER.get(), new Item.Properties()));
    /**
     * The fully qualified StructurePlacerItem is the same class imported at the top; this placer
     * runs buildResearchCenter.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> RESEARCH_CENTER_PLACER = ITEMS.register("research_center_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildResearchCenter));
    /**
     * Police station placer runs buildPoliceStation, while the police block item further down is
     * registered simply as "police".
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> POLICE_STATION_PLACER = ITEMS.register("police_station_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildPoliceStation));
    /**
     * Hospital placer, referencing buildHospital.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> HOSPITAL_PLACER = ITEMS.register("hospital_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildHospital));
    /**
     * Pharmacy placer, referencing buildPharmacy.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> PHARMACY_PLACER = ITEMS.register("pharmacy_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildPharmacy));
    /**
     * Court placer, referencing buildCourt; alliance_court_placer below uses its own builder.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> COURT_PLACER = ITEMS.register("court_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildCourt));
    /**
     * Alliance court placer, referencing buildAllianceCourt.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> ALLIANCE_COURT_PLACER = ITEMS.register("alliance_court_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildAllianceCourt));
    /**
     * Alliance prison placer, referencing buildAlliancePrison.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> ALLIANCE_PRISON_PLACER = ITEMS.register("alliance_prison_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildAlliancePrison));
    /**
     * City prison placer, referencing buildCityPrison.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> CITY_PRISON_PLACER = ITEMS.register("city_prison_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildCityPrison));
    /**
     * Fire department placer, referencing buildFireDepartment.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> FIRE_DEPARTMENT_PLACER = ITEMS.register("fire_department_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildFireDepartment));
    /**
     * Bank placer runs buildBank; the matching block item is registered as "bank" under the field
     * BANK_BLOCK.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> BANK_PLACER = ITEMS.register("bank_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildBank));
    /**
     * Restaurant placer, referencing buildRestaurant.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> RESTAURANT_PLACER = ITEMS.register("restaurant_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildRestaurant));
    /**
     * Cinema placer, referencing buildCinema.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> CINEMA_PLACER = ITEMS.register("cinema_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildCinema));
    /**
     * Colosseum placer, referencing buildColosseum.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> COLOSSEUM_PLACER = ITEMS.register("colosseum_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildColosseum));
    /**
     * Spy center placer, referencing buildSpyCenter.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> SPY_CENTER_PLACER = ITEMS.register("spy_center_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildSpyCenter));
    /**
     * Government building placer, referencing buildGovernmentBuilding.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> GOVERNMENT_BUILDING_PLACER = ITEMS.register("government_building_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildGovernmentBuilding));
    /**
     * Defense ministry placer, referencing buildDefenseMinistry.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> DEFENSE_MINISTRY_PLACER = ITEMS.register("defense_ministry_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildDefenseMinistry));
    /**
     * Tailor shop placer, referencing buildTailorShop.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> TAILOR_SHOP_PLACER = ITEMS.register("tailor_shop_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildTailorShop));
    /**
     * Tailor shop table and the later tailor_table are different blocks with different
     * block-entity types, even though both use the float 0.4.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> TAILOR_SHOP_TABLE = ITEMS.register("tailor_shop_table",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.TAILOR_SHOP_TABLE.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TAILOR_SHOP_TABLE.get(), 0.4f));
    /**
     * Registered as "loom" in this mod's namespace, so it coexists with vanilla's minecraft:loom;
     * float 0.35.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> LOOM = ITEMS.register("loom",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.LOOM.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.LOOM.get(), 0.35f));
    /**
     * Tailor table, separate from tailor_shop_table above, with float 0.4.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> TAILOR_TABLE = ITEMS.register("tailor_table",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.TAILOR_TABLE.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TAILOR_TABLE.get(), 0.4f));
    /**
     * Leather workbench with its own block-entity type and float 0.4.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> LEATHER_WORKBENCH = ITEMS.register("leather_workbench",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.LEATHER_WORKBENCH.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.LEATHER_WORKBENCH.get(), 0.4f));
    /**
     * Water trough and the food trough below both supply ModBlockEntities.TROUGH, so two items
     * with different blocks share one block-entity type.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> WATER_TROUGH = ITEMS.register("water_trough",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.WATER_TROUGH.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TROUGH.get(), 0.4f));
    /**
     * Food trough, sharing the TROUGH block-entity type with the water trough.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> FOOD_TROUGH = ITEMS.register("food_trough",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.FOOD_TROUGH.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TROUGH.get(), 0.4f));
    
    // Well items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL = ITEMS.register("well",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL.get(), new Item.Properties()));
    /**
     * Well wall; the well is split into separate block items for wall, border, roof, post, beam,
     * crank, rope and bucket.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_WALL = ITEMS.register("well_wall",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_WALL.get(), new Item.Properties()));
    /**
     * Well border block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_BORDER = ITEMS.register("well_border",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_BORDER.get(), new Item.Properties()));
    /**
     * Well roof block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_ROOF = ITEMS.register("well_roof",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_ROOF.get(), new Item.Properties()));
    /**
     * Well post block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_POST = ITEMS.register("well_post",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_POST.get(), new Item.Properties()));
    /**
     * Well beam block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_BEAM = ITEMS.register("well_beam",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_BEAM.get(), new Item.Properties()));
    /**
     * The crank is the only well part registered as a BlockEntityBEWLRItem, with its own
     * WELL_CRANK type and float 0.4.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> WELL_CRANK = ITEMS.register("well_crank",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.WELL_CRANK.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.WELL_CRANK.get(), 0.4f));
    /**
     * Well rope block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_ROPE = ITEMS.register("well_rope",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_ROPE.get(), new Item.Properties()));
    /**
     * Well bucket is a block item in this mod's namespace, unrelated to vanilla's bucket item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_BUCKET = ITEMS.register("well_bucket",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_BUCKET.get(), new Item.Properties()));
    
    // Water Purifier items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> WATER_PURIFIER_TABLE = ITEMS.register("water_purifier_table",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.WATER_PURIFIER_TABLE.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.WATER_PURIFIER_TABLE.get(), 0.4f));
    /**
     * Plain block item for the evaporation basin; only the purifier table in this group is a BEWLR
     * item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> EVAPORATION_BASIN = ITEMS.register("evaporation_basin",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.EVAPORATION_BASIN.get(), new Item.Properties()));
    /**
     * Plain block item for the steam capture hood.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> STEAM_CAPTURE_HOOD = ITEMS.register("steam_capture_hood",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.STEAM_CAPTURE_HOOD.get(), new Item.Properties()));
    
    // Irrigation System items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WATER_TANK = ITEMS.register("water_tank",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WATER_TANK.get(), new Item.Properties()));
    /**
     * Water pipe block item, separate from the oil_pipeline BEWLR item further down.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WATER_PIPE = ITEMS.register("water_pipe",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WATER_PIPE.get(), new Item.Properties()));
    /**
     * Irrigation inlet block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> IRRIGATION_INLET = ITEMS.register("irrigation_inlet",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.IRRIGATION_INLET.get(), new Item.Properties()));
    /**
     * Irrigation channel block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> IRRIGATION_CHANNEL = ITEMS.register("irrigation_channel",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.IRRIGATION_CHANNEL.get(), new Item.Properties()));
    /**
     * Irrigation sprinkler block item.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> IRRIGATION_SPRINKLER = ITEMS.register("irrigation_sprinkler",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.IRRIGATION_SPRINKLER.get(), new Item.Properties()));
    
    // Water Purifier Spawn Egg
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, net.minecraft.world.item.SpawnEggItem> WATER_PURIFIER_EGG = ITEMS.register("water_purifier_spawn_egg",
            () -> new net.neoforged.neoforge.common.DeferredSpawnEggItem(
                    com.fenravan.iv.registry.ModEntities.WATER_PURIFIER, 0x4682B4, 0x87CEEB, new Item.Properties()));
    
    // Poop item for villagers
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> POOP = ITEMS.register("poop",
            () -> new EntityBEWLRItem(com.fenravan.iv.registry.ModEntities.POOP, new Item.Properties().stacksTo(16), 0.5f));
    
    // Art Block items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> PORTRAIT_BLOCK = ITEMS.register("portrait_block",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.PORTRAIT.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.PORTRAIT.get(), 0.45f));
    /**
     * The field is EASEL_BLOCK but the ID is "easel"; the portrait above instead has field
     * PORTRAIT_BLOCK, ID portrait_block and block ModBlocks.PORTRAIT, so field, ID and block names
     * do not follow one pattern.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> EASEL_BLOCK = ITEMS.register("easel",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.EASEL.get(), new Item.Properties()));
    /**
     * Calendar uses ModBlockEntities.CALENDAR_BLOCK_ENTITY, whose name differs from the block
     * holder CALENDAR_BLOCK.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> CALENDAR_BLOCK = ITEMS.register("calendar_block",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.CALENDAR_BLOCK.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.CALENDAR_BLOCK_ENTITY.get(), 0.45f));
    
    // Stock Miner block item
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> STOCK_MINER_BLOCK_ITEM = ITEMS.register("stock_miner_block",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.STOCK_MINER_BLOCK.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.STOCK_MINER_ENTITY.get(), 0.4f));
    
    // GPU Card
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> GPU_CARD = ITEMS.register("gpu_card",
            () -> new Item(new Item.Properties().stacksTo(16)));
    
    // Architecture Mode Tool
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.ArchitectureToolItem> ARCHITECTURE_TOOL = ITEMS.register("architecture_tool",
            () -> new com.fenravan.iv.world.item.ArchitectureToolItem(new Item.Properties().stacksTo(1)));
    
    // Camera system item
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> CAMERA = ITEMS.register("camera",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.CAMERA.get(), new Item.Properties()));
    
    // Display item
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> DISPLAY = ITEMS.register("display",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.DISPLAY.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.DISPLAY.get(), 0.45f));
    
    // Court System items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> COURT = ITEMS.register("court",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.COURT.get(), new Item.Properties()));
    /**
     * Plain block item registered as "police"; its placer is police_station_placer.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> POLICE = ITEMS.register("police",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.POLICE.get(), new Item.Properties()));
    /**
     * Plain block item for alliance_court.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ALLIANCE_COURT = ITEMS.register("alliance_court",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ALLIANCE_COURT.get(), new Item.Properties()));
    /**
     * Plain block item for fire_department; the fire_department_placer above is separate.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> FIRE_DEPARTMENT = ITEMS.register("fire_department",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.FIRE_DEPARTMENT.get(), new Item.Properties()));
    
    // Hospital System items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> HOSPITAL = ITEMS.register("hospital",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.HOSPITAL.get(), new Item.Properties()));
    /**
     * Plain block item for pharmacy.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> PHARMACY = ITEMS.register("pharmacy",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.PHARMACY.get(), new Item.Properties()));
    
    // Bank System items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> BANK_BLOCK = ITEMS.register("bank",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.BANK.get(), new Item.Properties()));
    /**
     * Vault door is a plain BlockItem while hex_vault_door below uses the BEWLR form with float
     * 0.35.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> VAULT_DOOR = ITEMS.register("vault_door",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.VAULT_DOOR.get(), new Item.Properties()));
    /**
     * Hex vault door with its own HEX_VAULT_DOOR block-entity type.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> HEX_VAULT_DOOR = ITEMS.register("hex_vault_door",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.HEX_VAULT_DOOR.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.HEX_VAULT_DOOR.get(), 0.35f));

    /**
     * Same four BEWLR arguments laid out one per line: block, properties, block-entity supplier,
     * float 0.35.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GARAGE_DOOR = ITEMS.register(
        "garage_door",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.GARAGE_DOOR.get(),
            new Item.Properties(),
            ModBlockEntities.GARAGE_DOOR::get,
            0.35F
        )
    );
    /**
     * Blinds, float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BLINDS = ITEMS.register(
        "blinds",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.BLINDS.get(),
            new Item.Properties(),
            ModBlockEntities.BLINDS::get,
            0.45F
        )
    );
    /**
     * Drawbridge, float 0.14, among the smaller values in this class.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DRAWBRIDGE = ITEMS.register(
        "drawbridge",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.DRAWBRIDGE.get(),
            new Item.Properties(),
            ModBlockEntities.DRAWBRIDGE::get,
            0.14F
        )
    );
    /**
     * Bridge rope is a bare Item with default properties and a stack of 64.
     */
    public static final DeferredHolder<Item, Item> BRIDGE_ROPE = ITEMS.register(
        "bridge_rope",
        () -> new Item(new Item.Properties())
    );
    /**
     * BridgeBoltItem with default properties.
     */
    public static final DeferredHolder<Item, BridgeBoltItem> BRIDGE_BOLT = ITEMS.register(
        "bridge_bolt",
        () -> new BridgeBoltItem(new Item.Properties())
    );
    /**
     * The lore is set as a default data component, so every stack of the kit carries this one
     * tooltip line. Its key uses the prefix "tooltip.intelligentvillagers." while the vehicle
     * tooltips below use "tooltip.iv."; a key absent from the language file shows up as the raw
     * key text.
     */
    public static final DeferredHolder<Item, Item> HANGING_BRIDGE_KIT = ITEMS.register(
        "hanging_bridge_kit",
        () -> new Item(new Item.Properties().stacksTo(16)
            .component(DataComponents.LORE,
                new ItemLore(List.of(Component.translatable(
                    "tooltip.intelligentvillagers.hanging_bridge_kit"))))));
    /**
     * Suspension bridge anchor block item.
     */
    public static final DeferredHolder<Item, BlockItem> SUSPENSION_BRIDGE_ANCHOR = ITEMS.register(
        "suspension_bridge_anchor",
        () -> new BlockItem(ModBlocks.SUSPENSION_BRIDGE_ANCHOR.get(), new Item.Properties())
    );
    /**
     * Suspension bridge deck block item.
     */
    public static final DeferredHolder<Item, BlockItem> SUSPENSION_BRIDGE_DECK = ITEMS.register(
        "suspension_bridge_deck",
        () -> new BlockItem(ModBlocks.SUSPENSION_BRIDGE_DECK.get(), new Item.Properties())
    );
    /**
     * Suspension bridge rail block item.
     */
    public static final DeferredHolder<Item, BlockItem> SUSPENSION_BRIDGE_RAIL = ITEMS.register(
        "suspension_bridge_rail",
        () -> new BlockItem(ModBlocks.SUSPENSION_BRIDGE_RAIL.get(), new Item.Properties())
    );
    /**
     * Clock tower, float 0.2.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CLOCK_TOWER = ITEMS.register(
        "clock_tower",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.CLOCK_TOWER.get(),
            new Item.Properties(),
            ModBlockEntities.CLOCK_TOWER::get,
            0.2F
        )
    );
    /**
     * Parasol, float 0.3.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> PARASOL = ITEMS.register(
        "parasol",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.PARASOL.get(),
            new Item.Properties(),
            ModBlockEntities.PARASOL::get,
            0.3F
        )
    );
    /**
     * The ID and field are kept as strandschaukel exactly; float 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> STRANDSCHAUKEL = ITEMS.register(
        "strandschaukel",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.STRANDSCHAUKEL.get(),
            new Item.Properties(),
            ModBlockEntities.STRANDSCHAUKEL::get,
            0.25F
        )
    );

    /**
     * Plain block item for the PIN reader; the bank fittings that follow all use this plain
     * BlockItem form.
     */
    public static final DeferredHolder<Item, BlockItem> PIN_READER = ITEMS.register(
        "pin_reader",
        () -> new BlockItem(ModBlocks.PIN_READER.get(), new Item.Properties())
    );

    /**
     * Bank counter block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_COUNTER = ITEMS.register(
        "bank_counter",
        () -> new BlockItem(ModBlocks.BANK_COUNTER.get(), new Item.Properties())
    );

    /**
     * Bank teller window block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_TELLER_WINDOW = ITEMS.register(
        "bank_teller_window",
        () -> new BlockItem(ModBlocks.BANK_TELLER_WINDOW.get(), new Item.Properties())
    );

    /**
     * Bank safe block item, separate from bank_vault and lockbox.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_SAFE = ITEMS.register(
        "bank_safe",
        () -> new BlockItem(ModBlocks.BANK_SAFE.get(), new Item.Properties())
    );

    /**
     * Money stack is a block item placed as a block; it is not a currency item and is unrelated to
     * v_currency.
     */
    public static final DeferredHolder<Item, BlockItem> MONEY_STACK = ITEMS.register(
        "money_stack",
        () -> new BlockItem(ModBlocks.MONEY_STACK.get(), new Item.Properties())
    );

    /**
     * Gold bar stack block item.
     */
    public static final DeferredHolder<Item, BlockItem> GOLD_BAR_STACK = ITEMS.register(
        "gold_bar_stack",
        () -> new BlockItem(ModBlocks.GOLD_BAR_STACK.get(), new Item.Properties())
    );

    /**
     * Bank waiting chair block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_WAITING_CHAIR = ITEMS.register(
        "bank_waiting_chair",
        () -> new BlockItem(ModBlocks.BANK_WAITING_CHAIR.get(), new Item.Properties())
    );

    /**
     * Rope barrier block item, separate from velvet_rope and its cinema variants.
     */
    public static final DeferredHolder<Item, BlockItem> ROPE_BARRIER = ITEMS.register(
        "rope_barrier",
        () -> new BlockItem(ModBlocks.ROPE_BARRIER.get(), new Item.Properties())
    );

    /**
     * Bank desk block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_DESK = ITEMS.register(
        "bank_desk",
        () -> new BlockItem(ModBlocks.BANK_DESK.get(), new Item.Properties())
    );

    /**
     * Deposit box block item.
     */
    public static final DeferredHolder<Item, BlockItem> DEPOSIT_BOX = ITEMS.register(
        "deposit_box",
        () -> new BlockItem(ModBlocks.DEPOSIT_BOX.get(), new Item.Properties())
    );

    /**
     * ATM block item, registered as atm_machine.
     */
    public static final DeferredHolder<Item, BlockItem> ATM_MACHINE = ITEMS.register(
        "atm_machine",
        () -> new BlockItem(ModBlocks.ATM_MACHINE.get(), new Item.Properties())
    );

    /**
     * Cash drawer block item.
     */
    public static final DeferredHolder<Item, BlockItem> CASH_DRAWER = ITEMS.register(
        "cash_drawer",
        () -> new BlockItem(ModBlocks.CASH_DRAWER.get(), new Item.Properties())
    );

    /**
     * Coin counter block item.
     */
    public static final DeferredHolder<Item, BlockItem> COIN_COUNTER = ITEMS.register(
        "coin_counter",
        () -> new BlockItem(ModBlocks.COIN_COUNTER.get(), new Item.Properties())
    );

    /**
     * Money counter block item, separate from coin_counter.
     */
    public static final DeferredHolder<Item, BlockItem> MONEY_COUNTER = ITEMS.register(
        "money_counter",
        () -> new BlockItem(ModBlocks.MONEY_COUNTER.get(), new Item.Properties())
    );

    /**
     * Document tray block item.
     */
    public static final DeferredHolder<Item, BlockItem> DOCUMENT_TRAY = ITEMS.register(
        "document_tray",
        () -> new BlockItem(ModBlocks.DOCUMENT_TRAY.get(), new Item.Properties())
    );

    /**
     * Bank monitor block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_MONITOR = ITEMS.register(
        "bank_monitor",
        () -> new BlockItem(ModBlocks.BANK_MONITOR.get(), new Item.Properties())
    );

    /**
     * Robber mask is its own item class limited to one per stack.
     */
    public static final DeferredHolder<Item, RobberMaskItem> ROBBER_MASK = ITEMS.register(
        "robber_mask",
        () -> new RobberMaskItem(new Item.Properties().stacksTo(1))
    );

    /**
     * Receipt printer block item.
     */
    public static final DeferredHolder<Item, BlockItem> RECEIPT_PRINTER = ITEMS.register(
        "receipt_printer",
        () -> new BlockItem(ModBlocks.RECEIPT_PRINTER.get(), new Item.Properties())
    );

    /**
     * Queue display block item.
     */
    public static final DeferredHolder<Item, BlockItem> QUEUE_DISPLAY = ITEMS.register(
        "queue_display",
        () -> new BlockItem(ModBlocks.QUEUE_DISPLAY.get(), new Item.Properties())
    );

    /**
     * Number dispenser block item.
     */
    public static final DeferredHolder<Item, BlockItem> NUMBER_DISPENSER = ITEMS.register(
        "number_dispenser",
        () -> new BlockItem(ModBlocks.NUMBER_DISPENSER.get(), new Item.Properties())
    );

    /**
     * Writing stand block item.
     */
    public static final DeferredHolder<Item, BlockItem> WRITING_STAND = ITEMS.register(
        "writing_stand",
        () -> new BlockItem(ModBlocks.WRITING_STAND.get(), new Item.Properties())
    );

    /**
     * Pen holder block item.
     */
    public static final DeferredHolder<Item, BlockItem> PEN_HOLDER = ITEMS.register(
        "pen_holder",
        () -> new BlockItem(ModBlocks.PEN_HOLDER.get(), new Item.Properties())
    );

    /**
     * Alarm panel block item; fire_alarm_panel later is a separate block.
     */
    public static final DeferredHolder<Item, BlockItem> ALARM_PANEL = ITEMS.register(
        "alarm_panel",
        () -> new BlockItem(ModBlocks.ALARM_PANEL.get(), new Item.Properties())
    );

    /**
     * Metal detector block item.
     */
    public static final DeferredHolder<Item, BlockItem> METAL_DETECTOR = ITEMS.register(
        "metal_detector",
        () -> new BlockItem(ModBlocks.METAL_DETECTOR.get(), new Item.Properties())
    );

    /**
     * Security booth block item.
     */
    public static final DeferredHolder<Item, BlockItem> SECURITY_BOOTH = ITEMS.register(
        "security_booth",
        () -> new BlockItem(ModBlocks.SECURITY_BOOTH.get(), new Item.Properties())
    );

    /**
     * Velvet rope here is a separate ID from velvet_rope_connected and velvet_rope_post in the
     * cinema group.
     */
    public static final DeferredHolder<Item, BlockItem> VELVET_ROPE = ITEMS.register(
        "velvet_rope",
        () -> new BlockItem(ModBlocks.VELVET_ROPE.get(), new Item.Properties())
    );

    /**
     * Bank column block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_COLUMN = ITEMS.register(
        "bank_column",
        () -> new BlockItem(ModBlocks.BANK_COLUMN.get(), new Item.Properties())
    );

    /**
     * Bank sign block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANK_SIGN = ITEMS.register(
        "bank_sign",
        () -> new BlockItem(ModBlocks.BANK_SIGN.get(), new Item.Properties())
    );

    /**
     * Certificate frame block item.
     */
    public static final DeferredHolder<Item, BlockItem> CERTIFICATE_FRAME = ITEMS.register(
        "certificate_frame",
        () -> new BlockItem(ModBlocks.CERTIFICATE_FRAME.get(), new Item.Properties())
    );

    /**
     * Lockbox block item.
     */
    public static final DeferredHolder<Item, BlockItem> LOCKBOX = ITEMS.register(
        "lockbox",
        () -> new BlockItem(ModBlocks.LOCKBOX.get(), new Item.Properties())
    );

    /**
     * Keycard reader block item.
     */
    public static final DeferredHolder<Item, BlockItem> KEYCARD_READER = ITEMS.register(
        "keycard_reader",
        () -> new BlockItem(ModBlocks.KEYCARD_READER.get(), new Item.Properties())
    );

    /**
     * Safe room panel block item.
     */
    public static final DeferredHolder<Item, BlockItem> SAFE_ROOM_PANEL = ITEMS.register(
        "safe_room_panel",
        () -> new BlockItem(ModBlocks.SAFE_ROOM_PANEL.get(), new Item.Properties())
    );

    /**
     * Office desk block item.
     */
    public static final DeferredHolder<Item, BlockItem> OFFICE_DESK = ITEMS.register(
        "office_desk",
        () -> new BlockItem(ModBlocks.OFFICE_DESK.get(), new Item.Properties())
    );

    /**
     * Office chair block item.
     */
    public static final DeferredHolder<Item, BlockItem> OFFICE_CHAIR = ITEMS.register(
        "office_chair",
        () -> new BlockItem(ModBlocks.OFFICE_CHAIR.get(), new Item.Properties())
    );

    /**
     * Filing cabinet block item.
     */
    public static final DeferredHolder<Item, BlockItem> FILING_CABINET = ITEMS.register(
        "filing_cabinet",
        () -> new BlockItem(ModBlocks.FILING_CABINET.get(), new Item.Properties())
    );

    /**
     * The gavel is registered as a BlockItem, so it places its block rather than acting as a held
     * tool.
     */
    public static final DeferredHolder<Item, BlockItem> GAVEL = ITEMS.register(
        "gavel",
        () -> new BlockItem(ModBlocks.GAVEL.get(), new Item.Properties())
    );

    /**
     * Witness stand block item.
     */
    public static final DeferredHolder<Item, BlockItem> WITNESS_STAND = ITEMS.register(
        "witness_stand",
        () -> new BlockItem(ModBlocks.WITNESS_STAND.get(), new Item.Properties())
    );

    /**
     * Judge bench block item.
     */
    public static final DeferredHolder<Item, BlockItem> JUDGE_BENCH = ITEMS.register(
        "judge_bench",
        () -> new BlockItem(ModBlocks.JUDGE_BENCH.get(), new Item.Properties())
    );

    /**
     * Courtroom railing block item.
     */
    public static final DeferredHolder<Item, BlockItem> COURTROOM_RAILING = ITEMS.register(
        "courtroom_railing",
        () -> new BlockItem(ModBlocks.COURTROOM_RAILING.get(), new Item.Properties())
    );

    /**
     * Police desk block item.
     */
    public static final DeferredHolder<Item, BlockItem> POLICE_DESK = ITEMS.register(
        "police_desk",
        () -> new BlockItem(ModBlocks.POLICE_DESK.get(), new Item.Properties())
    );

    /**
     * Jail bars and the cell bars below are two separate blocks with their own IDs.
     */
    public static final DeferredHolder<Item, BlockItem> JAIL_BARS = ITEMS.register(
        "jail_bars",
        () -> new BlockItem(ModBlocks.JAIL_BARS.get(), new Item.Properties())
    );

    /**
     * Cell bars block item.
     */
    public static final DeferredHolder<Item, BlockItem> CELL_BARS = ITEMS.register(
        "cell_bars",
        () -> new BlockItem(ModBlocks.CELL_BARS.get(), new Item.Properties())
    );

    /**
     * Cell door block item.
     */
    public static final DeferredHolder<Item, BlockItem> CELL_DOOR = ITEMS.register(
        "cell_door",
        () -> new BlockItem(ModBlocks.CELL_DOOR.get(), new Item.Properties())
    );

    /**
     * Prison fence block item.
     */
    public static final DeferredHolder<Item, BlockItem> PRISON_FENCE = ITEMS.register(
        "prison_fence",
        () -> new BlockItem(ModBlocks.PRISON_FENCE.get(), new Item.Properties())
    );

    /**
     * Barbed wire is the one BEWLR entry in this prison group, with float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BARBED_WIRE = ITEMS.register(
        "barbed_wire",
        () -> new BlockEntityBEWLRItem(
            ModBlocks.BARBED_WIRE.get(),
            new Item.Properties(),
            ModBlockEntities.BARBED_WIRE::get,
            0.45F
        )
    );

    /**
     * Prison control block item.
     */
    public static final DeferredHolder<Item, BlockItem> PRISON_CONTROL = ITEMS.register(
        "prison_control",
        () -> new BlockItem(ModBlocks.PRISON_CONTROL.get(), new Item.Properties())
    );

    /**
     * City expansion table block item.
     */
    public static final DeferredHolder<Item, BlockItem> CITY_EXPANSION_TABLE = ITEMS.register(
        "city_expansion_table",
        () -> new BlockItem(ModBlocks.CITY_EXPANSION_TABLE.get(), new Item.Properties())
    );

    /**
     * Chunk lease table block item, separate from chunk_rental_table.
     */
    public static final DeferredHolder<Item, BlockItem> CHUNK_LEASE_TABLE = ITEMS.register(
        "chunk_lease_table",
        () -> new BlockItem(ModBlocks.CHUNK_LEASE_TABLE.get(), new Item.Properties())
    );

    /**
     * Chunk rental table block item.
     */
    public static final DeferredHolder<Item, BlockItem> CHUNK_RENTAL_TABLE = ITEMS.register(
        "chunk_rental_table",
        () -> new BlockItem(ModBlocks.CHUNK_RENTAL_TABLE.get(), new Item.Properties())
    );

    /**
     * Wanted board block item.
     */
    public static final DeferredHolder<Item, BlockItem> WANTED_BOARD = ITEMS.register(
        "wanted_board",
        () -> new BlockItem(ModBlocks.WANTED_BOARD.get(), new Item.Properties())
    );

    /**
     * Block item kept under the ID "hackblock" as written.
     */
    public static final DeferredHolder<Item, BlockItem> HACKBLOCK = ITEMS.register(
        "hackblock",
        () -> new BlockItem(ModBlocks.HACKBLOCK.get(), new Item.Properties())
    );


    /**
     * Gallows block item.
     */
    public static final DeferredHolder<Item, BlockItem> GALLOWS = ITEMS.register(
        "gallows",
        () -> new BlockItem(ModBlocks.GALLOWS.get(), new Item.Properties())
    );

    /**
     * Guillotine block item.
     */
    public static final DeferredHolder<Item, BlockItem> GUILLOTINE = ITEMS.register(
        "guillotine",
        () -> new BlockItem(ModBlocks.GUILLOTINE.get(), new Item.Properties())
    );

    /**
     * Metal locker block item.
     */
    public static final DeferredHolder<Item, BlockItem> METAL_LOCKER = ITEMS.register(
        "metal_locker",
        () -> new BlockItem(ModBlocks.METAL_LOCKER.get(), new Item.Properties())
    );

    /**
     * Evidence shelf block item.
     */
    public static final DeferredHolder<Item, BlockItem> EVIDENCE_SHELF = ITEMS.register(
        "evidence_shelf",
        () -> new BlockItem(ModBlocks.EVIDENCE_SHELF.get(), new Item.Properties())
    );

    /**
     * Handcuff rack block item; the handcuffs themselves are a separate HandcuffsItem.
     */
    public static final DeferredHolder<Item, BlockItem> HANDCUFF_RACK = ITEMS.register(
        "handcuff_rack",
        () -> new BlockItem(ModBlocks.HANDCUFF_RACK.get(), new Item.Properties())
    );

    /**
     * Dispatch radio block item, unrelated to the radio item near the end.
     */
    public static final DeferredHolder<Item, BlockItem> DISPATCH_RADIO = ITEMS.register(
        "dispatch_radio",
        () -> new BlockItem(ModBlocks.DISPATCH_RADIO.get(), new Item.Properties())
    );

    /**
     * Fire pole block item.
     */
    public static final DeferredHolder<Item, BlockItem> FIRE_POLE = ITEMS.register(
        "fire_pole",
        () -> new BlockItem(ModBlocks.FIRE_POLE.get(), new Item.Properties())
    );

    /**
     * Fire hose reel block item; the handheld fire_hose is a separate FireHoseItem.
     */
    public static final DeferredHolder<Item, BlockItem> FIRE_HOSE_REEL = ITEMS.register(
        "fire_hose_reel",
        () -> new BlockItem(ModBlocks.FIRE_HOSE_REEL.get(), new Item.Properties())
    );

    /**
     * This fire_extinguisher is a block item; the handheld extinguisher is registered as
     * portable_fire_extinguisher.
     */
    public static final DeferredHolder<Item, BlockItem> FIRE_EXTINGUISHER = ITEMS.register(
        "fire_extinguisher",
        () -> new BlockItem(ModBlocks.FIRE_EXTINGUISHER.get(), new Item.Properties())
    );

    /**
     * Alarm bell block item.
     */
    public static final DeferredHolder<Item, BlockItem> ALARM_BELL = ITEMS.register(
        "alarm_bell",
        () -> new BlockItem(ModBlocks.ALARM_BELL.get(), new Item.Properties())
    );

    /**
     * Gear locker block item.
     */
    public static final DeferredHolder<Item, BlockItem> GEAR_LOCKER = ITEMS.register(
        "gear_locker",
        () -> new BlockItem(ModBlocks.GEAR_LOCKER.get(), new Item.Properties())
    );

    /**
     * Coat rack block item.
     */
    public static final DeferredHolder<Item, BlockItem> COAT_RACK = ITEMS.register(
        "coat_rack",
        () -> new BlockItem(ModBlocks.COAT_RACK.get(), new Item.Properties())
    );

    /**
     * Fire alarm panel block item.
     */
    public static final DeferredHolder<Item, BlockItem> FIRE_ALARM_PANEL = ITEMS.register(
        "fire_alarm_panel",
        () -> new BlockItem(ModBlocks.FIRE_ALARM_PANEL.get(), new Item.Properties())
    );

    /**
     * Ladder rack block item.
     */
    public static final DeferredHolder<Item, BlockItem> LADDER_RACK = ITEMS.register(
        "ladder_rack",
        () -> new BlockItem(ModBlocks.LADDER_RACK.get(), new Item.Properties())
    );

    /**
     * Bunker gear display block item.
     */
    public static final DeferredHolder<Item, BlockItem> BUNKER_GEAR_DISPLAY = ITEMS.register(
        "bunker_gear_display",
        () -> new BlockItem(ModBlocks.BUNKER_GEAR_DISPLAY.get(), new Item.Properties())
    );

    /**
     * Hospital bed block item.
     */
    public static final DeferredHolder<Item, BlockItem> HOSPITAL_BED = ITEMS.register(
        "hospital_bed",
        () -> new BlockItem(ModBlocks.HOSPITAL_BED.get(), new Item.Properties())
    );

    /**
     * Medical cabinet block item; medical_cabinet_storage further down is a separate block.
     */
    public static final DeferredHolder<Item, BlockItem> MEDICAL_CABINET = ITEMS.register(
        "medical_cabinet",
        () -> new BlockItem(ModBlocks.MEDICAL_CABINET.get(), new Item.Properties())
    );

    /**
     * IV stand block item.
     */
    public static final DeferredHolder<Item, BlockItem> IV_STAND = ITEMS.register(
        "iv_stand",
        () -> new BlockItem(ModBlocks.IV_STAND.get(), new Item.Properties())
    );
    /**
     * Examination table block item in compact one-line form.
     */
    public static final DeferredHolder<Item, BlockItem> EXAMINATION_TABLE = ITEMS.register("examination_table", () -> new BlockItem(ModBlocks.EXAMINATION_TABLE.get(), new Item.Properties()));
    /**
     * Medicine shelf block item; medicine_shelf_storage is a separate block.
     */
    public static final DeferredHolder<Item, BlockItem> MEDICINE_SHELF = ITEMS.register("medicine_shelf", () -> new BlockItem(ModBlocks.MEDICINE_SHELF.get(), new Item.Properties()));
    /**
     * Stretcher block item; stretcher_blanket is a separate plain Item.
     */
    public static final DeferredHolder<Item, BlockItem> STRETCHER = ITEMS.register("stretcher", () -> new BlockItem(ModBlocks.STRETCHER.get(), new Item.Properties()));
    /**
     * X-ray viewer block item, ID xray_viewer.
     */
    public static final DeferredHolder<Item, BlockItem> XRAY_VIEWER = ITEMS.register("xray_viewer", () -> new BlockItem(ModBlocks.XRAY_VIEWER.get(), new Item.Properties()));
    /**
     * Defibrillator block item.
     */
    public static final DeferredHolder<Item, BlockItem> DEFIBRILLATOR = ITEMS.register("defibrillator", () -> new BlockItem(ModBlocks.DEFIBRILLATOR.get(), new Item.Properties()));
    /**
     * Pharmacy counter block item.
     */
    public static final DeferredHolder<Item, BlockItem> PHARMACY_COUNTER = ITEMS.register("pharmacy_counter", () -> new BlockItem(ModBlocks.PHARMACY_COUNTER.get(), new Item.Properties()));
    /**
     * Pill shelf block item.
     */
    public static final DeferredHolder<Item, BlockItem> PILL_SHELF = ITEMS.register("pill_shelf", () -> new BlockItem(ModBlocks.PILL_SHELF.get(), new Item.Properties()));
    /**
     * Medicine display block item.
     */
    public static final DeferredHolder<Item, BlockItem> MEDICINE_DISPLAY = ITEMS.register("medicine_display", () -> new BlockItem(ModBlocks.MEDICINE_DISPLAY.get(), new Item.Properties()));
    /**
     * Prescription desk block item.
     */
    public static final DeferredHolder<Item, BlockItem> PRESCRIPTION_DESK = ITEMS.register("prescription_desk", () -> new BlockItem(ModBlocks.PRESCRIPTION_DESK.get(), new Item.Properties()));
    /**
     * Pharmacy scale block item.
     */
    public static final DeferredHolder<Item, BlockItem> PHARMACY_SCALE = ITEMS.register("pharmacy_scale", () -> new BlockItem(ModBlocks.PHARMACY_SCALE.get(), new Item.Properties()));
    /**
     * Throne block item.
     */
    public static final DeferredHolder<Item, BlockItem> THRONE = ITEMS.register("throne", () -> new BlockItem(ModBlocks.THRONE.get(), new Item.Properties()));
    /**
     * Banner stand block item.
     */
    public static final DeferredHolder<Item, BlockItem> BANNER_STAND = ITEMS.register("banner_stand", () -> new BlockItem(ModBlocks.BANNER_STAND.get(), new Item.Properties()));
    /**
     * diplomatic_table is a plain BlockItem and a different ID from the BEWLR diplomacy_table
     * registered near the top.
     */
    public static final DeferredHolder<Item, BlockItem> DIPLOMATIC_TABLE = ITEMS.register("diplomatic_table", () -> new BlockItem(ModBlocks.DIPLOMATIC_TABLE.get(), new Item.Properties()));
    /**
     * Council seat block item.
     */
    public static final DeferredHolder<Item, BlockItem> COUNCIL_SEAT = ITEMS.register("council_seat", () -> new BlockItem(ModBlocks.COUNCIL_SEAT.get(), new Item.Properties()));
    /**
     * Seal pedestal block item.
     */
    public static final DeferredHolder<Item, BlockItem> SEAL_PEDESTAL = ITEMS.register("seal_pedestal", () -> new BlockItem(ModBlocks.SEAL_PEDESTAL.get(), new Item.Properties()));
    /**
     * Wall clock block item, unrelated to the clock_tower BEWLR item.
     */
    public static final DeferredHolder<Item, BlockItem> WALL_CLOCK = ITEMS.register("wall_clock", () -> new BlockItem(ModBlocks.WALL_CLOCK.get(), new Item.Properties()));
    /**
     * Notice board block item.
     */
    public static final DeferredHolder<Item, BlockItem> NOTICE_BOARD = ITEMS.register("notice_board", () -> new BlockItem(ModBlocks.NOTICE_BOARD.get(), new Item.Properties()));
    /**
     * Paper stack block item.
     */
    public static final DeferredHolder<Item, BlockItem> PAPER_STACK = ITEMS.register("paper_stack", () -> new BlockItem(ModBlocks.PAPER_STACK.get(), new Item.Properties()));
    /**
     * Trash bin block item.
     */
    public static final DeferredHolder<Item, BlockItem> TRASH_BIN = ITEMS.register("trash_bin", () -> new BlockItem(ModBlocks.TRASH_BIN.get(), new Item.Properties()));
    /**
     * Water cooler block item.
     */
    public static final DeferredHolder<Item, BlockItem> WATER_COOLER = ITEMS.register("water_cooler", () -> new BlockItem(ModBlocks.WATER_COOLER.get(), new Item.Properties()));
    /**
     * Floor lamp block item.
     */
    public static final DeferredHolder<Item, BlockItem> FLOOR_LAMP = ITEMS.register("floor_lamp", () -> new BlockItem(ModBlocks.FLOOR_LAMP.get(), new Item.Properties()));
    /**
     * Storage variant of the medicine shelf with its own block.
     */
    public static final DeferredHolder<Item, BlockItem> MEDICINE_SHELF_STORAGE = ITEMS.register("medicine_shelf_storage", () -> new BlockItem(ModBlocks.MEDICINE_SHELF_STORAGE.get(), new Item.Properties()));
    /**
     * Storage variant of the medical cabinet with its own block.
     */
    public static final DeferredHolder<Item, BlockItem> MEDICAL_CABINET_STORAGE = ITEMS.register("medical_cabinet_storage", () -> new BlockItem(ModBlocks.MEDICAL_CABINET_STORAGE.get(), new Item.Properties()));
    /**
     * Operating table block item.
     */
    public static final DeferredHolder<Item, BlockItem> OPERATING_TABLE = ITEMS.register("operating_table", () -> new BlockItem(ModBlocks.OPERATING_TABLE.get(), new Item.Properties()));
    /**
     * Surgical light block item.
     */
    public static final DeferredHolder<Item, BlockItem> SURGICAL_LIGHT = ITEMS.register("surgical_light", () -> new BlockItem(ModBlocks.SURGICAL_LIGHT.get(), new Item.Properties()));
    /**
     * Anesthesia machine block item.
     */
    public static final DeferredHolder<Item, BlockItem> ANESTHESIA_MACHINE = ITEMS.register("anesthesia_machine", () -> new BlockItem(ModBlocks.ANESTHESIA_MACHINE.get(), new Item.Properties()));
    /**
     * Surgical tool tray block item.
     */
    public static final DeferredHolder<Item, BlockItem> SURGICAL_TOOL_TRAY = ITEMS.register("surgical_tool_tray", () -> new BlockItem(ModBlocks.SURGICAL_TOOL_TRAY.get(), new Item.Properties()));
    /**
     * Heart monitor block item, separate from patient_monitor.
     */
    public static final DeferredHolder<Item, BlockItem> HEART_MONITOR = ITEMS.register("heart_monitor", () -> new BlockItem(ModBlocks.HEART_MONITOR.get(), new Item.Properties()));
    /**
     * Scrub sink block item.
     */
    public static final DeferredHolder<Item, BlockItem> SCRUB_SINK = ITEMS.register("scrub_sink", () -> new BlockItem(ModBlocks.SCRUB_SINK.get(), new Item.Properties()));
    /**
     * Patient monitor block item.
     */
    public static final DeferredHolder<Item, BlockItem> PATIENT_MONITOR = ITEMS.register("patient_monitor", () -> new BlockItem(ModBlocks.PATIENT_MONITOR.get(), new Item.Properties()));
    /**
     * Handcuffs built with default properties; any stack limit or behaviour comes from
     * HandcuffsItem.
     */
    public static final DeferredHolder<Item, HandcuffsItem> HANDCUFFS = ITEMS.register("handcuffs", () -> new HandcuffsItem(new Item.Properties()));
    /**
     * TaserItem with default properties.
     */
    public static final DeferredHolder<Item, TaserItem> TASER = ITEMS.register("taser", () -> new TaserItem(new Item.Properties()));
    /**
     * BatonItem with default properties.
     */
    public static final DeferredHolder<Item, BatonItem> BATON = ITEMS.register("baton", () -> new BatonItem(new Item.Properties()));
    /**
     * CellKeyItem with default properties.
     */
    public static final DeferredHolder<Item, CellKeyItem> CELL_KEY = ITEMS.register("cell_key", () -> new CellKeyItem(new Item.Properties()));
    /**
     * KeyRingItem with default properties.
     */
    public static final DeferredHolder<Item, KeyRingItem> KEY_RING = ITEMS.register("key_ring", () -> new KeyRingItem(new Item.Properties()));
    /**
     * Key holder block item with BEWLR form, float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KEY_HOLDER = ITEMS.register("key_holder", () -> new BlockEntityBEWLRItem(ModBlocks.KEY_HOLDER.get(), new Item.Properties(), () -> ModBlockEntities.KEY_HOLDER.get(), 0.45f));
    /**
     * Handheld extinguisher as FireExtinguisherItem, distinct from the fire_extinguisher block
     * item.
     */
    public static final DeferredHolder<Item, FireExtinguisherItem> PORTABLE_FIRE_EXTINGUISHER = ITEMS.register("portable_fire_extinguisher", () -> new FireExtinguisherItem(new Item.Properties()));
    /**
     * FireHoseItem with default properties.
     */
    public static final DeferredHolder<Item, FireHoseItem> FIRE_HOSE = ITEMS.register("fire_hose", () -> new FireHoseItem(new Item.Properties()));
    /**
     * Fire truck as an EntityBEWLRItem built from ModEntities.FIRE_TRUCK, one per stack, float
     * 0.18.
     */
    public static final DeferredHolder<Item, Item> FIRE_TRUCK_ITEM = ITEMS.register("fire_truck", () -> new EntityBEWLRItem(ModEntities.FIRE_TRUCK, new Item.Properties().stacksTo(1), 0.18f));
    /**
     * Transport truck, float 0.115.
     */
    public static final DeferredHolder<Item, Item> TRANSPORT_TRUCK_ITEM = ITEMS.register("transport_truck", () -> new EntityBEWLRItem(ModEntities.TRANSPORT_TRUCK, new Item.Properties().stacksTo(1), 0.115f));
    /**
     * Trade helicopter, float 0.052.
     */
    public static final DeferredHolder<Item, Item> TRADE_HELICOPTER_ITEM = ITEMS.register("trade_helicopter", () -> new EntityBEWLRItem(ModEntities.TRADE_HELICOPTER, new Item.Properties().stacksTo(1), 0.052f));
    /**
     * This EntityBEWLRItem constructor takes a PreviewTransform of four numbers plus four tooltip
     * keys. The last number is written without an f suffix, so it is a double literal and that
     * parameter must accept a double. The bulldozer below uses 0.125, 24.0, 145.0 and 0.30 in the
     * same positions.
     */
    public static final DeferredHolder<Item, Item> DRILL_VEHICLE_ITEM = ITEMS.register("drill_vehicle", () -> new EntityBEWLRItem(ModEntities.DRILL_VEHICLE, new Item.Properties().stacksTo(1), new EntityBEWLRItem.PreviewTransform(
            0.072f,
            22.0f,
            145.0f,
            0.29
    ), "tooltip.iv.drill_vehicle.place", "tooltip.iv.drill_vehicle.controls", "tooltip.iv.drill_vehicle.tank", "tooltip.iv.drill_vehicle.surface"));
    /**
     * Bulldozer uses the PreviewTransform constructor with its own four tooltip keys under
     * tooltip.iv.bulldozer.
     */
    public static final DeferredHolder<Item, Item> BULLDOZER_ITEM = ITEMS.register("bulldozer", () -> new EntityBEWLRItem(ModEntities.BULLDOZER, new Item.Properties().stacksTo(1), new EntityBEWLRItem.PreviewTransform(
            0.125f,
            24.0f,
            145.0f,
            0.30
    ), "tooltip.iv.bulldozer.place", "tooltip.iv.bulldozer.controls", "tooltip.iv.bulldozer.grade", "tooltip.iv.bulldozer.mass"));
    /**
     * PulledLevelingRollerItem takes only the entity holder and properties, with no float or
     * PreviewTransform given here.
     */
    public static final DeferredHolder<Item, Item> PULLED_LEVELING_ROLLER_ITEM = ITEMS.register("pulled_leveling_roller", () -> new PulledLevelingRollerItem(ModEntities.PULLED_LEVELING_ROLLER, new Item.Properties().stacksTo(1)));
    /**
     * The float is written as 0.3f * 0.5f, a constant expression the compiler folds to 0.15.
     */
    public static final DeferredHolder<Item, Item> TANK_ITEM = ITEMS.register("tank", () -> new EntityBEWLRItem(ModEntities.TANK, new Item.Properties().stacksTo(1), 0.3f * 0.5f));
    /**
     * TaxiAirbusSpawnItem takes only properties; no entity holder is passed at this call.
     */
    public static final DeferredHolder<Item, Item> TAXI_AIRBUS_ITEM = ITEMS.register("taxi_airbus", () -> new TaxiAirbusSpawnItem(new Item.Properties().stacksTo(1)));
    /**
     * Police car, float 0.25.
     */
    public static final DeferredHolder<Item, Item> POLICE_CAR_ITEM = ITEMS.register("police_car", () -> new EntityBEWLRItem(ModEntities.POLICE_CAR, new Item.Properties().stacksTo(1), 0.25f));
    /**
     * Land vehicle, float 0.2.
     */
    public static final DeferredHolder<Item, Item> LAND_VEHICLE_ITEM = ITEMS.register("land_vehicle", () -> new EntityBEWLRItem(ModEntities.LAND_VEHICLE, new Item.Properties().stacksTo(1), 0.2f));
    /**
     * Water vehicle, float 0.18.
     */
    public static final DeferredHolder<Item, Item> WATER_VEHICLE_ITEM = ITEMS.register("water_vehicle", () -> new EntityBEWLRItem(ModEntities.WATER_VEHICLE, new Item.Properties().stacksTo(1), 0.18f));
    /**
     * Air vehicle, float 0.15.
     */
    public static final DeferredHolder<Item, Item> AIR_VEHICLE_ITEM = ITEMS.register("air_vehicle", () -> new EntityBEWLRItem(ModEntities.AIR_VEHICLE, new Item.Properties().stacksTo(1), 0.15f));
    /**
     * Submarine vehicle, float 0.15.
     */
    public static final DeferredHolder<Item, Item> SUBMARINE_VEHICLE_ITEM = ITEMS.register("submarine_vehicle", () -> new EntityBEWLRItem(ModEntities.SUBMARINE_VEHICLE, new Item.Properties().stacksTo(1), 0.15f));
    /**
     * 2.0f * 0.03f folds to 0.06 at compile time.
     */
    public static final DeferredHolder<Item, Item> GHAST_LAUNCHER_ITEM = ITEMS.register("ghast_launcher", () -> new EntityBEWLRItem(ModEntities.GHAST_LAUNCHER, new Item.Properties().stacksTo(1), 2.0f * 0.03f));
    /**
     * Ghast fireball stacks to 4.
     */
    public static final DeferredHolder<Item, Item> GHAST_FIREBALL_ITEM = ITEMS.register("ghast_fireball", () -> new EntityBEWLRItem(ModEntities.GHAST_FIREBALL, new Item.Properties().stacksTo(4), 0.08f));
    /**
     * Star dome, float 0.16.
     */
    public static final DeferredHolder<Item, Item> STAR_DOME_ITEM = ITEMS.register("star_dome", () -> new EntityBEWLRItem(ModEntities.STAR_DOME, new Item.Properties().stacksTo(1), 0.16f));
    /**
     * The ID star_dome_stars is backed by ModEntities.INTERCEPTOR, not a star-named entity; 0.8f *
     * 0.5f folds to 0.4.
     */
    public static final DeferredHolder<Item, Item> STAR_DOME_STARS_ITEM = ITEMS.register("star_dome_stars", () -> new EntityBEWLRItem(ModEntities.INTERCEPTOR, new Item.Properties().stacksTo(16), 0.8f * 0.5f));
    /**
     * The field is SCULK_ITEM but the ID is "sculk_battery"; 0.4375f * 0.32f folds to about 0.14.
     */
    public static final DeferredHolder<Item, Item> SCULK_ITEM = ITEMS.register("sculk_battery", () -> new EntityBEWLRItem(ModEntities.SCULK_BATTERY, new Item.Properties().stacksTo(1), 0.4375f * 0.32f));
    /**
     * The field is SCULK_MISSILE_ITEM but the ID is "sculk_lance"; 0.25f * 1.6f folds to 0.4. Four
     * per stack.
     */
    public static final DeferredHolder<Item, Item> SCULK_MISSILE_ITEM = ITEMS.register("sculk_lance", () -> new EntityBEWLRItem(ModEntities.SCULK_LANCE, new Item.Properties().stacksTo(4), 0.25f * 1.6f));
    /**
     * Field INTERCEPTOR_INTERCEPTOR_ITEM registers ID breeze_interceptor from
     * ModEntities.BREEZE_INTERCEPTOR.
     */
    public static final DeferredHolder<Item, Item> INTERCEPTOR_INTERCEPTOR_ITEM = ITEMS.register("breeze_interceptor", () -> new EntityBEWLRItem(ModEntities.BREEZE_INTERCEPTOR, new Item.Properties().stacksTo(1), 0.08f));
    /**
     * Field BROODCARRIER_BOMBER_ITEM registers ID phantom_broodcarrier, float 0.02.
     */
    public static final DeferredHolder<Item, Item> BROODCARRIER_BOMBER_ITEM = ITEMS.register("phantom_broodcarrier", () -> new EntityBEWLRItem(ModEntities.PHANTOM_BROODCARRIER, new Item.Properties().stacksTo(1), 0.02f));
    /**
     * Field B2_SPIRIT_ITEM registers ID moth_dragon from ModEntities.MOTH_DRAGON; code uses the
     * field name, saved data uses the ID.
     */
    public static final DeferredHolder<Item, Item> B2_SPIRIT_ITEM = ITEMS.register("moth_dragon", () -> new EntityBEWLRItem(ModEntities.MOTH_DRAGON, new Item.Properties().stacksTo(1), 0.02f));
    /**
     * Field WASP_HUNTER_HELICOPTER_ITEM registers ID wasp_hunter, float 0.06.
     */
    public static final DeferredHolder<Item, Item> WASP_HUNTER_HELICOPTER_ITEM = ITEMS.register("wasp_hunter", () -> new EntityBEWLRItem(ModEntities.WASP_HUNTER, new Item.Properties().stacksTo(1), 0.06f));
    /**
     * Field EMBER_BLOOM_BOMB_ITEM registers ID ember_bloom, four per stack.
     */
    public static final DeferredHolder<Item, Item> EMBER_BLOOM_BOMB_ITEM = ITEMS.register("ember_bloom", () -> new EntityBEWLRItem(ModEntities.EMBER_BLOOM, new Item.Properties().stacksTo(4), 0.3f));
    /**
     * Cluster bomb, four per stack, float 0.3.
     */
    public static final DeferredHolder<Item, Item> CLUSTER_BOMB_ITEM = ITEMS.register("cluster_bomb", () -> new EntityBEWLRItem(ModEntities.CLUSTER_BOMB, new Item.Properties().stacksTo(4), 0.3f));
    /**
     * MunitionItem takes a RenderType3D instead of an entity holder, so the phantom talon has no
     * entity reference here.
     */
    public static final DeferredHolder<Item, Item> PHANTOM_TALON = ITEMS.register("phantom_talon", () -> new MunitionItem(new Item.Properties().stacksTo(16), ModItemBEWLR.RenderType3D.PHANTOM_TALON_BOMB));
    /**
     * The ID brood_pod is backed by ModEntities.CARPET_BOMB; stacksTo(64) equals the default stack
     * size.
     */
    public static final DeferredHolder<Item, Item> BROOD_POD = ITEMS.register("brood_pod", () -> new EntityBEWLRItem(ModEntities.CARPET_BOMB, new Item.Properties().stacksTo(64), 0.3f));
    /**
     * Gale dart as MunitionItem, sixteen per stack.
     */
    public static final DeferredHolder<Item, Item> GALE_DART = ITEMS.register("gale_dart", () -> new MunitionItem(new Item.Properties().stacksTo(16), ModItemBEWLR.RenderType3D.GALE_DART_MISSILE));
    /**
     * Gust dart as MunitionItem, sixteen per stack.
     */
    public static final DeferredHolder<Item, Item> GUST_DART = ITEMS.register("gust_dart", () -> new MunitionItem(new Item.Properties().stacksTo(16), ModItemBEWLR.RenderType3D.GUST_DART_MISSILE));
    /**
     * Shared spawn-egg colours. As private static final ints set from literals they are constant
     * variables, so the compiler copies their values into each use and placement between fields
     * does not affect initialisation.
     */
    private static final int EGG_VILLAGER = 0xFFFFFF;
    /**
     * Highlight used by the nurse egg.
     */
    private static final int EGG_OUTLINE = 0x4CAF50;
    /**
     * Highlight used by the doctor egg.
     */
    private static final int EGG_OUTLINE_BLUE = 0x2196F3;
    /**
     * Highlight used by the spy egg.
     */
    private static final int EGG_OUTLINE_DARK = 0x4A4A4A;
    /**
     * Highlight used by the pharmacist egg.
     */
    private static final int EGG_ACCENT = 0x9C27B0;
    /**
     * Highlight used by the refugee egg.
     */
    private static final int EGG_REFUGEE = 0xC4A76C;
    /**
     * Highlight used by the banker egg.
     */
    private static final int EGG_BANKER_ACCENT = 0x8B4513;
    /**
     * Nurse egg: background EGG_VILLAGER (0xFFFFFF, 255 per channel) and highlight EGG_OUTLINE.
     */
    public static final DeferredHolder<Item, SpawnEggItem> NURSE_EGG = ITEMS.register("nurse_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.NURSE, EGG_VILLAGER, EGG_OUTLINE, new Item.Properties()));
    /**
     * Doctor egg shares the nurse's background and swaps the highlight for EGG_OUTLINE_BLUE.
     */
    public static final DeferredHolder<Item, SpawnEggItem> DOCTOR_EGG = ITEMS.register("doctor_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.DOCTOR, EGG_VILLAGER, EGG_OUTLINE_BLUE, new Item.Properties()));
    /**
     * Pharmacist egg, background EGG_VILLAGER, highlight EGG_ACCENT.
     */
    public static final DeferredHolder<Item, SpawnEggItem> PHARMACIST_EGG = ITEMS.register("pharmacist_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.PHARMACIST, EGG_VILLAGER, EGG_ACCENT, new Item.Properties()));
    /**
     * Spy egg mixes a literal background, 0x1C1C1C, with the EGG_OUTLINE_DARK constant.
     */
    public static final DeferredHolder<Item, SpawnEggItem> SPY_EGG = ITEMS.register("spy_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.SPY, 0x1C1C1C, EGG_OUTLINE_DARK, new Item.Properties()));
    /**
     * Refugee egg, background literal 0x8B7355 and highlight EGG_REFUGEE.
     */
    public static final DeferredHolder<Item, SpawnEggItem> REFUGEE_EGG = ITEMS.register("refugee_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.REFUGEE, 0x8B7355, EGG_REFUGEE, new Item.Properties()));
    /**
     * Declared here, just before its first use, and shared by the scholar and wandering professor
     * eggs.
     */
    private static final int EGG_ACCENT_GOLD = 0xDAA520;
    /**
     * Scholar egg, background 0x2F4F4F and highlight EGG_ACCENT_GOLD.
     */
    public static final DeferredHolder<Item, SpawnEggItem> SCHOLAR_EGG = ITEMS.register("scholar_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.SCHOLAR, 0x2F4F4F, EGG_ACCENT_GOLD, new Item.Properties()));
    /**
     * Wandering professor egg shares its gold highlight with the scholar.
     */
    public static final DeferredHolder<Item, SpawnEggItem> WANDERING_PROFESSOR_EGG = ITEMS.register("wandering_professor_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.WANDERING_PROFESSOR, 0x8B4513, EGG_ACCENT_GOLD, new Item.Properties()));
    /**
     * Banker egg, background 0xFFD700 and highlight EGG_BANKER_ACCENT.
     */
    public static final DeferredHolder<Item, SpawnEggItem> BANKER_EGG = ITEMS.register("banker_spawn_egg", () -> new DeferredSpawnEggItem(ModEntities.BANKER, 0xFFD700, EGG_BANKER_ACCENT, new Item.Properties()));

    // Medical supplies
    //
    // Emergency items
    public static final DeferredHolder<Item, Item> BANDAGE = ITEMS.register("bandage",
            () -> new Item(new Item.Properties().stacksTo(64)));          // basic wound dressing
    /**
     * The explicit stacksTo(64) equals the vanilla default.
     */
    public static final DeferredHolder<Item, Item> ANTISEPTIC = ITEMS.register("antiseptic",
            () -> new Item(new Item.Properties().stacksTo(64)));           // topical disinfectant
    /**
     * Painkillers, 64 per stack.
     */
    public static final DeferredHolder<Item, Item> PAIN_KILLER = ITEMS.register("pain_killer",
            () -> new Item(new Item.Properties().stacksTo(64)));           // analgesic tablets
    /**
     * Antibiotics cap at 32 per stack.
     */
    public static final DeferredHolder<Item, Item> ANTIBIOTIC = ITEMS.register("antibiotic",
            () -> new Item(new Item.Properties().stacksTo(32)));
    /**
     * Fever medicine, 32 per stack.
     */
    public static final DeferredHolder<Item, Item> FEVER_MEDICINE = ITEMS.register("fever_medicine",
            () -> new Item(new Item.Properties().stacksTo(32)));
    /**
     * Cough syrup, 32 per stack.
     */
    public static final DeferredHolder<Item, Item> COUGH_SYRUP = ITEMS.register("cough_syrup",
            () -> new Item(new Item.Properties().stacksTo(32)));
    /**
     * Vitamin supplement, 32 per stack.
     */
    public static final DeferredHolder<Item, Item> VITAMIN_SUPPLEMENT = ITEMS.register("vitamin_supplement",
            () -> new Item(new Item.Properties().stacksTo(32)));
    /**
     * Antiviral caps at 16.
     */
    public static final DeferredHolder<Item, Item> ANTIVIRAL = ITEMS.register("antiviral",
            () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * Surgical kit caps at 8.
     */
    public static final DeferredHolder<Item, Item> SURGICAL_KIT = ITEMS.register("surgical_kit",
            () -> new Item(new Item.Properties().stacksTo(8)));
    /**
     * Blood transfusion caps at 8.
     */
    public static final DeferredHolder<Item, Item> BLOOD_TRANSFUSION = ITEMS.register("blood_transfusion",
            () -> new Item(new Item.Properties().stacksTo(8)));
    /**
     * Emergency injection caps at 4.
     */
    public static final DeferredHolder<Item, Item> EMERGENCY_INJECTION = ITEMS.register("emergency_injection",
            () -> new Item(new Item.Properties().stacksTo(4)));
    /**
     * Experimental cure stacks to 1, the tightest limit among these plain medical Items.
     */
    public static final DeferredHolder<Item, Item> EXPERIMENTAL_CURE = ITEMS.register("experimental_cure",
            () -> new Item(new Item.Properties().stacksTo(1)));
    //
    // Supply crate items
    public static final DeferredHolder<Item, Item> FIRST_AID_KIT = ITEMS.register("first_aid_kit",
            () -> new Item(new Item.Properties().stacksTo(8)));            // standard first aid kit
    /**
     * Stretcher blanket, 16 per stack.
     */
    public static final DeferredHolder<Item, Item> STRETCHER_BLANKET = ITEMS.register("stretcher_blanket",
            () -> new Item(new Item.Properties().stacksTo(16)));          // patient transport blanket
    /**
     * Oxygen mask, 16 per stack.
     */
    public static final DeferredHolder<Item, Item> OXYGEN_MASK = ITEMS.register("oxygen_mask",
            () -> new Item(new Item.Properties().stacksTo(16)));          // respiratory support mask
    /**
     * Splint, 16 per stack.
     */
    public static final DeferredHolder<Item, Item> SPLINT = ITEMS.register("splint",
            () -> new Item(new Item.Properties().stacksTo(16)));          // bone fracture stabilization
    /**
     * Syringe, 32 per stack.
     */
    public static final DeferredHolder<Item, Item> SYRINGE = ITEMS.register("syringe",
            () -> new Item(new Item.Properties().stacksTo(32)));          // injection delivery
    /**
     * IV bag, 8 per stack.
     */
    public static final DeferredHolder<Item, Item> IV_BAG = ITEMS.register("iv_bag",
            () -> new Item(new Item.Properties().stacksTo(8)));            // intravenous fluid bag
    //
    // Diagnostic tools
    public static final DeferredHolder<Item, Item> STETHOSCOPE = ITEMS.register("stethoscope",
            () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * Single-stack plain Item without durability, so it never wears down.
     */
    public static final DeferredHolder<Item, Item> BLOOD_PRESSURE_MONITOR = ITEMS.register("blood_pressure_monitor",
            () -> new Item(new Item.Properties().stacksTo(1)));
    /**
     * Thermometer stacks to 1 without durability.
     */
    public static final DeferredHolder<Item, Item> THERMOMETER = ITEMS.register("thermometer",
            () -> new Item(new Item.Properties().stacksTo(1)));
    //
    // Treatment materials
    public static final DeferredHolder<Item, Item> SUTURE_KIT = ITEMS.register("suture_kit",
            () -> new Item(new Item.Properties().stacksTo(16)));          // wound repair kit
    /**
     * Cast material, 8 per stack.
     */
    public static final DeferredHolder<Item, Item> CAST_MATERIAL = ITEMS.register("cast_material",
            () -> new Item(new Item.Properties().stacksTo(8)));           // fracture immobilization
    /**
     * Bag valve mask, 4 per stack.
     */
    public static final DeferredHolder<Item, Item> BAG_VALVE_MASK = ITEMS.register("bag_valve_mask",
            () -> new Item(new Item.Properties().stacksTo(4)));
    //
    // Ambulance vehicle
    public static final DeferredHolder<Item, Item> AMBULANCE_ITEM = ITEMS.register("ambulance",
            () -> new EntityBEWLRItem(ModEntities.AMBULANCE_VEHICLE,
                    new Item.Properties().stacksTo(1), 0.2f));

    /**
     * Paramedic egg: background 0xFF0000 (pure red) and highlight 0xFFFFFF.
     */
    public static final DeferredHolder<Item, SpawnEggItem> PARAMEDIC_EGG = ITEMS.register("paramedic_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.PARAMEDIC, 0xFF0000, 0xFFFFFF, new Item.Properties()));

    /**
     * Hell warden egg, background 0x4A0000 and highlight 0xFF4500.
     */
    public static final DeferredHolder<Item, SpawnEggItem> HELL_WARDEN_EGG = ITEMS.register("hell_warden_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.HELL_WARDEN, 0x4A0000, 0xFF4500, new Item.Properties()));

    // Restaurant Blocks (some items render a scaled 3D preview via BlockEntityBEWLRItem)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> RESTAURANT = ITEMS.register("restaurant",
            () -> new BlockEntityBEWLRItem(ModBlocks.RESTAURANT.get(), new Item.Properties(),
                    () -> ModBlockEntities.RESTAURANT.get(), 0.4f));
    /**
     * Small restaurant table block item.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_TABLE_SMALL = ITEMS.register("restaurant_table_small",
            () -> new BlockItem(ModBlocks.RESTAURANT_TABLE_SMALL.get(), new Item.Properties()));
    /**
     * Medium restaurant table block item.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_TABLE_MEDIUM = ITEMS.register("restaurant_table_medium",
            () -> new BlockItem(ModBlocks.RESTAURANT_TABLE_MEDIUM.get(), new Item.Properties()));
    /**
     * Large restaurant table block item.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_TABLE_LARGE = ITEMS.register("restaurant_table_large",
            () -> new BlockItem(ModBlocks.RESTAURANT_TABLE_LARGE.get(), new Item.Properties()));
    /**
     * The long table is the only restaurant table in BEWLR form, float 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> RESTAURANT_TABLE_LONG = ITEMS.register("restaurant_table_long",
            () -> new BlockEntityBEWLRItem(ModBlocks.RESTAURANT_TABLE_LONG.get(), new Item.Properties(),
                    () -> ModBlockEntities.RESTAURANT_TABLE_LONG.get(), 0.25f));

    // Table Top Decor Blocks
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DINING_PLATE = ITEMS.register("dining_plate",
            () -> new BlockEntityBEWLRItem(ModBlocks.DINING_PLATE.get(), new Item.Properties(),
                    () -> ModBlockEntities.DINING_PLATE.get(), 0.65f));
    /**
     * Dining glass, float 0.65, equal to the dining plate's.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DINING_GLASS = ITEMS.register("dining_glass",
            () -> new BlockEntityBEWLRItem(ModBlocks.DINING_GLASS.get(), new Item.Properties(),
                    () -> ModBlockEntities.DINING_GLASS.get(), 0.65f));
    /**
     * Place setting, float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> PLACE_SETTING = ITEMS.register("place_setting",
            () -> new BlockEntityBEWLRItem(ModBlocks.PLACE_SETTING.get(), new Item.Properties(),
                    () -> ModBlockEntities.PLACE_SETTING.get(), 0.45f));
    /**
     * Dining table for four, float 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DINING_TABLE_4 = ITEMS.register("dining_table_4",
            () -> new BlockEntityBEWLRItem(ModBlocks.DINING_TABLE_4.get(), new Item.Properties(),
                    () -> ModBlockEntities.DINING_TABLE_4.get(), 0.25f));
    /**
     * Red tablecloth; the three tablecloths are separate blocks rather than one DyeColor-driven
     * item like the towels.
     */
    public static final DeferredHolder<Item, BlockItem> TABLECLOTH_RED = ITEMS.register("tablecloth_red",
            () -> new BlockItem(ModBlocks.TABLECLOTH_RED.get(), new Item.Properties()));
    /**
     * White tablecloth block item.
     */
    public static final DeferredHolder<Item, BlockItem> TABLECLOTH_WHITE = ITEMS.register("tablecloth_white",
            () -> new BlockItem(ModBlocks.TABLECLOTH_WHITE.get(), new Item.Properties()));
    /**
     * Green tablecloth block item.
     */
    public static final DeferredHolder<Item, BlockItem> TABLECLOTH_GREEN = ITEMS.register("tablecloth_green",
            () -> new BlockItem(ModBlocks.TABLECLOTH_GREEN.get(), new Item.Properties()));

    // Seating
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_CHAIR = ITEMS.register("restaurant_chair",
            () -> new BlockItem(ModBlocks.RESTAURANT_CHAIR.get(), new Item.Properties()));
    /**
     * Fancy restaurant chair block item.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_CHAIR_FANCY = ITEMS.register("restaurant_chair_fancy",
            () -> new BlockItem(ModBlocks.RESTAURANT_CHAIR_FANCY.get(), new Item.Properties()));

    // Bar Blocks
    public static final DeferredHolder<Item, BlockItem> BAR_COUNTER = ITEMS.register("bar_counter",
            () -> new BlockItem(ModBlocks.BAR_COUNTER.get(), new Item.Properties()));
    /**
     * Bar counter corner block item.
     */
    public static final DeferredHolder<Item, BlockItem> BAR_COUNTER_CORNER = ITEMS.register("bar_counter_corner",
            () -> new BlockItem(ModBlocks.BAR_COUNTER_CORNER.get(), new Item.Properties()));
    /**
     * Bar counter entrance block item.
     */
    public static final DeferredHolder<Item, BlockItem> BAR_COUNTER_ENTRANCE = ITEMS.register("bar_counter_entrance",
            () -> new BlockItem(ModBlocks.BAR_COUNTER_ENTRANCE.get(), new Item.Properties()));
    /**
     * Bar stool block item.
     */
    public static final DeferredHolder<Item, BlockItem> BAR_STOOL = ITEMS.register("bar_stool",
            () -> new BlockItem(ModBlocks.BAR_STOOL.get(), new Item.Properties()));
    /**
     * Bar shelf block item.
     */
    public static final DeferredHolder<Item, BlockItem> BAR_SHELF = ITEMS.register("bar_shelf",
            () -> new BlockItem(ModBlocks.BAR_SHELF.get(), new Item.Properties()));
    /**
     * Red wine bottle is a block item, placed as a block, not a drink.
     */
    public static final DeferredHolder<Item, BlockItem> WINE_BOTTLE_RED = ITEMS.register("wine_bottle_red",
            () -> new BlockItem(ModBlocks.WINE_BOTTLE_RED.get(), new Item.Properties()));
    /**
     * White wine bottle block item.
     */
    public static final DeferredHolder<Item, BlockItem> WINE_BOTTLE_WHITE = ITEMS.register("wine_bottle_white",
            () -> new BlockItem(ModBlocks.WINE_BOTTLE_WHITE.get(), new Item.Properties()));
    /**
     * Olive oil bottle block item.
     */
    public static final DeferredHolder<Item, BlockItem> OLIVE_OIL_BOTTLE = ITEMS.register("olive_oil_bottle",
            () -> new BlockItem(ModBlocks.OLIVE_OIL_BOTTLE.get(), new Item.Properties()));
    /**
     * Balsamic vinegar bottle block item.
     */
    public static final DeferredHolder<Item, BlockItem> BALSAMIC_VINEGAR_BOTTLE = ITEMS.register("balsamic_vinegar_bottle",
            () -> new BlockItem(ModBlocks.BALSAMIC_VINEGAR_BOTTLE.get(), new Item.Properties()));
    /**
     * Red wine glass block item.
     */
    public static final DeferredHolder<Item, BlockItem> WINE_GLASS_RED = ITEMS.register("wine_glass_red",
            () -> new BlockItem(ModBlocks.WINE_GLASS_RED.get(), new Item.Properties()));
    /**
     * White wine glass block item.
     */
    public static final DeferredHolder<Item, BlockItem> WINE_GLASS_WHITE = ITEMS.register("wine_glass_white",
            () -> new BlockItem(ModBlocks.WINE_GLASS_WHITE.get(), new Item.Properties()));
    /**
     * Empty wine glass block item.
     */
    public static final DeferredHolder<Item, BlockItem> WINE_GLASS_EMPTY = ITEMS.register("wine_glass_empty",
            () -> new BlockItem(ModBlocks.WINE_GLASS_EMPTY.get(), new Item.Properties()));
    /**
     * Water glass block item, separate from the BEWLR dining glass.
     */
    public static final DeferredHolder<Item, BlockItem> WATER_GLASS = ITEMS.register("water_glass",
            () -> new BlockItem(ModBlocks.WATER_GLASS.get(), new Item.Properties()));
    /**
     * Wine barrel block item.
     */
    public static final DeferredHolder<Item, BlockItem> WINE_BARREL = ITEMS.register("wine_barrel",
            () -> new BlockItem(ModBlocks.WINE_BARREL.get(), new Item.Properties()));
    /**
     * Horizontal wine barrel, a separate block from wine_barrel.
     */
    public static final DeferredHolder<Item, BlockItem> WINE_BARREL_HORIZONTAL = ITEMS.register("wine_barrel_horizontal",
            () -> new BlockItem(ModBlocks.WINE_BARREL_HORIZONTAL.get(), new Item.Properties()));

    // Food Presentation
    public static final DeferredHolder<Item, BlockItem> PLATE_EMPTY = ITEMS.register("plate_empty",
            () -> new BlockItem(ModBlocks.PLATE_EMPTY.get(), new Item.Properties()));
    /**
     * Pasta plate block item; dining_plate is a separate BEWLR item.
     */
    public static final DeferredHolder<Item, BlockItem> PLATE_PASTA = ITEMS.register("plate_pasta",
            () -> new BlockItem(ModBlocks.PLATE_PASTA.get(), new Item.Properties()));
    /**
     * Pizza slice plate block item.
     */
    public static final DeferredHolder<Item, BlockItem> PLATE_PIZZA_SLICE = ITEMS.register("plate_pizza_slice",
            () -> new BlockItem(ModBlocks.PLATE_PIZZA_SLICE.get(), new Item.Properties()));
    /**
     * Cutlery set block item.
     */
    public static final DeferredHolder<Item, BlockItem> CUTLERY_SET = ITEMS.register("cutlery_set",
            () -> new BlockItem(ModBlocks.CUTLERY_SET.get(), new Item.Properties()));
    /**
     * Folded napkin block item.
     */
    public static final DeferredHolder<Item, BlockItem> NAPKIN_FOLDED = ITEMS.register("napkin_folded",
            () -> new BlockItem(ModBlocks.NAPKIN_FOLDED.get(), new Item.Properties()));
    /**
     * Bread basket block item.
     */
    public static final DeferredHolder<Item, BlockItem> BREAD_BASKET = ITEMS.register("bread_basket",
            () -> new BlockItem(ModBlocks.BREAD_BASKET.get(), new Item.Properties()));
    /**
     * Candle holder block item.
     */
    public static final DeferredHolder<Item, BlockItem> CANDLE_HOLDER = ITEMS.register("candle_holder",
            () -> new BlockItem(ModBlocks.CANDLE_HOLDER.get(), new Item.Properties()));
    /**
     * Salt and pepper set block item.
     */
    public static final DeferredHolder<Item, BlockItem> SALT_PEPPER_SET = ITEMS.register("salt_pepper_set",
            () -> new BlockItem(ModBlocks.SALT_PEPPER_SET.get(), new Item.Properties()));
    /**
     * Parmesan wheel block item.
     */
    public static final DeferredHolder<Item, BlockItem> PARMESAN_WHEEL = ITEMS.register("parmesan_wheel",
            () -> new BlockItem(ModBlocks.PARMESAN_WHEEL.get(), new Item.Properties()));

    // Kitchen Equipment
    public static final DeferredHolder<Item, BlockItem> KITCHEN_PASS_WINDOW = ITEMS.register("kitchen_pass_window",
            () -> new BlockItem(ModBlocks.KITCHEN_PASS_WINDOW.get(), new Item.Properties()));
    /**
     * Pizza oven, float 0.35.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> PIZZA_OVEN = ITEMS.register("pizza_oven",
            () -> new BlockEntityBEWLRItem(ModBlocks.PIZZA_OVEN.get(), new Item.Properties(),
                    () -> ModBlockEntities.PIZZA_OVEN.get(), 0.35f));
    /**
     * Preparation table block item.
     */
    public static final DeferredHolder<Item, BlockItem> PREPARATION_TABLE = ITEMS.register("preparation_table",
            () -> new BlockItem(ModBlocks.PREPARATION_TABLE.get(), new Item.Properties()));
    /**
     * Cutting board, float 0.5.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CUTTING_BOARD = ITEMS.register("cutting_board",
            () -> new BlockEntityBEWLRItem(ModBlocks.CUTTING_BOARD.get(), new Item.Properties(),
                    () -> ModBlockEntities.CUTTING_BOARD.get(), 0.5f));
    /**
     * Restaurant kitchen counter, separate from the home kitchen_counter.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_KITCHEN_COUNTER = ITEMS.register("restaurant_kitchen_counter",
            () -> new BlockItem(ModBlocks.RESTAURANT_KITCHEN_COUNTER.get(), new Item.Properties()));
    /**
     * Pot rack block item.
     */
    public static final DeferredHolder<Item, BlockItem> POT_RACK = ITEMS.register("pot_rack",
            () -> new BlockItem(ModBlocks.POT_RACK.get(), new Item.Properties()));

    // Restaurant Infrastructure
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_GATE = ITEMS.register("restaurant_gate",
            () -> new BlockItem(ModBlocks.RESTAURANT_GATE.get(), new Item.Properties()));
    /**
     * Menu board block item.
     */
    public static final DeferredHolder<Item, BlockItem> MENU_BOARD = ITEMS.register("menu_board",
            () -> new BlockItem(ModBlocks.MENU_BOARD.get(), new Item.Properties()));
    /**
     * Restaurant cash register is a plain BlockItem; cinema_cash_register is a separate BEWLR
     * item.
     */
    public static final DeferredHolder<Item, BlockItem> RESTAURANT_CASH_REGISTER = ITEMS.register("restaurant_cash_register",
            () -> new BlockItem(ModBlocks.RESTAURANT_CASH_REGISTER.get(), new Item.Properties()));
    /**
     * Reception podium block item.
     */
    public static final DeferredHolder<Item, BlockItem> RECEPTION_PODIUM = ITEMS.register("reception_podium",
            () -> new BlockItem(ModBlocks.RECEPTION_PODIUM.get(), new Item.Properties()));
    /**
     * Flower vase block item.
     */
    public static final DeferredHolder<Item, BlockItem> FLOWER_VASE = ITEMS.register("flower_vase",
            () -> new BlockItem(ModBlocks.FLOWER_VASE.get(), new Item.Properties()));

    // Restaurant Atmosphere
    public static final DeferredHolder<Item, BlockItem> ITALIAN_FLAG_WALL = ITEMS.register("italian_flag_wall",
            () -> new BlockItem(ModBlocks.ITALIAN_FLAG_WALL.get(), new Item.Properties()));
    /**
     * Black checkered floor block item.
     */
    public static final DeferredHolder<Item, BlockItem> CHECKERED_FLOOR_BLACK = ITEMS.register("checkered_floor_black",
            () -> new BlockItem(ModBlocks.CHECKERED_FLOOR_BLACK.get(), new Item.Properties()));
    /**
     * White checkered floor block item.
     */
    public static final DeferredHolder<Item, BlockItem> CHECKERED_FLOOR_WHITE = ITEMS.register("checkered_floor_white",
            () -> new BlockItem(ModBlocks.CHECKERED_FLOOR_WHITE.get(), new Item.Properties()));

    // Airport Blocks
    public static final DeferredHolder<Item, BlockItem> RUNWAY_EDGE = ITEMS.register("runway_edge",
            () -> new BlockItem(ModBlocks.RUNWAY_EDGE.get(), new Item.Properties()));
    /**
     * Taxiway block item.
     */
    public static final DeferredHolder<Item, BlockItem> TAXIWAY = ITEMS.register("taxiway",
            () -> new BlockItem(ModBlocks.TAXIWAY.get(), new Item.Properties()));
    /**
     * Apron block item.
     */
    public static final DeferredHolder<Item, BlockItem> APRON = ITEMS.register("apron",
            () -> new BlockItem(ModBlocks.APRON.get(), new Item.Properties()));

    /**
     * Helipad block item.
     */
    public static final DeferredHolder<Item, BlockItem> HELIPAD =
        ITEMS.register("helipad", () -> new BlockItem(ModBlocks.HELIPAD.get(), new Item.Properties()));

    // --- Airport Items ---
    public static final DeferredHolder<Item, BlockItem> CONTROL_TOWER =
        ITEMS.register("control_tower", () -> new BlockItem(ModBlocks.CONTROL_TOWER.get(), new Item.Properties()));
    /**
     * Windsock block item.
     */
    public static final DeferredHolder<Item, BlockItem> WINDSOCK =
        ITEMS.register("windsock", () -> new BlockItem(ModBlocks.WINDSOCK.get(), new Item.Properties()));
    /**
     * Runway light block item.
     */
    public static final DeferredHolder<Item, BlockItem> RUNWAY_LIGHT =
        ITEMS.register("runway_light", () -> new BlockItem(ModBlocks.RUNWAY_LIGHT.get(), new Item.Properties()));
    /**
     * Terminal gate block item.
     */
    public static final DeferredHolder<Item, BlockItem> TERMINAL_GATE =
        ITEMS.register("terminal_gate", () -> new BlockItem(ModBlocks.TERMINAL_GATE.get(), new Item.Properties()));
    /**
     * Airport fence block item.
     */
    public static final DeferredHolder<Item, BlockItem> AIRPORT_FENCE =
        ITEMS.register("airport_fence", () -> new BlockItem(ModBlocks.AIRPORT_FENCE.get(), new Item.Properties()));
    /**
     * Radar block item.
     */
    public static final DeferredHolder<Item, BlockItem> RADAR =
        ITEMS.register("radar", () -> new BlockItem(ModBlocks.RADAR.get(), new Item.Properties()));
    /**
     * Airport control station block item.
     */
    public static final DeferredHolder<Item, BlockItem> AIRPORT_CONTROL_STATION =
        ITEMS.register("airport_control_station", () -> new BlockItem(ModBlocks.AIRPORT_CONTROL_STATION.get(), new Item.Properties()));
    /**
     * Military command terminal block item.
     */
    public static final DeferredHolder<Item, BlockItem> MILITARY_COMMAND_TERMINAL =
        ITEMS.register("military_command_terminal", () -> new BlockItem(ModBlocks.MILITARY_COMMAND_TERMINAL.get(), new Item.Properties()));
    /**
     * Weapons armory in BEWLR form, float 0.35.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WEAPONS_ARMORY =
        ITEMS.register("weapons_armory", () -> new BlockEntityBEWLRItem(ModBlocks.WEAPONS_ARMORY.get(), new Item.Properties(), () -> ModBlockEntities.WEAPONS_ARMORY.get(), 0.35F));
    /**
     * Approach light block item.
     */
    public static final DeferredHolder<Item, BlockItem> APPROACH_LIGHT =
        ITEMS.register("approach_light", () -> new BlockItem(ModBlocks.APPROACH_LIGHT.get(), new Item.Properties()));
    /**
     * Threshold light block item.
     */
    public static final DeferredHolder<Item, BlockItem> THRESHOLD_LIGHT =
        ITEMS.register("threshold_light", () -> new BlockItem(ModBlocks.THRESHOLD_LIGHT.get(), new Item.Properties()));
    /**
     * Runway end light block item.
     */
    public static final DeferredHolder<Item, BlockItem> RUNWAY_END_LIGHT =
        ITEMS.register("runway_end_light", () -> new BlockItem(ModBlocks.RUNWAY_END_LIGHT.get(), new Item.Properties()));
    /**
     * Beacon light, registered in this mod's namespace apart from vanilla's beacon.
     */
    public static final DeferredHolder<Item, BlockItem> BEACON_LIGHT =
        ITEMS.register("beacon_light", () -> new BlockItem(ModBlocks.BEACON_LIGHT.get(), new Item.Properties()));
    /**
     * Ticket terminal block item, separate from ticket_counter.
     */
    public static final DeferredHolder<Item, BlockItem> TICKET_TERMINAL =
        ITEMS.register("ticket_terminal", () -> new BlockItem(ModBlocks.TICKET_TERMINAL.get(), new Item.Properties()));
    /**
     * Barrier gate block item.
     */
    public static final DeferredHolder<Item, BlockItem> BARRIER_GATE =
        ITEMS.register("barrier_gate", () -> new BlockItem(ModBlocks.BARRIER_GATE.get(), new Item.Properties()));

    // --- Cinema Items ---
    public static final DeferredHolder<Item, BlockItem> CINEMA =
        ITEMS.register("cinema", () -> new BlockItem(ModBlocks.CINEMA.get(), new Item.Properties()));
    /**
     * Ticket counter block item.
     */
    public static final DeferredHolder<Item, BlockItem> TICKET_COUNTER =
        ITEMS.register("ticket_counter", () -> new BlockItem(ModBlocks.TICKET_COUNTER.get(), new Item.Properties()));
    /**
     * Cinema seat block item.
     */
    public static final DeferredHolder<Item, BlockItem> CINEMA_SEAT =
        ITEMS.register("cinema_seat", () -> new BlockItem(ModBlocks.CINEMA_SEAT.get(), new Item.Properties()));
    /**
     * Popcorn machine block item.
     */
    public static final DeferredHolder<Item, BlockItem> POPCORN_MACHINE =
        ITEMS.register("popcorn_machine", () -> new BlockItem(ModBlocks.POPCORN_MACHINE.get(), new Item.Properties()));
    /**
     * Movie poster block item.
     */
    public static final DeferredHolder<Item, BlockItem> MOVIE_POSTER =
        ITEMS.register("movie_poster", () -> new BlockItem(ModBlocks.MOVIE_POSTER.get(), new Item.Properties()));
    /**
     * Concession stand block item.
     */
    public static final DeferredHolder<Item, BlockItem> CONCESSION_STAND =
        ITEMS.register("concession_stand", () -> new BlockItem(ModBlocks.CONCESSION_STAND.get(), new Item.Properties()));
    /**
     * Projector block item.
     */
    public static final DeferredHolder<Item, BlockItem> PROJECTOR =
        ITEMS.register("projector", () -> new BlockItem(ModBlocks.PROJECTOR.get(), new Item.Properties()));
    /**
     * Hexagonal column block item.
     */
    public static final DeferredHolder<Item, BlockItem> HEXAGONAL_COLUMN =
        ITEMS.register("hexagonal_column", () -> new BlockItem(ModBlocks.HEXAGONAL_COLUMN.get(), new Item.Properties()));
    /**
     * Connected velvet rope block item.
     */
    public static final DeferredHolder<Item, BlockItem> VELVET_ROPE_CONNECTED =
        ITEMS.register("velvet_rope_connected", () -> new BlockItem(ModBlocks.VELVET_ROPE_CONNECTED.get(), new Item.Properties()));
    /**
     * Velvet rope post block item.
     */
    public static final DeferredHolder<Item, BlockItem> VELVET_ROPE_POST =
        ITEMS.register("velvet_rope_post", () -> new BlockItem(ModBlocks.VELVET_ROPE_POST.get(), new Item.Properties()));
    /**
     * Soda fountain block item.
     */
    public static final DeferredHolder<Item, BlockItem> SODA_FOUNTAIN =
        ITEMS.register("soda_fountain", () -> new BlockItem(ModBlocks.SODA_FOUNTAIN.get(), new Item.Properties()));
    /**
     * Candy display block item.
     */
    public static final DeferredHolder<Item, BlockItem> CANDY_DISPLAY =
        ITEMS.register("candy_display", () -> new BlockItem(ModBlocks.CANDY_DISPLAY.get(), new Item.Properties()));
    /**
     * Cinema marquee block item.
     */
    public static final DeferredHolder<Item, BlockItem> CINEMA_MARQUEE =
        ITEMS.register("cinema_marquee", () -> new BlockItem(ModBlocks.CINEMA_MARQUEE.get(), new Item.Properties()));
    /**
     * Art deco sconce block item.
     */
    public static final DeferredHolder<Item, BlockItem> ART_DECO_SCONCE =
        ITEMS.register("art_deco_sconce", () -> new BlockItem(ModBlocks.ART_DECO_SCONCE.get(), new Item.Properties()));
    /**
     * Cinema carpet block item.
     */
    public static final DeferredHolder<Item, BlockItem> CINEMA_CARPET =
        ITEMS.register("cinema_carpet", () -> new BlockItem(ModBlocks.CINEMA_CARPET.get(), new Item.Properties()));
    /**
     * Cinema counter block item.
     */
    public static final DeferredHolder<Item, BlockItem> CINEMA_COUNTER =
        ITEMS.register("cinema_counter", () -> new BlockItem(ModBlocks.CINEMA_COUNTER.get(), new Item.Properties()));
    /**
     * Cinema cash register in BEWLR form, float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CINEMA_CASH_REGISTER =
        ITEMS.register("cinema_cash_register", () -> new BlockEntityBEWLRItem(ModBlocks.CINEMA_CASH_REGISTER.get(), new Item.Properties(), () -> ModBlockEntities.CINEMA_CASH_REGISTER.get(), 0.45F));
    /**
     * Cinema food stand block item.
     */
    public static final DeferredHolder<Item, BlockItem> CINEMA_FOOD_STAND =
        ITEMS.register("cinema_food_stand", () -> new BlockItem(ModBlocks.CINEMA_FOOD_STAND.get(), new Item.Properties()));
    /**
     * Cinema curtain in BEWLR form, float 0.35.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CINEMA_CURTAIN =
        ITEMS.register("cinema_curtain", () -> new BlockEntityBEWLRItem(ModBlocks.CINEMA_CURTAIN.get(), new Item.Properties(), () -> ModBlockEntities.CINEMA_CURTAIN.get(), 0.35F));
    /**
     * CinemaTicketItem, sixteen per stack.
     */
    public static final DeferredHolder<Item, CinemaTicketItem> CINEMA_TICKET =
        ITEMS.register("cinema_ticket", () -> new CinemaTicketItem(new Item.Properties().stacksTo(16)));
    /**
     * Exit sign block item.
     */
    public static final DeferredHolder<Item, BlockItem> EXIT_SIGN =
        ITEMS.register("exit_sign", () -> new BlockItem(ModBlocks.EXIT_SIGN.get(), new Item.Properties()));

    // ── Medieval military ──
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> CROSSBOW_EMPLACEMENT =
        ITEMS.register("crossbow_emplacement", () -> new BlockEntityBEWLRItem(ModBlocks.CROSSBOW_EMPLACEMENT.get(), new Item.Properties(), () -> ModBlockEntities.CROSSBOW_EMPLACEMENT.get(), 0.45F));
    /**
     * Ballista, float 0.25.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BALLISTA =
        ITEMS.register("ballista", () -> new BlockEntityBEWLRItem(ModBlocks.BALLISTA.get(), new Item.Properties(), () -> ModBlockEntities.BALLISTA.get(), 0.25F));
    /**
     * Ballista bolt as an EntityBEWLRItem with the default stack of 64 and float 0.5.
     */
    public static final DeferredHolder<Item, Item> BALLISTA_BOLT =
        ITEMS.register("ballista_bolt", () -> new EntityBEWLRItem(ModEntities.BALLISTA_BOLT, new Item.Properties(), 0.5F));

    // ── Classical / steampunk ──
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BLAZE_CANNON =
        ITEMS.register("blaze_cannon", () -> new BlockEntityBEWLRItem(ModBlocks.BLAZE_CANNON.get(), new Item.Properties(), () -> ModBlockEntities.BLAZE_CANNON.get(), 0.28F));
    /**
     * Storm charge is a bare Item.
     */
    public static final DeferredHolder<Item, Item> STORM_CHARGE =
        ITEMS.register("storm_charge", () -> new Item(new Item.Properties()));
    /**
     * Ender pearl cannon, one per stack, float 0.12.
     */
    public static final DeferredHolder<Item, Item> ENDER_PEARL_CANNON_ITEM =
        ITEMS.register("ender_pearl_cannon", () -> new EntityBEWLRItem(ModEntities.ENDER_PEARL_CANNON, new Item.Properties().stacksTo(1), 0.12F));
    /**
     * The ID ender_pearl_charge is backed by ModEntities.ENDER_CHARGE, float 0.55.
     */
    public static final DeferredHolder<Item, Item> ENDER_PEARL_CHARGE =
        ITEMS.register("ender_pearl_charge", () -> new EntityBEWLRItem(ModEntities.ENDER_CHARGE, new Item.Properties(), 0.55F));

    // ── Bunker blocks ──
    public static final DeferredHolder<Item, BlockItem> BUNKER_WALL =
        ITEMS.register("bunker_wall", () -> new BlockItem(ModBlocks.BUNKER_WALL.get(), new Item.Properties()));
    /**
     * Bunker corner block item.
     */
    public static final DeferredHolder<Item, BlockItem> BUNKER_CORNER =
        ITEMS.register("bunker_corner", () -> new BlockItem(ModBlocks.BUNKER_CORNER.get(), new Item.Properties()));
    /**
     * Machine-gun embrasure block item.
     */
    public static final DeferredHolder<Item, BlockItem> BUNKER_MG_EMBRASURE =
        ITEMS.register("bunker_mg_embrasure", () -> new BlockItem(ModBlocks.BUNKER_MG_EMBRASURE.get(), new Item.Properties()));
    /**
     * Anti-tank embrasure block item.
     */
    public static final DeferredHolder<Item, BlockItem> BUNKER_AT_EMBRASURE =
        ITEMS.register("bunker_at_embrasure", () -> new BlockItem(ModBlocks.BUNKER_AT_EMBRASURE.get(), new Item.Properties()));
    /**
     * The field is BUNKER_DOOR_ITEM but the ID is bunker_door; float 0.35.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BUNKER_DOOR_ITEM =
        ITEMS.register("bunker_door", () -> new BlockEntityBEWLRItem(ModBlocks.BUNKER_DOOR.get(), new Item.Properties(), () -> ModBlockEntities.BUNKER_DOOR.get(), 0.35F));
    /**
     * Bunker sandbag block item.
     */
    public static final DeferredHolder<Item, BlockItem> BUNKER_SANDBAG =
        ITEMS.register("bunker_sandbag", () -> new BlockItem(ModBlocks.BUNKER_SANDBAG.get(), new Item.Properties()));
    /**
     * Bunker roof block item.
     */
    public static final DeferredHolder<Item, BlockItem> BUNKER_ROOF =
        ITEMS.register("bunker_roof", () -> new BlockItem(ModBlocks.BUNKER_ROOF.get(), new Item.Properties()));
    /**
     * Bunker entrance block item.
     */
    public static final DeferredHolder<Item, BlockItem> BUNKER_ENTRANCE =
        ITEMS.register("bunker_entrance", () -> new BlockItem(ModBlocks.BUNKER_ENTRANCE.get(), new Item.Properties()));

    // ── Bunker placer items ──
    public static final DeferredHolder<Item, StructurePlacerItem> MG_BUNKER_PLACER =
        ITEMS.register("mg_bunker_placer", () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMGBunker));
    /**
     * AT bunker placer runs buildATBunker.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> AT_BUNKER_PLACER =
        ITEMS.register("at_bunker_placer", () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildATBunker));
    /**
     * Command bunker placer runs buildCommandBunker.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> COMMAND_BUNKER_PLACER =
        ITEMS.register("command_bunker_placer", () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildCommandBunker));

    // ── Oil economy ──
    public static final DeferredHolder<Item, CrudeOilBucketItem> CRUDE_OIL_BUCKET =
        ITEMS.register("crude_oil_bucket",
            () -> new CrudeOilBucketItem(new Item.Properties().craftRemainder(Items.BUCKET).stacksTo(16)));
    /**
     * Pump block item.
     */
    public static final DeferredHolder<Item, BlockItem> PUMP =
        ITEMS.register("pump", () -> new BlockItem(ModBlocks.PUMP.get(), new Item.Properties()));
    /**
     * Gasoline, 16 per stack.
     */
    public static final DeferredHolder<Item, Item> GASOLINE =
        ITEMS.register("gasoline", () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * Gasoline can, 4 per stack.
     */
    public static final DeferredHolder<Item, Item> GASOLINE_CAN =
        ITEMS.register("gasoline_can", () -> new Item(new Item.Properties().stacksTo(4)));

    // ── Power grid ──
    public static final DeferredHolder<Item, FuseItem> FUSE_100W =
        ITEMS.register("fuse_100w", () -> new FuseItem(new Item.Properties().stacksTo(16), 100));
    /**
     * FuseItem's integer matches the number in the ID, 300 here.
     */
    public static final DeferredHolder<Item, FuseItem> FUSE_300W =
        ITEMS.register("fuse_300w", () -> new FuseItem(new Item.Properties().stacksTo(16), 300));
    /**
     * 800 rating, sixteen per stack.
     */
    public static final DeferredHolder<Item, FuseItem> FUSE_800W =
        ITEMS.register("fuse_800w", () -> new FuseItem(new Item.Properties().stacksTo(16), 800));
    /**
     * 2000 rating, sixteen per stack.
     */
    public static final DeferredHolder<Item, FuseItem> FUSE_2000W =
        ITEMS.register("fuse_2000w", () -> new FuseItem(new Item.Properties().stacksTo(16), 2000));
    /**
     * Only the three main_fuse entries pass the extra true and cap stacks at 8; the four plain
     * fuses use the two-argument constructor and stack to 16.
     */
    public static final DeferredHolder<Item, FuseItem> MAIN_FUSE_1500W =
        ITEMS.register("main_fuse_1500w", () -> new FuseItem(new Item.Properties().stacksTo(8), 1500, true));
    /**
     * Main fuse rated 4000.
     */
    public static final DeferredHolder<Item, FuseItem> MAIN_FUSE_4000W =
        ITEMS.register("main_fuse_4000w", () -> new FuseItem(new Item.Properties().stacksTo(8), 4000, true));
    /**
     * Main fuse rated 10000.
     */
    public static final DeferredHolder<Item, FuseItem> MAIN_FUSE_10000W =
        ITEMS.register("main_fuse_10000w", () -> new FuseItem(new Item.Properties().stacksTo(8), 10000, true));
    /**
     * Blown fuse is a plain Item, not a FuseItem, so it carries no rating.
     */
    public static final DeferredHolder<Item, Item> BLOWN_FUSE =
        ITEMS.register("blown_fuse", () -> new Item(new Item.Properties().stacksTo(16)));
    /**
     * Grid connection cabinet, float 0.55.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GRID_CONNECTION_CABINET =
        ITEMS.register("grid_connection_cabinet",
            () -> new BlockEntityBEWLRItem(ModBlocks.GRID_CONNECTION_CABINET.get(), new Item.Properties(),
                () -> ModBlockEntities.GRID_CONNECTION_CABINET.get(), 0.55F));
    // Battery cells, capacity given in kWh.
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_LEAD =
        ITEMS.register("battery_cell_lead", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 1.0, 120, 0x4E5964));
    /**
     * Nickel cell at 2.5 kWh, two and a half times the lead cell's 1.0.
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_NICKEL =
        ITEMS.register("battery_cell_nickel", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 2.5, 250, 0x2F6B54));
    /**
     * LFP cell at 6.0 kWh.
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_LFP =
        ITEMS.register("battery_cell_lfp", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 6.0, 700, 0x3E7A8C));
    /**
     * Lithium cell at 14.0 kWh.
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_LITHIUM =
        ITEMS.register("battery_cell_lithium", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 14.0, 1600, 0x2A5FA8));
    /**
     * Sodium cell at 30.0 kWh.
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_SODIUM =
        ITEMS.register("battery_cell_sodium", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 30.0, 2200, 0xB07A2E));
    /**
     * Solid-state cell at 60.0 kWh.
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_SOLID_STATE =
        ITEMS.register("battery_cell_solid_state", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 60.0, 5000, 0x8A5BC4));
    /**
     * Redox flow cell holds 150.0 kWh, above solid-state's 60.0, yet its next int, 3000, is below
     * solid-state's 5000, so the two values are set independently per entry.
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_REDOX_FLOW =
        ITEMS.register("battery_cell_redox_flow", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 150.0, 3000, 0x2E8C6A));
    /**
     * Graphene at 400.0 kWh; the underscore in 25_000 is only a digit separator, so the value is
     * 25000.
     */
    public static final DeferredHolder<Item, BatteryCellItem> BATTERY_CELL_GRAPHENE =
        ITEMS.register("battery_cell_graphene", () -> BatteryCellItem.ofKWh(new Item.Properties().stacksTo(16), 400.0, 25_000, 0x1E232A));
    /**
     * Fuse box, float 0.6.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUSE_BOX =
        ITEMS.register("fuse_box", () -> new BlockEntityBEWLRItem(ModBlocks.FUSE_BOX.get(), new Item.Properties(),
            () -> ModBlockEntities.FUSE_BOX.get(), 0.6F));

    // Battery Cabinet (BEWLR)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BATTERY_CABINET = ITEMS.register("battery_cabinet",
            () -> new BlockEntityBEWLRItem(ModBlocks.BATTERY_CABINET.get(),
                    new Item.Properties(), () -> ModBlockEntities.BATTERY_CABINET.get(), 0.60f));

    // BEWLR blocks (3D in hand)
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WIND_TURBINE = ITEMS.register("wind_turbine",
            () -> new BlockEntityBEWLRItem(ModBlocks.WIND_TURBINE.get(), new Item.Properties(), () -> ModBlockEntities.WIND_TURBINE.get(), 0.14f));
    /**
     * Large wind turbine takes 0.06, under half the 0.14 of the regular turbine.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> WIND_TURBINE_LARGE = ITEMS.register("wind_turbine_large",
            () -> new BlockEntityBEWLRItem(ModBlocks.WIND_TURBINE_LARGE.get(), new Item.Properties(), () -> ModBlockEntities.WIND_TURBINE_LARGE.get(), 0.06f));
    /**
     * Hydro turbine, float 0.55.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HYDRO_TURBINE = ITEMS.register("hydro_turbine",
            () -> new BlockEntityBEWLRItem(ModBlocks.HYDRO_TURBINE.get(), new Item.Properties(), () -> ModBlockEntities.HYDRO_TURBINE.get(), 0.55f));
    /**
     * Fuel generator, float 0.55.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUEL_GENERATOR = ITEMS.register("fuel_generator",
            () -> new BlockEntityBEWLRItem(ModBlocks.FUEL_GENERATOR.get(), new Item.Properties(), () -> ModBlockEntities.FUEL_GENERATOR.get(), 0.55f));
    /**
     * Fuel tank, float 0.60.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUEL_TANK = ITEMS.register("fuel_tank",
            () -> new BlockEntityBEWLRItem(ModBlocks.FUEL_TANK.get(), new Item.Properties(), () -> ModBlockEntities.FUEL_TANK.get(), 0.60f));
    /**
     * Fuel silo, float 0.22.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FUEL_SILO = ITEMS.register("fuel_silo",
            () -> new BlockEntityBEWLRItem(ModBlocks.FUEL_SILO.get(), new Item.Properties(), () -> ModBlockEntities.FUEL_SILO.get(), 0.22f));

    // ─── Architecture-rome blocks ────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE = ITEMS.register("travertine",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE.get(), new Item.Properties()));
    /**
     * Travertine bricks block item.
     */
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE_BRICKS = ITEMS.register("travertine_bricks",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE_BRICKS.get(), new Item.Properties()));
    /**
     * Travertine stairs block item.
     */
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE_STAIRS = ITEMS.register("travertine_stairs",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE_STAIRS.get(), new Item.Properties()));
    /**
     * Travertine slab block item.
     */
    public static final DeferredHolder<Item, BlockItem> TRAVERTINE_SLAB = ITEMS.register("travertine_slab",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.TRAVERTINE_SLAB.get(), new Item.Properties()));
    /**
     * Doric column block item.
     */
    public static final DeferredHolder<Item, BlockItem> ROMAN_COLUMN_DORIC = ITEMS.register("roman_column_doric",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_COLUMN_DORIC.get(), new Item.Properties()));
    /**
     * Ionic column block item.
     */
    public static final DeferredHolder<Item, BlockItem> ROMAN_COLUMN_IONIC = ITEMS.register("roman_column_ionic",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_COLUMN_IONIC.get(), new Item.Properties()));
    /**
     * Corinthian column block item.
     */
    public static final DeferredHolder<Item, BlockItem> ROMAN_COLUMN_CORINTHIAN = ITEMS.register("roman_column_corinthian",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_COLUMN_CORINTHIAN.get(), new Item.Properties()));
    /**
     * Arch keystone block item.
     */
    public static final DeferredHolder<Item, BlockItem> ROMAN_ARCH_KEYSTONE = ITEMS.register("roman_arch_keystone",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ROMAN_ARCH_KEYSTONE.get(), new Item.Properties()));
    /**
     * Arena sand block item.
     */
    public static final DeferredHolder<Item, BlockItem> ARENA_SAND = ITEMS.register("arena_sand",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.ARENA_SAND.get(), new Item.Properties()));
    /**
     * Marble seat block item.
     */
    public static final DeferredHolder<Item, BlockItem> MARBLE_SEAT = ITEMS.register("marble_seat",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.MARBLE_SEAT.get(), new Item.Properties()));

    // BEWLR Gladiator Gate, 3D in hand
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> GLADIATOR_GATE = ITEMS.register("gladiator_gate",
            () -> new BlockEntityBEWLRItem(ModBlocks.GLADIATOR_GATE.get(),
                    new Item.Properties(), () -> ModBlockEntities.GLADIATOR_GATE.get(), 0.25f));

    /**
     * Colosseum block item; colosseum_placer above runs buildColosseum.
     */
    public static final DeferredHolder<Item, BlockItem> COLOSSEUM = ITEMS.register("colosseum",
            () -> new BlockItem(ModBlocks.COLOSSEUM.get(), new Item.Properties()));

    // ─── C4 + Detonator ──────────────────────────────────────────────────────
    public static final DeferredHolder<Item, C4Item> C4_EXPLOSIVE = ITEMS.register("c4_explosive",
            () -> new C4Item(new Item.Properties()));
    /**
     * DetonatorItem with default properties.
     */
    public static final DeferredHolder<Item, DetonatorItem> DETONATOR = ITEMS.register("detonator",
            () -> new DetonatorItem(new Item.Properties()));

    // ─── Guns ────────────────────────────────────────────────────────────────
    // Each gun type is registered as its own Item with the matching
    // GunType already attached.
    public static final DeferredHolder<Item, GunItem> BLAZE_CROSSBOW = ITEMS.register("blaze_crossbow",
            () -> new GunItem(new Item.Properties(), GunType.BLAZE_CROSSBOW));
    /**
     * Pistol with GunType.PISTOL.
     */
    public static final DeferredHolder<Item, GunItem> PISTOL = ITEMS.register("pistol",
            () -> new GunItem(new Item.Properties(), GunType.PISTOL));
    /**
     * Shotgun with GunType.SHOTGUN.
     */
    public static final DeferredHolder<Item, GunItem> SHOTGUN = ITEMS.register("shotgun",
            () -> new GunItem(new Item.Properties(), GunType.SHOTGUN));
    /**
     * Rifle with GunType.RIFLE.
     */
    public static final DeferredHolder<Item, GunItem> RIFLE = ITEMS.register("rifle",
            () -> new GunItem(new Item.Properties(), GunType.RIFLE));
    /**
     * Star thrower with GunType.STAR_THROWER.
     */
    public static final DeferredHolder<Item, GunItem> STAR_THROWER = ITEMS.register("star_thrower",
            () -> new GunItem(new Item.Properties(), GunType.STAR_THROWER));

    // ─── Ammo items ──────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, MagazineItem> BLAZE_COIL = ITEMS.register("blaze_coil",
            () -> new MagazineItem(new Item.Properties(), GunType.BLAZE_CROSSBOW));
    /**
     * Of the five gun types above, MagazineItem entries take BLAZE_CROSSBOW, PISTOL and RIFLE; the
     * shotgun's ammo is a ShotgunShellItem with no GunType argument.
     */
    public static final DeferredHolder<Item, MagazineItem> PISTOL_MAGAZINE = ITEMS.register("pistol_magazine",
            () -> new MagazineItem(new Item.Properties(), GunType.PISTOL));
    /**
     * Rifle magazine, tied to GunType.RIFLE.
     */
    public static final DeferredHolder<Item, MagazineItem> RIFLE_MAGAZINE = ITEMS.register("rifle_magazine",
            () -> new MagazineItem(new Item.Properties(), GunType.RIFLE));
    /**
     * ShotgunShellItem takes only properties.
     */
    public static final DeferredHolder<Item, ShotgunShellItem> SHOTGUN_SHELLS = ITEMS.register("shotgun_shells",
            () -> new ShotgunShellItem(new Item.Properties()));

    // ─── Projectile items ────────────────────────────────────────────────────
    public static final DeferredHolder<Item, Item> THROWING_STAR = ITEMS.register("throwing_star",
            () -> new EntityBEWLRItem(ModEntities.STAR_SHOT, new Item.Properties().stacksTo(8), 0.55f));
    /**
     * Wasp sting keeps the default stack and float 0.4, while throwing_star above is backed by
     * ModEntities.STAR_SHOT and stacks to 8.
     */
    public static final DeferredHolder<Item, Item> WASP_STING = ITEMS.register("wasp_sting",
            () -> new EntityBEWLRItem(ModEntities.WASP_STING, new Item.Properties(), 0.4f));

    // ─── Emplacements ────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, Item> MORTAR_SHELL = ITEMS.register("mortar_shell",
            () -> new MortarShellItem(new Item.Properties()));
    /**
     * EmplacementBoltItem, with a holder typed to the concrete class.
     */
    public static final DeferredHolder<Item, EmplacementBoltItem> EMPLACEMENT_BOLT =
            ITEMS.register("emplacement_bolt",
                    () -> new EmplacementBoltItem(new Item.Properties()));
    /**
     * BreezeQuiverItem, default properties.
     */
    public static final DeferredHolder<Item, BreezeQuiverItem> BREEZE_QUIVER =
            ITEMS.register("breeze_quiver",
                    () -> new BreezeQuiverItem(new Item.Properties()));

    /**
     * Mortar remote, one per stack.
     */
    public static final DeferredHolder<Item, MortarRemoteItem> MORTAR_REMOTE =
            ITEMS.register("mortar_remote",
                    () -> new MortarRemoteItem(
                            new Item.Properties().stacksTo(1)));

    /**
     * Mortar, float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> MORTAR = ITEMS.register("mortar",
            () -> new BlockEntityBEWLRItem(ModBlocks.MORTAR.get(),
                    new Item.Properties(), () -> ModBlockEntities.MORTAR.get(), 0.45f));
    /**
     * Breeze battery, float 0.20.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BREEZE_BATTERY = ITEMS.register("breeze_battery",
            () -> new BlockEntityBEWLRItem(ModBlocks.BREEZE_BATTERY.get(),
                    new Item.Properties(), () -> ModBlockEntities.BREEZE_BATTERY.get(), 0.20f));

    // ─── Accessories ─────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, ScopeItem> SCOPE = ITEMS.register("scope",
            () -> new ScopeItem(new Item.Properties()));

    // BEWLR 3D in-hand discs
    public static final DeferredHolder<Item, Item> DISC_AI_REBORN_DE = ITEMS.register("disc_ai_reborn_de",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_reborn_de"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_REBORN_DE));
    /**
     * jukeboxPlayable takes a key into the jukebox song registry, built from the location
     * Constants.rl returns, so a matching song entry must exist for the disc to play. Discs stack
     * to 1, and DiscItem also takes its RenderType3D.
     */
    public static final DeferredHolder<Item, Item> DISC_AI_REBORN_EN = ITEMS.register("disc_ai_reborn_en",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_reborn_en"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_REBORN_EN));

    /**
     * The song path "vrrw_sunrise_day_en" differs from the item ID disc_vrrw_sunrise_day, so item
     * and song are renamed separately.
     */
    public static final DeferredHolder<Item, Item> DISC_VRRW_SUNRISE_DAY = ITEMS.register("disc_vrrw_sunrise_day",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("vrrw_sunrise_day_en"))),
                    ModItemBEWLR.RenderType3D.DISC_VRRW_SUNRISE_DAY));

    /**
     * The song key "ai_dont_sleep" matches the ID without the disc_ prefix.
     */
    public static final DeferredHolder<Item, Item> DISC_AI_DONT_SLEEP = ITEMS.register("disc_ai_dont_sleep",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_dont_sleep"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_DONT_SLEEP));

    /**
     * Instrumental disc with its own song key and render type.
     */
    public static final DeferredHolder<Item, Item> DISC_AI_DONT_SLEEP_INSTRUMENTAL = ITEMS.register("disc_ai_dont_sleep_instrumental",
            () -> new com.fenravan.iv.world.item.DiscItem(
                    new Item.Properties().stacksTo(1)
                            .jukeboxPlayable(ResourceKey.create(Registries.JUKEBOX_SONG,
                                    Constants.rl("ai_dont_sleep_instrumental"))),
                    ModItemBEWLR.RenderType3D.DISC_AI_DONT_SLEEP_INSTRUMENTAL));

    /**
     * Radio is a FoodBEWLRItem without a food component, one per stack.
     */
    public static final DeferredHolder<Item, Item> RADIO = ITEMS.register("radio",
            () -> new com.fenravan.iv.world.item.FoodBEWLRItem(
                    new Item.Properties().stacksTo(1),
                    ModItemBEWLR.RenderType3D.RADIO));

    // ─── Lighting ────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SPOTLIGHT = ITEMS.register("spotlight",
            () -> new BlockEntityBEWLRItem(ModBlocks.SPOTLIGHT.get(),
                    new Item.Properties(), () -> ModBlockEntities.SPOTLIGHT.get(), 0.45f));
    /**
     * Disco ball, float 0.40.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> DISCO_BALL = ITEMS.register("disco_ball",
            () -> new BlockEntityBEWLRItem(ModBlocks.DISCO_BALL.get(),
                    new Item.Properties(), () -> ModBlockEntities.DISCO_BALL.get(), 0.40f));

    // ─── Domestic doors ──────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BEDROOM_DOOR = ITEMS.register("bedroom_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.BEDROOM_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));
    /**
     * Bedroom, bathroom, kitchen and entrance doors all supply ModBlockEntities.SWING_DOOR, so
     * four blocks share one block-entity type.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> BATHROOM_DOOR = ITEMS.register("bathroom_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.BATHROOM_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));
    /**
     * Kitchen door, sharing SWING_DOOR.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> KITCHEN_DOOR = ITEMS.register("kitchen_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.KITCHEN_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));
    /**
     * Entrance door, sharing SWING_DOOR.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> ENTRANCE_DOOR = ITEMS.register("entrance_door",
            () -> new BlockEntityBEWLRItem(ModBlocks.ENTRANCE_DOOR.get(),
                    new Item.Properties(), () -> ModBlockEntities.SWING_DOOR.get(), 0.40f));

    // ─── Oil network ─────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> OIL_PUMPJACK = ITEMS.register("oil_pumpjack",
            () -> new BlockEntityBEWLRItem(ModBlocks.OIL_PUMPJACK.get(),
                    new Item.Properties(), () -> ModBlockEntities.OIL_PUMPJACK.get(), 0.18f));
    /**
     * Oil refinery, float 0.07, below every other oil entry.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> OIL_REFINERY = ITEMS.register("oil_refinery",
            () -> new BlockEntityBEWLRItem(ModBlocks.OIL_REFINERY.get(),
                    new Item.Properties(), () -> ModBlockEntities.OIL_REFINERY.get(), 0.07f));
    /**
     * Oil pipeline, float 0.40.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> OIL_PIPELINE = ITEMS.register("oil_pipeline",
            () -> new BlockEntityBEWLRItem(ModBlocks.OIL_PIPELINE.get(),
                    new Item.Properties(), () -> ModBlockEntities.OIL_PIPELINE.get(), 0.40f));

    // ─── Security ────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SECURITY_SCANNER = ITEMS.register("security_scanner",
            () -> new BlockEntityBEWLRItem(ModBlocks.SECURITY_SCANNER.get(),
                    new Item.Properties(), () -> ModBlockEntities.SECURITY_SCANNER.get(), 0.35f));
    /**
     * Security terminal is a plain BlockItem; the scanner above is a BEWLR item with float 0.35.
     */
    public static final DeferredHolder<Item, BlockItem> SECURITY_TERMINAL = ITEMS.register("security_terminal",
            () -> new net.minecraft.world.item.BlockItem(ModBlocks.SECURITY_TERMINAL.get(), new Item.Properties()));

    // ─── Italian Kitchen ─────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SAUCE_BOTTLE = ITEMS.register("sauce_bottle",
            () -> new BlockEntityBEWLRItem(ModBlocks.SAUCE_BOTTLE.get(),
                    new Item.Properties(), () -> ModBlockEntities.SAUCE_BOTTLE.get(), 0.65f));
    /**
     * Food pot, float 0.50.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> FOOD_POT = ITEMS.register("food_pot",
            () -> new BlockEntityBEWLRItem(ModBlocks.FOOD_POT.get(),
                    new Item.Properties(), () -> ModBlockEntities.FOOD_POT.get(), 0.50f));
    /**
     * Serving counter, float 0.45.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SERVING_COUNTER = ITEMS.register("serving_counter",
            () -> new BlockEntityBEWLRItem(ModBlocks.SERVING_COUNTER.get(),
                    new Item.Properties(), () -> ModBlockEntities.SERVING_COUNTER.get(), 0.45f));
    /**
     * Tomato sauce bowl is a BEWLR block item, separate from the plain tomato_sauce Item.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> TOMATO_SAUCE_BOWL = ITEMS.register("tomato_sauce_bowl",
            () -> new BlockEntityBEWLRItem(ModBlocks.TOMATO_SAUCE_BOWL.get(),
                    new Item.Properties(), () -> ModBlockEntities.TOMATO_SAUCE_BOWL.get(), 0.50f));

    // ─── Camping ─────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, Item> TENT_ITEM = ITEMS.register("tent",
            () -> new EntityBEWLRItem(ModEntities.TENT, new Item.Properties().stacksTo(1), 0.12f));

    // ─── Currency ────────────────────────────────────────────────────────────
    public static final DeferredHolder<Item, BankCardItem> BANK_CARD = ITEMS.register("bank_card",
            () -> new BankCardItem(new Item.Properties()));
    /**
     * MoneyBagItem, default properties.
     */
    public static final DeferredHolder<Item, MoneyBagItem> MONEY_BAG = ITEMS.register("money_bag",
            () -> new MoneyBagItem(new Item.Properties()));



}
