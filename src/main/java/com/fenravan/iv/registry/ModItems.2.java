package com.fenravan.iv.registry;
import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.BlueprintItem;
import com.fenravan.iv.world.item.EntityBEWLRItem;
import com.fenravan.iv.world.item.FachwerkHouseBlueprintItem;
import com.fenravan.iv.world.item.StructurePlacerItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

// Registrations for the mod's block items, blueprints, structure placers, spawn eggs and
// entity or block-entity rendered items, along with the item register they are added to.
public final class ModItems {

    /**
     * Every holder below is added to this register, so it must be registered on the mod event bus
     * or none of these items exist. Each name becomes the item id under "intelligentvillagers" and
     * must be unique and lowercase; renaming one orphans stacks of it already saved in worlds.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    // --- Block Items ---

    public static final DeferredHolder<Item, BlockItem> RANCHER = ITEMS.register("rancher",
            () -> new BlockItem(ModBlocks.RANCHER.get(), new Item.Properties()));

    // --- Blueprint Items ---

    public static final DeferredHolder<Item, BlueprintItem> BLUEPRINT = ITEMS.register("blueprint",
            () -> new BlueprintItem(new Item.Properties()));

    /**
     * The id is the whole name "fachwerk_house_blueprint", kept apart from the plain "blueprint"
     * entry above.
     */
    public static final DeferredHolder<Item, FachwerkHouseBlueprintItem> FACHWERK_HOUSE_BLUEPRINT = ITEMS.register("fachwerk_house_blueprint",
            () -> new FachwerkHouseBlueprintItem(new Item.Properties()));

    // --- Structure Placers ---

