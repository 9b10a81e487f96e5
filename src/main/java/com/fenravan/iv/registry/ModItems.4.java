package com.fenravan.iv.registry;
import com.fenravan.iv.world.item.BlockEntityBEWLRItem;
import com.fenravan.iv.world.item.EntityBEWLRItem;
import com.fenravan.iv.world.item.FoodBEWLRItem;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Item registrations, among them food, structure placers, block-entity item renderers
 * and building block items.
 */
public final class ModItems {

    /**
     * Every entry below registers under the "intelligentvillagers" namespace. Each path string
     * becomes the item id and must stay unique within this register and match its model, lang and
     * recipe files. Renaming one orphans existing stacks in saved worlds.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "intelligentvillagers");

    /**
     * Each entry's supplier runs only when the ITEMS register fires during registry setup, not at
     * class load. That is why the lambdas below can call ModBlocks and ModBlockEntities holders
     * with .get(): the block registry is populated before items. Moving one of those .get() calls
     * outside its lambda would read an unbound holder during static initialisation and fail.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> SERVING_TRAY = ITEMS.register("serving_tray",
            () -> new FoodBEWLRItem(new Item.Properties().stacksTo(1),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.SERVING_TRAY));
    /**
     * Only TOMATO carries FoodProperties, giving 2 nutrition and a 0.3 saturation modifier. The
     * other FoodBEWLRItem entries are not edible despite the class name; they only share the 3D
     * renderer chosen by the RenderType3D constant.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> TOMATO = ITEMS.register("tomato",
            () -> new FoodBEWLRItem(new Item.Properties().food(new net.minecraft.world.food.FoodProperties.Builder().nutrition(2).saturationModifier(0.3f).build()),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.TOMATO));
    /**
     * Setting durability makes the item damageable, and Minecraft then forces a stack size of 1.
     * MASHER wears out after 150 uses and LADLE after 200.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> MASHER = ITEMS.register("masher",
            () -> new FoodBEWLRItem(new Item.Properties().durability(150),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.MASHER));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> LADLE = ITEMS.register("ladle",
            () -> new FoodBEWLRItem(new Item.Properties().durability(200),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.LADLE));
    /**
     * LADLE_WITH_SAUCE is a separate item with no durability, so it does not inherit the ladle's
     * wear.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, Item> LADLE_WITH_SAUCE = ITEMS.register("ladle_with_sauce",
            () -> new FoodBEWLRItem(new Item.Properties().stacksTo(1),
                    com.fenravan.iv.client.renderer.ModItemBEWLR.RenderType3D.LADLE_WITH_SAUCE));
    /**
     * CHEST_MINECART is typed to the concrete ModChestMinecartItem, so callers can reach its own
     * members without a cast.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.ModChestMinecartItem> CHEST_MINECART = ITEMS.register("chest_minecart",
            () -> new com.fenravan.iv.world.item.ModChestMinecartItem(new Item.Properties().stacksTo(1)));
    
    // Building block items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_CLAY_TILE = ITEMS.register("roof_clay_tile",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_CLAY_TILE.get(), new Item.Properties()));
    /**
     * Roof blocks follow one pattern, a plain BlockItem over the ModBlocks entry of the same name.
     * A block added to ModBlocks gets no item until a line like this is added.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_SLATE = ITEMS.register("roof_slate",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_SLATE.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_DARK_SLATE = ITEMS.register("roof_dark_slate",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_DARK_SLATE.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_THATCH = ITEMS.register("roof_thatch",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_THATCH.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_WOODEN_SHINGLE = ITEMS.register("roof_wooden_shingle",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_WOODEN_SHINGLE.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_METAL = ITEMS.register("roof_metal",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_METAL.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_TERRACOTTA = ITEMS.register("roof_terracotta",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_TERRACOTTA.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ROOF_COPPER = ITEMS.register("roof_copper",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ROOF_COPPER.get(), new Item.Properties()));
    
    // Buildings
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> RESEARCH_CENTER = ITEMS.register("research_center",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.RESEARCH_CENTER.get(), new Item.Properties()));
    /**
     * Each placer passes a method reference naming the builder StructurePlacerItem runs for that
     * structure. Adding a new placer requires a matching static builder on StructurePlacerItem, or
     * this line will not compile.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> RESEARCH_CENTER_PLACER = ITEMS.register("research_center_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildResearchCenter));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> POLICE_STATION_PLACER = ITEMS.register("police_station_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildPoliceStation));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> HOSPITAL_PLACER = ITEMS.register("hospital_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildHospital));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> PHARMACY_PLACER = ITEMS.register("pharmacy_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildPharmacy));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> COURT_PLACER = ITEMS.register("court_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildCourt));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> ALLIANCE_COURT_PLACER = ITEMS.register("alliance_court_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildAllianceCourt));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> ALLIANCE_PRISON_PLACER = ITEMS.register("alliance_prison_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildAlliancePrison));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> CITY_PRISON_PLACER = ITEMS.register("city_prison_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildCityPrison));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> FIRE_DEPARTMENT_PLACER = ITEMS.register("fire_department_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildFireDepartment));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> BANK_PLACER = ITEMS.register("bank_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildBank));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> RESTAURANT_PLACER = ITEMS.register("restaurant_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildRestaurant));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> CINEMA_PLACER = ITEMS.register("cinema_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildCinema));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> COLOSSEUM_PLACER = ITEMS.register("colosseum_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildColosseum));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> SPY_CENTER_PLACER = ITEMS.register("spy_center_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildSpyCenter));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> GOVERNMENT_BUILDING_PLACER = ITEMS.register("government_building_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildGovernmentBuilding));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> DEFENSE_MINISTRY_PLACER = ITEMS.register("defense_ministry_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildDefenseMinistry));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, com.fenravan.iv.world.item.StructurePlacerItem> TAILOR_SHOP_PLACER = ITEMS.register("tailor_shop_placer",
            () -> new com.fenravan.iv.world.item.StructurePlacerItem(new Item.Properties(), com.fenravan.iv.world.item.StructurePlacerItem::buildTailorShop));
    /**
     * TAILOR_SHOP_TABLE and TAILOR_TABLE are distinct ids with their own blocks and block-entity
     * types. Merging them would break placed blocks and stacks in saved worlds.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> TAILOR_SHOP_TABLE = ITEMS.register("tailor_shop_table",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.TAILOR_SHOP_TABLE.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TAILOR_SHOP_TABLE.get(), 0.4f));
    /**
     * The final float is passed to BlockEntityBEWLRItem alongside the block-entity type supplier.
     * Values here range from 0.35 to 0.45 per item. The block-entity type is wrapped in its own
     * supplier because block-entity types register after items, so it must be resolved lazily at
     * render time rather than when the item is built.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> LOOM = ITEMS.register("loom",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.LOOM.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.LOOM.get(), 0.35f));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> TAILOR_TABLE = ITEMS.register("tailor_table",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.TAILOR_TABLE.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TAILOR_TABLE.get(), 0.4f));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> LEATHER_WORKBENCH = ITEMS.register("leather_workbench",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.LEATHER_WORKBENCH.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.LEATHER_WORKBENCH.get(), 0.4f));
    /**
     * WATER_TROUGH and FOOD_TROUGH both point at the shared TROUGH block-entity type while using
     * different blocks. A separate type added for one of them must be registered in
     * ModBlockEntities and swapped in here too, or that item will draw the wrong entity.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> WATER_TROUGH = ITEMS.register("water_trough",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.WATER_TROUGH.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TROUGH.get(), 0.4f));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> FOOD_TROUGH = ITEMS.register("food_trough",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.FOOD_TROUGH.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.TROUGH.get(), 0.4f));
    
    // Well items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL = ITEMS.register("well",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_WALL = ITEMS.register("well_wall",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_WALL.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_BORDER = ITEMS.register("well_border",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_BORDER.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_ROOF = ITEMS.register("well_roof",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_ROOF.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_POST = ITEMS.register("well_post",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_POST.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_BEAM = ITEMS.register("well_beam",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_BEAM.get(), new Item.Properties()));
    /**
     * The crank is the only well part with a block-entity item renderer. The other well parts
     * render as plain block items.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> WELL_CRANK = ITEMS.register("well_crank",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.WELL_CRANK.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.WELL_CRANK.get(), 0.4f));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_ROPE = ITEMS.register("well_rope",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_ROPE.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WELL_BUCKET = ITEMS.register("well_bucket",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WELL_BUCKET.get(), new Item.Properties()));
    
    // Water Purifier items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> WATER_PURIFIER_TABLE = ITEMS.register("water_purifier_table",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.WATER_PURIFIER_TABLE.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.WATER_PURIFIER_TABLE.get(), 0.4f));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> EVAPORATION_BASIN = ITEMS.register("evaporation_basin",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.EVAPORATION_BASIN.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> STEAM_CAPTURE_HOOD = ITEMS.register("steam_capture_hood",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.STEAM_CAPTURE_HOOD.get(), new Item.Properties()));
    
    // Irrigation System items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WATER_TANK = ITEMS.register("water_tank",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WATER_TANK.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> WATER_PIPE = ITEMS.register("water_pipe",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.WATER_PIPE.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> IRRIGATION_INLET = ITEMS.register("irrigation_inlet",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.IRRIGATION_INLET.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> IRRIGATION_CHANNEL = ITEMS.register("irrigation_channel",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.IRRIGATION_CHANNEL.get(), new Item.Properties()));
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
     * The field is EASEL_BLOCK while the id is "easel". The id is what matters for saved data.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> EASEL_BLOCK = ITEMS.register("easel",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.EASEL.get(), new Item.Properties()));
    /**
     * The block-entity holder here is named CALENDAR_BLOCK_ENTITY, not CALENDAR_BLOCK, which
     * breaks the naming pattern used by the other entries.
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
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> POLICE = ITEMS.register("police",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.POLICE.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> ALLIANCE_COURT = ITEMS.register("alliance_court",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.ALLIANCE_COURT.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> FIRE_DEPARTMENT = ITEMS.register("fire_department",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.FIRE_DEPARTMENT.get(), new Item.Properties()));
    
    // Hospital System items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> HOSPITAL = ITEMS.register("hospital",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.HOSPITAL.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> PHARMACY = ITEMS.register("pharmacy",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.PHARMACY.get(), new Item.Properties()));
    
    // Bank System items
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> BANK_BLOCK = ITEMS.register("bank",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.BANK.get(), new Item.Properties()));
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockItem> VAULT_DOOR = ITEMS.register("vault_door",
            () -> new BlockItem(com.fenravan.iv.registry.ModBlocks.VAULT_DOOR.get(), new Item.Properties()));
    /**
     * This entry uses the 0.35 value that LOOM uses, rather than the 0.4 most other entries use.
     */
    public static final net.neoforged.neoforge.registries.DeferredHolder<Item, BlockEntityBEWLRItem> HEX_VAULT_DOOR = ITEMS.register("hex_vault_door",
            () -> new BlockEntityBEWLRItem(com.fenravan.iv.registry.ModBlocks.HEX_VAULT_DOOR.get(), new Item.Properties(),
                    () -> com.fenravan.iv.registry.ModBlockEntities.HEX_VAULT_DOOR.get(), 0.35f));
    
}