    public static final DeferredHolder<Item, StructurePlacerItem> HOUSE_PLACER = ITEMS.register("house_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildVillagersHome));

    /**
     * All placers share the StructurePlacerItem class and differ only in the method reference they
     * are given, so a new placer needs a new build method plus an entry here.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> BARRACKS_PLACER = ITEMS.register("barracks_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildBarracks));

    public static final DeferredHolder<Item, StructurePlacerItem> WAREHOUSE_PLACER = ITEMS.register("warehouse_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildWarehouse));

    public static final DeferredHolder<Item, StructurePlacerItem> FARM_PLACER = ITEMS.register("farm_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildFarm));

    public static final DeferredHolder<Item, StructurePlacerItem> LUMBERJACK_HUT_PLACER = ITEMS.register("lumberjack_hut_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildLoggingHut));

    public static final DeferredHolder<Item, StructurePlacerItem> MINE_PLACER = ITEMS.register("mine_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMine));

    public static final DeferredHolder<Item, StructurePlacerItem> WINDMILL_PLACER = ITEMS.register("windmill_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildWindmill));

    public static final DeferredHolder<Item, StructurePlacerItem> SAWMILL_PLACER = ITEMS.register("sawmill_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildSawmill));

    public static final DeferredHolder<Item, StructurePlacerItem> TOWN_HALL_PLACER = ITEMS.register("town_hall_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildTownHall));

    public static final DeferredHolder<Item, StructurePlacerItem> BUILDERS_HUT_PLACER = ITEMS.register("builders_hut_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildBuildersHut));

    public static final DeferredHolder<Item, StructurePlacerItem> RANCHER_FARM_PLACER = ITEMS.register("rancher_farm_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildRancherFarm));

    /**
     * The id "grinding_stone_placer" is shorter than the method it uses,
     * buildGrindingStoneWorkshop; changing either one leaves the other as it is.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> GRINDING_STONE_PLACER = ITEMS.register("grinding_stone_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildGrindingStoneWorkshop));

    public static final DeferredHolder<Item, StructurePlacerItem> MIXER_PLACER = ITEMS.register("mixer_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMixerWorkshop));

    public static final DeferredHolder<Item, StructurePlacerItem> FRIDGE_ROOM_PLACER = ITEMS.register("fridge_room_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildFridgeRoom));

    /**
     * Two separate items are kept here: "solar_panel_placer" uses buildSolarPanelArray and
     * "solar_array_placer" uses buildSolarArray.
     */
    public static final DeferredHolder<Item, StructurePlacerItem> SOLAR_PANEL_PLACER = ITEMS.register("solar_panel_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildSolarPanelArray));

    public static final DeferredHolder<Item, StructurePlacerItem> SOLAR_ARRAY_PLACER = ITEMS.register("solar_array_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildSolarArray));

    public static final DeferredHolder<Item, StructurePlacerItem> WATER_PURIFICATION_PLACER = ITEMS.register("water_purification_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildWaterPurification));

    public static final DeferredHolder<Item, StructurePlacerItem> AIRPORT_PLACER = ITEMS.register("airport_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildAirport));

    public static final DeferredHolder<Item, StructurePlacerItem> MILITARY_AIRPORT_PLACER = ITEMS.register("military_airport_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMilitaryAirport));

    public static final DeferredHolder<Item, StructurePlacerItem> TAX_OFFICE_PLACER = ITEMS.register("tax_office_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildTaxOffice));

    public static final DeferredHolder<Item, StructurePlacerItem> STOCK_EXCHANGE_PLACER = ITEMS.register("stock_exchange_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildStockExchange));

    public static final DeferredHolder<Item, StructurePlacerItem> MARKETPLACE_PLACER = ITEMS.register("marketplace_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildMarketplace));

    public static final DeferredHolder<Item, StructurePlacerItem> HERO_HALL_PLACER = ITEMS.register("hero_hall_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildHeroHall));

    public static final DeferredHolder<Item, StructurePlacerItem> HERO_MANSION_PLACER = ITEMS.register("hero_mansion_placer",
            () -> new StructurePlacerItem(new Item.Properties(), StructurePlacerItem::buildHeroMansion));

    // --- Spawn Eggs ---

    public static final DeferredHolder<Item, SpawnEggItem> LUMBERJACK_EGG = ITEMS.register("lumberjack_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.LUMBERJACK, 0x8B4513, 0xD2691E, new Item.Properties()));

    /**
     * The two ints are the egg's base and spot colours as 0xRRGGBB. Colours may repeat: this pair
     * is also used by JURY_EGG, so the two eggs look the same.
     */
    public static final DeferredHolder<Item, SpawnEggItem> MINER_EGG = ITEMS.register("miner_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.MINER, 0x696969, 0xA9A9A9, new Item.Properties()));

    /**
     * DeferredSpawnEggItem takes the entity holder instead of a resolved EntityType, because
     * entity types may not exist yet when this supplier runs.
     */
    public static final DeferredHolder<Item, SpawnEggItem> FARMER_EGG = ITEMS.register("farmer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.FARMER, 0x228B22, 0x90EE90, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> RANCHER_EGG = ITEMS.register("rancher_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.RANCHER, 0xD2691E, 0xF4A460, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> TRANSPORTER_EGG = ITEMS.register("transporter_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.TRANSPORTER, 0x4169E1, 0x87CEEB, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> BUILDER_EGG = ITEMS.register("builder_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.BUILDER, 0xCD853F, 0xDEB887, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> AUTOSORTER_EGG = ITEMS.register("autosorter_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.AUTOSORTER, 0x9370DB, 0xBA55D3, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> CITIZEN_EGG = ITEMS.register("citizen_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.CITIZEN, 0xFFD700, 0xFFA500, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> PIRATE_EGG = ITEMS.register("pirate_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.PIRATE, 0x2C1810, 0x8B0000, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> SOLDIER_MELEE_EGG = ITEMS.register("soldier_melee_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SOLDIER_MELEE, 0xC0C0C0, 0xE0E0E0, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> SOLDIER_ARCHER_EGG = ITEMS.register("soldier_archer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SOLDIER_ARCHER, 0x4A7A4A, 0x78A878, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> SOLDIER_CROSSBOW_EGG = ITEMS.register("soldier_crossbow_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SOLDIER_CROSSBOW, 0x606090, 0x9090B8, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> COUNTRY_SELLER_EGG = ITEMS.register("country_seller_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.COUNTRY_SELLER, 0x8B4513, 0xFFD700, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> ARTIST_EGG = ITEMS.register("artist_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.ARTIST, 0xE07A3A, 0x7A2A1A, new Item.Properties()));

    /**
     * The supplier runs only when the item registry fires, not when this class loads.
     */
    public static final DeferredHolder<Item, SpawnEggItem> COMBAT_HERO_EGG = ITEMS.register("combat_hero_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.COMBAT_HERO, 0xFF0000, 0x8B0000, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> SUPPORT_HERO_EGG = ITEMS.register("support_hero_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.SUPPORT_HERO, 0x00FF00, 0x006400, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> QUEST_HERO_EGG = ITEMS.register("quest_hero_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.QUEST_HERO, 0xFFD700, 0xFF8C00, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> POSTMAN_EGG = ITEMS.register("postman_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.POSTMAN, 0x1E90FF, 0xFFD700, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> RENTAL_CITIZEN_EGG = ITEMS.register("rental_citizen_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.RENTAL_CITIZEN, 0x32CD32, 0x228B22, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> POLICE_OFFICER_EGG = ITEMS.register("police_officer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.POLICE_OFFICER, 0x1E3A5F, 0xC0C0C0, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> FIREFIGHTER_EGG = ITEMS.register("firefighter_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.FIREFIGHTER, 0xFF4500, 0xFFD700, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> JUDGE_EGG = ITEMS.register("judge_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.JUDGE, 0x1C1C1C, 0xC9A227, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> LAWYER_EGG = ITEMS.register("lawyer_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.LAWYER, 0x2F4F4F, 0x8B4513, new Item.Properties()));

    public static final DeferredHolder<Item, SpawnEggItem> PROSECUTOR_EGG = ITEMS.register("prosecutor_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.PROSECUTOR, 0x4A0000, 0xFFFFFF, new Item.Properties()));

    /**
     * This reuses the exact colours of MINER_EGG.
     */
    public static final DeferredHolder<Item, SpawnEggItem> JURY_EGG = ITEMS.register("jury_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.JURY, 0x696969, 0xA9A9A9, new Item.Properties()));

    /**
     * The type is plain Item, not SpawnEggItem. Code that gathers spawn eggs through the
     * SpawnEggItem type will not see this entry or BATTERING_RAM_EGG, even though the id ends in
     * "_spawn_egg".
     */
    public static final DeferredHolder<Item, Item> CATAPULT_EGG = ITEMS.register("catapult_spawn_egg",
            () -> new EntityBEWLRItem(ModEntities.CATAPULT, new Item.Properties(), 0.25f));
    /**
     * The last argument is a float handed to EntityBEWLRItem; the other entries use 0.3f, 0.16f to
     * 0.45f, so compare against those before changing it.
     */
    public static final DeferredHolder<Item, Item> BATTERING_RAM_EGG = ITEMS.register("battering_ram_spawn_egg",
            () -> new EntityBEWLRItem(ModEntities.BATTERING_RAM, new Item.Properties(), 0.25f));

    public static final DeferredHolder<Item, SpawnEggItem> STONE_GOLEM_EGG = ITEMS.register("stone_golem_spawn_egg",
            () -> new DeferredSpawnEggItem(ModEntities.STONE_GOLEM, 0x808080, 0x505050, new Item.Properties()));

    // --- Mining Train Items ---

    public static final DeferredHolder<Item, Item> MINING_TRAIN_ITEM = ITEMS.register("mining_train",
            () -> new EntityBEWLRItem(ModEntities.MINING_TRAIN,
                    new Item.Properties().stacksTo(1), 0.3f));

    /**
     * The stack limit of 16 differs from the limit of 1 on MINING_TRAIN_ITEM above. Each one is
     * set only through its own Properties.
     */
    public static final DeferredHolder<Item, Item> TRAIN_WAGON_ITEM = ITEMS.register("train_wagon",
            () -> new EntityBEWLRItem(ModEntities.TRAIN_WAGON,
                    new Item.Properties().stacksTo(16), 0.3f));

    // --- Miner Unload Station Item / Container / Stop ---

    public static final DeferredHolder<Item, BlockEntityBEWLRItem> MINER_UNLOAD = ITEMS.register("miner_unload",
            () -> new BlockEntityBEWLRItem(ModBlocks.MINER_UNLOAD.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.MINER_UNLOAD.get(), 0.45f));

    /**
     * This is a plain BlockItem, unlike the unload station and container around it, so it gets no
     * block-entity type supplier.
     */
    public static final DeferredHolder<Item, BlockItem> MINER_STOP = ITEMS.register("miner_stop",
            () -> new BlockItem(ModBlocks.MINER_STOP.get(), new Item.Properties()));

    /**
     * ModBlocks.MINER_CONTAINER.get() is called inside the supplier, so it depends on blocks being
     * registered before items, which NeoForge does. The block-entity type stays wrapped in a
     * further supplier, because block-entity types may register after items. The raw cast drops
     * the generic parameter so that every block-entity type fits the same constructor.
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
     * The four horse carts and LARGE_TRANSPORT_CART all pass 0.25f, while SMALL_TRANSPORT_CART
     * passes 0.30f.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HORSE_CART_HARVEST = ITEMS.register("horse_cart_harvest",
            () -> new BlockEntityBEWLRItem(ModBlocks.HORSE_CART_HARVEST.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.HORSE_CART_HARVEST.get(), 0.25f));

    /**
     * The block and the block-entity type must be the matching SEEDER pair; mixing holders from
     * different entries still compiles because of the raw cast.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HORSE_CART_SEEDER = ITEMS.register("horse_cart_seeder",
            () -> new BlockEntityBEWLRItem(ModBlocks.HORSE_CART_SEEDER.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.HORSE_CART_SEEDER.get(), 0.25f));

    /**
     * Same pattern as the other carts: the block is resolved when the supplier runs, and the
     * block-entity type is resolved later through its own supplier.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> HORSE_CART_WATER = ITEMS.register("horse_cart_water",
            () -> new BlockEntityBEWLRItem(ModBlocks.HORSE_CART_WATER.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.HORSE_CART_WATER.get(), 0.25f));

    /**
     * Uses the same 0.25f as the horse carts.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> LARGE_TRANSPORT_CART = ITEMS.register("large_transport_cart",
            () -> new BlockEntityBEWLRItem(ModBlocks.LARGE_TRANSPORT_CART.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.LARGE_TRANSPORT_CART.get(), 0.25f));

    /**
     * This is the only cart that passes 0.30f.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SMALL_TRANSPORT_CART = ITEMS.register("small_transport_cart",
            () -> new BlockEntityBEWLRItem(ModBlocks.SMALL_TRANSPORT_CART.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.SMALL_TRANSPORT_CART.get(), 0.30f));

    // Robotic Unload Stations
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> ROBOTIC_UNLOAD_STATION = ITEMS.register("robotic_unload_station",
            () -> new BlockEntityBEWLRItem(ModBlocks.ROBOTIC_UNLOAD_STATION.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.ROBOTIC_UNLOAD_STATION.get(), 0.16f));

    /**
     * The value 0.42f here is much larger than the 0.16f used by ROBOTIC_UNLOAD_STATION and
     * PRIMITIVE_UNLOAD_CRANE.
     */
    public static final DeferredHolder<Item, BlockEntityBEWLRItem> SMALL_UNLOAD_STATION = ITEMS.register("small_unload_station",
            () -> new BlockEntityBEWLRItem(ModBlocks.SMALL_UNLOAD_STATION.get(),
                    new Item.Properties(), () -> (BlockEntityType) ModBlockEntities.SMALL_UNLOAD_STATION.get(), 0.42f));

}
